/*
 * Gives the base text controller this application's listeners: createMouseListener returns one
 * VmTextMouseListener made with the controller, and getKeyListener returns a VmTextKeyListener
 * wrapping a plain WmiTextKeyListener.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.controller.WmiTextController;
import com.tallezo.mathdoc.controller.WmiTextKeyListener;
import com.tallezo.mathdoc.controller.WmiTextMouseListener;

import java.awt.event.KeyListener;

public class VmTextController extends WmiTextController {

    protected WmiTextMouseListener _mouseListener = new VmTextMouseListener();

    protected KeyListener _keyListener = new VmTextKeyListener(new WmiTextKeyListener());

    protected WmiTextMouseListener createMouseListener() {
        return _mouseListener;
    }

    public KeyListener getKeyListener() {
        return _keyListener;
    }
}
