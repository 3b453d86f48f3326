// Stand-in for the framework's platform paths.
package com.tallezo.util;

import java.io.File;

public class PlatformInfo {

    /** The user's home directory, ending in a separator. */
    public static String getUserPath() {
        String home = System.getProperty("user.home");
        return home.endsWith(File.separator) ? home : home + File.separator;
    }
}
