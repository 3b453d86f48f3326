package com.tallezo.maplesim.plugin;

/**
* Interface to visit the plugins and handle custom commands.
*/
public interface MapleSimPluginVisitor {
	
	/**
	 * Method to handle a plugin.
	 * @param plugin The plugin.
	 */
	public void visit(MapleSimPlugin plugin);
}
