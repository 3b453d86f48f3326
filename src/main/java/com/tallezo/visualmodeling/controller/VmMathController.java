package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.controller.WmiMathController;

import java.awt.event.KeyListener;

/**
 * VmMathController is the VISmod version of the WmiMathController.
 * It is used to override getKeyListener() to return a
 * VmTextKeyListener wrapping the default key listener.
 * 
 */

public class VmMathController extends WmiMathController
{
    /**
     * Initialized with the superclass listener, so this listener wraps the default listener
     * instead of replacing it.
     */
    protected KeyListener _keyListener = new VmTextKeyListener(super.getKeyListener());

    /**
     * Overrides getKeyListener in WmiMathController to return the
     * VmTextKeyListener.
     * 
     * @return Overridden _keyListener.
     */

    public KeyListener getKeyListener()
    {
        // Returns the same wrapper instance on every call.
        return _keyListener;
    }

}
