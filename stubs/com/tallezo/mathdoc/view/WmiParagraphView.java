// Stand-in for the framework's paragraph view: lays its inline children out in lines (breaking at
// the available width, except in views that scroll their content) on a common baseline, inside its
// margins.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

public class WmiParagraphView extends WmiArrayCompositeView {
    private int _linebreakWidth = -1;

    public WmiParagraphView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public int getLeftMargin() {
        return 0;
    }

    public int getRightMargin() {
        return 0;
    }

    public int getSpaceAbove() {
        return 0;
    }

    public int getSpaceBelow() {
        return 0;
    }

    public int getLeftIndent() {
        return getLeftMargin();
    }

    public int getRightIndent() {
        return getRightMargin();
    }

    public void setLinebreakWidth(int breakWidth) {
        _linebreakWidth = breakWidth;
        invalidate(LAYOUT_INVALID);
    }

    public int getWidthConstraint(boolean adjustContentArea) {
        int constraint = _linebreakWidth >= 0 ? _linebreakWidth : super.getWidthConstraint(adjustContentArea);
        if (adjustContentArea && constraint >= 0) {
            constraint = Math.max(0, constraint - getLeftMargin() - getRightMargin());
        }
        return constraint;
    }

    public void layoutView() throws WmiNoReadAccessException {
        joinTextPieces();
        validateChildren();
        int limit = this instanceof WmiScrollableContainerView ? -1 : getWidthConstraint(true);
        int left = getLeftMargin();
        int top = getSpaceAbove();
        int lineStart = 0;
        int lineX = 0;
        int maxWidth = 0;
        int firstBaseline = -1;
        for (int i = 0; i <= length; i++) {
            WmiPositionedView child = i < length && children[i] instanceof WmiPositionedView ? (WmiPositionedView) children[i] : null;
            if (child != null && limit > 0 && lineX + child.getWidth() > limit && child.getClass() == WmiTextView.class) {
                splitText(i, limit - lineX, lineX == 0);
            }
            boolean lineFull = child != null && limit > 0 && lineX > 0 && lineX + child.getWidth() > limit;
            if (i == length || lineFull) {
                int ascent = 0;
                int descent = 0;
                for (int j = lineStart; j < i; j++) {
                    if (children[j] instanceof WmiPositionedView) {
                        WmiPositionedView c = (WmiPositionedView) children[j];
                        ascent = Math.max(ascent, c.getBaseline());
                        descent = Math.max(descent, c.getHeight() - c.getBaseline());
                    }
                }
                for (int j = lineStart; j < i; j++) {
                    if (children[j] instanceof WmiPositionedView) {
                        WmiPositionedView c = (WmiPositionedView) children[j];
                        c.setVerticalOffset(top + ascent - c.getBaseline());
                    }
                }
                if (firstBaseline < 0) {
                    firstBaseline = top + ascent;
                }
                maxWidth = Math.max(maxWidth, lineX);
                top += ascent + descent;
                lineStart = i;
                lineX = 0;
            }
            if (child != null && limit > 0 && lineX == 0 && child.getWidth() > limit && child.getClass() == WmiTextView.class) {
                splitText(i, limit, true);
            }
            if (child != null) {
                child.setHorizontalOffset(left + lineX);
                lineX += child.getWidth();
            }
        }
        width = left + maxWidth + getRightMargin();
        height = top + getSpaceBelow();
        baseline = firstBaseline;
        markValid(LAYOUT_INVALID);
    }

    /** Puts the pieces of a text that was broken over lines back into one view. */
    private void joinTextPieces() {
        for (int i = 0; i + 1 < length; i++) {
            if (children[i] instanceof WmiTextView && children[i + 1] instanceof WmiTextView) {
                WmiTextView first = (WmiTextView) children[i];
                WmiTextView next = (WmiTextView) children[i + 1];
                if (next.getModel() == first.getModel() && next.getStartOffset() == first.getEndOffset()) {
                    first.setRange(first.getStartOffset(), next.isLastPiece() ? -1 : next.getEndOffset());
                    removeChild(i + 1);
                    next.release();
                    i--;
                }
            }
        }
    }

    /** Breaks the text view at index so that its first part fits the width; the rest goes in a new view after it. */
    private void splitText(int index, int maxWidth, boolean force) throws WmiNoReadAccessException {
        WmiTextView text = (WmiTextView) children[index];
        int breakAt = text.findBreak(maxWidth, force);
        if (breakAt <= text.getStartOffset() || breakAt >= text.getEndOffset()) {
            return;
        }
        WmiTextView rest = new WmiTextView(text.getModel(), getDocumentView());
        rest.updateView();
        rest.setRange(breakAt, text.isLastPiece() ? -1 : text.getEndOffset());
        rest.layoutView();
        text.setRange(text.getStartOffset(), breakAt);
        text.layoutView();
        insertView(rest, index + 1);
        markValid(LAYOUT_INVALID);
    }

    /** Releases this view and, if asked, takes it out of its parent. */
    public void release(boolean doParent) {
        WmiCompositeView parent = getParentView();
        if (doParent && parent instanceof WmiArrayCompositeView) {
            WmiArrayCompositeView p = (WmiArrayCompositeView) parent;
            int index = p.indexOf(this);
            if (index >= 0) {
                p.removeChild(index);
            }
        }
        release();
    }
}
