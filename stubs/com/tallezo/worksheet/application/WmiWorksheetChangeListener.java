// Stand-in for the worksheet's change listener, told of WmiWorksheetChangeEvents.
package com.tallezo.worksheet.application;

public interface WmiWorksheetChangeListener {

    void worksheetPropertyChange(WmiWorksheetChangeEvent event);
}
