// Stand-in for the framework's math table (matrix): rows of cells.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiMathTableModel extends WmiMathCompositeModel {
    public WmiMathTableModel(WmiMathDocumentModel document) {
        super(document, WmiModelTag.MATH_TABLE, null, null);
    }

    /** A table of the rows; any other child is refused. */
    public WmiMathTableModel(WmiMathDocumentModel document, WmiModel[] rows) throws WmiInvalidModelInitializationException {
        super(document, WmiModelTag.MATH_TABLE, check(rows, WmiMathTableRowModel.class), null);
    }

    static WmiModel[] check(WmiModel[] kids, Class<?> type) throws WmiInvalidModelInitializationException {
        for (WmiModel kid : kids) {
            if (kid != null && !type.isInstance(kid)) {
                throw new WmiInvalidModelInitializationException(kid + " cannot go in a " + type.getSimpleName());
            }
        }
        return kids;
    }

    public static class WmiMathTableAttributeSet extends WmiGenericAttributeSet {
        public WmiMathTableAttributeSet() {
        }
    }

    /** A row of the table, holding its cells. */
    public static class WmiMathTableRowModel extends WmiMathCompositeModel {
        public WmiMathTableRowModel(WmiMathDocumentModel document) {
            super(document, WmiModelTag.MATH_TABLE_ROW, null, null);
        }

        public WmiMathTableRowModel(WmiMathDocumentModel document, WmiModel[] cells) throws WmiInvalidModelInitializationException {
            super(document, WmiModelTag.MATH_TABLE_ROW, check(cells, WmiMathTableDataModel.class), null);
        }

        public static class WmiMathTableRowAttributeSet extends WmiGenericAttributeSet {
            public WmiMathTableRowAttributeSet() {
            }
        }
    }

    /** A row whose first cell is its label. */
    public static class WmiMathTableLabeledRowModel extends WmiMathCompositeModel {
        public WmiMathTableLabeledRowModel(WmiMathDocumentModel document, WmiModel[] cells) throws WmiInvalidModelInitializationException {
            super(document, WmiModelTag.MATH_LABELED_ROW, check(cells, WmiMathTableDataModel.class), null);
        }
    }

    /** A cell of the table. */
    public static class WmiMathTableDataModel extends WmiMathCompositeModel {
        public WmiMathTableDataModel(WmiMathDocumentModel document) {
            super(document, WmiModelTag.MATH_TABLE_CELL, null, null);
        }

        public WmiMathTableDataModel(WmiMathDocumentModel document, WmiModel[] children) {
            super(document, WmiModelTag.MATH_TABLE_CELL, children, null);
        }

        public static class WmiMathTableDataAttributeSet extends WmiGenericAttributeSet {
            public WmiMathTableDataAttributeSet() {
            }
        }
    }
}
