/*
 * Defines the "move.up" command, which moves focus backward through inspector fields exactly as
 * move.previous does.
 */
package com.tallezo.visualmodeling.components.inspectors.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.event.ActionEvent;

public class VmInspectorNavigateUp extends VmInspectorNavigateCommand {
    private static final long serialVersionUID = -3069728853044641631L;

    public VmInspectorNavigateUp() {
        super("move.up"); //$NON-NLS-1$
    }

    /**
     * A list view reached this way has its position marker set to 0, not to its last entry.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Navigate up through the editable fields on an inspector
        navigate(e, Direction.Reverse);
    }

}
