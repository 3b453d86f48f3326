/*
 * Base for the help-link tests. It limits them to the palette hierarchy file under a
 * BuildResources path, and all subclasses share one help database. That database is filled once,
 * when the class is initialized, with every .hdb file found directly in a fixed lib directory
 * below VmResourceTester.mapleRoot.
 */
package com.tallezo.visualmodeling.test.resourcetest;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.worksheet.help.database.WmiHelpDatabaseException;
import com.tallezo.worksheet.help.database.file.WmiHelpFileDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.filechooser.FileSystemView;

public abstract class VmHelpLinkTest extends VmResourceTestCase {

    protected static WmiHelpFileDatabase db;
    private static final String FILENAME_PATH_INCLUDE = "BuildResources";
    private static final String PALETTE_HIERARCHY_FILE = "palette_hierarchy.properties";

    protected void runTest(String fileName, String[] content) {

        // Both substrings are matched anywhere in the full path, and runImpl runs only when the
        // path contains both.
        if (fileName.contains(FILENAME_PATH_INCLUDE) && fileName.contains(PALETTE_HIERARCHY_FILE)) {
            runImpl(fileName, content);
        }
    }

    protected abstract void runImpl(String fileName, String[] content);

    static {
        db = new WmiHelpFileDatabase();
        // A store that fails to load is logged and skipped, so the tests run against whatever
        // stores did load.
        for (String hdb: findHDBs()) {
            try {
                db.addDatabaseStore(hdb);
            }
            catch (WmiHelpDatabaseException ex) {
                WmiErrorLog.log(ex);
            }
        }
    }

    private static List<String> findHDBs() {
        List<String> list = new ArrayList<String>();
        File libDir = new File(VmResourceTester.mapleRoot, "toolbox/MapleSim/lib");
        if (libDir.exists() && libDir.isDirectory()) {
             // Only the directory's own entries are listed, not its subdirectories, and getFiles
             // with true leaves out hidden files. A missing directory yields an empty list.
             File[] libFiles = FileSystemView.getFileSystemView().getFiles(libDir, true);
             if (libFiles != null) {
                for (File f : libFiles) {
                    String path = f.getAbsolutePath();
                    if (path.endsWith(".hdb")) {
                        list.add(path);
                    }
                }
             }
        }
        return list;
    }
}
