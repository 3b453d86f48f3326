// Stand-in for the framework's key of an attribute holding any object.
package com.tallezo.mathdoc.model;

public abstract class WmiUntypedAttributeKey extends WmiAbstractAttributeKey {
    public WmiUntypedAttributeKey(String name, Object defaultValue) {
        super(name, defaultValue);
    }

    public abstract Object getValue(WmiAttributeSet set);

    public abstract void setValue(WmiAttributeSet set, Object value);
}
