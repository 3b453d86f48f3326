// Stand-in for the framework's range of a document between two model paths; the range takes in
// the whole subtree at each end.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public class WmiModelPathInterval {
    /** Told of each model of the range in document order. */
    public interface WmiModelPathWalker {
        void visitModel(WmiModel model, boolean before);
    }

    private final WmiModelPath _start;
    private final WmiModelPath _end;

    public WmiModelPathInterval(WmiModelPath start, WmiModelPath end) {
        _start = start;
        _end = end;
    }

    /** Visits, in pre-order, every model of the document from the start model to the end of the end model's subtree. */
    public void walkInterval(WmiMathDocumentModel document, WmiModelPathWalker walker) throws WmiNoReadAccessException {
        walk(document, walker);
    }

    private void walk(WmiModel model, WmiModelPathWalker walker) throws WmiNoReadAccessException {
        WmiModelPath path = new WmiModelPath(model);
        boolean beforeEnd = path.compareTo(_end) <= 0 || _end.contains(path);
        if (!beforeEnd) {
            return;
        }
        if (path.compareTo(_start) >= 0) {
            walker.visitModel(model, true);
        }
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel c = (WmiCompositeModel) model;
            for (int i = 0; i < c.getChildCount(); i++) {
                walk(c.getChild(i), walker);
            }
        }
    }
}
