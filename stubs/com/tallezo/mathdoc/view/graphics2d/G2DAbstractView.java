// Stand-in for the framework's interface of 2-D views with a highlight state.
package com.tallezo.mathdoc.view.graphics2d;

public interface G2DAbstractView extends G2DView {
    int getHighlightState();

    void setHighlightState(int state);

    void clearHighlightState(int state);
}
