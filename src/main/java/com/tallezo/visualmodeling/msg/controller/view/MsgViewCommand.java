/*
 * Common base for the view-menu commands: its constructors pass their arguments unchanged to
 * MsgAbstractCommand, and it fixes the resource path that every subclass inherits.
 */
package com.tallezo.visualmodeling.msg.controller.view;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.msg.controller.MsgAbstractCommand;

public abstract class MsgViewCommand extends MsgAbstractCommand {

    /** The path to the resources */
    public static final String RESOURCES = "com.tallezo.visualmodeling.msg.controller.view.resources.View";

    // the serial version UID
    private static final long serialVersionUID = 1573383964585747442L;

    /**
     * Only this constructor accepts an explicit resource package; the shorter ones leave that
     * argument out of the superclass call.
     */
    public MsgViewCommand(String commandName, boolean insertSeparatorBefore, boolean insertSeparatorAfter,
            WmiResourcePackage resourcePackage) {
        super(commandName, insertSeparatorBefore, insertSeparatorAfter, resourcePackage);
    }

    public MsgViewCommand(String commandName, boolean insertSeparatorBefore, boolean insertSeparatorAfter) {
        super(commandName, insertSeparatorBefore, insertSeparatorAfter);
    }

    public MsgViewCommand(String commandName, boolean insertSeparatorBefore) {
        super(commandName, insertSeparatorBefore);
    }

    public MsgViewCommand(String commandName) {
        super(commandName);
    }

    /**
     * Returns the shared RESOURCES constant, so subclasses that do not override this look up their
     * resources in the same View bundle path.
     */
    protected String getResourcePath() {
        return MsgViewCommand.RESOURCES;
    }

}
