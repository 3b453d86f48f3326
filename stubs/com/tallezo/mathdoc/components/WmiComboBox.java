// Stand-in for the framework's tool bar combo box: a JComboBox with a flag its listeners check to
// ignore the selection changes the program makes itself while it updates the box.
package com.tallezo.mathdoc.components;

import javax.swing.JComboBox;

public class WmiComboBox extends JComboBox {

    private static final long serialVersionUID = 1L;

    private boolean _ignoreSelectionChange = false;

    public WmiComboBox() {
        super();
    }

    public boolean isIgnoreSelectionChange() {
        return _ignoreSelectionChange;
    }

    public void setIgnoreSelectionChange(boolean ignore) {
        _ignoreSelectionChange = ignore;
    }
}
