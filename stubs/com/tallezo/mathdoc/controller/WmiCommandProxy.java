// Stand-in for the framework's command proxy: stands for the command registered under a name,
// looked up when used, for the document type of a given view when one is set.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class WmiCommandProxy extends WmiCommand {

    private static final long serialVersionUID = 1L;

    private final transient WmiMathDocumentView _view;

    protected WmiCommandProxy(String name, WmiMathDocumentView view) {
        super(name);
        _view = view;
    }

    /**
     * The command this proxy stands for: "type.name" for each document type of the view's chain,
     * then the plain name; null when none is registered.
     */
    public WmiCommand getInstance() {
        String name = getName();
        if (_view != null) {
            WmiDocumentType type = _view.getDocumentType();
            String tag = type != null ? type.getDocumentType() : null;
            int guard = 0;
            while (tag != null && guard++ < 16) {
                WmiCommand command = WmiCommand.getCommandInstance(tag + "." + name);
                if (command != null) {
                    return command;
                }
                tag = type.getDocumentTagAfter(tag);
            }
        }
        return WmiCommand.getCommandInstance(name);
    }

    protected String getResourcePath() {
        return null;
    }

    public String getResource(String key) {
        WmiCommand command = getInstance();
        return command != null ? command.getResource(key) : null;
    }

    public String getResource(int index) {
        WmiCommand command = getInstance();
        return command != null ? command.getResource(index) : null;
    }

    public String getResourceDirectory() {
        WmiCommand command = getInstance();
        return command != null ? command.getResourceDirectory() : "";
    }

    public int getType() {
        WmiCommand command = getInstance();
        return command != null ? command.getType() : 0;
    }

    public KeyStroke[] getKeyBindings() {
        WmiCommand command = getInstance();
        return command != null ? command.getKeyBindings() : null;
    }

    public boolean isEnabled(WmiView view) {
        WmiCommand command = getInstance();
        return command != null && command.isEnabled(view);
    }

    public boolean isSelected() {
        WmiCommand command = getInstance();
        return command != null && command.isSelected();
    }

    public boolean isSelected(WmiMathDocumentView view) {
        WmiCommand command = getInstance();
        return command != null && command.isSelected(view);
    }

    public boolean mapEventSourceToDocument() {
        WmiCommand command = getInstance();
        return command == null || command.mapEventSourceToDocument();
    }

    public JMenuItem createMenuItem() {
        WmiCommand command = getInstance();
        return command != null ? command.createMenuItem() : super.createMenuItem();
    }

    public AbstractButton createButton(int size, int preferredSize) {
        WmiCommand command = getInstance();
        return command != null ? command.createButton(size, preferredSize) : super.createButton(size, preferredSize);
    }

    public void actionPerformed(ActionEvent e) {
        WmiCommand command = getInstance();
        if (command != null) {
            command.actionPerformed(e);
        }
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiCommand command = getInstance();
        if (command != null) {
            command.doCommand(e);
        }
    }
}
