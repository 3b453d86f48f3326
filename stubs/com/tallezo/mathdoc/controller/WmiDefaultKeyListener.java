// Stand-in for the framework's default key listener: runs the registered command bound to a key.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class WmiDefaultKeyListener implements KeyListener {

    public WmiDefaultKeyListener() {
    }

    /**
     * Runs the enabled command bound to the key of the event, consuming the event.
     *
     * @return true when a command ran
     */
    public static boolean executeCommand(KeyEvent e) {
        if (e == null || e.isConsumed()) {
            return false;
        }
        Object source = e.getSource();
        WmiMathDocumentView docView = source instanceof WmiView ? ((WmiView) source).getDocumentView() : null;
        if (docView == null) {
            docView = WmiMathDocumentView.getActiveDocumentView();
        }
        WmiCommand command = WmiCommand.findCommandForKey(e, docView);
        if (command == null) {
            return false;
        }
        if (!command.isEnabled(source instanceof WmiView ? (WmiView) source : docView)) {
            return false;
        }
        e.consume();
        Object eventSource = source instanceof WmiView ? source : (docView != null ? docView : source);
        WmiTaskMonitor.getInstance().executeCommand(command,
                new ActionEvent(eventSource, ActionEvent.ACTION_PERFORMED, command.getName(), e.getWhen(), e.getModifiersEx()));
        return true;
    }

    public void keyPressed(KeyEvent e) {
        executeCommand(e);
    }

    public void keyTyped(KeyEvent e) {
        executeCommand(e);
    }

    public void keyReleased(KeyEvent e) {
    }
}
