// Stand-in for the framework's plot model. The plot is not rendered here: the model keeps the
// plot structure and reports the extents of its data points.
package com.tallezo.mathdoc.model.plot;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class AbstractPlotModel extends WmiAbstractArrayCompositeModel implements PlotMainModel {
    private final Dag _plot;

    public AbstractPlotModel(WmiMathDocumentModel document, Dag plot) {
        super(document);
        _plot = plot;
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_2D;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new PlotAttributeSet();
    }

    public void addAttributeAndPropagate(Object key, Object value) throws WmiNoWriteAccessException {
        addAttribute(key, value);
        for (int i = 0; i < length; i++) {
            WmiModel child = children[i];
            if (child instanceof PlotMainModel) {
                ((PlotMainModel) child).addAttributeAndPropagate(key, value);
            } else if (child != null) {
                child.addAttribute(key, value);
            }
        }
    }

    /** {min, max} of the coordinate (0: x, 1: y) over the points of the plot; NaN when it has none. */
    public double[] getDataExtents(int axis) {
        double[] extents = {Double.NaN, Double.NaN};
        scan(_plot, axis, extents);
        return extents;
    }

    private static void scan(Dag dag, int axis, double[] extents) {
        if (dag == null) {
            return;
        }
        int n = dag.getLength();
        if (DagUtil.isList(dag) && n >= 2 && n <= 3 && DagUtil.isNumeric(dag.getChild(0)) && DagUtil.isNumeric(dag.getChild(1))) {
            double v = DagUtil.parseDouble(dag.getChild(axis));
            if (!Double.isNaN(v)) {
                extents[0] = Double.isNaN(extents[0]) ? v : Math.min(extents[0], v);
                extents[1] = Double.isNaN(extents[1]) ? v : Math.max(extents[1], v);
            }
            return;
        }
        for (int i = 0; i < n; i++) {
            scan(dag.getChild(i), axis, extents);
        }
    }
}
