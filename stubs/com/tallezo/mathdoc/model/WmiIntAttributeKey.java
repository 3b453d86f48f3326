// Stand-in for the framework's key of an integer attribute; accepts numbers and numeric text.
package com.tallezo.mathdoc.model;

public abstract class WmiIntAttributeKey extends WmiAbstractAttributeKey {
    public WmiIntAttributeKey(String name, int defaultValue) {
        super(name, Integer.valueOf(defaultValue));
    }

    public abstract int getIntValue(WmiAttributeSet set);

    public abstract void setIntValue(WmiAttributeSet set, int value);

    public Object getValue(WmiAttributeSet set) {
        return Integer.valueOf(getIntValue(set));
    }

    public void setValue(WmiAttributeSet set, Object value) {
        setIntValue(set, toInt(value));
    }

    protected int toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return (int) Double.parseDouble(value.toString().trim());
            } catch (NumberFormatException e) {
                // falls back to the default
            }
        }
        return ((Integer) getDefaultValue()).intValue();
    }
}
