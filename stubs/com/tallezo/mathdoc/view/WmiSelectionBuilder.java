// Stand-in for the framework's builder that turns models or model positions into a selection of a
// document view.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WmiSelectionBuilder {
    private final WmiMathDocumentView _docView;

    public WmiSelectionBuilder(WmiMathDocumentView docView) {
        _docView = docView;
    }

    public WmiInteractiveDocumentView getDocumentView() {
        return _docView instanceof WmiInteractiveDocumentView ? (WmiInteractiveDocumentView) _docView : null;
    }

    public WmiSelection createAggregateSelection(Set<? extends WmiModel> models) {
        WmiAggregateSelection selection = new WmiAggregateSelection(_docView);
        populateAggregateSelection(models, selection);
        return selection;
    }

    /** Adds the views of this document that show the given models. */
    protected void populateAggregateSelection(Set<? extends WmiModel> models, WmiAggregateSelection selection) {
        if (models == null) {
            return;
        }
        for (WmiModel model : models) {
            for (WmiModelObserver o = model.getObserver(); o != null; o = o.getNextObserver()) {
                if (o instanceof WmiView && ((WmiView) o).getDocumentView() == _docView) {
                    selection.add((WmiView) o);
                }
            }
        }
    }

    /** Selects the run of the document from one model position to another and shows it. */
    public WmiSelection createSelection(WmiModel start, int startOffset, WmiModel end, int endOffset) {
        WmiSelection selection = new IntervalSelection(_docView, start, startOffset, end, endOffset);
        _docView.setSelection(selection);
        return selection;
    }

    /** A selection between two model positions, in document order. */
    private static class IntervalSelection implements WmiViewPathInterval {
        private final WmiMathDocumentView _doc;
        private final WmiModel _start;
        private final int _startOffset;
        private final WmiModel _end;
        private final int _endOffset;

        IntervalSelection(WmiMathDocumentView doc, WmiModel start, int startOffset, WmiModel end, int endOffset) {
            _doc = doc;
            _start = start;
            _startOffset = startOffset;
            _end = end;
            _endOffset = endOffset;
        }

        private List<WmiModel> leaves() {
            List<WmiModel> out = new ArrayList<WmiModel>();
            try {
                collect(_doc.getModel(), out);
            } catch (WmiNoReadAccessException e) {
                out.clear();
            }
            int a = out.indexOf(_start);
            int b = out.indexOf(_end);
            if (a < 0 || b < 0 || b < a) {
                return new ArrayList<WmiModel>();
            }
            return new ArrayList<WmiModel>(out.subList(a, b + 1));
        }

        private static void collect(WmiModel m, List<WmiModel> out) throws WmiNoReadAccessException {
            out.add(m);
            if (m instanceof WmiCompositeModel) {
                WmiCompositeModel c = (WmiCompositeModel) m;
                for (int i = 0; i < c.getChildCount(); i++) {
                    collect(c.getChild(i), out);
                }
            }
        }

        public SelectionType contains(WmiView view) {
            WmiModel m = view != null ? view.getModel() : null;
            if (m == null || !leaves().contains(m)) {
                return SelectionType.None;
            }
            boolean partial = (m == _start && _startOffset > 0) || (m == _end && _endOffset >= 0);
            return partial ? SelectionType.Partial : SelectionType.Full;
        }

        public boolean contains(WmiView view, int offset) {
            WmiModel m = view != null ? view.getModel() : null;
            if (m == null || !leaves().contains(m)) {
                return false;
            }
            boolean afterStart = m != _start || offset >= _startOffset;
            boolean beforeEnd = m != _end || _endOffset < 0 || offset < _endOffset;
            return afterStart && beforeEnd;
        }

        public WmiInteractiveDocumentView getSourceDocument() {
            return _doc instanceof WmiInteractiveDocumentView ? (WmiInteractiveDocumentView) _doc : null;
        }

        public WmiModel getStartModel() {
            return _start;
        }

        public int getStartOffset() {
            return _startOffset;
        }

        public WmiModel getEndModel() {
            return _end;
        }

        public int getEndOffset() {
            return _endOffset;
        }

        public WmiModelPosition getIntervalStart() {
            return new WmiModelPosition(_start, _startOffset);
        }

        public WmiModelPosition getIntervalEnd() {
            return new WmiModelPosition(_end, _endOffset);
        }

        /** Deletes the models lying wholly between the two ends (the end models themselves are kept). */
        public void deleteSelection() throws WmiNoReadAccessException {
            WmiAggregateSelection whole = new WmiAggregateSelection(_doc);
            for (WmiModel m : leaves()) {
                if (m != _start && m != _end && !isAncestor(m, _end)) {
                    for (WmiModelObserver o = m.getObserver(); o != null; o = o.getNextObserver()) {
                        if (o instanceof WmiView && ((WmiView) o).getDocumentView() == _doc) {
                            whole.add((WmiView) o);
                            break;
                        }
                    }
                }
            }
            whole.deleteSelection();
        }

        private static boolean isAncestor(WmiModel ancestor, WmiModel model) throws WmiNoReadAccessException {
            for (WmiModel m = model; m != null; m = m.getParent()) {
                if (m == ancestor) {
                    return true;
                }
            }
            return false;
        }

        public void replaceSelection(String text) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            deleteSelection();
        }

        public void resync() {
        }
    }
}
