// Stand-in for the framework's controller interface: the input listeners a view of a model gets.
package com.tallezo.mathdoc.controller;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public interface WmiController {

    KeyListener getKeyListener();

    MouseListener getMouseListener();

    MouseMotionListener getMouseMotionListener();

    MouseWheelListener getMouseWheelListener();
}
