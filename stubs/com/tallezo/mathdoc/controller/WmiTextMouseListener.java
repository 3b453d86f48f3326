// Stand-in for the framework's mouse listener of text views: a press or click puts the caret at
// the nearest character, a drag or shift-click extends the selection.
package com.tallezo.mathdoc.controller;

import java.awt.event.MouseEvent;

public class WmiTextMouseListener extends WmiMouseInputAdapter {

    public WmiTextMouseListener() {
    }

    public void mousePressed(MouseEvent e) {
        if (isPopupTrigger(e)) {
            return;
        }
        if (e.isShiftDown()) {
            WmiMathDocumentMouseListener.updateSelection(e);
        } else {
            WmiMathDocumentMouseListener.snapToNearestView(e);
        }
        e.consume();
    }

    public void mouseClicked(MouseEvent e) {
        if (!isPopupTrigger(e) && !e.isShiftDown()) {
            WmiMathDocumentMouseListener.snapToNearestView(e);
            e.consume();
        }
    }

    public void mouseDragged(MouseEvent e) {
        WmiMathDocumentMouseListener.updateSelection(e);
        e.consume();
    }
}
