// Stand-in for the framework's object creation tool: a click or drag in a canvas creates a
// drawing object there with the tool's factory.
package com.tallezo.mathdoc.controller.graphics2d;

import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public class G2DObjectCreationTool extends G2DDrawingTool {

    private final G2DObjectFactory _factory;
    private final CreationListener _listener = new CreationListener();
    private Point _start;

    public G2DObjectCreationTool(G2DDrawingContext context, G2DObjectFactory factory) {
        super(context);
        _factory = factory;
    }

    public Cursor createCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public MouseListener getMouseListener() {
        return _listener;
    }

    /**
     * Whether the object runs from the press to the release point (a line) rather than filling
     * the rectangle between them.
     */
    protected boolean isLineObject() {
        return false;
    }

    /**
     * Called with each object the tool has made, after it was added to the canvas.
     */
    protected void objectCreated(G2DModel model, G2DCanvasView canvas, MouseEvent e) {
    }

    private class CreationListener extends DrawingToolMouseListener {

        public void mousePressed(MouseEvent e) {
            super.mousePressed(e);
            _start = e.getPoint();
            e.consume();
        }

        public void mouseReleased(MouseEvent e) {
            G2DCanvasView canvas = getCanvasView(e);
            if (_start != null && canvas != null) {
                G2DModel model = G2DSelectionSupport.createObject(G2DObjectCreationTool.this, _factory, canvas, _start, e.getPoint(), isLineObject());
                e.consume();
                if (model != null) {
                    objectCreated(model, canvas, e);
                }
            }
            _start = null;
        }
    }
}
