/*
 * Turns parsed Modelica graphics annotation nodes (Dag trees) into drawable document models. A
 * shape is created for one Primitive and then filled by loadPoints, loadOrigin, loadText,
 * markPlacementAnnotation and setRotation. createModel then builds the matching model, applies the
 * style and rotation, and appends it under the given parent. Y coordinates are negated wherever
 * they are read, and bounded primitives keep their box as a corner plus a width and height rather
 * than two corners.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmLineModel;
import com.tallezo.visualmodeling.model.VmOvalModel;
import com.tallezo.visualmodeling.model.VmPolygonModel;
import com.tallezo.visualmodeling.model.VmRectangleModel;
import com.tallezo.visualmodeling.model.VmTextModel;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class VmModelicaShape implements VmModelicaConstants {
    
    public static enum Primitive {
        Line,
        Polygon,
        Rectangle,
        Ellipse,
        Text,
        Component,
        Connection,
        Undefined;
    }

    private Primitive _primitive;
    /**
     * Point list; for Rectangle, Ellipse, Text and Component, entry 1 holds width and height
     * rather than a second corner once loadPoints has run.
     */
    private GfxArray _points;
    /**
     * Number of points read by loadPoints; translatePoints copies exactly this many.
     */
    private int _pointCount;
    private Point2D _origin;
    private VmModelicaStyle _style;
    
    private String _text;
        
    /**
     * Angle as mapped by setRotation; it is cast to int when applied to the model.
     */
    private float _rotation;
    /**
     * Set by loadPoints when a bounding box arrives with reversed corners; only Component models
     * apply them.
     */
    private boolean _hFlip;
    private boolean _vFlip;

    /**
     * Set by markPlacementAnnotation; it changes how setRotation maps the angle, so it must be set
     * before that call.
     */
    private boolean _hasPlacementAnnotation;
    
    public VmModelicaShape(Primitive primitive) {
        _primitive = primitive;
        _points = null;
        _style = new VmModelicaStyle();
        _text = null;
        
        _rotation = 0;
        _vFlip = false;
        _hFlip = false;
        
        _origin = null;
        _hasPlacementAnnotation = false;
    }
    
    /**
     * Moves the stored points by the origin before building: point lists shift every point, boxes
     * shift only their corner. The result replaces _points, so the stored shape itself ends up
     * translated. Returns null when no points were loaded.
     */
    public G2DModel createModel(WmiCompositeModel parentModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        G2DModel child = null;
        if (_points != null) {
            if (_origin != null) {
                if (_primitive == Primitive.Line || _primitive == Primitive.Polygon) {
                    translatePoints((float)_origin.getX(), (float)_origin.getY());
                } else {
                    translateBoundedShape((float)_origin.getX(), (float)_origin.getY());
                }
            }
            child = createModel(parentModel, _points);
        }
        return child;
    }
    
    /**
     * Which input must be present depends on the case: most cases test the stored _points, Text
     * needs only _text, and Connection tests the argument. Undefined or a missing input yields
     * null, and then nothing is appended.
     */
    public G2DModel createModel(WmiCompositeModel parentModel, GfxArray points) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiAbstractModel child = null;
        WmiMathDocumentModel document = parentModel.getDocument();
        switch (_primitive) {
            case Line:
                if (_points != null) {
                    child = new VmLineModel(document, points);
                }
                break;
            case Polygon:
                if (_points != null) {
                    child = new VmPolygonModel(document, points);
                }
                break;
            case Ellipse:
                if (_points != null) {
                    child = new VmOvalModel(document, points);
                }
                break;
            case Rectangle:
                if (_points != null) {
                    child = new VmRectangleModel(document, points);
                }
                break;
            case Text:
                if (_text != null) {
                    child = new VmTextModel(document, points, _text);
                }
                break;
            case Component:
                if (_points != null) {
                    // Icons take their box from getBounds rather than from the points argument.
                    child = new VmIconModel(document);
                    ((VmIconModel)child).setBounds2D(getBounds());
                    if (_hFlip || _vFlip) {
                        // Apply the horizontal and vertical flip.
                        WmiAttributeSet attr = ((G2DModel)child).getAttributes();
                        // Flips are applied only when the attribute set is the icon kind;
                        // otherwise they are dropped.
                        if (attr instanceof VmIconModel.VmIconAttributeSet) {
                            ((VmIconModel.VmIconAttributeSet)attr).setHorizontalFlip(_hFlip);
                            ((VmIconModel.VmIconAttributeSet)attr).setVerticalFlip(_vFlip);
                            ((G2DModel)child).addAttributes(attr);
                        }
                    }
                }
                break;
            case Connection:
                if (points != null) {
                    child = new VmConnectionModel(document, points);
                }
                break;
            case Undefined:
                break;
        }
        if (child != null) {
            // Rotation is applied only when a style exists and the attributes are the icon kind;
            // the int cast turns 45.7 into 45.
            if (_style != null) {
                _style.applyStyle((G2DModel)child);
                if (_rotation != 0) {
                    WmiAttributeSet attr = ((G2DModel)child).getAttributes();
                    if (attr instanceof VmIconModel.VmIconAttributeSet) {
                        ((VmIconModel.VmIconAttributeSet)attr).setRotationAngle((int)_rotation);
                        ((G2DModel)child).setAttributes(attr);
                    }
                }
            }
            parentModel.appendChild(child);
        }
        return (G2DModel)child;
    }

    VmModelicaStyle getStyle() {
        return _style;
    }

    /**
     * Reads a list of [x, y] pairs into a two-row array, negating each y. Any entry that is not a
     * two-element list rejects the whole list and leaves _points unchanged. A DynamicSelect call
     * is handled instead by recursing on its first argument.
     */
    public void loadPoints(Dag dag) {
        float[][] floatPoints = null;
        boolean valid = false;
        boolean closed = false;
        
        // list of points, each a list of two coordinates
        if (dag.getType() == 30) {
            int length = dag.getLength();
            floatPoints = new float[2][length];
            valid = true;
            // The loop keeps going after a bad entry; valid only records that one was seen.
            for (int i = 0; i < length; i++) {
                Dag point = dag.getChild(i);
                if (point.getType() == 30) {
                    if (point.getLength() == 2) {
                        floatPoints[0][i] = DagUtil.parseFloat(point.getChild(0));
                        // Y is negated here and in loadOrigin, so points and origin stay in the
                        // same flipped frame.
                        floatPoints[1][i] = -DagUtil.parseFloat(point.getChild(1));
                    } else {
                        valid = false;
                    }
                } else {
                    valid = false;
                }
            }
        } 
        // Bounded primitives need at least two points here. Example: {{10,10},{-10,-10}} reads as
        // x 10,-10 and y -10,10; x is swapped to -10,10 and _hFlip is set, y is already ascending
        // so _vFlip is set, giving corner (-10,-10) with width 20 and height 20.
        if (valid) {
            // check to see if the bounding box has an inverted horizontal/vertical orientation. 
            if (_primitive == Primitive.Rectangle || _primitive == Primitive.Ellipse || 
                    _primitive == Primitive.Text || _primitive == Primitive.Component)
            {
                float temp;
                // some weird bounding boxes seem to be defined where the value at the first point is greater than the second point
                if (floatPoints[0][0] > floatPoints[0][1]) {
                    temp = floatPoints[0][0];
                    floatPoints[0][0] = floatPoints[0][1];
                    floatPoints[0][1] = temp;
                    _hFlip = true;
                }
                // Because y was negated, an ascending pair here means the source y values
                // descended, which is the case recorded as a vertical flip.
                if (floatPoints[1][0] > floatPoints[1][1]) {
                    temp = floatPoints[1][0];
                    floatPoints[1][0] = floatPoints[1][1];
                    floatPoints[1][1] = temp;
                } else {
                    _vFlip = true;
                }
                // Turn the second point into the width and height of the box
                floatPoints[0][1] -= floatPoints[0][0];
                floatPoints[1][1] -= floatPoints[1][0];
            }
            // Every primitive except Line is built as a closed array.
            closed = (_primitive != Primitive.Line);
            _points = GfxArrayFactory.createSingleStructureArray(floatPoints, closed);
            // The count comes from the parsed array, and translatePoints relies on it matching
            // _points.
            _pointCount = floatPoints[0].length;
        } else if (!closed && dag.getType() == 18) {
            // Handle the Graphics annotation for DynamicSelect(...)
            String value = dag.getChild(0).getData();
            if (value != null && value.equals("DynamicSelect")) {
                Dag annotation = dag.getChild(1);
                if (annotation.getLength() > 0) {
                    // The first DynamicSelect argument supplies the points through the same
                    // parsing rules.
                    loadPoints(annotation.getChild(0));
                    valid = true;
                }
            }
        }
    }

    public void markPlacementAnnotation() {
        _hasPlacementAnnotation = true;
    }
    
    public void loadOrigin(Dag dag) {
        // Only a two-element list is accepted; anything else leaves _origin null, so createModel
        // skips translation.
        if (dag.getType() == 30 && dag.getLength() == 2) {
            float x = DagUtil.parseFloat(dag.getChild(0));
            float y = -DagUtil.parseFloat(dag.getChild(1));
            _origin = new Point2D.Float(x,y);
        }
    }
    
    // Moves the corner of the bounding box; the width and height are kept.
    public void translateBoundedShape(float dx, float dy) {
        if (_points != null) {
            float[][] points = new float[2][2];
            // Change the points of the 'bounding' rectangle
            points[0][0] = _points.getXValueF(0, 0) + dx;
            points[1][0] = _points.getYValueF(0, 0) + dy;
            points[0][1] = _points.getXValueF(0, 1);
            points[1][1] = _points.getYValueF(0, 1);
            
            _points = GfxArrayFactory.createSingleStructureArray(points, true);
        }
    }
    
    /**
     * Expects _points to be non-null, which createModel checks before calling it.
     */
    private void translatePoints(float dx, float dy) {
        float[][] points = new float[2][_pointCount];
        for (int i = 0; i < _pointCount; i++) {
            points[0][i] = _points.getXValueF(0, i) + dx;
            points[1][i] = _points.getYValueF(0, i) + dy;
        }
        _points = GfxArrayFactory.createSingleStructureArray(points, _primitive != Primitive.Line);
    }
    
    /**
     * Reads entry 0 as the corner and entry 1 as width and height, which holds for bounded
     * primitives after loadPoints; returns null when no points are loaded.
     */
    public Rectangle2D getBounds() {
        Rectangle2D.Float bounds = null;
        if (_points != null) {
            bounds = new Rectangle2D.Float(_points.getXValueF(0, 0), _points.getYValueF(0, 0), _points.getXValueF(0, 1), _points.getYValueF(0, 1));
        }
        return bounds;
    }
    
    /**
     * Takes the text from a msim/STRING call with exactly one argument, or from the data of a type
     * 7 node; any other form leaves _text unchanged.
     */
    public void loadText(Dag dag) {
        if (dag.getType() == 18) {
            Dag child = dag.getChild(0);
            String name = (child != null ? child.getData() : null);
            if (name != null && name.equals("msim/STRING")) {
                Dag arguments = dag.getChild(1);
                if (arguments.getLength() == 1) {
                    _text = arguments.getChild(0).getData();
                }
            }
        }
        else if (dag.getType() == 7) {
            _text = dag.getData();
        }
    }

    /**
     * Non-numeric nodes are ignored. With a placement annotation the angle is negated, otherwise
     * 180 is added, so 90 becomes -90 or 270.
     */
    public void setRotation(Dag dag) {
        if (DagUtil.isNumeric(dag)) {
            float rotation = DagUtil.parseFloat(dag);
            _rotation = (_hasPlacementAnnotation ? -rotation : 180.0F + rotation);
        }
    }
}
