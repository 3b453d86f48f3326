/*
 * Builds the View menu: initialize supplies the menu name and resource bundle path, then buildMenu
 * constructs the menu from them.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.visualmodeling.controller.VmMenu;

/**
 * View menu class.
 */
public class VmViewMenu extends VmMenu {

	private static final long serialVersionUID = 7187008290835129230L;

	public VmViewMenu() {
		initialize(
			"View", //$NON-NLS-1$
			"com.tallezo.visualmodeling.controller.view.resources.View" //$NON-NLS-1$
			);
		buildMenu();
	}
}
