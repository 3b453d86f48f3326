// Stand-in for the framework's exception for model reads without the read lock.
package com.tallezo.mathdoc.exception;

public class WmiNoReadAccessException extends Exception {
    public WmiNoReadAccessException(String message) {
        super(message);
    }
}
