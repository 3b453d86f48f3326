// Stand-in for the framework's building of math models from expressions. No typesetting engine
// is rebuilt: names, numbers, strings, lists and calls get their tokens, other expressions a row
// of their parts.
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.util.ArrayList;
import java.util.List;

public class WmiMathFactory {
    public static WmiMathModel createMath(WmiMathDocumentModel document, Dag dag, WmiMathContext context) {
        WmiMathWrapperModel wrapper = new WmiMathWrapperModel(document);
        wrapper.setChildren(new WmiModel[] {build(document, dag, context)});
        return wrapper;
    }

    /** Math of the expression in the document's default character attributes (the style name is not used). */
    public static WmiMathModel createMath(WmiMathDocumentModel document, Dag dag, String style) {
        return createMath(document, dag, new WmiMathContext(new WmiFontAttributeSet()));
    }

    private static WmiModel build(WmiMathDocumentModel document, Dag dag, WmiMathContext context) {
        if (dag == null) {
            return new WmiInlineMathModel(document);
        }
        if (DagUtil.isName(dag)) {
            return new WmiIdentifierModel(document, dag.getData(), dag.getData(), context, false);
        }
        if (DagUtil.isInt(dag) || DagUtil.isFloat(dag)) {
            String text = DagUtil.isInt(dag) ? dag.getData() : Double.toString(DagUtil.parseDouble(dag));
            return new WmiNumericModel(document, text, text, context);
        }
        if (DagUtil.isString(dag)) {
            return new WmiMathStringModel(document, dag.getData(), context);
        }
        List<WmiModel> parts = new ArrayList<WmiModel>();
        int start = 0;
        String open = null;
        String close = null;
        if (DagUtil.isList(dag)) {
            open = "[";
            close = "]";
        } else if (DagUtil.isFunction(dag)) {
            parts.add(build(document, dag.getChild(0), context));
            open = "(";
            close = ")";
            dag = dag.getChild(1);
        }
        if (open != null) {
            parts.add(new WmiMathOperatorModel(document, open, open, context));
        }
        for (int i = start; i < dag.getLength(); i++) {
            if (i > start && open != null) {
                parts.add(new WmiMathOperatorModel(document, ",", ",", context));
            }
            parts.add(build(document, dag.getChild(i), context));
        }
        if (close != null) {
            parts.add(new WmiMathOperatorModel(document, close, close, context));
        }
        WmiInlineMathModel row = new WmiInlineMathModel(document);
        row.setChildren(parts.toArray(new WmiModel[0]));
        return row;
    }
}
