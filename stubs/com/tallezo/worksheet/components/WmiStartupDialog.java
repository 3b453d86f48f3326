// Stand-in for the worksheet's start-up dialog. The worksheet program is not part of this build,
// so the dialog is never shown and a request to block it has nothing to do.
package com.tallezo.worksheet.components;

public class WmiStartupDialog {

    private WmiStartupDialog() {
    }

    /** Keeps the start-up dialog from being shown when the worksheet starts. */
    public static void manualBlockShowOnStartup() {
    }
}
