package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.dockingtools.WmiDockException;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.swing.filechooser.FileSystemView;

/**
 * Loads all the libraries contained in the system library directory.
 * 
 */
public class LibraryLoader implements Runnable {

    /**
     * The name is used as spelled by external callers, so renaming it changes the public API.
     */
    public static final String DEAULT_RESOURCE_DIRECTORY =
        "com.tallezo.visualmodeling.components.resources";

    // The sort order for the system libraries collection.
    private static LibraryComparator LIB_SORT = new LibraryComparator();

    // The sorted system libraries.
    private static Collection<VmModelicaLibrary> _sysLibs = new TreeSet<VmModelicaLibrary>(LIB_SORT);

    /**
     * Example libraries share the system libraries' ordering, so MapleSimExamples keys are listed
     * first.
     */
    private static Collection<VmModelicaLibrary> _exampleLibs = new TreeSet<VmModelicaLibrary>(LIB_SORT);

    // A marker to determine when the library load is complete.
    private static boolean libraryLoadComplete = false;
    /**
     * These flags are plain statics with no synchronization. Two calls made at nearly the same
     * time can both see them as false and start two scans.
     */
    private static boolean libraryLoadInProgress = false;

    /**
     * Determines what libraries are available, on a separate thread if asynchronous. The libraries
     * will be identified in two collections, one for the core libraries installed by Maple and one
     * for the example libraries.
     */
    public static void loadLibrary(boolean asynchronous) {

        // Start the thread if it has not already been run.
        if (!libraryLoadComplete && !libraryLoadInProgress) {
            Thread runner = new Thread(new LibraryLoader());
            if (asynchronous) {
                runner.start();
            }
            else {
                // Calling run directly does the scan on the caller's thread; the Thread object is
                // created only so it can be started when asynchronous.
                runner.run();
            }
        }
    }

    /**
     * Load all palettes that are provided by default with the VM product installation.
     * 
     * @param dp
     *            Docking frame to load the palettes in to.
     */
    public static void loadPalettes(VmDockPanel dp) {

        // The base Modelica palettes are docked first, even though run keeps the Modelica library
        // out of _sysLibs.
        loadSystemPalette(dp, "Modelica");

        // Go through the system libraries, and dock each one.
        for (VmModelicaLibrary library : _sysLibs) {
            String key = library.getKey();
            if (key != null) {
                loadSystemPalette(dp, key);
            }
        }

        final String modelicaImportLib = "Modelica import library";
        // Dock the imported modelica libraries.
        Iterator<String> iter = VmProperties.getOptions(modelicaImportLib);
        List<String> modelicaLibs = new ArrayList<String>();
        if (iter != null) {
            while (iter.hasNext()) {
                modelicaLibs.add(iter.next());
            }
        }

        for (String libPath : modelicaLibs) {
            loadModelicaImportPalette(dp, libPath, libPath);
        }

        // Dock the developer/example palettes.
        pruneExamples();

        // Go through the example libraries, and dock each one.
        for (VmModelicaLibrary library : _exampleLibs) {
            String key = library.getKey();
            if (key != null) {
                loadExamplePalette(dp, key);
            }
        }

        // Finally, load any user libraries.
        String resource = "user library";
        iter = VmProperties.getOptions(resource);
        List<String> names = new ArrayList<String>();
        if (iter != null) {
            while (iter.hasNext()) {
                names.add(iter.next());
            }
        }

        // User libraries are docked in order of their path strings, whatever order the properties
        // return them in.
        String[] sortedNames = names.toArray(new String[names.size()]);
        Arrays.sort(sortedNames);
        for (String userLibPath : sortedNames) {
            loadUserPalette(dp, userLibPath, userLibPath);
        }
    }

    /**
     * @return returns the current modelica version directory.
     */
    public static String getModelicaVersionDir() {
        // For example, a version string "Modelica 3.1" becomes "modelica3_1": it is lowercased,
        // spaces are removed and each dot becomes an underscore.
        String dir = VmModelicaLibrary.CURRENT_MODELICA_VERSION.toLowerCase().replaceAll(" ", "");
        int idx = dir.indexOf(".");
        while (idx >= 0) {
            dir = dir.substring(0, idx) + "_" + dir.substring(idx + 1);
            idx = dir.indexOf(".");
        }

        return dir;
    }

    /**
     * Create a new palette for the specified library and dock it in the frame. To find out the name
     * of the palette, read the Main.menu palette method.
     * 
     * @param dp
     *            Parent panel that the palette should be docked into.
     * @param library
     *            Descriptor for the palette that should be constructed.
     */
    private static void loadSystemPalette(VmDockPanel dp, String library) {
        // create/load the library
        VmModelicaLibrary lib = VmModelicaLibrary.getLibrary(library);

        if (lib != null) {
            String mainMenu = lib.getPaletteEntry("Main.menu");
            if (mainMenu == null)
                return;
            StringTokenizer strtokn = new StringTokenizer(mainMenu);
            while (strtokn.hasMoreTokens()) {
                String key = strtokn.nextToken();
                // A leading "#" marks an entry. "#*" marks an unsupported component, which is
                // skipped unless VmPalette.ENABLE_UNSUPPORTED_COMPONENTS is set; otherwise the
                // markers are stripped.
                if (key.startsWith("#")) {
                    key = key.substring(1);
                    if (key.length() > 0 && key.startsWith("*")) {
                        // this is an unsupported component and we're not enabled.
                        if (!VmPalette.ENABLE_UNSUPPORTED_COMPONENTS) {
                            continue;
                        }

                        // this is an unsupported component.
                        key = key.substring(1);
                    }
                }
                String displayName = lib.getPaletteEntry(key + ".name");
                if (displayName == null) {
                    // Without a ".name" entry, the display name is the part of the key after its
                    // last dot, or the whole key if it has no dot.
                    displayName = key.substring(key.lastIndexOf('.') + 1);
                }
                loadPalette(null, dp, key, displayName, library);
            }
        }
    }

    private static void loadPalette(WmiResourcePackage wrp, VmDockPanel dp, String paletteKey,
        String displayName, String library) {
        VmModelicaLibrary lib = VmModelicaLibrary.getLibrary(library);
        if (lib == null) {
            return;
        }

        VmPalette palette = new VmPalette(paletteKey, displayName, lib, dp, wrp);
        try {
            palette.dock(dp, 3);
        }
        catch (WmiDockException e) {
            WmiErrorLog.log(e);
        }
    }

    public static void unloadUserPalettes(VmDockPanel dp) {
        // First, undock all user palettes
        Iterator<VmPalette> palettes = dp.getPaletteIterator();
        List<VmPalette> user = new ArrayList<VmPalette>();
        while (palettes.hasNext()) {
            VmPalette palette = palettes.next();
            if (palette instanceof VmUserPalette) {
                user.add(palette);
            }
        }

        for (VmPalette p : user) {
            dp.undock(p);
        }
    }

    /**
     * Create a new palette for the specified library and dock it in the frame. This palette
     * corresponds to a user specific library.
     * 
     * @param dp
     *            Parent panel to dock the palette in to.
     * @param library
     *            File path to the library that should be used.
     */
    public static void loadUserPalette(VmDockPanel dp, String library, String name) {
        loadUserPalette(dp, library, name, false);
    }

    public static void loadUserPalette(VmDockPanel dp, String library, String name, boolean reload) {
        // create/load the library
        VmModelicaLibrary lib = VmModelicaLibrary.getLibrary(library);

        // With reload set, a new library and palette are always created, even when one is already
        // loaded; otherwise the existing palette is only refreshed.
        if (lib == null || reload) {
            lib = VmModelicaLibrary.createLibrary("user library", library);

            // Exit if the library was not able to be created or loaded
            if (lib == null || !lib.isLoaded()) {
                if (lib != null) {
                    lib.closeLibrary();
                }

                // remove the bad entry
                VmProperties.setProperty("user library", library, null);
                return;
            }

            VmUserPalette palette = new VmUserPalette(library, name, lib, dp);
            lib.setUserPalette(palette);
            try {
                palette.dock(dp, 3);
            }
            catch (WmiDockException e) {
                WmiErrorLog.log(e);
            }
        }
        else {
            VmUserPalette palette = lib.getUserPalette();
            if (palette != null) {
                palette.reload();
            }
        }
    }

    /**
     * Create a new palette for the specified library and dock it in the frame. This palette
     * corresponds to an imported Modelica library.
     * 
     * @param dp
     *            Parent panel to dock the palette in to.
     * @param library
     *            File path to the library that should be used.
     */
    public static void loadModelicaImportPalette(VmDockPanel dp, String library, String name) {
        // create/load the library
        VmModelicaLibrary lib = VmModelicaLibrary.getLibrary(library);

        // An imported library that is already loaded is left as it is, and no second palette is
        // docked for it.
        if (lib == null) {
            lib = VmModelicaLibrary.createLibrary("Modelica import library", library);

            // Exit if the library was not able to be created or loaded
            if (lib == null || !lib.isLoaded()) {
                if (lib != null) {
                    lib.closeLibrary();
                }

                // remove the bad entry
                VmProperties.setProperty("Modelica import library", library, null);
                return;
            }

            VmModelicaImportPalette palette = new VmModelicaImportPalette(library, name, lib, dp);

            try {
                palette.dock(dp, 3);
            }
            catch (WmiDockException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    private static void pruneExamples() {
        String language = RuntimeLocale.getDisplayLocale().getLanguage();
        List<VmModelicaLibrary> rem = new ArrayList<VmModelicaLibrary>();
        // Remove any base library versions that have a localized versions
        for (VmModelicaLibrary library : _exampleLibs) {
            String libStr = library.getKey();
            // A base library is dropped when a variant named key + "_" + language exists. For
            // example, with language "fr", "Foo" is dropped if "Foo_fr" exists.
            VmModelicaLibrary localizedLib = VmModelicaLibrary.getLibrary(libStr + "_" + language);
            if (localizedLib != null) {
                rem.add(library);
            }
        }
        // Remove any localized versions that are not in the right language
        for (VmModelicaLibrary library : _exampleLibs) {
            String libStr = library.getKey();
            // Any key with an underscore after its first character counts as localized, and the
            // text after the first underscore is taken as its language. A base key that itself
            // contains an underscore is therefore treated as localized too.
            int idx = libStr.indexOf("_");
            if (idx > 0) {
                String libLang = libStr.substring(idx + 1);
                if (!libLang.equalsIgnoreCase(language)) {
                    rem.add(library);
                }
            }
        }
        // Removal is deferred until after both loops, because removing inside a for-each loop over
        // the TreeSet would throw ConcurrentModificationException.
        _exampleLibs.removeAll(rem);
    }

    /**
     * Create a new palette for the specified library and dock it in the frame. This palette
     * corresponds to a developer library or a example library.
     * 
     * @param dp
     *            Parent panel to dock the palette in to.
     * @param library
     *            Descriptor for the palette that should be constructed.
     */
    private static void loadExamplePalette(VmDockPanel dp, String library) {

        String language = RuntimeLocale.getDisplayLocale().getLanguage();

        VmModelicaLibrary lib = null;
        String localeLibrary = library + "_" + language;
        String titleStr = "";

        String createLib = library;
        // The localized library is tried first, and the plain name is used only if it is not
        // found. createLib keeps whichever name succeeded so the palette is keyed by it.
        if (language != null) {
            createLib = localeLibrary;
            lib = VmModelicaLibrary.createLibrary(createLib);
        }

        // Second case: If no library has been found (this locale is not supported) load
        // the default locale
        if (lib == null) {
            createLib = library;
            lib = VmModelicaLibrary.createLibrary(createLib);
        }

        if (lib != null) {
            for (Iterator<String> manifestItr = lib.getPaletteManifest(); manifestItr.hasNext();) {
                String manifest = manifestItr.next();
                int idx = manifest.indexOf("=");
                // Manifest lines without "=", or with an empty key, are skipped. Only the first
                // "__title" entry is used, and the title stays empty if none is found.
                if (idx <= 0) {
                    continue;
                }

                String key = manifest.substring(0, idx).trim();
                String value = manifest.substring(idx + 1).trim();

                if (key.equals("__title")) {
                    titleStr = value;
                    break;
                }
            }

            // Unlink this library once its title has been retrieved.
            lib.unlink();

            VmExamplesPalette palette = new VmExamplesPalette(createLib, titleStr, lib, dp);
            try {
                palette.dock(dp, 3);
            }
            catch (WmiDockException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    /**
     * Identifies the libraries that ship with the Maple installation by opening the library
     * directory and parsing the available files.
     */
    public void run() {

        // libraryLoadComplete is set only at the very end; an exception during the scan leaves
        // libraryLoadInProgress true, which blocks any later loadLibrary call.
        libraryLoadInProgress = true;

        String libDirectory = VmModelicaLibrary.SYSTEM_LIBRARY_INSTALL_DIR;

        // List the directory contents.
        File dirFile = new File(libDirectory);
        if (dirFile.exists() && dirFile.isDirectory()) {
            File[] libFiles =
                (FileSystemView.getFileSystemView().getFiles(dirFile, true));

            if (libFiles != null) {
                for (File libFile : libFiles) {

                    String filename = libFile.getName();
                    // Libraries should have an msimlib extension.
                    int idx = filename.lastIndexOf(".");
                    // An index above 0 skips names that start with a dot, so a file named
                    // ".msimlib" is not treated as a library.
                    if (idx > 0) {
                        String ext = filename.substring(idx + 1);
                        if (ext.equalsIgnoreCase("msimlib")) {
                            VmModelicaLibrary lib =
                                VmModelicaLibrary.createLibrary(null, filename);
                            // lib is used without a null check, so createLibrary is assumed never
                            // to return null for a file found in this directory.
                            String key = lib.getKey();
                            if (key != null && key.equalsIgnoreCase("Modelica")) {
                                // do nothing, we don't want to use this library's dll
                            }
                            else if (lib.getPaletteEntry("Main.menu") == null) {
                                // Libraries without a main menu are example libraries.
                                _exampleLibs.add(lib);
                                lib.unlink();
                            }
                            else {
                                _sysLibs.add(lib);
                            }
                        }
                    }
                }
            }
        }

        libraryLoadComplete = true;
        libraryLoadInProgress = false;
    }

    // A comparator class for VmModelicaLibrary objects.
    private static class LibraryComparator implements Comparator<VmModelicaLibrary> {
        public int compare(VmModelicaLibrary lhs, VmModelicaLibrary rhs) {

            int ret = 0;

            String lhsKey = lhs.getKey();
            String rhsKey = rhs.getKey();

            // Libraries whose keys start with MapleSimExamples come first
            // in the library listing.
            if (lhsKey.startsWith("MapleSimExamples") && !rhsKey.startsWith("MapleSimExamples")) {
                ret = -1;
            }
            else if (rhsKey.startsWith("MapleSimExamples") && !lhsKey.startsWith(
                "MapleSimExamples")) {
                ret = 1;
            }
            else {
                ret = lhsKey.compareTo(rhsKey);
            }
            return ret;
        }
    }
}
