// Stand-in for the framework's selection manager of a document view: makes selections through
// the view's selection builder.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionBuilder;

public class WmiSelectionManager {

    private final WmiMathDocumentView _view;
    private WmiSelectionBuilder _builder;

    public WmiSelectionManager(WmiMathDocumentView view) {
        _view = view;
    }

    public void setSelectionBuilder(WmiSelectionBuilder builder) {
        _builder = builder;
    }

    public WmiSelectionBuilder getSelectionBuilder() {
        if (_builder == null) {
            _builder = new WmiSelectionBuilder(_view);
        }
        return _builder;
    }

    /**
     * The selection running from one model position to another (offset -1 is the end of a model).
     */
    public WmiSelection createSelection(WmiModelPosition start, WmiModelPosition end) {
        if (start == null || end == null) {
            return null;
        }
        return getSelectionBuilder().createSelection(start.getModel(), start.getOffset(), end.getModel(), end.getOffset());
    }
}
