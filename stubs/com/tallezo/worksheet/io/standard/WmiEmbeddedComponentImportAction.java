// Stand-in for the worksheet's reader of an embedded component: makes the component's model
// for the document being read.
package com.tallezo.worksheet.io.standard;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

public abstract class WmiEmbeddedComponentImportAction {
    public WmiEmbeddedComponentImportAction() {
    }

    public abstract WmiModel createModel(WmiMathDocumentModel document);
}
