// Stand-in for the worksheet's view factory: the worksheet's own views, then the defaults.
package com.tallezo.worksheet.controller;

import com.tallezo.mathdoc.controller.WmiDefaultViewFactory;
import com.tallezo.mathdoc.controller.WmiIndexedViewFactory;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewBuilder;
import com.tallezo.worksheet.model.WmiWorksheetTag;
import com.tallezo.worksheet.view.drawing.WmiDrawingContainerView;

public class WmiWorksheetViewFactory extends WmiIndexedViewFactory {
    public WmiWorksheetViewFactory() {
        super(new WmiDefaultViewFactory());
        addViewMapping(WmiWorksheetTag.DRAWING_CONTAINER, new WmiViewBuilder() {
            public WmiView createView(WmiModel model, WmiMathDocumentView documentView) {
                return new WmiDrawingContainerView(model, documentView);
            }
        });
    }
}
