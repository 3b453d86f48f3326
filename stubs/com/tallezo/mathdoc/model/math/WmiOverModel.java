// Stand-in for the framework's math overscript.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiOverModel extends WmiMathCompositeModel {
    public WmiOverModel(WmiMathDocumentModel document, WmiModel base, WmiModel script, WmiMathContext context) {
        super(document, WmiModelTag.MATH_OVER, new WmiModel[] {base, script}, context);
    }
}
