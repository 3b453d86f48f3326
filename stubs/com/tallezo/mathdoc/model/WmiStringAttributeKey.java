// Stand-in for the framework's key of a text attribute.
package com.tallezo.mathdoc.model;

public abstract class WmiStringAttributeKey extends WmiAbstractAttributeKey {
    public WmiStringAttributeKey(String name, String defaultValue) {
        super(name, defaultValue);
    }

    public abstract String getStringValue(WmiAttributeSet set);

    public abstract void setStringValue(WmiAttributeSet set, String value);

    public Object getValue(WmiAttributeSet set) {
        return getStringValue(set);
    }

    public void setValue(WmiAttributeSet set, Object value) {
        setStringValue(set, value != null ? value.toString() : (String) getDefaultValue());
    }
}
