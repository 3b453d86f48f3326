// Stand-in for the framework's view of fenced math (contents between brackets).
package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

public class WmiFencedView extends WmiArrayCompositeView {
    public WmiFencedView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }
}
