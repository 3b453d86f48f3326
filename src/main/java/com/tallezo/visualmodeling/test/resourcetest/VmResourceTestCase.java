/*
 * Base class and registry for the resource checks. runTests loads a file's lines as UTF-8 and
 * passes them to each registered instance in array order. processResults lets each instance finish
 * checks that need all files, and reportTestResults prints one summary per instance. These must be
 * called in that order, with runTests once per file, because some instances accumulate state
 * across files and add failures only in processTestResults.
 */
package com.tallezo.visualmodeling.test.resourcetest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public abstract class VmResourceTestCase {

    /**
     * Sorted and free of duplicates, so identical failure text is reported once and entries print
     * alphabetically.
     */
    protected Set<String> failures;

    /**
     * These instances are shared for the whole run, and their state is never reset. Creating the
     * help-link tests initializes their base class, which loads the help database at this point.
     * Locale-specific tests appear once per locale.
     */
    private static final VmResourceTestCase[] TESTS = {
            new VmEndOfLineTest(),
            new VmBinaryEncoderTest("en"),
            new VmBinaryEncoderTest("el"),
            new VmBinaryEncoderTest("es"),
            new VmBinaryEncoderTest("fi"),
            new VmBinaryEncoderTest("fr"),
            new VmBinaryEncoderTest("hu"),
            new VmBinaryEncoderTest("ja"),
            new VmBinaryEncoderTest("ko"),
            new VmBinaryEncoderTest("pl"),
            new VmBinaryEncoderTest("pt_BR"),
            new VmBinaryEncoderTest("sv"),
            new VmBinaryEncoderTest("zh_CN"),
            new VmBinaryEncoderTest("zh_TW"),
            new VmLocalizedIconTest(),
            new VmMissingTooltipTest("en"),
            new VmMissingTooltipTest("ja"),
            new VmMissingLockTest(),
            new VmClassesNamesMisalignmentTest(),
            new VmBadHelpLinkTest(),
            new VmMissingHelpLinkTest()
    };

    public VmResourceTestCase() {
        failures = new TreeSet<String>();
    }

    public abstract String getName();

    public abstract String getDescription();

    /**
     * This method is invoked for each property file that
     * is being tested.
     * @param fileName
     * @param content
     */
    protected abstract void runTest(String fileName, String[] content);

    /**
     * This method is called after all <code>runTests</code>
     * has finished.
     */
    protected void processTestResults() {}

    public static void runTests(String fileName) {
        runTests(fileName, loadFileContent(fileName));
    }

    /**
     * Every test receives the same array, and the tests only read it.
     */
    private static void runTests(String fileName, String[] content) {
        for (VmResourceTestCase test: TESTS) {
            test.runTest(fileName, content);
        }
    }

    public static void processResults() {
        for (VmResourceTestCase test : TESTS) {
            test.processTestResults();
        }
    }

    /**
     * A passing test prints "name:  passes". A failing one prints its count ("1 failure", "3
     * failures"), its description and each failure on its own line, framed by dashed lines.
     */
    public static void reportTestResults() {
        for (VmResourceTestCase test : TESTS) {
            int failureCount = test.failures.size();
            if (failureCount > 0) {
                System.out.println("--------------------------");
            }
            System.out.print(test.getName() + ":  ");
            if (failureCount == 0) {
                System.out.println("passes");
            }
            else {
                System.out.print(failureCount);
                if (failureCount > 1) {
                    System.out.println(" failures");
                }
                else {
                    System.out.println(" failure");
                }
                System.out.println("--------------------------");
                System.out.println(test.getDescription());
                for (String fileName : test.failures) {
                    System.out.println(fileName);
                }
                System.out.println("--------------------------");
            }
        }
    }

    /**
     * Reads the file line by line as UTF-8, without line terminators. If opening or reading fails,
     * the stack trace is printed and the lines read so far are returned, which for a missing file
     * is an empty array.
     */
    private static String[] loadFileContent(String fileName) {
        List<String> list = new ArrayList<String>();
        BufferedReader reader = null;
        File file = new File(fileName);
        FileInputStream fis;
        try {
            fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            reader = new BufferedReader(isr);
            String currentLine = reader.readLine();
            while (currentLine != null) {
                list.add(currentLine);
                currentLine = reader.readLine();
            }
        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        String[] content = new String[list.size()];
        list.toArray(content);
        return content;
    }

    /**
     * Returns the value of the first line whose trimmed key equals propertyKey, joining
     * continuation lines: each trailing backslash is removed and the next line is appended
     * untrimmed. Example: "names = A B\" followed by "  C" returns " A B  C", which tokenizes to
     * A, B, C. An absent key returns an empty string. Continuation lines are appended even if they
     * start with "#".
     */
    protected String getValue(String propertyKey, String[] content) {
        StringBuffer buf = new StringBuffer();
        boolean foundKey = false;
        for (String nextLine: content) {
            if (foundKey) {
                String s = nextLine;
                if (s.endsWith("\\")) {
                    s = s.substring(0, s.length() - 1);
                }
                buf.append(s);
                if (!nextLine.endsWith("\\")) {
                    break;
                }
            }
            else {
                int eq = nextLine.indexOf("=");
                if (eq > 0) {
                    if (nextLine.substring(0, eq).trim().equals(propertyKey)) {
                        String value = nextLine.substring(eq + 1);
                        if (value.endsWith("\\")) {
                            value = value.substring(0, value.length() - 1);
                        }
                        buf.append(value);
                        foundKey = true;
                        if (!nextLine.endsWith("\\")) {
                            break;
                        }
                    }
                }
            }
        }
        return buf.toString();
    }

}
