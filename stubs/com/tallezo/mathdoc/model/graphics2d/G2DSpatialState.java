// Stand-in for the framework's placement of a drawing: translation, and rotation and scale about
// an origin, combined into one affine transform.
package com.tallezo.mathdoc.model.graphics2d;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

public class G2DSpatialState {
    private double _ox, _oy, _tx, _ty, _sx = 1, _sy = 1, _rotation;

    public G2DSpatialState() {
    }

    public G2DSpatialState(G2DSpatialState other) {
        if (other != null) {
            _ox = other._ox;
            _oy = other._oy;
            _tx = other._tx;
            _ty = other._ty;
            _sx = other._sx;
            _sy = other._sy;
            _rotation = other._rotation;
        }
    }

    public Point2D getOrigin() {
        return new Point2D.Double(_ox, _oy);
    }

    public void setOrigin(double x, double y) {
        _ox = x;
        _oy = y;
    }

    public void translateOriginBy(double dx, double dy) {
        _ox += dx;
        _oy += dy;
    }

    public Point2D getTranslation() {
        return new Point2D.Double(_tx, _ty);
    }

    public void setTranslation(double x, double y) {
        _tx = x;
        _ty = y;
    }

    public void translateBy(double dx, double dy) {
        _tx += dx;
        _ty += dy;
    }

    public Point2D getScale() {
        return new Point2D.Double(_sx, _sy);
    }

    public void setScale(double sx, double sy) {
        _sx = sx;
        _sy = sy;
    }

    public double getRotationRadians() {
        return _rotation;
    }

    public void setRotationRadians(double radians) {
        _rotation = radians;
    }

    public void setRotationDegrees(double degrees) {
        _rotation = Math.toRadians(degrees);
    }

    public void rotateByDegrees(double degrees) {
        _rotation += Math.toRadians(degrees);
    }

    /** Translation, then rotation and scale about the origin. */
    public AffineTransform getTransform() {
        AffineTransform t = AffineTransform.getTranslateInstance(_tx, _ty);
        t.translate(_ox, _oy);
        t.rotate(_rotation);
        t.scale(_sx, _sy);
        t.translate(-_ox, -_oy);
        return t;
    }

    public boolean equals(Object o) {
        if (!(o instanceof G2DSpatialState)) {
            return false;
        }
        G2DSpatialState s = (G2DSpatialState) o;
        return _ox == s._ox && _oy == s._oy && _tx == s._tx && _ty == s._ty && _sx == s._sx && _sy == s._sy
                && _rotation == s._rotation;
    }

    public int hashCode() {
        return getTransform().hashCode();
    }
}
