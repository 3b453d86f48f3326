// Stand-in for the framework's attribute set whose attributes are a fixed list of keys; each key
// reads and writes its value in the set's own fields.
package com.tallezo.mathdoc.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

public abstract class WmiAbstractArrayAttributeSet implements WmiAttributeSet, Cloneable {
    private HashMap<String, WmiAttributeKey> _keyMap;

    public abstract WmiAttributeKey[] getKeys();

    /** Shared instances of equal sets; null when the class keeps none. */
    public HashMap<WmiAttributeSet, WmiAttributeSet> getCache() {
        return null;
    }

    protected HashMap<String, WmiAttributeKey> getKeyMap() {
        return _keyMap;
    }

    protected void setKeyMap(HashMap<String, WmiAttributeKey> keyMap) {
        _keyMap = keyMap;
    }

    protected static WmiAttributeKey[] createExtendedKeySet(WmiAttributeKey[] keys, WmiAttributeKey[] extra) {
        WmiAttributeKey[] all = Arrays.copyOf(keys, keys.length + extra.length);
        System.arraycopy(extra, 0, all, keys.length, extra.length);
        return all;
    }

    /** This set's key of the name, or of the same name as the given key; null if it has none. */
    protected WmiAttributeKey findKey(Object key) {
        if (key == null) {
            return null;
        }
        if (key instanceof WmiAttributeKey) {
            key = ((WmiAttributeKey) key).getAttributeName();
        }
        HashMap<String, WmiAttributeKey> map = getKeyMap();
        if (map == null) {
            map = new HashMap<String, WmiAttributeKey>();
            for (WmiAttributeKey k : getKeys()) {
                map.put(k.getAttributeName(), k);
            }
            setKeyMap(map);
        }
        return map.get(key.toString());
    }

    public void addAttribute(Object key, Object value) {
        WmiAttributeKey k = findKey(key);
        if (k != null) {
            k.setValue(this, value);
        }
    }

    public Object getAttribute(Object key) {
        WmiAttributeKey k = findKey(key);
        return k != null ? k.getValue(this) : null;
    }

    public void addAttributes(WmiAttributeSet attributes) {
        if (attributes == null) {
            return;
        }
        Enumeration<?> names = attributes.getAttributeNames();
        while (names.hasMoreElements()) {
            Object name = names.nextElement();
            WmiAttributeKey k = findKey(name);
            Object value = attributes.getAttribute(name);
            if (k != null && value != null) {
                k.setValue(this, value);
            }
        }
    }

    public void addAttributes(Object[] keys, Object[] values) {
        for (int i = 0; i < keys.length && i < values.length; i++) {
            addAttribute(keys[i], values[i]);
        }
    }

    public int getAttributeCount() {
        return getKeys().length;
    }

    public Enumeration<?> getAttributeNames() {
        return Collections.enumeration(Arrays.asList(getKeys()));
    }

    /** A new set of the same class holding the same values. */
    public WmiAttributeSet copyAttributes() {
        try {
            WmiAbstractArrayAttributeSet copy = (WmiAbstractArrayAttributeSet) clone();
            for (WmiAttributeKey k : getKeys()) {
                k.setValue(copy, k.getValue(this));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        for (WmiAttributeKey k : getKeys()) {
            Object a = k.getValue(this);
            Object b = k.getValue((WmiAttributeSet) other);
            if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = getClass().hashCode();
        for (WmiAttributeKey k : getKeys()) {
            Object v = k.getValue(this);
            h = 31 * h + (v != null ? v.hashCode() : 0);
        }
        return h;
    }
}
