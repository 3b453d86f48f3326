package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.util.VmRadixSearchTree;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * This command will extract the class extension hierarchy of the Modelica standard libary.
 */
public class VmExtractClassHierarchy extends Task{
 
	/**
	 * Put in front of a dependent's name in model_dependencies.bin when that class is partial,
	 * e.g. "*Modelica.Blocks.Interfaces.SO".
	 */
	public static final String PARTIAL_MODEL_PREFIX_MARKER = "*";
	/**
	 * Splits a replacement type from its constrainedby type in a stored value, e.g. "A.B/A.C".
	 */
	public static final String CONSTRAINED_BY_SEPERATOR = "/";
	
	
	// The name of the library to extract the class hierarchy from.
	private String _packagePrefix = "Modelica";
	
	// Specify the location to write data to.
	private String _targetDir = ".";

	// Print extra information about replaceables or dependencies that could not be completed.
	private boolean _verbose = false;
	
	// All known class names
	private Set<String> _names = new HashSet<String>();
	
	/**
	 * Classes whose replaceable or redeclare could not be resolved on the last pass; they are
	 * processed again.
	 */
	private List<String> _fails = new ArrayList<String>();
	
	// A list of names of all Modelica classes marked as "partial".
	// These classes get marked in the output.
	private Set<String> _partials = new HashSet<String>();
	
	//
	// The key is a class name that is being extended, the value is a list of names that
	// extend the key
	private Map<String, List<String>> _dependencyMap = new HashMap<String, List<String>>();
	
	
	/**
	 * This map will hold all replaceable declarations. The key is a replaceable
	 * model or interface, the value is the name that replaces it.
	 */
	private Map<String, String> _replaceableMap = new HashMap<String, String>();
	
	public void setModelicaPackage(String modelicaPackage){
		this._packagePrefix = modelicaPackage;
	}
	
	public void setTargetDir(String targetDir){
		this._targetDir = targetDir;
	}
	
	public void setVerbose(boolean verbose){
		this._verbose = verbose;
	}
	
	/**
	 * Writes model_dependencies.bin (each class mapped to a comma-joined list of all its direct
	 * and indirect extenders) and model_replacements.bin into the target directory.
	 */
	public void execute() throws BuildException{
		Iterator classNames = VmModelicaContentQuery.getContents(_packagePrefix, VmModelicaContentQuery.ExtractMode.ExtractAll);

		List<String> workingList = new ArrayList<>();
		if (classNames != null){
			while (classNames.hasNext()){
				String className = (String)classNames.next();
				// Example classes are left out of both the work list and the known names, so they
				// are never resolved as extenders or scope targets.
				if (!className.contains("Example")){
					workingList.add(className);
					_names.add(className);
				}
			}
		}
	
		VmMathEngine.VmEngineConnection engineConnection = VmMathEngine.getConnection();
		
		// Compute the extends relationships, along with any other information (again, currently replaceables and partials)
		process(engineConnection, workingList);
		engineConnection.release();
		
		// Compute all dependencies from the extends relationships and any other
		// dependency information extracted
		expandDependencies();
		
		expandReplaceables();
		
		// Starting from the full work list size, the first retry happens whenever any class
		// failed.
		int failures  = workingList.size();
		
		// Classes are retried only while each pass leaves fewer failures than the one before, so
		// the loop always stops. Each pass needs a fresh engine connection.
		while ((_fails.size() > 0) && (_fails.size() < failures)){
			failures = _fails.size();
			workingList.clear();
			workingList.addAll(_fails);
			_fails.clear();
			engineConnection = VmMathEngine.getConnection();
			this.process(engineConnection, workingList);
			engineConnection.release();
			

			// Compute any extends relationships in our newly resolve replaceables, along with any other information we need
			expandDependencies();
			
			expandReplaceables();
		}
		
		if (_fails.size() > 0 && _verbose){
			System.err.println(_fails.size() + " failures");
			System.err.println("The following classes contain redeclare or replaceable statements that failed to resolve: ");
			for (String name : _fails){
				System.err.println(name);
			}
		}
		
		Map<String, String> substitutionMap = new HashMap<String, String>();
		StringBuffer sb = new StringBuffer();
		
		// Map values are already sorted lists with no duplicates, because expandDependencies
		// builds them from a TreeSet.
		for (Map.Entry<String, List<String>> entry : _dependencyMap.entrySet()){
			for (String name : entry.getValue()){
				if (sb.length() > 0){
					sb.append(",");
				}
				if (_partials.contains(name)){
					sb.append(PARTIAL_MODEL_PREFIX_MARKER);
				}
				sb.append(name);
			}
			substitutionMap.put(entry.getKey(), sb.toString());
			sb.setLength(0);
		}
		//
		// Save the relationships to a binary radix search tree
		VmRadixSearchTree subClasses = new VmRadixSearchTree(substitutionMap);
		subClasses.save(_targetDir + "/model_dependencies.bin");
		new VmRadixSearchTree(_replaceableMap).save(_targetDir + "/model_replacements.bin");
	}
	
	
	
	protected void process(VmMathEngine.VmEngineConnection engineConnection, List<String> toExtract){
		for (String candidate : toExtract){
			new ExtractExtendsCallback(engineConnection, candidate).process();
		}
	}
	
	
	
	/**
	 * This method should be called after all callbacks to the Maple library have been done.
	 */
	protected void expandDependencies(){
		//
		// Each resolved replaceable is recorded as an extender of its replacement type.
		for (Map.Entry<String, String> entry : _replaceableMap.entrySet()){
			String className = entry.getKey();
			String replacementType = entry.getValue();
			
			// An empty replacement type marks an unresolved replaceable; it is skipped so that no
			// dependency is made on "".
			if (replacementType.length() > 0){
				//
				// Any constrainedby information follows a slash, so we strip it off here.
				int constraintPos = replacementType.indexOf(CONSTRAINED_BY_SEPERATOR);
				// The test is > 0 rather than >= 0 because a separator at index 0 would leave an
				// empty type name.
				if (constraintPos > 0){
					replacementType = replacementType.substring(0, constraintPos);
				}
				List<String> extenders = _dependencyMap.get(replacementType);
				if (extenders == null){
					extenders = new ArrayList<String>();
					_dependencyMap.put(replacementType, extenders);
				}
				extenders.add(className);
				// A replaceable is stored as partial, so it is written with the "*" marker.
				_partials.add(className);
			}
		}
		
		// Each put replaces the value of an existing key, so the map's structure does not change
		// while the key set is iterated.
		for (String typeName : _dependencyMap.keySet()){
			Set<String> remainingDependencies = new TreeSet<String>();
			expandDependencies(remainingDependencies, typeName);
			List<String> dependencyList = new ArrayList<String>();
			dependencyList.addAll(remainingDependencies);
			_dependencyMap.put(typeName, dependencyList);
		}
	}
	
	
	
	/**
	 * Collect all direct and indirect dependents of a Modelica class into
	 * <code>remainingDependencies</code>.
	 * 
	 * @param remainingDependencies The set that collects the dependents found so far. This set
	 * will be modified by this method, once the method has returned, it will contain
	 * all dependents.
	 * @param baseName
	 */
	protected void expandDependencies(Set<String> remainingDependencies, String baseName){
		List<String> dependents = _dependencyMap.get(baseName);
		if (dependents != null){
			
			for (String currentName : dependents){
				if (!remainingDependencies.contains(currentName)){
					remainingDependencies.add(currentName);
					expandDependencies(remainingDependencies, currentName);
				}
			}
		}
	}
	
	
	
	/**
	 * Copies each replaceable onto every class that extends one of its enclosing scopes. For
	 * example, if A.B.r maps to T and C extends A.B, then C.r maps to T. Entries that already hold
	 * a resolved value are never overwritten.
	 */
	protected void expandReplaceables(){
		// New entries go into a separate map, so _replaceableMap is not modified while it is being
		// iterated.
		Map<String, String> additionalReplaceables = new HashMap<String, String>();
		
		for (Map.Entry<String, String> entry : _replaceableMap.entrySet()){
			String name = entry.getKey();
			
			//
			// Peel off the last suffix, and start expanding
			// at the last scoping bound. This is essentially the most immediate container name.
			int scopingPos = name.lastIndexOf(".");
			while (scopingPos > 0){
				String prefix = name.substring(0, scopingPos);
				String suffix = name.substring(scopingPos);
				
				List<String> otherExtends = _dependencyMap.get(prefix);
				if (otherExtends != null){
					for (String substitution : otherExtends){
						additionalReplaceables.put(substitution + suffix, entry.getValue());
					}
				}
				
				//
				// Get the next most immediate container
				scopingPos = name.lastIndexOf(".", scopingPos - 1);
			}
		}
		
		for (Map.Entry<String, String> entry : additionalReplaceables.entrySet()){
			String name = entry.getKey();
			String replaceable = _replaceableMap.get(name);
			if ((replaceable == null) || (replaceable.length() == 0)){
				_replaceableMap.put(name, entry.getValue());
				if (!_names.contains(name)){
					_names.add(name);
				}
			}
		}
	}
	
	public static void main(String args[]){
	
		VmExtractClassHierarchy utility = new VmExtractClassHierarchy();
		utility.setVerbose(true);
		utility.execute();
	}
	
	
	
	/**
	 * Runs ExtractClass for one class in the Maple engine and, in update(), records its partial
	 * flag, its extends relations and its replaceables in the enclosing maps.
	 */
	protected class ExtractExtendsCallback extends BlockingEvaluation{
	
		private String _modelicaPath;
		private String _modelicaVersion;
		private String _className;
		
		/**
		 * A mapping from imported symbols to fully qualified model names.
		 */
		private Map<String, String> _importMapping = null;
		
		/**
		 * A list of fully qualified scoping prefixes.
		 *  
		 * Consider the following:
		 *  import Modelica.Mechanics.Rotational.Components.*;
		 *  
		 */
		private List<String> _importPrefixes = null;		
		
		protected ExtractExtendsCallback(VmMathEngine.VmEngineConnection engineConnection, String className){
			super(engineConnection.getKernelID(), engineConnection.getStatusListener());
			this._className = className;
			this._modelicaPath = new File(VmModelicaLibrary.MODELICA_ROOT_DIR).getAbsolutePath();
			this._modelicaVersion = VmModelicaLibrary.CURRENT_MODELICA_VERSION;
			// Strips a leading "Modelica" so that, for example, "Modelica 3.1" is passed on as
			// "3.1".
			if (_modelicaVersion.startsWith("Modelica")){
				_modelicaVersion = _modelicaVersion.substring(8);
			}
			_modelicaVersion = _modelicaVersion.trim();
		
			//
			// Use forward slashes in the path passed to Maple
			if (RuntimePlatform.isWindows()){
				while (true){
					int pos = _modelicaPath.indexOf("\\");
					if (pos < 0){
						break;
					}
					_modelicaPath = _modelicaPath.substring(0, pos) + "/" + _modelicaPath.substring(pos + 1);
				}
			}
		}
		
		protected String getCommand(){
			// process_extends=false asks for the class's own elements only, so each extends clause
			// arrives as an EXTENDS element and is recorded here.
			return new StringBuilder().append("interface(rtablesize=infinity): interface(max_record_depth=1000): ")
			.append("MapleSim:-Modelica:-SetModelicaRoot(\"").append(_modelicaPath).append("\"):")
			.append("MapleSim:-Modelica:-SetModelicaVersion(\"").append(_modelicaVersion).append("\"):")
			.append("MapleSim:-Modelica:-ExtractClass(\"").append(_className).append("\", evaluate=false, ")
			.append("process_extends = false );")
			.toString();
		}
		
		protected void update(){
		
			//
			// Get the result from the Maple Engine as a DAG
			Object result = getPendingResult();
			Dag classDag = null;
			if (result instanceof Dag){
				classDag = (Dag)result;
			}
			if (classDag == null){
				return;
			}
			
			//
			// Navigate to the modelica class data structure
			//
			classDag = DagUtil.getSemanticDataFromPrintslash(classDag);
			
			//
			// If the model is partial, add it to the list of partial models, which will
			// later potentially serve as dependents of sub-types.
			Dag partialNode = VmModelicaDagReader.getEntry(classDag, "partial");
			if (partialNode != null && DagUtil.isNameNamed(partialNode, Boolean.toString(true))){
				_partials.add(this._className);
			}
			
			//
			// Process any imports to see if any local symbols can be resolved
			//
			Dag importNodes = VmModelicaDagReader.getEntry(classDag, "import");
			// Type 30 is the DAG type also checked for the element lists below; any other type is
			// skipped.
			if ((importNodes != null) && (importNodes.getType() == 30) && (importNodes.getLength() > 0)){
				this.processImports(importNodes);
			}
			
			//
			// Pull off the elements and extract all of the declarations and extends relationships.
			//
			Dag elements = VmModelicaDagReader.getEntry(classDag, "elements");
			if ((elements != null) && (elements.getType() == 30)){
				//
				// extract the declarations, and extends relationships
				String currentPrefix = _className + ".";
				for (int elementNo = 0, count = elements.getLength(); elementNo < count; elementNo++){
					Dag element = elements.getChild(elementNo);
					if (DagUtil.isFunctionNamed(element, "msim/EXTENDS")){
						processExtends(element, currentPrefix);
					}else{
						this.findReplaceables(element, currentPrefix);
					}
				}
			}
		}
		
		/**
		 * Process the list of imports to build up the list of symbols to resolve
		 */
		protected void processImports(Dag importsDag){
			for (int childNo = 0, count = importsDag.getLength(); childNo < count; childNo++){
				Dag importChild = importsDag.getChild(childNo);
				// A NAME child holds a qualified or wildcard import prefix. A type-20 child holds
				// a local name and the full name it aliases.
				if (DagUtil.isFunctionNamed(importChild, "msim/NAME")){
					// qualifierExpr := <name> '.' ...
					// Pull the full name and store it
					String qualifier = VmExtractModelicaClass.extractName(importChild);
					if (_importPrefixes == null){
						_importPrefixes = new ArrayList<String>();
					}
					_importPrefixes.add(qualifier);
				}
				else if (importChild.getType() == 20){
					String localName = VmExtractModelicaClass.extractName(importChild.getChild(0));
					String fullName = VmExtractModelicaClass.extractName(importChild.getChild(1));
					if ((localName != null) && (fullName != null)){
						if (_importMapping == null){
							_importMapping = new HashMap<String, String>();
						}
						_importMapping.put(localName, fullName);
					}
				}
			}
		}
		
		protected void processExtends(Dag extendDag, String baseName){
			
			
			// general form:
			// EXTENDS( name, modification )
			Dag modification = extendDag.getChild(1);
			// The extended name is the first entry of child 1; an empty modification means there
			// is nothing to record.
			if (modification.getLength() > 0){
				String extendName = VmExtractModelicaClass.extractName(modification.getChild(0));
				if (extendName != null){
					extendName = resolveScoping(extendName, baseName);
				}
				
				//
				// If we didn't manage to resolve the name, our validation has failed
				if (extendName != null){
					if (_verbose){
						System.out.println(_className + " extends " + extendName);
					}
					
					// Update the dependency map
					List<String> dependents = _dependencyMap.get(extendName);
					if (dependents == null){
						dependents = new ArrayList<String>();
						_dependencyMap.put(extendName, dependents);
					}
					dependents.add(_className);
				}
			}
		}
	

		/**
		 * This method will do a quick lookup of all local declarations that are either
		 * <code>redeclare</code> or <code>replaceable</code>, and then construct a mapping
		 * from the name of the symbol to the symbol that implements the replaceable component.
		 * 
		 * This method will do a depth first analysis of the <code>declarationNode</code>.
		 * 
		 * @param declarationNode The root node to extract replaceable declarations from.
		 * @param baseName The base name of current scope.
		 */
		protected void findReplaceables(Dag declarationNode, String baseName){
			if (declarationNode.getType() == 61){
				Dag replaceableEntry = VmModelicaDagReader.getEntry(declarationNode, "replaceable");
				Dag redeclareEntry = VmModelicaDagReader.getEntry(declarationNode, "redeclare");
				
				if ((DagUtil.isNameNamed(replaceableEntry, Boolean.toString(true)))
					|| (DagUtil.isNameNamed(redeclareEntry, Boolean.toString(true)))){
					
					// The declaration is either marked as "redeclare" or "replaceable"
					// so extract the relationship name
					
					// The key name for this relationship
					String declarationName = VmExtractModelicaClass.extractName(VmModelicaDagReader.getEntry(declarationNode, "name"));
					declarationName = baseName + declarationName;
					
					// extract the replacement value
					String replacementName = _replaceableMap.get(declarationName);
					// A non-empty entry found earlier is kept. An empty one ("" marks an earlier
					// failure) is tried again.
					if (replacementName == null || replacementName.length() == 0){
						String constraint = null;
						
						// Pull up the information about any constrainedby information
						// we have associated with the above replaceable or redeclare
						Dag constrainedByEntry = VmModelicaDagReader.getEntry(declarationNode, "constrainedby");
						if ((constrainedByEntry != null) && DagUtil.isFunctionNamed(constrainedByEntry, "msim/EXTENDS")){
							Dag modification = constrainedByEntry.getChild(1);
							if (modification.getLength() > 0){
								constrainedByEntry = modification.getChild(0);
								constraint = VmExtractModelicaClass.extractName(constrainedByEntry);
							}
						}
						
						// If this node contains a symbol, we are interested in, grab it now
						Dag declaration = VmModelicaDagReader.getEntry(declarationNode, "elements");
						if (declaration != null && (declaration.getType() == 30)){
							for (int elementNo=0, count = declaration.getLength(); elementNo < count; elementNo++){
								Dag element = declaration.getChild(elementNo);
								if (DagUtil.isFunctionNamed(element, "msim/SHORT")){
									Dag modification = element.getChild(1);
									if (modification.getLength() == 1){
										Dag node = modification.getChild(0);
										String replacementType = VmExtractModelicaClass.extractName(node);
										if (replacementType != null){
											replacementType = resolveScoping(replacementType, baseName);
											
											if (replacementType != null){
												if (constraint != null){
													// Append the constrained by information onto the replacement type.
													replacementType += CONSTRAINED_BY_SEPERATOR + constraint;
												}
												_replaceableMap.put(declarationName, replacementType);
											}else{
												if (_verbose){
													System.err.println("Unable to resolve " + declarationName + " = " + VmExtractModelicaClass.extractName(node));
												}
												
												//
												// Unable to determine replacement type, so flag this replacement definition
												// as 'incorrect' so we can resolve it later (typically if it is a symbol defined
												// in this class).
												_replaceableMap.put(declarationName, "");
												
												if (!_fails.contains(_className)){
													_fails.add(_className);
												}
											}
											
											if (!_names.contains(declarationName)){
												_names.add(declarationName);
											}

										}
									}
								}
							}
						}
					}
				}
				
				// Extract any potential replaceables from a local declaration (in other words replaceable declaration in a replaceable declaration)
				Dag modification = VmModelicaDagReader.getEntry(declarationNode, "modification");
				if ((modification != null) && (modification.getType() == 61)){
					Dag elements = VmModelicaDagReader.getEntry(modification, "elements");
					if ((elements != null) && (elements.getType() == 30) && (elements.getLength() > 0)){
						
						// There could be nested redeclare or replaceable statements, so we will call
						// this method recursively.
						String subScope = VmExtractModelicaClass.extractName(VmModelicaDagReader.getEntry(declarationNode, "name"));
						// Nested declarations are keyed under this declaration's name, e.g.
						// "P.comp." + inner name.
						subScope = baseName + subScope + ".";
						for (int elementNo = 0, count = elements.getLength(); elementNo < count; elementNo++){
							Dag subElement = elements.getChild(elementNo);
							findReplaceables(subElement, subScope);
						}
					}
				}
			}
		}
		
		/**
		 * Attempt to resolve the symbol named by <code>name</code> by using the information about this
		 * class about the previously known import context, namely the fact that we may have partial
		 * scoping available to us from a wildcard import, or scoping symbol to tie in from a simple import. 
		 * @param name The symbolic name for which to resolve the scoping.
		 * @return The full name of the symbol, or <code>null</code> if unable to fully expand <code>name</code>
		 */
		protected String resolveScoping(String name, String currentName){
			// built-in types are never resolved
			if (name.equals("Real") || name.equals("Integer") || name.equals("Boolean") || name.equals("String")){
				return null;
			}
			
			String returnValue = null;
			
			// Names starting with "Modelica." are accepted even when not in _names, so they can
			// resolve to classes that were excluded, such as examples.
			if (_names.contains(name) || name.startsWith("Modelica.")){
				//
				// The symbol was fully qualified, so use it "as is"
				returnValue = name;
			}else{
				if (_importMapping != null && name.contains(".")){
					int pos = name.indexOf(".");
					String symbol = name.substring(0, pos);
					String fullQualifier = _importMapping.get(symbol);
					if (fullQualifier != null){
						// Partial match, try to resolve
						String candidateName = fullQualifier + '.' + name.substring(pos + 1);
						if (_names.contains(candidateName)){
							returnValue = candidateName;
						}
					}
				}
				
				if ((_importPrefixes != null) && (returnValue == null)){
					int pos = name.indexOf(".");
					// Matches the first segment against the last segment of a non-wildcard import.
					// For example, "Rotational.Inertia" with the import
					// "Modelica.Mechanics.Rotational" gives
					// "Modelica.Mechanics.Rotational.Inertia".
					String key = pos > 0 ? ("." + name.substring(0, pos)) : ("." + name);
					String suffix = (pos > 0) ? name.substring(pos) : "";
					for (String importPrefix : _importPrefixes){
					
						if (importPrefix.endsWith("*")){
							String candidateName = importPrefix.substring(0, importPrefix.length() - 1) + name;
							if (_names.contains(candidateName)){
								returnValue = candidateName;
								break;
							}
						}else if (importPrefix.endsWith(key)){
							String candidateName = importPrefix + suffix;
							if (_names.contains(candidateName)){
								returnValue = candidateName;
								break;
							}
						}
					}
				}
				
				if (returnValue == null){
					// Try to resolve the symbol in the immediate scope.
					
					String scopingPrefix = currentName;
					int breakPos = scopingPrefix.lastIndexOf(".");
					// The scope is the class name plus "." (e.g. "A.B.C."), so cutting at its
					// final dot gives the class itself, whose local classes are searched first.
					// A nested scope (e.g. "A.B.C.comp.") starts one level further out, at the
					// class holding the modification.
					if ((breakPos > 0) && !name.contains(".") && !scopingPrefix.equals(_className + ".")){
						breakPos = scopingPrefix.lastIndexOf(".", breakPos - 1);
					}
					
					while (breakPos > 0){
						scopingPrefix = scopingPrefix.substring(0, breakPos);
						
						String candidateName = scopingPrefix + "." + name;
						if (_names.contains(candidateName)){
							returnValue = candidateName;
							break;
						}
						breakPos = scopingPrefix.lastIndexOf(".");
					}
				}
			}
			return returnValue;
		}
	}
}
