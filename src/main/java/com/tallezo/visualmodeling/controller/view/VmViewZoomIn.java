/*
 * Zoom-in command that multiplies the current zoom by 1.25 before VmZoomCommand rounds it. From
 * 100, 100 × 1.25 = 125 is above the coarse threshold, so it becomes (125 + 12) / 25 × 25 = 125.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.util.RuntimePlatform;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class VmViewZoomIn extends VmZoomCommand {

    private static final long serialVersionUID = 9109948177373283888L;

    private static final float ZOOM_SCALE_FACTOR = 1.25f;
    
    public VmViewZoomIn() {
        super("View.VmZoomIn");
        final int MODIFIER;

        // Mac uses the Command (Meta) modifier and other platforms use Control.
        if (RuntimePlatform.isMac()) {
            MODIFIER = InputEvent.META_DOWN_MASK;
        }
        else {
            MODIFIER = InputEvent.CTRL_DOWN_MASK;
        }

        // The '+' character is bound twice, once with Shift added to the modifier and once with
        // the modifier alone.
        registerKeyBinding("MapleSim", //$NON-NLS-1$
                new WmiCommand.WmiShortcutCombination('+',
                        KeyEvent.VK_UNDEFINED, (MODIFIER | InputEvent.SHIFT_DOWN_MASK)));

        registerKeyBinding("MapleSim", //$NON-NLS-1$
                new WmiCommand.WmiShortcutCombination('+',
                        KeyEvent.VK_UNDEFINED, (MODIFIER)));

    }

    protected float getZoomFactorAdjust() {
        return ZOOM_SCALE_FACTOR;
    }
}
