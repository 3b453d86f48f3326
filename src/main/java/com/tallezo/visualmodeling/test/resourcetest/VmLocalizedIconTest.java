/*
 * Flags each line of a localized resource file that contains ".icon" after its first character,
 * recording the file and the 1-based line number.
 */
package com.tallezo.visualmodeling.test.resourcetest;

public class VmLocalizedIconTest extends VmResourceTestCase {

    private final static String TEST_NAME = "Localized icon test case";
    private final static String TEST_DESCRIPTION =
"Tests for a resource key containing \".icon\" in a localized resource file.\n" +
"Translation of these resources will cause icons to disappear.";

    public VmLocalizedIconTest() {
    }

    public String getName() {
        return TEST_NAME;
    }

    public String getDescription() {
        return TEST_DESCRIPTION;
    }

    protected void runTest(String fileName, String[] content) {
        if (fileName.indexOf("_Localized") > 0) {
            for (int i = 0, len = content.length; i < len; i++) {
                String nextLine = content[i];
                // No line is skipped, so comment lines and continuation lines are checked too.
                if (nextLine.indexOf(".icon") > 0) {
                    failures.add(fileName + " (line " + (i + 1) + ") ");
                }
            }
          }
    }
}
