// Stand-in for the framework's position in a document: a model and an offset in it (-1: its end).
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public class WmiModelPosition {
    private final WmiModel _model;
    private final int _offset;

    public WmiModelPosition(WmiModel model, int offset) {
        _model = model;
        _offset = offset;
    }

    public WmiModel getModel() {
        return _model;
    }

    public int getOffset() {
        return _offset;
    }

    /**
     * Splits the text models at the two positions so that the range between them is made of
     * whole models; gives the positions of the range's first and last model (a range starting at
     * the end of a text starts at the model after it, one ending at the start of a text ends at
     * the model before it).
     */
    public static WmiModelPosition[] splitTextModels(WmiModelPosition start, WmiModelPosition end)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiModelPosition first = start;
        WmiModelPosition last = end;
        if (end.getModel() instanceof WmiTextModel) {
            WmiTextModel text = (WmiTextModel) end.getModel();
            int offset = end.getOffset() < 0 ? text.getLength() : end.getOffset();
            if (offset == 0 && text.getParent() != null && text.getParent().indexOf(text) > 0) {
                // the range ends before this text: at the end of the model before it
                last = new WmiModelPosition(text.getParent().getChild(text.getParent().indexOf(text) - 1), -1);
            } else {
                if (offset < text.getLength()) {
                    WmiModelUtil.splitModel(text, offset);
                }
                last = new WmiModelPosition(text, -1);
            }
        }
        if (start.getModel() instanceof WmiTextModel) {
            WmiTextModel text = (WmiTextModel) start.getModel();
            int offset = start.getOffset() < 0 ? text.getLength() : start.getOffset();
            if (offset > 0 && offset < text.getLength()) {
                int index = WmiModelUtil.splitModel(text, offset);
                WmiModel second = text.getParent().getChild(index);
                first = new WmiModelPosition(second, 0);
                if (last.getModel() == text) {
                    last = new WmiModelPosition(second, -1);
                }
            } else if (offset > 0 && last.getModel() != text && text.getParent() != null
                    && text.getParent().indexOf(text) + 1 < text.getParent().getChildCount()) {
                // the range starts after this text: at the start of the model after it
                first = new WmiModelPosition(text.getParent().getChild(text.getParent().indexOf(text) + 1), 0);
            }
        }
        return new WmiModelPosition[] {first, last};
    }
}
