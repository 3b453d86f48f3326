// Stand-in for the framework's interface of views with a position, a size and a baseline.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

import java.awt.Graphics;
import java.awt.Rectangle;

public interface WmiPositionedView extends WmiView {
    void draw(Graphics g, WmiRenderContext context, Rectangle clip);

    void layoutView() throws WmiNoReadAccessException;

    void forceRepaint();

    int getBaseline();

    void setBaseline(int baseline);

    int getWidth();

    void setWidth(int width);

    int getHeight();

    void setHeight(int height);

    int getHorizontalOffset();

    void setHorizontalOffset(int x);

    int getVerticalOffset();

    void setVerticalOffset(int y);

    void setNextView(WmiPositionedView next, int direction);

    void setPositionMarker(int offset);

    Rectangle getBounds();

    Rectangle getPrintBounds();
}
