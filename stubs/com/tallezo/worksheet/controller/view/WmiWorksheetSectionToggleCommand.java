// Stand-in for the worksheet's commands that expand or collapse every section of a document.
package com.tallezo.worksheet.controller.view;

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
import com.tallezo.worksheet.model.WmiSectionModel;

import java.awt.event.ActionEvent;

public abstract class WmiWorksheetSectionToggleCommand extends WmiCommand {
    private static final long serialVersionUID = 1L;

    public static final String COLLAPSED_KEY = "collapsed";

    protected WmiWorksheetSectionToggleCommand(String name) {
        super(name);
    }

    /** Whether the sections end up collapsed. */
    protected abstract boolean collapse();

    protected String getResourcePath() {
        return "com.tallezo.worksheet.controller.view.resources.View";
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
            toggle(doc);
            doc.update(getName());
        } catch (WmiNoUpdateAccessException ex) {
            WmiErrorLog.log(ex);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    private void toggle(WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (model instanceof WmiSectionModel) {
            model.addAttribute(COLLAPSED_KEY, Boolean.valueOf(collapse()));
        }
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            for (int i = 0; i < composite.getChildCount(); i++) {
                toggle(composite.getChild(i));
            }
        }
    }

    public static class WmiExpandCommand extends WmiWorksheetSectionToggleCommand {
        private static final long serialVersionUID = 1L;

        public WmiExpandCommand() {
            super("View.ExpandSection");
        }

        protected boolean collapse() {
            return false;
        }
    }

    public static class WmiCollapseCommand extends WmiWorksheetSectionToggleCommand {
        private static final long serialVersionUID = 1L;

        public WmiCollapseCommand() {
            super("View.CollapseSection");
        }

        protected boolean collapse() {
            return true;
        }
    }
}
