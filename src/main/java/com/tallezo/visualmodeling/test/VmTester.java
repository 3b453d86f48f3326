/*
 * Runs regression tests for simulation models. Each test is a model file plus a ".mt" option file
 * in one directory. A run exports the model to Modelica, has the math engine simulate it into a
 * ".out" file, and asks the engine for a numeric norm against the stored ".r" reference; the norm
 * decides pass or fail in static counters. main reads switches and a command word, builds one
 * tester per worker, and sends the command to the create, update, run or bounds code; runAllTests
 * gives contiguous slices of a directory's tests to worker threads. Every engine call goes through
 * evaluate, whose listener copies info, warning and error text into the test's log. The counters
 * and the failure list are static and shared by all testers and threads.
 */
package com.tallezo.visualmodeling.test;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.RtableDag;
import com.tallezo.client.dag.RtableData;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.LibraryLoader;
import com.tallezo.visualmodeling.connection.MapleSimECUtils;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.controller.file.VmExportModelica;
import com.tallezo.visualmodeling.controller.file.VmFileSave;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSimulationOptions;
import com.tallezo.visualmodeling.model.embeddedcomponents.VmAttachmentPropertyManager;
import com.tallezo.visualmodeling.model.embeddedcomponents.VmComponentContentAccessor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Testing infrastructure for maplesim
 * 
 */
public class VmTester extends KernelAdapter {

    /**
     * Used by the listener's log method to print Dag messages inline and escaped before writing
     * them to the test log.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
    /**
     * Used only for INFO stream text; dropping string quotes makes those messages read as plain
     * text in the log.
     */
    private static WmiLPrintOptions TEXT_PRINT_OPTIONS = new WmiLPrintOptions();
    /**
     * Platform line separator, written after each command and message in the test logs.
     */
    private final static String NEWLINE = System.getProperty("line.separator");
    /**
     * Engine error messages longer than this are cut to this many characters plus "...", so a
     * 250-character message is stored as 103 characters.
     */
    private final static int OUTPUT_ERROR_LIMIT = 100;

    /**
     * Default time limit when a test's ".mt" file gives none. It is in seconds, since createTest
     * derives the stored limit from milliseconds divided by 1000.
     */
    private final static double DEFAULT_TIME_LIMIT = 20;
    /**
     * Default bound on the comparison norm: a test passes when the norm is at most this value.
     */
    private final static double DEFUALT_ERROR_TOLERANCE = 1.0e-5;

    /**
     * Failure count, shared by every tester and thread; getStats and main's summary read it.
     */
    private static int _failed = 0;
    /**
     * Pass count, raised only by runTest after a successful simulation and comparison.
     */
    private static int _passed = 0;
    /**
     * Built in main with one tester per worker. Index 0 serves the calling thread and all
     * sequential commands, and worker thread k uses index k+1.
     */
    private static VmTester[] _testers = null;
    /**
     * Created on the first addFailure call. A null value means nothing has failed, which main
     * checks before printing the list.
     */
    private static List<String> _failures = null; // List of failed test cases

    private static final boolean VERBOSE_LOGGING = false;

    /**
     * Absolute Modelica root path with forward slashes, set by initModelicaVersion and put into
     * every simulation command.
     */
    private static String _modelicaPath = null;
    /**
     * Bare version number, such as "3.1", taken from the library's current version string.
     */
    private static String _modelicaVersion = null;

    static {
        // Options for log output: results printed on one line where possible and escaped.
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);

        // Options for INFO text: the same as above, but string quotes are removed.
        TEXT_PRINT_OPTIONS.setDropStringQuotes(true);
        TEXT_PRINT_OPTIONS.setEscapeResult(true);
        TEXT_PRINT_OPTIONS.setInLineIfPossible(true);
    }

    /**
     * Held by createTest around its export and simulation setup, so only one reference export runs
     * at a time across all testers.
     */
    private final static Object saveLock = new Object(); // one save at a time

    /**
     * When true, createCommand switches compilation off on the simulation options, whatever the
     * model itself asks for.
     */
    private static boolean noCompiler = false;
    static {
        // Read once when the class loads. Only a value equal to "true", ignoring case, sets the
        // flag.
        String msimCompiler = System.getProperty("MapleSim.nocompiler");
        if (msimCompiler != null && 0 == msimCompiler.compareToIgnoreCase("true")) {
            noCompiler = true;
        }
    }
    
    
    static {
    	// Sets the error log verbosity once for the whole test process.
    	WmiErrorLog.setVerbosity(1);
    }
    
    /**
     * Sets an attachment on the model loaded from the given file and saves the model back to that file.
     * 
     * @param name
     *            - the model file
     * @param dir
     * @param attachmentName
     * @param extension
     * @param value
     */
    public static void setAttachment(String name, String dir, String attachmentName, String extension, String value) {
        // getModel sets up the binary path, the Modelica settings and the library before it reads
        // the file.
        VmDocumentModel model = VmTester.getModel(name, dir);
        VmAttachmentPropertyManager.setAttachment(model, attachmentName, extension, value);
        // The save only reads the model, so a read lock is taken for it. The finally block
        // releases the lock whether the save succeeds or is refused.
        WmiModelLock.readLock(model, true);
        try {
            VmFileSave.saveMVMDocument(model, name, false);
        } catch (WmiNoReadAccessException e) {
            // If read access is refused, nothing is saved and the method returns quietly after
            // unlocking.
            return;
        } finally {
            WmiModelLock.readUnlock(model);
        }
    }

    /**
     * Returns a serialized Dag. If the model fails to load, the result is an empty list. With a
     * non-empty attachmentName, the result is the path of a temp file holding that attachment's
     * bytes. Otherwise the result is the list of all attachment file names. A missing named
     * attachment or a failed write leaves d null, and the method returns "".
     */
    public static String getAttachment(String name, String dir, String attachmentName) {
        VmDocumentModel model = VmTester.getModel(name, dir);
        Dag d = null;
        if (model == null) {
            d = DagUtil.createListDag(new Dag[] {});
        } else if (attachmentName != null && attachmentName.length() != 0) {
            VmAttachment att = model.getAttachment(attachmentName);
            if (att != null) {
                try {
                    // The temp file gets the attachment's own extension, so "data" with extension
                    // "csv" becomes a file ending in ".csv".
                    File temp = File.createTempFile("maplesim", '.' + att.getExtension());
                    OutputStream file = new FileOutputStream(temp);
                    file.write(att.getData());
                    file.close();
                    d = DagUtil.createStringDag(temp.getAbsolutePath());
                } catch (FileNotFoundException e) {
                    WmiErrorLog.log(e);
                } catch (IOException e) {
                    WmiErrorLog.log(e);
                }
            }
        } else {
            // return the list of file names of all attachments
            int num = model.numAttachments();
            Dag[] attachments = new Dag[num];
            for (int i = 0; i < num; ++i) {
                VmAttachment attachment = model.getAttachment(i);
                String fileName = attachment.getName();
                String extension = attachment.getExtension();
                if (extension != null && extension.length() > 0) {
                    fileName += '.' + extension;
                }
                attachments[i] = DagUtil.createStringDag(fileName);
            }
            d = DagUtil.createListDag(attachments);
        }
        // d is still null only when a named attachment is missing or its temp file could not be
        // written.
        if (d != null)
            return DagBuilder.createDotm(d);
        return "";
    }

    /**
     * Returns the VmDocumentModel built from the given msim filename
     * 
     * @param name
     * @param dir
     * @return
     */
    public static VmDocumentModel getModel(String name, String dir) {

        // The first caller's dir becomes the binary path; later calls keep it, because the
        // property is set only while it is unset.
        if (System.getProperty("maple.bin.path") == null)
            System.setProperty("maple.bin.path", dir);
        // Recomputes the Modelica root and version on every load, so properties set in main are
        // picked up.
        VmTester.initModelicaVersion();
        // The component library must be loaded before the reader resolves the model's components.
        LibraryLoader.loadLibrary(false);
        VmDocumentModel model = newDocumentModel();
        // The reader may return null; getAttachment handles that by returning an empty list.
        model = VmModelReader.loadModel(name, model);
        return model;
    }

    /**
     * Returns the serialized icon content dag (dotm) of the given componenet from the given file
     * 
     * @param modelName
     * @param dir
     * @param componentName
     * @return
     */
    public static String getContent(String modelName, String dir, String componentName) {
        // Returns "" when the component has no icon, when its content is null, or when read access
        // is refused.
        VmDocumentModel doc = VmTester.getModel(modelName, dir);
        // The read lock covers both the icon lookup and the content read. The early returns still
        // unlock through the finally block.
        WmiModelLock.readLock(doc, true);
        String dotm = "";
        try {
            VmIconModel icon = MapleSimECUtils.getIcon(doc, componentName, false);
            if (icon == null) {
                return "";
            }

            Dag content = VmComponentContentAccessor.getContents(icon, componentName);
            if (content == null) {
                return "";
            }

            // The content Dag is serialized to dotm text for the caller.
            dotm = DagBuilder.createDotm(content);

        } catch (WmiNoReadAccessException ex) {
            ex.printStackTrace();   
        } finally {
            WmiModelLock.readUnlock(doc);
        }
        return dotm;
    }

    /**
     * Returns the Modelica text for the given msim file.
     * 
     * @param modelName
     * @param dir
     * @return
     */
    public static String getModelica(String modelName, String dir) {
        // Exports the model under the root name "Main" to an in-memory writer instead of a file.
        VmDocumentModel doc = VmTester.getModel(modelName, dir);

        StringWriter out = new StringWriter();
        try {
            // Export takes the write lock, and the inner finally releases it even when the export
            // throws.
            WmiModelLock.writeLock(doc, true);
            try {
                VmExportModelica.saveMODocument(doc, "Main", out, true, false);
            } finally {
                WmiModelLock.writeUnlock(doc);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            StackTraceElement[] stack = e.getStackTrace();
            for (StackTraceElement st : stack) {
                out.append(st.toString());
                out.append("\n");
            }
        }
        return out.toString();
    }

    /**
     * Derives the path and version put into each simulation command. For example, "Modelica 3.1"
     * loses its first 8 characters, leaving " 3.1", and trim then gives "3.1".
     */
    private static void initModelicaVersion() {
        _modelicaPath = new File(VmModelicaLibrary.MODELICA_ROOT_DIR).getAbsolutePath();
        _modelicaVersion = VmModelicaLibrary.CURRENT_MODELICA_VERSION;
        if (_modelicaVersion.startsWith("Modelica")) {
            _modelicaVersion = _modelicaVersion.substring(8);
        }
        _modelicaVersion = _modelicaVersion.trim();

        // On Windows, each pass of the loop replaces the first remaining backslash, so
        // "C:\lib\Modelica" becomes "C:/lib/Modelica" after two passes.
        if (RuntimePlatform.isWindows()) {
            // convert backslashes to forward slashes
            int index = _modelicaPath.indexOf("\\");
            while (index >= 0) {
                _modelicaPath = _modelicaPath.substring(0, index) + "/" + _modelicaPath.substring(index + 1);
                index = _modelicaPath.indexOf("\\");
            }
        }
    }

    /**
     * Reads the shared static counters, so the result covers every tester. For example, 5 passed
     * and 2 failed gives "Passed: 5. Failed: 2".
     */
    public String getStats() {
        String msg = "";
        if (_failed == 0 && _passed == 0) {
            msg = "No tests found";
        } else if (_failed == 0) {
            msg = "All " + _passed + " tests passed";
        } else if (_passed == 0) {
            msg = "Failed all " + _failed + " tests";
        } else {
            msg = "Passed: " + _passed + ". Failed: " + _failed;
        }
        return msg;
    }

    /**
     * A null directory makes every output path resolve against the working directory.
     */
    public void createTest(String name, String fileName) {
        createTest(name, fileName, null);
    }

    /**
     * Loads the model, copies the source file into dirName as name.msim unless it is already
     * there, then builds the reference output from the loaded document.
     */
    public void createTest(String name, String fileName, String dirName) {
        VmDocumentModel doc = new VmDocumentModel();
        VmModelReader reader = new VmModelReader();
        doc = reader.load(fileName, doc);
        // The reader returns null when it cannot load the file. The test is then skipped with a
        // message.
        if (doc == null) {
            System.err.println("unable to read " + fileName);
            System.err.flush();
            return;
        }

        File inputFile = new File(fileName);
        File outputFile = new File(dirName, name + ".msim");
        // Comparing absolute paths avoids copying a file onto itself. Opening the output stream
        // would truncate the input before it is read. When main passes name.msim with a null
        // directory, both paths are the same, so no copy is made.
        if (!inputFile.getAbsolutePath().equals(outputFile.getAbsolutePath())) {
            // copy the input file to dirName
            try {
                copyFile(fileName, dirName + "/" + name + ".msim");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        createTest(name, doc, dirName);
    }

    /**
     * Copies in 4096-byte blocks until read reports no more bytes.
     */
    private static void copyFile(String inName, String outName) throws IOException {
        InputStream in = new FileInputStream(inName);
        OutputStream out = new FileOutputStream(outName);
        byte[] buf = new byte[4096];
        int count;

        while ((count = in.read(buf)) > 0) {
            out.write(buf, 0, count);
        }

        in.close();
        out.close();
    }

    /**
     * Builds a new test's reference files in three steps. First it exports Modelica to name.mor.
     * Then it simulates that export into name.r. Last it writes name.mt with a time limit of 1.5
     * times the measured run time.
     */
    public void createTest(String name, VmDocumentModel doc, String dirName) {
        VmSimulationOptions simOpts = null;

        // The shared save lock is taken before the document's write lock, so the export runs one
        // at a time across all tester threads.
        synchronized (saveLock) {
            WmiModelLock.writeLock(doc, true);
            try {
                simOpts = doc.getSimulationParameters();
                // Animation is turned off on the options object, which is also passed to the
                // simulation command below.
                simOpts.setAnimation(false); // no animation

                // The connection is released in the finally block even if building the simulation
                // throws.
                VmMathEngine.VmEngineConnection conn = VmMathEngine.getConnection();
                try {
                    doc.setActiveSimulation(new VmSimulation(doc, conn, conn.getDefaultKernelListener()));
                } finally {
                    conn.release();
                }

                File maplesimOutFile = new File(dirName, name + ".mor");

                // The ".mor" export is the model later run to produce the reference.
                VmExportModelica.saveMODocument(doc, maplesimOutFile.getAbsolutePath());
            } catch (WmiNoReadAccessException e) {
                // Access failures are only reported. simOpts keeps whatever value it had when the
                // failure happened.
                System.err.println(e);
                System.err.flush();
            } catch (WmiNoWriteAccessException e) {
                System.err.println(e);
                System.err.flush();
            } finally {
                WmiModelLock.writeUnlock(doc);
            }
        }

        // This is dirName itself, or null when dirName is null. With null, the later file names
        // are bare names relative to the working directory.
        String dirString = new File(dirName, name + ".mor").getParent();
        if (dirString != null && dirString.indexOf('\\') > -1) {
            // replace backslashes by forward slashes in windows
            dirString = dirString.replace('\\', '/');
        }

        // A very large limit, so the reference run is not cut short.
        double timeLimit = 100000;

        // Run the simulation to generate an output file and measure the time it takes
        long startTimeStamp = System.currentTimeMillis();
        // Runs the ".mor" model and writes its printed result to name.r, the reference that later
        // runs are compared against.
        createSimOutput(name, timeLimit, dirString, simOpts, ".r", ".mor");
        // For example, an 8000 ms run gives 8000 * 1.5 / 1000 = 12, which is stored as
        // "timelimit=12.0". readTimelimit later raises any value below 20 to 20.
        double time = Math.round((System.currentTimeMillis() - startTimeStamp) * 1.5 / 1000); // add a 50% margin

        try {
            // The single line written here, such as "test 'foo' timelimit=12.0", is what
            // readOption parses later.
            PrintWriter out = new PrintWriter(new FileWriter(new File(dirString, name + ".mt")));
            out.println("test '" + name + "' timelimit=" + time);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Regenerates name.mo and the reference name.r for an existing test. Its ".mt" file is read
     * but not rewritten.
     */
    public void updateTest(String name, String dirName) {
        // find .msim file
        File msimFile = new File(dirName, name + ".msim");
        if (!msimFile.exists()) {
            // Falls back to the ".mvm" name when no ".msim" file exists; that fallback is not
            // checked before loading.
            msimFile = new File(dirName, name + ".mvm");
        }
        String fileName = msimFile.getAbsolutePath();

        // Read before loading, so it comes from the ".mt" file that already exists.
        double timeLimit = readTimelimit(name, dirName);

        VmDocumentModel doc = new VmDocumentModel();
        VmModelReader reader = new VmModelReader();
        doc = reader.load(fileName, doc);
        if (doc == null) {
            System.err.println("unable to read " + fileName);
            System.err.flush();
            return;
        }

        System.out.print("Updating test " + name + ": ");
        System.out.flush();
        VmSimulationOptions simOpts = null;
        // A read lock is enough here, since the export only reads the document.
        WmiModelLock.readLock(doc, true);
        try {
            simOpts = doc.getSimulationParameters();
            simOpts.setAnimation(false); // no animation

            File moFile = new File(dirName, name + ".mo");

            VmExportModelica.saveMODocument(doc, moFile.getAbsolutePath());
        } catch (WmiNoReadAccessException e) {
            e.printStackTrace();
        } catch (WmiNoWriteAccessException e) {
            e.printStackTrace();
        } finally {
            WmiModelLock.readUnlock(doc);
        }

        // Uses 100 times the stored limit, so a 20-second limit allows 2000 seconds. The result
        // overwrites the reference ".r" file.
        createSimOutput(name, timeLimit * 100, dirName, simOpts, ".r", ".mo");

        System.out.println("done");
        System.out.flush();
    }

    /**
     * Stored limits below 20 are raised to 20. A stored 12.0 gives 20, and 35.0 stays 35.0.
     */
    private double readTimelimit(String name, String dirName) {
        double time = readOption(name, "timelimit", dirName, DEFAULT_TIME_LIMIT);
        if (time < 20) { // enforce a minimum time limit
            time = 20;
        }
        return time;
    }

    /**
     * The ".mt" value falls back to the default when absent or unreadable.
     */
    private double readTolerance(String name, String dirName) {
        return readOption(name, "tolerance", dirName, DEFUALT_ERROR_TOLERANCE);
    }

    /**
     * Only the first line of name.mt is parsed. Missing files, empty files, absent options and bad
     * numbers all yield defaultValue.
     */
    private double readOption(String name, String option, String dirName, double defaultValue) {
        double value = defaultValue;

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(new File(dirName, name + ".mt")));

            String line = in.readLine();
            if (line == null) {
                return defaultValue;
            }

            // For "tolerance", the key searched for is "tolerance=". In "test 'x' timelimit=12.0
            // tolerance=1e-4", the value runs from just after the key to the next space or the end
            // of the line, giving "1e-4".
            String optionStr = option + "=";

            int index = line.indexOf(optionStr);
            // A match at the very start of the line is not taken. The line written by createTest
            // always begins with "test".
            if (index > 0) {
                int start = index + optionStr.length();
                // The scan starts one character past start, so at least one character is taken
                // whenever the key is not the last thing on the line.
                int end = start + 1;
                while (end < line.length() && line.charAt(end) != ' ') {
                    end++;
                }

                String str = line.substring(start, end);
                try {
                    value = Double.parseDouble(str);
                } catch (NumberFormatException ex) {
                    WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmTester.class,
                            "ivalid otption for " + option + ": " + str);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing ".mt" file is reported on stderr, and the default is returned.
            System.err.println("File not found: " + name + ".mt");
            System.err.flush();
        } catch (IOException e) {
            System.err.println("Error reading test " + name);
            System.err.flush();
        }
        return value;
    }

    /**
     * With no directory, all test files are resolved against the working directory.
     */
    public boolean runTest(String name, boolean simulate) throws IOException {
        return runTest(name, null, simulate);
    }

    /**
     * Output goes to stdout in the short progress form used for sequential runs.
     */
    public boolean runTest(String name, String dirName, boolean simulate) throws IOException {
        return runTest(name, dirName, false, simulate);
    }

    /**
     * Synchronized on the class, so testers on different threads create document models one at a
     * time.
     */
    private static synchronized VmDocumentModel newDocumentModel() {
        return new VmDocumentModel();
    }

    /**
     * Loads the model in dirName with the given testName and attempts to write out the MO file. If successful the VmSimulationOptions object is returned.
     * 
     * @param testName
     * @param dirName
     * @param useMo1
     * @return
     */
    private synchronized VmSimulationOptions writeModel(String testName, String dirName, boolean useMo1) {
        // Loads the test model and exports it to ".mo1" when useMo1 is true, or to ".mo"
        // otherwise. Returns the model's simulation options, or null on any failure.
        VmSimulationOptions simOpts;
        VmDocumentModel doc = newDocumentModel();
        File msimFile = new File(dirName, testName + ".msim");
        // A ".msim" file is preferred. Otherwise the ".mvm" name is used.
        if (!msimFile.exists()) {
            msimFile = new File(dirName, testName + ".mvm");
        }
        doc = VmModelReader.loadModel(msimFile.getAbsolutePath(), doc);
        if (doc == null) {
            // A load failure is counted in _failed but not added to the failure list.
            System.err.println("unable to read " + testName + ".msim");
            System.err.flush();
            _failed++;
            return null;
        }

        simOpts = null;
        WmiModelLock.writeLock(doc, true);
        try {
            simOpts = doc.getSimulationParameters();
            // Animation is turned off in the options that the simulation command later serializes.
            simOpts.setAnimation(false); // no animation

            String outName = testName + ".mo1";
            if (!useMo1) {
                outName = testName + ".mo";
            }
            File modelicaOutFile = new File(dirName, outName);

            // A false return from the export counts as a failure and is listed. Setting simOpts to
            // null makes runTest stop.
            if (!VmExportModelica.saveMODocument(doc, modelicaOutFile.getAbsolutePath())) {
                System.err.println("failed to write " + modelicaOutFile.getAbsolutePath());
                System.err.flush();
                _failed++;
                addFailure(testName(dirName, testName) + " - FAILED: failed to write " + outName);
                simOpts = null;
            }
        } catch (Throwable e) {
            System.err.println(e);
            System.err.flush();
            _failed++;
            return null;
        } finally {
            WmiModelLock.writeUnlock(doc);
        }

        return simOpts;
    }

    /**
     * Writes the model's Modelica export. When simulate is true, it also runs the export, compares
     * the output with name.r through the engine, and records a pass or a failure. captureOutput
     * sends prefixed messages to stderr, and runAllTests sets it for parallel runs so each line
     * names its test.
     */
    public boolean runTest(String testName, String dirName, boolean captureOutput, boolean simulate)
            throws IOException {
        if (!captureOutput) {
            if (simulate) {
                System.out.print("Running test " + testName + ": ");
            } else {
                System.out.print("Creating " + testName + ".mo");
            }
            System.out.flush();
        }
        double timeLimit = 10.0; // default time limit for correct tests
        double tolerance = DEFUALT_ERROR_TOLERANCE;

        if (simulate) {
            // Both options come from the test's ".mt" file; non-simulating runs skip reading it.
            timeLimit = readTimelimit(testName, dirName);
            tolerance = readTolerance(testName, dirName);
        }

        VmSimulationOptions simOpts;
        try {
            // simulate selects the ".mo1" export used for test runs, while getmo writes ".mo".
            simOpts = writeModel(testName, dirName, simulate);
        } catch (Throwable e) {
            System.out.println("FAILED: " + e.getMessage());
            String msg = testName(dirName, testName) + " - FAILED: " + e.getMessage();
            addFailure(msg);

            _failed++;
            return false;
        }

        // A null result means writeModel failed. If loading or exporting threw, _failed was
        // already counted. A false save result is also counted there and listed as a failure.
        if (simOpts == null) {
            return false;
        }

        if (simulate) {
            if (!captureOutput) {
                System.out.print("+");
                System.out.flush();
            }

            long startMs = System.currentTimeMillis();
            // Each run rewrites name.log in the test directory. A failure to create it throws
            // IOException to the caller.
            FileWriter log = new FileWriter(new File(dirName, testName + ".log"));
            try {
                // Allows three times the stored limit, so 20 seconds becomes 60. The ".mo1" export
                // is run and its result written to name.out.
                String error = createSimOutput(testName, 3 * timeLimit, dirName, simOpts, ".out", ".mo1", log);
                double norm = 0.0;
                // A non-null value is the truncated engine error. It is reported as the failure
                // reason, and no comparison is made.
                if (error != null) {
                    String message = null;
                    if (captureOutput) {
                        message = "Test " + testName + " FAILED: " + error;
                        System.err.println(message);
                        System.err.flush();
                    } else {
                        message = "FAILED: " + error;
                        System.out.println(message);
                        System.out.flush();
                    }

                    _failed++;
                    String fname = testName(dirName, testName);
                    addFailure(fname + " - " + message);

                    return false;
                }
                long elapsedMs = System.currentTimeMillis() - startMs;

                String name = testName;
                if (dirName != null) {
                    name = dirName + '/' + name;
                }
                // The engine command reads the new ".out" result and the stored ".r" reference and
                // asks the engine to verify the plots against each other. The reply should be a
                // single number, the norm.
                String plotMaple = "" + "read `" + name + ".out`: _P1 := %: " + "read `" + name
                        + ".r`: _P2 := %: " + "MapleSim:-VerifyPlots(_P1,_P2);";
                if ("true".equals(System.getProperty("simtest.debug"))) {
                    System.err.println(plotMaple);
                    System.err.flush();
                }
                // The comparison's messages are written to the same log as the simulation's.
                Dag result = evaluate(plotMaple, log);
                String msg = DagBuilder.lPrint(result);

                // A reply that is not numeric counts as a failure, and the printed reply is used
                // as the message.
                try {
                    norm = DagUtil.parseDouble(result, false);
                } catch (NumberFormatException e) {
                    String message = msg;
                    if (captureOutput) {
                        message = "Test " + testName + " FAILED: " + message;
                    } else {
                        message = "FAILED: " + message;
                    }
                    System.err.println(message);
                    System.err.flush();

                    _failed++;
                    String fname = testName(dirName, testName);
                    addFailure(fname + " - " + message);

                    return false;
                }

                // A norm exactly equal to the tolerance passes. A norm of 2e-5 against the default
                // 1e-5 fails.
                if (norm > tolerance) {
                    String message = "";
                    if (captureOutput) {
                        message = "Test " + testName + " FAILED: Simulation result is different. Norm=" + norm;
                        System.err.println(message);
                        System.err.flush();
                    } else {
                        message = "FAILED: Simulation result is different. Norm=" + norm;
                        System.out.println(message);
                        System.out.flush();
                    }

                    _failed++;
                    String fname = testName(dirName, testName);
                    addFailure(fname + " - " + message);

                    return false;
                }
                if (!captureOutput) {
                    System.out.print("+");
                    System.out.print("  ok. ");
                    System.out.println("(" + elapsedMs + "ms)");
                    System.out.flush();
                } else {
                    String m = "Test " + testName + " ok. ";
                    System.err.println(m + "(" + elapsedMs + "ms)");
                    System.err.flush();
                }

                _passed++;

                return true;
            } catch (Error e) {
                String msg = "";
                if (captureOutput) {
                    msg = "Test " + testName + " FAILED: " + e.getMessage();
                    System.err.println(msg);
                    System.err.flush();
                } else {
                    msg = "FAILED: " + e.getMessage();
                    System.out.println(msg);
                    System.out.flush();
                }

                String fname = testName(dirName, testName);
                addFailure(fname + " - " + msg);

                _failed++;
                return false;
            } finally {
                log.close();
            }
        }
        // When simulate is false, success means the export alone worked, and the pass counter is
        // not raised.
        return true;
    }

    /**
     * Shortens the directory for failure messages. "/work/src/test/mech" with "t1" gives
     * "test/mech/t1", and "./mech" gives "mech/t1".
     */
    private String testName(String dirName, String name) {
        if (dirName == null) {
            return name;
        }
        int index = dirName.indexOf("/test/");
        // Only a "/test/" found after the first character trims the path; everything before that
        // slash is dropped.
        if (index > 0) {
            dirName = dirName.substring(index + 1);
        }
        if (dirName.startsWith("./")) {
            dirName = dirName.substring(2);
        }
        return dirName + "/" + name;
    }

    /**
     * Creates the list on the first call. The messages are printed by main after the runs finish.
     */
    private static void addFailure(String message) {
        if (_failures == null) {
            _failures = new ArrayList<String>();
        }
        _failures.add(message);
    }

    /**
     * Compares two files line by line, ignoring blank lines and leading and trailing whitespace.
     * Returns true only if both files run out together. Any read error gives false.
     */
    private boolean compareFiles(String file1, String file2) {
        BufferedReader in1 = null;
        BufferedReader in2 = null;
        try {
            in1 = new BufferedReader(new FileReader(file1));
            in2 = new BufferedReader(new FileReader(file2));

            String line1 = fetch(in1);
            String line2 = fetch(in2);
            while (line1 != null && line2 != null) {
                if (!line1.equals(line2)) {
                    return false;
                }
                line1 = fetch(in1);
                line2 = fetch(in2);
            }
            return (line1 == null && line2 == null); // should be same size
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in1 != null) {
                try {
                    in1.close();
                } catch (IOException ignore) {
                }
            }
            if (in2 != null) {
                try {
                    in2.close();
                } catch (IOException ignore) {
                }
            }
        }

        return false;
    }

    /**
     * Returns the next trimmed, non-blank line, or null at the end of the file. It calls itself
     * again for each blank line it skips.
     */
    private String fetch(BufferedReader in) throws IOException {
        String s = in.readLine();
        if (s != null) {
            s = s.trim();
            if (s.length() == 0) {
                s = fetch(in);
            }
        }
        return s;
    }

    /**
     * Names that start with a digit or contain '-' are wrapped in single quotes, so "2link"
     * becomes "'2link'" and "a-b" becomes "'a-b'".
     */
    private String quoteName(String str) {
        if (Character.isDigit(str.charAt(0)) || str.indexOf('-') >= 0) {
            str = '\'' + str + '\'';
        }
        return str;
    }

    /**
     * Used when no log is kept, as in creating or updating a reference.
     */
    private String createSimOutput(String name, double timeLimit, String dirName, VmSimulationOptions simOpts,
            String outFileExt, String modelExt) {
        return createSimOutput(name, timeLimit, dirName, simOpts, outFileExt, modelExt, null);
    }

    /**
     * Builds and runs one simulation command and writes the printed result plus ";" to
     * name+outFileExt. On an engine error, the file is still created but left empty, and the
     * truncated error message is returned. It returns null on success.
     */
    private String createSimOutput(String name, double timeLimit, String dirName, VmSimulationOptions simOpts,
            String outFileExt, String modelExt, FileWriter log) {
        String command = createCommand(name, dirName, timeLimit, simOpts, modelExt);
        String errorMessage = null;

        if ("true".equals(System.getProperty("simtest.debug"))) {
            System.err.println(command);
            System.err.flush();
        }
        if (log != null) {
            try {
                // Each command is logged before it runs and followed by a blank line, separating
                // it from the engine messages that come after it.
                log.write(command);
                log.write(NEWLINE);
                log.write(NEWLINE);
            } catch (IOException ignore) {
            }
        }

        Dag result = evaluate(command, log);
        result = normalizeResult(result);
        // A normalized result with type code 7 is treated as an engine error, and its data string
        // becomes the message.
        if (result != null && 7 == result.getType()) {
            errorMessage = result.getData();
            if (errorMessage != null && errorMessage.length() > OUTPUT_ERROR_LIMIT) {
                errorMessage = errorMessage.substring(0, OUTPUT_ERROR_LIMIT) + "...";
            }
        }

        try {
            // The printed form written here is what the engine later reads back from ".r" or
            // ".out" files.
            PrintWriter modelicaOut = new PrintWriter(new FileWriter(new File(dirName, name + outFileExt)));
            if (errorMessage == null) {
                modelicaOut.println(DagBuilder.lPrint(result) + ";");
            }
            modelicaOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return errorMessage;
    }

    // Prepares results by extracting the raw data out of the
    // plot structures.
    private Dag normalizeResult(Dag result) {
        if (result == null) {
            return null;
        }

        // For an INTERFACE_PLOT call, only the first entry of its second argument is kept.
        if (DagUtil.isFunctionNamed(result, "INTERFACE_PLOT")) {
            result = result.getChild(1).getChild(0);
        } else if (DagUtil.isFunctionNamed(result, "_PLOTARRAY")) {
            Dag child = result.getChild(1);
            if (child.getLength() > 1) {
                result = normalizeResult(DagUtil.createListDag(child.getChildrenAsArray()));
            } else {
                result = normalizeResult(child.getChild(0));
            }
        } else if (result.getType() == 38) {
            RtableDag rtab = (RtableDag) result;
            int dataColumn = rtab.getOrder();
            RtableData tableData = rtab.getTableData();
            int[] dims = tableData.getDimensions();
            if (dims != null && dims.length == 2) {
                int rows = dims[0];
                int cols = dims[1];

                Dag[] outer = new Dag[rows];
                for (int i = 0; i < rows; i++) {
                    Dag[] inner = new Dag[cols];
                    for (int j = 0; j < cols; j++) {
                        // When the order value is 0, entries are read as getDagAt(j, i). Otherwise
                        // they are read as getDagAt(i, j).
                        inner[j] = (dataColumn == 0) ? tableData.getDagAt(j, i) : tableData.getDagAt(i, j);
                    }
                    outer[i] = DagUtil.createListDag(inner);
                }
                result = DagUtil.createListDag(outer);
            }
        } else {
            boolean done = false;
            int len = result.getLength();
            // A wrapper of type 30 with one child that is a _PLOTARRAY is replaced by that child's
            // normalized form.
            if (len == 1 && result.getType() == 30) {
                Dag child = result.getChild(0);
                if (DagUtil.isFunctionNamed(child, "_PLOTARRAY")) {
                    result = normalizeResult(child);
                    done = true;
                }
            }

            if (!done) {
                // The child array is copied only when the first child changes. Unchanged subtrees
                // add no allocation.
                Dag[] updatedChildren = null;
                for (int i = 0; i < len; i++) {
                    Dag child = result.getChild(i);
                    Dag newChild = normalizeResult(child);
                    if (newChild != child) {
                        if (updatedChildren == null) {
                            updatedChildren = new Dag[len];
                            System.arraycopy(result.getChildrenAsArray(), 0, updatedChildren, 0, len);
                        }
                        updatedChildren[i] = newChild;
                    }
                }

                if (updatedChildren != null) {
                    // The rebuilt node keeps the original type and data, with only the changed
                    // children swapped in.
                    result = Dag.createDag(result.getType(), updatedChildren, result.getData(), false);
                }
            }
        }
        return result;
    }

    /**
     * Builds the full engine command. It sets the Modelica root and version and raises the info
     * levels, so progress and compile messages reach the listener. Plots are returned as data. The
     * simulation call is wrapped in a time limit and an eval that suppresses titles.
     */
    private String createCommand(String name, String dirName, double timeLimit, VmSimulationOptions simOpts,
            String modelExt) {
        String modelFile = name + modelExt;
        if (dirName != null) {
            // With dirName "/w/tests", name "t1" and modelExt ".mo1", the model file is
            // "/w/tests/t1.mo1".
            modelFile = dirName + '/' + modelFile;
        }
        name = quoteName(name);

        if (noCompiler) {
            // This changes the caller's options object, so later commands for the same options
            // also run without compiling.
            simOpts.setCompile(false); // force no compiler even if the MS option is set to true
        }
        // Needed when the test commands run without getModel, which is the only other caller of
        // initModelicaVersion.
        if (_modelicaPath == null) {
            initModelicaVersion();
        }
        return "" + "MapleSim:-Modelica:-SetModelicaRoot(\"" + _modelicaPath + "\"):"
                + "MapleSim:-Modelica:-SetModelicaVersion(\"" + _modelicaVersion + "\"):"
                + "infolevel[MapleSimProgressUpdate]:=10:" + "infolevel[Compile]:=3:" + "infolevel[MapleSim]:=3:"
                + "kernelopts(assertlevel=2):_EnvMapleSimReturnPlots:=true:" + "timelimit(" + timeLimit + ", "
                + "eval([MapleSim:-RunSimulation(\"" + modelFile + "\", " + simOpts.getOptionString()
                + ")],TITLE=(()->NULL)));";
    }

    /**
     * The regex "\\\\" matches one backslash, so "C:\w\t" becomes "C:/w/t".
     */
    private static String updatePathSeparator(String path) {
        return path.replaceAll("\\\\", "/");
    }

    /**
     * @param args
     */
    public static void main(String[] args) {
        // The worker count defaults to the number of processors. A "-n" switch can override it.
        int threads = Runtime.getRuntime().availableProcessors();

        List<String> tmp = new ArrayList<String>();

        for (String arg : args) {
            if (arg.startsWith("-")) {
                // The Modelica version property is set before the library load and the model loads
                // below.
                if (arg.equals("-m2.2.1")) {
                    System.setProperty("Modelica.version", "Modelica 2.2.1");
                } else if (arg.equals("-m3.1")) {
                    System.setProperty("Modelica.version", "Modelica 3.1");
                } else if (arg.startsWith("-n")) {
                    // n threads
                    try {
                        // "-n4" gives 4 workers. A non-numeric value keeps the processor count and
                        // prints a warning.
                        threads = Integer.parseInt(arg.substring(2));
                    } catch (NumberFormatException ex) {
                        System.err.println("invalid switch: " + arg);
                    }
                }

            } else {
                tmp.add(arg);
            }
        }

        // Switches are removed from args, and the command word and test names keep their order.
        if (tmp.size() != args.length) {
            args = new String[tmp.size()];
            tmp.toArray(args);
        }

        // The component library is loaded once, before any tester reads a model.
        LibraryLoader.loadLibrary(false);
        _testers = new VmTester[threads];
        for (int i = 0; i < _testers.length; i++) {
            _testers[i] = new VmTester();
        }

        // With no command, usage is shown and the process exits with 0.
        if (args.length < 1) {
            help();
            exit(0);
        }

        String command = args[0];

        if (command.equals("create")) {
            if (args.length < 2) {
                System.out.println("Error: missing argument for 'create'");
                help();
                exit(2);
            }
            for (int i = 1; i < args.length; i++) {
                String name = args[i];
                // The extension is stripped, so "pend.msim" becomes "pend". The file name is then
                // rebuilt, preferring ".msim" over ".mvm".
                int index = name.lastIndexOf('.');
                if (index >= 0) {
                    name = name.substring(0, index);
                }

                String fileName = name + ".msim";
                if (!new File(fileName).exists()) {
                    // try *.mvm file
                    fileName = name + ".mvm";
                }
                // Creating a test always uses the first tester and the working directory.
                _testers[0].createTest(name, fileName);
                System.out.println("test " + name + " created");
                System.out.flush();
            }
        } else if (command.equals("update")) {
            if (args.length < 2) {
                System.out.println("Error: missing argument for 'update'");
                help();
                exit(2);
            }
            String name = args[1];
            int index = name.lastIndexOf('.');
            if (index >= 0) {
                name = name.substring(0, index);
            }

            // Only the first name is updated, and its files are taken from the working directory.
            _testers[0].updateTest(name, null);
            System.out.println("test updated");
            System.out.flush();
        } else if (command.equals("runall") || command.equals("runallseq") || command.equals("runallpar")) {
            // runall and runallseq both run sequentially. runallpar splits each directory's tests
            // across the workers. All three search subdirectories from the absolute working
            // directory.
            if (command.equals("runall")) {
                command = "runallseq";
            }
            long start = System.currentTimeMillis();
            String dir = new File(".").getAbsolutePath();
            dir = updatePathSeparator(dir);
            runAllTests(_testers, dir, true, command.equals("runallpar"), false);
            System.err.println();
            if (_failures != null) {
                for (String s : _failures) {
                    System.err.println(s);
                }
            }
            System.err.println(_testers[0].getStats() + " in " + getTimeString(System.currentTimeMillis() - start));
            System.err.flush();
        } else if (command.equals("retestall")) {
            long start = System.currentTimeMillis();
            String dir = new File(".").getAbsolutePath();
            dir = updatePathSeparator(dir);
            // Retest mode runs sequentially and recursively, and runs only tests that already have
            // a ".out" file from an earlier run.
            runAllTests(_testers, dir, true, false, true);
            System.err.println();
            if (_failures != null) {
                for (String s : _failures) {
                    System.err.println(s);
                }
            }
            System.err.println(_testers[0].getStats() + " in " + getTimeString(System.currentTimeMillis() - start));
            System.err.flush();
        } else if (command.equals("run") || command.equals("runseq") || command.equals("getmo")
                || command.equals("runpar") || command.equals("debug")) {

            if (command.equals("run")) {
                command = "runseq";
            }
            // debug works like runseq, but it turns on printing of every engine command to stderr.
            if (command.equals("debug")) {
                command = "runseq";
                System.setProperty("simtest.debug", "true");
            }
            long start = System.currentTimeMillis();

            // Named tests always run one after another on the first tester. getmo only writes each
            // ".mo" export and runs no simulation.
            if (args.length > 1) {
                boolean result = true;
                for (int i = 1; i < args.length; i++) {
                    String name = args[i];
                    try {
                        int index = name.lastIndexOf('.');
                        if (index >= 0) {
                            name = name.substring(0, index);
                        }
                        if (!_testers[0].runTest(name, !command.equals("getmo"))) {
                            result = false;
                        }
                    } catch (IOException e) {
                        System.out.println("Error: " + e.getMessage());
                        System.out.flush();
                        result = false;
                    }
                }
                // The failure list and the totals are printed only when more than one test was
                // named.
                if (args.length > 2) {
                    System.err.println();
                    if (_failures != null) {
                        for (String s : _failures) {
                            System.err.println(s);
                        }

                    }
                    System.err.println(_testers[0].getStats() + " in "
                            + getTimeString(System.currentTimeMillis() - start));
                    System.err.flush();
                }

                // Exits with 1 if any named test failed, and with 0 otherwise.
                if (!result) {
                    exit(1);
                }
                exit(0);
            } else {
                // Without names, only the working directory is searched, with no recursion. runpar
                // runs its tests in parallel.
                runAllTests(_testers, ".", false, command.equals("runpar"), false);
                System.err.println();
                if (_failures != null) {
                    for (String s : _failures) {
                        System.err.println(s);
                    }
                }
                System.err.println(_testers[0].getStats() + " in " + getTimeString(System.currentTimeMillis() - start));
                exit(0);
            }
        } else if (command.equals("bounds")) {
            // Prints how tests would be split. "bounds 10 4" gives boundaries 0, 2, 4, 6, 10.
            int tests = new Integer(args[1]);
            int cpus = new Integer(args[2]);
            int[] bounds = getConcurrentBoundaries(tests, cpus);
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < bounds.length; i++) {
                if (i > 0) {
                    buffer.append(", ");
                }
                buffer.append(bounds[i]);
            }
            System.err.println("Bounds for " + tests + " tests on " + cpus + " cpus: " + buffer.toString());
            System.err.flush();
        } else {
            System.out.println("unknown command: " + command);
            help();
            exit(2);
        }

        exit(0);
    }

    private static void exit(int code) {
        // main ends through this method, so the engine is shut down before the process exits.
        VmMathEngine.shutdown();
        System.exit(code);
    }

    /**
     * For example, 9500 gives "9500ms", 125000 gives "125s", and 601500 gives "10.017m".
     * Milliseconds are dropped before the minute is computed.
     */
    private static String getTimeString(long time) {
        if (time < 10000) { // 10 secs
            return time + "ms";
        } else if (time / 1000 < 500) { // 500 seconds
            return (time / 1000) + "s";
        }
        double m = (time / 1000) / 60.0; // time in minutes
        return String.format("%.3fm", m);
    }

    private static boolean runAllTests(VmTester[] testers, String dirName, boolean recurse, boolean runInParallel,
            boolean retest) {
        // The top directory gets an empty prefix in progress messages.
        return runAllTests(testers, dirName, recurse, "", runInParallel, retest);
    }

    /**
     * Runs the ".mt" tests of one directory and returns false if any of them failed. When recurse
     * is true, subdirectories are finished before the tests of this directory start.
     */
    private static boolean runAllTests(final VmTester[] testers, final String dirName, final boolean recurse,
            String prefix, final boolean runInParallel, final boolean retest) {
        // Get the list of tests to run in the given dir
        String[] tmp = new File(dirName).list(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                // With recursion, every name without a dot is accepted as a candidate directory.
                // Dotless names that are plain files are dropped in the loop below.
                if (recurse && name.indexOf('.') == -1) {
                    return true;
                }
                int index = name.lastIndexOf(".");

                File out = null;
                // In retest mode, a .mt test is listed only if an earlier run left a
                // matching .out file.
                if (retest && index > 0) {
                    out = new File(dir, name.substring(0, index) + ".out");
                }

                // Otherwise only ".mt" files are kept. In retest mode, the matching ".out" file
                // must also exist.
                return name.endsWith(".mt") && (out == null || out.exists());
            }
        });

        // Sized to all listed names. index counts how many are actually filled with test names.
        final String[] tests = new String[tmp.length];
        int index = 0;

        for (int i = 0; i < tmp.length; i++) {
            File t = new File(dirName, tmp[i]);
            if (t.isDirectory()) {
                // recurse into the directory
                runAllTests(testers, updatePathSeparator(t.getAbsolutePath()), recurse, prefix + tmp[i] + "/",
                        runInParallel, retest);
                continue;
            }
            if (tmp[i].endsWith(".mt")) {
                String name = tmp[i];
                tests[index++] = name;
            }
        }
        if (index == 0) { // nothing to do for this directory
            return true;
        }
        boolean result = true;

        // By default all tests form one slice, run on the calling thread.
        int[] boundaries = { 0, index };
        // Parallel slices are used only when there is more than one test and more than one tester.
        if (runInParallel && index > 1 && testers.length > 1) {
            // Prepare for running tests in parallel
            boundaries = getConcurrentBoundaries(index, testers.length);
        }

        System.out.print("Running all " + index + " tests in directory " + prefix + " ");
        if (boundaries.length > 2) {
            System.out.print("on " + (boundaries.length - 1) + " cpus");
        }
        System.out.println();
        System.out.flush();

        Thread[] threads = null;
        boolean[] threadResults = null;
        // Slice 0 stays on the calling thread, and each other slice gets its own thread, so 4
        // boundaries pairs give 3 slices and 2 new threads.
        if (boundaries.length > 2) {
            threads = new Thread[boundaries.length - 2];
            threadResults = new boolean[boundaries.length - 2];
            final boolean[] results = threadResults;
            for (int i = 1; i < boundaries.length - 1; i++) {
                // start (n-2) threads to run tests in parallel
                // The current thread runs on testers[0], the others use testers[1..]
                final int threadid = i - 1;
                final int start = boundaries[i];
                final int end = boundaries[i + 1];

                threads[threadid] = new Thread() {
                    public void run() {
                        // Each thread writes only its own entry. The joins below make those values
                        // visible to the calling thread.
                        results[threadid] = true;
                        for (int k = start; k < end; k++) {
                            String name = tests[k];
                            try {
                                int index = name.lastIndexOf('.');
                                if (index >= 0) {
                                    name = name.substring(0, index);
                                }
                                // Workers always report to stderr with the test name prefixed, so
                                // their lines can be told apart.
                                if (!testers[threadid + 1].runTest(name, dirName, true, true)) {
                                    results[threadid] = false;
                                }
                            } catch (IOException e) {
                                System.err.println("Error: " + e.getMessage());
                                System.err.flush();
                                results[threadid] = false;
                            }
                        }
                    }
                };
                threads[threadid].start();
            }
        }

        for (int i = boundaries[0]; i < boundaries[1]; i++) {
            // run tests on tester[0]
            String name = tests[i];
            try {
                int ndex = name.lastIndexOf('.');
                if (ndex >= 0) {
                    name = name.substring(0, ndex);
                }
                // The calling thread uses the same prefixed stderr form only when other threads
                // are running too.
                if (!testers[0].runTest(name, dirName, boundaries.length > 2, true)) {
                    result = false;
                }
            } catch (IOException e) {
                System.out.println("Error: " + e.getMessage());
                System.out.flush();
                result = false;
            }
        }

        if (threads != null) {
            try {
                for (int i = 0; i < threads.length; i++) {
                    // Threads are joined in order. An interrupt stops the waiting and returns the
                    // result gathered so far.
                    threads[i].join();
                    if (!threadResults[i]) {
                        result = false;
                    }
                }
            } catch (InterruptedException ignore) {
            }
        }
        return result;
    }

    // divide n elements into m groups
    public static int[] getConcurrentBoundaries(int n, int m) {
        int cpucount = n;
        if (m < n) {
            cpucount = m;
        }

        int chunk = n / cpucount;
        // n = cpucount * chunk + rem
        int[] bounds = new int[cpucount + 1];
        bounds[0] = 0;
        for (int i = 1; i < bounds.length - 1; i++) {
            bounds[i] = bounds[i - 1] + chunk;
        }

        bounds[bounds.length - 1] = n;
        return bounds;
    }

    /**
     * Printed when the command is missing or unknown. The caller decides the exit code.
     */
    public static void help() {
        System.out.println("Usage: simtest <command> <arguments>");
        System.out.println(" commands: create <testname> - create test from <testname>.msim");
        System.out.println("           update <testname> - update test result files with current results");
        System.out.println("           run [<testname>]* - run test(s). With no arguments, run all tests found in dir");
        System.out
                .println("           runall - runs all tests found in the working directory including subdirectories");
        System.out.println("           runallpar - Same as runall but runs tests on n parallel processes, ");
        System.out.println("                       where n is the number of cores or specified by the -n? option");
        System.out.println();
        System.out.println("All run commands accept the following options:");
        System.out.println("    -m2.2.1 = force use of Modelica 2.2.1");
        System.out.println("    -m3.1 = force use of Modelica 3.1  (default)");
        System.out.println("    -n? = specifies number of parallel processes to use.");
        System.out.println("          Only relevant for runallpar and defaults to the number of cores.");
        System.out.println();
        System.out.flush();
    }

    /**
     * Runs the command with no log file.
     */
    public Dag evaluate(String command) {
        return evaluate(command, null);
    }

    /**
     * Borrows a pooled engine connection, runs the command as a blocking evaluation, and returns
     * the connection in a finally block. A Dag result of type 29 with one child is unwrapped. A
     * result of another class becomes a string Dag of its text. A null result stays null.
     */
    public Dag evaluate(String command, FileWriter log) {
        Dag result = null;
        VmMathEngine.VmEngineConnection conn = VmMathEngine.getConnection();
        Object r = null;
        try {
            EvaluationCallback evaluation = new EvaluationCallback(conn, command, log);
            evaluation.process();
            r = evaluation.getResult();
        } finally {
            conn.release();
        }

        if (r == null) {
            result = null;
        } else if (r instanceof Dag) {
            result = (Dag) r;
            if (result.getType() == 29 && result.getLength() == 1) {
                // unwrap a single-element result
                result = result.getChild(0);
            }
            // The unwrapped result then goes through DagUtil's print-slash conversion before it is
            // returned.
            result = DagUtil.getSemanticDataFromPrintslash(result);
        } else {
            result = DagUtil.createStringDag(r.toString());
        }
        return result;
    }

    /**
     * Routes engine events for one evaluation. INFO text and any warnings or errors go to the test
     * log, and other text becomes the evaluation's pending result.
     */
    private static class EvaluationKernelListener extends BlockingEvaluation.BlockingListener {

        /**
         * Log of the current test, or null when nothing is logged.
         */
        private FileWriter _logFile;

        /**
         * Constructs a listener that will register itself on the given evaluation, and use the evaluation to process events.
         * 
         * @param owner
         *            the evaluation using this listener
         */
        protected EvaluationKernelListener(BlockingEvaluation owner, FileWriter log) {
            super(owner);
            _logFile = log;
        }

        /**
         * System events are declined by returning false.
         */
        public boolean processSystem(KernelEvent event) {
            return false;
        }

        @Override
        public boolean processError(KernelEvent event) {
            // The base handler runs first. The evaluator's result after that handling is what gets
            // logged.
            boolean result = super.processError(event);
            log(evaluator.getResult());
            log(NEWLINE);
            return result;
        }

        public boolean processText(KernelEvent event) {
            String data = event.getText();
            // INFO messages are only logged. A Dag of type 29 has its children printed and joined
            // with single spaces.
            if ("INFO".equals(event.getStreamName())) {
                StringBuffer info = new StringBuffer();
                Dag infoDag = event.getDag();
                if (infoDag.getType() == 29) {
                    int len = infoDag.getLength();
                    for (int i = 0; i < len; i++) {
                        Dag child = infoDag.getChild(i);
                        info.append(DagBuilder.lPrint(child, TEXT_PRINT_OPTIONS));
                        info.append(" ");
                    }
                } else {
                    info.append(DagBuilder.lPrint(infoDag, TEXT_PRINT_OPTIONS));
                }

                String infoString = info.toString();
                // Messages starting with "ProgressUpdate:" are left out, so the log holds only the
                // other info lines.
                if (!infoString.startsWith("ProgressUpdate:")) {

                    log(infoString);
                    log(NEWLINE);
                }
            } else {
                // Text from any other stream replaces the pending result, which
                // EvaluationCallback.update later checks.
                evaluator.setPendingResult(data, 1);
            }
            return true;
        }

        @Override
        public boolean processWarning(KernelEvent event) {
            // After the base warning handling, the evaluator's pending result is logged.
            boolean result = super.processWarning(event);
            log(evaluator.getPendingResult());
            log(NEWLINE);
            return result;
        }

        /**
         * Dags are printed with PRINT_OPTIONS, other objects use toString, and null is skipped.
         * Write errors are ignored, so logging never stops a test.
         */
        private void log(Object msg) {
            if (_logFile != null) {
                if (msg instanceof Dag) {
                    msg = DagBuilder.lPrint((Dag) msg, PRINT_OPTIONS);
                    try {
                        _logFile.write((String) msg);
                    } catch (IOException ignore) {
                    }
                } else if (msg != null) {
                    msg = msg.toString();
                    try {
                        _logFile.write((String) msg);
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * A blocking evaluation of one command string. Its listener carries the test's log file.
     */
    private class EvaluationCallback extends BlockingEvaluation {

        private String _command;
        private FileWriter _logFile;

        private EvaluationCallback(VmMathEngine.VmEngineConnection conn, String command, FileWriter file) {
            // The kernel ID and default listener come from the borrowed connection, which evaluate
            // releases after processing.
            super(conn.getKernelID(), conn.getDefaultKernelListener());
            _command = command;
            _logFile = file;
        }

        protected String getCommand() {
            return _command;
        }

        /**
         * Returns true for the base class's formatErrorResults setting.
         */
        protected boolean formatErrorResults() {
            return true;
        }

        /**
         * A pending Dag replaces the result. When nothing is pending, the current result is set
         * again if it is a Dag. A pending non-Dag, such as text from processText, leaves the
         * result as it is.
         */
        protected void update() {
            Object pendingResult = getPendingResult();
            // prefer the pending result, otherwise fall back to the current result
            if (pendingResult instanceof Dag) {
                setResult((Dag) pendingResult);
            } else if (pendingResult == null) {
                Object result = getResult();
                if (result instanceof Dag) {
                    setResult((Dag) result);
                }
            }
        }

        /**
         * Each call gives a new listener bound to this evaluation and its log file.
         */
        protected BlockingEvaluation.BlockingListener getBlockingListener() {
            return new EvaluationKernelListener(this, _logFile);
        }
    }

}
