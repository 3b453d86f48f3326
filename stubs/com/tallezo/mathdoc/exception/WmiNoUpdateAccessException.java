// Stand-in for the framework's exception for model updates without the update lock.
package com.tallezo.mathdoc.exception;

public class WmiNoUpdateAccessException extends Exception {
    public WmiNoUpdateAccessException(String message) {
        super(message);
    }
}
