// Stand-in for the worksheet's controller of container views (such as a plot), created by name
// through a reflecting controller builder: a press on the container gives its document the focus.
package com.tallezo.worksheet.controller;

import com.tallezo.mathdoc.controller.WmiController;

import java.awt.Component;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public class WmiWorksheetContainerController implements WmiController {
    private final MouseAdapter mouseHandler = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            Component source = e.getComponent();
            if (source != null && !source.hasFocus()) {
                source.requestFocusInWindow();
            }
        }
    };

    public WmiWorksheetContainerController() {
    }

    public KeyListener getKeyListener() {
        return null;
    }

    public MouseListener getMouseListener() {
        return mouseHandler;
    }

    public MouseMotionListener getMouseMotionListener() {
        return null;
    }

    public MouseWheelListener getMouseWheelListener() {
        return null;
    }
}
