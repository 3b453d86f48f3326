package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;
import com.tallezo.mathdoc.view.graphics2d.G2DPrimitiveView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;
import com.tallezo.visualmodeling.model.VmOvalModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

public class VmOvalView extends G2DPrimitiveView implements VmContentView {
    private boolean usingDefaultPrimitive = true;

    public VmOvalView(WmiModel model, WmiMathDocumentView view) {
        super(model, view, G2DPrimitiveFactory.getInstance().createPrimitive(view, null,
                G2DPrimitiveFactory.PrimitiveType.OVAL));
    }

    /**
     * When this returns false, updatePrimitive always defers to the plain oval handling of the
     * superclass.
     */
    protected boolean supportsArc() {
        return true;
    }

    @Override
    protected void updatePrimitive() {
        if (this.supportsArc()) {
            WmiModel model = this.getModel();
            WmiMathDocumentModel doc = (model == null ? null : model.getDocument());

            if (doc != null) {
                // Take a read lock unless this thread already holds the write lock
                boolean ownsWriteLock = WmiModelLock.ownsWriteLock(doc);

                // The unlock in the finally block checks the same flag, so every read lock taken
                // here is released exactly once.
                if (!ownsWriteLock) {
                    WmiModelLock.readLock(doc, true);
                }

                try {

                    WmiAttributeSet atts = model.getAttributesForRead();
                    // With any other attribute set, or after a read failure, the method leaves the
                    // current primitive unchanged.
                    if (atts instanceof VmOvalModel.VmOvalAttributeSet) {
                        VmOvalModel.VmOvalAttributeSet ovalAtts = (VmOvalModel.VmOvalAttributeSet) atts;
                        Double startAngle = ovalAtts.getStartAngle();
                        Double endAngle = ovalAtts.getEndAngle();

                        if (startAngle != null && endAngle != null) {
                            // This flag records that the primitive is no longer the factory oval,
                            // so the else branch knows to rebuild it when the angles are removed.
                            usingDefaultPrimitive = false;
                            float[][] fvv = this.gdata.getStructureFvv(0);
                            // The arc's box is read from the first structure of the geometry data
                            // as x = fvv[0][0], y = fvv[1][0], w = fvv[0][1], h = fvv[1][1].
                            // Returning here still runs the finally block, so the read lock is
                            // released.
                            this.primitive = new G2DArcPrimitive(fvv[0][0], fvv[1][0], fvv[0][1], fvv[1][1],
                                    startAngle.floatValue(), endAngle.floatValue());
                            return;
                        } else {
                            // The factory oval is only recreated after an arc was in use, so
                            // repeated updates without angles keep the same primitive.
                            if (!usingDefaultPrimitive) {
                                this.primitive = G2DPrimitiveFactory.getInstance().createPrimitive(
                                        this.getDocumentView(), null, G2DPrimitiveFactory.PrimitiveType.OVAL);
                                usingDefaultPrimitive = true;
                            }
                            super.updatePrimitive();
                            return;
                        }
                    }
                }
                catch (WmiNoReadAccessException ex) {
                    WmiErrorLog.log(ex);
                }
                finally {
                    if (!ownsWriteLock) {
                        WmiModelLock.readUnlock(doc);
                    }
                }
            }
        }
        else {
            super.updatePrimitive();
        }
    }

    public void collectContents(List<VmRenderable> contentList, List<VmSubmodel.VmModelParameter> parameters) {
        Shape shape = this.primitive.getShape();

        // Nothing is added when there is no shape or no graphics state, because a renderable needs
        // both.
        if (shape != null && this.gstate != null) {

            contentList.add(new VmRenderable(shape, this.gstate));
        }
    }

    private static class G2DArcPrimitive implements G2DDrawingPrimitive {
        private static final float ZERO_TOLERANCE = 2.0f;
        private static final float ANGLE_TOLERANCE = 3.0f;
        private float _x, _y, _w, _h, _startAngle, _endAngle;
        private Shape _shape;

        protected G2DArcPrimitive(float x, float y, float w, float h, float startAngle, float endAngle) {
            this._x = x;
            this._y = y;
            this._w = w;
            this._h = h;
            this._startAngle = startAngle;
            this._endAngle = endAngle;
        }

        protected Shape createShape() {
            // The start angle and the sweep from start to end angle are passed as the Arc2D start
            // and extent, in degrees. PIE closes the shape with two lines to the centre, which is
            // why contains also accepts points near those lines.
            return new Arc2D.Float(this._x, this._y, this._w, this._h, this._startAngle,
                    this._endAngle - this._startAngle, Arc2D.PIE);
        }

        public boolean contains(Point2D p, boolean fill) {
            boolean result = false;

            // Determine the center of the arc
            double centerX = this._x + 0.5 * this._w;
            double centerY = this._y + 0.5 * this._h;

            // Convert p into normalized space, about the center of the arc
            double normX = p.getX() - centerX;
            double normY = p.getY() - centerY;

            // Divide by the radius of the arc, so that it will have a radius
            // of 1
            normX = 2.0 * normX / this._w;
            normY = 2.0 * normY / this._h;

            double lengthSquared = (normX * normX) + (normY * normY);
            if (fill) {
                // Check if the point falls within the unit circle
                result = (lengthSquared <= 1.0);
            }
            else {
                // If the point is (close enough to) the outside boundary of the
                // arc, we return true.
                result = Math.abs((1.0 - lengthSquared) * Math.min(this._w, this._h)) < ZERO_TOLERANCE;
            }

            // Now check the angle to the point.
            double angle = -180.0 * Math.atan2(normY, normX) / Math.PI;
            // Ordering the two angles lets the range test below accept them in either order.
            double startAngle = Math.min(this._startAngle, this._endAngle);
            double endAngle = Math.max(this._startAngle, this._endAngle);

            if (result) {
                // The point is on the oval, so keep it only if its angle lies
                // between the start and end angles of the arc.
                if (startAngle <= angle && endAngle >= angle) {
                    // This point is in the arc's bounding area.
                    result = true;
                }
                else {
                    result = false;
                }

            }
            else {
                // The point is not on the oval.
                if (!fill && (lengthSquared <= 1.0)) {
                    // If the point matches either the start or end angle,
                    // and it falls (close enough) to the line, we call it good.
                    if (Math.abs(angle - startAngle) < ANGLE_TOLERANCE) {
                        result = true;
                    }
                    if (Math.abs(angle - endAngle) < ANGLE_TOLERANCE) {
                        result = true;
                    }
                }
            }

            return result;
        }

        public void drawFill(Graphics2D g2, G2DAbstractView view) {
            g2.fill(this.getShape());
        }

        public void drawOutline(Graphics2D g2, G2DAbstractView view) {
            g2.draw(this.getShape());
        }

        public Rectangle2D getBounds() {
            return this.getShape().getBounds2D();
        }

        public Shape getShape() {
            // Every field is set only in the constructor, so the shape built once stays valid for
            // the life of the primitive.
            if (this._shape == null) {
                this._shape = this.createShape();
            }
            return this._shape;
        }

        public boolean intersects(Shape s, boolean checkOutline) {
            boolean result = false;
            Rectangle2D compareBounds = s.getBounds2D();
            Rectangle2D bounds = this.getBounds();
            // This compares bounding boxes only, with strict inequalities, so boxes that merely
            // touch along an edge do not count as intersecting.
            if ((compareBounds.getMaxX() > bounds.getMinX() && compareBounds.getMinX() < bounds.getMaxX())
                    && (compareBounds.getMaxY() > bounds.getMinY() && compareBounds.getMinY() < bounds.getMaxY())) {
                // The bounding boxes overlap.
                result = true;
            }
            return result;
        }
    }

}
