/*
 * Keeps the application's settings in one static in-memory table of groups, each mapping names to
 * string values, and persists it to a per-user INI-style file. Class initialisation works out the
 * per-platform settings path and the versioned library and documentation folders. It then fills
 * the table from a bundled defaults resource, the user's file and a bundled overrides resource.
 * Callers read and write through the typed getters and setters, and save writes the whole table
 * back to the same file. A nested adapter exposes the same table to worksheet-style components.
 */
package com.tallezo.visualmodeling.application;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.util.PlatformInfo;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.worksheet.application.WmiWorksheetProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

public class VmProperties {
    //Groups
    public static final String LIBRARY_GROUP = "library";
    public static final String MODELICA_IMPORT_LIBRARY_GROUP = "Modelica import library";
    public static final String MODELICA_IMPORT_DATA = "Modelica import data";
    public static final String MODELICA_IMPORT_LAST_FOLDER = "lastImportFolder";
    public static final String MODELICA_IMPORT_LAST_SAVE_FOLDER = "lastImportSaveFolder";
    public static final String SIMULINK_IMPORT_DATA = "Simulink import data";
    public static final String SIMULINK_IMPORT_LAST_FOLDER = "lastImportSimulinkFolder";

    public static final String USER_LIBRARY_GROUP = "user library";
    public static final String ALIAS_GROUP = "alias";
    public static final String PALETTE_GROUP = "palette";
    public static final String FAVORITES_GROUP = "favorites";
    public static final String DIAGRAM_GROUP = "diagram";
    public static final String SYSTEM_GROUP = "system";
    public static final String FILE_GROUP = "file";
    public static final String PROJECT_MANAGER_GROUP = "projectmanager";
    public static final String MAIN_WINDOW_GROUP = "mainwindow";
    public static final String DIALOG_GROUP = "Dialog";

    public static final String GEOMETRY = "geometry";
    public static final String FRAME_WIDTH = "width";
    public static final String FRAME_HEIGHT = "height";
    public static final String FRAME_MAXIMIZED = "maximized";
    public static final String FRAME_HORIZONTAL_POSITION = "x";
    public static final String FRAME_VERTICAL_POSITION = "y";
    public static final String CONFIRMATION_DIALOGS = "Confirmation Dialogs";
    public static final String FRAME_VIEW = "frame2D3Dview";
    public static final String FRAME_VIEW_BAR_LOCATION = "frame2D3Dviewbar";
    public static final String FRAME_CONSOLE_HEIGHT = "frameconsoleheight";

    /**
     * Full path of the per-user settings file, fixed once by the static initialiser; loadOptions
     * reads it and save writes it.
     */
    private final static String PROPERTIES_FILE;

    public final static String MODELICA_IMPORT_IS_LIBRARY = "Modelica_Import_Is_Library_Dialog";
    public final static String MODELICA_IMPORT_TYPE = "Last_Modelca_Import_Type";
    public final static String MODELICA_LIBRARY_FOLDER;
    public final static String MODELICA_DOCUMENTATION_FOLDER;
    /**
     * Library folder plus the space-free version name, for example ending in "lib" then
     * "Modelica3.1" with the default version.
     */
    private static final String MODELICA_PATH_WITH_VERSION;
    private static final String MODELICA_DOC_PATH_WITH_VERSION;

    private static final String DEFAULT_PROPERTIES = "com/tallezo/visualmodeling/application/resources/defaults.ini";
    private static final String OVERRIDE_PROPERTIES = "com/tallezo/visualmodeling/application/resources/overrides.ini";
    /**
     * Taken from the Modelica.version system property, falling back to "Modelica 3.1"; its spaces
     * are stripped before it is used as a folder name.
     */
    private static final String CURRENT_MODELICA_VERSION = System.getProperty("Modelica.version", "Modelica 3.1");

    /**
     * Maps a group name to that group's name-to-value map; load and save hold this map's lock for
     * their whole pass.
     */
    private static HashMap<String, HashMap<String, String>> _properties = new HashMap<String, HashMap<String, String>>();
    /**
     * Set only by loadOptions, to true when the user's settings file could not be opened or read.
     */
    private static boolean _isFirstLaunch = false;

    /**
     * Created lazily by getWorksheetPropertiesDelegate and then reused.
     */
    private static VmWorksheetStyleProperties worksheetPropertiesInstance = null;

    static {
        // pick a location for the properties, based on the platform;
        // on Windows, use <Application Data>/MapleSim/5/MapleSim.ini,
        // on Mac, use Library/Preferences/MapleSim/5/MapleSim Preferences,
        // otherwise use the user's home directory + .MapleSim/5/maplesimrc
        StringBuffer loc = new StringBuffer();
        // userPath ends up as the per-user settings directory without the file name, and is reused
        // below as the base of the lib and html folders.
        StringBuffer userPath = new StringBuffer(PlatformInfo.getUserPath());
        if (RuntimePlatform.isWindows()) {
            userPath.append("Application Data\\MapleSim\\");
            userPath.append("5");
            loc.append(userPath.toString());
            loc.append("\\MapleSim.ini");

        } else if (RuntimePlatform.isMac()) {
            userPath.append("Library/Preferences/MapleSim/");
            userPath.append("5");
            loc.append(userPath.toString());
            loc.append("/MapleSim Preferences");
        } else {
            userPath.append(".MapleSim/");
            userPath.append("5");
            loc.append(userPath.toString());
            loc.append("/maplesimrc");
        }
        String modelicaVersionDirectory = getModelicaVersionDirectory();
        MODELICA_LIBRARY_FOLDER = VmSyntaxTools.normalizePathname(userPath.toString()  + File.separator + "lib");
        MODELICA_DOCUMENTATION_FOLDER = VmSyntaxTools.normalizePathname(userPath.toString() + File.separator + "html");
        PROPERTIES_FILE = VmSyntaxTools.normalizePathname(loc.toString());
        MODELICA_PATH_WITH_VERSION = VmSyntaxTools.normalizePathname(MODELICA_LIBRARY_FOLDER + File.separator + modelicaVersionDirectory);
        MODELICA_DOC_PATH_WITH_VERSION = VmSyntaxTools.normalizePathname(MODELICA_DOCUMENTATION_FOLDER + File.separator + modelicaVersionDirectory);
        // The three loads run in this order so that values from the user's file replace defaults
        // and overrides replace both, since each setProperty call replaces any existing entry for
        // the same group and name.
        loadDefaults();
        loadOptions();
        loadOverrides();
    }

    public static String getModelicaLibraryLocation() {
        return MODELICA_PATH_WITH_VERSION;
    }

    public static String getModelicaDocumentationLocation() {
        return MODELICA_DOC_PATH_WITH_VERSION;
    }

    /**
     * Check whether this is the first time the application has been run.
     */
    public static boolean isFirstLaunch() {
        // True only when loadOptions failed during class initialisation; nothing changes it
        // afterwards.
        return _isFirstLaunch;
    }

    private static String getModelicaVersionDirectory() {
        // Removes every space, so "Modelica 3.1" becomes "Modelica3.1".
        return CURRENT_MODELICA_VERSION.replaceAll(" ", "");
    }

    private static boolean loadDefaults() {
        return loadFromResourceStream(DEFAULT_PROPERTIES);
    }

    private static boolean loadOverrides() {
        return loadFromResourceStream(OVERRIDE_PROPERTIES);
    }

    /**
     * Returns false when the resource cannot be found or an exception escapes, and logs such
     * exceptions.
     */
    private static boolean loadFromResourceStream(String name) {
        boolean result = true;

        try {
            InputStream in = ResourceLoader.getResourceAsStream(name);
            if (in != null) {
                load(in);
            } else {
                result = false;
            }
        } catch (Exception e) {
            WmiErrorLog.log(e);
            result = false;
        }

        return result;
    }

    private static boolean loadOptions() {
        boolean result = true;

        try {
            // Any failure, including a missing file on a first run, is swallowed and reported only
            // through the false result.
            InputStream in = new FileInputStream(new File(PROPERTIES_FILE));
            result = load(in);
        } catch (Throwable e) {
        	result = false;
        }
        // A missing or unreadable user file is what marks a launch as the first one.
        _isFirstLaunch = !result;
        return result;
    }

    /**
     * Reads the text as UTF-8. A trimmed line starting with "[" names the current group up to the
     * first "]". A line with "=" after its first character becomes a name/value pair in that
     * group, and every other line is skipped. Name and value are not trimmed, so "width = 800"
     * stores name "width " with value " 800". Pairs before any header go into the group "".
     * Returns false if reading throws, and pairs read before the failure stay in the table.
     */
    private static boolean load(InputStream in) {
        BufferedReader reader = null;
    	InputStreamReader isr = null;
    	try {
    		isr = new InputStreamReader(in, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
    	reader = new BufferedReader(isr);
        boolean result = true;

        try {
            String currentGroup = "";
            String name = "";
            String value = "";
            String line = null;
            synchronized(_properties) {
                while ( (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("[")) {
                        int end = line.indexOf("]");
                        // "[]" has end 1, so it switches back to the "" group; a "[" line with no
                        // "]" leaves the current group unchanged.
                        if (end > 0) {
                            currentGroup = line.substring(1, end);
                        }
                    } else if (line.indexOf("=") > 0) {
                        int index = line.indexOf("=");
                        name = line.substring(0, index);
                        // The split is at the first "=", so the value may itself contain "=":
                        // "a=b=c" gives name "a" and value "b=c".
                        value = line.substring(index + 1);
                        // A name repeated in the same group keeps its last value.
                        setProperty(currentGroup, name, value);
                    }
                }
            }
            reader.close();
        } catch (Throwable e) {
            result = false;
        }

        return result;
    }

    /**
     * A null value removes the name. The group map is created even then, so the group stays in the
     * table and save writes its header with no entries.
     */
    public static void setProperty(String group, String name, String value) {

        HashMap<String, String> hashMap = _properties.get(group);
        if (hashMap == null) {
            hashMap = new HashMap<String, String>();
            _properties.put(group, hashMap);
        }
        if (value != null) {
            hashMap.put(name, value);
        } else {
            hashMap.remove(name);
        }
    }

    /**
     * Returns null when either the group or the name is absent.
     */
    public static String getProperty(String group, String name) {
        String value = null;
        HashMap<String, String> hashMap = _properties.get(group);

        if (hashMap != null) {
            value = hashMap.get(name);
        }

        return value;
    }

    /**
     * A missing value stores the default back into the table, so the next save persists it. An
     * unparseable value such as "12px" is logged, the default is returned, and the stored text is
     * left unchanged.
     */
    public static int getIntProperty(String group, String name, int defaultValue) {
        int value = defaultValue;
        String strValue = VmProperties.getProperty(group, name);

        if (strValue != null) {
            try {
                value = Integer.parseInt(strValue);
            } catch (NumberFormatException e) {
                WmiErrorLog.log(e);
            }
        } else {
            setIntProperty(group, name, defaultValue);
        }

        return value;
    }

    public static void setIntProperty(String group, String name, int value) {
        VmProperties.setProperty(group, name, Integer.toString(value));
    }

    public static void setDoubleProperty(String group, String name, double value) {
        VmProperties.setProperty(group, name, Double.toString(value));
    }

    /**
     * Works like getIntProperty but parses with Double.parseDouble, so a stored "1e3" yields
     * 1000.0.
     */
    public static double getDoubleProperty(String group, String name, double defaultValue) {
        double value = defaultValue;
        String strValue = VmProperties.getProperty(group, name);

        if (strValue != null) {
            try {
                value = Double.parseDouble(strValue);
            } catch (NumberFormatException e) {
                WmiErrorLog.log(e);
            }
        } else {
            setDoubleProperty(group, name, defaultValue);
        }

        return value;
    }

    /**
     * Only a case-insensitive "true" yields true. Any other stored text, such as "yes" or "1",
     * yields false rather than the default, and a missing value stores the default.
     */
    public static boolean getBooleanProperty(String group, String name, boolean defaultValue) {
        boolean value = defaultValue;
        String strValue = VmProperties.getProperty(group, name);

        if (strValue != null) {
            value = strValue.compareToIgnoreCase("true") == 0;
        } else {
            setBooleanProperty(group, name, defaultValue);
        }

        return value;
    }

    public static void setBooleanProperty(String group, String name, boolean value) {
        VmProperties.setProperty(group, name, Boolean.toString(value));
    }

    /**
     * Returns the removed value, or null if absent; the group's map stays in the table even when
     * it becomes empty.
     */
    public static String deleteProperty(String group, String name) {
        String value = null;
        HashMap<String, String> hashMap = _properties.get(group);

        if (hashMap != null) {
            value = hashMap.remove(name);
        }

        return value;
    }

    /**
     * Overwrites the file with each group as a "[group]" header followed by name=value lines, the
     * same format load reads. Group and name order follow HashMap iteration. An IOException is
     * logged, not thrown.
     */
    public static void save() {

        try {

        	// Make sure the file's parent directory exists.
        	File propFile = new File(PROPERTIES_FILE);
        	// Parent directories are created only when the file itself does not exist yet.
        	if (!propFile.exists()) {
        		File propFileDir = propFile.getParentFile();
        		if (!propFileDir.exists()) {
        			propFileDir.mkdirs();
        		}
        	}
            OutputStreamWriter osw = new OutputStreamWriter( new FileOutputStream(propFile), "UTF-8");
            PrintWriter writer = new PrintWriter(osw);
            synchronized(_properties) {
                for (String group : _properties.keySet()) {
                    HashMap<String, String> hashMap = _properties.get(group);
                    writer.println("[" + group + "]");
                    for (String name : hashMap.keySet()) {
                        String value = hashMap.get(name);
                        if (value != null) {
                            writer.println(name + "=" + value);
                        }
                    }
                }
            }
            writer.flush();
            writer.close();
        } catch (IOException e) {
            WmiErrorLog.log(e);
        }
    }

    /**
     * Returns null, not an empty iterator, for an unknown group. The iterator walks the group's
     * key set view, so it reflects the current table.
     */
    public static Iterator<String> getOptions(String category) {
        Iterator<String> itr = null;
        HashMap<String, String> hashMap = _properties.get(category);

        if (hashMap != null) {
            itr = hashMap.keySet().iterator();
        }

        return itr;
    }

    /**
     * This method returns the properties object used by Worksheet style
     * components, created on first use.
     * 
     * @return The shared instance of VmWorksheetStyleProperties
     */
    public static VmWorksheetStyleProperties getWorksheetPropertiesDelegate() {
        // The first call creates the adapter and later calls return that same instance.
        if (worksheetPropertiesInstance == null) {
            worksheetPropertiesInstance = new VmWorksheetStyleProperties();
        }
        return worksheetPropertiesInstance;
    }

    public static class VmWorksheetStyleProperties extends WmiWorksheetProperties {

        /**
         * Only code inside VmProperties can construct this, and it does so only in
         * getWorksheetPropertiesDelegate.
         */
        private VmWorksheetStyleProperties() {}

        /**
         * This method is the key interface method that maps the Worksheet
         * properties model back onto the application's internal properties
         * cache.
         * 
         * @return The String value of the property requested
         */
        @Override
        public String getProperty(String group, String name, boolean forceSave) {
            // forceSave is ignored; nothing is written to disk here.
            return VmProperties.getProperty(group, name);
        }

        /**
         * Wrapper for the main method in the class.
         * 
         * @return The boolean value of the property requested
         */
        public boolean getPropertyAsBoolean(String group, String name, boolean forceSave, boolean defaultValue) {
            // Unlike getProperty, a missing name stores defaultValue in the shared table as a side
            // effect.
            return VmProperties.getBooleanProperty(group, name, defaultValue);
        }

        /**
         * Wrapper for the main method in the class.
         * 
         * @return The double value of the property requested
         */
        public double getPropertyAsDouble(String group, String name, boolean forceSave, double defaultValue) {
            return VmProperties.getDoubleProperty(group, name, defaultValue);
        }

        /**
         * Wrapper for the main method in the class.
         * 
         * @return The int value of the property requested
         */
        public int getPropertyAsInt(String group, String name, boolean forceSave, int defaultValue) {
            return VmProperties.getIntProperty(group, name, defaultValue);
        }

        /**
         * This method is the main way for the Worksheet style UI components to
         * change properties in the application's properties cache.
         * 
         * @return Always returns true, but needs to conform to the interface
         */
        @Override
        public boolean setProperty(String group, String name, String value, boolean optForceSave) {
            // A null value deletes the name, as in VmProperties.setProperty; optForceSave has no
            // effect.
            VmProperties.setProperty(group, name, value);
            return true;
        }
    }

    
}
