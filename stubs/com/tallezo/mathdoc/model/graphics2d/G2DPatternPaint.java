// Stand-in helper for the framework's two-colour patterned paints: a paint value that draws
// through a Java 2D paint.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

public abstract class G2DPatternPaint implements G2DPaintValue, Paint {
    protected final int color1;
    protected final int color2;

    protected G2DPatternPaint(int color1, int color2) {
        this.color1 = color1;
        this.color2 = color2;
    }

    /** The Java 2D paint for the given device bounds. */
    protected abstract Paint createPaint(Rectangle2D bounds);

    protected abstract String getDagName();

    protected Dag[] getDagArguments() {
        return new Dag[] {G2DPaintValue.colorDag(color1), G2DPaintValue.colorDag(color2)};
    }

    public int getType() {
        return PATTERN;
    }

    public int getColor() {
        return color1;
    }

    public int[] getGradientColors() {
        return new int[] {color1, color2};
    }

    public byte[] getImageData() {
        return null;
    }

    public Dag createMEDag() {
        return DagUtil.createFunctionDag(getDagName(), getDagArguments());
    }

    public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds,
            AffineTransform xform, RenderingHints hints) {
        return createPaint(userBounds).createContext(cm, deviceBounds, userBounds, xform, hints);
    }

    public int getTransparency() {
        return ((color1 >>> 24) == 0 || (color1 >>> 24) == 0xFF) && ((color2 >>> 24) == 0 || (color2 >>> 24) == 0xFF)
                ? OPAQUE : TRANSLUCENT;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((G2DPatternPaint) o).color1 == color1
                && ((G2DPatternPaint) o).color2 == color2;
    }

    public int hashCode() {
        return color1 * 31 + color2;
    }
}
