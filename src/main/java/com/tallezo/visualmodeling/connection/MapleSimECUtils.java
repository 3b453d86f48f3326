package com.tallezo.visualmodeling.connection;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class for manipulating a VM document using the Maple Simulator External Calling API.
 *
 */
public class MapleSimECUtils {

    private MapleSimECUtils() {} // don't construct this class

    /**
     * Returns component names sorted, with duplicates collapsed by the TreeSet. Connector icons
     * are left out, and library submodels are not descended into.
     */
    public static Set<String> getComponents(final VmDocumentModel docModel) throws WmiNoReadAccessException {

        final TreeSet<String> componentNames = new TreeSet<String>();
        final ComponentNameVisitor visitor = new ComponentNameVisitor();
        new NameCollector(docModel, visitor).collectNames(componentNames);
        return componentNames;
    }
    
    
    /**
     * Returns parameter names sorted, taken from the Main submodel's own parameters and from every
     * non-connector icon. Names from icons use "." or "::" before the parameter, depending on
     * whether the icon's submodel is flattened on export.
     */
    public static Set<String> getParameters(final VmDocumentModel docModel) throws WmiNoReadAccessException {

        final TreeSet<String> paramNames = new TreeSet<String>();
        final ParameterNameVisitor visitor = new ParameterNameVisitor();
        new NameCollector(docModel, visitor).collectNames(paramNames);
        return paramNames;
    }

    /**
     * Accesses the Dag value of a parameter.
     * @param docModel Doc model containing the parameter to get.
     * @param source formatted parameter name denoting the parameter to get.
     * @return A Dag representing the parameter value, or null if the parameter was not found.
     * @throws WmiNoReadAccessException
     */
    public static Dag getParameterValue(final VmDocumentModel docModel, final String source) throws WmiNoReadAccessException {

        Dag dag = null;
        final String normalized = normalizeName(source);
        // The short name is the text after the last "."; for "body1.mass" it is "mass".
        final String parameterName = getShortParameterName(normalized);

        // see if we have an icon representing the parameter or one of its ancestors
        VmIconModel parent = getIcon(docModel, normalized, true);

        // parent will be null if no icon matches the parameter's ancestor path.
        // So all parameters will be associated either with such an icon, or with Main.

        final WmiAbstractArrayCompositeModel container = parent != null ? parent : docModel.getSubmodel("Main");
        if (container != null) {

            final List paramList =  getParameterList(container);

            if (paramList != null && parameterName != null) {
                for (Iterator it = paramList.iterator(); it.hasNext(); ) {
                    VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)it.next();
                    if (parameterName.equals(param.getName())) {
                        dag = param.getValue();
                        break;
                    }
                }
            }

            // This retry recurses with a rewritten key. It only proceeds when the key changed,
            // which keeps the same key from recursing again.
            if (dag == null) {
                // we didn't find the parameter, but maybe we have a parameter block somewhere
                // in the chain of ancestors.  If so, our key could refer to a parameter under
                // the submodel for the block.  Check to see if we can find such a parameter instead.
                String adjustedKey = null;
                if (parent != null) {
                    adjustedKey = adjustForParameterBlock(parent, normalized);
                } else if (container instanceof VmSubmodel) {
                    adjustedKey = adjustForParameterBlock((VmSubmodel)container, normalized);
                }

                // The equality check stops endless recursion when adjustForParameterBlock returns
                // the key unchanged.
                if (adjustedKey != null && !adjustedKey.equals(normalized)) {
                    dag = getParameterValue(docModel, adjustedKey);
                }
            }
        }

        return dag;
    }

    /*
     * Updates the value of a parameter in a VM document.
     * @param docModel docModel Doc model containing the parameter to get.
     * @param key UI-formatted parameter name denoting the parameter to set.
     * @param value value Dag representing the parameter value to set.
     */
    public static boolean setParameterValue(final VmDocumentModel docModel, final String key, final Dag value) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        boolean ok = false;
        final String normalizedKey = normalizeName(key);
        final String parameterName = getShortParameterName(normalizedKey);

        // see if we have a block for the parameter or one of its ancestors
        final VmIconModel parent = getIcon(docModel, normalizedKey, true);

        // See the comments in getParameterValue - a parameter will either be owned by an
        // icon or be under Main.

        final WmiAbstractArrayCompositeModel container = parent != null ? parent : docModel.getSubmodel("Main");
        if (container != null) {

            // get all the parameters inside the container
            final List containerParams =  getParameterList(container);
            // The list is copied so that the container's list object is not changed in place. The
            // edited parameter object is still shared, because setValue mutates it before the list
            // is stored back.
            List updatedParams = new ArrayList();

            if (containerParams != null) {
                // we have a container that supports parameters, now we need to clone
                // them, so we don't blow away all the others.
                updatedParams.addAll(containerParams);

                if (parameterName != null) {
                    // we found the container and its parameter list - check each parameter to see if any match
                    for (Iterator it = updatedParams.iterator(); it.hasNext(); ) {
                        VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)it.next();
                        if (parameterName.equals(param.getName())) {
                            param.setValue(value);
                            // The whole list is stored back so the container records the change.
                            // Without this, an icon or submodel may not see the new value.
                            setParameterList(container, updatedParams);

                            // mark as updated
                            try {
                                // Until update succeeds, the value stays in the list but ok
                                // remains false. That makes the code fall through to the
                                // parameter-block retry below.
                                docModel.update(null);
                                ok = true;
                            } catch (WmiNoUpdateAccessException e) {
                                WmiErrorLog.log(e);
                            }
                            break;
                        }
                    }
                }
            }

            // The parameter-block retry also runs when update failed on a name that was found, not
            // only when the name is missing.
            if (!ok) {
                // we didn't find the parameter, but maybe we have a parameter block somewhere
                // in the chain of ancestors.  If so, our key could refer to a parameter under
                // the submodel for the block.  Check to see if we can find such a parameter instead.
                String adjustedKey = null;
                if (parent != null) {
                    adjustedKey = adjustForParameterBlock(parent, normalizedKey);
                } else if (container instanceof VmSubmodel) {
                    adjustedKey = adjustForParameterBlock((VmSubmodel)container, normalizedKey);
                }

                if (adjustedKey != null && !adjustedKey.equals(normalizedKey)) {
                    ok = setParameterValue(docModel, adjustedKey, value);
                }
            }
        }
        return ok;
    }

    /**
     * Returns models parameter list, if it supports parameters.
     * @param parent Submodel or icon that supports parameters
     */
    private static List<VmSubmodel.VmModelParameter> getParameterList(final WmiModel parent) throws WmiNoReadAccessException {

        // The result is null when the model carries no parameters; callers treat null as "no
        // parameter list".
        List<VmSubmodel.VmModelParameter> paramList = null;

        if (parent instanceof VmIconModel) {
            paramList =  ((VmIconModel)parent).getParameters();
        } else {
            final WmiAttributeSet attributes = parent.getAttributesForRead();
            if (attributes instanceof VmSubmodel.VmSubmodelAttributeSet) {
                paramList = ((VmSubmodel.VmSubmodelAttributeSet)attributes).getParameters();
            }
        }

        return paramList;
    }

    /*
     * Sets the parameter list for a model that supports parameters.
     */
    private static void setParameterList(final WmiModel parent, final List<VmSubmodel.VmModelParameter> parameters) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        if (parent instanceof VmIconModel) {
            ((VmIconModel)parent).setParameters(parameters);
        } else if (parent instanceof VmSubmodel) {
            // Only VmSubmodel or VmIconModel targets are written; any other model is silently
            // ignored.
            parent.addAttribute("parameters", parameters);
        }
    }

    /*
     * Checks the submodel corresponding to the model referenced by the icon for parameters.
     * If the submodel exposes parameters, we return the variant of the key that includes the
     * submodel name such that it accesses one of those parameters.
     */
    private static String adjustForParameterBlock(final VmIconModel parent, final String key) throws WmiNoReadAccessException {
        String adjustedKey = null;
        final String modelName = parent.getModelName();
        final VmDocumentModel docModel = ((VmDocumentModel)parent.getDocument());
        // The result is null when the icon has no model name or no matching submodel; callers then
        // skip the retry.
        VmSubmodel submodel = modelName != null ? docModel.getSubmodel(modelName) : null;

        if (submodel != null) {
            adjustedKey = adjustForParameterBlock(submodel, key);
        }
        return adjustedKey;
    }

    /*
     * Checks the submodel for parameters.  If the submodel exposes parameters, we return
     * the variant of the key that includes the submodel name such that it accesses one of
     * those parameters.
     */
    private static String adjustForParameterBlock(final VmSubmodel submodel, String key) throws WmiNoReadAccessException {
        boolean matched = false;

        // the parameter name is the last "." delimited component of the key
        final String parameterName = getShortParameterName(key);

        // Only direct children of the diagram are scanned, and only record icons count as
        // parameter blocks.
        final VmDiagramModel diagram = submodel.getDiagramCanvas();
        final int blocks = diagram.getChildCount();
        for (int i = 0; i < blocks; ++i) {
            final WmiModel part = diagram.getChild(i);
            if (part instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel)part;
                if (icon.isRecord()) {
                    List blockParameters = icon.getParameters();
                    if (blockParameters == null){
                        continue;
                    }

                    boolean found = false;
                    for (Iterator it = blockParameters.iterator(); it.hasNext(); ) {
                        VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)it.next();
                        if (parameterName.equals(param.getName())) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        // found a match, so get the keys component name and replace part
                        // of original key with it
                        final String componentName = icon.getComponentName();
                        // The component name is inserted before the last token. For "a.b.p" with
                        // block "blk" the result is "a.b.blk.p"; for "p" it is "blk.p".
                        final int index = key.lastIndexOf(".");
                        if (index > 0) {
                            // The key is rewritten on every match, so when several record blocks
                            // hold the same parameter name, each one inserts its component name
                            // again.
                            key = key.substring(0, index + 1) + componentName + key.substring(index);
                        } else {
                            key = componentName + "." + key;
                        }
                        matched = true;
                    }
                }
            }
        }

        return matched ? key : null;
    }

    public static VmIconModel getIcon(final VmDocumentModel vmModel, String key, boolean trimLastToken) throws WmiNoReadAccessException {
        VmIconModel iconModel = null;

        // Keys are normalized here as well, so callers may pass either Modelica-formatted or
        // UI-formatted names.
        key = normalizeName(key);

        // With trimLastToken set, the last segment is dropped, because it names a parameter rather
        // than an icon: "a.b.p" is looked up as "a.b".
        if (trimLastToken) {
            final int index = key.lastIndexOf(".");
            if (index > 0) {
                key = key.substring(0, index);
            }
        }

        // see if we have an icon representing the parameter or one of its ancestors
        VmSubmodel submodel = vmModel.getSubmodel("Main");
        // The lookup walks the hierarchy one dotted segment at a time, starting from Main. The
        // loop ends with null when a segment has no matching icon, because submodel is then
        // left null.
        while (key != null && submodel != null) {
            final String root;
            final int index = key.indexOf(".");
            // The index must be greater than 0, so a key with a leading "." is treated as a single
            // root segment.
            if (index > 0) {
                // refer to the root, shift remaining name so it can be found in the rest of the hierarchy
                root = key.substring(0, index);
                key = key.substring(index + 1);
            } else {
                // no deeper hierarchy to traverse
                root = key;
                key = null;
            }

            // find the icon with a name matching the formatted root
            final VmDiagramModel diagram = submodel.getDiagramCanvas();
            if (diagram == null) {
                return null;
            }
            submodel = null;

            final int blocks = diagram.getChildCount();
            for (int i = 0; i < blocks; ++i) {
                final WmiModel part = diagram.getChild(i);
                if (part instanceof VmIconModel) {
                    VmIconModel icon = (VmIconModel)part;
                    String componentName = icon.getComponentName();

                    if (root.equals(componentName)) {
                        if (key == null) {
                            // nowhere left to go, so this is our block
                            iconModel = icon;
                            return iconModel;
                        }

                        // otherwise, need to get the model and drill down more
                        final String modelName = icon.getModelName();
                        // The submodel is null when the model name is unknown, and the loop then
                        // ends with null.
                        submodel = vmModel.getSubmodel(modelName);
                        break;
                    }
                }
            }
        }

        return iconModel;
    }

    private static String formatName(final String source) {

        String componentName = source;

        // ignore any dotted hierarchy
        final int index = source.lastIndexOf(".");
        // Only the last dotted segment is formatted. Names joined with "::" are formatted whole.
        if (index >= 0) {
            componentName = source.substring(index + 1);
        }

        return VmModelicaNameFormatter.formatName(componentName);
    }

    /*
     * Normalizes key from Modelica-formatted to UI-formatted, by stripping out escape characters and
     * replacing :: by .
     */
    private static String normalizeName(String key) {

        // drop single-quote characters
        key = key.replaceAll("'", "");

        // drop #value suffix
        final String valueSuffix = "#value";
        // The "#value" suffix must be stripped before '#' is turned into '.'; otherwise the key
        // would end in ".value".
        if (key.endsWith(valueSuffix)) {
            key = key.substring(0, key.length() - valueSuffix.length());
        }

        // replace character codes (represented as decimal values in strings) with the unicode character
        key = restoreUnicode(key);

        // replace :: by .
        key = key.replaceAll("::", ".");
        // This runs after restoreUnicode, which looks for "&#NNN;", so such sequences are still
        // seen as character codes.
        key = key.replaceAll("#", ".");

        // drop Main prefix
        final String submodelPrefix = "Main.";
        // Only one leading "Main." is removed, so names are relative to Main, matching how getIcon
        // starts its walk.
        if (key.startsWith(submodelPrefix)) {
            key = key.substring(submodelPrefix.length());
        }

        return key;
    }

    private static String getShortParameterName(final String normalizedKey) {
        String parameterName = normalizedKey;

        int index = normalizedKey.lastIndexOf(".");
        if (index >= 0) {
            parameterName = normalizedKey.substring(index + 1);

        }

        return parameterName;
    }

    /**
     * This replaces decimal references such as "&#955;" with the character (char)955. Scanning
     * stops at the first '&' not followed by "#digits;".
     */
    private static String restoreUnicode(String source) {

        int index = source.indexOf("&");
        while (index >= 0) {
            final int end = source.indexOf(";", index);
            // When ';' is missing, indexOf returns -1 and scanning stops with the rest left
            // unchanged.
            if (end <= 0) {
                break;
            }

            String substring = source.substring(index + 1, end);
            if (substring.startsWith("#")) {

                substring = substring.substring(1);
                try {
                    // The value is cast to char, so codes above 65535 wrap rather than producing a
                    // surrogate pair.
                    final int val = Integer.parseInt(substring);
                    String prefix = index > 0 ? source.substring(0, index) : "";
                    String suffix = end < source.length() ? source.substring(end + 1) : "";
                    source = prefix + (char)val + suffix;
                    // continue after the restored character
                    index = source.indexOf("&", index + 1);
                    continue;
                } catch (NumberFormatException e) {
                    WmiErrorLog.log(e);
                    break;
                }
            } else {
                break;
            }
        }

        return source;
    }


    private static String dropQuotes(final String token) {
        String result = token;
        // The length check keeps a lone "'" from becoming an empty substring with a negative end.
        if (token.startsWith("'") && token.endsWith("'") && token.length() > 1) {
            result = token.substring(1, token.length() - 1);
        }
        return result;
    }

    /**
     * Indicates whether the submodel should be flattened on export, which determines
     * whether its parameters are referenced with a namespace token.  Submodels named
     * MapleSim..., library submodels and submodels with equations are not flattened.
     */
    private static boolean flattenOnExport(final VmSubmodel submodel) throws WmiNoReadAccessException {

        // The default is true, so a submodel without a VmSubmodelAttributeSet is treated as
        // flattened.
        boolean useRelativeNaming = true;
        final WmiAttributeSet attributes = submodel.getAttributesForRead();

        if (attributes instanceof VmSubmodel.VmSubmodelAttributeSet) {

            VmSubmodel.VmSubmodelAttributeSet subModelAttributes = (VmSubmodel.VmSubmodelAttributeSet)attributes;
            String subModelName = subModelAttributes.getName();

            if (subModelName != null && subModelName.startsWith("MapleSim")) {
                useRelativeNaming = false;
            } else if (subModelAttributes.isLibrary()) {
                useRelativeNaming = false;
            } else {
                List equations = subModelAttributes.getEquations();
                if (equations != null && equations.size() > 0) {
                    useRelativeNaming = false;
                }
            }
        }
        return useRelativeNaming;
    }

    /**
     * This writes every component and parameter value to standard output. A parameter that cannot
     * be resolved is printed as "NULL!!".
     */
    public static void diagnosticPrint(final VmDocumentModel docModel) throws WmiNoReadAccessException {

        WmiLPrintOptions printOptions = new WmiLPrintOptions();
        printOptions.setInLineIfPossible(true);
        printOptions.setEscapeResult(true);

        final Set componentNames = getComponents(docModel);
        System.out.println("Component names");
        System.out.println("===============");
        for (final Iterator it = componentNames.iterator(); it.hasNext(); ) {
            System.out.println(it.next());
        }

        System.out.println();

        final Set paramNames = getParameters(docModel);
        System.out.println("Parameter Values");
        System.out.println("===============");
        for (final Iterator it = paramNames.iterator(); it.hasNext(); ) {
            final String key = (String)it.next();
            String value;
            final Dag p = getParameterValue(docModel, key);
            if (p != null) {
                value = DagBuilder.lPrint(p, printOptions);
            } else {
                value = "NULL!!";
            }
            System.out.println(key + ": " + value);
        }
        System.out.println();
    }

    /**
     * Each visitor decides which names a component or subsystem contributes to the shared set.
     */
    private interface ComponentVisitor {
        public void addNames(String name, VmIconModel icon, Set<String> set) throws WmiNoReadAccessException;
        public void processSubsystem(VmSubmodel subModel, Set<String> set) throws WmiNoReadAccessException;
    }

    /*
     * Document model visitor that collects all the names of the components.
     * Components are named based on their position in the hierarchy allowing for
     * repeated large-scale structures (i.e. vehicle1 and vehicle2 may be exposed).
     * Sub-diagrams of library submodels are not descended into.
     */
    private static class NameCollector {
        private VmDocumentModel _docModel;
        private ComponentVisitor _visitor;

        private NameCollector(final VmDocumentModel docModel, final ComponentVisitor visitor) {
            _docModel = docModel;
            _visitor = visitor;
        }

        private void collectNames(final Set<String> set) throws WmiNoReadAccessException {

            final VmSubmodel mainModel = _docModel.getSubmodel("Main");
            if (mainModel != null) {
                _visitor.processSubsystem(mainModel, set);
                // Top-level names have a null namespace, and deeper names are joined with "::",
                // for example "car::wheel".
                collectNames(mainModel, set, null);
            }
        }

        private void collectNames(final VmSubmodel rootModel, final Set<String> set, final String namespace) throws WmiNoReadAccessException {

            boolean flatAttribute = false;
            final WmiAttributeSet attributes = rootModel.getAttributesForRead();
            if (attributes instanceof VmSubmodel.VmSubmodelAttributeSet) {
                // A library submodel stops descent into its children, but its own icons are still
                // named.
                flatAttribute = ((VmSubmodel.VmSubmodelAttributeSet)attributes).isLibrary();
            }

            final VmDiagramModel diagram = rootModel.getDiagramCanvas();
            if (diagram != null) {
                final int blocks = diagram.getChildCount();
                for (int i = 0; i < blocks; ++i) {
                    final WmiModel part = diagram.getChild(i);
                    if (part instanceof VmIconModel) {
                        final VmIconModel icon = (VmIconModel)part;
                        final String componentName = icon.getComponentName();

                        if (componentName != null) {
                            // Quotes are dropped per segment before joining, so a quoted name like
                            // "'a b'" becomes "a b" in the path.
                            final String name = namespace != null ? dropQuotes(namespace) + "::" + dropQuotes(componentName) : dropQuotes(componentName);
                            _visitor.addNames(formatName(name), icon, set);

                            final String modelName = icon.getModelName();
                            if (modelName != null) {
                                final VmSubmodel submodel = _docModel.getSubmodel(modelName);
                                if (submodel != null) {
                                    if (!flatAttribute) {
                                        collectNames(submodel, set, name);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private static class ParameterNameVisitor implements ComponentVisitor {

        /**
         * The name parameter is reassigned with quotes dropped. This happens once for each
         * parameter, which is harmless.
         */
        public void addNames(String name, final VmIconModel icon, final Set<String> set) throws WmiNoReadAccessException {

            // we don't collect any parameters on connectors
            if (!icon.isConnector()) {

                // determine the prefix that corresponds to a component's config
                String token = ".";
                final WmiMathDocumentModel docModel = icon.getDocument();
                if (docModel instanceof VmDocumentModel) {
                    final VmSubmodel submodel = ((VmDocumentModel)docModel).getSubmodel(icon.getModelName());
                    if (submodel != null) {
                        if (flattenOnExport(submodel)) {
                            // the component is a flattened out systemmodel, so add a namespace token
                            // in its place
                            token = "::";
                        }
                    }
                }

                final List parameters = icon.getParameters();
                if (parameters != null) {

                    for (Iterator it = parameters.iterator(); it.hasNext(); ) {
                        final VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)it.next();
                        final String parameterName = param.getName();
                        if (parameterName != null) {
                            name = dropQuotes(name);
                            String param_name = dropQuotes(parameterName);
                            // we might have an mathml-encoded description surrounded by quotes
                            if (token.equals("::")) {
                                set.add(formatName(name + token + param_name));
                            } else {
                                set.add(formatName(name) + token + formatName(param_name));
                            }
                        }
                    }
                }
            }

        }

        public void processSubsystem(final VmSubmodel subModel, final Set<String> set) throws WmiNoReadAccessException {
            final WmiAttributeSet attributes = subModel.getAttributesForRead();
            if (attributes instanceof VmSubmodel.VmSubmodelAttributeSet) {
                final List params = ((VmSubmodel.VmSubmodelAttributeSet)attributes).getParameters();
                // This throws NullPointerException if the attribute set has no parameter list, and
                // likewise for a parameter with a null name.
                for (Iterator it1 = params.iterator(); it1.hasNext(); ) {
                    final VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter) it1.next();
                    final String parameterName = param.getName();
                    // The simulation and world entries of Main are not exposed as parameters.
                    if (parameterName.equals("simulation") || parameterName.equals("world")) {
                        // skip these
                        continue;
                    }
                    set.add(formatName(parameterName));
                }
            }
        }
    }

    private static class ComponentNameVisitor implements ComponentVisitor {

        public void addNames(final String name, final VmIconModel icon, final Set<String> set) throws WmiNoReadAccessException {
            if (!icon.isConnector()){
                set.add(formatName(name));
            }
        }

        public void processSubsystem(final VmSubmodel subModel, final Set<String> set) {
            // nothing to do for components
        }
    }
}
