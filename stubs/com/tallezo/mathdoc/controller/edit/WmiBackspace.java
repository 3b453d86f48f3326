// Stand-in for the framework's Backspace command: a delete that removes the character before
// the caret.
package com.tallezo.mathdoc.controller.edit;

public class WmiBackspace extends WmiDelete {

    private static final long serialVersionUID = 1L;

    private static final String COMMAND_NAME = "Edit.Backspace";

    public WmiBackspace() {
        super(COMMAND_NAME);
    }

    protected boolean isForward() {
        return false;
    }
}
