/*
 * Reports commands that have an ".icon" key in a non-localized resource file but no ".tooltip" key
 * in any localized file of this instance's locale. runTest only collects keys. Icon keys from
 * non-localized files go into iconSet, limited to commands in that file's "names" key, and tooltip
 * keys from matching localized files go into tooltipSet. Localized files of other locales are
 * ignored, and tooltip keys in non-localized files are never collected. The sets are compared in
 * processTestResults once every file has been seen.
 */
package com.tallezo.visualmodeling.test.resourcetest;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class VmMissingTooltipTest extends VmResourceTestCase {

    private final static String TEST_NAME = "Missing tooltip test case (locale = %1)";
    private final static String TEST_DESCRIPTION = "Every command that has an icon should also have a tooltip.";

    private String locale;
    private Set<String> iconSet;
    private Set<String> tooltipSet;
    /**
     * First recorded source for each command, taken from whichever icon or tooltip file listed it
     * first. Both sets share this map, so the failure text may name a localized file.
     */
    private Map<String, String> sourceMap;

    public VmMissingTooltipTest(String locale) {
        this.locale = locale;
        iconSet = new HashSet<String>();
        tooltipSet = new HashSet<String>();
        sourceMap = new HashMap<String, String>();
    }

    public String getName() {
        return TEST_NAME.replaceAll("%1", locale);
    }

    public String getDescription() {
        return TEST_DESCRIPTION;
    }

    protected void runTest(String fileName, String[] content) {

        Set<String> testSet = null;
        Set<String> nameSet = null;
        String suffix = null;

        int baseLocaleIndex = fileName.indexOf("_Localized");
        if (baseLocaleIndex > 0) {
            // Extract the locale extension from the filename.
            int prefixIndex = fileName.indexOf("_", baseLocaleIndex + 1);
            int suffixIndex = fileName.indexOf(".", baseLocaleIndex + 1);
            // Example: ".../Menus_Localized_ja.properties" gives localeCode "ja". If the indices
            // are not found, or the code differs, testSet stays null and the file adds nothing.
            if (prefixIndex > 0 && suffixIndex > prefixIndex) {
                String localeCode = fileName.substring(prefixIndex + 1, suffixIndex);
                if (localeCode.equals(locale)) {
                    testSet = tooltipSet;
                    suffix = ".tooltip";
                }
            }
        }
        else {
            testSet = iconSet;
            suffix = ".icon";

            // Limit non-localized entries to commands that are listed in the
            // names key of the resource file.
            nameSet = new HashSet<String>();
            String s = getValue("names", content);
            if (s.length() > 0) {
                StringTokenizer st = new StringTokenizer(s);
                while (st.hasMoreTokens()) {
                    nameSet.add(st.nextToken());
                }
            }
        }

        if (testSet != null) {
            for (String nextLine : content) {
                if (nextLine.startsWith("#") || nextLine.startsWith("_")) {
                    continue;
                }
                int eq = nextLine.indexOf("=");
                if (eq > 0) {
                    String propertyKey = nextLine.substring(0, eq).trim();
                    // A platform suffix is removed first, so "Open.icon.win" is treated as
                    // "Open.icon".
                    if (propertyKey.endsWith(".win") || propertyKey.endsWith(".mac") || propertyKey.endsWith(".unix")) {
                        propertyKey = propertyKey.substring(0, propertyKey.lastIndexOf("."));
                    }
                    if (propertyKey.endsWith(suffix)) {
                        int index = propertyKey.lastIndexOf(".");
                        // Drops the extension and then everything from the last underscore in the
                        // path. For example, ".../Menus_Localized_ja.properties" becomes
                        // ".../Menus_Localized". For a non-localized file, the cut applies to the
                        // last underscore anywhere in the path, if there is one.
                        String localeIndependentFileName = fileName.substring(0, fileName.lastIndexOf("."));
                        int i = localeIndependentFileName.lastIndexOf("_");
                        if (i > 0) {
                            localeIndependentFileName = localeIndependentFileName.substring(0, i);
                        }
                        // Key without its ".icon" or ".tooltip" suffix, e.g. "Open". nameSet is
                        // null for localized files, so every tooltip key of the matching locale is
                        // accepted.
                        String test = propertyKey.substring(0, index);
                        if (nameSet == null || nameSet.contains(test)) {
                            testSet.add(test);
                            if (!sourceMap.containsKey(test)) {
                                // Remember file that caused the test to fail.
                                sourceMap.put(test, localeIndependentFileName);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * We are guaranteed that calls to <code>runTest</code>
     * will have finished before this method is called.
     * Compare icon entries to tooltip entries: for
     * every command with a ".icon" suffix, there should
     * be a corresponding entry with a ".tooltip" suffix.
     */
    @Override
    protected void processTestResults() {
        for (String nextToken : this.iconSet) {
            if (!tooltipSet.contains(nextToken)) {
                this.failures.add(sourceMap.get(nextToken) + ": " + nextToken);
            }
        }
    }
}
