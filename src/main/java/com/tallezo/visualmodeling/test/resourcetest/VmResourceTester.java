/*
 * Ant task that runs every resource check over the properties files of three source trees. execute
 * collects paths recursively under each tree and passes each file to VmResourceTestCase.runTests.
 * Only after all trees are done does it call processResults and then reportTestResults, so checks
 * that accumulate across files see every file before reporting. The two roots come from
 * environment variables read when the class is initialized.
 */
package com.tallezo.visualmodeling.test.resourcetest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.filechooser.FileSystemView;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class VmResourceTester extends Task {

    public static final File mapleRoot = new File(System.getenv("MAPLE_ROOT"));
    public static final File mapleSimRoot = new File(System.getenv("MAPLESIM_ROOT"));

    private boolean verbose;

    public VmResourceTester() {
        verbose = false;
    }

    public void execute() throws BuildException {
        File internalJavaDir = new File(mapleRoot, "internal/java/com");
        processAll(internalJavaDir);
        File msimJavaDir = new File(mapleSimRoot, "java/src/com");
        processAll(msimJavaDir);
        File buildResourceDir = new File(mapleSimRoot, "BuildResources/Modelica3.1");
        processAll(buildResourceDir);
        if (verbose) {
            System.out.println("--------------------------");
        }
        VmResourceTestCase.processResults();
        VmResourceTestCase.reportTestResults();
    }

    /**
     * Ant passes the verbose attribute as text, and only "true", in any letter case, turns
     * progress output on.
     */
    public void setVerbose(String val) {
        this.verbose = Boolean.parseBoolean(val);
    }

    private void processAll(File dir) {
        if (verbose) {
            System.out.println("Scanning: " + dir);
        }
        Collection<String> fileNames = getAllFiles(dir);
        for (String fileName: fileNames) {
            if (verbose) {
                System.out.println("processing: " + fileName);
            }
            VmResourceTestCase.runTests(fileName);
          }
    }

    private Collection<String> getAllFiles(File file) {
        Collection<String> files = new ArrayList<String>();
        getAllFiles(file, files);
        return files;
    }

    /**
     * Adds each entry whose path ends in "properties" and recurses into other directories.
     * getFiles with true leaves out hidden entries, and a null listing ends this branch.
     */
    private void getAllFiles(File dir, Collection<String> paths) {
        FileSystemView fp = FileSystemView.getFileSystemView();
        File[] children = fp.getFiles(dir, true);
        if (children == null) {
            return;
        }
        for (int i = 0, count = children.length; i < count; i++) {
            File file = children[i];
            String path = file.getAbsolutePath();
            if (path.endsWith("properties")) {
                paths.add(path);
            }
            else if (file.isDirectory()) {
                getAllFiles(file, paths);
            }
        }
    }

    /**
     * Runs the task outside Ant with progress output on.
     */
    public static void main(String args[]) {
        VmResourceTester tester = new VmResourceTester();
        tester.setVerbose("true");
        tester.execute();
    }
}
