// Stand-in for the framework's interface of 2-D views that group other 2-D views under a transform.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.view.WmiView;

import java.awt.geom.AffineTransform;

public interface G2DAbstractCompositeView extends WmiView {
    AffineTransform getTransform();
}
