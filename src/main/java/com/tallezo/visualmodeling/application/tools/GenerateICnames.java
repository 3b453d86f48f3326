/*
 * Generates display names for the initial conditions of library models and writes them into
 * per-package parameter_name_en.properties files under a root directory. For every loaded library,
 * fetchNames walks the palette menus, recursing into submenus, to map short menu keys to full
 * model names. For each model found, processICs loads it into a scratch document and collects its
 * non-protected, visible state variables. It gives each a MathML name built by generateMathML,
 * grouped by package. main then locates each package's properties file with getFile, loads the
 * file's existing entries into the same map and rewrites the file with save.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.LibraryLoader;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.modelica.VmBuildModelicaResources;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Builds up a map of initial condition names.
 */
public class GenerateICnames
{
	/**
	 * Maps spelled-out names to MathML entity text; generateMathML uses it for whole names and for
	 * the base part of split names.
	 */
	private static final Map<String,String> SYMBOL_MAP = new HashMap<String, String>();
	static
	{
		String symbols[] = {"alpha", "beta", "gamma", "delta", "epsilon","zeta","eta",
			"theta", "iota", "kappa", "lambda", "mu", "nu", "xi", "omicron", "pi", "rho", "sigma", "tau","upsilon", "phi", "chi", "psi", "omega",
			"Alpha", "Beta", "Gamma", "Delta", "Epsilon","Zeta","Eta",
			"Theta", "Iota", "Kappa", "Lambda", "Mu", "Nu", "Xi", "Omicron", "Pi", "Rho", "Sigma", "Tau", "Upsilon", "Phi", "Omega"};
		
		for (String symbol: symbols)
		{
			// Each symbol maps to its entity form, e.g. "alpha" becomes "&alpha;".
			SYMBOL_MAP.put(symbol, "&" + symbol + ";");
		}
		
		// Aliases in which a short or compound name is shown as a single symbol, for example "w"
		// shown as omega.
		SYMBOL_MAP.put("w", "&omega;");
		SYMBOL_MAP.put("mue", "&mu;");
		
		//special mathml tags...
		
		SYMBOL_MAP.put("dT", "dT");
		SYMBOL_MAP.put("wMechanical", "&omega;");  //angular velocity
		SYMBOL_MAP.put("phiMechanical", "&phi;"); //Mechanical Flange Angle
		SYMBOL_MAP.put("tauElectrical", "&tau;"); //electrical torque
		SYMBOL_MAP.put("RotationMatrix", "[R]"); //PlanarRotation
		SYMBOL_MAP.put("T_heatPort", "T");
		SYMBOL_MAP.put("der_T", "derT");
	}
	
	public static void main(String[] args)
	{
		if (args.length != 1)
		{
			System.err.println("Usage: GenerateICnames directoryname ");
			return;
		}
		
		// Libraries must be loaded before getFirstLibrary can return the chain walked below.
		LibraryLoader.loadLibrary(false);
		
		File inputDir = new File(args[0]);
		Map<String, String> iconNameMap = new HashMap<String,String>();
		
		VmModelicaLibrary lib = VmModelicaLibrary.getFirstLibrary();
		while (lib != null)
		{
			fetchNames(lib, "Main", iconNameMap);
			lib = lib.getNextLibrary();
		}
		
		Set<String> iconNameKeys = iconNameMap.keySet();
		
		// Keyed by package name in sorted order; each value maps "Model.state" keys to MathML
		// strings.
		Map<String,Map<String,String>> iconNamesToSave = new TreeMap<String,Map<String,String>>();
		
		for (String key: iconNameKeys)
		{
			String name = iconNameMap.get(key);
			// The full model name (the map value) is what processICs loads.
			processICs(inputDir, key, name, iconNamesToSave);
		}
		
		Set<String> packageIcons = iconNamesToSave.keySet();
		for (String key: packageIcons)
		{
			// Packages whose properties file is missing or not writable yield null and are
			// skipped.
			File propFile = getFile(args[0], key);
			if (propFile != null)
			{
				System.out.println(propFile.getAbsolutePath() + ":");
				Map<String,String> contents = iconNamesToSave.get(key);
				// Existing file entries are loaded into the generated map before saving, so what
				// the load adds is written back together with the new entries.
				loadContents(propFile, contents);
				save(propFile, contents);
			}
		}
	}
	
	
	private static File getFile(String rootDirectory, String packageName)
	{
		File propFile = null;
		
		File dir = new File(rootDirectory);
		// "Lib.Mech" resolves to root/Lib/Mech/parameter_name_en.properties; an empty package name
		// resolves to the root directory itself.
		int dot = packageName.indexOf(".");
		while (dot > 0)
		{
			String subDirectory = packageName.substring(0, dot);
			dir = new File(dir, subDirectory);
			packageName = packageName.substring(dot + 1);
			dot = packageName.indexOf(".");
		}
		
		if (packageName.length() > 0)
		{
			dir = new File(dir, packageName);
		}
		
		propFile = new File(dir, "parameter_name_en.properties");
		
		if (!propFile.exists())
		{
			System.out.println("cannot find " + propFile.getAbsolutePath());
			propFile = null;
		}
		else if (!propFile.canWrite())
		{
			System.out.println("skipping " + propFile.getAbsolutePath());
			propFile = null;
		}
		
		return propFile;
	}	
	
	
	private static void save(File file, Map<String, String> map)
	{
		
		try {
			// Overwrites the whole file with one "key = value" line per map entry, in the map's
			// iteration order, which is sorted for maps created in processICs.
			PrintWriter writer = new PrintWriter(file);
			
		     Set<String> iconKeys = map.keySet();
		     for (Iterator<String> i = iconKeys.iterator(); i.hasNext(); )
		     {
		     	String modelName = i.next();
		     	String icon = map.get(modelName);
		     	writer.println(modelName + " = " + icon);
		     }
		
			writer.close();
		} catch (FileNotFoundException e) {
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, GenerateICnames.class, e.getMessage());
		} catch (IOException e) {
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, GenerateICnames.class, e.getMessage());
		}
	}
	

	private static void loadContents(File file, Map<String, String> map)
	{
		try {
			
			VmBuildModelicaResources.load(file, null, map);
			
		} catch (IOException e) {
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, GenerateICnames.class, e.getMessage());
		}
	}
	
	private static void processICs(File directory, String modelName, String libName, Map<String, Map<String,String>> nameMap)
	{
		VmModelicaLibrary lib = VmModelicaLibrary.findLibrary(libName);
		if (lib != null)
		{
			VmDocumentModel doc = new VmDocumentModel();
			WmiModelLock.writeLock(doc, true);
			
			try {
				// The model is inserted into a fresh document that is used only to read its state
				// list, and it is discarded afterwards.
				VmSubmodel submodel = lib.insertLibraryModel(doc, libName, true);
				VmSubmodel.VmSubmodelAttributeSet attr = (VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributesForRead();
				List<VmSubmodel.VmModelStateVariable> states = attr.getState();
				if (states != null)
				{
					for (VmSubmodel.VmModelStateVariable state: states)
					{
						if (!state.isProtected())
						{
							Dag visibility = state.getVisibility();
							// A state is included when it has no visibility expression or one that
							// is not the name "false".
							if (visibility == null || !DagUtil.isNameNamed(visibility, "false"))
							{
								String stateName = state.getName();
								String mathML = generateMathML(stateName);
								String modelPart = libName;
								String packageName = "";
								// For "Lib.Mech.Mass" with state "s", the package key is
								// "Lib.Mech" and the entry is "Mass.s" mapped to
								// "<math><msub><mi>s</mi><mn>0</mn></msub></math>".
								int lastPackageDot = modelPart.lastIndexOf(".");
								if (lastPackageDot > 0)
								{
									packageName = modelPart.substring(0, lastPackageDot);
								}
								
								Map<String,String> contents = nameMap.get(packageName);
								if (contents == null)
								{
									contents = new TreeMap<String,String>();
									nameMap.put(packageName, contents);
								}
								
								modelPart = lastPackageDot > 0 ? modelPart.substring(lastPackageDot + 1) : modelPart;
								contents.put(modelPart + "." + stateName, mathML);
							}
						}
					}
				}
			} catch (WmiNoReadAccessException e) {
				e.printStackTrace();
			} catch (WmiNoWriteAccessException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				WmiModelLock.writeUnlock(doc);
			}
		}
	}
	
	private static void fetchNames(VmModelicaLibrary lib, String modelName, Map<String, String> map)
	{
		String prefix = "";
		if (!modelName.equals("Main"))
		{
			prefix = modelName + ".";
		}
		
		// Reads the palette menu for modelName, such as "Main.menu"; menu tokens are separated by
		// whitespace.
		String menu = lib.getPaletteEntry(modelName + ".menu");
		if (menu != null)
		{
			StringTokenizer tokenizer = new StringTokenizer(menu);
			while (tokenizer.hasMoreTokens())
			{
				String token = tokenizer.nextToken();
				// A token starting with "#" names a submenu and is recursed into, qualified by the
				// current menu name unless the current menu is Main; tokens starting with "#*" are
				// skipped.
				if (token.startsWith("#"))
				{
					int prefixLength = 1;
					if (token.charAt(1) == '*')
					{
						prefixLength++;
					}
					else
					{
						if (modelName.equals("Main"))
						{
							token = token.substring(prefixLength);
						}
						else
						{
							token = modelName + "." + token.substring(prefixLength);
						}
						fetchNames(lib, token, map);
					}
				}
				else
				{
					// A leading "*" on a model token is dropped; in submenu "Mech",
					// "*Lib.Mech.Mass" is stored as key "Mech.Mass" with value "Lib.Mech.Mass".
					if (token.startsWith("*"))
					{
						token = token.substring(1);
					}
					
					String modelPart = token;
					int lastDot = modelPart.lastIndexOf(".");
					modelPart = lastDot > 0 ? modelPart.substring(lastDot + 1) : modelPart;
					
					modelPart = prefix + modelPart;
					
					map.put(modelPart, token); 
				}
			}
		}
	}
	
	private static String generateMathML(String simpleName)
	{
		String parts[] = null;
		
		int splitIndex = 0;
		int splitSubtract = 0;
		int length = simpleName.length();
		boolean lowercase = false;
		
		// Names found in SYMBOL_MAP skip the scan, leave splitIndex at 0 and are rendered whole.
		if (!SYMBOL_MAP.containsKey(simpleName))
		{
			// The scan stops at the first digit, at an underscore (which is then dropped from the
			// subscript), or at an upper-case letter that follows a lower-case one.
			while (splitIndex < length)
			{
				char ch = simpleName.charAt(splitIndex);
				if (Character.isDigit(ch))
				{ 
					break;
				}
				else if (ch == '_')
				{
					splitSubtract = 1;
					break;
				}
				else if (Character.isLowerCase(ch))
				{
					lowercase = true;
				}
				else if (Character.isUpperCase(ch))
				{
					if (lowercase)
					{
						break;
					}
					lowercase = false;
				}
				
				splitIndex++;
			}
		}
		
		String mathml;
		// A split at 0 (leading digit or underscore) or at the end of the name falls through to
		// the whole-name case.
		if (splitIndex > 0 && splitIndex < length)
		{
			String baseName = simpleName.substring(0, splitIndex);
			if (SYMBOL_MAP.containsKey(baseName))
			{
				baseName = SYMBOL_MAP.get(baseName);
			}
			String subscriptName = simpleName.substring(splitIndex + splitSubtract);
			char ch = subscriptName.charAt(0);
			String subscriptTag = "mi";
			String subscriptEnd = "0";
			// "v_rel" gives base v with subscript <mi>rel0</mi>; "phi1" gives &phi; with
			// <mn>1,0</mn>; "wRel" gives &omega; with <mi>Rel0</mi>.
			if (Character.isDigit(ch))
			{
				subscriptTag = "mn";
				subscriptEnd = ",0";
			}
			mathml = "<math><msub><mi>" + baseName + "</mi><" + subscriptTag  + ">" + subscriptName + subscriptEnd + 
			"</" + subscriptTag + "></msub></math>";
		}
		else
		{
			String baseName = simpleName;
			if (SYMBOL_MAP.containsKey(baseName))
			{
				baseName = SYMBOL_MAP.get(baseName);
			}
			// Whole names get a plain subscript 0, so "s" becomes s with subscript <mn>0</mn>.
			mathml = "<math><msub><mi>" + baseName + "</mi><mn>0</mn></msub></math>";
		}
		
		return mathml;
	}

}
