// Stand-in for the worksheet's drawing alignment commands: each lines up the selected drawing
// objects of a document along one edge or centre line of the box around them, moving each object
// through the highlighter its manipulator factory gives, as a drag would.
package com.tallezo.worksheet.controller.drawing;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class WmiDrawingAlignCommand extends WmiCommand {
    private static final long serialVersionUID = 1L;

    public static final String RESOURCES = "com.tallezo.worksheet.controller.drawing.resources.DrawingAlign";

    /** Where along the axis the objects line up: 0 the low edge, 1 the centre, 2 the high edge. */
    private final int position;
    private final boolean horizontal;

    protected WmiDrawingAlignCommand(String name, boolean horizontal, int position) {
        super(name);
        this.horizontal = horizontal;
        this.position = position;
    }

    protected String getResourcePath() {
        return RESOURCES;
    }

    private static List<G2DMutableView> selectedViews(WmiMathDocumentView docView) {
        List<G2DMutableView> views = new ArrayList<G2DMutableView>();
        WmiSelection selection = docView != null ? docView.getSelection() : null;
        if (selection instanceof G2DSelection) {
            for (Iterator<WmiView> it = ((G2DSelection) selection).getViewIterator(); it.hasNext();) {
                WmiView view = it.next();
                if (view instanceof G2DMutableView && ((G2DMutableView) view).getBounds2D() != null) {
                    views.add((G2DMutableView) view);
                }
            }
        }
        return views;
    }

    public boolean isEnabled(WmiView view) {
        return view != null && selectedViews(view.getDocumentView()).size() > 1;
    }

    private double line(Rectangle2D r) {
        double low = horizontal ? r.getX() : r.getY();
        double size = horizontal ? r.getWidth() : r.getHeight();
        return low + size * position / 2;
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView docView = getDocumentView(e);
        List<G2DMutableView> views = selectedViews(docView);
        G2DDrawingContext context = docView != null ? docView.getDrawingContext() : null;
        if (context == null || context.getToolContext() == null) {
            return;
        }
        Rectangle2D box = null;
        for (G2DMutableView view : views) {
            if (box == null) {
                box = (Rectangle2D) view.getBounds2D().clone();
            } else {
                box.add(view.getBounds2D());
            }
        }
        double target = line(box);
        for (G2DMutableView view : views) {
            Rectangle2D bounds = (Rectangle2D) view.getBounds2D().clone();
            G2DObjectFactory factory = context.getToolContext().getManipulatorFactory(view.getModel().getTag());
            WmiCompositeView canvas = view.getParentView();
            while (canvas != null && !(canvas instanceof G2DCanvasView)) {
                canvas = canvas.getParentView();
            }
            double shift = target - line(bounds);
            if (factory == null || shift == 0) {
                continue;
            }
            G2DViewHighlighter highlighter = factory.createHighlighter(view, (G2DCanvasView) canvas);
            Rectangle2D moved = new Rectangle2D.Double(bounds.getX() + (horizontal ? shift : 0), bounds.getY() + (horizontal ? 0 : shift),
                    bounds.getWidth(), bounds.getHeight());
            highlighter.updateBounds(bounds, moved, 0);
            highlighter.commit();
        }
        try {
            docView.getModel().update(getResource(UNDO));
        } catch (WmiNoUpdateAccessException ex) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(ex);
        }
    }

    public static class Left extends WmiDrawingAlignCommand {
        private static final long serialVersionUID = 1L;

        public Left() {
            super("Drawing.Align.Left", true, 0);
        }
    }

    public static class Center extends WmiDrawingAlignCommand {
        private static final long serialVersionUID = 1L;

        public Center() {
            super("Drawing.Align.Center", true, 1);
        }
    }

    public static class Right extends WmiDrawingAlignCommand {
        private static final long serialVersionUID = 1L;

        public Right() {
            super("Drawing.Align.Right", true, 2);
        }
    }

    public static class Top extends WmiDrawingAlignCommand {
        private static final long serialVersionUID = 1L;

        public Top() {
            super("Drawing.Align.Top", false, 0);
        }
    }

    public static class Middle extends WmiDrawingAlignCommand {
        private static final long serialVersionUID = 1L;

        public Middle() {
            super("Drawing.Align.Middle", false, 1);
        }
    }

    public static class Bottom extends WmiDrawingAlignCommand {
        private static final long serialVersionUID = 1L;

        public Bottom() {
            super("Drawing.Align.Bottom", false, 2);
        }
    }
}
