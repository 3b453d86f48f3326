// Stand-in for the framework's math subscript.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiSubscriptModel extends WmiMathCompositeModel {
    public WmiSubscriptModel(WmiMathDocumentModel document, WmiModel base, WmiModel script, WmiMathContext context) {
        super(document, WmiModelTag.MATH_SUBSCRIPT, new WmiModel[] {base, script}, context);
    }
}
