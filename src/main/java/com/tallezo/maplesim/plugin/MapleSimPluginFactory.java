package com.tallezo.maplesim.plugin;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.maplesim.plugin.event.MapleSimFileEvent;
import com.tallezo.maplesim.plugin.event.MapleSimSelectionEvent;
import com.tallezo.visualmodeling.application.VmProperties;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Finds, reads and keeps the plug-ins, and hands the program's notifications on to them.
 * <p>
 * Plug-ins are looked for in the folders named by the system property {@value #PLUGIN_PATH_PROPERTY}
 * or, without it, by the setting {@value #PLUGIN_PATH_SETTING} of the "system" settings group
 * (several folders separated by the path separator). Each descriptor file (*.xml) in such a folder,
 * or in a folder directly below it, describes one plug-in; its classes are loaded from the jar files
 * and the class folder beside the descriptor. No folder or no descriptor means no plug-ins.
 */
public class MapleSimPluginFactory {

	public static final String PLUGIN_PATH_PROPERTY = "maplesim.plugin.path";
	public static final String PLUGIN_PATH_SETTING = "plugin path";

	private static final List<MapleSimPlugin> _plugins = new CopyOnWriteArrayList<MapleSimPlugin>();
	private static boolean _registered = false;

	/**
	 * Find and read the plug-in descriptors, once.
	 */
	public static synchronized void registerPlugins() {
		if (_registered) {
			return;
		}
		_registered = true;
		String path = System.getProperty(PLUGIN_PATH_PROPERTY);
		if (path == null) {
			path = VmProperties.getProperty(VmProperties.SYSTEM_GROUP, PLUGIN_PATH_SETTING);
		}
		if (path == null || path.trim().length() == 0) {
			return;
		}
		for (String folderName : path.split(File.pathSeparator)) {
			File folder = new File(folderName.trim());
			if (!folder.isDirectory()) {
				continue;
			}
			registerFolder(folder);
			File[] subFolders = folder.listFiles(File::isDirectory);
			if (subFolders != null) {
				Arrays.sort(subFolders);
				for (File sub : subFolders) {
					registerFolder(sub);
				}
			}
		}
	}

	private static void registerFolder(File folder) {
		File[] descriptors = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".xml"));
		if (descriptors == null || descriptors.length == 0) {
			return;
		}
		Arrays.sort(descriptors);
		ClassLoader loader = createClassLoader(folder);
		for (File descriptor : descriptors) {
			MapleSimPlugin plugin = readPlugin(descriptor, loader);
			if (plugin != null) {
				_plugins.add(plugin);
			}
		}
	}

	private static ClassLoader createClassLoader(File folder) {
		List<URL> urls = new ArrayList<URL>();
		try {
			urls.add(folder.toURI().toURL());
			File[] jars = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
			if (jars != null) {
				Arrays.sort(jars);
				for (File jar : jars) {
					urls.add(jar.toURI().toURL());
				}
			}
		} catch (MalformedURLException e) {
			handleException(e);
		}
		return new URLClassLoader(urls.toArray(new URL[urls.size()]), MapleSimPlugin.class.getClassLoader());
	}

	private static MapleSimPlugin readPlugin(File descriptor, ClassLoader loader) {
		MapleSimPluginReader reader = new MapleSimPluginReader();
		reader.setCustomClassLoader(loader);
		try {
			SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
			parser.parse(descriptor, reader);
		} catch (Exception e) {
			handleException(e);
			return null;
		}
		return reader.getPlugin();
	}

	/**
	 * @return The number of registered plug-ins.
	 */
	public static int getPluginCount() {
		return _plugins.size();
	}

	/**
	 * Hand every registered plug-in to a visitor.
	 * @param visitor The visitor.
	 */
	public static void visitAll(MapleSimPluginVisitor visitor) {
		for (MapleSimPlugin plugin : _plugins) {
			try {
				visitor.visit(plugin);
			} catch (Exception e) {
				handleException(e);
			}
		}
	}

	public static void fileNotification(MapleSimFileEvent event) {
		for (MapleSimPlugin plugin : _plugins) {
			try {
				plugin.fileNotification(event);
			} catch (Exception e) {
				handleException(e);
			}
		}
	}

	public static void editNotification(MapleSimEditEvent event) {
		for (MapleSimPlugin plugin : _plugins) {
			try {
				plugin.editNotification(event);
			} catch (Exception e) {
				handleException(e);
			}
		}
	}

	/**
	 * Hand a selection event on; an event that reports no change is not handed on.
	 */
	public static void selectionNotification(MapleSimSelectionEvent event) {
		if (event == null || event.isNullEvent()) {
			return;
		}
		for (MapleSimPlugin plugin : _plugins) {
			try {
				plugin.selectionNotification(event);
			} catch (Exception e) {
				handleException(e);
			}
		}
	}

	public static void shutdownNotification() {
		for (MapleSimPlugin plugin : _plugins) {
			try {
				plugin.shutdownNotification();
			} catch (Exception e) {
				handleException(e);
			}
		}
	}

	/**
	 * Report a problem of the plug-in system or of a plug-in; the program carries on.
	 * @param t The exception.
	 */
	public static void handleException(Throwable t) {
		WmiErrorLog.log(t);
	}
}
