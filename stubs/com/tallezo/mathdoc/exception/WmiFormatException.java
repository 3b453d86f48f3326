// Stand-in for the framework's exception for a document that cannot be written in a format.
package com.tallezo.mathdoc.exception;

public class WmiFormatException extends Exception {
    public WmiFormatException(String message, Object destination) {
        super(message + ": " + destination);
    }
}
