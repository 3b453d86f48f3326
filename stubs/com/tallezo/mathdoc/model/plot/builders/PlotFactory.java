// Stand-in for the framework's builder of plot models from plot structures. No plot renderer
// is rebuilt: the model keeps the structure and its data extents.
package com.tallezo.mathdoc.model.plot.builders;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DContext;
import com.tallezo.mathdoc.model.plot.PlotException;
import com.tallezo.mathdoc.model.plot.PlotModel;

public class PlotFactory {
    public static PlotModel createPlotModel(WmiMathDocumentModel document, Dag plot, Object parent, Plot2DContext context)
            throws PlotException {
        if (plot == null) {
            throw new PlotException("no plot structure");
        }
        return new AbstractPlotModel(document, plot);
    }
}
