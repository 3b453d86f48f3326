// Stand-in for the worksheet's view of a drawing container (a text box on a drawing canvas):
// placed at the container's bounding box, its paragraphs stacked inside; one text box at a time
// is being edited (the active edit, with the caret in its text, until a press outside it), and
// edit listeners are told when that starts and stops.
package com.tallezo.worksheet.view.drawing;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsStateFactory;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class WmiDrawingContainerView extends G2DDrawingContainerView {
    /** The text box being edited, or null. */
    protected static WmiDrawingContainerView active;

    protected G2DGraphicsState gstate;
    private final List<ActiveEditListener> editListeners = new ArrayList<ActiveEditListener>();
    /** While this text box is edited: a press in the document outside it ends the edit. */
    private final MouseAdapter pressOutside = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
            if (!containsDocumentPoint(e.getPoint())) {
                resetActiveEdit();
            }
        }
    };

    public WmiDrawingContainerView(WmiModel model, WmiMathDocumentView documentView) {
        super(model, documentView);
    }

    public static WmiDrawingContainerView getActiveEdit() {
        return active;
    }

    public void addEditListener(ActiveEditListener listener) {
        editListeners.add(listener);
    }

    public int getZoomFactor() {
        WmiMathDocumentView doc = getDocumentView();
        return doc != null ? doc.getZoomFactor() : 100;
    }

    public void updateView() throws WmiNoReadAccessException {
        super.updateView();
        gstate = G2DGraphicsStateFactory.createGraphicsState(getModel().getAttributesForRead());
    }

    /** Paragraphs wrap at the box's width when the box has one. */
    public int getWidthConstraint(boolean adjustContentArea) {
        try {
            Rectangle2D bounds = getModel() instanceof G2DDrawingContainerModel
                    ? ((G2DDrawingContainerModel) getModel()).getBounds2D() : null;
            if (bounds != null && bounds.getWidth() > 0) {
                return (int) Math.ceil(bounds.getWidth());
            }
        } catch (WmiNoReadAccessException e) {
            // no bounds to read: no limit of its own
        }
        return super.getWidthConstraint(adjustContentArea);
    }

    /** Places the box at the model's bounds and stacks the paragraphs inside it. */
    public void layoutView() throws WmiNoReadAccessException {
        super.layoutView();
        Rectangle2D bounds = getModel() instanceof G2DDrawingContainerModel
                ? ((G2DDrawingContainerModel) getModel()).getBounds2D() : new Rectangle2D.Float();
        int contentWidth = 0;
        int contentHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof WmiPositionedView) {
                WmiPositionedView pv = (WmiPositionedView) child;
                pv.setHorizontalOffset(0);
                pv.setVerticalOffset(contentHeight);
                contentHeight += pv.getHeight();
                contentWidth = Math.max(contentWidth, pv.getWidth());
            }
        }
        x = (int) Math.round(bounds.getX());
        y = (int) Math.round(bounds.getY());
        width = Math.max((int) Math.ceil(bounds.getWidth()), contentWidth);
        height = Math.max((int) Math.ceil(bounds.getHeight()), contentHeight);
        baseline = height;
    }

    public void draw(Graphics g, WmiRenderContext context, Rectangle clip) {
        super.draw(g, context, clip);
        if (active == this) {
            Color old = g.getColor();
            g.setColor(Color.GRAY);
            g.drawRect(context.getHorizontalOffset() + x - 1, context.getVerticalOffset() + y - 1, width + 1, height + 1);
            g.setColor(old);
        }
    }

    /** Starts editing this text box (ending the edit of any other): the caret in its text replaces the selection. */
    public void createPopupEditor(MouseEvent evt) {
        if (active == this) {
            return;
        }
        if (active != null) {
            active.resetActiveEdit();
        }
        active = this;
        setPositionMarker(0);
        if (getDocumentView() != null) {
            getDocumentView().setSelection(null);
            getDocumentView().addMouseListener(pressOutside);
        }
        for (ActiveEditListener listener : new ArrayList<ActiveEditListener>(editListeners)) {
            listener.onActivate(this);
        }
        forceRepaint();
    }

    /** Only the text box being edited lets input through to its text. */
    public WmiPositionedView getChildView(Point p) {
        return active == this ? super.getChildView(p) : null;
    }

    /** A caret put on the text box goes into its first text. */
    public void setPositionMarker(int offset) {
        WmiView first = this;
        while (first instanceof WmiCompositeView && ((WmiCompositeView) first).getChildCount() > 0) {
            first = ((WmiCompositeView) first).getChild(0);
        }
        if (first != this && first instanceof WmiPositionedView) {
            ((WmiPositionedView) first).setPositionMarker(offset);
        } else {
            super.setPositionMarker(offset);
        }
    }

    /** Ends the edit of this text box; true when it was being edited. */
    public boolean resetActiveEdit() {
        if (active != this) {
            return false;
        }
        active = null;
        if (getDocumentView() != null) {
            getDocumentView().removeMouseListener(pressOutside);
        }
        for (ActiveEditListener listener : new ArrayList<ActiveEditListener>(editListeners)) {
            listener.onDeactivate(this);
        }
        forceRepaint();
        return true;
    }

    /** Whether a point of the document view (in pixels, at its zoom) lies in this box. */
    public boolean containsDocumentPoint(Point p) {
        Point origin = WmiViewUtil.getAbsoluteOffset(this);
        WmiMathDocumentView doc = getDocumentView();
        double zoom = (doc != null ? doc.getZoomFactor() : 100) / 100.0;
        return new Rectangle(origin.x, origin.y, width, height).contains(p.x / zoom, p.y / zoom);
    }
}
