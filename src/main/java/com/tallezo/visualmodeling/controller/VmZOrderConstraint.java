/*
 * Keeps registered top windows above their bottom windows while this application has focus, and
 * lets them drop back when focus leaves it. addConstraint records each pair in a static map from
 * bottom window to its top windows and attaches one shared listener. When a registered window
 * deactivates with no opposite window, the listener clears always-on-top on every top window. It
 * then arms a flag, and the next activation restores always-on-top, raises visible modal dialogs
 * and unregisters tops that are no longer displayable.
 */
package com.tallezo.visualmodeling.controller;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

/*
 * You create an ZOrderConstraint if you need to modify an existing ModalDialog to lift over
 * this current ModalDialog.
 *
 */
public class VmZOrderConstraint {
    /**
     * Keyed by bottom window; addConstraint always stores a list, so every key has a non-null
     * value.
     */
    private static Map<Window, List<Window>> _windows = new HashMap<Window, List<Window>>();
    /**
     * A single listener serves every window, so its reactivation flag is shared by all of them.
     */
    private static WindowAdapter _listener = new VmZOrderListener();

    private VmZOrderConstraint() {
    }

    public static void addConstraint(Window top, Window bottom) {
        List<Window> topList = _windows.get(bottom);
        // The bottom window gets the listener only when its list is first created.
        if (topList == null) {
            topList = new ArrayList<Window>();
            _windows.put(bottom, topList);
            bottom.addWindowListener(_listener);
        }

        top.addWindowListener(_listener);
        top.setAlwaysOnTop(true);
        topList.add(top);
    }

    private static class VmZOrderListener extends WindowAdapter {
        /**
         * Set only through invokeLater after a deactivation, so it turns true only after events
         * already queued have been dispatched.
         */
        boolean _armReactivate = false;

        public void windowActivated(final WindowEvent event) {
            if (_armReactivate) {
                _armReactivate = false;
                // Every constrained pair is restored on any registered window's activation, not
                // only the pairs of the activated window.
                for (Window window : _windows.keySet()) {
                    List<Window> topList = _windows.get(window);
                    if (topList != null) {
                        // The copy lets dispose remove entries from topList without breaking this
                        // loop.
                        List<Window> processedList = new ArrayList<Window>();
                        processedList.addAll(topList);
                        for (Window processedWindow : processedList) {
                            if (!processedWindow.isDisplayable()) {
                                dispose(processedWindow);
                            } else {
                                if (processedWindow.isVisible()) {
                                    processedWindow.setAlwaysOnTop(true);
                                    if (processedWindow instanceof Dialog && ((Dialog) processedWindow).isModal()) {
                                        processedWindow.toFront();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        public void windowDeactivated(final WindowEvent event) {
            Window window = event.getWindow();
            Window oppositeWindow = event.getOppositeWindow();
            // A non-null opposite window means focus moved to another window of this application,
            // so the constraints stay in force.
            if (window == null || oppositeWindow != null) {
                return;
            }
            for (final Window bottomWindow : _windows.keySet()) {
                List<Window> topList = _windows.get(bottomWindow);
                for (Window topWindow : topList) {
                    if (topWindow.isAlwaysOnTop()) {
                        topWindow.setAlwaysOnTop(false);
                    }
                }
            }
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    _armReactivate = true;
                }
            });
        }

        public void windowClosing(final WindowEvent event) {
            dispose(event.getWindow());
        }

        /**
         * Removes the window from every list that holds it; remove drops only the first occurrence
         * in each list.
         */
        private void dispose(Window window) {
            for (final Window bottomWindow : _windows.keySet()) {
                List<Window> topList = _windows.get(bottomWindow);
                if (topList.contains(window)) {
                    topList.remove(window);
                }
            }
            // The map keeps any key for this window, even once its list is empty.
            window.removeWindowListener(this);
        }
    }
}
