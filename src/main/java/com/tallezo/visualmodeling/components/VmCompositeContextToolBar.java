package com.tallezo.visualmodeling.components;

import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.event.MapleSimSelectionEvent;
import com.tallezo.mathdoc.controller.WmiStatusListener;
import com.tallezo.mathdoc.controller.WmiTask;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.platform.WmiToolBarButtonUIFactory;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionChangeListener;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.components.WmiCompositeToolBar;
import com.tallezo.worksheet.components.WmiContextToolBar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.ComponentUI;

public class VmCompositeContextToolBar extends WmiContextToolBar implements VmDocumentView.ActiveLayerChangeListener,
        WmiStatusListener, WmiSelectionChangeListener {

    private static final long serialVersionUID = -8115796341107208116L;

    // The toolbars
    private VmContextToolBar toolbars[];

    // The index of the currently shown toolbar
    private int currentToolbar = 0;

    /**
     * Each toolbar index is taken from this counter in declaration order, so DIAGRAM is 0, ICON 1,
     * PARAMETER 2, TEXT 3 and TOOLBAR_COUNT ends at 4; the array sizes below rely on this order.
     */
    private static int TOOLBAR_COUNT = 0;
    private static final int DIAGRAM_TOOLBAR = TOOLBAR_COUNT++;
    private static final int ICON_TOOLBAR = TOOLBAR_COUNT++;
    private static final int PARAMETER_TOOLBAR = TOOLBAR_COUNT++;

    private static final int TEXT_TOOLBAR = TOOLBAR_COUNT++;

    /**
     * Layers 0, 1 and 2 map to their own toolbars; any other value, negative ones included, gives
     * the text toolbar, so no exception is actually thrown.
     */
    public static int getDefaultToolbarIndexForLayer(int layerIndex) throws IllegalArgumentException {
        int index = 0;

        switch (layerIndex) {
            case 0:
                index = DIAGRAM_TOOLBAR;
                break;

            case 1:
                index = ICON_TOOLBAR;
                break;

            case 2:
                index = PARAMETER_TOOLBAR;
                break;

            default:
                // Everything NOT one of our layer types gets
                // mapped to "Notes"
                index = TEXT_TOOLBAR;
                break;

        }

        return index;
    }

    // The active document
    private VmDocumentView activeDocumentView = null;

    // The panel with the toolbar selection buttons.
    private JPanel toolbarSelectPanel;

    /**
     * The navigation toolbar associated with this toolbar.
     */
    private VmNavigationToolbar _navigationToolbar;

    // The buttons for switching among the toolbars.
    private JToggleButton[] toolbarSelectButtons = new JToggleButton[TOOLBAR_COUNT];

    // The listener that listens for events coming from the toolbar select buttons.
    private class ToolbarSelectActionListener implements ActionListener {

        private int _toolbarIndex;
        private int _perspectiveIndex;

        ToolbarSelectActionListener(int toolbarIndex, int perspectiveIndex) {
            _toolbarIndex = toolbarIndex;
            _perspectiveIndex = perspectiveIndex;
        }

        /**
         * The action performed when a button is pressed.
         * 
         * @param aEvent
         */
        public void actionPerformed(ActionEvent aEvent) {

            // The buttons are mutually exclusive, so unselect everything but
            // the
            // button that was just pressed.
            for (int i = 0; i < toolbarSelectButtons.length; i++) {
                // The text toolbar has no button, so its array slot stays null and is skipped.
                if (i != _toolbarIndex && toolbarSelectButtons[i] != null) {
                    toolbarSelectButtons[i].setSelected(false);
                }
            }

            WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();
            if (!(docView instanceof VmDocumentView)) {
                // When the active view is not a visual modeling view, the active document is reset
                // and its view is used only if it is of that type.
                docView = VisualModelerFrameWindow.resetActiveDocument();
            }

            if (docView instanceof VmDocumentView) {
                VmDocumentModel model = (VmDocumentModel)docView.getModel();

                // The toolbar is switched before the layer change under the write lock; the unlock
                // in finally runs even if setActiveLayer throws.
                setActiveToolbar(_toolbarIndex);
                // bring us down to the active perspective
                WmiModelLock.writeLock(model, true);
                try {
                    ((VmDocumentView)docView).setActiveLayer(_perspectiveIndex);
                } catch (WmiNoReadAccessException nrae) {
                    WmiErrorLog.log(nrae);
                } catch (WmiNoWriteAccessException nwae) {
                    WmiErrorLog.log(nwae);
                } finally {
                    WmiModelLock.writeUnlock(model);
                }
            }
        }
    }

    /**
     * Constructor
     * 
     */
    public VmCompositeContextToolBar(VmDocumentView documentView) {

        // initialize our menus
        super(SwingConstants.VERTICAL, false, documentView);

        // Set up our child toolbars
        toolbars = new VmContextToolBar[TOOLBAR_COUNT];

        toolbars[DIAGRAM_TOOLBAR] = new VmContextToolBar.VmDiagramToolbar(documentView);
        // set up the button
        String dockName = toolbars[DIAGRAM_TOOLBAR].getDockName();
        Icon dockIcon = toolbars[DIAGRAM_TOOLBAR].getDockIcon();
        toolbarSelectButtons[DIAGRAM_TOOLBAR] = new DockingToolbarToggleButton(dockIcon, dockName);

        toolbars[ICON_TOOLBAR] = new VmContextToolBar.VmIconToolbar(documentView);
        // set up the button
        dockName = toolbars[ICON_TOOLBAR].getDockName();
        dockIcon = toolbars[ICON_TOOLBAR].getDockIcon();
        toolbarSelectButtons[ICON_TOOLBAR] = new DockingToolbarToggleButton(dockIcon, dockName);

        toolbars[PARAMETER_TOOLBAR] = new VmContextToolBar.VmParameterToolbar(documentView);
        // set up the button
        dockName = toolbars[PARAMETER_TOOLBAR].getDockName();
        dockIcon = toolbars[PARAMETER_TOOLBAR].getDockIcon();
        toolbarSelectButtons[PARAMETER_TOOLBAR] = new DockingToolbarToggleButton(dockIcon, dockName);

        // Every other layer gets the text toolbar, which has no select button.
        toolbars[TEXT_TOOLBAR] = new VmContextToolBar.VmTextToolbar();

        // Set up the toolbar selection
        buildToolbarSelectPanel();

        // configure ourself
        this.setFloatable(false);
        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        this.setBorder(BorderFactory.createEmptyBorder());
        this.setBorderPainted(false);
        // resetTools calls buildTools, which rebuilds the select panel and creates the navigation
        // toolbar; setActiveDocumentView below relies on that toolbar being present.
        this.resetTools();
        
        // Start with no active view
        setActiveDocumentView(null);
        
        this.installListeners();
    }

    /**
     * Adds the listeners necessary for this composite toolbar.
     */
    private void installListeners() {
        // install listener for each of the buttons
        toolbarSelectButtons[DIAGRAM_TOOLBAR].addActionListener(new ToolbarSelectActionListener(DIAGRAM_TOOLBAR,
                0));

        toolbarSelectButtons[ICON_TOOLBAR].addActionListener(new ToolbarSelectActionListener(ICON_TOOLBAR,
                1));

        toolbarSelectButtons[PARAMETER_TOOLBAR].addActionListener(new ToolbarSelectActionListener(PARAMETER_TOOLBAR,
                2));
    }


    /**
     * 
     * Return the active document view
     * 
     * @return the active view
     */
    protected VmDocumentView getActiveDocumentView() {
        return this.activeDocumentView;
    }

    /**
     * Allows access to navigation toolbar so that it's state can be synced
     * appropriately.
     * 
     * @return the navigation toolbar.
     */
    public VmNavigationToolbar getNavigationToolbar() {
        return this._navigationToolbar;
    }

    /**
     * Reset the tools in this toolbar.
     * 
     */
    public void resetTools() {

        // Guards the call made during super construction, when the toolbars array is not yet
        // assigned.
        if (toolbars != null) {
            for (int i = 0; i < toolbars.length; i++) {
                if (toolbars[i] != null) {
                    toolbars[i].resetTools();
                }
            }

            // Rebuild the toolbar
            buildTools();

            // set 'floatable' to false, otherwise users can move the toolbars around the UI.
            this.setFloatable(false);
            // Adds the tool panel again on each reset.
            this.add(toolBarPnl);
            this.validate();
        }
    }

    /**
     * Override so that a border around the toolbar will work.
     */
    public Insets getInsets() {
        Insets result = null;
        Border border = this.getBorder();

        if (border != null) {
            result = border.getBorderInsets(this);
        } else {
            result = new Insets(0, 0, 0, 0);
        }

        return result;
    }
    
    protected void setActiveToolbar(int which) {
        // Children are removed and added under the tree lock so layout does not run against a
        // half-swapped set of toolbars.
        synchronized (this.getTreeLock()) {
            // Hide the active toolbar, if any
            VmContextToolBar toHide = toolbars[this.currentToolbar];
            this.remove(toHide);
            toHide.setVisible(false);

            // Show the new toolbar
            VmContextToolBar toShow = toolbars[which];
            this.add(toShow); 
            toShow.setVisible(true);

            this.currentToolbar = which;

            // make sure the selection state of the different buttons is correct.
            for (int i = 0; i < toolbarSelectButtons.length; i++) {
                if (toolbarSelectButtons[i] != null) {
                    toolbarSelectButtons[i].setSelected(false);
                }
            }

            if (toolbarSelectButtons[which] != null) {
                toolbarSelectButtons[which].setSelected(true);
            }

            // The parameter inspector is shown for every toolbar except the parameter one.
            if (which != VmCompositeContextToolBar.PARAMETER_TOOLBAR) {
                VisualModelerFrameWindow.getDockPanel().showParameterInspector(true);
            } else {
                VisualModelerFrameWindow.getDockPanel().showParameterInspector(false);
            }

            this.validateTree();
            VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
            if (dockPanel != null) {
                dockPanel.invalidateInspector();
            }
        }
    }

    /**
     * Notify the toolbar that the active layer has changed.
     * 
     * @param callingView
     *            The view whose active layer has changed.
     */
    public void activeLayerChanged(VmDocumentView callingView) {

        // this toolbar is dedicated to the *active* view, not the passed-in
        // view. Events from non-active views are ignored.
        if (callingView != this.activeDocumentView) {
            return;
        }
        
        // the icon view button is disabled while the active model index is 0
        int layerIndex = callingView.getActiveModelIndex();
        // The icon button is enabled only when the active model index is non-zero.
        toolbarSelectButtons[ICON_TOOLBAR].setEnabled(layerIndex != 0);
                
        // show the text toolbar if the caret is active and visible.
        boolean caretActive = false;
        WmiPositionMarker marker = callingView.getPositionMarker();
        if (marker instanceof WmiCaret) {
            // A caret counts as active only when it is attached to a view and visible; the text
            // toolbar then takes priority over the layer's toolbar.
            if (marker.getView() != null && marker.isVisible()) {
                caretActive = true;
                this.setActiveToolbar(TEXT_TOOLBAR);
            }
        }
        if (!caretActive) {
            // The plug-in perspective change event is fired only when the layer's own toolbar is
            // shown, not for the text toolbar.
            setActiveToolbar(getDefaultToolbarIndexForLayer(callingView.getActiveLayer()));
            // fire an event for the plug-in
            MapleSimPluginFactory.selectionNotification(new MapleSimSelectionEvent(MapleSimSelectionEvent.EventType.PerspectiveChange));
        }
    }

    /**
     * Notify the toolbar that the active view has changed.
     * 
     * @param newView
     *            The new active view.
     */
    public void setActiveDocumentView(VmDocumentView newView) {

        // we are *into* the target view, so swap the current toolbar to the
        // correct one
        if (this.activeDocumentView != null) {
            // Listeners move from the old view to the new one, so events from a previous view stop
            // arriving.
            this.activeDocumentView.removeActiveViewUpdateListener(this);
            this.activeDocumentView.removeSelectionChangeListener(this);
        }

        this.activeDocumentView = newView;

        if (this.activeDocumentView != null) {
            this.activeDocumentView.addActiveViewUpdateListener(this);
            this.activeDocumentView.addSelectionChangeListener(this);
        }

        // we are now in this layer
        if (newView != null) {    
            // Called after activeDocumentView is assigned, because activeLayerChanged ignores any
            // view that is not the active one.
            activeLayerChanged(newView);
        }
        
        // Allow the navigation toolbar to do its thing as well
        this._navigationToolbar.setActiveDocumentView(newView);
        
        // need to sync to this view
        this.resyncToolBars();
    }

    /**
     * for the active view, make sure each of the toolbars is synced
     */
    protected void resyncToolBars() {
        for (int i = 0; i < toolbars.length; i++) {
            if (toolbars[i] != null) {
                toolbars[i].enterContext(this.activeDocumentView);
            }
        }
    }

    /**
     * Callback, invoked when a task has completed.
     * 
     * @param task
     *            The task that has completed.
     */
    public void processTaskCompletion(WmiTask task) {
        resyncToolBars();
    }

    /**
     * Callback, invoked when a task has begun.
     * 
     * @param task
     *            The task that is starting.
     */
    public void processTaskStart(WmiTask task) {
        // do nothing
    }

    /**
     * Callback, invoked when the selection has changed.
     * 
     * @param model
     *            The selection that has changed.
     */
    public void notifySelectionChange(WmiSelection model) {
        resyncToolBars();
    }

    /**
     * Build the tools that are required for this toolbar.
     * 
     */
    protected void buildTools() {

        // Create the main panel for all of the tools.
        toolBarPnl.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // The select panel and navigation toolbar are created again on each build, replacing the
        // earlier instances.
        if (this.toolbarSelectPanel != null) {
            toolBarPnl.remove(this.toolbarSelectPanel);
        }
        buildToolbarSelectPanel();
        if (this.activeDocumentView != null) {
            this._navigationToolbar.setActiveDocumentView(this.activeDocumentView);
        }

        // Add the panel with the toolbar selection tools
        c.gridx = 0;
        c.gridy = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        c.gridwidth = 2;
        c.insets = new Insets(0, 0, 0, 0);
        toolBarPnl.setBorder(BorderFactory.createLineBorder(this.getBackground().darker()));
        toolBarPnl.add(this.toolbarSelectPanel, c);

    }

    /**
     * Build the panel that is for switching among the different toolbars.
     * 
     */
    private void buildToolbarSelectPanel() {
        toolbarSelectPanel = new JPanel(new GridBagLayout());
        toolbarSelectPanel.setRequestFocusEnabled(false);
        if (JACK_CONTEXT_TOOLBAR_UI) {
            toolbarSelectPanel.setBackground(new Color(229, 237, 247));
            toolbarSelectPanel.setOpaque(true);
        }

        // Add buttons for transition between toolbars.
        GridBagConstraints cp = new GridBagConstraints();
        cp.gridx = 0;
        cp.gridy = 0;
        cp.fill = GridBagConstraints.NONE;
        cp.weightx = 0;
        // The first button gets a 6 pixel left gap and later ones 4 pixels.
        cp.insets = new Insets(0, 6, 0, 0);
        Insets insets = new Insets(0, 4, 0, 0);
        for (int i = 0; i < toolbarSelectButtons.length; i++) {
            if (toolbarSelectButtons[i] != null) {
                toolbarSelectPanel.add(toolbarSelectButtons[i], cp);
                cp.gridx++;
                cp.insets = insets;
            }
        }
        
        // The separator follows the last button in the same column index as where the next button
        // would go.
        JComponent comp = new NavigationToolbarSeparator();
        toolbarSelectPanel.add(comp, cp);
        
        // Create the navigation toolbar, which will always be visible.
        cp.gridx++;
        this._navigationToolbar = new VmNavigationToolbar();
        cp.fill = GridBagConstraints.HORIZONTAL;
        cp.weightx = 1;
        toolbarSelectPanel.add(_navigationToolbar, cp);
        
    }

    /**
     * Update the toolbar for the specified document view.
     * 
     * @param model
     *            The view that has changed.
     */
    public void resyncToView(WmiView model) {

        for (int i = 0; i < toolbars.length; i++) {
            if (toolbars[i] != null) {
                toolbars[i].resyncToView(model);
            }
        }
    }

    public WmiCompositeToolBar.ToolBarChoice getAssociatedChoice() {
        // not associated with any default toolbar choice
        return null;
    }

    /**
     * Creates and configures the look for an instance of our separator for the
     * navigation toolbar specially. It draws two vertical lines.
     * 
     */
    private static class NavigationToolbarSeparator extends Box.Filler {

        private static final long serialVersionUID = -5339261435992021842L;

        private static final ComponentUI _separatorUI = new NavigationToolbarSeparatorUI();

        private static final int STRUT_WIDTH = 10;
        private static final int STRUT_HEIGHT = 20;

        /**
         * A UI class for the separator seen between pieces of the navigation
         * toolbar.
         * 
         */
        private static class NavigationToolbarSeparatorUI extends ComponentUI {

            /*
             * (non-Javadoc)
             * @see javax.swing.plaf.ComponentUI#paint(java.awt.Graphics,
             * javax.swing.JComponent)
             */
            public void paint(Graphics g, JComponent component) {
                Color prevColor = g.getColor();
                g.setColor(Color.DARK_GRAY);

                Rectangle bounds = component.getBounds();
                // Two lines are drawn at one third and two thirds of the width; with the 10 pixel
                // strut width they fall at x = 3 and x = 6.
                int x = bounds.width / 3;
                int y = bounds.height;
                g.drawLine(x, 0, x, y);

                x = 2 * bounds.width / 3;
                g.drawLine(x, 0, x, y);
                g.setColor(prevColor);
            }
        }

        public NavigationToolbarSeparator() {
            // Fixed width of 10 with preferred height 20; the height can stretch up to
            // Short.MAX_VALUE.
            super(new Dimension(STRUT_WIDTH, 0), new Dimension(STRUT_WIDTH,
                    STRUT_HEIGHT), new Dimension(STRUT_WIDTH, Short.MAX_VALUE));
            this.setUI(VmCompositeContextToolBar.NavigationToolbarSeparator._separatorUI);
        }
    }

    private static class DockingToolbarToggleButton extends JToggleButton {

        private static final long serialVersionUID = 1474850910884464006L;
        private ButtonUI customUI = null;

        public DockingToolbarToggleButton(Icon icon, String dockName) {
            super();

            if (icon != null) {
                this.setIcon(icon);
                this.setToolTipText(dockName);
            } else {
                this.setText(dockName);
            }
        }

        public void installCustomUI(ButtonUI ui) {
            this.customUI = ui;
            this.updateUI();
        }

        public void updateUI() {
            if (customUI == null) {
                // The default UI is created once and then reused, so look and feel updates do not
                // replace it.
                customUI = WmiToolBarButtonUIFactory.createUI();
            }
            super.setUI(customUI);
        }

        /**
         * Any UI passed in is ignored; the button always keeps its custom UI, installed through
         * updateUI.
         */
        public void setUI(ButtonUI ui) {
            this.updateUI();
        }
    }

}
