package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JToolBar;

/**
 * The application tool bar: one button per file, edit, view and simulation command, enabled
 * according to the active document.
 */
public class VmToolBar extends JToolBar {

    private static final long serialVersionUID = 1L;

    /** Command names in button order; null starts a new group. */
    private static final String[] COMMANDS = {
        "File.NewModel", "File.Open", "File.Save", null,
        "Edit.Cut", "Edit.Copy", "Edit.Paste", "Edit.Undo", "Edit.Redo", null,
        "Edit.RotateCW", "Edit.RotateCCW", "Edit.FlipHorizontal", "Edit.FlipVertical", null,
        "View.VmZoomIn", "View.VmZoomOut", null,
        "File.Simulate"
    };

    private static final int ICON_SIZE = 2;
    private static final int PREFERRED_ICON_SIZE = 24;

    private VmDocumentView _activeDocument;
    private Map<WmiCommand, AbstractButton> _buttons = new LinkedHashMap<WmiCommand, AbstractButton>();

    public VmToolBar(VmDocumentView docView) {
        super(JToolBar.HORIZONTAL);
        setFloatable(false);
        setRollover(true);
        buildToolBar();
        setActiveDocument(docView);
    }

    private void buildToolBar() {
        boolean separate = false;
        for (String name : COMMANDS) {
            if (name == null) {
                separate = true;
                continue;
            }
            WmiCommand command = WmiCommand.getCommandInstance(name);
            if (command == null) {
                continue;
            }
            AbstractButton button = command.createButton(ICON_SIZE, PREFERRED_ICON_SIZE);
            if (button != null) {
                if (separate && getComponentCount() > 0) {
                    addSeparator();
                }
                separate = false;
                button.setFocusable(false);
                add(button);
                _buttons.put(command, button);
            }
        }
    }

    public void setActiveDocument(VmDocumentView docView) {
        _activeDocument = docView;
        updateToolBar();
    }

    /**
     * Re-evaluates which commands can be used on the active document.
     */
    public void updateToolBar() {
        for (Map.Entry<WmiCommand, AbstractButton> entry : _buttons.entrySet()) {
            entry.getValue().setEnabled(_activeDocument != null && entry.getKey().isEnabled(_activeDocument));
        }
        repaint();
    }
}
