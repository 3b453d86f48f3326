// Stand-in for the framework's exception for a child index outside a composite model.
package com.tallezo.mathdoc.exception;

public class WmiModelIndexOutOfBoundsException extends Exception {
    public WmiModelIndexOutOfBoundsException(String message) {
        super(message);
    }
}
