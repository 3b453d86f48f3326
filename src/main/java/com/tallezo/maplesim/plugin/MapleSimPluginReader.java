package com.tallezo.maplesim.plugin;

import com.tallezo.util.RuntimeLocale;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
* Custom SAXParser reader for MapleSim plugin files. 
*/
class MapleSimPluginReader extends DefaultHandler {

	private MapleSimPlugin _plugin = null;
	private Field _activeField = null;
	private MapleSimCommand _activeCommand = null;
	private MapleSimMenuConfiguration _activeMenu = null;
	private MapleSimToolbarConfiguration _activeToolbar = null;
	private String _activeLocale = null;
	private String _className = null;
	private ClassLoader _customLoader = null;
	private StringBuilder _text = new StringBuilder();
	private boolean _textAccepted = false;
	
	/**
	 * Get the MapleSimPlugin.
	 * @return The plugin.
	 */
	MapleSimPlugin getPlugin() {
		return _plugin;
	}
	
	/**
	 * Set a custom class loader to control the context in which the plugin and the commands 
	 * are loaded.
	 * @param loader The custom class loader.
	 */
	void setCustomClassLoader(ClassLoader loader) {
		_customLoader = loader;
	}
	
	/**
	 * Start element parser callback.
	 * @param uri The uri.
	 * @param localName The local name.
	 * @param qName The qualified name.
	 * @param attributes The tag attributes.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		try {
			if (qName.equals("MapleSimPlugin")) {
				_className = attributes.getValue("class");
				// Every later tag writes into _plugin, so this element must come first; if the
				// class cannot be loaded, _plugin is null and the next line throws.
				_plugin = createPlugin(_className);
				_plugin.setCustomClassLoader(_customLoader);
				String namespace = attributes.getValue("namespace");
				_plugin._namespace = namespace;
			} else if (qName.equals("name")) {
				_activeLocale = attributes.getValue("language");
				if (_activeCommand != null) {
					// The same tag name fills the command, the menu or the plugin, picked by which
					// block is open; a command takes precedence over a menu.
					_activeField = MapleSimCommand.class.getDeclaredField("_name");
				} else if (_activeMenu != null) {
					_activeField = MapleSimMenuConfiguration.class.getDeclaredField("_name");
				} else {
					_activeField = MapleSimPlugin.class.getDeclaredField("_name");
				}
			} else if (qName.equals("author")) {
				_activeLocale = attributes.getValue("language");
				_activeField = MapleSimPlugin.class.getDeclaredField("_author");
			} else if (qName.equals("build")) {
				// There is no character data in the 'build' tag, so set _activeField to null and 
				// handle the XML attribute here.
				_activeField = null;
				String version = attributes.getValue("version");
				_plugin._version = version;
			} else if (qName.equals("command")) {
				// A command without both ID and path is skipped, and its nested tags then fall
				// through to the menu or the plugin.
				String id = attributes.getValue("ID");
				String path = attributes.getValue("path");
				if ((id != null) && (path != null)) {
					_activeCommand = createCommand(path);
					if (_activeCommand != null) {
						_activeCommand.setCustomClassLoader(_customLoader);
						// A repeated ID replaces the earlier command in the map.
						_plugin._commandMap.put(id, _activeCommand);
					} else {
						MapleSimPluginFactory.handleException(new Exception("uanble to load " + path));
					}
				}
			} else if (qName.equals("menu")) {
				String id = attributes.getValue("ID");
				String parent = attributes.getValue("parent");
				String context = attributes.getValue("context");
				if (id != null) {
					_activeMenu = new MapleSimMenuConfiguration();
					_activeMenu._id = id;
					_activeMenu._parent = parent;
					_activeMenu._context = context;
					_plugin._menuMap.put(id, _activeMenu);
				}
			} else if (qName.equals("toolbar")) {
				String context = attributes.getValue("context");
				_activeToolbar = new MapleSimToolbarConfiguration();
				// Toolbars are keyed by context, so a second toolbar with the same context
				// replaces the first; a missing context gives a null key.
				_plugin._toolbarMap.put(context, _activeToolbar);
			} else if (qName.equals("date")) {
				String day = attributes.getValue("day");
				String month = attributes.getValue("month");
				String year = attributes.getValue("year");
				_plugin._buildDate = getLocalizedDate(day, month, year);
			} else if (qName.equals("copyright")) {
				_activeLocale = attributes.getValue("language");
				_activeField = MapleSimPlugin.class.getDeclaredField("_copyright");
			} else if (qName.equals("license")) {
				_activeLocale = attributes.getValue("language");
				_activeField = MapleSimPlugin.class.getDeclaredField("_license");
			} else if (qName.equals("tooltip")) {
				_activeLocale = attributes.getValue("language");
				// Tooltip and undo always target the command, so outside a command block
				// characters() writes them to whichever object is active and the field lookup
				// decides the outcome.
				_activeField = MapleSimCommand.class.getDeclaredField("_tooltip");
			} else if (qName.equals("undo")) {
				_activeLocale = attributes.getValue("language");
				_activeField = MapleSimCommand.class.getDeclaredField("_undo");
			} else if (qName.equals("icon")) {
				String path = attributes.getValue("path");
				if (_activeCommand != null) {
					_activeCommand._iconLocation = path;
				} else {
					_plugin._iconLocation = path;
				}
			} else if (qName.equals("insert")) {
				String id = attributes.getValue("ID");
				if (id != null) {
					if (_activeMenu != null) {
						_activeMenu._contents.add(id);
					} else if (_activeToolbar != null) {
						// A menu wins over a toolbar when both are open; an insert outside both is
						// dropped.
						_activeToolbar._contents.add(id);
					}
				}
			} else {
				// Any unrecognised tag is reported but parsing continues.
				Exception ex = new Exception("Unknown option");
				MapleSimPluginFactory.handleException(ex);
			}
		} catch (SecurityException e) {
			MapleSimPluginFactory.handleException(e);
		} catch (NoSuchFieldException e) {
			MapleSimPluginFactory.handleException(e);
		}
    }
	
	/**
	 * End element parser callback.
	 * @param uri The uri.
	 * @param localName The local name.
	 * @param qName The qualified name.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Cleared so whitespace between later tags cannot overwrite the value just stored.
		_activeField = null;
		_text.setLength(0);
		_textAccepted = false;
		if (qName.equals("command")) {
			_activeCommand = null;
		} else if (qName.equals("menu")) {
			_activeMenu = null;
		} else if (qName.equals("toolbar")) {
			_activeToolbar = null;
		}
	}
	
	/**
	 * Characters parser callback.
	 * @param ch The character array.
	 * @param start The start index.
	 * @param length The length of the string.
	 */
	public void characters(char ch[], int start, int length) throws SAXException {
		boolean setValue = false;
		// SAX may split one text node across several calls; the chunks are joined until the
		// element ends.
		String value = new String(ch, start, length);
		if (_activeField != null) {
			try {
				value = _text.append(ch, start, length).toString();
				if (value != null) {
					value = value.trim();
				}
				// Same owner order as in startElement: command, then menu, then plugin.
				Object object = _plugin;
				if (_activeCommand != null) {
					object = _activeCommand;
				} else if (_activeMenu != null) {
					object = _activeMenu;
				}
				// Handle Japanese mode. The cases:
				// 1. _activeLocale == Japanese + current locale == Japanese:
				//    Accept the value and overwrite other values (default).
				// 2. _activeLocale == Japanese + current locale != Japanese:
				//    Ignore the value (priority = English > Japanese).
				// 3. _activeLocale == English + current locale == Japanese:
				//    Accept and overwrite other values only if no value was previously set (priority = Japanese > English).
				// 4. _activeLocale == English + current locale != Japanese:
				//    Accept and overwrite other values (default).
				if ((_activeLocale != null) && (_activeLocale.compareToIgnoreCase("ja") == 0)) {
					// Cases 1 and 2
					if (RuntimeLocale.isJapanese()) {
						// Case 1
						setValue = true;
					}
				} else {
					// Cases 3 and 4
					if (RuntimeLocale.isJapanese()) {
						// Case 3
						if (_activeField.get(object) == null) {
							setValue = true;
						}
					} else {
						// Case 4
						setValue = true;
					}
				}
				if (setValue || _textAccepted) {
					_activeField.set(object, value);
					_textAccepted = true;
				}
			} catch (IllegalArgumentException e) {
				MapleSimPluginFactory.handleException(e);
			} catch (IllegalAccessException e) {
				MapleSimPluginFactory.handleException(e);
			}
		}
	}

	public void notationDecl(String name, String publicId, String systemId) throws SAXException {
		super.notationDecl(name, publicId, systemId);
	}

	public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
		super.unparsedEntityDecl(name, publicId, systemId, notationName);
	}
	
	public void processingInstruction(String target, String data) throws SAXException {
		super.processingInstruction(target, data);
	}

	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException {
		return super.resolveEntity(publicId, systemId);
	}
	
	public void setDocumentLocator(Locator locator) {
		super.setDocumentLocator(locator);
	}

	public void skippedEntity(String name) throws SAXException {
		super.skippedEntity(name);
	}

	/**
	 * Helper method to format the date to the display locale.
	 * @param day The day
	 * @param month The (numeric) month
	 * @param year The year
	 * @return The date in the localized format.
	 */
	private String getLocalizedDate(String day, String month, String year) {
		// Example: day "5", month "3", year "2010" gives "3/5/2010"; this string is returned
		// unchanged if parsing fails.
		String monthFirstDate = month + "/" + day + "/" + year;
		// The ENGLISH locale keeps parsing of the fixed numeric pattern independent of the user's
		// locale.
		DateFormat myDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH); 
		try {
			Date date = myDateFormat.parse(monthFirstDate);
			// FULL style shows weekday and month name in the display locale.
			DateFormat displayDateFormat = DateFormat.getDateInstance(DateFormat.FULL, RuntimeLocale.getDisplayLocale());
			String formattedDate = displayDateFormat.format(date);
			// Handle the unlikely event that DateFormat returns null
			if (formattedDate != null) {
				monthFirstDate = formattedDate;
			}
		} catch (ParseException e) {
			// If there was a problem, just take the 'month first' string
		}
		return monthFirstDate;
	}
	
	/**
	 * Create a plugin object specifying its class name. 
	 * @param className The class name of the plugin.
	 * @return The object of the plugin.
	 */
	private MapleSimPlugin createPlugin(String className) {
		// On any load failure createObject returns null and the cast passes null through.
		return (MapleSimPlugin)createObject(className);
	}

	/**
	 * Create a command object specifying its class name. 
	 * @param className The class name of the command.
	 * @return The object of the command.
	 */
	private MapleSimCommand createCommand(String className) {
		return (MapleSimCommand)createObject(className);
	}

	/**
	 * Create a Java object from a class name.
	 * @param className The class name.
	 * @return The object of this class.
	 */
	private Object createObject(String className) {
		Object object = null;
		// With no custom loader, classes resolve from the loader that loaded this package.
		ClassLoader loader = _customLoader;
		if (loader == null) {
			loader = MapleSimPlugin.class.getClassLoader();
		}
		try {
			Class<?> objectClass = loader.loadClass(className);
			// The class needs a no-argument constructor; private ones also work because
			// getDeclaredConstructor is used.
			Constructor<?> constructor = objectClass.getDeclaredConstructor();
			object = constructor.newInstance();
		} catch (ClassNotFoundException e) {
			MapleSimPluginFactory.handleException(e);
		} catch (SecurityException e) {
			MapleSimPluginFactory.handleException(e);
		} catch (NoSuchMethodException e) {
			MapleSimPluginFactory.handleException(e);
		} catch (IllegalArgumentException e) {
			MapleSimPluginFactory.handleException(e);
		} catch (InstantiationException e) {
			MapleSimPluginFactory.handleException(e);
		} catch (IllegalAccessException e) {
			MapleSimPluginFactory.handleException(e);
		} catch (InvocationTargetException e) {
			MapleSimPluginFactory.handleException(e);
		}
		// Null whenever any reflective step failed; each failure has already been reported.
		return object;
	}
}
