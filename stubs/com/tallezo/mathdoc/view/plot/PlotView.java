// Stand-in for the framework's base of plot views. The plot renderer is not rebuilt.
package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

public class PlotView extends WmiArrayCompositeView {
    public PlotView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }
}
