/*
 * Reports command names that appear in only one of the "classes" and "names" lists of a
 * non-localized resource file. extractNames reads each list through getValue and normalizes its
 * tokens. findMismatches is called in both directions, and the two calls together report the
 * symmetric difference. A file is skipped when either list is empty or absent.
 */
package com.tallezo.visualmodeling.test.resourcetest;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public class VmClassesNamesMisalignmentTest extends VmResourceTestCase {

    private final static String TEST_NAME = "Mismalignment between classes and names key test case";
    private final static String TEST_DESCRIPTION = "A resource file containing classes = ... and names = ... has one or more command names appearing on one list but not the other.";

    public VmClassesNamesMisalignmentTest() {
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
            Set<String> classNames = extractNames("classes", content);
            Set<String> names = extractNames("names", content);
            if (!classNames.isEmpty() && !names.isEmpty()) {
                findMismatches(classNames, names, fileName);
                // Example: classes {A, B} and names {B, C} give "file: A" from the first call and
                // "file: C" from the second.
                findMismatches(names, classNames, fileName);
            }
        }
    }

    private void findMismatches(Set<String> primarySet, Set<String> secondarySet, String fileName) {
        Set<String> complement = new HashSet<String>();
        complement.addAll(primarySet);
        complement.removeAll(secondarySet);
        for (String nextItem: complement) {
            failures.add(fileName + ": " + nextItem);
        }
    }

    /**
     * Returns the whitespace-separated tokens of the key's value, with any text up to the first
     * colon removed when the colon is not the first character. So "x:Open" becomes "Open", while
     * ":Open" is kept as it is. An absent key yields an empty set.
     */
    private Set<String> extractNames(String propertyKey, String[] content) {
        Set<String> tokenSet = new HashSet<String>();
        String str = getValue(propertyKey, content);
        if (str.length() > 0) {
            StringTokenizer st = new StringTokenizer(str);
            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int colonIndex = token.indexOf(":");
                if (colonIndex > 0) {
                    // strip off a potential prefix ending in ':'
                    token = token.substring(colonIndex + 1);
                }
                tokenSet.add(token);
            }
        }
        return tokenSet;
    }
}
