// Stand-in for the framework's attribute key: reads and writes one attribute of a set, converting
// the strings readers hand it into the attribute's type.
package com.tallezo.mathdoc.model;

public interface WmiAttributeKey {
    String getAttributeName();

    Object getValue(WmiAttributeSet set);

    void setValue(WmiAttributeSet set, Object value);
}
