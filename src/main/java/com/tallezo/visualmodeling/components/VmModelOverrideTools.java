/*
 * Answers questions about a visual-modeling icon by resolving dotted keys against the submodel
 * that the icon refers to. Each key is split at its first dot. The prefix is looked up as a
 * component on that submodel's diagram canvas, and the rest is resolved recursively on that
 * component, so "A.B.p" descends two levels before p is matched. The extract methods sort an
 * icon's stored overrides into parameter, variable and defunct groups using these resolvers. The
 * nested-content checks walk the referenced diagrams depth-first with one of two shared visitors
 * and stop at the first icon they accept.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility methods for manipulating and difusing information about overridden
 * model properties.
 *
 */
public class VmModelOverrideTools {
	
	/**
	 * Stateless visitor instances shared by every call; they accept an icon with an editable
	 * parameter or with an unprotected state variable.
	 */
	private static final VmIconContentVisitor NESTED_PARAMETER_TEST = new VmIconParameterVisitor();
	private static final VmIconContentVisitor NESTED_VARIABLE_TEST = new VmIconVariableVisitor();
	
	private VmModelOverrideTools() {
	}
	
	public static boolean hasNestedParameter(VmIconModel iconModel) throws WmiNoReadAccessException {
		return hasDisplayContent(iconModel, NESTED_PARAMETER_TEST);
	}
	
	public static boolean hasNestedVariable(VmIconModel iconModel) throws WmiNoReadAccessException {
		return hasDisplayContent(iconModel, NESTED_VARIABLE_TEST);
	}
	
    /**
     * Passes topLevel as false, so the shared-or-library restriction is not applied.
     */
    static boolean hasDisplayContent(VmIconModel candidate, VmIconContentVisitor test) throws WmiNoReadAccessException {
    	return hasDisplayContent(candidate, test, false);
    }
    
    /**
     * Returns false when the icon has no document or its submodel is not found. When topLevel is
     * true, a found submodel is searched only if it is shared or a library. Each icon on the
     * diagram is tested itself and then searched through its own submodel, and the search returns
     * true at the first acceptance.
     */
    private static boolean hasDisplayContent(VmIconModel candidate, VmIconContentVisitor test, boolean topLevel) throws WmiNoReadAccessException {
    	boolean retValue = false;
    	
    	// look at the submodel that this icon refers to and see if any of the its icons
    	// (at any level of icon nesting) has content accepted by the given test
    	String submodelName = candidate.getModelName();
    	VmDocumentModel document = (VmDocumentModel)(candidate.getDocument());
    	VmSubmodel submodel = (document != null ? document.getSubmodel(submodelName) : null);
    	if (submodel != null && (!topLevel || submodel.isShared() || submodel.isLibrary())) {
    		VmDiagramModel diagram = submodel.getDiagramCanvas();
    		int numChildren = diagram.getChildCount();
    		for (int i = 0; i < numChildren; i++) {
    			WmiModel child = diagram.getChild(i);
    			if (child instanceof VmIconModel) {
    				// look at this icon's icon(s)
    				if (test.hasDisplayContent((VmIconModel)child)) {
    					retValue = true;
    					break;
    				}

    				// look at this icon's icon(s)'s icon(s) and so on
    				retValue = hasDisplayContent((VmIconModel)child, test);
    				if (retValue) {
    					break;
    				}
    			}
    		}
    	}
    	
    	return retValue;
    }
	
    /**
     * Keeps, in stored order, the overrides whose name resolves to a parameter. The result is an
     * empty list rather than null when the icon has no overrides. The icon's attributes must be a
     * VmIconAttributeSet.
     */
    public static List<VmSubmodel.VmModelProperty> extractParameterOverrides(VmIconModel component) throws WmiNoReadAccessException {
    	List<VmSubmodel.VmModelProperty> retValue = new ArrayList<VmSubmodel.VmModelProperty>();
    	
    	List<VmSubmodel.VmModelOverride> overrides = ((VmIconModel.VmIconAttributeSet)component.getAttributesForRead()).getOverrides();
    	if (overrides != null) {
    		for (VmSubmodel.VmModelOverride override : overrides) {
    			if (isParameterOverride(component, override.getName())) {
    				retValue.add(override);
    			}
    		}
    	}
    	
    	return retValue;
    }
    
    public static List<VmSubmodel.VmModelProperty> extractVariableOverrides(VmIconModel component) throws WmiNoReadAccessException {
    	List<VmSubmodel.VmModelProperty> retValue = new ArrayList<VmSubmodel.VmModelProperty>();
    	
    	List<VmSubmodel.VmModelOverride> overrides = ((VmIconModel.VmIconAttributeSet)component.getAttributesForRead()).getOverrides();
    	if (overrides != null) {
    		for (VmSubmodel.VmModelOverride override : overrides) {
    			String key = override.getName();
    			// only keys containing at least two dots are considered
    			int lastIdx = key.lastIndexOf(".");
    			int firstIdx = key.indexOf(".");
    			if ((firstIdx < lastIdx) && isVariableOverride(component, key)) {
    				retValue.add(override);
    			}
    		}
    	}
    	
    	return retValue;
    }
    
    /**
     * Collects overrides that resolve to neither a parameter nor a variable, such as a key whose
     * component prefix is not found on the diagram.
     */
    public static List<VmSubmodel.VmModelProperty> extractDefunctOverrides(VmIconModel component) throws WmiNoReadAccessException {
    	List<VmSubmodel.VmModelProperty> retValue = new ArrayList<VmSubmodel.VmModelProperty>();
    	
    	List<VmSubmodel.VmModelOverride> overrides = ((VmIconModel.VmIconAttributeSet)component.getAttributesForRead()).getOverrides();
    	if (overrides != null) {
    		for (VmSubmodel.VmModelOverride override : overrides) {
    			String key = override.getName();
    			if (!isParameterOverride(component, key) && !isVariableOverride(component, key)) {
    				retValue.add(override);
    			}
    		}
    	}
    	
    	return retValue;
    }
    
    /**
     * Linear search that returns the first override whose key equals the given key. It returns
     * null for a null list or when nothing matches; the key must not be null.
     */
    public static VmSubmodel.VmModelOverride findOverride(final List<VmSubmodel.VmModelOverride> overrides, String key) {
    	VmSubmodel.VmModelOverride retValue = null;
    	
    	if (overrides != null) {
    		for (VmSubmodel.VmModelOverride override : overrides) {
    			if (key.equals(override.getKey())) {
    				retValue = override;
    				break;
    			}
    		}
    	}
    	
    	return retValue;
    }
    
    /**
     * For "R1.R", component R1 is found on the icon's submodel diagram and "R" is resolved on it
     * recursively. A key with no dot, or with a dot only at index 0, must equal one of the icon's
     * own parameter names. A missing submodel or component gives false, and the icon must belong
     * to a VmDocumentModel.
     */
    public static boolean isParameterOverride(final VmIconModel iconModel, final String key) throws WmiNoReadAccessException {
    	boolean retValue = false;
    	
    	// determine if the key corresponds to a parameter
    	int componentIndex = key.indexOf(".");
    	if (componentIndex > 0) {
    		String componentName = key.substring(0, componentIndex);
    		String parameterName = key.substring(componentIndex + 1);
    		
    		// get the diagram canvas that contains the components
    		VmDocumentModel document = ((VmDocumentModel)iconModel.getDocument());
    		VmSubmodel submodel = document.getSubmodel(iconModel.getModelName());
    		if (submodel != null) {
        		// look for the named component
    			VmDiagramModel diagram = submodel.getDiagramCanvas();
    			VmIconModel component = diagram.findComponent(componentName);
    			if (component != null) {
    				retValue = isParameterOverride(component, parameterName);
    			}
    		}
    	} else {
    		// look for a matching parameter
    		List<VmSubmodel.VmModelParameter> parameters = iconModel.getParameters();
    		if (parameters != null) {
    			for (VmSubmodel.VmModelParameter parameter : parameters) {
    				if (key.equals(parameter.getName())) {
    					retValue = true;
    					break;
    				}
    			}
    		}
    	}
    	
    	return retValue;
    }
    
    /**
     * Only keys ending in ".start" can match. Trace for "C1.v.start": the first dot at 2 lies
     * before the last dot at 4, so C1 is looked up and "v.start" is resolved on it. There both
     * dots are at 1, so "v" is matched against C1's state variable names.
     */
    public static boolean isVariableOverride(final VmIconModel iconModel, final String key) throws WmiNoReadAccessException {
    	boolean retValue = false;

    	if (key.endsWith(".start")) {
    		// Discount the .start appendix:
    		int lastIdx = key.lastIndexOf(".");

    		// determine if the key corresponds to a variable
    		int componentIndex = key.indexOf(".");
    		if (componentIndex < lastIdx) {
    			String componentName = key.substring(0, componentIndex);
    			String variableName = key.substring(componentIndex + 1);

    			// get the diagram canvas that contains the components
    			VmDocumentModel document = ((VmDocumentModel)iconModel.getDocument());
    			VmSubmodel submodel = document.getSubmodel(iconModel.getModelName());
    			if (submodel != null) {
    				// look for the named component
    				VmDiagramModel diagram = submodel.getDiagramCanvas();
    				VmIconModel component = diagram.findComponent(componentName);
    				if (component != null) {
    					retValue = isVariableOverride(component, variableName);
    				}
    			}
    		} else {
	    		// look for a matching state variable
    			String variableName = key.substring(0, lastIdx);
	    		List<VmSubmodel.VmModelStateVariable> stateVariables = null;
	    		// Attribute sets that are not icon attribute sets leave the state list null, so
	    		// the result stays false.
	    		WmiAttributeSet attributes = iconModel.getAttributesForRead();
	    		if (attributes instanceof VmIconModel.VmIconAttributeSet) {
	    			stateVariables = ((VmIconModel.VmIconAttributeSet)attributes).getState();
	    		}
	    		if (stateVariables != null) {
	    			for (VmSubmodel.VmModelStateVariable stateVariable : stateVariables) {
	    				if (variableName.equals(stateVariable.getName())) {
	    					retValue = true;
	    					break;
	    				}
	    			}
	    		}
    		}
    	}

    	return retValue;
    }

    /**
     * True when the model name contains "DFP" or "Multibody", or otherwise when the icon's
     * submodel is not a library; a null icon gives false. Because of short-circuiting, getSubmodel
     * is consulted only when neither name test matches.
     */
    static boolean isSubsysOrDfp(VmIconModel iconModel) throws WmiNoReadAccessException {
    	boolean retValue = false;
    	
    	if (iconModel != null) {
    		String name = iconModel.getModelName();
    		retValue = ((name != null) && (name.contains("DFP") || name.contains("Multibody"))) || (!iconModel.getSubmodel().isLibrary());
    	}
    	
    	return retValue;
    }
    
    /**
     * Accepts an icon with at least one state variable not marked protected; an icon without a
     * state list is rejected.
     */
    private static class VmIconVariableVisitor implements VmIconContentVisitor {

		public boolean hasDisplayContent(VmIconModel candidate) throws WmiNoReadAccessException {
			boolean retValue = false;
			
	    	// look for a state variable that is not protected
			List<VmSubmodel.VmModelStateVariable> stateVariables = ((VmIconModel.VmIconAttributeSet)candidate.getAttributesForRead()).getState();
    		if (stateVariables != null) {
    			for (VmSubmodel.VmModelStateVariable stateVariable : stateVariables) {
    				if (!stateVariable.isProtected()) {
    					retValue = true;
    					break;
    				}
    			}
    		}
			
			return retValue;
		}
    	
    }
    
    /**
     * Connectors are always rejected. Otherwise the icon is accepted if at least one parameter has
     * "protected" and "final" tags that are each absent or anything other than the name true.
     */
    private static class VmIconParameterVisitor implements VmIconContentVisitor {

		public boolean hasDisplayContent(VmIconModel candidate) throws WmiNoReadAccessException {
			boolean retValue = false;
			
			// look for a parameter that is neither protected nor final
			List<VmSubmodel.VmModelParameter> parameters = candidate.getParameters();
			if ((parameters != null) && !candidate.isConnector()) {
				for (VmSubmodel.VmModelParameter parameter : parameters) {
					Dag protectedTag = parameter.get("protected");
					Dag finalTag = parameter.get("final");					
					if (!(protectedTag != null && DagUtil.isNameNamed(protectedTag, "true")) &&
						!(finalTag != null && DagUtil.isNameNamed(finalTag, "true"))) {
						retValue = true;
						break;
					}
				}
			}
			
			return retValue;
		}
    	
    }
    
    /**
     * Predicate applied to each icon reached during the nested-content search; it may throw when
     * the icon's attributes cannot be read.
     */
    interface VmIconContentVisitor {
    	boolean hasDisplayContent(VmIconModel candidate) throws WmiNoReadAccessException;
    }

}
