package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.WmiStatusBarContextListener;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiCommandProxy;
import com.tallezo.mathdoc.controller.WmiDocumentType;
import com.tallezo.mathdoc.controller.WmiMenu;
import com.tallezo.mathdoc.controller.WmiStatusListener;
import com.tallezo.mathdoc.controller.WmiTask;
import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.controller.plot.PlotMenu;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionUpdateHandler;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewMatchCondition;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.plot.PlotMainView;
import com.tallezo.mathdoc.view.plot.PlotView;
import com.tallezo.visualmodeling.controller.file.VmPrintPlot;
import com.tallezo.visualmodeling.controller.view.VmPlotResize;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.components.PlotDocumentView;
import com.tallezo.worksheet.components.WmiContextToolBar;
import com.tallezo.worksheet.components.WmiWorksheetContextManager;
import com.tallezo.worksheet.controller.plot.Plot2DContextToolBar;
import com.tallezo.worksheet.view.WmiWorksheetView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * A stand-alone window that shows a plot view together with a plot menu bar,
 * a plot toolbar and a status bar.
 */
public class VmPlotWindow extends JFrame implements WmiStatusBarContextListener, WmiPositionUpdateHandler, WindowFocusListener, WmiStatusListener {

	private static final int BORDER_OFFSET = 10;
	private static final WmiViewMatchCondition MATCH_PLOT_VIEW = WmiViewSearcher.matchViewClass(PlotView.class);

	// plot style commands offered on the toolbar
	private static final String plotStyle2DCommands[] = {
		"Plot.Style.LINE",
		"Plot.Style.POINT"
	};

	// Menu entries that are left out of the plot window's menus
	private static final String[] REMOVE_COMMAND_LIST = {
		"PATCH", "PATCHNOGRID", "SURFACE", "SURFACENOGRID",
		"SURFACECONTOUR", "CONTOUR", "HIDDEN",
		"XYSHADING", "XYZSHADING", "ZSHADING",
		"ZHUE", "ZGREYSCALE",
		"NONE", "NORMAL3D", "BOX3D", "FRAME3D", "NONE3D", "X3D", "X3DG", "COLLADA", "POV", "DXF"};

	//PPROBE, SCALE, TRANSLATE transforms
	private static String transformCommands[] = {
		"Plot.Transform.MODE_PPROBE",
		"Plot.Transform.MODE_SCALE",
		"Plot.Transform.MODE_TRANSLATE",
	};

	private PlotDocumentView view;		// The view containing our plot
 
	private WmiContextToolBar plotToolbar = null;

	private boolean _savedRolloverHighlightState = false;
	
	private static final long serialVersionUID = -5125092794029595290L;

    /**
     * Creates a new non-docked plot window, to contain the given plot view.
     */
    public VmPlotWindow(PlotDocumentView view) {
        // Runs before this.view is assigned, so an override must not rely on the field being set.
        this.setActiveDocument(view);
        WmiTaskMonitor.getInstance().addStatusListener(this);
        this.view = view;

        // Set up the menu bar.
        JMenuBar menuBar = new JMenuBar();

        WindowPlotMenu plotMenu = this.createPlotMenu();

        // Strip the menu items from the main Plot menu and place them directly on the menu bar.
        Component[] components = plotMenu.getMenuComponents();
        // Iterates a snapshot taken before removal; removing from plotMenu while walking
        // getMenuComponents directly would skip entries. Only JMenu children move, so separators
        // and plain items left in the Plot menu are dropped.
        for (int i = 0; i < components.length; i++) {
            Component component = components[i];
            if (component instanceof JMenu) {
                plotMenu.remove(component);
                menuBar.add(component);
            }
        }

        this.addWindowFocusListener(this);

        // Set up the tool bar.
        this.plotToolbar = this.createPlotToolbar(this.view);

        // The toolbar must be created before this call, since syncToolbar dereferences plotToolbar
        // whenever a plot view is found.
        this.syncToolbar();

        this.setJMenuBar(menuBar);

        Container contentPane = this.getContentPane();
        contentPane.add(this.plotToolbar, BorderLayout.NORTH);

        VmPlotWindowStatusBar statusBar = new VmPlotWindowStatusBar(this);
        contentPane.add(statusBar, BorderLayout.SOUTH);

        // Registered last in the constructor, so position updates can only reach syncToolbar once
        // the toolbar exists.
        this.view.addPositionUpdateHandler(this);

        this.pack();
    }

    /**
     * Meant to be overridden by subclasses to handle context-setting differently.
     */
    protected void setActiveDocument(PlotDocumentView doc) {
        WmiMathDocumentView.setActiveDocumentView(doc);
    }

    protected WindowPlotMenu createPlotMenu() {
    	return new WindowPlotMenu();
    }

    protected VmPlotToolbar createPlotToolbar(WmiWorksheetView view) {
		return new VmPlotToolbar(1, view);
    }

    public void windowGainedFocus(WindowEvent e) {
    	// Saves the global rollover setting on focus gain and restores it on focus loss, so the
    	// rest of the application keeps its own choice while this window turns highlighting off.
    	_savedRolloverHighlightState = PlotMainView.isRolloverHighlightingEnabled();
    	PlotMainView.setRolloverHighlighting(false);
    }
    
    public void windowLostFocus(WindowEvent e) {
    	PlotMainView.setRolloverHighlighting(_savedRolloverHighlightState);
    }
    
    /**
     * Makes the toolbar match the plot view that is currently in context for
     * this window: the first selected plot view, or otherwise the plot view
     * at or around the position marker.
     */
    private void syncToolbar() {
		if (this.view == null) {
			// The view may be null, if we have released the window
			return;
		}

		WmiView selectedView = null;
		WmiSelection selection = this.view.getSelection();
		if (selection != null) {
			// A selection exists, so every plot view under the root is checked and the first one
			// fully or partly selected wins; the position marker is then ignored even if no plot
			// is selected.
			List selectedViews = WmiViewSearcher.collectDescendants(this.view.getRootView(), MATCH_PLOT_VIEW);
			Iterator selViewIt = selectedViews.iterator();
			while (selViewIt.hasNext()) {
				WmiView view = (WmiView)selViewIt.next();
				if (selection.contains(view) == WmiSelection.SelectionType.Full || selection.contains(view) == WmiSelection.SelectionType.Partial) {
					selectedView = view;
					break;
				}
			}
		}
		else {
			WmiPositionMarker position = this.view.getPositionMarker();
			if (position != null) {
				WmiPositionedView positionedView = position.getView();
				if (positionedView != null) {
					// Prefers a plot inside the positioned view, falling back to the nearest
					// enclosing plot.
					List selectedViews = WmiViewSearcher.collectDescendants(positionedView, MATCH_PLOT_VIEW);
					if (!selectedViews.isEmpty()) {
						selectedView = (WmiView)(selectedViews.get(0));
					}
					else {
						selectedView = WmiViewSearcher.findFirstAncestor(positionedView, MATCH_PLOT_VIEW);
					}
				}
			}
		}
		// With no plot in context the toolbar keeps whatever state it last had.
		if (selectedView != null) {
		    this.plotToolbar.resyncToView(selectedView);
		}
    }

    /**
     * Get the height of the plot toolbar plus a border offset
     *
     * @return an <code>int</code>, the toolbar height including the border offset
     */
    public int getToobarHeight() {
    	// Adds 10 pixels of border, for example a 30-pixel toolbar reports 40.
    	return this.plotToolbar.getHeight()+BORDER_OFFSET;
    }

    public void notifyContextStatusChange() {
    	this.syncToolbar();
    }

    protected void processWindowEvent(WindowEvent e) {
		// Release happens before the superclass handles the close, and leaves view null, so later
		// events such as activation must not touch it.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// Release the view and model so that they can be garbage collected.
			this.release();
			System.gc();
		}
		super.processWindowEvent(e);

		if (e.getID() == WindowEvent.WINDOW_ACTIVATED) {
			if (this.view != null) {
				WmiPositionMarker marker = this.view.getPositionMarker();
				// Activation anchors the marker in a plot so that toolbar and commands have a plot
				// to act on once this document becomes the active one.
				if (marker == null || marker.getView() == null || !(marker.getView() instanceof PlotView)) {
					// If the position marker is null, or if it is not anchored 
					// in a plot, place it in the first plot in the document.
					PlotView firstPlot = (PlotView)WmiViewSearcher.findFirstDescendantForward(this.view, WmiViewSearcher.matchViewClass(PlotView.class));
					if (firstPlot != null) {
						firstPlot.setPositionMarker(0);
					}
				}
				WmiMathDocumentView.setActiveDocumentView(this.view);
			}

		}
    }

    public void updatePosition() throws WmiNoReadAccessException {
        this.syncToolbar();
    }

    public void release() {
        // Unregisters first, so task completions arriving after release no longer call
        // syncToolbar; view is nulled last and syncToolbar returns early on null.
        WmiTaskMonitor.getInstance().removeStatusListener(this);
        this.plotToolbar = null;
        if (this.view != null) {
            WmiModel model = this.view.getModel();
            this.view.release();
            // The model is released only if the write lock is obtained; otherwise it is left
            // unreleased and only the view is released.
            if (model != null && WmiModelLock.writeLock(model, true)) {
                try {
                    model.release();
                } catch (WmiNoWriteAccessException ex) {
                    WmiErrorLog.log(ex);
                } finally {
                    // Unlocks in finally so a failed model release never leaves the model locked.
                    WmiModelLock.writeUnlock(model);
                }
            }
            this.view = null;
        }
    }

    public void processTaskCompletion(WmiTask task) {
        this.syncToolbar();
    }

    public void processTaskStart(WmiTask task) {}

    protected static class VmPlotMenu extends WmiMenu {

    	private static final long serialVersionUID = 9038980868467081088L;

    	protected VmPlotMenu(String menuName, String menuResourcePath) {
    		super(menuName, menuResourcePath);
    	}

    	public void addMenuItem(WmiCommand command) {
    		this.createMenuItem(command, this);
    	}

    	/**
    	 * Retrieves a command, appropriately proxied, for the command with the given key.
    	 *
    	 * @param commandKey the key of the desired command
    	 * @return a command proxy, wrapping the desired command.
    	 */
    	public WmiCommand getProxyCommand(String commandKey) {
    		WmiCommandProxy command = null;

    		// Check to see if the command is intended to be a proxy for another command
    		String proxiedKey = this.getProxiedCommandForKey(commandKey);
    		if (proxiedKey != null) {
    			command = WmiCommand.getCommandProxy(proxiedKey);
    		}
    		// Falls back when no proxy key exists or no proxy is registered for it; the result may
    		// still be null, and the caller then looks up the plain command.
    		if (command == null) {
    			// Fall back to the fully-qualified name of the proxied command.
    			proxiedKey = this.getFullyQualifiedProxiedCommandForKey(commandKey);
    			if (proxiedKey != null) {
    				command = this.createProxiedCommandForFullyQualifiedKey(proxiedKey);
    			}
    		}

    		return command;
    	}
    }


    /**
     * The VmPlotToolbar class is the toolbar of the plot window.
     */
    protected class VmPlotToolbar extends Plot2DContextToolBar {

    	private static final long serialVersionUID = 7758356736738723231L;

    	public VmPlotToolbar(int alignment, WmiWorksheetView view) {
    		super(alignment, view);
    	}

    	protected boolean addSpace() {
    		return false;
    	}
    	/**
    	 * Checks with subclasses to see what set of transform degrees of freedom should be used.
    	 *
    	 * @return  a <code>String</code>[] for the DOF commands of the transform menu.
    	 */
    	@Override
        protected String[] getTransformCommands() {
    		return transformCommands;
    	}

    	@Override
        protected String[] getPlotStyleCommands() {
    		return plotStyle2DCommands;
    	}

    	protected void buildTools() {
    		// Create the commands if they are not available yet
    		WmiCommandProxy cmd = WmiCommand.getCommandProxy("File.PrintPlot");
    		// Constructing the command is how it becomes available by key; it is only done when no
    		// instance exists, to avoid creating it twice.
    		if (cmd == null || cmd.getInstance() == null) {
    			new VmPrintPlot();
    		}
    		// Print and resize buttons bracket the inherited tools, each separated by a "-"
    		// separator entry.
    		this.addButtonTool("File.PrintPlot");

    		this.addButtonTool("-");

    		super.buildTools();

    		this.addButtonTool("-");
    		
    		cmd = WmiCommand.getCommandProxy("View.PlotResize");
    		if (cmd == null || cmd.getInstance() == null) {
    			new VmPlotResize();
    		}
    		this.addButtonTool("View.PlotResize");
    	}

    }


    public static class VmPlotView extends PlotDocumentView {

		private static final long serialVersionUID = -1176888868418245996L;

		public VmPlotView(WmiMathDocumentModel m, WmiViewFactory f) {
			super(m,f);
    	}

    	public VmPlotView(WmiWorksheetContextManager plot) {
    		super(plot);
    	}

		/** Overridden method to set the DocumentType of the view
	     *
	     * @return the DocumentType of the view
	     */
		@Override
	    public WmiDocumentType getDocumentType() {
	    	return VmDocumentView.DOCUMENT_TYPE;
	    }

		/**
		 * Suppress the layout, so our size doesn't change.
		 */
		protected void layoutViews() {}
    }


	/**
     * The WindowPlotMenu is a reduced version of the PlotMenu class, used to
     * build the menu bar of the plot window.
     */
    protected class WindowPlotMenu extends PlotMenu {

		private static final long serialVersionUID = 1787530933219160672L;

		/**
		 * Space-separated keys for the Plot menu; "-" marks a separator and each other key is
		 * prefixed with "Plot." when looked up.
		 */
		public static final String VM_PLOT_MENU = "Style Symbol Linestyle Color - Axes - Transform - Export ";

		/**
         * Gets the menu element keys for the drop-down menu associated with the given menu name.
         * This determines the menu items that will be provided for each menu.
         *
         * For the plot menu, we present a minimal set of menu items.
         *
         * @param menuName the name of the menu
         * @return a <code>String</code> containing an ordered list of space-separated key suffixes
         *  that must correspond to valid commands.
         */
        public String getMenuElementKeys(String menuName) {
        	String description;
        	if ("Plot".equals(menuName)) {
        		description = VM_PLOT_MENU;
        	}
        	else {
        		description = trimIgnoredCommands(super.getMenuElementKeys(menuName));
        	}

        	return description;
        }

        /**
         * Overridden method which builds the menu associated with the given menu name.
         * Each key becomes either a separator or a menu item for the matching command.
         *
         * @param menuName the name of the menu to build
         * @return a <code>JMenu</code> containing the newly created menu items
         */
        protected JMenu createMenuForItem(String menuName) {
    		VmPlotMenu menu = new VmPlotMenu(menuName, this.menuResourcePath);

    		String commandKeys = this.getMenuElementKeys(menuName);
    		JPopupMenu popupMenu = menu.getPopupMenu();
    		if (commandKeys != null && popupMenu != null) {
    			StringTokenizer tokens = new StringTokenizer(commandKeys);
    			while (tokens.hasMoreElements()) {
    				String commandKey = tokens.nextToken();
    				if (commandKey.equals("-")) {
    					popupMenu.addSeparator();
    				} else {
    					String fullCommandKey = menuName + '.' + commandKey;
    					WmiCommand command = menu.getProxyCommand(fullCommandKey);
    					if (command == null) {
    						command = WmiCommand.getCommandInstance(fullCommandKey);
    					}
    					// Keys with no command, proxied or direct, are silently skipped, so a bad
    					// key drops an item instead of failing.
    					if (command != null) {
    						menu.addMenuItem(command);
    					}
    				}
    			}
    		}

    		return menu;
        }

        private String trimIgnoredCommands(String commandList) {
        	String trimmedCommandList = commandList;
        	if(commandList != null){
        		StringBuffer trimmedCommandListBuffer = new StringBuffer();
        		StringTokenizer tokens = new StringTokenizer(commandList);
        		while(tokens.hasMoreElements()){
        			String token = tokens.nextToken();
        			boolean skip = false;
        			// Matches whole tokens only, so "NONE" removes "NONE" but not "NONE3D" unless
        			// that is listed too.
        			for(String removeCommand : REMOVE_COMMAND_LIST){
        				if(removeCommand.equals(token)){
        					skip = true;
        				}
        			}
        			if(!skip){
        				if(token.equals("-")) {
        					// A separator is kept only when something precedes it, so leading
        					// separators vanish; for "- LINE - - POINT" the result is "LINE - -
        					// POINT ", with consecutive and trailing separators kept.
        					if (trimmedCommandListBuffer.length() > 0) {
        						trimmedCommandListBuffer.append("- ");
        					}
        				} else {
        					trimmedCommandListBuffer.append(token);
        					trimmedCommandListBuffer.append(" ");
        				}
        			}
        		}
    			// A non-null list whose tokens are all removed becomes an empty string; null stays
    			// null.
    			trimmedCommandList = trimmedCommandListBuffer.toString();
        	}
    		return trimmedCommandList;
        }

        /**
         * Get the name of the class that will be used to programatically build this menu.
         *
         * @return <code>null</code>, as this menu is not built programatically.
         */
        protected String getMenuBuilderName() {
        	return null;
        }
    }

}
