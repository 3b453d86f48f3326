// Stand-in for the framework's paint of a vertical cylinder (shaded from the middle to the sides).
package com.tallezo.mathdoc.model.graphics2d;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

public class G2DVerticalCylinderPaint extends G2DPatternPaint {
    public G2DVerticalCylinderPaint(int color) {
        this(color, new Color(color).brighter().brighter().getRGB() & 0xFFFFFF);
    }

    public G2DVerticalCylinderPaint(int color1, int color2) {
        super(color1, color2);
    }

    protected Paint createPaint(Rectangle2D b) {
        return new GradientPaint((float) b.getCenterX(), 0f, new Color(color1), (float) b.getMinX(), 0f, new Color(color2), true);
    }

    protected String getDagName() {
        return "verticalCylinder";
    }
}
