// Stand-in for the framework's paragraph that contains other paragraph content as a block.
package com.tallezo.mathdoc.model;

public class WmiContainerParagraphModel extends WmiParagraphModel {
    public WmiContainerParagraphModel(WmiMathDocumentModel document) {
        super(document);
    }
}
