/*
 * Supplies the inspector's interactive document view. The constructor registers a view builder for
 * each inspector tag, and controller builders keyed by class-name strings for inspector, math and
 * text tags. It also swaps in a mouse listener that never starts drags and installs a context
 * manager. Inline description tooltips start from marker moves, focus loss or callers of
 * updateTooltip, which find the enclosing group view and hand it to a tooltip manager. The
 * manager's background thread applies the pending group after a delay and shows or hides a popup
 * on the Swing thread. A one-shot Swing timer clears the tooltip after a timeout, and static
 * helpers read and write the tooltip preference.
 */
package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.WmiDocumentType;
import com.tallezo.mathdoc.controller.WmiMathDocumentMouseListener;
import com.tallezo.mathdoc.controller.WmiReflectingControllerBuilder;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInteractiveDocumentView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewBuilder;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.inspectors.controller.VmInspectorContextManager;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorDocumentModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorTag;
import com.tallezo.visualmodeling.controller.VmClipboardManager;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Inspector document with a fixed zoom, per-tag view and controller builders, and a per-instance
 * inline tooltip manager.
 */
public class VmInspectorDocumentView extends WmiInteractiveDocumentView {
    private static final long serialVersionUID = 4561182700406973368L;

    /**
     * One shared type instance is returned by every inspector view's getDocumentType.
     */
    public static final WmiDocumentType DOCUMENT_TYPE = new VmInspectorDocumentType();

    /**
     * Prefix with a trailing dot; appending a simple class name forms the fully qualified name
     * handed to each reflecting builder, so a renamed or moved controller class is not caught by
     * the compiler.
     */
    public static final String BASE_CONTROLLER_PACKAGE = "com.tallezo.visualmodeling.components.inspectors.controller.";
    /**
     * Prefix for the math and text controllers, which come from the general controller package
     * rather than the inspector one.
     */
    private final static String BASE_CONTROLLER_PATH = "com.tallezo.visualmodeling.controller.";

    /**
     * Returned by getZoomFactor whatever zoom the user chooses elsewhere.
     */
    private final static int FIXED_ZOOM = 100;

    /**
     * Milliseconds, used three ways: the initial show delay, the hide delay after a tooltip
     * appears, and the elapsed-time threshold the monitor thread compares against
     * currentTimeMillis.
     */
    private final static int TOOLTIP_DELAY = 100;
    /**
     * Delay in milliseconds of the one-shot Swing timer that clears a shown tooltip through
     * actionPerformed.
     */
    private final static int TOOLTIP_TIMEOUT = 2000;
    public final static boolean DEBUG_TOOLTIP = false;

    /**
     * When true, the manager updates its state and delays but never creates or hides a popup
     * window.
     */
    public final static boolean DEBUG_INLINE_TIP = false;

    /**
     * Null until setToolTipLocation is called; once set, it replaces the superclass location for
     * every later tooltip request.
     */
    private Point _tooltipLocation;

    /**
     * Created during field initialization, right after the super constructor returns, so every
     * document view starts its own monitor thread.
     */
    protected VmInspectorTooltipManager _tooltipManager = new VmInspectorTooltipManager();

    public VmInspectorDocumentView() {
        // The document builds its own empty inspector model here instead of receiving one.
        super(new VmInspectorDocumentModel(), null, null, true);

        // custom mouse listener
        replaceMouseListener(new VmInspectorMouseListener(this));

        // Each builder below creates the view for models carrying the matching inspector tag.
        WmiViewFactory factory = this.getViewFactory();
        factory.addViewMapping(VmInspectorTag.VM_EDIT_FIELD_TAG, new VmEditFieldBuilder());
        factory.addViewMapping(VmInspectorTag.VM_LABEL_TAG, new VmLabelBuilder());
        factory.addViewMapping(VmInspectorTag.VM_GROUP_TAG, new VmGroupBuilder());
        factory.addViewMapping(VmInspectorTag.VM_LIST_FIELD_TAG, new VmListBuilder());
        factory.addViewMapping(VmInspectorTag.VM_BUTTON_TAG, new VmButtonBuilder());
        factory.addViewMapping(VmInspectorTag.VM_PROJECTMANAGER_BUTTON_TAG, new VmProjectManagerButtonBuilder());
        factory.addViewMapping(VmInspectorTag.VM_TOGGLE_BUTTON_TAG, new VmToggleButtonBuilder());

        factory.addControllerMapping(VmInspectorTag.VM_BUTTON_TAG, new WmiReflectingControllerBuilder(BASE_CONTROLLER_PACKAGE
                + "VmInspectorButtonController"));
        factory.addControllerMapping(VmInspectorTag.VM_PROJECTMANAGER_BUTTON_TAG, new WmiReflectingControllerBuilder(BASE_CONTROLLER_PACKAGE
                + "VmProjectManagerInspectorButtonController"));
        // Toggle buttons reuse the plain button controller; only their view builder differs.
        factory.addControllerMapping(VmInspectorTag.VM_TOGGLE_BUTTON_TAG, new WmiReflectingControllerBuilder(BASE_CONTROLLER_PACKAGE
                + "VmInspectorButtonController"));
        factory.addControllerMapping(VmInspectorTag.VM_EDIT_FIELD_TAG, new WmiReflectingControllerBuilder(BASE_CONTROLLER_PACKAGE
                + "VmInspectorEditFieldController"));
        factory.addControllerMapping(VmInspectorTag.VM_LIST_FIELD_TAG, new WmiReflectingControllerBuilder(BASE_CONTROLLER_PACKAGE
                + "VmInspectorListController"));
        // Labels and the inspector document root share the event sink controller.
        factory.addControllerMapping(VmInspectorTag.VM_LABEL_TAG, new WmiReflectingControllerBuilder(BASE_CONTROLLER_PACKAGE
                + "VmEventSinkController"));
        factory.addControllerMapping(VmInspectorTag.VM_INSPECTOR_DOC, new WmiReflectingControllerBuilder(BASE_CONTROLLER_PACKAGE
                + "VmEventSinkController"));
        factory.addControllerMapping(VmInspectorTag.VM_GROUP_TAG, new WmiReflectingControllerBuilder(BASE_CONTROLLER_PACKAGE
                + "VmInspectorGroupController"));


        // add the math controller builder for math tags
        WmiReflectingControllerBuilder builder = new WmiReflectingControllerBuilder(BASE_CONTROLLER_PATH
                + "VmMathController");
        factory.addControllerMapping(WmiModelTag.MATH_ROW, builder);
        factory.addControllerMapping(WmiModelTag.MATH_FRAC, builder);
        factory.addControllerMapping(WmiModelTag.MATH_NROOT, builder);
        factory.addControllerMapping(WmiModelTag.MATH_SQUARE_ROOT, builder);
        factory.addControllerMapping(WmiModelTag.MATH_SUPERSCRIPT, builder);
        factory.addControllerMapping(WmiModelTag.MATH_SUBSCRIPT, builder);
        factory.addControllerMapping(WmiModelTag.MATH_UNDER_OVER, builder);
        factory.addControllerMapping(WmiModelTag.MATH_OVER, builder);
        factory.addControllerMapping(WmiModelTag.MATH_UNDER, builder);
        factory.addControllerMapping(WmiModelTag.MATH_SUB_SUP, builder);
        factory.addControllerMapping(WmiModelTag.MATH_OPERATOR, builder);
        factory.addControllerMapping(WmiModelTag.MATH_IDENTIFIER, builder);
        factory.addControllerMapping(WmiModelTag.MATH_SPACE, builder);
        factory.addControllerMapping(WmiModelTag.MATH_TEXT, builder);
        factory.addControllerMapping(WmiModelTag.MATH_TABLE, builder);
        factory.addControllerMapping(WmiModelTag.MATH_TABLE_ROW, builder);
        factory.addControllerMapping(WmiModelTag.MATH_TABLE_CELL, builder);
        factory.addControllerMapping(WmiModelTag.MATH_NUMERIC, builder);
        factory.addControllerMapping(WmiModelTag.MATH_ACTION, builder);
        factory.addControllerMapping(WmiModelTag.MATH_AMBIGUOUS, builder);
        factory.addControllerMapping(WmiModelTag.MATH_FENCED, builder);
        factory.addControllerMapping(WmiModelTag.MATH_STYLE, builder);
        factory.addControllerMapping(WmiModelTag.MATH_PHANTOM, builder);
        factory.addControllerMapping(WmiModelTag.MATH_PROXY_LABEL, builder);
        factory.addControllerMapping(WmiModelTag.MATH_ERROR, builder);
        factory.addControllerMapping(WmiModelTag.MATH_STRING, builder);
        factory.addControllerMapping(WmiModelTag.MATH_MULTISCRIPTS, builder);
        factory.addControllerMapping(WmiModelTag.MATH_PRESCRIPTS, builder);
        factory.addControllerMapping(WmiModelTag.MATH_NONE, builder);


        // Plain text models get their own controller, separate from the math controller.
        WmiReflectingControllerBuilder controllerBuilder = new WmiReflectingControllerBuilder(BASE_CONTROLLER_PATH
                + "VmTextController");
        factory.addControllerMapping(WmiModelTag.TEXT, controllerBuilder);

        // add context manager for right click popups, etc
        setContextManager(new VmInspectorContextManager());
    }

    /**
     * Are parameter inline tooltips enabled?
     * 
     * @return true if inline tooltips are enabled
     */
    public static boolean areTooltipsEnabled() {
        // Enabled by default; only the exact string "false" disables tooltips, so a missing
        // property or "FALSE" leaves them on.
        boolean enabled = true;
        String prop = VmProperties.getProperty("palette", "ShowParameterTooltips");
        if (prop != null && prop.equals("false")) {
            enabled = false;
        }
        return enabled;
    }

    /**
     * Can inline tooltips be shown for the current inspector?
     * 
     * @return true unless the application is not active or parameter tooltips are disabled
     */
    public static boolean canDisplayTooltips() {
        // The preference alone is not enough: the frame singleton must also exist and hold window
        // focus, so tooltips stop when the application is in the background.
        boolean enabled = areTooltipsEnabled();
        if (enabled) {
            VisualModelerFrameWindow window = VisualModelerFrameWindow.getInstance();
            if (window == null || !window.hasWindowFocus()) {
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * Enable or disable parameter tooltips
     * 
     * @param enable
     *            true to enable inline tooltips
     */
    public static void setTooltipsEnabled(boolean enable) {
        // Writes the same literal that areTooltipsEnabled compares against.
        VmProperties.setProperty("palette", "ShowParameterTooltips", enable ? "true"
                : "false");
    }

    public WmiDocumentType getDocumentType() {
        return DOCUMENT_TYPE;
    }

    public int getZoomFactor() {
        return FIXED_ZOOM;
    }

    /**
     * Get the current tooltip location.
     */
    public Point getToolTipLocation(MouseEvent event) {
        // Falls back to the superclass placement until a location has been set.
        return (_tooltipLocation != null) ? _tooltipLocation : super.getToolTipLocation(event);
    }

    /**
     * Set the location to draw the tooltip at.
     */
    public void setToolTipLocation(int x, int y) {
        _tooltipLocation = new Point(x, y);
    }

    /**
     * Calls the superclass first so the marker's new position is in place before it is scrolled
     * into view and read back.
     */
    public void notifyMarkerPositionChanged() {
        super.notifyMarkerPositionChanged();

        // Make sure that the position marker is visible
        WmiPositionMarker marker = getPositionMarker();
        // Stays null when there is no marker, which leads to a null active group below.
        WmiPositionedView view = null;
        if (marker != null) {
            marker.scrollVisible();
            view = marker.getView();
        }

        // Look for an inline description to display
        if (VmInspectorGroupView.areInlineDescriptionsEnabled()) {

            // Determine the group view that is affected by the markers position
            VmInspectorGroupView group = null;
            // The group is either the marker's view itself or its nearest ancestor tagged as a
            // group, e.g. an edit field inside a group resolves to that group; otherwise the
            // active group is cleared.
            if (view instanceof VmInspectorGroupView) {
                group = (VmInspectorGroupView) view;
            } else {
                WmiCompositeView parent =
                        WmiViewSearcher.findFirstAncestor(view, WmiViewSearcher.matchModelTag(VmInspectorTag.VM_GROUP_TAG));
                if (parent instanceof VmInspectorGroupView) {
                    group = (VmInspectorGroupView) parent;
                }
            }

            VmInspectorGroupView.setActiveGroup(group);

            // Reset the inline tip
            updateTooltip(null);
        }
    }

    /**
     * Update the visible tooltip for the new cursor position.
     * 
     * @param view
     *            the view below the cursor, or <tt>null</tt> to hide the tooltip
     */
    public void updateTooltip(WmiView view) {
        // Stays true unless a group is found, so a null view, disabled tooltips, or a view outside
        // any group all clear the pending group.
        boolean reset = true;

        // Check if a tooltip was requested by the mouse position or markers position
        if (view != null && VmInspectorDocumentView.canDisplayTooltips()) {

            // Extract the inspector group for the new tooltip
            VmInspectorGroupView group = null;
            if (view instanceof VmInspectorGroupView) {
                group = (VmInspectorGroupView) view;
            } else {
                WmiCompositeView parent =
                        WmiViewSearcher.findFirstAncestor(view, WmiViewSearcher.matchModelTag(VmInspectorTag.VM_GROUP_TAG));
                if (parent instanceof VmInspectorGroupView) {
                    group = (VmInspectorGroupView) parent;
                }
            }

            // Initiate a new tooltip for the group
            if (group != null) {
                reset = false;
                // The manager's setInspectorGroup calls notifyAll, which needs the manager's
                // monitor; calling it without this block would throw IllegalMonitorStateException.
                synchronized (_tooltipManager) {
                    _tooltipManager.setInspectorGroup(group);
                }
            }
        }

        // Reset the current tooltip unless it was just triggered
        if (reset) {
            synchronized (_tooltipManager) {
                _tooltipManager.setInspectorGroup(null);
            }
        }
    }

    /**
     * Utility method to notify the context manager after a context menu popup was requested
     */
    public void notifyPopupRequest(WmiView view, MouseEvent event) {
        // No-op when no context manager has been installed.
        if (contextManager != null) {
            contextManager.popupRequestNotification(view, event);
        }
    }

    public G2DDrawingContext getDrawingContext() {
        // Borrows the drawing context of the frame's active document; returns null when there is
        // none or when this inspector is itself the active document.
        WmiMathDocumentView activeDocument = VisualModelerFrameWindow.getActiveDocument();
        if (activeDocument != null && activeDocument != this) {
            return activeDocument.getDrawingContext();
        }
        return null;
    }

    public WmiClipboardManager getClipboardManager() {
        // Created lazily on first request and then reused.
        if (clipboardManager == null) {
            clipboardManager = new VmClipboardManager(this);
        }
        return clipboardManager;
    }

    public WmiCompositeModel getDeleteBoundary(WmiCompositeModel model) throws WmiNoReadAccessException {
        // An edit field model is its own delete boundary. Otherwise the nearest MATH ancestor is
        // used, or the model itself if it is tagged MATH; null when neither applies.
        if (model instanceof VmInspectorEditFieldModel) {
            return model;
        }
        WmiCompositeModel mathRow = WmiModelSearcher.findFirstAncestor(model, WmiModelSearcher.matchModelTag(WmiModelTag.MATH));
        if (mathRow == null && model.getTag() == WmiModelTag.MATH) {
            mathRow = model;
        }
        return mathRow;
    }

    /**
     * Recursively invalidate and revalidate composite inspector models
     * 
     * @throws WmiNoReadAccessException
     */
    protected void revalidateLayout() throws WmiNoReadAccessException {
        // invalidate containers first
        invalidate(rootView, VmInspectorTag.VM_GROUP_TAG);
        // invalidate leaf nodes (edit fields, etc)
        invalidate(rootView, VmInspectorTag.VM_EDIT_FIELD_TAG);
        // revalidate adaptive views
        invalidateAdaptiveViews(rootView);
    }

    /**
     * Update the inline tooltips state when focus is changed.
     */
    public void focusLost(FocusEvent event) {
        // Superclass focus handling runs before the inline tooltip is cleared.
        super.focusLost(event);
        // Reset the current tooltip (regardless of where focus transfer comes from)
        updateTooltip(null);

        // If this inspector document lost focus while one of its own edit fields
        // is active, reset the tooltip again.
        if (event.getComponent() == this) {

            // Check if an edit field inside this document is active
            VmInspectorEditFieldView editField = VmInspectorEditFieldView.getActive();
            // Applies only when the active edit field belongs to this document, not to another
            // inspector.
            if (editField != null && editField.getDocumentView() == this) {
                updateTooltip(null);
            }
        }
    }

    /**
     * Mouse listener that keeps the standard document behavior except dragging.
     */
    private static class VmInspectorMouseListener extends WmiMathDocumentMouseListener {
        private VmInspectorMouseListener(WmiMathDocumentView documentView) {
            super(documentView);
        }

        /**
         * Returning false stops any drag from starting in the inspector.
         */
        protected boolean enableDragOperation(MouseEvent e) {
            // Disable dragging in the inspector
            return false;
        }
    }

    /**
     * Class for managing and rendering the inline description tooltip.
     */
    protected class VmInspectorTooltipManager implements Runnable, ActionListener {

        // The tooltip component and current popup window
        private JToolTip _tooltip;
        /**
         * Non-null only while a popup is shown. updateTooltipImmediately sets it and resetTooltip
         * hides it and clears it.
         */
        private transient Popup _tipWindow = null;

        // The current state of the tooltip
        private VmInspectorGroupView _activeGroup = null;
        /**
         * The monitor thread loops while this differs from _activeGroup. A null pending group
         * means the tooltip should be hidden.
         */
        private VmInspectorGroupView _pendingGroup = null;

        // Timers for triggering setting and resetting
        private long _requestTime = 0;
        /**
         * Set and reset delays swap roles. Before a tooltip shows, showing waits TOOLTIP_DELAY and
         * hiding is immediate. Once shown, switching to another group is immediate and hiding
         * waits, until resetTooltip restores the start values.
         */
        private int _setDelay = TOOLTIP_DELAY;
        private int _resetDelay = 0;
        /**
         * Created lazily on the first shown tooltip and reused afterwards.
         */
        private javax.swing.Timer _resetTimer = null;

        /**
         * Tooltip component whose size and painting come from the active group's tooltip edit
         * field instead of tooltip text.
         */
        private class VmGroupToolTip extends JToolTip {
            private static final long serialVersionUID = -1990853850832826681L;

            private VmGroupToolTip() {
                // Tooltip component rendering the inline description of the active group
                setComponent(VmInspectorDocumentView.this);
                setUI(new VmGroupToolTipUI());
            }

            public Dimension getPreferredSize() {
                // Zero size when there is no active group or no tip field. Otherwise field width
                // plus 5 plus horizontal insets, e.g. a 200x18 field with 2-pixel insets gives
                // 209x22.
                Dimension dim = new Dimension(0, 0);
                if (_activeGroup != null) {
                    VmInspectorEditFieldView tipField = _activeGroup.getTooltip();
                    if (tipField != null) {
                        dim.width = tipField.getWidth() + 5;
                        dim.height = tipField.getHeight();

                        Insets insets = this.getInsets();
                        if (insets != null) {
                            dim.width += insets.left + insets.right;
                            dim.height += insets.top + insets.bottom;
                        }
                    }
                }
                return dim;
            }

            private class VmGroupToolTipUI extends BasicToolTipUI {

                /**
                 * Draws only the tip field, clipped to the tooltip's bounds, using a render
                 * context of the group's document view; the default tooltip text is never painted.
                 */
                public void paint(Graphics g, JComponent c) {
                    if (_activeGroup != null) {
                        VmInspectorEditFieldView tipField = _activeGroup.getTooltip();
                        if (tipField != null) {
                            tipField.draw(g, new WmiRenderContext(_activeGroup.getDocumentView()), c.getBounds());
                        }
                    }
                }
            }

        }

        /**
         * Starts the monitor thread at once; run ends only when the document's model becomes null.
         */
        protected VmInspectorTooltipManager() {
            _tooltip = new VmGroupToolTip();
            Thread monitor = new Thread(this, "inspector tooltip monitor");
            monitor.start();
        }

        /**
         * Callers must hold this manager's monitor because of notifyAll below.
         */
        protected void setInspectorGroup(VmInspectorGroupView group) {
            // Stop a pending reset of the tooltip
            if (_resetTimer != null && _resetTimer.isRunning()) {
                // Stopping the timer keeps an older timeout from clearing a newer request.
                _resetTimer.stop();
            }

            // Check if the group is changing
            if (group != _pendingGroup) {
                _pendingGroup = group;
                _requestTime = System.currentTimeMillis();
                notifyAll();
            }
        }

        /**
         * Runs on the Swing thread when the reset timer fires; synchronizing first gives
         * setInspectorGroup the monitor it needs for notifyAll.
         */
        public void actionPerformed(ActionEvent event) {
            synchronized (this) {
                setInspectorGroup(null);
            }
        }

        public void run() {
            // Continually try to update the tooltip state
            while (true) {
                synchronized (this) {
                    // A null document model ends the thread after hiding any tooltip.
                    if (getModel() != null) {
                        while (_pendingGroup != _activeGroup) {
                            long now = System.currentTimeMillis();
                            // Only whether the delay is zero matters here; the actual wait length
                            // is always measured against TOOLTIP_DELAY. For example, with a
                            // request at t=1000, the loop sleeps in 25 ms slices until t is past
                            // 1100, then applies the pending group.
                            int delay = ((_pendingGroup != null) ? _setDelay : _resetDelay);

                            // Check if the triggering delay has already passed
                            if (delay == 0) {
                                // Trigger immediately
                                _activeGroup = _pendingGroup;
                                updateTooltip();
                            } else if (now - _requestTime > TOOLTIP_DELAY) {
                                // Triggering delay has expired
                                _activeGroup = _pendingGroup;
                                updateTooltip();
                            } else {
                                // Wait for the delay to expire
                                try {
                                    // sleep keeps the monitor, so callers of setInspectorGroup can
                                    // block for up to one 25 ms slice while a delay is pending.
                                    Thread.sleep(25);
                                } catch (InterruptedException e) {
                                }
                            }
                        }

                        // Wait until the next notification to check the group again
                        try {
                            // wait releases the monitor until setInspectorGroup calls notifyAll
                            // for a changed group.
                            wait();
                        } catch (InterruptedException e) {
                        }
                    } else {
                        // Reset and terminate when the associated model is cleared
                        resetTooltip();
                        break;
                    }
                }
            }
        }

        /**
         * Update the tooltip display in the Swing thread.
         */
        private void updateTooltip() {
            // Swing components may only be touched on the event dispatch thread, so calls from the
            // monitor thread are queued with invokeLater.
            if (SwingUtilities.isEventDispatchThread()) {
                updateTooltipImmediately();
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        updateTooltipImmediately();
                    }
                });
            }
        }

        /**
         * Updates the current tooltip display from this Swing thread.
         * 
         * @pre This method can only be called from the Swing event dispatching thread
         */
        private void updateTooltipImmediately() {
            boolean active = false;
            VmInspectorDocumentView document = VmInspectorDocumentView.this;
            // isShowing is required because getLocationOnScreen throws
            // IllegalComponentStateException for a component that is not on screen.
            if (_activeGroup != null && document.isShowing()) {
                // Find the location to display the tooltip
                Point position = document.getLocationOnScreen();
                // Adds the group's offset within the document to the document's screen origin,
                // giving the group's top-left corner in screen coordinates.
                Point offset = WmiViewUtil.getAbsoluteOffset(_activeGroup);
                position.x += offset.x;
                position.y += offset.y;

                // Get the estimated tooltip dimensions (for centering)
                Dimension size = _tooltip.getPreferredSize();

                // Hide any previous tooltip
                resetTooltip();

                // Realize the tooltip
                if (!DEBUG_INLINE_TIP) {
                    PopupFactory popups = PopupFactory.getSharedInstance();

                    // Overwrite the preferred popup type to HEAVY_WEIGHT_POPUP
                    try {
                        // Reflectively calls PopupFactory's non-public setPopupType with its
                        // heavy-weight constant, so the shared factory hands out separate native
                        // popup windows.
                        Class<?> popupClass = PopupFactory.class;
                        Method setType = popupClass.getDeclaredMethod("setPopupType", Integer.TYPE);
                        setType.setAccessible(true);
                        Field heavyPopup = popupClass.getDeclaredField("HEAVY_WEIGHT_POPUP");
                        heavyPopup.setAccessible(true);
                        Object type = heavyPopup.get(null);
                        setType.invoke(popups, type);
                    } catch (Exception e) {
                        // Unable to update the preferred popup type; keep the default
                    }
                    // Horizontally centered on the group's x position, with the popup's bottom 5
                    // pixels above the group's top.
                    _tipWindow = popups.getPopup(document, _tooltip, position.x - size.width / 2, position.y - size.height - 5);
                    _tipWindow.show();
                }

                // Wait for the tooltip display delay before triggering the next tooltip
                _requestTime = System.currentTimeMillis();
                _resetDelay = TOOLTIP_DELAY;
                _setDelay = 0;
                active = true;

                // Initialize the tooltip reset timer if needed and ensure its running
                if (_resetTimer == null) {
                    // Fires once after TOOLTIP_TIMEOUT and calls actionPerformed, which requests a
                    // null group and so hides the tooltip.
                    _resetTimer = new javax.swing.Timer(TOOLTIP_TIMEOUT, this);
                    _resetTimer.setRepeats(false);
                }
                _resetTimer.start();
            }

            // Hide the tooltip if no content found
            if (!active) {
                // Reached when there is no active group or the document is not showing, so a stale
                // popup is removed.
                resetTooltip();
            }
        }

        /**
         * Reset the tooltip display and wait before showing the next tooltip.
         */
        private void resetTooltip() {
            // Delays go back to their start values only when a popup was actually open; the
            // request time is restamped in every case.
            if (_tipWindow != null) {
                if (!DEBUG_INLINE_TIP) {
                    // Hide the active tooltip
                    _tipWindow.hide();
                }
                _tipWindow = null;
                _resetDelay = 0;
                _setDelay = TOOLTIP_DELAY;
            }
            _requestTime = System.currentTimeMillis();
        }

    }

    /**
     * Document type named "Inspector" that slots in ahead of the general visual modeling document
     * type.
     */
    public static class VmInspectorDocumentType extends VmDocumentView.VmDocumentType {
        public final static String DOCUMENT_TYPE = "Inspector";

        public String getDocumentTagAfter(String tag) {
            // The tag following "Inspector" is the superclass's own document type; every other tag
            // is resolved by the superclass.
            if (DOCUMENT_TYPE.equals(tag)) {
                return super.getDocumentType();
            } else {
                return super.getDocumentTagAfter(tag);
            }
        }

        public String getDocumentType() {
            return DOCUMENT_TYPE;
        }
    }

    /**
     * Each builder below creates a new view of its kind for the given model and document view, and
     * is registered by tag in the constructor.
     */
    private class VmListBuilder implements WmiViewBuilder {

        public WmiView createView(WmiModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException {
            return new VmInspectorListView(model, docView);
        }
    }

    private class VmToggleButtonBuilder implements WmiViewBuilder {

        public WmiView createView(WmiModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException {
            return new VmInspectorToggleButtonView(model, docView);
        }
    }

    private class VmProjectManagerButtonBuilder implements WmiViewBuilder {

        public WmiView createView(WmiModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException {
            return new VmProjectManagerButtonView(model, docView);
        }
    }

    private class VmButtonBuilder implements WmiViewBuilder {

        public WmiView createView(WmiModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException {
            return new VmInspectorButtonView(model, docView);
        }
    }

    private class VmGroupBuilder implements WmiViewBuilder {

        public WmiView createView(WmiModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException {
            // Group views are the anchors the inline tooltip logic searches for through the group
            // tag.
            return new VmInspectorGroupView(model, docView);
        }
    }

    private class VmLabelBuilder implements WmiViewBuilder {

        public WmiView createView(WmiModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException {
            return new VmInspectorLabelView(model, docView);
        }
    }

    private class VmEditFieldBuilder implements WmiViewBuilder {

        public WmiView createView(WmiModel model, WmiMathDocumentView docView) throws WmiNoReadAccessException {
            // Edit field views also serve as each group's tooltip content, which the tooltip
            // component sizes and draws.
            return new VmInspectorEditFieldView(model, docView);
        }
    }

}
