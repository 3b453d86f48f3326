package com.tallezo.maplesim.plugin;

import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.maplesim.plugin.event.MapleSimFileEvent;
import com.tallezo.maplesim.plugin.event.MapleSimSelectionEvent;

import java.awt.BorderLayout;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A plug-in as described by its descriptor file: its name, author, copyright, license, build
 * version and date, icon and namespace, with its commands, menus and tool bar configurations.
 * The descriptor names the class to create; a plug-in class extends this one and overrides the
 * notifications it wants to receive.
 */
public class MapleSimPlugin {

	String _name = null;
	String _author = null;
	String _copyright = null;
	String _license = null;
	String _version = null;
	String _buildDate = null;
	String _iconLocation = null;
	String _namespace = null;

	Map<String, MapleSimCommand> _commandMap = new HashMap<String, MapleSimCommand>();
	Map<String, MapleSimMenuConfiguration> _menuMap = new LinkedHashMap<String, MapleSimMenuConfiguration>();
	Map<String, MapleSimToolbarConfiguration> _toolbarMap = new HashMap<String, MapleSimToolbarConfiguration>();

	private ClassLoader _customLoader = null;

	public MapleSimPlugin() {
	}

	public String getName() {
		return _name;
	}

	/**
	 * @return The namespace under which the plug-in keeps its attributes and attachments.
	 */
	public String getNamespace() {
		return _namespace;
	}

	/**
	 * @return The plug-in icon from the descriptor's icon path (a resource of the plug-in's
	 * class loader, or a file), or null.
	 */
	public Icon getIcon() {
		if (_iconLocation == null) {
			return null;
		}
		ClassLoader loader = _customLoader != null ? _customLoader : getClass().getClassLoader();
		URL url = loader != null ? loader.getResource(_iconLocation.startsWith("/") ? _iconLocation.substring(1) : _iconLocation) : null;
		if (url != null) {
			return new ImageIcon(url);
		}
		return new File(_iconLocation).isFile() ? new ImageIcon(_iconLocation) : null;
	}

	void setCustomClassLoader(ClassLoader loader) {
		_customLoader = loader;
	}

	public MapleSimCommand getCommand(String id) {
		return _commandMap.get(id);
	}

	/**
	 * @return The IDs of the plug-in's menus in descriptor order.
	 */
	public String[] getMenus() {
		return _menuMap.keySet().toArray(new String[_menuMap.size()]);
	}

	public MapleSimMenuConfiguration getMenu(String id) {
		return _menuMap.get(id);
	}

	/**
	 * @param context The tool bar context: "text", "diagram", "icon" or "parameter".
	 * @return The configuration of that tool bar, or null.
	 */
	public MapleSimToolbarConfiguration getToolbar(String context) {
		return _toolbarMap.get(context);
	}

	/**
	 * @return The panel describing the plug-in in the About Plug-ins dialog.
	 */
	public JPanel createAboutPanel() {
		JPanel panel = new JPanel(new BorderLayout(10, 0));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		Icon icon = getIcon();
		if (icon != null) {
			panel.add(new JLabel(icon), BorderLayout.WEST);
		}
		JPanel text = new JPanel();
		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		String title = _name != null ? _name : getClass().getName();
		if (_version != null) {
			title = title + " " + _version;
		}
		text.add(new JLabel(title));
		for (String line : new String[] {_buildDate, _author, _copyright, _license}) {
			if (line != null && line.length() > 0) {
				text.add(new JLabel(line));
			}
		}
		panel.add(text, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * A document was loaded, is about to be or was saved, or is about to be closed.
	 */
	public void fileNotification(MapleSimFileEvent event) {
	}

	/**
	 * Components, connections or parameters of a document were changed.
	 */
	public void editNotification(MapleSimEditEvent event) {
	}

	/**
	 * The selection, the shown subsystem, the document or the perspective changed.
	 */
	public void selectionNotification(MapleSimSelectionEvent event) {
	}

	/**
	 * The program is shutting down.
	 */
	public void shutdownNotification() {
	}
}
