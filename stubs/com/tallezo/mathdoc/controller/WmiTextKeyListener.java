// Stand-in for the framework's key listener of text views: runs bound commands, moves the caret
// with the arrow keys, types characters into the text at the caret and deletes them with
// Backspace and Delete.
package com.tallezo.mathdoc.controller;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class WmiTextKeyListener implements KeyListener {

    public WmiTextKeyListener() {
    }

    public void keyPressed(KeyEvent e) {
        if (WmiDefaultKeyListener.executeCommand(e)) {
            return;
        }
        WmiViewInput.handleNavigationKey(e);
        WmiViewInput.deleteCharacter(e);
    }

    public void keyTyped(KeyEvent e) {
        if (WmiDefaultKeyListener.executeCommand(e)) {
            return;
        }
        WmiViewInput.typeCharacter(e);
    }

    public void keyReleased(KeyEvent e) {
    }
}
