// Stand-in for the framework's view interface: a view shows one model inside a document view.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

public interface WmiView {
    int LAYOUT_INVALID = 1;
    int CONTENT_INVALID = 2;

    WmiModel getModel();

    WmiMathDocumentView getDocumentView();

    WmiCompositeView getParentView();

    void setParentView(WmiCompositeView parent);

    void updateView() throws WmiNoReadAccessException;

    void invalidate(int flags);

    boolean isLayoutValid();

    void markValid(int flags);

    void release();
}
