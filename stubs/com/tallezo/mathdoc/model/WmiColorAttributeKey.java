// Stand-in for the framework's key of a colour attribute: packed RGB, read from "#rrggbb",
// "[r,g,b]" or "r,g,b" text.
package com.tallezo.mathdoc.model;

public abstract class WmiColorAttributeKey extends WmiIntAttributeKey {
    public WmiColorAttributeKey(String name, int defaultValue) {
        super(name, defaultValue);
    }

    public static int createColorIndexFromRGBString(String text) {
        String s = text.trim();
        if (s.startsWith("#")) {
            return Integer.parseInt(s.substring(1), 16) & 0xFFFFFF;
        }
        s = s.replace("[", "").replace("]", "");
        String[] parts = s.split(",");
        if (parts.length == 3) {
            int r = Integer.parseInt(parts[0].trim());
            int g = Integer.parseInt(parts[1].trim());
            int b = Integer.parseInt(parts[2].trim());
            return (r & 0xFF) << 16 | (g & 0xFF) << 8 | (b & 0xFF);
        }
        return Integer.decode(s);
    }

    protected int toInt(Object value) {
        if (value instanceof String) {
            try {
                return createColorIndexFromRGBString((String) value);
            } catch (NumberFormatException e) {
                return ((Integer) getDefaultValue()).intValue();
            }
        }
        return super.toInt(value);
    }
}
