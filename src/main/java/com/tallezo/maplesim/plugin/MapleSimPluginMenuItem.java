package com.tallezo.maplesim.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
* Custom menu item class to handle menu items generated from MapleSim plugin file(s).
* The menu item contains a link to the command to which it belongs and is responsible 
* for calling the command's execution and visibility/enabled update. 
*/
class MapleSimPluginMenuItem extends JMenuItem implements ActionListener {
	
	private static final long serialVersionUID = 6139756259624253125L;

	MapleSimCommand _command;
	
	/**
	 * Constructor.
	 * @param command The MapleSim command.
	 */
	MapleSimPluginMenuItem(MapleSimCommand command) { 
		// The label is read once here, so a null command fails at this call and later renames of
		// the command are not reflected.
		super(command.getName()); 
		_command = command;
		addActionListener(this);
	}
	
	/**
	 * ActionPerformed callback.
	 */
	public void actionPerformed(ActionEvent e) {
		if (_command != null) {
			_command.actionPerformed(e);
		}
	}
	
	/**
	 * updateEnabled method.
	 */
	public void updateEnabled() {
        if (_command != null) {
        	_command.updateEnabled();
        	// The command refreshes its own state first, then the item copies it, so the item
        	// always mirrors the command's latest isEnabled value.
        	this.setEnabled(_command.isEnabled());
        }
	}
	
	/**
	 * updateVisible method.
	 */
	public void updateVisible() {
        if (_command != null) {
        	_command.updateVisible();
        	this.setVisible(_command.isVisible());
        }
	}
}
