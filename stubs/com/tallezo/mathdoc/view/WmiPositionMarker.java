// Stand-in for the framework's position marker: where in a view the caret or a bounds marker is.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModelPosition;

import java.awt.Graphics;

public interface WmiPositionMarker {
    WmiPositionedView getView();

    int getOffset();

    WmiModelPosition getModelPosition();

    boolean isVisible();

    void hide();

    void scrollVisible();

    void draw(Graphics g);
}
