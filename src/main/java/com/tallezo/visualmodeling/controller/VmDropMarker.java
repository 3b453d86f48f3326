/*
 * Paints a rectangular marker, 40 by 40 by default, centred on the mouse point to show a drop
 * target in a document view. The first move registers the marker as a highlight painter on the
 * view. Each move recomputes a scale transform from the view's zoom, repaints the old area and
 * then the new one. paint draws an optional highlight outline and then a black outline, restoring
 * the graphics state afterwards, and release unregisters the marker. The boundary queries all
 * return 0 and intersect returns null.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;

/**
 * The drop marker is used to highlight drop targets for the mouse.
 */
public class VmDropMarker implements WmiHighlightPainter
{
    /**
     * Null until the first move; holds the unscaled rectangle, and paint applies _tx when drawing
     * it.
     */
    protected Rectangle _bounds;
    protected WmiMathDocumentView _docView;
    protected boolean _highlight;
    /**
     * Scale for the view's zoom, or null at 100 percent so no transform is applied.
     */
    protected AffineTransform _tx;
    public final static int MARKER_SIZE = 40;
    private float _markerWidth;
    private float _markerHeight;
    
    public VmDropMarker() {
        this(MARKER_SIZE, MARKER_SIZE);
    }

    /**
     * Note the argument order, height before width.
     */
    public VmDropMarker(int markerHeight, int markerWidth) {
        _bounds = null;
        _docView = null;
        _highlight = false;
        _tx = null;
        _markerHeight = markerHeight;
        _markerWidth = markerWidth;
    }

    /**
     * Only the view from the first call after construction or release is used; later calls ignore
     * the view argument. At zoom 150 the scale is 0.01 * 150 = 1.5.
     */
    public void move(WmiMathDocumentView view, Point p, boolean highlight) {
        if (_docView == null) {
            _docView = view;
            _docView.addHighlightPainter(this);
        }

        int zoom = _docView.getZoomFactor();
        if (zoom != 100) {
            float scale = 0.01f * (float)zoom;
            _tx = AffineTransform.getScaleInstance(scale, scale);
        } else {
            _tx = null;
        }

        // Repainting before and after moving the bounds erases the marker at its old spot and
        // draws it at the new one.
        repaint();
        _bounds = createBoundingRect(p);
        _highlight = highlight;
        repaint();
    }

    /**
     * Centres the marker on p: with p = (100, 100) and a 40 by 40 marker the rectangle is (80, 80,
     * 40, 40). With an odd width of 41, 100 - 20.5 = 79.5 truncates to 79.
     */
    protected Rectangle createBoundingRect(Point p) {
        return new Rectangle(
            (int) (p.x - _markerWidth / 2),
            (int) (p.y - _markerHeight / 2),
            (int) _markerWidth,
            (int) _markerHeight
        );
    }

    private void repaint() {
        if (_bounds != null) {
            // The area is grown by one pixel on every side so the outline's edge pixels are
            // included; does nothing before the first move.
            int x = _bounds.x - 1;
            int y = _bounds.y - 1;
            int width = _bounds.width + 2;
            int height = _bounds.height + 2;
            _docView.repaint(x, y, width, height);
        }
    }

    /**
     * Does nothing when not attached. _bounds is kept, so the next move re-registers and repaints
     * the old area first.
     */
    public void release() {
        if (_docView != null) {
            _docView.removeHighlightPainter(this);
            _docView.repaint();
            _docView = null;
        }
    }

    public void paint(Graphics graphics) {
        if (_bounds != null) {
            Graphics2D g2d = ((Graphics2D)graphics);
            AffineTransform current = g2d.getTransform();
            if (_tx != null) {
                // The transform is applied on top of the current one and restored at the end.
                g2d.transform(_tx);
            }

            Color oldColor = graphics.getColor();
            if (_highlight) {
                Stroke oldStroke = g2d.getStroke();
                // The highlight outline uses the view's highlight drawing state; the stroke is
                // saved and restored around it, and the black outline is drawn over it.
                G2DGraphicsState.copyHighlightStateIntoGraphics(g2d, 1, 1f, _docView);
                graphics.drawRect(_bounds.x, _bounds.y, _bounds.width, _bounds.height);


                g2d.setStroke(oldStroke);
            }

            graphics.setColor(Color.BLACK);
            graphics.drawRect(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
            // Color and transform are put back so the Graphics is left as it was passed in.
            graphics.setColor(oldColor);
            g2d.setTransform(current);
        }
    }

    public int getLeftBoundary(int y) {
        return 0;
    }

    public int getRightBoundary(int y) {
        return 0;
    }

    public int getTopBoundary(int x) {
        return 0;
    }

    public int getBottomBoundary(int x) {
        return 0;
    }

    public Rectangle getBounds() {
        return _bounds;
    }

    /**
     * No clipping is applied, so this always returns null.
     */
    public Rectangle[] intersect(int x, int y, int width, int height) {
        return null;
    }

    public boolean isInsideHighlight(Point p) {
        // Tests p against the unscaled bounds, without applying the zoom transform.
        return _bounds.contains(p);
    }

    public int getDrawingLayer() {
        return 1;
    }

    public boolean shouldDrawAsHighlighted(WmiView view) {
        return true;
    }
}
