// Stand-in for the framework's math sub- and superscript.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiSubSupModel extends WmiMathCompositeModel {
    public WmiSubSupModel(WmiMathDocumentModel document, WmiModel base, WmiModel sub, WmiModel sup, WmiMathContext context) {
        super(document, WmiModelTag.MATH_SUB_SUP, new WmiModel[] {base, sub, sup}, context);
    }
}
