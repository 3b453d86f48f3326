// Stand-in for the framework's selection made of whole views (and of other selections).
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class WmiAggregateSelection implements WmiSelection {
    protected Set<WmiView> views = new LinkedHashSet<WmiView>();
    private final List<WmiSelection> _selections = new ArrayList<WmiSelection>();
    private final WmiMathDocumentView _docView;

    public WmiAggregateSelection(WmiMathDocumentView docView) {
        _docView = docView;
    }

    public void add(WmiView view) {
        views.add(view);
    }

    public void add(WmiSelection selection) {
        _selections.add(selection);
    }

    public void remove(WmiView view) {
        views.remove(view);
    }

    public void clear() {
        views.clear();
        _selections.clear();
    }

    public int getViewCount() {
        return views.size();
    }

    public Iterator<WmiView> getViewIterator() {
        return new ArrayList<WmiView>(views).iterator();
    }

    public SelectionType contains(WmiView view) {
        if (views.contains(view)) {
            return SelectionType.Full;
        }
        for (WmiView v = view != null ? view.getParentView() : null; v != null; v = v.getParentView()) {
            if (views.contains(v)) {
                return SelectionType.Full;
            }
        }
        for (WmiSelection s : _selections) {
            SelectionType t = s.contains(view);
            if (t != SelectionType.None) {
                return t;
            }
        }
        return SelectionType.None;
    }

    public boolean contains(WmiView view, int offset) {
        return contains(view) != SelectionType.None;
    }

    public WmiInteractiveDocumentView getSourceDocument() {
        return _docView instanceof WmiInteractiveDocumentView ? (WmiInteractiveDocumentView) _docView : null;
    }

    public WmiModel getStartModel() {
        WmiView first = views.isEmpty() ? null : views.iterator().next();
        return first != null ? first.getModel() : null;
    }

    public int getStartOffset() {
        return 0;
    }

    public WmiModel getEndModel() {
        WmiModel last = null;
        for (WmiView v : views) {
            last = v.getModel();
        }
        return last;
    }

    public int getEndOffset() {
        return -1;
    }

    public WmiModelPosition getIntervalStart() {
        WmiModel m = getStartModel();
        return m != null ? new WmiModelPosition(m, getStartOffset()) : null;
    }

    public WmiModelPosition getIntervalEnd() {
        WmiModel m = getEndModel();
        return m != null ? new WmiModelPosition(m, getEndOffset()) : null;
    }

    /** Removes the models of the selected views from their parents, under the document's write lock. */
    public void deleteSelection() {
        WmiMathDocumentModel doc = _docView != null ? (WmiMathDocumentModel) _docView.getModel() : null;
        if (doc == null || !WmiModelLock.writeLock(doc, true)) {
            return;
        }
        try {
            for (WmiSelection s : _selections) {
                s.deleteSelection();
            }
            for (WmiView v : views) {
                WmiModel m = v.getModel();
                WmiCompositeModel parent = m != null ? m.getParent() : null;
                if (parent != null) {
                    parent.removeChild(m);
                }
            }
            clear();
            doc.update(null);
        } catch (WmiNoReadAccessException | WmiNoWriteAccessException | WmiModelIndexOutOfBoundsException | WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        _docView.setSelection(null);
    }

    public void replaceSelection(String text) {
        deleteSelection();
    }

    /** Drops views released since they were selected (their models left the document). */
    public void resync() {
        views.removeIf(v -> v instanceof WmiAbstractView && ((WmiAbstractView) v).isReleased());
    }
}
