// Stand-in for the framework's exception for input a reader cannot parse.
package com.tallezo.mathdoc.exception;

public class WmiParseException extends Exception {
    public WmiParseException(String message) {
        super(message);
    }
}
