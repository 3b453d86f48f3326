// Stand-in for the framework's math fraction (numerator over denominator).
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiFractionModel extends WmiMathCompositeModel {
    public WmiFractionModel(WmiMathDocumentModel document, WmiModel numerator, WmiModel denominator, WmiMathContext context) {
        super(document, WmiModelTag.MATH_FRAC, new WmiModel[] {numerator, denominator}, context);
    }
}
