package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.util.Slashifier;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.encoder.UTF8Encoder;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmParameterResources;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.connection.VmDagAdjustor;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmModelicaDagFormatter;
import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.connection.simulation.VmDFPSubsystem;
import com.tallezo.visualmodeling.connection.simulation.VmGraphComponent;
import com.tallezo.visualmodeling.connection.simulation.VmGraphConnection;
import com.tallezo.visualmodeling.connection.simulation.VmLookupTable;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.connection.simulation.VmSimulationPrepKernelAdapter;
import com.tallezo.visualmodeling.connection.simulation.VmSimulationTablePrepAdapter;
import com.tallezo.visualmodeling.connection.simulation.VmUnitConversionFilter;
import com.tallezo.visualmodeling.connection.simulation.VmZipcBlock;
import com.tallezo.visualmodeling.controller.edit.VmAttachProbe;
import com.tallezo.visualmodeling.controller.view.probes.DifferentiatedProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.io.modelica.VmVersionUpdateHandler;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmConnectionModel.ConnectionAttributeSet;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmProbeModel.ProbeAttributeSet;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelProperty;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelStateVariable;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;

public abstract class VmAbstractTextExport extends VmFileSave {

    private static final long serialVersionUID = 5856856111595392489L;

    /**
     * The system-dependent line separator
     */
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Maps connector class names to parameter names that a probe attached to such a connector must
     * inherit from the owning component, such as the phase count "m" or the medium.
     */
    private static Map<String, String[]> _inheritedparameters = new HashMap<String, String[]>();
    static {
        _inheritedparameters.put("Modelica.Electrical.MultiPhase.Interfaces.NegativePlug", new String[] { "m" });
        _inheritedparameters.put("Modelica.Electrical.MultiPhase.Interfaces.PositivePlug", new String[] { "m" });
        _inheritedparameters.put("Modelica.Thermal.FluidHeatFlow.Interfaces.FlowPort", new String[] { "medium" });
        _inheritedparameters.put("Modelica.Thermal.FluidHeatFlow.Interfaces.FlowPort_a", new String[] { "medium" });
        _inheritedparameters.put("Modelica.Thermal.FluidHeatFlow.Interfaces.FlowPort_b", new String[] { "medium" });
        _inheritedparameters.put("Modelica.Fluid.Interfaces.FluidPort", new String[] { "Medium" });
        _inheritedparameters.put("Modelica.Fluid.Interfaces.FluidPort_a", new String[] { "Medium" });
        _inheritedparameters.put("Modelica.Fluid.Interfaces.FluidPort_b", new String[] { "Medium" });
    }

    /**
     * Shared, static print settings used for dimension text: output is inlined where possible and
     * escaped.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
    protected static final NameAdjustor _nameAdjustor = new NameAdjustor();
    private static final VmModelicaDagFormatter MODELICA_DIMENSION_FORMATTER = new VmModelicaDagFormatter(true);

    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }

    /**
     * Counter behind getNextProbeName. It is reset by initProbeNames at the start of every export,
     * so probe names restart at "Probe1".
     */
    private int _probenum = 0;

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.controller.file.VmFileSave#getFileExtension()
     */
    protected abstract String getFileExtension();

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.controller.file.VmFileSave#getFormatDescription()
     */
    protected abstract String getFormatDescription();

    /**
     * Get the flavor of text being generated
     */
    protected abstract String getTextFlavor();

    protected VmAbstractTextExport(String key) {
        super(key);
    }

    /**
     * Writes the document to a user-chosen text file. A name without a dot gets the format's
     * extension. Returns false if the writer can't be created or writing fails. A cancelled file
     * choice returns true.
     */
    public boolean saveDocument(VmDocumentModel doc) throws WmiNoReadAccessException {
        boolean success = true;
        String docName;

        if (doc != null) {
            docName = doc.getModelName();
        }
        else {
            docName = null;
        }

        String filename = this.getSaveFilename(docName);
        if (filename != null) {
            if (filename.indexOf('.') < 0) {
                filename += "." + this.getFileExtension();
            }

            // The old dfp.full value is captured before it is forced to "true". A missing property
            // is restored as "false" rather than removed.
            String dfpFull = System.getProperty("dfp.full");
            // remember dfp.full so it can be restored after the export
            if (dfpFull == null) {
                dfpFull = "false";
            }

            // The document is write-locked for the whole export. The finally block releases the
            // lock and restores dfp.full even when writing throws.
            WmiModelLock.writeLock(doc, true);
            try {
                Writer out = createWriter(filename);
                if (out != null) {
                    System.setProperty("dfp.full", "true");
                    success = saveTextDocument(doc, filename, out, true, false);
                    // The writer is closed only on success. If saveTextDocument throws an
                    // IOException, out is left open.
                    out.close();
                }
                else {
                    success = false;
                }
            }
            catch (IOException ioe) {
                success = false;
            }
            finally {
                System.setProperty("dfp.full", dfpFull);
                WmiModelLock.writeUnlock(doc);
            }
        }
        return success;
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.controller.file.VmFileSave#postSave(com.tallezo.mathdoc.model.WmiMathDocumentModel)
     */
    public void postSave(WmiMathDocumentModel doc) {
    }


    /**
     * Returns null instead of throwing when the file can't be opened. An error has already been
     * shown or logged by then.
     */
    protected static Writer createWriter(String filename) {
        File f = new File(filename);
        FileWriter writer = null;
        try {
            // if the file exists but can't be written, display an error message
            if (f.exists() && !f.canWrite()) {
                displayFileErrorMessage(filename);
            }
            else {
                writer = new FileWriter(f);
            }
        }
        catch (Exception e) {
            displayFileErrorMessage(filename);
        }

        return writer;
    }

    /**
     * Shows a dialog when the frame window exists, such as in the GUI. Otherwise the failure goes
     * only to the error log.
     */
    private static void displayFileErrorMessage(String filename) {
        VisualModelerFrameWindow mainFrame = VisualModelerFrameWindow.getInstance();
        if (mainFrame != null) {
            WmiMessageDialog messageDialog = new WmiMessageDialog("com.tallezo.visualmodeling.controller.file.resources.File",
                    mainFrame);
            messageDialog.setMessageType(64);
            messageDialog.setTitle("MapleSim_Title");
            messageDialog.setMessage("COULD_NOT_SAVE", Slashifier.slashify(filename));
            messageDialog.show();
        }
        else {
            WmiErrorLog.log(new Exception("unable to write file " + Slashifier.slashify(filename)));
        }
    }

    public boolean saveTextDocument(VmDocumentModel doc, String saveName, Writer out, boolean generate, boolean useModels)
            throws WmiNoReadAccessException, IOException
    {
        // -1 means no explicit main index, which populateGraphs treats as index 0.
        return saveTextDocument(doc, saveName, out, generate, useModels, -1, null, null);
    }

    /**
     * Given a math document, create an Abstract Syntax Tree (AST) to represent
     * the Modelica content.  The AST is composed of VmGraphComponent objects, which
     * can then be converted to the appropriate text format.
     *
     * @param doc The document (model) that represents the model being exported
     * @param graphs The graph mapping from graph names to VmSimulationGraph objects.  Note that
     *               results are added to this structure
     * @param mainIndex Specifies the index of the main graph - -1 is treated as 0
     * @param mainName The name of the main graph
     * @return The name of the main graph - taken from the submodel at mainIndex
     */
    public String populateGraphs(VmDocumentModel doc, Map<String, VmSimulationGraph> graphs, int mainIndex, String mainName) throws WmiNoReadAccessException {
        // After this remap mainIndex is never -1, so the "mainIndex != -1" test below is always
        // true.
        if (mainIndex == -1) {
            mainIndex = 0;
        }

        int count = doc.getChildCount();
        VmSimulationGraph currentGraph;
        for (int i = 0; i < count; i++) {
            WmiModel child = doc.getChild(i);
            VmSubmodel subModel = null;
            boolean isLibrary = false;

            // We check for libraries, except for those communication
            // blocks like sensors/torque input.  They are underneath a
            // library (Modelica) but we still want their definition
            // to be captured.

            if (child instanceof VmSubmodel) {
                subModel = (VmSubmodel) child;
                WmiAttributeSet attrSet = subModel.getAttributesForRead();
                if (attrSet instanceof VmSubmodel.VmSubmodelAttributeSet) {
                    isLibrary = ((VmSubmodel.VmSubmodelAttributeSet) attrSet).isLibrary();
                }

                if (mainIndex != -1 && mainIndex == i) {
                    mainName = subModel.getModelName();
                }

                // The first child is always stored under "Main", whatever its model name. Other
                // children are keyed by their model name.
                String name = "Main";
                if (i != 0) {
                    name = subModel.getModelName();
                }

                // Library submodels are skipped, except for the listed MapleSim sensor, thermal,
                // mechanical and few other blocks, whose definitions must be emitted.
                if (!isLibrary 
                        || name.startsWith("MapleSim.Sensors.") 
                        || name.startsWith("MapleSim.Thermal")
                        || name.equals("MapleSim.Electrical.Digital.Sources.Clock")
                        || name.equals("MapleSim.Blocks.Discrete.UnitDelay")
                        || name.equals("MapleSim.RealExpression")
                        || name.startsWith("MapleSim.Mechanical"))
                {

                    // A duplicate is only warned about. The put below replaces the earlier graph.
                    if (graphs.containsKey(name)) {
                        // ah, shouldn't happen
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmAbstractTextExport.class, "duplicate name processing modelica");
                    }

                    // name cannot be null when getModelName returns a value. It is checked here
                    // because that result is not known.
                    if (name != null) {
                        currentGraph = new VmSimulationGraph(name);
                        graphs.put(name, currentGraph);

                        // create a map used to translate
                        // previous names to the new flat names
                        Map<String, String> connectorRenames = new HashMap<String, String>();

                        // write out blocks
                        saveElements(subModel, currentGraph);

                        // save components
                        saveComponents(doc, i, currentGraph, connectorRenames);

                        // save connections
                        saveConnectStatements(doc, i, currentGraph, connectorRenames);
                    }
                }
            }
        }
        return mainName;
    }

    /**
     * Flattens the graph in place, adds probes unless whole models are exported, and builds the
     * World component from the top-level DFP.World parameter. Returns null when there is no such
     * parameter.
     */
    public VmGraphComponent flattenGraph(VmDocumentModel doc, VmSimulationGraph graph, Map<String, VmSimulationGraph> graphs, boolean useModels)
           throws WmiNoReadAccessException 
    {
        List<VmSimulationGraph> subGraphs = new ArrayList<VmSimulationGraph>();
        // flatten fills subGraphs, which are attached as subsystems only afterwards so the
        // flattened node set is complete first.
        graph.flatten(doc, graphs, subGraphs);

        if (!useModels) {
            addProbes(doc, graph);
        }

        for (VmSimulationGraph subgraph : subGraphs) {
            graph.addSubsystem(subgraph);
        }

        // Inspect the top-level World block to see if the user has overridden the
        // gravity acceleration value or direction
        List params = ((VmSubmodel.VmSubmodelAttributeSet)((VmSubmodel)doc.getChild(0)).getAttributesForRead()).getParameters();
        VmGraphComponent worldComponent = null;
        if (params != null) {
           for (Object paramObject : params) {
                 VmSubmodel.VmModelParameter parameter = (VmSubmodel.VmModelParameter)paramObject;
                 String parameterType = parameter.getType();

                 if (parameterType != null && parameterType.equals("DFP.World")) {
                     worldComponent = new VmGraphComponent("DFP.World", "DFPWorld");
                     worldComponent.setProtected(true);

                     Dag record = parameter.getValue();
                     // Only a record-shaped value (type 30) is inspected. Each entry of type 20 is
                     // a name/value pair.
                     if (record.getType() == 30) {
                         int count = record.getLength();
                         for (int j = 0; j < count; j++) {
                             Dag entry = record.getChild(j);
                             if (entry.getType() == 20) {
                                 Dag child = entry.getChild(0);
                                 Dag value = entry.getChild(1);

                                 // If we have a gravity acceleration value, we should take
                                 // its magnitude into account, as well as its units
                                 String name = child.getData();
                                 // A type 18 key is a function-style name whose arguments carry
                                 // options. Here a "displayunit" option on gravityAcc converts the
                                 // value into the base acceleration unit.
                                 if (child.getType() == 18) {
                                     name = child.getChild(0).getData();

                                     if (name.equals("gravityAcc")) {
                                         Dag parameters = child.getChild(1);
                                         int length = parameters.getLength();
                                         for (int k = 0; k < length; k++) {
                                             Dag param = parameters.getChild(k);
                                             if (param.getType() == 20) {
                                                 String key = param.getChild(0).getData();
                                                 if (key != null && key.equals("displayunit")) {
                                                     String unitName = param.getChild(1).getData();

                                                     List acceleration = VmParameterResources.getUnits("Acceleration");

                                                     for (Object obj : acceleration) {
                                                         VmParameterResources.ModelicaUnit modelicaUnit = (VmParameterResources.ModelicaUnit)obj;
                                                         if (modelicaUnit.getKey().equals(unitName)) {
                                                             // If the display unit is not found in the
                                                             // Acceleration list, the value is passed through
                                                             // unconverted.
                                                             value = modelicaUnit.toBaseUnit(value);
                                                             break;
                                                         }
                                                     }

                                                     // only the first display unit is considered
                                                     break;
                                                 }
                                             }
                                         }
                                     }
                                 }

                                 // We only care about gravity acceleration or gravity direction values
                                 if (name != null) {
                                     if (name.equals("gravityDir")) {
                                         worldComponent.addParameter(new VmSubmodel.VmModelParameter("gravityDir", "DFP.Mech.Selectors.UnitVector", value, ""));
                                     }
                                     else if (name.equals("gravityAcc")) {
                                         worldComponent.addParameter(new VmSubmodel.VmModelParameter("gravityAcc", "Modelica.SIunits.Acceleration", value, ""));
                                     }
                                 }
                             }
                         }
                     }

                     // only the first World parameter is used
                     break;
                 }
             } // for (iterate over main parameters)
         }


         // The World component gets every parameter of the graph, so names used in gravity
         // expressions resolve.
         if (worldComponent != null) {
                 // pass the parameters of the containing graph on to the World component
                 List entryParams = graph.getParameters();
                 if (entryParams != null) {
                    for (Object paramObj : entryParams) {
                        VmSubmodel.VmModelParameter parameter = (VmSubmodel.VmModelParameter)paramObj;
                        worldComponent.addParameter(parameter);
                    }
                 }
         }

         // Scan for non-SI unit conversion filters
         new VmUnitConversionFilter().apply(graph, subGraphs);

         // Add a linear transformation graph if one is required
         if (subGraphs.contains(VmUnitConversionFilter.LINEAR_TRANSFORMATION_GRAPH)) {
             graph.addSubsystem(VmUnitConversionFilter.LINEAR_TRANSFORMATION_GRAPH);
         }


         return worldComponent;
    }


    /**
     * Given a document, return the DAG of the filtered subsystem for the model
     * associated with the document.
     * 
     * @param doc
     *            the document
     * @param modelName
     *            the name of the model being exported, or null if it is the main model
     */
    public Dag getMultiBodySystem(VmDocumentModel doc, String modelName ) throws WmiNoReadAccessException {
        
        // Probe numbering restarts for each call.
        initProbeNames();

        // Generate the corresponding AST and fill it up with information from the document
        Map graphs = new HashMap();
        modelName = modelName != null ? modelName : doc.getModelName();
        populateGraphs(doc, graphs, -1, modelName);
        
        // Returns null if populateGraphs didn't create a graph for modelName, such as a library
        // model. flattenGraph would then fail.
        VmSimulationGraph graph = (VmSimulationGraph) graphs.get(modelName);

        // Flatten the graph, updating it in the process
        VmGraphComponent worldComponent = flattenGraph(doc, graph, graphs, false);

        VmDFPSubsystem dag = graph.filter(doc);
        if (dag == null) {
            // An empty list DAG stands in for a model that produces no subsystem.
            return DagUtil.createListDag();
        }
        
        if (worldComponent != null) {
            dag.addNode(worldComponent);
        }

        return dag.getDag();
    }


    /**
     * Given a document, generate the corresponding Modelica representation of the model
     * Note that, if the generate flag is not set, it is presumed that an existing
     * graph exists, and this is serialized, without performing any kind of
     * formatting on it.
     *
     * @param doc The document to generate Modelica for
     * @param saveName The name of the model being output
     * @param out The writer to use for output
     * @param generate Determines whether the model should be examined to generate
     *                 a new Modelica representation, or to use the existing one
     * @param useModels Explicitly use models, rather than blocks
     * @param mainIndex Specifies the index of the main graph
     * @param iconModel specifies the icon model of the model to use at the top of the diagram; when set,
     *                  it determines the main index.
     * @return True if everything succeeded, false otherwise.
     */
    public boolean saveTextDocument(VmDocumentModel doc, String saveName, Writer out, boolean generate, boolean useModels, int mainIndex, VmIconModel iconModel, String prependName) throws WmiNoReadAccessException, IOException {
        if (iconModel != null) {
            // The icon's model determines the main graph. This overrides any mainIndex that was
            // passed in.
            mainIndex = doc.indexOf(doc.getSubmodel(iconModel.getModelName()));
        }

        initProbeNames();

        // Generate the corresponding AST and fill it up with information from the document
        Map graphs = new HashMap();
        // populateGraphs may replace the supplied name with the model name at mainIndex. The
        // returned name selects the main graph.
        String mainName = populateGraphs(doc, graphs, mainIndex, saveName != null ? saveName : doc.getModelName());

        // Must run before the graph lookup below. It adds "::"-named copies of dotted graphs but
        // leaves the original keys in place.
        resolveUserLibraryReferences(graphs);
        
        VmSimulationGraph graph = (VmSimulationGraph) graphs.get(mainName);
        VmSimulationGraph main = null;

        // add a reference to the unique top level icon for the document
        if (iconModel != null) {
            // With an icon, the output is wrapped in a new "Main" model that contains the payload
            // graph plus one instance of the icon's model.
            main = new VmSimulationGraph("Main");
            if (graph != null) {
                // introduce a top_level model into the generated code.
                main.addSubsystem(graph);
            }

            // add the top level icon
            String defaultComponentPrefixes = ((VmSubmodelAttributeSet)iconModel.getSubmodel().getAttributesForRead()).getDefaultComponentPrefixes();
            defaultComponentPrefixes = defaultComponentPrefixes == null ? "" : defaultComponentPrefixes;
            VmGraphComponent topModelComponent = main.addNode(iconModel.getModelName(), iconModel.getComponentName(), false, defaultComponentPrefixes);

            // populate the parameters for the top level model - and set it up to reference the parameters for the top level model
            List params = iconModel.getParameters();
            if (params != null) {
                for (Object param : params) {
                    VmModelParameter topParam = (VmModelParameter) param;
                    main.addParameter(topParam);
                    // Each top-level parameter is bound to a same-named parameter of Main, so
                    // values flow down from the wrapper.
                    topModelComponent.addParameter(new VmModelParameter(topParam.getName(), topParam.getType(), DagUtil.createNameDag(topParam.getName()), ""));
                }
            }

            // add in any record/static parameters to the list of global parameters
            if (graph != null) {
                addParameterTables(graph, doc.getSubmodel(iconModel.getModelName()));
            }

            // add in all unique parameters from the stack up to the main model
            addInheritedParameters(main, iconModel, prependName);

            // Now add in parameters from graph which are not hidden in main
            if (graph == null) {
                // there's no payload here, so use main as the graph
                graph = main;
                // Without a payload graph, main itself becomes the output and there is no wrapper.
                main = null;
            }
            else {
                // iterate over the parameters in main and add all which are not overridden 
                // in the graph to the graph parameter list
                List params1 = main.getParameters();
                if (params1 != null) {
                    List params2 = graph.getParameters();
                    for (Object param1 : params1) {
                        VmModelParameter actualParam = (VmModelParameter)param1;
                        boolean isNew = true;
                        if (params2 != null) {
                            String paramName = actualParam.getName();
                            for (Object param2 : params2) {
                                if (paramName.equals(((VmModelParameter)param2).getName())) {
                                    isNew = false;
                                    break;
                                }
                            }
                        }

                        // the graph doesn't declare this parameter yet, so we make a local copy here
                        if (isNew) {
                            // A copy is added so that later changes to the graph's parameter do
                            // not alter main's list.
                            graph.addParameter(actualParam.createCopy());
                        }
                    }
                }
            }
        }

        if (graph != null) {
            if (generate) {
                // Build and populate the other graph elements from within the document to graph
                VmGraphComponent worldComponent = flattenGraph(doc, graph, graphs, useModels);

                // convert the ast into engine based DAG
                VmDFPSubsystem dag = graph.filter(doc);
                if (dag != null) {
                    if (worldComponent != null) {
                        dag.addNode(worldComponent);
                    }

                    // Generate Modelica from the engine-based DAG
                    VmMathEngine.VmEngineConnection connection = VmMathEngine.getConnection();
                    try {
                        // On generation failure the writer is flushed and false is returned.
                        // Nothing further is written, and the connection is still released.
                        if (!VmDFPSubsystem.generateModelica(doc, connection, graph, dag)) {
                            out.flush();
                            return false;
                        }
                    }
                    finally {
                        connection.release();
                    }

                    VmSimulation simulation = doc.getActiveSimulation();
                    if (simulation != null) {
                        // create a map from proto-graph variables to flat ports ; ie: map from A.B to A.B.C
                        simulation.buildPortMapping(dag);
                        simulation.addGraphParameters(graph);
                        if (worldComponent != null) {
                            simulation.addComponentParameters(worldComponent);
                        }
                    }
                }

                // generate lookup tables
                List tables = VmLookupTable.getLookupTables(doc, graph);
                VisualModelerFrameWindow mainFrame = VisualModelerFrameWindow.getInstance();
                if (mainFrame != null && tables.size() > 0) {
                    mainFrame.evaluationInfoUpdate(DagUtil.createStringDag("Lookup Tables: Generating equations..."));
                }
                long startTime = System.currentTimeMillis();
                VmMathEngine.VmEngineConnection connection = VmMathEngine.getConnection();
                try {
                    for (Object tabObj : tables) {
                        VmLookupTable table = (VmLookupTable) tabObj;

                        String command = table.getCommand();
                        if (command != null) {
                            VmSimulationPrepKernelAdapter adapter = new VmSimulationTablePrepAdapter(graph, table);
                            // The adapter is used as the monitor. The loop re-checks isComplete to
                            // guard against early wakeups, and an interrupt does not end the wait.
                            synchronized (adapter) {
                                connection.sendCommand(table.getCommand(), adapter);

                                // we wait for the evaluation to complete asynchronously.
                                // we can't return until the graph has been modified with custom tables.
                                while (!adapter.isComplete()) {
                                    try {
                                        adapter.wait();
                                    }
                                    catch (InterruptedException ex) {
                                    }
                                }
                            }
                        }
                        else {
                            // Tables without a kernel command are emitted directly as Modelica
                            // literals.
                            graph.addLiteral(table.getModelica(""));
                        }
                    }
                }
                finally {
                    long endTime = System.currentTimeMillis();
                    String finishMessage = "Lookup Tables: Done (" + VmMathEngine.getFormattedComputationTime((endTime - startTime)) + ")";
                    if (tables.size() > 0 && mainFrame != null) {
                        mainFrame.evaluationInfoUpdate(DagUtil.createStringDag(finishMessage));
                    }

                    // The connection is released and the timing message shown even if a table
                    // command throws.
                    connection.release();
                }

                // generate zipc blocks, if any
                List zipcBlocks = VmZipcBlock.getBlocks(doc, graph);
                for (Object zipcBlock : zipcBlocks) {
                    graph.addLiteral(((VmZipcBlock) zipcBlock).getModelica());
                }

                // add the graph parameters that main doesn't declare yet to main
                if (main != null) {
                    // dag is non-null only when a main wrapper exists and generation ran, so only
                    // then are graph parameters copied into main.
                    if (dag != null) {
                        List params1 = graph.getParameters();
                        List params2 = main.getParameters();

                        // the graph may have no parameters
                        if (params1 != null) {
                            List newParams = new ArrayList();

                            for (Object param1 : params1) {
                                VmModelParameter actualParam = (VmModelParameter)param1;
                                if (!containsParameter(params2, actualParam.getName())) {
                                    newParams.add(actualParam);
                                }
                            }

                            main.addParameters(newParams);
                        }
                    }

                    // From here on the wrapper, not the payload, is the model that is serialized.
                    graph = main;
                }

                graph.setMain(true);

                String modelicaText = graph.toString(getTextFlavor());

                // Setting dfp.debug to "true" echoes the generated text to stderr.
                String debug = System.getProperty("dfp.debug");
                if (debug != null && debug.equals("true")) {
                    System.err.println(modelicaText);
                }

                encode(modelicaText, out);
            }
            else {
                // Output the existing ast
                Set names = graphs.keySet();
                graph.setMain(true);
                String tablemdl = graph.toString();
                encode(tablemdl, out);
                Iterator iter = names.iterator();
                while (iter.hasNext()) {
                    String name = (String) iter.next();
                    if (!name.equals(saveName)) {
                        graph = (VmSimulationGraph) graphs.get(name);
                        tablemdl = graph.toString();
                        encode(tablemdl, out);
                    }
                }
            }
        }

        out.flush();
        return true;
    }

    /**
     * Null-safe name lookup. A null params list means "not contained".
     */
    private static boolean containsParameter(List<VmModelParameter> params, String paramName) {
        boolean result = false;
        if (params != null) {
            Iterator iter = params.iterator();
            while (iter.hasNext()) {
                VmModelParameter param = (VmModelParameter) iter.next();
                String name = param.getName();
                if (name != null && name.equals(paramName)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * This method recursively walks up the stack of models from the top level
     * VmIconModel adding the parameters of each top level icon to the current
     * simulation document
     * @param main
     *            the document to add the parameters to
     * @param component
     *            the current top level icon
     * @param prependName
     *            the parent of this component from the top level
     */
    private void addInheritedParameters(VmSimulationGraph main, VmIconModel component, String prependName) throws WmiNoReadAccessException {

        String parentName = null;
        VmIconModel parent = null;

        // split the prepend name into component and parent
        int ix = prependName.lastIndexOf(".");
        VmDocumentModel doc = (VmDocumentModel) component.getDocument();

        if (ix > 0) {
            // grab the components parent
            parentName = prependName.substring(0, ix);
            parent = findComponent(doc, parentName);

            if (parent != null) {
                // add the parent model parameters to the main.
                addAll(main, parent.getParameters());

                // add all parameter tables within that model to the main model parameters
                addParameterTables(main, doc.getSubmodel(parent.getModelName()));
            }

        } else {
            // add parameters of top level model (from global scope)
            VmSubmodel topParent = doc.getSubmodel("Main");
            if (topParent != null) {
                List params = ((VmSubmodelAttributeSet) topParent.getAttributesForRead()).getParameters();
                // prune off parameters used for simulation configuration.
                List tmp = new ArrayList();
                tmp.addAll(params);
                // The copy is pruned so that the simulation, world, multibody and playback
                // configuration parameters never reach the output. Main's own list is left
                // unchanged.
                pruneSimulationParameters(tmp);
                
                addAll(main, tmp);
                addParameterTables(main, topParent);
            }
        }

        if (parentName != null && parent != null) {
            // Recurses with the parent's path, for example "a.b.c", then "a.b", then "a", until
            // Main's globals are reached.
            addInheritedParameters(main, parent, parentName);
        }

    }

    /**
     * This method iterates over the global icons in a Modelica document model and adds
     * the parameters of those that are parameter tables
     * @param main model to add parameters to
     * @param parent model to scan for parameter table datasets
     * @throws WmiNoReadAccessException
     */
    private void addParameterTables(VmSimulationGraph main, VmSubmodel parent) throws WmiNoReadAccessException {
        // Only record icons contribute their parameters. The first parameter with a given name
        // wins, because addAll skips duplicates.
        VmDiagramModel model = parent.getDiagramCanvas();
        int count = model.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel child = model.getChild(i);
            if (child instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) child;
                if (icon.isRecord()) {
                    List parameters = icon.getParameters();
                    if (parameters != null && !parameters.isEmpty()) {
                        addAll( main, parameters );
                    }
                }
            }
        }
    }

    /**
     * Add only unique parameters to the simulation graph
     * 
     * @param doc
     * @param parents
     */
    private void addAll(VmSimulationGraph doc, List<VmModelParameter> parents) {
        if (parents != null) {
            List params = doc.getParameters();
            if (params == null) {
                params = new ArrayList();
                doc.setParameters( params );
            }

            for (Object parent : parents) {
                VmModelParameter actualParam = (VmModelParameter)parent;
                if (!containsName(params, actualParam.getName())) {
                    params.add(actualParam);
                }
            }
            doc.setParameters(params);
        }
    }
    
    /**
     * Iterates backwards so that removing an element does not shift unvisited indices.
     */
    private void pruneSimulationParameters( List<VmModelParameter> parents) {
        if (parents != null) {
            for (int i=parents.size()-1; i>=0; i--) {
                VmModelParameter param = parents.get(i);
                String name = param.getName();
                if (name.equals("simulation") || name.equals("world") ||
                        name.equals("multibody") || name.equals("playback")) {
                    parents.remove(i);
                }
            }
        }
    }
    
    /**
     * Throws on a null list and on a parameter with a null name only if string is null. The loop
     * does not stop early.
     */
    private boolean containsName(List<VmModelParameter> params, String string) {
        boolean contains = false;
        for (Object obj : params) {
            VmModelParameter parameter = (VmModelParameter)obj;
            if (string.equals(parameter.getName())) {
                contains = true;
            }
        }
        return contains;
    }

    /**
     * This method searches through the models associated with the given
     * document to find an VmIconModel that matches the path specified. The
     * form of the path should be dot-separated names, such as
     * myModel.mySubModel.myIcon.
     * @param doc
     *            the top level main document to search from downward
     * @param path
     *            a dot separated search string
     * @return the icon that was found of null if one could not be found at that
     *         path
     */
    private VmIconModel findComponent(VmDocumentModel doc, String path) {

        VmIconModel lastModel = null;

        // The read lock is held across the whole walk and is released even if a read throws.
        WmiModelLock.readLock(doc, true);
        try {
            // first check is the Main model
            VmSubmodel model = doc.getSubmodel("Main");
            if (model != null) {
                // check that searching is valid first.
                int ix = path.indexOf(".");
                // Each dotted segment is resolved to an icon in the current submodel, then the
                // search descends into that icon's model. A segment that can't be resolved stops
                // the descent early.
                while (ix > 0) {
                    // grab the left most component specifier
                    String name = path.substring(0, ix);

                    // search for the component specifier in the submodel
                    lastModel = getComponent(model, name);

                    // set up for next model in search
                    name = lastModel != null ? lastModel.getModelName() : null;
                    model = name != null ? doc.getSubmodel(name) : null;
                    if (model == null) {
                        break;
                    } else {
                        // substring to convert my.other.third into
                        // other.third and so on.
                        path = path.substring(ix + 1);
                        ix = path.indexOf(".");
                    }
                }
                

                // grab the last component specifier
                if (path.length() > 0) {
                    // The last segment is looked up in the final model. If that model is null,
                    // getComponent returns null.
                    lastModel = getComponent(model, path);

                    String name = lastModel != null ? lastModel.getModelName() : null;
                    model = name != null ? doc.getSubmodel(name) : null;
                }
            }

        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        finally {
            WmiModelLock.readUnlock(doc);
        }

        return lastModel;
    }

    /**
     * Searches through the given model and finds a component with name equal to that specified.
     * @param model
     *            The model to be searched
     * @param name
     *            The short name of the component to search for
     * @return If a component with name is found, then it will be returned.
     *         Otherwise null
     * @throws WmiNoReadAccessException
     */
    private VmIconModel getComponent(VmSubmodel model, String name) throws WmiNoReadAccessException {
        VmIconModel toReturn = null;
        if (model == null) {
            return null;
        }
        VmDiagramModel wrapper = model.getDiagramCanvas();

        int count = wrapper.getChildCount();

        for (int i = 0; i < count; i++) {
            WmiModel child = wrapper.getChild(i);
            if (child instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) child;
                String componentName = icon.getComponentName();
                
                // Only the short name after the last dot is compared, so "x.y.motor" matches
                // "motor".
                int ix = componentName.lastIndexOf(".");
                if (ix > 0) {
                    componentName = componentName.substring(ix + 1);
                }

                if (name.equals(componentName)) {
                    return icon;
                }
            }
        }

        return toReturn;
    }

    private void resolveUserLibraryReferences(Map<String, VmSimulationGraph> graphs) {
        // first gather up all references in the graphs also in libs
        Map renames = new HashMap();
        if (graphs != null) {
            Iterator iter = graphs.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                // Graphs under DFP.Custom keep their dotted names. Every other dotted key gets a
                // "::" copy, for example "Lib.Sub.M" becomes "Lib::Sub::M".
                if (!key.startsWith("DFP.Custom")) {
                    int ix = key.indexOf(".");
                    if (ix >= 0) {
                        String orig = key;
                        while (ix >= 0) {
                            key = key.substring(0, ix) + "::" + key.substring(ix + 1);
                            ix = key.indexOf(".");
                        }
                        renames.put(orig, key);
                    }
                }
            }
        }

        // now if we found any graphs to rename do the remapping
        if (!renames.isEmpty()) {
            // just move graphs to new names
            for (Object key : renames.keySet()) {
                // The copies are added under the new keys and the dotted keys remain, so both
                // names map to the same graph.
                graphs.put((String) renames.get(key), graphs.get(key));
            }

            // fix up graph internal references
            // * set all graphs class names in model graph and component references in component map
            if (graphs != null) {
                Iterator keys = graphs.keySet().iterator();
                while (keys.hasNext()) {
                    Object key = keys.next();
                    VmSimulationGraph aGraph = graphs.get(key);

                    // Model names and component class names are rewritten in every graph, so
                    // references use the "::" form.
                    String newKey = (String) renames.get(aGraph.getModelName());
                    if (newKey != null) {
                        aGraph.setModelName(newKey);
                    }

                    Iterator compKeys = aGraph.getNodes();
                    if (compKeys != null) {
                        while (compKeys.hasNext()) {
                            String compKey = (String) compKeys.next();
                            VmGraphComponent comp = aGraph.getNode(compKey);

                            newKey = (String) renames.get(comp.getClassName());
                            if (newKey != null) {
                                comp.setClassName(newKey);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes the string line by line, converting each line to UTF-8.
     * 
     * @param s
     *            the input string
     * @param out
     *            the file writer
     * @throws IOException
     */
    private void encode(String s, Writer out) throws IOException {
        // Parse the string into lines
        StringTokenizer st = new StringTokenizer(s, "\n");
        // Splitting on "\n" drops empty lines, and each written line ends with the platform
        // separator.
        while (st.hasMoreTokens()) {

            String original = st.nextToken();
            int len = original.length();

            // strip a leading control character
            if (len > 0 && original.charAt(0) < 32) {
                original = original.substring(1);
                len = original.length();
            }

            // strip trailing control characters, if any
            while (len >= 1 && original.charAt(len - 1) < 32) {
                len--;
            }
            if (len < original.length()) {
                original = original.substring(0, len);
            }

            // Encode String to UTF-8
            String utf8EncodedString = UTF8Encoder.convertUnicodeToUtf8(original);

            // Write the line in a file
            out.write(utf8EncodedString);
            out.write(NEWLINE);
        }
    }


    private void saveElements(VmSubmodel model, VmSimulationGraph graph) throws WmiNoReadAccessException {
        VmSubmodelAttributeSet attr = (VmSubmodelAttributeSet) model.getAttributesForRead();
        if (attr != null) {
            List equations = attr.getEquations();
            if (equations != null) {
                graph.addEquations(equations);
            }

            String modelica = attr.getModelica();
            if (modelica != null) {
                modelica = VmVersionUpdateHandler.removeAnnotations(modelica);
                graph.setModelica(modelica);
            }

            // for the top-level model (the [0] child), keep only copies of the
            // typed parameters that aren't DFP.World, with adjusted names.
            List parameters = attr.getParameters();
            WmiCompositeModel parent = model.getParent();
            // Only the top-level model, child 0 of its parent, gets this filtering. Other
            // submodels keep their parameter list as it is.
            if (parent.getChild(0) == model) {
                int count = parameters != null ? parameters.size() : 0;
                if (count > 0) {
                    List tmp = new ArrayList();
                    for (int i = 0; i < count; i++) {
                        VmModelParameter parameter = (VmModelParameter) parameters.get(i);

                        String type = parameter.getType();
                        // Parameters with a null type are dropped along with DFP.World. Copies are
                        // made so that name adjustment does not change the document.
                        if (type != null && !type.equals("DFP.World")) {
                            parameter = parameter.createCopy( );
                            Dag value = parameter.getValue();
                            Dag newDag = _nameAdjustor.update(value);
                            if (newDag != value) {
                                parameter.setValue(newDag);
                            }

                            tmp.add(parameter);
                        }
                    }

                    parameters = tmp;
                }
                else {
                    // A top-level model with no parameters adds none.
                    parameters = null;
                }
            }
            
            if (parameters != null) {
                graph.addParameters(parameters);
            }

            List states = attr.getState();
            if (states != null) {
                graph.addStates(states);
            }
        }
    }




    private void addProbes(VmDocumentModel doc, VmSimulationGraph graph) throws WmiNoReadAccessException {

        // Look for probe objects on the diagram that are children of the document model
        Iterator iter = doc.getProbes();
        while (iter.hasNext()) {
            VmProbeModel model = (VmProbeModel) iter.next();

            WmiAttributeSet set = model.getAttributesForRead();
            if (set instanceof ProbeAttributeSet) {
                // Inactive probes are skipped. Probe models whose attribute set is of another type
                // are treated as active.
                if (!((ProbeAttributeSet) set).isActive()) {
                    continue;
                }
            }

            VmConnectionModel connectionModel = model.getConnectionModel();
            if (connectionModel != null) {
                // This is CUT probe
                addCutProbe(doc, graph, model);
            }
            else {
                // This is a HOOK/TAP/PROBE
                addTapProbe(doc, graph, model);
            }
        }
    }


    private void addCutProbe(VmDocumentModel doc, VmSimulationGraph graph, VmProbeModel model) throws WmiNoReadAccessException {

        String containingModelClass = model.getContext();
        ProbeInfo probeInfo = model.getProbeInfo();
        if (probeInfo == null) {
            return;
        }

        List probeComponents = null;
        // Always true at this point, because a null probeInfo has already returned above.
        if (probeInfo != null) {
            probeComponents = probeInfo.getProbedComponents();
        }

        VmConnectionModel connection = model.getConnectionModel();

        String probename = model.getProbeName();
        String fromcon = connection.getStartPinName();
        String tocon = connection.getEndPinName();
        String name = connection.getConnectionName();

        // compute the full path name of the connection within the document
        // from the context of the probe
        if (containingModelClass != null && containingModelClass.length() > 0) {
            // Dots in the context become "::" to match the flattened naming, so "A.B" turns into
            // "A::B".
            int ix = containingModelClass.indexOf(".");
            while (ix > 0) {
                String left = containingModelClass.substring(0, ix);
                String right = containingModelClass.substring(ix + 1);
                containingModelClass = left + "::" + right;
                ix = containingModelClass.indexOf(".");
            }

            fromcon = containingModelClass + "::" + fromcon;
            tocon = containingModelClass + "::" + tocon;
            name = containingModelClass + "::" + name;
        }

        String cData = probeInfo.getPin1();
        // this just gets the component name so it can be found in the graph component
        String componentName = fromcon;
        if (componentName != null) {
            int ix = componentName.lastIndexOf(".");
            if (ix > 0) {
                componentName = componentName.substring(0, ix);
            }
            VmGraphComponent comp = graph.getNode(componentName);
            applyInheritedParameters(probeInfo, cData, comp);
        }

        componentName = probeInfo.getPin1(probename);
        String probePin2 = probeInfo.getPin2(probename);

        // The connection is looked up by its "::"-qualified name. If the connection is not in this
        // graph, which is the submodel case, nothing is added.
        VmGraphConnection connectionComp = graph.getConnections().get(name);
        if (connectionComp != null)  {

            // put probe on graph
            graph.addProbe(probename + "model", probeInfo);
            graph.addNode(probename + "model", probename, false, "");

            // The cut probe splits the original connection in two. The first half keeps the
            // original name and ends at pin1, and the second half, named "<probe>::<name>", runs
            // from pin2 to the old end.
            graph.removeConnection(name);
            String from = connectionComp.getConnectFrom();
            String to = connectionComp.getConnectTo();

            // add from fromcon to probe pin1
            graph.addConnection(name, from, componentName);

            // add tocon to probe pin2
            graph.addConnection(probename + "::" + name, to, probePin2);

            addProbeVariables(graph, probename, probeComponents);
        }
    }

    private void addTapProbe(VmDocumentModel doc, VmSimulationGraph graph, VmProbeModel model) throws WmiNoReadAccessException {

        String containingModelClass = model.getContext();
        List probeComponents = null;
        ProbeInfo probeInfo = model.getProbeInfo();
        if (probeInfo == null) {
            return;
        }
        probeComponents = probeInfo.getProbedComponents();

        // A model without probe info has already returned above.
        String probeInfoName = probeInfo.getPin1();
        String hookName = probeInfoName;
        String componentName = hookName;
        String probedName = probeInfoName;

        int ix = componentName.lastIndexOf(".");
        if (ix > 0) {
            componentName = componentName.substring(0, ix);
            probedName = probedName.substring(ix + 1);
        }

        if (containingModelClass != null && containingModelClass.length() > 0) {
            ix = containingModelClass.indexOf(".");
            while (ix > 0) {
                String left = containingModelClass.substring(0, ix);
                String right = containingModelClass.substring(ix + 1);
                containingModelClass = left + "::" + right;
                ix = containingModelClass.indexOf(".");
            }

            componentName = containingModelClass + "::" + componentName;
        }

        String classname = componentName;
        VmGraphComponent comp = graph.getNode(componentName);
        if (comp != null) {
            probeInfoName = comp.getClassName();

            classname = doc.findClassnameForModel(invertModelicaFormatting(probedName), invertModelicaFormatting(probeInfoName));

            applyInheritedParameters(probeInfo, classname, comp);
        }
        else {
            // check whether the probed name resolves to a node of its own
            String nodeName = componentName + "::" + probedName;
            VmGraphComponent probedNode = graph.getNode(nodeName);
            if (probedNode != null) {
                classname = probedNode.getClassName();
                probedName = nodeName;
                hookName = probedName;

                applyInheritedParameters(probeInfo, classname, probedNode);
            }
        }

        String probeName = model.getProbeName();
        if (probedName.length() == 0) {
            return;
        }

        boolean isConnector = true;
        probeInfo.setClassname(classname);

        // We have to find the definition of the probed component to check whether or not
        // it is a connector.  If it is, it's straightforward.  If it isn't, then we follow
        // a different (harder) workflow
        VmSubmodel submodel = doc.getSubmodel(classname);
        if (submodel != null) {
            isConnector = submodel.isConnector();
        }
        // Built-in scalar types have no submodel definition, so they are treated as connectors
        // regardless of the lookup above.
        if (classname.equals("Real") ||
                classname.equals("Integer") ||
                classname.equals("Boolean"))
        {
            isConnector = true;
        }

        String probePin = probeInfo.getPin1(probeName);

        // Check that the probed component is in the set of component names of the graph.  If it isn't, then
        // this probe isn't relevant for this graph (i.e., a sub-model probe)
        String connectFrom = hookName;
        if (containingModelClass != null && containingModelClass.length() > 0) {
            // The hook name may already carry the context prefix, for example when it was replaced
            // by a resolved node name. The prefix is added only when it is missing, so it is never
            // doubled.
            if (!connectFrom.startsWith(containingModelClass)) {
                connectFrom = containingModelClass + "::" + connectFrom;
            }
        }

        String containingModelName = connectFrom;
        int index = containingModelName.lastIndexOf(".");
        if (index > 0) {
            containingModelName = containingModelName.substring(0, index);
        }

        // Now check for the existence of the component
        Iterator iter = graph.getComponentNames();
        boolean found = false;
        while (iter.hasNext()) {
            String existingComponentName = (String) iter.next();
            if (existingComponentName.equals(containingModelName)) {
                found = true;
                break;
            }
        }

        // The probe is added only when its host component is a direct component of this graph.
        // Probes placed inside a submodel are handled when that submodel's graph is built.
        if (!found) {
            // The probe is relevant to a sub-model, so skip it
            return;
        }

        // Add the graph nodes and connection for the probe
        String probeModelName = probeName + "model";
        graph.addProbe(probeModelName, probeInfo);
        graph.addNode(probeModelName, probeName, false, "");

        // A connector, or a plain Real/Integer/Boolean, is wired to the probe pin with a connect.
        // Any other class gets a generated body of mirrored state variables and equations instead.
        if (isConnector) {
            graph.addConnection(probeName + "::connect", connectFrom, probePin);
            probeInfo.markAsTapProbe();
        }
        else {
            StringBuffer probeBody = new StringBuffer();
            WmiAttributeSet attributes = submodel.getAttributesForRead();
            Map<String, VmModelStateVariable> stateVariables = new HashMap<String, VmModelStateVariable>();

            if (attributes instanceof VmSubmodelAttributeSet) {
                List state = ((VmSubmodelAttributeSet) attributes).getState();
                if (state != null) {
                    Iterator iterState = state.iterator();
                    while (iterState.hasNext()) {
                        VmModelStateVariable var = (VmModelStateVariable) iterState.next();
                        stateVariables.put(var.getName(), var);
                    }
                }
            }

            if (probeComponents != null && probeComponents.size() > 0) {
                for (Object component : probeComponents) {
                    ProbeComponent probeComponent = (ProbeComponent) component;
                    String probeComponentDisplayName = probeComponent.getDisplayName();
                    String probeComponentName = probeComponent.getName();

                    if (probeComponentDisplayName == null || probeComponentDisplayName.length() == 0) {
                        probeComponentDisplayName = "value";
                    }

                    VmModelStateVariable stateVar = stateVariables.get(probeComponentName);
                    // A probed component with no matching state variable yields output only when
                    // it is a derivative. Otherwise it is skipped, though addProbeVariables still
                    // registers its variable.
                    if (stateVar == null) {
                        if (probeComponent instanceof DifferentiatedProbeComponent) {
                            String temporaryVarName = probeComponent.getName();
                            probeBody.append("    Real ");
                            probeBody.append(VmModelicaNameFormatter.formatName(temporaryVarName));
                            probeBody.append(";");
                            probeBody.append(NEWLINE);

                            StringBuffer equationBuf = new StringBuffer();
                            equationBuf.append(VmModelicaNameFormatter.formatName(probeName + "." + probeComponentDisplayName));
                            equationBuf.append(" = ");
                            ProbeComponent probedComp = probeComponent;
                            int diffCount = 0;
                            // Each DifferentiatedProbeComponent layer adds one der( and counts it,
                            // then the chain is walked to its base. Two layers on base "v" give
                            // "p.value = der(der(c.v))".
                            while (probedComp instanceof DifferentiatedProbeComponent) {
                                equationBuf.append("der(");
                                diffCount++;
                                probedComp = ((DifferentiatedProbeComponent) probedComp).getBase();
                            }

                            equationBuf.append(VmModelicaNameFormatter.formatName(componentName + "." + probedComp.getName()));

                            // Closes exactly as many parentheses as der( calls were opened, so the
                            // equation stays balanced.
                            for (int i = 0; i < diffCount; i++) {
                                equationBuf.append(")");
                            }

                            graph.addEquation(equationBuf.toString());
                        }

                        continue;
                    }

                    String stateVarType = stateVar.getType();
                    probeBody.append("    ");
                    if (stateVar.isDiscrete()) {
                        probeBody.append("discrete ");
                    }
                    probeBody.append(VmModelicaNameFormatter.formatName(stateVarType));
                    probeBody.append(" ");
                    probeBody.append(VmModelicaNameFormatter.formatName(probeComponentDisplayName));
                    Dag dimensions = stateVar.getDimensions();
                    if (dimensions != null) {
                        List nodeParams = null;
                        if (comp != null) {
                            nodeParams = comp.getParameters();
                        }
                        // resolve numeric to local names
                        if (nodeParams != null) {
                            // Numeric dimension entries are resolved against the host component's
                            // parameters, so the probe's declaration refers to the same sizes.
                            dimensions = VmAttachProbe.resolveNumeric(null, dimensions, nodeParams);
                        }
                    }
                    if (dimensions != null && dimensions.getType() == 30) {
                        int len = dimensions.getLength();
                        if (len > 0) {
                            // Since len is already known to be positive here, arrayDefined is
                            // always true and the ZERO check below never runs.
                            boolean arrayDefined = (len > 0);
                            if (!arrayDefined) {
                                arrayDefined = !DagConstants.ZERO.equals(dimensions.getChild(0));
                            }
                            if (arrayDefined) {
                                MODELICA_DIMENSION_FORMATTER.print(dimensions, probeBody);
                            }
                        }
                    }
                    probeBody.append(";");
                    probeBody.append(NEWLINE);

                    StringBuffer equationBuf = new StringBuffer();
                    String fromEquationName = probeName + "." + probeComponentDisplayName;
                    String toEquationName = componentName + "." + probeComponentName;
                    equationBuf.append(VmModelicaNameFormatter.formatName(fromEquationName));
                    equationBuf.append(" = ");
                    // Emits "probe.display = component.state", binding the probe's declared local
                    // variable to the probed component's state variable of the same name.
                    equationBuf.append(VmModelicaNameFormatter.formatName(toEquationName));
                    graph.addEquation(equationBuf.toString());
                }
            }

            probeInfo.setStateProbeSensorBody(probeBody.toString());
        }
        addProbeVariables(graph, probeName, probeComponents);
    }


    /**
     * Convert slashified names to unicode.
     * It would be nice to find some lang fcns do de-slashify.
     * Util's Slashifier slashify name ok, but there appears to be no inverse operation.
     * @param name
     * @return de-slashified name
     */
    private String invertModelicaFormatting(String name) {

        // first replace some common substitutions
        name = name.replaceAll("'", "");
        name = name.replaceAll("::", ".");

        // now iterate over embedded codes
        int ix1 = name.indexOf("&");
        while (ix1 >= 0) {
            int ix2 = name.indexOf(";", ix1);
            if (ix2 > 0) {
                String ucs = name.substring(ix1 + 1, ix2);
                if (ucs.startsWith("#")) {
                    try {
                        int ch = Integer.parseInt(ucs.substring(1));
                        String left = ix1 > 0 ? name.substring(0, ix1) : ("");
                        String right = ix2 < name.length() ? name.substring(ix2 + 1) : ("");
                        name = left + (char) ch + right;
                        ix1 = name.indexOf("&", ix1 + 1);
                    }
                    catch (NumberFormatException ex) {
                        WmiErrorLog.log(ex);
                        break;
                    }
                }
                else {
                    break;
                }
            }
            else {
                break;
            }
        }

        return name;
    }

    /**
     * Add the variables associated with probed subcomponents
     */
    private void addProbeVariables(VmSimulationGraph graph, String hookName, List<ProbeComponent> probeComponents) {
        if (probeComponents != null) {
            for (Object component : probeComponents) {
                ProbeComponent probeComponent = (ProbeComponent) component;
                String probeComponentDisplayName = probeComponent.getDisplayName();
                if (probeComponentDisplayName == null || probeComponentDisplayName.length() == 0) {
                    probeComponentDisplayName = "value";
                }
                String var = hookName + "." + probeComponentDisplayName;
                int[] dims = probeComponent.getDimensions();
                if (dims == null || dims.length == 0) {
                    // not an array, so we don't have to care
                    // about probing indices
                    graph.addProbeVariable(var);
                    continue;
                }
                else {
                    // Only the first dimension is walked. Indices are 0-based here and passed on
                    // 1-based, so for dims {3} with index 1 probed, only index 2 is added.
                    for (int i = 0; i < dims[0]; i++) {
                        // verify which indices are probed
                        if (probeComponent.isProbed(i)) {
                            // addProbeVariable(String, int) is using 1-indexing, so we have to put i+1
                            graph.addProbeVariable(var, i + 1);
                        }
                    }
                }
            }
        }

    }

    public void applyInheritedParameters(ProbeInfo probeInfo, String classname, VmGraphComponent comp) {
        // Only the classes listed in _inheritedparameters have pin parameters. For those, each
        // component parameter whose name is in the list is copied onto the probe's pins.
        String[] strings = _inheritedparameters.get(classname);
        if (strings != null) {

            if (comp != null) {
                List parameters = comp.getParameters();

                // A listed class whose component has null parameters throws here, because
                // parameters is used without a check.
                Iterator iter = parameters.iterator();
                while (iter.hasNext()) {
                    VmModelParameter param = (VmModelParameter) iter.next();

                    for (int i = 0; i < strings.length; i++) {
                        if (strings[i].equals(param.getName())) {
                            probeInfo.addPinParameter(param);
                            break;
                        }
                    }
                }
            }
        }
    }

    public void initProbeNames() {
        _probenum = 0;
    }

    public String getNextProbeName() {
        ++_probenum;
        return "Probe" + _probenum;
    }

    private void saveComponents(VmDocumentModel model, int diagramIndex, VmSimulationGraph graph, Map<String, String> connectorRenames) throws WmiNoReadAccessException {
        // paramSet starts with the graph's own parameters. A record parameter that is already
        // declared, or seen in two records, is dropped instead of being added.
        Set paramSet = new HashSet();
        Map recordParams = new TreeMap();

        List params = graph.getParameters();
        if (params != null) {
            for (Object obj : params) {
                VmModelParameter param = (VmModelParameter)obj;
                paramSet.add(param.getName());
            }
        }
        
        VmDiagramModel diagram = model.getDiagramCanvas(diagramIndex);
        // build up a list of components to list in the module
        int count = diagram.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel child = diagram.getChild(i);

            if (child instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) child;

                String className = icon.getModelName();
                // Remove the Interfaces.RealInput modifier
                if (className.equals("Modelica.Blocks.Interfaces.RealInput") || className.equals("Modelica.Blocks.Interfaces.RealOutput")) {
                    className = "RealConnector";
                }

                // Remove the Interfaces.BooleanInput modifier
                if (className.equals("Modelica.Blocks.Interfaces.BooleanInput") || className.equals("Modelica.Blocks.Interfaces.BooleanOutput")) {
                    className = "BooleanConnector";
                }

                // Remove the Interfaces.IntegerInput modifier
                if (className.equals("Modelica.Blocks.Interfaces.IntegerInput") || className.equals("Modelica.Blocks.Interfaces.IntegerOutput")) {
                    className = "IntegerConnector";
                }

                String componentName = icon.getComponentName();
                VmIconAttributeSet attributes = (VmIconAttributeSet) icon.getAttributesForRead();
                boolean isProtected = attributes.isProtected();

                if (attributes.isActive()) {
                    // append dimensions, if any
                    Dag dims = attributes.getDimensions();
                    if (dims != null) {
                        // update the syntax to account for exponentiation.
                        dims = VmSyntaxTools.refineSyntax(dims);

                        // Dimensions are appended as a suffix, as in "C[3]". The suffix is
                        // stripped again before the class submodel is looked up.
                        String dimsReplacement = DagBuilder.lPrint(dims, PRINT_OPTIONS);
                        if (dimsReplacement != null) {
                            className += dimsReplacement;
                        }
                    }

                    // Dotted component names are shortened to the final segment, and the mapping
                    // is recorded so that connections referring to the long name can be rewritten.
                    int ix = componentName.lastIndexOf('.');
                    if (ix >= 0) {
                        String name = componentName.substring(ix + 1);
                         connectorRenames.put(componentName, name);
                         componentName = name;
                    }

                    // Check if we have a record for the parameters
                    if (icon.isRecord()) {
                        List recParams = icon.getParameters();
                        if (recParams != null && !recParams.isEmpty()) {
                            for (Object recParam : recParams) {
                                VmModelParameter param = (VmModelParameter)recParam;
                                String name = param.getName();

                                // Add the parameter name to the set if it isn't already there
                                if (!paramSet.contains(name)) {
                                    paramSet.add(name);
                                    recordParams.put(name, param);
                                }
                                else {
                                    // We already saw this parameter (presumably in the global scope), so we ignore
                                    recordParams.remove(name);
                                }
                            }
                        }
                    }

                    // Write out each component
                    VmSubmodel submodel = icon.getSubmodel();
                    String defaultComponentPrefixes = "";
                    if (submodel != null) {
                        defaultComponentPrefixes = ((VmSubmodelAttributeSet)submodel.getAttributesForRead()).getDefaultComponentPrefixes();
                    }
                    VmGraphComponent comp = graph.addNode(className, componentName, isProtected, defaultComponentPrefixes);

                    // save out any individual component parameters (differ from record params
                    // in that they are substituted.
                    params = icon.getParameters();
                    if (params != null && !params.isEmpty()) {
                        for (Object param : params) {
                            VmModelParameter actualParam = (VmModelParameter)param;
                            actualParam = actualParam.createCopy( );
                            Dag value = actualParam.getValue();
                            Dag newDag = _nameAdjustor.update(value);
                            if (newDag != value) {
                                actualParam.setValue(newDag);
                            }

                            comp.addParameter(actualParam);
                        }
                    }

                    // save out any component overrides
                    List overrides = attributes.getOverrides();
                    if (overrides != null) {
                        for (Object obj : overrides) {
                            VmModelOverride override = (VmModelOverride)obj;

                            String name = override.getKey();
                            String type = override.getType();
                            if ( (type == null || type.length() == 0) && submodel != null) {
                                String stateName = name;
                                // Overrides without a type take it from the state variable they
                                // target. "x.start" looks up the state "x".
                                if (stateName.endsWith(".start")) {
                                    stateName = stateName.substring(0, stateName.length()-".start".length());
                                }

                                VmModelProperty property = submodel.getState(stateName);
                                if (property != null) {
                                    type = property.getType();
                                }
                            }

                            Dag value = override.getValue();
                            VmModelParameter actualParam = null;
                            // Start-value overrides become a parameter named after the variable,
                            // marked with "initial" and the initial-condition kind.
                            if (name.endsWith(".start")) {
                                int iindex = name.lastIndexOf(".");
                                String tname = name.substring(0, iindex);
                                VmModelOverride.InitialConditionType ictype = override.getInitialConditionType();
                                actualParam = new VmModelParameter(tname, type, value, "");
                                actualParam.addExtraField("initial", DagUtil.createStringDag(tname));
                                actualParam.addExtraField("icType", DagUtil.createStringDag(ictype.toString()));
                            }
                            else {
                                actualParam = new VmModelParameter(name, type, value, "");
                            }

                            if (actualParam != null) {
                                Dag units = override.getUnits();
                                if (units != null) {
                                    actualParam.addExtraField("displayunit", units);
                                }

                                comp.addParameter(actualParam);
                            }
                        }
                    }

                    // Extract the connectors for the icon model
                    // strip dimensions before looking up the model
                    int sq = className.indexOf("[");
                    if (sq > 0) {
                        className = className.substring(0, sq);
                    }
                    VmSubmodel classSubmodel = model.getSubmodel(className);
                    if (classSubmodel != null) {

                        VmDiagramModel classDiagram = classSubmodel.getDiagramCanvas();

                        // populate the connectors for this model
                        int childCount = classDiagram.getChildCount();
                        for (int j = 0; j < childCount; j++) {
                            WmiModel possibleConnector = classDiagram.getChild(j);
                            if (possibleConnector instanceof VmIconModel) {
                                VmIconModel connector = (VmIconModel) possibleConnector;
                                if (connector.isConnector()) {
                                    String pinName = connector.getComponentName();
                                    // get only the short name for the pin
                                    int pinIx = pinName.lastIndexOf(".");
                                    if (pinIx > 0) {
                                        pinName = pinName.substring(pinIx + 1);
                                    }
                                    comp.addPort(pinName);
                                }
                            }
                        }
                    }

                }

            }
        }

        // TreeMap iteration adds the record parameters in name order.
        for (Object nameObj : recordParams.keySet()) {
            String name = (String)nameObj;
            VmModelParameter recParam = (VmModelParameter)recordParams.get(name);
            VmSubmodel.VmModelParameter param = new VmSubmodel.VmModelParameter(name, recParam.getType(),
                                                             recParam.getValue(), "");

            Map extraFields = recParam.getExtraFields();
            if (extraFields != null) {
                for (Object extraFieldKey : extraFields.keySet()) {
                    param.addExtraField(((String)extraFieldKey),
                                        ((Dag)extraFields.get(extraFieldKey)));
                }
            }

            graph.addParameter(param);
        }

    }

    private void saveConnectStatements(VmDocumentModel model, int diagramIndex, VmSimulationGraph graph, Map<String, String> connectorRenames) throws WmiNoReadAccessException {
        // Save out the connections for the Modelica-renamed components
        VmDiagramModel diagram = model.getDiagramCanvas(diagramIndex);
        int count = diagram.getChildCount();
        for (int i = 0; i < count; i++) {
            WmiModel child = diagram.getChild(i);
            if (child instanceof VmConnectionModel) {
                VmConnectionModel connection = (VmConnectionModel) child;

                String fromPin = getUpdatedConnectorName(connection.getStartPinName(), connectorRenames);
                String toPin = getUpdatedConnectorName(connection.getEndPinName(), connectorRenames);

                WmiAttributeSet attributes = child.getAttributesForRead();
                if (!(attributes instanceof ConnectionAttributeSet) || (((ConnectionAttributeSet) attributes).isActive())) {

                    // Connections with a missing end, or a pin connected to itself, are not
                    // emitted. A warning names one end, but only when the diagram belongs to a
                    // submodel.
                    if (fromPin != null && toPin != null && !fromPin.equals(toPin)) {
                        graph.addConnection(connection.getConnectionName(), fromPin, toPin);
                    }
                    else {
                        String danglingName = fromPin != null ? fromPin : toPin;
                        if (danglingName != null) {
                            WmiCompositeModel parent = diagram.getParent();
                            if( parent instanceof VmSubmodel ) {
                                String modelName = ((VmSubmodel) parent).getModelName( );
                                String[] replacementParams = new String[] { modelName, danglingName };
                                reportWarning("Dangling_Connection", replacementParams);
                            }
                        }
                    }
                }
            }
        }
    }

    private void reportWarning(String key, String[] replacementVals) {
        VisualModelerFrameWindow mainFrame = VisualModelerFrameWindow.getInstance();
        if (mainFrame != null) {
            String warning = getResource(key);
            String warningTitle = getResource("Simulation_Warning");
            if (replacementVals != null) {
                for (int i = 0; i < replacementVals.length; i++) {
                    // "%1", "%2", and so on in the resource text are replaced in order. The values
                    // are regex replacements, so '$' or '\' in a name affects the result.
                    warning = warning.replaceAll("%" + (i + 1), replacementVals[i]);
                }
            }
            mainFrame.evaluationInfoUpdate(DagUtil.createStringDag(warningTitle + ":  " + warning));
        }
    }

    /**
     * Rewrites a pin either by an exact match or by its owning component. With the mapping
     * "a.b"→"b", "a.b.p" becomes "b.p".
     */
    protected String getUpdatedConnectorName(String connectorName, Map<String, String> connectorRenames) {
        String newName = connectorName;

        // we will check to see if we need to replace two names:
        //    1. name specified directly in the map
        //    2. name specified when truncated.

        if (connectorRenames.containsKey(connectorName)) {
            newName = connectorRenames.get(connectorName);
        }
        else if (connectorName != null) {
            int ix = connectorName.lastIndexOf('.');
            if (ix >= 0) {
                String shortName = connectorName.substring(0, ix);

                if (connectorRenames.containsKey(shortName)) {
                    newName = connectorRenames.get(shortName) + connectorName.substring(ix);
                }
            }
        }

        return newName;
    }

    protected static class NameAdjustor extends VmDagAdjustor {
        boolean enablePiRemap = true;
        protected Dag postfixUpdate(Dag item) {
            Dag _resultItem = item;
            // Type 8 is a name. MathML entity names are resolved, and "pi" becomes "Pi" except
            // inside subscripts.
            if (item.getType() == 8) {
                // name might be MathML representation of Greek symbol.
                // Such names are installed by Typesetting I/O filters
                // into the symbol table, and will thus evaluate correctly
                String name = item.getData();
                String mappedName = VmInspectorEditFieldModel.resolveMathMLEntities(name);

                // handle Pi on the way out
                if (enablePiRemap && mappedName.equals("pi")) {
                    mappedName = "Pi";
                }

                // This is a reference comparison. A new name DAG is created only when the resolver
                // returned a different string object.
                if (mappedName != name) {
                    _resultItem = DagUtil.createNameDag(mappedName);
                }
            }
            else if (item.getType() == 10) {
                // subscripted names are flattened into a single name; a _ is
                // inserted when the index is a name or the base name ends in
                // a digit, so that names like "x1" with index 1 become "x1_1"
                // and don't alias array references "x1[1]"

                // disable the pi to Pi remap inside subscripts.
                enablePiRemap = false;

                Dag indicies = item.getChild(0);
                if (indicies.getType() == 8) {
                    Dag indexDag = item.getChild(1);
                    // A single-element list index (type 29) is unwrapped, so x[[1]] is treated
                    // like x[1].
                    if (indexDag.getType() == 29 && indexDag.getLength() == 1) {
                        // indexes are often wrapped in a list
                        // strip them off here
                        indexDag = indexDag.getChild(0);
                    }

                    // recursivley call adjustor to get standard processing done.
                    indicies = postfixUpdate(indicies);
                    indexDag = postfixUpdate(indexDag);

                    boolean insertBreak = false;
                    if (indexDag.getType() == 8) {
                         insertBreak = true;
                    }
                    else {
                        // positive test condition is string component ends in a digit
                        String str = indicies.getData();
                        if( str !=null && str.length( ) > 0 
                                && Character.isDigit(str.charAt(str.length( ) - 1))) {
                            insertBreak = true;
                        }
                    }
                    
                    if (insertBreak) {
                        // then concat with a break
                        _resultItem = DagUtil.createNameDag(indicies.getData()
                                                            + "_"
                                                            + indexDag.getData());
                    }
                    else {
                        // else concat without a break
                        _resultItem = DagUtil.createNameDag(indicies.getData()
                                                            + indexDag.getData());
                    }

                }

                // the pi remap is disabled only within the subscript - re-enable it
                enablePiRemap = true;
            }
            else if (item.getType() == 18 && (DagUtil.isFunctionNamed(item, ".")
                     || DagUtil.isFunctionNamed(item, "Typesetting:-delayDotProduct"))) {
    
                // construct an external name
                Dag list = item.getChild(1);
                int len = list.getLength();

                // make sure all elements are names to continue processing
                boolean allConst = true;
                // Dot products are merged into one dotted name only when every operand is a plain
                // name, so "a.b" stays a single reference.
                for (int i = 0; i < len; i++) {
                    if (list.getChild(i).getType() != 8) {
                        allConst = false;
                        break;
                    }
                }

                if (allConst) {
                    // rebuild into an external name with dots
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < len; i++) {
                        if (buf.length() > 0) {
                            buf.append(".");
                        }
                        buf.append(list.getChild(i).getData());
                    }

                    // extract them from dag(list(dag(name), ...))
                    _resultItem = DagUtil.createNameDag(buf.toString());
                }
            }

            return _resultItem;
        }
    }
}
