// Stand-in for the framework's context of math: the character attributes it is set in.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiFontAttributeSet;

public class WmiMathContext {
    private final WmiFontAttributeSet _font;

    public WmiMathContext(WmiFontAttributeSet font) {
        _font = font != null ? font : new WmiFontAttributeSet();
    }

    public WmiFontAttributeSet getFontAttributes() {
        return _font;
    }
}
