// Stand-in for the worksheet's start-up strategy: starts the worksheet (window management). The
// worksheet program's own start-up (its windows, its engine) is not part of this build.
package com.tallezo.worksheet.application;

public class WmiWorksheetStartupStrategy {

    private static final WmiWorksheetStartupStrategy _instance = new WmiWorksheetStartupStrategy();

    protected WmiWorksheetStartupStrategy() {
    }

    public static WmiWorksheetStartupStrategy getInstance() {
        return _instance;
    }

    /** Initialises the worksheet if it is not yet; the arguments (files to open) are not used. */
    public void doStartup(String[] args) {
        WmiWorksheet worksheet = WmiWorksheet.getInstance();
        if (worksheet.getWorksheetManager() == null) {
            worksheet.initialize(new WmiWorksheetGeometryManager());
        }
    }
}
