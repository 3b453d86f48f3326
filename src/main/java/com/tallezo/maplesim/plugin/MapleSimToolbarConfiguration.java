package com.tallezo.maplesim.plugin;

import java.util.ArrayList;
import java.util.List;

/**
* Custom class to hold toolbar-specific configuration data.
*/
public class MapleSimToolbarConfiguration {
	List<String> _contents = new ArrayList<String>();

	/**
	 * Get the individual elements containing the IDs that 
	 * will be added to the configured toolbar.
	 * @return The List of elements of the toolbar.
	 */
	public List<String> getContents() {
		// The live list is returned, so changes by the caller alter this configuration.
		return _contents;
	}
}
