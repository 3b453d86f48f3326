// Stand-in for the worksheet's spreadsheet exchange: reads a sheet of a spreadsheet (.xls) workbook
// into a list of rows for the engine, and writes rows from the engine into one (through POI).
// Import call: (file, [sheet], [range "A1:C9"]); export call: (rows, file, [sheet], [start "B2"]).
package com.tallezo.worksheet.io;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class WmiExcelUtils {

    public WmiExcelUtils() {
    }

    public static Dag importExcel(Dag call, WmiMathDocumentModel model) {
        List<String> args = stringArguments(call, 0);
        if (args.isEmpty() || args.get(0) == null) {
            return null;
        }
        File file = new File(args.get(0));
        try (InputStream in = new FileInputStream(file); Workbook workbook = new HSSFWorkbook(in)) {
            Sheet sheet = sheetFor(workbook, args.size() > 1 ? args.get(1) : null, false);
            if (sheet == null) {
                return null;
            }
            int firstRow = sheet.getFirstRowNum();
            int lastRow = sheet.getLastRowNum();
            int firstCol = Integer.MAX_VALUE;
            int lastCol = -1;
            for (Row row : sheet) {
                if (row.getFirstCellNum() >= 0) {
                    firstCol = Math.min(firstCol, row.getFirstCellNum());
                    lastCol = Math.max(lastCol, row.getLastCellNum() - 1);
                }
            }
            if (args.size() > 2 && args.get(2) != null) {
                CellRangeAddress range = CellRangeAddress.valueOf(args.get(2));
                firstRow = range.getFirstRow();
                lastRow = range.getLastRow();
                firstCol = range.getFirstColumn();
                lastCol = range.getLastColumn();
            }
            List<Dag> rows = new ArrayList<Dag>();
            for (int r = firstRow; r <= lastRow && lastCol >= firstCol; r++) {
                Row row = sheet.getRow(r);
                Dag[] cells = new Dag[lastCol - firstCol + 1];
                for (int c = firstCol; c <= lastCol; c++) {
                    cells[c - firstCol] = cellDag(row != null ? row.getCell(c) : null);
                }
                rows.add(DagUtil.createListDag(cells));
            }
            return DagUtil.createListDag(rows.toArray(new Dag[rows.size()]));
        } catch (IOException | RuntimeException e) {
            WmiErrorLog.log(e);
            return null;
        }
    }

    public static Dag exportExcel(Dag call, WmiMathDocumentModel model) {
        Dag[] arguments = DagUtil.getFunctionArguments(call);
        if (arguments == null || arguments.length < 2) {
            return null;
        }
        List<String> args = stringArguments(call, 1);
        if (args.get(0) == null) {
            return null;
        }
        File file = new File(args.get(0));
        try (Workbook workbook = file.exists() ? readWorkbook(file) : new HSSFWorkbook()) {
            Sheet sheet = sheetFor(workbook, args.size() > 1 ? args.get(1) : null, true);
            int rowIndex = 0;
            int colIndex = 0;
            if (args.size() > 2 && args.get(2) != null) {
                CellReference start = new CellReference(args.get(2));
                rowIndex = start.getRow();
                colIndex = start.getCol();
            }
            Dag data = arguments[0];
            for (int r = 0; r < data.getLength(); r++) {
                Dag rowDag = data.getChild(r);
                Row row = sheet.getRow(rowIndex + r);
                if (row == null) {
                    row = sheet.createRow(rowIndex + r);
                }
                boolean isRow = rowDag != null && DagUtil.isList(rowDag);
                int cols = isRow ? rowDag.getLength() : 1;
                for (int c = 0; c < cols; c++) {
                    setCell(row.createCell(colIndex + c), isRow ? rowDag.getChild(c) : rowDag);
                }
            }
            try (OutputStream out = new FileOutputStream(file)) {
                workbook.write(out);
            }
            return DagUtil.createStringDag(file.getAbsolutePath());
        } catch (IOException | RuntimeException e) {
            WmiErrorLog.log(e);
            return null;
        }
    }

    private static List<String> stringArguments(Dag call, int first) {
        List<String> result = new ArrayList<String>();
        Dag[] arguments = DagUtil.getFunctionArguments(call);
        if (arguments == null) {
            arguments = call != null ? call.getChildrenAsArray() : new Dag[0];
        }
        for (int i = first; i < arguments.length; i++) {
            Dag arg = arguments[i];
            result.add(arg != null && (DagUtil.isString(arg) || DagUtil.isName(arg)) ? arg.getData() : null);
        }
        return result;
    }

    private static Workbook readWorkbook(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new HSSFWorkbook(in);
        }
    }

    private static Sheet sheetFor(Workbook workbook, String name, boolean create) {
        Sheet sheet = name != null ? workbook.getSheet(name) : (workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null);
        if (sheet == null && create) {
            sheet = name != null ? workbook.createSheet(name) : workbook.createSheet();
        }
        return sheet;
    }

    private static Dag cellDag(Cell cell) {
        if (cell == null) {
            return DagUtil.createIntDag(0);
        }
        CellType type = cell.getCellTypeEnum() == CellType.FORMULA ? cell.getCachedFormulaResultTypeEnum() : cell.getCellTypeEnum();
        switch (type) {
            case NUMERIC:
                double value = cell.getNumericCellValue();
                return value == Math.rint(value) && Math.abs(value) < Long.MAX_VALUE
                        ? DagUtil.createIntDag((long) value) : DagUtil.createDoubleDag(value);
            case BOOLEAN:
                return DagUtil.createNameDag(cell.getBooleanCellValue() ? "true" : "false");
            case STRING:
                return DagUtil.createStringDag(cell.getStringCellValue());
            default:
                return DagUtil.createIntDag(0);
        }
    }

    private static void setCell(Cell cell, Dag value) {
        if (value == null) {
            return;
        }
        if (DagUtil.isNumeric(value)) {
            cell.setCellValue(DagUtil.parseDouble(value));
        } else {
            cell.setCellValue(value.getData() != null ? value.getData() : value.toString());
        }
    }
}
