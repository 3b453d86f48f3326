// Stand-in for the framework's exception for a model built from unsuitable children.
package com.tallezo.mathdoc.exception;

public class WmiInvalidModelInitializationException extends Exception {
    public WmiInvalidModelInitializationException(String message) {
        super(message);
    }
}
