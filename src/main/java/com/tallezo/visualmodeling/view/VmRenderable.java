package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsStateFactory;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/**
 * A shape paired with the graphics state used to fill and outline it, plus a stroke rescaled by
 * the transforms applied so far.
 */
public class VmRenderable {

    private Shape _shape;
    private G2DGraphicsState _state;
    /**
     * Only the X scale of each transform feeds this product; for example two transforms scaling by
     * 0.5 and 0.4 give 0.2.
     */
    private double _cumulativeScale = 1.0; // This tracks the cumulative scale of the shape, from the original default
    /**
     * Null means draw with the graphics state's own outline stroke; it is set only by transform.
     */
    private BasicStroke _stroke = null;

    public VmRenderable(Shape shape, G2DGraphicsState state) {
        _shape = shape;
        _state = state;
    }

    /**
     * Copy constructor. Copies the shape and the graphics state.
     * @param copy the renderable to copy
     */
    public VmRenderable(VmRenderable copy) {
        // The cumulative scale and rescaled stroke are not copied, so the copy starts at scale 1.0
        // with no override stroke.
        this._shape = copy._shape;
        this._state = copy._state;
    }

    /**
     * Apply the specified transformation to the shape
     * and reset the drawing state when necessary.
     *
     * @param at the transformation to apply
     */
    public void transform(AffineTransform at) {
        // apply the transformation
        if (_shape != null) {
            _shape = at.createTransformedShape(_shape);
        }

        // get the outline stroke, and transform it as well
        _stroke = null;
        if (_state != null) {
            Stroke stroke = _state.getOutlineStroke();
            _cumulativeScale = _cumulativeScale * at.getScaleX();
            /*
             * The line width can get much too narrow, depending on how much zoom is applied to the
             * model. Make sure we don't draw lines that are super thin.
             */
            if (stroke instanceof BasicStroke) {
                BasicStroke tmp = (BasicStroke) stroke;
                float width = tmp.getLineWidth();
                // Strokes 1.0 wide or thinner keep their width; wider ones are scaled but never
                // drop below 1.0, e.g. width 4 at scale 0.1 gives 0.4, which is raised to 1.0.
                if (width > 1.0f) {
                    width = (float) (width * _cumulativeScale);
                    if (width < 1.0f) {
                        width = 1.0f;
                    }
                    _stroke = new BasicStroke(width,
                            tmp.getEndCap(),
                            tmp.getLineJoin(),
                            tmp.getMiterLimit(),
                            tmp.getDashArray(),
                            tmp.getDashPhase());
                }
            }
        }
    }

    protected VmRenderable createRenderable() {
        return new VmRenderable(this);
    }

    /**
     * Draw the shape. The icon containing this shape is not used; this
     * behaves exactly the same as {@link #draw(Graphics2D)}.
     *
     * @param g2 the graphics to draw into
     * @param icon the icon containing this shape
     */
    public void draw(Graphics2D g2, VmIconView icon) {
        this.draw(g2);
    }

    /**
     * Draw the shape, if it exists and a draw state is available.
     *
     * @param g2 the graphics to draw into
     */
    public void draw(Graphics2D g2) {
        if (_state != null && _shape != null) {
            _state.saveState(g2);
            // A fill failure with IllegalArgumentException is logged and skipped so the outline
            // can still be drawn.
            if (_state.copyFillStateIntoGraphics(null, g2)) {
                try {
                    Paint currentPaint = g2.getPaint();
                    if (currentPaint instanceof G2DGraphicsStateFactory.FixedTexturePaint) {
                        G2DGraphicsStateFactory.FixedTexturePaint fixedTexturePaint = (G2DGraphicsStateFactory.FixedTexturePaint) currentPaint;
                        // The texture is rescaled to the shape's current bounds before filling.
                        fixedTexturePaint.updateScale(_shape);
                    }

                    g2.fill(_shape);
                } catch (IllegalArgumentException ex) {
                    WmiErrorLog.log(ex);
                }
            }
            if (_state.copyOutlineStateIntoGraphics(null, g2)) {
                Object oldAntialiasingValue = null;
                // Antialiasing is forced on only for the rescaled stroke and put back afterwards;
                // it is restored only if the previous hint was non-null.
                if (_stroke != null) {
                    g2.setStroke(_stroke);
                    oldAntialiasingValue = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                }
                g2.draw(_shape);
                if (oldAntialiasingValue != null) {
                    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialiasingValue);
                }
            }
        }

        // Restore runs whenever a state exists, even when the shape was null and saveState was
        // never called.
        if (_state != null) {
            _state.restoreState(g2);
        }
    }

    public boolean contains(Point2D point) {
        if (_shape != null) {
            return _shape.contains(point);
        }
        return false;
    }

    public Shape getShape() {
        return _shape;
    }

    public G2DGraphicsState getState() {
        return _state;
    }

    public void setState(G2DGraphicsState state) {
        _state = state;
    }

    public boolean containsMacro() {
        return false;
    }
}
