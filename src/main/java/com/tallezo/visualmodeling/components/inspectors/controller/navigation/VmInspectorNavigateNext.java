/*
 * Defines the "move.next" command, which moves focus forward from the event's source view to the
 * next editable field or list view in the inspector.
 */
package com.tallezo.visualmodeling.components.inspectors.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.event.ActionEvent;

public class VmInspectorNavigateNext extends VmInspectorNavigateCommand {
    private static final long serialVersionUID = -3069728853044641631L;

    public VmInspectorNavigateNext() {
        super("move.next"); //$NON-NLS-1$
    }

    /**
     * A source that is not a WmiView is ignored, with no beep.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Navigate forward through the editable fields on an inspector
        navigate(e, Direction.Forward);
    }

}
