// Stand-in for the framework's document stroke listener of a document view (there is no pen input here).
package com.tallezo.pen.view;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.pen.controller.PenStrokeListener;

public class PenDocumentStrokeListener implements PenStrokeListener {

    public PenDocumentStrokeListener(WmiMathDocumentView documentView) {
    }
}
