package com.tallezo.visualmodeling.io.simulink;

import static com.tallezo.visualmodeling.io.simulink.VmSimulinkHandler.NEWLINE;
import static com.tallezo.visualmodeling.io.simulink.VmSimulinkHandler.PRINT_OPTIONS;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.visualmodeling.connection.VmParameterParse;
import com.tallezo.visualmodeling.controller.edit.VmCreateSubmodelForSimulinkImport;
import com.tallezo.visualmodeling.controller.edit.VmCreateSubmodelForSimulinkImport.SimulinkConnectionContext;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.reader.VmSimulinkModelReader;
import com.tallezo.visualmodeling.io.simulink.VmSimulinkHandler.VmSimulinkContext;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmProbeModel.ProbeAttributeSet;
import com.tallezo.visualmodeling.model.VmProbeModel.ProbeType;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride.InitialConditionType;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class represents an individual rule from a mapping for converting a
 * Simulink model into a Modelica model.
 */
public abstract class VmSimulinkRule {
	private static List<WmiModel> _modelsToRemove = new ArrayList<WmiModel>();
	public static HashMap<VmSubmodel, HashMap<String, String>> _inports = new HashMap<VmSubmodel, HashMap<String, String>>();
	public static HashMap<VmSubmodel, HashMap<String, String>> _outports = new HashMap<VmSubmodel, HashMap<String, String>>();
	protected static HashMap<String, HashMap<String, String>> _portMap = new HashMap<String, HashMap<String, String>>();
	private static int _addInputCounter = 1;
	private static List<VmProbeModel> _probes = new ArrayList<VmProbeModel>();
	
    protected List<VmSimulinkRule> _updates = new ArrayList<VmSimulinkRule>();

    public static void initialize() {
		_modelsToRemove.clear();
		_inports.clear();
		_outports.clear();
		_probes.clear();
		_addInputCounter = 1;
	}
    
    /**
     * Apply this simulink rule to the mapleSim model.
     * 
     * @param target - the target model to be updated.
     * @param buffer - a description of the change implemented by this rule.
     * @param context - the set of values to use during processing of this rule.
     *  
     * @return <code>true</code> if the rule was applied.
     * @throws WmiNoWriteAccessException 
     * @throws WmiNoReadAccessException 
     */
    public abstract boolean apply(WmiModel target, StringBuffer buffer, VmSimulinkContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException;
    
    protected VmModelParameter find(String name, List<VmModelParameter> parameters) {
    	VmModelParameter result = null;
    	if (parameters != null) {
    		for (VmModelParameter parameter : parameters) {
    			if (name.equals(parameter.getName())) {
    				result = parameter;
    				break;
    			}
    		}
    	}
    	return result;
    }
    
    void append(VmSimulinkRule next) {
    	_updates.add(next);
    }
    

    /**
     * Rule implementation for representing set of updates to be executed.
     * 
     *
     */
    public static class VmSetUpdateRule extends VmSimulinkRule {
    	private String _name;
    	private String _value;
    	
    	public VmSetUpdateRule(String name, String value) {
    		_name = name;
    		_value = value;
    	}
    	
		public boolean apply(WmiModel target, StringBuffer buffer, VmSimulinkContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			boolean res = false;
			// A null value marks a group rule: the nested rules run against a copy of the context
			// with the parameter name set, so the caller's context is left unchanged. The result
			// is true if any nested rule applied.
			if (_value == null) {
				VmSimulinkContext copy = context.createCopy();
				copy._parameterName = _name;
				for (VmSimulinkRule rule : _updates) {
					res |= rule.apply(target, buffer, copy);
				}
			} else {
				res = applyUpdate(target, _name, _value, buffer);
			}
			return res;
		}
		
		private static boolean applyUpdate(WmiModel target, String parameterName, String parameterValue, StringBuffer buffer) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			boolean res = false;
			if (target instanceof VmIconModel) {
	    		VmIconModel icon = (VmIconModel)target;
	    		String value = performMacroReplacement(parameterValue, icon);
	    		// A value of "()" or "'()'", which is also what an unset macro expands to, maps to
	    		// the empty DAG instead of being parsed.
	    		Dag dag = value.equals("()") ||  value.equals("'()'") ? DagConstants.EMPTY : VmParameterParse.parseText(value); 
	    		String msg = DagBuilder.lPrint(dag, PRINT_OPTIONS);

	    		// A dotted name addresses a sub-component, so it is stored as an override; a plain
	    		// name updates or adds a top-level parameter.
	    		if (parameterName.indexOf(".") >= 0) {
	    			// if this attribute is one or more sub-levels deep
	    			// then we need to apply an override over the given
	    			// sub-component.
	        		VmIconAttributeSet attributes = (VmIconAttributeSet) icon.getAttributes();
	    			List<VmModelOverride> overrides = attributes.getOverrides();
	    			if (overrides == null) {
	    				overrides = new ArrayList<VmModelOverride>();
	    				attributes.setOverrides(overrides);
	    			}
	    			
	    			// A ".fixed" setting creates no override of its own. It only switches an
	    			// existing ".start" override of the same prefix to Enforce when the value is
	    			// the name true, or to Guess otherwise. It therefore has an effect only if the
	    			// ".start" rule ran before it.
	    			if (parameterName.endsWith(".fixed")) {
	    				// This is always true at this point, because a null list was replaced just
	    				// above.
	    				if (overrides != null) {
	    					int i = parameterName.lastIndexOf(".");
	    					String tmpName = parameterName.substring(0, i) + ".start";
		        			for (VmModelOverride ovrd : overrides) {
		        				if (tmpName.equals(ovrd.getKey())) {
		        					InitialConditionType type = DagUtil.isNameNamed(dag, "true") ? InitialConditionType.Enforce : InitialConditionType.Guess;
		        					ovrd.setInitialConditionType(type);
		        				}
		        			}
	    				}
	    				
	    			} else {
		    			// A new override is appended even when one with the same key already
		    			// exists, so repeated rules leave duplicate keys.
		    			VmModelOverride ovrd = new VmModelOverride(parameterName, dag);
		    			overrides.add(ovrd);
		    			// Start values default to Guess until a later ".fixed" rule changes them.
		    			if (parameterName.endsWith(".start")) {
		    				ovrd.setInitialConditionType(InitialConditionType.Guess);
		    			}
	    			}

	    			icon.setAttributes(attributes);
	    			
	    		} else {
    				// handle as a parameter override
	            	VmIconAttributeSet attributes = (VmIconAttributeSet) icon.getAttributes();
	    			List<VmModelParameter> parameters = attributes.getParameters();
		    		if (parameters == null) {
		    			parameters = new ArrayList<VmModelParameter>();
		    			attributes.setParameters(parameters);
		    		}
		    		boolean found = false;
		    		// Every parameter with a matching name is updated, not only the first one.
		    		for (VmModelParameter param : parameters) {
		    			if (parameterName.equals(param.getName())) {
		    				// then updated the param
		    				found = true;
		    				param.setValue(dag);
		    			}
		    		}
		    		
		    		if (!found) {
		    			VmModelParameter param = new VmModelParameter(parameterName, null, dag, "");
		    			parameters.add(param);
		    		}
					icon.setAttributes(attributes);	    			
	    		}

	    		buffer.append("    ");
	    		buffer.append("set ");
	    		buffer.append(parameterName);
	    		buffer.append(" = ");
	    		buffer.append(msg);
	    		buffer.append(NEWLINE);
	    		res = true;
			}
			return res;
		}

		/**
		 * Given the parameter value, we perform macro replacement
		 * to fully instantiate the final expression.
		 * 
		 * @param parameterValue
		 * @param icon
		 * @return
		 * @throws WmiNoReadAccessException 
		 */
		private static String performMacroReplacement(String parameterValue, VmIconModel icon) throws WmiNoReadAccessException {
			String value = parameterValue;
			// Replaces each %name% macro with the icon's value of that parameter, wrapped in
			// parentheses; a missing parameter becomes "()". For example "2*'%K%'" with K = 3
			// gives "2*(3)", since quotes or backquotes directly around the macro are removed
			// along with it.
			int start = value != null ? value.indexOf("%") : -1; 
			while (start >= 0) {
				int end = value.indexOf("%", start+1);
				// An unmatched '%' ends the scan and the rest of the string is left as it is.
				if (end > 0) {
					String name = value.substring(start+1, end);
					String parameterValueFromIcon = icon.getParameterValue(name);
					String replacement = parameterValueFromIcon != null ? parameterValueFromIcon : "";
					replacement = "(" + replacement + ")";
					// Quote characters directly before the macro are dropped, so a quoted macro
					// yields a bare parenthesised expression rather than a quoted name.
					while (start > 0 && (value.charAt(start-1) == '\'' || value.charAt(start-1) == '`')) {
						// then strip one quote from before the start of the macro
						start--;
					}
					while (end < value.length()-1 && (value.charAt(end+1) == '\'' || value.charAt(end+1) == '`')) {
						// then strip one quote from after the end of the macro
						end++;
					}
					// The search restarts from the beginning of the string, so a replacement value
					// that itself contains a '%' is scanned again for further macros.
					value = value.substring(0, start) + replacement + value.substring(end+1);
				} else {
					break;
				}
				start = value.indexOf("%");
			}
			
			return value;
		}
    }
    
    
    /**
     * Rule implementation for representing a model update
     * 
     *
     */
    public static class VmModelUpdateRule extends VmSimulinkRule {
    	private String _model;
    	
    	public VmModelUpdateRule(String model) {
    		_model = model;
    	}
    	
    	public String getModel() { return _model; }
    	
		public boolean apply(WmiModel target, StringBuffer buffer,
				VmSimulinkContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			boolean res = false;
			String model = _model;
			String parent = null;
			// For an icon, the log shows the component name and the model name of the submodel two
			// levels up (the icon sits in a diagram inside a submodel) in place of the configured
			// model name.
			if (target instanceof VmIconModel) {
				model = ((VmIconModel)target).getComponentName();
				WmiModel parentModel = target.getParent();
				if (parentModel != null) parentModel = parentModel.getParent();
				if (parentModel instanceof VmSubmodel) {
					parent = ((VmSubmodel)parentModel).getModelName();
				}
			}
			
    		buffer.append("updated ");
    		buffer.append(model);
    		if (parent != null) {
    			buffer.append(" in ");
    			buffer.append(parent);
    		}
    		buffer.append(NEWLINE);
			
			// Every nested rule runs even after one succeeds, since the results are OR-ed together
			// without stopping early.
			for (VmSimulinkRule rule : _updates) {
				res |= rule.apply(target, buffer, context);
			}
			return res;
		}
    }
    
    /**
     * Rule implementation for updating a model name
     * 
     *
     */
    public static class VmUpdateModelNameRule extends VmSimulinkRule {
    	private String _simulinkName;
    	private String _mapleSimName;
    	
    	public VmUpdateModelNameRule(String simulinkName, String mapleSimName) {
    		_simulinkName = simulinkName;
    		// The MapleSim name is always stored with the "Modelica." prefix, so mapping files
    		// give it without that prefix.
    		_mapleSimName = "Modelica." + mapleSimName;
    	}
    	
		public boolean apply(final WmiModel target, StringBuffer buffer,	VmSimulinkContext context) {
			boolean res = false;
			if (target instanceof VmIconModel) {
				VmIconModel original = (VmIconModel)target;
	    		WmiModelLock.writeLock(target, true);
	        	try {
	        		VmSubmodel model = original.getSubmodel();
	        		// The icon is retargeted only if a library provides the type. Its old submodel
	        		// is then queued for removal after processing. The log line is written and
	        		// true is returned even when no library was found.
	        		if (VmModelicaLibrary.findLibrary(_mapleSimName) != null) {
	        			_modelsToRemove.add(model);
	        			((VmIconModel)target).setModelName(_mapleSimName);
	        		}
	        		buffer.append("    ");
	        		buffer.append("set type = ");
	        		buffer.append(_mapleSimName);
	        		buffer.append(NEWLINE);
	        		return true;
	        	} catch (WmiNoReadAccessException ex) {
	        		WmiErrorLog.log(ex);
	        	} catch (WmiNoWriteAccessException ex) {
	        		WmiErrorLog.log(ex);
	        	} finally {
	                WmiModelLock.writeUnlock(target);
	        	}
			}
			// Reached only for non-icon targets or after an access exception, and then it is
			// false.
			return res;
		}
		
		public String getSimulinkName() {
			return _simulinkName;
		}
		
		public String getMapleSimName() {
			return _mapleSimName;
		}
    }
    
    
    /**
     * Rule to rename a parameter to some other name
     * 
     *
     */
    public static class VmParameterRenameRule extends VmSimulinkRule {
    	private String _simulinkName;
    	private String _maplesimName;
    	
    	public VmParameterRenameRule(String simulinkName, String maplesimName) {
    		_simulinkName = simulinkName;
    		_maplesimName = maplesimName;
    	}
    	
    	public boolean apply(WmiModel target, StringBuffer buffer,
    			VmSimulinkContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    		// Assumes the target is an icon; any other model fails the cast.
    		VmIconModel icon = (VmIconModel)target;
    		
    		VmIconAttributeSet attributes = (VmIconAttributeSet) icon.getAttributes();
    		List<VmModelParameter> parameters = attributes.getParameters();
    		// Every parameter with the old name is renamed. The method reports success even if
    		// none matched.
    		if (parameters != null) {
    			for (VmModelParameter parameter : parameters) {
    				if (parameter.getName().equals(_simulinkName)) {
    					parameter.setName(_maplesimName);
    				}
    			}
    		}
    		
    		icon.addAttributes(attributes);
    		
    		buffer.append("    ");
    		buffer.append("renamed ");
    		buffer.append(_simulinkName);
    		buffer.append(NEWLINE);
    		return true;
    	}
    }
    
    
    /**
     * Rule to perform some 'misc' update
     * 
     *
     */
    public static class VmPortMappingRule extends VmSimulinkRule {
    	
    	/**
    	 * The same port map is registered under both the component name and the constant name, so
    	 * later rules for either key add to one shared map.
    	 */
    	public VmPortMappingRule(String componentName, String constantName, String port, String replacement) {
    		HashMap<String, String> map = _portMap.get(componentName);
    		if (map == null) {
    			map = new HashMap<String, String>();
    		}
    		map.put(port, replacement);
    		_portMap.put(componentName, map);
    		_portMap.put(constantName, map);
    	}
    	
    	public static HashMap<String, String> getPortMapping(String component) {
    		return _portMap.get(component);
    	}
    	
		public boolean apply(WmiModel target, StringBuffer buffer, VmSimulinkContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			
			return true;
		}
    }

    
    /**
     * Rule to perform some 'misc' update
     * 
     *
     */
    public static class VmAddRule extends VmSimulinkRule {
    	/**
    	 * The static block registers the Add block's port names, so findIconName can resolve ports
    	 * of generated Add icons without any mapping rule.
    	 */
    	private static final String ADD_COMPONENT_NAME = "Modelica.Blocks.Math.Add";
    	static {
    		HashMap<String, String> portMapping = new HashMap<String, String>();
    		portMapping.put("%input1%", "u1");
    		portMapping.put("%input2%", "u2");
    		portMapping.put("%output%", "y");
    		_portMap.put(ADD_COMPONENT_NAME, portMapping);
    	}
    	
		public boolean apply(WmiModel target, StringBuffer buffer, VmSimulinkContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			// The input counter restarts for every Add, so input names are numbered from 1 within
			// each generated submodel.
			_addInputCounter = 1;
			
			VmIconModel icon = (VmIconModel) target;
			_modelsToRemove.add(icon);
			VmDocumentModel document = (VmDocumentModel) icon.getDocument();
			VmDiagramModel parentModel = (VmDiagramModel) icon.getParent();
			VmSubmodel simulinkModel = (VmSubmodel) parentModel.getParent();
			// Inputs holds the sign string, such as "+-+". One surrounding quote pair is removed.
			// The code assumes the parameter is present, since a null here would fail.
			String inputs = icon.getParameterValue("Inputs");
			
			if (inputs.startsWith("\"")) {
				inputs = inputs.substring(1, inputs.length()-1);
			}
			
			List<VmConnectionModel> inputConnections = parentModel.findInputConnections(icon.getSubmodel().getDiagramCanvas(), icon.getComponentName());
			List<VmConnectionModel> outputConnections = parentModel.findOutputConnections(icon.getSubmodel().getDiagramCanvas(), icon.getComponentName());
			
			
			// first process the connections connected to this add icon. (as they need temporary component names assigned
			// to each of the non-add components so that they can be labelled/addressed later as part of the range involved.)
			for (VmConnectionModel connection : inputConnections) {
				// Neighbouring connections and icons are converted before this block is rewired,
				// so that their pin names and component names are final when they are redirected
				// below.
				VmSimulinkHandler.applyRules(connection, buffer);
			}
			for (VmConnectionModel connection : outputConnections) {
				VmSimulinkHandler.applyRules(connection, buffer);
			}
			
			// now process the inputs that are connected to this Add. Once again, we need to ensure they get a temporary component name if they
			// are part of 'range'
			List<VmIconModel> inputs2 = parentModel.findInputs(icon.getComponentName());
			List<VmIconModel> outputs = parentModel.findOutputs(icon.getComponentName());
			
			for (VmIconModel tmpIcon : inputs2) {
				VmSimulinkHandler.applyRules(tmpIcon, buffer);
			}
			
			for (VmIconModel tmpIcon : outputs) {
				VmSimulinkHandler.applyRules(tmpIcon, buffer);
			}
			
			// The mismatch is only reported; processing continues and createList reads signs by
			// position.
			if (inputs.length() != inputs2.size()) {
				System.err.println("Sum: number of Inputs != number of connections");
			}
			
			/* Now, we need to create a Modelica.Blocks.Math.Add component, add it to the 
			 * 
			 * model, and join up the ranges to the appropriate /inputs of the new addition
			 * 
			 * component.
			 * 
			 * To do this, we create a submodel where the range exists, create a new Add icon
			 * 
			 * and connect the new addition components accordingly. We then put an 
			 * 
			 * icon for this new component in the old submodel, with the appropriate
			 * 
			 * connections, and delete the old component and all of its connections. Also,
			 * 
			 * we've already dealt with the input components.
			 */
			VmSubmodel subModel = new VmSubmodel(document);
			// The new submodel takes a unique name derived from the old component's name, and its
			// new icon uses that same name as both model name and component name.
			String subModelName = document.createComponentName(icon.getComponentName());
			subModel.setModelName(subModelName);
			document.appendChild(subModel);
			VmCanvasModel canvas = subModel.getIconCanvas();
			
			VmIconModel newModelIcon = new VmIconModel(document, canvas);
			newModelIcon.setComponentName(subModelName);
			newModelIcon.setModelName(subModelName);
			newModelIcon.setBounds2D(icon.getBounds2D());
			// now we setup the canvas for this new icon
			VmCreateSubmodelForSimulinkImport creator = new VmCreateSubmodelForSimulinkImport();
			creator.createIcon(null, subModel);
			// now we have the Icon for our 'Submodel', thus we can add it to the parentModel
						
			simulinkModel.getDiagramCanvas().appendChild(newModelIcon);
			
			// now we have to handle references to things that used to be connected to the Add icon we're dealing with.
			
			// we'll connect each np icon up to each of the inputToAdd icons previously connected to the Add Icon
			
			HashMap<String, String> inports = new HashMap<String, String>();
			HashMap<String, String> portMapping = new HashMap<String, String>();
			int i = 1;
			// External connections that ended on the old block are redirected to the new submodel,
			// keeping any pin suffix after the first dot. Inports are numbered from 1 in
			// connection order, and that number is used as the port key.
			for (VmConnectionModel connection : inputConnections) {
				String oldComponentName = connection.getEndPinName();
				String pinName = "";
				if (oldComponentName.indexOf('.') > -1) {
					pinName = "." + oldComponentName.substring(oldComponentName.indexOf('.') + 1); 
				}
				connection.setEndPinName(subModel.getModelName() + pinName);
				inports.put(String.valueOf(i), icon.getComponentName() + "_Input" + i);
				portMapping.put("%input" + i + "%", "u" + i);
				i++;
			}
			// Registered per submodel so that findIndex can later map a component name back to its
			// port number.
			_inports.put(subModel, inports);
			

			HashMap<String, String> outports = new HashMap<String, String>();
			i = 1;
			for (VmConnectionModel connection : outputConnections) {
				String oldComponentName = connection.getStartPinName();
				String pinName = "";
				if (oldComponentName.indexOf('.') > -1) {
					pinName = "." + oldComponentName.substring(oldComponentName.indexOf('.') + 1); 
				}
				connection.setStartPinName(subModel.getModelName() + pinName);
				outports.put(String.valueOf(i), icon.getComponentName() + "_Output" + i);
				portMapping.put("%output" + i + "%", "y" + i);
				i++;
			}
			_outports.put(subModel, outports);
			
			
			List<VmIconModel> added = new ArrayList<VmIconModel>();
			List<VmConnectionModel> connections = new ArrayList<VmConnectionModel>();
			
			added = createList(document, subModel.getDiagramCanvas(), inputs2, 0, 0, icon.getBounds2D(), inputs, added, connections, icon.getComponentName());
			
			// now we have to create some outputConnections
			
			i = 1;
			// Every output connection leaves the last Add created, which is the root of the
			// reduction tree. A single '+' input makes no Add, so the output leaves that input's
			// inport; with no inputs, or one negated input, the list is empty and get fails.
			for (VmIconModel iconModel : outputs) {
				String outputName = icon.getComponentName() + "_Output" + i;  
				
				VmConnectionModel outputConnection = new VmConnectionModel(document, null);
				outputConnection.setStartPinName(inputs2.size() == 1 && inputs.startsWith("+") ? icon.getComponentName() + "_Input1" : added.get(added.size()-1).getComponentName() + ".y");
				outputConnection.setEndPinName(outputName);
				subModel.getDiagramCanvas().appendChild(outputConnection);
				i++;
			}
			
			return true;
		}
		
		/**
		 * Creates a list of add components, for each pair of inputs, subtracting the ranges from inputs2.
		 * The ports match up to the indexed ports in the submodel
		 * 
		 * @param document
		 * @param canvas
		 * @param inputs2
		 * @param dx
		 * @param dy
		 * @param bounds
		 * @param signs
		 * @param addComponents
		 * @param connections 
		 * @param prefix
		 * @return
		 * @throws WmiNoReadAccessException
		 * @throws WmiNoWriteAccessException
		 */
		private List<VmIconModel> createList(VmDocumentModel document, VmDiagramModel canvas, List<VmIconModel> inputs2, int dx, int dy, Rectangle2D bounds, String signs, List<VmIconModel> addComponents, List<VmConnectionModel> connections, String prefix) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			// Inputs are combined in pairs, and an odd last input is carried over to the next
			// level. For example, 5 inputs give 2 Adds here; the next level sees those 2 Adds plus
			// the fifth input.
			int firstNew = addComponents.size();
			int max = inputs2.size() % 2 == 0 ? inputs2.size() : inputs2.size() - 1;
			for (int i = 0; i < max; i+= 2) {
				VmIconModel previous = inputs2.get(i);
				VmIconModel next = inputs2.get(i+1);
				
				// now we create the add and join it to old and next
				VmIconModel add = createAddIcon(document, dx, dy);
				VmIconAttributeSet attributes = (VmIconAttributeSet) add.getAttributes();
				List<VmModelParameter> parameters = new ArrayList<VmModelParameter>();
				int k = 1;
				// The first sign character gives k1. Anything other than '+' counts as negation,
				// and an empty sign string fails here.
				if (signs.charAt(0) == '+') {
					k = 1;
				} else {
					k = -1;
				}
				parameters.add(new VmModelParameter("k1", "IntegerType", DagUtil.createIntDag(k), ""));
				
				if (signs.length() >= 2) {
					if (signs.charAt(1) == '+') {
						k = 1;
					} else {
						k = -1;
					}
					parameters.add(new VmModelParameter("k2", "IntegerType", DagUtil.createIntDag(k), ""));
				}
				attributes.setParameters(parameters);
				add.setAttributes(attributes);
				
				// Two signs are used for each Add. At the next level each new Add gets a '+',
				// since its signs are already applied, and a carried-over input keeps its own sign.
				signs = signs.length() > 2 ? signs.substring(2) : ""; 
				bounds = new Rectangle2D.Double(bounds.getX() + dx,
						bounds.getY() + dy,
						bounds.getWidth(),
						bounds.getHeight());
				add.setBounds2D(bounds);

				addComponents.add(add);
				canvas.appendChild(add);
				
				VmDiagramModel subDiagram = add.getSubmodel().getDiagramCanvas();
				
				// An input that is itself a generated Add is wired by pin. Any other input is
				// wired from a numbered submodel inport named prefix_InputN, which is the naming
				// used for the inport map.
				if (previous.getModelName().equals(ADD_COMPONENT_NAME)) {
					VmConnectionModel conn = createConnection(document, subDiagram, previous, add, 1);
					connections.add(conn);
					canvas.appendChild(conn);
				} else {
					String name = prefix + "_Input" + _addInputCounter++;
					VmConnectionModel conn = new VmConnectionModel(document, null);
					conn.setStartPinName(name);
					conn.setEndPinName(add.getComponentName() + ".u1");
					canvas.appendChild(conn);
				}
				
				if (next.getModelName().equals(ADD_COMPONENT_NAME)) {
					VmConnectionModel conn = createConnection(document, subDiagram, next, add, 2);
					connections.add(conn);
					canvas.appendChild(conn);
				} else {
					String name = prefix + "_Input" + _addInputCounter++;
					VmConnectionModel conn = new VmConnectionModel(document, null);
					conn.setStartPinName(name);
					conn.setEndPinName(add.getComponentName() + ".u2");
					canvas.appendChild(conn);
				}
			}

			// Only the Adds created at this level become inputs to the next level, together
			// with any carried-over input.
			List<VmIconModel> newIcons = new ArrayList<VmIconModel>();
			String addSigns = "";
			for (VmIconModel addIcon : addComponents.subList(firstNew, addComponents.size())) {
				if (!inputs2.contains(addIcon)) {
					newIcons.add(addIcon);
					addSigns += "+";
				}
			}
			if (inputs2.size() % 2 == 1) {
				newIcons.add(inputs2.get(inputs2.size()-1));
			}
			signs = addSigns + signs;
				
			// The recursion continues while more than two inputs remain. Each level is shifted by
			// 75 in both x and y, so the levels do not overlap.
			if (inputs2.size() > 2) {
				// then we call create another set for the joining of the next lot
				addComponents.addAll(createList(document, canvas, newIcons, dx + 75, dy + 75, bounds, signs, addComponents, connections, prefix));
			} 
			
			return addComponents;
		}
		
		private VmConnectionModel createConnection(VmDocumentModel document, VmDiagramModel diagram, VmIconModel startObject, VmIconModel endObject, int endIndex) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			VmConnectionModel simulinkConnection = new VmConnectionModel(document, GfxArrayFactory.createEmptySingleStructureArrayF());
			simulinkConnection.setStartPinName(startObject.getComponentName() + "." + findIconOutputName(startObject, 0));
			simulinkConnection.setEndPinName(endObject.getComponentName() + "." + findIconInputName(endObject, endIndex));
			
			// Geometry is set only when both end points can be found; otherwise the connection
			// keeps its empty data array.
			Point2D.Double startPt = VmSimulinkModelReader.getConnectorEndPoint(startObject, findIconOutputName(startObject, 0));
			Point2D.Double endPt = VmSimulinkModelReader.getConnectorEndPoint(endObject, findIconInputName(endObject, endIndex));
			
			if (startPt != null && endPt != null) {
				float[][] data = new float[2][2];
				
				data[0][0] = (float) startPt.getX();
				data[1][0] = (float) startPt.getY();
				data[0][1] = (float) endPt.getX();
				data[1][1] = (float) endPt.getY();
				
				simulinkConnection.setDataArray(GfxArrayFactory.createSingleStructureArray(data, false));
			}
				
			VmConnectionModel.ConnectionAttributeSet attributes = (VmConnectionModel.ConnectionAttributeSet) simulinkConnection.getAttributes();
			attributes.setOutline(G2DPaintValue.createFlatColorPaintValue(Color.BLACK.getRGB()));
			simulinkConnection.setAttributes(attributes);
			return simulinkConnection;
		}
		
		/**
		 * Creates an Add component and gives it the appropriate inputs and outputs, but does not set an
		 * overall name (except the icon name for quick reference)
		 * @param document
		 * @param dx
		 * @param dy
		 * @return
		 * @throws WmiNoReadAccessException
		 * @throws WmiNoWriteAccessException
		 */
		private VmIconModel createAddIcon(VmDocumentModel document, int dx, int dy) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			// The library model for Add is inserted only once per document, and later Adds reuse
			// it. An IOException is logged and the icon is still created.
			if (document.getSubmodel(ADD_COMPONENT_NAME) == null) {
				try {
					VmModelicaLibrary vmMSLibrary = VmModelicaLibrary.findLibrary(ADD_COMPONENT_NAME);
	    			vmMSLibrary.insertLibraryModel(document, ADD_COMPONENT_NAME, false);
				} catch (IOException e) {
					WmiErrorLog.log(e);
				}
			}
			VmIconModel icon = new VmIconModel(document);
			Rectangle2D bounds = icon.getBounds2D();
			
			bounds = new Rectangle2D.Double(bounds.getX() + dx,
					bounds.getY() + dy,
					bounds.getWidth(),
					bounds.getHeight());
			icon.setBounds2D(bounds);
			icon.setModelName(ADD_COMPONENT_NAME);
			icon.setComponentName(document.createComponentName("Add"));
			

			// resolve the submodel for the new icon
			icon.getSubmodel();
	
			return icon;
		}
		
    }
    
    /**
     * Rule to perform some 'misc' update
     * 
     *
     */
    public static class VmConnectionRule extends VmSimulinkRule {
    	
		public boolean apply(WmiModel target, StringBuffer buffer, VmSimulinkContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			
			return true;
		}
			
    }
    
    
    /**
     * Rule for describing Inport elements
     * 
     * 
     *
     */
    public static class VmInportRule extends VmSimulinkRule {

		public boolean apply(WmiModel target, StringBuffer buffer,
				VmSimulinkContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			_modelsToRemove.add(target);
			VmIconModel icon = (VmIconModel)target;
			
			_modelsToRemove.add(icon.getSubmodel());
			
			String port = icon.getParameterValue("Port");
			// The Port value is taken to be wrapped in one pair of delimiters, which are stripped.
			// A missing port maps to the empty key.
			String portName = port == null ? "" : port.substring(1, port.length()-1);
			
			// The port number is mapped to the component name for the enclosing submodel, so later
			// connection rewriting can look it up.
			VmSubmodel vmSubmodel = (VmSubmodel) ((VmDiagramModel)icon.getParent()).getParent();
			HashMap<String, String> inportNames = _inports.get(vmSubmodel);
			if (inportNames == null) {
				inportNames = new HashMap<String, String>();
			}
			inportNames.put(portName, icon.getComponentName());
			_inports.put(vmSubmodel, inportNames);
			return true;
		}
    }
    
    
    /**
     * Rule for describing Outport elements
     * 
     * 
     *
     */
    public static class VmOutportRule extends VmSimulinkRule {

		public boolean apply(WmiModel target, StringBuffer buffer,
				VmSimulinkContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
			_modelsToRemove.add(target);
			VmIconModel icon = (VmIconModel) target;
			_modelsToRemove.add(icon.getSubmodel());
			
			String port = icon.getParameterValue("Port");
			String portName = port == null ? "" : port.substring(1, port.length()-1);

			VmSubmodel vmSubmodel = (VmSubmodel) ((VmDiagramModel)icon.getParent()).getParent();
			HashMap<String, String> outportNames = _outports.get(vmSubmodel);
			if (outportNames == null) {
				outportNames = new HashMap<String, String>();
			}
			outportNames.put(portName, icon.getComponentName());
			_outports.put(vmSubmodel, outportNames);
			return true;
		}
    	
    }
    
    
    /**
     * Rule for describing Probe elements
     * 
     *
     */
    public static class VmProbeRule extends VmSimulinkRule {
    	
		public boolean apply(WmiModel target, StringBuffer buffer, VmSimulinkContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {

    		// The Scope port map is set again on every apply, replacing any earlier mapping under
    		// that key.
    		HashMap<String, String> probeMapping = new HashMap<String, String>();
    		probeMapping.put("%input%", "u");
    		_portMap.put("Scope", probeMapping);
    		
			_modelsToRemove.add(target);
			if (((VmIconModel)target).getSubmodel() != null) {
				_modelsToRemove.add(((VmIconModel)target).getSubmodel());
			}
			VmDocumentModel document = ((VmDocumentModel) target.getDocument());
			// The icon and its submodel are already queued for removal before this check, so a
			// detached probe is still removed.
			if (document == null || !(target instanceof VmIconModel)) {
				// not in a document, nothing more to do
				return true;
			}
			
			VmIconModel icon = (VmIconModel) target;
			
			VmSimulinkModelReader.markIconResolved(icon);
			VmDiagramModel parentModel = (VmDiagramModel) icon.getParent();
			
			List<VmConnectionModel> inputs = parentModel.findInputConnections(parentModel, icon.getComponentName());
			String matchingInputName = "";
			
			if (inputs != null && inputs.size() > 0) {
				matchingInputName = inputs.get(0).getStartPinName();
			}
			
			int dot = matchingInputName.indexOf(".");
			// The probe attaches to the component that feeds the first input connection, taking
			// the name before any dot. If there is no connection the lookup is done with an empty
			// name.
			VmIconModel matchingInput = parentModel.findComponent(dot > -1 ? matchingInputName.substring(0, dot) : matchingInputName);
			if (matchingInput == null) {
				return true;
			}
			// first we process the component connected to this Probe
			VmSimulinkHandler.applyRules(matchingInput, buffer);
			
			GfxMutableArray bounds = GfxArrayFactory.createEmptySingleStructureArrayF();
			
			// The probe is placed as a 14x14 box offset by 7 from the source component's top-left
			// corner.
			bounds.appendValue2F((float) matchingInput.getBounds2D().getX() - 7, (float) matchingInput.getBounds2D().getY() - 7);
			bounds.appendValue2F(14, 14);
			
			VmProbeModel probe = new VmProbeModel(document, bounds);
			probe.setProbeName(icon.getComponentName());
			probe.setProbeVariable("");
			_probes.add(probe);
			
			ProbeAttributeSet attributes = (ProbeAttributeSet) probe.getAttributes();
			attributes.setType(ProbeType.PortTap);
			
			String startPin = VmCreateSubmodelForSimulinkImport.lookupPinNameForSimulink(matchingInput.getSubmodel(), matchingInputName, "", false, new SimulinkConnectionContext());
	
			attributes.setConnectionName(startPin);
			attributes.setContext("");

			probe.setAttributes(attributes);
			document.addProbe("", probe);
			
			return true;
		}
		
    }
    
    
    /**
     * Removes the given model from the document after all other edits have
     * been processed.
     * 
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static void removeUnusedModels() throws WmiNoReadAccessException, WmiNoWriteAccessException {
    	try {
			// Removal is deferred until all rules have run, because later rules still look at
			// these models. An index error stops the loop, and the queue is cleared anyway.
			for (WmiModel model : _modelsToRemove) {
				model.getParent().removeChild(model);
			}
		} catch (WmiModelIndexOutOfBoundsException e) {
			WmiErrorLog.log(e);
		}
		_modelsToRemove.clear();
    }

    /**
     * Checks whether a submodel with the same model name is marked for removal.
     * 
     * @param model
     * @return
     */
    public static boolean markedForRemoval(VmSubmodel model) throws WmiNoReadAccessException {
    	boolean found = false;
    	for (WmiModel modelInList : _modelsToRemove) {
    		// The match is by model name, not by identity, so any submodel sharing the name counts
    		// as marked.
    		if (modelInList instanceof VmSubmodel && ((VmSubmodel)modelInList).getModelName().equals(model.getModelName())) {
    			found = true;
    			break;
    		}
    	}

    	return found;
    }
    
    public String getMapleSimName() {
    	String res = null;
    	for (VmSimulinkRule rule : _updates) {
    		if (rule instanceof VmUpdateModelNameRule) {
    			res = ((VmUpdateModelNameRule)rule).getMapleSimName();
    			break;
    		}
    	}
		return res;
	}

	public String getSimulinkName() {
		String res = null;
    	for (VmSimulinkRule rule : _updates) {
    		if (rule instanceof VmUpdateModelNameRule) {
    			res = ((VmUpdateModelNameRule)rule).getSimulinkName();
    			break;
    		}
    	}
		return res;
	}

	public static String findIconInputName(VmIconModel iconModel, int i) throws WmiNoReadAccessException {
		return findIconName(iconModel, "input", i);
	}

	public static String findIconOutputName(VmIconModel iconModel, int i) throws WmiNoReadAccessException {
		return findIconName(iconModel, "output", i);
	}

	/**
	 * Finds the name of the specific Icon for the given parameter
	 * 
	 * @param iconModel
	 * @param type
	 * @param i
	 * @return
	 * @throws WmiNoReadAccessException
	 */
	private static String findIconName(VmIconModel iconModel, String type, int i) throws WmiNoReadAccessException {
		String result = null;
		
		// Index 0 looks up the unnumbered key first, "%input%" or "%output%". A numbered key falls
		// back to the unnumbered one if it is absent. The result is null when the icon's model has
		// no port map.
		String indexSuffix = i == 0 ? "" : Integer.toString(i);
		
		VmSubmodel submodel = iconModel.getSubmodel();
		HashMap<String, String> portMapping = _portMap.get(submodel.getModelName());
		
		if (portMapping != null) {
			result = portMapping.get("%" + type + indexSuffix + "%");
			if (result == null) {
				result = portMapping.get("%" + type + "%");
			}
		}
				
		return result;
	}

	public static String findIndex(VmSubmodel newComponent, String componentName) {
		String res = null;
		HashMap<String, String> map = _inports.get(newComponent);
		if (map != null) {
			// Inports are searched before outports, so a component listed in both returns its
			// inport key.
			for (String key : map.keySet()) {
				String name = map.get(key);
				if (name.equals(componentName)) {
					res = key;
					break;
				}
			}
		}
		HashMap<String, String> oMap = _outports.get(newComponent);
		if (res == null && oMap != null) {
			for (String key : oMap.keySet()) {
				String name = oMap.get(key);
				if (name.equals(componentName)) {
					res = key;
					break;
				}
			}			
		}
		return res;
	}

	public static void addPortMapping(VmSubmodel parentModel, String port, String value) throws WmiNoReadAccessException {
		HashMap<String, String> map = _portMap.get(parentModel.getModelName());
		
		if (map == null) {
			map = new HashMap<String, String>();
		}
		map.put(port, value);
		_portMap.put(parentModel.getModelName(), map);
	}

	public static String getPort(VmSubmodel parentModel, String port) throws WmiNoReadAccessException {
		HashMap<String, String> map = _portMap.get(parentModel.getModelName());
		String result = null;
		if (map != null) {
			result = map.get(port);
		}
		return result;
	}

	public static VmProbeModel getProbe(String name) throws WmiNoReadAccessException {
		VmProbeModel result = null;
		for (VmProbeModel probe : _probes) {
			// Returns the first probe whose name matches, or null if there is none.
			if (probe.getProbeName().equals(name)) {
				result = probe;
				break;
			}
		}
		
		return result;
	}
}
