/*
 * Lays out and paints the canvas that holds a visual model's views, and finds the canvas that
 * shows a given submodel. layoutView sets the canvas size from the model's width and height, then
 * from the union of its children's bounds plus padding, and then from either the print view's
 * needs or the zoom and visible region. draw paints the background grid when layer 1 is active, or
 * otherwise draws the children with antialiasing when layer 2 is active. updateView copies the
 * background colour and grid settings from the document's active canvas attributes. The
 * grid-visibility flag is static, so one toggle affects every canvas.
 */
package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeSet;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiResizeDecorator;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.controller.file.VmFilePrint;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class VmCanvasView extends G2DAbstractCanvasView implements VmContentView {
    /**
     * Space added past each child's print bounds when a print view's canvas size is computed.
     */
    public static final int PRINT_MARGIN = 20;
    /**
     * Factor applied to each RGB channel by createExtentsColor.
     */
    private static final float EXTENTS_COLOR_SCALE = 0.9F;
    /**
     * Extra space added beyond the children's bounds in layoutView.
     */
    private static final int BOUNDS_PADDING = 100;
    /**
     * Paint for the fast grid fill, shared by all canvases; drawBackground only uses it when
     * canFastPaintFill returns true.
     */
    protected static Paint _grid = new VmCanvasPaint();
    /**
     * Starts from the "showGrid" entry in the "system" properties and defaults to true; changed
     * later only through showGrid(boolean).
     */
    protected static boolean _showGrid = VmProperties.getBooleanProperty("system", "showGrid", true);

    public VmCanvasView(WmiModel model, WmiMathDocumentView parentView) {
        super(model, parentView);
    }

    /**
     * Only repaints the active document view when the value really changes, so repeated calls with
     * the same value cost nothing.
     */
    public static void showGrid(boolean showGridPref) {
        if (_showGrid != showGridPref) {
            _showGrid = showGridPref;
            WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();
            if (view != null) {
                view.repaint();
            }
        }

    }

    public static boolean showGrid() {
        return _showGrid;
    }

    /**
     * Returns true when no navigation toolbar exists; otherwise it returns the toolbar's
     * mutable-context state.
     */
    public static boolean isMutable() {
        boolean isMutable = true;
        VmNavigationToolbar navTB = VisualModelerFrameWindow.getNavigationToolbar();
        if (navTB != null) {
            isMutable = navTB.isMutableContext();
        }

        return isMutable;
    }

    /**
     * Falls back to 100 when the canvas is not yet attached to a document view.
     */
    public int getZoomFactor() {
        WmiMathDocumentView view = this.getDocumentView();
        return view != null ? view.getZoomFactor() : 100;
    }

    /**
     * Passes a null clip rectangle, so the superclass draws every child whatever the caller's
     * clip.
     */
    @Override
    protected void drawChildren(Graphics g, WmiRenderContext rc, Rectangle clipRect) {
        super.drawChildren(g, rc, (Rectangle)null);
    }

    /**
     * Collects without parameter bindings by passing null for them.
     */
    public void collectContents(List<VmRenderable> content) {
        this.collectContents(content, (List)null);
    }

    public void collectConnectors(List<VmRenderable> connectors, List<VmSubmodel.VmModelParameter> paramBindings) throws WmiNoReadAccessException {
    }

    /**
     * Only children that implement VmContentView add anything; other children are skipped.
     */
    public void collectContents(List<VmRenderable> content, List<VmSubmodel.VmModelParameter> paramBindings) {
        int childCount = this.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            WmiView child = this.getChild(i);
            if (child instanceof VmContentView) {
                ((VmContentView)child).collectContents(content, paramBindings);
            }
        }

    }

    /**
     * Besides setting the marker, this makes the canvas the focused view of its document, if it
     * has one.
     */
    @Override
    public void setPositionMarker(int marker) {
        super.setPositionMarker(marker);
        WmiMathDocumentView dview = this.getDocumentView();
        if (dview != null) {
            dview.setFocusedView(this);
        }

    }

    /**
     * Each channel is scaled by 0.9 and truncated, then packed into an opaque RGB colour; for
     * example (200, 100, 50) becomes (180, 90, 45).
     */
    protected Color createExtentsColor(Color c) {
        int r = (int)((float)c.getRed() * EXTENTS_COLOR_SCALE);
        int g = (int)((float)c.getGreen() * EXTENTS_COLOR_SCALE);
        int b = (int)((float)c.getBlue() * EXTENTS_COLOR_SCALE);
        int colorVal = (r << 16) + (g << 8) + b;
        return new Color(colorVal);
    }

    /**
     * Does nothing while the layout is still valid; otherwise it recomputes the width and height
     * and marks the layout valid at the end.
     */
    public void layoutView() throws WmiNoReadAccessException {
        if (!this.isLayoutValid()) {
            WmiAttributeSet attributes = this.getModel().getAttributesForRead();
            // The model's stored size is only a starting point; later steps can enlarge it, and in
            // print views replace it.
            if (attributes instanceof VmCanvasModel.VmCanvasAttributeSet) {
                VmCanvasModel.VmCanvasAttributeSet canvasAttrs = (VmCanvasModel.VmCanvasAttributeSet)attributes;
                this.height = (int)canvasAttrs.getHeight();
                this.width = (int)canvasAttrs.getWidth();
            }

            // Children are validated before their bounds are read, so the union below uses their
            // current layout.
            this.validateChildren();
            // The union starts from an empty rectangle at the origin, so the combined bounds
            // always include (0,0).
            Rectangle2D bounds = new Rectangle2D.Double();
            int childCount = this.getChildCount();

            for(int i = 0; i < childCount; ++i) {
                WmiView child = this.getChild(i);
                Rectangle2D childBounds = null;
                // Icons and probes report their own view bounds or extended bounds; other drawable
                // or positioned views use their plain bounds.
                if (child instanceof VmIconView) {
                    childBounds = ((VmIconView)child).getViewBounds();
                } else if (child instanceof VmProbeView) {
                    childBounds = ((VmProbeView)child).getExtendedBounds();
                } else if (child instanceof G2DView) {
                    childBounds = ((G2DView)child).getBounds2D();
                } else if (child instanceof WmiPositionedView) {
                    childBounds = ((WmiPositionedView)child).getBounds();
                }

                if (childBounds != null) {
                    Rectangle2D.union(bounds, childBounds, bounds);
                }
            }

            int boundsWidth = (int)Math.ceil(bounds.getWidth());
            int boundsHeight = (int)Math.ceil(bounds.getHeight());
            // The remainder of the width modulo 100 decides the padding: 230 has remainder 30 and
            // becomes 230 + 100 + 30 = 360, while 270 has remainder 70 and becomes 270 + 100 =
            // 370.
            int wOffset = boundsWidth - 100 * (boundsWidth / 100);
            wOffset = boundsWidth + (wOffset >= 50 ? BOUNDS_PADDING : BOUNDS_PADDING + wOffset);
            int hOffset = boundsHeight - 100 * (boundsHeight / 100);
            hOffset = boundsHeight + (hOffset >= 50 ? BOUNDS_PADDING : BOUNDS_PADDING + hOffset);
            // The padded bounds only ever enlarge the size taken from the model; they never shrink
            // it.
            if (wOffset > this.width) {
                this.width = wOffset;
            }

            if (hOffset > this.height) {
                this.height = hOffset;
            }

            WmiMathDocumentView docView = this.getDocumentView();
            int i;
            int printExtent;
            // In print views the computed size is replaced by the print view's minimum size, then
            // grown so every positioned child's print bounds plus PRINT_MARGIN fits.
            if (docView.isPrintView()) {
                if (docView instanceof VmFilePrint.VmPrintView) {
                    VmFilePrint.VmPrintView vmView = (VmFilePrint.VmPrintView)docView;
                    this.height = (int)vmView.getMinimumHeight();
                    this.width = (int)vmView.getMinimumWidth();
                }

                for(i = 0; i < this.getChildCount(); ++i) {
                    WmiView child = this.getChild(i);
                    if (child instanceof WmiPositionedView) {
                        Rectangle viewBounds = ((WmiPositionedView)child).getPrintBounds();
                        printExtent = viewBounds.y + viewBounds.height + PRINT_MARGIN;
                        this.height = Math.max(this.height, printExtent);
                        printExtent = viewBounds.x + viewBounds.width + PRINT_MARGIN;
                        this.width = Math.max(this.width, printExtent);
                    }
                }
            } else {
                // At zoom above 100 the size is scaled and rounded to the nearest pixel, for
                // example 400 at zoom 150 becomes 600; zoom of 100 or below leaves it unscaled.
                i = docView.getZoomFactor();
                float scale = 0.01F * (float)i;
                if (i > 100) {
                    this.width = (int)((double)((float)this.width * scale) + 0.5D);
                    this.height = (int)((double)((float)this.height * scale) + 0.5D);
                }

                // The canvas is never smaller than the visible region, so the background fills the
                // whole viewport.
                Rectangle visibleRegion = docView.getVisibleRegion();
                this.width = (int)Math.max((double)this.width, (double)visibleRegion.width + 0.5D);
                this.height = (int)Math.max((double)this.height, (double)visibleRegion.height + 0.5D);
            }

            this.markValid(1);
        }

    }

    /**
     * Returns null when no top-level child of the document is a VmSubmodel whose "name" attribute
     * equals submodelName.
     */
    public static VmCanvasView getSubmodelCanvas(WmiMathDocumentModel document, String submodelName, int index, WmiMathDocumentView docView) throws WmiNoReadAccessException {
        VmCanvasView canvas = null;
        VmSubmodel submodel = null;
        int childCount = document.getChildCount();

        for(int i = 0; i < childCount; ++i) {
            WmiModel child = document.getChild(i);
            WmiAttributeSet attrs = child.getAttributesForRead();
            Object value = attrs.getAttribute("name");
            // The first matching submodel wins; any later children with the same name are ignored.
            if (value != null && value.equals(submodelName) && child instanceof VmSubmodel) {
                submodel = (VmSubmodel)child;
                break;
            }
        }

        if (submodel != null) {
            // index selects which child of the submodel's model gets its observer chain searched.
            WmiModel childModel = submodel.getChild(index);
            WmiModelObserver observerChain = childModel.getObserver();

            // Walks the model's observer chain and stops at the first canvas whose document view
            // is docView, or at the first canvas of any kind when docView is null. If no canvas
            // matches docView, the last canvas seen in the chain is returned.
            for(WmiModelObserver currentObserver = observerChain; currentObserver != null; currentObserver = currentObserver.getNextObserver()) {
                if (currentObserver instanceof VmCanvasView) {
                    canvas = (VmCanvasView)currentObserver;
                    if (docView == null || canvas.getDocumentView() == docView) {
                        break;
                    }
                }
            }
        }

        return canvas;
    }

    protected int getViewPerspective() {
        return 1;
    }

    public void resizeModel(int newWidth, int newHeight, boolean keepSizeMode) {
    }

    protected WmiResizeDecorator createResizeDecorator(WmiMathDocumentView docView) {
        return new CanvasBoundsMarker(docView);
    }

    /**
     * Returns null at zoom 100, and otherwise a uniform scale, for example 1.5 at zoom 150.
     */
    public AffineTransform getTransform() {
        AffineTransform transform = null;
        int zoom = this.getDocumentView().getZoomFactor();
        if (zoom != 100) {
            float scale = 0.01F * (float)zoom;
            transform = AffineTransform.getScaleInstance((double)scale, (double)scale);
        }

        return transform;
    }

    /**
     * Grid lines are laid from coordinate 0 up to x + width and y + height, not from x and y. The
     * paint and colour in use on entry are restored before returning.
     */
    protected void drawBackground(Graphics2D g2, int x, int y, int width, int height, Color color) {
        WmiMathDocumentView view = this.getDocumentView();
        Color oldColor = g2.getColor();
        Paint oldPaint = g2.getPaint();
        if (_showGrid) {
            // Print views get major lines every 50 units and small plus-shaped marks every 10
            // units.
            if (view.isPrintView()) {
                Color dotColor = new Color(-986881);
                Color lineColor = new Color(-2039553);
                int dotGridSpacing = 10;
                int gridSpacing = 50;
                g2.setPaint(lineColor);

                int border;
                for(border = 0; border <= x + width; border += gridSpacing) {
                    g2.drawLine(border, 0, border, height);
                }

                for(border = 0; border <= y + height; border += gridSpacing) {
                    g2.drawLine(0, border, width, border);
                }

                g2.setColor(dotColor);

                for(border = 0; border <= x + width; border += dotGridSpacing) {
                    for(int row = 0; row <= y + height; row += dotGridSpacing) {
                        g2.drawLine(border - 1, row, border + 1, row);
                        g2.drawLine(border, row - 1, border, row + 1);
                    }
                }
            } else if (this.canFastPaintFill()) {
                if (_grid != null) {
                    g2.setPaint(_grid);
                    g2.fillRect(x, y, width, height);
                }
            } else {
                Color dotColor = new Color(-986881);
                Color lineColor = new Color(-2039553);
                int dotGridSpacing = 10;
                int gridSpacing = 50;
                g2.setPaint(lineColor);

                int border;
                for(border = 0; border <= x + width; border += gridSpacing) {
                    g2.drawLine(border, 0, border, height);
                }

                for(border = 0; border <= y + height; border += gridSpacing) {
                    g2.drawLine(0, border, width, border);
                }

                g2.setPaint(dotColor);

                for(border = 0; border <= x + width; border += dotGridSpacing) {
                    if (border % gridSpacing != 0) {
                        g2.drawLine(border, 0, border, height);
                    }
                }

                for(border = 0; border <= y + height; border += dotGridSpacing) {
                    if (border % gridSpacing != 0) {
                        g2.drawLine(0, border, width, border);
                    }
                }
            }
        }

        g2.setPaint(oldPaint);
        g2.setColor(oldColor);
    }

    private boolean canFastPaintFill() {
        return false;
    }

    protected void drawGrid(Graphics2D g2, int x, int y, int width, int height, Color color) {
    }

    @Override
    public void updateView() throws WmiNoReadAccessException {
        super.updateView();
        G2DCanvasAttributeSet canvasAttrSet = this.getModel().getDocument().getActiveCanvasAttributes();
        this.backgroundColor = canvasAttrSet.getBackgroundColor();
        G2DAbstractCanvasView.GridProperties gridProps = this.getGridProperties();
        if (gridProps != null) {
            gridProps.setColour(canvasAttrSet.getGridColor());
            gridProps.setShowHorizontalGrid(canvasAttrSet.isHorizontalGridVisible());
            gridProps.setShowVerticalGrid(canvasAttrSet.isVerticalGridVisible());
            gridProps.setHorizontalSpacing(Math.max(canvasAttrSet.getHorizontalGridSpacing(), 1));
            gridProps.setVerticalSpacing(Math.max(canvasAttrSet.getVerticalGridSpacing(), 1));
            gridProps.setHorizontalFineSpacing(Math.max(canvasAttrSet.getHorizontalFineGridSpacing(), 1));
            gridProps.setVerticalFineSpacing(Math.max(canvasAttrSet.getVerticalFineGridSpacing(), 1));
        }

    }

    /**
     * Layer 1 draws only the background, and otherwise layer 2 draws only the children, so each
     * layer pass paints one of them.
     */
    public void draw(Graphics g, WmiRenderContext rc, Rectangle clipRect) {
        if (rc.isLayerActive(1)) {
            Graphics2D g2 = (Graphics2D)g;
            int x = this.x + rc.getHorizontalOffset();
            int y = this.y + rc.getVerticalOffset();
            int drawWidth = this.width;
            int drawHeight = this.height;
            WmiMathDocumentView view = this.getDocumentView();
            if (!view.isPrintView()) {
                int zoom = view != null ? view.getZoomFactor() : 100;
                float scale = 0.01F * (float)zoom;
                // Below zoom 100 the background area is divided by the scale, for example 600 at
                // zoom 50 becomes 1200, so the scaled-down grid still fills the canvas.
                if (scale < 1.0F) {
                    drawWidth = Math.round((float)this.width / scale);
                    drawHeight = Math.round((float)this.height / scale);
                }
            }

            this.drawBackground(g2, x, y, drawWidth, drawHeight, (Color)null);
        } else if (rc.isLayerActive(2)) {
            this.paintSelectionStatus = -1;
            Graphics2D g2 = (Graphics2D)g;
            // The antialiasing hint and clip are saved so they can be put back after the children
            // draw.
            Object aaOldVal = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Shape clipAux = g2.getClip();
            // The offset pushed here must be popped after drawing so the render context is left as
            // it was found.
            rc.push(this.getHorizontalOffset(), this.getVerticalOffset());
            this.drawChildren(g2, rc, clipRect);
            rc.pop();
            g2.setClip(clipAux);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aaOldVal);
        }

    }

    public void repaintView() {
        WmiMathDocumentView dview = this.getDocumentView();
        if (dview != null) {
            dview.repaint();
        }

    }

    /**
     * Supplies the resize decorator for the canvas; it draws no bounds and always returns hotspot
     * 0.
     */
    private class CanvasBoundsMarker extends WmiResizeDecorator {
        CanvasBoundsMarker(WmiMathDocumentView documentView) {
            super(documentView);
        }

        public void drawBounds(Graphics g, int x, int y, int w, int h) {
        }

        protected int selectedHotspot(int x, int y, Rectangle rect) {
            return 0;
        }
    }
}
