/*
 * Defines the "move.down" command, which walks forward from the event's source view to the next
 * editable field or list view, beeping if none follows.
 */
package com.tallezo.visualmodeling.components.inspectors.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.event.ActionEvent;

public class VmInspectorNavigateDown extends VmInspectorNavigateCommand {
    private static final long serialVersionUID = -3069728853044641631L;
    public VmInspectorNavigateDown() {
        super("move.down"); //$NON-NLS-1$
    }

    /**
     * Uses Direction.Forward, the same as move.next, so both commands reach the same target.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Navigate down through the editable fields on an inspector
        navigate(e, Direction.Forward);
    }

}
