package com.tallezo.maplesim.plugin.element;

import com.tallezo.maplesim.plugin.MapleSimPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base for document, subsystem, component and connection handles. Plugin attributes are stored as
 * metadata keyed "namespace/key", which keeps each plugin's keys separate.
 */
public abstract class MapleSimElement {
    /**
     * @param plugin this parameter must not be null - it is the plugin for which we are getting the attributes
     * @return an iterator over the attribute (property) keys that the given plugin has set on this element.
     *         The keys returned still carry the plugin namespace as a prefix, e.g. "myPluginNS/mykey".
     */
    public Iterator<String> getPluginAttributes(MapleSimPlugin plugin) {
	// A plugin with a null namespace gets an empty iterator here, whereas the get and add methods
	// throw for it.
	List<String> keys = new ArrayList<String>();
	String namespace = plugin.getNamespace();
	if(namespace != null) {
	    String prefix = namespace + "/";
	    Iterator<String> i = getMetaDataAttributeNames();
	    if(i != null) {
		while(i.hasNext()) {
		    String k = i.next();
		    // The trailing "/" in the prefix keeps namespace "ab" from matching keys of namespace
		    // "abc".
		    if(k.startsWith(prefix)) {
			keys.add(k);
		    }
		}
	    }
	}
	return keys.iterator();
    }

    /**
     * @return the value previously associated with this attribute
     */
    public String getPluginAttribute(MapleSimPlugin plugin, String key) {
	String value = null;
	String namespace = plugin.getNamespace();
	if(namespace != null) {
	    // For example, namespace "myPluginNS" and key "mykey" are stored as "myPluginNS/mykey".
	    String ns_key = namespace + "/" + key;
	    value = getMetaData(ns_key);
	} else { 
	    throw new IllegalStateException("Unable to retrieve plugin attribute: Requires a non-null namespace");
	}

	return value;
    }

    /**
     * Record a meta-data attribute for the given plugin, on this element
     * @throws IllegalStateException if the plugin has no namespace or the model cannot be accessed
     */
    public void addPluginAttribute(MapleSimPlugin plugin, String key, String value) 
    throws IllegalStateException {
	String namespace = plugin.getNamespace();
	if(namespace != null) {
	    String ns_key = namespace + "/" + key;
	    addMetaData(ns_key, value);
	} else {
	    throw new IllegalStateException("Unable to add plugin attribute: Requires a non-null namespace");
	}
    }

    public abstract MapleSimDocumentHandle getDocumentHandle();

    abstract void addMetaData(String key, String value) throws IllegalStateException;
    abstract String getMetaData(String key);
    abstract Iterator<String> getMetaDataAttributeNames();

    protected void handleNoReadAccess() throws IllegalArgumentException {
	throw new IllegalStateException("Unable to read model: addition of metadata must be performed within a MapleSimTask.");
    }

    protected void handleNoWriteAccess() throws IllegalArgumentException {
	throw new IllegalStateException("Unable to write model: addition of metadata must be performed within a MapleSimTask.");
    }
}
