// Stand-in for the worksheet's style sheet reader: reads only the named styles of a worksheet
// file into a document.
package com.tallezo.worksheet.controller.format;

import com.tallezo.worksheet.io.standard.WmiWorksheetParser;

public class WmiStyleSetParser extends WmiWorksheetParser {
    public WmiStyleSetParser() {
    }

    protected boolean readsContent() {
        return false;
    }
}
