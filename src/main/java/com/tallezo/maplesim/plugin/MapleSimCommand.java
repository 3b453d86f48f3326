package com.tallezo.maplesim.plugin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * A command of a plug-in. The plug-in descriptor names its class and gives its ID, name,
 * tooltip, undo name and icon; it is run from the menu item or tool bar button made for it.
 * A plug-in implements actionPerformed, and may override the update and state methods.
 */
public abstract class MapleSimCommand implements ActionListener {

	String _name = null;
	String _tooltip = null;
	String _undo = null;
	String _iconLocation = null;

	private ClassLoader _customLoader = null;
	private Icon _icon = null;
	private boolean _enabled = true;
	private boolean _visible = true;

	/**
	 * Run the command.
	 * @param e The event of the menu item or button.
	 */
	public abstract void actionPerformed(ActionEvent e);

	public String getName() {
		return _name;
	}

	public String getTooltip() {
		return _tooltip != null ? _tooltip : _name;
	}

	/**
	 * Get the icon, loaded once from the icon path of the descriptor: a resource of the plug-in's
	 * class loader, or else a file.
	 * @return The icon, or null if there is none.
	 */
	public Icon getIcon() {
		if (_icon == null && _iconLocation != null) {
			URL url = null;
			ClassLoader loader = _customLoader != null ? _customLoader : getClass().getClassLoader();
			if (loader != null) {
				url = loader.getResource(_iconLocation.startsWith("/") ? _iconLocation.substring(1) : _iconLocation);
			}
			if (url != null) {
				_icon = new ImageIcon(url);
			} else if (new File(_iconLocation).isFile()) {
				_icon = new ImageIcon(_iconLocation);
			}
		}
		return _icon;
	}

	void setCustomClassLoader(ClassLoader loader) {
		_customLoader = loader;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	public boolean isVisible() {
		return _visible;
	}

	public void setVisible(boolean visible) {
		_visible = visible;
	}

	/**
	 * @return Whether a toggle command is on; a plain command is never selected.
	 */
	public boolean isSelected() {
		return false;
	}

	/**
	 * @return Whether the command is shown as a check box menu item.
	 */
	public boolean isToggle() {
		return false;
	}

	/**
	 * Called before the command's menu item is shown, so the command can set its enabled state.
	 */
	public void updateEnabled() {
	}

	/**
	 * Called before the command's menu item is shown, so the command can set its visibility.
	 */
	public void updateVisible() {
	}
}
