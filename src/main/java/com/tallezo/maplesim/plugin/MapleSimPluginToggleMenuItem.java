package com.tallezo.maplesim.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

/**
* Custom menu item class to handle toggle-style menu items generated from MapleSim plugin file(s).
* The menu item contains a link to the command to which it belongs and is responsible 
* for calling the command's execution and visibility/enabled/selected update. 
*/
class MapleSimPluginToggleMenuItem extends JCheckBoxMenuItem implements ActionListener {
	
	private static final long serialVersionUID = 6139756259624253125L;

	MapleSimCommand _command;
	
	/**
	 * Constructor.
	 * @param command The MapleSim command.
	 */
	MapleSimPluginToggleMenuItem(MapleSimCommand command) { 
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
        	this.setEnabled(_command.isEnabled());
        	// Selection is refreshed together with enabled state, so the check mark only changes
        	// when updateEnabled runs or the user clicks the item.
        	this.setSelected(_command.isSelected());
        }
	}
	
	/**
	 * updateVisible method.
	 */
	public void updateVisible() {
        if (_command != null) {
        	_command.updateVisible();
        	// Only visibility is synced here; the checked state is left to updateEnabled.
        	this.setVisible(_command.isVisible());
        }
	}
}
