package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Adds the specified component to the Favorites category. 
 *
 */
public class VmAddToFavoritesActionListener extends VmPaletteActionListener
{
	/** 
	 * Action listener associated with the popup menu.
	 * @param aDockPanel The dock panel containing all palettes.
	 */
	public VmAddToFavoritesActionListener(VmDockPanel aDockPanel)
	{
		super(aDockPanel);
	}
	
	/**
	 * Adds the button that invoked the popup menu to the Favorites palette.
	 * @param anEvent The ActionEvent that activated this listener.
	 */
	public void actionPerformed(ActionEvent anEvent)
	{
		// Determine the invoker, and add this button to the Favorites
		Object source = anEvent.getSource();
		// The casts assume this listener is attached to a JMenuItem whose parent is a JPopupMenu
		// opened on a VmButton; any other source throws ClassCastException.
		_button = (VmButton)((JPopupMenu)((JMenuItem)source).getParent()).getInvoker();
		// The invoker is kept in _button so the base class field reflects the last button acted
		// on.
		_dockPanel.addButtonToFavorites(_button);
	}
}
