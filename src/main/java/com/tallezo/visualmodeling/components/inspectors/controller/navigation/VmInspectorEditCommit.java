/*
 * Defines the "edit.commit" command, which ends any in-progress inspector text edit through a
 * static reset on the edit field view instead of moving focus.
 */
package com.tallezo.visualmodeling.components.inspectors.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;

import java.awt.event.ActionEvent;

public class VmInspectorEditCommit extends VmInspectorNavigateCommand {
    private static final long serialVersionUID = -3069728853044641631L;

    public VmInspectorEditCommit() {
        super("edit.commit"); //$NON-NLS-1$
    }

    /**
     * Uses nothing from the event, because the reset acts on shared static state.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Clear up any text edit that was in progress
        VmInspectorEditFieldView.resetActiveDocument();
    }

}
