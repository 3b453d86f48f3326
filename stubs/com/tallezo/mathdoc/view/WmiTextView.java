// Stand-in for the framework's view of a text (or math token) model: measures the text in the
// model's font and draws it on the baseline in the model's colour, underlined and on its
// background colour if it says so.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTextContainingModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;

public class WmiTextView extends WmiInlineView {
    protected WmiTextLayout layout;
    private String _fullText = "";
    private String _text = "";
    private int _start;
    private int _end = -1;
    private Font _font;
    private WmiFontAttributeSet _fontAttributes;

    public WmiTextView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public void updateView() throws WmiNoReadAccessException {
        WmiModel model = getModel();
        if (model instanceof WmiTextContainingModel) {
            String text = ((WmiTextContainingModel) model).getAllText();
            _fullText = text != null ? text : "";
        }
        if (_start == 0) {
            _end = -1;
        }
        _text = _fullText.substring(Math.min(_start, _fullText.length()), getEndOffset());
        WmiAttributeSet attributes = model != null ? model.getAttributesForRead() : null;
        _fontAttributes = attributes instanceof WmiFontAttributeSet ? (WmiFontAttributeSet) attributes : new WmiFontAttributeSet();
        super.updateView();
    }

    public void layoutView() throws WmiNoReadAccessException {
        if (_fontAttributes == null) {
            updateView();
        }
        _font = WmiFontResolver.getFont(_fontAttributes, 100, false);
        layout = WmiTextLayout.createTextLayout(_text, _font, getDocumentView());
        width = layout.getWidth();
        if (_text.isEmpty()) {
            WmiTextLayout probe = WmiTextLayout.createTextLayout("X", _font, getDocumentView());
            height = probe.getHeight();
            baseline = probe.getBaseline();
        } else {
            height = layout.getHeight();
            baseline = layout.getBaseline();
        }
        super.layoutView();
    }

    public void draw(Graphics g, WmiRenderContext context, Rectangle clip) {
        if (layout != null && context.isLayerActive(2)) {
            Color old = g.getColor();
            int left = context.getHorizontalOffset() + x;
            int top = context.getVerticalOffset() + y;
            if (Boolean.TRUE.equals(_fontAttributes.getAttribute(WmiFontAttributeSet.OPAQUE_KEY))) {
                g.setColor(new Color(_fontAttributes.getBackground()));
                g.fillRect(left, top, width, height);
            }
            g.setColor(new Color(((Integer) _fontAttributes.getAttribute(WmiFontAttributeSet.FOREGROUND_KEY)).intValue()));
            layout.draw(g, context, left, top + baseline);
            if (_fontAttributes.hasStyle(WmiFontAttributeSet.UNDERLINE)) {
                g.drawLine(left, top + baseline + 1, left + width - 1, top + baseline + 1);
            }
            g.setColor(old);
        }
    }

    /** Repaints the text's area when its layout is about to change. */
    public void checkRepaint() {
        if (!isLayoutValid()) {
            forceRepaint();
        }
    }

    public String getText() {
        return _text;
    }

    public WmiTextLayout getLayout() {
        return layout;
    }

    public WmiFontAttributeSet getFontAttributes() {
        return _fontAttributes;
    }

    public int getStartOffset() {
        return _start;
    }

    public int getEndOffset() {
        return _end < 0 ? _fullText.length() : Math.min(_end, _fullText.length());
    }

    /** Shows only the model's text from start to end (end -1: to the end of the text). */
    void setRange(int start, int end) {
        _start = start;
        _end = end;
        _text = _fullText.substring(Math.min(_start, _fullText.length()), getEndOffset());
        invalidate(LAYOUT_INVALID);
    }

    boolean isLastPiece() {
        return _end < 0 || _end >= _fullText.length();
    }

    /**
     * The model offset at which this view's text should break to fit the width: after the last
     * space that fits, else as many characters as fit (at least one when nothing fits and force).
     */
    int findBreak(int maxWidth, boolean force) {
        FontRenderContext frc = new FontRenderContext(null, true, true);
        int end = getEndOffset();
        int fit = _start;
        while (fit < end && _font.getStringBounds(_fullText, _start, fit + 1, frc).getWidth() <= maxWidth) {
            fit++;
        }
        int space = _fullText.lastIndexOf(' ', fit - 1);
        if (fit < end && space >= _start) {
            return space + 1;
        }
        return force ? Math.max(fit, _start + 1) : (fit < end ? _start : end);
    }

    public int getLength() {
        return getEndOffset() - getStartOffset();
    }

    /** Horizontal pixel position of a character offset in this view (negative: the end). */
    public int getOffsetPosition(int offset) {
        if (_font == null) {
            return 0;
        }
        if (offset < 0 || offset >= getEndOffset()) {
            return width;
        }
        if (offset <= _start) {
            return 0;
        }
        FontRenderContext frc = new FontRenderContext(null, true, true);
        return (int) Math.round(_font.getStringBounds(_fullText, _start, offset, frc).getWidth());
    }

    /** Detaches from the model without touching the parent. */
    public void quickRelease() {
        releaseObserver();
    }
}
