package com.tallezo.visualmodeling.components;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.dag.BranchDag;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiCommandProxy;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.Slashifier;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.connection.simulation.VmVisualizationDataListener;
import com.tallezo.visualmodeling.controller.file.VmSimulateCommand;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.io.writer.VmModelWriter;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.msg.graphics.MsgGraphicsFactory;
import com.tallezo.visualmodeling.msg.io.MsgFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is not the place to put functional code!! Functional code should be put
 * into classes in the model package. This class is intended as just a
 * collection of utility methods for carrying out various actions with the
 * Results Inspectors, including displaying the results dialogs and inspectors.
 */
public class VmResultsManagement {
    public static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
    private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
    
    // LAST_RUN_KEY is a key defined in the resources files
    public static String RESULTS_FILENAME = "_results.txt";
    public static String RESULT_FILE_PREFIX = "_result";
    public static String PLOT_COUNT_KEY = "plotCount=";
    public static String LAST_RUN_KEY = "Last_Run_Name";
    
    // The estimated compression ratio of the files using ZIP compression. These numbers represent the compressed size over the actual size. So 0.2 means we think the compressed size should be 20% of the actual size.
    private static float ZIP_COMPRESSION_ESTIMATE = .2f;
    private static float STATE_ZIP_COMPRESSION_ESTIMATE = .35f;
    // When saving the state data, wait for this number of ms before giving up.
    private static int MAX_PERSIST_WAIT = 10000;

    public static void persistResult(VmDocumentModel docModel, VmSimulation simulation, int plotCount) {
        final VisualModelerFrameWindow window = VisualModelerFrameWindow.getInstance();

        try {
            // make sure any original simulation commands have terminated
            WmiCommandProxy cmdProxy = WmiCommand.getCommandProxy("File.Simulate");
            VmSimulateCommand simulateCommand = cmdProxy != null ? (VmSimulateCommand) cmdProxy.getInstance() : null;
            if (simulateCommand != null && VmSimulateCommand.simulationInProgress()) {
                VmSimulateCommand.waitForSimulationTermination();
            }
            // move the displayed results to temporary storage, so we have a  track of any that will need to be
            // removed.
            List<VmResultModel> toBeRemoved = new ArrayList<VmResultModel>();
            List<VmResultModel> results = docModel.getResults();
            if (results != null) {
                for (VmResultModel result : results) {
                    if (!result.isMarkedToKeep()) {
                        toBeRemoved.add(result);
                    }
                }
            }
            // Check if the Result Inspector from Properties is being shown
            boolean showingResultInspector = false;
            VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
            if( dockPanel != null && 
                dockPanel.getCurrentInspectorComponent() == dockPanel.getStoredResultInspector() ) {
                showingResultInspector = true;
            }
            
            for (VmResultModel result : toBeRemoved) {
                docModel.removeResult(result);
            }

            // A missing frame window is handled like a failed evaluation: variables are unassigned
            // and no result is created.
            if (window == null || window.isEvaluationError()) {
                // failed simulation so unassign any variables we've used.
                unassignVariables(docModel, simulation);
            } else {
                // simulation is finished.
                // persist any new images as attachments
                VmResultModel result = MsgGraphicsFactory.getResult();
                if (result != null) {
                    // make the camera attachment
                    createCameraAttachment(result.getModel(), result);
                }

                // The new result gets the first free name _result0, _result1, ... so it never
                // collides with a result already in the collection.
                result = createSimulationResult(docModel);

                result.setPlotCount(plotCount);

                String plotCommand = simulation.get2DPlotCommand();
                String vizCommand = simulation.get3DvisualizationCommand(null);

                if (plotCommand != null) {
                    // update the current image with the new one
                    result.setBeingViewed(true);
                }
                VmVisualizationDataListener vizListener = simulation.getListener();
                // Only results with a 2D plot get the kernel adapter as listener, so incoming
                // images are stored on this result from now on.
                if (vizListener != null && plotCommand != null) {
                    VmKernelAdapter vka = (VmKernelAdapter) vizListener.getParentListener();
                    if (vka != null) {
                        result.setListener(vka);
                        // record this result as the new place to store images
                    	vka.setResultForPersistence(result);
                    }
                }

                if (vizCommand != null) {
                    MsgGraphicsFactory.setResult(result);
                }

                // attach all the persistant data to the Result.
                float size = 0;
                // Each attachment returns its raw byte length, which is weighted by the estimated
                // compressed fraction. For example, 50000 bytes of state data at 0.35 adds 17500,
                // and 10000 bytes of mapping data at 0.2 adds 2000.
                size += createStateDataAttachment(docModel, simulation.getConnection(), result) * STATE_ZIP_COMPRESSION_ESTIMATE;
                size += createMappingAttachment(docModel, result, simulation) * ZIP_COMPRESSION_ESTIMATE; 
                size += createParametersAttachment(docModel, result) * ZIP_COMPRESSION_ESTIMATE; 
                size += createPlotCommandAttachment(docModel, result, plotCommand, plotCount) * ZIP_COMPRESSION_ESTIMATE;
                VmConsolePanel consolePanel = VisualModelerFrameWindow.getConsolePanel();
                if (consolePanel != null) {
                    size += createLogAttachment(docModel, result, consolePanel.getContents()) * ZIP_COMPRESSION_ESTIMATE;
                }
                if (vizCommand != null) {
                    size += createVisualizationCommandAttachment(docModel, result, vizCommand) * ZIP_COMPRESSION_ESTIMATE;
                }
                
                // scale the byte estimate down by 1000
                size = size / 1000;
                result.setFilesize(size);
                
                // A new result starts unmarked, so the next run removes it unless the user marks
                // it to keep.
                result.markToKeep(false);
                // and add the result to the collection; this will cause the inspector, if present, to be updated.
                docModel.addResult(result);
                
                if(showingResultInspector == true) {
                    dockPanel.showInspector("Results");
                }

                // now unassign the variables; leaving them around is expensive
                unassignVariables(docModel, simulation);
            }
        } catch (IOException ioe) {
            WmiErrorLog.log(ioe);
        } finally {
            // on exception it might be hanging on to the connection
            VmMathEngine.VmEngineConnection con = simulation.getConnection();
            if (con != null) {
                con.release();
            }
        }
    }
    
    /**
     * Unassign all variables in the *Maple* record. This does not affect
     * variables in the workbook.
     */
    public static void unassignVariables(VmDocumentModel docModel, VmSimulation simulation) {
        // unassign and then garbage collect;
        // this means the __MapleSimDataRecord and the _rtable are deleted
        VmVisualizationDataListener dataListener = simulation.getListener();
        long resultTableID = dataListener != null ? dataListener.getTableID() : 0;
        VmMathEngine.VmEngineConnection connection = simulation.getConnection();
        unassignVariables(docModel, connection, resultTableID);
    }

    private static void unassignVariables(VmDocumentModel docModel, VmMathEngine.VmEngineConnection connection, long resultTableID) {
        StringBuffer command = new StringBuffer();
        command.append("unassign('__MapleSimDataRecord'); ");
        command.append("unassign('__vizParams');");
        // A table ID of 0 means no result table is known, so only the two records are unassigned.
        if (resultTableID != 0) {
        	command.append("unassign('_rtable[" + resultTableID + "]');");
        }
        // gc() is sent in the same command, so the unassigned data is collected straight away.
        command.append("gc();");
        connection.sendCommand(command.toString());
    }

    /**
     * Persist the 2D plot command, preceded by the plot count, as an attachment.
     * 
     * @return the byte length of the attachment on disk.
     * @throws IOException
     */
    private static long createPlotCommandAttachment(VmDocumentModel docModel, VmResultModel result, String plotCommand, int plotCount) throws IOException {
        // The trailing underscore separates the result name from the random suffix that
        // createTempFile adds. Only the file name, not the path, is stored on the result and used
        // as the attachment key.
        File plotAttachment = File.createTempFile(result.getName() + "_", ".plot");
        plotAttachment.deleteOnExit();
        // we now store the number of plots in the command preceded by a key
        long lengthOfFile = createAttachment(docModel, result, plotAttachment, PLOT_COUNT_KEY + plotCount + " "
                        + plotCommand);
        result.setPlotCommandAttachmentName(plotAttachment.getName());
        return lengthOfFile;
    }

    private static long createVisualizationCommandAttachment(VmDocumentModel docModel, VmResultModel result, String vizCommand) throws IOException {
        File vizAttachment = File.createTempFile(result.getName() + "_", ".viz");
        vizAttachment.deleteOnExit();
        long lengthOfFile = createAttachment(docModel, result, vizAttachment, vizCommand);
        result.setVisualizationCommandAttachmentName(vizAttachment.getName());
        return lengthOfFile;
    }

    private static long createLogAttachment(VmDocumentModel docModel, VmResultModel result, String log) throws IOException {
        File logAttachment = File.createTempFile(result.getName() + "_", ".log");
        logAttachment.deleteOnExit();
        long lengthOfFile = createAttachment(docModel, result, logAttachment, log);
        result.setLogAttachmentName(logAttachment.getName());
        return lengthOfFile;
    }

    /**
     * Persists the camera settings of the model as an attachment of the result.
     * 
     * @param result the attachment name will be set in this result
     * @return the byte length of the attachment on disk.
     * @throws IOException
     */
    public static long createCameraAttachment(VmDocumentModel docModel, VmResultModel result) throws IOException {
        long cameraFileLength = 0;
        
        // Always get a read lock to make sure the camera model isn't checked
        // while the camera(s) are being modified.
        if (WmiModelLock.readLock(docModel, true)) {
            try {
                StringWriter cameraWriter = new StringWriter();
                // The canvas is serialized first, so a WmiNoReadAccessException leaves the
                // existing camera attachment untouched.
                MsgFormatter.writeMsgCanvas(docModel, cameraWriter);
                
                // A result keeps at most one camera attachment; the old one is detached before it
                // is replaced.
                if (result.getCameraAttachmentName() != null) {
                    docModel.removeAttachment(result.getCameraAttachmentName());
                }
                File cameraAttachment = File.createTempFile(result.getName() + "_", ".cam");
                cameraAttachment.deleteOnExit();
                cameraFileLength = createAttachment(docModel, result, cameraAttachment, cameraWriter.toString());
                result.setCameraAttachmentName(cameraAttachment.getName());
            } catch (WmiNoReadAccessException nrae ) {
                WmiErrorLog.log(nrae);
            } finally {
                WmiModelLock.readUnlock(docModel);
            }
        }
        // Returns 0 if the read lock could not be obtained or read access failed.
        return cameraFileLength;
    }

    /**
     * Create an attachment of the specified type, dragging in the userdata.
     * This method returns 0 if the userdata is null. In all other cases it
     * returns the byte length of the attachment on disk.
     * 
     * @throws IOException
     */
    private static long createAttachment(VmDocumentModel docModel, VmResultModel result, File attachment, String userData) throws IOException {
        long fileLength = 0;
        // A null text creates no attachment; the empty temporary file is still deleted on exit.
        if (userData != null) {
            String attachName = attachment.getAbsolutePath();
            FileWriter writer = new FileWriter(attachment);

            if (writer != null) {
                writer.write(userData);
                writer.close();

                // load attached file into qualtree instead of reading to memory
                docModel.attachDocument(attachName);
                docModel.getAttachment(attachment.getName()).setCategory(VmAttachment.INTERNAL_CATEGORY);
            }
            fileLength = attachment.length();
        }
        return fileLength;
    }

    /**
     * Reads out the state data from engine and attaches it as a MaplesimDataRecord.
     * @param connection The results are read from this connection.
     * @throws IOException 
     */
    private static long createStateDataAttachment(VmDocumentModel docModel,
    					VmMathEngine.VmEngineConnection connection,
    					VmResultModel result) throws IOException {
    	long fileLength = 0;
		
    	// Asks the engine, and blocks for the answer, how many characters the saved record is
    	// expected to take. The save below is sent without waiting, so this length is the only
    	// sign that it is finished.
    	StateDataLength blockingEval = new StateDataLength(connection);
        blockingEval.process();
        long expectedLength = blockingEval.getLength();
    	
	    File stateDataFile = File.createTempFile(result.getName() + "_", ".m");
	    
	    if (stateDataFile != null) {
		    stateDataFile.deleteOnExit();
		    String stateDataFileName = stateDataFile.getAbsolutePath();
		    
		    String saveCommand = "save(__MapleSimDataRecord, \"" + Slashifier.slashify(stateDataFileName) + "\");";
		
		    connection.sendCommand(saveCommand);
		    int totalWait = 0;
		    // Polls every 100 ms until the file reaches the expected length or 10000 ms have
		    // passed, so at most 100 checks are made. An expected length of 0 skips the wait
		    // completely. After a timeout the file is attached as it is and may be incomplete.
		    while (stateDataFile.length() < expectedLength && totalWait < MAX_PERSIST_WAIT) {
		    	try {
		    		// An interruption is logged and the loop keeps polling; the wait is not
		    		// counted, so the loop can run longer than the limit.
		    		Thread.sleep(100);
		    		totalWait += 100;
		    	} catch (InterruptedException ie) {
		    		WmiErrorLog.log(ie);
		    	}
		    }
		    
		    // The state data is flagged as a document attachment.
		    docModel.attachDocument(stateDataFileName);
		    docModel.getAttachment(stateDataFile.getName()).setCategory(VmAttachment.INTERNAL_CATEGORY);
		    result.setStateDataAttachmentName(stateDataFile.getName());
		    
		    // The real on-disk length is returned, not the expected one.
		    fileLength = stateDataFile.length();
	    }
	    return fileLength;
    }
    
    /**
     * Add the simulation's port mappings and visualization parameters to the
     * VmResultModel as an Attachment.
     * @param result The VmResultModel to save to
     * @param simulation The mappings are read from this simulation
     * @return The size of the attachment
     * @throws IOException
     */
    private static long createMappingAttachment (VmDocumentModel docModel, VmResultModel result, VmSimulation simulation) throws IOException {
        long fileLength = 0;

        File mappingFile = File.createTempFile(result.getName() + "_", ".map");
        if (mappingFile != null) {
        	Map recordPorts = simulation.getRecordPorts();
            Map portAlias = simulation.getPortAlias();
            Map componentMapping = simulation.getComponentTypeMapping();
            
            // Convert the Dot Objects to Java Dot Model Objects, which are serializable
            Set<String> parameters = simulation.getVisualizationParameters();
            // Each visualization parameter is converted to a serializable object before writing,
            // because the engine objects themselves cannot be written to an ObjectOutputStream.
            Map<String, Object> parameterDotms = new HashMap<String, Object>();
            for (String parameter : parameters ){
            	parameterDotms.put(parameter,
            			DagBuilder.createDotm(simulation.getVisualizationParameter(parameter)));
            }
            
            mappingFile.deleteOnExit();
            
            FileOutputStream mappingFileStream = new FileOutputStream(mappingFile);
            ObjectOutputStream mappingFileOutputStream = new ObjectOutputStream(mappingFileStream);
            // A reader must read the four objects back in this exact order: record ports, port
            // alias, component mapping, visualization parameters.
            mappingFileOutputStream.writeObject(recordPorts);
            mappingFileOutputStream.writeObject(portAlias);
            mappingFileOutputStream.writeObject(componentMapping);
            mappingFileOutputStream.writeObject(parameterDotms);

            mappingFileStream.close();
            mappingFileOutputStream.close();
            
	        docModel.attachDocument(mappingFile.getAbsolutePath());
		    docModel.getAttachment(mappingFile.getName()).setCategory(VmAttachment.INTERNAL_CATEGORY);
		    result.setPortMappingAttachmentName(mappingFile.getName());
		    fileLength = mappingFile.length();
        }
        return fileLength;
    }
    
    /**
     * Add the provided Parameters Record to the VmResultModel as an Attachment.
     * @param result The VmResultModel to save to
     * @throws IOException
     */
    private static long createParametersAttachment(VmDocumentModel docModel, VmResultModel result) throws IOException {
        long fileLength = 0;

        File parametersFile = File.createTempFile(result.getName() + "_", ".paramset");
        if (parametersFile != null) {
            parametersFile.deleteOnExit();
            
            // The return value of readLock is not checked here, but readUnlock in finally still
            // runs.
            WmiModelLock.readLock(docModel, true);
            try {
            	List<Dag> parameters = new ArrayList<Dag>();
            	VmModelWriter.writeParameters(docModel.getParameters(), parameters);
            	// Assumes writeParameters adds at least one entry and that child 1 of the first
            	// entry is the parameter list.
            	BranchDag parametersSet = ((BranchDag)parameters.get(0));
            	// Pass in the PARAMETER_LIST clause of the PARAMETER_COLLECTION.
            	BranchDag parameterList = (BranchDag)parametersSet.getChild(1);
                VmModelFormatter modelFormatter = new VmModelFormatter();
            	
            	FileWriter paramWriter = new FileWriter(parametersFile);
            	modelFormatter.pushWriter(paramWriter);
            	modelFormatter.writeDag(parameterList, false);
            	
            	paramWriter.close();
            } catch (WmiNoReadAccessException nrae) {
            	WmiErrorLog.log(nrae);
            } finally {
            	WmiModelLock.readUnlock(docModel);
            }
            
	        // The file is attached even when read access failed, so in that case the attachment
	        // may be empty.
	        docModel.attachDocument(parametersFile.getAbsolutePath());
		    docModel.getAttachment(parametersFile.getName()).setCategory(VmAttachment.INTERNAL_CATEGORY);
		    result.setParametersAttachmentName(parametersFile.getName());
		    fileLength = parametersFile.length();
        }
        return fileLength;
    }

    /**
     * Creates a new Maple simulation result with a name not yet used in the
     * result collection. It will have the current simulation timestamp.
     * 
     * @return the new result.
     */
    public static VmResultModel createSimulationResult(VmDocumentModel docModel) {
        VmResultModel result = new VmResultModel(docModel);

        // create a new Maple Sim result
        int i = 0;
        // Linear search for the lowest unused index, so names freed by removed results are reused.
        while (docModel.getResult(RESULT_FILE_PREFIX + i) != null) {
            i++;
        }
        result.setName(RESULT_FILE_PREFIX + i);
        // Every new result gets the same display name from the resources; only the internal name
        // is unique.
        result.setDisplayName(_resources.getStringForKey(LAST_RUN_KEY));
        result.setTimestamp(Calendar.getInstance().getTime());
        return result;
    }

    /**
     * Evaluates length(sprintf("%m", __MapleSimDataRecord)).
     * This can be used as a means of estimating the size of the 
     * saved __MapleSimDataRecord.
     */
    private static class StateDataLength extends BlockingEvaluation {
    	private int _length;
        
        public StateDataLength(VmMathEngine.VmEngineConnection connection) {
            super(connection.getKernelID(), connection.getDefaultKernelListener());
            
            // Stays 0 unless update sees a matching result, and the caller then skips the wait.
            _length = 0;
        }

        protected String getCommand() {
            return "length(sprintf(\"%m\", __MapleSimDataRecord));";
        }

        /**
         * Called when the result appears.
         */
        protected void update() {
            Object value = getResult();
            
            if (value instanceof Dag) {
            	Dag resultDag = (Dag) value;
            	// Only a result of the exact nested shape shown gives a length; any other reply
            	// leaves 0.
            	if (resultDag.getType() == 29) {
                    Dag lengthValue = resultDag.getChild(0);
                    if (lengthValue.getType() == 2) {
                    	// parseInt throws if the digits exceed the int range.
                    	_length = Integer.parseInt(lengthValue.getData());
                    }
                }
            }
        }
        
        public int getLength() {
        	return _length;
        }
    }
    
    public static class VmMissingAttachmentDialog extends VmMessageDialog {
        private static final long serialVersionUID = -188374355042537235L;

        public VmMissingAttachmentDialog(String resourcePath, String message, String detail) {
            super(resourcePath);
            setTitle("VisualModeler.Title");
            setMessageType(105);
            setMessage(message, detail);
        }
        
        /**
         * Non-modal, so the dialog does not block the rest of the window.
         */
        protected boolean makeModal() {
            return false;
        }
        
        @Override
        public void show() {
            super.show();
            
            // Brought to the front after showing, because a non-modal dialog can open behind the
            // main window.
            toFront();
        }
    }
}
