package com.tallezo.visualmodeling.application.tools;

import java.io.File;

import javax.swing.filechooser.FileSystemView;

/**
 * Simple Tool for generating a series of shell commands which can be used to add 
 * files in a directory tree to perforce
 */
public class PerforceAdd {
    private static final String SEPARATOR = System.getProperty("file.separator");

    public static void main(String[] args) {
        if (args.length != 2) {
            System.out.println("Usage: PerforceAdd basedir ext");
            return;
        }
        process(args[0], args[1]);
    }

    /**
     * Recurses depth-first, so commands for subdirectories print before their parent's.
     */
    private static void process(String baseDir, String ext) {
        // process all the subdirectories
        File dir = new File(baseDir);
        // The true argument hides hidden files, so hidden directories are not descended into.
        File [] files = FileSystemView.getFileSystemView().getFiles(dir, true);
        for (File file : files) {
            if (file.isDirectory()) {
                process(file.getAbsolutePath(), ext);
            }
        }
        // Emits one wildcard command per directory, even when it holds no files with that
        // extension.
        System.out.println("p4 add " + baseDir + SEPARATOR + "*." + ext);
    }
}
