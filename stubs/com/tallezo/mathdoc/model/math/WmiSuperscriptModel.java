// Stand-in for the framework's math superscript.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiSuperscriptModel extends WmiMathCompositeModel {
    public WmiSuperscriptModel(WmiMathDocumentModel document, WmiModel base, WmiModel script, WmiMathContext context) {
        super(document, WmiModelTag.MATH_SUPERSCRIPT, new WmiModel[] {base, script}, context);
    }
}
