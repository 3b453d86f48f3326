// Stand-in for the framework's drawing canvas view: a composite whose 2-D children are drawn in
// canvas coordinates over a background and grid, hit-tested by their bounds, and framed by a bounds
// marker when the canvas holds the position marker.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiResizeDecorator;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public abstract class G2DAbstractCanvasView extends WmiArrayCompositeView implements G2DCanvasView {
    protected Color backgroundColor;
    /** Number of selected children drawn with a highlight in the last paint, -1 before children are drawn. */
    protected int paintSelectionStatus = -1;

    protected G2DAbstractCanvasView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public GridProperties getGridProperties() {
        WmiMathDocumentView doc = getDocumentView();
        return doc != null ? doc.getGridProperties() : null;
    }

    public AffineTransform getTransform() {
        return null;
    }

    public void draw(Graphics g, WmiRenderContext context, Rectangle clip) {
        if (context.isLayerActive(1)) {
            if (backgroundColor != null) {
                Color old = g.getColor();
                g.setColor(backgroundColor);
                g.fillRect(context.getHorizontalOffset() + x, context.getVerticalOffset() + y, width, height);
                g.setColor(old);
            }
        } else if (context.isLayerActive(2)) {
            paintSelectionStatus = -1;
            context.push(x, y);
            drawChildren(g, context, clip);
            context.pop();
        }
    }

    /** Draws the children in canvas coordinates (origin at the context's offset) and frames the selected ones. */
    protected void drawChildren(Graphics g, WmiRenderContext context, Rectangle clip) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.translate(context.getHorizontalOffset(), context.getVerticalOffset());
            Rectangle local = clip != null ? new Rectangle(clip.x - context.getHorizontalOffset(), clip.y - context.getVerticalOffset(), clip.width, clip.height) : null;
            WmiMathDocumentView doc = getDocumentView();
            WmiSelection selection = doc != null ? doc.getSelection() : null;
            int selected = 0;
            for (int i = 0; i < length; i++) {
                WmiView child = children[i];
                if (child instanceof G2DView) {
                    G2DView view = (G2DView) child;
                    Rectangle2D b = view.getBounds2D();
                    if (local == null || b == null || b.isEmpty() || local.intersects(b.getBounds())) {
                        view.draw(g2, context, local);
                    }
                    if (selection != null && b != null && selection.contains(child) == WmiSelection.SelectionType.Full) {
                        G2DGraphicsState.copyHighlightStateIntoGraphics(g2, 1, doc);
                        g2.draw(b);
                        selected++;
                    }
                } else if (child instanceof WmiPositionedView) {
                    ((WmiPositionedView) child).draw(g, context, clip);
                }
            }
            paintSelectionStatus = selected;
        } finally {
            g2.dispose();
        }
    }

    /** The topmost 2-D child whose shape or bounds contain the point (in canvas coordinates). */
    public G2DView getChildView2D(Point2D p) {
        for (int i = length - 1; i >= 0; i--) {
            if (children[i] instanceof G2DView) {
                G2DView view = (G2DView) children[i];
                Rectangle2D b = view.getBounds2D();
                boolean hit = view instanceof G2DAbstractMutableView ? ((G2DAbstractMutableView) view).contains(p) : b != null && b.contains(p);
                if (hit) {
                    return view;
                }
            }
        }
        return null;
    }

    public WmiPositionedView getChildView(Point p) {
        G2DView view = getChildView2D(p);
        return view instanceof WmiPositionedView ? (WmiPositionedView) view : super.getChildView(p);
    }

    /** Shows a bounds marker around the canvas when one is made, else the default marker. */
    public void setPositionMarker(int offset) {
        WmiMathDocumentView doc = getDocumentView();
        WmiResizeDecorator decorator = doc != null ? createResizeDecorator(doc) : null;
        if (decorator != null) {
            decorator.updateView(this);
            doc.setPositionMarker(decorator);
        } else {
            super.setPositionMarker(offset);
        }
    }

    protected WmiResizeDecorator createResizeDecorator(WmiMathDocumentView docView) {
        return null;
    }

    /** The canvas grid: major and fine spacing, and snapping to it. */
    public static class GridProperties {
        private int _horizontalSpacing = 10;
        private int _verticalSpacing = 10;
        private int _horizontalFineSpacing = 10;
        private int _verticalFineSpacing = 10;

        public void setColour(Color colour) {
        }

        public void setShowHorizontalGrid(boolean show) {
        }

        public void setShowVerticalGrid(boolean show) {
        }

        public int getHorizontalSpacing() {
            return _horizontalSpacing;
        }

        public void setHorizontalSpacing(int spacing) {
            _horizontalSpacing = spacing;
        }

        public int getVerticalSpacing() {
            return _verticalSpacing;
        }

        public void setVerticalSpacing(int spacing) {
            _verticalSpacing = spacing;
        }

        public int getHorizontalFineSpacing() {
            return _horizontalFineSpacing;
        }

        public void setHorizontalFineSpacing(int spacing) {
            _horizontalFineSpacing = spacing;
        }

        public int getVerticalFineSpacing() {
            return _verticalFineSpacing;
        }

        public void setVerticalFineSpacing(int spacing) {
            _verticalFineSpacing = spacing;
        }

        /** The nearest x on the fine grid. */
        public int snapToHorizontalGrid(int x) {
            return Math.round((float) x / _horizontalFineSpacing) * _horizontalFineSpacing;
        }

        /** The nearest y on the fine grid. */
        public int snapToVerticalGrid(int y) {
            return Math.round((float) y / _verticalFineSpacing) * _verticalFineSpacing;
        }

        public void snapToGrid(Point2D p) {
            p.setLocation(snapToHorizontalGrid((int) Math.round(p.getX())), snapToVerticalGrid((int) Math.round(p.getY())));
        }
    }
}
