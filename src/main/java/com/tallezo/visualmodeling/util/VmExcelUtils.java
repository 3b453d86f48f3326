/*
 * Writes a new Excel workbook with one sheet whose first row holds the given strings, one text
 * cell per column in list order. File and I/O failures are logged, not thrown.
 */
package com.tallezo.visualmodeling.util;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.worksheet.io.WmiExcelUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class VmExcelUtils extends WmiExcelUtils {
    /**
     * Write the strings in columnNames as the titles of the columns.
     * @param outputFile
     * @param columnNames
     */
    public static void exportColumnTitles(String outputFile, List<String> columnNames) {
        try {
            HSSFWorkbook wb = new HSSFWorkbook();
            HSSFSheet sheet = wb.createSheet();

            if ( sheet != null ) {
                HSSFRow row = sheet.createRow( 0 );
                for (int i = 0; i < columnNames.size(); i++ ) {
                    // Cell indexes are passed as short, so an index above 32767 would wrap to a
                    // negative value.
                    short shortIdx = (short) i;
                    HSSFCell cell = row.getCell(shortIdx);
                    // A freshly created row has no cells, so each column normally takes the
                    // createCell branch.
                    if ( cell == null )
                        cell = row.createCell(shortIdx);
                    cell.setCellValue(columnNames.get(i));
                    cell.setCellType( HSSFCell.CELL_TYPE_STRING );
                }
            }

            // The workbook is written even when createSheet returned null, giving a file without
            // the title row.
            FileOutputStream fileOut = new FileOutputStream( outputFile );
            wb.write( fileOut );
            fileOut.close();
        }
        catch ( FileNotFoundException e )
        {
            WmiErrorLog.log( e );
        }
        catch ( IOException e )
        {
            WmiErrorLog.log( e );
        }
    }
}
