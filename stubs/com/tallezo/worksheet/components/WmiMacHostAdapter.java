// Stand-in for the worksheet's Mac host adapter: queues the files the operating system asks the
// program to open (through java.awt.Desktop's open-file handler, where the platform has one).
package com.tallezo.worksheet.components;

import java.awt.Desktop;
import java.io.File;
import java.util.LinkedList;

public class WmiMacHostAdapter {

    private static final LinkedList<String> _files = new LinkedList<String>();
    private static boolean _queueFilesForOpen = false;
    private static boolean _ready = false;

    private WmiMacHostAdapter() {
    }

    /** While true, files the system asks to open are queued for getNextFileToOpen. */
    public static synchronized void setQueueFilesForOpen(boolean queue) {
        _queueFilesForOpen = queue;
    }

    /**
     * Installs the open-file handler; the adapter is ready once that is done (or not possible).
     * The worksheet's own handlers, asked for with worksheetHandlers, do not exist in this build.
     */
    public static void loadHandlers(boolean worksheetHandlers) {
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_OPEN_FILE)) {
                Desktop.getDesktop().setOpenFileHandler(e -> {
                    synchronized (WmiMacHostAdapter.class) {
                        if (_queueFilesForOpen) {
                            for (File file : e.getFiles()) {
                                _files.add(file.getAbsolutePath());
                            }
                        }
                    }
                });
            }
        } catch (RuntimeException e) {
            // no handler on this platform
        }
        synchronized (WmiMacHostAdapter.class) {
            _ready = true;
        }
    }

    public static synchronized boolean hostAdapterReady() {
        return _ready;
    }

    /** The next queued file, or null when none is queued. */
    public static synchronized String getNextFileToOpen() {
        return _files.poll();
    }
}
