// Stand-in for the worksheet's controller of drawing containers (text boxes): a press outside
// the text box being edited ends its edit.
package com.tallezo.worksheet.controller.drawing;

import com.tallezo.mathdoc.controller.WmiController;
import com.tallezo.worksheet.view.drawing.WmiDrawingContainerView;

import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public class WmiDrawingContainerController implements WmiController {
    private final MouseAdapter mouseHandler = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            WmiDrawingContainerView active = WmiDrawingContainerView.getActiveEdit();
            if (active != null && !active.containsDocumentPoint(e.getPoint())) {
                active.resetActiveEdit();
            }
        }
    };

    public WmiDrawingContainerController() {
    }

    public KeyListener getKeyListener() {
        return null;
    }

    public MouseListener getMouseListener() {
        return mouseHandler;
    }

    public MouseMotionListener getMouseMotionListener() {
        return mouseHandler;
    }

    public MouseWheelListener getMouseWheelListener() {
        return null;
    }
}
