// Stand-in for the framework's attribute set of a model: values looked up by name or by key.
package com.tallezo.mathdoc.model;

import java.util.Enumeration;

public interface WmiAttributeSet {
    void addAttribute(Object key, Object value);

    Object getAttribute(Object key);

    void addAttributes(WmiAttributeSet attributes);

    void addAttributes(Object[] keys, Object[] values);

    int getAttributeCount();

    Enumeration<?> getAttributeNames();

    WmiAttributeSet copyAttributes();
}
