// Stand-in for the framework's composite view that keeps its children in an array, builds them
// from the model's children through the document's view factory and draws them in its own frame.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class WmiArrayCompositeView extends WmiAbstractView implements WmiCompositeView {
    protected WmiView[] children = new WmiView[4];
    protected int length;

    public WmiArrayCompositeView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public WmiView getChild(int index) {
        return index >= 0 && index < length ? children[index] : null;
    }

    public int getChildCount() {
        return length;
    }

    public int indexOf(WmiView child) {
        for (int i = 0; i < length; i++) {
            if (children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    public void appendView(WmiView view) {
        insertView(view, length);
    }

    public void insertView(WmiView view, int index) {
        if (length == children.length) {
            WmiView[] grown = new WmiView[Math.max(4, length * 2)];
            System.arraycopy(children, 0, grown, 0, length);
            children = grown;
        }
        System.arraycopy(children, index, children, index + 1, length - index);
        children[index] = view;
        length++;
        view.setParentView(this);
        invalidate(LAYOUT_INVALID);
    }

    public void removeChild(int index) {
        WmiView old = children[index];
        System.arraycopy(children, index + 1, children, index, length - index - 1);
        children[--length] = null;
        if (old != null && old.getParentView() == this) {
            old.setParentView(null);
        }
        invalidate(LAYOUT_INVALID);
    }

    public void replaceChild(WmiView view, int index) {
        WmiView old = children[index];
        if (old != null && old.getParentView() == this) {
            old.setParentView(null);
        }
        children[index] = view;
        view.setParentView(this);
        invalidate(LAYOUT_INVALID);
    }

    /** Makes the child views match the model's children (keeping views of unchanged models) and updates them. */
    public void updateView() throws WmiNoReadAccessException {
        WmiModel model = getModel();
        if (model instanceof WmiCompositeModel && getDocumentView() != null) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            int count = composite.getChildCount();
            List<WmiView> kept = new ArrayList<WmiView>();
            for (int i = 0; i < length; i++) {
                kept.add(children[i]);
            }
            WmiView[] rebuilt = new WmiView[Math.max(4, count)];
            int n = 0;
            for (int i = 0; i < count; i++) {
                WmiModel childModel = composite.getChild(i);
                WmiView view = null;
                for (WmiView v : kept) {
                    if (v.getModel() == childModel) {
                        view = v;
                        break;
                    }
                }
                if (view != null) {
                    kept.remove(view);
                } else {
                    view = getDocumentView().createView(childModel);
                }
                if (view != null) {
                    view.setParentView(this);
                    rebuilt[n++] = view;
                }
            }
            for (WmiView stale : kept) {
                stale.release();
            }
            children = rebuilt;
            length = n;
        }
        for (int i = 0; i < length; i++) {
            children[i].updateView();
        }
        super.updateView();
    }

    public void layoutView() throws WmiNoReadAccessException {
        validateChildren();
        markValid(LAYOUT_INVALID);
    }

    /** Lays out every child whose layout is not valid. */
    protected void validateChildren() throws WmiNoReadAccessException {
        for (int i = 0; i < length; i++) {
            WmiView child = children[i];
            if (child instanceof WmiPositionedView && !child.isLayoutValid()) {
                ((WmiPositionedView) child).layoutView();
            }
        }
    }

    /** Repaints the area of a view whose layout is about to change. */
    public void checkRepaint() {
        if (!isLayoutValid()) {
            forceRepaint();
        }
    }

    /** The width children may use, or -1 when there is no limit. */
    public int getWidthConstraint(boolean adjustContentArea) {
        WmiCompositeView parent = getParentView();
        if (parent instanceof WmiArrayCompositeView) {
            return ((WmiArrayCompositeView) parent).getWidthConstraint(adjustContentArea);
        }
        WmiMathDocumentView doc = getDocumentView();
        return doc != null ? doc.getBreakWidth() : -1;
    }

    public void draw(Graphics g, WmiRenderContext context, Rectangle clip) {
        context.push(x, y);
        for (int i = 0; i < length; i++) {
            WmiView child = children[i];
            if (child instanceof WmiPositionedView) {
                WmiPositionedView pv = (WmiPositionedView) child;
                Rectangle r = new Rectangle(context.getHorizontalOffset() + pv.getHorizontalOffset(),
                        context.getVerticalOffset() + pv.getVerticalOffset(), pv.getWidth() + 1, pv.getHeight() + 1);
                if (clip == null || r.isEmpty() || clip.intersects(r)) {
                    pv.draw(g, context, clip);
                }
            }
        }
        context.pop();
    }

    /** The child containing the point (given relative to this view), or null. */
    public WmiPositionedView getChildView(Point p) {
        for (int i = length - 1; i >= 0; i--) {
            if (children[i] instanceof WmiPositionedView) {
                WmiPositionedView pv = (WmiPositionedView) children[i];
                Rectangle r = new Rectangle(pv.getHorizontalOffset(), pv.getVerticalOffset(), pv.getWidth(), pv.getHeight());
                if (r.contains(p)) {
                    return pv;
                }
            }
        }
        return null;
    }

    public WmiPositionedView getNearestChildView(Point p) {
        return getNearestChildView(p, -1);
    }

    /** The child closest to the point (relative to this view) within the distance, any distance if negative. */
    protected WmiPositionedView getNearestChildView(Point p, int maxDistance) {
        WmiPositionedView best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < length; i++) {
            if (children[i] instanceof WmiPositionedView) {
                WmiPositionedView pv = (WmiPositionedView) children[i];
                Rectangle r = new Rectangle(pv.getHorizontalOffset(), pv.getVerticalOffset(), pv.getWidth(), pv.getHeight());
                double dx = Math.max(0, Math.max(r.x - p.x, p.x - r.getMaxX()));
                double dy = Math.max(0, Math.max(r.y - p.y, p.y - r.getMaxY()));
                double d = Math.hypot(dx, dy);
                if (d < bestDistance && (maxDistance < 0 || d <= maxDistance)) {
                    best = pv;
                    bestDistance = d;
                }
            }
        }
        return best;
    }

    public void release() {
        for (int i = 0; i < length; i++) {
            children[i].release();
        }
        length = 0;
        super.release();
    }
}
