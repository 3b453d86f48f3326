// Stand-in for the framework's action event that carries a value, e.g. the item chosen in a
// command's combo box.
package com.tallezo.mathdoc.controller;

import java.awt.event.ActionEvent;

public class WmiDataActionEvent extends ActionEvent {

    private static final long serialVersionUID = 1L;

    private final String _data;

    public WmiDataActionEvent(Object source, int id, String command, String data) {
        super(source, id, command);
        _data = data;
    }

    public String getDataObject() {
        return _data;
    }
}
