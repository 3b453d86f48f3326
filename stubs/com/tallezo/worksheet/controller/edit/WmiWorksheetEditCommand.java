// Stand-in for the worksheet's base of edit commands: enabled when the view is in a document.
package com.tallezo.worksheet.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.view.WmiView;

public abstract class WmiWorksheetEditCommand extends WmiCommand {
    private static final long serialVersionUID = 1L;

    protected WmiWorksheetEditCommand(String name) {
        super(name);
    }

    public boolean isEnabled(WmiView view) {
        return view != null && view.getDocumentView() != null;
    }
}
