// Stand-in for the framework's file chooser; a plain Swing file chooser.
package com.tallezo.util;

import javax.swing.JFileChooser;

public class MapleFileChooser extends JFileChooser {

    private static final long serialVersionUID = 1L;

    public MapleFileChooser() {
        super();
    }
}
