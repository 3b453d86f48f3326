package com.tallezo.visualmodeling.msg.controller.player;

import com.tallezo.mathdoc.components.WmiToolBarButton;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;

// The following class is the super class for the player commands, and extends the WmiCommand class.
public abstract class MsgPlayerCommand extends WmiCommand {

	private static final long serialVersionUID = -4294912422835116404L;

	// This variable defines the name of the resource file of translations for the player commands for
	// use with the Command framework.
	public static final String RESOURCES = "com.tallezo.visualmodeling.msg.controller.player.resources.Player";
	
	// The following Strings represent the strings for the commands that are easily recognizible.
	public static final String PLAY_STOP_COMMAND   = "MsgPlayer.PlayOrStop";
	public static final String CHANGE_DIR          = "MsgPlayer.ChangeDir";
	public static final String TO_END              = "MsgPlayer.ToEnd";
	public static final String TO_START            = "MsgPlayer.ToStart";	
	public static final String SWITCH_DIR          = "MsgPlayer.SwitchDir";
	public static final String FASTER              = "MsgPlayer.Faster";
	public static final String SLOWER              = "MsgPlayer.Slower";
	
    
    // TOOLTIP_2_KEY - The key extension required to define the alternate secondary
    // tool tip for the second state of a switching command. This key extension
    // extends the key "<classname>.tooltip" for the default tool tip.
    protected static final String TOOLTIP_2_KEY = ".tooltip2";
    
    protected static final String ICON_2_KEY = ".icon2";

    
    /**
     * Prefers the document view from the event and falls back to the canvas panel's active
     * document, which may be null.
     */
    protected static VmDocumentView getVmDocView(ActionEvent e) {
        VmDocumentView vmdv = null;
        
        WmiMathDocumentView activeDoc = getDocumentView(e);
        if(activeDoc instanceof VmDocumentView) {
            vmdv = (VmDocumentView) activeDoc;
        } else {
            MsgCanvasPanel canvas = VisualModelerFrameWindow.getCanvasPanel();
            vmdv = canvas.getActiveDocument();
        }
        
        return vmdv;
    }
    
	protected static VmDocumentView getVmDocView(WmiView view) {
        VmDocumentView vmdv = null;
        
        // A null view or one outside the visual modeler uses the active document instead.
        if(view != null && view.getDocumentView() instanceof VmDocumentView) {
            vmdv = (VmDocumentView) view.getDocumentView();
        } else {
            MsgCanvasPanel canvas = VisualModelerFrameWindow.getCanvasPanel();
            vmdv = canvas == null ? null : canvas.getActiveDocument();
        }
        
        return vmdv;		
	}

    /**
     * Creates a player command with the given name, whose information is
     * retrieved from the associated resource bundle.
     * 
     * @param name The name of the command.
     */
	public MsgPlayerCommand(String name, boolean makesModifications, boolean affectsViewSelection, WmiResourcePackage resources) {
		super(name, makesModifications, affectsViewSelection, resources);
	}
	
	public MsgPlayerCommand(String name, boolean makesModifications, boolean affectsViewSelection) {
		super(name, makesModifications, affectsViewSelection);
	}
		
	public MsgPlayerCommand(String name, boolean makesModifications) {
		super(name, makesModifications);
	}
	
	public MsgPlayerCommand(String name) {
		super(name);
	}
	

    protected String getResourcePath() {
    	return RESOURCES;
    }

    public boolean isEnabled(WmiView view) {

        boolean enabled = false;

        MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        // With no canvas panel and no matching view, the command stays disabled.
        VmDocumentView vmDocView = canvasPanel == null ? null : canvasPanel.getActiveDocument();
        
        // if the view was explicitly passed in, use that document instead
        // of the active document
        if(view != null && view.getDocumentView() instanceof VmDocumentView) {
            vmDocView = (VmDocumentView) view.getDocumentView();
        }

        if(vmDocView != null) {
            // Player commands are enabled only while the document is in playback mode.
            enabled = vmDocView.getViewMode() == VmDocumentView.ViewMode3D.PLAYBACK;
        }

        return enabled;
    }
    
    /**
     * Command whose buttons show one of two icons and tooltips depending on a state.
     */
    public abstract static class MsgPlayerSwitchingCommand extends MsgPlayerCommand {
        
        /**
         * The <tt>SERIAL_VERSION_UID</tt> is a private static final long serialVersionUID field
         * required by the serializable API. Future versions should update this id. See the class
         * serialization documentation.
         */
        private static final long serialVersionUID = 3035314855873630186L;
        
        /**
         * Keyed by button size, so each size's icon pair is loaded once and reused.
         */
        protected Map<Integer, ImageIcon[]> iconMap = new HashMap<Integer, ImageIcon[]>();
        /**
         * The ordinal indexes the icon pair and picks the tooltip: PRIMARY uses the default key,
         * SECONDARY the alternate.
         */
        public enum State {
            PRIMARY,
            SECONDARY,
        };
        
        protected static class ButtonInfo {
            public int size;
            public int prefSize;
            public final AbstractButton button;
            public ButtonInfo(AbstractButton button, int size, int prefSize) {
                this.button = button;
                this.size = size;
                this.prefSize = prefSize;
            }
        }
        
        /**
         * Constructs a new <code>WmiCommand</code> with the specified name. The action name can optionally be used to look up information
         * about this command in the resource file.  
         * 
         * @param name the action name, in this case used to look up a resource from the resource bundle.
         */
        protected MsgPlayerSwitchingCommand(String name) {
            super(name);
        }
        
        public int getType() {
            return 3;
        }

        protected abstract List<ButtonInfo> getButtonList();
        
        public void updateIcon(WmiMathDocumentView documentView) {
            State state = getState(documentView);
            int index = state.ordinal();
            for (ButtonInfo info : getButtonList()) {
                updateButton(info.button, documentView, info.size, info.prefSize, index);
            }
        }
        
        public AbstractButton createButton(int size, int prefSize)
        {
            AbstractButton button = super.createButton(size, prefSize);
            ButtonInfo info = new ButtonInfo(button, size, prefSize);
            // Each created button is kept so updateIcon can refresh every copy; the list only
            // grows.
            getButtonList().add(info);
            return button;
            // TODO: remove old instances from the list. Consider using a weak reference map to be safe.
        }
        
        protected void updateButton(AbstractButton button, WmiMathDocumentView documentView, int size, int prefSize, int index)
        {
            String tipKey = getName();
            // Index 0 uses the default tooltip key and any other index the alternate key.
            if(index == 0) {
                tipKey += ".tooltip";
            } else {
                tipKey += TOOLTIP_2_KEY;
            }
            button.setToolTipText(getResource(tipKey));
            ImageIcon[] icons = getIcons(size, prefSize);
            // Requires index 0 or 1, matching the two-entry icon array.
            button.setIcon(icons[index]);
            
            // Forces the button to redraw with the new icon and tooltip.
            button.updateUI();
        }
        
        
        protected abstract State getState(WmiMathDocumentView documentView);
        
        private ImageIcon[] getIcons(int size, int prefSize) {
            // Cache is keyed only by size, so prefSize used on first load applies to later calls
            // with that size.
            ImageIcon[] icons = iconMap.get(size);
            if(icons == null) {
                icons = new ImageIcon[] { null, null };
                String iconDir = getResourceDirectory();
                String iconKey = getName() + ".icon";
                String iconName = WmiToolBarButton.getIconName(getResource(iconKey),
                        
                        size, prefSize, true);
                // Slot 0 holds the primary icon from the ".icon" resource key, slot 1 the
                // alternate.
                icons[0] = WmiToolBarButton.getImageIcon(iconDir, iconName, prefSize);

                iconKey = getName() + ICON_2_KEY;
                iconName = WmiToolBarButton.getIconName(getResource(iconKey), size, prefSize, true);
                icons[1] = WmiToolBarButton.getImageIcon(iconDir, iconName, prefSize);
                iconMap.put(size, icons);
            }
            return icons;
        
        }
    }
    
    public static class MsgPlayerSwitchDirection extends MsgPlayerSwitchingCommand {
        /**
         * The <tt>SERIAL_VERSION_UID</tt> is a private static final long serialVersionUID field
         * required by the serializable API. Future versions should update this id. See the class
         * serialization documentation.
         */
        private static final long serialVersionUID = 8577747286700647289L;

        /**
         * Constructs the command with its fixed name, which is used to look up
         * information about this command in the resource file.
         */
        public MsgPlayerSwitchDirection() {
            super(CHANGE_DIR);
        }
        
        public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            
            VmDocumentView vmDoc = getVmDocView(e);

            if(vmDoc != null) {
                MsgCanvasInfo canvasInfo = vmDoc.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
                MsgAnimationController control = canvasInfo.getAnimationController();

                // Toggles between the two directions; setDirection also flips the speed sign.
                MsgAnimationController.Direction newDir = control.getCurrentDirection() == MsgAnimationController.Direction.Forwards ? MsgAnimationController.Direction.Backwards : MsgAnimationController.Direction.Forwards;
                control.setDirection(newDir);
            }
        }
        
        /**
         * Static, so all instances of this command share one button list, kept apart from the
         * play/stop list.
         */
        private static List<ButtonInfo> buttonList;
        
        protected List<ButtonInfo> getButtonList()
        {
            if (buttonList == null) buttonList = new ArrayList<ButtonInfo>();
            return buttonList;
        }
        
        protected MsgPlayerCommand.MsgPlayerSwitchingCommand.State getState(WmiMathDocumentView documentView) {
            MsgPlayerCommand.MsgPlayerSwitchingCommand.State state = MsgPlayerCommand.MsgPlayerSwitchingCommand.State.PRIMARY;        
            VmDocumentView vmdv;
            
            if(documentView instanceof VmDocumentView) {
                vmdv = (VmDocumentView) documentView;
            } else {
                MsgCanvasPanel canvas = VisualModelerFrameWindow.getCanvasPanel();
                vmdv = canvas.getActiveDocument();
            }
            
            if(vmdv != null) {
                MsgCanvasInfo canvasInfo = vmdv.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
                MsgAnimationController.Direction dir = canvasInfo.getAnimationController().getCurrentDirection();

                // Forward play shows the secondary icon and tooltip, backwards the primary.
                state = (dir == MsgAnimationController.Direction.Forwards) ? 
                        MsgPlayerCommand.MsgPlayerSwitchingCommand.State.SECONDARY : MsgPlayerCommand.MsgPlayerSwitchingCommand.State.PRIMARY;                
            }
            

            return state;
        }        
    }
    
    public static class MsgPlayerToStart extends MsgPlayerCommand {
        
        /**
         * The <tt>SERIAL_VERSION_UID</tt> is a private static final long serialVersionUID field
         * required by the serializable API. Future versions should update this id. See the class
         * serialization documentation.
         */
        private static final long serialVersionUID = 396599534027275006L;

        /**
         * Constructs the command with its fixed name, which is used to look up
         * information about this command in the resource file.
         */
        public MsgPlayerToStart() {
            super(TO_START);
        }

        public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {

            VmDocumentView vmDoc = MsgPlayerCommand.getVmDocView(e);

            if(vmDoc != null) {
                MsgCanvasInfo canvasInfo = vmDoc.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
                MsgAnimationController aniControl = canvasInfo.getAnimationController();
                aniControl.toStart();
            }
        }    

        public boolean isEnabled(WmiView view) {
            boolean enabled = false;

            VmDocumentView vmDocView = getVmDocView(view);

            if(vmDocView != null) {
                MsgCanvasInfo canvasInfo = vmDocView.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
                // Jumping to the start is disabled while playing.
                enabled = !canvasInfo.getAnimationController().isPlaying();
            }
            return enabled;
        }
    }

    
    public static class MsgPlayerToEnd extends MsgPlayerCommand {
        
        /**
         * The <tt>SERIAL_VERSION_UID</tt> is a private static final long serialVersionUID field
         * required by the serializable API. Future versions should update this id. See the class
         * serialization documentation.
         */
        private static final long serialVersionUID = -8886650296835390484L;

        /**
         * Constructs the command with its fixed name, which is used to look up
         * information about this command in the resource file.
         */
        public MsgPlayerToEnd() {
            super(TO_END);
        }

        public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {

            VmDocumentView vmDoc = MsgPlayerCommand.getVmDocView(e);

            if(vmDoc != null) {
                MsgCanvasInfo canvasInfo = vmDoc.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
                MsgAnimationController aniControl = canvasInfo.getAnimationController();
                aniControl.toEnd();
            }
        }    

        public boolean isEnabled(WmiView view) {
            boolean enabled = false;

            VmDocumentView vmDocView = getVmDocView(view);

            if(vmDocView != null) {
                MsgCanvasInfo canvasInfo = vmDocView.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
                // Jumping to the end is disabled while playing.
                enabled = !canvasInfo.getAnimationController().isPlaying();
            }
            return enabled;
        }
    }
    
    public static class MsgPlayerFaster extends MsgPlayerCommand {
        
        /**
         * The <tt>SERIAL_VERSION_UID</tt> is a private static final long serialVersionUID field
         * required by the serializable API. Future versions should update this id. See the class
         * serialization documentation.
         */
        private static final long serialVersionUID = 641559988521353265L;

        /**
         * Constructs the command with its fixed name, which is used to look up
         * information about this command in the resource file.
         */
        public MsgPlayerFaster() {
            super(FASTER);
        }
        
        public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            VmDocumentView vmDoc = MsgPlayerCommand.getVmDocView(e);

            if(vmDoc != null) {
                MsgCanvasInfo canvasInfo = vmDoc.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
                MsgAnimationController control = canvasInfo.getAnimationController();

                control.playFaster();
            }
        }
    }
    
    public static class MsgPlayerSlower extends MsgPlayerCommand {
        
        /**
         * The <tt>SERIAL_VERSION_UID</tt> is a private static final long serialVersionUID field
         * required by the serializable API. Future versions should update this id. See the class
         * serialization documentation.
         */
        private static final long serialVersionUID = -4118182126035319238L;

        /**
         * Constructs the command with its fixed name, which is used to look up
         * information about this command in the resource file.
         */
        public MsgPlayerSlower() {
            super(SLOWER);
        }
        
        public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
               
            VmDocumentView vmDoc = MsgPlayerCommand.getVmDocView(e);

            if(vmDoc != null) {
                MsgCanvasInfo canvasInfo = vmDoc.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
                MsgAnimationController control = canvasInfo.getAnimationController();

                control.playSlower();
            }
        }
    }
    
    public static class MsgPlayerPlayOrStop extends MsgPlayerSwitchingCommand {
        /**
         * The <tt>SERIAL_VERSION_UID</tt> is a private static final long serialVersionUID field
         * required by the serializable API. Future versions should update this id. See the class
         * serialization documentation.
         */
        private static final long serialVersionUID = 8577747286700647289L;

        /**
         * Static and separate from the direction command's list, so each switching command
         * refreshes only its own buttons.
         */
        private static List<ButtonInfo> buttonList;
        
        public MsgPlayerPlayOrStop() {
            super(PLAY_STOP_COMMAND);
        }
        
        protected List<ButtonInfo> getButtonList()
        {
            if (buttonList == null) buttonList = new ArrayList<ButtonInfo>();
            return buttonList;
        }
        
        public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {          
           
            // Acts on the canvas panel's own canvas info, not the document from the event.
            MsgCanvasPanel canvas = VisualModelerFrameWindow.getCanvasPanel();
            
            if(canvas != null) {
                MsgCanvasInfo canvasInfo = canvas.getCanvasInfo();
                MsgAnimationController control = canvasInfo.getAnimationController();

                if (control != null) {
                    // Pause the current controller
                    if (control.isPlaying()) {
                        // Toggles from the controller's playing flag, which flips only once the
                        // transformer reports started or stopped.
                        control.stop();
                    } else {
                        control.play();
                    }
                }
            }
        }

        public int getType() {
            return 3;
        }
        
        protected MsgPlayerCommand.MsgPlayerSwitchingCommand.State getState(WmiMathDocumentView documentView) {
            
            MsgCanvasInfo canvasInfo = null;
            MsgPlayerCommand.MsgPlayerSwitchingCommand.State state = MsgPlayerCommand.MsgPlayerSwitchingCommand.State.PRIMARY;        
            VmDocumentView vmdv = null;
            
            if(documentView instanceof VmDocumentView) {
                vmdv = (VmDocumentView) documentView;
            } else {
                MsgCanvasPanel canvas = VisualModelerFrameWindow.getCanvasPanel();
                vmdv = canvas.getActiveDocument();
            }
            
            if(vmdv != null) {
                canvasInfo = vmdv.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);
            }

            if (canvasInfo != null) {
                // Playing shows the secondary state and stopped shows the primary.
                state = canvasInfo.getAnimationController().isPlaying() ? 
                        MsgPlayerCommand.MsgPlayerSwitchingCommand.State.SECONDARY : 
                            MsgPlayerCommand.MsgPlayerSwitchingCommand.State.PRIMARY;
            }
            
            return state;
        }
    }
}
