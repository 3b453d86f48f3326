package com.tallezo.maplesim.plugin;

import java.awt.Component;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * A menu built from a plug-in's menu configuration: its inserted commands become menu items
 * (check box items for toggle commands), inserted menu IDs and menus naming it as parent become
 * submenus, and "-" a separator. Before the menu is shown each item asks its command whether it
 * is visible and enabled.
 */
public class MapleSimPluginMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	private static final String SEPARATOR = "-";

	private static final MenuListener UPDATER = new MenuListener() {
		public void menuSelected(MenuEvent e) {
			updateItems((JMenu) e.getSource());
		}

		public void menuDeselected(MenuEvent e) {
		}

		public void menuCanceled(MenuEvent e) {
		}
	};

	private MapleSimPluginMenu(String title) {
		super(title);
		addMenuListener(UPDATER);
	}

	/**
	 * Create the menu of a plug-in's menu configuration, with its submenus.
	 * @param plugin The plug-in.
	 * @param config The menu configuration.
	 * @return The menu.
	 */
	public static MapleSimPluginMenu createMenu(MapleSimPlugin plugin, MapleSimMenuConfiguration config) {
		return createMenu(plugin, config, new HashSet<String>());
	}

	private static MapleSimPluginMenu createMenu(MapleSimPlugin plugin, MapleSimMenuConfiguration config, Set<String> built) {
		built.add(config.getId());
		MapleSimPluginMenu menu = new MapleSimPluginMenu(config.getName());
		for (String id : config.getContents()) {
			if (SEPARATOR.equals(id)) {
				menu.addSeparator();
				continue;
			}
			MapleSimMenuConfiguration sub = plugin.getMenu(id);
			if (sub != null) {
				if (!built.contains(id)) {
					menu.add(createMenu(plugin, sub, built));
				}
				continue;
			}
			MapleSimCommand command = plugin.getCommand(id);
			if (command == null) {
				MapleSimPluginFactory.handleException(new Exception("unknown command " + id + " in menu " + config.getId()));
			} else if (command.isToggle()) {
				menu.add(new MapleSimPluginToggleMenuItem(command));
			} else {
				menu.add(new MapleSimPluginMenuItem(command));
			}
		}
		for (String id : plugin.getMenus()) {
			MapleSimMenuConfiguration sub = plugin.getMenu(id);
			if (!built.contains(id) && config.getId() != null && config.getId().equals(sub.getParent())) {
				menu.add(createMenu(plugin, sub, built));
			}
		}
		return menu;
	}

	/**
	 * Have a menu update the visible and enabled state of its plug-in items before it is shown.
	 * @param menu The menu.
	 */
	public static void addMenuListener(JMenu menu) {
		menu.removeMenuListener(UPDATER);
		menu.addMenuListener(UPDATER);
	}

	private static void updateItems(JMenu menu) {
		for (Component item : menu.getMenuComponents()) {
			if (item instanceof MapleSimPluginMenuItem) {
				((MapleSimPluginMenuItem) item).updateVisible();
				((MapleSimPluginMenuItem) item).updateEnabled();
			} else if (item instanceof MapleSimPluginToggleMenuItem) {
				((MapleSimPluginToggleMenuItem) item).updateVisible();
				((MapleSimPluginToggleMenuItem) item).updateEnabled();
			}
		}
	}
}
