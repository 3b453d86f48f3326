/*
 * Collects Modelica classes parsed from source into one document model and then resolves the names
 * they use. Each class becomes an entry keyed by name whose submodel is appended to the shared
 * document, while component entries add content to a parent's diagram canvas. The constructor
 * takes a write lock on the document and keeps it while entries are filled. unlock() then
 * qualifies type, extends and value names through small Resolvable adapters, flattens, fills
 * defaults and releases the lock. save() afterwards drops standard-library classes, rescales
 * diagrams and writes the document as a zipped library.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelMatchCondition;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.io.writer.ZipWriter;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmModelFlattener;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmScalableModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelStateVariable;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Every entry, resolver and lock works on the single document model created with the repository,
 * so one instance serves one parse.
 */
public class VmModelicaRepository {

    /**
     * Canvas content is shifted so its top-left corner lands at this offset, and DEFAULT_BOUNDS is
     * built from it too.
     */
    private static final int DEFAULT_TOP_MARGIN = 100;
    private static final int DEFAULT_LEFT_MARGIN = 100;

    /**
     * A 200 by 200 square centred on the origin, from (-100,-100) to (100,100), used when a canvas
     * has no content, no trustworthy icon bounds or no parsed bounds shape.
     */
    private static final Rectangle2D DEFAULT_BOUNDS =
        new Rectangle2D.Float(-DEFAULT_LEFT_MARGIN, -DEFAULT_TOP_MARGIN,
                              2 * DEFAULT_LEFT_MARGIN, 2 * DEFAULT_TOP_MARGIN);

    /**
     * Target median size for non-connector icons; rescaleDiagram enlarges any diagram whose median
     * icon is smaller than this.
     */
    private static final float PREFERRED_ICON_SIZE = 40;

    /**
     * Name Dag used as the default max of the built-in Real and Integer types.
     */
    private static final Dag INF = DagUtil.createNameDag("inf");
    /**
     * Combines INF with minus one and serves as the default min of the built-in Real and Integer
     * types.
     */
    private static final Dag NEG_INF = Dag.createDag(16, new Dag[]{INF, DagConstants.MINUS_ONE}, null, false);
    private static final boolean REPORT_UNRESOLVED_PARAMETER = true;
    private static final boolean REPORT_UNRESOLVED_COMPONENT_PARAMETER = true;
    private static final boolean REPORT_NULL_PARAMETER = true;
    private static final boolean REPORT_UNRESOLVED_CLASSNAME = true;
    /**
     * Names that resolveName accepts as resolved without any lookup, whether or not an entry
     * exists for them.
     */
    private static final Set<String> BASE_TYPES = new HashSet<String>();
    /**
     * Callee names that resolveDag does not try to resolve; their arguments are still visited
     * except for cardinality.
     */
    private static final Set<String> BUILTIN_FUNCTIONS = new HashSet<String>();
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();

    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);

        // Initialize basic types
        BASE_TYPES.add("RealType");
        BASE_TYPES.add("IntegerType");
        BASE_TYPES.add("BooleanType");
        BASE_TYPES.add("StringType");
        BASE_TYPES.add("RealSignal");
        BASE_TYPES.add("IntegerSignal");
        BASE_TYPES.add("BooleanSignal");
        BASE_TYPES.add("inf");
        BASE_TYPES.add("true");
        BASE_TYPES.add("false");
        BASE_TYPES.add("pi");
        BASE_TYPES.add("time");

        // Initialize built in functions so that they don't trigger unresolved types
        BUILTIN_FUNCTIONS.add("size");
        BUILTIN_FUNCTIONS.add("fill");
        BUILTIN_FUNCTIONS.add("zeros");
        BUILTIN_FUNCTIONS.add("ones");
        BUILTIN_FUNCTIONS.add("sqrt");
        BUILTIN_FUNCTIONS.add("range");
        BUILTIN_FUNCTIONS.add("reduce");
        BUILTIN_FUNCTIONS.add("indices");
        BUILTIN_FUNCTIONS.add("min");
        BUILTIN_FUNCTIONS.add("max");
        BUILTIN_FUNCTIONS.add("cross");
        BUILTIN_FUNCTIONS.add("piecewise");
        BUILTIN_FUNCTIONS.add("piecewise_uneval");
        BUILTIN_FUNCTIONS.add("abs");
        BUILTIN_FUNCTIONS.add("and");
        BUILTIN_FUNCTIONS.add("or");
        BUILTIN_FUNCTIONS.add("in");
        BUILTIN_FUNCTIONS.add("integer");
        BUILTIN_FUNCTIONS.add("pow");
        BUILTIN_FUNCTIONS.add("div");
        BUILTIN_FUNCTIONS.add("mul");
        BUILTIN_FUNCTIONS.add("sub");
        BUILTIN_FUNCTIONS.add("add");
        BUILTIN_FUNCTIONS.add("sin");
        BUILTIN_FUNCTIONS.add("cos");
        BUILTIN_FUNCTIONS.add("tan");
        BUILTIN_FUNCTIONS.add("sinh");
        BUILTIN_FUNCTIONS.add("cosh");
        BUILTIN_FUNCTIONS.add("tanh");
        BUILTIN_FUNCTIONS.add("asin");
        BUILTIN_FUNCTIONS.add("acos");
        BUILTIN_FUNCTIONS.add("atan");
        BUILTIN_FUNCTIONS.add("asinh");
        BUILTIN_FUNCTIONS.add("acosh");
        BUILTIN_FUNCTIONS.add("atanh");
        BUILTIN_FUNCTIONS.add("Float");
        BUILTIN_FUNCTIONS.add("diagonal");
        BUILTIN_FUNCTIONS.add("transpose");
        BUILTIN_FUNCTIONS.add("cardinality");
    }
    /**
     * Owned by the repository and write-locked from construction until unlock(); every submodel
     * entry appends its submodel here.
     */
    private VmDocumentModel _docModel = new VmDocumentModel();
    /**
     * Maps the name given at creation to its entry. Submodel and component entries share this map,
     * so a later entry with the same name replaces the earlier one while any submodel already
     * appended stays in the document.
     */
    private Map<String, VmModelicaRepositoryEntry> _entries = new HashMap<String, VmModelicaRepositoryEntry>();
    /**
     * Checked together with BASE_TYPES as names that count as resolved.
     */
    private Set<String> _typeNames = new HashSet<String>();
    /**
     * Resolvers for Dag names that resolveDag could not resolve; unlock() clears the list before
     * component parameters are processed.
     */
    private List<Resolvable> _unresolved = new ArrayList<Resolvable>();
    /**
     * Must be set before addBuiltins() and unlock(); it switches builtin creation to the Modelica
     * library and lets names found in that library count as resolved.
     */
    private boolean _useStandardModelicaLibrary = false;

    // Used to identify a source directory; provides support for reading referenced libraries
    private String _sourceDir = null;

    /**
     * Set together with _libraryName by setLibraryParse and returned by getLibraryDotm.
     */
    private String _libraryParse = null;
    private String _libraryName = null;

    /**
     * Takes the document write lock and does not release it; unlock() is the matching release, so
     * entries have to be added between construction and unlock().
     */
    public VmModelicaRepository() {
        WmiModelLock.writeLock(_docModel, true);
        try {
            int count = _docModel.getChildCount();
            // Removes every child after the first, so only the child at index 0 of the new
            // document remains and submodels created later follow it.
            _docModel.removeChildren(1, count - 1);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }
    }

    public VmDocumentModel getDocumentModel() {
        return _docModel;
    }

    /**
     * True only when the library found for the name is the very object registered as Modelica;
     * names found in another library, or in none, give false.
     */
    public boolean isStandardModelica(String modelName) {
        boolean result = false;
        VmModelicaLibrary vmml = VmModelicaLibrary.findLibrary(modelName);
        if (vmml != null) {
            result = vmml == VmModelicaLibrary.getLibrary("Modelica");
        }
        return result;
    }

    public void setUseStandardLibrary(boolean flag) {
        _useStandardModelicaLibrary = flag;
    }

    /**
     * Registers the language's predefined types as library entries so names such as Real or
     * StateSelect resolve like parsed classes.
     */
    public void addBuiltins() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // With the standard library in use the predefined types come from it, so no hand-built
        // entries are added.
        if (_useStandardModelicaLibrary) {
            VmModelicaLibrary.createLibrary("Modelica");
            return;
        }

        // Each built-in type gets one value state variable whose type is in BASE_TYPES, so lookups
        // stop there, plus its attribute parameters with default values.
        VmModelicaRepositoryEntry bo = createSubmodelEntry("Real");
        bo.addAttribute("name", "Real");
        bo.addAttribute("library", Boolean.TRUE);
        bo.addAttribute("type", "type");
        List<VmModelStateVariable> state = new ArrayList<VmModelStateVariable>();
        state.add(new VmModelStateVariable("value", "RealType", false, "Built in type for real valued data"));
        bo.addAttribute("state", state);
        List<VmModelParameter> parm = new ArrayList<VmModelParameter>();
        // One Dag with empty data, shared as the default of every string attribute below.
        Dag noString = Dag.createDag(7, null, "", false);
        parm.add(new VmModelParameter("quantity", "StringType", noString, ""));
        parm.add(new VmModelParameter("unit", "StringType", noString, ""));
        parm.add(new VmModelParameter("displayUnit", "StringType", noString, ""));
        parm.add(new VmModelParameter("min", "RealType", NEG_INF, ""));
        parm.add(new VmModelParameter("max", "RealType", INF, ""));
        // This start default is what getValueFromType hands out for parameters of type Real whose
        // value is empty.
        parm.add(new VmModelParameter("start", "RealType", DagConstants.ZERO, ""));
        parm.add(new VmModelParameter("fixed", "Boolean", DagUtil.createNameDag("false"), ""));
        parm.add(new VmModelParameter("nominal", "RealType", DagConstants.EMPTY, ""));
        bo.addAttribute("parameters", parm);
        // Called after the parameters attribute is set, so hiding acts on the list just added.
        bo.hideParameters();
        bo = createSubmodelEntry("Integer");
        bo.addAttribute("name", "Integer");
        bo.addAttribute("library", Boolean.TRUE);
        bo.addAttribute("type", "type");
        state = new ArrayList<VmModelStateVariable>();
        state.add(new VmModelStateVariable("value", "IntegerType", false, "Built in type for integer valued data"));
        bo.addAttribute("state", state);
        parm = new ArrayList<VmModelParameter>();
        parm.add(new VmModelParameter("quantity", "StringType", noString, ""));
        parm.add(new VmModelParameter("min", "RealType", NEG_INF, ""));
        parm.add(new VmModelParameter("max", "RealType", INF, ""));
        parm.add(new VmModelParameter("start", "RealType", DagConstants.ZERO, ""));
        parm.add(new VmModelParameter("fixed", "Boolean", DagUtil.createNameDag("false"), ""));
        bo.addAttribute("parameters", parm);
        bo.hideParameters();
        bo = createSubmodelEntry("Boolean");
        bo.addAttribute("name", "Boolean");
        bo.addAttribute("library", Boolean.TRUE);
        bo.addAttribute("type", "type");
        state = new ArrayList<VmModelStateVariable>();
        state.add(new VmModelStateVariable("value", "BooleanType", false, "Built in type for boolean valued data"));
        bo.addAttribute("state", state);
        parm = new ArrayList<VmModelParameter>();
        parm.add(new VmModelParameter("quantity", "StringType", noString, ""));
        parm.add(new VmModelParameter("start", "BooleanType", DagConstants.ZERO, ""));
        parm.add(new VmModelParameter("fixed", "Boolean", DagUtil.createNameDag("false"), ""));
        bo.addAttribute("parameters", parm);
        bo.hideParameters();
        bo = createSubmodelEntry("String");
        bo.addAttribute("name", "String");
        bo.addAttribute("library", Boolean.TRUE);
        bo.addAttribute("type", "type");
        state = new ArrayList<VmModelStateVariable>();
        state.add(new VmModelStateVariable("value", "StringType", false, "Built in type for string valued data"));
        bo.addAttribute("state", state);
        parm = new ArrayList<VmModelParameter>();
        parm.add(new VmModelParameter("quantity", "StringType", noString, ""));
        parm.add(new VmModelParameter("start", "StringType", noString, ""));
        bo.addAttribute("parameters", parm);
        bo.hideParameters();

        // StateSelect is a record whose five constants carry the integers 1 to 5; containsName
        // searches constants first, so a dotted name reaching this record finds them.
        bo = createSubmodelEntry("StateSelect");
        bo.addAttribute("name", "StateSelect");
        bo.addAttribute("library", Boolean.TRUE);
        bo.addAttribute("type", "record");
        List<VmModelParameter> constants = new ArrayList<VmModelParameter>();
        constants.add(new VmModelParameter("never", "Integer", DagUtil.createIntDag(1), "Do not use as state"));
        constants.add(new VmModelParameter("avoid", "Integer", DagUtil.createIntDag(2), "Use as state if it cannot be avoided"));
        constants.add(new VmModelParameter("default", "Integer", DagUtil.createIntDag(3), "Use as state if appropriate"));
        constants.add(new VmModelParameter("prefer", "Integer", DagUtil.createIntDag(4), "Prefer using as state"));
        constants.add(new VmModelParameter("always", "Integer", DagUtil.createIntDag(5), "Force use as state"));
        bo.addAttribute("constants", constants);
        bo.hideParameters();
    }

    /**
     * Creating the entry appends a new library submodel to the document. Registering under a name
     * replaces any earlier entry of that name in the map, but the earlier submodel stays in the
     * document.
     */
    public VmModelicaRepositoryEntry createSubmodelEntry(String name) throws WmiNoWriteAccessException {
        VmModelicaRepositoryEntry entry = new VmSubmodelEntry();
        _entries.put(name, entry);
        entry.setEntryName(name);
        return entry;
    }

    /**
     * The component adds its content to the parent's diagram canvas, and dim is stored on the
     * entry; its name goes into the same map as class names.
     */
    public VmModelicaRepositoryEntry createComponentEntry(VmModelicaRepositoryEntry parent, String name, Dag dim) throws WmiNoWriteAccessException {
        VmComponentEntry entry = new VmComponentEntry(parent);
        _entries.put(name, entry);
        entry.setEntryName(name);
        entry.setDimensions(dim);
        return entry;
    }

    /**
     * Removes whatever entry has this name, submodel or component alike; a submodel already
     * appended to the document remains there.
     */
    public void removeComponentEntry(String name) {
        _entries.remove(name);
    }

    /**
     * When the suppress equations flag is set, then the set of equations will be suppressed. This is done by
     * resetting the equations of each submodel.
     */
    private static boolean _suppressEquations = false;

    /**
     * Set or reset the suppress equations flag.
     * 
     * @param value
     *            The new setting.
     */
    public static void suppressEquations(boolean value) {
        // Static, so the setting applies to every repository instance and stays until changed
        // again.
        _suppressEquations = value;
    }

    public void setSourceDir(String sourceDir) {
        _sourceDir = sourceDir;
    }

    public String getSourceDir() {
        return _sourceDir;
    }

    /**
     * Records the library's name together with its parse text; getLibraryDotm returns the parse
     * text.
     */
    public void setLibraryParse(String name, String parse) {
        _libraryName = name;
        _libraryParse = parse;
    }

    public String getLibraryName() {
        return _libraryName;
    }

    public String getLibraryDotm() {
        return _libraryParse;
    }

    /**
     * Runs the resolution passes in a fixed order and releases the write lock taken by the
     * constructor; it is meant to run once, after all entries are added.
     */
    public void unlock() {
        try {

            // Type, extends and component class names are qualified first, so flattening and the
            // later lookups of parameter types see full names.
            resolveNames();
            VmModelFlattener.flattenSubmodels(_docModel);
            // Names inside parameter values are resolved only after types are qualified and
            // submodels flattened.
            resolveModelParameters();

            for (Iterator itr = _unresolved.iterator(); itr.hasNext();) {
                Resolvable r = (Resolvable) itr.next();
                String modelName = null;
                WmiModel model = r.getModel();
                if (model != null) {
                    WmiAttributeSet attrs = model.getAttributesForRead();
                    if (attrs instanceof VmSubmodel.VmSubmodelAttributeSet) {
                        modelName = ((VmSubmodelAttributeSet) attrs).getName();
                        if (_useStandardModelicaLibrary && isStandardModelica(modelName)) {
                            continue;
                        }
                    }
                }
            }
            // Clearing here means that afterwards the list holds only names the
            // component-parameter pass failed to resolve.
            _unresolved.clear();

            resolveComponentParameters();

            if (_suppressEquations) {
                removeEquations();
            }

            addInitialConditions();

            // One update after all passes have changed the document, while the lock is still held.
            _docModel.update(null);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
        // Runs after the catch blocks, so a logged access exception still releases the
        // constructor's lock.
        WmiModelLock.writeUnlock(_docModel);
    }

    /*
     * This method checks to see if the content exists that will cause the submodel to be retained.
     * Content that keeps a model is as follows:
     * 
     * 1. If any of the following attributes exist: parameters, state, constants, enumerations or equations.
     * 2. If the restriction type is 3 or 4.
     * 3. If the diagram canvas of the model contains any icons.
     */
    private boolean containsContent(VmSubmodel sm) throws WmiNoReadAccessException {
        // Each nested check reads the next list only when the previous one is null or empty, and
        // any non-empty list sets result to true.
        boolean result = false;
        VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodelAttributeSet) sm.getAttributesForRead();
        if (attrs.getType() == 4 ||
            attrs.getType() == 3) {

            result = true;
        }

        List list = attrs.getParameters();
        if (list == null || list.size() <= 0) {

            list = attrs.getState();
            if (list == null || list.size() <= 0) {

                list = attrs.getConstants();
                if (list == null || list.size() <= 0) {

                    list = attrs.getEnumerations();
                    if (list == null || list.size() <= 0) {

                        list = attrs.getEquations();
                        if (list == null || list.size() <= 0) {
                        } else {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                } else {
                    result = true;
                }
            } else {
                result = true;
            }
        } else {
            result = true;
        }

        if (result == false) {

            // The canvas is scanned only when no attribute kept the submodel, and the first icon
            // found is enough.
            VmDiagramModel canvas = sm.getDiagramCanvas();
            int count = canvas.getChildCount();
            for (int i = 0; i < count; i++) {
                WmiModel child = canvas.getChild(i);
                if (child instanceof VmIconModel) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Only direct children of the document are visited; each submodel's equations are reset on its
     * attribute set, which is then stored back on the submodel.
     */
    private void removeEquations() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        int count = _docModel.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel child = _docModel.getChild(i);
            if (child instanceof VmSubmodel) {
                VmSubmodel submodel = (VmSubmodel) child;
                VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodelAttributeSet) submodel.getAttributes();
                attrs.resetEquations();
                submodel.setAttributes(attrs);
            }
        }
    }

    /*
     * This method adds initial conditions to each top level submodel.
     */
    private void addInitialConditions() throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Only direct children of the document get initial conditions, and the per-submodel work
        // is done by VmParameterValidator.
        int count = _docModel.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel child = _docModel.getChild(i);
            if (child instanceof VmSubmodel) {
                VmParameterValidator.addInitialConditions((VmSubmodel) child);
            }
        }
    }

    /*
     * Resolves the names used in the parameter values of every submodel. Empty values are filled in
     * from the start value of the parameter type.
     */
    private void resolveModelParameters() throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Locate all submodel parameters
        WmiModelMatchCondition matchCondition = WmiModelSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG);
        // A depth-first search over every layered model, so nested submodels are visited as well
        // as top-level ones.
        Iterator itr = WmiModelSearcher.searchDepthFirstForward(_docModel, matchCondition).iterator();
        while (itr.hasNext()) {
            WmiModel model = (WmiModel) itr.next();
            if (model instanceof VmSubmodel) {
                VmSubmodel submodel = (VmSubmodel) model;
                // Never change values in the Main section
                if (submodel.getModelName().equals("Main")) {
                    continue;
                }
                WmiAttributeSet attrs = submodel.getAttributesForRead();
                if (attrs instanceof VmSubmodelAttributeSet) {

                    // The list is changed in place: slots are replaced with set, and the resolver
                    // that resolveDag builds writes a resolved name back at the same index.
                    List parms = ((VmSubmodelAttributeSet) attrs).getParameters();
                    int index = 0;
                    if (parms != null) {
                        for (int i = 0; i < parms.size(); i++) {
                            VmModelParameter p = (VmModelParameter) parms.get(i);
                            Dag valueDag = p.getValue();
                            // A parameter without any value is left untouched.
                            if (valueDag == null) {
                                index++;
                                continue;
                            }
                            // An empty node of this kind is filled from the parameter's type: if
                            // the type, or a type it extends, has a start parameter, that value is
                            // copied in. For example a parameter of type Real with an empty value
                            // gets the start of the built-in Real entry when that entry exists.
                            // When nothing is found the slot keeps its empty value.
                            if (valueDag.getType() == 29 && valueDag.getLength() == 0) {

                                String typename = p.getType();
                                Dag d = getValueFromType(typename);
                                if (d != null) {
                                    VmModelParameter n = new VmModelParameter(p.getName(), typename, d, p.getComment());
                                    parms.set(index, n);
                                }
                            } else {
                                // No parent Dag is passed, so a value that is a bare name is
                                // rewritten in the parameter list slot, while names deeper in the
                                // value are rewritten in their parent Dag.
                                resolveDag(submodel, parms, valueDag, null, index, null);
                            }
                            // The index advances for every parameter, including skipped null
                            // values, so it stays equal to i.
                            index++;
                        }
                    }
                }
            }
        }
    }

    /*
     * Resolves the names used in the parameter values of every component icon.
     */
    private void resolveComponentParameters() throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Locate all component parameters
        WmiModelMatchCondition matchCondition = WmiModelSearcher.matchModelTag(VmModelTag.VM_ICON_TAG);
        // Every icon is found depth first, including icons on canvases of nested submodels.
        Iterator itr = WmiModelSearcher.searchDepthFirstForward(_docModel, matchCondition).iterator();
        while (itr.hasNext()) {
            WmiModel model = (WmiModel) itr.next();
            if (model instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) model;
                List parms = icon.getParameters();
                if (parms != null) {
                    int index = 0;
                    for (Iterator iItr = parms.iterator(); iItr.hasNext();) {
                        VmModelParameter p = (VmModelParameter) iItr.next();
                        Dag valueDag = p.getValue();
                        // Icon values go through the same path as submodel values, but resolveDag
                        // looks names up in the submodel that owns the icon's canvas.
                        resolveDag(icon, parms, valueDag, null, index++, null);
                    }
                }
            }
        }
    }

    /**
     * Finds the start value for a type name: first a start parameter of the type's own submodel,
     * then recursively through its extends in list order, returning the first non-null value. For
     * example a type Voltage that extends Real and has no start of its own yields Real's start.
     * Unknown type names, or entries without a submodel, give null.
     */
    private Dag getValueFromType(String typeName) throws WmiNoReadAccessException {
        Dag result = null;
        VmModelicaRepositoryEntry mre = _entries.get(typeName);
        if (mre != null) {
            VmSubmodel sm = mre.getSubmodel();
            if (sm != null) {

                WmiAttributeSet attrs = sm.getAttributesForRead();
                List parms = ((VmSubmodelAttributeSet) attrs).getParameters();
                if (parms != null) {

                    for (Iterator itr = parms.iterator(); itr.hasNext();) {

                        VmModelParameter p = (VmModelParameter) itr.next();
                        if (p.getName().equals("start")) {
                            result = p.getValue();
                            break;
                        }
                    }
                }

                if (result == null) {

                    List extnds = ((VmSubmodelAttributeSet) attrs).getExtends();
                    if (extnds != null) {

                        for (Iterator itr = extnds.iterator(); itr.hasNext();) {

                            String extndType = (String) itr.next();
                            result = getValueFromType(extndType);
                            if (result != null) {
                                break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /*
     * Attempts to resolve the names referenced in the Dag. The model is examined for clues;
     * names that cannot be resolved are remembered as unresolved.
     */
    private void resolveDag(WmiModel model, List parms, Dag dag, Dag parent, int pindex, String reduceIterator) {

        // Nodes of this kind are treated as calls: child 0 names the callee and child 1 holds the
        // argument list.
        if (dag.getType() == 18) {
            Dag n = dag.getChild(0);
            Dag d = dag.getChild(1);
            boolean isBuiltin = false;
            boolean clearFlag = false;
            boolean resolveArguments = true;

            // Only a callee given as a plain name can be a builtin; any other callee is resolved
            // like an ordinary expression.
            if (n.getType() == 8) {
                String name = n.getData();
                if (name == null || !BUILTIN_FUNCTIONS.contains(name)) {
                } else {

                    isBuiltin = true;
                    // For reduce, the first argument that is itself an in call supplies the
                    // iterator, namely the first item of that call's arguments, e.g. k in in(k,
                    // r). Later uses of k are then not looked up.
                    if (name.equals("reduce")) {
                        int count = d.getLength();
                        for (int i = 0; i < count; i++) {
                            Dag p = d.getChild(i);
                            String argument = null;
                            if (p.getType() == 18) {
                                argument = p.getChild(0).getData();
                                if (argument != null && argument.equals("in")) {
                                    reduceIterator = p.getChild(1).getChild(0).getData();
                                    clearFlag = true;
                                    break;
                                }
                            }
                        }
                    } else if (name.equals("in") && reduceIterator == null) {
                        // A bare in call outside a reduce takes its first argument as the
                        // iterator, while inside a reduce the iterator already set is kept.
                        reduceIterator = d.getChild(0).getData();
                        clearFlag = true;
                    } else if (name.equals("cardinality")) {
                        // The arguments of cardinality are skipped entirely, so names in them are
                        // never resolved or recorded.
                        resolveArguments = false;
                    }
                }
            }

            // Builtin callees are not resolved. The arguments are visited with this call as parent
            // and slot 1, so a bare-name argument list is rewritten there.
            if (isBuiltin == false) {
                resolveDag(model, null, n, dag, 0, reduceIterator);
            }
            if (resolveArguments) {
                resolveDag(model, null, d, dag, 1, reduceIterator);
            }

            // The 'in' expression is associated with an unevaluated expression and we must clear it when done
            if (clearFlag) {
                reduceIterator = null;
            }

            return;
        } else if (dag.getType() == 8) {

            String name = dag.getData();
            // Names starting with world. and the current reduction iterator are left as they are.
            if (name.startsWith("world.") || name.equals(reduceIterator)) {
                return;
            }

            // The resolver points at the slot holding the name: the child of the parent Dag when
            // there is one, otherwise the entry of parms at pindex, so a successful resolution
            // rewrites the name in place.
            VmDagResolver r = null;
            if (parent != null) {
                r = new VmDagResolver(model, parent, pindex);
            } else {
                r = new VmDagResolver(model, parms, pindex);
            }

            boolean resolved = false;

            // The model is write-locked because resolving can rewrite its attributes; the finally
            // block releases it on every path.
            WmiModelLock.writeLock(model, true);
            try {
                String libraryName = null;
                // If contained within a submodel then ...otherwise we have an external name
                if (model instanceof VmSubmodel) {

                    // Inside a submodel the name may be one of its own members or a component on
                    // its diagram canvas.
                    resolved = resolveViaSubmodel((VmSubmodel) model, name);

                } else if (model instanceof VmIconModel) {

                    // The parent of the parent might be a submodel. If so, then have a look in the list of components
                    WmiCompositeModel cm = model.getParent().getParent();
                    if (cm instanceof VmSubmodel) {

                        resolved = resolveViaSubmodel((VmSubmodel) cm, name);
                    }
                }

                VmSubmodel submodel = null;

                // If the name is a library, create the model here
                if (libraryName != null) {
                    VmModelicaRepositoryEntry e = _entries.get(libraryName);
                    if (e == null) {
                        VmModelicaLibrary vml = VmModelicaLibrary.findLibrary(libraryName);
                        try {
                            if (vml != null) {
                                Dag dag1 = vml.getModel(libraryName);
                                VmModelReader vmr = new VmModelReader();
                                submodel = new VmSubmodel((VmDocumentModel) model.getDocument());
                                vmr.loadModel(dag1, submodel);
                                submodel.addAttribute("name", libraryName);

                            }
                        } catch (IOException e1) {
                            WmiErrorLog.log(e1);
                        }
                    } else {
                        submodel = e.getSubmodel();
                    }
                }

                // Check if the name lives in the submodel
                if (resolved == false && submodel != null) {
                    resolved = containsName(submodel, name);
                }

                // Names still not found go through the general lookup: base types, a known dotted
                // prefix, enclosing classes and then imports.
                if (resolved == false) {
                    if (resolveName(r) == false) {
                        // Remember the name as unresolved
                        _unresolved.add(r);
                    }
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(model);
            }
        } else {

            // For any other node each child is visited with this node as parent and its index as
            // slot, so a resolved name replaces exactly that child.
            int count = dag.getLength();
            for (int i = 0; i < count; i++) {
                resolveDag(model, null, dag.getChild(i), dag, i, reduceIterator);
            }
        }
    }

    /**
     * Returns true for a member of sm, or for a component on sm's diagram canvas whose name
     * matches the first part of the name. For a dotted name the rest is looked up recursively in
     * the component's class. For example r1.R resolves when an icon named r1 or Pkg.r1 has a class
     * with a member R. The class comes from _entries or is loaded from a library.
     */
    private boolean resolveViaSubmodel(VmSubmodel sm, String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The name may be a member of the submodel, or refer to a component on its diagram canvas
        // (with the rest of a dotted name being a member of the component's model).

        boolean resolved = containsName(sm, name);
        if (resolved == false) {

            int index = name.indexOf(".");
            // Only the part before the first dot is compared with component names.
            String lname = (index > 0) ? name.substring(0, index) : name;
            VmDiagramModel canvas = sm.getDiagramCanvas();
            int count = canvas.getChildCount();
            for (int i = 0; i < count; i++) {
                WmiModel child = canvas.getChild(i);
                if (child instanceof VmIconModel) {
                    String cName = ((VmIconModel) child).getComponentName();
                    // Component names are compared by their last segment only.
                    int dot = cName.lastIndexOf(".");
                    if (dot > 0) {
                        cName = cName.substring(dot + 1);
                    }

                    if (cName.equals(lname)) {

                        String cModelName = ((VmIconModel) child).getModelName();
                        if (index < 0) {
                            // The case of a simple path name. We found it. Done.
                            resolved = true;
                            break;
                        } else {
                            // See if the name can be found in the model of the given component.
                            String nName = name.substring(index + 1);
                            VmSubmodel sm2 = null;
                            VmModelicaRepositoryEntry e = _entries.get(cModelName);
                            if (e == null) {
                                // Look for the model in the libraries
                                VmModelicaLibrary vml = VmModelicaLibrary.findLibrary(cModelName);
                                try {
                                    if (vml != null) {
                                        Dag dag1 = vml.getModel(cModelName);
                                        VmModelReader vmr = new VmModelReader();
                                        // A library class is read into a new submodel built for
                                        // the same document each time it is needed; it is not
                                        // added to _entries.
                                        sm2 = new VmSubmodel((VmDocumentModel) sm.getDocument());
                                        vmr.loadModel(dag1, sm2);
                                        sm2.addAttribute("name", cModelName);
                                    }
                                } catch (IOException e1) {
                                    WmiErrorLog.log(e1);
                                }
                            } else {
                                sm2 = e.getSubmodel();
                            }

                            if (sm2 != null) {
                                resolved = resolveViaSubmodel(sm2, nName);
                            }
                        }
                        // The search stops at the first matching component, whether or not the
                        // rest of the name was found in its class.
                        break;
                    }
                }
            }
        }
        return resolved;
    }

    /**
     * Qualifies type names in two passes: first each icon's class name, then each layered model's
     * extends, parameter types and state types. Names that are already entries are skipped, and
     * resolveName rewrites a name through its resolver when it finds one. Resolvers that fail here
     * are not kept in _unresolved; failed parameter and state types are only printed.
     */
    private void resolveNames() throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Locate all components and resolve their type names.
        WmiModelMatchCondition matchCondition = WmiModelSearcher.matchModelTag(VmModelTag.VM_ICON_TAG);
        Iterator itr = WmiModelSearcher.searchDepthFirstForward(_docModel, matchCondition).iterator();
        while (itr.hasNext()) {
            WmiModel model = (WmiModel) itr.next();
            if (model instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) model;
                String name = icon.getModelName();
                if (isResolvedEntry(name) == false) {
                    VmComponentResolver r = new VmComponentResolver(icon);
                    if (resolveName(r) == false) {
                    }
                }
            }
        }

        // Scan interfaces looking for types that are not resolved entries and try to resolve them
        // (via the hierarchy or imports).
        WmiModelMatchCondition condition = WmiModelSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG);
        itr = WmiModelSearcher.searchDepthFirstForward(_docModel, condition).iterator();
        while (itr.hasNext()) {
            WmiModel model = (WmiModel) itr.next();
            WmiAttributeSet attrs = model.getAttributesForRead();
            if (attrs instanceof VmSubmodelAttributeSet) {

                List list = ((VmSubmodelAttributeSet) attrs).getExtends();
                if (list != null) {

                    for (int i = 0; i < list.size(); i++) {

                        String name = (String) list.get(i);
                        if (isResolvedEntry(name)) {
                            continue;
                        }

                        Resolvable r = new VmExtendsResolver((VmSubmodel) model, i);

                        if (resolveName(r) == false) {
                        }
                    }
                }

                list = ((VmSubmodelAttributeSet) attrs).getParameters();
                if (list != null) {

                    for (int i = 0; i < list.size(); i++) {

                        VmModelParameter parm = (VmModelParameter) list.get(i);
                        String name = parm.getType();
                        if (isResolvedEntry(name)) {
                            continue;
                        }

                        Resolvable r = new VmParameterResolver((VmSubmodel) model, i);

                        if (resolveName(r) == false) {
                            System.err.println("unable to resolve " + name);
                        }
                    }
                }

                list = ((VmSubmodelAttributeSet) attrs).getState();
                if (list != null) {
                    
                    for (int i = 0; i < list.size(); i++) {

                        VmModelStateVariable state = (VmModelStateVariable) list.get(i);
                        String name = state.getType();
                        if (isResolvedEntry(name)) {
                            continue;
                        }

                        Resolvable r = new VmStateResolver((VmSubmodel) model, i);

                        if (resolveName(r) == false) {
                            System.out.println("unable to resolve " + name);
                        }
                    }
                }
            }
        }
    }

    /**
     * A name counts as resolved if it is an entry; otherwise, with the standard library in use, if
     * that library holds it, and without it, if the name carries the prefix checked below.
     */
    private boolean isResolvedEntry(String name) {
        boolean result = false;
        if (_entries.containsKey(name)) {
            result = true;
        } else {
            if (_useStandardModelicaLibrary) {
                result = isStandardModelica(name);
            } else if (name.startsWith("MapleSim")) {
                // Names in the MapleSim library are treated as resolved
                result = true;
            }
        }

        return result;
    }

    /*
     * Attempts to resolve a name refercence by address in a resolver.
     */
    private boolean resolveName(Resolvable r) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Base types and known type names return true without any renaming.
        boolean result = false;
        String name = r.getName();
        // Check here to see if it is one of the basic types of the language.
        if (BASE_TYPES.contains(name) || _typeNames.contains(name)) {
            result = true;
        }

        // For a dotted name the prefix alone decides this step and overrides the base-type result.
        // For example Modelica.SIunits.Voltage counts as resolved, unchanged, when
        // Modelica.SIunits is an entry; the last segment is not checked.
        int index = name.lastIndexOf(".");
        if (index > 0) {
            String modelName = name.substring(0, index);
            result = isResolvedEntry(modelName);
        }

        // Fully qualify the type name using a name in the hierarchy, then try the imports.
        if (result == false) {
            // One import set is filled while the enclosing classes are walked and is then reused
            // for the import search.
            Set importList = new HashSet();
            result = resolveViaHierarchy(r, importList);
            if (result == false) {
                result = resolveViaImports(r, importList);
            }
        }

        return result;
    }

    /**
     * Tries the name relative to each enclosing class name, innermost first. For example inside
     * class A.B.C a name x is tried as A.B.C.x, then A.B.x, then A.x; the bare x is not tried
     * here. Imports of every prefix that fails are collected for resolveViaImports.
     */
    private boolean resolveViaHierarchy(Resolvable r, Set importList) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        boolean result = false;
        WmiModel model = r.getModel();
        // Resolvers on icons or other non-layered models start from their nearest layered
        // ancestor.
        if (model.getTag() != VmModelTag.VM_LAYERED_TAG) {
            WmiModelMatchCondition condition = WmiModelSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG);
            model = WmiModelSearcher.findFirstAncestor(r.getModel(), condition);
        }

        WmiAttributeSet attrs = model.getAttributesForRead();
        if (attrs instanceof VmSubmodelAttributeSet) {
            String modelName = ((VmSubmodelAttributeSet) attrs).getName();
            String name = r.getName();
            int lastIndex = modelName.length();

            // The named entity can be found relative to an ancestor of the input model
            while (result == false && lastIndex > 0) {
                String ancestorName = modelName.substring(0, lastIndex);
                result = resolveName(r, ancestorName, name);
                if (result == false) {

                    // Collect the imports along the way for a second attempt at resolving.
                    VmDocumentModel tree = (VmDocumentModel) model.getDocument();
                    collectImports(tree, ancestorName, importList);
                    // Searching back from the character before the current end drops one segment
                    // per step; after the first segment it yields -1, which ends the loop.
                    lastIndex = modelName.lastIndexOf(".", lastIndex - 1);
                }
            }
        }
        return result;
    }

    /**
     * Adds the import strings of the named class and, recursively, of every class it extends. The
     * class is looked up by name in the document, and an unknown name adds nothing.
     */
    private void collectImports(VmDocumentModel tree, String modelName, Set importList) throws WmiNoReadAccessException {

        VmSubmodel sm = tree.getSubmodel(modelName);
        WmiAttributeSet attrs = (sm != null) ? sm.getAttributesForRead() : null;
        if (attrs instanceof VmSubmodelAttributeSet) {
            List list = ((VmSubmodelAttributeSet)attrs).getImports();
            if (list != null) {
                for (Iterator itr = list.iterator(); itr.hasNext();) {
                    String name = (String) itr.next();
                    importList.add(name);
                }
            }

            // Also walk the extended classes, whose imports apply as well
            list = ((VmSubmodelAttributeSet)attrs).getExtends();
            if (list != null) {
                for (Iterator itr = list.iterator(); itr.hasNext();) {
                    String cName = (String) itr.next();
                    collectImports(tree, cName, importList);
                }
            }
        }

    }

    /*
     * If we have a partially qualified name it may be found using an import. This call is used to complete the resolution of
     * those.
     */
    private boolean resolveViaImports(Resolvable r, Set importList) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Splits off the first segment of the name and puts a dot before it: SI.Voltage gives .SI
        // with postfix Voltage, while Voltage gives .Voltage with no postfix.
        boolean result = false;
        String name = r.getName();
        if (name != null) {
            int index = name.indexOf('.');
            String pstr = (index > 0) ? name.substring(0, index) : name;
            // The leading dot makes the later endsWith test match whole segments only, so .Voltage
            // matches Modelica.SIunits.Voltage but not MyVoltage.
            pstr = "." + pstr;
            String postfix = (index > 0) ? name.substring(index + 1) : null;

            result = resolveViaImports(r, pstr, postfix, importList);
        }
        return result;
    }

    private boolean resolveViaImports(Resolvable r, String name, String postfix, Set importList) throws WmiNoWriteAccessException,
            WmiNoReadAccessException {
        boolean result = false;
        for (Iterator itr = importList.iterator(); itr.hasNext();) {
            String imp = (String) itr.next();
            int index=imp.indexOf("=");
            if(index>0){
                String key=imp.substring(0,index);
                String value=imp.substring(index+1);
                if(key.equals("msim/*")&&value.endsWith(".*")){
                   // Only the star is dropped and the trailing dot kept, so A.B.* becomes A.B.
                   // before the name is appended.
                   value=value.substring(0,value.length()-1);
                   value=value+r.getName();
                   if(isResolvedEntry(value)){
                      r.setName(value);
                      result=true;
                      return result;
                   }
                }else if(key.equals(name.substring(1))){
                    
                    boolean resolved=resolveName(r,value,postfix);
                    if(resolved){
                        return true;
                     }
                }
                 
            }
            

            // This test also runs for key=value imports, against the whole import string.
            if (result == false && imp.endsWith(name)) {
                result = resolveName(r, imp, postfix);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Builds name.postfix and accepts it, renaming the resolver, when it is an entry, a base type
     * or a known type name. Otherwise the last segment is looked for as a member of the class
     * named by the rest, then in the classes that class extends. With no such class and a dotted
     * postfix, the lookup goes through a state variable's type. Finally, with the standard library
     * in use, a full name found there returns true without any renaming.
     */
    private boolean resolveName(Resolvable r, String name, String postfix) throws WmiNoWriteAccessException, WmiNoReadAccessException {

        boolean result = false;
        String fullName = (postfix == null) ? name : name + "." + postfix;

        // Now that we have a model name plus postfix we can search the model for named components or child models.
        if (_entries.containsKey(fullName)) {
            result = true;
            r.setName(fullName);
        } else {

            if (BASE_TYPES.contains(fullName) || _typeNames.contains(fullName)) {
                result = true;
                r.setName(fullName);
            } else {

                // Split off the last part of the name and look for it as a member of the model named by the rest.
                int index = fullName.lastIndexOf(".");
                if (index > 0) {
                    String modelName = fullName.substring(0, index);
                    String memberName = fullName.substring(index + 1);
                    VmModelicaRepositoryEntry mre = _entries.get(modelName);
                    VmSubmodel sm = (mre != null) ? mre.getSubmodel() : null;

                    if (sm != null) {
                        result = containsName(sm, memberName);
                        if (result == true) {
                            // The resolver is renamed to the qualified name of the member.
                            r.setName(fullName);
                        } else {

                            // The entity may be declared within an extended class.
                            WmiAttributeSet attrs = sm.getAttributesForRead();
                            List ex = ((VmSubmodelAttributeSet) attrs).getExtends();
                            if (ex != null) {

                                for (Iterator itr = ex.iterator(); itr.hasNext();) {

                                    String exName = (String) itr.next();
                                    // Retries with the extended class in place of name but the
                                    // same postfix; for example with name A.B and postfix x, when
                                    // A.B has no member x and extends C, C.x is tried next.
                                    result = resolveName(r, exName, postfix);
                                    if (result) {
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // If no submodel exists, try to resolve the remaining dotted name through the state variables.
                        if (postfix != null && postfix.indexOf(".") > 0) {
                            result = resolveNameViaStateMapping(r, name, postfix);
                        }
                    }
                }
            }
        }

        // This check runs after all others and can only turn the result true; in that case the
        // resolver keeps its old name.
        if (_useStandardModelicaLibrary) {
            VmModelicaLibrary vml = VmModelicaLibrary.findLibrary(fullName);
            if (vml != null) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Finds the state variables of the entry called name whose name is the first segment of
     * postfix, and resolves the rest against their type; state p of type Pin turns p.v into a
     * lookup of Pin with postfix v. The loop does not stop at a match, so if names repeat the last
     * matching variable decides the result.
     */
    private boolean resolveNameViaStateMapping(Resolvable r, String name, String postfix) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        boolean result = false;
        VmModelicaRepositoryEntry mre = _entries.get(name);
        if (mre != null) {
            VmSubmodel sm = mre.getSubmodel();
            if (sm != null) {
                // Resolve the member through the type of the matching state variable.
                WmiAttributeSet attrs = sm.getAttributesForRead();
                List states = ((VmSubmodelAttributeSet) attrs).getState();
                if (states != null) {
                    int index = postfix.indexOf(".");
                    if (index > 0) {
                        String stateVar = postfix.substring(0, index);
                        String stateMbr = postfix.substring(index + 1);
                        for (Iterator itr = states.iterator(); itr.hasNext();) {
                            VmModelStateVariable stateVariable = (VmModelStateVariable) itr.next();
                            if (stateVar.equals(stateVariable.getName())) {
                                result = resolveName(r, stateVariable.getType(), stateMbr);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Looks for the name among constants, parameters and state variables, in that order;
     * components on the canvas are not checked here.
     */
    private boolean containsName(VmSubmodel sm, String name) throws WmiNoReadAccessException {
        boolean result = false;
        WmiAttributeSet attrs = sm.getAttributesForRead();
        if (attrs instanceof VmSubmodelAttributeSet) {

            VmSubmodelAttributeSet set = (VmSubmodelAttributeSet) attrs;
            if (containsName(set.getConstants(), name)) {

                // Look at constants
                result = true;
            } else if (containsName(set.getParameters(), name)) {

                // Look at parameters
                result = true;
            } else if (containsState(set.getState(), name)) {

                // Look at state variables
                result = true;
            }
        }
        return result;
    }

    /**
     * Matches by parameter name; the constants list is read through this same method, so its items
     * are VmModelParameter objects too.
     */
    private boolean containsName(List list, String name) {
        boolean result = false;
        if (list != null) {
            for (Iterator itr = list.iterator(); itr.hasNext();) {
                VmModelParameter p = (VmModelParameter) itr.next();
                String pName = p.getName();
                if (pName != null && pName.equals(name)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Matches by state variable name and gives false for a null list.
     */
    private boolean containsState(List list, String name) {
        boolean result = false;
        if (list != null) {
            for (Iterator itr = list.iterator(); itr.hasNext();) {
                VmModelStateVariable v = (VmModelStateVariable) itr.next();
                String vName = v.getName();
                if (vName != null && vName.equals(name)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Resolvable for a name inside a Dag, held either as a child slot of a parent Dag or as the
     * value of a parameter at an index in a list. getName reads the slot every time, so after
     * setName it returns the new name.
     */
    private class VmDagResolver implements Resolvable {

        private WmiModel _model;
        private List _list;
        private int _index;
        private Dag _parent;
        /**
         * Last name passed to setName, null until then.
         */
        private String _resolvedName = null;

        public VmDagResolver(WmiModel model, Dag parent, int index) {
            _model = model;
            _parent = parent;
            _index = index;
        }

        /**
         * List form: the name is the data of the value Dag of the parameter at the given index.
         */
        public VmDagResolver(WmiModel model, List list, int index) {
            _model = model;
            _list = list;
            _index = index;
        }

        public WmiModel getModel() {
            return _model;
        }

        public String getName() {
            String name = null;
            if (_parent != null) {
                Dag n = _parent.getChild(_index);
                name = n.getData();
            } else {
                // Here the parameter's value is read as the name node itself; this form is only
                // built when resolveDag had no parent Dag.
                VmModelParameter entry = (VmModelParameter) _list.get(_index);
                Dag n = entry.getValue();
                name = n.getData();
            }
            return name;
        }

        public String getResolvedName() {
            return _resolvedName;
        }

        public void setName(String newName) throws WmiNoWriteAccessException {
            _resolvedName = newName;

            if (_parent != null) {
                // The children are replaced as a whole array with a new name Dag at the slot.
                Dag[] dags = _parent.getChildrenAsArray();
                dags[_index] = DagUtil.createNameDag(newName);
                _parent.setChildren(dags);
            } else {
                VmModelParameter entry = (VmModelParameter) _list.get(_index);
                String eName = entry.getName();
                String typeName = entry.getType();
                Dag value = DagUtil.createNameDag(newName);
                String comment = entry.getComment();
                // Build a new parameter with the resolved value, carrying over the extra fields.
                VmModelParameter n = new VmModelParameter(eName, typeName, value, comment);
                Map extraFields = entry.getExtraFields();
                if (extraFields != null) {
                    for (Iterator itr = extraFields.keySet().iterator(); itr.hasNext();) {
                        String eFieldKey = (String) itr.next();
                        Dag eFieldVal = (Dag) extraFields.get(eFieldKey);
                        n.addExtraField(eFieldKey, eFieldVal);
                    }
                }
                // The updated list is set again as the parameters attribute of the model, which
                // may be a submodel or an icon.
                _list.set(_index, n);
                _model.addAttribute("parameters", _list);
            }
        }
    }

    /**
     * Shared code for resolvers that rewrite one item of a submodel attribute list by index:
     * subclasses choose the list, the name inside an item and how to rebuild the item. The index
     * must still point at the same item when setName runs.
     */
    private abstract class VmSubmodelAttributeResolver<T> implements Resolvable {

        protected VmSubmodel _submodel;
        protected int _index;

        VmSubmodelAttributeResolver(VmSubmodel submodel, int index) {
            _submodel = submodel;
            _index = index;
        }

        protected abstract List<T> getList(VmSubmodel.VmSubmodelAttributeSet attrs);

        protected abstract String getName(T parm);

        protected abstract void updateEntry(List<T> list, String newName) throws WmiNoWriteAccessException;

        /**
         * Reads through the read attribute set and returns null when the attributes are not
         * submodel attributes.
         */
        public String getName() throws WmiNoReadAccessException {
            String result = null;
            WmiAttributeSet attrs = _submodel.getAttributesForRead();
            if (attrs instanceof VmSubmodelAttributeSet) {
                List<T> list = getList((VmSubmodelAttributeSet) attrs);
                T parm = list.get(_index);
                result = getName(parm);
            }
            return result;
        }

        public void setName(String name) throws WmiNoWriteAccessException, WmiNoReadAccessException {
            // Writes go through the writable attribute set, whose list the subclass updates and
            // stores back on the submodel.
            WmiAttributeSet attrs = _submodel.getAttributes();
            if (attrs instanceof VmSubmodelAttributeSet) {
                List<T> list = getList((VmSubmodelAttributeSet) attrs);
                updateEntry(list, name);
            }
        }

        public WmiModel getModel() {
            return _submodel;
        }
    }

    /**
     * The name this resolver qualifies is the parameter's type, not its value.
     */
    private class VmParameterResolver extends VmSubmodelAttributeResolver<VmModelParameter> {

        private VmParameterResolver(VmSubmodel submodel, int index) {
            super(submodel, index);
        }

        @Override
        protected List<VmModelParameter> getList(VmSubmodelAttributeSet attrs) {
            return attrs.getParameters();
        }

        @Override
        protected String getName(VmModelParameter parm) {
            return parm.getType();
        }

        @Override
        protected void updateEntry(List<VmModelParameter> list, String newName) throws WmiNoWriteAccessException {
            VmModelParameter entry = list.get(_index);
            String eName = entry.getName();
            Dag value = entry.getValue();
            String comment = entry.getComment();
            // Build a new parameter with the resolved type, carrying over the extra fields.
            VmModelParameter n = new VmModelParameter(eName, newName, value, comment);
            Map extraFields = entry.getExtraFields();
            if (extraFields != null) {
                for (Iterator itr = extraFields.keySet().iterator(); itr.hasNext();) {
                    String eFieldKey = (String) itr.next();
                    Dag eFieldVal = (Dag) extraFields.get(eFieldKey);
                    n.addExtraField(eFieldKey, eFieldVal);
                }
            }
            list.set(_index, n);
            _submodel.addAttribute("parameters", list);
        }
    }

    /**
     * The name this resolver qualifies is the state variable's type; the rebuilt variable keeps
     * every other setting of the old one.
     */
    private class VmStateResolver extends VmSubmodelAttributeResolver<VmModelStateVariable> {

        VmStateResolver(VmSubmodel submodel, int index) {
            super(submodel, index);
        }

        @Override
        protected List<VmModelStateVariable> getList(VmSubmodelAttributeSet attrs) {
            return attrs.getState();
        }

        @Override
        protected String getName(VmModelStateVariable state) {
            return state.getType();
        }

        @Override
        protected void updateEntry(List<VmModelStateVariable> list, String newName) throws WmiNoWriteAccessException {
            VmModelStateVariable entry = list.get(_index);
            String eName = entry.getName();
            boolean isFlow = entry.isFlow();
            String comment = entry.getComment();
            Dag dim = entry.getDimensions();
            Dag start = entry.getStartValue();
            Dag fix = entry.getFixed();
            Dag value = entry.getValue();
            String direction = entry.getDirection();
            // Build a new state variable with the resolved type, carrying over the other settings.
            VmModelStateVariable n = new VmModelStateVariable(eName, newName, isFlow, comment, dim);
            n.setStartValue(start);
            n.setFixed(fix);
            n.setValue(value);
            n.setDirection(direction);
            list.set(_index, n);
            _submodel.addAttribute("state", list);
        }
    }

    /**
     * The name is the extends entry itself; setName replaces that string and stores the list back
     * as the extends attribute.
     */
    private class VmExtendsResolver implements Resolvable {

        private VmSubmodel _submodel;
        private int _index;

        VmExtendsResolver(VmSubmodel submodel, int index) {
            _submodel = submodel;
            _index = index;
        }

        public String getName() throws WmiNoReadAccessException {
            String result = null;
            WmiAttributeSet attrs = _submodel.getAttributesForRead();
            if (attrs instanceof VmSubmodelAttributeSet) {
                List list = ((VmSubmodelAttributeSet) attrs).getExtends();
                result = (String) (list.get(_index));
            }
            return result;
        }

        public void setName(String name) throws WmiNoWriteAccessException, WmiNoReadAccessException {
            WmiAttributeSet attrs = _submodel.getAttributes();
            if (attrs instanceof VmSubmodelAttributeSet) {
                List list = ((VmSubmodelAttributeSet) attrs).getExtends();
                list.set(_index, name);
                _submodel.addAttribute("extends", list);
            }
        }

        public WmiModel getModel() {
            return _submodel;
        }
    }

    /**
     * The name is the class name of a component icon, and setName writes it back to the icon.
     */
    private class VmComponentResolver implements Resolvable {

        private VmIconModel _icon;

        VmComponentResolver(VmIconModel icon) {
            _icon = icon;
        }

        public String getName() throws WmiNoReadAccessException {
            return _icon.getModelName();
        }

        public void setName(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            _icon.setModelName(name);
        }

        public WmiModel getModel() {
            return _icon;
        }
    }

    /**
     * Abstracts where a name lives, so lookup code can read it, rewrite it once qualified, and
     * find the model from which enclosing classes are searched.
     */
    private interface Resolvable {

        void setName(String name) throws WmiNoWriteAccessException, WmiNoReadAccessException;

        String getName() throws WmiNoReadAccessException;

        WmiModel getModel();
    }

    /**
     * Iterates the live key set of the entry map; adding entries during iteration may make the
     * iterator throw ConcurrentModificationException.
     */
    public Iterator<String> iterator() {
        return _entries.keySet().iterator();
    }

    public VmModelicaRepositoryEntry getEntry(String entryName) {
        return _entries.get(entryName);
    }

    /**
     * Returns the map's live key set, so removing a name from it also removes that entry.
     */
    public Set<String> getEntries() {
        return _entries.keySet();
    }

    /*
     * Saves the document model as a library to the given file.
     */
    public void save(String fileName) {

        // The first phase changes the document under a write lock; the second only reads it under
        // a read lock while converting and writing.
        WmiModelLock.writeLock(_docModel, true);
        try {
            // Step through all entries. Find the standard models and delete them.
            if (_useStandardModelicaLibrary) {
                int count = _docModel.getChildCount();
                // Walks backwards so removing a child does not shift the indices still to be
                // visited.
                for (int i = count - 1; i >= 0; i--) {
                    WmiModel child = _docModel.getChild(i);
                    if (child instanceof VmSubmodel) {
                        VmSubmodel submodel = (VmSubmodel) child;
                        String name = submodel.getModelName();
                        if (isStandardModelica(name)) {
                            try {
                                _docModel.removeChild(i);
                            } catch (WmiModelIndexOutOfBoundsException e) {
                                WmiErrorLog.log(e);
                            }
                        }
                    }
                }
            }

            // Rescale the diagram canvases
            rescaleDiagrams(_docModel);

            _docModel.update(null);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(_docModel);
        }

        WmiModelLock.readLock(_docModel, true);
        try {
            // Every submodel is converted before the formatter writes the document as a library
            // into the zip file named fileName.
            ModelicaToMapleConverter.processAllSubmodels(_docModel);

            VmModelFormatter formatter = new VmModelFormatter();
            formatter.setLibrarySave(true);
            try {
                formatter.format(new ZipWriter(fileName), this._docModel);
            } catch (WmiFormatException e) {
                WmiErrorLog.log(e);
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                WmiErrorLog.log(e);
            }

        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.readUnlock(_docModel);
        }
    }

    /*
     * Rescale the diagram of every submodel that is not part of the standard Modelica library.
     */
    private void rescaleDiagrams(VmDocumentModel document) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Only direct children of the document are rescaled, and standard-library classes are
        // skipped.
        int count = document.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel child = document.getChild(i);
            if (child instanceof VmSubmodel) {
                VmSubmodel submodel = (VmSubmodel) child;
                String name = submodel.getModelName();
                if (isStandardModelica(name) == false) {
                    VmDiagramModel diagram = submodel.getDiagramCanvas();
                    rescaleDiagram(diagram);
                }
            }
        }
    }

    /*
     * Gather the dimensions of every non-connector icon in the canvas. The goal is to obtain the typical (median) size of an
     * icon so that we can scale the canvas in order for the icons to be on a common basis across all canvases.
     */
    private void rescaleDiagram(VmDiagramModel diagram) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Only non-connector icons count toward the median size.
        int count = 0;
        List widths = new ArrayList();
        List heights = new ArrayList();
        int childCount = diagram.getChildCount();
        for (int i = 0; i < childCount; i++) {
            WmiModel child = diagram.getChild(i);
            if (child instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) child;
                boolean isConnector = icon.isConnector();
                if (!isConnector) {
                    Rectangle2D r2d = icon.getBounds2D();
                    count++;
                    widths.add(new Double(r2d.getWidth()));
                    heights.add(new Double(r2d.getHeight()));
                }
            }
        }

        if (count > 0) {
            double[] widthValues = new double[count];
            double[] heightValues = new double[count];
            for (int i = 0; i < count; i++) {
                widthValues[i] = ((Double) widths.get(i)).doubleValue();
                heightValues[i] = ((Double) heights.get(i)).doubleValue();
            }
            Arrays.sort(widthValues);
            Arrays.sort(heightValues);
            float medianWidth = PREFERRED_ICON_SIZE;
            float medianHeight = PREFERRED_ICON_SIZE;
            // An odd count takes the middle value and an even count the mean of the two middle
            // values, e.g. widths 10, 20, 30, 50 give 25.
            if ((count & 1) == 1) {
                medianWidth = (float) widthValues[count / 2];
                medianHeight = (float) heightValues[count / 2];
            } else {
                medianWidth = (float) (0.5 * (widthValues[count / 2] + widthValues[(count / 2) - 1]));
                medianHeight = (float) (0.5 * (heightValues[count / 2] + heightValues[(count / 2) - 1]));
            }

            // The smaller median side sets the scale, rounded to the nearest half: a median of 20
            // gives 40/20 = 2, kept as 2; 30 gives 1.33, rounded to 1.5; 35 gives 1.14, rounded to
            // 1, so that diagram is left alone.
            float scale = Math.min(medianWidth, medianHeight);
            scale = (PREFERRED_ICON_SIZE / scale);
            scale = 0.5f * (int) (2 * scale + 0.5);

            // Scale up the diagram if its icons are smaller than the preferred size
            if (scale > 1) {

                // The new bounds keep the top-left corner and multiply width and height by the
                // scale.
                Rectangle2D r2d = diagram.getBounds2D();
                Rectangle2D.Float r2df = new Rectangle2D.Float((float) r2d.getX(), (float) r2d.getY(), (float) r2d.getWidth() * scale, (float) r2d.getHeight() * scale);

                // Build a transform that moves the canvas in place relative to its old top left corner.
                AffineTransform xform = VmModelFactory.getTransform(r2d, r2df).getTransform();

                // Apply the transform to the children
                for (int i = 0; i < childCount; i++) {
                    WmiModel child = diagram.getChild(i);
                    if (child instanceof VmIconModel) {
                        VmIconModel icon = (VmIconModel) child;
                        boolean isConnector = icon.isConnector();
                        // Connectors keep their size: only their centre is moved by the transform,
                        // so they spread apart with the diagram without being enlarged.
                        if (isConnector) {
                            Rectangle2D r2 = icon.getBounds2D();

                            Point2D center = new Point2D.Double(r2.getCenterX(), r2.getCenterY());
                            xform.transform(center, center);
                            // Move the connector's center without changing its size
                            Rectangle2D r = new Rectangle2D.Double(center.getX() - 0.5 * r2.getWidth(), center.getY() - 0.5 * r2.getHeight(), r2.getWidth(), r2.getHeight());
                            icon.setBounds2D(r);
                        } else {
                            // Other icons and any scalable non-icon child get the full transform,
                            // so their size is scaled as well.
                            if (child instanceof VmScalableModel) {
                                ((VmScalableModel) child).applyTransform(xform);
                            }
                        }
                    } else {
                        if (child instanceof VmScalableModel) {
                            ((VmScalableModel) child).applyTransform(xform);
                        }
                    }
                }

                // Scale the canvas to a consistent size
                diagram.setBounds2D(r2df);
            }
        }
    }

    /**
     * An entry of the repository, describing a class parsed from the Modelica file. The entries are used
     * in the process of resolving names.
     * 
     * This is the generic entry.
     */
    public abstract class VmModelicaRepositoryEntry {

        /**
         * Parsed documentation text, only stored and returned.
         */
        private String _documentation = null;
        /**
         * Bounds shape used whenever no shape is open; submodel entries take their canvas bounds
         * from it.
         */
        protected VmModelicaShape _bounds = null;
        /**
         * Shapes under construction: push opens one and pop closes it, so nested primitives are
         * handled innermost first.
         */
        private Stack<VmModelicaShape> _shapes = new Stack<VmModelicaShape>();

        public VmModelicaRepositoryEntry() {
            // The default bounds shape is what getActiveShape returns when no shape is pushed.
            _bounds = new VmModelicaShape(VmModelicaShape.Primitive.Rectangle);
        }

        public abstract void setEntryName(String name) throws WmiNoWriteAccessException;

        public abstract String getEntryName() throws WmiNoReadAccessException;

        public void setDocumentation(String str) {
            _documentation = str;
        }

        public String getDocumentation() {
            return _documentation;
        }

        public void setPerspective(int value) {
            // The implementation of this method depends on the nature of the entry
        }

        public void resetPerspective() {
            // The implementation of this method depends on the nature of the entry
        }

        /**
         * Does nothing here; only submodel entries store attributes.
         */
        public void addAttribute(Object key, Object value) throws WmiNoWriteAccessException {
        }

        /**
         * No attributes are kept here, so this base version always returns null.
         */
        public Object getAttribute(Object key) throws WmiNoReadAccessException {
            return null;
        }

        /**
         * Does nothing for component entries; submodel entries forward the call to their submodel.
         */
        public void hideParameters() throws WmiNoReadAccessException, WmiNoWriteAccessException {

        }

        /**
         * Returns the model that receives new content for the current perspective.
         * 
         * @return The active model, or null if no perspective is set.
         */
        public abstract VmModel getActiveModel();

        /**
         * Finds the layered model enclosing the active canvas, so it gives null until a
         * perspective is set; submodel entries override it to return their own submodel.
         */
        public VmSubmodel getSubmodel() throws WmiNoReadAccessException {
            VmSubmodel result = null;
            VmModel model = getActiveModel();
            if (model != null) {
                WmiModelMatchCondition matchCondition = WmiModelSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG);
                result = (VmSubmodel) WmiModelSearcher.findFirstAncestor(model, matchCondition);
            }

            return result;
        }

        /**
         * Content added while no model is active is dropped silently.
         */
        public void addModel(VmModel object) throws WmiNoWriteAccessException {
            VmModel model = getActiveModel();
            if (model != null) {
                model.appendChild(object);
            }
        }

        public void push(VmModelicaShape.Primitive primitive) {
            VmModelicaShape shape = new VmModelicaShape(primitive);
            _shapes.push(shape);
        }

        /**
         * Returns null when no shape is open instead of throwing.
         */
        public VmModelicaShape pop() {
            return _shapes.isEmpty() ? null : _shapes.pop();
        }

        /**
         * Falls back to the bounds shape when the stack is empty.
         */
        public VmModelicaShape getActiveShape() {
            return _shapes.isEmpty() ? _bounds : _shapes.peek();
        }

        public VmModelicaShape getBounds() {
            return _bounds;
        }

        /*
         * Only submodel entries support this; other entries log an error.
         */
        public void transformCanvasBounds() throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // Logs an error rather than throwing, so a call on a component entry only leaves a log
            // record.
            WmiErrorLog.log(new Exception("Call to transfrom canvas bounds withthe wrong type of repository entry"));
        }

        public void setIconCanvasBounds(boolean value) {
        }

        /**
         * Base entries never claim icon canvas bounds of their own.
         */
        public boolean hasIconCanvasBounds() {
            return false;
        }

        /**
         * Ignored here; submodel entries store the overrides as their override attribute.
         */
        public void addOverrides(List<VmModelOverride> overrides) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        }
        
        /*
         * Moves the content of the canvas so that its bounds start at the default margins.
         */
        public void translateCoordinates(VmCanvasModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            
            // Adjust the bounds to cover the content
            Rectangle2D r2 = model.getBounds2D();
            // An empty canvas is given the default square as its bounds.
            int childCount = model.getChildCount();
            if (childCount==0) {
                r2 = DEFAULT_BOUNDS;
            }
            
            // An icon canvas without the icon bounds flag also falls back to the default square,
            // while a diagram canvas keeps its own bounds.
            if (!(model instanceof VmDiagramModel) && !hasIconCanvasBounds()) {
                // The bounds are not trustworthy...so set default
                r2 = DEFAULT_BOUNDS;
            }
          
            // Shifts the minimum corner to the margins; the default square starting at (-100,-100)
            // is moved by (200,200) so it starts at (100,100). Width and height stay those of r2.
            AffineTransform xform = AffineTransform.getTranslateInstance(DEFAULT_LEFT_MARGIN - r2.getMinX(), DEFAULT_TOP_MARGIN - r2.getMinY());
            // Translate each scalable child into the new canvas coordinates.
            for (int i = 0, l = childCount; i < l; i++) {
                WmiModel mo = model.getChild(i);
                if (mo instanceof VmScalableModel) {
                    VmScalableModel smo = (VmScalableModel) mo;
                    smo.applyTransform(xform);
                }
            }
            // Set the master canvas bounds
            model.setBounds2D(new Rectangle2D.Float(DEFAULT_LEFT_MARGIN, DEFAULT_TOP_MARGIN, (float) r2.getWidth(), (float) r2.getHeight()));            
        }

    }

    /**
     * Entry for a parsed class: it owns one submodel in the repository's document and routes
     * attributes, parameter hiding and canvas work to it.
     */
    public class VmSubmodelEntry extends VmModelicaRepositoryEntry {

        private VmSubmodel _submodel = null;
        private VmModel _activeModel = null;
        private boolean _setIconCanvasBounds = false;

        protected VmSubmodelEntry() throws WmiNoWriteAccessException {
            super();

            // The submodel is created, marked as library content and appended to the document as
            // soon as the entry is constructed.
            _submodel = new VmSubmodel((_docModel));
            _submodel.addAttribute("library", Boolean.TRUE);
            _docModel.appendChild(_submodel);
        }

        /**
         * Returns the owned submodel directly, even when no perspective is set.
         */
        @Override
        public VmSubmodel getSubmodel() {
            return _submodel;
        }

        @Override
        public void hideParameters() throws WmiNoReadAccessException, WmiNoWriteAccessException {
            if (_submodel != null) {
                _submodel.hideParameters();
            }
        }

        @Override
        public void setEntryName(String name) throws WmiNoWriteAccessException {
            _submodel.setModelName(name);
        }

        @Override
        public String getEntryName() throws WmiNoReadAccessException {
            return _submodel.getModelName();
        }

        @Override
        public void addAttribute(Object key, Object value) throws WmiNoWriteAccessException {
            _submodel.addAttribute(key, value);
        }

        @Override
        public Object getAttribute(Object key) throws WmiNoReadAccessException {
            return _submodel.getAttributesForRead().getAttribute(key);
        }

        /**
         * Selects which canvas of the submodel receives new content: 0 for the diagram canvas, 1 for the icon canvas.
         */
        @Override
        public void setPerspective(int value) {

            // Values other than 0 and 1 leave the active model unchanged.
            if (_submodel != null) {
                if (value == 0) {
                    _activeModel = _submodel.getDiagramCanvas();
                } else if (value == 1) {
                    _activeModel = _submodel.getIconCanvas();
                }
            }

        }

        @Override
        public VmModel getActiveModel() {
            return _activeModel;
        }

        @Override
        public void resetPerspective() {
            _activeModel = null;
        }

        @Override
        public void transformCanvasBounds() throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // Uses the bounds gathered in the entry's bounds shape, or the default square when
            // none were gathered.
            Rectangle2D r2 = _bounds.getBounds();
            
            if (r2==null) {
                r2=DEFAULT_BOUNDS;
            }
            // Both the icon and diagram canvas perspectives need to size accordingly
            VmCanvasModel canvas = _submodel.getIconCanvas();
            canvas.setBounds2D(r2);
            canvas = _submodel.getDiagramCanvas();
            canvas.setBounds2D(r2);
            
            
            // Translate the canvas contents
            translateCoordinates(_submodel.getIconCanvas());
            translateCoordinates(_submodel.getDiagramCanvas());
        }

        @Override
        public void setIconCanvasBounds(boolean value) {
            _setIconCanvasBounds = value;
        }

        /*
         * Returns whether the icon canvas keeps its own bounds when the coordinates are translated.
         */
        @SuppressWarnings("synthetic-access")
        @Override
        public boolean hasIconCanvasBounds() {
            return _setIconCanvasBounds;
        }

        @Override
        public void addOverrides(List<VmModelOverride> overrides) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            addAttribute("override", overrides);
        }

    }

    /**
     * Entry for a component declaration: it owns no submodel and adds its content to the parent's
     * diagram canvas.
     */
    public class VmComponentEntry extends VmModelicaRepositoryEntry {

        private String _name = null;
        private VmModel _activeModel;
        private Dag _dimensions = null;

        public VmComponentEntry(VmModelicaRepositoryEntry sourceEntry) {
            // Components add their content to the diagram canvas of the source entry.
            super();
            // Switches the parent to its diagram canvas just long enough to capture it, then
            // clears the parent's perspective; any perspective the parent had before is not
            // restored.
            sourceEntry.setPerspective(0);
            _activeModel = sourceEntry.getActiveModel();
            sourceEntry.resetPerspective();
        }

        @Override
        public void setEntryName(String name) {
            _name = name;
        }

        @Override
        public String getEntryName() {
            return _name;
        }

        @Override
        public VmModel getActiveModel() {
            return _activeModel;
        }

        public void setDimensions(Dag dimensions) {
            _dimensions = dimensions;
        }
    }

}
