// Stand-in for the framework's attributes of a drawing canvas: position, size, background,
// grid and placement. Numbers, flags and colours are also taken from their text.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;

import java.awt.Color;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class G2DCanvasAttributeSet extends WmiAbstractArrayAttributeSet {
    /** Fine grid lines are drawn this many times closer than the grid. */
    private static final int FINE_GRID_DIVISIONS = 5;

    private static final WmiAttributeKey[] KEYS = {
        key("x", s -> s._x, (s, v) -> s._x = toFloat(v)),
        key("y", s -> s._y, (s, v) -> s._y = toFloat(v)),
        key("width", s -> s._width, (s, v) -> s._width = toFloat(v)),
        key("height", s -> s._height, (s, v) -> s._height = toFloat(v)),
        key("background", s -> s._background, (s, v) -> s._background = toColor(v)),
        key("gridcolor", s -> s._gridColor, (s, v) -> s._gridColor = toColor(v)),
        key("hgrid", s -> s._hGrid, (s, v) -> s._hGrid = (int) toFloat(v)),
        key("vgrid", s -> s._vGrid, (s, v) -> s._vGrid = (int) toFloat(v)),
        key("hgridvisible", s -> s._hGridVisible, (s, v) -> s._hGridVisible = toBoolean(v)),
        key("vgridvisible", s -> s._vGridVisible, (s, v) -> s._vGridVisible = toBoolean(v)),
        G2DAttributeKeys.SPATIAL_STATE_KEY
    };

    private float _x;
    private float _y;
    private float _width = 500f;
    private float _height = 500f;
    private Color _background = Color.WHITE;
    private Color _gridColor = Color.LIGHT_GRAY;
    private int _hGrid = 10;
    private int _vGrid = 10;
    private boolean _hGridVisible = true;
    private boolean _vGridVisible = true;
    private G2DSpatialState _spatial;

    public G2DCanvasAttributeSet() {
    }

    private static WmiAttributeKey key(String name, Function<G2DCanvasAttributeSet, Object> get,
            BiConsumer<G2DCanvasAttributeSet, Object> set) {
        return new WmiUntypedAttributeKey(name, null) {
            public Object getValue(WmiAttributeSet s) {
                return get.apply((G2DCanvasAttributeSet) s);
            }

            public void setValue(WmiAttributeSet s, Object value) {
                if (value != null) {
                    set.accept((G2DCanvasAttributeSet) s, value);
                }
            }
        };
    }

    private static float toFloat(Object v) {
        return v instanceof Number ? ((Number) v).floatValue() : Float.parseFloat(v.toString().trim());
    }

    private static boolean toBoolean(Object v) {
        return v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString().trim());
    }

    private static Color toColor(Object v) {
        return v instanceof Color ? (Color) v : new Color(v instanceof Number ? ((Number) v).intValue() : Integer.decode(v.toString().trim()));
    }

    public WmiAttributeKey[] getKeys() {
        return KEYS;
    }

    public float getX() {
        return _x;
    }

    public void setX(float x) {
        _x = x;
    }

    public float getY() {
        return _y;
    }

    public void setY(float y) {
        _y = y;
    }

    public float getWidth() {
        return _width;
    }

    public void setWidth(float width) {
        _width = width;
    }

    public float getHeight() {
        return _height;
    }

    public void setHeight(float height) {
        _height = height;
    }

    public Color getBackgroundColor() {
        return _background;
    }

    public void setBackgroundColor(Color color) {
        _background = color;
    }

    public Color getGridColor() {
        return _gridColor;
    }

    public void setGridColor(Color color) {
        _gridColor = color;
    }

    public int getHorizontalGridSpacing() {
        return _hGrid;
    }

    public void setHorizontalGridSpacing(int spacing) {
        _hGrid = spacing;
    }

    public int getVerticalGridSpacing() {
        return _vGrid;
    }

    public void setVerticalGridSpacing(int spacing) {
        _vGrid = spacing;
    }

    public int getHorizontalFineGridSpacing() {
        return Math.max(1, _hGrid / FINE_GRID_DIVISIONS);
    }

    public int getVerticalFineGridSpacing() {
        return Math.max(1, _vGrid / FINE_GRID_DIVISIONS);
    }

    public boolean isHorizontalGridVisible() {
        return _hGridVisible;
    }

    public void setHorizontalGridVisible(boolean visible) {
        _hGridVisible = visible;
    }

    public boolean isVerticalGridVisible() {
        return _vGridVisible;
    }

    public void setVerticalGridVisible(boolean visible) {
        _vGridVisible = visible;
    }

    public G2DSpatialState getSpatialState() {
        return _spatial;
    }

    public void setSpatialState(G2DSpatialState spatial) {
        _spatial = spatial;
    }
}
