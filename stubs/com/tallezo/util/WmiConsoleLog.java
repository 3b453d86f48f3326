// Stand-in for the framework's console log: messages at or above a minimum severity are
// written to the standard error stream.
package com.tallezo.util;

public class WmiConsoleLog {

    public enum WmiMessageSeverity {
        INFO, WARNING, ERROR, FATAL
    }

    private static volatile WmiMessageSeverity _minimumSeverity = WmiMessageSeverity.INFO;

    public static WmiMessageSeverity getMinimumSeverity() {
        return _minimumSeverity;
    }

    public static void setMinimumSeverity(WmiMessageSeverity severity) {
        _minimumSeverity = severity;
    }

    public static void logMessage(Object source, String message) {
        logMessage(WmiMessageSeverity.INFO, source, message);
    }

    public static void logMessage(WmiMessageSeverity severity, Object source, String message) {
        if (severity.compareTo(_minimumSeverity) < 0) {
            return;
        }
        String origin = source == null ? ""
                : (source instanceof Class ? ((Class<?>) source).getName() : source.getClass().getName()) + ": ";
        System.err.println("[" + severity + "] " + origin + message);
    }
}
