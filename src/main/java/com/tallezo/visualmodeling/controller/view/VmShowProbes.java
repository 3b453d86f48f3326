/*
 * Toggles a static show-probes flag and refreshes the document view of the view that sent the
 * command; showProbes and isSelected both report the flag.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

/**
 * Toggles whether probes are shown in the document
 */
public class VmShowProbes extends VmViewCommand {
    /**
     * Static, so the setting is shared by every instance and every document view in the JVM.
     */
    private static boolean ShowProbes = true;

    public static boolean showProbes() {
        return ShowProbes;
    }

    public static void toggleProbes() {
        ShowProbes = !ShowProbes;
    }

    public VmShowProbes() {
        super("View.ShowProbes");
    }

    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The flag flips before the source is checked, so it changes even when the source is not a
        // WmiView and no view is refreshed.
        toggleProbes();
        Object source = evt.getSource();
        WmiView view;
        if (source instanceof WmiView) {
            view = (WmiView) source;
            WmiMathDocumentView documentView = view.getDocumentView();
            // Updates and then repaints the whole document view, not only the source view.
            documentView.updateView();
            documentView.repaint();
        }
    }

    public boolean isEnabled(WmiView view) {
        return true;
    }

    public int getType() {
        return 1;
    }

    public boolean isSelected() {
        return ShowProbes;
    }
}
