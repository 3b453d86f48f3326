// Stand-in for the framework's interface of views that hold child views.
package com.tallezo.mathdoc.view;

import java.awt.Point;

public interface WmiCompositeView extends WmiPositionedView {
    WmiView getChild(int index);

    int getChildCount();

    int indexOf(WmiView child);

    WmiPositionedView getChildView(Point p);

    WmiPositionedView getNearestChildView(Point p);
}
