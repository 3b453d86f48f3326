/*
 * Reports commands listed in the "names" key of non-localized resource files that have no ".lock"
 * or ".proxy" key in any such file. State is kept across files: runTest records the file that
 * first lists each command, plus the commands that have a lock or proxy key. processTestResults
 * runs after every file, so a lock defined in a different file from the command still counts.
 */
package com.tallezo.visualmodeling.test.resourcetest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class VmMissingLockTest extends VmResourceTestCase {

    private final static String TEST_NAME = "Missing lock test case";
    private final static String TEST_DESCRIPTION = "Every command should explicitly state the required lock type.";

    /**
     * Maps each command to the failure text "file: command", taken from the first file that lists
     * it.
     */
    private Map<String, String> sourceMap;
    /**
     * Commands with a ".lock" or ".proxy" key in any non-localized file seen so far; these keys
     * need not be in the names list.
     */
    private Set<String> resolveSet;

    public VmMissingLockTest() {
        sourceMap = new HashMap<String, String>();
        resolveSet = new HashSet<String>();
    }

    public String getName() {
        return TEST_NAME;
    }

    public String getDescription() {
        return TEST_DESCRIPTION;
    }

    protected void runTest(String fileName, String[] content) {
        int baseLocaleIndex = fileName.indexOf("_Localized");
        if (baseLocaleIndex < 0) {
            Set<String> nameSet = new HashSet<String>();
            String s = getValue("names", content);
            if (s.length() > 0) {
                StringTokenizer st = new StringTokenizer(s);
                while (st.hasMoreTokens()) {
                    nameSet.add(st.nextToken());
                }
            }

            for (String nextLine : content) {
                if (nextLine.startsWith("#") || nextLine.startsWith("_")) {
                    continue;
                }
                int eq = nextLine.indexOf("=");
                if (eq > 0) {
                    String propertyKey = nextLine.substring(0, eq).trim();
                    if (propertyKey.endsWith(".lock") || propertyKey.endsWith(".proxy")) {
                        // Drops the last dot segment, so "Save.lock" and "Save.proxy" both record
                        // "Save".
                        propertyKey = propertyKey.substring(0, propertyKey.lastIndexOf("."));
                        resolveSet.add(propertyKey);
                    }
                }
            }

            // Remember the file where the command was first found.
            for (String command: nameSet) {
                if (!sourceMap.containsKey(command)) {
                    sourceMap.put(command, fileName + ": " + command);
                }
            }
        }
    }

    @Override
    protected void processTestResults() {
        for (Map.Entry<String, String> entry : sourceMap.entrySet()) {
            String command = entry.getKey();
            if (!resolveSet.contains(command)) {
                this.failures.add(entry.getValue());
            }
        }
    }
}
