// Stand-in for the framework's dialog button: a plain JButton used by the dialogs.
package com.tallezo.mathdoc.dialog;

import javax.swing.JButton;

public class WmiDialogButton extends JButton {

    private static final long serialVersionUID = 1L;

    public WmiDialogButton(String text) {
        super(text);
    }
}
