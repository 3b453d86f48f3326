// Stand-in for the framework's controller of text views: text mouse and key listeners.
package com.tallezo.mathdoc.controller;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public class WmiTextController implements WmiController {

    private WmiTextMouseListener _textMouseListener;
    private KeyListener _textKeyListener;

    public WmiTextController() {
    }

    protected WmiTextMouseListener createMouseListener() {
        return new WmiTextMouseListener();
    }

    public KeyListener getKeyListener() {
        if (_textKeyListener == null) {
            _textKeyListener = new WmiTextKeyListener();
        }
        return _textKeyListener;
    }

    public MouseListener getMouseListener() {
        if (_textMouseListener == null) {
            _textMouseListener = createMouseListener();
        }
        return _textMouseListener;
    }

    public MouseMotionListener getMouseMotionListener() {
        return (MouseMotionListener) getMouseListener();
    }

    public MouseWheelListener getMouseWheelListener() {
        return null;
    }
}
