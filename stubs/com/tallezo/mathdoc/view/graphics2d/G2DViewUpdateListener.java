// Stand-in for the framework's listener told when a 2-D view changes or is deleted.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public interface G2DViewUpdateListener {
    void viewUpdated(G2DView view);

    void viewDeleted(G2DView view) throws WmiNoWriteAccessException;
}
