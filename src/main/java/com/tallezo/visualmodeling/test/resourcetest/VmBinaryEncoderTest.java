/*
 * Because each instance accepts only one locale, each localized file is checked by the instance
 * whose locale appears in its name, and each non-localized file by the "en" instance. getName puts
 * that locale in place of "%1". Failures are recorded per key: an encoding mismatch is reported
 * instead of, not as well as, a decoding mismatch.
 */
package com.tallezo.visualmodeling.test.resourcetest;

import com.tallezo.visualmodeling.util.VmRadixSearchTree;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates a radix search tree from the unencoded properties,
 * saves it to a temporary file and then reloads the saved tree.
 * Once saved and reloaded, all keys in the properties are searched
 * for and finally the value for each key is compared with the original
 * value.
 */
public class VmBinaryEncoderTest extends VmResourceTestCase {

    private final static String TEST_NAME = "Binary encoder test (locale = %1)";
    private final static String TEST_DESCRIPTION = "Tests that content added to the localized resource encoder can be properly extracted";

    /**
     * Locale code accepted by this instance, e.g. "en" or "pt_BR", compared with the text after
     * "_Localized_" in the file name.
     */
    private String locale;

    VmBinaryEncoderTest(String locale) {
        this.locale = locale;
    }

    public String getName() {
        return TEST_NAME.replaceAll("%1", locale);
    }

    public String getDescription() {
        return TEST_DESCRIPTION;
    }

    protected void runTest(String fileName, String[] content) {
        // For localized files, the locale code follows the underscore
        // after "_Localized". Non-localized files are treated as "en".
        boolean matchesLocale = true;
        // Example: for ".../Menus_Localized_pt_BR.properties", prefixIndex is the underscore after
        // "Localized" and suffixIndex the dot before "properties", giving localeCode "pt_BR". If
        // either index is not found, matchesLocale keeps its initial true.
        int baseLocaleIndex = fileName.indexOf("_Localized");
        if (baseLocaleIndex > 0) {
            int prefixIndex = fileName.indexOf("_", baseLocaleIndex + 1);
            int suffixIndex = fileName.indexOf(".", baseLocaleIndex + 1);
            if (prefixIndex > 0 && suffixIndex > prefixIndex) {
                String localeCode = fileName.substring(prefixIndex + 1, suffixIndex);
                matchesLocale = localeCode.equals(locale);
            }
        }
        else {
            matchesLocale = locale.equals("en");
        }

        if (matchesLocale) {
            Map<String, String> rawData = new HashMap<String, String>();
            StringBuffer buf = new StringBuffer();
            // Lines ending in a backslash accumulate in buf until a line without one, and the
            // joined text is split at its first '='. Backslashes are kept and no separator is
            // added, so "a = x\" followed by "y" stores "x\y" for key "a". Both trees come from
            // the same map, so this does not affect the comparison. A later duplicate key
            // overwrites the earlier one, and comment lines are skipped even inside a
            // continuation.
            boolean continuation = false;
            for (String nextLine : content) {
                if (nextLine.startsWith("#") || nextLine.startsWith("_")) {
                    continue;
                }
                buf.append(nextLine);
                continuation = nextLine.endsWith("\\");
                if (!continuation) {
                    String property = buf.toString();
                    int eq = property.indexOf("=");
                    if (eq > 0) {
                        rawData.put(property.substring(0, eq).trim(), property.substring(eq + 1).trim());
                    }
                    buf.setLength(0);
                }
            }

            VmRadixSearchTree encodedData = new VmRadixSearchTree(rawData);
            try {
                // The tree goes through a real file so that the saved format is exercised. A file
                // that cannot be deleted afterwards is reported as a failure and then removed when
                // the JVM exits.
                File tempFile = File.createTempFile("radix", null);
                encodedData.save(tempFile.getAbsolutePath());
                VmRadixSearchTree decodedData = VmRadixSearchTree.load(tempFile.getAbsolutePath());
                
                for (Map.Entry<String, String> entry : rawData.entrySet()) {
                    String key = entry.getKey();
                    String rawValue = entry.getValue();
                    String encodedValue = encodedData.get(key);
                    String decodedValue = decodedData.get(key);
                    if (!encodedValue.equals(rawValue)) {
                        failures.add(fileName + ": failed to encode value for key = " + key);
                    }
                    else if (!decodedValue.equals(rawValue)) {
                        failures.add(fileName + ": failed to decode value for key = " + key);
                    }
                }
                if (!tempFile.delete()) {
                    failures.add(fileName + ": open file handle after save and reload of tree");
                    tempFile.deleteOnExit();
                }
            }
            catch (IOException ex) {
                // An IOException is printed and adds no failure.
                ex.printStackTrace();
            }
        }
    }
}
