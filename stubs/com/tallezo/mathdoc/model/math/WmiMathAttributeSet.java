// Stand-in for the framework's attributes of math: character attributes.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiFontAttributeSet;

public class WmiMathAttributeSet extends WmiFontAttributeSet {
    public WmiMathAttributeSet() {
    }
}
