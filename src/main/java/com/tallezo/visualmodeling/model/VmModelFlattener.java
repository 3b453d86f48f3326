package com.tallezo.visualmodeling.model;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Utility class that can flatten inheritance heirarchies in a visual modeling document.  Before the model
 * can be run, all inheritance declared by the "extends" attributes must be removed by importing the needed
 * content into the subcomponents.
 *
 */
public class VmModelFlattener {

    /**
     * When true, an override whose target cannot be resolved is meant to be reported rather than
     * silently dropped; the flag is not read in the methods of this class.
     */
    private static final boolean REPORT_OVERRIDE_RESOLUTION_ERROR = true;
    private static final boolean REPORT_STATE_SELECT_RESOLUTION = false;
    
    /**
     * Shared marker returned when an icon override only changes the component type and carries no
     * value, so callers can tell a type redeclaration apart from "not found" (null). It is one
     * shared instance, so it must never be modified.
     */
    private static final VmSubmodel.VmModelParameter TYPE_RECLARE_PLACEHOLDER =
        new VmSubmodel.VmModelParameter("redeclare", null, null, null);
    
    /**
     * Default constructor that should never be called.  This is a utility class so only static methods
     * should be used.
     */
    private VmModelFlattener() {
        
    }
    
    /**
     * Remove inheritance declared by the extends attribute from all top-level submodels of
     * the document.
     *
     * @param model The model to flatten.
     * @throws WmiNoReadAccessException If the model cannot be read while flattening.
     * @throws WmiNoWriteAccessException if the model cannot be modified while flattening.
     */
    public static void flattenSubmodels(VmDocumentModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Shared across all top-level submodels so a model reached through an extends or icon
        // reference is flattened once, and so a cycle of extends references cannot recurse
        // forever.
        Set alreadyVisited = new HashSet();
        VmSubmodel currentModel;
        int numChildren = model.getChildCount();
        WmiModel child;
        for (int i = 0; i < numChildren; i++) {
            child = model.getChild(i);
            if (child instanceof VmSubmodel) {
                currentModel = (VmSubmodel)child;
                // A submodel may already have been flattened as the base of an earlier sibling;
                // flattening it twice would import inherited content a second time.
                if (!alreadyVisited.contains(currentModel)) {
                    flatten(currentModel, alreadyVisited);
                }
            }
        }
    }
    
    /**
     * Flatten the submodel by importing all inherited properties from the sub-models
     * listed in the extends attribute, then apply its overrides and the overrides of
     * the icons in its diagram.
     *
     * @param model The submodel to flatten.
     * @param alreadyVisited Set of models that have already been flattened.
     * @throws WmiNoReadAccessException If the model cannot be read.
     * @throws WmiNoWriteAccessException If the model cannot be modified.
     */
    private static void flatten(VmSubmodel model, Set alreadyVisited) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Mark before recursing, so that an extends chain leading back to this model stops instead
        // of looping.
        alreadyVisited.add(model);
        WmiAttributeSet attributeSetBase = model.getAttributes();
        if (attributeSetBase instanceof VmSubmodel.VmSubmodelAttributeSet) {
            VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet)attributeSetBase;
            List extendsList = attributes.getExtends();
            if (extendsList != null && extendsList.size() > 0) {
                Object eachExtends;
                // Each base is imported in list order, so later bases append their parameters
                // after earlier ones.
                for (Iterator iter = extendsList.iterator(); iter.hasNext(); ) {
                    eachExtends = (String)iter.next();
                    importContent(model, (String)eachExtends, attributes, alreadyVisited);
                }
                // Clearing extends after the import keeps a second flatten of this model from
                // importing the same content again.
                attributes._extends = null;
                model.setAttributes(attributes);
            }
            
            // Overrides are applied after all bases are imported, because they may target
            // parameters that only exist once inherited content is present.
            List overridesList = attributes.getOverrides();
            if (overridesList != null && overridesList.size() > 0) {
                VmSubmodel.VmModelOverride nextOverride;
                for (Iterator iter = overridesList.iterator(); iter.hasNext(); ) {
                    nextOverride = (VmSubmodel.VmModelOverride)iter.next();
                    applyReplacement(model, nextOverride);
                }
            }
        }
        
        // Icons are handled last so that each icon's own overrides see the submodel it refers to
        // in its fully flattened state.
        WmiModel child;
        VmDiagramModel diagramCanvas = model.getDiagramCanvas();
        int numChildren = diagramCanvas.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            child =diagramCanvas.getChild(i);
            if (child instanceof VmIconModel) {
                applyOverrides((VmIconModel)child, alreadyVisited);
            }
        }
    }
    
    /**
     * Import the parts (variables, etc.) from the extends reference into
     * the model.  Insert any library models that are not already present.
     *
     * @param model Model to import into.
     * @param reference Model to import from.
     * @param attributes Attributes for the main model.
     */
    private static void importContent(VmSubmodel model, String reference, VmSubmodel.VmSubmodelAttributeSet attributes, Set alreadyVisited) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmDocumentModel document = (VmDocumentModel)model.getDocument();
        String referenceKey = reference;
        VmSubmodel referenceModel = null;
        VmModelicaLibrary library;

        // Lookup order is: the name as given in the document, then a library, then the name
        // qualified with this model's package (document first, then library). For model "Pkg.Sub"
        // and reference "Base", the qualified key is "Pkg.Base".
        referenceModel = document.getSubmodel(reference);
        if (referenceModel == null) {
            library = VmModelicaLibrary.findLibrary(reference);
            
            if (library == null) {
                // check to see if it's a local file in the same package
                String modelName = model.getModelName();
                int dotIndex;
                // The dot must come after position 0; an unqualified model name has no package
                // prefix to try.
                if ( (dotIndex =  modelName.lastIndexOf(".")) > 0) {
                    referenceKey = modelName.substring(0, dotIndex + 1) + reference;
                    referenceModel = document.getSubmodel(referenceKey);
                    if (referenceModel != null) {
                        reference = referenceKey;    
                    }
                    else {
                        library = VmModelicaLibrary.findLibrary(referenceKey);
                        if (library != null) {
                            reference = referenceKey;
                        }
                    }
                }
            }
            if (library != null) {
                try {
                    // The third argument is false; the returned model becomes the base to import
                    // from. On an IOException it stays null and this base is skipped.
                    referenceModel = library.insertLibraryModel(document, reference, false);
                }
                catch (IOException ioe) {
                    WmiErrorLog.log(ioe);
                }
            }
        }
        if (referenceModel != null) {
            // The base is flattened first so that what it inherited is copied into this model as
            // well.
            if (!alreadyVisited.contains(referenceModel)) {
                flatten(referenceModel, alreadyVisited);
            }
        
            List parameters = attributes.getParameters();
            List state = attributes.getState();
            List constants = attributes.getConstants();
            List importsList = attributes.getImports();

            WmiAttributeSet inheritedSetBase = referenceModel.getAttributesForRead();
            if (inheritedSetBase instanceof VmSubmodel.VmSubmodelAttributeSet) {
                VmSubmodel.VmSubmodelAttributeSet inheritedSet = (VmSubmodel.VmSubmodelAttributeSet)inheritedSetBase;
                List inheritedParameters = inheritedSet.getParameters();
                List inheritedConstants = inheritedSet.getConstants();
                List inheritedImports = inheritedSet.getImports();
                List inheritedState = inheritedSet.getState();
    
                VmSubmodel.VmModelParameter nextParameter;
                VmSubmodel.VmModelStateVariable nextVariable;
                String nextImport;
                if (inheritedParameters != null) {
                    // A missing list is created and stored back into the attribute set, so the
                    // copies are not added to a list that is then discarded.
                    if (parameters == null) {
                        parameters = new ArrayList();
                        attributes._parameters = parameters;
                    }
                    for (Iterator iter = inheritedParameters.iterator(); iter.hasNext(); ) {
                        nextParameter = (VmSubmodel.VmModelParameter)iter.next();
                        // Copies are added so that later overrides on this model do not change the
                        // base model's parameters.
                        parameters.add(nextParameter.createCopy());
                    }
                }
                
                if (inheritedState != null) {
                    if (state == null) {
                        state = new ArrayList();
                        attributes._state = state;
                    }
                    for (Iterator iter = inheritedState.iterator(); iter.hasNext(); ) {
                        nextVariable = (VmSubmodel.VmModelStateVariable)iter.next();
                        state.add(nextVariable.createCopy());
                    }
                }
                
                if (inheritedConstants != null) {
                    if (constants == null) {
                        constants = new ArrayList();
                        attributes._constants = constants;
                    }
                    for (Iterator iter = inheritedConstants.iterator(); iter.hasNext(); ) {
                        nextParameter = (VmSubmodel.VmModelParameter)iter.next();
                        constants.add(nextParameter.createCopy());
                    }
                }
                
                if (inheritedImports != null) {
                    if (importsList == null) {
                        importsList = new ArrayList();
                        attributes._imports = importsList;
                    }
                    for (Iterator iter = inheritedImports.iterator(); iter.hasNext(); ) {
                        nextImport = (String)iter.next();
                        // Imports are kept free of duplicates, unlike parameters, state and
                        // constants, which are appended without checking.
                        if (!importsList.contains(nextImport)) {
                            importsList.add(nextImport);
                        }
                    }
                }
            }
            
            VmCanvasModel canvasModel = model.getDiagramCanvas();
            VmCanvasModel iconModel = model.getIconCanvas();
            
            // Uses the possibly package-qualified reference, so the canvases resolve the same
            // model that was found above.
            canvasModel.importContent(reference);
            iconModel.importContent(reference);
        }
    }
    
    /**
     * Apply any custom parameters and possibly rename them for the sub models. 
     *
     * @param model The current submodel.
     * @param override The override to apply to the current submodel.
     */
    private static void applyReplacement(VmSubmodel model, VmSubmodel.VmModelOverride override) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        String key = override.getKey();
        // The result is ignored; the lookup is called for its side effect of applying the
        // override.
        getParameter(model, key, override);
    }
    
    /**
     * Apply overrides for an icon.  This is kinda tricky because it might have to modify the underlying
     * model even if the parameter is not visible in the icon model.
     *
     * @param model Icon model containing the overrides.
     */
    private static void applyOverrides(VmIconModel model, Set alreadyVisted) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiAttributeSet attributeSetBase = model.getAttributes();
        List overridesList = null;
        List parametersList = null;
        if (attributeSetBase instanceof VmIconModel.VmIconAttributeSet) {
            overridesList = ((VmIconModel.VmIconAttributeSet)attributeSetBase).getOverrides();
            parametersList = ((VmIconModel.VmIconAttributeSet)attributeSetBase).getParameters();
            // Without an existing parameter list a fresh one is used; it is stored back only when
            // there are overrides to apply.
            if (parametersList == null) {
                parametersList = new ArrayList();
            }
        }
        VmSubmodel referenceModel = model.getSubmodel();
        if (referenceModel != null) {
            // The referenced submodel must be flattened before icon overrides are resolved against
            // its parameters.
            if (!alreadyVisted.contains(referenceModel)) {
                flatten(referenceModel, alreadyVisted);
            }
        }
        
        // The null check on parametersList also covers attribute sets that are not icon attribute
        // sets, because in that case both lists stay null.
        if (overridesList != null && parametersList != null && overridesList.size() > 0) {
            VmSubmodel.VmModelOverride nextOverride;
            ArrayList paramsToAdd = new ArrayList();
            String key;
            for (Iterator iter = overridesList.iterator(); iter.hasNext(); ) {
                nextOverride = (VmSubmodel.VmModelOverride)iter.next();
                key = nextOverride.getKey();
                // stateSelect overrides are skipped
                if (!key.endsWith("stateSelect")) {
                    // modifyConstants is true, so matches are added to the icon's own parameter
                    // list and the submodel is left unchanged.
                    getParameter(referenceModel, key, key, nextOverride, parametersList, true);
                }
            }
            
            // paramsToAdd is never filled in this loop, so this adds nothing.
            parametersList.addAll(paramsToAdd);
            ((VmIconModel.VmIconAttributeSet)attributeSetBase).setParameters(parametersList);
            ((VmIconModel.VmIconAttributeSet)attributeSetBase).setOverrides(null);
        }
        
        // Done even when there were no overrides, so any new empty parameter list is not stored
        // back in that case.
        model.setAttributes(attributeSetBase);
    }
    
    /**
     * Find a parameter or state variable that applies to the named submodel in the model.  Only top
     * level variables are supported at this time.
     *
     * @param model The current submodel.
     * @param key The name of the parameter to locate.
     * @param override Override object that has parameter value and replacement type information.
     * @return The parameter or null if none is found.
     */
    private static VmSubmodel.VmModelParameter getParameter(VmSubmodel model, String key, VmSubmodel.VmModelOverride override) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmSubmodel.VmModelParameter result = null;
        
        WmiAttributeSet attributeSetBase = model.getAttributesForRead();
        if (attributeSetBase instanceof VmSubmodel.VmSubmodelAttributeSet) {
            VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet)attributeSetBase;
            List parametersList = ((VmSubmodel.VmSubmodelAttributeSet)attributeSetBase).getParameters();
            if (parametersList == null) {
                parametersList = new ArrayList();
                attributes.setParameters(parametersList);
            }
            // modifyConstants is false, so state variables of this model are changed in place.
            result = getParameter(model, key, key, override, parametersList, false);
        }
        
        return result;
    }
    
    /**
     * Find or create a parameter or state variable that applies to the named submodel in the model.
     *
     * @param model The current submodel.
     * @param originalKey The original key deeply passed down the recursion.
     * @param key The name of the parameter to locate.  If this is in the form foo.bar then we'll search for
     *  a parameter, constant or state variable foo, and otherwise for a child icon with the component name foo.
     * @param override Override object that contains the parameter's new value.
     * @param parameters Parameter list to create a new parameter in, if necessary.
     * @param modifyConstants Indicates whether a parameter for a state variable is added to the parameters
     *  list (true) or the state variable itself is modified (false).
     * @return The parameter or null if none is found.
     */
    private static VmSubmodel.VmModelParameter getParameter(VmSubmodel model, String originalKey, String key, VmSubmodel.VmModelOverride override, List parameters, boolean modifyConstants) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmSubmodel.VmModelParameter parameter = null;
        String field = null;
        String head = null;
        if (model == null) {
            return null;
        }
        else {
            head = key;
            int dotIndex;
            // Only the first dot splits the key: "a.b.c" gives head "a" and field "b.c". A leading
            // dot (index 0) means no split.
            if ( (dotIndex = head.indexOf(".")) > 0) {
                field = head.substring(dotIndex + 1);
                head = head.substring(0, dotIndex);
            }
            // Parameters are searched before constants, so a parameter with the same name takes
            // precedence.
            parameter = model.getParameter(head);
            if (parameter == null) {
                parameter = model.getConstant(head);
            }
            if (parameter != null) {
                if (field == null) {                    
                    boolean addParameter = true;
                    Iterator iter;
                    VmSubmodel.VmModelParameter nextParameter;

                    // On a name match, the matching list entry is updated in place; otherwise a copy
                    // carrying the override value is appended. The whole list is scanned, so every
                    // match is updated.
                    for (iter = parameters.iterator(); iter.hasNext(); ) {
                        nextParameter = (VmSubmodel.VmModelParameter)iter.next();
                        if (head.equals(nextParameter.getName())) {
                            Dag newValue = override.getValue();
                            // An empty or missing value leaves the current value, so a type-only
                            // override does not clear it.
                            if (newValue != null && !newValue.equals(DagConstants.EMPTY)) {
                                nextParameter.setValue(newValue);
                            }
                            String newType = override.getType();
                            // Types are compared by reference, not equals, so an equal but
                            // separate string still counts as a change.
                            if (newType != null && newType != nextParameter.getType()) {
                                nextParameter.setType(newType);
                            }
                            if (override.isFinal()) {
                                nextParameter.addExtraField("final", DagUtil.createNameDag("true"));
                            }
                            addParameter = false;
                        }
                    }
                    if (addParameter) {
                        parameter = parameter.createCopy();
                        parameter.setValue(override.getValue());
                        parameters.add(parameter);
                    }
                }
                else {
                    // submodel field
                    parameter = null;
                }
            }
            else {
                // The full original key, not the head, becomes the parameter name, so dotted paths
                // such as "x.start" stay unique in a flat list.
                String paramName = originalKey;
                VmSubmodel.VmModelStateVariable stateVariable = model.getState(head);
                if (stateVariable != null) {
                    boolean addParameter = true;
                    String paramType = stateVariable.getType();
                    Dag paramValue = DagConstants.EMPTY;
                    String paramComment = stateVariable.getComment();
                    
                    if (paramComment == null) {
                        paramComment = "";
                    }
                    
                    if (override.getType() != null && override.getType() != paramType) {
                        paramType = override.getType();
                    }
                    if (override.getValue() != null) {
                        paramValue = override.getValue();
                    }
                    
                    // A "start" field labels the parameter as the initial value of the state; a
                    // "stateSelect" field adds nothing.
                    if (field != null) {
                        if (field.equals("start")){
                            paramComment = "initial value for " + head;
                        } else if (field.equals("stateSelect")) {
                            addParameter = false;
                        }
                    }
                    
                    if (addParameter) {
                        parameter = new VmSubmodel.VmModelParameter(paramName, paramType, paramValue, paramComment);
                        if (modifyConstants) {
                            parameters.add(parameter);
                        }
                        else {
                            // When modifyConstants is false, the state variable is changed: no
                            // field or "value" sets the value, "start" sets the start value, and
                            // any other field is ignored.
                            if (field == null) {
                                stateVariable.setValue(paramValue);
                            }
                            else if (field.equals("start")) {
                                stateVariable.setStartValue(paramValue);
                            }
                            else if (field.equals("value")) {
                                stateVariable.setValue(paramValue);
                            }
                        }
                    }
                }
                else {
                    // The head is not a parameter, constant or state here, so it is treated as the
                    // component name of a child icon; the full key is passed so that the child can
                    // split it again.
                    parameter = getChildParameter(model, originalKey, key, override, parameters, modifyConstants);
                }
            }
        }
        return parameter;
    }

    
    /**
     * Get the parameters for an icon representing a child of the passed in model.
     *
     * @param parent Parent of the icon to retrieve.
     * @param key Key for the parameter, maybe in the form foo.bar, where foo is
     *  the component name of the child icon and bar is the child parameter.
     * @param override Override object for this parameter assignment.
     * @param parameters Parameter list to hold the parameter.
     * @param originalKey The original key deeply passed down the recursion.
     * @param modifyConstants If true, the parameter goes into the passed parameter list; otherwise
     *  into the child icon's own parameter list.
     * @return The parameter or null if none is found.
     */
    private static VmSubmodel.VmModelParameter getChildParameter(VmSubmodel parent, String originalKey, String key, VmSubmodel.VmModelOverride override, List parameters, boolean modifyConstants) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmSubmodel.VmModelParameter result = null;
        String head = key;
        String field = null;
        WmiModel child;
        VmIconModel nextIcon;
        
        int dotIndex = head.indexOf(".");
        if (dotIndex > 0) {
            field = head.substring(dotIndex + 1);
            head = head.substring(0, dotIndex);
        }
        
        VmDiagramModel diagramCanvas = parent.getDiagramCanvas();
        int numChildren = diagramCanvas.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            child = diagramCanvas.getChild(i);
            if (child instanceof VmIconModel) {
                nextIcon = (VmIconModel)child;
                // Only the first icon whose component name matches is used.
                if (nextIcon.getComponentName().equals(head)) {
                    if (modifyConstants) {
                        // This targets the caller's list, so the values end up flattened onto the
                        // outer icon rather than onto the nested one.
                        result = getParameter(nextIcon, originalKey, field, override, parameters);
                    }
                    else {
                        List localParameters = nextIcon.getParameters();
                        if (localParameters == null) {
                            nextIcon.setParameters(new ArrayList());
                            localParameters = nextIcon.getParameters();
                        }
                        result = getParameter(nextIcon, originalKey, field, override, localParameters);
                    }
                    break;
                }                
            }
        }
        
        return result;
    }
    
    
    /**
     * We are looking for the parameter with key in the submodel referenced by the icon.
     *
     * @param icon Icon who's submodel might contain the parameter we're looking for.
     * @param key Key for parameter name.  Might be in form foo.bar.
     * @param override Override object that includes the new parameter value.
     * @param parameters Parameter list where we'll add the parameter, if it's found.
     * @param originalKey The original key deeply passed down the recursion.
     * @return The parameter or null if none is found.
     */
    private static VmSubmodel.VmModelParameter getParameter(VmIconModel icon, String originalKey, String key, VmSubmodel.VmModelOverride override, List parameters) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmSubmodel.VmModelParameter result = null;
        String submodelName = icon.getModelName();
        if (submodelName != null) {
            VmDocumentModel document = (VmDocumentModel)icon.getDocument();
            VmSubmodel referenceModel = document.getSubmodel(submodelName);
            
            // A key with no field means the override applies to the component itself: a new type
            // changes which submodel the icon refers to.
            if (key == null) {
                String newType = override.getType();
                // Reference comparison, as in the parameter case above. With no value present, the
                // placeholder is returned and no parameter search follows.
                if (newType != null && newType != submodelName) {
                    Dag value = override.getValue();
                    if (value == null || value.equals(DagConstants.EMPTY)) {
                        result = TYPE_RECLARE_PLACEHOLDER;
                    }
                    icon.setModelName(newType);
                }
                if (override.getValue() != null) {
                    // An override that has a value is applied to the referenced model's "value"
                    // entry.
                    key = "value";
                }
            }
            
            // referenceModel was looked up before any setModelName call, so the search uses the
            // submodel the icon referred to originally.
            if (referenceModel != null && result == null) {
                if (key != null) {
                    result = getParameter(referenceModel, originalKey, key, override, parameters, true);
                }
            }
        }
        return result;
    }
}
