// Stand-in for the worksheet's URL browser: the framework's browser launcher as the worksheet
// uses it.
package com.tallezo.worksheet.util;

import com.tallezo.mathdoc.util.WmiUrlBrowser;

public class WmiWorksheetUrlBrowser extends WmiUrlBrowser {

    public WmiWorksheetUrlBrowser() {
        super();
    }
}
