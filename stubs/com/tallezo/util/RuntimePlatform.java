// Stand-in for the framework's platform queries, answered from the JVM's os.name and os.version.
package com.tallezo.util;

public class RuntimePlatform {

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase();
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMac() {
        return osName().startsWith("mac");
    }

    /** Mac OS X 10.2 exactly. */
    public static boolean isMac_10_2() {
        return isMac() && System.getProperty("os.version", "").startsWith("10.2");
    }

    public static boolean isLinux() {
        return osName().startsWith("linux");
    }

    /** Any Unix-like system other than the Mac. */
    public static boolean isUnix() {
        return !isWindows() && !isMac();
    }

    /** Whether the Aqua look and feel, which has its own control styles, is in use. */
    public static boolean hasCustomAppleControlStyles() {
        return isMac() && javax.swing.UIManager.getLookAndFeel() != null
                && "Aqua".equals(javax.swing.UIManager.getLookAndFeel().getID());
    }
}
