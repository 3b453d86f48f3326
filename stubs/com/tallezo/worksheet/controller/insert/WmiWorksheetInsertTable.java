// Stand-in for the worksheet's table insertion: builds a table of the given size whose cells
// hold the given models, row by row.
package com.tallezo.worksheet.controller.insert;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTableColumnModel;
import com.tallezo.mathdoc.model.WmiTableRowModel;
import com.tallezo.worksheet.model.WmiWorksheetTableCellModel;
import com.tallezo.worksheet.model.WmiWorksheetTableModel;

import java.util.List;

public class WmiWorksheetInsertTable {
    public static WmiModel createTable(WmiMathDocumentModel doc, int rows, int columns, List<? extends WmiModel> contents)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiWorksheetTableModel table = new WmiWorksheetTableModel(doc);
        for (int c = 0; c < columns; c++) {
            table.appendChild(new WmiTableColumnModel(doc));
        }
        for (int r = 0; r < rows; r++) {
            WmiTableRowModel row = new WmiTableRowModel(doc);
            for (int c = 0; c < columns; c++) {
                WmiWorksheetTableCellModel cell = new WmiWorksheetTableCellModel(doc);
                int index = r * columns + c;
                if (contents != null && index < contents.size() && contents.get(index) != null) {
                    cell.appendChild(contents.get(index));
                }
                row.appendChild(cell);
            }
            table.appendChild(row);
        }
        return table;
    }
}
