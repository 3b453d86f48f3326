// Stand-in for the framework's view helpers: a view's place in its document and the view of a model.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelPosition;

import java.awt.Point;

public class WmiViewUtil {
    /** The view's origin in (unzoomed) document coordinates. */
    public static Point getAbsoluteOffset(WmiView view) {
        Point p = new Point();
        for (WmiView v = view; v != null && !(v instanceof WmiMathDocumentView); v = v.getParentView()) {
            if (v instanceof WmiPositionedView) {
                p.translate(((WmiPositionedView) v).getHorizontalOffset(), ((WmiPositionedView) v).getVerticalOffset());
            }
        }
        return p;
    }

    public static WmiView modelToView(WmiMathDocumentView docView, WmiModelPosition position) throws WmiNoReadAccessException {
        return position != null ? modelToView(docView, position.getModel(), position.getOffset()) : null;
    }

    /** The view of the model in the document; for text split over lines, the one holding the offset. */
    public static WmiView modelToView(WmiMathDocumentView docView, WmiModel model, int offset) throws WmiNoReadAccessException {
        WmiView first = null;
        for (WmiModelObserver o = model != null ? model.getObserver() : null; o != null; o = o.getNextObserver()) {
            if (o instanceof WmiView && ((WmiView) o).getDocumentView() == docView) {
                WmiView view = (WmiView) o;
                if (view instanceof WmiTextView) {
                    WmiTextView text = (WmiTextView) view;
                    if (offset >= text.getStartOffset() && offset < text.getEndOffset() || offset < 0 && text.isLastPiece()) {
                        return view;
                    }
                }
                if (first == null) {
                    first = view;
                }
            }
        }
        return first;
    }
}
