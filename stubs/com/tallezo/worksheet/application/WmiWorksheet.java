// Stand-in for the worksheet application object. The worksheet program itself is not part of
// this build: this keeps its listeners and its windows, and becomes the worksheet (window)
// manager once initialised.
package com.tallezo.worksheet.application;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.worksheet.components.WmiWorksheetWindow;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

public class WmiWorksheet {

    private static final WmiWorksheet _instance = new WmiWorksheet();

    private final List<WmiWorksheetChangeListener> _listeners = new ArrayList<WmiWorksheetChangeListener>();
    private final List<WmiWorksheetWindow> _windows = new ArrayList<WmiWorksheetWindow>();
    private WmiWorksheetGeometryManager _geometryManager = null;

    private WmiWorksheet() {
    }

    public static WmiWorksheet getInstance() {
        return _instance;
    }

    /** Starts the worksheet window management with the given geometry manager. */
    public synchronized void initialize(WmiWorksheetGeometryManager geometryManager) {
        _geometryManager = geometryManager;
    }

    /** The manager of the worksheet windows, or null while the worksheet is not initialised. */
    public synchronized WmiWorksheet getWorksheetManager() {
        return _geometryManager != null ? this : null;
    }

    public synchronized WmiWorksheetGeometryManager getGeometryManager() {
        return _geometryManager;
    }

    public synchronized void addWindow(WmiWorksheetWindow window) {
        _windows.add(window);
    }

    public synchronized void removeWindow(WmiWorksheetWindow window) {
        _windows.remove(window);
    }

    /** The worksheet window whose frame shows the view, or null. */
    public synchronized WmiWorksheetWindow getWindowForView(WmiMathDocumentView view) {
        Window frame = view != null ? SwingUtilities.getWindowAncestor(view) : null;
        for (WmiWorksheetWindow window : _windows) {
            if (frame != null && window.getFrameWindow() == frame) {
                return window;
            }
        }
        return null;
    }

    /** Registers a listener for the worksheet program's changes (which this build never has). */
    public synchronized void addWorksheetListener(WmiWorksheetChangeListener listener) {
        _listeners.add(listener);
    }
}
