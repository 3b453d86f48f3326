// Stand-in for the worksheet's attribute set of embedded components: the generic attributes
// plus the component's size in pixels and whether it is shown.
package com.tallezo.worksheet.model.embeddedcomponents;

import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiUntypedAttributeKey;

public class WmiEmbeddedComponentAttributeSet extends WmiGenericAttributeSet {
    public static final WmiAttributeKey PIXEL_WIDTH_KEY = new ComponentAttributeKey("pixelwidth", null);
    public static final WmiAttributeKey PIXEL_HEIGHT_KEY = new ComponentAttributeKey("pixelheight", null);
    public static final WmiAttributeKey VISIBLE_KEY = new ComponentAttributeKey("visible", null);

    /** A key of a component attribute stored under its name. */
    protected static class ComponentAttributeKey extends WmiUntypedAttributeKey {
        public ComponentAttributeKey(String name, Object defaultValue) {
            super(name, defaultValue);
        }

        public Object getValue(WmiAttributeSet set) {
            Object value = set.getAttribute(getAttributeName());
            return value != null ? value : getDefaultValue();
        }

        public void setValue(WmiAttributeSet set, Object value) {
            set.addAttribute(getAttributeName(), value);
        }
    }

    /** A copy of the same kind as this set. */
    public WmiAttributeSet copyAttributes() {
        WmiEmbeddedComponentAttributeSet copy;
        try {
            copy = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            copy = new WmiEmbeddedComponentAttributeSet();
        }
        copy.attributes.putAll(attributes);
        return copy;
    }

    public int getPixelWidth(int defaultValue) {
        return intValue(getAttribute(PIXEL_WIDTH_KEY), defaultValue);
    }

    public int getPixelHeight(int defaultValue) {
        return intValue(getAttribute(PIXEL_HEIGHT_KEY), defaultValue);
    }

    public boolean isVisible() {
        Object value = getAttribute(VISIBLE_KEY);
        return value == null || !"false".equals(value.toString());
    }

    private static int intValue(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(value.toString().trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
