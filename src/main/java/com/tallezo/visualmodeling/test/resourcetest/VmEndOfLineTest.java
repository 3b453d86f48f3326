/*
 * Flags every line that ends in a space and whose trimmed text ends in a backslash, recording the
 * file and the 1-based line number.
 */
package com.tallezo.visualmodeling.test.resourcetest;

public class VmEndOfLineTest extends VmResourceTestCase {

    private final static String TEST_NAME = "End of line test";
    private final static String TEST_DESCRIPTION =
"Tests for whitespace after a '\\' character, which prevents an assigned value from continuing on the next line.\n" +
"The problem frequently manifests as trucated menus or palettes.";

    public String getName() {
        return TEST_NAME;
    }

    public String getDescription() {
        return TEST_DESCRIPTION;
    }

    protected void runTest(String fileName, String[] content) {
        for (int i = 0, len = content.length; i < len; i++) {
            String nextLine = content[i];
            // Only a trailing space character triggers the check, so a line ending in a tab is not
            // flagged. Comment lines are checked as well.
            if (nextLine.length() > 0 && nextLine.charAt(nextLine.length() - 1) == ' ') {
                if (nextLine.trim().endsWith("\\")) {
                    failures.add(fileName + " (line " + (i + 1) + ")");
                }
            }
        }
    }
}
