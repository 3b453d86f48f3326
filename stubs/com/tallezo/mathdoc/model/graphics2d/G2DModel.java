// Stand-in for the framework's 2-D drawing model.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

import java.awt.geom.Rectangle2D;

public interface G2DModel extends WmiModel {
    Rectangle2D getBounds2D() throws WmiNoReadAccessException;
}
