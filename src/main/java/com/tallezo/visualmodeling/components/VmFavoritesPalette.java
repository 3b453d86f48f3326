/*
 * Shows a palette of favourite model buttons: the stored list of favourite model names is loaded
 * on a background thread, and a drop target lets palette buttons be dragged in. Buttons are kept
 * unique by model name in _buttonMap, which addButton, removeButton and findButton all consult.
 * Dropped buttons are not added here directly but handed to the dock panel's addButtonToFavorites.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class VmFavoritesPalette extends VmDecoratedPalette {

	private static final long serialVersionUID = -8256545387506688396L;
	
	public static final String DISPLAY_NAME_KEY = ".displayname";
	public static final String RESOURCES = "com/tallezo/visualmodeling/components/resources/VmPalettes";
	private static final Icon FAVORITES_ICON = WmiComponentUtil.getImageIcon("com/tallezo/visualmodeling/components/resources/star.png");
	
	/**
	 * Keyed by model name, so the palette holds at most one button per model.
	 */
	private Map<String, VmButton> _buttonMap = new HashMap<String, VmButton>();
	
	public VmFavoritesPalette(String name, VmDockPanel dockPanel) {
		super(name, null, null, dockPanel);
		WmiResourcePackage res = WmiResourcePackage.getResourcePackage(RESOURCES);
		// The title comes from the resource key "Favorites.displayname" in the palette resource
		// bundle.
		setTitle(res.getStringForKey("Favorites" + DISPLAY_NAME_KEY));	
	}
	
	@Override
	public Icon getIcon(){
		return FAVORITES_ICON;
	}

    /**
     * Starts loading the favorite buttons in the background and installs
     * a drop target so that palette buttons can be dropped onto this palette.
     */
    @Override
	protected void populateButtonPanel(){
    	// Loading runs on a new thread, so this method returns before any button exists, and the
    	// buttons appear later.
    	new Thread(new ResourceLoader()).start();
    	
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, new DropTargetListener() {
			
			@Override
			public void dropActionChanged(DropTargetDragEvent dtde) {}
			
			@Override
			public void dragOver(DropTargetDragEvent dtde) {
				// Rejects any drag whose button carries no Modelica model, so only model buttons
				// can become favourites.
				if (((VmButton)VmPaletteButtonDnDManager.getDragButton()).getModelicaModel() == null) {
					dtde.rejectDrag();
				}
			}
			
			@Override
			public void dragExit(DropTargetEvent dte) {}
			
			@Override
			public void dragEnter(DropTargetDragEvent dtde) {}
			
			@Override
			public void drop(DropTargetDropEvent dtde) {
				VmButton button = (VmButton)VmPaletteButtonDnDManager.getDragButton();
				// The dock panel decides what happens to the dropped button.
				_dockPanel.addButtonToFavorites(button);
			}
		}, true, null);
    }
	
	@Override
	public void addButton(VmButton button) {
		String name = button.getModelName();
		// A second button with a model name already present is ignored, and the first one stays in
		// both the map and the panel.
		if (_buttonMap.get(name) == null) {
			_buttonMap.put(name, button);
			super.addButton(button);
		}
	}
	
	@Override
	public void removeButton(VmButton button) {
		String name = button.getModelName();
		// Removal is by model name, so any button with the same name clears the entry.
		_buttonMap.remove(name);
		super.removeButton(button);
	}
	
	@Override
	public VmButton findButton(VmButton button) {
		String name = button.getModelName();
		// Returns the palette's own button registered under that model name, which may be a
		// different object from the argument, or null if there is none.
		return _buttonMap.get(name);
	}

	// Helper class
	private class ResourceLoader implements Runnable {

		@Override
		public void run() {
			load();
		}
		
		public void load() {
            // Each option key under this palette's resource name is taken as one favourite model
            // name.
            Iterator theEnum = VmProperties.getOptions(getResourceName());
            List resources = new ArrayList();
            
            if (theEnum != null) {
                while (theEnum.hasNext()) {
                    String key = (String)theEnum.next();
                    resources.add(key);
                }
            }
            
            // Create the buttons
            synchronized(VmFavoritesPalette.this.getTreeLock()) {    
                String array[] = new String[resources.size()];
                resources.toArray(array);
                // Sorting fixes the button order: keys "b.Y" and "a.X" produce "a.X" first.
                Arrays.sort(array);
                
                for (int i=0; i<array.length; i++) {
                	String modelName = array[i];
                	VmModelicaLibrary buttonLib = VmModelicaLibrary.findLibrary(modelName);
                    // Names with no library, or no icon image in their library, are skipped
                    // without a button.
                    if (buttonLib != null) {
                    	BufferedImage buttonImg = buttonLib.getIconImage(modelName);
                    	if (buttonImg != null) {
	                        VmButton button = new VmFavoritesButton(buttonLib, modelName, buttonImg, _dockPanel);
	                        // Lets each favourite button be dragged out of the palette again.
	                        _dockPanel.getPaletteManager().getDndManager().installDragGestureListener(button);
		                    addButton(button);
                    	}
                    }
                }
                
                // Ensure that the panel is aware of the new components
            	VmFavoritesPalette.this.invalidate();
            	// The layout is revalidated after all buttons are added, since they were added off
            	// the event thread.
            	VmFavoritesPalette.this.revalidate();
            }
        }				
	}
}
