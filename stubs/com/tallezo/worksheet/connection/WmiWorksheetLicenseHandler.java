// Stand-in for the worksheet's licence handler: the framework's licence handler as the worksheet
// uses it; like it, it refuses every licence request (no licence server exists here).
package com.tallezo.worksheet.connection;

import com.tallezo.mathdoc.activation.WmiLicenseHandler;

public class WmiWorksheetLicenseHandler extends WmiLicenseHandler {

    public WmiWorksheetLicenseHandler() {
        super();
    }
}
