// Stand-in for the framework's dialog label: a plain JLabel used by the dialogs.
package com.tallezo.mathdoc.dialog;

import javax.swing.JLabel;

public class WmiDialogLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    public WmiDialogLabel(String text) {
        super(text);
    }
}
