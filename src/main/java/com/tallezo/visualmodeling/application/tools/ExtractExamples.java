/*
 * Turns every library entry whose name contains "Example" or "Test" into a standalone .msim
 * document saved under an output directory that mirrors its package path. main scans the library's
 * names, groups qualifying models by parent package, then calls extract once per model and saves
 * each result while holding a read lock. extract builds the document under a write lock: it
 * inserts the model, renames it to "Main", strips the example prefix from its nested submodels and
 * icons, and pulls in referenced icon models. It then uses resolveSubsystems to insert subsystems
 * depth first, moves constants to parameters, and runs the reader's resolve passes before marking
 * the document saved.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.LibraryLoader;
import com.tallezo.visualmodeling.controller.file.VmFileSave;
import com.tallezo.visualmodeling.io.VmMapleSimVersionInfo;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extract examples and test models from a library.  Every model whose name contains
 * "Example" or "Test" is saved as a separate .msim file under the output directory.
 */
public class ExtractExamples
{

	/**
	 * Extract an example from a library
	 *
	 * @param library the library object
	 * @param exampleName the name of the example
	 * @return the new model
	 */
	private static VmDocumentModel extract(VmModelicaLibrary library, String exampleName)
	{
		VmDocumentModel doc = new VmDocumentModel();
		WmiModelLock.writeLock(doc, true);
		try
		{
			// The trailing dot keeps a sibling such as "Lib.Examples.Pendulum2" from matching
			// "Lib.Examples.Pendulum".
			String examplePrefix = exampleName + '.';
			if (library.insertLibraryModel(doc, exampleName, false) != null) {
				// Delete the "Main" submodel.
				VmSubmodel mainSubmodel = doc.getSubmodel("Main");
				if (mainSubmodel != null) {
					doc.removeChild(mainSubmodel);
				}
				// The child count is re-read each pass since inserting library models adds children.
				for (int i = 0; i < doc.getChildCount(); i++) {
					WmiModel child = doc.getChild(i);
					if (child instanceof VmSubmodel) {
						VmSubmodel sm = (VmSubmodel)child;
						String name = sm.getModelName();
						// With exampleName "Lib.Examples.Pendulum", that submodel becomes "Main"
						// and "Lib.Examples.Pendulum.Arm" becomes "Arm"; submodels outside the
						// example scope keep their names.
						if (name.startsWith(examplePrefix) || name.equals(exampleName)) {
							if (name.equals(exampleName)) {
								sm.setModelName("Main");
							} else {
								name = name.substring(examplePrefix.length());
								sm.setModelName(name);
							}
							// Marks the submodel with a "library" attribute of false.
							sm.addAttribute("library", false);
							
							// Assumption: Only icons could be used outside an example scope
							VmDiagramModel dm = sm.getDiagramCanvas();
							for (int j = 0, m = dm.getChildCount(); j < m; j++) {
								WmiModel elem = dm.getChild(j);
								if (elem instanceof VmIconModel) {
									VmIconModel icon = (VmIconModel)elem;
									name = icon.getModelName();
									// Icon models not yet in the document are inserted; an
									// inserted name under the example prefix is then renamed when
									// the outer loop reaches it.
									if (doc.getSubmodel(name) == null) {
										library.insertLibraryModel(doc, name, false);
									}
									
									// If it is a VmIconModel for an example, strip the example prefix.
									// If it is anything else, it is not being referenced locally.
									if (name.startsWith(examplePrefix)) {
										icon.setModelName(name.substring(examplePrefix.length()));
									}
								}
							}
						}
					}
				}
			}
			
			// The document is named with the full example name, while its top submodel is now
			// "Main".
			doc.setModelName(exampleName);
			
			// Looked up again because the example's own submodel was renamed to "Main" above.
			VmSubmodel mainSubmodel = doc.getSubmodel("Main");
			if (mainSubmodel != null) {
				// Ensure the Main submodel is the first one if it exists.
				int mainIndex = doc.indexOf(mainSubmodel);
				// Swaps Main with whatever was at index 0 so that Main comes first without
				// dropping the other child.
				if (mainIndex != 0) {
					WmiModel other = doc.getChild(0);
					doc.replaceChild(mainSubmodel, 0);
					doc.replaceChild(other, mainIndex);
				}
				
				// Discover parameters from the subsystems
				doc.updateGlobalParameters(null);
				
				resolveSubsystems(library, mainSubmodel);
				
				// Move all the constants over to parameters.
				VmSubmodel.VmSubmodelAttributeSet attr = (VmSubmodel.VmSubmodelAttributeSet)mainSubmodel.getAttributes();
				// Constants are appended after any existing parameters, the constant list is
				// cleared, and the set is written back with setAttributes.
				List constants = attr.getConstants();
				if (constants != null) {
					List parameters = attr.getParameters();
					if (parameters == null) {
						parameters = new ArrayList();
					}
					parameters.addAll(constants);
					attr.setParameters(parameters);
					attr.setConstants(null);
					mainSubmodel.setAttributes(attr);
				}
			}
			
			// Resolve icons and define simulation settings
			VmModelReader.resolveSubsystemParameters(doc);
			VmModelReader.resolveIcons(doc);
			VmModelReader.resolveSimulationSettings(doc);
			VmModelReader.resolveProbes(doc);
			// Stamps the document with the default version info, marked as updated, before the
			// final update.
			VmMapleSimVersionInfo version = VmMapleSimVersionInfo.getDefaultVersion();
			version.markUpdated();
			doc.setVersionInfo(version);
			
			doc.update(null);
			
			// Mark the document as saved.
			doc.documentSaved();
			
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		} catch (IOException e) {
			WmiErrorLog.log(e);
		} catch (WmiNoUpdateAccessException e) {
			WmiErrorLog.log(e);
		} catch (WmiModelIndexOutOfBoundsException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.writeUnlock(doc);
		}
		
		// The document is returned even after a logged exception, so it may be only partly built;
		// it is never null.
		return doc;
	}
	
	/**
	 * Resolve the subsystems referenced by a submodel.  This is done recursively because the
	 * subsystems will likely have subsystems themselves.
	 * @param library the library.
	 * @param submodel The submodel.
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 * @throws IOException
	 */
	private static void resolveSubsystems(VmModelicaLibrary library, VmSubmodel submodel)
		throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException
	{
		// Only icon names not yet present as submodels are inserted; each newly inserted subsystem
		// is marked with a false "library" attribute and resolved in turn, depth first.
		VmDocumentModel doc = (VmDocumentModel)submodel.getDocument();
		VmDiagramModel dm = submodel.getDiagramCanvas();
		for (int j = 0, m = dm.getChildCount(); j < m; j++) {
			WmiModel elem = dm.getChild(j);
			if (elem instanceof VmIconModel) {
				VmIconModel icon = (VmIconModel)elem;
				String name = icon.getModelName();
				if (doc.getSubmodel(name) == null) {
					VmSubmodel subsystem = library.insertLibraryModel(doc, name, false);
					if (subsystem != null) {
						subsystem.addAttribute("library", false);
						resolveSubsystems(library, subsystem);
					}
				}
			}
		}
	}
	
	public static void main(String[] args)
	{
		LibraryLoader.loadLibrary(false);
		
		// Expects the library path first and the output directory second.
		if (args.length < 2) {
			System.err.println("Usage: ExtractExamples msimlib outdirectory");
			System.exit(0);
		}
		
		String directory = args[1];
		// A trailing slash lets the package path be appended directly.
		if (!directory.endsWith("/")) {
			directory = directory + '/';
		}
		
		VmModelicaLibrary library = VmModelicaLibrary.getLibrary(args[0]);

		// Get a list of all examples in the library
		Iterator names = library.getNames();
		Map packageHash = new HashMap();
		Set dirs = new HashSet();
		
		while (names.hasNext()) {
			String filePath = (String)names.next();
			// Only ".m" entries whose names contain "Example" or "Test" qualify; for
			// "Lib.Examples.Pendulum.m" the suffix is cut to give "Lib.Examples.Pendulum" and the
			// parent "Lib.Examples".
			if ((filePath.indexOf("Example") >= 0 || filePath.indexOf("Test") >= 0) &&
				filePath.endsWith(".m"))
			{
				String fileName = filePath.substring(0, filePath.length()-2);
				
				int index = fileName.lastIndexOf(".");
				// Names with no dot, or only a leading dot, are skipped.
				if (index > 0)
				{
					String directoryPath = fileName.substring(0, index);
					boolean isDirectory = false;
					// Parents already classified as packages are cached in dirs so the library is
					// queried once per package.
					if (dirs.contains(directoryPath))
					{
						isDirectory = true;
					}
					else
					{
						try {
							// A parent counts as a package when the library has no model for it,
							// or when its Dag has type 18 and its first child's data is "package";
							// any other parent model causes the entry to be skipped.
							Dag dag = library.getModel(directoryPath);
							if (dag == null)
							{
								isDirectory = true;
								dirs.add(directoryPath);
							}
							
							if (dag != null && dag.getType() == 18)
							{
								String data = dag.getChild(0).getData();
								if (data != null && data.equals("package"))
								{
									isDirectory = true;
									dirs.add(directoryPath);
								}
								
							}
							
						} catch (IOException e) {
							WmiErrorLog.log(e);
						}
					}
					
					if (isDirectory)
					{
						List exampleList = (List)packageHash.get(directoryPath);
						if (exampleList == null)
						{
							exampleList = new ArrayList();
							packageHash.put(directoryPath, exampleList);
						}
						
						System.out.println("adding example: " + fileName);
						exampleList.add(fileName);
					}
				}
			}
		}
		
		System.out.println("-------------------------");
		
		for (Iterator i = packageHash.keySet().iterator(); i.hasNext();)
		{
			String directoryName = (String)i.next();
			
			String path = directoryName;
			// Dots become slashes, so "Lib.Examples" maps to "Lib/Examples" under the output
			// directory.
			int slash = path.indexOf(".");
			while (slash > 0)
			{
				path = path.substring(0, slash) + '/' + path.substring(slash+1);
				slash = path.indexOf(".");
			}
			
			String dirName = directory + path;
			List example = (List)packageHash.get(directoryName);
			for (Iterator e = example.iterator(); e.hasNext();)
			{
				String exampleName = (String)e.next();
				// Keeps only the last name segment, which becomes the file name, for example
				// "out/Lib/Examples/Pendulum.msim".
				int index = exampleName.lastIndexOf(".");
				if (index > 0)
				{
					exampleName = exampleName.substring(index + 1);
				}
				
				String fileName = dirName + '/' + exampleName + ".msim";
				System.out.println(fileName);
				
				File saveFile = new File(fileName);
				File saveDir = saveFile.getParentFile();
				if (!saveDir.exists())
				{
					saveDir.mkdirs();
				}
				
				// A file is written when it does not exist yet or can be overwritten; read-only
				// files are reported and left alone.
				if (!saveFile.exists() || saveFile.canWrite())
				{
					// Rebuilds the full library name from the package key and the short name.
					VmDocumentModel doc = extract(library, directoryName + '.' + exampleName);
					if (doc != null) {
						WmiModelLock.readLock(doc, true);
						try {
							VmFileSave.saveMVMDocument(doc, fileName, false);
						} catch (WmiNoReadAccessException re) {
							WmiErrorLog.log(re);
						} finally {
							WmiModelLock.readUnlock(doc);
						}
					}
				}
				else
				{
					System.out.println(fileName + " is read only.  Skipping update.");
				}
			}
		}
		
	}

}
