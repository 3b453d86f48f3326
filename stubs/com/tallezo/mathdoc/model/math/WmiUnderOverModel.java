// Stand-in for the framework's math under- and overscript.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiUnderOverModel extends WmiMathCompositeModel {
    public WmiUnderOverModel(WmiMathDocumentModel document, WmiModel base, WmiModel under, WmiModel over, WmiMathContext context) {
        super(document, WmiModelTag.MATH_UNDER_OVER, new WmiModel[] {base, under, over}, context);
    }
}
