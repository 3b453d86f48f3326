// Stand-in helper of the framework's drawing tools: hit testing of drawing objects in a canvas,
// the selections holding them, and adding a newly drawn object to a canvas.
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.controller.WmiSelectionManager;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.util.Iterator;

final class G2DSelectionSupport {

    private G2DSelectionSupport() {
    }

    /**
     * The top-most object of the canvas at the point (canvas coordinates), or null.
     */
    static G2DView findView(G2DCanvasView canvas, Point p) {
        return canvas != null && p != null ? canvas.getChildView2D(p) : null;
    }

    static boolean contains(G2DSelection selection, G2DView view) {
        for (Iterator<?> it = selection.getViewIterator(); it.hasNext();) {
            if (it.next() == view) {
                return true;
            }
        }
        return false;
    }

    /**
     * An empty selection of drawing objects: the one the document's selection builder makes when
     * it makes one, else a plain one.
     */
    static G2DSelection createSelection(WmiMathDocumentView docView) {
        WmiSelectionManager manager = docView != null ? docView.getSelectionManager() : null;
        WmiSelection built = manager != null ? manager.getSelectionBuilder().createAggregateSelection(null) : null;
        return built instanceof G2DSelection ? (G2DSelection) built : docView != null ? new CanvasSelection(docView) : null;
    }

    /**
     * Creates an object with the factory at the first point (spanning to the second when the
     * object has no geometry yet), adds it to the canvas and records it for undo.
     *
     * @return the new object, or null
     */
    static G2DModel createObject(G2DDrawingTool tool, G2DObjectFactory factory, G2DCanvasView canvas, Point2D from, Point2D to, boolean line) {
        WmiMathDocumentView docView = canvas != null ? canvas.getDocumentView() : null;
        WmiModel canvasModel = canvas != null ? canvas.getModel() : null;
        if (factory == null || docView == null || !(canvasModel instanceof WmiCompositeModel)) {
            return null;
        }
        WmiModel document = docView.getModel();
        if (!WmiModelLock.writeLock(document, true)) {
            return null;
        }
        try {
            G2DModel model = factory.createObject(from, (WmiMathDocumentModel) document, tool.getAttributes());
            if (model == null) {
                return null;
            }
            if (model instanceof G2DDataModel) {
                G2DDataModel data = (G2DDataModel) model;
                GfxArray current = data.getDataArrayForRead();
                if (current == null || current.getValueCount(0) == 0) {
                    float[][] points;
                    if (line) {
                        points = new float[][] { { (float) from.getX(), (float) to.getX() }, { (float) from.getY(), (float) to.getY() } };
                    } else {
                        float x = (float) Math.min(from.getX(), to.getX());
                        float y = (float) Math.min(from.getY(), to.getY());
                        float w = (float) Math.abs(to.getX() - from.getX());
                        float h = (float) Math.abs(to.getY() - from.getY());
                        points = new float[][] { { x, w }, { y, h } };
                    }
                    data.setDataArray(GfxArrayFactory.createSingleStructureArrayF(points, false));
                }
            }
            if (model.getParent() == null) {
                ((WmiCompositeModel) canvasModel).appendChild(model);
            }
            document.update(factory.getLocalizedUndoString());
            return model;
        } catch (WmiNoReadAccessException | WmiNoWriteAccessException | WmiNoUpdateAccessException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(document);
        }
        return null;
    }

    /** A selection of drawing objects of one document. */
    private static class CanvasSelection extends WmiAggregateSelection implements G2DSelection {

        CanvasSelection(WmiMathDocumentView docView) {
            super(docView);
        }

        public G2DView getFirstSelectedView() {
            for (Iterator<WmiView> it = getViewIterator(); it.hasNext();) {
                WmiView view = it.next();
                if (view instanceof G2DView) {
                    return (G2DView) view;
                }
            }
            return null;
        }
    }
}
