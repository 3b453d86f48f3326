package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DSingleViewHighlighter;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmScalableModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

/**
 * Resize and rotate handles for an icon; on commit the resize is written into the icon model and
 * its icon canvas rather than kept as a view transform.
 */
public class VmIconHighlighter extends G2DSingleViewHighlighter {

    // scaling factor between the icon size and the size of its icon canvas
    private static final float ICON_CANVAS_SCALE_FACTOR = 5f;

    /**
     * Bounds at the start of a drag; every later step measures from these, and they are cleared on
     * commit.
     */
    private Rectangle2D originalBounds = null;

    public VmIconHighlighter(G2DMutableView iconView, G2DCanvasView canvas) {
        super(iconView, canvas);
        updateBoundsHotspots();
    }

    @Override
    public void commit() throws WmiNoWriteAccessException {
        // The pending transform must be read before resetSpatial further down discards it.
        AffineTransform transform = view.getPendingSpatialState().getTransform();
        WmiModel iconModel = view.getModel();
        if (iconModel instanceof VmIconModel) {
            VmIconModel icon = (VmIconModel) iconModel;

            // obtain the write lock and apply resize to the icon itself
            WmiMathDocumentModel doc = iconModel.getDocument();
            // Nothing is applied to the model if the write lock is not granted, though the view
            // spatial is still reset and the super commit still runs.
            if (WmiModelLock.writeLock(doc, true)) {
                try {
                    // we apply resize to the icon's proxy model, i.e. the VmIconModel, here
                    icon.applyTransform(transform);
                    String name = icon.getModelName();
                    VmSubmodel submodel = ((VmDocumentModel) doc).getSubmodel(name);

                    // we need to apply the icon's resize to the corresponding icon drawing, i.e. the icon canvas model
                    // of the corresponding component model
                    if (submodel != null && !submodel.isLibrary()) {
                        VmCanvasModel canvasModel = submodel.getIconCanvas();

                        Rectangle2D iconBounds = icon.getBounds2D();

                        // keep the canvas position and scale its size from the new icon size
                        Rectangle2D oldCanvasBounds = canvasModel.getBounds2D();
                        Rectangle2D.Double canvasBounds = new Rectangle2D.Double(oldCanvasBounds.getMinX(), oldCanvasBounds.getMinY(),
                                ICON_CANVAS_SCALE_FACTOR * iconBounds.getWidth(), ICON_CANVAS_SCALE_FACTOR * iconBounds.getHeight());

                        // calculate the deformation to get from the old bounds to the new bounds
                        G2DSpatialState state = VmModelFactory.getTransform(oldCanvasBounds, canvasBounds);
                        // This single transform maps the old canvas bounds onto the new ones and
                        // is applied to each scalable child.
                        AffineTransform iconResizeTransform = state.getTransform();

                        // for each object within the canvas model, scale them according to the icon's transform.
                        for (int i = 0, size = canvasModel.getChildCount(); i < size; i++) {
                            WmiModel canvasChild = canvasModel.getChild(i);
                            if (canvasChild instanceof VmScalableModel) {
                                VmScalableModel canvasScaleable = (VmScalableModel) canvasChild;
                                canvasScaleable.applyTransform(iconResizeTransform);
                            } else if (canvasChild instanceof WmiDrawingContainerModel) {
                                WmiDrawingContainerModel drawing = (WmiDrawingContainerModel) canvasChild;
                                Rectangle2D drawingBounds = drawing.getBounds2D();

                                // only the position of the drawing is transformed, its size is kept
                                Point2D location = new Point2D.Double(drawingBounds.getMinX(), drawingBounds.getMinY());
                                // For the drawing, the top-left corner is the only point mapped.
                                iconResizeTransform.transform(location, location);

                                drawing.setBoundingBox((float) location.getX(), (float) location.getY(),
                                        (float) drawingBounds.getWidth(), (float) drawingBounds.getHeight());
                            }
                        }

                        canvasModel.setBounds2D(canvasBounds);

                        // if this icon is shared, apply the resize to all dependent models too
                        if (submodel.isShared()) {
                            canvasModel.resizeDependentModels();
                        }
                    }

                    // Hotspots are rebuilt and the view is repainted later on the Swing event
                    // thread, after this commit and its lock release have finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            updateBoundsHotspots();
                            
                            WmiMathDocumentView mdv = view != null ? view.getDocumentView() : null;
                            
                            if(mdv != null)
                                mdv.repaint();
                        }
                    });
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e2) {
                    WmiErrorLog.log(e2);
                } finally {
                    // The unlock is on the icon model while the lock was taken on its document.
                    WmiModelLock.writeUnlock(iconModel);
                }
            }
        }

        if (view instanceof VmIconView) {
            // reset spatial, since we have already applied the change to the model
            VmIconView iconView = (VmIconView) view;
            iconView.resetSpatial();
        }

        originalBounds = null;

        super.commit();
    }

    /**
     * Walks up the parent chain from the target and stops at the first canvas view, so only views
     * nested in this icon below that canvas count.
     */
    public boolean containsView(G2DView targetView) {
        WmiView searchView = targetView;
        while((searchView != null) && !(searchView instanceof G2DCanvasView)){
            if (searchView == view) {
                return true;
            }
            searchView = searchView.getParentView();
        }
        return false;
    }


    protected Rectangle2D getModelBounds(G2DMutableView targetView) {
        if (targetView instanceof VmIconView) {
            // this is a special case, because the transform does not match the
            // bounds of the model, in fact, it is quite the opposite, the transform
            // defines the bounds of the model, so we need to get that bounds and use
            // it.
            return ((VmIconView) targetView).getModelBounds();
        } else {
            return targetView.getBounds2D();
        }
    }

    /**
     * The transform is always computed from the original start bounds to the current end bounds,
     * not step by step, so errors do not build up during a drag.
     */
    protected void handleBoundsUpdate(Rectangle2D startBounds, Rectangle2D endBounds, int hotspotConstraints) {
        if(originalBounds == null){
            originalBounds = startBounds;
        }

        // keep the new bounds at non-negative position and at least unit size
        if(endBounds.getMinX() < 0 || endBounds.getMinY() < 0 || endBounds.getWidth() < 1 || endBounds.getHeight() < 1){
            endBounds.setRect(new Rectangle2D.Float((float) Math.max(0, endBounds.getMinX()),
                                               (float) Math.max(0, endBounds.getMinY()),
                                               (float) Math.max(1, endBounds.getWidth()),
                                               (float) Math.max(1, endBounds.getHeight())));
        }

        G2DSpatialState newState = VmModelFactory.getTransform(originalBounds, endBounds);
        AffineTransform resizeAT = newState.getTransform();

        // Assumes the view is a VmIconView; any other view type would throw a ClassCastException
        // here.
        VmIconView iView = (VmIconView) view;
        AffineTransform entryAt = iView.getManipulatorTransform();
        double sx = Math.abs(entryAt.getShearX());
        double scx = Math.abs(entryAt.getScaleX());

        // When the absolute shear is larger than the absolute scale, the icon is closer to 90 or
        // 270 degrees than to 0 or 180, so the screen x resize acts on the model y axis.
        if(sx > scx){
            // the icon is rotated by a quarter turn, so swap the scale axes
            double newScaleX = resizeAT.getScaleX();
            double newScaleY = resizeAT.getScaleY();

            Point2D translation = newState.getTranslation();
            Point2D origin = newState.getOrigin();

            // The swapped state keeps only scale, translation and origin; rotation and shear from
            // the computed state are not carried over.
            newState = new G2DSpatialState();
            newState.setScale(newScaleY, newScaleX);
            newState.setTranslation(translation.getX(), translation.getY());
            newState.setOrigin(origin.getX(), origin.getY());
        }

        // apply the new transform to the view
        view.setPendingSpatialState(newState);

        updateBoundsHotspots();
    }

    protected void updateBoundsHotspots() {
        // this is all the calculation that we perform to re-center the hotspots
        // around our object in device coordinates
        if(view instanceof VmIconView){
            Rectangle2D bounds = getModelBounds(view);
            if(bounds == null){
                return;  
            }
            // update the origin of the view to make sure it remains at the center
            G2DSpatialState state = getSpatialState();
            Point2D origin = state.getOrigin();
            double cx = bounds.getCenterX();
            double cy = bounds.getCenterY();
            double deltaX = cx - origin.getX();
            double deltaY = cy - origin.getY();
            // Compares squared distance: the origin moves only if the centre has shifted by more
            // than about 0.32 units (sqrt(0.1)).
            if (deltaX * deltaX + deltaY * deltaY > .1) {
                // there is sufficient change to justify changing the origin
                state.setOrigin(cx, cy);
                view.setPendingSpatialState(state);
            }

            Rectangle2D devBounds = bounds;
            AffineTransform localAt = view.getTransform();
            if(localAt != null && !localAt.isIdentity()){
                Point2D min = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
                Point2D max = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
                localAt.transform(min, min);
                localAt.transform(max, max);

                devBounds = createRect(min, max);
            }
            // When the canvas has a transform, the bounds are remapped from the model bounds
            // through canvas then local transform, replacing the local-only result above.
            AffineTransform outerAt = getCanvas().getTransform();
            if(outerAt != null && !outerAt.isIdentity()){
                AffineTransform combinedAt = new AffineTransform();
                combinedAt.concatenate(outerAt);
                if(localAt != null){
                    combinedAt.concatenate(localAt);
                }

                Point2D min = new Point2D.Double(bounds.getMinX(), bounds.getMinY());
                Point2D max = new Point2D.Double(bounds.getMaxX(), bounds.getMaxY());
                combinedAt.transform(min, min);
                combinedAt.transform(max, max);

                devBounds = createRect(min, max);
            }

            hotspotDelegate.setBoundHotspotPositions(devBounds, devBounds, null);
        }
    }

    /**
     * Builds a rectangle from two opposite corners in either order; a transform that flips an axis
     * can put the max corner before the min corner.
     */
    private Rectangle2D createRect(Point2D p1, Point2D p2) {
        double x1 = p1.getX();
        double x2 = p2.getX();
        double y1 = p1.getY();
        double y2 = p2.getY();
        if(x2 < x1){
            double tmp = x1;
            x1 = x2;
            x2 = tmp;
        }
        if(y2 < y1){
            double tmp = y1;
            y1 = y2;
            y2 = tmp;
        }
        return new Rectangle2D.Double(x1, y1, x2-x1, y2-y1);
    }

    // the following methods are intentionally empty -- no re-centering is to occur
    public void centerSpatialStateOrigin() {
    }

    public void centerInWorldBounds() {
    }

    /**
     * Only the rotation from the new state is taken; scale, translation and origin stay as they
     * were in the current state.
     */
    @Override
    public void setSpatialState(G2DSpatialState newState) {
        G2DSpatialState spatial = getSpatialState();

        // only allow changes in rotation 
        spatial.setRotationRadians(newState.getRotationRadians());
        super.setSpatialState(spatial);

        updateBoundsHotspots();
    }

    public void setContainerBounds(Rectangle2D box) {
    }
}
