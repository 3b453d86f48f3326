package com.tallezo.visualmodeling.components.inspectors.controller;

import com.tallezo.mathdoc.controller.WmiController;

import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Controller that swallows the mouse events of the views it is mapped to, so they do not reach
 * the document's default editing behaviour. Subclasses react to the events they need and call
 * the superclass to consume them.
 */
public class VmEventSinkController implements WmiController, MouseListener, MouseMotionListener {

    public VmEventSinkController() {
        super();
    }

    public KeyListener getKeyListener() {
        return null;
    }

    public MouseListener getMouseListener() {
        return this;
    }

    public MouseMotionListener getMouseMotionListener() {
        return this;
    }

    public MouseWheelListener getMouseWheelListener() {
        return null;
    }

    public void mouseClicked(MouseEvent e) {
        e.consume();
    }

    public void mousePressed(MouseEvent e) {
        e.consume();
    }

    public void mouseReleased(MouseEvent e) {
        e.consume();
    }

    public void mouseEntered(MouseEvent e) {
        e.consume();
    }

    public void mouseExited(MouseEvent e) {
        e.consume();
    }

    public void mouseDragged(MouseEvent e) {
        e.consume();
    }

    public void mouseMoved(MouseEvent e) {
        e.consume();
    }
}
