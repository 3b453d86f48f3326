// Stand-in for the framework's table: column models and row models, rows holding cells.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class WmiTableModel extends WmiAbstractArrayCompositeModel {
    public WmiTableModel(WmiMathDocumentModel document) {
        super(document);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.TABLE;
    }

    /** The number of column models, or of cells in the widest row when there are none. */
    public int computeColumnCount() throws WmiNoReadAccessException {
        int columns = 0;
        int widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            WmiModel child = getChild(i);
            if (child instanceof WmiTableColumnModel) {
                columns++;
            } else if (child instanceof WmiTableRowModel) {
                widest = Math.max(widest, ((WmiTableRowModel) child).getChildCount());
            }
        }
        return columns > 0 ? columns : widest;
    }

    public int computeRowCount() throws WmiNoReadAccessException {
        int rows = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i) instanceof WmiTableRowModel) {
                rows++;
            }
        }
        return rows;
    }

    /** A cell with its row and column. */
    public static class WmiTableCellIteratorNode {
        private final WmiTableCellModel _cell;
        private final int _row;
        private final int _column;

        WmiTableCellIteratorNode(WmiTableCellModel cell, int row, int column) {
            _cell = cell;
            _row = row;
            _column = column;
        }

        public WmiTableCellModel getCell() {
            return _cell;
        }

        public int getRowIndex() {
            return _row;
        }

        public int getColumnIndex() {
            return _column;
        }
    }

    /** Visits the cells row by row; the caller holds the read lock. */
    public static class WmiTableCellIterator implements Iterator<WmiTableCellIteratorNode> {
        private final List<WmiTableCellIteratorNode> _nodes = new ArrayList<WmiTableCellIteratorNode>();
        private int _next;

        public WmiTableCellIterator(WmiTableModel table) throws WmiNoReadAccessException {
            int row = 0;
            for (int i = 0; i < table.getChildCount(); i++) {
                WmiModel child = table.getChild(i);
                if (child instanceof WmiTableRowModel) {
                    WmiTableRowModel r = (WmiTableRowModel) child;
                    for (int c = 0; c < r.getChildCount(); c++) {
                        if (r.getChild(c) instanceof WmiTableCellModel) {
                            _nodes.add(new WmiTableCellIteratorNode((WmiTableCellModel) r.getChild(c), row, c));
                        }
                    }
                    row++;
                }
            }
        }

        public boolean hasNext() {
            return _next < _nodes.size();
        }

        public WmiTableCellIteratorNode next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return _nodes.get(_next++);
        }
    }
}
