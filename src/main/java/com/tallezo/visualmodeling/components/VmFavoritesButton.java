package com.tallezo.visualmodeling.components;

import com.tallezo.visualmodeling.controller.VmPalettePopupMenu;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.image.BufferedImage;

/**
 * Favorite palette button class.
 * <p>
 * Responsible for the popup menu near the buttons on the panel.
 * 
 */
public class VmFavoritesButton extends VmButton {

	private static final long serialVersionUID = 5079177444052193299L;
	
	/**
	 * Resource key for this button's popup menu; the menu is built from the palette popup resource
	 * given with it.
	 */
	private static final String RESOURCE_POPUP_KEY = "Favorites-Palette-Button-Popup";

	public VmFavoritesButton(VmModelicaLibrary lib, String resourcename, BufferedImage icon, VmDockPanel dockPanel) {
		super(lib, resourcename, icon, dockPanel);
    }

    public VmFavoritesButton(VmButton button) {
        super(button);
    }

    /**
     * Creates the popup menu
     * 
     * @see com.tallezo.visualmodeling.components.VmButton#createPopupMenu()
     */
    @Override
    protected VmPalettePopupMenu createPopupMenu() {
        return new VmPalettePopupMenu(_dockPanel, RESOURCE_POPUP_KEY, "com/tallezo/visualmodeling/controller/palettes/resources/Palette-Popup");
    }

}
