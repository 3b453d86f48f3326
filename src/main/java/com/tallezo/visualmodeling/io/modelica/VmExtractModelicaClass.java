/*
 * Converts one Modelica class into a submodel by asking a math engine connection to extract the
 * class as a dag. The dag is then turned into parameters, constants, state variables, component
 * icons, connections, graphics, extents and documentation. ExtractClassCallback.update builds the
 * submodel through createSubmodel, applies the ignore and replace tables, rescales the diagram,
 * prints the result as text and can save it under build/ and mpl/ trees for comparison. Static
 * state is shared by every call: the common document, the success and failure maps, the compliance
 * flags and the optional replaceable and dependency trees. setModelDependencies must run before
 * extraction for replaceables and redeclares to resolve, and reset clears only the caches.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.RtableDag;
import com.tallezo.client.dag.RtableData;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAbstractModel;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DHatchPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DHorizontalCylinderPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.model.graphics2d.G2DSphericalPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DVerticalCylinderPaint;
import com.tallezo.util.Base64Encoder;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.StringTools;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmParameterParse;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.writer.VmDagWriter;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmLineModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmOvalModel;
import com.tallezo.visualmodeling.model.VmPolygonModel;
import com.tallezo.visualmodeling.model.VmRectangleModel;
import com.tallezo.visualmodeling.model.VmScalableModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmTextModel;
import com.tallezo.visualmodeling.util.VmRadixSearchTree;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

/**
 * Extract a Modelica subsystem model and translate it to
 * a Modelica subsystem record
 *
 */
public class VmExtractModelicaClass {

    /**
     * Both margins are the corner that transformBounds moves every canvas to, so each finished
     * diagram and icon starts at (100,100) whatever its Modelica extent was.
     */
    private static final int DEFAULT_LEFT_MARGIN = 100;
    private static final int DEFAULT_TOP_MARGIN = 100;
    /**
     * Line width used by connections and graphics whose annotation has no thickness entry.
     */
    private static final float DEFAULT_THICKNESS = 0.75f;
    /**
     * Target median icon size for rescaleDiagram, which only enlarges diagrams whose typical
     * component icon is smaller than this.
     */
    private static final float PREFERRED_ICON_SIZE = 40.0f;
    /**
     * Shared print settings, set in the static block to print inline and escape line breaks; used
     * for verbose dumps and for the final submodel text in ExtractClassCallback.update.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
    /**
     * The verbose switches are read once when the class loads, so changing the system properties
     * afterwards has no effect.
     */
    private static final boolean VERBOSE_COMPONENT_ATTRIBUTES;
    private static final boolean VERBOSE_VARIABLE_DEFINITION;
    private static final boolean VERBOSE_PARAMETER_DEFINITION;
    private static final boolean VERBOSE_SUBSYSTEM_DEFINITION;
    private static final boolean VERBOSE_GRAPHICS;
    private static final boolean VERBOSE_CONNECTION;
    private static final boolean VERBOSE_DEBUG = false;
    private static final boolean DEBUG_OVERRIDES = false;

    /**
     * Guards only the check-and-set of _connection, so that exactly one extractClass call in a
     * nested chain obtains and later releases the connection.
     */
    private static Object _connectionLock = new Object();
    /**
     * Non-null while an outermost extractClass is running; nested extractClass calls made from
     * loadVariable see it and reuse it instead of opening another connection.
     */
    private static VmMathEngine.VmEngineConnection _connection = null;

    /**
     * An rgb value of 0 has all three channels zero; it is also what extractRGBvalue returns for a
     * colour that is not a table.
     */
    private static final int DEFAULT_LINE_COLOR = 0;
    /**
     * Same code that getLinePattern returns for a solid or missing pattern, so a connection or
     * shape without a pattern gets the solid style.
     */
    private static final int DEFAULT_LINE_STYLE = 1;

    /**
     * Class path to the set of member names that applyOverrides drops from parameters and marks
     * invisible on state variables.
     */
    private static final HashMap<String, Set<String>> IGNORE_LIST;
    /**
     * Class path to a map from "member.field" (or "defaultComponentName") to replacement text,
     * read by applyOverrides and updateProperty.
     */
    private static final HashMap<String, Map<String, String>> REPLACE_LIST;
    /**
     * Class name to the type used when createSubmodel synthesizes a single "value" state variable;
     * the four digital interface entries all resolve to the Logic type, so these connectors share
     * one state type.
     */
    private static final Map<String, String> TYPE_MAPPING;

    /**
     * Document that receives every submodel extracted through extractClass; loadVariable compares
     * against this exact instance to decide whether to extract a component's class recursively.
     */
    private static VmDocumentModel _docModel;
    /**
     * Keyed by the class name exactly as passed to extractClass, not the decoded name; presence
     * means the class was extracted and saved into _docModel.
     */
    private static Map<String, VmSubmodel> _modelMap;
    /**
     * Presence of a class here makes extractClass return false at once without contacting the
     * engine; the stored message may be an empty string.
     */
    private static Map<String, String> _failMap;
    /**
     * Decoded model name to the documentation text pulled from its annotation, possibly empty.
     */
    private static Map<String, String> _docMap;
    private static boolean _isValidatingExtractor;
    private static boolean _enforceStrictCompliance;
    /**
     * Starts true and is cleared by loadVariable when a component lacks a usable placement extent;
     * only resetComplianceCheck sets it back.
     */
    private static boolean _isCompliant;
    /**
     * Full member path to replaceable type text, loaded by setModelDependencies; null means
     * replaceables and redeclares are skipped.
     */
    private static VmRadixSearchTree _modelReplaceables;
    /**
     * Package or type name to a comma-separated list of related names, used by
     * refineRedeclareScope and baseTypeAdjustment; null unless loaded.
     */
    private static VmRadixSearchTree _modelDependencies;

    static {
        // Each switch is false when the property is absent; Boolean.parseBoolean returns true only
        // for "true" in any case, so a value such as "yes" also gives false.
        String verboseComponent = System.getProperty("verbose.component");
        VERBOSE_COMPONENT_ATTRIBUTES = (verboseComponent != null ? Boolean.parseBoolean(verboseComponent.toString()) : false);

        String verboseVariable = System.getProperty("verbose.variable");
        VERBOSE_VARIABLE_DEFINITION = (verboseVariable != null ? Boolean.parseBoolean(verboseVariable.toString()) : false);

        String verboseParameter = System.getProperty("verbose.parameter");
        VERBOSE_PARAMETER_DEFINITION = (verboseParameter != null ? Boolean.parseBoolean(verboseParameter.toString()) : false);

        String verboseGraphics = System.getProperty("verbose.graphics");
        VERBOSE_GRAPHICS = (verboseGraphics != null ? Boolean.parseBoolean(verboseGraphics.toString()) : false);

        String verboseSubsystem = System.getProperty("verbose.subsystem");
        VERBOSE_SUBSYSTEM_DEFINITION = (verboseSubsystem != null ? Boolean.parseBoolean(verboseSubsystem.toString()) : false);

        String verboseConnection = System.getProperty("verbose.connection");
        VERBOSE_CONNECTION = (verboseConnection != null ? Boolean.parseBoolean(verboseConnection.toString()) : false);

        // Identity entry for Logic itself plus the three interfaces mapped onto it; createSubmodel
        // checks this map by class name before looking at the resolved type.
        TYPE_MAPPING = new HashMap<String, String>();
        TYPE_MAPPING.put("Modelica.Electrical.Digital.Interfaces.Logic", "Modelica.Electrical.Digital.Interfaces.Logic");
        TYPE_MAPPING.put("Modelica.Electrical.Digital.Interfaces.DigitalInput", "Modelica.Electrical.Digital.Interfaces.Logic");
        TYPE_MAPPING.put("Modelica.Electrical.Digital.Interfaces.DigitalOutput", "Modelica.Electrical.Digital.Interfaces.Logic");
        TYPE_MAPPING.put("Modelica.Electrical.Digital.Interfaces.DigitalSignal", "Modelica.Electrical.Digital.Interfaces.Logic");

        // Configure the dag writer to write with few line breaks, and to escape line breaks.
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);

        // ResourceBundle.getBundle throws MissingResourceException when the bundle is absent,
        // which makes class initialization fail.
        ResourceBundle ignoreList = ResourceBundle.getBundle("com.tallezo.visualmodeling.io.modelica.resources.ParameterIgnoreList");
        IGNORE_LIST = new HashMap<String, Set<String>>();

        // Each value is a whitespace-separated list of member names; for example a value "R T_ref"
        // yields the set {"R", "T_ref"} for that class path.
        for (Enumeration<String> e = ignoreList.getKeys(); e.hasMoreElements(); ) {
            String classpath = e.nextElement();
            String fieldList = ignoreList.getString(classpath);
            StringTokenizer tokens = new StringTokenizer(fieldList);
            Set<String> ignoredFields = new HashSet<String>();

            while (tokens.hasMoreTokens()) {
                String key = tokens.nextToken();
                ignoredFields.add(key);
            }

            IGNORE_LIST.put(classpath, ignoredFields);
        }

        // Each key is split at its last dot into a class path and a field name, and ordinary keys
        // are split once more to find the owning class.
        ResourceBundle replaceList = ResourceBundle.getBundle("com.tallezo.visualmodeling.io.modelica.resources.ParameterReplaceList");
        REPLACE_LIST = new HashMap<String, Map<String, String>>();

        for(Enumeration<String> e = replaceList.getKeys(); e.hasMoreElements();) {
            String key = e.nextElement();
            String value = replaceList.getString(key);
            // Keys without a dot after position 0 are skipped silently.
            int j = key.lastIndexOf(".");
            if (j > 0) {
                String fieldname = key.substring(j + 1);
                String classpath = key.substring(0, j);
                // Example: key "A.B.defaultComponentName" is stored as
                // REPLACE_LIST["A.B"]["defaultComponentName"].
                if (fieldname.equals("defaultComponentName")) {
                    //Revert default component name to default replacement
                    Map<String, String> fields = REPLACE_LIST.get(classpath);
                    if (fields == null) {
                        fields = new HashMap<String, String>();
                        REPLACE_LIST.put(classpath, fields);
                    }

                    fields.put(fieldname, value);
                } else {
                    // Replacement applies to something else.
                    int i = classpath.lastIndexOf(".");
                    if (i > 0) {
                        String parent = classpath.substring(0, i);
                        String field = classpath.substring(i + 1);
                        Map<String, String> fields = REPLACE_LIST.get(parent);
                        if (fields == null) {
                            fields = new HashMap<String, String>();
                            REPLACE_LIST.put(parent, fields);
                        }

                        fields.put(field + "." + fieldname, value);
                    }
                }
            }
        }

        // Same starting state as reset(), plus the flags; validation is on by default, so a saved
        // extraction also writes and compares a build copy.
        _docModel = new VmDocumentModel();
        _modelMap = new HashMap<String, VmSubmodel>();
        _failMap = new HashMap<String, String>();
        _docMap = new HashMap<String, String>();
        _isValidatingExtractor = true;
        _enforceStrictCompliance = false;
        _isCompliant = true;
        _modelReplaceables = null;
        _modelDependencies = null;

        // Lets the replaceable and dependency trees load at class initialization, before any call
        // to setModelDependencies.
        String path = System.getProperty("Model.dependency.path");
        if (path != null) {
            setModelDependencies(path);
        }
    }

    /**
     * Save the build output of each extracted class and compare it with the reference MPL.
     *
     * @param flag
     */
    public static void setValidatingClassExtractor(boolean flag) {
        // Only read in ExtractClassCallback.update, and only when a base directory was given.
        _isValidatingExtractor = flag;
    }

    /**
     * Instruct the class extractor to limit itself to the documented subset of modelica, and
     * flag any model content not supported by the documentation.
     *
     * @param strict
     */
    public static void enforeStrictCompliance(boolean strict) {
        // When set, createSubmodel ignores Coordsys.extent and the bare "Diagram" and "Icon" keys,
        // and loadVariable ignores legacy "extent", "origin" and "rotation" placements.
        _enforceStrictCompliance = strict;
    }

    /**
     * reset the compliance flag
     */
    public static void resetComplianceCheck() {
        // reset() leaves this flag alone, so call this before checking a fresh batch of classes.
        _isCompliant = true;
    }

    /**
     * the compliance flag will be cleared if any items are encountered
     * that do not meet the documented annotation requirements
     *
     * @return
     */
    public static boolean isCompliant() {
        // Cleared by loadVariable when a component has no Placement extent, including legacy
        // placements.
        return _isCompliant;
    }

    /**
     * return the given failure reason for the identified class
     *
     * @param className
     * @return
     */
    public static String getFailure(String className) {
        // Returns null for a class that never failed or was never attempted; a recorded failure
        // may carry an empty message.
        return _failMap.get(className);
    }

    /**
     * return true if the class has been successfully extracted
     *
     * @param className
     * @return
     */
    public static boolean extracted(String className) {
        // Must be given the raw class name used with extractClass, since _modelMap is keyed by
        // that and not by the decoded name.
        return _modelMap.containsKey(className);
    }

    /**
     * Set the directory containing the model dependency and replacement tables.  These files are populated
     * when the modelica source for a class is parsed.
     *
     * @param path
     */
    public static void setModelDependencies(String path) {
        // Each file is loaded only if present, and a missing file leaves the previously loaded
        // tree in place rather than clearing it.
        File replaceFile = new File(path, "model_replacements.bin");
        if (replaceFile.exists()) {
            _modelReplaceables = VmRadixSearchTree.load(replaceFile.getAbsolutePath());
        }

        File dependencyFile = new File(path, "model_dependencies.bin");
        if (dependencyFile.exists()) {
            _modelDependencies = VmRadixSearchTree.load(dependencyFile.getAbsolutePath());
        }
    }

    /**
     * reset the class converter.  All document models, cached class data, and reports will be erased.
     */
    public static void reset() {
        // Compliance state, strictness, validation and the two loaded trees are kept; only the
        // document and the three maps are replaced.
        _docModel = new VmDocumentModel();
        _modelMap = new HashMap<String, VmSubmodel>();
        _failMap = new HashMap<String, String>();
        _docMap = new HashMap<String, String>();
    }

    /**
     * Decode escaped unicode characters in the model name and strip any quotes.
     *
     * @param text
     */
    public static String decodeModelName(String text) {
        // Every single quote anywhere in the name is removed, not just surrounding ones; for
        // example "A.'B'" becomes "A.B".
        return StringTools.decodeEscapedUnicode(text).replaceAll("'", "");
    }

    /**
     * Convert the named class to MPL and update the given document model
     * with the result.
     *
     * @param className
     * @param path  base directory for the output, or null to skip saving
     * @return  true if successful, false if translation failed
     */
    public static boolean extractClass(String className, String path) {
        // Returns true only when the callback finished without recording a failure for this exact
        // class name.
        boolean success = false;

        // A class that failed before is not retried; reset() is the only way to clear the failure.
        // Successfully extracted classes are not skipped here.
        if (_failMap.containsKey(className)) {
            success = false;
        } else {

            boolean acquiredConnection = false;
            // Only the call that finds no open connection acquires one, so nested extractClass
            // calls made while building components share the outer connection.
            synchronized (_connectionLock) {

                if (_connection == null) {
                    _connection = VmMathEngine.getConnection();
                    acquiredConnection = true;
                }
            }

            // process() drives the callback's update(), which either stores the submodel in
            // _modelMap or records the class in _failMap; success is read from _failMap
            // afterwards.
            ExtractClassCallback callback = new ExtractClassCallback(_connection, className, path);
            callback.process();
            success = !_failMap.containsKey(className);

            // The connection is released and cleared only by the call that acquired it, so an
            // inner call returning does not close the outer call's connection.
            synchronized (_connectionLock) {
                if (acquiredConnection) {
                    _connection.release();
                    _connection = null;
                }
            }
        }
        
        return success;
    }
    
    /**
     * Extract each class named on the command line, or each class listed in the file given after -f.
     *
     * @param args
     */
    public static void main(String [] args) {

        // With no arguments only the usage message is logged and nothing is extracted.
        if (args.length == 0) {
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.FATAL, VmExtractModelicaClass.class,
                    "Usage:\n    VmExtractModelicaClass class1 class2 ...\n    VmExtractModelicaClass -f FileList");
            return;
        }

        // With -f, args[1] must name a UTF-8 file holding one class name per line; lines are
        // trimmed and blank ones skipped.
        if (args[0].equals("-f")) {
            try {
                FileInputStream fis = new FileInputStream(args[1]);
                InputStreamReader reader = new InputStreamReader(fis, "UTF-8");
                BufferedReader buffer = new BufferedReader(reader);

                String line = buffer.readLine();

                while (line != null) {
                    String file = line.trim();

                    if (file.length() > 0) {
                        // Each class is extracted with "." as base directory, so results go under
                        // build/ and mpl/ in the working directory.
                        extractClass(file, ".");
                    }

                    line = buffer.readLine();
                }
            } catch (FileNotFoundException fnfe) {
                fnfe.printStackTrace();
            } catch (UnsupportedEncodingException uee) {
                uee.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        } else {
            // Without -f every argument is a class name.
            for (String className : args) {
                extractClass(className, ".");
            }
        }
    }

    /**
     *
     * @param document
     * @param className
     * @param dag
     * @return
     */
    public static VmSubmodel createSubmodel(VmDocumentModel document, String className, Dag dag) {
        // Passes no documentation buffer, so the documentation annotation is not read.
        return createSubmodel(className, dag, document, null);
    }

    /**
     * Construct a new submodel based on the provided dag structure.
     *
     * @param className
     * @param dag
     * @param document
     * @param docBuffer
     * @return
     */
    public static VmSubmodel createSubmodel(String className, Dag dag, VmDocumentModel document, StringBuilder docBuffer) {
        // The document write lock is held for the whole build. Contents are loaded before
        // equations, and both before the state check, so a synthesized "value" state is added only
        // when no real state variables were found. Diagram extents come before icon extents
        // because the icon falls back to the diagram bounds. transformBounds runs last so every
        // appended child is shifted. Access exceptions are logged and the partly built submodel is
        // still returned.
        VmSubmodel submodel = new VmSubmodel(document);
        WmiModelLock.writeLock(document, true);

        try {
            submodel.setModelName(className);

            // Set Name attribute
            String kind = extractName(VmModelicaDagReader.getEntry(dag, "kind"));
            String resolvedType = extractName(VmModelicaDagReader.getEntry(dag, "maple_type"));

            submodel.addAttribute("type", kind.toLowerCase());
            submodel.addAttribute("description", extractName(VmModelicaDagReader.getEntry(dag, "comment")));

            // Set Model Contents
            Dag contents = VmModelicaDagReader.getEntry(dag, "elements");
            loadContents(submodel, contents);

            // Set Model Equations
            Dag equations = VmModelicaDagReader.getEntry(dag, "equation");
            if (equations != null) {
                loadConnections(submodel, equations);
            }

            // When the class has no state variables, one "value" state variable is synthesized. A
            // TYPE_MAPPING entry wins over the resolved type; otherwise float, integer and boolean
            // become RealType, IntegerType and BooleanType, and any other resolved type adds no
            // state.
            if (resolvedType != null) {
                String mappedType = null;

                if (TYPE_MAPPING.containsKey(className)) {
                    mappedType = TYPE_MAPPING.get(className);
                    resolvedType = mappedType;
                }

                VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet) submodel.getAttributesForRead();
                List<VmSubmodel.VmModelStateVariable> state = attributes.getState();

                if (state == null || state.size() == 0) {
                    if (mappedType == null) {

                        if (resolvedType.equals("float")) {
                            mappedType = "RealType";
                        } else if (resolvedType.equals("integer")) {
                            mappedType = "IntegerType";
                        } else if (resolvedType.equals("boolean")) {
                            mappedType = "BooleanType";
                        }
                    }

                    if (mappedType != null) {
                        state = new ArrayList<VmSubmodel.VmModelStateVariable>();
                        VmSubmodel.VmModelStateVariable variable = new VmSubmodel.VmModelStateVariable("value", mappedType, false, "");
                        state.add(variable);
                        attributes.setState(state);
                    }
                }
            }

            // Annotations -- general modifications
            Dag annotation = VmModelicaDagReader.getEntry(dag, "annotation");
            // A TreeMap keeps the flattened annotation keys sorted, which fixes the order of
            // verbose output and which Documentation key extractDocumentation reads first.
            Map<String,Dag> modifications = new TreeMap<String,Dag>();
            extractModifications(annotation, "", modifications);

            // The value is a call whose first argument carries the name text.
            Dag value = modifications.get("defaultComponentName");
            if (value != null) {
                Dag[] args = DagUtil.getFunctionArguments(value);
                String txt = args[0].getData();
                submodel.addAttribute("defaultComponentName", txt);
            }

            // Keep track of components that should be exposed in GUI (defaultComponentPrefixes)
            value = modifications.get("defaultComponentPrefixes");
            // defaultAttributes is used only when defaultComponentPrefixes is absent.
            if (value == null) {
                value = modifications.get("defaultAttributes");
            }

            if (value != null) {
                String txt = null;
                Dag[] args = DagUtil.getFunctionArguments(value);

                if (args != null) {
                    txt = args[0].getData();
                }

                if (txt != null) {
                    submodel.addAttribute("defaultComponentPrefixes", txt);
                }
            }

            // Process annotations extracted from this subsystem
            if (VERBOSE_SUBSYSTEM_DEFINITION) {
                for (String key : modifications.keySet()) {
                    value = modifications.get(key);

                    if (value != null && !value.equals(DagConstants.EMPTY)) {
                        String content = DagBuilder.lPrint(value);

                        if (!key.startsWith("Documentation")) {
                            System.out.println(key + " = " + content);
                        }
                    }
                }
            }

            // Set Diagram
            VmDiagramModel diagram = submodel.getDiagramCanvas();

            // Precedence is Diagram.coordinateSystem.extent, then the legacy Coordsys.extent
            // unless strict, otherwise a 200 by 200 box centred on the origin; strict mode with
            // only Coordsys.extent leaves the diagram bounds untouched.
            if (modifications.containsKey("Diagram.coordinateSystem.extent")) {
                extractExtents(modifications, diagram, "Diagram.coordinateSystem.extent");
            } else if (modifications.containsKey("Coordsys.extent")) {
                if (!_enforceStrictCompliance) {
                    extractExtents(modifications, diagram, "Coordsys.extent");
                }
            } else {
                //TODO decide how to handle diagrams with no explicit size or fill canvas
                diagram.setBounds2D(new Rectangle(-100, -100, 200, 200));
            }

            // The bare "Diagram" key is the legacy form; extractGraphics does nothing unless the
            // stored value is a one-dimensional table.
            if (modifications.containsKey("Diagram.graphics")) {
                extractGraphics(modifications, submodel.getDiagramCanvas(), "Diagram.graphics");
            } else if (!_enforceStrictCompliance) {
                extractGraphics(modifications, submodel.getDiagramCanvas(), "Diagram");
            }

            // Set Icon
            VmCanvasModel icon = submodel.getIconCanvas();

            // Without its own extent the icon takes the diagram bounds, so icon graphics are
            // placed in the diagram's coordinate frame.
            if (modifications.containsKey("Icon.coordinateSystem.extent")) {
                extractExtents(modifications, icon, "Icon.coordinateSystem.extent");
            } else {
                // ensure we update the attributes
                icon.setBounds2D(diagram.getBounds2D());
            }

            if (modifications.containsKey("Icon.graphics")) {
                extractGraphics(modifications, submodel.getIconCanvas(), "Icon.graphics");
            } else if (!_enforceStrictCompliance) {
                extractGraphics(modifications, submodel.getIconCanvas(), "Icon");
            }

            // Documentation
            if (docBuffer != null) {
                extractDocumentation(modifications, docBuffer);
            }

            // Both canvases are moved so their top-left corner sits at the default margins,
            // carrying every scalable child with them.
            transformBounds(submodel.getDiagramCanvas());
            transformBounds(submodel.getIconCanvas());
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e); // locking problem
        } finally {
            WmiModelLock.writeUnlock(document);
        }

        return submodel;
    }

    /**
     *
     * @param modifications
     * @param textBuilder
     */
    private static void extractDocumentation(Map<String, Dag> modifications, StringBuilder textBuilder) {
        // The buffer is cleared first, so it ends up empty when no Documentation key yields a
        // string.
        textBuilder.setLength(0);

        // Keys come in sorted order and the first Documentation entry that refines to a string
        // wins; for example "Documentation.info" is read before "Documentation.revisions".
        for (String key : modifications.keySet()) {

            Dag value = modifications.get(key);
            if (value != null && !value.equals(DagConstants.EMPTY) && key.startsWith("Documentation")) {

                Dag documentation = VmSyntaxTools.refineSyntax(value);

                if (DagUtil.isString(documentation)) {
                    String text = documentation.getData();
                    textBuilder.append(text);
                    break;
                }
            }
        }
    }


    /**
     * Translate the diagram and any objects it contains to the
     * top left corner of the canvas.
     *
     * @param parent
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private static void transformBounds(VmCanvasModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Example: canvas min corner (-100,-100) gives a translation of (200,200), so a child at
        // (-10,-10) moves to (190,190) and the canvas becomes (100,100) with its size unchanged.
        Rectangle2D bounds = parent.getBounds2D();
        AffineTransform transform = AffineTransform.getTranslateInstance(DEFAULT_LEFT_MARGIN - bounds.getMinX(), DEFAULT_TOP_MARGIN - bounds.getMinY());

        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel model = parent.getChild(i);

            // Only scalable children move; a child that rejects the transform is logged and the
            // remaining children still move.
            if (model instanceof VmScalableModel) {
                try {
                    ((VmScalableModel) model).applyTransform(transform);
                } catch (IllegalArgumentException iae) {
                    WmiErrorLog.log(iae);
                }
            }
        }

        parent.setBounds2D(new Rectangle2D.Float(DEFAULT_LEFT_MARGIN, DEFAULT_TOP_MARGIN, (float) bounds.getWidth(), (float) bounds.getHeight()));
    }

    /**
     * Unpack the name from the given dag, dropping any "msim/" prefix.
     *
     * @param dag
     * @return
     */
    public static String extractName(Dag dag) {
        // Example: "msim/MODEL" becomes "MODEL"; names without the prefix and null pass through
        // unchanged.
        String name = VmModelicaDagReader.extractName(dag);
        if (name != null && name.startsWith("msim/")) {
            name = name.substring("msim/".length());
        }

        return name;
    }

    /**
     * Unpack and organize the model elements.
     *
     * @param parent
     * @param contents
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private static void loadContents(VmSubmodel parent, Dag contents) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Only a list (30) is walked; any other dag type adds nothing. Record (61) entries are
        // dispatched by their kind text and function calls (18) are checked for extends clauses.
        int type = contents.getType();

        // 30: list, 61: record, 18: function call
        if (type == 30) {
            int length = contents.getLength();

            for (int i = 0; i < length; i++) {
                Dag model = contents.getChild(i);

                // Kind matching is exact and case-sensitive; PARAMETER and CONSTANT go to
                // loadParameter, VARIABLE and DISCRETE to loadVariable, with the boolean marking
                // constant or discrete.
                if (model.getType() == 61) {
                    Dag kindValue = VmModelicaDagReader.getEntry(model, "kind");
                    String kind = extractName(kindValue);

                    if (kind == null) {
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmExtractModelicaClass.class, "failed to extract model type from...\n" + DagBuilder.lPrint(model));
                    } else if (kind.equals("PARAMETER")) {
                        loadParameter(parent, model, false);
                    } else if (kind.equals("VARIABLE")) {
                        loadVariable(parent, model, false);
                    } else if (kind.equals("CONSTANT")) {
                        loadParameter(parent, model, true);
                    } else if (kind.equals("DISCRETE")) {
                        loadVariable(parent, model, true);
                    } else if (kind.equals("MODEL") ||
                               kind.equals("TYPE") ||
                               kind.equals("CONNECTOR") ||
                               kind.equals("BLOCK") ||
                               kind.equals("CLASS") ||
                               kind.equals("RECORD") ||
                               kind.equals("ENUMERATION") ||
                               kind.equals("FUNCTION") ||
                               kind.equals("PACKAGE")) {

                        // Note:: String comparison is flaky unless translator always returns exact match
                        // Note:: even case may be a problem if translator forgets to uppercase
                        Dag _replaceable = VmModelicaDagReader.getEntry(model, "replaceable");

                        // Nested class definitions are loaded only when marked replaceable, and
                        // then only as a parameter that names the replaceable type.
                        if (DagUtil.isNameNamed(_replaceable, "true")) {
                            loadReplaceableSubmodel(parent, model);
                        }
                    } else {
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmExtractModelicaClass.class, kind + " is not currently supported");
                    }
                } else if (model.getType() == 18) {

                    // if we detect an extends clause then store the target name for later processing
                    final String EXTENDS = "msim/EXTENDS";
                    if (DagUtil.isFunctionNamed(model, EXTENDS)) {
                        // Child 1 of the extends call holds the specifier list; each entry is
                        // either a name or a record whose "name" entry gives the target.
                        Dag specifier = model.getChild(1);

                        int count = specifier.getLength();
                        for (int j = 0; j < count; j++) {
                            Dag name = specifier.getChild(j);

                            if (name.getType() == 61) {
                                name = VmModelicaDagReader.getEntry(name, "name");
                            }

                            String target = extractName(name);

                            if (target != null) {
                                // The extends list is appended to and written back through the
                                // attribute set, so several extends clauses accumulate in source
                                // order.
                                VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet) parent.getAttributes();
                                List<String> parents = attributes.getExtends();

                                if (parents == null) {
                                    parents = new ArrayList<String>();
                                }

                                parents.add(target);

                                attributes.addAttribute("extends", parents);
                                parent.setAttributes(attributes);
                            } else {
                                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmExtractModelicaClass.class, "Unable to process extends clause\n" + DagBuilder.lPrint(name));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Translate complex parameter.
     *
     * @param parent
     * @param model
     * @throws WmiNoReadAccessException
     */
    private static void loadParameter(VmSubmodel parent, Dag model, boolean constant) throws WmiNoReadAccessException {

        // Produces one parameter or constant with its binding value, extra fields from nested
        // modifications, dimensions, protection, choices, dialog group and enable expression, then
        // adds it to the parent unless the name is already present.
        if (VERBOSE_PARAMETER_DEFINITION) {
            String text = DagBuilder.lPrint(model, PRINT_OPTIONS);
            System.out.println(text);
        }

        // Name and type go through VmModelicaDagReader.extractName directly, so a "msim/" prefix
        // is not stripped here as it is by this class's extractName.
        String parameterName = VmModelicaDagReader.extractName(VmModelicaDagReader.getEntry(model, "name"));
        String parameterType = VmModelicaDagReader.extractName(VmModelicaDagReader.getEntry(model, "type"));
        parameterType = adjustTypeString(parameterType);

        String comment = VmModelicaDagReader.extractName(VmModelicaDagReader.getEntry(model, "comment"));

        if (comment == null) {
            comment = "";
        }

        // Only a non-empty list of dimensions marks the parameter as a vector; the refined
        // dimensions are stored later as the "dims" field.
        Dag dimensions = VmModelicaDagReader.getEntry(model, "dimensions");
        boolean vector = false;
        if (dimensions != null && dimensions.getType() == 30 && dimensions.getLength() > 0) {
            vector = true;
            dimensions = VmSyntaxTools.refineSyntax(dimensions);
        }

        Dag protectedFlag = VmModelicaDagReader.getEntry(model, "protected");
        boolean protectedParameter = DagUtil.isNameNamed(protectedFlag, "true");

        // TODO: Temporary code until we can preserve precision and have arrays of data
        Dag initialValue = VmModelicaDagReader.getEntry(model, "modification");
        // The modification is flattened into dotted keys. Example: for parameter "R" with keys "R"
        // -> 10 and "R.unit" -> "Ohm", the value becomes 10 and "unit" becomes an extra field.
        Map<String, Dag> propertyMap = new TreeMap<String, Dag>();
        extractModifications(initialValue, "", propertyMap);

        Dag specificMod = propertyMap.get(parameterName);
        if (specificMod != null) {
            initialValue = VmSyntaxTools.refineSyntax(specificMod);
        } else {
            initialValue = DagConstants.EMPTY;
        }

        // Removed so the binding value is not also stored as an extra field.
        propertyMap.remove(parameterName);

        VmSubmodel.VmModelParameter variable = new VmSubmodel.VmModelParameter(parameterName, parameterType, initialValue, comment);

        if (!propertyMap.isEmpty()) {
            Set<String> keys = propertyMap.keySet();

            String prefix = parameterName + ".";

            for (String key : keys) {
                // Keys not starting with "name." are stored under their full key.
                String name = key.startsWith(prefix) ? key.substring(prefix.length()) : key;
                Dag value = propertyMap.get(key);
                value = VmSyntaxTools.refineSyntax(value);

                variable.addExtraField(name, value);
            }
        }

        if (vector) {
            variable.addExtraField("dims", dimensions);
        }

        if (protectedParameter) {
            variable.addExtraField("protected", DagUtil.createNameDag("true"));
        }

        Dag annotation = VmModelicaDagReader.getEntry(model, "annotation");
        Map<String, Dag> choices = new TreeMap<String, Dag>();
        // Choices are collected by their string comment, so the TreeMap orders them alphabetically
        // by comment and a repeated comment keeps the last value.
        extractChoices(variable, annotation, choices);

        if (!choices.isEmpty()) {
            List<Dag> choicesList = new ArrayList<Dag>();

            for(String choiceName : choices.keySet()) {
                Dag choiceValue = choices.get(choiceName);

                // Each choice becomes a list [choice = "comment", value = v], and the whole set is
                // stored as the "choices" extra field.
                Dag choiceNameDag = DagUtil.createEquationDag(DagUtil.createNameDag("choice"), DagUtil.createStringDag(choiceName));
                Dag choiceValueDag = DagUtil.createEquationDag(DagUtil.createNameDag("value"), choiceValue);
                Dag choiceDesc = DagUtil.createListDag(new Dag[]{choiceNameDag, choiceValueDag});
                choicesList.add(choiceDesc);
            }

            Dag[] arrayChoices = new Dag[choicesList.size()];
            choicesList.toArray(arrayChoices);
            Dag choicesListDag = DagUtil.createListDag(arrayChoices);
            variable.addExtraField("choices", choicesListDag);

            // A parameter with choices but no binding takes its "start" field as value, when one
            // exists.
            Dag value = variable.getValue();
            if (value == null || value.equals(DagConstants.EMPTY)) {
                value = variable.get("start");
                if (value != null && !value.equals(DagConstants.EMPTY)) {
                    variable.setValue(value);
                }
            }
        }

        String parentName = parent.getModelName();
        // For classes under the two listed library prefixes only Modelica.Fluid and Modelica.Media
        // members get a dialog group; all other classes always do when a tab is found.
        if (parentName.startsWith("Modelica") || parentName.startsWith("TallezoDriveline.RotationalComponents")) {
            if (parentName.startsWith("Modelica.Fluid") || parentName.startsWith("Modelica.Media")) {
                String group = extractGroup(annotation);

                if (group != null) {
                    variable.addExtraField("group", DagUtil.createStringDag(group));
                }
            }
        } else {
            String group = extractGroup(annotation);

            if (group != null) {
                variable.addExtraField("group", DagUtil.createStringDag(group));
            }
        }

        // The first _msim_enable expression found in a Dialog annotation becomes the "visible"
        // extra field.
        Dag visibility = extractVisibility(annotation);
        if (visibility != null) {
            variable.addExtraField("visible", visibility);
        }

        VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet) parent.getAttributesForRead();
        // Constants and parameters live in separate lists, created lazily and stored back on first
        // use.
        List<VmSubmodel.VmModelParameter> parameters = (constant ? attributes.getConstants() : attributes.getParameters());

        if (parameters == null) {
            parameters = new ArrayList<VmSubmodel.VmModelParameter>();

            if (constant) {
                attributes.setConstants(parameters);
            } else {
                attributes.setParameters(parameters);
            }
        }

        // A repeated name keeps the first definition; the later one is only reported on standard
        // output.
        if (contains(parameters, variable.getName())) {
            System.out.println("Duplicate parameter detected: " + variable.getName());
        } else {
            parameters.add(variable);
        }
    }

    /** Map Modelica.Fluid medium types onto the PartialMedium interface.
     *
     * @param typePath
     * @return
     */
    private static String adjustTypeString(String typePath) {
        // Example: "Modelica.Fluid.Pipes.Pipe.Medium.ThermodynamicState" becomes
        // "Modelica.Media.Interfaces.PartialMedium.ThermodynamicState"; a null or non-Fluid type,
        // or one without ".Medium." after position 0, is returned unchanged.
        String adjustedPath = typePath;

        if (typePath != null && typePath.startsWith("Modelica.Fluid")) {
            int p = typePath.indexOf(".Medium.");

            if (p > 0) {
                adjustedPath = "Modelica.Media.Interfaces.PartialMedium." + typePath.substring(p + ".Medium.".length());
            }
        }
        return adjustedPath;
    }

    /**
     * Identifies if the parameter list already contains a parameter with the target name
     *
     * @param parameters
     * @param targetName
     * @return
     */
    private static boolean contains(List<VmSubmodel.VmModelParameter> parameters, String targetName) {
        // Linear scan by name; a null list counts as not containing the name, and targetName must
        // not be null.
        boolean contains = false;

        if (parameters != null) {
            for (VmSubmodel.VmModelParameter parameter : parameters) {

                if (targetName.equals(parameter.getName())) {
                    contains = true;
                    break;
                }
            }
        }

        return contains;
    }

    /**
     * Unpack and record any choices information.
     *
     * @param parent
     * @param annotation
     * @param choices
     */
    private static void extractChoices(VmSubmodel.VmModelParameter parent, Dag annotation, Map<String, Dag> choices) {
        // Depth-first walk: lists recurse into each item, _msim_choices records and unnamed
        // records recurse into their elements, and each _msim_choice with a string comment (type
        // 7) is stored as comment -> refined value. Choices without a string comment are dropped.
        if (annotation != null) {
            if (annotation.getType() == 30) {

                int length = annotation.getLength();
                for (int i = 0; i < length; i++) {
                    Dag item = annotation.getChild(i);
                    extractChoices(parent, item, choices);
                }
            } else if (annotation.getType() == 61) {
                // Identify the name of this annotation
                Dag name = VmModelicaDagReader.getEntry(annotation, "name");

                if (name != null && !name.equals(DagConstants.EMPTY)) {

                    if (DagUtil.isNameNamed(name, "_msim_choices")) {
                        Dag elements = VmModelicaDagReader.getEntry(annotation, "elements");

                        extractChoices(parent, elements, choices);
                    } else if (DagUtil.isNameNamed(name, "_msim_choice")) {

                        // Process this choice, store field values
                        Dag value = VmModelicaDagReader.getEntry(annotation, "value");
                        value = VmSyntaxTools.refineSyntax(value);

                        Dag comment = VmModelicaDagReader.getEntry(annotation, "comment");

                        // 7: string
                        if (comment != null && comment.getType() == 7) {
                            choices.put(comment.getData(), value);
                        }
                    }
                } else {
                    Dag values = VmModelicaDagReader.getEntry(annotation, "elements");
                    extractChoices(parent, values, choices);
                }
            }
        }
    }

    /**
     * Unpackage the item from Dialog.
     *
     * @param annotation
     */
    private static String extractGroup(Dag annotation) {
        // Depth-first search that returns the first non-null group; a "General" tab is turned into
        // null, so the search keeps looking in later items and a General-only parameter gets no
        // group.
        String group = null;

        if (annotation != null) {

            if (annotation.getType() == 30) {
                int length = annotation.getLength();
                for (int i = 0; i < length; i++) {
                    Dag item = annotation.getChild(i);
                    group = extractGroup(item);
                    if (group != null) {
                        break;
                    }
                }
            } else if (annotation.getType() == 61) {
                // Identify the name of this annotation
                Dag name = VmModelicaDagReader.getEntry(annotation, "name");

                if (name != null && !name.equals(DagConstants.EMPTY)) {

                    if (DagUtil.isNameNamed(name, "_msim_Dialog")) {
                        Dag content = VmModelicaDagReader.getEntry(annotation, "elements");
                        group = extractGroup(content);
                    } else if (DagUtil.isNameNamed(name, "_msim_tab")) {
                        Dag tab = VmModelicaDagReader.getEntry(annotation, "value");
                        tab = VmSyntaxTools.refineSyntax(tab);

                        if (tab != null) {
                            String tabName = tab.getData();

                            if (tabName.equals("General")) {
                                tabName = null;
                            }

                            group = tabName;
                        }
                    }
                } else {
                    Dag content = VmModelicaDagReader.getEntry(annotation, "elements");
                    group = extractGroup(content);
                }
            }
        }

        return group;
    }

    /**
     * Unpackage the visibility rule from annotations.
     *
     * @param annotation
     */
    private static Dag extractVisibility(Dag annotation) {
        // Same walk as extractGroup, returning the refined _msim_enable expression from the first
        // Dialog annotation that has one, or null.
        Dag visibility = null;

        if (annotation != null) {

            if (annotation.getType() == 30) {
                int length = annotation.getLength();
                for (int i = 0; i < length; i++) {
                    Dag item = annotation.getChild(i);
                    visibility = extractVisibility(item);
                    if (visibility != null) {
                        break;
                    }
                }
            } else if (annotation.getType() == 61) {
                // Identify the name of this annotation
                Dag name = VmModelicaDagReader.getEntry(annotation, "name");

                if (name != null && !name.equals(DagConstants.EMPTY)) {

                    if (DagUtil.isNameNamed(name, "_msim_Dialog")) {
                        Dag content = VmModelicaDagReader.getEntry(annotation, "elements");
                        visibility = extractVisibility(content);
                    } else if (DagUtil.isNameNamed(name, "_msim_enable")) {
                        Dag enable = VmModelicaDagReader.getEntry(annotation, "value");
                        visibility = VmSyntaxTools.refineSyntax(enable);
                    }
                } else {
                    Dag content = VmModelicaDagReader.getEntry(annotation, "elements");
                    visibility = extractVisibility(content);
                }
            }
        }

        return visibility;
    }

    /**
     * Unpack and translate system state variables.
     *
     * @param parent
     * @param model
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private static void loadVariable(VmSubmodel parent, Dag model, boolean discrete) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Three outcomes: a component with a placement extent becomes a proxy icon on the parent's
        // diagram; a component with only placement coordinates or a bare extent under strict mode
        // just clears the compliance flag; anything else becomes a state variable.
        if (VERBOSE_VARIABLE_DEFINITION) {
            String text = DagBuilder.lPrint(model, PRINT_OPTIONS);
            System.out.println(text);
        }

        Dag nameDag = VmModelicaDagReader.getEntry(model, "name");
        String variableName = VmModelicaDagReader.extractName(nameDag);

        String variableType = VmModelicaDagReader.extractName(VmModelicaDagReader.getEntry(model, "type"));
        variableType = adjustTypeString(variableType);

        String comment = VmModelicaDagReader.extractName(VmModelicaDagReader.getEntry(model, "comment"));

        if (comment == null) {
            comment = "";
        }

        Dag protectedDag = VmModelicaDagReader.getEntry(model, "protected");
        boolean protectedParameter = DagUtil.isNameNamed(protectedDag, "true");

        Dag flowDag = VmModelicaDagReader.getEntry(model, "flow");
        boolean flowParameter = DagUtil.isNameNamed(flowDag, "true");

        Dag streamDag = VmModelicaDagReader.getEntry(model, "stream");
        // A missing stream entry means the variable is not a stream variable.
        boolean streamParameter = streamDag != null ? DagUtil.isNameNamed(streamDag, "true") : false;

        Dag dimensions = VmModelicaDagReader.getEntry(model, "dimensions");
        boolean vector = false;
        if (dimensions != null && dimensions.getType() == 30 && dimensions.getLength() > 0) {
            vector = true;
            dimensions = VmSyntaxTools.refineSyntax(dimensions);
        }

        // TODO: Temporary code until we can preserve precision and have arrays of data
        Dag initialValueDag = VmModelicaDagReader.getEntry(model, "modification");
        // The annotation is flattened into properties (placement, dialog) while the modification
        // is flattened separately later into componentProperties, so the two key spaces never mix.
        Dag annotations = VmModelicaDagReader.getEntry(model, "annotation");
        Dag conditionDag = VmModelicaDagReader.getEntry(model, "condition");
        Map<String, Dag> properties = new TreeMap<String, Dag>();

        if (annotations != null) {
            extractModifications(annotations, "", properties);
        }

        // A proxy icon is built only when a placement extent exists, or a legacy bare extent when
        // not strict.
        if (properties.containsKey("Placement.transformation.extent") ||
                (!_enforceStrictCompliance && properties.containsKey("extent"))) {

            // Reconstruct as proxy icon
            VmDocumentModel document = (VmDocumentModel) parent.getDocument();

            VmIconModel subElement = new VmIconModel(document);
            subElement.setModelName(variableType);
            subElement.setComponentName(variableName);
            subElement.setProtected(protectedParameter);

            if (vector) {
                VmIconModel.VmIconAttributeSet attributes = (VmIconModel.VmIconAttributeSet) subElement.getAttributesForRead();
                attributes.setDimensions(dimensions);
            }

            // When building into the shared document the component's own class is extracted first,
            // recursively and without saving, unless it already succeeded or failed; the nested
            // extractClass reuses the open connection. Other documents get the class from its
            // library instead.
            if (document == _docModel) {

                VmSubmodel subelement = _modelMap.get(variableType);

                if (subelement == null && !_failMap.containsKey(variableType)) {
                    // this fragile up until the machinery is in place to track dependencies
                    extractClass(variableType, null);
                    subelement = _modelMap.get(variableType);
                }

                // Clean up reference to submodel
                subElement.resolveParameters();
            } else {

                VmModelicaLibrary library = VmModelicaLibrary.findLibrary(variableType);

                // search for the given class in modelica library
                if (library != null) {
                    try {
                        // TODO: this is an alternative to building submodel on the fly
                        if (library.insertLibraryModel(document, variableType, false) != null) {
                            subElement.resolveParameters();
                        }
                    } catch (IOException ex) {
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmExtractModelicaClass.class, ex.getMessage());
                    }
                }
            }

            // check for any component attributes
            Map<String, Dag> componentProperties = new TreeMap<String, Dag>();

            if (initialValueDag != null) { // TODO: need to decouple 'properties' from 'initial value'

                // Component modification keys carry the component name first, for example "R1.R";
                // addModification strips that first segment.
                extractModifications(initialValueDag, "", componentProperties);

                // Redeclared replaceables for this component are merged in as name values before
                // the modifications are applied, so they go through the same addModification path.
                collectRedeclares(parent, parent.getModelName() + "." + subElement.getComponentName() + ".", componentProperties);

                for(Map.Entry<String,Dag> result : componentProperties.entrySet()) {
                    String key = result.getKey();
                    Dag value = result.getValue();

                    // Entries with a null or empty value are not applied.
                    if (value != null && !value.equals(DagConstants.EMPTY)) {
                        value = VmSyntaxTools.refineSyntax(value);

                        addModification(subElement, key, value);

                        if (VERBOSE_COMPONENT_ATTRIBUTES) {
                            String text = DagBuilder.lPrint(value);
                            System.out.println(key + " = " + text);
                        }
                    }
                }
            }

            // A condition other than NULL or literal true becomes the icon's visibility
            // expression.
            if (conditionDag != null && !DagUtil.isNull(conditionDag) && !DagUtil.isNameNamed(conditionDag, "true")) {
                if (VERBOSE_COMPONENT_ATTRIBUTES) {
                    System.out.println("condition = " + conditionDag);
                }

                conditionDag = VmSyntaxTools.refineSyntax(conditionDag);

                VmIconModel.VmIconAttributeSet subelementAttributes = (VmIconModel.VmIconAttributeSet) subElement.getAttributesForRead();
                subelementAttributes.setVisible(conditionDag);
            }

            // store this definition in the diagram
            VmDiagramModel diagram = parent.getDiagramCanvas();
            diagram.appendChild(subElement);

            if (VERBOSE_COMPONENT_ATTRIBUTES) {
                System.out.println("component " + variableName + ":");

                for (String key : properties.keySet()) {
                    Dag value = properties.get(key);

                    if (value != null && !value.equals(DagConstants.EMPTY)) {
                        String content = DagBuilder.lPrint(value, PRINT_OPTIONS);

                        System.out.println(key + " = " + content);
                    }
                }
            }

            Dag rotationAnnotation = null;
            Rectangle2D bounds = null;
            // scaling
            bounds = extractExtents(properties, subElement, "Placement.iconTransformation.extent");

            if (bounds != null) {
                // only expect translation of model on diagram
                extractOrigin(properties, subElement, "Placement.iconTransformation.origin");

                rotationAnnotation = properties.get("Placement.iconTransformation.rotation");
            } else {
                bounds = extractExtents(properties, subElement, "Placement.transformation.extent");

                if (bounds != null) {
                    // only expect translation of model on diagram
                    extractOrigin(properties, subElement, "Placement.transformation.origin");

                    rotationAnnotation = properties.get("Placement.transformation.rotation");
                } else if (!_enforceStrictCompliance) {
                    // legacy placement is applied but still counts as non-compliant
                    extractExtents(properties, subElement, "extent");

                    // only expect translation of model on diagram
                    extractOrigin(properties, subElement, "origin");

                    rotationAnnotation = properties.get("rotation");
                }
            }

            // bounds stays null both for legacy placement and for no usable extent, so either case
            // clears the compliance flag.
            if (bounds == null) {
                _isCompliant = false;
            }

            if (rotationAnnotation != null) {
                // The angle is stored negated, matching the y negation applied to extents and
                // points; a rotation of 90 is stored as -90.
                int rotation = DagUtil.parseInt(rotationAnnotation);
                VmIconModel.VmIconAttributeSet subelementAttributes = (VmIconModel.VmIconAttributeSet) subElement.getAttributesForRead();
                subelementAttributes.setRotationAngle(-rotation); //TODO set scaling
            }

            // Declare a pseudo-parameter to expose this property at a higher level
            Dag dialogAnnotation = properties.get("Dialog.group");

            if (dialogAnnotation != null) {
                String dialogTab = extractName(dialogAnnotation);

                if (VERBOSE_COMPONENT_ATTRIBUTES) {
                    System.out.println("Add pseudo-parameter for " + variableName + " and assign to group " + dialogTab);
                }

                String pseudoType = null;

                if (variableType.equals("Modelica.Blocks.Interfaces.RealOutput")) {
                    pseudoType = "Real";
                } else if (variableType.equals("Modelica.Blocks.Interfaces.IntegerOutput")) {
                    pseudoType = "Integer";
                } else if (variableType.equals("Modelica.Blocks.Interfaces.BooleanOutput")) {
                    pseudoType = "Boolean";
                }


                if (pseudoType != null) {
                    // Looked up with the component name prefix because componentProperties keys
                    // keep it.
                    initialValueDag = componentProperties.get(variableName + ".start"); // start

                    if (initialValueDag == null) {
                        initialValueDag = DagConstants.EMPTY;
                    }

                    initialValueDag = VmSyntaxTools.refineSyntax(initialValueDag);
                    VmSubmodel.VmModelParameter pseudoParameter = new VmSubmodel.VmModelParameter(variableName, pseudoType, initialValueDag, comment);

                    pseudoParameter.addExtraField("group", DagUtil.createStringDag(dialogTab));

                    VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet) parent.getAttributesForRead();
                    List<VmSubmodel.VmModelParameter> parameters = attributes.getParameters();

                    if (parameters == null) {
                        parameters = new ArrayList<VmSubmodel.VmModelParameter>();
                        attributes.setParameters(parameters);
                    }

                    // Added without the duplicate check used by loadParameter.
                    parameters.add(pseudoParameter);
                }
            }
            // -------------------- end of processing for proxy icon

        } else if (properties.containsKey("Placement.transformation.x")) {
            // Incomplete connector definition -- (odd) we have a paint reference but not the underlying shape
            _isCompliant = false;
        } else if (properties.containsKey("extent")) {
            // here again we have an incomplete connector definition
            _isCompliant = false;
        } else {
            // We have a variable object
            VmSubmodel.VmModelStateVariable variable = new VmSubmodel.VmModelStateVariable(variableName, variableType, flowParameter, comment);

            if (discrete) {
                variable.setDiscrete(true);
            }

            if (protectedParameter) {
                variable.setProtected(true);
            }

            if (vector) {
                variable.setDimensions(dimensions);
            }

            if (streamParameter) {
                variable.setStream(true);
            }

            VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet) parent.getAttributesForRead();
            List<VmSubmodel.VmModelStateVariable> state = attributes.getState();

            // The state list is created lazily; createSubmodel relies on it staying null or empty
            // when no variable was added.
            if (state == null) {
                state = new ArrayList<VmSubmodel.VmModelStateVariable>();
                attributes.setState(state);
            }

            state.add(variable);
        }
    }

    /**
     * redeclare scoping in modelica loses reference to root class
     *
     * @param parent
     * @param parameterName
     * @param modifications
     */
    private static void collectRedeclares(VmSubmodel parent, String parameterName, Map<String, Dag> modifications) throws WmiNoReadAccessException {
        // populate a list of redeclare statements for the submodel and add to individual property fields
        // look for short names and map back to fully qualified path
        // TODO: consider a more complete engine setup to discover fully qualified paths of all elements

        if (_modelReplaceables != null) {
            // Every replaceable path starting with "Parent.comp." is turned into a name-valued
            // modification. Example: with prefix "P.M.pipe." the entry "P.M.pipe.Medium" is stored
            // under "pipe.Medium", which addModification later reduces to "Medium".
            Iterator<String> iter = _modelReplaceables.iterator();

            if (iter != null) {
                while (iter.hasNext()) {
                    String name = iter.next();

                    if (name.startsWith(parameterName)) {
                        // The stored type is first shortened relative to the component's scope by
                        // refineRedeclareScope.
                        String targetType = refineRedeclareScope(parameterName, _modelReplaceables.get(name));

                        if (targetType != null) {
                            // TODO: Note possiblity of referencing global scope
                            String modelPrefix = parent.getModelName() + ".";

                            if (name.startsWith(modelPrefix)) {
                                name = name.substring(modelPrefix.length());
                            }

                            modifications.put(name, DagUtil.createNameDag(targetType));

                        }
                    }
                }
            }
        }
    }

    /**
     * Attempt to identify a minimal declaration path that could directly override the scoped package declaration.
     * In most cases the type declared should work including all path information.  However, where ever the
     * declared type is a child of one of the parent packsage elements, we can specify the replaceable in terms of
     * local scope (i.e. the direct child) without requiring further traversalse.  In these cases we may be able to resolve
     * the intermediate elements
     *
     * @param parameterScope
     * @param parameterType
     * @return
     */
    private static String refineRedeclareScope(String parameterScope, String parameterType) {
        // Returns a type name shortened to the component's scope. Package prefixes of the type are
        // tried from longest to shortest; the first dependent that is a dotted prefix of the scope
        // replaces that package. The result is then made relative to the scope's enclosing class
        // when it lies inside it.
        String localType = parameterType;

        if (_modelDependencies != null) {
            boolean found = false;

            // iterate backwards from most specific package to most general
            for(int k = parameterType.lastIndexOf("."); k > 0; k = parameterType.lastIndexOf(".", k - 1)) {
                String packageType = parameterType.substring(0, k);

                String dependents = _modelDependencies.get(packageType);

                if (dependents != null) {
                    StringTokenizer dependentHierarchy = new StringTokenizer(dependents, ",");

                    while(dependentHierarchy.hasMoreTokens()) {
                        String dependency = dependentHierarchy.nextToken();

                        // The dependent must be followed by a dot in the scope, so "A.B" matches
                        // scope "A.B.x." but not "A.BC.x.".
                        if (parameterScope.startsWith(dependency) && parameterScope.length() > dependency.length() && parameterScope.charAt(dependency.length()) == '.') {
                            // types are specified relative to global scope so we want to establish a general path to
                            // the declared type, though we do not need to specify
                            localType = dependency + parameterType.substring(packageType.length());
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }
            }
        }

        // parameterScope must end with a dot. Example: "P.M.comp." trims to "P.M.comp", whose last
        // dot at index 3 gives parent "P.M.", so type "P.M.Medium" is returned as "Medium".
        int dot = parameterScope.substring(0, parameterScope.length() - 1).lastIndexOf(".");
        String parent = parameterScope.substring(0, dot + 1);
        if (dot > 0 && localType.startsWith(parent)) {
            localType = localType.substring(dot + 1);
        }

        return localType;
    }


    /**
     * Add the specified modification to the icon.
     *
     * @param key
     * @param annotation
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private static void addModification(VmIconModel icon, String key, Dag annotation) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Skip metadata fields that are not applied to the icon
        int dot = key.lastIndexOf(".");
        if (dot > 0) {
            String suffix = key.substring(dot);

            if (suffix.equals(".min") ||
                suffix.equals(".max") ||
                suffix.equals(".quantity") ||
                suffix.equals(".unit") ||
                suffix.equals(".displayUnit") ||
                suffix.equals(".stateSelect")
                ) {
                return;
            }
        }

        // The first segment, the component name, is stripped; a key without a dot is ignored.
        // Example: "R1.R" gives path "R", which sets R's value, while "R1.R.start" gives parameter
        // "R" with extra field "start".
        int firstDot = key.indexOf(".");

        if (firstDot > 0) {
            String path = key.substring(firstDot + 1);

            VmIconModel.VmIconAttributeSet attributes = (VmIconModel.VmIconAttributeSet) icon.getAttributesForRead();
            List<VmSubmodel.VmModelParameter> parameters = attributes.getParameters();

            List<VmSubmodel.VmModelStateVariable> state = attributes.getState();

            if (parameters == null) {
                parameters = new ArrayList<VmSubmodel.VmModelParameter>();
                icon.setParameters(parameters);
            }

            boolean set = false;
            boolean directParam = true;
            String param = path;
            String field = param;
            Dag value = annotation;

            // clean up dot in path if we have one
            dot = param.indexOf(".");
            if (dot > 0) {
                param = param.substring(0, dot);
                directParam = false;
                field = field.substring(dot + 1);
            }

            // note if the parameter is defined for this icon
            for (VmSubmodel.VmModelParameter parameter : parameters) {
                // There is no break, so every parameter with a matching name receives the value.
                if (param.equals(parameter.getName())) {
                    set = true;

                    if (directParam) {
                        parameter.setValue(annotation);
                    } else {
                        parameter.addExtraField(field, value);
                    }
                }
            }

            // if parameter is not defined for the icon then we will check for override opportunity
            if (!set) {
                VmSubmodel.VmModelOverride override = null;
                String name = param + ".start";
                List<VmSubmodel.VmModelOverride> overrides = attributes.getOverrides();

                if (overrides != null) {
                    for(VmSubmodel.VmModelOverride o : overrides) {

                        if (name.equals(o.getKey())) {
                            override = o;
                            break;
                        }
                    }
                }

                if (override == null && state != null) {
                    for(VmSubmodel.VmModelStateVariable s : state) {
                        if (param.equals(s.getName())) {
                            // we did not locate a relevant override so we create one.

                            override = new VmSubmodel.VmModelOverride(name, DagConstants.EMPTY);
                            if (overrides == null) {
                                overrides = new ArrayList<VmSubmodel.VmModelOverride>();
                                attributes.setOverrides(overrides);
                            }

                            overrides.add(override);
                            break;
                        }
                    }
                }

                if (override != null) {
                    set = true;

                    // start sets the override value, and fixed = true selects Enforce while any
                    // other value selects Guess.
                    if (field.equals("start")) {
                        override.setValue(value);
                    } else if (field.equals("fixed")) {
                        VmSubmodel.VmModelOverride.InitialConditionType initialCondition = DagUtil.isNameNamed(value, "true") ?
                                VmSubmodel.VmModelOverride.InitialConditionType.Enforce : VmSubmodel.VmModelOverride.InitialConditionType.Guess;

                        override.setInitialConditionType(initialCondition);
                    } else if (field.equals("displayUnit")) {
                        override.setUnits(value);
                    }
                }
            }
        }
    }

    /**
     * Load a replaceable submodel.  These models may be specified at any level, and need to be specified
     * explicitly when extracting a model from modelica.
     *
     * @param parent
     * @param model
     * @throws WmiNoReadAccessException
     */
    private static void loadReplaceableSubmodel(VmSubmodel parent, Dag model) throws WmiNoReadAccessException {

        // Basic property extraction
        String parameterName = VmModelicaDagReader.extractName(VmModelicaDagReader.getEntry(model, "name"));
        Dag finalDag = VmModelicaDagReader.getEntry(model, "final");
        boolean finalParameter = finalDag != null && DagUtil.isNameNamed(finalDag, "true");

        String comment = VmModelicaDagReader.extractName(VmModelicaDagReader.getEntry(model, "comment"));

        if (comment == null) {
            comment = "";
        }

        // Look for a choicesAllMatching annotation on non-final declarations
        boolean inheritComponentsList = false;
        Dag annotation = VmModelicaDagReader.getEntry(model, "annotation");
        // choicesAllMatching is searched only on non-final declarations with a record annotation,
        // among that record's direct elements.
        if (!finalParameter && annotation != null && annotation.getType() == 61) {
            Dag elements = VmModelicaDagReader.getEntry(annotation, "elements");

            if (elements != null && elements.getType() == 30) {
                int length = elements.getLength();

                for (int i = 0; i < length; i++) {
                    Dag item = elements.getChild(i);

                    if (item.getType() == 61) {
                        if (DagUtil.isNameNamed(VmModelicaDagReader.getEntry(item, "name"), "_msim_choicesAllMatching")) {
                            inheritComponentsList = true;
                            break;
                        }
                    }
                }
            }
        }

        String path = parent.getModelName() + "." + parameterName;

        // Attempt to extract a default value if one is defined
        String type = null;
        if (_modelReplaceables != null)  {
            type = _modelReplaceables.get(path);
        }

        if (type != null) {
            // Simple test -- set parameter so that the user will always inherit a value from the package

            // Recall, a fully specialized icon will be derived by overriding the base reference with an instance

            Dag initialValue = DagConstants.EMPTY;
            // The stored text may be "pkg/type". Example: "P.X/P.Y.Z" gives default value name
            // "P.X" and type "P.Y.Z". Any default whose text contains "Partial" is replaced by an
            // empty value, so partial packages are never set as defaults.
            int slash = type.indexOf("/");

            if (slash > 0) {
                String pck = type.substring(0, slash);
                type = type.substring(slash + "/".length());

                if (!pck.contains("Partial")) {
                    initialValue = DagUtil.createNameDag(pck);
                }
            } else if (!type.contains("Partial")) {
                initialValue = DagUtil.createNameDag(type);
            }

            // The type is replaced by a related base type only when it has no recorded dependents
            // and the parent is a Modelica class.
            String parameterType = baseTypeAdjustment(parent, type);
            VmSubmodel.VmModelParameter parameter = new VmSubmodel.VmModelParameter(parameterName, parameterType, initialValue, comment);

            if (!inheritComponentsList) {
                inheritComponentsList = true;
            }

            if (inheritComponentsList) {
                parameter.addExtraField("choicesAllMatching", DagUtil.createNameDag("true"));
            }

            VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet) parent.getAttributesForRead();
            List<VmSubmodel.VmModelParameter> parameters = attributes.getParameters();

            if (parameters == null) {
                parameters = new ArrayList<VmSubmodel.VmModelParameter>();
                attributes.setParameters(parameters);
            }

            if (contains(parameters, parameter.getName())) {
                System.out.println("Duplicate pseudo-parameter detected: " + parameter.getName());
            } else {
                parameters.add(parameter);
            }
        }
    }

    /**
     * For Modelica models, replace a type without recorded dependents by the closest type that lists it.
     *
     * @param parent
     */
    private static String baseTypeAdjustment(VmSubmodel parent, String type) throws WmiNoReadAccessException {
        // For Modelica parents this reads _modelDependencies, which must have been loaded by
        // setModelDependencies.
        String parentName = parent.getModelName();
        if (parentName.startsWith("Modelica")) {

            String parents = _modelDependencies.get(type);
            if (parents == null || parents.length() == 0) {

                // search for a parent
                int minParentDistance = Integer.MAX_VALUE;
                String baseType = null;

                // Among keys whose dependent list mentions the type, the key with the fewest
                // commas in its list wins; ties keep the first one the iterator gives.
                for(Iterator<String> iter = _modelDependencies.iterator(); iter.hasNext(); ) {
                    String key = iter.next();

                    parents = _modelDependencies.get(key);
                    if (parents != null && parents.contains(type)) {

                        int nodeCount = 0;
                        int match = 0;

                        // Counts the commas after position 0. Example: "A,B,C" finds commas at 1
                        // and 3, so nodeCount is 2.
                        while(match >= 0) {
                            if (match > 0) {
                                nodeCount++;
                            }
                            match = parents.indexOf(",", match + 1);
                        }

                        if (nodeCount < minParentDistance) {
                            minParentDistance = nodeCount;
                            baseType = key;
                        }
                    }
                }

                if (baseType != null) {
                    type = baseType;
                }
            }
        }

        return type;
    }

    /**
     *
     * @param parent
     * @param equations
     * @throws WmiNoWriteAccessException
     */
    private static void loadConnections(VmSubmodel parent, Dag equations) throws WmiNoWriteAccessException, WmiNoReadAccessException {

        // Each connect equation becomes a connection only when its annotation holds a Line with
        // points; other equations are skipped.
        if (equations != null) {
            int length = equations.getLength();
            for (int i = 0; i < length; i++) {
                Dag equation = equations.getChild(i);

                if (DagUtil.isFunctionNamed(equation, "msim/CONNECT")) {
                    // External Connection
                    Dag modifier = equation.getChild(1);

                    // Disjunction
                    Dag fromRef = modifier.getChild(0);
                    String from = extractName(fromRef);

                    Dag toRef = modifier.getChild(1);
                    String to = extractName(toRef);

                    if (VERBOSE_CONNECTION ) {
                        System.out.println(from + " --> " + to);
                    }

                    // Annotations
                    Dag annotation = equation.getAttributes();
                    if (annotation != null) {
                        // The annotation is child 1 of the equation's attributes; a single-element
                        // expression sequence (29) is unwrapped first.
                        Dag annotationPart = annotation.getChild(1);
                        if (annotationPart != null) {

                            // strip off redundant modifier case (29: expression sequence)
                            if (annotationPart.getType() == 29 && annotationPart.getLength() == 1) {
                                annotationPart = annotationPart.getChild(0);
                            }

                            // Passing null as field returns the Line record itself, so its points,
                            // colour, pattern and thickness can be read from its elements.
                            Dag line = getElement(annotationPart, "Line", null);
                            // we  can have a transformation here but commonly it is simply translation to origin so we ignore
                            GfxArray points = extractPoints(line, true);

                            if (points != null) {

                                VmDocumentModel document = (VmDocumentModel) parent.getDocument();
                                VmConnectionModel connection = new VmConnectionModel(document, points);
                                connection.setStartPinName(from);
                                connection.setEndPinName(to);

                                G2DAttributeSet attributes = (G2DAttributeSet) connection.getAttributes();
                                // lineColor is preferred and color is the fallback; neither gives
                                // colour 0.
                                Dag color = getElement(line, "lineColor");
                                if (color == null) {
                                    color = getElement(line, "color");
                                }

                                int rgb = (color == null ? DEFAULT_LINE_COLOR : extractRGBvalue(color));
                                G2DPaintValue paint = G2DPaintValue.createFlatColorPaintValue(rgb);
                                attributes.setOutline(paint);

                                Dag stroke = getElement(line, "pattern");
                                if (stroke != null) {
                                    String txt = VmModelicaDagReader.extractName(stroke);
                                    attributes.setLineStyle(getLinePattern(txt));
                                } else {
                                    attributes.setLineStyle(DEFAULT_LINE_STYLE);
                                }

                                float thickness = DEFAULT_THICKNESS;
                                Dag dag = getElement(line, "thickness");
                                if (dag != null) {
                                    thickness = DagUtil.parseFloat(dag);
                                }

                                attributes.setLineThickness(thickness);
                                connection.setAttributes(attributes);

                                VmDiagramModel diagram = parent.getDiagramCanvas();
                                diagram.appendChild(connection);
                            } else {
                                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmExtractModelicaClass.class, "Unable to extract connection path");
                            }

                            if (VERBOSE_CONNECTION) {
                                String content = DagBuilder.lPrint(annotationPart, PRINT_OPTIONS);
                                System.out.println(content);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     *
     * @param dag
     * @param name
     * @param container
     */
    private static void extractModifications(Dag dag, String name, Map<String, Dag> container) {

        // Flattens nested records into dotted keys. Example: Placement {transformation {extent =
        // E}} yields "Placement.transformation.extent" -> E. A record without a name passes its
        // prefix on unchanged, final = true adds a "<key>.final" entry, and non-record dags add
        // nothing.
        if (dag != null) {
            int type = dag.getType();

            if (type == 61) {
                String path = VmModelicaDagReader.extractName(VmModelicaDagReader.getEntry(dag, "name"));
                if (path == null) {
                    path = "";
                }

                // Annotations
                Dag annotations = VmModelicaDagReader.getEntry(dag, "value");

                if (annotations != null) {
                    container.put(name + path, annotations);
                }

                Dag final_DAG = VmModelicaDagReader.getEntry(dag, "final");
                if (final_DAG != null && DagUtil.isNameNamed(final_DAG, "true")) {
                    container.put(name + path + ".final", final_DAG);
                }

                // nested/modified elements
                Dag nested = VmModelicaDagReader.getEntry(dag, "elements");

                if (nested != null && nested.getType() == 30) {

                    int length = nested.getLength();
                    // An unnamed record does not add a dot, so its children keep the parent's
                    // prefix.
                    String nextName = path.length() == 0 ? name : name + path + ".";

                    for (int i = 0; i < length; i++) {
                        Dag child = nested.getChild(i);
                        extractModifications(child, nextName, container);
                    }
                }
            }
        }
    }

    /**
     * Retrieve the bounding rectangle from the provided table structure and,
     * if the model object is specified, apply it to. Test flipping conditions when the table is presented with
     * lower-left coordinates first.
     *
     * @param modifications
     * @param element
     * @param key
     * @throws WmiNoWriteAccessException
     * @throws WmiNoReadAccessException
     */
    private static Rectangle2D extractExtents(Map<String, Dag> modifications, WmiModel element, String key) throws WmiNoWriteAccessException, WmiNoReadAccessException {

        // Only a table value is used. An icon gets the bounds and both flip flags, a canvas only
        // the bounds, and the bounds are returned even when the element is neither.
        Rectangle2D bounds = null;
        Dag value = modifications.get(key);

        if (value != null && value instanceof RtableDag) {
            RtableDag table = (RtableDag) value;
            boolean [] flipped = new boolean[2];

            bounds = extractExtents(table, flipped);

            if (element instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) element;

                icon.setBounds2D(bounds);

                VmIconModel.VmIconAttributeSet attributes = (VmIconModel.VmIconAttributeSet) icon.getAttributesForRead();
                attributes.setHorizontalFlip(flipped[0]);
                attributes.setVerticalFlip(flipped[1]);
            } else if (element instanceof VmCanvasModel) {
                VmCanvasModel canvas = (VmCanvasModel) element;

                canvas.setBounds2D(bounds);
            }
        }

        return bounds;
    }

    /**
     * Retrieve the bounding rectangle from the provided table structure and,
     * if the model object is specified, apply it to the object. This version assume
     * the table only specifies an origin.
     *
     * @param modifications
     * @param element
     * @param key
     * @throws WmiNoWriteAccessException
     * @throws WmiNoReadAccessException
     */
    private static Rectangle2D extractOrigin(Map<String, Dag> modifications, WmiModel element, String key) throws WmiNoWriteAccessException, WmiNoReadAccessException {
        // Adds the origin, with y negated, to the icon's current bounds, so extractExtents must
        // have set them first. Example: bounds (-10,-10,20,20) with origin {30,40} become
        // (20,-50,20,20).
        Rectangle2D bounds = null;
        Dag value = modifications.get(key);

        if (value != null && value instanceof RtableDag) {
            RtableDag table = (RtableDag) value;
            RtableData data = table.getTableData();

            // Flip the y axis
            double x = DagUtil.parseDouble(data.getDagAt(0));
            double y = -DagUtil.parseDouble(data.getDagAt(1));

            if (element instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) element;

                Rectangle2D oldBounds = icon.getBounds2D();
                oldBounds.setRect(oldBounds.getMinX() + x, oldBounds.getMinY() + y, oldBounds.getWidth(), oldBounds.getHeight());
                icon.setBounds2D(oldBounds);
            } else if (element instanceof VmCanvasModel) {
                VmCanvasModel canvas = (VmCanvasModel) element;

                canvas.setBounds2D(bounds);
            }
        }

        return bounds;
    }

    /**
     *
     * @param table
     * @param flipped
     * @return
     */
    private static Rectangle2D extractExtents(RtableDag table, boolean[] flipped) {
        // Reads the x and y of two corner points and negates both y values. Example:
        // {{-10,-10},{10,10}} gives y0 = 10, y1 = -10, which are swapped, so the result is
        // (-10,-10,20,20) with no flips. A vertical flip is reported when the negated second y is
        // not below the first, for example {{-10,10},{10,-10}}.
        RtableData data = table.getTableData();

        // Flip the y axis
        double x0 = DagUtil.parseDouble(data.getDagAt(0, 0));
        double y0 = -DagUtil.parseDouble(data.getDagAt(1, 0));

        double x1 = DagUtil.parseDouble(data.getDagAt(0, 1));
        double y1 = -DagUtil.parseDouble(data.getDagAt(1, 1));

        if (x1 < x0) {
            double temp = x0;
            x0 = x1;
            x1 = temp;

            if (flipped != null) {
                flipped[0] = true;
            }
        }

        if (y1 < y0) {
            double temp = y0;
            y0 = y1;
            y1 = temp;
        } else {
            if (flipped != null) {
                flipped[1] = true;
            }
        }

        return new Rectangle2D.Double(x0, y0, x1 - x0, y1 - y0);
    }

    /**
     * Translate Modelica primitives and add them to the canvas.
     *
     * @param modifications
     * @param container
     * @param key
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private static void extractGraphics(Map<String, Dag> modifications, VmCanvasModel container, String key) throws WmiNoWriteAccessException, WmiNoReadAccessException {

        // Only a one-dimensional table of records is processed. Each recognized primitive name
        // builds one graphic, which is appended to the canvas before its style is set;
        // unrecognized names add nothing.
        VmDocumentModel document = (VmDocumentModel)container.getDocument();
        Dag dag = modifications.get(key);

        if (dag != null && dag instanceof RtableDag) {
            RtableDag graphicsRtable = (RtableDag) dag;
            RtableData data = graphicsRtable.getTableData();

            int dimensions[] = data.getDimensions();
            if (dimensions != null && dimensions.length == 1) {

                int length = dimensions[0];
                for (int i = 0; i < length; i++) {
                    Dag component = data.getDagAt(i);

                    if (component.getType() == 61) {
                        Dag nameDag = VmModelicaDagReader.getEntry(component, "name");
                        String primitiveName = VmModelicaDagReader.extractName(nameDag);

                        WmiAbstractModel graphic = null;

                        // Bitmaps are built as rectangles; the image itself is attached later as
                        // fill from imageSource.
                        if (primitiveName.equals("Bitmap")) {
                            GfxArray points = extractPoints(component, true);

                            if (points != null) {
                                graphic = new VmRectangleModel(document, points);
                                container.appendChild(graphic);
                            } else {
                                reportMissingShape(primitiveName);
                            }
                        } else if (primitiveName.equals("Rectangle")) {

                            GfxArray points = extractPoints(component, true);

                            if (points != null) {
                                graphic = new VmRectangleModel(document, points);
                                container.appendChild(graphic);
                            } else {
                                reportMissingShape(primitiveName);
                            }
                        } else if (primitiveName.equals("Line")) {

                            GfxArray points = extractPoints(component, false);

                            if (points != null) {
                                graphic = new VmLineModel(document, points);
                                container.appendChild(graphic);
                            } else {
                                reportMissingShape(primitiveName);
                            }
                        } else if (primitiveName.equals("Polygon")) {

                            GfxArray points = extractPoints(component, true);

                            if (points != null) {
                                graphic = new VmPolygonModel(document, points);
                                container.appendChild(graphic);
                            } else {
                                reportMissingShape(primitiveName);
                            }
                        } else if (primitiveName.equals("Ellipse")) {

                            GfxArray points = extractPoints(component, true);

                            if (points != null) {
                                graphic = new VmOvalModel(document, points);
                                container.appendChild(graphic);
                            } else {
                                reportMissingShape(primitiveName);
                            }
                        } else if (primitiveName.equals("Text")) {

                            GfxArray points = extractPoints(component, true);

                            if (points != null) {
                                Dag textString = getElement(component, "textString");
                                String txt = textString != null ? VmModelicaDagReader.extractName(textString) : null;

                                // A Text primitive without a textString adds no graphic and
                                // reports nothing.
                                if (txt != null) {
                                    graphic = new VmTextModel(document, points, txt);
                                    container.appendChild(graphic);
                                }
                            } else {
                                reportMissingShape(primitiveName);
                            }
                        }

                        // Style properties -- do we really need to duplicate these for all attribute types?
                        if (graphic != null) {
                            // The same style rules apply to every primitive; several are guarded
                            // by attribute-set type so they only affect lines or ovals.
                            G2DAttributeSet attributes = (G2DAttributeSet) ((G2DAbstractModel) graphic).getAttributesForRead();

                            Dag stroke = getElement(component, "lineColor");
                            if (stroke == null) {
                                stroke = getElement(component, "color");
                            }

                            int rgb = (stroke == null ? DEFAULT_LINE_COLOR : extractRGBvalue(stroke));
                            G2DPaintValue paint = G2DPaintValue.createFlatColorPaintValue(rgb);
                            attributes.setOutline(paint);

                            G2DPaintValue fillPaint = null;
                            Dag fill = getElement(component, "fillColor");

                            // A fill colour chooses a pattern paint; cylinder and sphere fills
                            // remove the outline.
                            if (fill != null) {

                                rgb = extractRGBvalue(fill);
                                Dag fillPatternDag = getElement(component, "fillPattern");
                                String fillPattern = fillPatternDag != null ? VmModelicaDagReader.extractName(fillPatternDag) : null;

                                fillPaint = getFillPaint(fillPattern, rgb);
                                attributes.setFill(fillPaint);

                                // erase dangling outline
                                if (fillPaint instanceof G2DHorizontalCylinderPaint ||
                                        fillPaint instanceof G2DVerticalCylinderPaint ||
                                        fillPaint instanceof G2DSphericalPaint) {
                                    attributes.setOutline(null);
                                }
                            } else {

                                // Without a fill colour the imageSource, if any, becomes an image
                                // fill; with neither, the fill is set to null.
                                Dag imageAnnot = getElement(component, "imageSource");
                                String imageSource = null;

                                if (imageAnnot != null) {

                                    imageSource = VmModelicaDagReader.extractName(imageAnnot);

                                    // truncate at the first non-ASCII character
                                    int l = imageSource != null ? imageSource.length() : 0;
                                    // Only the characters before the first non-ASCII character are
                                    // decoded.
                                    for (int j = 0; j < l; j++) {
                                        if (imageSource.charAt(j) > 127) {
                                            imageSource = imageSource.substring(0, j);
                                            break;
                                        }
                                    }

                                    if (imageSource != null) {
                                        imageSource = Base64Encoder.decode(imageSource);

                                        try {
                                            // ISO-8859-1 maps each character to exactly one byte
                                            // of the same value, so the decoded string is turned
                                            // back into raw image bytes unchanged.
                                            fillPaint = G2DPaintValue.createImagePaintValue(imageSource.getBytes("ISO8859-1"));
                                        } catch (UnsupportedEncodingException exception) {
                                            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmExtractModelicaClass.class, "Unsupported character encoding");
                                        }
                                    }
                                }

                                attributes.setFill(fillPaint);
                            }

                            Dag stroke_pattern = getElement(component, "pattern");

                            if (stroke_pattern != null) {
                                String txt = VmModelicaDagReader.extractName(stroke_pattern);
                                attributes.setLineStyle(getLinePattern(txt));
                            } else {
                                attributes.setLineStyle(DEFAULT_LINE_STYLE);
                            }

                            float thickness = DEFAULT_THICKNESS;
                            Dag thickness_dag = getElement(component, "thickness");

                            if (thickness_dag != null) {
                                thickness = DagUtil.parseFloat(thickness_dag);
                            }

                            attributes.setLineThickness(thickness);

                            // Visibility expression, applied to lines only
                            Dag visibleFlag = getElement(component, "visible");
                            if (visibleFlag != null) {
                                Dag expression = VmSyntaxTools.refineSyntax(visibleFlag);

                                if (attributes instanceof VmLineModel.VmLineAttributeSet) {
                                    ((VmLineModel.VmLineAttributeSet) attributes).setVisibility(expression);
                                }
                            }

                            // Smoothing value
                            Dag smooth = getElement(component, "smooth");
                            if (smooth != null) {
                                String smoothnessLevel = VmModelicaDagReader.extractName(smooth);
                                if (smoothnessLevel != null) {

                                    // Only a qualified value is applied, keeping the part after
                                    // the first dot; for example "Smooth.X" becomes "X".
                                    int p = smoothnessLevel.indexOf(".");
                                    if (p > 0) {
                                        smoothnessLevel = smoothnessLevel.substring(p + 1);
                                        ((VmLineModel.VmLineAttributeSet) attributes).setSmoothness(smoothnessLevel);
                                    }
                                }
                            }

                            Dag startAngleDag = getElement(component, "startAngle");
                            Dag endAngleDag = getElement(component, "endAngle");

                            // Angles apply only to ovals and only when both are present; a parse
                            // failure leaves the oval's angles unchanged.
                            if (startAngleDag != null && endAngleDag != null) {
                                try {
                                    double startAngle = DagUtil.parseDouble(startAngleDag);
                                    double endAngle = DagUtil.parseDouble(endAngleDag);
                                    if (attributes instanceof VmOvalModel.VmOvalAttributeSet) {
                                        VmOvalModel.VmOvalAttributeSet ovalAttributes = (VmOvalModel.VmOvalAttributeSet) attributes;

                                        ovalAttributes.setStartAngle(startAngle);
                                        ovalAttributes.setEndAngle(endAngle);
                                    }
                                } catch (Exception e) {
                                    // ignore
                                }
                            }
                        }
                    }

                    if (VERBOSE_GRAPHICS) {
                        System.out.println(DagBuilder.lPrint(component, PRINT_OPTIONS));
                    }
                }
            }
        }
    }

    /**
     *
     * @param name
     */
    private static void reportMissingShape(String name) {
        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmExtractModelicaClass.class, "Unable to extract shape for " + name);
    }

    /**
     *
     * @param fillPattern
     * @param rgb
     * @return
     */
    private static G2DPaintValue getFillPaint(String fillPattern, int rgb) {
        // A missing pattern or Solid gives a flat colour. An unknown pattern name returns null,
        // and the caller then stores a null fill. Cross maps to the Plus hatch, while CrossDiag
        // maps to the Cross hatch.
        G2DPaintValue fillPaint = null;

        if (fillPattern == null || fillPattern.equals("FillPattern.Solid")) {
            fillPaint = G2DPaintValue.createFlatColorPaintValue(rgb);
        } else if (fillPattern.equals("FillPattern.HorizontalCylinder")) {
            fillPaint = new G2DHorizontalCylinderPaint(rgb);
        } else if (fillPattern.equals("FillPattern.VerticalCylinder")) {
            fillPaint = new G2DVerticalCylinderPaint(rgb);
        } else if (fillPattern.equals("FillPattern.Sphere")) {
            fillPaint = new G2DSphericalPaint(rgb);
        } else if (fillPattern.equals("FillPattern.Horizontal")) {
            fillPaint = new G2DHatchPaint(rgb, G2DHatchPaint.Pattern.Horizontal);
        } else if (fillPattern.equals("FillPattern.Vertical")) {
            fillPaint = new G2DHatchPaint(rgb, G2DHatchPaint.Pattern.Vertical);
        } else if (fillPattern.equals("FillPattern.Cross")) {
            fillPaint = new G2DHatchPaint(rgb, G2DHatchPaint.Pattern.Plus);
        } else if (fillPattern.equals("FillPattern.Forward")) {
            fillPaint = new G2DHatchPaint(rgb, G2DHatchPaint.Pattern.Forward);
        } else if (fillPattern.equals("FillPattern.Backward")) {
            fillPaint = new G2DHatchPaint(rgb, G2DHatchPaint.Pattern.Backward);
        } else if (fillPattern.equals("FillPattern.CrossDiag")) {
            fillPaint = new G2DHatchPaint(rgb, G2DHatchPaint.Pattern.Cross);
        }

        return fillPaint;

    }

    /**
     * Map a Modelica line pattern to a line style code.
     *
     * @param stroke_pattern
     * @return
     */
    private static int getLinePattern(String stroke_pattern) {
        // A missing pattern or Solid gives the default style; an unknown name returns 0.
        int pattern = 0;

        if (stroke_pattern == null || stroke_pattern.equals("LinePattern.Solid")) {
            pattern = DEFAULT_LINE_STYLE;
        } else if (stroke_pattern.equals("LinePattern.Dash")) {
            pattern = 3;
        } else if (stroke_pattern.equals("LinePattern.Dot")) {
            pattern = 2;
        } else if (stroke_pattern.equals("LinePattern.DashDot")) {
            pattern = 4;
        } else if (stroke_pattern.equals("LinePattern.DashDotDot")) {
            pattern = 4;
        }

        return pattern;
    }

    /**
     *
     * @param data
     * @param closed
     * @return
     */
    private static GfxArray extractPoints(Dag data, boolean closed) {

        // An extent entry wins over points and always yields a closed array. A points table must
        // be count x 2; anything else returns null.
        GfxMutableArray points = null;
        Dag extents = getElement(data, "extent");

        if (extents != null) {
            if (extents instanceof RtableDag) {
                Rectangle2D extent = extractExtents((RtableDag) extents, null);

                // The 2 x 2 array holds position then size (x, y, width, height), not two corners.
                float[][] vertices = new float[2][2];
                vertices[0][0] = (float) extent.getX();
                vertices[1][0] = (float) extent.getY();
                vertices[0][1] = (float) extent.getWidth();
                vertices[1][1] = (float) extent.getHeight();

                points = GfxArrayFactory.createSingleStructureArray(vertices, true);
            }
        } else {
            Dag pointsDag = getElement(data, "points");

            if (pointsDag != null) {
                // the flat nesting of these structures assumes numerical data all along
                if (pointsDag instanceof RtableDag) {
                    RtableData table = ((RtableDag)pointsDag).getTableData();
                    int[] dimensions = table.getDimensions();

                    if (dimensions != null && dimensions.length == 2 && dimensions[1] == 2) {

                        int count = dimensions[0];

                        float[][] vertices = new float[2][count];
                        double x, y;
                        for (int i = 0; i < count; i++) {

                            x = DagUtil.parseFloat(table.getDagAt(0, i));
                            // y is negated, as for extents, so every Modelica point is mirrored
                            // about the x axis.
                            y = -DagUtil.parseFloat(table.getDagAt(1, i));

                            vertices[0][i] = (float) x;
                            vertices[1][i] = (float) y;
                        }

                        points = GfxArrayFactory.createSingleStructureArray(vertices, closed);
                    }
                }
            }
        }

        return points;
    }

    /**
     *
     * @param color
     * @return
     */
    private static int extractRGBvalue(Dag color) {
        // Packs three table entries as red, green and blue. Example: {255,128,0} gives (255 << 16)
        // + (128 << 8) + 0 = 16744448; a non-table colour gives 0.
        int rgb = 0;

        if (color instanceof RtableDag) {
            RtableDag colorrtable = (RtableDag) color;
            RtableData data = colorrtable.getTableData();

            rgb = (DagUtil.parseInt(data.getDagAt(0)) << 16) +
                    (DagUtil.parseInt(data.getDagAt(1)) << 8) +
                    (DagUtil.parseInt(data.getDagAt(2)));
        }

        return rgb;

    }

    /**
     *
     * @param model
     * @param identifier
     * @return
     */
    private static Dag getElement(Dag model, String identifier) {
        // Returns the matching element's "value" entry.
        return getElement(model, identifier, "value");
    }


    /**
     *
     * @param model
     * @param identifier
     * @param field  entry to return from the matching element, or null for the element itself
     * @return
     */
    private static Dag getElement(Dag model, String identifier, String field) {
        // Scans the whole elements list without stopping, so when an identifier repeats the last
        // match wins; returns null when nothing matches.
        Dag value = null;

        Dag elements = VmModelicaDagReader.getEntry(model, "elements");
        if (elements != null && elements.getType() == 30) {

            int length = elements.getLength();
            for (int i = 0; i < length; i++) {
                Dag data = elements.getChild(i);

                if (VmModelicaDagReader.extractName(VmModelicaDagReader.getEntry(data, "name")).equals(identifier)) {
                    value = (field != null ? VmModelicaDagReader.getEntry(data, field) : data);
                }
            }
        }

        return value;
    }

    /**
     *
     * @param className
     * @param content
     * @param path
     * @param outputDir
     * @return
     */
    private static boolean saveDocumentation(String className, String content, String path, String outputDir) {
        // Blank or whitespace-only content writes nothing; otherwise the text is written as UTF-8
        // to path/<class tree>.html, and an existing read-only file is left alone.
        boolean result = false;

        if (content != null && !content.trim().equals("")) {
            File file = getFile(className, path, outputDir, ".html");

            if (!file.exists() || file.canWrite()) {
                try {
                    FileOutputStream outputStream = new FileOutputStream(file);
                    OutputStreamWriter writer = new OutputStreamWriter(outputStream, "UTF-8");
                    writer.write(content);
                    writer.close();
                    outputStream.close();
                    result = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     *
     * @param model
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static void rescaleDiagram(VmDiagramModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // NOTE:: do not factor the connection nodes out of this process -- if the layout is to remain consistent
        // then they must also be resized.

        int modelCount = 0;
        // Takes the median width and height of the submodel icons that are not connectors. Scale =
        // PREFERRED_ICON_SIZE / min(median width, median height), rounded to the nearest 0.5, and
        // applied only when it exceeds 1. Example: medians of 15 give 2.667, and (int)(5.833) = 5
        // gives 2.5.
        List<Double> widthList = new ArrayList<Double>();
        List<Double> heightList = new ArrayList<Double>();

        // collect all child icons and determine the median bounds of all objects
        int length = model.getChildCount();
        for (int i = 0; i < length; i++) {
            WmiModel child = model.getChild(i);
            if (child instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) child;

                if (icon.getSubmodel() != null && !icon.isConnector()) {

                    Rectangle2D bounds = icon.getBounds2D();
                    modelCount++;
                    widthList.add(bounds.getWidth());
                    heightList.add(bounds.getHeight());
                }
            }
        }

        if (modelCount > 0) {
            double[] widthArray = new double[modelCount];
            double[] heightArray = new double[modelCount];

            for (int i = 0; i < modelCount; i++) {
                widthArray[i] = widthList.get(i);
                heightArray[i] = heightList.get(i);
            }

            Arrays.sort(widthArray);
            Arrays.sort(heightArray);

            // We are overlooking a serialization problem -- until bounds are properly updated during load, icons are the
            // original size.
            float medianWidth = PREFERRED_ICON_SIZE;
            float medianHeight = PREFERRED_ICON_SIZE;

            // Odd count takes the middle element; even count averages the two middle ones, for
            // example widths {16,24} give 20.
            if ((modelCount & 1) == 1) {
                medianWidth = (float) widthArray[modelCount/2];
                medianHeight = (float) heightArray[modelCount/2];
            } else {
                medianWidth = (float) (0.5 * (widthArray[modelCount/2] + widthArray[modelCount/2 - 1]));
                medianHeight = (float) (0.5 * (heightArray[modelCount/2] + heightArray[modelCount/2 - 1]));
            }

            float scale = PREFERRED_ICON_SIZE / Math.min(medianWidth, medianHeight);

            // we need to redistribute the scaling by erasing information below the decimal place
            scale = 0.5f * (int)(2 * scale + 0.5);
            if (scale > 1) {
                Rectangle2D bounds = model.getBounds2D();

                Rectangle2D.Float newBounds = new Rectangle2D.Float(
                        (float) (bounds.getX()),
                        (float) (bounds.getY()),
                        (scale * (float) (bounds.getWidth())),
                        (scale * (float) (bounds.getHeight())));
                // The transform maps the old canvas bounds onto the enlarged ones that share the
                // same origin.
                AffineTransform transform = VmModelFactory.getTransform(bounds, newBounds).getTransform();

                for (int i = 0; i < length; i++) {
                    WmiModel child = model.getChild(i);

                    // Connectors move only their centre and keep their size, while other scalable
                    // children are fully transformed, so icons grow but pins stay the same size.
                    if (child instanceof VmIconModel && ((VmIconModel) child).isConnector()) {
                        VmIconModel pin = (VmIconModel) child;
                        Rectangle2D pinBounds = pin.getBounds2D();
                        Point2D pinOrigin = new Point2D.Double(pinBounds.getCenterX(), pinBounds.getCenterY());

                        transform.transform(pinOrigin, pinOrigin);
                        pin.setBounds2D(new Rectangle2D.Double(pinOrigin.getX() - 0.5 * pinBounds.getWidth(), pinOrigin.getY() - 0.5 * pinBounds.getHeight(), pinBounds.getWidth(), pinBounds.getHeight()));
                    } else if (child instanceof VmScalableModel) {
                        ((VmScalableModel) child).applyTransform(transform);
                    }
                }

                model.setBounds2D(newBounds);
            }
        }
    }

    /**
     * Save the output of the conversion.
     *
     * @param className
     * @param content
     * @param path
     * @param outputDir
     * @return
     */
    private static boolean save(String className, String content, String path, String outputDir) {
        // Writes path/<class tree>.mpl with FileWriter's default charset, unlike the explicit
        // UTF-8 used for documentation; an existing read-only file is skipped and false is
        // returned.
        boolean result = false;

        File file = getFile(className, path, outputDir);
        if (!file.exists() || file.canWrite()) {

            try {
                FileWriter writer = new FileWriter(file);
                writer.write(content);
                writer.close();
                result = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return result;
    }

    /**
     *
     * @param className
     * @param path
     * @param outputDir
     * @param suffix
     * @return
     */
    private static File getFile(String className, String path, String outputDir, String suffix) {
        // Example: outputDir ".", path "build", class "A.B.C" and suffix ".mpl" give
        // <cwd>/build/A/B/C.mpl; missing directories are created one level at a time. A suffix
        // without a leading dot gets one.
        if (suffix.charAt(0) != '.') {
            suffix = "." + suffix;
        }

        String filename = new File(outputDir).getAbsolutePath();
        File file = new File(filename);
        // An absolute path ending in "." refers to the current directory itself, so its parent is
        // used as the base.
        if (filename.endsWith(".")) {
            file = file.getParentFile();
        }

        filename = path + "." + className;
        int p = filename.indexOf(".");
        while (p > 0) {
            String branch = filename.substring(0, p);
            filename = filename.substring(p + 1);
            file = new File(file, branch);
            if (!file.exists()) {
                file.mkdir();
            }

            p = filename.indexOf(".");
        }
        filename = filename + suffix;

        file = new File(file, filename);

        return file;
    }

    /**
     *
     * @param className
     * @param path
     * @param outputDir
     * @return
     */
    private static File getFile(String className, String path, String outputDir) {
        return getFile(className, path, outputDir, ".mpl");
    }

    /**
     * Compare file contents, ignoring blank lines and surrounding whitespace.
     *
     * @param className
     * @param buildDir
     * @param referenceDir
     * @param outputDir
     * @return
     */
    private static boolean fileCompare(String className, String buildDir, String referenceDir, String outputDir) {
        // Compares build/<class>.mpl with mpl/<class>.mpl under outputDir line by line, trimmed
        // and skipping blank lines; when either file is missing the result is true.
        boolean success = true;

        File buildFile = getFile(className, "build", outputDir);
        File refFile = getFile(className, "mpl", outputDir);

        if (buildFile.exists() && refFile.exists()) {
            //Create a buffered reader to read each file
            BufferedReader buildReader = createReader(buildFile);
            BufferedReader refReader = createReader(refFile);

            while (true) {
                String buildLine = getNextLine(buildReader);
                String refLine = getNextLine(refReader);

                if (buildLine == null) {
                    success = refLine == null;
                    break;
                } else if (refLine == null) {
                    success = false;
                    break;
                }

                if (!buildLine.equals(refLine)) {
                    success = false;
                    break;
                }
            }
        }

        return success;
    }

    /**
     * Returns null when the file cannot be opened as UTF-8.
     */
    private static BufferedReader createReader(File file) {
        BufferedReader reader = null;

        try {
            FileInputStream stream = new FileInputStream(file);

            InputStreamReader utfReader = new InputStreamReader(stream, "UTF-8");
            reader = new BufferedReader(utfReader);
        } catch (FileNotFoundException fnf) {
            // Do not budge, we will discover later.
            fnf.printStackTrace();
        } catch (UnsupportedEncodingException uee) {
            // Do not budge, we will discover later
            uee.printStackTrace();
        }

        return reader;
    }

    /**
     * Returns the next non-blank line trimmed, or null at end of stream or on a read error, so an
     * error looks like end of file.
     */
    public static String getNextLine(BufferedReader reader) {
        String line = null;

        try {
            line = reader.readLine();

            if (line != null) {
                line = line.trim();

                // ignore blank lines
                if (line.length() == 0) {
                    line = getNextLine(reader);
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        return line;
    }


    /**
     * Remove undesirable model elements and override model names with more meaningful identifiers
     *
     * @param model
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private static void applyOverrides(final VmSubmodel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // Acts only on classes listed in either table. Ignored parameters are dropped, every other
        // parameter is replaced by an updated copy, ignored state variables stay but are marked
        // invisible, and replacements also apply to state variables.
        String modelName = model.getModelName();
        if (IGNORE_LIST.containsKey(modelName) || REPLACE_LIST.containsKey(modelName)) {
            Set<String> ignoreParameters = IGNORE_LIST.get(modelName);
            Map<String, String> parameterRenamer = REPLACE_LIST.get(modelName);

            VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet) model.getAttributes();

            // default component name needs to be inserted here
            if (parameterRenamer != null) {
                String text = parameterRenamer.get("defaultComponentName");

                if (text != null) {
                    attributes.addAttribute("defaultComponentName", text);
                }
            }

            List<VmSubmodel.VmModelParameter> parameters = attributes.getParameters();
            List<VmSubmodel.VmModelParameter> filteredParameters = new ArrayList<VmSubmodel.VmModelParameter>();

            if (parameters != null) {
                for (VmSubmodel.VmModelParameter parameter : parameters) {

                    String name = parameter.getName();

                    if (ignoreParameters != null && ignoreParameters.contains(name)) {
                        continue;
                    }

                    VmSubmodel.VmModelParameter updatedParameter = parameter.createCopy();

                    if (parameterRenamer != null) {
                        updateProperty(modelName, updatedParameter, parameterRenamer);
                    }

                    filteredParameters.add(updatedParameter);
                }
            }

            // Parameter list is update, rewrite it to attributes
            attributes.setParameters(filteredParameters);

            List<VmSubmodel.VmModelStateVariable> state = attributes.getState();

            if (state != null) {
                for (VmSubmodel.VmModelStateVariable stateVariable : state) {

                    String name = stateVariable.getName();
                    if (ignoreParameters != null && ignoreParameters.contains(name)) {
                        stateVariable.set("visible", DagUtil.createNameDag("false"));
                        continue;
                    }

                    if (parameterRenamer != null) {
                        updateProperty(modelName, stateVariable, parameterRenamer);
                    }
                }
            }

            model.setAttributes(attributes);
        }
    }

    /**
     * Update the property definition.
     *
     * @param unitName
     * @param property
     * @param replacementMap
     */
    private static void updateProperty(String unitName, VmSubmodel.VmModelProperty property, Map<String, String> replacementMap) {

        // The value, type, start and visible fields are each looked up as "member.field" in the
        // replacement map.
        updateProperty(unitName, property, "value", replacementMap);
        updateProperty(unitName, property, "type", replacementMap);
        updateProperty(unitName, property, "start", replacementMap);
        updateProperty(unitName, property, "visible", replacementMap);

    }

    /**
     * Update the selected property with data from the replacement map.
     *
     * @param unitName
     * @param property
     * @param fieldName
     * @param replacementMap
     */
    private static void updateProperty(String unitName, VmSubmodel.VmModelProperty property, String fieldName, Map<String, String> replacementMap) {
        String propertyName = property.getName();

        // note this may remove any key set by the parser that does not
        // include the full factory path (e.g. SI.Mass)
        String key = propertyName + "." + fieldName;
        // A missing key or text that parses to null leaves the property unchanged.
        String replacementValue = replacementMap.get(key);

        if (replacementValue != null) {
            Dag replacementAST = VmParameterParse.parseText(replacementValue);

            if (replacementAST != null) {
                // A replaced value drops all extra fields except displayName, so bounds, choices
                // and groups from the source no longer apply.
                if (fieldName.equals("value")) {
                    property.setValue(replacementAST);

                    if (property instanceof VmSubmodel.VmModelParameter) {
                        VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter) property;
                        Map<String, Dag> fields = param.getExtraFields();
                        if (fields != null) {
                            Dag name = fields.get("displayName");
                            fields.clear();
                            if (name != null) {
                                fields.put("displayName", name);
                            }
                        }
                    }
                } else if (fieldName.equals("type")) {
                    // The type is set from the raw replacement text, and only on parameters.
                    if (property instanceof VmSubmodel.VmModelParameter) {
                        ((VmSubmodel.VmModelParameter)property).setType(replacementValue);
                    }
                } else {
                    property.set(fieldName, replacementAST);
                }
            }
        }
    }

    /**
     * Extract the underlying modelica class.  The definition is returned as an ast (dag).
     */
    protected static class ExtractClassCallback extends BlockingEvaluation {

        private String _modelicaPath;
        private String _modelicaVersion;
        private String _className;
        private String _baseDir;

        /**
         * Set up the callback with the referenced connection.  The messaging thread must be
         * locked until process has been called.
         *
         * @param connection
         */
        protected ExtractClassCallback(VmMathEngine.VmEngineConnection connection, String className, String baseDir) {
            // The class name is used as given in the engine command, while update() decodes it for
            // the submodel name.
            super(connection.getKernelID(), connection.getStatusListener());

            _className = className;
            _baseDir = baseDir;
            // On Windows every backslash is replaced, so a root such as "C:\lib" is embedded in
            // the command string as "C:/lib".
            _modelicaPath = new File(VmModelicaLibrary.MODELICA_ROOT_DIR).getAbsolutePath();
            _modelicaVersion = VmModelicaLibrary.CURRENT_MODELICA_VERSION;

            // Example: "Modelica 3.2" loses the prefix and is trimmed to "3.2".
            if (_modelicaVersion.startsWith("Modelica")) {
                _modelicaVersion = _modelicaVersion.substring("Modelica".length());
            }

            _modelicaVersion = _modelicaVersion.trim();

            if (RuntimePlatform.isWindows()) {
                for(int p = _modelicaPath.indexOf("\\"); p >= 0; p = _modelicaPath.indexOf("\\")) {
                    _modelicaPath = _modelicaPath.substring(0,p) + "/" + _modelicaPath.substring(p + 1);
                }
            }
        }

        /*
         * NOTE: This assumes that models are in the correct package tree structure
         */
        @Override
        protected String getCommand() {
            // The interface limits are raised so large tables and deep records come back whole,
            // the library root and version are set, and the class is extracted unevaluated.
            return new StringBuilder()
                .append("interface(rtablesize=infinity): interface(max_record_depth=1000): MapleSim:-Modelica:-SetModelicaRoot(\"")
                .append(_modelicaPath)
                .append("\"):")
                .append("MapleSim:-Modelica:-SetModelicaVersion(\"")
                .append(_modelicaVersion)
                .append("\"):")
                .append("MapleSim:-Modelica:-ExtractClass(\"")
                .append(_className)
                .append("\", evaluate=false );")
                .toString();
        }

        /**
         * A pending Dag result is preferred; otherwise the final result is used, and a non-Dag
         * result becomes the failure message. Whenever _modelMap lacks the class at the end,
         * including after a caught exception, the class is recorded as failed.
         */
        @Override
        protected void update() {

            String failureMessage = "";

            // Check to see if the result came back as command dag or directly as result.
            // Pending result could be modelica result indicating that parsing is underway.
            Object result = getPendingResult();

            Dag resultDag = null;

            if (result instanceof Dag) {
                resultDag = (Dag) result;
            } else if (result == null) {
                result = getResult();
                if (result instanceof Dag) {
                    resultDag = (Dag) result;
                } else if (result != null) {
                    failureMessage = result.toString();
                }
            }

            if (resultDag != null) {
                // unwrap a result nested in an expression sequence of length 1
                if (resultDag.getType() == 29 &&
                        resultDag.getLength() == 1) {
                    // A single-element expression sequence (29) is unwrapped before the solver
                    // information is stripped.
                    resultDag = resultDag.getChild(0);
                }

                // Snip off information identifying solver
                resultDag = DagUtil.getSemanticDataFromPrintslash(resultDag);

                // Process output into submodel
                StringBuilder documentationBuffer = new StringBuilder();

                String modelName = decodeModelName(_className);
                // createSubmodel takes and releases its own lock, so this write lock covers only
                // the finishing steps.
                VmSubmodel submodel = createSubmodel(modelName, resultDag, _docModel, documentationBuffer);

                WmiModelLock.writeLock(_docModel, true);

                try {
                    applyOverrides(submodel);

                    // Normalize the diagram
                    rescaleDiagram(submodel.getDiagramCanvas());

                    submodel.setModelName(modelName);
                    _docModel.appendChild(submodel);

                    // Create the dag and format as text
                    Dag dag = VmDagWriter.createDag(submodel);
                    String text = DagBuilder.lPrint(dag, PRINT_OPTIONS);

                    // split long lines
                    text = VmModelFormatter.linebreak(text);

                    // Stored under the raw class name, which is what extractClass and extracted()
                    // look up.
                    _modelMap.put(_className, submodel);

                    // save the output
                    if (_baseDir != null) {
                        // TODO: there more infrastructure is necessary to detect failures in name hierarchy
                        if (_isValidatingExtractor) {
                            // The build copy is written and compared with the existing mpl/
                            // reference before that reference is overwritten below, so each
                            // comparison is against the previous run's output.
                            if (!save(modelName, text, "build", _baseDir)) {
                                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmExtractModelicaClass.class, "Failed to save class " + _className);
                            }

                            if (!fileCompare(modelName, "build", "mpl", _baseDir)) {
                                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmExtractModelicaClass.class, "Mismatched MPL for class " + _className);
                            }
                        }

                        // TODO: this is a temporary step to regenerate the expected models to compare with future results.
                        if (save(modelName, text, "mpl", _baseDir) && _isValidatingExtractor) {
                            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmExtractModelicaClass.class, "Updating reference MPL for " + _className);
                        }
                    }

                    // Stored under the decoded model name, and may be empty.
                    _docMap.put(modelName, documentationBuffer.toString());

                } catch (WmiNoReadAccessException e) {
                    e.printStackTrace();
                } catch (WmiNoWriteAccessException e) {
                    e.printStackTrace();
                } finally {
                    WmiModelLock.writeUnlock(_docModel);
                }

            }

            if (!_modelMap.containsKey(_className)) {
                _failMap.put(_className, failureMessage);
            }
        }

        /*
         * We always want to see any error messages that are generated during extraction
         */
        @Override
        protected boolean formatErrorResults() {
            // Returning true asks the engine to report every error message produced during
            // extraction.
            return true;
        }
    }

}
