// Stand-in for the worksheet's help view: the worksheet view of a help window.
package com.tallezo.worksheet.help;

import com.tallezo.worksheet.databaseworksheet.WmiDatabaseWorksheetView;
import com.tallezo.worksheet.view.WmiWorksheetView;

import java.awt.Window;

import javax.swing.SwingUtilities;

public class WmiHelpWorksheetView extends WmiWorksheetView implements WmiDatabaseWorksheetView {
    private static final long serialVersionUID = 1L;

    /** An editable help view takes key input; a read-only one takes none. */
    public WmiHelpWorksheetView(boolean editable) {
        super();
        if (!editable) {
            replaceKeyListener(null);
        }
    }

    /** The help window showing this view. */
    public WmiHelpWindow getHelpWindow() {
        Window window = SwingUtilities.getWindowAncestor(this);
        if (window instanceof WmiHelpWindow) {
            return (WmiHelpWindow) window;
        }
        return WmiHelpManager.getInstance().getSingleWindow();
    }
}
