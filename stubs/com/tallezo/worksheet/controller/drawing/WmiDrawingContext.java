// Stand-in for the worksheet's drawing context of a document view: its drawing tools, the
// object factories behind them, and the listeners of its drawing and of its pen strokes.
package com.tallezo.worksheet.controller.drawing;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingListener;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectFactory;
import com.tallezo.mathdoc.controller.graphics2d.G2DToolContext;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DLineHighlighter;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DSingleViewHighlighter;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;
import com.tallezo.pen.controller.PenStrokeListener;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

public class WmiDrawingContext implements G2DDrawingContext {
    /** The initial width and height of a new text box. */
    private static final float NEW_TEXT_WIDTH = 120f;
    private static final float NEW_TEXT_HEIGHT = 24f;

    protected WmiMathDocumentView docView;
    private final G2DToolContext toolContext;
    private final List<G2DDrawingListener> drawingListeners = new ArrayList<G2DDrawingListener>();
    private final List<PenStrokeListener> strokeListeners = new ArrayList<PenStrokeListener>();

    public WmiDrawingContext(WmiMathDocumentView view) {
        docView = view;
        toolContext = createToolContext(view);
    }

    /** Builds the tool context with the tools of this drawing context. */
    protected G2DToolContext createToolContext(WmiMathDocumentView view) {
        return new WmiDrawingToolContext(view);
    }

    public G2DToolContext getToolContext() {
        return toolContext;
    }

    public void addDrawingListener(G2DDrawingListener listener) {
        drawingListeners.add(listener);
    }

    public void addStrokeListener(PenStrokeListener listener) {
        strokeListeners.add(listener);
    }

    /** Makes lines; manipulated with the line highlighter. */
    public abstract static class LineFactory implements G2DObjectFactory {
        public LineFactory() {
        }

        public G2DViewHighlighter createHighlighter(G2DMutableView view, G2DCanvasView canvasView) {
            return new G2DLineHighlighter(view, canvasView);
        }
    }

    /**
     * Makes shapes bounded by a box (origin, then width and height) through createModel; the box
     * is left empty for the creation tool to span from the press to the release point.
     */
    public abstract static class BoundedShapeFactory implements G2DObjectFactory {
        public G2DViewHighlighter createHighlighter(G2DMutableView view, G2DCanvasView canvasView) {
            return new G2DSingleViewHighlighter(view, canvasView);
        }

        public G2DModel createObject(Point2D point, WmiMathDocumentModel model, WmiAttributeSet proxy) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            G2DModel shape = createModel(model, GfxArrayFactory.createEmptySingleStructureArrayF());
            if (proxy != null) {
                shape.addAttributes(proxy);
            }
            return shape;
        }

        /** The model of the shape, with its bounds. */
        protected abstract G2DModel createModel(WmiMathDocumentModel model, GfxArray array);
    }

    public abstract static class RectangleFactory extends BoundedShapeFactory {
        public RectangleFactory() {
        }

        public String getLocalizedUndoString() {
            return "Create Rectangle";
        }
    }

    public abstract static class OvalFactory extends BoundedShapeFactory {
        public OvalFactory() {
        }

        public String getLocalizedUndoString() {
            return "Create Oval";
        }
    }

    /** Makes text boxes: a drawing container holding one paragraph of empty text. */
    public static class TextFactory implements G2DObjectFactory {
        public TextFactory() {
        }

        protected WmiFontAttributeSet createTextAttributes() {
            return new WmiFontAttributeSet();
        }

        public G2DViewHighlighter createHighlighter(G2DMutableView view, G2DCanvasView canvasView) {
            return new G2DSingleViewHighlighter(view, canvasView);
        }

        public G2DModel createObject(Point2D point, WmiMathDocumentModel model, WmiAttributeSet proxy) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            WmiDrawingContainerModel container = new WmiDrawingContainerModel(model);
            container.setBoundingBox((float) point.getX(), (float) point.getY(), NEW_TEXT_WIDTH, NEW_TEXT_HEIGHT);
            if (proxy != null) {
                container.addAttributes(proxy);
            }
            WmiParagraphModel paragraph = new WmiParagraphModel(model);
            paragraph.appendChild(new WmiTextModel(model, "", createTextAttributes()));
            container.appendChild(paragraph);
            return container;
        }

        public String getLocalizedUndoString() {
            return "Create Text";
        }
    }
}
