// Stand-in for the framework's dialog text field: a plain JTextField of a given width.
package com.tallezo.mathdoc.dialog;

import javax.swing.JTextField;

public class WmiDialogTextField extends JTextField {

    private static final long serialVersionUID = 1L;

    public WmiDialogTextField(int columns) {
        super(columns);
    }
}
