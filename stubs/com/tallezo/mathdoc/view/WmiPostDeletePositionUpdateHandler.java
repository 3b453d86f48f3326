// Stand-in for the framework's handler that puts the caret back at a model position after a delete.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelPosition;

public class WmiPostDeletePositionUpdateHandler implements WmiPositionUpdateHandler {
    private final WmiMathDocumentView _docView;
    private final WmiModelPosition _position;

    public WmiPostDeletePositionUpdateHandler(WmiMathDocumentView docView, WmiModelPosition position) {
        _docView = docView;
        _position = position;
    }

    public void updatePosition() throws WmiNoReadAccessException {
        _docView.updatePosition(_position, 0);
    }
}
