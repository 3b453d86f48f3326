// Stand-in for the framework's cell of a table, holding paragraphs.
package com.tallezo.mathdoc.model;

public class WmiTableCellModel extends WmiAbstractArrayCompositeModel {
    public WmiTableCellModel(WmiMathDocumentModel document) {
        super(document);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.TABLE_CELL;
    }
}
