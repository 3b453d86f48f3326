// Stand-in for the framework's factory of 2-D drawing states; holds the texture paint of image fills.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;

import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class G2DGraphicsStateFactory {
    /** The drawing state of a model's attributes (a default state when they are not 2-D attributes). */
    public static G2DGraphicsState createGraphicsState(WmiAttributeSet attributes) {
        return attributes instanceof G2DAttributeSet ? new G2DGraphicsState((G2DAttributeSet) attributes) : new G2DGraphicsState();
    }

    /** An image paint stretched over the bounds of the shape it fills. */
    public static class FixedTexturePaint extends TexturePaint {
        private final BufferedImage _image;
        private Rectangle2D _anchor;

        public FixedTexturePaint(BufferedImage image) {
            super(image, new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight()));
            _image = image;
            _anchor = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
        }

        public void updateScale(Shape shape) {
            _anchor = shape.getBounds2D();
        }

        public java.awt.PaintContext createContext(java.awt.image.ColorModel cm, java.awt.Rectangle deviceBounds,
                Rectangle2D userBounds, java.awt.geom.AffineTransform xform, java.awt.RenderingHints hints) {
            return new TexturePaint(_image, _anchor.isEmpty() ? new Rectangle2D.Double(0, 0, 1, 1) : _anchor)
                    .createContext(cm, deviceBounds, userBounds, xform, hints);
        }
    }
}
