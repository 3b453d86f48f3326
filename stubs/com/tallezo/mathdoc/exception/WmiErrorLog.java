// Stand-in for the framework's error log: the exceptions handed to it are kept (to be saved to a
// file) and, once logging is enabled, printed to the console; verbosity 1 adds stack traces.
package com.tallezo.mathdoc.exception;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayDeque;
import java.util.Deque;

public class WmiErrorLog {
    private static final int KEPT_ENTRIES = 500;
    private static boolean _enabled = false;
    private static int _verbosity = 0;
    private static final Deque<String> _entries = new ArrayDeque<String>();

    public static synchronized void enableLogging(boolean enable) {
        _enabled = enable;
    }

    public static synchronized void setVerbosity(int verbosity) {
        _verbosity = verbosity;
    }

    public static synchronized void log(Throwable t) {
        if (t == null) {
            return;
        }
        StringWriter text = new StringWriter();
        if (_verbosity > 0) {
            t.printStackTrace(new PrintWriter(text));
        } else {
            text.write(t + System.lineSeparator());
        }
        if (_entries.size() == KEPT_ENTRIES) {
            _entries.removeFirst();
        }
        _entries.addLast(text.toString());
        if (_enabled) {
            System.err.print(text);
        }
    }

    /** Writes the kept entries, oldest first. */
    public static synchronized void saveLog(File file) throws IOException {
        try (FileWriter out = new FileWriter(file)) {
            for (String entry : _entries) {
                out.write(entry);
            }
        }
    }
}
