// Stand-in for the framework's math root: a square root, or a root with an index.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiRootModel extends WmiMathCompositeModel {
    public WmiRootModel(WmiMathDocumentModel document, WmiModel base, WmiModel index, WmiMathContext context) {
        super(document, index == null ? WmiModelTag.MATH_SQUARE_ROOT : WmiModelTag.MATH_NROOT, new WmiModel[] {base, index}, context);
    }
}
