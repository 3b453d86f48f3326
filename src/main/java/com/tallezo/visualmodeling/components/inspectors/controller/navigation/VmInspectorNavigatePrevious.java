/*
 * Defines the "move.previous" command, which searches backward from the event's source view for an
 * editable field or list view, beeping when none is found.
 */
package com.tallezo.visualmodeling.components.inspectors.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.event.ActionEvent;

public class VmInspectorNavigatePrevious extends VmInspectorNavigateCommand {
    private static final long serialVersionUID = -3069728853044641631L;

    public VmInspectorNavigatePrevious() {
        super("move.previous"); //$NON-NLS-1$
    }

    /**
     * Reverse visits a group's last child first, so nested fields are reached bottom-up.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Navigate backward through the editable fields on an inspector
        navigate(e, Direction.Reverse);
    }

}
