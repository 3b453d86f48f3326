// Stand-in for the framework's default drawing listener of a document view; the drawing context
// only keeps it (the listener interface has no notices).
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingListener;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

public class G2DDefaultDrawingListener implements G2DDrawingListener {
    public G2DDefaultDrawingListener(WmiMathDocumentView docView) {
    }
}
