/*
 * Cancels a connection in progress on the active canvas. It reuses the parent command's toggle,
 * but runs it only while a connection is being drawn.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

public class MsgEndConnection extends MsgStartConnection {

    private static final long serialVersionUID = -5409481578698080223L;
    
    public static final String COMMAND_NAME = "Edit.CancelConnect";

    public MsgEndConnection() {
    	super("Edit.CancelConnect");
    }
    
    protected MsgEndConnection(String name) {
        super(name);
    }
    
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The parent toggle starts a connection when none is active, so this guard keeps the
        // command from ever starting one.
        if (super.isSelected()) {
            super.doCommand(evt);
        }
    }

    public boolean isEnabled(WmiView view) {
        return super.isSelected();
    }
}
