// Stand-in for the framework's character attributes: font family, size, style, colours and whether
// the background is painted.
package com.tallezo.mathdoc.model;

import java.awt.Font;

public class WmiFontAttributeSet extends WmiAbstractArrayAttributeSet {
    public static final int UNDERLINE = 4;

    public static final WmiAttributeKey FAMILY_KEY = new WmiStringAttributeKey("family", "Times New Roman") {
        public String getStringValue(WmiAttributeSet set) {
            return ((WmiFontAttributeSet) set)._family;
        }

        public void setStringValue(WmiAttributeSet set, String value) {
            ((WmiFontAttributeSet) set)._family = value;
        }
    };
    public static final WmiAttributeKey SIZE_KEY = new WmiIntAttributeKey("size", 12) {
        public int getIntValue(WmiAttributeSet set) {
            return ((WmiFontAttributeSet) set)._size;
        }

        public void setIntValue(WmiAttributeSet set, int value) {
            ((WmiFontAttributeSet) set)._size = value;
        }
    };
    public static final WmiAttributeKey BOLD_KEY = new StyleKey("bold", Font.BOLD);
    public static final WmiAttributeKey ITALIC_KEY = new StyleKey("italic", Font.ITALIC);
    public static final WmiAttributeKey UNDERLINE_KEY = new StyleKey("underline", UNDERLINE);
    public static final WmiAttributeKey FOREGROUND_KEY = new WmiColorAttributeKey("foreground", 0x000000) {
        public int getIntValue(WmiAttributeSet set) {
            return ((WmiFontAttributeSet) set)._foreground;
        }

        public void setIntValue(WmiAttributeSet set, int value) {
            ((WmiFontAttributeSet) set)._foreground = value;
        }
    };
    public static final WmiAttributeKey BACKGROUND_KEY = new WmiColorAttributeKey("background", 0xFFFFFF) {
        public int getIntValue(WmiAttributeSet set) {
            return ((WmiFontAttributeSet) set)._background;
        }

        public void setIntValue(WmiAttributeSet set, int value) {
            ((WmiFontAttributeSet) set)._background = value;
        }
    };
    /** Whether the background colour is painted behind the text (a highlight). */
    public static final WmiAttributeKey OPAQUE_KEY = new WmiBooleanAttributeKey("opaque", false) {
        public boolean getBooleanValue(WmiAttributeSet set) {
            return ((WmiFontAttributeSet) set)._opaque;
        }

        public void setBooleanValue(WmiAttributeSet set, boolean value) {
            ((WmiFontAttributeSet) set)._opaque = value;
        }
    };

    private static final WmiAttributeKey[] KEYS = {
        FAMILY_KEY, SIZE_KEY, BOLD_KEY, ITALIC_KEY, UNDERLINE_KEY, FOREGROUND_KEY, BACKGROUND_KEY, OPAQUE_KEY
    };

    private static class StyleKey extends WmiBooleanAttributeKey {
        private final int _bit;

        StyleKey(String name, int bit) {
            super(name, false);
            _bit = bit;
        }

        public boolean getBooleanValue(WmiAttributeSet set) {
            return ((WmiFontAttributeSet) set).hasStyle(_bit);
        }

        public void setBooleanValue(WmiAttributeSet set, boolean value) {
            ((WmiFontAttributeSet) set).setStyle(_bit, value);
        }
    }

    private String _family = "Times New Roman";
    private int _size = 12;
    private int _style;
    private int _foreground = 0x000000;
    private int _background = 0xFFFFFF;
    private boolean _opaque;

    public WmiFontAttributeSet() {
    }

    public WmiFontAttributeSet(WmiAttributeSet attributes) {
        addAttributes(attributes);
    }

    public WmiAttributeKey[] getKeys() {
        return KEYS;
    }

    public void setFont(String family, int size) {
        _family = family;
        _size = size;
    }

    public String getFamily() {
        return _family;
    }

    public void setFamily(String family) {
        _family = family;
    }

    public int getSize() {
        return _size;
    }

    public void setSize(int size) {
        _size = size;
    }

    /** Style bits: Font.BOLD, Font.ITALIC and UNDERLINE. */
    public boolean hasStyle(int style) {
        return (_style & style) == style;
    }

    public void setStyle(int style, boolean on) {
        _style = on ? _style | style : _style & ~style;
    }

    public void setForeground(int rgb) {
        _foreground = rgb;
    }

    public int getBackground() {
        return _background;
    }

    /** Sets the foreground colour (which == 0) or the background colour. */
    public void setColor(int rgb, int which, boolean unused) {
        if (which == 0) {
            _foreground = rgb;
        } else {
            _background = rgb;
        }
    }

    /** Styles are not kept here: the name is ignored. */
    public void setNamedFontStyle(String styleName, WmiMathDocumentModel document) {
    }

    public Font getFont() {
        return new Font(_family, _style & (Font.BOLD | Font.ITALIC), _size);
    }
}
