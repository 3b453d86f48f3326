// Stand-in for the worksheet's "repeat autoexecute" command. Executing worksheet content needs
// the worksheet host and its engine, which are not rebuilt: the command finds the document's
// autoexecute content and marks it changed so that the document is brought up to date.
package com.tallezo.worksheet.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

public class WmiWorksheetEditAutoexecute extends WmiCommand {
    private static final long serialVersionUID = 1L;

    public static final String AUTOEXECUTE_KEY = "autoexecute";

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
        WmiMathDocumentView view = getDocumentView(e);
        WmiMathDocumentModel doc = view != null ? (WmiMathDocumentModel) view.getModel() : null;
        if (doc == null || !WmiModelLock.writeLock(doc, true)) {
            return;
        }
        try {
            if (markAutoexecute(doc, doc)) {
                doc.update(null);
            }
        } catch (WmiNoUpdateAccessException ex) {
            WmiErrorLog.log(ex);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    private boolean markAutoexecute(WmiMathDocumentModel doc, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        boolean found = false;
        Object flag = model.getAttributesForRead().getAttribute(AUTOEXECUTE_KEY);
        if (flag != null && "true".equals(flag.toString())) {
            doc.markDirty(model);
            found = true;
        }
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            for (int i = 0; i < composite.getChildCount(); i++) {
                found |= markAutoexecute(doc, composite.getChild(i));
            }
        }
        return found;
    }
}
