// Stand-in for the worksheet's help window: the frame that shows help pages.
package com.tallezo.worksheet.help;

import com.tallezo.mathdoc.view.WmiView;

import javax.swing.JFrame;

public interface WmiHelpWindow {
    WmiView getActiveView();

    JFrame getFrameWindow();

    default void focusOnSearch() {
        JFrame frame = getFrameWindow();
        if (frame != null) {
            frame.toFront();
            frame.requestFocus();
        }
    }
}
