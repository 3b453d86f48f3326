// Stand-in for the framework's exception for model changes without the write lock.
package com.tallezo.mathdoc.exception;

public class WmiNoWriteAccessException extends Exception {
    public WmiNoWriteAccessException(String message) {
        super(message);
    }
}
