// Stand-in for the framework's keys of the drawing attributes.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;

public class G2DAttributeKeys {
    public static final WmiAttributeKey FILL_KEY = new WmiUntypedAttributeKey("fill", null) {
        public Object getValue(WmiAttributeSet set) {
            return ((G2DDefaultAttributeSet) set).getFill();
        }

        public void setValue(WmiAttributeSet set, Object value) {
            ((G2DDefaultAttributeSet) set).setFill(value instanceof G2DPaintValue ? (G2DPaintValue) value : null);
        }
    };
    public static final WmiAttributeKey OUTLINE_KEY = new WmiUntypedAttributeKey("outline", null) {
        public Object getValue(WmiAttributeSet set) {
            return ((G2DAttributeSet) set).getOutline();
        }

        public void setValue(WmiAttributeSet set, Object value) {
            ((G2DAttributeSet) set).setOutline(value instanceof G2DPaintValue ? (G2DPaintValue) value : null);
        }
    };
    public static final WmiAttributeKey LINE_THICKNESS_KEY = new WmiUntypedAttributeKey("thickness", Float.valueOf(1f)) {
        public Object getValue(WmiAttributeSet set) {
            return Float.valueOf(((G2DDefaultAttributeSet) set).getLineThickness());
        }

        public void setValue(WmiAttributeSet set, Object value) {
            float f = 1f;
            if (value instanceof Number) {
                f = ((Number) value).floatValue();
            } else if (value != null) {
                f = Float.parseFloat(value.toString().trim());
            }
            ((G2DDefaultAttributeSet) set).setLineThickness(f);
        }
    };
    public static final WmiAttributeKey LINE_STYLE_KEY = new WmiIntAttributeKey("linestyle", 0) {
        public int getIntValue(WmiAttributeSet set) {
            return ((G2DDefaultAttributeSet) set).getLineStyle();
        }

        public void setIntValue(WmiAttributeSet set, int value) {
            ((G2DDefaultAttributeSet) set).setLineStyle(value);
        }
    };
    public static final WmiAttributeKey SPATIAL_STATE_KEY = new WmiUntypedAttributeKey("spatial", null) {
        public Object getValue(WmiAttributeSet set) {
            return set instanceof G2DCanvasAttributeSet ? ((G2DCanvasAttributeSet) set).getSpatialState()
                    : ((G2DDefaultAttributeSet) set).getSpatialState();
        }

        public void setValue(WmiAttributeSet set, Object value) {
            G2DSpatialState state = value instanceof G2DSpatialState ? (G2DSpatialState) value : null;
            if (set instanceof G2DCanvasAttributeSet) {
                ((G2DCanvasAttributeSet) set).setSpatialState(state);
            } else {
                ((G2DDefaultAttributeSet) set).setSpatialState(state);
            }
        }
    };
}
