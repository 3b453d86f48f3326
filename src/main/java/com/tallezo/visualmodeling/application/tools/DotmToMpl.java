/*
 * Reads the zip archive named as the single argument and, for each entry whose name ends in ".m",
 * parses it into a Dag, prints it with the shared LPrint options, line-breaks the text and writes
 * it beside the archive as the entry path plus "pl". Output paths are checked against the
 * archive's canonical directory, so entries that would land outside it are reported and skipped.
 * Entries are handled one at a time in archive order, and the first I/O error ends the run.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * Class for creating generated files containing the LPrint of the
 * sources of Submodels.
 */
public class DotmToMpl {

    /**
     * Set once in the static block (inline where possible, escaped result) and reused for every
     * entry.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS;


    static {
        PRINT_OPTIONS = new WmiLPrintOptions();
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }


    public static void main(String[] args) {
        if ((args == null) || (args.length != 1)) {
            System.out.println("Usage: DotmToMpl zipfile");
            return;
        }
        String fileName = args[0];
        File infile = new File(fileName);
        // A bare file name has no parent, so output then goes under the current directory.
        File root = infile.getParentFile();
        if (root == null) {
            root = new File(".");
        }
        try {
            String rootPath = root.getCanonicalPath();
            // The trailing separator makes the prefix test exact: for root "/data/ex", a path in
            // the sibling "/data/ex2" would otherwise pass startsWith.
            if (!rootPath.endsWith(File.separator)) {
                rootPath = rootPath + File.separator;
            }
            ZipFile zip = new ZipFile(infile);
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (name.endsWith(".m")) {
                    // For example, entry "arm/Link.m" becomes "<root>/arm/Link.mpl".
                    File outfile = new File(root.getAbsoluteFile() + "/" + name + "pl");
                    // Canonicalising resolves ".." segments, so an entry such as "../x.m" falls
                    // outside rootPath and is skipped.
                    if (!outfile.getCanonicalPath().startsWith(rootPath)) {
                        System.err.println("skipping entry outside of " + root + ": " + name);
                        continue;
                    }
                    InputStream is = zip.getInputStream(entry);
                    Dag dag = DagBuilder.create(is);
                    DagBuilder.reset();
                    String lprint = VmModelFormatter.linebreak(DagBuilder.lPrint(dag, PRINT_OPTIONS));
                    // Nested entry paths need their directories before the writer can open the
                    // file.
                    outfile.getParentFile().mkdirs();
                    FileWriter fw = new FileWriter(outfile);
                    fw.write(lprint);
                    fw.close();
                }
            }
        } catch(ZipException ze) {
            // Either exception stops the loop, so later entries are not converted.
            ze.printStackTrace();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
