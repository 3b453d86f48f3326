// Stand-in for the framework's selection of 2-D views.
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;

import java.util.Iterator;

public interface G2DSelection extends WmiSelection {
    void add(WmiView view);

    int getViewCount();

    Iterator<WmiView> getViewIterator();

    G2DView getFirstSelectedView();
}
