// Stand-in for the framework's reading of the meaning of typeset math. No math engine is
// rebuilt: the text the tokens stand for is read as a number when it is one, else as a name.
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;

public class WmiImpliedSemantics {
    public static Dag getDag(WmiMathModel math, boolean flag1, boolean flag2, boolean flag3) throws WmiNoReadAccessException {
        StringBuilder text = new StringBuilder();
        collect(math, text);
        String s = text.toString().trim();
        try {
            return DagUtil.createIntDag(Long.parseLong(s));
        } catch (NumberFormatException e) {
            // not an integer
        }
        try {
            return DagUtil.createDoubleDag(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            return DagUtil.createNameDag(s);
        }
    }

    private static void collect(WmiModel model, StringBuilder text) throws WmiNoReadAccessException {
        if (model instanceof WmiMathTokenModel) {
            text.append(((WmiMathTokenModel) model).getSemantics());
        } else if (model instanceof WmiCompositeModel) {
            WmiCompositeModel c = (WmiCompositeModel) model;
            for (int i = 0; i < c.getChildCount(); i++) {
                collect(c.getChild(i), text);
            }
        }
    }
}
