/*
 * Re-lays out a document view each time the component it listens to is resized: table views are
 * invalidated while the view's model is read-locked, then the view is laid out again after the
 * lock is released.
 */
package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.worksheet.model.WmiWorksheetTag;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

public class VmDocumentLayout extends ComponentAdapter {

    private WmiMathDocumentView view;
    
    public VmDocumentLayout(WmiMathDocumentView view) {
        this.view = view;
    }
    
    public void componentResized(ComponentEvent e) {
        layoutDocument();
    }
    
    private void layoutDocument() {
        // A null view, which the dialog passes if locking its model failed, makes every resize a
        // no-op.
        if (view != null) {
            WmiModelLock.readLock(view.getModel(), true);
            try {
                view.invalidate(WmiWorksheetTag.TABLE);
            } catch (WmiNoReadAccessException e1) {
                WmiErrorLog.log(e1);
                
            } finally {
                WmiModelLock.readUnlock(view.getModel());
            }
            view.layoutView();
        }
    }
}
