package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmPlotInspector;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSimulationOptions;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgGraphicsFactory;
import com.tallezo.visualmodeling.plot.WindowConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Class that encapsulates all the knowledge about a simulation operation on
 * the Modelica model encapsulated by a VmDocumentModel object
 * 
 */
public class VmSimulation {

    /**
     * Maps a verbosity choice 0..3 to a Maple infolevel, e.g. choice 2 gives level 3; an infoLevel
     * above 3 indexes past the end and throws.
     */
    private static final int[] CHOICE_TO_LEVEL = {0, 1, 3, 5};
    
    private static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
    
    protected static final String NEWLINE = System.getProperty("line.separator");
    
    private static final String INVALID_END_TIME_TITLE = "Invalid_End_Time_Title";
    private static final String INVALID_END_TIME_MESSAGE = "Invalid_End_Time_Message";
    
    private static final String INVALID_MAX_STEPS_TITLE = "Invalid_Max_Steps_Title";
    private static final String INVALID_MAX_STEPS_MESSAGE = "Invalid_Max_Steps_Message";
    
    private static final String INVALID_PLOT_POINTS_TITLE = "Invalid_Plot_Points_Title";
    private static final String INVALID_PLOT_POINTS_MESSAGE = "Invalid_Plot_Points_Message";
    
    private static final String INVALID_FPS_TITLE = "Invalid_Fps_Title";
    private static final String INVALID_FPS_MESSAGE = "Invalid_Fps_Message";
    
    private static final String INVALID_PLAYBACK_TIME_TITLE = "Invalid_Playback_Time_Title";
    private static final String INVALID_PLAYBACK_TIME_MESSAGE = "Invalid_Playback_Time_Message";
    
    public static final String BOUNDARY_NODE_PREFIX = "Main.DFPSubsys1inst.";
    
    private static final boolean DISPLAY_PORT_MAPPING = false;

    private static final boolean DISPLAY_PARAM_RESOLUTION = false;

    /**
     * Marks an alias value that a later non-replaceable mapping may overwrite; a value without
     * this prefix is fixed once set.
     */
    private static final String REPLACEABLE_MAPPING_PREFIX = "@@";
    
    private String _dataRecordCommand = null;
    private String _2DplotCommand = null;
    private String _3DvisualizationCommand = null;
    
    private Map<String, String> _portAlias = new HashMap<String, String>();
    
    private Set<String> _boundaryPorts = new TreeSet<String>();

    private Map<String, VmDataListener.RequiredData> _requestedPorts = new HashMap<String, VmDataListener.RequiredData>();
    private Map<String, Integer> _recordPorts = new HashMap<String, Integer>();
    
    private Map<String, float[][]> _positionData = new HashMap<String, float[][]>();
    private Map<String, float[][]> _rotationData = new HashMap<String, float[][]>();
        
    private Map<String, String> _componentTypeMap = new HashMap<String, String>();
    private Map<String, Dag> _vizParamMap = new HashMap<String, Dag>();
    private Map<String, Dag> _globalParamMap = new HashMap<String, Dag>();
    
    private float[] _timeData = null;
    
    private float _relativePlaybackSpeed = 1.0f;
    
    private boolean _animate = true;
    
    private VmDocumentModel _docModel;
    
    private float _radius;
    
    private VmMathEngine.VmEngineConnection _engine;
    
    VmVisualizationDataListener _listener;
    
    Vector<VmDataListener> _dataListeners = null;
    
    /**
     * Create a new instance of VmSimulation
     * @param docModel VmDocumentModel
     * @param engine VmEngineConnection
     * @param listener KernelListener
     */
    public VmSimulation(VmDocumentModel docModel, VmMathEngine.VmEngineConnection engine, KernelListener listener) {
        _docModel = docModel;
        _engine = engine;
        _listener = new VmVisualizationDataListener(this, listener, docModel);
    }
    
    /**
     * Retrieve the connection to the Maple engine used
     * by this simulation
     * @return a connection to the engine
     */
    public VmMathEngine.VmEngineConnection getConnection() {
        return _engine;
    }
    
    /**
     * Retrieve the kernel results listener that handles the visual
     * rendering of this simulation.
     * @return a VmVisualizationDataListener
     */
    public VmVisualizationDataListener getListener() {
        return _listener;
    }
    
    /**
     * Return the collection of requested ports
     * @return the Set of requested port names
     */
    public Set<String> getRequestedPorts() {
        return _requestedPorts.keySet();
    }
    
    
    /**
     * Retrieve the model associated with this simulation
     * @return the VmDocumentModel simulated by this object
     */
    public VmDocumentModel getDocument() {
        return _docModel;
    }
    
    
    /**
     * Return the Map of port names to their associated alias
     * @return Map
     */
    public Map<String, String> getPortAlias() {
        return _portAlias;
    }
    
    /**
     * Set the port alias map
     * @param mappings Map
     */
    public void setPortAlias(Map<String, String> mappings) {
        _portAlias = mappings;
    }
    
    /**
     * Return the Map of port names to model record indices
     * @return Map
     */
    public Map<String, Integer> getRecordPorts() {
        return _recordPorts;
    }
    
    /**
     * Set the record port map
     * @param mappings Map
     */
    public void setRecordPorts(Map<String, Integer> mappings) {
        _recordPorts = mappings;
    }
    
    /**
     * Return the Map of port names to their associated type
     * @return Map
     */
    public Map<String, String> getComponentTypeMapping() {
        return _componentTypeMap;
    }
    
    /**
     * Restore the component type map for this simulation
     * @param mappings Map
     */
    public void setComponentTypeMapping(Map<String, String> mappings) {
        _componentTypeMap = mappings;
    }
    
    /**
     * Return the Dag for the value of the specified visualization parameter
     * @param paramName String
     * @return Dag
     */
    public Dag getVisualizationParameter(String paramName) {
        return _vizParamMap.get(paramName);
    }
    
    /**
     * Return the set of all the parameter names required for visualization
     * @return Set of String names
     */
    public Set<String> getVisualizationParameters() {
        return _vizParamMap.keySet();
    }

    /**
     * Set the map of visualization parameters
     * @param paramMap Map
     */
    public void setVisualzationParameters(Map<String, String> paramMap) {
        _vizParamMap.clear();
        for (String paramName : paramMap.keySet()) {
            String paramValue = paramMap.get(paramName);
            try {
                Dag paramDag = DagBuilder.createDag(paramValue);
                _vizParamMap.put(paramName, paramDag);          
            } catch (IOException e1) {
                WmiErrorLog.log(e1);
            }
    
        }
    }
    
    
    /**
     * Add a port mapping to the simulation
     * @param key String port name
     * @param port String name of the mapped variable
     * @param replaceable boolean
     */
    public void addPortMapping(String key, String port, boolean replaceable) {
        
        // First check if port is already mapped, as characteristic of the port 
        // can only increase - from replaceable to unchanging:
        String current = _portAlias.get(key);
        // An existing fixed mapping wins; only an empty or replaceable entry may be replaced, so a
        // port can move from replaceable to fixed but never back.
        if (current !=null && !current.startsWith(REPLACEABLE_MAPPING_PREFIX))
        	return;
        
        if (replaceable)
        	port = REPLACEABLE_MAPPING_PREFIX + port;
        
        _portAlias.put(key, port);
    }
    
    
    /**
     * Process a components parameters and add to map if required
     * @param component an input VmGraphComponent object
     */
    public void addComponentParameters(VmGraphComponent component) {
    	List parameters = component.getParameters();
    	String prefix = component.getComponentName();
        if (parameters != null) {
            for (Object parameterObject : parameters) {
                VmSubmodel.VmModelParameter parameter = (VmSubmodel.VmModelParameter)parameterObject;
                String paramName = parameter.getName();
                paramName = prefix + "." + paramName;
                
                Dag value = VmSimulationGraph.getResolvedValue(parameter);
                
                _vizParamMap.put(paramName, value);
            }
	    }
    }
    
    /**
     * Process a graph's parameters and add to map if required
     * @param graph an input VmSimulationGraph object
     */
    public void addGraphParameters(VmSimulationGraph graph) {
        List parameters = graph.getParameters();
        if (parameters != null) {
            for (Object parameterObject : parameters) {
                VmSubmodel.VmModelParameter parameter = (VmSubmodel.VmModelParameter)parameterObject;
                String paramName = parameter.getName();
                Dag value = parameter.getValue();
                _globalParamMap.put(paramName, value);
            }
	    }
    }
    
    /**
     * This method is used to sequentially evaluate/resolve parameters used by the
     * visualization of this simulation that depend on other parameters.
     * 
     * To process this request all the parameters in the model need
     * to be defined in MapleSim, which require local variables to be used.
     *
     */
    public void resolveVisualizationParameters() {
        StringBuffer commandBuffer = new StringBuffer();
        
        Set vizParamNames = _vizParamMap.keySet();
        
        if ( vizParamNames.size() <= 0)
            return;
        
        Set globalParamNames = _globalParamMap.keySet();
        
        commandBuffer.append( "__vizParams := module() " );
        commandBuffer.append( NEWLINE );
        commandBuffer.append( "    export " );
        boolean firstOccurrence = true;
        for (String paramName : (Set<String>) vizParamNames) {
            if (firstOccurrence) {
                firstOccurrence = false;
            } else {
                commandBuffer.append( "," );
                commandBuffer.append( NEWLINE );
                commandBuffer.append( "           " );
            }
            commandBuffer.append( "`" );
            commandBuffer.append( paramName );
            commandBuffer.append( "`" );
        }
        
        commandBuffer.append( ";" );
        commandBuffer.append( NEWLINE );
        
        firstOccurrence = true;
        if ( globalParamNames.size() > 0 )
            commandBuffer.append( "    local  " );
        
        for (String paramName : (Set<String>) globalParamNames) {        
            if (firstOccurrence) {
                firstOccurrence = false;
            } else {
                commandBuffer.append( "," );
                commandBuffer.append( NEWLINE );
                commandBuffer.append( "           " );
            }
            commandBuffer.append( "`" );
            commandBuffer.append( paramName );
            commandBuffer.append( "`" );
        }
        
        commandBuffer.append( ";" );
        commandBuffer.append( NEWLINE );
        
        for (String paramName : (Set<String>) vizParamNames) {
            commandBuffer.append( "    `" );
            commandBuffer.append( paramName );
            commandBuffer.append( "` := " );
            commandBuffer.append(  DagBuilder.lPrint( _vizParamMap.get( paramName ) ) );
            
            commandBuffer.append( ";" );
            commandBuffer.append( NEWLINE );
        }
        
        for (String paramName : (Set<String>) globalParamNames) {
            commandBuffer.append( "    `" );
            commandBuffer.append( paramName );
            commandBuffer.append( "` := " );
            commandBuffer.append(  DagBuilder.lPrint( _globalParamMap.get( paramName ) ) );
            
            commandBuffer.append( ";" );
            commandBuffer.append( NEWLINE );
        }
        
        commandBuffer.append( "end module:" );
        commandBuffer.append( NEWLINE );
        
        commandBuffer.append( "__conditionalEval := proc(x) `if`(type(x,integer),x,evalf(x)); end proc:" );
        commandBuffer.append( NEWLINE );
        
        commandBuffer.append( "__vizParams := Record(seq( s =__conditionalEval(__vizParams[s]), s in exports(__vizParams) ) );" ); 
        commandBuffer.append( NEWLINE );
        
        String command = commandBuffer.toString();
        
        /*
         * Send the parameter module to the kernel and wait for the
         * resolved record
         */
        VisualModelerFrameWindow frameWindow = VisualModelerFrameWindow.getInstance();
        if ( frameWindow != null) {
            ParameterResolutionListener listener = new ParameterResolutionListener(VmMathEngine.getDefaultKernelListener());
        
            // The lock is taken before sending so the listener cannot signal between the send and
            // the wait and leave this thread waiting forever.
            synchronized (listener) {
                VmMathEngine.sendCommand(command, listener);            
                // Loop guards against spurious wakeups; the listener clears _isProcessing on both
                // result and error, so this returns once the kernel answers either way.
                while (listener._isProcessing) {
                    try {
                        listener.wait();    
                    } catch (InterruptedException exc) {
                        WmiErrorLog.log(exc);
                    }
                }
                Dag resultDag = listener.getResult();
            
                // 61 is the Dag type of a Maple record
                if ( resultDag != null && resultDag.getType() == 61) {
                    // then update the parameter map
                    int length = resultDag.getLength();
                    
                    // The record's children come in triples per field; only the first two, name
                    // and value, are read here, so the stride is 3.
                    for (int index = 0; index < length; index += 3) {
                        Dag nameDag  = resultDag.getChild(index + 0);
                        Dag valueDag = resultDag.getChild(index + 1);
                        String paramName  = nameDag.getData();
                
                        if (paramName != null) {
                            _vizParamMap.put(paramName, valueDag);
                        }
                    }
                }
            }
        }    
    }
    
    /*
     * Add a boundary port to the list of ports for mapping
     */
    public void addBoundaryPort(String portName) {
        _boundaryPorts.add(portName);
    }
    
    /**
     * Create the DataRecord based on the simulation parameters input
     * 
     * This record is one of the twin processes prepared prior to the rendering that are
     * (1) a dot file of this simulation result and (2) 2D plot renderer
     * 
     * @param label String
     * @param dotPath String
     * @param options VmSimulationOptions
     * @param infoLevel the integer setting about the level of verbosity
     * @return String representing the equivalent dotm of this simulation
     *  
     */
    public String createDataRecord(String label, String dotPath, VmSimulationOptions options, int infoLevel) {    
        String dotm = null;
        
        String dataRecordCommand = getDataRecordCommand(label, dotPath, options, infoLevel);
        DataRecordCreationListener dataRecordCreationListener = new DataRecordCreationListener(VmMathEngine.getDefaultKernelListener());
        VmMathEngine.addKernelShutdownListener(dataRecordCreationListener);
        
        if ( KernelProxy.getInstance().isKernelConnectionValid(_engine.getKernelID()) ) { 
            // Locking before the send keeps the kernel reply from arriving before wait() is
            // reached; the shutdown listener registered above also releases this wait if the
            // kernel goes away.
            synchronized (dataRecordCreationListener) {
                _engine.sendCommand(dataRecordCommand, dataRecordCreationListener);

                while (dataRecordCreationListener._isProcessing) {
                    try {
                    	dataRecordCreationListener.wait();            
                    } catch (InterruptedException exc) {
                        WmiErrorLog.log(exc);
                    } catch (Exception exc) {
                        WmiErrorLog.log(exc);
                    }
                }
                
                // Removed only on the valid-connection path; when the connection check fails the
                // listener stays registered.
                VmMathEngine.removeKernelShutdownListener(dataRecordCreationListener);
                
                dotm = dataRecordCreationListener._dotm;
            }
        }
        return dotm;
    }
    
    
    /**
     * Get the DataRecordCommand based on the simulation parameters input
     * (or cached when already prepared)
     * 
     * This record is one of the twin processes prepared prior to the rendering that are
     * (1) a dot file of this simulation result and (2) 2D plot renderer
     * 
     * @param label String
     * @param dotPath String
     * @param options VmSimulationOptions
     * @param infoLevel
     */
    public String getDataRecordCommand(String label, String dotPath, VmSimulationOptions options, int infoLevel) {    
        if (_dataRecordCommand == null) {
    		_dataRecordCommand = createDataRecordCommand(label, dotPath, options, infoLevel);
        }
        return _dataRecordCommand;
    }

    
    /**
     * Get the 2D plot command
     * (or cached when already prepared)
     * 
     * This record is one of the twin processes prepared prior to the rendering that are
     * (1) a dot file of this simulation result and (2) 2D plot renderer
     * 
     */
    public String get2DPlotCommand() {    
        if (_2DplotCommand == null) {
            _2DplotCommand = create2DPlotCommand();
        }
        return _2DplotCommand;
    }
    
    
    /**
     * Get the 3DVisualizationCommand based on the simulation parameters input
     * (or cached when already prepared)
     * 
     */
    public String get3DvisualizationCommand(VmSimulationOptions options) {
        if (_3DvisualizationCommand == null) {
            _3DvisualizationCommand = create3DVisualizationCommand(options);
        }
        return _3DvisualizationCommand;
    }
    
    /**
     * Create the DataRecord based on the simulation parameters input
     * 
     * This record is one of the twin processes prepared prior to the rendering that are
     * (1) a dot file of this simulation result and (2) 2D plot renderer
     * 
     */
    private String createDataRecordCommand(String label, String dotPath, VmSimulationOptions options, int infoLevel) {  
 
        // guard against an invalid simulation request
        if (Double.isNaN(options.getSimulationTime())) {
            displayInvalidTimeError();
            return null;
        }

        StringBuffer commandBuffer = new StringBuffer();
        
        // extra initialization commands for the Maple engine, taken from a system property
        String extraInit = System.getProperty("MapleSim.Init");
        if (extraInit != null) {
        	System.err.println("Extra inititialization: " + extraInit);
        	commandBuffer.append(extraInit);
        }
        
        String modelicaPath = VmModelicaLibrary.MODELICA_ROOT_DIR;
        
        if (RuntimePlatform.isWindows()) {
            // Windows Maple only understands "/" as a file path separator. So replace "\" 
            // in the path with "/"
            while (modelicaPath.indexOf( "\\" ) > 0)
                modelicaPath = modelicaPath.replace( "\\", "/" );
        }
                
        // Initialize ModelicaRoot
        commandBuffer.append("MapleSim:-Modelica:-SetModelicaRoot(\"");
        commandBuffer.append(modelicaPath);
        commandBuffer.append("\"): ");
                
        // set the Modelica version
        commandBuffer.append("MapleSim:-Modelica:-SetModelicaVersion(\"");

        String modelicaVersion = VmModelicaLibrary.CURRENT_MODELICA_VERSION;
        // Drops the leading "Modelica" word from the version name, keeping only what follows it.
        if ( modelicaVersion.startsWith("Modelica") )
            modelicaVersion = modelicaVersion.substring( 8 );
            
        commandBuffer.append(modelicaVersion.trim());
        commandBuffer.append("\"):");

        // turn on the infolevel parameters
        commandBuffer.append("infolevel[MapleSimProgressUpdate]:=10:infolevel[MapleSimDiag]:=10:");
        // Compile output is only raised for choices 2 and 3, i.e. infolevel 3 or 5.
        if (infoLevel > 1) {
            commandBuffer.append("infolevel[Compile]:=");
            commandBuffer.append(CHOICE_TO_LEVEL[infoLevel]);
            commandBuffer.append(":");
        }
        
        commandBuffer.append("infolevel[MapleSim]:=");
        commandBuffer.append(CHOICE_TO_LEVEL[infoLevel]);
        commandBuffer.append(":");
        commandBuffer.append(NEWLINE);

        // Clearing the variable first keeps a record from an earlier run from standing in if
        // creation fails.
        commandBuffer.append("unassign('__MapleSimDataRecord');"); // Clear the variable first
        commandBuffer.append(NEWLINE); 
        
        createDataRecordAssignment(options, dotPath, label, commandBuffer);
        
        return commandBuffer.toString();
    }

    
    /**
     * Protected method of create the DataRecord based on the simulation parameters input,
     * available to sub-classes.
     * 
     */
    protected void createDataRecordAssignment(VmSimulationOptions options,
			String dotPath, String label, StringBuffer commandBuffer) {
        commandBuffer.append("__MapleSimDataRecord := MapleSim:-CreateDataRecord(");
        
        commandBuffer.append('"');
        if (dotPath.indexOf('\\') > -1) {
            dotPath = dotPath.replace('\\','/'); // Maple doesn't like '\' in filenames        
        }
        commandBuffer.append(dotPath);

        commandBuffer.append("\", \"");
        commandBuffer.append(label);
        commandBuffer.append("\",");
        commandBuffer.append(options.getOptionString());
        commandBuffer.append(");");
        commandBuffer.append(NEWLINE);
    }

    
    /**
     * Create the 2D plot command based on the plot window configuration
     * 
     * This record is one of the twin processes prepared prior to the rendering that are
     * (1) a dot file of this simulation result and (2) 2D plot renderer
     * 
     */
    private String create2DPlotCommand() {
        StringBuffer commandBuffer = new StringBuffer();

        List windowSettings = _docModel.getPlotWindowConfig();
        
        String plotCommand = VmPlotInspector.generatePlotCommand(windowSettings);
        
        // "[]" means no plot was configured; the display command of the first window is then used
        // instead.
        if (plotCommand != null && !plotCommand.equals( "[]"))
        {
            commandBuffer.append("userinfo(1, {MapleSim}, 'NoName', nprintf(\"Generating plot data...\"));");
            commandBuffer.append(NEWLINE);
            commandBuffer.append("MapleSim:-EvalDataRecord:-Plot(__MapleSimDataRecord, ");
            commandBuffer.append( plotCommand );
            commandBuffer.append( ");" );
            commandBuffer.append( NEWLINE );
        }
        else if ( windowSettings != null && windowSettings.size() > 0 )
        {
            // fall back to the display command of the first plot window
            String displayCommand = ((WindowConfig) windowSettings.get( 0 )).getDisplayCommand();
            if ( displayCommand != null && !displayCommand.equals( "[]" ) && displayCommand.length() > 0 )
            {
                commandBuffer.append("MapleSim:-EvalDataRecord:-Plot(__MapleSimDataRecord, [");
                commandBuffer.append( displayCommand );
                commandBuffer.append( "]);" );
                commandBuffer.append( NEWLINE );
            }
        }

        return commandBuffer.toString();
    }
    
    
    /**
     * Append the opening of the 3D data request.  Sub-classes
     * may override this.
     * 
     * @param commandBuffer
     */
    protected void start3DVizCommand(StringBuffer commandBuffer) {
    	commandBuffer.append("MapleSim:-EvalDataRecord:-GetData(__MapleSimDataRecord,[");
    }

    /**
     * Finish the 3D data request.  Sub-classes
     * may override this.
     * 
     * @param commandBuffer
     */
    protected void end3DVizCommand(StringBuffer commandBuffer) {
    	commandBuffer.append(NEWLINE);
    }

    
    /**
     * Create the 3D visualization command based on the simulation parameters input
     * 
     */
    private String create3DVisualizationCommand(VmSimulationOptions options) {
        StringBuffer commandBuffer = new StringBuffer();

        commandBuffer.append("userinfo(1, {MapleSim}, 'NoName', nprintf(\"Generating visualization data...\"));");
        commandBuffer.append(NEWLINE);
        
        start3DVizCommand(commandBuffer);
        
        // The first entry is assumed to be time:
        commandBuffer.append("t");
        
        // Locate a set of keys into the simulation variables
        // requested to be part of this simulation
           
        int position = 2; // Maple is one indexed. The first data element is t
        
        Map appendRequests = new HashMap(_recordPorts.size());
        for (Object aliasObject : _requestedPorts.keySet()) {
            String alias = (String)aliasObject;
            String portName = _portAlias.get(alias);
            if ( portName == null)
                continue;
            // Two aliases can resolve to the same port; POSITION is widened to
            // POSITION_AND_ORIENTATION so one probe set serves both requests.
            if (appendRequests.containsKey(portName)) {
                // then check for an overlapping request
                VmDataListener.RequiredData type   = (VmDataListener.RequiredData)appendRequests.get(portName);
                VmDataListener.RequiredData newReq = _requestedPorts.get(alias);
                switch (type) {
                    case POSITION:
                        if (newReq == VmDataListener.RequiredData.POSITION_AND_ORIENTATION)
                            appendRequests.put(portName, newReq); // switch over to the super-set type of request
                        break;
                    default:
                } // end switch
            } else {
                appendRequests.put(portName, _requestedPorts.get(alias));
            }
        }
        
            // Enumerating each appendage request
        for (Object portObject : appendRequests.keySet()) {
            String portName = (String) portObject;
            // The separator is written before the type is known; the default case trims these two
            // characters back off for unsupported types.
            commandBuffer.append(", ");
            VmDataListener.RequiredData type =
                (VmDataListener.RequiredData)appendRequests.get(portName);
            switch (type) {
                case POSITION_AND_ORIENTATION:
                    for (int k = 0; k < 3; ++k)
                        appendPositionProbe(commandBuffer, portName, k);
                    commandBuffer.append(", ");
                    for (int k = 0; k < 9; ++k) 
                        appendRotationProbe(commandBuffer, portName, k);
     
                    // 3 position plus 9 rotation entries, so the next port starts 12 further on,
                    // e.g. 2 then 14.
                    _recordPorts.put(portName, position);
                    position += 12;
                    break;
                case POSITION:
                    for (int k = 0; k < 3; ++k)
                        appendPositionProbe(commandBuffer, portName, k);
        
                    _recordPorts.put(portName, position);
                    position += 3;
                    break;
                case VECTOR3:
                    for (int k = 0; k < 3; ++k)
                        append1DarrayProbe(commandBuffer, portName, k, "");
        
                    _recordPorts.put(portName, position);
                    position += 3;
                    break;
                default:
                    commandBuffer.setLength(commandBuffer.length() - 2); // special type not currently supported
            }
        }
        
        commandBuffer.append("]");
        addTimeStep(commandBuffer, options);
        commandBuffer.append(");");
        
        // The command text is cached by the getter, but null is returned when no ports were
        // requested, so the getter rebuilds it on each later call.
        if (_requestedPorts != null && !_requestedPorts.isEmpty()) {
        	end3DVizCommand(commandBuffer);
            return commandBuffer.toString();
        }
        return null;
    }
    
    protected void addTimeStep(StringBuffer commandBuffer,
			VmSimulationOptions options) {
        if (options != null) {
        	
        	float framesPerSec    = options.getFps();
            float playbackToSimTimeRatio = options.getPlaybackTime();
            
            float playbackSimTimePerSec;
        	
        	// A playback time of 0 means one simulated second per playback second; otherwise the
        	// rate is playback seconds per simulated second.
        	if ( playbackToSimTimeRatio == 0 )
        		playbackSimTimePerSec = 1;
        	else
        		playbackSimTimePerSec = (float) (playbackToSimTimeRatio / options.getSimulationTime());
        	
        	// Simulated time between frames, e.g. 30 fps with 10 s playback over 5 s simulated
        	// gives 1/(30*2) ≈ 0.0167.
        	float timeStep = 1.0f / ( framesPerSec * playbackSimTimePerSec );
        	
        	commandBuffer.append( ", timestep = " );
        	commandBuffer.append( timeStep );
        }
    }
    
    private void appendPositionProbe(StringBuffer commandBuffer, String key, int dim) {
        String entry = getDFPName(key);
        // Boundary nodes expose their position as r_0, other frames as r.
        String probeName = entry.startsWith(BOUNDARY_NODE_PREFIX) ? "r_0" : "r";
        append1DarrayProbe(commandBuffer, key, dim, probeName);
        
    }

    private void append1DarrayProbe(StringBuffer commandBuffer, String key, int dim, String fieldName) {
        commandBuffer.append("`");
        commandBuffer.append(getDFPName(key));
        if (fieldName.length() > 0) {
            commandBuffer.append(".");
            commandBuffer.append(fieldName);
        }
        commandBuffer.append("[");
        commandBuffer.append(dim + 1);
        commandBuffer.append("]`(t)");
        // The separator is skipped after the third component (index 2), so the caller supplies the
        // comma between groups.
        if (dim != 2)
            commandBuffer.append(", ");
    }

    private void appendRotationProbe(StringBuffer commandBuffer, String key, int dim) {
        commandBuffer.append("`");
        String dfpName = getDFPName(key);
        commandBuffer.append(dfpName);
        // Boundary nodes carry the transposed rotation R.T, so both kinds yield the same layout.
        if (dfpName.startsWith(BOUNDARY_NODE_PREFIX))
            commandBuffer.append(".R.T[");
        else
            commandBuffer.append(".R[");
        // Column-major walk of the 3x3 matrix: dim 0..2 fills column 1, e.g. dim 5 gives [3,2].
        commandBuffer.append(1 + (dim % 3));
        commandBuffer.append(",");
        commandBuffer.append(1 + (dim / 3));
        commandBuffer.append("]`(t)");
        // No separator after the ninth entry (index 8).
        if (dim != 8)
            commandBuffer.append(", ");
    }
    
    public String getDFPName(String key) {        
        String name = key;
        
        // Names already under the boundary prefix are kept as they are; other names have "::",
        // ".", spaces and commas turned into "_" so they form one Maple identifier, e.g. "a::b.c"
        // becomes "a_b_c".
        if (!key.startsWith(BOUNDARY_NODE_PREFIX)) {
            name = key.replaceAll( "::", "_" );
            name = name.replaceAll( "\\x2e", "_" );
            name = name.replaceAll( " ", "_" );
            name = name.replaceAll( ",", "_" );
        }
        return VmUnicodeEscapeEncoder.escapeUnicode(name);
    }
    
    /**
     * Return the unique names of the boundary nodes
     * @return Set of boundary names (unique)
     */
    public Set<String> getBoundaries() {
        return _boundaryPorts;
    }
    
    /**
     * Set the unique names of the boundary nodes
     * @param boundaries Set of String representing the DFP floating frames
     */
    public void setBoundaries(Set<String> boundaries) {
        _boundaryPorts = boundaries;
    }
    
    /**
     * Display error dialog indicating an invalid setting
     */
    public static void displayInvalidTimeError() {
        displayError(INVALID_END_TIME_TITLE, INVALID_END_TIME_MESSAGE);
    }
    
    public static void displayInvalidStepsError() {
        displayError(INVALID_MAX_STEPS_TITLE, INVALID_MAX_STEPS_MESSAGE);
    }
    
    public static void displayInvalidPlotPointsError() {
        displayError(INVALID_PLOT_POINTS_TITLE, INVALID_PLOT_POINTS_MESSAGE);
    }
    
    public static void displayInvalidFpsError() {
        displayError(INVALID_FPS_TITLE, INVALID_FPS_MESSAGE);
    }
    
    public static void displayInvalidPlaybackTimeError() {
        displayError(INVALID_PLAYBACK_TIME_TITLE, INVALID_PLAYBACK_TIME_MESSAGE);
    }
    
    /**
     * Display given error
     * @param titleKey String
     * @param errorKey String
     */
    private static void displayError(String titleKey, String errorKey) {
        VisualModelerFrameWindow window = VisualModelerFrameWindow.getInstance();
        VmMessageDialog dialog = new VmMessageDialog(RESOURCES, window);
        dialog.setOptionType(0);
        dialog.setMessageType(102);
        dialog.setTitle(titleKey);
        dialog.setMessage(errorKey);
        dialog.setVisible(true);
    }
    
    /**
     * @return the time record of this simulation (or null if record not found)
     */
    public float[] getTime() {
        if (_timeData == null) {
            _timeData = _listener.getTime();
        }
        return _timeData;
    }
    
    public float[][] getPosition(String portName) {
        // cache the retrieved results as the listener
        // performs date type conversion and can be resource
        // intensive
    	float[][] result = _positionData.get(portName);
        
        // Results are cached per key because the listener converts data types on each fetch.
        if (result == null && _recordPorts != null) {
        	String key = portName;
        	
        	// follow the port alias chain until a recorded port is found
        	while (key != null && !_recordPorts.containsKey(key) && _portAlias != null) {
                String deref = _portAlias.get(key);
                if (key.equals(deref))
                	break;
        		key = deref;
        	}
        	
        	Integer index = _recordPorts.get(key);
            if (index != null) {
                result = _listener.getXYZ(index);
                
                // cache the results back in the map
                _positionData.put(key, result);
            }
        }
        
        return result;
    }

    public float[][] getRotation(String portName) {
    	
        // cache the retrieved results as the listener
        // performs date type conversion and can be resource
        // intensive
        float[][] result = _rotationData.get(portName);
                
        if (result == null && _recordPorts != null) {
        	String key = portName;
        	
        	// follow the port alias chain until a recorded port is found
            while (key != null && !_recordPorts.containsKey(key) && _portAlias != null) {
                String deref = _portAlias.get(key);
                if (key.equals(deref))
                    break;
                key = deref;
            }
            Integer index = _recordPorts.get(key);
            if (index != null) {
                result = _listener.getRotation(index);
                
                // cache the results back in the map
                _rotationData.put(key, result);
            }
        }
        
        return result;
    }
    
    /*
     * Retrieve the force and torque data of the simulation;
     * currently this returns the position data
     */
    public float[][] getForceTorque(String portName) {
        return getPosition(portName);
    }
  
    /**
     * Retrieve the mapping between components in the simulation and their types,
     * and collect the ports requested by the data listeners
     */
    public boolean recordPortMapping(boolean excludeGraphics) throws WmiNoReadAccessException {
    	// By default the topmost model is an VmSubmodel, which wraps the content
        WmiModel model = _docModel.getChild(0);
        if (model instanceof VmSubmodel)
            populateMap(((VmSubmodel)model).getDiagramCanvas(), "", _componentTypeMap); // iterate children
        
        _dataListeners = new Vector<VmDataListener>();
        
        VmDataListener listener = new MsgAssembleDataListener(_componentTypeMap, this, _docModel);
        _dataListeners.add(listener);
        
    	if (!excludeGraphics) {
        	listener = MsgGraphicsFactory.createGraphics(_componentTypeMap, this, _docModel);
        	_dataListeners.add(listener);
    	}
    	
        _requestedPorts = new HashMap<String, VmDataListener.RequiredData>();
        

        for (VmDataListener dataListener : _dataListeners) {
        	Map dataMap = dataListener.requiredPorts();
    		for (Object object : dataMap.keySet()) {
    			_requestedPorts.put((String) object, (VmDataListener.RequiredData) dataMap.get(object));        			
    		}            	
        }
                                
        return(_requestedPorts != null   &&  !_requestedPorts.isEmpty() );
    }

    /**
     * Recreate the graphics data listener and collect the ports it requires
     */
    public boolean restoreGraphics() throws WmiNoReadAccessException {
    	_dataListeners = new Vector<VmDataListener>();
        
    	VmDataListener listener = MsgGraphicsFactory.createGraphics(_componentTypeMap, this, _docModel);
        _dataListeners.add(listener);
               
        // Here the requested ports are exactly the graphics listener's map, not a merged copy.
        _requestedPorts = listener.requiredPorts();
        
        return(_requestedPorts != null   &&  !_requestedPorts.isEmpty() );
    }

    
    private void populateMap(VmDiagramModel diagram, String prefix, Map<String, String> map) throws WmiNoReadAccessException {
    	final int length = diagram.getChildCount();
        for (int i = 0; i < length; ++i) {
            WmiModel component = diagram.getChild(i);
            if (component instanceof VmIconModel) {
                // For any components, just record the type name
                VmIconModel icon = (VmIconModel)component;
                
                // check if the model is inactive:
                WmiAttributeSet attrSet = icon.getAttributesForRead();
                // Icons without the icon attribute set count as active; only an explicit inactive
                // flag skips the component.
                if ( !( attrSet instanceof VmIconModel.VmIconAttributeSet ) || ((VmIconModel.VmIconAttributeSet)attrSet).isActive() ) {
                	
                    String componentType  = icon.getModelName();
                    String componentName  = icon.getComponentName();
                    // DFP.Mech components are leaves and are recorded; any other type is looked up
                    // as a submodel and its children are named with a "name::" prefix.
                    if (componentType.startsWith("DFP.Mech.")) {
                        map.put(prefix + componentName, icon.getModelName());
                    } else {
                        VmSubmodel subModel = ((VmDocumentModel)
                                icon.getDocument()).getSubmodel(componentType);

                        if (subModel != null) {
                            populateMap(subModel.getDiagramCanvas(), prefix + componentName + "::", map); // iterate children
                        }
                    }
                }
            }
        }    
    }

    public void addDataListener(VmDataListener listener) {
    	if (_dataListeners == null) {
    		_dataListeners = new Vector<VmDataListener>();
    	}
    	_dataListeners.add(listener);
    }
    
    public void dataReadyNotify() {
    	if (_dataListeners != null) {
        	for (VmDataListener listener : _dataListeners) {
        		listener.notifyDataReady(this);
        	}            	          		
    	}
		// Listeners are notified only once; the list is dropped so a repeated notify does nothing
		// until listeners are added again.
		_dataListeners = null;                    
	}
    
    public void setAnimationModel(boolean doAnimation) {
    	_animate = doAnimation;
    }
    
    public boolean getAnimationMode() {
    	return _animate;
    }
    
    public void setRelativePlaybackSpeed(float speed) {
        _relativePlaybackSpeed = speed;
    }
    
    public float getRelativePlaybackSpeed() {
        return _relativePlaybackSpeed;
    }

    
    /**
     * Build the port alias map from the components of the given subsystem
     * and resolve every alias to the end of its mapping chain
     * 
     * @param subsystem the DFP subsystem, may be null
     */
    public void buildPortMapping(VmDFPSubsystem subsystem) {
    	
    	if (subsystem != null) {
    		
    		Set components = subsystem.getComponents();
    		Set boundaries = subsystem.getBoundaries();
    		VmSimulationGraph g = subsystem.getGraph();
    		
    		// find the set of components to add:
    		for (Object object : components) {
    			String componentName = (String) object;
    			VmGraphComponent component = g.getComponent(componentName);
    			if ( component != null) {

    				List portList = component.getPortNames();
    				
    				if ( portList != null) {
    					for (Object portObject : portList) {
    						String portName = (String) portObject;
    						String mappedName = component.getMappedName(portName);
           
    						// find the short name of this port
    						int loc = portName.lastIndexOf(".");
    						String shortName = loc > 0 ? portName.substring(loc + 1) : portName;
            
    						String port = component.getComponentName() + "." + shortName;
            
    						// Mapped names that are subsystem boundaries are qualified with the
    						// boundary prefix so later probes use the boundary-node fields.
    						if (mappedName != null && boundaries.contains(mappedName))
    							mappedName = BOUNDARY_NODE_PREFIX + mappedName;
            
    						if (mappedName == null) {
    							mappedName = port;
    						} else {
            
    							// place the reverse link first, and bypass duplicate entries:
    							if (!mappedName.equals(_portAlias.get(mappedName)))
    								addPortMapping(mappedName, mappedName, false);
    						}                      

    						addPortMapping(port, mappedName, false); // not a replaceable port mapping
    					}
    				}
    			}
    		}
    	}

        // patch the port alias so that all ports are eventually converted to
        // the first pass mappings:
        for (String rawKey : _portAlias.keySet()) {
            String mappedName = _portAlias.get(rawKey);
                      
            String refName = rawKey;
            
            HashSet<String> refSet = new HashSet<String>();
            // Follows the alias chain to its end, removing the replaceable prefix at each hop;
            // refSet records visited names so a cycle stops the walk.
            while (true) {
                if (mappedName == null || mappedName.equals(refName))
                	break;
            	
            	refSet.add(mappedName);
            	
            	if (!mappedName.startsWith(REPLACEABLE_MAPPING_PREFIX)) {
            		refName = mappedName;
            	} else {
            		refName = mappedName.substring(REPLACEABLE_MAPPING_PREFIX.length());
            	}
            	mappedName = _portAlias.get(refName);
            	if (refSet.contains(mappedName) && !mappedName.equals(refName))
            		break; // stop the chain 
            }
            // Every key now points directly at the end of its chain, with no replaceable prefix
            // left.
            _portAlias.put(rawKey, refName);
        }
    }
    
    private void validatePortMapping(VmDiagramModel diagram, String prefix, boolean inModelica) throws WmiNoReadAccessException {
        
        String currentName, componentName;
        int loc;
        
        for (int i = 0, len = diagram.getChildCount(); i < len; ++i) {
            WmiModel model = diagram.getChild(i);
            if (model instanceof VmIconModel) {
                VmIconModel component = (VmIconModel)model;
                currentName   = component.getModelName();
                componentName     =  component.getComponentName();
                if ((loc = componentName.lastIndexOf(".")) > 0)
                    componentName = componentName.substring(loc + 1);
                
                // check if the model is inactive:
                WmiAttributeSet attrSet = component.getAttributesForRead();
                if ( attrSet instanceof VmIconModel.VmIconAttributeSet && !((VmIconModel.VmIconAttributeSet)attrSet).isActive() ) 
                    continue;
                
                if (currentName.startsWith("Modelica.Mechanics.MultiBody.Interfaces.Frame")) {
                    String tempName = prefix + (inModelica ? "." : "::") + componentName;
                    // At the top level the prefix is empty, so the leading "::" is removed.
                    if (tempName.startsWith("::")) 
                        tempName = tempName.substring(2);
                    
                    if (_portAlias.get(tempName) == null) {
                        WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, this, "missing mapping for "
                                + tempName);
                    }
                    
                } else if (!inModelica && !component.isConnector()) {
                    String compositeName = prefix.length() > 0 ? (prefix + "::" + componentName) : componentName;
                    
                    // Now find resources for the larger composition and iterate:
                    VmDocumentModel document2 = (VmDocumentModel)diagram.getDocument();
                    VmSubmodel submodel = document2.getSubmodel(currentName);
                    
                    WmiAttributeSet attrSet2 = submodel.getAttributesForRead();
                    if (attrSet2 instanceof VmSubmodel.VmSubmodelAttributeSet) {
                        boolean isLibrary = ((VmSubmodel.VmSubmodelAttributeSet)attrSet2).isLibrary();                       

                        validatePortMapping(submodel.getDiagramCanvas(), compositeName, isLibrary); // recurse into the substructure
                    }
                }
            }
        }     	
    }

	public float getRadius() {
		return _radius;
	}
	
	public void setRadius(float radius) {
		_radius = radius;
	}

	private class ParameterResolutionListener extends  KernelAdapter {

        boolean _isProcessing = true;
        
        Dag _result = null;
        
        KernelListener _parent;
        
        ParameterResolutionListener(KernelListener parent) {
            _parent = parent;            
        }
        
        /* (non-Javadoc)
         * @see com.tallezo.client.KernelAdapter#processRealMath(com.tallezo.client.KernelEvent)
         */
        public boolean processRealMath(KernelEvent ev) {
            // Result and flag are set under the same lock the waiting thread holds while checking
            // _isProcessing.
            synchronized (this) {
                _result = ev.getDag();
                if (_result != null)
                    _result = DagUtil.getSemanticDataFromPrintslash(_result);
                
                _isProcessing = false;
                notifyAll();
            }
            return(super.processRealMath(ev));
        }
        
        /* (non-Javadoc)
         * @see com.tallezo.client.KernelAdapter#processError(com.tallezo.client.KernelEvent)
         */
        public boolean processError(KernelEvent ev) {
            synchronized (this) {
                _isProcessing = false;
                notifyAll();
            }
            return(super.processError(ev));
        }

        public KernelListener getParentListener() {
            return _parent;
        }

        public Dag getResult() {
            return _result;
        }
    }
	
	private class DataRecordCreationListener extends KernelAdapter implements VmFrameWindow.VmKernelShutdownListener {
        boolean _isProcessing = true;
        
        String _dotm = null;
        
        KernelListener _parent;
        
        DataRecordCreationListener(KernelListener parent) {
            _parent = parent;
        }
        
	    /* (non-Javadoc)
	     * @see com.tallezo.client.KernelAdapter#processRealMath(com.tallezo.client.KernelEvent)
	     */
	    public boolean processRealMath(KernelEvent ev) {
	        synchronized (this) {
	            _dotm = ev.getDotm();
	            
	            _isProcessing = false;
	            notifyAll();
	        }
	        return(super.processRealMath(ev));
	    }
	    
	    /* (non-Javadoc)
	     * @see com.tallezo.client.KernelAdapter#processError(com.tallezo.client.KernelEvent)
	     */
	    public boolean processError(KernelEvent ev) {
	        synchronized (this) {
	            _isProcessing = false;
	            notifyAll();
	        }
	        return(super.processError(ev));
	    }

        public KernelListener getParentListener() {
            return _parent;
        }

	    /* (non-Javadoc)
	     * @see com.tallezo.visualmodeling.components.VmFrameWindow.VmKernelShutdownListener#notifyKernelShutdown()
	     * 
	     * Implementation for the shutdown listener
	     */
        public void notifyKernelShutdown() {
            // Kernel shutdown ends the wait with a null dotm so createDataRecord returns null
            // instead of blocking.
            synchronized (this) {
                _dotm = null;
                _isProcessing = false;
                notifyAll();
            }
        }
    }    
}
