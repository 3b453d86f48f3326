// Stand-in for the framework's geometry helper.
package com.tallezo.util;

import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;

public class GeometryUtil {

    /** The bounds of the rectangle mapped by the inverse of the transform, put into result if given. */
    public static Rectangle2D inverseTransformBounds(Rectangle2D bounds, AffineTransform transform, Rectangle2D result) {
        Rectangle2D mapped;
        try {
            mapped = transform.createInverse().createTransformedShape(bounds).getBounds2D();
        } catch (NoninvertibleTransformException e) {
            mapped = (Rectangle2D) bounds.clone();
        }
        if (result == null) {
            return mapped;
        }
        result.setRect(mapped);
        return result;
    }
}
