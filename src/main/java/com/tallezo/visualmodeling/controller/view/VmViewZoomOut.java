/*
 * Zoom-out command that multiplies the current zoom by 0.8 before VmZoomCommand rounds it. From
 * 100 this gives 80, which stays 80 after rounding to a multiple of 10, and no result drops below
 * 10.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.util.RuntimePlatform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class VmViewZoomOut extends VmZoomCommand {

    private static final long serialVersionUID = 5582676521353690651L;

    private static final float ZOOM_FACTOR = 0.8f;

    public VmViewZoomOut() {
        super("View.VmZoomOut");

        final int MODIFIER;
        if (RuntimePlatform.isMac()) {
            MODIFIER = InputEvent.META_DOWN_MASK;
        } else {
            MODIFIER = InputEvent.CTRL_DOWN_MASK;
        }

        // These bindings give no character, so they match by key code: the main-row minus key and
        // the keypad subtract key.
        registerKeyBinding("MapleSim", //$NON-NLS-1$
                new WmiCommand.WmiShortcutCombination('\uFFFF', KeyEvent.VK_MINUS,
                        (MODIFIER)));

        registerKeyBinding("MapleSim", //$NON-NLS-1$
                new WmiCommand.WmiShortcutCombination('\uFFFF', KeyEvent.VK_SUBTRACT,
                        MODIFIER));
    }

    protected float getZoomFactorAdjust() {
        return ZOOM_FACTOR;
    }
}
