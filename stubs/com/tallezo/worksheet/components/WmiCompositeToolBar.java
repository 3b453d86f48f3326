// Stand-in for the worksheet's composite tool bar, a panel of context tool bars of which one is
// shown; a context tool bar names its kind with a ToolBarChoice.
package com.tallezo.worksheet.components;

import javax.swing.JPanel;

public class WmiCompositeToolBar extends JPanel {

    private static final long serialVersionUID = 1L;

    /** A kind of context tool bar, such as the text or the drawing tool bar. */
    public static class ToolBarChoice {

        private final String _name;

        public ToolBarChoice(String name) {
            _name = name;
        }

        public String toString() {
            return _name;
        }
    }
}
