// Stand-in for the worksheet's file loader state: whether a worksheet file is being loaded.
package com.tallezo.worksheet.controller.file;

public class WmiWorksheetFileLoader {
    private static volatile boolean loading;

    public static boolean isLoading() {
        return loading;
    }

    public static void setLoading(boolean isLoading) {
        loading = isLoading;
    }
}
