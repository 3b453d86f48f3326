// Stand-in for the framework's common base of positioned views: model, owner, place, size,
// baseline, validity and the observer link on the model.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;

import java.awt.Point;
import java.awt.Rectangle;

public abstract class WmiAbstractView implements WmiPositionedView, WmiModelObserver {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    protected int baseline;

    private WmiModel _model;
    private WmiMathDocumentView _docView;
    private WmiCompositeView _parent;
    private WmiModelObserver _nextObserver;
    private int _invalid = LAYOUT_INVALID | CONTENT_INVALID;
    private boolean _registered;

    protected WmiAbstractView(WmiModel model, WmiMathDocumentView docView) {
        _model = model;
        _docView = docView;
        registerObserver();
    }

    public WmiModel getModel() {
        return _model;
    }

    public WmiMathDocumentView getDocumentView() {
        return _docView;
    }

    public WmiCompositeView getParentView() {
        return _parent;
    }

    public void setParentView(WmiCompositeView parent) {
        _parent = parent;
    }

    public void updateView() throws WmiNoReadAccessException {
        markValid(CONTENT_INVALID);
        invalidate(LAYOUT_INVALID);
    }

    public void layoutView() throws WmiNoReadAccessException {
        markValid(LAYOUT_INVALID);
    }

    public void invalidate(int flags) {
        _invalid |= flags;
        if ((flags & LAYOUT_INVALID) != 0 && (_docView == null || !_docView.isInLayout)) {
            WmiCompositeView parent = _parent;
            if (parent != null && parent.isLayoutValid()) {
                parent.invalidate(LAYOUT_INVALID);
            } else if (parent == null && _docView != null && _docView.rootView == this) {
                _docView.invalidate(LAYOUT_INVALID);
            }
        }
    }

    public boolean isLayoutValid() {
        return (_invalid & LAYOUT_INVALID) == 0;
    }

    public boolean isContentValid() {
        return (_invalid & CONTENT_INVALID) == 0;
    }

    public void markValid(int flags) {
        _invalid &= ~flags;
    }

    public int getHorizontalOffset() {
        return x;
    }

    public void setHorizontalOffset(int x) {
        this.x = x;
    }

    public int getVerticalOffset() {
        return y;
    }

    public void setVerticalOffset(int y) {
        this.y = y;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getBaseline() {
        return baseline;
    }

    public void setBaseline(int baseline) {
        this.baseline = baseline;
    }

    public Rectangle getBounds() {
        return new Rectangle(x, y, width, height);
    }

    public Rectangle getPrintBounds() {
        return getBounds();
    }

    public void setNextView(WmiPositionedView next, int direction) {
    }

    public void setPositionMarker(int offset) {
        if (_docView != null) {
            _docView.setPositionMarker(new WmiCaret(this, offset));
        }
    }

    public void forceRepaint() {
        if (_docView != null) {
            Point p = WmiViewUtil.getAbsoluteOffset(this);
            double zoom = _docView.getZoomFactor() / 100.0;
            _docView.repaint((int) Math.floor(p.x * zoom) - 1, (int) Math.floor(p.y * zoom) - 1,
                    (int) Math.ceil(width * zoom) + 3, (int) Math.ceil(height * zoom) + 3);
        }
    }

    public void release() {
        releaseObserver();
        _parent = null;
    }

    /** Whether the view was released: it no longer observes its model. */
    boolean isReleased() {
        return !_registered;
    }

    public WmiModelObserver getNextObserver() {
        return _nextObserver;
    }

    public void setNextObserver(WmiModelObserver observer) {
        _nextObserver = observer;
    }

    public void registerObserver() {
        if (_model != null && !_registered) {
            _model.addObserver(this);
            _registered = true;
        }
    }

    public void releaseObserver() {
        if (_model != null && _registered) {
            _model.releaseObserver(this);
            _registered = false;
        }
    }
}
