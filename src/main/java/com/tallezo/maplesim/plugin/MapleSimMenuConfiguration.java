package com.tallezo.maplesim.plugin;

import java.util.ArrayList;
import java.util.List;

/**
* Custom class to hold menu-specific configuration data: the menu's ID, its name, the ID of
* its parent menu, the context it is shown in and the IDs inserted into it.
*/
public class MapleSimMenuConfiguration {

	String _id = null;
	String _name = null;
	String _parent = null;
	String _context = null;
	List<String> _contents = new ArrayList<String>();

	public MapleSimMenuConfiguration() {
	}

	public String getId() {
		return _id;
	}

	/**
	 * Get the menu title; a menu without a name is titled by its ID.
	 * @return The title.
	 */
	public String getName() {
		return _name != null ? _name : _id;
	}

	/**
	 * @return The ID of the parent menu, or null for a top-level menu.
	 */
	public String getParent() {
		return _parent;
	}

	/**
	 * @return The context ("component", "connection" ...) of a contextual menu, or null for a
	 * menu of the Tools menu.
	 */
	public String getContext() {
		return _context;
	}

	/**
	 * @return The IDs of the commands and submenus inserted into this menu, in order.
	 */
	public List<String> getContents() {
		return _contents;
	}
}
