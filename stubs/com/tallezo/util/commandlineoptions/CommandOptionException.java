// Stand-in for the framework's error for an invalid command-line (start-up) option.
package com.tallezo.util.commandlineoptions;

public class CommandOptionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CommandOptionException(String message) {
        super(message);
    }
}
