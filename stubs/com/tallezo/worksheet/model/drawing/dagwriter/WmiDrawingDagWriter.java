// Stand-in for the worksheet's drawing writer helpers: builds the function-call expression,
// left unevaluated, that describes a drawing object.
package com.tallezo.worksheet.model.drawing.dagwriter;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

public class WmiDrawingDagWriter {
    public static Dag createUnevalFunctionDag(String name, Dag[] arguments) {
        return DagUtil.createFunctionDag(name, arguments);
    }
}
