// Stand-in for the framework's drawing object factory: creates a new drawing model and the
// highlighter used to manipulate views of that kind.
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;

import java.awt.geom.Point2D;

public interface G2DObjectFactory {

    G2DViewHighlighter createHighlighter(G2DMutableView referenceView, G2DCanvasView canvasView);

    G2DModel createObject(Point2D point, WmiMathDocumentModel model, WmiAttributeSet proxy)
            throws WmiNoReadAccessException, WmiNoWriteAccessException;

    String getLocalizedUndoString();
}
