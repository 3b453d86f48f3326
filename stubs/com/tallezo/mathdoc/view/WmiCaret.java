// Stand-in for the framework's text caret: an offset in a view, drawn as a vertical bar.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModelPosition;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class WmiCaret implements WmiPositionMarker {
    private final WmiPositionedView _view;
    private final int _offset;
    private boolean _visible = true;

    public WmiCaret(WmiPositionedView view, int offset) {
        _view = view;
        _offset = offset;
    }

    public WmiPositionedView getView() {
        return _view;
    }

    public int getOffset() {
        return _offset;
    }

    public WmiModelPosition getModelPosition() {
        return new WmiModelPosition(_view.getModel(), _offset);
    }

    public boolean isVisible() {
        return _visible;
    }

    public void hide() {
        _visible = false;
    }

    public void scrollVisible() {
        WmiMathDocumentView doc = _view.getDocumentView();
        if (doc != null) {
            Point p = WmiViewUtil.getAbsoluteOffset(_view);
            double zoom = doc.getZoomFactor() / 100.0;
            doc.scrollRectToVisible(new Rectangle((int) ((p.x + caretX()) * zoom), (int) (p.y * zoom), 2, (int) Math.ceil(_view.getHeight() * zoom)));
        }
    }

    public void draw(Graphics g) {
        if (_visible && _view.getDocumentView() != null) {
            Point p = WmiViewUtil.getAbsoluteOffset(_view);
            Color old = g.getColor();
            g.setColor(Color.BLACK);
            int cx = p.x + caretX();
            g.drawLine(cx, p.y, cx, p.y + Math.max(_view.getHeight() - 1, 0));
            g.setColor(old);
        }
    }

    private int caretX() {
        if (_view instanceof WmiTextView) {
            return ((WmiTextView) _view).getOffsetPosition(_offset);
        }
        return _offset <= 0 ? 0 : _view.getWidth();
    }
}
