// Stand-in for the framework's attributes of a drawing: fill, outline, line thickness and style,
// and placement.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;

public class G2DDefaultAttributeSet extends WmiAbstractArrayAttributeSet implements G2DAttributeSet {
    private static final WmiAttributeKey[] KEYS = {
        G2DAttributeKeys.FILL_KEY, G2DAttributeKeys.OUTLINE_KEY, G2DAttributeKeys.LINE_THICKNESS_KEY,
        G2DAttributeKeys.LINE_STYLE_KEY, G2DAttributeKeys.SPATIAL_STATE_KEY
    };

    private G2DPaintValue _fill;
    private G2DPaintValue _outline;
    private float _lineThickness = 1f;
    private int _lineStyle;
    private G2DSpatialState _spatial = new G2DSpatialState();

    public G2DDefaultAttributeSet() {
    }

    public WmiAttributeKey[] getKeys() {
        return KEYS;
    }

    public G2DPaintValue getFill() {
        return _fill;
    }

    public void setFill(G2DPaintValue fill) {
        _fill = fill;
    }

    public G2DPaintValue getOutline() {
        return _outline;
    }

    public void setOutline(G2DPaintValue outline) {
        _outline = outline;
    }

    public float getLineThickness() {
        return _lineThickness;
    }

    public void setLineThickness(float thickness) {
        _lineThickness = thickness;
    }

    public int getLineStyle() {
        return _lineStyle;
    }

    public void setLineStyle(int style) {
        _lineStyle = style;
    }

    public G2DSpatialState getSpatialState() {
        return _spatial;
    }

    public void setSpatialState(G2DSpatialState spatial) {
        _spatial = spatial;
    }
}
