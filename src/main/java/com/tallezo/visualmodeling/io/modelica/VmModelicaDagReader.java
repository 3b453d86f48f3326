/*
 * Turns a parsed Modelica class tree, held as Dag nodes, into a VmModelicaRepository of submodel
 * and component entries. The static loadModel creates the repository and one reader, and the
 * instance loadModel then walks definitions recursively: class kinds become submodel entries,
 * parameters and constants become parameter lists, other declarations become components or state
 * variables, and connect equations become connection models. Annotations are routed by name
 * through ANNOTATION_MAP to the nested AnnotationReader classes, which share state only through
 * the entry's shape stack, active shape and perspective. The static helpers extractName, getEntry
 * and simplifyModelicaForm normalise names and values and strip the "_msim_" and "msim/" prefixes.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.NameDag;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.io.modelica.VmModelicaRepository.VmModelicaRepositoryEntry;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelStateVariable;
import com.tallezo.visualmodeling.model.VmSubmodel.VmValueEnumeration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds only the repository being filled, so a reader serves one load. All
 * annotation handling is static and works on whichever entry it is given.
 */
public class VmModelicaDagReader implements VmModelicaConstants {
    /**
     * These name lists are fed to populateSet in the static block below, and each one becomes the
     * matching name set further down. One name may sit in several lists; "extent", for example, is
     * both a shape attribute and a transformation attribute.
     */
    private static final String[] MODEL_PERSPECTIVES_LIST;
    private static final String[] GRAPHICS_PRIMITIVES_LIST;
    private static final String[] SHAPE_ATTRIBUTES_LIST;
    private static final String[] ENUMERATION_ATTRIBUTES_LIST;
    private static final String[] DOCUMENTATION_LIST;
    private static final String[] DIAGRAM_LIST;
    private static final String[] ICON_LIST;
    private static final String[] STYLE_ATTRIBUTES_LIST;
    private static final String[] PLACEMENT_ATTRIBUTES_LIST;
    private static final String[] TRANSFORMATIONS_ATTRIBUTE_LIST;
    private static final String MAPLESIM_NAME_PREFIX = "_msim_";
    /**
     * Shared by every call of extractName that prints an index. It is set to inline printing each
     * time before use rather than once here.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS;
    /**
     * Constant false, so debugPrint writes nothing unless this is changed and the class rebuilt.
     */
    private static final boolean DEBUG_PRINT = false;
    /**
     * Each set is the filter readAnnotations applies to table-shaped (type 61) annotation nodes in
     * one context. Call-shaped annotation nodes look their name up in ANNOTATION_MAP without
     * checking the set.
     */
    private static final Set<String> MODEL_PERSPECTIVES;
    private static final Set<String> GRAPHICS_PRIMITIVES;
    private static final Set<String> SHAPE_ATTRIBUTES;
    private static final Set<String> STYLE_ATTRIBUTES;
    private static final Set<String> DOCUMENATION_ATTRIBUTES;
    private static final Set<String> ENUMERATION_ATTRIBUTES;
    private static final Set<String> DIAGRAM_ATTRIBUTES;
    private static final Set<String> ICON_ATTRIBUTES;
    private static final Set<String> PLACEMENT_ATTRIBUTES;
    private static final Set<String> TRANSFORMATION_ATTRIBUTES;
    /**
     * Maps an annotation name to a reader instance. It is declared with its initializer above the
     * static block, so it already exists when populateSet fills it during class initialization. A
     * name listed twice is registered twice, and the later instance replaces the earlier one.
     */
    private static final Map<String, AnnotationReader> ANNOTATION_MAP = new HashMap<>();
    /**
     * The repository every entry and component created during this load is added to.
     */
    private VmModelicaRepository _repository;

    /**
     * Only the static loadModel creates instances, so each load gets a fresh reader bound to a
     * fresh repository.
     */
    private VmModelicaDagReader(final VmModelicaRepository repository) {
        this._repository = repository;
    }

    // Adds the names to the set and registers the nested reader class named after each one
    // (for example "points" -> PointsReader) when such a class exists.
    private static void populateSet(final Set<String> set, final String[] names) {
        for (final String name : names) {
            set.add(name);
            // An empty name is added to the set, but no reader lookup is tried for it.
            if (name.length() > 0) {
                String readerName = name;
                final char first = name.charAt(0);
                if (Character.isLowerCase(first)) {
                    // Only the first character is changed. "points" gives "Points", and a name
                    // already capitalised such as "Diagram" is used as it stands.
                    readerName = Character.toUpperCase(first) + name.substring(1);
                }
                // Class.forName takes the binary name of a nested class, which joins the outer and
                // inner names with "$". So "points" resolves to the nested PointsReader below.
                final String className = "com.tallezo.visualmodeling.io.modelica.VmModelicaDagReader$" + readerName + "Reader";
                try {
                    final Class<AnnotationReader> readerClass = (Class<AnnotationReader>)Class.forName(className);
                    if (readerClass != null) {
                        // Class.newInstance calls the no-argument constructor. Each reader found
                        // is stateless, so one shared instance serves every annotation of that
                        // name.
                        final AnnotationReader reader = readerClass.newInstance();
                        VmModelicaDagReader.ANNOTATION_MAP.put(name, reader);
                    }
                }
                catch (ClassNotFoundException e) {
                    WmiErrorLog.log(e);
                }
                catch (InstantiationException e) {
                    WmiErrorLog.log(e);
                }
                catch (IllegalAccessException e) {
                    WmiErrorLog.log(e);
                }
            }
        }
    }

    /**
     * Loads a whole tree with no parent entry and returns the filled repository. Access exceptions
     * are logged, and the repository is still unlocked and returned with whatever was read before
     * the failure. An IOException leaves from inside the try, so unlock is not reached on that
     * path.
     */
    public static VmModelicaRepository loadModel(final Dag dag) throws IOException {
        final VmModelicaRepository repository = new VmModelicaRepository();
        final VmModelicaDagReader reader = new VmModelicaDagReader(repository);
        try {
            // A null parent marks the top level. Definitions read here keep their own identifier
            // as their full name.
            reader.loadModel(dag, null);
            // This runs only after loading, because it depends on whether the tree itself defined
            // an entry named "Modelica". If such an entry was loaded, the standard library is
            // turned off.
            repository.setUseStandardLibrary(repository.getEntry("Modelica") == null);
            // Builtins are added after the tree's own entries. Because loadModel returns early for
            // a name already in the repository, the tree's definitions are read first.
            repository.addBuiltins();
        }
        catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
        repository.unlock();
        return repository;
    }

    /**
     * Reads one node under the given parent entry and dispatches on the node's form and its "kind"
     * entry. Extends calls, variables, parameters and constants update the parent. Class kinds
     * create a new submodel entry and then recurse into its connect equations and elements. The
     * parent may be null only for class definitions, because the other branches read and write its
     * attributes.
     */
    public void loadModel(Dag child, VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
        // A name node bound to a table is replaced by the bound table, so a named reference to a
        // definition is read as the definition itself.
        if (child.getType() == 8 && child instanceof NameDag) {
            final Dag assignedValue = ((NameDag)child).getAssignedValue();
            if (assignedValue != null && assignedValue.getType() == 61) {
                child = assignedValue;
            }
        }
        boolean isDefinition = false;
        // Call-shaped nodes are read by their head data. An extends call adds base classes to the
        // current parent, and a "Record" head is treated as a definition.
        if (child.getType() == 18) {
            final Dag child2 = child.getChild(0);
            String data = null;
            if (child2 != null) {
                data = child2.getData();
            }
            if ("msim/EXTENDS".equals(data)) {
                final ArrayList<VmModelOverride> list = new ArrayList<VmModelOverride>();
                // Base names such as "Base", or "A=B" when the second argument is a plain name, go
                // into list2. Modifications inside the call are collected into list at the same
                // time.
                final List<String> list2 = extractList(child, list, "msim/EXTENDS");
                final Object attribute = vmModelicaRepositoryEntry.getAttribute("extends");
                List<String> list3;
                // New base names are appended after any already stored, and stored values are
                // converted with toString. For example, stored ["A"] plus new ["B"] gives ["A",
                // "B"].
                if (attribute instanceof List) {
                    list3 = new ArrayList<String>();
                    final Iterator<Object> iterator = ((List<Object>)attribute).iterator();
                    while (iterator.hasNext()) {
                        list3.add(iterator.next().toString());
                    }
                    list3.addAll(list2);
                }
                else {
                    list3 = list2;
                }
                vmModelicaRepositoryEntry.addAttribute("extends", list3);
                vmModelicaRepositoryEntry.addOverrides(list);
            }
            else if ("Record".equals(data)) {
                isDefinition = true;
            }
        }
        else if (child.getType() == 61) {
            isDefinition = true;
        }
        if (isDefinition) {
            // The identifier may be unqualified or already dotted.
            final String ident = extractName(getEntry(child, "ident"));
            String parentName = null;
            if (vmModelicaRepositoryEntry != null) {
                parentName = vmModelicaRepositoryEntry.getEntryName();
            }
            // With parent "Pkg" and identifier "M", the full name is "Pkg.M". An identifier that
            // already starts with "Pkg." is kept as it is, so no name is qualified twice.
            final String prefix = parentName + ".";
            String fullName;
            if (parentName == null || ident.startsWith(prefix)) {
                fullName = ident;
            }
            else {
                fullName = prefix + ident;
            }
            // The first definition of a full name wins. Later duplicates, including ones met again
            // through recursion, are skipped with their children.
            if (this._repository.getEntry(fullName) != null) {
                return;
            }
            boolean loadChildren = false;
            final String kind = extractName(getEntry(child, "kind"));
            // A missing kind, or "msim/DISCRETE", means a declaration inside a class rather than a
            // class. It becomes either a component with an icon or a state variable.
            if (kind == null || kind.equals("msim/DISCRETE")) {
                final String typeName = extractName(getEntry(child, "type"));
                boolean isComponent = false;
                final Dag dimensions = this.getDimensions(child);
                // Only declarations with a type and no kind are tried as components.
                // readComponentCandidate returns true when it created an icon model and kept the
                // entry.
                if (typeName != null && kind == null) {
                    isComponent = this.readComponentCandidate(child, fullName, typeName, dimensions, vmModelicaRepositoryEntry);
                }
                // Anything that did not become a component is stored as a state variable. Its
                // comment, flow flag and dimensions are taken from the same table.
                if (!isComponent) {
                    final Dag entry = getEntry(child, "comment");
                    String comment = null;
                    if (entry != null) {
                        comment = entry.getData();
                    }
                    final Dag entry2 = getEntry(child, "flow");
                    boolean isFlow = false;
                    if (entry2 != null) {
                        // The flow flag is true only when its data is exactly "true".
                        isFlow = "true".equals(entry2.getData());
                    }
                    final VmModelStateVariable vmModelStateVariable = new VmModelStateVariable(fullName, typeName, isFlow, comment, dimensions);
                    final Dag entry3 = getEntry(child, "direction");
                    String direction = null;
                    if (entry3 != null) {
                        direction = entry3.getData();
                    }
                    if (direction != null) {
                        // A direction such as "msim/Abc" is stored as "abc". Data without that
                        // prefix is stored unchanged.
                        if (direction.startsWith("msim/")) {
                            direction = direction.substring("msim/".length()).toLowerCase();
                        }
                        vmModelStateVariable.setDirection(direction);
                    }
                    // The modification table holds the binding value under "modification" and the
                    // sub-modifications under "elements".
                    final Dag entry4 = getEntry(child, "modification");
                    if (entry4 != null) {
                        final Dag entry5 = getEntry(entry4, "modification");
                        if (entry5 != null) {
                            final Dag simplifyModelicaForm = simplifyModelicaForm(entry5);
                            // A binding is kept unless it simplifies to a type 29 node with zero
                            // or one children. Such a node is dropped and no value is set.
                            if (simplifyModelicaForm.getType() != 29 || simplifyModelicaForm.getLength() > 1) {
                                vmModelStateVariable.setValue(simplifyModelicaForm);
                            }
                        }
                        final Dag entry6 = getEntry(entry4, "elements");
                        if (entry6 != null && DagUtil.isList(entry6)) {
                            // Only the sub-modifications named "_msim_start" and "_msim_fixed" are
                            // read, and each needs its own "modification" entry. Others, and ones
                            // without a value, are skipped.
                            for (int i = 0; i < entry6.getLength(); ++i) {
                                final Dag child3 = entry6.getChild(i);
                                final Dag entry7 = getEntry(child3, "ident");
                                if (entry7 != null && DagUtil.isNameNamed(entry7, "_msim_start")) {
                                    final Dag entry8 = getEntry(child3, "modification");
                                    if (entry8 == null) {
                                        continue;
                                    }
                                    vmModelStateVariable.setStartValue(simplifyModelicaForm(entry8));
                                }
                                else {
                                    if (entry7 == null || !DagUtil.isNameNamed(entry7, "_msim_fixed")) {
                                        continue;
                                    }
                                    final Dag entry9 = getEntry(child3, "modification");
                                    if (entry9 == null) {
                                        continue;
                                    }
                                    vmModelStateVariable.setFixed(simplifyModelicaForm(entry9));
                                }
                            }
                        }
                    }
                    // The variable is appended to the parent's existing "state" list in place. A
                    // new list is created only when none is stored, and the attribute is written
                    // back in both cases.
                    Object states = vmModelicaRepositoryEntry.getAttribute("state");
                    if (states instanceof List) {
                        ((List<VmModelStateVariable>)states).add(vmModelStateVariable);
                    }
                    else {
                        final List<VmModelStateVariable> list4 = new ArrayList<VmModelStateVariable>();
                        list4.add(vmModelStateVariable);
                        states = list4;
                    }
                    vmModelicaRepositoryEntry.addAttribute("state", states);
                }
            }
            else if (kind.equals("msim/MODEL") || kind.equals("msim/PACKAGE") || kind.equals("msim/BLOCK") || kind.equals("msim/CONNECTOR") || kind.equals("msim/CLASS") || kind.equals("msim/TYPE") || kind.equals("msim/RECORD") || kind.equals("msim/FUNCTION") || kind.equals("msim/ENUMERATION")) {
                // Each class kind gets its own repository entry, keyed by the full name built
                // above.
                final VmModelicaRepositoryEntry submodelEntry = this._repository.createSubmodelEntry(fullName);
                this.debugPrint("processing " + fullName);
                // For example, "msim/MODEL" becomes the stored type "model". Packages are also
                // reported through VmModelicaParser.logMessage.
                final String kindName = kind.substring("msim/".length()).toLowerCase();
                if (kindName != null && kindName.equals("package")) {
                    VmModelicaParser.logMessage(fullName);
                }
                submodelEntry.addAttribute("type", kindName);
                // These are stored as the extracted names, which may be null when the entry is
                // missing.
                submodelEntry.addAttribute("partial", extractName(getEntry(child, "partial")));
                submodelEntry.addAttribute("encapsulated", extractName(getEntry(child, "encapsulated")));
                final Dag entry10 = getEntry(child, "comment");
                if (entry10 != null && entry10.getData() != null) {
                    submodelEntry.addAttribute("description", entry10.getData());
                }
                final Dag entry11 = getEntry(child, "extends");
                if (entry11 != null && entry11.getLength() > 0) {
                    final ArrayList<VmModelOverride> overrides = new ArrayList<VmModelOverride>();
                    // Base classes found in the class's "extends" entry replace any stored list.
                    // Their modifications become overrides on the new entry.
                    submodelEntry.addAttribute("extends", extractList(entry11, overrides, "msim/EXTENDS"));
                    submodelEntry.addOverrides(overrides);
                }
                final Dag entry12 = getEntry(child, "import");
                if (entry12 != null && entry12.getLength() > 0) {
                    // Imports take no overrides, so a null list is passed and extractList skips
                    // override extraction.
                    submodelEntry.addAttribute("imports", extractList(entry12, null, "msim/IMPORT"));
                }
                final Dag entry13 = getEntry(child, "equation");
                if (entry13 != null && entry13.getLength() > 0) {
                    submodelEntry.addAttribute("equations", extractEquations(entry13));
                }
                final Dag entry14 = getEntry(child, "annotation");
                if (entry14 != null) {
                    // Only names in MODEL_PERSPECTIVES are read from table-shaped annotations
                    // here, for example Diagram, Icon or Documentation.
                    readAnnotations(entry14, submodelEntry, VmModelicaDagReader.MODEL_PERSPECTIVES);
                }
                loadChildren = true;
                // From here on the new submodel entry is the parent, so its connections and child
                // elements attach to it and not to the enclosing entry.
                vmModelicaRepositoryEntry = submodelEntry;
            }
            else if (kind.equals("msim/PARAMETER") || kind.equals("msim/CONSTANT")) {
                // Parameters and constants use the same reading and are kept in separate
                // attributes.
                final String attributeName = kind.equals("msim/PARAMETER") ? "parameters" : "constants";
                // Only existing VmModelParameter objects are carried over into a new list. The
                // attribute is then replaced by that list plus the new parameter.
                final Object existing = vmModelicaRepositoryEntry.getAttribute(attributeName);
                final ArrayList<VmModelParameter> parameters = new ArrayList<VmModelParameter>();
                if (existing instanceof Collection) {
                    final Iterator<Object> iterator = ((Collection<Object>)existing).iterator();
                    while (iterator.hasNext()) {
                        final Object next = iterator.next();
                        if (next instanceof VmModelParameter) {
                            parameters.add((VmModelParameter)next);
                        }
                    }
                }
                final Dag entry15 = getEntry(child, "ident");
                final Dag entry16 = getEntry(child, "type");
                final Dag entry17 = getEntry(child, "modification");
                final Dag entry18 = getEntry(child, "comment");
                final Dag dimensions2 = this.getDimensions(child);
                final Dag entry19 = getEntry(child, "protected");
                final Dag entry20 = getEntry(child, "final");
                String protectedData = null;
                if (entry19 != null) {
                    protectedData = entry19.getData();
                }
                String finalData = null;
                if (entry20 != null) {
                    finalData = entry20.getData();
                }
                boolean isProtected = false;
                // The protected and final flags count only when their data is exactly "true".
                if (protectedData != null && protectedData.equals("true")) {
                    isProtected = true;
                }
                boolean isFinal = false;
                if (finalData != null && finalData.equals("true")) {
                    isFinal = true;
                }
                final String paramName = extractName(entry15);
                // The validator decides, from the parent entry name and parameter name, whether
                // the parameter is shown. A rejected parameter is still stored, but marked not
                // visible.
                final boolean acceptParameter = VmParameterValidator.acceptParameter(vmModelicaRepositoryEntry.getEntryName(), paramName);
                // Character code 46 is '.', so a name "a.b.k" is shortened to "k". A name with no
                // dot, or one starting with a dot, is kept whole.
                final int lastIndex = paramName.lastIndexOf(46);
                String shortName;
                if (lastIndex > 0) {
                    shortName = paramName.substring(lastIndex + 1);
                }
                else {
                    shortName = paramName;
                }
                String paramType = extractName(entry16);
                List<VmModelOverride> paramOverrides = null;
                // The validator may supply a replacement value and a replacement type, both keyed
                // by the parent entry name and short name. A replacement value wins over the
                // declared modification.
                final Dag repalcement = VmParameterValidator.getRepalcement(vmModelicaRepositoryEntry.getEntryName(), shortName);
                final String overrideType = VmParameterValidator.getOverrideType(vmModelicaRepositoryEntry.getEntryName(), shortName);
                if (overrideType != null) {
                    paramType = overrideType;
                }
                Dag value;
                if (repalcement != null) {
                    value = repalcement;
                    // A replacement that is a type 29 wrapper around one element is unwrapped to
                    // that element.
                    if (repalcement.getType() == 29 && repalcement.getLength() == 1) {
                        value = repalcement.getChild(0);
                    }
                }
                else if (entry17.getType() == 20) {
                    final Dag child4 = entry17.getChild(0);
                    paramOverrides = new ArrayList<VmModelOverride>();
                    extractOverrides(child4, paramOverrides);
                    value = simplifyModelicaForm(entry17.getChild(1));
                }
                else if (entry17.getType() == 61) {
                    getEntry(entry17, "ident");
                    final Dag entry22 = getEntry(entry17, "modification");
                    final Dag entry23 = getEntry(entry17, "elements");
                    if (entry23 != null) {
                        paramOverrides = new ArrayList<VmModelOverride>();
                        extractOverrides(entry23, paramOverrides);
                    }
                    value = simplifyModelicaForm(entry22);
                    // an empty value takes the "start" override instead
                    if (value.getType() == 29 && value.getLength() == 0 && paramOverrides != null) {
                        VmModelOverride startOverride = null;
                        for (final VmModelOverride candidate : paramOverrides) {
                            if (candidate.getKey().equals("start")) {
                                value = simplifyModelicaForm(candidate.getValue());
                                startOverride = candidate;
                                break;
                            }
                        }
                        // The start override is removed once used as the value, so it is not added
                        // again as an extra field below. For example, a parameter with no binding
                        // and start=2 gets value 2 and no "start" field.
                        if (startOverride != null) {
                            paramOverrides.remove(startOverride);
                        }
                    }
                }
                else {
                    value = simplifyModelicaForm(entry17);
                }
                // The comment node is printed to text with DagBuilder.lPrint. The dimensions come
                // from getDimensions, which may be null.
                final VmModelParameter vmModelParameter = new VmModelParameter(shortName, paramType, value, DagBuilder.lPrint(entry18), dimensions2);
                if (paramOverrides != null) {
                    // Each remaining override becomes an extra field under its own key, for
                    // example a sub-modification min=0 becomes field "min".
                    for (final VmModelOverride vmModelOverride : paramOverrides) {
                        vmModelParameter.addExtraField(vmModelOverride.getKey(), vmModelOverride.getValue());
                    }
                }
                // Markers are stored as name nodes "false" or "true", added only when the
                // condition holds.
                if (!acceptParameter) {
                    vmModelParameter.addExtraField("visible", DagUtil.createNameDag("false"));
                }
                if (isProtected) {
                    vmModelParameter.addExtraField("protected", DagUtil.createNameDag("true"));
                }
                if (isFinal) {
                    vmModelParameter.addExtraField("final", DagUtil.createNameDag("true"));
                }
                parameters.add(vmModelParameter);
                // The parameter list is written back on every parameter, so the attribute holds
                // the accumulated list.
                vmModelicaRepositoryEntry.addAttribute(attributeName, parameters);
            }
            else if (!kind.equals("msim/FUNCTION")) {
                // Kinds outside the handled sets are reported on standard error and otherwise
                // ignored.
                System.err.println("unable to process " + fullName + " = " + kind);
            }
            // Only class definitions read their body. Connect equations are processed before the
            // child elements.
            if (loadChildren) {
                final Dag entry24 = getEntry(child, "equation");
                if (entry24 != null) {
                    for (int length = entry24.getLength(), j = 0; j < length; ++j) {
                        final Dag child5 = entry24.getChild(j);
                        // Only calls whose head data is "msim/CONNECT" are loaded. Other equations
                        // were already stored as text under "equations".
                        if (child5.getType() == 18) {
                            final String data6 = child5.getChild(0).getData();
                            if (data6 == null || !data6.equals("msim/CONNECT")) {
                                continue;
                            }
                            this.loadConnection(child5, vmModelicaRepositoryEntry);
                        }
                    }
                }
                final Dag entry25 = getEntry(child, "elements");
                if (entry25 != null) {
                    for (int length2 = entry25.getLength(), k = 0; k < length2; ++k) {
                        // Each child is read with the new submodel entry as its parent, so nested
                        // classes get dotted full names.
                        this.loadModel(entry25.getChild(k), vmModelicaRepositoryEntry);
                    }
                }
                // This runs after all children and annotations of the class have been read, so it
                // sees every bound the class set.
                vmModelicaRepositoryEntry.transformCanvasBounds();
            }
        }
    }

    /**
     * Reads a component's modification table. Its "elements" become overrides on the icon, and its
     * value part is returned when it is not the EMPTY constant. A null return tells the caller
     * that there is no binding expression to store as a parameter.
     */
    private Dag populateComponentModifications(final VmIconModel vmIconModel, final Dag dag) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Dag entry = null;
        if (dag != null && dag.getType() == 61) {
            final Dag entry2 = getEntry(dag, "elements");
            if (entry2 != null && !entry2.equals(DagConstants.EMPTY)) {
                final ArrayList<VmModelOverride> overrides = new ArrayList<VmModelOverride>();
                extractOverrides(entry2, overrides);
                vmIconModel.setOverrides(overrides);
            }
            final Dag entry3 = getEntry(dag, "modification");
            if (entry3 != null && !entry3.equals(DagConstants.EMPTY)) {
                entry = entry3;
            }
        }
        return entry;
    }

    /**
     * Returns null when there is no "dimensions" entry or it has no children. Otherwise each
     * dimension is normalised with processDimension, and the results are wrapped in one type 30
     * node and passed through ModelicaToMapleConverter.processParameterValue. For example, two
     * dimensions give a type 30 node with two children.
     */
    private Dag getDimensions(final Dag dag) throws WmiNoReadAccessException {
        Dag entry = getEntry(dag, "dimensions");
        if (entry != null) {
            final int length = entry.getLength();
            if (length > 0) {
                final Dag[] array = new Dag[length];
                for (int i = 0; i < length; ++i) {
                    array[i] = this.processDimension(entry.getChild(i));
                }
                entry = ModelicaToMapleConverter.processParameterValue(Dag.createDag(30, array, null, false));
            }
            else {
                entry = null;
            }
        }
        return entry;
    }

    /**
     * All debug output from the reader goes through here, so DEBUG_PRINT gates it in one place.
     */
    private void debugPrint(final String s) {
        if (DEBUG_PRINT) {
            System.err.println(s);
        }
    }

    /**
     * Numbers are returned unchanged, and anything extractName can name becomes a plain name node.
     * Other nodes are searched recursively, and a new node is built only when a child changed.
     * Changes are detected by reference, and the child array is copied lazily on the first change,
     * so an unchanged subtree keeps its identity.
     */
    private Dag processDimension(final Dag dag) {
        Dag dag2 = dag;
        if (!DagUtil.isNumber(dag)) {
            final String extractName = extractName(dag);
            if (extractName != null) {
                dag2 = DagUtil.createNameDag(extractName);
            }
            else {
                final int length = dag.getLength();
                Dag[] array = null;
                for (int i = 0; i < length; ++i) {
                    final Dag child = dag.getChild(i);
                    final Dag processDimension = this.processDimension(child);
                    if (processDimension != child) {
                        if (array == null) {
                            System.arraycopy(dag.getChildrenAsArray(), 0, array = new Dag[length], 0, length);
                        }
                        array[i] = processDimension;
                    }
                }
                if (array != null) {
                    dag2 = Dag.createDag(dag.getType(), array, dag.getData(), false);
                }
            }
        }
        return dag2;
    }

    /**
     * Only type 36 or type 30 nodes are treated as equation lists, and any other node gives an
     * empty list. Each equation is printed as Modelica text, and empty strings are dropped.
     */
    private List<String> extractEquations(final Dag dag) {
        final ArrayList<String> list = new ArrayList<String>();
        final WmiLPrintOptions options = new WmiLPrintOptions();
        options.setInLineIfPossible(true);
        if (dag.getType() == 36 || dag.getType() == 30) {
            for (int i = 0; i < dag.getLength(); ++i) {
                final String printModelica = MapleToModelica.printModelica(dag.getChild(i));
                if (printModelica.length() > 0) {
                    list.add(printModelica);
                }
            }
        }
        return list;
    }

    /**
     * Builds one connection model from a connect call whose argument list has exactly two pin
     * names. A call with any other number of arguments adds nothing. Annotation shape and style
     * attributes are read while a Connection shape is on the entry's stack.
     */
    private void loadConnection(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        final Dag attributes = dag.getAttributes();
        final Dag child = dag.getChild(1);
        if (child.getLength() == 2) {
            final String startPin = extractName(child.getChild(0));
            final String endPin = extractName(child.getChild(1));
            vmModelicaRepositoryEntry.push(VmModelicaShape.Primitive.Connection);
            if (attributes != null && attributes.getType() == 18) {
                final Dag child2 = attributes.getChild(1);
                // The annotation call's child 1 holds the annotation arguments, such as points or
                // colour. Each is read against both the shape and the style name sets.
                for (int i = 0; i < child2.getLength(); ++i) {
                    final Dag child3 = child2.getChild(i);
                    readAnnotations(child3, vmModelicaRepositoryEntry, VmModelicaDagReader.SHAPE_ATTRIBUTES);
                    readAnnotations(child3, vmModelicaRepositoryEntry, VmModelicaDagReader.STYLE_ATTRIBUTES);
                }
            }
            // The model is created under perspective 0, the same one DiagramReader selects, and
            // the perspective is reset after.
            vmModelicaRepositoryEntry.setPerspective(0);
            final VmModelicaShape shape = vmModelicaRepositoryEntry.pop();
            final VmModel activeModel = vmModelicaRepositoryEntry.getActiveModel();
            if (activeModel != null && shape.createModel(activeModel) != null) {
                // The connection is taken to be the model's last child right after createModel.
                // The pin names are set only if that child is a VmConnectionModel.
                final int lastIndex = activeModel.getChildCount() - 1;
                if (lastIndex >= 0) {
                    final WmiModel child4 = activeModel.getChild(lastIndex);
                    if (child4 instanceof VmConnectionModel) {
                        ((VmConnectionModel)child4).setStartPinName(startPin);
                        ((VmConnectionModel)child4).setEndPinName(endPin);
                    }
                }
            }
            vmModelicaRepositoryEntry.resetPerspective();
        }
    }

    /**
     * Creates a component entry and tries to build an icon model for it from its annotations.
     * Returns true and keeps the entry when an icon was created. Otherwise it removes the entry
     * again, so the caller can store the declaration as a state variable.
     */
    private boolean readComponentCandidate(final Dag dag, final String name, final String typeName, final Dag entryDimensions, final VmModelicaRepositoryEntry parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        boolean created = false;
        final VmModelicaRepositoryEntry componentEntry = this._repository.createComponentEntry(parent, name, entryDimensions);
        // The Component shape must be on the stack while the annotations are read, because shape
        // readers act on the active shape. It is popped before the model is built.
        componentEntry.push(VmModelicaShape.Primitive.Component);
        final Dag entry = getEntry(dag, "annotation");
        final Dag entry2 = getEntry(dag, "protected");
        final Dag dimensions = this.getDimensions(dag);
        String data = null;
        if (entry2 != null) {
            data = entry2.getData();
        }
        boolean isProtected = false;
        // Any protected data other than "false" marks the component protected. So "true" gives
        // true, and a missing entry gives false.
        if (data != null && !data.equals("false")) {
            isProtected = true;
        }
        if (entry != null) {
            readAnnotations(entry, componentEntry, VmModelicaDagReader.MODEL_PERSPECTIVES);
            readAnnotations(entry, componentEntry, VmModelicaDagReader.SHAPE_ATTRIBUTES);
        }
        final VmModelicaShape shape = componentEntry.pop();
        final VmModel activeModel = componentEntry.getActiveModel();
        if (activeModel != null) {
            final VmIconModel vmIconModel = (VmIconModel)shape.createModel(activeModel);
            if (vmIconModel != null) {
                this.debugPrint("    adding component " + name);
                vmIconModel.setModelName(typeName);
                String componentName = name;
                // The component keeps only the part after the last dot. For example, "Pkg.M.r1"
                // becomes "r1".
                final int lastIndex = componentName.lastIndexOf(".");
                if (lastIndex > 0) {
                    componentName = name.substring(lastIndex + 1);
                }
                vmIconModel.setComponentName(componentName);
                vmIconModel.setProtected(isProtected);
                if (dimensions != null) {
                    // Dimensions are written into the icon's attribute set, and the set is stored
                    // back with setAttributes.
                    final VmIconModel.VmIconAttributeSet attributeSet = (VmIconModel.VmIconAttributeSet)vmIconModel.getAttributes();
                    attributeSet.setDimensions(dimensions);
                    vmIconModel.setAttributes(attributeSet);
                }
                final Dag populateComponentModifications = this.populateComponentModifications(vmIconModel, getEntry(dag, "modification"));
                // A component with a binding value also gets a parameter on the parent submodel.
                // It is named and typed after the component, uses "" when there is no comment, and
                // is flagged with extra field "expression".
                if (populateComponentModifications != null) {
                    final Dag entry3 = getEntry(dag, "comment");
                    final VmSubmodel submodel = parent.getSubmodel();
                    if (submodel != null) {
                        final VmSubmodel.VmSubmodelAttributeSet submodelAttributes = (VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributesForRead();
                        List parameters = submodelAttributes.getParameters();
                        if (parameters == null) {
                            parameters = new ArrayList<VmModelParameter>();
                            submodelAttributes.setParameters(parameters);
                        }
                        String comment = entry3 != null ? entry3.getData() : null;
                        if (comment == null) {
                            comment = "";
                        }
                        final VmModelParameter vmModelParameter = new VmModelParameter(vmIconModel.getComponentName(), vmIconModel.getModelName(), populateComponentModifications, comment);
                        vmModelParameter.addExtraField("expression", DagUtil.createNameDag("true"));
                        parameters.add(vmModelParameter);
                    }
                }
                created = true;
            }
        }
        if (!created) {
            this._repository.removeComponentEntry(name);
        }
        return created;
    }

    /**
     * Walks an annotation subtree and hands each recognised name to its reader in ANNOTATION_MAP.
     * The set filters only table-shaped nodes. Call-shaped and type 20 nodes use the map directly,
     * and lists and unmatched tables are searched recursively with the same set.
     */
    private static void readAnnotations(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry, final Set<String> set) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
        switch (dag.getType()) {
            case 18: {
                final Dag child = dag.getChild(0);
                if (child.getType() == 18) {
                    final String data = child.getChild(0).getData();
                    if (data != null) {
                        // An "msim/RNAME" head with the single part "_msim_array" wraps an array
                        // of annotations. Each element is read in turn.
                        if (data.equals("msim/RNAME")) {
                            final Dag child2 = child.getChild(1);
                            if (child2.getLength() == 1) {
                                final String data2 = child2.getChild(0).getData();
                                if (data2 != null && data2.equals("_msim_array")) {
                                    final Dag child3 = dag.getChild(1);
                                    for (int length = child3.getLength(), i = 0; i < length; ++i) {
                                        readAnnotations(child3.getChild(i), vmModelicaRepositoryEntry, set);
                                    }
                                }
                            }
                        }
                        else if (data.equals("msim/NAME") || data.equals("msim/NAMED")) {
                            // Named calls go straight to the reader for their name, whatever the
                            // set. A name without a reader is reported on standard error.
                            final String extractName = extractName(child);
                            final AnnotationReader annotationReader = VmModelicaDagReader.ANNOTATION_MAP.get(extractName);
                            if (annotationReader != null) {
                                annotationReader.loadAnnotation(dag.getChild(1), vmModelicaRepositoryEntry);
                            }
                            else if (extractName != null) {
                                System.err.println("Unexpected annotation: " + extractName);
                            }
                        }
                    }
                }
                else {
                    final String data3 = child.getData();
                    if (data3 != null && data3.equals("msim/NAMED")) {
                        final Dag child4 = dag.getChild(1);
                        for (int length2 = child4.getLength(), j = 0; j < length2; ++j) {
                            readAnnotations(child4.getChild(j), vmModelicaRepositoryEntry, set);
                        }
                    }
                }
                break;
            }
            case 20: {
                // A type 20 node pairs a name in child 0 with a value in child 1, and only the
                // value is passed to the reader.
                final String extractName = extractName(dag.getChild(0));
                final AnnotationReader annotationReader = VmModelicaDagReader.ANNOTATION_MAP.get(extractName);
                if (annotationReader != null) {
                    annotationReader.loadAnnotation(dag.getChild(1), vmModelicaRepositoryEntry);
                }
                break;
            }
            case 29:
            case 30: {
                for (int length3 = dag.getLength(), k = 0; k < length3; ++k) {
                    readAnnotations(dag.getChild(k), vmModelicaRepositoryEntry, set);
                }
                break;
            }
            case 61: {
                boolean unhandled = true;
                final Dag entry = getEntry(dag, "ident");
                if (entry != null) {
                    final String extractName2 = extractName(entry);
                    // A table is handled by a reader only when its name is in the set and a reader
                    // exists. Otherwise its elements and then its modification are searched, so
                    // nested names can still reach their readers.
                    if (extractName2 != null && set.contains(extractName2)) {
                        final AnnotationReader annotationReader2 = VmModelicaDagReader.ANNOTATION_MAP.get(extractName2);
                        if (annotationReader2 != null) {
                            annotationReader2.loadAnnotation(dag, vmModelicaRepositoryEntry);
                            unhandled = false;
                        }
                    }
                }
                if (unhandled) {
                    final Dag entry2 = getEntry(dag, "elements");
                    if (entry2 != null) {
                        readAnnotations(entry2, vmModelicaRepositoryEntry, set);
                    }
                    final Dag entry3 = getEntry(dag, "modification");
                    if (entry3 != null) {
                        readAnnotations(entry3, vmModelicaRepositoryEntry, set);
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Collects names from calls whose head data equals s, searching type 29 and type 30 lists
     * recursively. A call's first argument gives the name. A second argument that is a name gives
     * "A=B", while any other second argument is read as overrides into list when list is not null.
     * Any other node gives an empty list.
     */
    private static List<String> extractList(final Dag dag, final List<VmModelOverride> list, final String s) {
        final ArrayList<String> list2 = new ArrayList<String>();
        if (dag.getType() == 18) {
            final Dag child = dag.getChild(0);
            String data = null;
            if (child != null) {
                data = child.getData();
            }
            if (data != null && data.equals(s)) {
                final Dag child2 = dag.getChild(1);
                if (child2.getLength() > 0) {
                    String name = extractName(child2.getChild(0));
                    if (child2.getLength() == 2) {
                        final Dag child3 = child2.getChild(1);
                        final String extractName = extractName(child3);
                        if (extractName != null) {
                            name = name + "=" + extractName;
                        }
                        else if (list != null) {
                            extractOverrides(child3, list);
                        }
                    }
                    list2.add(name);
                }
            }
        }
        else if (dag.getType() == 29 || dag.getType() == 30) {
            for (int i = 0; i < dag.getLength(); ++i) {
                final List<String> extractList = extractList(dag.getChild(i), list, s);
                if (extractList != null) {
                    final Iterator<String> iterator = extractList.iterator();
                    while (iterator.hasNext()) {
                        list2.add(iterator.next());
                    }
                }
            }
        }
        return list2;
    }

    /**
     * Lists are searched recursively. A table that does not itself give an override has each entry
     * of its "elements" tried instead.
     */
    private static void extractOverrides(final Dag dag, final List<VmModelOverride> list) {
        if (dag.getType() == 29 || dag.getType() == 30) {
            for (int length = dag.getLength(), i = 0; i < length; ++i) {
                extractOverrides(dag.getChild(i), list);
            }
        }
        else if (dag.getType() == 61 && !extractOverrideParameter(dag, null, list)) {
            final Dag entry = getEntry(dag, "elements");
            if (entry != null && entry.getType() == 30) {
                for (int length2 = entry.getLength(), j = 0; j < length2; ++j) {
                    final Dag child = entry.getChild(j);
                    extractOverrideParameter(child, null, list);
                }
            }
            else if (entry != null && entry.getType() == 61) {
                extractOverrideParameter(entry, null, list);
            }
        }
    }

    /**
     * Adds overrides from one table and returns true when it has both an identifier and a
     * modification. Keys are dotted with the prefix, so prefix "a" and identifier "b" give "a.b".
     * Nested elements are read with the extended prefix, so a(b=1) gives the override "a.b" with
     * value 1.
     */
    private static boolean extractOverrideParameter(final Dag dag, final String prefix, final List<VmModelOverride> list) {
        boolean found = false;
        final Dag entry = getEntry(dag, "ident");
        final Dag entry2 = getEntry(dag, "type");
        final Dag entry3 = getEntry(dag, "modification");
        final Dag entry4 = getEntry(dag, "final");
        final Dag entry5 = getEntry(dag, "redeclare");
        String finalData = null;
        if (entry4 != null) {
            finalData = entry4.getData();
        }
        boolean isFinal = false;
        if (finalData != null && finalData.equals("true")) {
            isFinal = true;
        }
        String redeclareData = null;
        if (entry5 != null) {
            redeclareData = entry5.getData();
        }
        boolean isRedeclare = false;
        if (redeclareData != null && redeclareData.equals("true")) {
            isRedeclare = true;
        }
        if (entry != null && entry3 != null) {
            found = true;
            final String extractName = extractName(entry);
            String key;
            if (prefix != null) {
                key = prefix + "." + extractName;
            }
            else {
                key = extractName;
            }
            // A non-empty modification becomes one override with the simplified value. Its type is
            // set only for a redeclare with a non-empty type.
            if (!entry3.equals(DagConstants.EMPTY)) {
                final Dag simplifyModelicaForm = simplifyModelicaForm(entry3);
                final VmModelOverride vmModelOverride = new VmModelOverride(key, simplifyModelicaForm);
                if (isRedeclare && entry2 != null && !entry2.equals(DagConstants.EMPTY)) {
                    vmModelOverride.setType(extractName(entry2));
                }
                if (isFinal) {
                    vmModelOverride.setFinal(true);
                }
                list.add(vmModelOverride);
            }
            else {
                // An empty modification still records a redeclare with a type. The override holds
                // the EMPTY modification as its value.
                if (isRedeclare && entry2 != null && !entry2.equals(DagConstants.EMPTY)) {
                    final VmModelOverride vmModelOverride = new VmModelOverride(key, entry3);
                    vmModelOverride.setType(extractName(entry2));
                    list.add(vmModelOverride);
                }
                final Dag entry6 = getEntry(dag, "elements");
                if (entry6 != null && entry6.getType() == 30) {
                    String childPrefix = extractName;
                    if (prefix != null) {
                        childPrefix = prefix + "." + extractName;
                    }
                    for (int length = entry6.getLength(), i = 0; i < length; ++i) {
                        extractOverrideParameter(entry6.getChild(i), childPrefix, list);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Returns the dotted plain name of a node, or null if it has none. Array literals are not
     * rendered here.
     */
    public static String extractName(final Dag dag) {
        return extractName(dag, false);
    }

    /**
     * Call nodes with a name-like head join their named arguments with '.', skipping arguments
     * that give null. A head that is itself a call is named recursively first. With includeArrays,
     * an "array" call is rendered from its children's data, for example "{1,2}". Indexed nodes
     * give "name[index]" with backquotes removed, and plain nodes give their data without a
     * leading "_msim_", so "_msim_start" becomes "start".
     */
    private static String extractName(final Dag dag, final boolean includeArrays) {
        String name = null;
        if (dag != null) {
            if (dag.getType() == 18) {
                final Dag child = dag.getChild(0);
                String data = null;
                if (child != null) {
                    data = child.getData();
                }
                if (child != null && child.getType() == 18) {
                    data = extractName(child);
                }
                if (data != null && (data.equals("msim/NAME") || data.equals("msim/NAMED") || data.equals("msim/STRING") || data.equals("msim/RNAME"))) {
                    final Dag child2 = dag.getChild(1);
                    for (int length = child2.getLength(), i = 0; i < length; ++i) {
                        final String extractName = extractName(child2.getChild(i));
                        if (extractName != null) {
                            if (name == null) {
                                name = extractName;
                            }
                            else {
                                name = name + "." + extractName;
                            }
                        }
                    }
                }
                else if (includeArrays && data != null && data.equals("array")) {
                    final Dag child3 = dag.getChild(1);
                    final int length2 = child3.getLength();
                    final StringBuffer sb = new StringBuffer();
                    sb.append("{");
                    for (int j = 0; j < length2; ++j) {
                        if (j > 0) {
                            sb.append(",");
                        }
                        sb.append(child3.getChild(j).getData());
                    }
                    sb.append("}");
                    name = sb.toString();
                }
            }
            else if (dag.getType() == 10) {
                final String extractName2 = extractName(dag.getChild(0));
                final Dag child4 = dag.getChild(1);
                VmModelicaDagReader.PRINT_OPTIONS.setInLineIfPossible(true);
                final String lPrint = DagBuilder.lPrint(child4, VmModelicaDagReader.PRINT_OPTIONS);
                name = extractName2 + "[" + lPrint.replaceAll("`", "") + "]";
            }
            else {
                name = dag.getData();
                if (name != null && name.startsWith("_msim_")) {
                    name = name.substring("_msim_".length());
                }
            }
        }
        return name;
    }

    // Table entries take three children each, the key first and the value next.
    public static Dag getEntry(final Dag dag, final String key) {
        Dag result = null;
        if (dag != null && dag.getType() == 61) {
            int i = 0;
            while (i < dag.getLength()) {
                final Dag child = dag.getChild(i);
                String data = null;
                if (child != null) {
                    data = child.getData();
                }
                if (data != null && data.equals(key)) {
                    return dag.getChild(i + 1);
                }
                i += 3;
            }
        }
        return result;
    }

    /**
     * Rebuilds the tree bottom-up, creating new nodes wherever there are children, and then
     * rewrites call nodes. Names become name nodes or indexed references, strings become string
     * nodes, and concatenations and arrays become type 30 lists of their arguments. Other calls
     * get their "msim/" head lowercased into a name node. A null input is returned as null.
     */
    private static Dag simplifyModelicaForm(final Dag dag) {
        Dag result = dag;
        if (dag == null) {
            return result;
        }
        final int length = dag.getLength();
        if (length > 0) {
            final Dag[] array = new Dag[length];
            for (int i = 0; i < length; ++i) {
                array[i] = simplifyModelicaForm(dag.getChild(i));
            }
            result = Dag.createDag(result.getType(), array, result.getData(), false);
        }
        if (result.getType() == 18) {
            Dag child = result.getChild(0);
            String data = null;
            if (child != null) {
                data = child.getData();
            }
            if (data != null) {
                if (data.equals("msim/NAME") || data.equals("msim/RNAME")) {
                    result = simplifyNameDag(result);
                }
                else if (data.equals("msim/STRING")) {
                    final String extractName = extractName(result);
                    if (extractName != null) {
                        result = DagUtil.createStringDag(extractName);
                    }
                }
                else if (data.equals("msim/CONCAT1") || data.equals("msim/CONCAT2") || data.equals("msim/CONCAT1_UNEVAL") || data.equals("msim/CONCAT2_UNEVAL") || data.equals("array")) {
                    result = Dag.createDag(30, result.getChild(1).getChildrenAsArray(), null, false);
                }
                else {
                    if (data.startsWith("msim/")) {
                        data = data.substring("msim/".length()).toLowerCase();
                        child = DagUtil.createNameDag(data);
                    }
                    final Dag child2 = result.getChild(1);
                    final int length2 = child2.getLength();
                    int simplified = 0;
                    final String data2 = child.getData();
                    // products and quotients become PROD dags, differences SUM dags
                    if (data2 != null) {
                        if (data2.equals("mul")) {
                            // Each factor is followed by ONE. For example, mul(a,b,c) becomes a
                            // six-child node a,1,b,1,c,1.
                            final Dag[] array2 = new Dag[length2 * 2];
                            for (int j = 0; j < length2; ++j) {
                                array2[2 * j] = child2.getChild(j);
                                array2[2 * j + 1] = DagConstants.ONE;
                            }
                            result = Dag.createDag(14, array2, null, false);
                            simplified = 1;
                        }
                        else if (data2.equals("sub") && length2 == 2) {
                            // sub(a,b) becomes a,1,b,-1 in the sum form, so b carries factor -1.
                            // div(a,b) uses the same pairs in the product form, giving b the power
                            // -1. Calls of these with other argument counts are rebuilt as
                            // ordinary calls.
                            final Dag[] array3 = new Dag[4];
                            array3[0] = child2.getChild(0);
                            array3[1] = DagConstants.ONE;
                            array3[2] = child2.getChild(1);
                            array3[3] = DagConstants.MINUS_ONE;
                            result = Dag.createDag(16, array3, null, false);
                            simplified = 1;
                        }
                        else if (data2.equals("div") && length2 == 2) {
                            final Dag[] array4 = new Dag[4];
                            array4[0] = child2.getChild(0);
                            array4[1] = DagConstants.ONE;
                            array4[2] = child2.getChild(1);
                            array4[3] = DagConstants.MINUS_ONE;
                            result = Dag.createDag(14, array4, null, false);
                            simplified = 1;
                        }
                    }
                    if (simplified == 0) {
                        // A call that was not rewritten is rebuilt with the possibly renamed head
                        // and its simplified arguments.
                        result = Dag.createDag(18, new Dag[] { child, child2 }, null, false);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Joins the name parts of a name call with '.' into one name node. Only parts that reduce to a
     * plain name or an indexed name add text, and other parts are dropped. An index on the last
     * part is applied to the whole name, so NAME(a, b[2]) becomes a table reference of a.b with
     * index 2. Only an index on the last part is carried into the result.
     */
    private static Dag simplifyNameDag(final Dag dag) {
        Dag result = dag;
        Dag index = null;
        if (dag.getType() == 18) {
            final Dag child = dag.getChild(0);
            String data = null;
            if (child != null) {
                data = child.getData();
            }
            if (child != null && child.getType() == 18) {
                data = extractName(child);
            }
            if (data != null && (data.equals("msim/NAME") || data.equals("msim/STRING") || data.equals("msim/RNAME"))) {
                final Dag child2 = dag.getChild(1);
                final int length = child2.getLength();
                final StringBuffer sb = new StringBuffer();
                for (int i = 0; i < length; ++i) {
                    final Dag simplifyNameDag = simplifyNameDag(child2.getChild(i));
                    if (simplifyNameDag.getType() == 8) {
                        if (sb.length() > 0) {
                            sb.append(".");
                        }
                        sb.append(simplifyNameDag.getData());
                    }
                    else if (simplifyNameDag.getType() == 10) {
                        int appended = 0;
                        if (i == length - 1) {
                            index = simplifyNameDag.getChild(1);
                        }
                        final Dag child3 = simplifyNameDag.getChild(0);
                        if (child3.getType() == 8) {
                            if (sb.length() > 0) {
                                sb.append(".");
                            }
                            sb.append(child3.getData());
                            appended = 1;
                        }
                    }
                }
                result = DagUtil.createNameDag(sb.toString());
                if (index != null) {
                    result = DagUtil.createTableRefDag(result, index);
                }
            }
        }
        else if (dag.getType() == 10) {
            // An indexed node keeps its index, and only its base is simplified.
            result = DagUtil.createTableRefDag(simplifyNameDag(dag.getChild(0)), dag.getChild(1));
        }
        else {
            final String data2 = dag.getData();
            if (data2 != null && data2.startsWith("_msim_")) {
                result = DagUtil.createNameDag(data2.substring("_msim_".length()));
            }
        }
        return result;
    }

    /**
     * Renders a choice value as text for ChoiceReader. A plain name is tried first, then the array
     * form such as "{1,2}". The result is an empty string if neither applies.
     */
    private static String modToString(final Dag dag) {
        final StringBuffer sb = new StringBuffer();
        modToString(dag, sb);
        return sb.toString();
    }

    private static void modToString(final Dag dag, final StringBuffer sb) {
        final String extractName = extractName(dag);
        if (extractName != null) {
            sb.append(extractName);
        }
        else {
            final String extractName2 = extractName(dag, true);
            if (extractName2 != null) {
                sb.append(extractName2);
            }
        }
    }

    static {
        MODEL_PERSPECTIVES_LIST = new String[] { "Diagram", "Icon", "Coordsys", "Documentation", "choices", "DocumentationClass" };
        GRAPHICS_PRIMITIVES_LIST = new String[] { "Line", "Text", "Rectangle", "Polygon", "Ellipse" };
        SHAPE_ATTRIBUTES_LIST = new String[] { "points", "extent", "string", "rotation", "grid", "textString", "Placement" };
        ENUMERATION_ATTRIBUTES_LIST = new String[] { "choice" };
        DOCUMENTATION_LIST = new String[] { "info" };
        DIAGRAM_LIST = new String[0];
        ICON_LIST = new String[] { "coordinateSystem", "graphics" };
        STYLE_ATTRIBUTES_LIST = new String[] { "style", "thickness", "color", "lineColor", "fillColor", "gradient", "fillPattern", "pattern" };
        PLACEMENT_ATTRIBUTES_LIST = new String[] { "transformation" };
        TRANSFORMATIONS_ATTRIBUTE_LIST = new String[] { "extent", "rotation", "origin" };
        PRINT_OPTIONS = new WmiLPrintOptions();
        MODEL_PERSPECTIVES = new HashSet<String>();
        GRAPHICS_PRIMITIVES = new HashSet<String>();
        SHAPE_ATTRIBUTES = new HashSet<String>();
        STYLE_ATTRIBUTES = new HashSet<String>();
        DOCUMENATION_ATTRIBUTES = new HashSet<String>();
        ENUMERATION_ATTRIBUTES = new HashSet<String>();
        DIAGRAM_ATTRIBUTES = new HashSet<String>();
        ICON_ATTRIBUTES = new HashSet<String>();
        PLACEMENT_ATTRIBUTES = new HashSet<String>();
        TRANSFORMATION_ATTRIBUTES = new HashSet<String>();
        populateSet(VmModelicaDagReader.MODEL_PERSPECTIVES, VmModelicaDagReader.MODEL_PERSPECTIVES_LIST);
        populateSet(VmModelicaDagReader.GRAPHICS_PRIMITIVES, VmModelicaDagReader.GRAPHICS_PRIMITIVES_LIST);
        populateSet(VmModelicaDagReader.SHAPE_ATTRIBUTES, VmModelicaDagReader.SHAPE_ATTRIBUTES_LIST);
        populateSet(VmModelicaDagReader.STYLE_ATTRIBUTES, VmModelicaDagReader.STYLE_ATTRIBUTES_LIST);
        populateSet(VmModelicaDagReader.ENUMERATION_ATTRIBUTES, VmModelicaDagReader.ENUMERATION_ATTRIBUTES_LIST);
        populateSet(VmModelicaDagReader.DOCUMENATION_ATTRIBUTES, VmModelicaDagReader.DOCUMENTATION_LIST);
        populateSet(VmModelicaDagReader.DIAGRAM_ATTRIBUTES, VmModelicaDagReader.DIAGRAM_LIST);
        populateSet(VmModelicaDagReader.DIAGRAM_ATTRIBUTES, VmModelicaDagReader.GRAPHICS_PRIMITIVES_LIST);
        populateSet(VmModelicaDagReader.ICON_ATTRIBUTES, VmModelicaDagReader.ICON_LIST);
        populateSet(VmModelicaDagReader.ICON_ATTRIBUTES, VmModelicaDagReader.GRAPHICS_PRIMITIVES_LIST);
        populateSet(VmModelicaDagReader.PLACEMENT_ATTRIBUTES, VmModelicaDagReader.PLACEMENT_ATTRIBUTES_LIST);
        populateSet(VmModelicaDagReader.TRANSFORMATION_ATTRIBUTES, VmModelicaDagReader.TRANSFORMATIONS_ATTRIBUTE_LIST);
    }

    /**
     * Reads an Icon annotation under perspective 1. Shapes built while reading attach to that
     * perspective, and the perspective is reset afterwards.
     */
    protected static class IconReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            vmModelicaRepositoryEntry.setPerspective(1);
            readAnnotations(dag, vmModelicaRepositoryEntry, VmModelicaDagReader.ICON_ATTRIBUTES);
            vmModelicaRepositoryEntry.resetPerspective();
        }
    }

    /**
     * Reads a Diagram annotation under perspective 0, which is the same perspective loadConnection
     * uses. The perspective is reset afterwards.
     */
    protected static class DiagramReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            vmModelicaRepositoryEntry.setPerspective(0);
            readAnnotations(dag, vmModelicaRepositoryEntry, VmModelicaDagReader.DIAGRAM_ATTRIBUTES);
            vmModelicaRepositoryEntry.resetPerspective();
        }
    }

    /**
     * Passes documentation content on with only "info" accepted in table form.
     */
    protected static class DocumentationReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            readAnnotations(dag, vmModelicaRepositoryEntry, VmModelicaDagReader.DOCUMENATION_ATTRIBUTES);
        }
    }

    /**
     * Passes the graphics list on with only the primitive shape names accepted in table form.
     */
    protected static class GraphicsReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            readAnnotations(dag, vmModelicaRepositoryEntry, VmModelicaDagReader.GRAPHICS_PRIMITIVES);
        }
    }

    /**
     * Pushes this reader's primitive, fills it from shape and then style attributes, and pops it.
     * A model is built from it when the entry has an active model. Without an active model the
     * popped shape is discarded.
     */
    protected abstract static class ShapeReader implements AnnotationReader {
        protected abstract VmModelicaShape.Primitive getPrimitive();

        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            vmModelicaRepositoryEntry.push(this.getPrimitive());
            readAnnotations(dag, vmModelicaRepositoryEntry, VmModelicaDagReader.SHAPE_ATTRIBUTES);
            readAnnotations(dag, vmModelicaRepositoryEntry, VmModelicaDagReader.STYLE_ATTRIBUTES);
            final VmModelicaShape shape = vmModelicaRepositoryEntry.pop();
            final VmModel activeModel = vmModelicaRepositoryEntry.getActiveModel();
            if (activeModel != null) {
                shape.createModel(activeModel);
            }
        }
    }

    protected static class LineReader extends ShapeReader {
        @Override
        protected VmModelicaShape.Primitive getPrimitive() {
            return VmModelicaShape.Primitive.Line;
        }
    }

    protected static class ConnectionReader extends ShapeReader {
        @Override
        protected VmModelicaShape.Primitive getPrimitive() {
            return VmModelicaShape.Primitive.Connection;
        }
    }

    protected static class RectangleReader extends ShapeReader {
        @Override
        protected VmModelicaShape.Primitive getPrimitive() {
            return VmModelicaShape.Primitive.Rectangle;
        }
    }

    protected static class PolygonReader extends ShapeReader {
        @Override
        protected VmModelicaShape.Primitive getPrimitive() {
            return VmModelicaShape.Primitive.Polygon;
        }
    }

    protected static class EllipseReader extends ShapeReader {
        @Override
        protected VmModelicaShape.Primitive getPrimitive() {
            return VmModelicaShape.Primitive.Ellipse;
        }
    }

    protected static class TextReader extends ShapeReader {
        @Override
        protected VmModelicaShape.Primitive getPrimitive() {
            return VmModelicaShape.Primitive.Text;
        }
    }

    /**
     * Marks the active shape as placed by an annotation, then reads the transformation inside it.
     */
    protected static class PlacementReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            final VmModelicaShape activeShape = vmModelicaRepositoryEntry.getActiveShape();
            if (activeShape != null) {
                activeShape.markPlacementAnnotation();
            }
            readAnnotations(dag, vmModelicaRepositoryEntry, VmModelicaDagReader.PLACEMENT_ATTRIBUTES);
        }
    }

    protected static class TransformationReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            readAnnotations(dag, vmModelicaRepositoryEntry, VmModelicaDagReader.TRANSFORMATION_ATTRIBUTES);
        }
    }

    /**
     * Uses the table's modification value or the node itself, simplified, as the origin of the
     * active shape. Nothing happens without an active shape.
     */
    protected static class OriginReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            final VmModelicaShape activeShape = vmModelicaRepositoryEntry.getActiveShape();
            if (activeShape != null) {
                Dag dag2 = null;
                if (dag.getType() == 61) {
                    dag2 = getEntry(dag, "modification");
                }
                else {
                    dag2 = dag;
                }
                if (dag2 != null) {
                    activeShape.loadOrigin(simplifyModelicaForm(dag2));
                }
            }
        }
    }

    /**
     * Loads the simplified value into the active shape's point list. Nothing happens without an
     * active shape or a value.
     */
    protected static class PointsReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException {
            final VmModelicaShape activeShape = vmModelicaRepositoryEntry.getActiveShape();
            if (activeShape != null) {
                Dag dag2 = null;
                if (dag.getType() == 61) {
                    dag2 = getEntry(dag, "modification");
                }
                else {
                    dag2 = dag;
                }
                if (dag2 != null) {
                    activeShape.loadPoints(simplifyModelicaForm(dag2));
                }
            }
        }
    }

    /**
     * Extent values are loaded through the same loadPoints call as point lists.
     */
    protected static class ExtentReader extends PointsReader {
    }

    protected static class StyleReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            // A style table with an empty type 29 value keeps its attributes under "elements", so
            // those are read instead.
            Dag dag2 = dag.getType() == 61 ? getEntry(dag, "modification") : dag;
            if (dag2 != null && dag2.getType() == 29 && dag2.getLength() == 0) {
                dag2 = getEntry(dag, "elements");
            }
            readAnnotations(dag2, vmModelicaRepositoryEntry, VmModelicaDagReader.STYLE_ATTRIBUTES);
        }
    }

    /**
     * Resolves the value from a table's modification or from the node itself, simplifies it, and
     * passes it with the active shape's style to setAttribute. Nothing happens without an active
     * shape.
     */
    protected abstract static class StyleAttributeReader implements AnnotationReader {
        protected abstract void setAttribute(final Dag p0, final VmModelicaStyle p1);

        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            final VmModelicaShape activeShape = vmModelicaRepositoryEntry.getActiveShape();
            if (activeShape != null) {
                Dag entry = null;
                if (dag != null && dag.getType() == 61) {
                    entry = getEntry(dag, "modification");
                }
                else {
                    entry = dag;
                }
                if (entry != null) {
                    final VmModelicaStyle style = activeShape.getStyle();
                    this.setAttribute(simplifyModelicaForm(entry), style);
                }
            }
        }
    }

    /**
     * Plain colour values are stored as the line colour, and LineColorReader inherits this.
     */
    protected static class ColorReader extends StyleAttributeReader {
        @Override
        protected void setAttribute(final Dag dag, final VmModelicaStyle vmModelicaStyle) {
            vmModelicaStyle.loadLineColor(dag);
        }
    }

    protected static class LineColorReader extends ColorReader {
    }

    protected static class FillColorReader extends StyleAttributeReader {
        @Override
        protected void setAttribute(final Dag dag, final VmModelicaStyle vmModelicaStyle) {
            vmModelicaStyle.loadFillColor(dag);
        }
    }

    protected static class ThicknessReader extends StyleAttributeReader {
        @Override
        protected void setAttribute(final Dag dag, final VmModelicaStyle vmModelicaStyle) {
            vmModelicaStyle.loadLineThickness(dag);
        }
    }

    protected static class PatternReader extends StyleAttributeReader {
        @Override
        protected void setAttribute(final Dag dag, final VmModelicaStyle vmModelicaStyle) {
            // A "pattern" value sets the line style.
            vmModelicaStyle.loadLineStyle(dag);
        }
    }

    protected static class GradientReader extends StyleAttributeReader {
        @Override
        protected void setAttribute(final Dag dag, final VmModelicaStyle vmModelicaStyle) {
            vmModelicaStyle.loadGradient(dag);
        }
    }

    protected static class FillPatternReader extends StyleAttributeReader {
        @Override
        protected void setAttribute(final Dag dag, final VmModelicaStyle vmModelicaStyle) {
            vmModelicaStyle.loadFillPattern(dag);
        }
    }

    /**
     * The coordinate system's extent and grid are read with the shape attribute set, so they reach
     * ExtentReader and GridReader.
     */
    protected static class CoordsysReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            readAnnotations(dag, vmModelicaRepositoryEntry, VmModelicaDagReader.SHAPE_ATTRIBUTES);
        }
    }

    protected static class CoordinateSystemReader extends CoordsysReader {
    }

    protected static class GridReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            // Any grid annotation sets the icon canvas bounds flag, and its value is not read.
            vmModelicaRepositoryEntry.setIconCanvasBounds(true);
        }
    }

    protected static class ChoicesReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            readAnnotations(dag, vmModelicaRepositoryEntry, VmModelicaDagReader.ENUMERATION_ATTRIBUTES);
        }
    }

    protected static class ChoiceReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            // A choice needs both a value and a comment. The value is rendered with modToString
            // and appended with the comment to the entry's "enumeration" list, which is created on
            // first use.
            final Dag entry = getEntry(dag, "modification");
            final Dag entry2 = getEntry(dag, "comment");
            if (entry != null && entry2 != null) {
                final String modToString = modToString(entry);
                final String data = entry2.getData();
                if (modToString != null && data != null) {
                    final VmValueEnumeration vmValueEnumeration = new VmValueEnumeration(modToString, data);
                    final Object attribute = vmModelicaRepositoryEntry.getAttribute("enumeration");
                    List<VmValueEnumeration> list;
                    if (attribute instanceof List) {
                        list = (List<VmValueEnumeration>)attribute;
                    }
                    else {
                        list = new ArrayList<VmValueEnumeration>();
                    }
                    list.add(vmValueEnumeration);
                    vmModelicaRepositoryEntry.addAttribute("enumeration", list);
                }
            }
        }
    }

    protected static class StringReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            final VmModelicaShape activeShape = vmModelicaRepositoryEntry.getActiveShape();
            if (activeShape != null) {
                Dag entry = null;
                // A table's modification is passed on as it is, without simplifying. Other nodes
                // are simplified first.
                if (dag.getType() == 61) {
                    entry = getEntry(dag, "modification");
                }
                else {
                    entry = simplifyModelicaForm(dag);
                }
                if (entry != null) {
                    activeShape.loadText(entry);
                }
            }
        }
    }

    protected static class TextStringReader extends StringReader {
    }

    protected static class RotationReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            final VmModelicaShape activeShape = vmModelicaRepositoryEntry.getActiveShape();
            if (activeShape != null) {
                // The table's modification is passed as the rotation. A node that is not a table
                // gives null.
                activeShape.setRotation(getEntry(dag, "modification"));
            }
        }
    }

    protected static class InfoReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            // Documentation text is taken from plain data, or from a string call with exactly one
            // argument. Other forms leave the documentation unchanged.
            final Dag entry = getEntry(dag, "modification");
            if (entry != null) {
                final String data = entry.getData();
                if (data != null) {
                    vmModelicaRepositoryEntry.setDocumentation(data);
                }
                else if (DagUtil.isFunctionNamed(entry, "msim/STRING")) {
                    final Dag child = entry.getChild(1);
                    if (child.getLength() == 1) {
                        final String data2 = child.getChild(0).getData();
                        if (data2 != null) {
                            vmModelicaRepositoryEntry.setDocumentation(data2);
                        }
                    }
                }
            }
        }
    }

    protected static class DocumentationClassReader implements AnnotationReader {
        @Override
        public void loadAnnotation(final Dag dag, final VmModelicaRepositoryEntry vmModelicaRepositoryEntry) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException {
            final Dag entry = getEntry(dag, "modification");
            // Only a name-shaped (type 8) modification is stored, under the attribute "infoclass".
            if (entry != null && entry.getType() == 8) {
                final String data = entry.getData();
                if (data != null) {
                    vmModelicaRepositoryEntry.addAttribute("infoclass", data);
                }
            }
        }
    }

    /**
     * Implemented by every nested reader. populateSet creates each one reflectively, so each needs
     * a no-argument constructor and a class name matching its annotation name plus "Reader".
     */
    protected interface AnnotationReader
    {
        void loadAnnotation(final Dag p0, final VmModelicaRepositoryEntry p1) throws IOException, WmiNoReadAccessException, WmiNoWriteAccessException;
    }
}
