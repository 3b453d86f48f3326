// Stand-in for the framework's exception for a property that cannot be read or reset.
package com.tallezo.mathdoc.exception;

public class WmiPropertyException extends Exception {
    public WmiPropertyException(String message) {
        super(message);
    }
}
