// Stand-in for the framework's highlighter of several views at once.
package com.tallezo.mathdoc.view.graphics2d.highlighter;

public interface G2DCompoundHighlighter extends G2DViewHighlighter {
    void setBoundHotspotsVisible(boolean visible);
}
