package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.kernelresult.KernelErrorResult;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.embeddedcomponents.VmModelicaPropertyManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * A document model that imports a Modelica library through the Maple kernel. It is built only by
 * createDocument, which holds the write lock for the whole import and returns null on failure,
 * interruption or an empty library.
 */
public class VmModelicaImportDocument extends VmDocumentModel {
	// Flag for displaying import timings while debugging
	private static final boolean DISPLAY_IMPORT_TIMINGS = false;

	// By default we will remove any classes that cannot be successfully imported.
	// This flag is here if we ever feel the need to keep the entire class hierarchy
	// including those entries that are not good.
	private static final boolean REMOVE_CLASSES_WITH_ERRORS = true;

	/*
	 * Resource bundle used for the import messages.
	 */
	private static final WmiResourcePackage RESOURCE_PACKAGE = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.controller.file.resources.File");
	private static final String NEWLINE = System.getProperty("line.separator");

   	private String _libName;
	private Set<String> _modelNames;
	private Set<String> _packageNames;
	private Map<String, String> _htmlStub;  // HTML stubs keyed by model name
	private Map<String, String> _modelicaSource;
	private Set<String> _sourceDataFiles;
	private String _sourceDirectory;
	private Map<String, VmSubmodel> _modelDefinitions;
	private VmImportProgressDialog _progressDialog;
	private VmVirtualFileSystem _virtualFileSystem;
	private VmModelFormatter _formatter;
	private Set<String> _failedLoads;

	/**
	 * The constructor is private since a Modelica document must be created using a factory method.
	 *
	 */
	private VmModelicaImportDocument(String libName, VmImportProgressDialog progressDialog, String sourceDirectory) {
		_libName = libName;
		_progressDialog = progressDialog;
		autoremoveUnusedSubsystems(false);
		_virtualFileSystem = new VmVirtualFileSystem();
		_modelNames = null;
		_packageNames = null;
	 	_htmlStub = new HashMap<String,String>();
		_modelicaSource = new HashMap<String,String>();
		_sourceDataFiles = new HashSet<String>();
		_failedLoads = new TreeSet<String>();

		_sourceDirectory = sourceDirectory;
		_formatter = null;
	}

	/**
 	 * This is the factory method used for creating a new document.  This document then imports a new document
	 */
	static public VmModelicaImportDocument createDocument(String libName, VmImportProgressDialog progressDialog, String sourceDirectory) {
		VmModelicaImportDocument document = new VmModelicaImportDocument(libName, progressDialog, sourceDirectory);
		boolean isEmpty = false;

		// The write lock is released in the finally block on the locked instance, even when a
		// catch branch discards the document.
		VmModelicaImportDocument lockedDocument = document;
		WmiModelLock.writeLock(lockedDocument, true);
		try {
			// Compliance state is static, so it is reset before each import; otherwise a failure
			// from an earlier import would abort this one.
			VmExtractModelicaClass.resetComplianceCheck();
			VmExtractModelicaClass.enforeStrictCompliance(true);
			VmMathEngine.armPendingRestart();

			document.createFormatter();
			document.queryLibraryContents();
			if (!document.interrupted()) {
				document.loadClassDefinitions();
			}
			if (!document.interrupted()) {
				document.resolveClassDefinitions();
			}

			// A library counts as empty when every non-package name failed to load, not only when
			// the query returned no names. For example, three models with three failed loads are
			// treated as empty.
			Set<String> expectedModels = new HashSet<String>();
			expectedModels.addAll(document._modelNames);
			expectedModels.removeAll(document._failedLoads);
			// Interruption takes priority, so an interrupted import never reports
			// "Import_Library_Empty".
			if (!document.interrupted() && expectedModels.isEmpty()) {
				// the library was empty
				VmModelicaParser.displayError("Import_Library_Empty");
				isEmpty = true;
			}
			else if (!document.interrupted()) {
				// only perform the update, documentation genration and data file extraction if we are not interrupted.
				document.extractDataFiles();
				document.updateHyperlinks();
				document.generateDocumentation();
				document.update(null);
			}
		} catch (VmModelicaImportError e) {
			// discard the document
			e.displayError();
			document = null;
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
			document = null;
		} catch (WmiNoUpdateAccessException e) {
			WmiErrorLog.log(e);
			document = null;
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
			document = null;
		} finally {
			WmiModelLock.writeUnlock(lockedDocument);
		}

		// the import progress dialog may have been interrupted, nothing of the document
		// should exist
		if ((document != null) && (document.interrupted() || isEmpty)) {
			document = null;
		}

		// This runs only after the lock is released, because the dialog is modal and blocks until
		// the user closes it.
		if ((document != null) && !document._failedLoads.isEmpty()) {
			// there were some model definitions that failed to import properly.
			// Log the model names and display them to the user.
			// Note that this could potentially be a large list of messages.
			StringBuffer buffer = new StringBuffer();
			// _failedLoads is a TreeSet, so the names are listed in sorted order, one per line.
			for (String model : document._failedLoads) {
				if (buffer.length() > 0)
					buffer.append(NEWLINE);
				buffer.append(model);
			}
			String text = buffer.toString();

			// FailedLoadDialog will display its contents, and then destroy itself.  Need to use a modal
			// dialog otherwise the entire operation is over before the user ever touches anything. Must call this
			// once all import processing, including the write lock, is complete.
			new FailedLoadDialog(text).setVisible(true);
		}
		return document;
	}

	/**
	 * Convenience method to query if the import process was interrupted
	 */
	public boolean interrupted() {
		// With no progress dialog, the import can never be interrupted.
		return ((_progressDialog != null) && (_progressDialog.interrupted()));
	}

	/**
	 * Overriding getSubmodel so we can cache the import classes on this document to
	 * speed up hierarchy resolution.
	 */
	@Override
	public VmSubmodel getSubmodel(String modelName) throws WmiNoReadAccessException {
		if (_modelDefinitions == null) {
			_modelDefinitions = new HashMap<String, VmSubmodel>();
		}
		VmSubmodel result = _modelDefinitions.get(modelName);
		if (result == null) {
			result = super.getSubmodel(modelName);
			_modelDefinitions.put(modelName, result);
		}
		return result;
	}

	/**
	 * Creates the model formatter.
	 */
	private void createFormatter() {
		// The formatter writes into the virtual file system, which is the same store that receives
		// the generated HTML and the data files.
		_formatter = new ModelicaImportFormatter();
		_formatter.setLibrarySave(true);
		_formatter.addContentWriter(_virtualFileSystem);
	}

	/**
	 * Retrieves the latest model formatter
	 */
	public VmModelFormatter getFormatter() {
		return _formatter;
	}

	/**
	 * Queries the library content so we may proceed with extracting and importing individual classes.
	 */
	private void queryLibraryContents() throws VmModelicaImportError {
		logMessage("Import_Querying", null);
		// Non-packages and packages are queried separately. A name in either list that appears
		// twice aborts the whole import.
		_modelNames = queryLibraryContents(false);
		_packageNames = queryLibraryContents(true);
	}

	/**
	 * Queries the model names that are contained within the Modelica library.
	 *
	 * @param packagesOnly
	 * Indicates if it should return packages or non-packages
	 * @return
	 * The set of packages or the set of non-packages
	 * @throws VmModelicaImportError
	 */
	private Set<String> queryLibraryContents(boolean packagesOnly) throws VmModelicaImportError {
		// note that we use a HashSet rather than a TreeSet so we have no
		// guarantee as to the ordering of the names.
		Set<String> names = new HashSet<String>();
		String duplicateName = null;

		// depending on what we would like to extract, we need to run the modelica query
		// appropriately.
		VmModelicaContentQuery.ExtractMode mode =
			(packagesOnly) 	? VmModelicaContentQuery.ExtractMode.PackagesOnly
							: VmModelicaContentQuery.ExtractMode.SkipPackges;

		Iterator<String> iter = VmModelicaContentQuery.getContents(_libName, mode);
		if (iter != null) {
			while (iter.hasNext()) {
				String name = iter.next();

				// Entries ending in "msim/UNKNOWN" are skipped, not treated as names.
				if (name.endsWith("msim/UNKNOWN"))
					continue;
				if (!names.contains(name)) {
					names.add(name);
				}
				else {
					// We must have a duplicate entry containing the same string.  Not good.
					duplicateName = name;
					// The loop stops at the first duplicate, and that name is reported in the
					// thrown error.
					break;
				}
			}
		}
	    if (duplicateName != null) {
			throw VmModelicaImportError.createDuplicateNameError(duplicateName);
	    }
		return names;

	}

	/**
	 * For each of the model names, we need to load the actual model definitions from the Modelica
	 * library.  This then creates the VmSubmodel definitions, leaving the fully resolved dependencies
	 * as a later step.
	 */
	private void loadClassDefinitions() throws VmModelicaImportError, WmiNoWriteAccessException, WmiNoReadAccessException {
		String modelName;

		assert _modelNames != null;
		assert _packageNames != null;

		Iterator iter = _modelNames.iterator();
		while (iter.hasNext()) {
			if (interrupted()) {
				break;
			}
			modelName = (String)iter.next();
			logMessage("Import_Extracting", modelName);
 			// Models are loaded with PrintModel output, so their Modelica source text is captured.
 			// Packages are loaded without it.
 			loadClassDefinition(modelName, false, false, true);
		}
		iter = _packageNames.iterator();
		while (iter.hasNext()) {
			if (interrupted()) {
				break;
			}
			modelName = (String)iter.next();
			logMessage("Import_Extracting", modelName);
 			loadClassDefinition(modelName, false, false, false);
		}
	}

	/**
	 * Once the initial loading of the Modelica classes is complete, we need to go back and determine the various
	 * dependencies between the models.  This exists as a separate step since dependencies may exist in the families
	 * of hierarchies, where one branch may have a dependency on another branch that has not been loaded.
	 */
	private void resolveClassDefinitions() throws WmiNoReadAccessException, WmiNoWriteAccessException, VmModelicaImportError {
		String modelName;

		assert _modelNames != null;

		// make an initial pass of the class definitions.  For each model in the
		// image, determine the full list of dependent models.
		Map<String,List<String>> dependencies = new HashMap<String,List<String>>();
		// Dependencies are recorded only on other names in _modelNames, so a package never holds
		// back a model.
		Iterator iter = _modelNames.iterator();
		while (iter.hasNext()) {
			loadDependencies((String)iter.next(), dependencies);
		}

		// Iterate through the initial set of models and the hierarchy.  If a model
		// is dependent on another model, then we will have to hold it until it's
		// parent has been loaded.
		List<String> orderedModels = new ArrayList<String>();
		Set<String> pending = new HashSet<String>();
		pending.addAll(_modelNames);
	
	
		// This is a layered topological sort. Each pass takes every pending model with no
		// remaining dependencies, then removes those models from the dependency lists of the rest.
		// For example, if A extends B and B has no dependencies, pass 1 yields B and pass 2 yields
		// A.
		while (pending.size() > 0) {    // While there are models to be loaded
	
			List<String> resolved = new ArrayList<String>();
			Set<String> resolvedModels = new HashSet<String>();
			
			for (Iterator<String> iterator = pending.iterator(); iterator.hasNext();) {
				String modelSpec = iterator.next();
				List<String> dependents = dependencies.get(modelSpec);	
				
				if (dependents == null || dependents.size() == 0) {
					resolved.add(modelSpec);
					resolvedModels.add(modelSpec);
					
				}
			}
			// A cycle, such as A depending on B and B depending on A, leaves no model free. The
			// loop then stops, and the models in the cycle are never re-indexed.
			if(resolved == null || resolved.size() == 0 ) {
				// must have found a dependency problem displayed earlier
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR,
						VmModelicaImportDocument.class,
						"unable to make further progress resolving dependencies");
				break;
			}
			else {
				pending.removeAll(resolvedModels);
			}
			
	
			for (Iterator<String> iterator = pending.iterator(); iterator.hasNext();) {
				String modelSpec = iterator.next();
				List<String> dependents = dependencies.get(modelSpec);
				if(dependents != null && dependents.size() > 0) {	
					// Iterating backwards keeps the remaining indices valid while entries are
					// removed.
					for(int k = dependents.size()-1; k >= 0; k--) {
						String depRemove = dependents.get(k);
						if(resolvedModels.contains(depRemove)){
							// remove dependent
							dependents.remove(k);
						}
					}
					if(dependents.size() == 0) {
						dependencies.remove(modelSpec);
					}
				}
			}
			orderedModels.addAll(resolved);
		}
		//check for next model to load and fill VmSubmodel 
		for (Iterator<String> iterator = orderedModels.iterator(); iterator.hasNext();) {
			modelName = iterator.next();
			// Only minimal error reporting should take place
			// in cases where packages failed to parse, or failed to be defined.
			if (! _failedLoads.contains(modelName) ) {
				VmSubmodel built = getSubmodel(modelName);
				if(built==null) {
					WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR,
							VmModelicaImportDocument.class,
										"Unable to find " + modelName);
					continue;
				}
				// packages (type 1) are skipped
				if(((VmSubmodel.VmSubmodelAttributeSet)(built).getAttributesForRead()).getType() == 1){
					continue;
				}
				if (interrupted()) {
					break;
				}
				logMessage("Import_Indexing", modelName);
				// The second pass reloads the class with process_extends enabled. It relies on the
				// ordering above, so parents are already re-indexed.
				loadClassDefinition(modelName, true, false, false);
			}
		}
		
	}

	/**
	 * Now that all of the model definitions have been imported, we now need to build the HTML documentation
	 * for each of the imported models.
	 */
	private void generateDocumentation() throws WmiNoReadAccessException {
		assert (_modelNames != null);
		assert (_packageNames != null);
		
		// get the full list of package names and model names.
		Set<String> names = new HashSet<String>();
		names.addAll(_modelNames);
		names.addAll(_packageNames);
			
		// Once the models have been correctly loaded, we need to build the containment hierarchy
		// so that packages can be properly displayed.  We load the hierarchal details in a step
		// prior to updating the class hierarchy in order to break any dependencies that may otherwise
		// occur.  For example, if a package is loaded and that causes a model class to be loaded, there
		// will be a strict order as to what should be loaded first, etc.
		Map<String,List<String>> classContainments = new HashMap<String,List<String>>();
		Map<String,VmSubmodel> loadedClasses = new HashMap<String,VmSubmodel>();
		Iterator<String> iter = names.iterator();
		while (iter.hasNext()) {
			String name = iter.next();
			// A name with no dot, or with a leading dot only, has no parent entry in the
			// containment map.
			int offset = name.lastIndexOf(".");
			// if there is a parent of this current entry, then we will perform the containment
			// mappings here.
			if (offset > 0) {
				String parentName = name.substring(0, offset);
				List<String> containments = classContainments.get(parentName);
				if (containments == null) {
					containments = new ArrayList<String>();
					classContainments.put(parentName, containments);
				}
				containments.add(name);
			}

			VmSubmodel submodel = this.getSubmodel(name);			
			if (submodel != null) {
				loadedClasses.put(name, submodel);
			} else {
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR,
						VmExtractModelicaClass.class,
						"unable to extract model "+name);
			}
		}
		// once we have mapped the hierarchy and cached the models, we can generate the documentation.
		iter = names.iterator();
		while (iter.hasNext()) {
			if (interrupted()) {
				break;
			}
					
			String className = iter.next();		
			logMessage("Import_Documentation", className);

			String htmlStub = _htmlStub.get(className);
			// fetch the Modelica source if it exists.
			String modelicaSource = _modelicaSource.get(className);
			VmSubmodel importedClass = loadedClasses.get(className);

			if (importedClass != null) {
				VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet)importedClass.getAttributesForRead();
				int type = attributes.getType();
				String html = null;
				if (type == 1) {
					//Package
					//get list of contained classes
					List<String> contained = classContainments.get(className);
					html = VmModelicaHTMLbuilder.formatPackageHTML(htmlStub, importedClass, contained, loadedClasses);
				}
				else {
					html = VmModelicaHTMLbuilder.formatModelHTML(htmlStub, modelicaSource, importedClass);
				}
				
				if (html != null) {
					String path = getHtmlDir(className);
					// remove the package specification for the model name
					int idx = className.lastIndexOf(".");
					// The file takes its name from the last segment, and its directory comes from
					// the package path. For example, "A.B.C" becomes "html/A/B/C.html".
					String partName = (idx > 0) ? className.substring(idx+1) : className;
					_virtualFileSystem.store(path+partName+".html", html);
				}
			}
		}
	
	}

	/**
	 * Loads the dependencies of a specified model.  In order to correctly resolve the hierarchy, we need to
	 * know the models that this model is dependent on.  The extended classes and the components of the
	 * diagram are collected, without duplicates.
	 */
	private void loadDependencies(String modelName, Map<String,List<String>> dependencies) throws WmiNoReadAccessException {
		List<String> dependents = new ArrayList<String>();
		VmSubmodel built = this.getSubmodel(modelName);
		if(built!=null){
			// parse for extends
			List<String> parentList = ((VmSubmodel.VmSubmodelAttributeSet)(built).getAttributesForRead()).getExtends();
			if (parentList != null) {
				Iterator<String> iter = parentList.iterator();
				while (iter.hasNext()) {
					String parentName = iter.next();
					if (_modelNames.contains(parentName)) {
						dependents.add(parentName);
					}
				}
			}
		    // parse for components
			VmDiagramModel model = built.getDiagramCanvas();
			int numchild = model.getChildCount();
			for (int k = 0; k < numchild; k++) {
				WmiModel child = model.getChild(k);
				if (child instanceof VmIconModel) {
					String name = ((VmIconModel)child).getModelName();
					// A component type used several times is recorded once. Extended parents are
					// not checked for duplicates here.
					if (_modelNames.contains(name) && !dependents.contains(name)) {
						dependents.add(name);
					}
				}
			}
		}
		if (dependents.size() > 0) {
			dependencies.put(modelName, dependents);
		}
		
	}

	/**
	 * This method coordinates with the Maple kernel to perform a single class extraction.
	 */
	private void loadClassDefinition(String modelName, boolean mergeExtends, boolean applySplits, boolean generatePrintModelOutput) throws VmModelicaImportError, WmiNoWriteAccessException, WmiNoReadAccessException {
		// The model name is inserted inside the quotes without escaping.
		String importCommand = "MapleSim:-Modelica:-ExtractClass(\"" + modelName + "\", evaluate=" + applySplits + ", process_extends=" + mergeExtends + " );";
		if (generatePrintModelOutput) {
			importCommand += " MapleSim:-Modelica:-PrintModel(%);";
		}
		importCommand = VmModelicaPropertyManager.commandSetupPrefix() + importCommand;
		long startTime = System.currentTimeMillis();

		KernelEvaluationListener listener = new KernelEvaluationListener();
		VmMathEngine.sendCommand(importCommand, listener);
		// The kernel call is asynchronous, so this waits on the listener until EVALEND is seen. An
		// InterruptedException is logged and the wait resumes, so this only returns once the
		// evaluation completes.
		synchronized(listener) {
			while(!listener.isComplete()) {
				try {
					listener.wait();
				} catch (InterruptedException e) {
					WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING,
							VmModelicaImportDocument.class,
							e.getMessage());
				}
			}
			long endTime = System.currentTimeMillis();
			long loadTime = endTime - startTime;

			Dag result = listener.getResult();
			VmSubmodel model = null;
			if (result != null) {
				String decodedName = VmExtractModelicaClass.decodeModelName(modelName);

				StringBuilder stub = null;
				// A stub is created only for a name that does not already have one. That keeps the
				// second, indexing pass from overwriting the stub built during the first load.
				if (!_htmlStub.containsKey(decodedName)) {
					// New classes do not already have a stub since everything in the import
					// of packages is already fetched.
					stub = new StringBuilder();
				}
				model = VmExtractModelicaClass.createSubmodel(decodedName, result, this, stub);       

				// make sure we rescale and adjust the position of the ports in case they are so small
				// that they don't appear when the model is viewed.
				VmExtractModelicaClass.rescaleDiagram(model.getDiagramCanvas());

	 			// A non-compliant class stops the whole import: the progress dialog is interrupted
	 			// and the parser is reset before returning.
	 			if (!VmExtractModelicaClass.isCompliant()) {
	 				// report the version problem, interrupt the import and reset the parser
	  				logMessage("Import_Modelica_Version_Error_Message",null);
					if (_progressDialog != null) {
						_progressDialog.performInterrupt();
					}
					VmModelicaParser.reset(false);
	  				return;
				}

				if (stub != null) {
					// since we have generated an HTML stub document, then store it
					_htmlStub.put(decodedName, stub.toString());
				}

				model.addAttribute("library", true);
				// The existing child is replaced in place, so the document keeps one child per
				// name. Its extends list is carried over to the new model.
				VmSubmodel existingModel = getSubmodel(decodedName);
	            if (existingModel != null) {
	                // we already have something here so we need to find the
	                // index, and then store the new instance
	                List<String> extend = ((VmSubmodel.VmSubmodelAttributeSet)(existingModel).getAttributesForRead()).getExtends();
	                if (extend != null) {
	                    model.addAttribute("extends", extend);
	                }

	           		int idx = indexOf(existingModel);
	           		if (idx >= 0) {
	            		try {
							replaceChild(model, idx);
						} catch (WmiModelIndexOutOfBoundsException e) {
							WmiErrorLog.log(e);
						}
	            	}
	            } else {
	            		appendChild(model);
	            }

	            if (_modelDefinitions != null) {
	            	// The cache is refreshed with the new instance so later lookups do not return
	            	// the replaced model. It is keyed by the raw name, while the child itself uses
	            	// the decoded name.
	            	_modelDefinitions.put(modelName, model);
	            }
				// the time it took to fully hydrate the classes.
				long hydrationTime = System.currentTimeMillis() - endTime;
	        } else {
	        	// A null result counts as a failure only when the kernel reported an error. A
	        	// silent null is ignored.
	        	String failureMessage = listener.getError();
	        	if (failureMessage != null) {
	        		String decodedName = VmExtractModelicaClass.decodeModelName(modelName);
	        		_failedLoads.add(decodedName);
	        		if (_progressDialog != null) {
	        			_progressDialog.append(failureMessage);
	        		}
	        	}
	        }

	        // save off the Modelica source of the imported class
	        String modelica = listener.getModelicaSource();
	        if (modelica != null) {
	        	// The source is keyed by the raw model name, and the documentation step looks it
	        	// up by that same name.
	        	_modelicaSource.put(modelName, modelica);
	        }
		}
	}

	private void logMessage(String key, String arg) {
		String message = null;
		if (_progressDialog != null) {
			if (arg == null) {
				message = RESOURCE_PACKAGE.getStringForKey(key);
			} else {
				message = RESOURCE_PACKAGE.getStringForKey(key, arg);
			}
			if (message != null) {
				_progressDialog.append(message);
			}
		}
    }

	/**
	 * Recursively scans the source directory structure
	 */
	private void extractDataFiles() {
        extractDataFiles(new File(_sourceDirectory));
	}

	/**
	 * Recursively scans the source directory structure
	 */
	private void extractDataFiles(File parentDir) {
        // listFiles returns null for an unreadable directory or one that is not a directory, so
        // those are skipped.
        File[] children = parentDir.listFiles();
        if ((children != null) && (children.length > 0)) {
        	for (File child : children) {
        		if (child.isDirectory()) {
        			extractDataFiles(child);
        		} else {
        			String fileName = child.getName();
        			int extensionOffset = fileName.lastIndexOf(".");
        			// A file with no extension, or a dotfile, is never treated as a data file.
        			if (extensionOffset > 0) {
        				String extension = fileName.substring(extensionOffset+1).toLowerCase();
        				// Every file other than Modelica source (.mo), package order (.order) and
        				// scripts (.mos) is treated as a data file to bundle.
        				if (!(extension.equals("mo") || extension.equals("order") || extension.equals("mos"))) {
        					String absoluteName = VmSyntaxTools.normalizePathname(child.getAbsolutePath());
        					_sourceDataFiles.add(absoluteName);
        					WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO,
        							VmModelicaImportDocument.class,
									"Found data file "+absoluteName);
        				}
         			}
        		}
        	}
        }
	}

	/**
	 * Updates the hyperlinks
	 */
	private void updateHyperlinks() {
		Map<String, Map<String,String>> supportFiles = new HashMap<String, Map<String,String>>();
		for (Map.Entry<String,String> entry : _htmlStub.entrySet()) {
			String modelName = entry.getKey();
			String html = entry.getValue();
			String updated = VmModelicaHTMLbuilder.updateHyperlinks(modelName, html, supportFiles);
			if (!updated.equals(html)) {
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO,
						VmModelicaImportDocument.class,
						"updated Modelica for model "+modelName);
				entry.setValue(updated);
			}
		}

		for (Map.Entry<String, Map<String,String>> entry : supportFiles.entrySet()) {
			String modelName = entry.getKey();

			Map<String,String> files = entry.getValue();
			for (Map.Entry<String,String> fileEntry : files.entrySet()) {
				String file = fileEntry.getValue();
				// Matching is by bare file name only, and the first matching data file wins. Two
				// data files with the same name in different directories cannot both be linked.
				for (String dataFile : _sourceDataFiles) {
					// compare only the file names
					int idx = dataFile.lastIndexOf("/");
					String dataFileName = (idx > 0) ? dataFile.substring(idx+1) : dataFile;
					if (!dataFileName.equals(file)) {
						continue;
					}
					String path = getHtmlDir(modelName);
					WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO,
							VmModelicaImportDocument.class,
							"adding file "+dataFile+" to directory "+path);
					_virtualFileSystem.store(path+file, new File(dataFile));
					break;
				}
			}
		}
	}

	/**
	 * Transforms a model name into the appropriate HTML directory
	 */
	private String getHtmlDir(String modelName) {
		String path = "html/";

		int idx = modelName.lastIndexOf(".");
		if (idx > 0) {
			// Translate all of the dots in the class name into directory separators
			String packageSpec = modelName.substring(0, idx);
			// Every dot in the package part becomes a directory separator. For example, "A.B.C"
			// gives "html/A/B/", and "C" alone gives "html/".
			idx = packageSpec.indexOf(".");
			while (idx >= 0) {
				packageSpec = packageSpec.substring(0,idx)+"/"+packageSpec.substring(idx+1);
				idx = packageSpec.indexOf(".");
			}
			path += packageSpec+"/";
		}
		return path;
	}

    private static class FailedLoadDialog extends VmDialog {
		private static final long serialVersionUID = 1L;
		private static final Dimension DEFAULT_SCROLLER_SIZE = new Dimension(400, 300);
      	private String _failedModels;

		private FailedLoadDialog(String failedModels) {
     		super(VisualModelerFrameWindow.getInstance(), true);
    		_failedModels = failedModels;
    		setTitle("Import_Error_Title");
    		layoutDialog();
     	}


	    protected void addComponents() {
	        Container contentPane = getContentPane();
	        contentPane.setLayout(new BorderLayout());
	        
	     	JTextPane modelNames = new JTextPane();
	        modelNames.setText(_failedModels);
	        JScrollPane scroller = new JScrollPane(modelNames);
	        scroller.setPreferredSize(DEFAULT_SCROLLER_SIZE);
	        contentPane.add(scroller, BorderLayout.CENTER);
	        
	        contentPane.add(createLabel("Import_Extract_Classes_Error"), BorderLayout.NORTH);
	        
	        // Create the OK button panel
	        JPanel buttonPanel = new JPanel();
	        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));         
	        JButton okButton = new JButton("OK");
	        buttonPanel.add(okButton);

			okButton.addActionListener(new ActionListener() {
	            public void actionPerformed(ActionEvent e) {
	          	  	FailedLoadDialog.this.dispose();
	            }
	        });
	        
	        contentPane.add(buttonPanel, BorderLayout.SOUTH);

	    }
	    
	    protected String getResourcePath() {
	    	return "com.tallezo.visualmodeling.controller.file.resources.File";
	    }
    }

    /**
     * The formatter that is used for writing out the Modelica library.  It only
     * saves the submodels whose names are among the imported model names.
     */
    private class ModelicaImportFormatter extends VmModelFormatter {
		@Override
		protected boolean shouldSaveSubmodel(VmSubmodel model) throws WmiNoReadAccessException {
			String modelName = model.getModelName();
			return _modelNames.contains(modelName);
		}
    }

	private static class KernelEvaluationListener extends KernelAdapter {
      	private boolean _evaluationComplete;
      	private Dag _result;
      	private String _error;
      	private StringBuffer _modelicaSource;

      	private KernelEvaluationListener() {
      		_evaluationComplete = false;
    		_result = null;
    		_error = null;
    		_modelicaSource = null;
     	}

    	@Override
    	public boolean processRealMath(KernelEvent e) {
    		// extract the semantic data of the result
        	Dag dag = e.getDag();
        	if (dag != null) {
        		// A type of 29 with exactly one child is unwrapped to that child before the
        		// semantic data is read.
        		if ((dag.getType() == 29) && (dag.getLength() == 1)) {
        			dag = dag.getChild(0);
        		}
        		_result = DagUtil.getSemanticDataFromPrintslash(dag);
        	}
    		return true;
    	}

		public boolean processText(KernelEvent e) {
			// the actual text string
    		String text = e.getText();
    		// Text and character output are both gathered as the Modelica source of the class
    		// printed by PrintModel.
    		if (_modelicaSource == null) {
    			_modelicaSource = new StringBuffer();
    		}
    		_modelicaSource.append(text);
    		return true;
		}

        @Override
        public boolean processChar(KernelEvent e) {
			// the contents are simply treated as raw text
    		String text = e.getText();
    		if (_modelicaSource == null) {
    			_modelicaSource = new StringBuffer();
    		}
    		_modelicaSource.append(text);
    		return true;
    	}

		public boolean processComputationStateChange(KernelEvent e)
		{
			// Only EVALEND marks the end of the evaluation, and it wakes the thread waiting in
			// loadClassDefinition. Returning false lets other listeners see the event.
			if ("EVALEND".equals(e.getStreamName())) {
				// evaluation of the command is complete
				synchronized(this) {
					_evaluationComplete = true;
					notifyAll();
				}
			}
			// Allow the event to be processed by others
			return false;
		}

		@Override
		public boolean processError(KernelEvent e)
		{
			KernelErrorResult er = KernelErrorResult.parseErrorMessage(e);

			// keep the error text so it can be reported to the user
			_error = er.getText();

			return true;
		}

		public boolean isComplete() {
			return _evaluationComplete;
		}

		public Dag getResult() {
   			return _result;
   		}

   		public String getError() {
   			return _error;
   		}

   		public String getModelicaSource() {
   			return (_modelicaSource != null) ? _modelicaSource.toString() : null;
   		}
	}

}
