// Stand-in for the framework's attribute set that holds any attributes by name.
package com.tallezo.mathdoc.model;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

public class WmiGenericAttributeSet implements WmiAttributeSet {
    protected HashMap<String, Object> attributes = new HashMap<String, Object>();

    public WmiGenericAttributeSet() {
    }

    private static String name(Object key) {
        return key instanceof WmiAttributeKey ? ((WmiAttributeKey) key).getAttributeName() : String.valueOf(key);
    }

    public void addAttribute(Object key, Object value) {
        if (key != null) {
            attributes.put(name(key), value);
        }
    }

    public Object getAttribute(Object key) {
        return key != null ? attributes.get(name(key)) : null;
    }

    public void addAttributes(WmiAttributeSet other) {
        if (other == null) {
            return;
        }
        Enumeration<?> names = other.getAttributeNames();
        while (names.hasMoreElements()) {
            Object key = names.nextElement();
            Object value = other.getAttribute(key);
            if (value != null) {
                addAttribute(key, value);
            }
        }
    }

    public void addAttributes(Object[] keys, Object[] values) {
        for (int i = 0; i < keys.length && i < values.length; i++) {
            addAttribute(keys[i], values[i]);
        }
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public Enumeration<?> getAttributeNames() {
        return Collections.enumeration(new java.util.ArrayList<String>(attributes.keySet()));
    }

    public WmiAttributeSet copyAttributes() {
        WmiGenericAttributeSet copy = new WmiGenericAttributeSet();
        copy.attributes.putAll(attributes);
        return copy;
    }

    public boolean equals(Object other) {
        return other instanceof WmiGenericAttributeSet && other.getClass() == getClass()
                && attributes.equals(((WmiGenericAttributeSet) other).attributes);
    }

    public int hashCode() {
        return attributes.hashCode();
    }
}
