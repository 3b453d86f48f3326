// Stand-in for the framework's key of a true/false attribute; accepts booleans and "true"/"false".
package com.tallezo.mathdoc.model;

public abstract class WmiBooleanAttributeKey extends WmiAbstractAttributeKey {
    public WmiBooleanAttributeKey(String name, boolean defaultValue) {
        super(name, Boolean.valueOf(defaultValue));
    }

    public abstract boolean getBooleanValue(WmiAttributeSet set);

    public abstract void setBooleanValue(WmiAttributeSet set, boolean value);

    public Object getValue(WmiAttributeSet set) {
        return Boolean.valueOf(getBooleanValue(set));
    }

    public void setValue(WmiAttributeSet set, Object value) {
        boolean b;
        if (value instanceof Boolean) {
            b = ((Boolean) value).booleanValue();
        } else if (value != null) {
            b = Boolean.parseBoolean(value.toString().trim());
        } else {
            b = ((Boolean) getDefaultValue()).booleanValue();
        }
        setBooleanValue(set, b);
    }
}
