// Stand-in helper for the framework's attribute keys: the name and default value they share.
package com.tallezo.mathdoc.model;

public abstract class WmiAbstractAttributeKey implements WmiAttributeKey {
    private final String _name;
    private final Object _default;

    protected WmiAbstractAttributeKey(String name, Object defaultValue) {
        _name = name;
        _default = defaultValue;
    }

    public String getAttributeName() {
        return _name;
    }

    public Object getDefaultValue() {
        return _default;
    }

    public String toString() {
        return _name;
    }
}
