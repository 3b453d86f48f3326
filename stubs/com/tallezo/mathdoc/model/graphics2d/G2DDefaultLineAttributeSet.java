// Stand-in for the framework's attributes of a line: the drawing attributes and the arrowheads.
package com.tallezo.mathdoc.model.graphics2d;

public class G2DDefaultLineAttributeSet extends G2DDefaultAttributeSet {
    private G2DArrowhead _start;
    private G2DArrowhead _end;

    public G2DDefaultLineAttributeSet() {
    }

    public G2DArrowhead getStartArrowhead() {
        return _start;
    }

    public void setStartArrowhead(G2DArrowhead arrowhead) {
        _start = arrowhead;
    }

    public G2DArrowhead getEndArrowhead() {
        return _end;
    }

    public void setEndArrowhead(G2DArrowhead arrowhead) {
        _end = arrowhead;
    }
}
