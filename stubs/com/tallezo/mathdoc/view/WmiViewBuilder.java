// Stand-in for the framework's builder that makes the view for one kind of model.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

public interface WmiViewBuilder {
    WmiView createView(WmiModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException;
}
