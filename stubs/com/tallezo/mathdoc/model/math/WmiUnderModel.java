// Stand-in for the framework's math underscript.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiUnderModel extends WmiMathCompositeModel {
    public WmiUnderModel(WmiMathDocumentModel document, WmiModel base, WmiModel script, WmiMathContext context) {
        super(document, WmiModelTag.MATH_UNDER, new WmiModel[] {base, script}, context);
    }
}
