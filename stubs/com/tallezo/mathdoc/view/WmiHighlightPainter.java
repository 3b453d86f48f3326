// Stand-in for the framework's painter of extra highlights over a document view.
package com.tallezo.mathdoc.view;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public interface WmiHighlightPainter {
    void paint(Graphics g);

    Rectangle getBounds();

    int getLeftBoundary(int y);

    int getRightBoundary(int y);

    int getTopBoundary(int x);

    int getBottomBoundary(int x);

    Rectangle[] intersect(int x, int y, int width, int height);

    boolean isInsideHighlight(Point p);

    int getDrawingLayer();

    boolean shouldDrawAsHighlighted(WmiView view);
}
