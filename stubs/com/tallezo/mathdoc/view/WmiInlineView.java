// Stand-in for the framework's base of views laid out in a line of a paragraph.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModel;

public abstract class WmiInlineView extends WmiAbstractView {
    protected WmiInlineView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }
}
