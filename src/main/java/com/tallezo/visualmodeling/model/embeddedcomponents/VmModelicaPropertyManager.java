/*
 * Loads Modelica source, given as a property value, into the visual modeler document as a
 * custom-component submodel, and also supplies the command-building and evaluation helpers the
 * load uses. setProperty unpacks the value, then runs the whole load on the Swing event thread and
 * blocks until that finishes. The load first evaluates the source in the math engine to find its
 * single class name. It then evaluates the class again to build and insert the submodel, resolving
 * name clashes through dialogs. Finally it stores an attachment, cuts links to pins that no longer
 * exist, and refreshes the palettes. Engine calls go through evaluate, whose listener collects the
 * reply and wakes the waiting thread.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.kernelresult.KernelErrorResult;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiMathEntityNameMapper;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmSubsystemPalette;
import com.tallezo.visualmodeling.connection.VmDagAdjustor;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.controller.view.docfolder.VmDocFolderDialog;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.modelica.VmExtractModelicaClass;
import com.tallezo.visualmodeling.io.modelica.VmModelicaDagReader;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmRectangleModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmTextModel;
import com.tallezo.worksheet.io.standard.WmiWorksheetFormatter;
import com.tallezo.worksheet.model.embeddedcomponents.MapleSimECAttributeSet;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Property manager bound to the Modelica key of the embedded component; every load edits the
 * simulation document that the component model supplies.
 */
public class VmModelicaPropertyManager extends VmStringPropertyManager
{
	/**
	 * The same resource location serves both the error messages below and the replace and rename
	 * dialogs, which look up their titles and labels by key.
	 */
	private static String RESOURCES_LOCATION = "com.tallezo.visualmodeling.model.resources.Model";
	private static WmiResourcePackage RESOURCES = WmiResourcePackage.getResourcePackage(RESOURCES_LOCATION);
	
	public VmModelicaPropertyManager(MapleSimECModel model)
	{
		super(model, MapleSimECAttributeSet.MODELICA_KEY);
	}
	
	/**
	 * Accepts either a bare Dag holding the source, or a list whose first child is the source and
	 * whose optional second child carries worksheet XML. Any other value only reaches the
	 * superclass. The method returns false on every path, and it refreshes the attachments palette
	 * even when nothing was loaded.
	 */
	@Override
	public boolean setProperty(Object value) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		boolean changed = false;
		super.setProperty(value);
		
		if(value instanceof Dag) {
			String modelicaStr;
			String worksheetxml = null;
			
			// Check if the incoming data is "list(modelica)" or "list(modelica, attachment(xml))"
			if(DagUtil.isList((Dag)value)) {
				// An empty list carries no source, so the method returns before the palette
				// refresh below.
				Dag childDag[] = ((Dag)value).getChildrenAsArray();
				if(childDag.length <= 0) {
					return false;
				}
				
				modelicaStr = childDag[0].getData();
				
				// The second child is either an equation whose left side is the name attachment
				// and whose right side holds the XML, or a plain string holding the XML directly.
				if(childDag.length > 1) {
					if(DagUtil.isEquation(childDag[1])) {
						Dag grandChildDag[] = childDag[1].getChildrenAsArray();
						if(DagUtil.isNameNamed(grandChildDag[0], "attachment")) {
							worksheetxml = grandChildDag[1].getData();
						}
					}
					else if(DagUtil.isString(childDag[1])) {
						// support loading of saved custom component submodels with attachments that didn't have the attachment element wrapper 
						worksheetxml = childDag[1].getData();
					}
				}
			}
			else {
				// A non-list Dag is read as the source text itself.
				modelicaStr = ((Dag)value).getData();
			}
			
			// A null or empty source skips loading altogether, so no engine call is made.
			if(modelicaStr != null && modelicaStr.length() > 0) {
				// Run the load on the event dispatch thread and wait for it to finish
				final String attachDataFinal = worksheetxml;
				// The callable holds the entire load so that model edits, dialogs and palette
				// changes all happen on the event thread.
				Callable<Void> callable = new Callable<Void>() {
					public Void call() throws Exception { 
						boolean doneProcessingLoad = false;
						VmDocumentModel modelicaDoc = null;
						// The read lock is held only while the simulation document is fetched; the
						// document is then write-locked separately for the edits.
						WmiModelLock.readLock(model, true);
						try {
							modelicaDoc = model.getSimulationModel();
						}
						catch(WmiNoReadAccessException ex) {
							WmiErrorLog.log(ex);
						}
						finally {
							WmiModelLock.readUnlock(model);
						}
						
						if(modelicaDoc != null) {
							/*
							 * Modelica source is actually multiple classes that "extends" one another
							 * The left most class usually uses the component name; the defaultComponentName annotation, if present, points to the actual name
							 * 
							 * Here is one set of classes that would cause naming conflicts when loaded into the submodel
							 * 		class TestSource_V1
							 * 		  constant Real w_base = 1.0;  "angular velocity";
							 * 		  extends Subsystem();
							 * 		end TestSource_V1;
							 * 		class Subsystem
							 *          Real w;   "angular velocity";
							 *          annotation (defaultComponentName="M1_5");
							 *        end Subsystem;
							 *      
							 */
							WmiModelLock.writeLock(modelicaDoc, true);
							try {
								// Throws IllegalArgumentException when the source holds no class
								// or several classes. The exception is not caught here; the
								// finally block still releases the write lock, and the error
								// reaches the waiting thread as an ExecutionException.
								ModelicaClassInfo classInfo = extractModelicaClassInfo(modelicaStr);
								
								if(classInfo.className != null) {
									VmSubmodel subModel = loadClass(modelicaDoc, classInfo.className, modelicaStr);
									
									if(subModel != null) {
										subModel.addAttribute("sourceModelica", modelicaStr);
										subModel.addAttribute("library", Boolean.FALSE);
										if(classInfo.defaultComponentName != null) {
											subModel.addAttribute("defaultComponentName", classInfo.defaultComponentName);
										}
										if(classInfo.baseClassNames != null && classInfo.baseClassNames.size() > 0) {
											subModel.addAttribute("extends", classInfo.baseClassNames);
										}

										// Null means no XML was supplied, so the current worksheet
										// is saved as the attachment instead. An empty string
										// means XML was supplied but had no content, and then no
										// attachment is written at all.
										if(attachDataFinal != null)
										{
											if(attachDataFinal.length() > 0)
											{
												// wrap the attachment inside of a custom attachment
												saveCustomComponentAttachment(classInfo.className, attachDataFinal, modelicaDoc);
											}
										}
										else
										{
											// use whatever is in the worksheet as an attachment
											saveWorksheetAttchment(classInfo.className, modelicaDoc);
										}
										
										// Port positions are read from the newly built diagram;
										// only their names matter to the connection check that
										// follows.
										Map<String, Point> portMap = extractPorts(subModel);
										
										// disconnect connections to pins that no longer exist
										testConnections(modelicaDoc, subModel, portMap);
										
										// Applies the pending edits to the document while the
										// write lock is still held.
										modelicaDoc.update(null);
										
										// we successfully loaded / reloaded the custom component
										doneProcessingLoad = true;
									}
								}
							}
							catch(WmiNoUpdateAccessException ex) {
								WmiErrorLog.log(ex);
							}
							catch(WmiNoWriteAccessException ex) {
								WmiErrorLog.log(ex);
							}
							catch(WmiNoReadAccessException ex) {
								WmiErrorLog.log(ex);
							}
							finally {
								WmiModelLock.writeUnlock(modelicaDoc);
							}
						}
						
						// The panels are shown only after the write lock is released, and only
						// when a submodel was actually inserted. A cancelled dialog or a failed
						// load does not show them.
						if(doneProcessingLoad) {
							showCustomComponent();
						}
						
						return null;
					}
				};

				FutureTask<Void> task = new FutureTask<Void>(callable);
				// invokeLater queues the task on the event thread, and get blocks the calling
				// thread until the task has run. Failures, including the IllegalArgumentException
				// from class extraction, are logged here and not rethrown.
				SwingUtilities.invokeLater(task);
				try {
					task.get();
				}
				catch(InterruptedException ex) {
					WmiErrorLog.log(ex);
				}
				catch(ExecutionException ex) {
					WmiErrorLog.log(ex);
				}
			}
		}
		// Runs on every path past the empty-list check, so the attachments tree reflects any
		// attachment saved by the load.
		VmAttachmentsPalette.refreshTreeContents();
		return changed;
	}
	
	
	/**
	 * Result of the first engine pass. The class name stays null unless exactly one class was
	 * found. The base-class list may be empty, and the default component name is null when no
	 * annotation gives one.
	 */
	private static class ModelicaClassInfo {
		private String className;
		private List<String> baseClassNames;
		private String defaultComponentName;
	}
	
	/**
	 * Escapes the source and wraps it in a throwaway class named Main so it can be evaluated in
	 * one engine call. It then collects every element whose kind is package, model, class, record
	 * or block. Exactly one such class is accepted. Zero classes and two or more classes each
	 * raise IllegalArgumentException with a localized message.
	 */
	private ModelicaClassInfo extractModelicaClassInfo(String modelicaStr) {
		ModelicaClassInfo classInfo = new ModelicaClassInfo();
		List<String> modelicaClassNames = new ArrayList<String>();
		
		// find out the name of the custom component
		modelicaStr = escapeQuotes(modelicaStr);
		
		// must be wrapped in a class to avoid losing information like version and other meta data
		modelicaStr = "class Main " + modelicaStr + " end Main;";
		
		// Asks the engine to process Main only up to the compile stage, without expanding
		// connections or components, and to convert the result into a record-like Dag that the
		// reader can query by entry name.
		String commandStr = commandSetupPrefix() + "MapleSim:-Modelica:-Interchange:-ClassToCLASS(" + 
				"MapleSim:-Modelica:-Flatten( \"" + modelicaStr + "\", \"Main\",  is_immediate = true, " + 
				"':-include_constant_params',':-expand_connections'=false," + 
				"':-expand_components'=false,':-rational_constants'=false,':-process_until' = " +
				"MapleSim:-Modelica:-UNTIL_COMPILE ));";
	
		Dag modelicaModelDag = evaluate(commandStr);
		
		String defaultName = null;
		ArrayList<String> extendsModel = new ArrayList<String>();
		
		if(modelicaModelDag != null) {
			// The elements of Main are the classes that the user's source declared.
			Dag elements = VmModelicaDagReader.getEntry(modelicaModelDag, "elements");
			
			// 30: expression sequence
			if(elements.getType() == 30) {
				int count = elements.getLength();
				for(int elementIdx = 0; elementIdx < count; elementIdx++) {
					Dag classDag = elements.getChild(elementIdx);
					
					Dag classKindDag = VmModelicaDagReader.getEntry(classDag, "kind");
					String kindStr = VmExtractModelicaClass.extractName(classKindDag);
					// Any other kind of element is ignored and does not count toward the one-class
					// rule.
					if(kindStr.equals("PACKAGE") || kindStr.equals("MODEL") || kindStr.equals("CLASS") || kindStr.equals("RECORD") || kindStr.equals("BLOCK")) {
						Dag classNameDag = VmModelicaDagReader.getEntry(classDag, "name");
						String name = VmExtractModelicaClass.extractName(classNameDag);
						modelicaClassNames.add(name);
						
						// Base classes from every accepted class go into one list; because more
						// than one class is rejected below, in practice they come from the single
						// class.
						extractBaseClasses(classDag, extendsModel);
						
						// This is overwritten by each accepted class, so the last class's
						// annotation wins, even when it has none.
						defaultName = extractDefaultComponentName(classDag);
					}
				}
			}
		}
				
		String className = null;
		if(modelicaClassNames.size() == 1) {
			className = modelicaClassNames.get(0);
			if(className != null) {
				classInfo.className = className;
				classInfo.defaultComponentName = defaultName;
				classInfo.baseClassNames = extendsModel;
			}
		}
		else if(modelicaClassNames.size() == 0) {
			// Raised inside the event-thread task, so the caller sees it only as a logged
			// ExecutionException.
			String message = RESOURCES.getStringForKey("Modelica_Class_Not_Found");
			throw new IllegalArgumentException(message);
		}
		else {
			String message = RESOURCES.getStringForKey("Multiple_Modelica_Classes");
			throw new IllegalArgumentException(message);
		}
		return classInfo;
	}
	

	/**
	 * Appends to extendsModel the library-resolved name of each extends clause in the class. Two
	 * kinds of import are read first: a plain name import is kept for suffix matching, and an
	 * equation-form import maps an abbreviation to a full name. Extends targets that cannot be
	 * resolved to a known library class are dropped.
	 */
	private void extractBaseClasses(Dag classDag, List<String> extendsModel) {
		List<String> importNames = new ArrayList<String>();
		Map<String, String> abbreviationNames = new HashMap<String, String>();

		// A class without imports yields null or a non-sequence here, so both lookup tables stay
		// empty.
		Dag importsDag = VmModelicaDagReader.getEntry(classDag, "import");
		// 30: expression sequence
		if(importsDag != null && importsDag.getType() == 30) {
			int count = importsDag.getLength();
			for(int i = 0; i < count; i++) {
				Dag importDag = importsDag.getChild(i);
				// A plain import names either a full class or a package followed by a trailing
				// wildcard.
				if(DagUtil.isFunctionNamed(importDag, "msim/NAME")) {
					importNames.add(VmExtractModelicaClass.extractName(importDag));
				}
				// 20: equation, an abbreviated import
				else if(importDag.getType() == 20) {
					// For an import written as an equation, child 0 is the short alias and child 1
					// is the full name it stands for.
					String abbrev = VmExtractModelicaClass.extractName(importDag.getChild(0));
					String fullname = VmExtractModelicaClass.extractName(importDag.getChild(1));
					if(abbrev != null && fullname != null) {
						abbreviationNames.put(abbrev, fullname);
					}
				}
			}
		}
		
		Dag elementsDag = VmModelicaDagReader.getEntry(classDag, "elements");
		if(elementsDag != null && elementsDag.getType() == 30) {
			int componentCount = elementsDag.getLength();
			// find "extends" Dag and check for the most simple/basic case which is using a library
			for(int idx = 0; idx < componentCount; idx++) {
				Dag elementDag = elementsDag.getChild(idx);
				if(DagUtil.isFunctionNamed(elementDag, "msim/EXTENDS")) {
					// In an extends element, child 1 holds the list of parts, and the base-class
					// name is its first child.
					Dag eqDag = elementDag.getChild(1);
					if(eqDag.getLength() > 0) {
						Dag nameDag = eqDag.getChild(0);
						String name = VmExtractModelicaClass.extractName(nameDag);
						if(name != null) {
							// Unqualified or aliased names are turned into full library names
							// here. A null result means the base is not a library class, and it is
							// not recorded.
							name = resolveScoping(name, importNames, abbreviationNames);
							if(name != null) {
								extendsModel.add(name);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @param name String
	 * @return String - null if the name can not be mapped to a library
	 */
	private String resolveScoping(String name, List<String> importNames, Map<String, String> abbreviationNames) {
		// first try the name as it is
		String possibleName = null;
		
		// The name is tried first exactly as written, then with its leading alias expanded, and
		// then against each import in order. The first candidate that
		// VmModelicaLibrary.findLibrary recognizes wins.
		if(VmModelicaLibrary.findLibrary(name) != null) {
			possibleName =  name;
		}
		else {
			// Example: with the alias M mapped to X.Y.Mech, the name M.Inertia becomes
			// X.Y.Mech.Inertia. Only the part before the first dot is looked up as an alias.
			if(name.contains(".")) {
				// next attempt to resolve the name using abbreviations
				int firstDotIdx = name.indexOf(".");
				String start = name.substring(0, firstDotIdx);
				String replace = abbreviationNames.get(start);
				if(replace != null) {
					String joinedName = replace + "." + name.substring(firstDotIdx + 1);
					if(VmModelicaLibrary.findLibrary(joinedName) != null) {
						possibleName =  joinedName;
					}
				}
			}
			
			if(possibleName == null) {
				// finally resolve the name using imports
				int firstDotIdx = name.indexOf(".");
				String firstPart = "", lastPart = "";
				// A name whose first dot is at index 0, or that has no dot at all, is handled as a
				// single part: firstPart becomes a dot plus the whole name and lastPart stays
				// empty.
				if(firstDotIdx > 0) {
					firstPart = "." + name.substring(0, firstDotIdx); 
					lastPart = name.substring(firstDotIdx);
				}
				else {
					firstPart = "." + name;
				}
				
				for(String importedName : importNames) {
					// Example: the import X.Y.* with the name M.Inertia gives X.Y.M.Inertia,
					// because the star is dropped and the whole name is appended.
					if(importedName.endsWith("*")) {
						// import can be partial name with included wild card and an implied match-all
						String joinedName =  importedName.substring(0, importedName.length() - 1) + name;
						if(VmModelicaLibrary.findLibrary(joinedName) != null) {
							possibleName = joinedName;
							break;
						}
					}
					else {
						// import naming matches need a perfect ending
						if(importedName.endsWith(firstPart)) {
							// Example: the import X.Y.Mech with the name Mech.Inertia has
							// firstPart .Mech and lastPart .Inertia, giving X.Y.Mech.Inertia. For
							// a dotless name this tries the import itself.
							String joinedName =  importedName + lastPart;
							if(VmModelicaLibrary.findLibrary(joinedName) != null) {
								possibleName = joinedName;
								break;
							}
						}
					}
				}
			}
		}
		return possibleName;
	}
	
	/**
	 * Returns the value of the defaultComponentName annotation entry, or null. The annotation may
	 * arrive as a named expression wrapping an elements sequence, or directly as the sequence;
	 * both shapes are unwrapped to the same loop.
	 */
	private String extractDefaultComponentName(Dag classDag) {
		String defaultName = null;
		Dag annotationDag = VmModelicaDagReader.getEntry(classDag, "annotation");
		// 61: named expression
		if(annotationDag != null && annotationDag.getType() == 61) {
			annotationDag = VmModelicaDagReader.getEntry(annotationDag, "elements");
		}
		
		// 30: expression sequence
		if(annotationDag != null && annotationDag.getType() == 30) {
			int count = annotationDag.getLength();
			for(int idx = 0; idx < count; idx++) {
				Dag namedExprDag = annotationDag.getChild(idx);
				if(namedExprDag.getType() == 61) {
					Dag nameDag = VmModelicaDagReader.getEntry(namedExprDag, "name");
					if(nameDag != null) {
						String name = VmExtractModelicaClass.extractName(nameDag);
						if(name != null) {
							// The loop stops at the first defaultComponentName entry even when its
							// value is missing, so later duplicates are never read.
							if(name.equals("defaultComponentName")) {
								Dag valueDag = VmModelicaDagReader.getEntry(namedExprDag, "value");
								if(valueDag != null) {
									defaultName = VmExtractModelicaClass.extractName(valueDag);
								}
								break;
							}
						}
					}
				}
			}
		}
		return defaultName;
	}

	/**
	 * Builds the submodel for className and inserts it into the document, either replacing an
	 * existing submodel of that name or appending a new one. Returns null when the user cancels a
	 * dialog. Throws IllegalArgumentException when the engine gives no result. The caller holds
	 * the document's write lock throughout.
	 */
	private VmSubmodel loadClass(VmDocumentModel modelicaDoc, String className, String modelicaCode) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		String rootClassName = className;
		
		// If the class already exists:
		//	prompt on whether to replace, rename or cancel
		//	when renaming, repeat until cancel or a valid unused name is given
		// 	 replacing the model is "simple", the replace children call is good enough
		VmSubmodel originalSubmodel = modelicaDoc.getSubmodel(className);
		// The dialogs appear only when a submodel with this name already exists and the main frame
		// instance exists. Without a frame, an existing submodel is replaced with no prompt.
		if(originalSubmodel != null) {
			VisualModelerFrameWindow vmFrame = VisualModelerFrameWindow.getInstance();
			if(vmFrame != null) {
				int originalState = vmFrame.getExtendedState();
				if(!vmFrame.isVisible()) {
					vmFrame.setVisible(true);
				}

				// may need to do this if the frame is already created
				if((originalState & JFrame.ICONIFIED) != 0) {
					// Clearing the iconified bit restores a minimized frame so that the modal
					// dialog is not hidden behind it.
					vmFrame.setExtendedState(originalState ^ JFrame.ICONIFIED);
				}
				
				ReplaceDialog replaceDialog = new ReplaceDialog(RESOURCES_LOCATION, vmFrame);
				replaceDialog.setTitle("Replace_Components_Title");
				replaceDialog.setMessage("Replace_Components_Message", className);
				replaceDialog.setOptionType(3);
				
				int retval = replaceDialog.showDialog();
				// RETURN_RENAME asks for a new name, and 1 cancels the load. Any other value, such
				// as RETURN_REPLACE, falls through with originalSubmodel still set, so the old
				// submodel is replaced below.
				if(retval == ReplaceDialog.RETURN_RENAME) {
					boolean showNull = true;
					boolean showInvalid = true;
					// The name must be a letter followed by at least one letter, digit or
					// underscore; a one-character name such as A does not match.
					Pattern p = Pattern.compile("[a-zA-Z][a-zA-Z_0-9]+");
					
					// showInvalid starts true, so the prompt always appears at least once. The
					// loop ends only when the name is free and valid, which leaves
					// originalSubmodel null and sends the load down the append path.
					while(originalSubmodel != null || showInvalid) {
						// On the first prompt showNull is still true, so no error line is shown.
						// Later prompts report a name clash in preference to an invalid name.
						RenameDialog renameDialog = new RenameDialog(RESOURCES_LOCATION, vmFrame, className, !showNull && originalSubmodel != null, !showNull && showInvalid);
						renameDialog.setTitle("Rename_Custom_Component_Title");
						renameDialog.setOptionType(1);
						if(renameDialog.showDialog() == 0) {
							className = renameDialog.getComponentName();
							originalSubmodel = modelicaDoc.getSubmodel(className);
							Matcher m = p.matcher(className);
							showInvalid = !m.matches();
							showNull = false;
						}
						else {
							// canceled out
							return null;
						}
					} 
				}
				else if(retval == 1) {
					// Cancelling the replace dialog leaves the document unchanged.
					return null;
				}
			}
		}

		
		// After escaping, every textual match of the original class name is replaced by the chosen
		// name. The old name is used as a regular expression and is matched anywhere in the text,
		// not only as a whole identifier. When no rename happened, both names are equal and the
		// text is unchanged.
		modelicaCode = escapeQuotes(modelicaCode);
		
		// Potentially there may be "extends" statements that use the same className for what they extend from
		//	for example 
		//	 	class L2
		//		  extends L1();
		//		end L2;
		//		class L1
		//		  extends Abc;
		//		end L1;
		// After the edits, the extends should look like extends L2 and class name should be updated to class name
		//	Although only those with the same name would need updating, do all of them
		//	
		String adjustedModelicaCode = modelicaCode.replaceAll(rootClassName, className);
		
		// Main is declared as an alias of the named class, so evaluating Main yields that class.
		// Names then come back scoped under _msim_Main, which adjustNameScoping removes.
		String classWrapModelicaCode = "class Main = " + className + "; " + adjustedModelicaCode; 

		// Uses the same engine options as the class-name pass, so both passes see the source the
		// same way.
		String commandStr = commandSetupPrefix() + "MapleSim:-Modelica:-Interchange:-ClassToCLASS(" + 
				"MapleSim:-Modelica:-Flatten( \"" + classWrapModelicaCode + "\", \"Main\", is_immediate = true, " + 
				"':-include_constant_params',':-expand_connections'=false," + 
				"':-expand_components'=false,':-rational_constants'=false,':-process_until'=" +
				"MapleSim:-Modelica:-UNTIL_COMPILE ));";
		
		VmMathEngine.armPendingRestart();
		
		Dag modelicaModelDag = evaluate(commandStr);
		
		if(modelicaModelDag != null) {
			// Scope prefixes are removed before the submodel is built, so parameter and variable
			// names are relative to the class itself.
			VmSubmodel subModel = VmExtractModelicaClass.createSubmodel(modelicaDoc, className, adjustNameScoping(modelicaModelDag));
			
			// Must follow createSubmodel, because it reads the parameters and state variables that
			// creation produced.
			fixNames(subModel);
			
			// Force it to be the correct name
			subModel.setModelName(className);
			
			if(originalSubmodel != null) {
				int originalIdx = modelicaDoc.indexOf(originalSubmodel);
				// Dependencies are moved from the old icon canvas before the old submodel is
				// removed, so diagrams using the component stay attached to the new one. The new
				// position reuses the old index, and both canvases are marked dirty so that they
				// are redrawn.
				try {
					// move any connectors and dependencies over to the new model
					originalSubmodel.getIconCanvas().transferDependencies(subModel.getIconCanvas());
					modelicaDoc.replaceChildren(new WmiModel[]{subModel}, originalIdx, 1);
					modelicaDoc.markDirty(subModel.getIconCanvas());
					modelicaDoc.markDirty(subModel.getDiagramCanvas());
				}
				catch (WmiModelIndexOutOfBoundsException e) {
					WmiErrorLog.log(e);
				}
			}
			else {
				// A new submodel goes at the end of the document, and its name is registered as
				// taken.
				modelicaDoc.appendChild(subModel);
				modelicaDoc.registerComponentName(className);
			}

			// if there is no icon set one up
			VmCanvasModel iconCanvas = subModel.getIconCanvas();
			
			// A submodel built without icon graphics gets a default icon: a 200-by-200 canvas at
			// (100, 100) with a black outline, three smaller shapes inside it, and a text item
			// whose %Name placeholder shows the component name.
			if(iconCanvas.getChildCount() == 0) {
				iconCanvas.setBounds2D(new Rectangle(100, 100, 200, 200));
				iconCanvas.appendChild(this.createRectangle(modelicaDoc,100, 100, 200, 200, 0, false));
				iconCanvas.appendChild(this.createRectangle(modelicaDoc,136, 142, 50, 68, 5592575, true));
				iconCanvas.appendChild(this.createRectangle(modelicaDoc, 202, 142, 62, 68, 5592575, false));
				iconCanvas.appendChild(this.createRectangle(modelicaDoc, 136, 224, 128, 40, 5592575,false));
			
				GfxMutableArray array = GfxArrayFactory.createSingleStructureArray(
						new float[][] {{100, 200}, {320, 30}}, true);
				iconCanvas.appendChild(new VmTextModel(modelicaDoc, array, "%Name"));
			}
			
			// Make sure that the new gallery icon is wired up
			VmSubsystemPalette paletteInstance = VmSubsystemPalette.getInstance();
			if (paletteInstance != null) {
				// Reset the palette
				paletteInstance.forcedReinit(null);
				// Reinitializing with null first clears the palette, and the second call rebuilds
				// it from the document so that the new or replaced component appears.
				paletteInstance.forcedReinit(modelicaDoc);
			}
			return subModel;
		}
		else {
			// Raised when the engine returned no Dag, for example after an evaluation error, which
			// evaluate logs separately.
			String message = RESOURCES.getStringForKey("Failed_Modelica_Load", className);
			throw new IllegalArgumentException(message);
		}
	}

	// Sets display names for parameters and state variables whose names contain quotes or entity references
	private void fixNames(VmSubmodel model) throws WmiNoReadAccessException {
		// For each parameter and each state variable, sets a displayName entry only when cleaning
		// changes its name; the underlying name itself is not modified.
		VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet)model.getAttributesForRead();
		
		List<VmSubmodel.VmModelParameter> modelParameters = attributes.getParameters();
		if(modelParameters != null) {
			for(VmSubmodel.VmModelParameter param : modelParameters) {
				String oldName = param.getName();
				String newName = fixName(oldName);
				if(!newName.equals(oldName)) {
					param.set("displayName", DagUtil.createNameDag(newName));
				}
			}
		}
		
		List<VmSubmodel.VmModelStateVariable> modelStates = attributes.getState();
		if(modelStates != null) {
			for(VmSubmodel.VmModelStateVariable var : modelStates) {
				String oldName = var.getName();
				String newName = fixName(oldName);
				if(!newName.equals(oldName)) {
					var.set("displayName", DagUtil.createNameDag(newName));
				}
			}
		}
	}
	
	/** Example usages
	 *		C2&squot;Tdc _msim_var_M&amp;phi [+1]
	 */
	private String fixName(String name) {
		// Example: 'abc' becomes abc. A lone single quote is left as it is, because the length
		// check requires at least two characters.
		if(name.startsWith("'") && name.endsWith("'") && name.length() > 1) { // length of 1 must be a single quote
			name = name.substring(1, name.length() - 1);
		}
		
        // Each &entity; sequence whose name WmiMathEntityNameMapper recognizes is replaced by that
        // single character.
        int startAmpPos = name.indexOf("&");
        while (startAmpPos >= 0) {
            int endSemiPos = name.indexOf(";", startAmpPos);
            
            // With no semicolon after the ampersand, indexOf returns -1, which is not greater than
            // the ampersand position, so scanning stops and the rest of the name is kept as it is.
            if(endSemiPos <= startAmpPos) {
                break;
            }
            
            char fixedChar = WmiMathEntityNameMapper.getUnicodeCharacter(name.substring(startAmpPos + 1, endSemiPos));
            // A zero result means the entity name is unknown. The text is then left unchanged, and
            // the next search starts at that semicolon.
            if (fixedChar != (char)0) {
                String beforePart = "";
                if (startAmpPos > 0) {
                    beforePart = name.substring(0, startAmpPos);
                }	
                String afterPart = "";
                if (endSemiPos < name.length()) {
                    afterPart = name.substring(endSemiPos + 1);
                }
                name = beforePart + fixedChar + afterPart;
                // Example: in a&b;c with a known entity b, the name becomes a, the mapped
                // character, and c. The next search starts at index 2, just past the inserted
                // character, so that character is never re-read as the start of an entity.
                endSemiPos = startAmpPos + 1;
            }
            
            startAmpPos = name.indexOf("&", endSemiPos);
        }
        
        return name;               
	}
	
	/**
	 * Serializes the worksheet that owns this component into a string and stores it as the
	 * custom-component attachment. Nothing is stored when formatting fails, reports a nonzero
	 * status, or cannot get read access.
	 */
	private void saveWorksheetAttchment(String customClassName, VmDocumentModel attachToModel) {
		
		String attachment = null;

		StringWriter strWriter = new StringWriter();
		WmiWorksheetFormatter formatter = new WmiWorksheetFormatter();
		// Passes 1 to enableRTableSave before formatting, so the attachment is formatted with that
		// setting.
		formatter.enableRTableSave(1);
		try {

			WmiModelLock.readLock(this.model, true);
			try {
				// A return value of 0 counts as success; any other value leaves the attachment
				// null.
				if (formatter.format(strWriter, this.model.getDocument()) == 0) {
					attachment = strWriter.toString();
				}
			} catch (WmiNoReadAccessException ex) {
				WmiErrorLog.log(ex);
			} finally {
				WmiModelLock.readUnlock(this.model);
			}

		} catch (WmiFormatException e) {
			WmiErrorLog.log(e);
		}
		
		if(attachment != null) {
			saveCustomComponentAttachment(customClassName, attachment, attachToModel);
		}
	}
	
	/**
	 * The attachment is keyed by the name Custom: followed by the class name. A reload of the same
	 * class therefore overwrites the previous data in place, instead of adding a second
	 * attachment.
	 */
	private void saveCustomComponentAttachment(String customClassName, String attachBody, VmDocumentModel attachToModel) {
		String attachName = "Custom:" + customClassName;
		VmAttachment existingAttachment = attachToModel.getAttachment(attachName);
		// getBytes with no argument encodes using the platform's default charset.
		byte[] attachmentData = attachBody.getBytes();
		if(existingAttachment == null) {
			VmAttachment attachment = new VmAttachment(attachName, "mw", attachmentData, attachToModel);
			attachment.setCategory(VmAttachment.CUSTOM_COMPONENTS_CATEGORY);
			
			attachToModel.attachDocument(attachment);
		}
		else {
			// The existing attachment keeps its place and category; only its bytes change, and its
			// cached copy is removed so that later reads pick up the new data.
			existingAttachment.setData(attachmentData);

			// make sure the attachment is flushed out of the cache
			VmDocFolderDialog.deleteCache(existingAttachment);
		}
	}
	
	/**
	 * Does nothing when there is no frame instance. Otherwise it refreshes the inspector, opens
	 * the user group of the subsystem palette and brings the frame to the front.
	 */
	private void showCustomComponent() {
		VisualModelerFrameWindow vmFrame = VisualModelerFrameWindow.getInstance();
		if(vmFrame != null) {
			// Make the attachments & custom components panel visible
			VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
			dockPanel.invalidateInspector();
			
			VmProjectManagerPaletteStackPanel projectPanel = dockPanel.getProjectPaletteStackPanel();
			if(projectPanel != null) {
				VmSubsystemPalette vmPalette = (VmSubsystemPalette)projectPanel.getPaletteOfType(VmSubsystemPalette.class);
				if(vmPalette != null) {
					vmPalette.makeUserGroupVisible();
				}
			}
			vmFrame.toFront();
		}
	}
	
	/**
	 * Builds a rectangle from position and size, always outlined in the given color and filled
	 * with the same color when requested. The attribute set is read, changed and then written
	 * back, so the new paint values take effect.
	 */
	private VmRectangleModel createRectangle(VmDocumentModel doc, int xVal, int yVal, int widthVal, int heightVal, int colorVal, boolean filled) throws WmiNoReadAccessException, WmiNoWriteAccessException{
        // Each row of the array pairs a coordinate with its extent: x with width, then y with
        // height.
        GfxMutableArray array = GfxArrayFactory.createSingleStructureArray(new float[][]{{xVal, widthVal}, {yVal, heightVal}}, true);      
        VmRectangleModel rectangle = new VmRectangleModel(doc, array);
        G2DAttributeSet rectAtrteributeSet = (G2DAttributeSet)rectangle.getAttributes();
        G2DPaintValue paintValue = G2DPaintValue.createFlatColorPaintValue(colorVal);
        rectAtrteributeSet.setOutline(paintValue);
        if (filled) {
        	rectAtrteributeSet.setFill(paintValue);
        }
        rectangle.setAttributes(rectAtrteributeSet);
        return rectangle;
	}
	
	/**
	 * Prepares text for embedding in a double-quoted engine string by doubling each backslash and
	 * then putting a backslash before each double quote. Backslashes must be handled first;
	 * otherwise the backslashes added for the quotes would be doubled as well. Example: a"b\c
	 * becomes a"b\\c and then a\"b\\c.
	 */
	public static String escapeQuotes(String modelicaStr) {
		// After each insertion, the search resumes two characters on, past the pair just created,
		// so a backslash is never doubled twice.
		int slashIdx = modelicaStr.indexOf("\\");
		while(slashIdx >= 0) {
			modelicaStr = modelicaStr.substring(0, slashIdx) + "\\" + modelicaStr.substring(slashIdx);	// escape the slash by adding a slash
			
			slashIdx = modelicaStr.indexOf("\\", slashIdx + 2);	// add 2 to bypass pattern \\ 
		}
		
		int quoteIdx = modelicaStr.indexOf("\"");
		while(quoteIdx >= 0) {
			modelicaStr = modelicaStr.substring(0, quoteIdx) + "\\" + modelicaStr.substring(quoteIdx);	// escape the quote with a slash 

			quoteIdx = modelicaStr.indexOf("\"", quoteIdx + 2);	// add 2 to bypass pattern \" 	
		}
		
		return modelicaStr;
	}
	
	/**
	 * Returns engine statements that remove the size limit on large table output, raise the record
	 * depth, point the engine at the local Modelica library root and version, and silence progress
	 * output. The statements end with colons, so the caller's command can follow directly.
	 */
	public static String commandSetupPrefix() {
		String modelicaRoot = new File(VmModelicaLibrary.MODELICA_ROOT_DIR).getAbsolutePath();
		
		// clean up the Modelica version so it matches the version format for the root directory
		String currentVersion = VmModelicaLibrary.CURRENT_MODELICA_VERSION;
		String prefix = "Modelica";
		// A version string that starts with the word Modelica is cut down to the part after that
		// word, and then trimmed, so that only the number is passed on.
		if(currentVersion.startsWith(prefix)) {
			currentVersion = currentVersion.substring(prefix.length());
		}
		currentVersion = currentVersion.trim();
		
		// Backslashes in a Windows path would act as escapes inside the engine string, so each one
		// is replaced with a forward slash.
		if(RuntimePlatform.isWindows()) {
			int idx = modelicaRoot.indexOf("\\");
			while(idx >= 0) {
				modelicaRoot = modelicaRoot.substring(0, idx) + "/" + modelicaRoot.substring(idx + 1);
				
				idx = modelicaRoot.indexOf("\\");
			}
		}
		return "interface(rtablesize=infinity): interface(max_record_depth=1000): MapleSim:-Modelica:-SetModelicaRoot(\"" + modelicaRoot + "\"):" + 
				"MapleSim:-Modelica:-SetModelicaVersion(\"" + currentVersion + "\"):" + 
				"infolevel[MapleSimProgressUpdate]:=0:infolevel[MapleSim]:=0:";
	}

	public static Dag evaluate(final String commandStr) {
		return evaluate(commandStr, null);
	}
	
	/**
	 * Sends the command, then blocks until the listener reports either an evaluation end or an
	 * error. Returns the reply Dag, or null when nothing arrived. When outErrorParam is non-empty,
	 * its first slot receives the error text, which is null if no error occurred.
	 */
	public static Dag evaluate(final String commandStr, String[] outErrorParam) {
		Dag reply = null;
		
		VmMathEngine.VmEngineConnection connection = VmMathEngine.getConnection();
		ModelicaInterchangeListener interchangeListener = new ModelicaInterchangeListener();
		// The connection is released right after the command is sent, and the result is then
		// awaited through the listener alone.
		connection.sendCommand(commandStr, interchangeListener);
		connection.release();
		synchronized (interchangeListener) {
			// The completion flag is rechecked after every wake-up, so a spurious or early notify
			// cannot end the wait. An interrupt is swallowed and the wait continues, so this call
			// does not return before the engine finishes.
			while(!interchangeListener.isComputationComplete()) {
				try {
					interchangeListener.wait();
				}
				catch(InterruptedException ex) {
					// keep waiting until the computation is complete
				}
			}
			
			reply = interchangeListener.getResult();
		}
		
		String errorStr = interchangeListener.getError();
		if(outErrorParam != null && outErrorParam.length > 0) {
			outErrorParam[0] = errorStr;
		}
		
		return reply;
	
	}
	
	/**
	 * Maps the component name of each connector icon on the submodel's diagram to the center of
	 * its bounds, truncated to integers. If two connectors share a name, the later one replaces
	 * the earlier entry.
	 */
	private Map<String, Point> extractPorts(VmSubmodel targetModel) throws WmiNoReadAccessException {
		Map<String, Point> portMap = new HashMap<String, Point>();
		
		VmDiagramModel diagramModel = targetModel.getDiagramCanvas();
		
		int childCount = diagramModel.getChildCount();
		for(int idx = 0; idx < childCount; idx++) {
			WmiModel child  = diagramModel.getChild(idx);
			if(child instanceof VmIconModel) {
				VmIconModel pin = (VmIconModel)child;
				if(pin.isConnector()) {
					String pinComponentName = pin.getComponentName();
					
					Rectangle2D pinBounds = pin.getBounds2D();
					int pinXPos =  (int)(pinBounds.getCenterX());
					int pinYPos =  (int)(pinBounds.getCenterY());
				
					portMap.put(pinComponentName, new Point(pinXPos, pinYPos));
				}
			}
		}
		
		return portMap;
	}
	
	/**
	 * Visits every other submodel in the document and checks each placed instance of this model,
	 * matched by model name, against the new port set. The submodel being reloaded is skipped.
	 */
	private void testConnections(VmDocumentModel modelicaDoc, VmSubmodel subModel, Map<String, Point> portMap) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		String modelName = subModel.getModelName();
		int topChildCount = modelicaDoc.getChildCount();
		for(int topIdx = 0; topIdx < topChildCount; topIdx++) {
			WmiModel topModelChild = modelicaDoc.getChild(topIdx);
			if(topModelChild instanceof VmSubmodel) {
				VmSubmodel otherSubModel = (VmSubmodel)topModelChild;
				if(otherSubModel != subModel) {
					VmDiagramModel diagram = otherSubModel.getDiagramCanvas();
					int childCount = diagram.getChildCount();
					for(int idx = 0; idx < childCount; idx++) {
						WmiModel part = diagram.getChild(idx);
						if(part instanceof VmIconModel) {
							VmIconModel customComponent = (VmIconModel)part;
							if(modelName.equals(customComponent.getModelName())) {
								testConnections(customComponent, portMap);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * @param customComponent Expected type is a custom submodel - the Modelica name is not needed since the component name should be sufficient
	 */
	private void testConnections(VmIconModel customComponent, Map<String, Point> portMap) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Checks every link in the diagram that holds the instance. A start or end pin is cleared
		// when its name is null or when it names a port of this instance that is absent from
		// portMap. Example: for instance C1, an end pin C1.a is cleared if a is not a port; C2.x
		// is kept.
		VmDiagramModel diagram = (VmDiagramModel)customComponent.getParent();
		

		String compName = customComponent.getComponentName();
		
		int count = diagram.getChildCount();
		for(int idx = 0; idx < count; idx++) {
			WmiModel part = diagram.getChild(idx);
			if(part instanceof VmConnectionModel) {
				VmConnectionModel link = (VmConnectionModel)part;
				String startPinName = link.getStartPinName();
				String endPinName = link.getEndPinName();
				
				if(startPinName == null || !testConnections(compName, startPinName, portMap)) {
					link.setStartPinName(null);				// disconnect it since the pin no longer exists in the new model
				}
				if(endPinName == null || !testConnections(compName, endPinName, portMap)) {
					link.setEndPinName(null);				// disconnect it since the pin no longer exists in the new model
				}
			}
		}
	}

	/**
	 * A pin name is split at its first dot into a component part and a port part. Only pins whose
	 * component part equals compName are checked against portMap. Names with no dot, or with a dot
	 * at index 0, count as valid.
	 */
	private boolean testConnections(String compName, String pinNameStr, Map<String, Point> portMap) {
		boolean validPin = true;
		int pinSep = pinNameStr.indexOf(".");
		if(pinSep > 0) {
			String pinComponentName = pinNameStr.substring(0, pinSep);
			String pinName = pinNameStr.substring(pinSep + 1);
			
			if(pinComponentName.equals(compName)) {
				validPin = portMap.containsKey(pinName);
			}
		}
		return validPin;
	}
	
	/**
	 * Rewrites the Dag bottom-up so that each NAME or RNAME whose scope list starts with
	 * _msim_Main loses that first part. Example: the scope list _msim_Main, sub, w becomes sub, w.
	 * All other nodes are returned as they are.
	 */
	private Dag adjustNameScoping(Dag modelicaModelDag) {
		VmDagAdjustor adjustor = new VmDagAdjustor() {
			@Override
			protected Dag postfixUpdate(Dag dag) {
				Dag resultDag = dag;
			
				if(DagUtil.isFunctionNamed(dag, "msim/NAME") || DagUtil.isFunctionNamed(dag, "msim/RNAME")) {
					Dag childDag = dag.getChild(1);
					
					int count = childDag.getLength();
					if(count > 0) {
						// if the first part of the name scope is _msim_Main just remove it
						//  because the model is not being flattened and the Main is not visible or relevant as long as it is the top level class
						Dag nameScopeDag = childDag.getChild(0);
						if(DagUtil.isNameNamed(nameScopeDag, "_msim_Main")) {
							Dag[] newScopeList = new Dag[count - 1];
							System.arraycopy(childDag.getChildrenAsArray(), 1, newScopeList, 0, count - 1);

							// The rebuilt node takes its function name from the data of child 0,
							// with msim/NAME as the fallback when that data is null.
							String modifier = dag.getChild(0).getData();
							if(modifier == null) {
								modifier = "msim/NAME";
							}
							resultDag = DagUtil.createFunctionDag(modifier, newScopeList);
						}
					}
				}
					
				return resultDag;
			}
		}; 
		
		// update walks the whole tree and calls postfixUpdate on the nodes, so nested names inside
		// expressions are also rewritten.
		return adjustor.update(modelicaModelDag);
	}

	/**
	 * Collects the engine reply for one command. All callbacks change state under this object's
	 * monitor, and evaluate waits on that same monitor. A structured result takes precedence over
	 * text; printed text becomes the result only if no structured result arrived before the
	 * evaluation ended.
	 */
	public static class ModelicaInterchangeListener extends VmKernelAdapter {
		private boolean _computationComplete = false;
		private Dag _result = null;
		private String _error = null;

		// Expecting the result to return as text some times
		private StringBuffer _sb = null;

		public ModelicaInterchangeListener() { }
		
		@Override
		public boolean processRealMath(KernelEvent e) {
			synchronized(this) {
				// The structured reply is unwrapped from its print wrapper, so callers receive the
				// data Dag itself.
				_result = e.getDag();
				if (_result != null) {
					_result = DagUtil.getSemanticDataFromPrintslash(_result);
				}
			}
			return true; // to explicitly stop processing
		}
		
		@Override
		public boolean processText(KernelEvent e) {
			synchronized(this) {
				String res = e.getText();
				// Text events are joined with newlines between them, while character events,
				// below, are appended with no separator.
				if(_sb == null) {
					_sb = new StringBuffer();
				}
				else {
					_sb.append("\n");	// every entry after the first needs to have a \n to aid in parsing
				}
				_sb.append(res);
			}
			return true;
		}

		@Override
		public boolean processChar(KernelEvent e) {
			synchronized(this) {
				String res = e.getText();
				if(_sb == null) {
					_sb = new StringBuffer();
				}
			
				_sb.append(res);
			}
			return true;
		}

		@Override
		public boolean processError(KernelEvent e) {
			synchronized (this) {
				// An error also marks the computation complete and wakes the waiter, so evaluate
				// returns, typically with a null result.
				_error = KernelErrorResult.parseErrorMessage(e).getText();
				
				WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmModelicaPropertyManager.class, _error);
				_computationComplete = true;
				this.notifyAll();
			}
			return true; // to explicitly stop processing
		}

		@Override
		public boolean processComputationStateChange(KernelEvent e) {
			boolean stopProcessing = false;
			
			if ("EVALEND".equals(e.getStreamName())) {
				synchronized(this) {
					// Accumulated text is returned as a string Dag only when no structured result
					// was received.
					if(_result == null && _sb != null) {
						_result = DagUtil.createStringDag(_sb.toString());
					}
					_computationComplete = true;
					this.notifyAll();
				}
			}
			// Returning false lets other handlers keep processing this state change.
			return stopProcessing;
		}


		public Dag getResult() {
			return _result;
		}

		public boolean isComputationComplete() {
			return _computationComplete;
		}

		public String getError() {
			return _error;
		}
		
		
	}

	/**
	 * Confirmation dialog in which the yes and no buttons are relabeled as Replace and Rename;
	 * other buttons keep their standard labels.
	 */
	private static class ReplaceDialog extends VmMessageDialog {
		private static final long serialVersionUID = -4612525704664834885L;
		
		/**
		 * loadClass compares the dialog's return value with RETURN_RENAME only; it does not read
		 * RETURN_REPLACE.
		 */
		public static int RETURN_REPLACE =  2;
		public static int RETURN_RENAME =  3;	
		
		public ReplaceDialog(String resources, JFrame parentFrame) {
			super(resources, parentFrame);
		}
		
		@Override
		protected WmiDialogButton createButton(String keyString) {
			WmiDialogButton button = null;
			if (keyString.equals("YES"))  {
				button =  super.createButton("Replace_Button_Label");
			}
			else if (keyString.equals("NO"))  {
				button =  super.createButton("Rename_Button_Label");
			}
			else {
				button =  super.createButton(keyString);
			}
			return button;
		}
	}


	/**
	 * Prompt for a new component name, with an error line above the field on repeat prompts.
	 */
	private static class RenameDialog extends VmMessageDialog {
		private static final long serialVersionUID = -3074711898764930050L;

		private String _componentName;
		private JTextField _nameField;
		private boolean _componentExists;
		private boolean _invalidName;
		
		public RenameDialog(String resources, JFrame parentFrame, String componentName, boolean componentExists, boolean invalidName) {
			super(resources, parentFrame);
			buttonHotKeys = false;
			_componentName = componentName;
			_componentExists = componentExists;
			_invalidName = invalidName;
		}

		@Override
		protected JComponent createMessage() {
			JPanel content = new JPanel();
			content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));

			// When both flags are set, only the name-clash message is shown.
			if(_componentExists || _invalidName) {
				JPanel msgPart = new JPanel(new BorderLayout());
				
				if(_componentExists) {
					msgPart.add(new JLabel(mapResourceKey("Component_Exists_Message")), BorderLayout.WEST);
				}
				else {
					msgPart.add(new JLabel(mapResourceKey("Invalid_Component_Name_Message")), BorderLayout.WEST);
				}
				content.add(msgPart);
				content.add(Box.createVerticalStrut(3));
			}
			
			JPanel msgPart = new JPanel(new BorderLayout());
			msgPart.add(new JLabel(mapResourceKey("Rename_Custom_Component_Message")), BorderLayout.WEST);
			// The field starts with the previous name fully selected, so typing replaces it.
			_nameField = new JTextField(_componentName, 30);
			_nameField.selectAll();
			msgPart.add(_nameField, BorderLayout.CENTER);
			content.add(msgPart);
			
			return content;
		}
		
		/**
		 * Valid only after the dialog has built its content, because _nameField is created in
		 * createMessage. Surrounding whitespace is removed before the name is returned.
		 */
		public String getComponentName() {
			return _nameField.getText().trim();
		}
	}
}
