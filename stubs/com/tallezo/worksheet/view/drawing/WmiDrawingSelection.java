// Stand-in for the worksheet's selection on a drawing canvas: a set of selected drawing views
// that can be deleted together and whose changed areas are repainted.
package com.tallezo.worksheet.view.drawing;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WmiDrawingSelection extends WmiAggregateSelection implements G2DSelection {
    protected WmiMathDocumentView _docView;
    private final List<WmiSelection> selections = new ArrayList<WmiSelection>();
    private final Set<WmiView> dirtyViews = new LinkedHashSet<WmiView>();

    public WmiDrawingSelection(WmiMathDocumentView docView) {
        super(docView);
        _docView = docView;
    }

    public void add(WmiView view) {
        super.add(view);
        dirtyViews.add(view);
    }

    public void add(WmiSelection selection) {
        super.add(selection);
        selections.add(selection);
    }

    public void remove(WmiView view) {
        super.remove(view);
        dirtyViews.add(view);
    }

    public void clear() {
        dirtyViews.addAll(views);
        super.clear();
        selections.clear();
    }

    public Iterator<WmiSelection> getSelectionIterator() {
        return new ArrayList<WmiSelection>(selections).iterator();
    }

    public G2DView getFirstSelectedView() {
        for (WmiView view : views) {
            if (view instanceof G2DView) {
                return (G2DView) view;
            }
        }
        return null;
    }

    /** Removes the model of one selected view from its parent. */
    protected void deleteView(WmiView view) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiModel model = view.getModel();
        WmiCompositeModel parent = model != null ? model.getParent() : null;
        if (parent != null) {
            try {
                parent.removeChild(model);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    /** Deletes every selected view's model under the document's write lock. */
    public void deleteSelection() {
        WmiMathDocumentModel doc = _docView != null ? (WmiMathDocumentModel) _docView.getModel() : null;
        if (doc == null || !WmiModelLock.writeLock(doc, true)) {
            return;
        }
        try {
            for (WmiView view : new ArrayList<WmiView>(views)) {
                deleteView(view);
            }
            for (WmiSelection selection : selections) {
                selection.deleteSelection();
            }
            clear();
            // the views (the Inspector) let go of the deleted models before the update
            if (_docView.getSelection() == this) {
                _docView.setSelection(null);
            }
            doc.update(null);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    /** Repaints the views added to or removed from the selection since the last repaint. */
    public void repaintDirtyRegions() {
        for (WmiView view : dirtyViews) {
            if (view instanceof WmiPositionedView) {
                ((WmiPositionedView) view).forceRepaint();
            }
        }
        dirtyViews.clear();
    }
}
