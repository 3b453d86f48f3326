// Stand-in for the worksheet's properties manager: holds the one set of worksheet settings,
// read from a file of its own in the user's home directory (a forced save writes them back).
package com.tallezo.worksheet.model;

import com.tallezo.worksheet.application.WmiWorksheetProperties;

import java.io.File;

public class WmiWorksheetPropertiesManager {
    private static WmiWorksheetPropertiesManager instance;

    private final File file = new File(System.getProperty("user.home"), ".worksheet.properties");
    private WmiWorksheetProperties properties;

    public static synchronized WmiWorksheetPropertiesManager getInstance() {
        if (instance == null) {
            instance = new WmiWorksheetPropertiesManager();
        }
        return instance;
    }

    public synchronized WmiWorksheetProperties getProperties() {
        if (properties == null) {
            properties = new WmiWorksheetProperties();
            properties.load(file);
        }
        return properties;
    }
}
