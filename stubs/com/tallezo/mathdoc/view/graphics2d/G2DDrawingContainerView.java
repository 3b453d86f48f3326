// Stand-in for the framework's drawing container: a composite (e.g. a text box) placed in a canvas.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class G2DDrawingContainerView extends WmiArrayCompositeView implements G2DView {
    /** Told when editing of a container's contents starts and stops. */
    public interface ActiveEditListener {
        void onActivate(G2DDrawingContainerView container);

        void onDeactivate(G2DDrawingContainerView container);
    }

    public G2DDrawingContainerView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public Rectangle2D getBounds2D() {
        return new Rectangle2D.Double(x, y, width, height);
    }

    public Rectangle getPrintBounds() {
        return new Rectangle(x, y, width, height);
    }

    public AffineTransform getTransform() {
        return null;
    }
}
