// Stand-in for the framework's bounds marker that frames a view with resize hotspots.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModelPosition;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public abstract class WmiResizeDecorator implements WmiBoundsMarker {
    private final WmiMathDocumentView _docView;
    private WmiPositionedView _view;
    private boolean _visible = true;

    public WmiResizeDecorator(WmiMathDocumentView docView) {
        _docView = docView;
    }

    public void updateView(WmiPositionedView view) {
        _view = view;
    }

    public WmiPositionedView getView() {
        return _view;
    }

    public int getOffset() {
        return 0;
    }

    public WmiModelPosition getModelPosition() {
        return _view != null ? new WmiModelPosition(_view.getModel(), 0) : null;
    }

    public boolean isVisible() {
        return _visible;
    }

    public void hide() {
        _visible = false;
    }

    public void scrollVisible() {
        if (_view != null) {
            Point p = WmiViewUtil.getAbsoluteOffset(_view);
            double zoom = _docView.getZoomFactor() / 100.0;
            _docView.scrollRectToVisible(new Rectangle((int) (p.x * zoom), (int) (p.y * zoom),
                    (int) Math.ceil(_view.getWidth() * zoom), (int) Math.ceil(_view.getHeight() * zoom)));
        }
    }

    public void draw(Graphics g) {
        if (_visible && _view != null) {
            Point p = WmiViewUtil.getAbsoluteOffset(_view);
            drawBounds(g, p.x, p.y, _view.getWidth(), _view.getHeight());
        }
    }

    /** Paints the frame of the marked view at the given absolute place. */
    public abstract void drawBounds(Graphics g, int x, int y, int width, int height);

    /** Returns the hotspot under the point (relative to the view), 0 for none. */
    protected abstract int selectedHotspot(int x, int y, Rectangle tolerance);
}
