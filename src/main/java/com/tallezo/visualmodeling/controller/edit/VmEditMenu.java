package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.visualmodeling.controller.VmMenu;

/**
 * This class is the Controller for the Edit menu.
 *
 */
public class VmEditMenu extends VmMenu {
	
	private static final long serialVersionUID = -3354026877932427267L;

	public VmEditMenu() {
    	super();
    	// The menu is built from the Edit resource bundle, so items come from resource entries,
    	// not from code.
    	initialize("Edit", "com.tallezo.visualmodeling.controller.edit.resources.Edit");
    	buildMenu();
    }
}
