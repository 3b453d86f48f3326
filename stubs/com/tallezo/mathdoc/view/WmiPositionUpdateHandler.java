// Stand-in for the framework's callback that places the marker once a pending model change is shown.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public interface WmiPositionUpdateHandler {
    void updatePosition() throws WmiNoReadAccessException;
}
