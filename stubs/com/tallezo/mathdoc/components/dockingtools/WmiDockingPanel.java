// Stand-in for the framework's docked panel base class (inspectors): a JPanel that can be shown
// in a dock.
package com.tallezo.mathdoc.components.dockingtools;

import javax.swing.JPanel;

public class WmiDockingPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public WmiDockingPanel() {
        super();
    }
}
