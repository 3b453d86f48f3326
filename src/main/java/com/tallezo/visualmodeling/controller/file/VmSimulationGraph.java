/*
 * Holds one simulation model as a graph of named components, connections, parameters, state
 * variables, equations, probes and nested subsystem graphs, and renders it as Modelica text, as a
 * bracketed DFP listing, or as the children of a Dag. Callers fill it through the add methods;
 * flatten then inlines component classes taken from a map of class graphs, renaming their contents
 * under a "component::" prefix. filter moves DFP-class components into a VmDFPSubsystem whose
 * boundary ports replace the connections that crossed over. Nodes, connections and probes sit in
 * TreeMaps, so every output lists them in name order.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VmParameterResources;
import com.tallezo.visualmodeling.connection.VmModelicaDagFormatter;
import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;
import com.tallezo.visualmodeling.connection.VmNameMappingAdjustor;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.connection.simulation.VmDFPSubsystem;
import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;
import com.tallezo.visualmodeling.connection.simulation.VmGraphComponent;
import com.tallezo.visualmodeling.connection.simulation.VmGraphConnection;
import com.tallezo.visualmodeling.connection.simulation.VmIndexedProbeVariable;
import com.tallezo.visualmodeling.connection.simulation.VmProbeVariable;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * NEWLINE, used by every text writer below, is not declared in this class and comes from the
 * implemented VmExportConstants interface.
 */
public class VmSimulationGraph implements VmExportConstants {

    /**
     * filter appends this to a torque or force arrow's component name to name the helper Arrow
     * node it creates, so "arrow1" gets a companion node "arrow1::Arrow".
     */
    private static final String ARROW_SUFFIX = "::Arrow";

    private static final String EQUATION = "equation";

    /**
     * Prints parameter values, state values given by "value" and experiment settings; the
     * separately built formatter below is used only for array dimension Dags.
     */
    private static final VmModelicaDagFormatter MODELICA_FORMATTER = new VmModelicaDagFormatter(false);
   
    public static final String ANALOG_ELECTRICAL_CUT_PROBE_NAME = "AnalogElectricalCutProbe";
    public static final String ROTATIONAL_MECHANICS_CUT_PROBE_NAME = "RotationalMechanicsCutProbe";
        
    private static final VmModelicaDagFormatter MODELICA_DIMENSION_FORMATTER = new VmModelicaDagFormatter(true);

    /**
     * Set up once in the static block and used by DagBuilder.lPrint for state start values and for
     * the debug messages.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();

    /**
     * Being false, debugPrint never writes anything.
     */
    private static final boolean ENABLE_DEBUG_PRINT = false;

    /**
     * filter appends a running counter to this base, so the connections it creates are named
     * DFPsubsystemConnection0, DFPsubsystemConnection1 and so on within one call.
     */
    private static final String BASE_CONNECTION_NAME = "DFPsubsystemConnection";

    /**
     * Orders and de-duplicates _probeVariables by their printed names, so the probe list in the
     * annotation is sorted with embedded numbers compared by value.
     */
    private static final ProbeVariableComparitor PROBE_COMPARITOR = new ProbeVariableComparitor();

    /**
     * Ports of a visualization component whose attached connection is recorded by
     * addConnectionProxy before filter drops the component from the subsystem.
     */
    private static final String[] VIZ_PORTS = {"frame_a", "frame_b", "frame_c", "torque", "force"};

    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }

    /**
     * Compares names case-insensitively up to the first differing character; if either character
     * there is a digit, the whole numbers around that position are compared by value, so "x2"
     * sorts before "x10" (2 against 10) instead of after it as plain string order would give.
     */
    public static class ProbeNameComparitor implements Comparator<String> {

        @Override
        public int compare(String name1, String name2) {
            int diffPos;
            int sign = 1;

            int length1 = name1.length();
            int length2 = name2.length();

            // The loop below runs over the shorter name only, so the names are swapped to put the
            // shorter first and sign is flipped so that the final result still describes the
            // caller's original order.
            if (length2 < length1) {
                String tmpName = name1;
                name1 = name2;
                name2 = tmpName;
                sign = -1;

                length1 = name1.length();
                length2 = name2.length();
            }

            // Stays -1 when the shorter name equals the start of the longer one, ignoring case,
            // e.g. "ab" against "abc".
            diffPos = -1;
            for (int i = 0; i < length1; i++) {
                char token1 = name1.charAt(i);
                char token2 = name2.charAt(i);

                if (Character.toLowerCase(token1) != Character.toLowerCase(token2)) {
                    diffPos = i;
                    break;
                }
            }

            int value;
            if (diffPos >= 0) {
                char token1 = name1.charAt(diffPos);
                char token2 = name2.charAt(diffPos);

                boolean isNum1 = Character.isDigit(token1);
                boolean isNum2 = Character.isDigit(token2);

                // Both numbers are extracted even if only one side has a digit; extractNumber
                // returns -1 where no number covers the position, so "ab" against "a1" compares -1
                // with 1 and puts "ab" first.
                if (isNum1 || isNum2) {
                    int num1 = extractNumber(name1, diffPos);
                    int num2 = extractNumber(name2, diffPos);
                    value = num1 == num2 ? 0 : num1 < num2 ? -1 : 1;
                } else {
                    // The characters differ ignoring case, so they also differ as they stand and
                    // this never yields 0.
                    value = token1 == token2 ? 0 : token1 < token2 ? -1 : 1;
                }
            } else {
                // With no case-insensitive difference the plain case-sensitive compareTo decides,
                // so "ab" sorts before "abc" and names differing only in case still get a fixed
                // order.
                value = name1.compareTo(name2);
            }

            return value * sign;
        }

        /**
         * Returns the decimal value of the digit run that covers index, or -1 when that run is
         * empty; e.g. for "a12b" at index 3 it walks back to index 1 and parses "12", stopping at
         * 'b'.
         */
        private int extractNumber(String name, int index) {
            int value = 0;

            int nameLength = name.length();

            // Go back to the beginning of the number
            for (int i = index - 1; i >= 0; i--) {
                char c = name.charAt(i);
                if (Character.isDigit(c)) {
                    index--;
                } else {
                    break;
                }
            }

            char firstChar = name.charAt(index);
            if (Character.isDigit(firstChar)) {
                for (int i = index; i < nameLength; i++) {
                    char c = name.charAt(i);
                    if (!Character.isDigit(c)) {
                        break;
                    }

                    value = 10 * value + (c - '0');
                }
            } else {
                // No number at this position
                value = -1;
            }

            return value;
        }
    }

    /**
     * Wraps ProbeNameComparitor by comparing toString values, so two probe variables that print
     * the same compare as 0 and a TreeSet keeps only the first.
     */
    private static class ProbeVariableComparitor implements Comparator<VmProbeVariable> {

        private static final ProbeNameComparitor PROBE_NAME_COMPARITOR = new ProbeNameComparitor();

        @Override
        public int compare(VmProbeVariable var1, VmProbeVariable var2) {
            String name1 = var1.toString();
            String name2 = var2.toString();
            
            return PROBE_NAME_COMPARITOR.compare(name1, name2);
        }
    }

    /**
     * Stored without any leading path; used as the Modelica model name after
     * VmModelicaNameFormatter.formatName, and "Main" forces the closing annotation.
     */
    private String _modelName;

    /**
     * Keyed by component name; flatten adds keys of the form "instance::child" and filter adds
     * arrow nodes and the subsystem instance.
     */
    private Map<String, VmGraphComponent> _nodes = new TreeMap<String, VmGraphComponent>();
    
    /**
     * Keyed by the name passed to addProbe; isProbe looks up a component's class name here, and
     * the Modelica writer emits one local model per entry.
     */
    private Map<String, ProbeInfo> _probes = new TreeMap<String, ProbeInfo>();
    
    /**
     * Set by filter when a torque or force arrow is found; makes the Modelica writer declare the
     * local Arrow model used by the helper nodes.
     */
    private boolean _containsArrows = false;
    
    /**
     * Keyed by connection name; addConnection keeps the first entry for a name, while filter's
     * helper rewires endpoints of stored objects in place.
     */
    private Map<String, VmGraphConnection> _connections = new TreeMap<String, VmGraphConnection>();
    
    /**
     * Each entry is written in the equation section with ";" appended; a class graph that has
     * entries is kept as a subsystem by flatten instead of being inlined.
     */
    private List<String> _equations = new ArrayList<String>();
    
    /**
     * Raw text blocks written, each between blank lines, before the parameter declarations.
     */
    private List<String> _literal = new ArrayList<String>();
    
    /**
     * Each entry is appended inside the closing annotation; a non-empty list forces that
     * annotation to be written.
     */
    private List<String> _annotations = new ArrayList<String>();
    
    /**
     * Parameters in insertion order; dotted names are moved onto components at output time rather
     * than declared.
     */
    private List<VmSubmodel.VmModelParameter> _params = new ArrayList<VmSubmodel.VmModelParameter>();
    
    /**
     * Sorted and de-duplicated by PROBE_COMPARITOR; printed as the probes entry of the closing
     * annotation.
     */
    private Set<VmProbeVariable> _probeVariables = new TreeSet<VmProbeVariable>(PROBE_COMPARITOR);
    
    /**
     * Guards flatten so each graph is flattened once, even when it is the class graph of several
     * components.
     */
    private boolean _flattened = false;
    
    /**
     * State variables written after the parameters, each with an optional direction, dimensions
     * and start or value.
     */
    private List<VmSubmodel.VmModelStateVariable> _states = new ArrayList<VmSubmodel.VmModelStateVariable>();
    
    /**
     * Graphs written in full inside this model's text, before the literals.
     */
    private List<VmSimulationGraph> _subsystems = new ArrayList<VmSimulationGraph>();
    
    /**
     * Written trimmed on its own line right after the model header and imports.
     */
    private String _DFPannotation = null;
    
    /**
     * When set, the Modelica writer emits this text, with the model name adjusted, in place of a
     * generated model.
     */
    private String _Modelica = null;

    private boolean _isMain = false;
    /**
     * Result of the last filter call; reset to null at the start of each call.
     */
    private VmDFPSubsystem _dfpSubsystem;

    /**
     * Keeps only the text after the last backslash and then after the last slash, so
     * "C:\dir/Model" becomes "Model"; a separator at index 0 is not stripped because ndx must be
     * greater than 0.
     */
    public VmSimulationGraph(String modelName) {
        // Drop any leading path info
        int ndx = modelName.lastIndexOf("\\");
        if (ndx > 0) {
            modelName = modelName.substring(ndx + 1);
        }
        ndx = modelName.lastIndexOf("/");
        if (ndx > 0) {
            modelName = modelName.substring(ndx + 1);
        }

        _modelName = modelName;
    }

    public String getModelName() {
        return _modelName;
    }

    public void setModelName(String newModelName) {
        _modelName = newModelName;
    }

    public void setMain(boolean m) {
        _isMain = m;
    }

    public boolean isMain() {
        return _isMain;
    }

    /**
     * Delegates with a fresh VmGraphConnection, so the same name rule applies.
     */
    public VmGraphConnection addConnection(String connectName, String connectFrom, String connectTo) {
        return addConnection(connectName, new VmGraphConnection(connectFrom, connectTo));
    }

    /**
     * An existing connection under the name is kept and the argument is still returned, so the
     * caller may hold an object that is not in the map.
     */
    public VmGraphConnection addConnection(String name, VmGraphConnection c) {
        if (_connections.get(name) == null) {
            _connections.put(name, c);
        }
        return c;
    }

    public void addLiteral(String literal) {
        _literal.add(literal);
    }

    public void removeConnection(String name) {
        _connections.remove(name);
    }

    /**
     * Returns the live map; filter's helpers read and rewire entries through it.
     */
    public Map<String, VmGraphConnection> getConnections() {
        return _connections;
    }


    public void addEquations(List<String> e) {
        _equations.addAll(e);
    }
    
    public void addAnnotation(String a) {
        _annotations.add(a);
    }

    /**
     * A null or whitespace-only text leaves _Modelica null, so toString generates the model
     * instead.
     */
    public void setModelica(String m) {
        if ((m != null) && m.trim().equals("")) {
            // Ignore all-white content
            m = null;
        }
        _Modelica = m;
    }

    public void addEquation(String e) {
        _equations.add(e);
    }

    public void addParameters(List<VmSubmodel.VmModelParameter> params) {
        _params.addAll(params);
    }

    public void addParameter(VmSubmodel.VmModelParameter param) {
        _params.add(param);
    }

    public List<VmSubmodel.VmModelParameter> getParameters() {
        return _params;
    }

    /**
     * Replaces the list by the given reference; later addParameter calls add to the caller's list.
     */
    public void setParameters(List<VmSubmodel.VmModelParameter> params2) {
        _params = params2;
    }

    public void addStates(List<VmSubmodel.VmModelStateVariable> states) {
        _states.addAll(states);
    }

    public void addSubsystem(VmSimulationGraph subSystem) {
        _subsystems.add(subSystem);
    }

    /**
     * Puts the node under its component name, replacing any node already stored under that name.
     */
    public VmGraphComponent addNode(String className, String componentName, boolean isProtected, String prefix) {
        VmGraphComponent c = new VmGraphComponent(className, componentName);

        c.setProtected(isProtected);
        c.setPrefix(prefix);
        
        _nodes.put(componentName, c);

        return c;
    }

    public VmGraphComponent addNode(VmGraphComponent node) {
        _nodes.put(node.getComponentName(), node);

        return node;
    }

    /**
     * keySet of a TreeMap is never null, so this always returns an iterator in name order.
     */
    public Iterator<String> getNodes() {
        Set keys = _nodes.keySet();
        Iterator<String> it = keys != null ? keys.iterator() : null;

        return it;
    }

    public VmGraphComponent getNode(String componentName) {
        return _nodes.get(componentName);

    }

    public void addProbe(String modelName, ProbeInfo pi) {
        _probes.put(modelName, pi);
    }
    
    public boolean hasNode(String componentName) {
        return _nodes.get(componentName) != null;
    }

    public void removeNode(String componentName) {
        _nodes.remove(componentName);
    }

    public void addProbeVariable(String name) {
        addProbeVariable(new VmProbeVariable(name));
    }
    
    /**
     * The set's comparator decides equality, so a variable whose printed name is already present
     * is not added.
     */
    public void addProbeVariable(VmProbeVariable variable) {
        if (!_probeVariables.contains(variable)) {
            _probeVariables.add(variable);
        }
    }
    
    public void addProbeVariable(String name, int index) {
        addProbeVariable(new VmIndexedProbeVariable(name, index));
    }
    
    /**
     * Copies every probe variable of subGraph with the prefix added through
     * VmProbeVariable.addPrefix; duplicates by printed name are dropped.
     */
    public void addProbeVariables(String prefix, VmSimulationGraph subGraph) {
        for (VmProbeVariable variable : subGraph._probeVariables) {
            VmProbeVariable newVariable = variable.addPrefix(prefix);
            addProbeVariable(newVariable);
        }
    }
    
    public void setDFPAnnotation(String annotation) {
        _DFPannotation = annotation;
    }
    
    public String getDFPAnnotation() {
        return _DFPannotation;
    }

    /**
     * Same as the two-argument form with the inline imports written.
     */
    public String toString(String format) {
        return toString(format, true);
    }

    /**
     * Format "mo" returns Modelica text, either the stored _Modelica or a model built from the
     * graph; "dfp" returns the bracketed node listing built with an empty shared-port map; any
     * other format returns an empty string.
     */
    public String toString(String format, boolean expandInlineModels) {
        StringBuffer buffer = new StringBuffer();

        if (format.equals("mo")) {
            if (_Modelica != null) {
                // Renames the model inside _Modelica itself, so the stored text keeps the new name
                // after this call.
                adjustModelicaModelName();
                
                // Splitting on both CR and LF drops empty lines and rewrites every line ending as
                // NEWLINE; one extra NEWLINE ends the block.
                StringTokenizer toks = new StringTokenizer(_Modelica, "\r\n");
                while (toks.hasMoreTokens()) {
                    buffer.append(toks.nextToken());
                    buffer.append(NEWLINE);
                }
                buffer.append(NEWLINE);
            } else {
                buffer.append("model ");
                buffer.append(VmModelicaNameFormatter.formatName(_modelName));
                buffer.append(NEWLINE);
                // When false the three constant imports are omitted; nested subsystems are always
                // written with them because the call below passes true.
                if (expandInlineModels) {
                    buffer.append("    ");
                    buffer.append("import Modelica.Constants.inf;");
                    buffer.append(NEWLINE);
                    buffer.append("    ");
                    buffer.append("import Pi=Modelica.Constants.pi;");
                    buffer.append(NEWLINE);
                    buffer.append("    ");
                    buffer.append("import pi=Modelica.Constants.pi;");
                    buffer.append(NEWLINE);
                }
                if (_DFPannotation != null) {
                    buffer.append("    ");
                    buffer.append(_DFPannotation.trim());
                    buffer.append(NEWLINE);

                }
                // Each nested graph writes its whole model text here, so subsystems appear as
                // nested models ahead of this model's own declarations.
                for (Iterator<VmSimulationGraph> itSubs = _subsystems.iterator(); itSubs.hasNext();) {
                    VmSimulationGraph g = itSubs.next();
                    buffer.append(g.toString(format, true));
                }
                for (Iterator<String> itLiteral = _literal.iterator(); itLiteral.hasNext();) {
                    String literal = itLiteral.next();
                    buffer.append(NEWLINE);
                    buffer.append(literal);
                    buffer.append(NEWLINE);
                }
                // Maps each resolved "component.parameter" name to the original dotted name that
                // set it; a later dotted name is skipped when the stored one is no longer than it,
                // so the shortest original name wins and a tie keeps the first.
                Map possiblyUnresolvedParams = new HashMap();
                for (Iterator<VmSubmodel.VmModelParameter> itParams = _params.iterator(); itParams.hasNext();) {
                    VmSubmodel.VmModelParameter param = itParams.next();
                    String type = param.getType();
                    // Types under the tool's SIunits prefix are declared as Real; every other type
                    // under the same top prefix is not declared, which includes the simulation
                    // settings parameter read again further down.
                    if (type.startsWith("MapleSim.SIunits.")) {
                        type = "Real";
                    } else if (type.startsWith("MapleSim.")) {
                        continue;
                    }
                    String paramName = param.getName();
                    // Dotted names, with the dot after position 0, are not declared: they are
                    // copied onto the component they belong to, and the loop continues whether or
                    // not that succeeded.
                    if (paramName.indexOf(".") > 0) {
                        boolean handled = false;
                        String componentName = paramName;
                        // For "a.b.k" this tries component "a::b" with parameter "k" and then
                        // component "a" with parameter "b.k"; the last match found wins.
                        String[] resolvedPair = resolveComponentParameterPair(paramName);
                        if (resolvedPair != null) {
                            componentName = resolvedPair[0];
                            String extractedParamName = resolvedPair[1];
                            String resolvedParamName = componentName + "." + extractedParamName;

                            String existingPossiblyUnresolvedParamName = (String)possiblyUnresolvedParams.get(resolvedParamName);
                            if ((existingPossiblyUnresolvedParamName != null) && (existingPossiblyUnresolvedParamName.length() <= paramName.length())) {
                                // Skip this parameter, because a parameter with an equal 
                                // resolved parameter name has already been handled
                                handled = true;
                            } else {
                                VmGraphComponent component = getNode(componentName);
                                if (component != null) {
                                    // This parameter is a 2part name that is already known about, so
                                    // just move it to the correct component's parameter list
                                    VmSubmodel.VmModelParameter updatedParam = param.createCopy();
                                    updatedParam.setName(extractedParamName);
                                    
                                    // The copied "initial" entry is replaced by the short
                                    // parameter name, so the component refers to its own
                                    // parameter.
                                    Dag initialDag = updatedParam.get("initial");
                                    if (initialDag != null) {
                                        updatedParam.set("initial", DagUtil.createStringDag(extractedParamName));
                                    }

                                    component.updateParameter(updatedParam);

                                    possiblyUnresolvedParams.put(resolvedParamName, paramName);
                                    handled = true;
                                }
                            }
                        }
                        // An unresolved dotted parameter is logged and still left out of the text.
                        if (!handled) {
                            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmSimulationGraph.class, "Unable to resolve " + componentName);
                        }
                        continue;
                    }
                    
                    buffer.append("    ");
                    buffer.append("parameter ");
                    buffer.append(type);
                    buffer.append(" ");
                    buffer.append(VmModelicaNameFormatter.formatName(paramName));

                    Dag dimensions = param.getDimensions();
                    if (dimensions != null) {
                        MODELICA_DIMENSION_FORMATTER.print(dimensions, buffer);
                    }

                    buffer.append(" = ");
                    // The value goes through unit conversion, syntax refinement and resolution of
                    // "::" names against this graph's parameters; if none is left, or
                    // DagUtil.isNull reports it, the refined "start" entry is used, and zero is
                    // written as the last resort.
                    Dag value = getResolvedValue(param);
                    if (value != null) {
                        value = VmSyntaxTools.refineSyntax(value);
                        value = resolveSymbolicNames(param.getName(), value, _params);
                    }
                    if (DagUtil.isNull(value)) {
                        Dag startValue = param.get("start");
                        if (startValue != null) {
                            value = VmSyntaxTools.refineSyntax(startValue);
                        }
                    }
                    if (value == null) {
                        value = DagConstants.ZERO;
                    }

                    MODELICA_FORMATTER.print(value, buffer);
                    buffer.append(";");
                    buffer.append(NEWLINE);
                }
                // Each state is written as "[direction] type name[dims]" followed by "(start=...,
                // fixed=...)" when a start exists, otherwise by "=value" when a value exists,
                // otherwise by nothing.
                for (Iterator<VmSubmodel.VmModelStateVariable> itStates = _states.iterator(); itStates.hasNext();) {
                    VmSubmodel.VmModelStateVariable state = itStates.next();

                    buffer.append("    ");

                    String stateAttributes = state.getDirection();
                    if (stateAttributes != null) {
                        buffer.append(stateAttributes);
                        buffer.append(" ");
                    }
                    
                    buffer.append(state.getType());
                    buffer.append(" ");
                    buffer.append(VmModelicaNameFormatter.formatName(state.getName()));

                    Dag dimensions = state.getDimensions();
                    if (dimensions != null) {
                        MODELICA_DIMENSION_FORMATTER.print(dimensions, buffer);
                    }

                    Dag valueDag = getResolvedValue(state, "start");
                    if (valueDag != null) {
                        // Start values are printed through DagBuilder.lPrint with the shared
                        // options and then stripped of name quotes, not through
                        // MODELICA_FORMATTER.
                        String value = VmModelicaNameFormatter.dropMapleNameQuotes(DagBuilder.lPrint(valueDag, PRINT_OPTIONS));
                        buffer.append("(start=" + value);
                        Dag fixed = state.getFixed();
                        if (fixed != null) {
                            // Writes true only when the fixed entry is the name "true"; any other
                            // fixed entry writes false.
                            buffer.append(", fixed=" + DagUtil.isNameNamed(fixed, "true"));
                        }
                        buffer.append(")");
                    } else {
                        valueDag = getResolvedValue(state, "value");
                        if (valueDag != null) {
                            buffer.append("=");
                            MODELICA_FORMATTER.print(valueDag, buffer);
                        }
                    }

                    buffer.append(";");
                    buffer.append(NEWLINE);
                }
                // Each component writes its own declaration into the buffer, in component-name
                // order.
                for (Iterator<String> itNodes = _nodes.keySet().iterator(); itNodes.hasNext();) {
                    String componentName = itNodes.next();
                    _nodes.get(componentName).toString(format, buffer);
                }
                // Every probe with a non-empty first pin gets a local model, named after its map
                // key, holding the sensor body from ProbeInfo; probes whose first pin is empty are
                // skipped.
                for (Iterator<String> iti = _probes.keySet().iterator(); iti.hasNext();) {
                    String probeName = iti.next();
                    ProbeInfo info = _probes.get(probeName);
                    if (info.getPin1().length() == 0) {
                        continue;
                    }
                    buffer.append("    ");
                    buffer.append("model " + VmModelicaNameFormatter.formatName(probeName) + NEWLINE);
                    buffer.append(info.getSensorBody("    "));
                    buffer.append("    end " +  VmModelicaNameFormatter.formatName(probeName) + ";" + NEWLINE);
                }
                // The local Arrow model has an input p1 and a value copied from it; filter's
                // helper nodes of class "Arrow" refer to this declaration.
                if (_containsArrows) {
                    buffer.append("    ");
                    buffer.append("model Arrow");
                    buffer.append(NEWLINE);
                    buffer.append("    ");
                    buffer.append("    ");
                    buffer.append("Real[3] p1;");
                    buffer.append(NEWLINE);
                    buffer.append("    ");
                    buffer.append("    ");
                    buffer.append("Real value[3];");
                    buffer.append(NEWLINE);
                    buffer.append("    ");
                    buffer.append("equation");
                    buffer.append(NEWLINE);
                    buffer.append("    ");
                    buffer.append("    ");
                    buffer.append("value=p1;");
                    buffer.append(NEWLINE);
                    buffer.append("    ");
                    buffer.append("end Arrow;");
                    buffer.append(NEWLINE);
                }
                // Only a graph marked as main declares the three connector aliases.
                if (isMain()) {
                    buffer.append("    ");
                    buffer.append("connector RealConnector = Real;");
                    buffer.append(NEWLINE);
                    buffer.append("    ");
                    buffer.append("connector IntegerConnector = Integer;");
                    buffer.append(NEWLINE);
                    buffer.append("    ");
                    buffer.append("connector BooleanConnector = Boolean;");
                    buffer.append(NEWLINE);
                }
                // The equation section lists all connections in name order first and then the free
                // equations.
                buffer.append(EQUATION);
                buffer.append(NEWLINE);
                for (Iterator<String> itc = _connections.keySet().iterator(); itc.hasNext();) {
                    String connectionName = itc.next();
                    _connections.get(connectionName).toString(format, buffer);
                }
                if (_equations != null) {
                    for (Iterator<String> it = _equations.iterator(); it.hasNext();) {
                        buffer.append("    ");
                        buffer.append(it.next());
                        buffer.append(";");
                        buffer.append(NEWLINE);
                    }
                }

                // Finds the first parameter of the simulation settings type; the reset at the end
                // of each pass leaves param null when there is none.
                VmSubmodel.VmModelParameter param = null;
                for (Iterator<VmSubmodel.VmModelParameter> itParams = _params.iterator(); itParams.hasNext();) {
                    param = itParams.next();
                    if (param.getType().equals("MapleSim.Simulation")) {
                        break;
                    }
                    param = null;
                }
                // The closing annotation is written for a model named "Main", for one carrying a
                // settings parameter, or for one with annotations; the probes list only appears
                // inside it.
                if (_modelName.equals("Main") || (param != null) || (_annotations.size() > 0)) {
                    buffer.append("    ");
                    buffer.append("annotation(uses(Modelica(version=\"");
                    // The version written is the text after the first space of the constant, so a
                    // value of the form "name 1.2" gives "1.2"; with no space indexOf returns -1
                    // and the whole constant is used.
                    String v = VmModelicaLibrary.CURRENT_MODELICA_VERSION;
                    buffer.append(v.substring(v.indexOf(" ") + 1));
                    buffer.append("\"))");

                    if (_probeVariables.size() > 0) {
                        buffer.append(",");
                        buffer.append(NEWLINE);
                        buffer.append("    ");
                        buffer.append("    ");
                        buffer.append("__Tallezo_probes={");
                        boolean first = true;
                        for (Iterator<VmProbeVariable> itPV = _probeVariables.iterator(); itPV.hasNext();) {
                            VmProbeVariable pv = itPV.next();
                            if (first) {
                                first = false;
                            } else {
                                buffer.append(", ");
                            }
                            buffer.append(VmModelicaNameFormatter.formatName(pv.toString()));
                        }
                        buffer.append("}");
                    }
                    if (_annotations.size() > 0) {
                        buffer.append(",");
                        for (Iterator<String> it = _annotations.iterator(); it.hasNext();) {
                            buffer.append(NEWLINE);
                            buffer.append("    ");
                            buffer.append("    ");
                            buffer.append(it.next());
                        }
                    }

                    // The experiment entry starts with StartTime fixed at zero, written without a
                    // leading comma; each later setting is preceded by a comma and is omitted when
                    // its entry is absent.
                    if (param != null) {
                        buffer.append(",");
                        buffer.append(NEWLINE);
                        buffer.append("    ");
                        buffer.append("    ");
                        buffer.append("experiment(");

                        exportSimulationSetting(buffer, "StartTime", DagConstants.ZERO);
                        
                        Dag valueDag = param.getValue();
                        // The stop time is converted from its display unit using the units known
                        // for the time type; the other entries are written as stored.
                        exportSimulationSetting(buffer, "StopTime", getEntry(valueDag, "endTime", "Modelica.SIunits.Time"));
                        exportSimulationSetting(buffer, "Tolerance", getEntry(valueDag, "relerr", null));
                        
                        // Only the part after the last dot of the solver value is written, so
                        // "pkg.Solver" becomes "Solver".
                        String solverName = getEntry(valueDag, "solver", null).getData();
                        int index = solverName.lastIndexOf(".");
                        if (index > 0) {
                            solverName = solverName.substring(index + 1);
                        }
                        exportSimulationSetting(buffer, "__Tallezo_solver", DagUtil.createStringDag(solverName));
                        Dag engineDag = getEntry(valueDag, "engine", null);
                        int engineId = -1;
                        String engineName = engineDag.getData();
                        index = engineName.lastIndexOf(".");
                        if (index > 0) {
                            engineName = engineName.substring(index + 1);
                        }
                        // Engine names "MarkI" and "MarkII" map to 1 and 2; any other name leaves
                        // engineId at -1 and no engine setting is written.
                        if (engineName.equals("MarkI")) {
                            engineId = 1;
                        } else if (engineName.equals("MarkII")) {
                            engineId = 2;
                        }
                        if (engineId > 0) {
                            exportSimulationSetting(buffer, "__Tallezo_engine", DagUtil.createIntDag(engineId));
                        }
                        exportSimulationSetting(buffer, "__Tallezo_tolerance_abs", getEntry(valueDag, "abserr", null));
                        exportSimulationSetting(buffer, "__Tallezo_plot_points", getEntry(valueDag, "plotPoints", null));
                        exportSimulationSetting(buffer, "__Tallezo_adaptive", getEntry(valueDag, "adaptiveStepSize", null));
                        exportSimulationSetting(buffer, "__Tallezo_step_size", getEntry(valueDag, "fixedStepSize", null));
                        exportSimulationSetting(buffer, "__Tallezo_compiler", getEntry(valueDag, "compile", null));

                        buffer.append(")");
                    }
                    buffer.append(");");

                    buffer.append(NEWLINE);
                }
                buffer.append("end ");
                buffer.append(VmModelicaNameFormatter.formatName(_modelName));
                buffer.append(";");

                buffer.append(NEWLINE);
                buffer.append(NEWLINE);
            }
        } else if (format.equals("dfp")) {
            // The dfp form starts with no shared ports and discards the unshared-port map the
            // helper returns.
            Map<String, String> sharedPorts = new HashMap<String, String>();

            toString(buffer, format, sharedPorts);
        }

        return buffer.toString();
    }

    /**
     * Takes the second whitespace token of the stored text as the current model name, as in "model
     * Old ... end Old;", and replaces its first and its last occurrence with the formatted
     * _modelName, which covers the header and the closing end line.
     */
    private void adjustModelicaModelName() {
        if (_Modelica != null) {
            StringTokenizer toks = new StringTokenizer(_Modelica);
            toks.nextToken();
            String existingModelName = toks.nextToken();
            String modelName = VmModelicaNameFormatter.formatName(_modelName);
    
            if (!existingModelName.equals(modelName)) {
                int index = _Modelica.indexOf(existingModelName);
                String updatedModelica = _Modelica.substring(0, index) + modelName + _Modelica.substring(index + existingModelName.length());
                _Modelica = updatedModelica;
    
                index = _Modelica.lastIndexOf(existingModelName);
                updatedModelica = _Modelica.substring(0, index) + modelName + _Modelica.substring(index + existingModelName.length());
                _Modelica = updatedModelica;
            }
        }
    }

    /**
     * Walks the dots from right to left and tries each leading part, with dots turned into "::",
     * as a node name; later, shorter matches overwrite earlier ones, so the shortest component
     * prefix that exists wins, and null means no prefix matched.
     */
    private String[] resolveComponentParameterPair(String paramName) {
        String[] result = null;

        int index = paramName.lastIndexOf(".");
        while (index > 0) {
            String flattenedComponentName = paramName.substring(0, index);                                
            String extractedParamName = paramName.substring(index + 1);                                

            flattenedComponentName = getFlattenedName(flattenedComponentName);
            VmGraphComponent component = getNode(flattenedComponentName);
            if (component != null) {
                result = new String[] {flattenedComponentName, extractedParamName};
            }
            index = paramName.lastIndexOf(".", index-1);
        }

        return result;
    }

    /**
     * Replaces every dot with "::", so "a.b.c" becomes "a::b::c", the naming flatten gives to
     * inlined components.
     */
    private static String getFlattenedName(String name) {
        int index = name.indexOf(".");
        while (index > 0) {
            String v1 = name.substring(0, index);
            String v2 = name.substring(index + 1);
            name = v1 + "::" + v2;
            index = name.indexOf(".");
        }
        return name;
    }

    /**
     * Looks through the children of mapping with type code 20 whose first child is either the name
     * entryName or a call named entryName; the second child is the result, and later matches
     * overwrite earlier ones, so null means no match.
     */
    private static Dag getEntry(Dag mapping, String entryName, String unitName) {
        Dag result = null;
        
        int len = mapping.getLength();
        for (int i = 0; i < len; i++) {
            Dag entry = mapping.getChild(i);
            if (entry.getType() == 20) {
                Dag eq = entry.getChild(0);
                if (DagUtil.isNameNamed(eq, entryName)) {
                    result = entry.getChild(1);
                } else if (DagUtil.isFunctionNamed(eq, entryName)) {
                    result = entry.getChild(1);
                    
                    // There should be just one argument - the units
                    Dag parameters = eq.getChild(1);
                    if (parameters.getLength() == 1) {
                        Dag param = parameters.getChild(0);
                        if (param.getType() == 20) {
                            Dag eq2 = param.getChild(0);
                            if (DagUtil.isNameNamed(eq2, "displayunit")) {
                                
                                Dag paramUnit = param.getChild(1);
                                if ((paramUnit != null) && (unitName != null)){
                                    String paramUnitName = paramUnit.getData();
                                    
                                    Iterator itDU = VmParameterResources.getUnits(unitName).iterator();
                                    while (itDU.hasNext()) {
                                        VmParameterResources.ModelicaUnit du = (VmParameterResources.ModelicaUnit)itDU.next();
                                        if (du.getKey().equals(paramUnitName)) {
                                            result = du.toBaseUnit(result);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }
    
    /**
     * Writes "name = value" at three indents on a new line, with a leading comma for every setting
     * except StartTime, which is written first; null values write nothing.
     */
    private static void exportSimulationSetting(StringBuffer buffer, String name, Dag valueDag) {
        if (valueDag != null) {
            if (!name.equals("StartTime")) {
                buffer.append(",");
            }
            buffer.append(NEWLINE);
            buffer.append("    ");
            buffer.append("    ");
            buffer.append("    ");
            buffer.append(name);
            buffer.append(" = ");            
            MODELICA_FORMATTER.print(valueDag, buffer);
        }
    }

    /**
     * Writes the nodes as "[node,node,...]" after working out which port each port is joined to;
     * the shared map passed in is left unchanged and the returned map sends each incoming shared
     * name whose group was re-labelled to its new representative.
     */
    public Map<String, String> toString(StringBuffer buffer, String format, Map<String, String> sharePortsMapping) {
        // Build share port mapping
        Map<String, String> unsharedPortMapping = new HashMap<String, String>();

        // Works on a copy seeded with the incoming shared ports, so each port maps to a
        // representative port of its connected group.
        Map<String, String> tmpSharePortsMapping = new HashMap<String, String>();
        Iterator<String> it = sharePortsMapping.keySet().iterator();
        while (it.hasNext()) {
            String sharedSource = it.next();
            tmpSharePortsMapping.put(sharedSource, sharePortsMapping.get(sharedSource));
        }
        it = _connections.keySet().iterator();
        while (it.hasNext()) {
            VmGraphConnection connection = _connections.get(it.next());
            String from = connection.getFrom();
            String to = connection.getTo();

            // Connections are visited in name order; for A.p-B.n then B.n-C.p, the first puts A.p
            // and B.n under A.p and the second adds C.p under A.p, so all three share A.p.
            if (tmpSharePortsMapping.containsKey(from) && tmpSharePortsMapping.containsKey(to)) {
                // Both ports have already been mapped. Ensure that both
                // ports are mapped to the same value
                String actualFrom = tmpSharePortsMapping.get(from);
                String actualTo = tmpSharePortsMapping.get(to);
                if (!actualFrom.equals(actualTo)) {
                    // When both ends already belong to different groups, the two groups are merged
                    // under the from representative, unless the to representative is one of the
                    // incoming shared names, which is kept so that external sharing survives.
                    String actualAttachedPort = actualFrom;

                    // Ensure that the entries that were mapped to actualFrom
                    // or actualTo are mapped to the same port
                    if (sharePortsMapping.values().contains(actualTo)) {
                        // The to port is attached to a shared port, so use the
                        // port
                        actualAttachedPort = actualTo;
                    }

                    Iterator<String> it2 = tmpSharePortsMapping.keySet().iterator();
                    while (it2.hasNext()) {
                        String key = it2.next();
                        String oldValue = tmpSharePortsMapping.get(key);
                        if (oldValue.equals(actualFrom) || oldValue.equals(actualTo)) {
                            tmpSharePortsMapping.put(key, actualAttachedPort);
                        }
                    }
                }
            } else if (tmpSharePortsMapping.containsKey(from)) {
                // From is mapped already
                String existingMapping = tmpSharePortsMapping.get(from);
                tmpSharePortsMapping.put(to, existingMapping);
            } else if (tmpSharePortsMapping.containsKey(to)) {
                // To is mapped already
                String existingMapping = tmpSharePortsMapping.get(to);
                tmpSharePortsMapping.put(from, existingMapping);
            } else {
                // A connection between two unseen ports starts a new group represented by its from
                // port.
                tmpSharePortsMapping.put(from, from);
                tmpSharePortsMapping.put(to, from);
            }
        }

        // An incoming shared name whose group now has a different representative is reported as
        // old shared name mapped to new representative, so the caller can follow the merge.
        it = sharePortsMapping.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String actualPort = tmpSharePortsMapping.get(key);
            if (!actualPort.equals(sharePortsMapping.get(key))) {
                unsharedPortMapping.put(sharePortsMapping.get(key), actualPort);
            }
        }

        // Print out nodes.
        buffer.append("[");
        Set componentNames = _nodes.keySet();
        Iterator<String> itNodes = componentNames.iterator();
        String componentName;
        boolean needsSeperator = false;
        while (itNodes.hasNext()) {
            if (needsSeperator) {
                buffer.append(",");
            }
            needsSeperator = true;
            
            componentName = itNodes.next();
            VmGraphComponent component = _nodes.get(componentName);
            
            // True for every non-null node, so all nodes receive their port mappings.
            if (component instanceof VmGraphComponent) {
                Iterator itPorts = component.getPortNames().iterator();
                while (itPorts.hasNext()) {
                    String portName = (String) itPorts.next();
                    String sharedPort = tmpSharePortsMapping.get(portName);
                    // Ports with no connection are passed with a null shared port.
                    if (portName != null) {
                        component.addPortMapping(portName, sharedPort);
                    }
                }                
            }
            component.toString(format, buffer);            
        }
        buffer.append("]");

        return unsharedPortMapping;
    }

    /**
     * Computes the same port groups as the text writer above, then replaces all children of
     * dagRoot with one DFP Dag per node in name order and returns the same re-labelling map.
     */
    public Map<String, String> createDag(Dag dagRoot, Map<String, String> sharePortsMapping) {
        // Build share port mapping
        Map<String, String> unsharedPortMapping = new HashMap<String, String>();
        
        Map<String, String> tmpSharePortsMapping = new HashMap<String, String>();
        Iterator<String> it = sharePortsMapping.keySet().iterator();
        while (it.hasNext()) {
            String sharedSource = it.next();
            tmpSharePortsMapping.put(sharedSource, sharePortsMapping.get(sharedSource));
        }
        it = _connections.keySet().iterator();
        while (it.hasNext()) {
            VmGraphConnection connection = _connections.get(it.next());
            String from = connection.getFrom();
            String to = connection.getTo();

            if (tmpSharePortsMapping.containsKey(from) && tmpSharePortsMapping.containsKey(to)) {
                // Both ports have already been mapped. Ensure that both
                // ports are mapped to the same value
                String actualFrom = tmpSharePortsMapping.get(from);
                String actualTo = tmpSharePortsMapping.get(to);
                if (!actualFrom.equals(actualTo)) {
                    String actualAttachedPort = actualFrom;

                    // Ensure that the entries that were mapped to actualFrom
                    // or actualTo are mapped to the same port
                    if (sharePortsMapping.values().contains(actualTo)) {
                        // The to port is attached to a shared port, so use the
                        // port
                        actualAttachedPort = actualTo;
                    }

                    Iterator<String> it2 = tmpSharePortsMapping.keySet().iterator();
                    while (it2.hasNext()) {
                        String key = it2.next();
                        String oldValue = tmpSharePortsMapping.get(key);
                        if (oldValue.equals(actualFrom) || oldValue.equals(actualTo)) {
                            tmpSharePortsMapping.put(key, actualAttachedPort);
                        }
                    }
                }
            } else if (tmpSharePortsMapping.containsKey(from)) {
                // From is mapped already
                String existingMapping = tmpSharePortsMapping.get(from);
                tmpSharePortsMapping.put(to, existingMapping);
            } else if (tmpSharePortsMapping.containsKey(to)) {
                // To is mapped already
                String existingMapping = tmpSharePortsMapping.get(to);
                tmpSharePortsMapping.put(from, existingMapping);
            } else {
                tmpSharePortsMapping.put(from, from);
                tmpSharePortsMapping.put(to, from);
            }
        }

        it = sharePortsMapping.keySet().iterator();
        while (it.hasNext()) {
            String key = it.next();
            String actualPort = tmpSharePortsMapping.get(key);
            if (!actualPort.equals(sharePortsMapping.get(key))) {
                unsharedPortMapping.put(sharePortsMapping.get(key), actualPort);
            }
        }

        // Build a DFP dag for each node.
        Set componentNames = _nodes.keySet();
        // Sized from the node count, so each node fills exactly one slot.
        Dag[] children = new Dag[componentNames.size()];
        Iterator<String> itNodes = componentNames.iterator();
        String componentName;
        int childIndex = 0;
        while (itNodes.hasNext()) {
            componentName = itNodes.next();
            VmGraphComponent component = _nodes.get(componentName);
            
            if (component instanceof VmGraphComponent) {
                Iterator itPorts = component.getPortNames().iterator();
                while (itPorts.hasNext()) {
                    String portName = (String) itPorts.next();
                    String sharedPort = tmpSharePortsMapping.get(portName);
                    if (portName != null) {
                        component.addPortMapping(portName, sharedPort);
                    }
                }                
            }
            children[childIndex++] = component.createDfpDag();
        }
        
        dagRoot.setChildren(children);

        return unsharedPortMapping;
    }

    /**
     * Inlines each component whose class graph has neither equations nor Modelica text: the class
     * graph is flattened first, its parameters are copied under "component::" names with instance
     * values taking precedence, its nodes and connections replace the component, and references
     * inside parameter values are rewritten to the new names. Class graphs with equations or
     * Modelica text are collected once into subsystems instead.
     */
    public void flatten(VmDocumentModel document, Map<String, VmSimulationGraph> graphs, List<VmSimulationGraph> subsystems) {
        if (!_flattened) {
            _flattened = true;
            Iterator<String> it = _nodes.keySet().iterator();

            // A snapshot of the components is taken because replaceNode adds and removes entries
            // in _nodes while this loop runs.
            List<VmGraphComponent> allComponents = new ArrayList<VmGraphComponent>();
            while (it.hasNext()) {
                String s = it.next();

                allComponents.add(_nodes.get(s));
            }

            // Take each of the components, and flatten them.
            List<VmSubmodel.VmModelParameter> updatedParams = new ArrayList<VmSubmodel.VmModelParameter>();
            for (Iterator<VmGraphComponent> itComponents = allComponents.iterator(); itComponents.hasNext();) {
                Object obj = itComponents.next();

                if (obj instanceof VmGraphComponent) {
                    VmGraphComponent comp = (VmGraphComponent) obj;
                    String n = comp.getClassName();
                    VmSimulationGraph cls = graphs.get(n);                    
                    
                    if (cls != null) {                                              
                        
                        //Skip DFP models
                        if (n.startsWith("DFP.Custom")) {
                            continue;
                        }
                      
                        // Only class graphs with neither equations nor stored Modelica text are
                        // inlined; others are kept whole as subsystems in the branch below.
                        if ((cls._equations.size() == 0) && (cls._Modelica == null)) {
                            debugPrint("flattening " + getModelName() + "::" + comp.getComponentName());
                            // Only inline expand Modelica components. DFP Modelica components are exported as is.
                            cls.flatten(document, graphs, subsystems);
                            List<VmSubmodel.VmModelParameter> instanceParams = comp.getParameters();
                            Set<String> paramNames = new HashSet<String>();
                            List<VmSubmodel.VmModelParameter> potentialParams = new ArrayList<VmSubmodel.VmModelParameter>();
                            if (instanceParams != null) {
                                for (Iterator<VmSubmodel.VmModelParameter> it1 = instanceParams.iterator(); it1.hasNext();) {
                                    VmSubmodel.VmModelParameter param = it1.next();
                                    String name = param.getName();
                                    paramNames.add(name);

                                    debugPrint("adding " + comp.getComponentName() + "::" + name + " = " + DagBuilder.lPrint(param.getValue(), PRINT_OPTIONS)
                                            + " to " + getModelName());

                                    insertParameter(comp, cls, param, potentialParams);
                                }
                            }
                            List<VmGraphComponent> hiddenComps = replaceNode(comp, cls);
                            List<VmSubmodel.VmModelParameter> defaultParams = cls.getParameters();
                            if (defaultParams != null) {
                                for (Iterator<VmSubmodel.VmModelParameter> it1 = defaultParams.iterator(); it1.hasNext();) {
                                    VmSubmodel.VmModelParameter param = it1.next();
                                    String name = param.getName();
                                    // Class defaults are copied only for names the instance did
                                    // not set, so instance values override defaults with the same
                                    // name.
                                    if (!paramNames.contains(name)) {
                                        debugPrint("adding " + comp.getComponentName() + "::" + name + " = " + DagBuilder.lPrint(param.getValue(), PRINT_OPTIONS)
                                                + " to " + getModelName());

                                        insertParameter(comp, cls, param, potentialParams);
                                    }
                                }
                            }

                            // Starts from the new prefixed parameter names and adds every node now
                            // under this component's prefix, so references to inlined nodes are
                            // rewritten too.
                            List<String> relativeParameterNames = new ArrayList<String>();
                            for (Iterator<VmSubmodel.VmModelParameter> itParams = potentialParams.iterator(); itParams.hasNext();) {
                                relativeParameterNames.add(itParams.next().getName());
                            }
                            String prefix = comp.getComponentName() + "::";                          
                            Iterator<String> components = _nodes.keySet().iterator();                          
                            String nodeName;
                            while (components.hasNext()) {
                                nodeName = components.next();                              
                                if (nodeName.startsWith(prefix)) {
                                    relativeParameterNames.add(nodeName);
                                }
                            }                                                      
                           
                            // These are parameters from this instance that will be put 
                            // up a level in completing the flattening.
                            for (Iterator<String> itRelParamNames = relativeParameterNames.iterator(); itRelParamNames.hasNext();) {
                                String relParamName = itRelParamNames.next();
                                int ndx = relParamName.indexOf("::");
                               
                                while (ndx >= 0) {
                                    String suffix = relParamName.substring(ndx + 2);
                                     
                                    List<VmSubmodel.VmModelParameter> params = resolveParameters(potentialParams, suffix, relParamName, "");
                                    // A null result means nothing changed, so the current list is
                                    // kept.
                                    if (params != null) {                                        
                                        potentialParams = params;
                                    }
                                    ndx = relParamName.indexOf("::", ndx + 2);
                                }
                            }

                            // Resolve the potential parameters, and place them into the list 
                            // to be added to the primary graph.
                            List<VmSubmodel.VmModelParameter> params = getParameters();
                            if (params != null) {
                                for (Iterator<VmSubmodel.VmModelParameter> itParams = params.iterator(); itParams.hasNext();) {
                                    VmSubmodel.VmModelParameter param = itParams.next();
                                    relativeParameterNames.add(param.getName());
                                }
                            }

                            for (Iterator<String> itRelParamNames = relativeParameterNames.iterator(); itRelParamNames.hasNext();) {
                                String relParamName = itRelParamNames.next();
                                int ndx = relParamName.indexOf("::");
                               
                                while (ndx >= 0) {
                                    String suffix = relParamName.substring(ndx + 2);
                                    // Rewrites the parameter values of each node copied from the
                                    // class graph, replacing a node's list only when some value
                                    // changed.
                                    for (Iterator<VmGraphComponent> itHiddenComps = hiddenComps.iterator(); itHiddenComps.hasNext();) {
                                        VmGraphComponent compToAdjust = itHiddenComps.next();

                                        List<VmSubmodel.VmModelParameter> updatedComponentParams = 
                                            resolveParameters(compToAdjust.getParameters(), suffix, relParamName, compToAdjust.getComponentName());
                                        if (updatedComponentParams != null) {
                                            compToAdjust.setParameters(updatedComponentParams);
                                        }
                                    }
                                    ndx = relParamName.indexOf("::", ndx + 2);
                                }
                            }

                            updatedParams.addAll(potentialParams);

                        } else {
                            // Such a class graph is listed once however many components use it.
                            if (!subsystems.contains(cls)) {
                                subsystems.add(cls);
                            }
                        }
                    }                                         
                    else if (n.startsWith("Tallezo.")) {
                        VmOverride.transform(comp, document);
                    }                    
                }                
            }
            addParameters(updatedParams);      
        }      
    }

    private void debugPrint(String message) {
        if (ENABLE_DEBUG_PRINT) {
            System.out.println(message);
        }
    }

    /**
     * Removes the instance node, renames connection endpoints "comp.port" to "comp::port", adds a
     * copy of every class node built from the instance name, and adds each class connection under
     * "comp::name" with both endpoints prefixed; the copies are returned so flatten can rewrite
     * their parameters.
     */
    private List<VmGraphComponent> replaceNode(VmGraphComponent comp, VmSimulationGraph cls) {
        List<VmGraphComponent> hiddenComponents = new ArrayList<VmGraphComponent>();

        String componentName = comp.getComponentName();
        removeNode(componentName);

        // Update any connections that involves this component
        String oldPrefix = componentName + ".";
        String newPrefix = componentName + "::";
        for (Iterator<String> itConnections = _connections.keySet().iterator(); itConnections.hasNext();) {
            String connectionName = itConnections.next();
            VmGraphConnection connection = _connections.get(connectionName);
            String connectFrom = connection.getConnectFrom();
            String connectTo = connection.getConnectTo();
            // Connections with a null endpoint are left unchanged.
            if ((connectFrom != null) && (connectTo != null)) {
                if (connectFrom.startsWith(oldPrefix)) {
                    connection.setConnectFrom(newPrefix + connectFrom.substring(oldPrefix.length()));
                }
                if (connectTo.startsWith(oldPrefix)) {
                    connection.setConnectTo(newPrefix + connectTo.substring(oldPrefix.length()));
                }
            }
        }
        
        for (Iterator<String> itNodes = cls._nodes.keySet().iterator(); itNodes.hasNext();) {
            String nodeName = itNodes.next();
            VmGraphComponent node = cls._nodes.get(nodeName);

            if (node instanceof VmGraphComponent) {
                VmGraphComponent newNode = new VmGraphComponent(componentName, node);

                _nodes.put(newNode.getComponentName(), newNode);
                
                hiddenComponents.add(newNode);
            }
        }

        for (Iterator<String> itConnections = cls._connections.keySet().iterator(); itConnections.hasNext();) {
            String connectionName = itConnections.next();
            VmGraphConnection connection = cls._connections.get(connectionName);
            addConnection(componentName + "::" + connectionName, componentName + "::" + connection.getConnectFrom(), componentName + "::"
                    + connection.getConnectTo());
        }        
        addEquations(cls._equations);
        
        return hiddenComponents;
    }

    /**
     * Adds to potentialParameters a copy of parameter named "component::name" with the same type,
     * value, comment and extra fields; an "initial" entry that names the parameter itself is
     * renamed along with it.
     */
    private void insertParameter(VmGraphComponent comp, VmSimulationGraph cls, VmSubmodel.VmModelParameter parameter, 
                                 List<VmSubmodel.VmModelParameter> potentialParameters) {
        String paramName = parameter.getName();      
        
        String newParamName = comp.getComponentName() + "::" + paramName;
        
        VmSubmodel.VmModelParameter newParameter = new VmSubmodel.VmModelParameter(newParamName, parameter.getType(), parameter.getValue(), parameter.getComment());
        
        Map extraFields = parameter.getExtraFields();
        if (extraFields != null) {
            Iterator itFields = extraFields.entrySet().iterator();
            while (itFields.hasNext()) {
                Map.Entry field = (Map.Entry)itFields.next();
                newParameter.set((String)field.getKey(), (Dag)field.getValue());            
            }
            
            // Update any initial references
            Dag initialDag = parameter.get("initial");
            if ((initialDag != null) && paramName.equals(initialDag.getData())) {
                newParameter.set("initial", DagUtil.createStringDag(newParamName));
            }
        }        

        potentialParameters.add(newParameter);
    }

    

    /**
     * Returns a copy of params in which values referring to suffix are rewritten to relParamName,
     * or null when no value changed, so callers keep their list; the copy is made at the first
     * change, and entries that are replaced get fresh parameter objects with the extra fields
     * copied.
     */
    private List<VmSubmodel.VmModelParameter> resolveParameters(List<VmSubmodel.VmModelParameter> params, String suffix, String relParamName, String componentName) {
        List<VmSubmodel.VmModelParameter> result = null;

        if (params != null) {
            int size = params.size();

            String sourceContext = getContext(relParamName);

            for (int i = 0; i < size; i++) {
                VmSubmodel.VmModelParameter param = params.get(i);

                Dag componentDag = param.getValue();
                // A parameter without a value is logged and left as it is.
                if (componentDag == null) {
                    WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmSimulationGraph.class,
                            param.getName() + " has a null value in " + componentName);
                } else {

                    boolean updateComponentDag = true;
                    String targetRelParamName = param.getName();

                    // Levels count "::" separators; for relParamName "a::b::k" (level 2), a target
                    // "a::m" with an empty component name has level 1 and is skipped, while
                    // "a::b::m" is level 2 with context "a::b", which starts with the source
                    // context "a::b", so it is rewritten.
                    int suffixLevel = nestingLevel(suffix);
                    int relParamRelLevel = nestingLevel(relParamName);
                    int componentLevel = nestingLevel(componentName) + nestingLevel(targetRelParamName);

                    String targetContext = getContext(targetRelParamName);
                    
                    if (targetRelParamName.equals(relParamName)) {
                        // No need to update - this parameter is already relative
                        updateComponentDag = false;
                        
                    } else if (relParamRelLevel < suffixLevel) {
                        // No need to update because the junior param has a lesser level
                        updateComponentDag = false;
                        
                    } else if (componentLevel < relParamRelLevel) {
                        // This parameter is deeply nested compared to the component it is inside, so
                        // it is not necessary to update the reference
                        updateComponentDag = false;

                    } else if ((targetContext.length() > 0) && !targetContext.startsWith(sourceContext)) {
                        updateComponentDag = false;
                    }
                    
                    if (updateComponentDag) {
                        VmNameMappingAdjustor adjustor = new VmNameMappingAdjustor(suffix, relParamName);
                        Dag updatedComponentDag = adjustor.update(componentDag);

                        // The adjustor returns the same object when it found nothing to replace,
                        // so identity tells whether the parameter changed.
                        if (updatedComponentDag != componentDag) {
                            debugPrint("Replacing " + DagBuilder.lPrint(componentDag, PRINT_OPTIONS) + " with "
                                    + DagBuilder.lPrint(updatedComponentDag, PRINT_OPTIONS));              
                           
                            if (result == null) {
                                result = new ArrayList<VmSubmodel.VmModelParameter>();
                                result.addAll(params);
                            }
                           
                            VmSubmodel.VmModelParameter newParam = 
                                new VmSubmodel.VmModelParameter(param.getName(), param.getType(), updatedComponentDag, param.getComment());
                            Map extraFields = param.getExtraFields();
                            if (extraFields != null) {
                                Iterator itFields = extraFields.keySet().iterator();
                                while (itFields.hasNext()) {
                                    String fieldName = (String)itFields.next();
                                    newParam.addExtraField(fieldName, (Dag)extraFields.get(fieldName));
                                }
                            }

                            result.set(i, newParam);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Returns everything before the last "::", so "a::b::k" gives "a::b" and a name without "::"
     * gives "".
     */
    private String getContext(String parameterName) {
        String context = "";
        
        int index = parameterName.lastIndexOf("::");
        if (index >= 0) {            
            context = parameterName.substring(0, index);
        }
        
        return context;
    }

    /**
     * Counts non-overlapping "::" separators, so "a::b::k" gives 2 and "k" gives 0.
     */
    private int nestingLevel(String relParamName) {
        int result = 0;

        int index = relParamName.indexOf("::");
        while (index >= 0) {
            result++;
            index = relParamName.indexOf("::", index + 2);
        } 

        return result;
    }  

    /**
     * Returns the formatted name and also appends it when a buffer is given.
     */
    public static String printName(String name, StringBuffer buffer) {
        String newName = VmModelicaNameFormatter.formatName(name);

        if (buffer != null) {
            buffer.append(newName);
        }

        return newName;
    }

    public static Dag getResolvedValue(VmSubmodel.VmModelProperty property) {
        return getResolvedValue(property, "value");
    }

    /**
     * Reads "value" through getValue and any other property through get; a non-empty result is
     * converted to the base unit when the property carries a unit that VmParameterResources lists
     * for its type, otherwise it is returned as is.
     */
    public static Dag getResolvedValue(VmSubmodel.VmModelProperty property, String propertyName) {
        Dag resolvedValue;
        if (propertyName.equals("value")) {
            resolvedValue = property.getValue();
        } else {
            resolvedValue = property.get(propertyName);
        }

        // A null or DagConstants.EMPTY value is returned without unit handling.
        if ((resolvedValue != null) && !resolvedValue.equals(DagConstants.EMPTY)) {
            Dag pUnitDag = null;
            // Parameters use their "displayunit" entry and state variables their "unit" entry;
            // other property kinds get no conversion.
            if (property instanceof VmSubmodel.VmModelParameter) {
                pUnitDag = property.get("displayunit");
            } else if (property instanceof VmSubmodel.VmModelStateVariable) {
                pUnitDag = property.get("unit");
            }
            String pUnit = pUnitDag != null ? pUnitDag.getData() : null;

            if (pUnitDag != null) {
                String pType = property.getType();
                Iterator itUnits = VmParameterResources.getUnits(pType).iterator();
                while (itUnits.hasNext()) {
                    VmParameterResources.ModelicaUnit units = (VmParameterResources.ModelicaUnit) itUnits.next();
                    if (units.getKey().equals(pUnit)) {
                        resolvedValue = units.toBaseUnit(resolvedValue);
                        break;
                    }
                }
            }
        }

        return resolvedValue;
    }

    public Iterator<String> getComponentNames() {
        return _nodes.keySet().iterator();
    }

    public VmGraphComponent getComponent(String componentName) {
        return _nodes.get(componentName);
    }
    
    public void removeComponent(VmGraphComponent component) {
        _nodes.remove(component.getComponentName());
    }

    /**
     * Returns null for a null name or an unknown component.
     */
    public String getClassname(String componentName) {
        String className = null;
        if (componentName != null) {
            VmGraphComponent component = _nodes.get(componentName);
            if (component instanceof VmGraphComponent) {
                className = component.getClassName();
            }
        }
        
        return className;
    }
    
    /**
     * Keeps the text before the first dot, so "comp.port" gives "comp" and "a.b.c" gives "a"; null
     * and names without a dot are returned unchanged.
     */
    public static String basename(String name) {
        int index = name != null ? name.indexOf(".") : -1;
        if (index >= 0) {
            name = name.substring(0, index);
        }
        return name;
    }
    
    /**
     * Replace symbolic names with their qualified names. In a 
     * graph, names are exported as variable qualified with the component
     * They are internally used as "::".
     * @param paramName is the source param (name) containing the value being visited, 
     * @param paramValue is the value to check for symbols to replace,
     * @param params is all of the parameters and their corresponding values,
     * @return corresponding Dag.
     */
    public static Dag resolveSymbolicNames(String paramName, Dag paramValue, List<VmSubmodel.VmModelParameter> params) {
        // Returns paramValue itself when nothing changed; otherwise a rebuilt Dag is returned and
        // the input is not modified.
        Dag result = paramValue;
        
        // A node with type code 8 is checked for data beginning with "::", which is replaced by
        // the full parameter name getResolvedScope finds, when there is one.
        if (paramValue.getType() == 8) {
            String name = paramValue.getData();
            if (name != null) {
                if (name.startsWith("::")) {
                    String updatedName =  getResolvedScope(paramName, name, params);
                    if (updatedName != null) {
                        result = DagUtil.createNameDag(updatedName);
                    }
                }
            }
        } else {
            int len = paramValue.getLength();
            for (int index = 0; index < len; index++) {
                Dag child = paramValue.getChild(index);
                Dag resolvedChild = resolveSymbolicNames(paramName, child, params);
                // On a change the node is rebuilt with a copied child array, and paramValue is
                // moved to the rebuilt node so that later replaced children build on the earlier
                // ones.
                if (resolvedChild != child) {
                    Dag[] newChildren = paramValue.getChildrenAsArray();
                    Dag[] replacement = new Dag[newChildren.length];
                    System.arraycopy(newChildren, 0, replacement, 0, newChildren.length);
                    replacement[index] = resolvedChild;
                    result = Dag.createDag(paramValue.getType(), replacement, null, false);
                    paramValue = result;
                }
            }
        }
        
        return result;
    }

    /**
     * Returns the first other parameter whose name findName accepts for the given scope, or null
     * when none does or params is null.
     */
    private static String getResolvedScope(String paramName, String scope, List<VmSubmodel.VmModelParameter> params) {
        String resolvedName = null;
       
        if (params != null) {
            Iterator<VmSubmodel.VmModelParameter> it = params.iterator();
            while (it.hasNext()) {
                VmSubmodel.VmModelParameter param = it.next();
                String candidateParameterName = param.getName();
                if (!candidateParameterName.equals(paramName)) {
                    resolvedName = findName(paramName, candidateParameterName, scope);
                    if (resolvedName != null) {
                        break;
                    }
                }
            }            
        }        
       
        return resolvedName;
    }

    /**
     * Counts the common leading characters of the two names and, when more than two match,
     * compares the rest of name2 from two characters before that point with scope; for "a::x",
     * "a::y" and scope "::y" the count is 3 and "::y" matches, giving "a::y".
     */
    private static String findName(String name1, String name2, String scope) {
        String resolvedName = null;
        
        int count = 0;
        int positions = Math.min(name1.length(), name2.length());
        for (int index = 0; index < positions; index++) {
            if (name1.charAt(index) != name2.charAt(index)) {
                break;
            }
            count++;
        }
        if (count > 2) {
            String suffix = name2.substring(count - 2);
            if (suffix.equals(scope)) {
                resolvedName = name2;
            }
        }
        return resolvedName;
    }

    /**
     * Classes starting with "DFP." or with the MultiBody frame interface prefix count as DFP;
     * probe classes count only when includeProbe is true, and null never counts.
     */
    public boolean isDFP(String className, boolean includeProbe) {
        boolean result = false;
        
        if (className == null) {
            result = false;
        } else if (className.startsWith("DFP.")) {
            result = true;
        } else if (className.startsWith("Modelica.Mechanics.MultiBody.Interfaces.Frame")) {
            result = true;
        } else {
            result = false;
            if (includeProbe) {
                if (isProbe(className)) {
                    result = true;
                }
            }
        }
        
        return result;
    }

    public boolean isProbe(String className) {
        ProbeInfo info = _probes.get(className);
        return (info != null);
    }

    /**
     * Rebuilds this graph so that DFP-class components live in one VmDFPSubsystem added as a
     * single node, with crossing connections replaced by connections to its boundary ports; it
     * also adds Arrow helpers, turns attached probes into DFP probes, drops visualization and
     * frame components while recording port mappings on the active simulation, and returns the
     * subsystem or null when no DFP component exists.
     */
    public VmDFPSubsystem filter(VmDocumentModel model) { 
        int counter = 0;
        // Resets VmDFPSubsystem's static model counter before a subsystem may be created.
        VmDFPSubsystem.resetModelCounter();
        List<String> removedConnections = new ArrayList<String>();
        Map<String, VmGraphConnection> additionalConnections = new HashMap<String, VmGraphConnection>();

        // Both are live key views, so nodes and connections added later are seen by later loops
        // over them.
        Set connectionKeys = _connections.keySet();         
        Set componentKeys = _nodes.keySet();    
        
        // Arrow nodes and connections are staged here and added after the scan so the maps are not
        // changed while their keys are iterated.
        TreeMap<String, VmGraphConnection> newConnections = new TreeMap<String, VmGraphConnection>();
        TreeMap<String, VmGraphComponent> newNodes = new TreeMap<String, VmGraphComponent>();
        String componentName;
        
        Iterator<String> it = componentKeys.iterator();        
        while (it.hasNext()) {
            componentName = it.next();
            
            VmGraphComponent component = _nodes.get(componentName);
            if (component.getClassName().equals("DFP.Mech.Visualization.TorqueArrow") ||
                    component.getClassName().equals("DFP.Mech.Visualization.ForceArrow")) {
                
                String pin;
                if (component.getClassName().equals("DFP.Mech.Visualization.ForceArrow")) {
                    pin = ".force";
                } else {
                    pin = ".torque";
                }
                 _containsArrows = true;
                 String arrowName = componentName + ARROW_SUFFIX;
                 VmGraphComponent arrow = new VmGraphComponent("Arrow", arrowName);
                 
                 Iterator<String> itConnections = connectionKeys.iterator();
                 
                 while (itConnections.hasNext()) {                     
                     String connectionName = itConnections.next();
                     VmGraphConnection connection = _connections.get(connectionName);
                     String connectFrom = connection.getConnectFrom();
                     String connectTo = connection.getConnectTo();
                     // A connection that leaves the arrow's pin gets a second connection from the
                     // helper's p1 to that pin, and one that ends on the pin gets a second
                     // connection from its start to p1; each is stored as
                     // "name::secondConnection".
                     if (connectFrom.equals(componentName + pin)) {                         
                         newConnections.put(connectionName, new VmGraphConnection(arrowName + ".p1", connectFrom));
                     }
                     if (connectTo.equals(componentName + pin)) {                         
                         newConnections.put(connectionName, new VmGraphConnection(connectFrom, arrowName + ".p1"));
                     }
                     newNodes.put(arrowName, arrow);
                 }   
            }     
        }  
        
        it = newNodes.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next();            
            _nodes.put(name, newNodes.get(name));
        }
        
        it = newConnections.keySet().iterator();
        while (it.hasNext()) {
            String name = it.next();            
            _connections.put(name + "::secondConnection", newConnections.get(name));
        }

        // Every component of a DFP class, not counting probes, becomes a member of a newly created
        // subsystem.
        _dfpSubsystem = null;
        it = componentKeys.iterator();        
        while (it.hasNext()) {
            componentName = it.next();
            VmGraphComponent component = _nodes.get(componentName);
            String className = component.getClassName();
            if (isDFP(className, false)) {
                if (_dfpSubsystem == null) {
                    _dfpSubsystem = new VmDFPSubsystem();
                }
                _dfpSubsystem.addComponent(componentName);
            }
        }    
        
        if (_dfpSubsystem != null) {        
        
            Iterator<String> itConnections = connectionKeys.iterator();            
            while (itConnections.hasNext()) {                     
                String connectionName = itConnections.next();
                VmGraphConnection connection = _connections.get(connectionName);
                String connectFrom = connection.getFrom();
                String connectTo = connection.getTo();    
                String connectFromComponentName = basename(connectFrom);
                String connectToComponentName = basename(connectTo);                
                
                String connectFromClass = getClassname(connectFromComponentName);
                String connectToClass = getClassname(connectToComponentName);
               
                boolean connectFromIsDFP = isDFP(connectFromClass, false);
                boolean connectToIsDFP = isDFP(connectToClass, false);                
                
                // A probe wired from a DFP frame component or a frame-named DFP port is pulled
                // into the subsystem so its connection stays internal.
                if (connectFromIsDFP && !connectToIsDFP && isDFP(connectToClass, true)) {
                    String pname = connection.getFrom();
                    int psep = pname.lastIndexOf(".");
                    if (psep >= 0) {
                        pname = pname.substring(psep + 1);
                    }
                    if (connectFromClass.startsWith("Modelica.Mechanics.MultiBody.Interfaces.Frame") || 
                            isDFPframePort(pname)) {
                        // We have a connector between an MBD model and an ideal mechanical model
                        // that connects to rigidly mounted probes.               
                        
                        // In this case, the probe becomes a DFP model, and its connections are internal 
                        connectToIsDFP = true;
                         
                        _dfpSubsystem.addComponent(connectToComponentName);
                    }
                }
                                
                if (!connectFromIsDFP && connectToIsDFP && isDFP(connectFromClass, true)) {
                    String pname = connection.getTo();
                    int psep = pname.lastIndexOf(".");
                    if (psep >= 0) {
                        pname = pname.substring(psep + 1);
                    }
                    // In this direction only the port name is tested to decide whether the probe
                    // on the from side is pulled in.
                    if (isDFPframePort(pname)) {
                        // We have a connector between an MBD model and an ideal mechanical model
                        // that connects to rigidly mounted probes.
                       
                        // In this case, the probe becomes a DFP model, and its connections are internal 
                        connectFromIsDFP = true;
                        _dfpSubsystem.addComponent(connectFromComponentName);
                    }
                }
                                
                // Frame-type connections between two members move into the subsystem; other
                // member-to-member connections become a connection between two boundary ports of
                // the instance; a connection with one member end is redirected to a boundary port;
                // each handled connection is removed from this graph.
                if (connectFromIsDFP && connectToIsDFP) {
                    if (isDFPframeConnection(connectFromClass, connection.getFrom())) {
                        _dfpSubsystem.addConnection(connectionName, connection);
                        removedConnections.add(connectionName);
                    } else {
                        String from = _dfpSubsystem.addBoundary(connection.getFrom());
                        String to = _dfpSubsystem.addBoundary(connection.getTo());
                        additionalConnections.put(BASE_CONNECTION_NAME + counter++, 
                                new VmGraphConnection(_dfpSubsystem.getInstanceName() + "." + from, 
                                        _dfpSubsystem.getInstanceName() + "." + to));

                        removedConnections.add(connectionName);
                    }
                } else if (connectFromIsDFP) {
                    String connector = _dfpSubsystem.addBoundary(connection.getFrom());
                    additionalConnections.put(BASE_CONNECTION_NAME + counter++,
                            new VmGraphConnection(_dfpSubsystem.getInstanceName() + "." + connector, connection.getTo()));
                    removedConnections.add(connectionName);
                } else if (connectToIsDFP) {
                    String connector = _dfpSubsystem.addBoundary(connection.getTo());
                    additionalConnections.put(BASE_CONNECTION_NAME + counter++, new VmGraphConnection(connection.getFrom(), _dfpSubsystem
                            .getInstanceName()
                            + "." + connector));
                    removedConnections.add(connectionName);
                }

            } //while iterating
        }
                                   
        // Removals run before additions; additions use addConnection, so a name already present
        // keeps its existing connection.
        Iterator<String> itConnectionKeys = removedConnections.iterator();
        while (itConnectionKeys.hasNext()) {
            removeConnection(itConnectionKeys.next());
        }
        
        itConnectionKeys = additionalConnections.keySet().iterator();
        while (itConnectionKeys.hasNext()) {
            String connectorName = itConnectionKeys.next();
            addConnection(connectorName, additionalConnections.get(connectorName));
        }
        
        // The subsystem instance becomes a node of this graph, then members are moved into it.
        if (_dfpSubsystem != null) {
            String instanceName = _dfpSubsystem.getInstanceName();
            addNode(_dfpSubsystem.getClassName(), instanceName, false, "");
            
            it = _dfpSubsystem.getComponents().iterator();
            while (it.hasNext()) {
                String nodeName = it.next();
                VmGraphComponent node = _nodes.get(nodeName);
                
                // Probes inside the DFP subsystem are replaced by DFP probes
                if ((node != null) && isProbe(node.getClassName())) {
                    // A probe member is represented in the subsystem by a DFP probe exposing
                    // frame_a, and frame_b unless the subsystem renames its connections; the
                    // original probe stays in this graph, wired from p1 and p2 to the matching
                    // boundary ports.
                    VmGraphComponent probe = new VmGraphComponent("DFP.Mech.Probe", nodeName);                      
                    
                    // If the probe connections are renamed, only frame_a is exposed
                    boolean renameProbeConnections = _dfpSubsystem.renameProbeConnections(node.getComponentName());
                                       
                    probe.addPort("frame_a");
                    if (!renameProbeConnections) {
                        probe.addPort("frame_b");
                    }
                    
                    String frameA = _dfpSubsystem.addBoundary(probe.getComponentName() + "." + "frame_a");
                    String frameB = "";
                    if (!renameProbeConnections) {
                        frameB = _dfpSubsystem.addBoundary(probe.getComponentName() + "." + "frame_b");
                    }
                    
                    _dfpSubsystem.addNode(probe);
                                        
                    addConnection(BASE_CONNECTION_NAME + counter++, node.getComponentName() + ".p1", instanceName + "." + frameA);
                    if (!renameProbeConnections) {
                        addConnection(BASE_CONNECTION_NAME + counter++, node.getComponentName() + ".p2", instanceName + "." + frameB);                    
                    }
                } else if (node != null) {
                    // Non-probe members are moved into the subsystem graph and removed from this
                    // one.
                    _dfpSubsystem.addNode(node);
                
                    removeNode(nodeName);
                }
            }
        }

        VmSimulation activeSimulation = model.getActiveSimulation();
        // adjustedPorts maps a port to the endpoint it was linked to, and unadjustedPorts holds
        // the reverse direction; both guide the frame rewiring and the final port mappings.
        Map adjustedPorts = new HashMap();
        Map unadjustedPorts = new HashMap();

        // Remove visualization modules from the subsystem, recording their port connections
        if (_dfpSubsystem != null) {
            VmSimulationGraph sc = _dfpSubsystem.getGraph();
            Iterator i = _dfpSubsystem.getComponents().iterator();
            while (i.hasNext()) {
                String v = (String)i.next();
                VmGraphComponent gc = sc.getComponent(v);
                if (gc != null) {                                        
                    // Visualization components are removed from the subsystem after the far end of
                    // each listed port is recorded and, when a simulation is active, after their
                    // parameters are handed to it.
                    if (gc.getClassName().startsWith("DFP.Mech.Visualization.")) {                
                        // update all relationships
                        for (int j = 0; j < VIZ_PORTS.length; j++) {
                            addConnectionProxy(_dfpSubsystem, gc, VIZ_PORTS[j], adjustedPorts, unadjustedPorts);
                        }

                        if (activeSimulation != null) {
                            activeSimulation.addComponentParameters(gc);         
                        }
                        sc.removeComponent(gc);
                    }
                }
            }
        }       
 
        // Now look for frame connectors to visualization modules. We do it a second
        // time through to ensure the creation of modules since modules could
        // "share" components, causing a 3-way connection.
        if (_dfpSubsystem != null) {
            VmSimulationGraph sc = _dfpSubsystem.getGraph();
            Iterator i = _dfpSubsystem.getComponents().iterator();
            while (i.hasNext()) {
                String v = (String)i.next();
                VmGraphComponent gc = sc.getComponent(v);
                if (gc != null) {                
                    // For each frame member, one attached connection whose far end is not yet an
                    // adjusted port is chosen as anchor, every other connection on the frame is
                    // rewired to that far end, and the anchor is removed, first inside the
                    // subsystem and then on the instance's boundary port in this graph.
                    if (gc.getClassName().startsWith("Modelica.Mechanics.MultiBody.Interfaces.Frame_")) {
                        // update all relationships
                        String cname = gc.getComponentName();
                        VmGraphConnection connectSide = null;
                        String otherSide = null;                        
                        List<String> connections = getConnectionsReferencing(_dfpSubsystem.getGraph(), cname);
                        int len = connections.size();
                        String connection = getAnchorConnection(_dfpSubsystem, connections, adjustedPorts, cname);
                        if (connection != null) {
                            connectSide = getConnection(_dfpSubsystem, connection);
                        
                            String connectFrom = connectSide.getConnectFrom();
                            String connectTo = connectSide.getConnectTo();
                            otherSide = cname.equals(connectFrom) ? connectTo : connectFrom;
                    
                            // Every connection other than the anchor is rewired to its far end.
                            for (int j = 0; j < len; j++) {
                                if (connection.equals(connections.get(j))) {
                                    continue;
                                }
                                VmGraphConnection cx = getConnection(_dfpSubsystem, connections.get(j));
                                updateConnection(cx, cname, otherSide);
                            }

                            if (activeSimulation != null) {
                                if (otherSide.equals(connectFrom)) {
                                    activeSimulation.addPortMapping(connectTo, otherSide, true);
                                } else {
                                    activeSimulation.addPortMapping(connectFrom, otherSide, true);
                                }
                            }

                            sc.removeConnection(connection);                        
                        }                                               
                        
                        // Now, there is a chained connection to the exported DFP submodel
                        // that ultimately ends up being renamed visualization module name
                        // to the external element. Update this connector too.
                        cname = _dfpSubsystem.removeBoundary(cname);
                        cname = _dfpSubsystem.getInstanceName() + "." + cname;
                        connections = getConnectionsReferencing(this, cname);
                        len = connections.size();
                        
                        connection = getAnchorConnection(null, connections, adjustedPorts, cname);
                        if (connection != null) {
                            connectSide = getConnection(connection);
                        
                            String connectFrom = connectSide.getConnectFrom();
                            String connectTo = connectSide.getConnectTo();
                            otherSide = cname.equals(connectFrom) ? connectTo : connectFrom;
                    
                            for (int j = 0; j < len; j++) {
                                if (connection.equals(connections.get(j))) {
                                    continue;
                                }
                                VmGraphConnection cx = getConnection(connections.get(j));
                                updateConnection(cx, cname, otherSide);
                            }
       
                            if (activeSimulation != null) {
                                if (otherSide.equals(connectFrom)) {
                                    activeSimulation.addPortMapping(connectTo, otherSide, true);
                                } else {
                                    activeSimulation.addPortMapping(connectFrom, otherSide, true);
                                }
                            }
                            
                            removeConnection(connection);
                        }                     
                    
                        // When the frame was recorded as the far end of a visualization port, that
                        // port is now mapped to the frame's new far end in both maps.
                        String anchorPort = (String)unadjustedPorts.get(gc.getComponentName());
                        if ((anchorPort != null) && (otherSide != null)) {
                            adjustedPorts.put(anchorPort, otherSide);
                            unadjustedPorts.put(otherSide, anchorPort);
                        }                       
                        sc.removeComponent(gc);
                    }
                }
            }
        }        
      
        // Every adjusted port is reported to the active simulation as mapped to the endpoint it
        // was linked to.
        if (activeSimulation != null) {
           if (adjustedPorts != null) {
                Iterator<String> itAdjusted = adjustedPorts.keySet().iterator();
                while (itAdjusted.hasNext()) {
                    String adjustedPort = itAdjusted.next();
                    String unadjustedPort = (String)adjustedPorts.get(adjustedPort);
                    activeSimulation.addPortMapping(adjustedPort, unadjustedPort, true);
                }
            }
                                   
            Set requestedPorts = activeSimulation.getRequestedPorts();            
            if ((requestedPorts != null) && (_dfpSubsystem != null)) {
                VmSimulationGraph sc = _dfpSubsystem.getGraph();
                Iterator i = _dfpSubsystem.getComponents().iterator();
                while (i.hasNext()) {
                    String v = (String)i.next();            
                    VmGraphComponent gc = sc.getComponent(v);    
                    if (gc != null) {
                        List<String> ports = gc.getPortNames();
                        if (ports != null) {
                            Iterator itPorts = ports.iterator();
                            while (itPorts.hasNext()) {
                                String portName = (String)itPorts.next();
                                
                                String updatedPortName = unadjustedPorts != null ? 
                                        (String)unadjustedPorts.get(portName) : null;
                                // Output ports ending in FMOutputF or FMOutputT are exposed as
                                // subsystem boundaries when the simulation requested them, either
                                // by their own name or by the name recorded in unadjustedPorts.
                                if (portName.endsWith("FMOutputF") || portName.endsWith("FMOutputT")) { 
                                    if ((updatedPortName != null) && requestedPorts.contains(updatedPortName)) {
                                        _dfpSubsystem.addBoundary(portName);
                                    } else if (requestedPorts.contains(portName)) {
                                        _dfpSubsystem.addBoundary(portName);
                                    }                          
                                }
                            }
                        }
                    }
                }
            }            
        }
      
        return _dfpSubsystem;
    }

    /**
     * Treats a connection as internal to the subsystem when the class is a MultiBody frame
     * interface or the last part of the port name contains "frame", or equals force, torque,
     * FMOutputT or FMOutputF.
     */
    private static boolean isDFPframeConnection(String className, String portName) { 
        boolean result = false;
                    
        int psep = portName.lastIndexOf(".");
        if (psep >= 0) {
            portName = portName.substring(psep + 1);
        }
        
        if (className.startsWith("Modelica.Mechanics.MultiBody.Interfaces.Frame") ||
                isDFPframePort(portName) ||
                portName.equals("force") || portName.equals("torque") ||
                portName.equals("FMOutputT") || portName.equals("FMOutputF")) {
            result = true;
        }
        
        return result;
    }

    /**
     * Matches any port whose lower-cased name contains "frame", such as "frame_a" or "Frame".
     */
    private static boolean isDFPframePort(String portName) {
        return portName.toLowerCase().indexOf("frame") >= 0;
    }

    /**
     * Returns the first connection in the list whose end opposite cname is not already a key of
     * adjustedPorts, or null when all are; a null subsystem makes lookups use this graph.
     */
    private String getAnchorConnection(VmDFPSubsystem dfpSubsystem, List<String> connections, Map<String, String> adjustedPorts, String cname) {
        String anchorConnection = null;
        
        int len = connections.size();
        for (int j = 0; j < len; j++) {
            String connection = connections.get(j);
            VmGraphConnection vgc = getConnection(dfpSubsystem, connection);
            
            String connectFrom = vgc.getConnectFrom();
            String connectTo = vgc.getConnectTo();
            String otherSide = cname.equals(connectFrom) ? connectTo : connectFrom;
            if (!adjustedPorts.containsKey(otherSide)) {
                anchorConnection = connection;
                break;
            }
        }                    
        
        return anchorConnection;
    }

    /**
     * Finds the first connection in the subsystem attached to the component's port, skipping a
     * probe's own "::connect" connection when a probe model is registered under the probe name
     * plus "model", and records the port and its far end in both maps.
     */
    private void addConnectionProxy(VmDFPSubsystem dfpSubsystem, VmGraphComponent gc, String viz_port, Map<String, String> adjustedPorts, Map<String, String> unadjustedPorts) {
        // Move all attached connections
        String anchor = gc.getComponentName();
        String portName = anchor + "." + viz_port;
        List<String> connections = getConnectionsReferencing(dfpSubsystem.getGraph(), portName);
        int len = connections != null ? connections.size() : 0;
        if (len > 0) {                         
            String connection = null;
            for (int j = 0; j < len; j++) {
                String s = connections.get(j);
                // We must be careful to avoid attaching to an internal connection of a probe
                int ndx = s.indexOf("::");
                if (ndx > 0) {
                    String probeName = s.substring(0, ndx);
                    if (_probes.get(probeName + "model") != null) {
                        // This name refers to a contained connection for a
                        // probe that has been defined. So, skip it.
                        if (s.substring(ndx).equals("::connect")) {
                            continue;
                        }
                    }                    
                }
                connection = s;
                break;
            }
            
            if (connection != null) {
                VmGraphConnection cx = getConnection(dfpSubsystem, connection);
                String cf = cx.getConnectFrom();
                String ct = cx.getConnectTo();         
                
                if (cf.equals(portName)) {
                    adjustedPorts.put(portName, ct);
                    unadjustedPorts.put(ct, portName);
                } else if (ct.equals(portName)) {
                    adjustedPorts.put(portName, cf);
                    unadjustedPorts.put(cf, portName);
                }             
            }                 
        }
    }

    /**
     * Replaces the from endpoint when it equals anchor, and otherwise the to endpoint, so callers
     * must pass a connection with anchor on one side.
     */
    private void updateConnection(VmGraphConnection vgc, String anchor, String otherSide) {
        String connectFrom = vgc.getConnectFrom();
        
        if (connectFrom.equals(anchor)) {
            vgc.setConnectFrom(otherSide);
        } else {
            vgc.setConnectTo(otherSide);
        }
    }

    /**
     * Returns, in the graph's map order, the names of connections whose from or to endpoint equals
     * cname exactly; a port suffix must therefore be part of cname.
     */
    private List<String> getConnectionsReferencing(VmSimulationGraph graph, String cname) {
        List<String> references = new ArrayList<String>();
        Map<String, VmGraphConnection> connections = graph.getConnections();                         

        Set connectionNames = connections.keySet();
        Iterator itConnections = connectionNames.iterator();
        while (itConnections.hasNext()) {
            String connName = (String)itConnections.next();
            VmGraphConnection conn = connections.get(connName);
            String connectFrom = conn.getConnectFrom();
            String connectTo = conn.getConnectTo();
            
            if (connectFrom.equals(cname) || connectTo.equals(cname)) {
                references.add(connName);
            }
        } 
        
        return references;
    }

    /**
     * A null subsystem means this graph's own connections are searched.
     */
    private VmGraphConnection getConnection(VmDFPSubsystem dfpSubsystem, String connectorName) {
        VmSimulationGraph g = dfpSubsystem == null ? this : dfpSubsystem.getGraph();
        return g.getConnections().get(connectorName);
    }

    private VmGraphConnection getConnection(String connectorName) {
        return getConnections().get(connectorName);
    }
}
