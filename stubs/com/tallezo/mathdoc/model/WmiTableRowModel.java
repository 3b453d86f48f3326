// Stand-in for the framework's row of a table, holding its cells.
package com.tallezo.mathdoc.model;

public class WmiTableRowModel extends WmiAbstractArrayCompositeModel {
    public WmiTableRowModel(WmiMathDocumentModel document) {
        super(document);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.TABLE_ROW;
    }
}
