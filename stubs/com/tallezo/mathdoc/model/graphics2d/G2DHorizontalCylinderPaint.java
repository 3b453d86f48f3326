// Stand-in for the framework's paint of a horizontal cylinder (shaded from the middle to the top and bottom).
package com.tallezo.mathdoc.model.graphics2d;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

public class G2DHorizontalCylinderPaint extends G2DPatternPaint {
    public G2DHorizontalCylinderPaint(int color) {
        this(color, new Color(color).brighter().brighter().getRGB() & 0xFFFFFF);
    }

    public G2DHorizontalCylinderPaint(int color1, int color2) {
        super(color1, color2);
    }

    protected Paint createPaint(Rectangle2D b) {
        return new GradientPaint(0f, (float) b.getCenterY(), new Color(color1), 0f, (float) b.getMinY(), new Color(color2), true);
    }

    protected String getDagName() {
        return "horizontalCylinder";
    }
}
