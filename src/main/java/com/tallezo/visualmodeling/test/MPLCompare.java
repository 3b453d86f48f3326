/*
 * Runs as an Ant task or from the command line to send every .mpl file in one directory through a
 * kernel, write the result back out, and report which files come back changed. execute sets up
 * optional log redirection, then parseFiles opens one kernel connection, evaluates each file's
 * text, loads the returned DAG into a fresh submodel and writes it back through VmDagWriter and
 * lprint into a parsedFiles subdirectory. compareFiles then diffs each source against its
 * parsedFiles copy, keeps non-empty diffs in a diffs subdirectory and returns a summary.
 * parseFiles must run first, because compareFiles throws when parsedFiles is missing; the kernel
 * proxy, connection id and listener are static fields set by parseFiles.
 */
package com.tallezo.visualmodeling.test;

import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelConnectionEvent;
import com.tallezo.client.KernelConnectionListener;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelInterfaceProperties;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.MapleServerSocket;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.util.commandlineoptions.CommandOptionException;
import com.tallezo.visualmodeling.application.VisualModeler;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.io.reader.VmDagReader;
import com.tallezo.visualmodeling.io.writer.VmDagWriter;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * MPLCompare
 * 
 * <pre>
 * This is a manual general testing ant task that will parse all mpl files in a specified
 * directory, compare them with their parsed counterparts and, optionally, generate a log
 * file of the output content.
 * 
 * e.g. To invoke:
 * // assume maple.bin.path is set as System property
 * java [-Dmaple.bin.path=<path>] com.tallezo.visualmodeling.test.MPLCompare c:\path\to\source\dir
 * </pre>
 * 
 */
public class MPLCompare extends Task {

  /**
   * Shared by every lprint call in parseFiles; the static block below sets inline and escaped
   * output once, when the class loads.
   */
  private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
  static {
    PRINT_OPTIONS.setInLineIfPossible(true);
    PRINT_OPTIONS.setEscapeResult(true);
  }
  
  /**
   * Static state written by parseFiles: the listener is the monitor that parseFiles waits on, and
   * kernelId names the connection it evaluates on and later shuts down.
   */
  private static TestKernelListener listener = null;
  private static KernelProxy kernelProxy = null;
  private static int kernelId;

  
  /**
   * The first argument must be an existing directory; a missing path or a plain file prints a
   * message and exits with status 0. Both -log and -p consume the following argument, and a
   * trailing -log with no value is reported but the run still goes ahead.
   */
  public static void main(String[] args) {
    
    if (args.length == 0 || args[0].equals("-?")) {
      System.out.println("Usage: \tmplcompare <sourceDir> [-log <logFile>] [-p <mapleBinPath>]");
      return;
    }
    
    File sourcefile = new File(args[0]);
    if (!sourcefile.exists()) {
      System.err.println(sourcefile + " does not exist.");
      System.exit(0);
    }
    else if (!sourcefile.isDirectory()) {
      System.err.println(sourcefile + " is not a directory.");
      System.exit(0);
    }
    MPLCompare mplCompare = new MPLCompare();
    mplCompare.setSource(sourcefile.getAbsolutePath());

    // scan other args
    for (int i=1; i<args.length; i++) {
      if ("-log".equals(args[i])) {
        if (i >= (args.length -1)) {
          System.err.println("-log option expects an argument");
        }
        else {
          String logFile = args[++i];
          mplCompare.setLogfile(logFile);
        }
      }
      else if ("-p".equals(args[i])) {
        String binPath = args[++i];
        mplCompare.setMaplepath(binPath);
      }
    }
    
    mplCompare.execute();
  }
  
  
  /**
   * With a null extension every entry is returned, directories included; otherwise NameFilter
   * keeps names ending in "." plus the extension. File.listFiles returns null when srcDir is not a
   * readable directory.
   */
  public static File[] getFiles(File srcDir, String fileExtension) {
    File[] files = null;
    if (fileExtension == null) {
      files = srcDir.listFiles();
    }
    else {
      files = srcDir.listFiles(new NameFilter(fileExtension));
    }
    return files;
  }
  

  
  ///////////////////////////////////////////////////////////////////////////
  // Ant task methods
  ///////////////////////////////////////////////////////////////////////////
  private String sourceDir;
  private String logFile;
  
  /**
   * Ant maps the task attribute "maplepath" to this setter; it sets a JVM-wide system property,
   * which execute echoes back.
   */
  public void setMaplepath(String mplpath) {
    System.setProperty("maple.bin.path", mplpath);
  }

  public void setSource(String source) {
    this.sourceDir = source;
  }
  
  public void setLogfile(String filepath) {
    logFile = filepath;
  }
  
  /**
   * Captured when the class loads, so progress lines and the final report still reach the original
   * console while System.out and System.err point at the log file.
   */
  private static PrintStream sysout = System.out;
  
  /**
   * Throws BuildException when no source directory was set. If the log file cannot be created, the
   * message is printed and the run continues with output on the console.
   */
  public void execute() throws BuildException {
    if (sourceDir == null) {
      throw new BuildException("Source Directory not set!");
    }
    
    sysout.println("Source directory: " + sourceDir);
    sysout.println("maple.bin.path  : " + System.getProperty("maple.bin.path"));

    PrintStream ps = null;
    if (logFile != null) {
      sysout.println("log file : " + logFile);
      File file = new File(logFile);
      try {
        // Any existing log is deleted and recreated, so each run starts with an empty log.
        if (file.exists()) {
          file.delete();
        }
        file.createNewFile();
        ps = new PrintStream(file);
      } catch (IOException e) {
        sysout.println("Could not create log file: " + logFile);
      }
    }
    
    // Saved so the original streams can be restored once parsing and comparing are done.
    PrintStream stdout = System.out;
    PrintStream stderr = System.err;
    if (ps != null) {
      // reset the out and err to the log file
      System.setOut(ps);
      System.setErr(ps);
    }

    // parse, compare and report
    File srcDir = new File(sourceDir);
    File[] mplFiles = getFiles(srcDir, "mpl");
    MPLCompare.parseFiles(srcDir, mplFiles);
    
    // compareFiles returns "No files to compare" for a null or empty array, so the report is
    // always printed through sysout.
    String report = MPLCompare.compareFiles(mplFiles);
    if (report != null && report.length() > 0) {
      sysout.println(report);
    }
    
    // re-set the output and error
    if (ps != null) {
      System.setOut(stdout);
      System.setErr(stderr);
    }    
  }

  
  /**
   * The name Ant shows for this task.
   */
  public String getTaskName() {
    return "mplcompare";
  }

  /**
   * Parse the mpl files
   */
  public static void parseFiles(File srcDir, File[] mplFiles) {
    // A failure to build the startup arguments is only printed; the connection is still attempted.
    try {
      MapleServerSocket.setStartupArguments(VisualModeler.getKernelStartupArguments());
    } catch (CommandOptionException e) {
      e.printStackTrace();
    }
    
    // start up the kernel
    kernelProxy = KernelProxy.getInstance();
    kernelId = kernelProxy.getNextConnectionID(true);
    listener = new TestKernelListener(kernelId);
    kernelProxy.createKernelConnection(listener);
    
    // wait for connection
    synchronized (listener) {
      while (!listener.isConnected()) {
        try {
          listener.wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
    
    // Outputs go to parsedFiles under the source directory, which compareFiles later looks up by
    // the same name.
    File dstDir = new File(srcDir, "parsedFiles");
    if (!dstDir.exists()) {
      dstDir.mkdir();
    }
    else if (!dstDir.isDirectory()) {
      throw new BuildException(dstDir + " exists and is not a directory!");
    }
    // Removes earlier .mpl outputs so no output from a previous run is left behind.
    deleteDirectoryContents(dstDir, "mpl");

    Reporter reporter = new Reporter();
    reporter.report("Starting parse...");
    reporter.mark();
    
    StringBuffer sb;
    for (int i=0; i<mplFiles.length; i++) {
      sb = new StringBuffer();
      try {
        FileInputStream fis = new FileInputStream(mplFiles[i]);
        // Reads in chunks sized by available() until it reports 0, and decodes the bytes with the
        // platform default charset.
        int count = fis.available();
        while (count > 0) {
          byte[] bytes = new byte[count];
          fis.read(bytes);
          sb.append(new String(bytes)); // expects the default encoding
          count = fis.available();
        }
        // The text is evaluated as a statement, so a terminating semicolon is added when the file
        // does not end with one.
        if (sb.charAt(sb.length()-1) != ';') {
          sb.append(';');
        }
        
        // Clears the result and completion flag of the previous file so its values are not read as
        // this file's.
        listener.reset();
        // The lock is taken before evaluate: a callback on another thread blocks in the
        // synchronized updateNotify until wait releases the lock, so the completion notice cannot
        // arrive between evaluate and wait.
        synchronized (listener) {
          
          kernelProxy.evaluate(kernelId, listener, sb.toString(), MapleNumbers.MRF_MapleParseText2Dotm);
          
          while (!listener.evalComplete()) {
            try {
              listener.wait();
            } catch (InterruptedException e) {
              e.printStackTrace();
            }
          }

          // Null when the kernel reported an error, because processError signals completion
          // without setting a result after reset.
          Dag topDag = listener.getResult();
          if (topDag != null) {
            
            // convert to a submodel
            VmDocumentModel documentModel = new VmDocumentModel();
            VmSubmodel submodel = new VmSubmodel(documentModel);
            // Load failures are only printed; writing still goes ahead with whatever the submodel
            // holds.
            try {
              VmDagReader.loadModel(topDag, submodel);
            } catch (WmiNoReadAccessException e) {
              e.printStackTrace();
            } catch (WmiNoWriteAccessException e) {
              e.printStackTrace();
            }
            String filename = mplFiles[i].getName();
            // create the equivalent destination file
            File dstFile = new File(dstDir, filename);
            try {
              if (!dstFile.exists()) {
                dstFile.createNewFile();
              }
              // The read lock covers DAG generation and the file write, and the finally block
              // releases it even if either throws.
              WmiModelLock.readLock(documentModel, true);
              try {
                // use the submodel to generate a DAG, produce lprint, 
                // then format it.
                topDag = VmDagWriter.createDag(submodel);
                String lprint = DagBuilder.lPrint(topDag, PRINT_OPTIONS);
                String content = VmModelFormatter.linebreak(lprint);
                FileWriter writer = new FileWriter(dstFile);
                writer.append(content);
                writer.close();
              }
              catch (Throwable t) {
                t.printStackTrace();
              }
              finally {
                WmiModelLock.readUnlock(documentModel);
              }
            } catch (IOException e) {
              e.printStackTrace();
            }
          }
          else {
            System.err.println("dag is null");
          }
        }
      } catch (IOException e) {
        e.printStackTrace(System.err);
      }
    }
    reporter.endTimer("parse");
    // Closes the single connection opened at the start, after all files are done.
    KernelProxy.getInstance().shutdownConnection(listener.getKernelID());
  }
  
  
  /**
   * results is reset to true for each entry, so the return value reflects only the last regular
   * file; directories are skipped and do not change it.
   */
  private static boolean deleteDirectoryContents(File rootdir, String extension) {
    boolean results = true;
    Reporter reporter = new Reporter();
    reporter.report("deleting " + rootdir + File.separator + "*." + (extension == null ? "*" : extension));
    reporter.mark();

    File[] files = getFiles(rootdir, extension);
    if (files != null && files.length > 0) {
      for (int i=0; i<files.length; i++) {
        File file  = files[i];
        results = true;
        if (file.isFile()) {
          try {
            results = file.delete();
          } catch (SecurityException e) {
            results = false;
            e.printStackTrace();
          } finally {
            if (!results) {
              System.err.println("Failed to delete file " + file);
            }
          }
        }
      }
    }
    reporter.endTimer("delete");
    return results;
  }
  
  
  /**
   * Compare the mpl files with their parsed counterpart
   */
  public static String compareFiles(File[] mplFiles) {
    StringBuffer sb = null;
    if (mplFiles == null || mplFiles.length == 0) {
      return "No files to compare"; 
    }
    ArrayList<String> diffFiles = new ArrayList<String>();
    File diffsDir = new File(mplFiles[0].getParent(), "diffs");
    if (diffsDir.exists()) {
      if (!diffsDir.isDirectory()) {
        throw new BuildException(diffsDir + " is not a directory");
      }
      // clean it out
      deleteDirectoryContents(diffsDir, "diff");
    }
    else {
      diffsDir.mkdirs();
    }
    
    File parsedDir = new File(mplFiles[0].getParent(), "parsedFiles");
    if (!parsedDir.exists() || parsedDir.isFile()) {
      throw new BuildException(parsedDir + " is not a valid directory.");
    }
    
    String filename;
    // One Diff instance is reused; hasDiffs is read right after each doDiff, so it refers to the
    // current file.
    Diff diff = new Diff();
    
    Reporter reporter = new Reporter();
    reporter.report("Starting compare...");
    reporter.mark();
    
    for (int i=0; i<mplFiles.length; i++) {
      filename = mplFiles[i].getName();
      File parseFile = new File(parsedDir, filename);
      File diffFile = new File(diffsDir, filename + ".diff");
      if (diffFile.exists()) {
        diffFile.delete();
      }
      PrintStream ps = null;
      try {
        // If the diff file cannot be opened, ps stays null and doDiff output stays on the current
        // streams.
        ps = new PrintStream(diffFile);
      } catch (FileNotFoundException e1) {
        e1.printStackTrace();
      }
      PrintStream stdout = System.out;
      PrintStream stderr = System.err;
      // While redirected, anything doDiff prints to the standard streams goes into this file's
      // .diff.
      if (ps != null) {
        System.setErr(ps);
        System.setOut(ps);
      }
        
      diff.doDiff(mplFiles[i].getAbsolutePath(), parseFile.getAbsolutePath());

      if (ps != null) {
        ps.close();
        ps = null;
        // Empty diff files are removed, so the diffs directory holds only files that changed.
        if (!diff.hasDiffs()) {
          diffFile.delete();
        }
        System.setErr(stderr);
        System.setOut(stdout);
      }
      if (diff.hasDiffs()) {
        diffFiles.add(filename);
      }
    }
    reporter.endTimer("compare");

    // For example, three files scanned with one difference in a.mpl gives "# files scanned = 3",
    // "found 1 diffs", "diffs located in <diffsDir>" and "a.mpl" on separate lines.
    sb = new StringBuffer();
    sb.append("# files scanned = ").append(mplFiles.length);
    if (diffFiles.size() > 0) {
      sb.append("\nfound ").append(diffFiles.size()).append(" diffs");
      sb.append("\ndiffs located in ").append(diffsDir);
      for (String name : diffFiles) {
        // the diff file is named after the mpl file, so just append that name
        sb.append('\n').append(name);
      }
    }
    else {
      sb.append("\nNo diffs found.");
    }
    
    return sb.toString();
  }
  
  
  // File Name Filter class, Only accept files with the specified extension.
  private static class NameFilter implements FilenameFilter {
    private String type;

    public NameFilter(String type) {
      this.type = type;
    }
    
    /**
     * With type "mpl", len is 4: "model.mpl" ends in ".mpl" and is accepted, "mpl" is shorter than
     * 4 and rejected, and "X.MPL" is rejected because the match is case-sensitive.
     */
    public boolean accept(File dir, String name) {
      int len = type.length()+1;
      if (name.length() < len) {
        return false;
      }
      String extension = name.substring(name.length() - len);
      if (extension.equals("." + type)) {
        return true;
      }
      return false;
    }
  }


  /**
   * Passes kernel callbacks to the thread waiting in parseFiles: connection and completion flags
   * are set here and announced with notifyAll on this object's monitor.
   */
  private static class TestKernelListener extends VmKernelAdapter implements KernelConnectionListener {

    private KernelConnection _connection = null;
    private int _id;
    private boolean _isConnected = false;
    private boolean evaluationStarted = false;
    private boolean evaluationComplete = false;
    private KernelInterfaceProperties properties = null;
    private Dag _result = null;

    /**
     * Creates a new instance of TestKernelListener.
     * 
     * @param id int
     */
    public TestKernelListener(int id) {
      _id = id;
    }
    
    public void reset() {
      _result = null;
      evaluationStarted = false;
      evaluationComplete = false;;
    }

    /**
     * Synchronized so notifyAll holds the monitor, and so the callback waits until parseFiles has
     * entered wait.
     */
    public synchronized void updateNotify() {
      evaluationComplete = true;
      notifyAll();
    }

    @Override
    public boolean processRealMath(KernelEvent event) {
      // A type-29 DAG with exactly one child is unwrapped, has its Float calls rewritten and is
      // normalized; any other DAG is stored as received.
      _result = event.getDag();
      if (_result.getType() == 29 && _result.getLength() == 1) {
        _result = _result.getChild(0);
        _result = resolveParse(_result);
        _result = DagBuilder.normalize(_result);
      }
      updateNotify();     
      return true;
    }
    
    
    // replaces calls to Float(...) by a dag built from the call's arguments
    private Dag resolveParse(Dag dag) {
      if (dag.getType() == 18) {
        Dag name = dag.getChild(0);
        Dag args = dag.getChild(1);
        String funcname = name.getData();
        if (funcname != null && funcname.equals("Float") && dag.getLength() == 2) {
          dag = Dag.createDag(4, args.getChildrenAsArray(), null, false);
        }
      }
      int length = dag.getLength();
      for (int i=0; i<length; i++) {
        Dag child = dag.getChild(i);
        Dag newChild = resolveParse(child);
        if (newChild != child) {
          Dag[] children = dag.getChildrenAsArray();
          children[i] = newChild;
          dag.setChildren(children);
        }
      }
      return dag;
    }

    @Override
    public boolean processComputationStateChange(KernelEvent event) {
      return true;
    }

    @Override
    public boolean processGet(KernelEvent event) {
      // properties is created in setConnection, so a get request is answered only after a
      // connection was set.
      properties.createGetReply(event.getDag(), event);
      return true;
    }

    @Override
    public boolean processError(KernelEvent event) {
      // Signals completion with the result still null, which parseFiles reports as "dag is null".
      System.err.println(event.getText());
      updateNotify();
      return true;
    }

    public Dag getResult() {
      return _result;
    }

    public boolean evalStarted() {
      return evaluationStarted;
    }

    public boolean evalComplete() {
      return evaluationComplete;
    }
    
    public boolean evalInProgress() {
      return evaluationStarted && !evaluationComplete;
    }
    
    public KernelConnection getConnection() {
      return _connection;
    }
    
    public int getKernelID() {
      return _id;
    }
    
    /**
     * Wakes parseFiles, which is waiting for the connection before it evaluates anything.
     */
    public void processConnection(KernelConnectionEvent e) {
      synchronized (this) {
        _isConnected = true;
        notifyAll();
      }
    }

    public void processDisconnection(KernelConnectionEvent e) {
      _isConnected = false;
    }

    public void setConnection(KernelConnection c) {
      _connection = c;
      properties = new KernelInterfaceProperties(_connection);    
    }

    public boolean isConnected() {
      return _isConnected;
    }
  }
  
  
  //////////////////////////////////////////////////////////////////////////////////////////
  // Helper class
  //////////////////////////////////////////////////////////////////////////////////////////
  private static class Reporter {
    /**
     * Start of the current timing; mark must be called before endTimer, or the elapsed time is
     * measured from the epoch.
     */
    private long time = 0;
    
    public void mark() {
      time = System.currentTimeMillis();
    }
    
    public void endTimer(String state) {
      long elapsedTime = System.currentTimeMillis() - time;
      // For example, mark at 1000 ms and endTimer("parse") at 1250 ms reports "parse took 250 ms".
      report(state + " took " + elapsedTime + " ms");
    }
    
    public void report(String message) {
      // Locks on the shared console stream so lines from different reporters do not interleave.
      synchronized (sysout) {
        sysout.println(message);
      }
    }
  }
}
