// Stand-in for the worksheet's start-up dialog. The worksheet program is not part of this build,
// so the dialog is never shown; a request to block it is only recorded.
package com.tallezo.worksheet.components;

public class WmiStartupDialog {

    private static boolean _blocked = false;

    private WmiStartupDialog() {
    }

    /** Keeps the start-up dialog from being shown when the worksheet starts. */
    public static synchronized void manualBlockShowOnStartup() {
        _blocked = true;
    }
}
