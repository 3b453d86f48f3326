package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.io.writer.ZipWriter;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

/**
 * Imports Modelica source (.mo files, or a package directory) as a MapleSim library. The parser
 * reads from the source only what the import needs: the "within" clause and the name of the
 * top-level class of each file. The sources are placed in the user's Modelica library folder,
 * which the engine searches, the classes are extracted through VmModelicaImportDocument, and the
 * result is saved as a library file that also carries the sources.
 */
public class VmModelicaParser {

    /**
     * How the chosen files are imported: a library (a package directory), or single model files.
     */
    public enum ImportType { LIBRARY, MODEL, MAPLE_SIM_GUESS }

    private static final String RESOURCES = "com.tallezo.visualmodeling.controller.file.resources.File";
    private static final String SOURCE_FOLDER = "modelica/";
    private static final String HTML_FOLDER = "html/";
    private static final String LIBRARY_EXTENSION = ".msimlib";

    /**
     * Anchored with ^ and no MULTILINE flag, so only a clause at the start of the text matches,
     * after whitespace: "  within A.B;" gives "A.B".
     */
    private static final Pattern WITHIN_PATTERN = Pattern.compile("^\\s*within\\s*([\\w.]*)\\s*;");
    /**
     * Any run of prefixes may precede the keyword: "partial model Foo" gives "Foo" as group 2; \b
     * keeps "mytype X" from matching.
     */
    private static final Pattern CLASS_PATTERN = Pattern.compile(
        "\\b(?:(?:encapsulated|partial|final|expandable|impure|pure|operator)\\s+)*"
        + "(package|model|block|connector|record|type|function|class)\\s+(\\w+)");

    /**
     * Shared by all instances, so only one import can run at a time.
     */
    private static VmImportProgressDialog _progressDialog = null;
    private static List<String> _messages = new ArrayList<String>();

    public VmModelicaParser() {
        super();
    }

    /**
     * Prepares the user's Modelica library folder and puts back the sources of imported libraries
     * that are registered but missing from it.
     */
    public static void initialization() {
        String location = VmProperties.getModelicaLibraryLocation();
        if (location == null) {
            return;
        }
        File folder = new File(location);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        Iterator<String> names = VmProperties.getOptions(VmProperties.MODELICA_IMPORT_LIBRARY_GROUP);
        while (names != null && names.hasNext()) {
            String fileName = VmProperties.getProperty(VmProperties.MODELICA_IMPORT_LIBRARY_GROUP, names.next());
            if (fileName == null) {
                continue;
            }
            String libraryName = getModelicaLibraryName(fileName);
            File source = (libraryName != null) ? getUserLibFile(libraryName) : null;
            // Only missing sources are restored; installed sources are never overwritten here.
            if (source != null && !source.exists()) {
                extractModelicaLibContents(new File(fileName));
            }
        }
    }

    /**
     * Imports the files (a one-folder set for a library) and returns the path of the library file
     * written, or null when nothing was imported.
     */
    public String parse(ImportType type, Set<File> files) {
        if (files == null || files.isEmpty()) {
            return null;
        }
        // Cleared so the log holds only this import's messages.
        _messages.clear();
        final File sourceDir;
        final String libraryName;
        try {
            if (type == ImportType.LIBRARY) {
                // Only the first element is used; it may be a folder or a single .mo file, which
                // getLibraryName handles.
                File folder = files.iterator().next();
                libraryName = getLibraryName(folder);
                if (libraryName == null) {
                    displayError("Import_Library_Empty");
                    return null;
                }
                sourceDir = new File(VmProperties.getModelicaLibraryLocation(), libraryName);
                // When the chosen folder already is the install location, deleting it first would
                // destroy the only copy of the sources before the copy ran.
                if (!sourceDir.getCanonicalPath().equals(folder.getCanonicalPath())) {
                    deleteDirectory(sourceDir);
                    copy(folder, sourceDir);
                }
            } else {
                List<File> sources = new ArrayList<File>(files);
                if (sources.size() == 1) {
                    libraryName = getTopClassName(readSource(sources.get(0)));
                    if (libraryName == null) {
                        displayError("Import_Library_Empty");
                        return null;
                    }
                    // a single class is stored as a file of its own; its folder may hold data files
                    File installed = new File(VmProperties.getModelicaLibraryLocation(), libraryName + ".mo");
                    // getUserLibFile prefers a folder of this name, so any such folder is removed
                    // to make the single file the one found later.
                    deleteDirectory(getUserLibFile(libraryName));
                    installed.getParentFile().mkdirs();
                    write(installed, readSource(sources.get(0)));
                    sourceDir = sources.get(0).getAbsoluteFile().getParentFile();
                } else {
                    // With several files the library is named after the first file's folder: "my
                    // lib-2" gives "my_lib_2".
                    libraryName = toIdentifier(sources.get(0).getAbsoluteFile().getParentFile().getName());
                    sourceDir = new File(VmProperties.getModelicaLibraryLocation(), libraryName);
                    deleteDirectory(sourceDir);
                    sourceDir.mkdirs();
                    // An empty package.mo makes the folder a Modelica package; each file then gets
                    // a "within" clause unless it has one.
                    write(new File(sourceDir, "package.mo"), "package " + libraryName + "\nend " + libraryName + ";\n");
                    for (File source : sources) {
                        String text = readSource(source);
                        String className = getTopClassName(text);
                        if (className == null) {
                            // Files without a class declaration are skipped; two files declaring
                            // the same class leave the later one in iteration order.
                            continue;
                        }
                        if (getWithin(text) == null) {
                            text = "within " + libraryName + ";\n" + text;
                        }
                        // The file name comes from the declared class, not the original file name.
                        write(new File(sourceDir, className + ".mo"), text);
                    }
                }
            }
        } catch (IOException e) {
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmModelicaParser.class, e.getMessage());
            displayError("Import_LoadErrorMessage");
            return null;
        }

        // A one-element array lets the anonymous worker hand back its result through a final
        // local.
        final String[] result = new String[1];
        // Without a display the import runs on the calling thread with no dialog.
        if (GraphicsEnvironment.isHeadless()) {
            result[0] = importLibrary(libraryName, sourceDir, null);
            return result[0];
        }
        final VmImportProgressDialog dialog = new VmImportProgressDialog();
        // Stored statically so logMessage can append to the running dialog.
        _progressDialog = dialog;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                result[0] = importLibrary(libraryName, sourceDir, dialog);
                // Swing components are touched on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dialog.setImportComplete();
                    }
                });
            }
        }, "Modelica import");
        worker.start();
        // the dialog is modal: this returns once the user closes it
        dialog.setVisible(true);
        try {
            // Joining after the dialog closes guarantees the worker's write to result[0] is
            // visible before it is read here.
            worker.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // An interrupted import returns null even if the worker finished and wrote a file.
        return dialog.interrupted() ? null : result[0];
    }

    /**
     * Extracts the classes below the library name and saves them, with their sources, as a
     * library file next to the sources.
     */
    private static String importLibrary(String libraryName, File sourceDir, VmImportProgressDialog dialog) {
        VmModelicaImportDocument document = VmModelicaImportDocument.createDocument(libraryName, dialog,
                sourceDir.getAbsolutePath());
        if (document == null || (dialog != null && dialog.interrupted())) {
            return null;
        }
        File target = new File(VmProperties.getModelicaLibraryLocation(), libraryName + LIBRARY_EXTENSION);
        try {
            File installed = getUserLibFile(libraryName);
            // Folder sources go under "modelica/<name>/" and a single file directly under
            // "modelica/", the two layouts getModelicaLibraryName reads back.
            if (installed.isDirectory()) {
                document.getFormatter().addExtraFile(SOURCE_FOLDER + libraryName, installed);
            } else {
                document.getFormatter().addExtraFile(SOURCE_FOLDER, installed);
            }
            int status = document.getFormatter().format(new ZipWriter(target.getAbsolutePath()), document);
            if (status != 0) {
                displayError("Import_LoadErrorMessage");
                return null;
            }
        } catch (Exception e) {
            // String.valueOf guards against an exception without a message.
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmModelicaParser.class, String.valueOf(e.getMessage()));
            displayError("Import_LoadErrorMessage");
            return null;
        }
        return target.getAbsolutePath();
    }

    /**
     * The name of the Modelica library whose sources the library file carries, or null when the
     * file is not an imported Modelica library.
     */
    public static String getModelicaLibraryName(String fileName) {
        String name = null;
        if (fileName == null || !new File(fileName).isFile()) {
            return null;
        }
        ZipFile zip = null;
        try {
            zip = new ZipFile(fileName);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            // Stops at the first entry under the source folder, so all such entries must belong to
            // one library.
            while (entries.hasMoreElements() && name == null) {
                String entryName = entries.nextElement().getName();
                // The length check skips a bare "modelica/" directory entry, which would give an
                // empty name.
                if (entryName.startsWith(SOURCE_FOLDER) && entryName.length() > SOURCE_FOLDER.length()) {
                    String rest = entryName.substring(SOURCE_FOLDER.length());
                    int slash = rest.indexOf('/');
                    // The name is the first path part below the source folder, without ".mo":
                    // "modelica/Foo/package.mo" and "modelica/Foo.mo" both give "Foo".
                    name = (slash > 0) ? rest.substring(0, slash) : rest;
                    if (name.endsWith(".mo")) {
                        name = name.substring(0, name.length() - 3);
                    }
                }
            }
        } catch (IOException e) {
            name = null;
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
        return name;
    }

    /**
     * Where the sources of the library live in the user's Modelica library folder.
     */
    public static File getUserLibFile(String libraryName) {
        String location = VmProperties.getModelicaLibraryLocation();
        if (location == null || libraryName == null) {
            return null;
        }
        File folder = new File(location, libraryName);
        File single = new File(location, libraryName + ".mo");
        // The folder wins unless only the single file exists; with neither present the folder is
        // returned.
        return (!folder.exists() && single.exists()) ? single : folder;
    }

    /**
     * Puts the Modelica sources of a library file in the user's Modelica library folder and its
     * documentation in the documentation folder.
     */
    public static void extractModelicaLibContents(File libraryFile) {
        String libraryName = getModelicaLibraryName(libraryFile.getAbsolutePath());
        if (libraryName == null) {
            return;
        }
        File sourceRoot = new File(VmProperties.getModelicaLibraryLocation());
        String docLocation = VmProperties.getModelicaDocumentationLocation();
        File docRoot = (docLocation != null) ? new File(docLocation, libraryName) : null;
        ZipFile zip = null;
        try {
            zip = new ZipFile(libraryFile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                File target = null;
                if (name.startsWith(SOURCE_FOLDER)) {
                    target = new File(sourceRoot, name.substring(SOURCE_FOLDER.length()));
                } else if (name.startsWith(HTML_FOLDER) && docRoot != null) {
                    target = new File(docRoot, name.substring(HTML_FOLDER.length()));
                }
                // Directory entries are skipped because parents are created per file, and entries
                // whose path resolves outside their root, such as "modelica/../x", are not
                // written.
                if (target == null || entry.isDirectory()
                        || !isInside(target, name.startsWith(SOURCE_FOLDER) ? sourceRoot : docRoot)) {
                    continue;
                }
                target.getParentFile().mkdirs();
                InputStream in = zip.getInputStream(entry);
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    // FileOutputStream truncates, so existing files are overwritten.
                    out.close();
                    in.close();
                }
            }
        } catch (IOException e) {
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmModelicaParser.class, e.getMessage());
        } finally {
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    // nothing more to do
                }
            }
        }
    }

    /**
     * Deletes the file, or the directory and everything in it.
     */
    public static void deleteDirectory(File file) {
        // A null or missing file does nothing; listFiles gives null for a plain file, which ends
        // the recursion.
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        file.delete();
    }

    /**
     * Shows the message of the resource key, and adds it to the import log.
     */
    public static void displayError(String key) {
        WmiResourcePackage resources = WmiResourcePackage.getResourcePackage(RESOURCES);
        String message = (resources != null) ? resources.getStringForKey(key) : null;
        // Falls back to the key itself when the resource or its string is missing.
        logMessage(message != null ? message : key);
        if (!GraphicsEnvironment.isHeadless()) {
            VmMessageDialog dialog = new VmMessageDialog(RESOURCES);
            dialog.setMessageType(102);
            dialog.setOptionType(0);
            dialog.setMessage(key);
            dialog.showDialog();
        }
    }

    /**
     * Adds a line to the log of the running import.
     */
    public static void logMessage(String message) {
        if (message == null) {
            return;
        }
        _messages.add(message);
        // Outside an import the message is kept only in the list.
        if (_progressDialog != null) {
            _progressDialog.append(message + System.getProperty("line.separator"));
        }
    }

    public static void reset() {
        reset(true);
    }

    /**
     * Forgets the state of the last import; with closeDialog its progress dialog is closed too.
     */
    public static void reset(boolean closeDialog) {
        _messages.clear();
        if (closeDialog && _progressDialog != null) {
            final VmImportProgressDialog dialog = _progressDialog;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
        }
        // With closeDialog false the dialog stays referenced and keeps receiving messages.
        if (closeDialog) {
            _progressDialog = null;
        }
    }

    // ------------------------------------------------------------------
    // Reading the Modelica source
    // ------------------------------------------------------------------

    /**
     * The library name of a package directory: the class declared in its package.mo, or the
     * folder name when there is none.
     */
    private static String getLibraryName(File folder) throws IOException {
        File packageFile = new File(folder, "package.mo");
        if (folder.isFile()) {
            return getTopClassName(readSource(folder));
        }
        if (packageFile.isFile()) {
            return getTopClassName(readSource(packageFile));
        }
        // An empty folder name, as for a filesystem root, gives null, which callers report as an
        // empty library.
        return folder.getName().length() > 0 ? toIdentifier(folder.getName()) : null;
    }

    private static boolean isInside(File file, File root) throws IOException {
        // The separator is appended so "/lib/FooBar/x" does not count as inside "/lib/Foo", and
        // the root itself is not inside.
        return file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
    }

    private static String readSource(File file) throws IOException {
        // Malformed UTF-8 bytes are replaced, not rejected.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            File[] children = from.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(to, child.getName()));
                }
            }
        } else {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The name given in the "within" clause that starts the source, or null without one.
     */
    static String getWithin(String source) {
        // Comments are stripped first, so a commented-out clause is ignored and a leading comment
        // does not defeat the ^ anchor.
        Matcher m = WITHIN_PATTERN.matcher(stripComments(source));
        return m.find() ? m.group(1) : null;
    }

    /**
     * The name of the first class the source declares, or null.
     */
    static String getTopClassName(String source) {
        Matcher m = CLASS_PATTERN.matcher(stripComments(source));
        return m.find() ? m.group(2) : null;
    }

    /**
     * The source with comments and the contents of string literals removed, so that neither is
     * taken for a declaration.
     */
    static String stripComments(String source) {
        StringBuilder result = new StringBuilder(source.length());
        int i = 0;
        int length = source.length();
        while (i < length) {
            char ch = source.charAt(i);
            // The newline is not consumed, so line breaks and the text after the comment remain.
            if (ch == '/' && i + 1 < length && source.charAt(i + 1) == '/') {
                while (i < length && source.charAt(i) != '\n') {
                    i++;
                }
            } else if (ch == '/' && i + 1 < length && source.charAt(i + 1) == '*') {
                int end = source.indexOf("*/", i + 2);
                i = (end < 0) ? length : end + 2;
                result.append(' ');
            } else if (ch == '"') {
                i++;
                while (i < length && source.charAt(i) != '"') {
                    // A backslash skips the next character, so an escaped quote does not end the
                    // literal.
                    i += (source.charAt(i) == '\\') ? 2 : 1;
                }
                i++;
                // The literal is kept as an empty pair of quotes, so "model X" inside a string is
                // never taken for a declaration.
                result.append("\"\"");
            } else {
                result.append(ch);
                i++;
            }
        }
        return result.toString();
    }

    private static String toIdentifier(String name) {
        // Every other character becomes an underscore and a leading digit gets one prepended:
        // "3d-lib" gives "_3d_lib".
        String id = name.replaceAll("[^A-Za-z0-9_]", "_");
        if (id.length() == 0 || Character.isDigit(id.charAt(0))) {
            id = "_" + id;
        }
        return id;
    }
}
