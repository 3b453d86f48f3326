// Stand-in for the framework's hatched paint: lines of one colour on another, in a pattern.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class G2DHatchPaint extends G2DPatternPaint {
    public enum Pattern {
        Horizontal, Vertical, Plus, Forward, Backward, Cross
    }

    private static final int SIZE = 8;
    private final Pattern _pattern;

    public G2DHatchPaint(int color, Pattern pattern) {
        this(color, 0xFFFFFF, pattern);
    }

    public G2DHatchPaint(int lineColor, int background, Pattern pattern) {
        super(lineColor, background);
        _pattern = pattern;
    }

    protected Paint createPaint(Rectangle2D bounds) {
        BufferedImage tile = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = tile.createGraphics();
        g.setColor(new Color(color2));
        g.fillRect(0, 0, SIZE, SIZE);
        g.setColor(new Color(color1));
        if (_pattern == Pattern.Horizontal || _pattern == Pattern.Plus) {
            g.drawLine(0, SIZE / 2, SIZE, SIZE / 2);
        }
        if (_pattern == Pattern.Vertical || _pattern == Pattern.Plus) {
            g.drawLine(SIZE / 2, 0, SIZE / 2, SIZE);
        }
        if (_pattern == Pattern.Forward || _pattern == Pattern.Cross) {
            g.drawLine(0, SIZE, SIZE, 0);
        }
        if (_pattern == Pattern.Backward || _pattern == Pattern.Cross) {
            g.drawLine(0, 0, SIZE, SIZE);
        }
        g.dispose();
        return new TexturePaint(tile, new Rectangle2D.Double(0, 0, SIZE, SIZE));
    }

    protected String getDagName() {
        return "hatch";
    }

    protected Dag[] getDagArguments() {
        return new Dag[] {G2DPaintValue.colorDag(color1), G2DPaintValue.colorDag(color2), DagUtil.createNameDag(_pattern.name())};
    }

    public boolean equals(Object o) {
        return super.equals(o) && ((G2DHatchPaint) o)._pattern == _pattern;
    }

    public int hashCode() {
        return super.hashCode() * 31 + _pattern.hashCode();
    }
}
