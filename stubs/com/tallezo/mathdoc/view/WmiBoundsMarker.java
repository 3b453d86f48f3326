// Stand-in for the framework's marker that frames a whole view.
package com.tallezo.mathdoc.view;

public interface WmiBoundsMarker extends WmiPositionMarker {
    void updateView(WmiPositionedView view);
}
