// Stand-in for the worksheet's "repeat autoexecute" command. Executing worksheet content needs
// the worksheet host and its engine, which are not rebuilt: the command runs nothing.
package com.tallezo.worksheet.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

public class WmiWorksheetEditAutoexecute extends WmiCommand {
    private static final long serialVersionUID = 1L;

    public WmiWorksheetEditAutoexecute() {
        super("Edit.Execute.RepeatAutoexecute");
    }

    protected String getResourcePath() {
        return "com.tallezo.worksheet.controller.edit.resources.Edit";
    }

    public boolean isEnabled(WmiView view) {
        return view != null && view.getDocumentView() != null;
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    }
}
