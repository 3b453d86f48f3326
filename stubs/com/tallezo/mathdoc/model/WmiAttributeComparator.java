// Stand-in for the framework's comparison of attribute sets.
package com.tallezo.mathdoc.model;

import java.util.Enumeration;

public class WmiAttributeComparator {
    /** The attributes of a whose values differ from those in b, or null if there are none. */
    public static WmiAttributeSet subtract(WmiAttributeSet a, WmiAttributeSet b) {
        if (a == null) {
            return null;
        }
        WmiGenericAttributeSet result = new WmiGenericAttributeSet();
        Enumeration<?> names = a.getAttributeNames();
        while (names.hasMoreElements()) {
            Object key = names.nextElement();
            Object value = a.getAttribute(key);
            Object base = b != null ? b.getAttribute(key) : null;
            if (value != null && !value.equals(base)) {
                result.addAttribute(key, value);
            }
        }
        return result.getAttributeCount() > 0 ? result : null;
    }
}
