// Stand-in for the framework's mouse adapter for views, with the platform popup-trigger test.
package com.tallezo.mathdoc.controller;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

public class WmiMouseInputAdapter implements MouseListener, MouseMotionListener {

    public WmiMouseInputAdapter() {
    }

    /**
     * Whether the event asks for a context menu on this platform (on press for some platforms, on
     * release for others, so callers test both).
     */
    public static boolean isPopupTrigger(MouseEvent e) {
        return e != null && e.isPopupTrigger();
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseDragged(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }
}
