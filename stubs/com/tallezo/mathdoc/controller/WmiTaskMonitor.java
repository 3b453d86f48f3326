// Stand-in for the framework's task monitor: runs commands and tells the status listeners when
// each starts and completes.
package com.tallezo.mathdoc.controller;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WmiTaskMonitor {

    private static final WmiTaskMonitor _instance = new WmiTaskMonitor();

    private final List<WmiStatusListener> _listeners = new CopyOnWriteArrayList<WmiStatusListener>();

    private WmiTaskMonitor() {
    }

    public static WmiTaskMonitor getInstance() {
        return _instance;
    }

    public void addStatusListener(WmiStatusListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeStatusListener(WmiStatusListener listener) {
        _listeners.remove(listener);
    }

    public void executeCommand(WmiCommand command, ActionEvent event) {
        if (command == null) {
            return;
        }
        WmiTask task = new WmiTask(command, event);
        for (WmiStatusListener listener : _listeners) {
            listener.processTaskStart(task);
        }
        try {
            command.runCommand(event);
        } finally {
            for (WmiStatusListener listener : _listeners) {
                listener.processTaskCompletion(task);
            }
        }
    }
}
