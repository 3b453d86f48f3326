package com.tallezo.visualmodeling.msg.components;

import com.tallezo.mathdoc.components.WmiCompositeDropDownButton;
import com.tallezo.mathdoc.components.WmiScrollableToolBar;
import com.tallezo.mathdoc.components.WmiToolBarButton;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiStatusListener;
import com.tallezo.mathdoc.controller.WmiTask;
import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionChangeListener;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.controller.MsgPopupToolbarCommand;
import com.tallezo.visualmodeling.msg.controller.player.AnimationUpdateListener;
import com.tallezo.visualmodeling.msg.controller.player.MsgAnimationController;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Scrollable canvas toolbar with its own layout.
 */
public abstract class MsgCanvasToolbar extends WmiScrollableToolBar implements WmiStatusListener, WmiSelectionChangeListener {

    private static final long serialVersionUID = -603894138251488877L;

    public static final SizeOp MIN = new MinSizeOp();
    public static final SizeOp MAX = new MaxSizeOp();
    public static final SizeOp PREF = new PreferredSizeOp();

    private static boolean commandsInstantiated = false;

    protected String name;
    
	/**
	 * We store a reference to the popup toolbar button so we can get it later
	 */
	private WmiToolBarButton popupToolbarButton;

	/**
	 * Stores the command resource package being used.
	 */
	private WmiResourcePackage resources = null;
    
	private final static boolean DEBUG_MESSAGES = true;

    protected boolean _truncated;
	
    /**
     * <p>Commands instantiated from the resource package, keyed by command name.</p>
     */
    private static HashMap<String, WmiCommand> _commandMap = new HashMap<String, WmiCommand>();
    
    /**
     * Creates and initializes the toolbar.
     *
     * @param orientation The toolbar orientation.
     * @param name The name of the toolbar, used as the prefix of its resource keys.
     * @param scrollable Indicates whether the toolbar is scrollable or not.
     * @param truncated Indicates whether the truncated set of tools is used.
     */
    protected MsgCanvasToolbar(int orientation, String name, boolean scrollable, boolean truncated) {
        super(orientation, false, null, scrollable);
        this.name = name;
        this._truncated = truncated;
        resetTools();
        this.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
        // Registered so that button states refresh after each task; releaseResources removes the
        // listener again.
        WmiTaskMonitor.getInstance().addStatusListener(this);
    }

    public void releaseResources() {
        super.releaseResources();
        WmiTaskMonitor.getInstance().removeStatusListener(this);
    }

    /**
     * Resets the toolbar tools and installs the toolbar layout.
     */
    public void resetTools() {
        super.resetTools();
        // The layout is reinstalled after every reset, and validate forces the new layout to run
        // immediately.
        this.toolBarPnl.setLayout(new ToolbarLayout());
        this.toolBarPnl.invalidate();
        this.toolBarPnl.validate();
    }

    /**
    * This method sets the active view, registers it for selection changes,
    * and updates all buttons
    *
    * @param currentView the <code>WmiMathDocumentView</code> of the panel
    * in whose context this toolbar is displayed.
    */
    public void setActiveDocument(VmDocumentView currentView) {
        // Buttons are updated before this view is stored. PlaybackToolbar relies on the field
        // still holding the previous view so it can detach from that view's controller.
        updateButtonTools(currentView);
        if (currentView != null) {
            currentView.addSelectionChangeListener(this);
        }
        this.currentView = currentView;
    }

    /**
     * This interface method should be defined by classes which implement the
     * WmiSelectionChangeListener interface. This method will be called whenever
     * the selection that has been announced changes.
     *
     * @param newSelection the new selection.
     */
    public void notifySelectionChange(WmiSelection newSelection) {
        if (this.currentView != null) {
            updateButtonTools(this.currentView);
        }
    }

    /**
     * Implements the WmiStatusListener interface; does nothing.
     *
     * @param task The executing command.
     */
    public void processTaskStart(WmiTask task) {
    }

    /**
     * Implements the WmiStatusListener interface to update the
     * buttons after the completion of a command.
     *
     * @param task The executing command.
     */
    public void processTaskCompletion(WmiTask task) {
        Object source = task.getEvent().getSource();
        // Uses the document view of the task's source if it has one, otherwise the canvas panel's
        // active document; view may still be null.
        WmiMathDocumentView view = (source instanceof WmiView ? ((WmiView)source).getDocumentView() : null);
        if (view == null) {
            MsgCanvasPanel panel = VisualModelerFrameWindow.getCanvasPanel();
            if (panel != null) {
                view = panel.getActiveDocument();
            }
        }
        updateButtonTools(view);
    }

    /**
     * The preferred size for icons on buttons in this toolbar, expressed in pixels.
     * The default is 24 pixels.
     *
     * @return A <code>int</code> representing the length (height and width) of button icons.
     */
    public int getPreferredButtonIconSize() {
        return 24;
    }

    /**
     * This is where the various tools get actually inserted into the toolbar.
     * The first time we get here, the commands are instantiated.
     */
    protected void buildTools() {

        // Commands are kept in a static map shared by all toolbars, so they are instantiated only
        // once, from the resource package of the first toolbar built. Toolbars that override
        // getResourcePath do not add their commands to the map.
        if (!commandsInstantiated) {
            instantiateCommands(getResourcePackage());
            commandsInstantiated = true;
        }

        // Get a list of token-delimited resource keys that indicate which tools are required.
        String resourcesKey = getResourcePackage().getStringForKey(this.name + ".commands");

        if (resourcesKey != null) {
            StringTokenizer specifiedCommands = new StringTokenizer(resourcesKey);
            while (specifiedCommands.hasMoreTokens()) {
                String nextKey = getNextToken(specifiedCommands);
                Component next = createComponent(nextKey);
                // Tokens that yield no component are skipped rather than added as null.
                if (next != null) {
                    this.toolBarPnl.add(next);
                }
            }
        }
    }

    /**
     * Gets the string value of the next token to process.  We provide this as a separate method
     * so that subclasses can override how the token gets processed. For example, a derived class
     * could substitute tokens based on internal state for generic tokens, or it could handle
     * tokens individually.
     *
     * @param tok A StringTokenizer on which this method will call {@link StringTokenizer#nextToken()}.
     * @return The value returned by <code>tok.nextToken()</code>
     */
    protected String getNextToken(StringTokenizer tok) {
        return tok.nextToken();
    }

    /**
    * Instantiates the classes declared in the resource package and
    * registers the resulting commands by name.
    */
    protected void instantiateCommands(WmiResourcePackage res) {
        // Commands are keyed by their own getName() rather than by the key from the resource
        // package; if two commands share a name, the last one put wins.
        HashMap<String, WmiCommand> theCommands = new HashMap<String, WmiCommand>();
        res.instantiateClasses(theCommands);
        Set<String> keys = theCommands.keySet();
        for (String key : keys) {
            WmiCommand command = theCommands.get(key);
            String commandName = command.getName();
            _commandMap.put(commandName, command);            
        }
    }
    
    protected final WmiResourcePackage getResourcePackage() {
        if (resources == null) {
            resources = WmiResourcePackage.getResourcePackage(getResourcePath());
        }
        return resources;
    }

    /**
     * This returns the path to the resource bundle used to configure the toolbars.
     * The resource bundle contains the command lists of the toolbars. Subclasses
     * may override this to use other resource files.
     *
     * @return A String representing the package to the resources for this toolbar.
     */
    protected String getResourcePath() {
        return "com.tallezo.visualmodeling.msg.components.resources.Toolbar";
    }

    /**
     * This method creates the components required for a given resource bundle key.
     *
     * @param key The token specifying a tool or group of tools to create.
     * @return A Component suitable for adding to a toolbar.
     */
    protected Component createComponent(String key) {
        Component retVal = null;

        // Find out what we're being asked to do.
        if (key.equals("-")) {
            // It's indicating a separator. No arguments required.
            retVal = Box.createHorizontalStrut(10);
        } else if (key.equals("<->")) {
            // A glue component.
            retVal = Box.createHorizontalGlue();
        } else {

            // Otherwise a command button or a drop-down of command buttons.
            retVal = createToolbarComponent(key);
        }

        return retVal;
    }

    private Component createToolbarComponent(String key) {
        Object next = null;
        StringTokenizer tok = new StringTokenizer(key, ",");
        int numTokens = tok.countTokens();
        // A token with commas, such as "A,B", becomes a drop-down holding one button per command.
        // Zero tokens (an empty string or just commas) leaves next null, so no component is added.
        if (numTokens == 1) {
            // Just a standard toolbar button.
            AbstractButton button = createButton(getCommand(tok.nextToken(), this.currentView));
            next = button;

			/* We need to set the popup toolbar button so we can use it in the MsgPopupToolbarCommand. */
			if (key.equals("PopupToolbar")) {
				this.popupToolbarButton = (WmiToolBarButton) button;
				MsgPopupToolbarCommand.setButton(this.popupToolbarButton);
			}

        } else if (numTokens > 1) {
            // A number of command keys, which means we create a drop-down button.
            // Only valid commands are added.
            List<AbstractButton> validComponents = new ArrayList<AbstractButton>();
            for (int i = 0; i < numTokens; i++) {
                WmiCommand command = getCommand(tok.nextToken(), this.currentView);
                if (command != null) {
                    AbstractButton button = createButton(command);
                    validComponents.add(button);
                }
            }

            // If none of the listed commands resolve, the drop-down is built from an empty array.
            AbstractButton[] components = new AbstractButton[validComponents.size()];
            validComponents.toArray(components);
            next = new WmiCompositeDropDownButton(components);
        }
        return (Component)next;
    }

    /**
     * <p>Creates a button to represent a command in the toolbar.</p>
     *
     * @param command The <code>WmiCommand</code> which the button will represent.
     * @return The constructed <code>AbstractButton</code>.
     */
    private AbstractButton createButton(WmiCommand command) {
        // Any toolbar icon size other than 1 is mapped to 2, so only two icon size values reach
        // command.createButton.
        int iconSize = 2;
        if (this.getToolBarIconSize() == 1) {
            iconSize = 1;
        }
        AbstractButton button = command.createButton(iconSize, this.getPreferredButtonIconSize());
        // The button is registered under its command name; a second button for the same command
        // replaces the first in commandMap.
        this.commandMap.put(command.getName(), button);
        return button;
    }

    /**
     * <p>Gets the registered command for the key, or else the command proxy
     * appropriate for use with this document view.</p>
     *
     * @param key copy of the <code>key</code> variable which represents the command
     * @param currentView The <code>WmiMathDocumentView</code> of the current document.
     * @return The appropriate <code>WmiCommand</code>.
     */
    protected WmiCommand getCommand(String key, WmiMathDocumentView currentView) {
    	
    	WmiCommand command = null;
    	if (_commandMap != null) {
    		command = _commandMap.get(key);
    	}
    	// Falls back to a command proxy, bound to the view when one is given, for names not
    	// registered in the static map.
    	if (command == null)
        {
            if (currentView != null) {
            	return WmiCommand.getCommandProxy(key, currentView);
            }
            return WmiCommand.getCommandProxy(key);
        }
    	else
    		return command;
    }
    

    
    public static Dimension calculateSizeRequirement(Container cont, SizeOp op, int padding) {
        Dimension d = new Dimension();

        // The component array
        Component[] components = cont.getComponents();

        // Look for any border around the container yet.
        Insets borderInsets = cont.getInsets();
        Container parent = cont.getParent();
        // Inside a scrollable toolbar, the outer toolbar's border insets are used instead of the
        // panel's own.
        if (parent instanceof WmiScrollableToolBar) {
            borderInsets = parent.getInsets();
        }
        // Now get the sum of all of the children's sizes.
        d.width += padding * (components.length + 1);
        for (Component theComponent : components) {
            Dimension nextSize = op.getSize(theComponent);
            // Widths add up because components are laid out in one row; the height is that of the
            // tallest child.
            d.width += nextSize.width;
            if (nextSize.height > d.height) {
                d.height = nextSize.height;
            }
        }

        // Pad the size report with the border dimensions.
        d.width += borderInsets.left + borderInsets.right;
        d.height += borderInsets.top + borderInsets.bottom;
        return d;
    }

    private static class PreferredSizeOp implements SizeOp {
        public Dimension getSize(Component c) {
            return c.getPreferredSize();
        }

        public String toString() {
            return "PrefSizeOp";
        }
    }

    private static class MinSizeOp implements SizeOp {
        public Dimension getSize(Component c) {
            return c.getMinimumSize();
        }

        public String toString() {
            return "MinSizeOp";
        }
    }

    private static class MaxSizeOp implements SizeOp {
        public Dimension getSize(Component c) {
            return c.getMaximumSize();
        }

        public String toString() {
            return "MaxSizeOp";
        }
    }

    public interface SizeOp {
        public Dimension getSize(Component c);
    }

	public static class CommonToolbar extends MsgCanvasToolbar {
		
		private static final long serialVersionUID = 1029494286468368180L;

		public CommonToolbar(boolean truncated) {
			// The truncated variant reads its tools from the "CommonTruncated.commands" resource
			// key.
			super(2, "Common"+(truncated ? "Truncated" : ""), false, truncated);
		}
		
	}
	
	public static class ConstructToolbar extends MsgCanvasToolbar {
		
		private static final long serialVersionUID = 4362243886253061768L;

		public ConstructToolbar(boolean truncated) {
			super(2, "Construct", true, truncated);
		}
		
	}

	public static class PlaybackToolbar extends MsgCanvasToolbar implements AnimationUpdateListener {
		
		private static final long serialVersionUID = 8550393588649858676L;
		
		private JTextField timeIndexField;
		private JTextField speedScaleField;
		private JSlider slider;
		private boolean ignoreSliderChangeEvent = false;
		private DecimalFormat formatter = new DecimalFormat();
		
		public PlaybackToolbar(boolean truncated) {
			super(2, "Playback"+(truncated ? "Truncated" : ""), true, truncated);
		}

		protected void buildTools() {
			// Components are added under the AWT tree lock. The slider is always added, even in
			// the truncated set, because animationUpdate uses it.
			synchronized(getTreeLock()) {
				if (!this._truncated) {
					// view and camera tracking tools
					this.toolBarPnl.add(createComponent("View.Arrows"));
					this.toolBarPnl.add(createComponent("View.Trace"));
					this.toolBarPnl.add(createComponent("SetTrackTarget"));
					this.toolBarPnl.add(createComponent("ToggleCameraTracking"));
				}
				
				if (!this._truncated) {
					this.toolBarPnl.add(createComponent("MsgPlayer.ToStart"));
				}
				this.toolBarPnl.add(createComponent("MsgPlayer.PlayOrStop"));
				if (!this._truncated) {
					this.toolBarPnl.add(createComponent("MsgPlayer.ChangeDir"));
					this.toolBarPnl.add(createComponent("MsgPlayer.ToEnd"));
				}
				this.toolBarPnl.add(createComponent("MsgPlayer.Slower"));
				this.speedScaleField = new JTextField(4);
				this.speedScaleField.setEditable(false);
				this.speedScaleField.setHorizontalAlignment(JTextField.CENTER);
				this.toolBarPnl.add(speedScaleField);
				this.toolBarPnl.add(createComponent("MsgPlayer.Faster"));
				this.timeIndexField = new JTextField(4);
				this.timeIndexField.setEditable(false);
				this.timeIndexField.setHorizontalAlignment(JTextField.LEADING);
				this.toolBarPnl.add(timeIndexField);
				this.slider = new JSlider(JSlider.HORIZONTAL, 0, 100, 0);
				this.slider.addChangeListener(new ChangeListener() {
					public void stateChanged(ChangeEvent e) {
						if (ignoreSliderChangeEvent) {
							return;
						}
						if (currentView instanceof VmDocumentView) {
							MsgCanvasInfo canvasInfo = ((VmDocumentView)currentView).getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
							if (canvasInfo != null) {
								MsgAnimationController controller = canvasInfo.getAnimationController();
								float minimum = (float)slider.getMinimum();
								float maximum = (float)slider.getMaximum();
								float start = controller.getStartTime();
								float end = controller.getEndTime();
								// Maps the slider position linearly onto the animation time range;
								// with slider 0..100, start 2 and end 12, a value of 25 gives 2 +
								// 0.25 * 10 = 4.5. The value is divided by the range rather than
								// offset by the minimum, so this holds only while the slider
								// minimum is 0.
								float value = start + (slider.getValue() / (maximum - minimum)) * (end - start);
								canvasInfo.getAnimationController().setTimeIndex(value);
								// While stopped, a tracking camera is re-aimed by hand after
								// scrubbing; during playback the controller drives the time index
								// on its own.
								if (!controller.isPlaying()) {
									MsgCamera cam = canvasInfo.getActiveCamera();
									if (cam != null) {
										if (cam.isTracking()) {
											cam.track();
										}
									}
								}
							}
						}
					}
				});
				// Fixes the slider width at 100 pixels so a horizontal layout cannot stretch it.
				Dimension prefDim = new Dimension(100, 20);
				slider.setMaximumSize(prefDim);
				slider.setPreferredSize(prefDim);
				this.toolBarPnl.add(slider);				
			}
		}

		public void updateButtonTools(WmiMathDocumentView currentView) {
			// The listener is detached from the previous view's controller before the new view is
			// stored, so one toolbar never stays registered on two controllers at once.
			if (this.currentView instanceof VmDocumentView) {
				MsgCanvasInfo canvasInfo = ((VmDocumentView)this.currentView).getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
				// Assumes the previous document view always has a playback canvas info; a null
				// here throws before the new view is stored.
				canvasInfo.getAnimationController().removeAnimationUpateListener(this);
			}
			this.currentView = currentView;
			if (this.currentView != null) {
				if (this.currentView instanceof VmDocumentView) {
					// The playback canvas info is dereferenced without a null check, so every
					// VmDocumentView passed here must have one.
					MsgCanvasInfo canvasInfo = ((VmDocumentView)this.currentView).getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
					MsgAnimationController controller = canvasInfo.getAnimationController();
					controller.addAnimationUpdateListener(this);
					String scaleDisplayString = getSpeedDisplayString(controller.getSpeedScalePower());
					speedScaleField.setText(scaleDisplayString);
					
					// Update the time index field and slider
					float timeIndex = controller.getTimeIndex();
					// Reuses the animation callback to bring the time field and slider in line
					// with the newly active controller.
					animationUpdate(timeIndex);
				}									
			}
			super.updateButtonTools(currentView);
		}
		
		private static String getSpeedDisplayString(int power) {
			StringBuffer buff = new StringBuffer();
			if (power < 0) {
				power *= -1;
				buff.append("1/");
			}
			// The speed is shown as a power of two; power 3 gives "8X" and power -2 gives "1/4X".
			buff.append(String.valueOf((int)Math.pow(2, (double)power)));
			buff.append('X');
			return buff.toString();
		}

		public void animationStarted() {
		}

		public void animationStopped() {
			updateButtonTools(currentView);
		}

		public void animationUpdate(float time) {
			// Set before the slider is moved so the slider's change listener returns early;
			// otherwise setting the slider from the animation would feed a new time index back
			// into the controller.
			this.ignoreSliderChangeEvent = true;
			synchronized(getTreeLock()) {
				if (currentView instanceof VmDocumentView) {
					MsgCanvasInfo canvasInfo = ((VmDocumentView)currentView).getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
					this.timeIndexField.setText(this.formatter.format(time));
					MsgAnimationController controller = canvasInfo.getAnimationController();
					float start = controller.getStartTime();
					float end = controller.getEndTime();
					int sliderMin = this.slider.getMinimum();
					// Inverse of the slider listener mapping: with start 2, end 12 and slider
					// 0..100, time 4.5 gives 0 + 0.25 * 100 = 25. The result is truncated toward
					// zero by the int cast.
					int sliderValue = (int)(sliderMin + ((time - start) / (end - start)) * (this.slider.getMaximum() - sliderMin));
					// Setting the slider only when the value differs avoids firing a change event
					// for an unchanged position.
					if (sliderValue != this.slider.getValue()) {
						this.slider.setValue(sliderValue);
					}
				}
			}
			// Cleared only after the slider update, so user drags are handled again from here on.
			// If an exception escapes the block above, the flag stays set and later slider drags
			// are ignored.
			this.ignoreSliderChangeEvent = false;
		}
	}
	
	private static class MissingCommand extends WmiCommand {
		
		private static final long serialVersionUID = -6804432751710175342L;

		protected MissingCommand(String name) {
			super(name);
			// Placeholder for a command name with no implementation; the button shows the name
			// with a warning and logs when clicked.
			setResource(1, "Missing Command: "+name);
			setResource(0, name);
			setResource(2, "warning");
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, MsgCanvasToolbar.class, "Created dummy command for missing command "+name);
		}
		
		public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, this.getClass(), "Missing command implementation for "+getName()+". Check name or implement command.");
		}

		protected String getResourcePath() {
			return "com.tallezo.visualmodeling.msg.components.resources.Toolbar";
		}

		public boolean isEnabled(WmiView v) {
			return true;
		}
		
	}
	
    protected class ToolbarLayout extends WmiScrollableToolBar.ScrollableToolBarLayout {

        protected ToolbarLayout() {
            super(MsgCanvasToolbar.this);
        }

        public Dimension preferredLayoutSize(Container cont) {
            return MsgCanvasToolbar.calculateSizeRequirement(cont, MsgCanvasToolbar.PREF, getButtonSpacing());
        }
        

        /**
         * The height of the toolbar: the preferred button icon size if one is set,
         * otherwise 28 pixels for small icons or 44 pixels, plus the insets.
         * 
         * @return An int pixel length indicating the height of the toolbar.
         */
        public int getToolBarHeight(){
            int retVal = 44;
            final int preferredButtonSize = getPreferredButtonIconSize();
			// getPreferredButtonIconSize returns 24 here, so the 28 and 44 defaults apply only if
			// a subclass returns -1. The preferred size then becomes the full height before the
			// insets are added, for example 24 + 2 + 2 = 28.
			if (preferredButtonSize != -1) {
                retVal = getPreferredButtonIconSize();
            } else if (getToolBarIconSize() == 1) {
                retVal = 28;
            }
            Insets insets = getInsets();
            retVal += (insets.top + insets.bottom);
            return retVal;
        }
    }
	
}
