// Stand-in for the framework's docking error: thrown when a dockable cannot be docked where asked.
package com.tallezo.mathdoc.components.dockingtools;

public class WmiDockException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WmiDockException(String message) {
        super(message);
    }
}
