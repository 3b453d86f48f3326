package com.tallezo.visualmodeling.io;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.application.VisualModeler;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmUserPalette;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.io.reader.VmDagReader;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.util.VmRadixSearchTree;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Process and cache contents of a zip file as it is read.
 */
public class VmModelicaLibrary
{
	/** PRINT_OPTIONS
	 * Printing options for serializing integers and floats in a model. */
	private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
	
	private static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";

	public static final String UNKNOWN_MODEL = "MapleSim.Unknown";
    
	/**
	 * Name of the current version of the Modelica standard library.
	 * The default can be overridden by setting the system property "Modelica.version".
	 * Example default value: Modelica 3.1  
	 */
	public static final String CURRENT_MODELICA_VERSION = System.getProperty("Modelica.version", "Modelica 3.1");

	/**
	 * The block size used to read MPL content from override files.
	 */
	private static final int BUFFER_LENGTH = 1024;
	
	//set to true for debugging
	private static boolean REPORT_LIBRARY_LOAD = false;
	
    /** TARGET_ICON_SIZE 
     * Dimensions of the icon rectangle.
     */
    private static final Dimension TARGET_ICON_SIZE = new Dimension(60,60);
        
    public static final String LIBRARY_OVERRIDE_DIR = System.getProperty("library_override_dir");
    
    private static final String ATTACHMENT_PREFIX = "meta-";
    
	/**
	 * The link to the first zip file in the list of loaded libraries
	 * (or null if no libraries are loaded).
	 */
	private static VmModelicaLibrary _root = null;
	
	/**
	 * The root location of the MSC libraries (as determined from the maple.bin.path
	 * system property).
	 */
	public static final String SYSTEM_LIBRARY_INSTALL_DIR;
	public static final String MODELICA_ROOT_DIR;

	/**
	 * The collection of built-in and loaded libraries (keyed by the string used to specify
	 * the libraries on instantiation).
	 */
	private static HashMap<String, VmModelicaLibrary> _libmap = new HashMap<String, VmModelicaLibrary>();
	
    /**
     * A list of currently loaded libraries 
     */
    private VmModelicaLibrary _next;
    
    /**
     * A map of file names and their zip entries.
     */
    private HashMap<String, ZipEntry> _libEntries = new HashMap<String, ZipEntry>();

    /**
     * An index of sub-packages and their models. Model names
     * are stored in the key value. Each key maps to a list containing
     * the sub-packages and models for that hierarchical level. For example,
     * given the following models:
	 *
	 * <ul>
	 * <li> Modelica.Blocks.Interfaces.RealInput
	 * <li> Modelica.Blocks.Interfaces.RealOutput
	 * <li> Modelica.Blocks.Interfaces.Step
	 * <li> Modelica.Blocks.Interfaces.Ramp
	 * <li> Modelica.Blocks.Interfaces.PID
	 * </ul>
	 *
	 * The _hierarchy map would look like:
	 *
	 * <table border="1">
	 * <tr> <td> Key <td> Sub-packages <td> Models included in package
	 * <tr> <td> Modelica <td> > Modelica.Blocks <td> N/A
	 * <tr> <td> Modelica.Blocks <td> > Modelica.Blocks.Interfaces <td> N/A
	 * <tr> <td> Modelica.Blocks.Interfaces <td> N/A <td> RealInput
	 * <tr> <td> Modelica.Blocks.Interfaces <td> N/A <td> RealOutput
	 * <tr> <td> Modelica.Blocks.Interfaces <td> N/A <td> Step
	 * <tr> <td> Modelica.Blocks.Interfaces <td> N/A <td> Ramp
	 * <tr> <td> Modelica.Blocks.Interfaces <td> N/A <td> PID
	 * </table>
	 *
     */
    private HashMap<String, HashSet<String>> _hierarchy = new HashMap<String, HashSet<String>>();
    
    /**
     * A cache of icon images keyed by class name. 
     */
    private HashMap<String, BufferedImage> _imageMap = new HashMap<String, BufferedImage>();

    /**
     * A reference to the zip file object. 
     */
    private ZipFile _zipFile;
    
    /**
     * The key used to retireve this library from the master table. 
     */
    private String _key;
    
    /**
     * If true, this library has been successfully loaded. 
     */
    private boolean _loaded = false;
    
    /**
     * The set of palette entries read from the Palette.manifest file. 
     */
    private Set<String> _paletteEntries = new HashSet<String>();
    
    /**
     * The set of external attachments (such as references and CAD files).
     */
    private Set<String> _attachmentEntries = new HashSet<String>();
    
    /**
     * A map of G2DPaintValue instances (keyed by image name) used
     * to represent fill images. 
     */
    private Map<String, G2DPaintValue> _imageFillMap = new HashMap<String, G2DPaintValue>();

    /**
	 * The collection of Dags (keyed by class name). 
	 */
	private HashMap<String, Dag> _modelMap = new HashMap<String, Dag>();
	
	/**
	 * The byte array associated with the given attachment.
	 */
	private HashMap<String, byte[]> _attachMap = new HashMap<String, byte[]>();
	
	/**
	 * Optional user palette. If non-null, the library only appears in the Modelica Library panel
	 * and none of its contents will be loaded outside of the palette.
	 */
	private VmUserPalette _userPalette = null;
	
    /**
     * The resource tree used to store the palette resources. 
     */
    private VmRadixSearchTree _paletteResources = null;

    /**
     * The resource tree used to store the model names only. 
     */
    private VmRadixSearchTree _modelNameResources = null;
    
    /**
     * The resource tree used to store the model description. 
     */
    private VmRadixSearchTree _modelDescriptionResources = null;
    
    /**
     * The resource tree used to store the parameter names. 
     */
    private VmRadixSearchTree _parameterNameResources = null;
    
    /**
     * The resource tree used to store parameter descriptions. 
     */
    private VmRadixSearchTree _parameterDescriptionResources = null;

    /**
     * A tree of model dependencies used to store links between
     * a model and it's superclass (i.e. the extent of derived classes). 
     */
    private VmRadixSearchTree _modelDependencies = null;	

	/**
	 * The static initializer resolves the location of the default Modelica libraries bundled with MapleSim.
	 */
	static
	{
		String libral_install_dir = null;
		String modelica_root_dir = null;

		// If maple.bin.path is not set, SYSTEM_LIBRARY_INSTALL_DIR stays null and relative library
		// paths are resolved against the working directory.
		String bindir = System.getProperty("maple.bin.path");
		if (bindir != null)
		{	
			if (REPORT_LIBRARY_LOAD)
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmModelicaLibrary.class, "binaries directory = " + bindir);
			
			File mapleroot = new File(bindir);
			File toolbox = new File(mapleroot, "toolbox");
			
			// walk up from the binaries directory until the toolbox directory is found
			while (!toolbox.exists())
			{
				mapleroot = mapleroot.getParentFile();
				if (mapleroot == null)
					break;
				toolbox = new File(mapleroot, "toolbox");
			}
			
			if (toolbox.exists())
			{
				// The "MapleSim5" folder is tried before "MapleSim".
				File maplesim = new File(toolbox, "MapleSim5");
				if (!maplesim.exists())
					maplesim = new File(toolbox, "MapleSim");
				File libraries = null;
				if (maplesim.exists())
				{
					libraries = new File(maplesim, "java");
					
					File libroot = new File(maplesim, "lib");
					if (libroot != null && libroot.exists())
						modelica_root_dir = libroot.getAbsolutePath();
				}
				
				if (REPORT_LIBRARY_LOAD)
					WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmModelicaLibrary.class, "Modelica version directory = " + getModelicaVersionDirectory());

				if (libraries != null && libraries.exists())
				{
					File modelica_version_dir = new File(libraries, getModelicaVersionDirectory());
					if (modelica_version_dir != null && modelica_version_dir.exists())
						libral_install_dir = modelica_version_dir.getAbsolutePath();
				}
			}
			
		}	
		
		SYSTEM_LIBRARY_INSTALL_DIR = libral_install_dir;
		// When no lib folder was found, modelica_root_dir is null and the string "null" ends up in
		// the combined path list.
		MODELICA_ROOT_DIR = VmSyntaxTools.normalizePathname(modelica_root_dir + ";" + VmProperties.MODELICA_LIBRARY_FOLDER);
		
		if (REPORT_LIBRARY_LOAD)
		{
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmModelicaLibrary.class, "msimlib install directory = " + SYSTEM_LIBRARY_INSTALL_DIR);
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmModelicaLibrary.class, "Modelica root directory = " + modelica_root_dir);
		}
	}
	
	/**
	 * Retrieve the library populated by the given key (e.g. "Modelica" or "Math")
	 * or null if the key is not found.
	 * 
	 * @return library specified by the given key. 
	 */
	public static VmModelicaLibrary getLibrary(String key)
	{
		return _libmap.get(key);
	}
	
	/**
	 * Return a reference to the library currently containing the given class name.
	 * 
	 * @return library containing given class 
	 */
	public static VmModelicaLibrary findLibrary(String classname)
	{
		if (classname != null)
		{
			// always search with the .m on the model name
			if (!classname.endsWith(".m"))
				classname += ".m";
			
			VmModelicaLibrary next = getFirstLibrary();
			// The search starts at _root, and populateLibrary puts each new library at the head of
			// the list, so the most recently loaded library that holds the class wins.
			while (next != null)
			{
				if (next._libEntries.containsKey(classname))
					return next;
				next = next.getNextLibrary();
			}
		}

		return null;
	}
	
	/**
	 * Return a reference to the first library in the list (or NULL if no libraries
	 * have been loaded).
	 *
	 * @return first library in list 
	 */
	public static VmModelicaLibrary getFirstLibrary()
	{
		return _root;
	}
	
	/**
	 * Static utility service used to load a library. The key is used to locate the full
	 * pathname and internally compared with strings used to reference built-in libraries.
	 * The method returns a reference to the loaded library or null if the load failed.
	 * 
	 * @param scope property scope used to resolve the key (or null to use the key as path)
	 * @param key key to associate with with specified library
	 * @return the loaded library 
	 */
	public static VmModelicaLibrary createLibrary(String scope, String key)
	{
		VmModelicaLibrary library = null;
		// A null key skips the cache lookup, so every call with a null key builds a new library.
		if (key != null)
		{
			// libraries are registered under the key without its file extension
			int offset = key.lastIndexOf(".");
			library = _libmap.get((offset > 0) ? key.substring(0, offset) : key);
		}
		if (library == null)
		{
			try
			{
				library = new VmModelicaLibrary(scope, key); 
			}
			catch (IOException e)
			{
				library = null;
			}
		}
		return library;
	}

	public static VmModelicaLibrary createLibrary(String key)
	{
		return createLibrary(null, key);
	}
	
    /**
     * Get the input stream associated with the specified zip entry name.
     * The caller is responsible for closing the stream.
     * 
     * @param entryName file name of entry to fetch
     * @throws java.io.IOException if file not found or not readable
     */
	public static InputStream getInputStream(String entryName)
		throws IOException
	{	
		InputStream istream = null;
		
		VmModelicaLibrary library = VmModelicaLibrary.getFirstLibrary();
		while (library != null)
		{
			// try to find the entry
			if (library._libEntries.containsKey(entryName))
			{
				ZipEntry entry = library._libEntries.get(entryName);
				if (entry != null)
					istream = library._zipFile.getInputStream(entry);
				break;
			}
			library = library.getNextLibrary();
		}
		
		return istream;
	}
	
    /** 
     * Returns the entry to use as the base for all Modelica related operations (including locating the libraries).
     * The system property Modelica.version allows the end-user to override the base modelica directory. 
     * 
     * @return base directory for current Modelica standard libraries
     */
	public static String getModelicaVersionDirectory()
	{
		return CURRENT_MODELICA_VERSION.replaceAll(" ", "");
	}

	/**
     * Constructs a VmModelicaLibrary object.
	 * @param scope property scope used to resolve the key (or null)
	 * @param key key to associate with the library
	 */
	private VmModelicaLibrary(String scope, String key)
    	throws IOException
    {
		// A key already in _libmap makes the constructor return with nothing populated;
		// createLibrary looks the key up first so this path is normally not reached.
		if (key != null && _libmap.containsKey(key))
		{
			if (REPORT_LIBRARY_LOAD)
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmModelicaLibrary.class, "Library " + key + " has already been instantiated");
			return;
		}

		String path = (scope != null) ? VmProperties.getProperty(scope, key) : key;
		if (path == null)
			return;
		
		File file = null;
		// A path with no dot gets ".msimlib" appended. A dot anywhere in the path, including in a
		// directory name, stops that suffix from being added.
		if (path.lastIndexOf(".") < 0)
			file = locateLibrary(scope, path + ".msimlib");
		else
			file = locateLibrary(scope, path);
		if (file == null)
			throw new IOException("file does not exist");
		populateLibrary(key, file);
    }
	
	private File locateLibrary(String scope, String path)
	{
		File file = null;

		if (path != null)
		{
			// Paths from the user and Modelica import scopes are used as given and are not checked
			// for existence here; ZipFile reports a missing file later, in populateLibrary.
			if (scope != null && (scope.equals("user library") || scope.equals("Modelica import library")))
			{
				file = new File(path);
			}
			else
			{
				if (SYSTEM_LIBRARY_INSTALL_DIR != null)
					path = SYSTEM_LIBRARY_INSTALL_DIR + "/" + path;
				
				file = new File(path);
				String message = "Failed to load " + path;
			
				// in the case of .mod models loaded, we are using the MSL
				// path with modelica-name.version
				if (!file.exists())
				{
					String modelica_name = file.getName();
					
					int offset = modelica_name.lastIndexOf(".");
					if (offset > 0)
						modelica_name = modelica_name.substring(0, offset);

					//persist for MSL, otherwise bail
					int len = modelica_name.length();
					if (len > 3 && modelica_name.charAt(len - 3) == '_')
						path = SYSTEM_LIBRARY_INSTALL_DIR + "/" + modelica_name.substring(0, len - 3) + ".msimlib";
				
					file = new File(path);
					message = "Failed to load " + path;
				}
			
				if (!file.exists())
				{
					if (REPORT_LIBRARY_LOAD)
						WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmModelicaLibrary.class, message);
					file = null;
				}
			}
		}

		if (file != null && REPORT_LIBRARY_LOAD)
		{
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmModelicaLibrary.class, "Library loaded: " + file);
		}
		
		return file;
	}
		
	/**
	 * Reload this library from the path registered for its key in the user library scope.
	 */
	public void reload()
	{
		// The library is marked unloaded first; when there is no user-library path for the key, it
		// stays unloaded and keeps its old caches.
		_loaded = false;

		String scope = "user library";
		String path = VmProperties.getProperty(scope, _key);
		if (path != null)
		{
			File file = new File(path);
			// Every cache is replaced before the reload so nothing from the previous archive
			// survives. The lazily loaded resource trees are not reset and keep their earlier
			// contents.
			_libEntries = new HashMap<String, ZipEntry>();
			_hierarchy = new HashMap<String, HashSet<String>>();
			_imageMap = new HashMap<String, BufferedImage>();
			_modelMap = new HashMap<String, Dag>();
			_paletteEntries = new HashSet<String>();
			_attachmentEntries = new HashSet<String>();
			_imageFillMap = new HashMap<String, G2DPaintValue>();
			_attachMap = new HashMap<String, byte[]>();
		
			populateLibrary(_key, file);
		}
	}
	
	public String getFileName()
	{
		String path = null;
		if (_zipFile != null)
			path = _zipFile.getName();
		return path;
	}
	
	/**
	 * Load the contents of the zip/jar file.
	 */
	public void populateLibrary(String key, File file)
	{	
		boolean found = false;
		_loaded = false;

		// make sure this is not a duplicate library
		VmModelicaLibrary probe = _root;
		while (probe != null)
		{
			if (probe == this)
			{
				found = true;
				break;
			}
			probe = probe._next;
		}
				
		// no it is not, store it in the list
		if (!found)
		{
			_next = _root;
			_root = this;
		}
		
		if (key == null)
		{
			// derive the key from the file name (without extension)
			String filename = file.getName();
			int offset = filename.lastIndexOf(".");
			if (offset > 0)
				key = filename.substring(0, offset);
			else
				key = filename;
		}
		else
		{
			// key values can be fully qualified names with file extensions.
			// Drop the extension.
			int offset = key.lastIndexOf(".");
			if (offset > 0)
				key = key.substring(0, offset);
		}
		_key = key;
		// The library is registered in _libmap and linked into the list before the zip file is
		// opened, so it stays registered with _loaded false when the open fails.
		_libmap.put(key, this);

		try
		{
			_zipFile = new ZipFile(file);
			Enumeration enumeration = _zipFile.entries();
			while (enumeration.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry)enumeration.nextElement();
				String filename= entry.getName();
				// Entries under "html/" are stored under a dotted name with the prefix removed, so
				// "html/a/b.htm" becomes "a.b.htm" and can be looked up the same way as class
				// entries.
				if (filename.startsWith("html/"))
					filename = filename.substring("html/".length()).replace('/', '.');

				insertName(filename, entry);
				
				// this entry is used to define imageFill parameters
				int offset = filename.lastIndexOf(".");
				// The text after the last dot picks the entry kind. "X.image" is decoded at once
				// into a fill paint stored under "X", and suffixes starting with "meta-" are
				// recorded as attachments. A name without a dot, or one whose only dot is the
				// first character, gives an empty suffix and matches neither.
				String key_value = (offset > 0) ? filename.substring(offset + 1) : "";
				if (key_value.equals("image"))
				{
					byte[] content = VmModelReader.loadContent(_zipFile, entry);
					G2DPaintValue value = G2DPaintValue.createImagePaintValue(content);
					_imageFillMap.put(filename.substring(0, offset), value);
				}
				else if (key_value.startsWith(ATTACHMENT_PREFIX))
				{
					_attachmentEntries.add(filename);
				}
			}
			_loaded = true;
		}
		catch (FileNotFoundException e)
		{
			_loaded = false;
			SwingUtilities.invokeLater(new LibraryLoadFailure(file.getName()));
		}
		catch (IOException e)
		{
			_loaded = false;
			SwingUtilities.invokeLater(new LibraryLoadFailure(file.getName()));
		}
	}
	
	public boolean isLoaded()
	{
		return _loaded;
	}
	
	/**
	 * Unlink this library from the list of loaded libraries.
	 */
	public void unlink()
	{
		boolean found = false;
		// The list is singly linked, so removing an element other than the head requires finding
		// the element before it.
		if (_root == this)
		{
			found = true;
			_root = _root._next;
		}
		else
		{
			// find previous element in the list
			VmModelicaLibrary probe = _root;
			while (probe != null && probe._next != this)
				probe = probe._next;
			if (probe != null && probe._next == this)
			{
				found = true;
				probe._next = probe._next._next;
			}
		}
		
		if (found)
		{
			// find the matching key value in the table
			Iterator iterator = getNames();
			if (iterator != null && iterator.hasNext())
			{
				String classname = (String)iterator.next();
				if (classname != null)
				{
					String key = null;
					if (classname.contains("."))
						key = classname.substring(0, classname.indexOf('.'));
					else
						key = classname;
					if (key != null)
						_libmap.remove(key);
				}
			}
		}
	}
	
	/**
	 * Return a reference to the next library in the list.
	 * 
	 * @return next library in the list
	 */
	public VmModelicaLibrary getNextLibrary()
	{
		return _next;
	}
	
	/**
	 * Return the key used to reference this library.
	 */
	public String getKey()
	{
		return _key;
	}
	
	/**
	 * Free up resources held by this object and its serialized
	 * content.
	 */
	public void closeLibrary()
	{
		if (_key != null)
			_libmap.remove(_key);
		
		unlink();
		try
		{
			if (_zipFile != null)
				_zipFile.close();
			_zipFile = null;
			_hierarchy = null;
			_libEntries = null;
			_attachMap = null;
			_imageMap = null;
			_imageFillMap = null;
			_modelMap = null;
			_attachmentEntries = null;
			_paletteEntries = null;
			_modelDescriptionResources = null;
			_modelNameResources = null;
			_paletteResources = null;
			_parameterDescriptionResources = null;
			_parameterNameResources = null;
			_modelDependencies = null;
			_userPalette = null;
			// closeLibrary drops every cache and closes the zip, so any later call on this
			// instance that uses these fields fails with a NullPointerException.
			System.gc();
			System.gc();
		}
		catch (IOException e)
		{
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmModelicaLibrary.class, e.getMessage());
		}
	}
	
	/**
	 * Load the optimized resource file and store in the given field.
	 */
	private VmRadixSearchTree loadResources(String fileprefix)
	{
		VmRadixSearchTree result = null;

		// start with the language, and search down the chain
		String current = RuntimeLocale.getDisplayLocale().getLanguage();
		if (current != null)
		{
			current = current.toLowerCase();
			if (!current.equals("ja"))
				current = "en";
		}

		ZipEntry entry = null;
		// Only prefixes ending in "_" are localized. "model_dependencies" is read from the single
		// entry "model_dependencies.bin".
		if (fileprefix.endsWith("_"))
		{
			entry = _libEntries.get(fileprefix + current + ".bin");
			if (entry == null)
				entry = _libEntries.get(fileprefix + "en" + ".bin");
		}
		else
			entry = _libEntries.get(fileprefix + ".bin");
		
		if (entry != null)
		{
			try
			{
				result = VmRadixSearchTree.load(_zipFile.getInputStream(entry));
			}
			catch (IOException iox)
			{
				iox.printStackTrace();
			}
		}
		
		// it is possible the resource file did not exist.
		if (result == null)
			result = VmRadixSearchTree.EMPTY;

		return result;
	}
	
	/**
	 * Return the localized string associated with the given palette resource value.
	 * 
	 * @return the string identified by the key value
	 */
	public String getPaletteEntry(String key)
	{
		// load on demand
		if (_paletteResources == null)
			_paletteResources = loadResources("palette_");
		
		return _paletteResources.get(key);
	}
	
	/**
	 * Iterate over the set of palette entries.
	 * 
	 * @return iterator over palette resources
	 */
	public Iterator<String> getPaletteResources()
	{
		if (_paletteResources == null)
			_paletteResources = loadResources("palette_");
		
		return _paletteResources.iterator();
	}

	/**
	 * Return the value of the X in the model name top-level value represented by ModelName(X = ...).
	 */
	public String getModelName(String modelname)
	{
		if (_modelNameResources == null)
			_modelNameResources = loadResources("model_name_");
		
		String description = _modelNameResources.get (modelname);

		// With no localized name, the last dotted segment is used, so "A.B.Resistor" gives
		// "Resistor".
		if (description == null && (modelname != null))
		{
			int index = modelname.lastIndexOf('.');
			if (index >= 0)
				description = modelname.substring(index + 1);
			else
				description = modelname;
		}
		return description;
	}
	
	/**
	 * Return the value of the X in the model name top-level value represented by ModelDescription(X = ...).
	 */
	public String getModelDescription(String modelname)
	{
		if (_modelDescriptionResources == null)
			_modelDescriptionResources = loadResources("model_description_");
		
		String description = _modelDescriptionResources.get (modelname);
		
		if (description == null)
			description = getDescription(modelname);
		return description;
	}
	
	public String getParameterName(String name)
	{
		if (_parameterNameResources == null)
			_parameterNameResources = loadResources("parameter_name_");
		
		return _parameterNameResources.get(name);
	}
	
	public String getParameterDescription(String name)
	{
		if (_parameterDescriptionResources == null)
			_parameterDescriptionResources = loadResources("parameter_description_");
		
		return _parameterDescriptionResources.get(name);
	}
	
	public List<String> getDerivedClasses(String classname)
	{
		if (_modelDependencies == null)
			_modelDependencies = loadResources("model_dependencies");
		
		List<String> list = null;
		String derived_list = _modelDependencies.get(classname);
		if (derived_list != null)
		{
			// Derived classes are stored as one comma-separated string, so "A,B" yields [A, B].
			// null means the class has no entry, not an empty list.
			StringTokenizer tokens = new StringTokenizer(derived_list, ",");
			list = new ArrayList<String>();
			while (tokens.hasMoreTokens())
				list.add(tokens.nextToken());
		}
		
		return list;
	}
	
	public static Iterator<String> findAllDerivedClasses(String classname)
	{
		// there is a small cost with this operation, but we do not have
		// a tree-oriented structure that can be merged and operate in a quick manner
		List<String> hits = new ArrayList<String>();
		VmModelicaLibrary library = VmModelicaLibrary.getFirstLibrary();
		while (library != null)
		{
			List<String> subset = library.getDerivedClasses(classname);
			if (subset != null)
				hits.addAll(subset);
			library = library.getNextLibrary();
		}
		
		return hits.iterator();
	}
	
	/**
	 * @return the list of names supplied with the library (or null if the
	 * library has been closed).
	 */
	public Iterator<String> getNames()
	{
    	if (_libEntries != null)
    		return _libEntries.keySet().iterator();
    	return null;
	}
	
	/**
	 * Return the list of entries identified in the Palette.manifest
	 * file.
	 */
	public Iterator<String> getPaletteManifest()
	{
		return _paletteEntries.iterator();
	}
	
	/**
	 * @return the list of all the attachments discovered in this library
	 */
	public Iterator<String> getAttachmentEntries()
	{
		return _attachmentEntries.iterator();
	}
	
	/**
     * Return a reference to the MPL Dag loaded from the zip entry
     * named by the given class name.
     * 
     * @param classname class name of entry to fetch
     * @return the loaded MPL dag
     * @throws java.io.IOException if file not found or not readable
     */
	public Dag getModel(String classname)
		throws IOException
	{
		// check the cache first
		Dag dag = _modelMap.get(classname);
		
		if (dag == null)
		{
			boolean binary = true;
			ZipEntry entry = _libEntries.get(classname + ".m");
			if (entry == null)
			{
				entry = _libEntries.get(classname + ".mpl");
				binary = false;
			}
			
			if (entry != null)
			{
				if (binary)
				{
					dag = DagBuilder.create(_zipFile.getInputStream(entry));
					DagBuilder.reset();
				}
				else
				{
					byte[] content = VmModelReader.loadContent(_zipFile, entry);
					String mpl = new String(content, "UTF-8");
					// The MPL text has to end in ';' before it is sent to the engine. An empty
					// file makes charAt(-1) throw.
					if (mpl.charAt(mpl.length() - 1) != ';')
						mpl += ";";
					ModelListener listener = new ModelListener();
					synchronized (listener)
					{
						VmMathEngine.sendCommand(mpl, listener);
						// The loop waits on the listener's monitor until updateNotify runs. The
						// monitor is taken before the command is sent, so a notify from another
						// thread cannot slip in before the wait. An engine error completes the
						// wait with a null result.
						while (!listener.evaluationComplete())
	                	{
		               		try
		            		{	
								listener.wait();
		            		}
		            		catch (InterruptedException iox)
		            		{
		            			WmiErrorLog.log(iox);
		            		}
	                	}
						dag = listener.getResult();
					}

				}
				
				// store it in the cache for later
				_modelMap.put(classname, dag);
			}
		}
		
		return dag;
	}

	public VmSubmodel insertLibraryModel(VmDocumentModel model, String classname, String local_name, boolean commit)
		throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException
	{
		VmSubmodel submodel = model.getSubmodel(local_name);
		// A submodel with the same local name already in the document stops the insert and is
		// returned unchanged. This also keeps the recursion over extended classes from inserting a
		// shared parent twice.
		Dag modelDag = (submodel == null) ? getModel(classname) : null;
		if (modelDag != null)
		{
			submodel = new VmSubmodel(model);

			// marked false if this library has a user palette
			submodel.addAttribute("library", (_userPalette != null) ? Boolean.FALSE : Boolean.TRUE);

			try
			{
				submodel.setModelName(local_name);
				model.appendChild(submodel);
				
				// check to see if we are editing this model (that is, making local 
				// changes that have been saved to a file that overrides the system supplied model)
				Dag overrideMap = getOverrideDag(model, classname);
				if (overrideMap != null)
				{
					VmDagReader.loadModel(overrideMap, submodel);

					// in this case, we need to make sure that the attributes from the default model
					// are carried forward. Otherwise, the element will not be replaced properly.
					VmSubmodel template = new VmSubmodel(model);
					VmDagReader.loadModel(modelDag, template);
					
					submodel.addAttributes(template.getAttributesForRead());
					submodel.setModelName(local_name);
				}
				else
				{
					// load the model from the plugin archive
					VmDagReader.loadModel(modelDag, submodel);
					VmModelReader.restoreImages(submodel, _imageFillMap);
				}
				
				// recursively pull in any parent classes...
				WmiAttributeSet attribs = submodel.getAttributesForRead();
				if (attribs instanceof VmSubmodel.VmSubmodelAttributeSet)
				{
					VmSubmodel.VmSubmodelAttributeSet model_attribs = (VmSubmodel.VmSubmodelAttributeSet)attribs;
					List<String> extendsList = model_attribs.getExtends();
					if (extendsList != null)
					{
						Iterator<String> iterator = extendsList.iterator();
						while (iterator.hasNext())
							insertLibraryModel(model, iterator.next(), false);
					}
				}
				
				if (commit)
					model.update(null);
			}
			catch (WmiNoUpdateAccessException e)
			{
				WmiErrorLog.log(e);
			}
			
		}
		return submodel;
	}
	
	public VmSubmodel insertLibraryModel(VmDocumentModel model, String classname, boolean commit)
		throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException
	{
		return insertLibraryModel(model, classname, classname, commit);
	}
	
	/**
	 * Register the given name (and rename the zip entry associated with oldName) in the table of
	 * loaded classes.
	 */
	public void renameModel(String oldName, String newName)
		throws IOException
	{
		Dag value = getModel(oldName);
	
		// purge the current Dag from the table and register the new name
		_modelMap.remove(oldName);
		_modelMap.put(newName, value);
		
		// change the entry name (so we don't leave orphans)
		if (!oldName.endsWith(".m"))
			oldName += ".m";
		if (!newName.endsWith(".m"))
			newName += ".m";
		
		// move the existing zip entry to the new name
		ZipEntry entry = _libEntries.get(oldName);
		_libEntries.remove(oldName);
		_libEntries.put(newName, entry);
	}
	
	/**
	 * Remove the given model from the cache. The entry is still assumed to exist in the archive,
	 * but the content has been deleted from the cache. This is a side-effect issue of using
	 * a ZipEntry to house the model content. 
	 */
	public void deleteModel(String classname)
	{
		_modelMap.remove(classname);
		
		// change the entry name (so we don't leave orphans)
		if (!classname.endsWith(".m"))
			classname += ".m";
		_libEntries.remove(classname);
	}

	public VmAttachment insertAttachment(VmDocumentModel model, String attachment_name)
		throws IOException
	{
		VmAttachment attachment = null;
		
		// Attachment names look like "Class.meta-kind". With "A.B.meta-pdf", classname is "A.B"
		// and the kind is "pdf". A name with no dot gives offset -1, and substring(0, -1) throws.
		int offset = attachment_name.lastIndexOf(".");
		String suffix = attachment_name.substring(offset + 1);
		String classname = attachment_name.substring(0, offset);
		
		if (suffix.startsWith(ATTACHMENT_PREFIX))
		{
			byte[] content = getAttachmentData(attachment_name);
			String key_value = suffix.substring(ATTACHMENT_PREFIX.length());
			attachment = new VmAttachment(classname, key_value, content, model);
			model.attachDocument(attachment);
		}
		return attachment;
	}
	
	public byte[] getAttachmentData(String name)
		throws IOException
	{
		byte[] content = _attachMap.get(name);
		if (content == null)
		{
			ZipEntry entry = _libEntries.get(name);
			if (entry != null)
			{
				content = VmModelReader.loadContent(_zipFile, entry);
				_attachMap.put(name, content);
			}
		}
		return content;
	}
	
	public void removeAttachment(String name)
	{
		_attachMap.remove(name);
		_attachmentEntries.remove(name);
		_libEntries.remove(name);
	}
	
	public void renameAttachment(String oldName, String newName)
		throws IOException
	{
		byte[] content = getAttachmentData(oldName);
		if (content != null)
		{
			_attachMap.put(newName, content);
			_attachmentEntries.add(newName);
			// The bytes are kept in _attachMap under the new name, but the zip entry is not
			// carried over, so after a cache flush the new name can no longer be read.
			removeAttachment(oldName);
		}
	}
	
	/**
     * Return a reference to the icon image loaded from the zip entry
     * named by the given class name (or rendered from the model).
     * 
     * @param classname class name of entry to fetch
     * @return the loaded image
     */
	public BufferedImage getIconImage(String classname)
	{	
		// look in cache first
		BufferedImage image = _imageMap.get(classname);
		if (image == null)
		{	
			// try as png first
			ZipEntry iconfile = _libEntries.get(classname + ".png");
			if (iconfile != null)	
			{
				try
		        { 
					image = ImageIO.read(_zipFile.getInputStream(iconfile));
					_imageMap.put(classname, image);
		        }
		        catch (IOException iox)
		        {
		        	WmiErrorLog.log(iox);
		        }
			}
		}
		
		// not in cache and not standard file, see if we have to render it
		// on the fly
		if (image == null)
		{
			boolean isvalid = false;
			try
			{
				// Rendering is only attempted when the model loads without an IOException. A class
				// with no entry returns null here without throwing, so it still goes on to render.
				getModel(classname);
				isvalid = true;
			}
			catch (IOException iox)
			{
				WmiErrorLog.log(iox);
			}
			
			// phase 2: load and render directly from model
			if (isvalid)
			{
				image = VmBitmapExporter.createIconBitmap(this, classname, TARGET_ICON_SIZE);
				_imageMap.put(classname, image);
			}
		}

		return image;
	}
	
	public static void flushImageMaps()
	{
		Iterator<?> iterator = _libmap.keySet().iterator();
		while (iterator.hasNext())
		{
			// Only libraries registered in _libmap are flushed; the cleared caches fill again on
			// demand.
			VmModelicaLibrary library = _libmap.get(iterator.next());
			library._imageMap = new HashMap<String, BufferedImage>();
		}	
	}
	
	/**
	 * Find the icon dimensions associated with the given class name.
	 * The method returns null if the model is not found. 
	 * 
	 * @return icon dimensions or null if not found
	 */
	public static Dimension getIconDimensions(String classname)
	{
		Dimension dims = null;
		VmModelicaLibrary library = findLibrary(classname);
		if (library != null)
		{
			try
			{
				Dag modelDag = library.getModel(classname);
				// Types 18 and 20 are the Dag type codes the code here relies on for the model
				// structure and for its name/value entries; the annotation is child 1 of a type-18
				// model.
				if (modelDag.getType() == 18)
					dims = extractIconDimensions(modelDag.getChild(1));
			}
			catch (IOException e)
			{
				WmiErrorLog.log(e);
			}
		}
		return dims;
	}
	
	/**
	 * Return true if the specified component can be shared (note that components default to shared).
	 * 
	 * @return true if the component can be shared
	 */
	public static boolean isShared(String classname)
	{
		// components default to shared
		boolean val = true;

		VmModelicaLibrary library = findLibrary(classname);
		if (library != null)
		{
			try
			{
				Dag modelDag = library.getModel(classname);
				if (modelDag.getType() == 18)
				{
					Dag sharedDag = getChild(20, "shared", modelDag.getChild(1));
					if (sharedDag != null)
						val = !DagUtil.isNameNamed(sharedDag, "false");
				}
			}
			catch (IOException e)
			{
				WmiErrorLog.log(e);
			}
		}
		
		return val;
	}
	
	/**
	 * Extract the dimensions of the graphics region on the icon.
	 * 
	 * @return coordinates of diagonal points defining icon size (e.g. 0,0,100,100)
	 */
	private static Dimension extractIconDimensions(Dag annotation)
	{
		Dimension size = null;
		
		Dag contentsDag = getChild(20, "contents", annotation);
		if (contentsDag != null)
		{
			Dag iconDag = getChild(18, "icon", contentsDag);
			if (iconDag != null)
			{
				Dag boundsDag = getChild(20, "bounds", iconDag);
				if (boundsDag != null && boundsDag.getLength() == 4)
				{
					// pixel coordinate conversions are hardcoded for the moment (as we have 
					// hardcoded the translation engine)
					double x2 = DagUtil.parseDouble(boundsDag.getChild(2));
					double y2 = DagUtil.parseDouble(boundsDag.getChild(3));
					// The upper bounds are scaled to pixels at 0.2 and rounded half-up, so bounds
					// 0,0,100,100 give a 20 by 20 icon. Children 0 and 1 are ignored, so a lower
					// corner other than the origin does not reduce the size.
					size = new Dimension((int)(0.2 * x2 + 0.5), (int)(0.2 * y2 + 0.5));
				}
			}
		}

		return size;
	}

	public static HashMap<String, String> extractParameters(Dag instantiationDag)
	{
		HashMap<String, String> parameterTable = new HashMap<String, String>();
		if (instantiationDag != null)
		{
			Dag parametersDag = getChild(20, "parameters", instantiationDag.getChild(1));
			if (parametersDag != null)
			{
				for (int index = 0; index < parametersDag.getLength(); index++)
				{
					Dag parameterDeclaration = parametersDag.getChild(index);

					// explicitly handle case where a badly formatted model causes one of the
					// parameter values to evaluate to null (this should never happen, but can during development).
					// The following explicitly initializes the values so we don't run into null pointer errors
					String k = "";
					String v = "";

					Dag name = getChild(20, "name", parameterDeclaration);
					if (name != null)
						k = name.getData();
						
					Dag value = getChild(20, "value", parameterDeclaration);
					if (value != null)
					{
						if (DagUtil.isFloat(value))
							v = Float.toString(DagUtil.parseFloat(value));
						else if (DagUtil.isInt(value))
							v = Integer.toString(DagUtil.parseInt(value));
						else
						{
							// PRINT_OPTIONS is a shared static, so changing it here also affects
							// concurrent callers; the two settings are applied again on every
							// call.
							PRINT_OPTIONS.setInLineIfPossible(true);
							PRINT_OPTIONS.setEscapeResult(true);
							String val = DagBuilder.lPrint(value, PRINT_OPTIONS);
							v = VmModelFormatter.linebreak(val);	
						}
					}
					if (k != null && v != null)
						parameterTable.put(k, v);
				}
			}
		}
		return parameterTable;
	}
	
	private static Dag getChild(int type, String key, Dag annotation)
	{
		Dag result = null;
		int length = annotation.getLength();
		for (int index = 0; index < length; index++)
		{
			Dag annotationChild = annotation.getChild(index);
			if (annotationChild.getType() == type && DagUtil.isNameNamed(annotationChild.getChild(0), key))
			{
				// The value (child 1) of the first child with the given type and name is returned,
				// not the matching child itself.
				result = annotationChild.getChild(1);
				break;
			}
		}
		return result;
	}
	
	/**
	 * Return the value of the description entry of the specified model.
	 * @return the description of the specified model
	 */
	public String getDescription(String classname)
	{
		String description = null;
		
		Dag modelDag = null;
		try
		{
			modelDag = getModel(classname);
		}
		catch(IOException e)
		{
			WmiErrorLog.log(e);
		}
		
		if (modelDag != null && modelDag.getType() == 18)
		{
			// check the model children for the description entry
			Dag body = modelDag.getChild(1);
			int index = 0;
			int length = body.getLength();
			while (index < length)
			{
				Dag child = body.getChild(index++);
				if (child.getType() == 20)
				{
					Dag lcode = child.getChild(0);
					Dag rcode = child.getChild(1);
					
					// is this the description entry?
					String name = lcode.getData();
					if (name != null && name.equals("description"))
					{
						description = rcode.getData();
						return description;
					}
				}
			}
		}
		return description;
	}

	public String[] getChildren(String suffix)
	{
		String[] children = null;

		HashSet<String> table = _hierarchy.get(suffix);
		if (table != null)
		{
			children = new String[table.size()];
			int index = 0;
			Iterator<String> iterator = table.iterator();
			while (iterator.hasNext())
				children[index++] = iterator.next();
			// The children are copied out of the set and sorted, so callers get a stable order
			// whatever order the HashSet is in.
			Arrays.sort(children);
		}
		
		return children;
	}
	
	public boolean hasChildren(String suffix)
	{
		boolean hasTable = false;
		HashSet<String> table = _hierarchy.get(suffix);	
		if (table != null)
			hasTable = (table.size() > 0);
		return hasTable;
	}
	
	public VmUserPalette getUserPalette()
	{
		return _userPalette;
	}
	
	public void setUserPalette(VmUserPalette palette)
	{
		_userPalette = palette;
	}

	/**
	 * Register the name with the zip file. Note that we do allow
	 * duplicate names. The last one found will be the one that will be
	 * returned on lookup.
	 */
	private void insertName(String classname, ZipEntry entry)
	{
		// put replaces any earlier entry with the same name, so when names repeat the entry read
		// last is the one returned.
		_libEntries.put(classname, entry);
		
		HashSet<String> parent = null;
		if (classname.endsWith(".m"))
		{
			// Each dot-separated prefix of a ".m" name gets a set in _hierarchy, and a newly
			// created level is added to the set of the level above it. For
			// "Modelica.Blocks.Interfaces.RealInput.m" the prefixes are Modelica, Modelica.Blocks,
			// Modelica.Blocks.Interfaces and Modelica.Blocks.Interfaces.RealInput, and each one is
			// linked as a child of the prefix before it.
			int index = classname.indexOf('.');
			while (index > 0)
			{
				String prefix = classname.substring(0, index);
				HashSet<String> subpackage = _hierarchy.get(prefix);
				if (subpackage== null)
				{
					subpackage = new HashSet<String>();
					_hierarchy.put(prefix, subpackage);
					
					// add the link to higher level of hierarchy to allow us
					// to walk up and down the hierarchy when exploring
					// the contents of the libraries
					if (parent != null)
						parent.add(prefix);
				}
				
				// store for next iteration (if we still have one)
				parent = subpackage;
				
				index = classname.indexOf('.', index + 1);
			}
		}
		else if (classname.equals("Palette.manifest"))
		{
			try
			{
				InputStream stream = _zipFile.getInputStream(entry);
				byte[] buffer = new byte[255];
				
				// read blocks of size 255 and extract one palette entry per line
				int remainder = 0;
				// Palette.manifest is read in 255-byte blocks; a partial line at the end of a
				// block is shifted to the front of the buffer and the next read appends after it,
				// so a line split across two reads is rebuilt before it is added.
				int count = stream.read(buffer, 0, buffer.length);
				int pending = 0;
	
				while (count > 0)
				{
					int head = count + remainder;
					boolean entryAvailable = true;
					int tail = 0;
					while (entryAvailable)
					{
						entryAvailable = false;

						// skip leading white space
						while (tail < head && Character.isWhitespace(buffer[tail]))
							tail++;
						int index = tail;
						while (index < head)
						{
							if (buffer[index] == '\n' || buffer[index] == '\r')
							{
								if (index > tail)
								{
									String paletteEntry = new String(buffer, tail, index - tail, "UTF-8");
									_paletteEntries.add(paletteEntry);
								}
								entryAvailable = true;
								// tail is left on the newline itself, not past it; the whitespace
								// skip at the top of the loop steps over it, since '\n' and '\r'
								// count as whitespace, so a "\r\n" pair never yields an empty
								// entry.
								tail = index;
								break;
							}
							index++;
						}
					}
			
					// preserve and pack down the remainder of the buffer
					if (tail > 0)
					{
						remainder = head - tail;
						System.arraycopy(buffer, tail, buffer, 0, remainder);
					}
					pending = head - tail;
					
					// A final line with no trailing newline never reaches the add above; it is
					// recorded after the last read.
					count = stream.read(buffer, remainder, buffer.length - remainder);
				}
				if (pending > 0)
					_paletteEntries.add(new String(buffer, 0, pending, "UTF-8"));
			}
			catch (IOException e)
			{
				WmiErrorLog.log(e);
			}
		}
	}
	
	/**
	 * Check for an updated model in the library to override the build-in library.
	 */
	private Dag getOverrideDag(VmDocumentModel model, String key)
	{
		Dag dag = null;
		if (VisualModeler.LIBRARY_EDIT_MODE && LIBRARY_OVERRIDE_DIR != null)
		{
			// check for a cached copy of the model in the override directory
			File overrideDir = new File(LIBRARY_OVERRIDE_DIR);
			File overrideFile = new File(overrideDir, key + ".mpl");
			if (overrideFile.exists() && overrideFile.canRead())
			{
				try
				{
					StringBuffer contents = new StringBuffer();
					FileReader reader = new FileReader(overrideFile);
				
					char[] buffer = new char[BUFFER_LENGTH];
					int count = reader.read(buffer);
					while (count > -1)
					{
						contents.append(buffer, 0, count);
						count = reader.read(buffer);
					}
				
					if (contents.length() > 0)
						dag = loadDagFromMPLString(model, contents.toString());
				}
				catch (FileNotFoundException fnf)
				{
					WmiErrorLog.log(fnf);	
				}
				catch (IOException ioe)
				{
					WmiErrorLog.log(ioe);
				}
			}
		}
		return dag;
	}
	
    protected Dag loadDagFromMPLString(VmDocumentModel model, String mpl)
    {
        Dag modelDag = null;
        
        ModelListener listener = new ModelListener();
        synchronized (listener)
        {
            VmMathEngine.sendCommand(mpl, listener);
        	
            while (!listener.evaluationComplete())
            {
        		try
        		{	
					listener.wait();
        		}
        		catch (InterruptedException iox)
        		{
        			WmiErrorLog.log(iox);
        		}
            }
            modelDag = listener.getResult();
        }

        return modelDag;
    }  

    protected static class LibraryLoadFailure implements Runnable
	{
    	private String _filename;
    	
		protected LibraryLoadFailure(String filename)
		{
			_filename = filename;
		}
		public void run()
		{
			// wait for a visible dialog instance or try again later
			JFrame parent = VisualModelerFrameWindow.getInstance();
			if (parent != null && parent.isVisible())
			{
	            VmMessageDialog dialog = new VmMessageDialog(RESOURCES, parent);
	            dialog.setOptionType(0);
	            dialog.setMessageType(105);
	            dialog.setTitle("Invalid_Library_Title");
	            dialog.setMessage("Invalid_Library_Message", _filename);
	            dialog.setVisible(true);
			}
			else
				SwingUtilities.invokeLater(this);
		}
	}
    
    /**
     * ModelListener
     * 
     * Adapter used to report the results
     */
    protected class ModelListener extends VmKernelAdapter
    {
    	boolean _evaluationComplete = false;
    	Dag _result = null;

    	public synchronized void updateNotify()
    	{
    		// allow main thread to continue
    		_evaluationComplete = true;
    		notifyAll();
    	}
    	
    	@Override
    	public boolean processRealMath(KernelEvent event)
    	{
    		// get the result, unwrapping a single-element sequence
    		_result = event.getDag();
            // Type 29 with length 1 marks a sequence holding a single element; that element is
            // returned in place of the wrapper.
            if (_result.getType() == 29 && (_result.getLength() == 1))
            	_result = _result.getChild(0);
            
    		updateNotify();
    	
    		return true;
    	}

    	@Override
    	public boolean processError(KernelEvent event)
    	{
    		// there is nothing the wait loop can do about it.
    		updateNotify();
    		return true;
    	}
    	
    	public boolean evaluationComplete()
    	{
    		return _evaluationComplete;
    	}
    	
    	public Dag getResult()
    	{
    		return _result;
    	}
    }
    
	public static void main(String[] args)
	{
		VmModelicaLibrary library = VmModelicaLibrary.createLibrary("Modelica");

		VmDocumentModel model = new VmDocumentModel();
		VmSubmodel instance = null;
		WmiModelLock.writeLock(model, true);
		try
		{
			// insert the resistor component into the model
			instance = library.insertLibraryModel(model, "Modelica.Electrical.Analog.Basic.Resistor", true);
		}
		catch (WmiNoReadAccessException e)
		{
			WmiErrorLog.log(e);
		}
		catch (WmiNoWriteAccessException e)
		{
			WmiErrorLog.log(e);
		}
		catch (IOException e)
		{
			WmiErrorLog.log(e);
		}
		finally
		{
			WmiModelLock.writeUnlock(model);
		}
		System.out.println("loaded " + instance);
	}
}
