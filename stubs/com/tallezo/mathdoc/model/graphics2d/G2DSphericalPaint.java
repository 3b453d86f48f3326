// Stand-in for the framework's paint of a sphere (shaded from the centre outwards).
package com.tallezo.mathdoc.model.graphics2d;

import java.awt.Color;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class G2DSphericalPaint extends G2DPatternPaint {
    public G2DSphericalPaint(int color) {
        this(color, new Color(color).brighter().brighter().getRGB() & 0xFFFFFF);
    }

    public G2DSphericalPaint(int color1, int color2) {
        super(color1, color2);
    }

    protected Paint createPaint(Rectangle2D b) {
        return new RadialGradientPaint(new Point2D.Double(b.getCenterX(), b.getCenterY()), (float) Math.max(1, Math.max(b.getWidth(), b.getHeight()) / 2), new float[] {0f, 1f}, new Color[] {new Color(color1), new Color(color2)});
    }

    protected String getDagName() {
        return "spherical";
    }
}
