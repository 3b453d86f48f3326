// Stand-in for the framework's paragraph layout attributes: alignment and line breaking.
package com.tallezo.mathdoc.model;

public class WmiLayoutAttributeSet extends WmiAbstractArrayAttributeSet {
    public static final WmiAttributeKey ALIGNMENT_KEY = new WmiStringAttributeKey("alignment", "left") {
        public String getStringValue(WmiAttributeSet set) {
            return ((WmiLayoutAttributeSet) set)._alignment;
        }

        public void setStringValue(WmiAttributeSet set, String value) {
            ((WmiLayoutAttributeSet) set)._alignment = value;
        }
    };
    public static final WmiAttributeKey LINEBREAK_KEY = new WmiStringAttributeKey("linebreak", "space") {
        public String getStringValue(WmiAttributeSet set) {
            return ((WmiLayoutAttributeSet) set)._linebreak;
        }

        public void setStringValue(WmiAttributeSet set, String value) {
            ((WmiLayoutAttributeSet) set)._linebreak = value;
        }
    };
    private static final WmiAttributeKey[] KEYS = {ALIGNMENT_KEY, LINEBREAK_KEY};

    private String _alignment = "left";
    private String _linebreak = "space";

    public WmiLayoutAttributeSet() {
    }

    public WmiAttributeKey[] getKeys() {
        return KEYS;
    }
}
