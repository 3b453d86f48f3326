// Stand-in for the framework's column settings of a table.
package com.tallezo.mathdoc.model;

public class WmiTableColumnModel extends WmiAbstractArrayCompositeModel {
    public WmiTableColumnModel(WmiMathDocumentModel document) {
        super(document);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.TABLE_COLUMN;
    }
}
