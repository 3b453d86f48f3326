// Stand-in for the framework's task: one run of a command for an event.
package com.tallezo.mathdoc.controller;

import java.awt.event.ActionEvent;

public class WmiTask {

    private final ActionEvent _event;

    public WmiTask(WmiCommand command, ActionEvent event) {
        _event = event;
    }

    public ActionEvent getEvent() {
        return _event;
    }
}
