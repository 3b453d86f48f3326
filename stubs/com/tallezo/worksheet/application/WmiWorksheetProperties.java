// Stand-in for the worksheet's settings: values by group and name, read from and saved to a
// properties file (see WmiWorksheetPropertiesManager).
package com.tallezo.worksheet.application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class WmiWorksheetProperties {

    private final Properties _properties = new Properties();
    private File _file = null;

    public WmiWorksheetProperties() {
    }

    /** Reads the settings from a file (a missing file leaves them empty); later saves go to it. */
    public synchronized void load(File file) {
        _file = file;
        if (file == null || !file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            _properties.load(in);
        } catch (IOException e) {
            System.err.println("Could not read " + file + ": " + e);
        }
    }

    /** Writes the settings to a file. */
    public synchronized boolean save(File file) {
        if (file == null) {
            return false;
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            _properties.store(out, "Worksheet settings");
            return true;
        } catch (IOException e) {
            System.err.println("Could not write " + file + ": " + e);
            return false;
        }
    }

    /** The value of a setting, or null when it is not set. */
    public synchronized String getProperty(String group, String name, boolean forceSave) {
        return _properties.getProperty(group + "." + name);
    }

    /** Sets a setting (null removes it); with forceSave the settings are written to their file at once. */
    public synchronized boolean setProperty(String group, String name, String value, boolean forceSave) {
        if (value == null) {
            _properties.remove(group + "." + name);
        } else {
            _properties.setProperty(group + "." + name, value);
        }
        return !forceSave || save(_file);
    }
}
