// Stand-in for the worksheet's view of a database worksheet (such as a help page), shown in a
// WmiDatabaseWorksheetFrameWindow.
package com.tallezo.worksheet.databaseworksheet;

public interface WmiDatabaseWorksheetView {
}
