// Stand-in for the framework's hotspot: a small square handle at a canvas position.
package com.tallezo.mathdoc.view.graphics2d.highlighter;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Point2D;

public class G2DHotspot {
    public static final int SIZE = 6;

    private Point2D _position = new Point2D.Double();

    public void setPosition(Point2D position) {
        _position = position;
    }

    public boolean contains(Point2D p) {
        return Math.abs(p.getX() - _position.getX()) <= SIZE && Math.abs(p.getY() - _position.getY()) <= SIZE;
    }

    public void paint(Graphics g) {
        int x = (int) Math.round(_position.getX()) - SIZE / 2;
        int y = (int) Math.round(_position.getY()) - SIZE / 2;
        Color old = g.getColor();
        g.setColor(Color.WHITE);
        g.fillRect(x, y, SIZE, SIZE);
        g.setColor(Color.BLACK);
        g.drawRect(x, y, SIZE, SIZE);
        g.setColor(old);
    }
}
