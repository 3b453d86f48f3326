// Stand-in for the framework's exception for a value a property does not accept.
package com.tallezo.mathdoc.exception;

public class WmiBadPropertyValueException extends WmiPropertyException {
    public WmiBadPropertyValueException(String message) {
        super(message);
    }
}
