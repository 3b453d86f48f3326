package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelMatchCondition;
import com.tallezo.mathdoc.model.WmiModelSearch;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.controller.edit.VmCreateSubmodelForSimulinkImport;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.simulink.VmSimulinkHandler;
import com.tallezo.visualmodeling.io.simulink.VmSimulinkRule;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class is the one that takes on the task of having to read the MPL data describing
 * the simulink model and converting it into visual modeling model objects. There are some
 * simulink specific things that must occur while reading.
 */
public class VmSimulinkModelReader extends VmModelReader
{
    public static final boolean DEBUG_SIMULINK_IMPORT = true;
    public static boolean IMPORT_SIMULINK = false;
    static public List<VmIconModel> _resolvedIcons=new ArrayList<VmIconModel>();
    static private HashMap<VmConnectionModel, VmProbeModel> _probeConnections =
        new HashMap<VmConnectionModel, VmProbeModel>();
    
    /**
     * Call this method when you are certain that a particular icon has
     * been properly resolved, so the reader doesn't have to reprocess it
     * 
     * @param icon
     */
    public static void markIconResolved(VmIconModel icon) {
        _resolvedIcons.add(icon);
    }
    
    /**
     * Determine if an icon model has been resolved during simulink loading
     * 
     * @param icon
     */
    public static boolean isIconResolved(VmIconModel icon) {
         return (_resolvedIcons.contains(icon));
    }
    
    public static boolean isProbeConnection(VmConnectionModel connection) {
        return (_probeConnections.get(connection) != null);
    }
    
    public static VmProbeModel getProbeFromConnection(VmConnectionModel connection) {
        return _probeConnections.get(connection);
    }
    
    
    /**
     * Load the model data if it is simulink, this will translate different
     * portions of the model to allow it to be used in visual modeling.
     * The model key is the name of the simulink model, and the values are the
     * MPL strings describing the model.  The list carries the models across
     * levels of hierarchy; the last element in the list is processed first
     * and holds the top level model.
     */
    public VmDocumentModel load(List<HashMap<String, String>> models, VmDocumentModel document) {
        // The flag is set for the whole load and is cleared in the finally block, even when an
        // exception is thrown.
        IMPORT_SIMULINK = true;
        // The resolved icons are cleared so that icons from an earlier import do not suppress
        // resolution in this document.
        _resolvedIcons.clear();

        // First, create a new document model as the root model
        if (document == null) {
            document = createNewModel();
        }
        // The write lock is held for the entire import. The finally block releases it only when
        // document is non-null, which it always is by this point.
        WmiModelLock.writeLock(document, true);
        try {
            // The list is walked from the end, so the top-level model, which is the last element,
            // is loaded first into child 0.
            for (int i = models.size() - 1; i >= 0; i--) {
                boolean isTopLevel = i == models.size() - 1;
                HashMap<String, String> model = models.get(i);
                for (String modelName : model.keySet()) {
                    Dag simulinkData = loadDagFromMPLString(document, model.get(modelName));
                    if (simulinkData == null) {
                        // A model string that fails to parse stops processing of the rest of this
                        // map level, not the whole import.
                        break;
                    }
                    if (DEBUG_SIMULINK_IMPORT) {
                        WmiConsoleLog.logMessage(this, simulinkData.toString());
                    }
                    
                    // We need to create the new submodels for the simulink data
                    VmSubmodel newSubmodel = null;
                    boolean hiddenSubmodel = false;
                    if (isTopLevel) {
                        // The top level reuses the document's first child, which must already
                        // exist and be a VmSubmodel.
                        newSubmodel = (VmSubmodel)document.getChild(0);
                    }
                    else {
                        newSubmodel = document.getSubmodel(modelName);
                        if (newSubmodel == null) {
                            newSubmodel = createSubModel(document, simulinkData);
                            document.appendChild(newSubmodel);
                        }
                        else {
                            // A submodel that already exists is reloaded in place, and only its
                            // icon is created afterwards.
                            hiddenSubmodel = true;
                        }
                    }
                    // The top-level gets renamed to the default root subsystem name
                    if (isTopLevel) {
                        modelName = document.getDefaultRootSubsystemName();
                    }
                    newSubmodel.setModelName(modelName);
                    
                    // register this name as an existing component
                    document.registerComponentName(modelName);
                    
                    loadModel(simulinkData, newSubmodel);
                    // We need to create the icon if the submodel already existed
                    if (hiddenSubmodel) {
                        VmCreateSubmodelForSimulinkImport creator = new VmCreateSubmodelForSimulinkImport();
                        creator.insertIconForSimulinkImport(newSubmodel);    
                    }
                }
            }
            // We select a few simulink specific rules and prepare to apply the icons and substitutions
            StringBuffer importReport;
            // With a frame window, the report is appended to the shared _updateDetails. Without
            // one, it goes into a buffer that is thrown away.
            if (VisualModelerFrameWindow.getInstance() != null) {
                importReport = _updateDetails;
            }
            else {
                importReport = new StringBuffer();
            }
            VmSimulinkRule.initialize();                       
            // Now we go through all the files again, this time searching out all 
            // the icons.  These icons are translated from simulink to modelica 
            // where possible. However some of the icons must be converted to 
            // connectors at this point.
            resolveIconsForSimulink(document, importReport);   
            // Unused models are removed only after icon resolution, since that step is what marks
            // submodels for removal.
            VmSimulinkRule.removeUnusedModels();
            // Now let's find the connections to the subsystems and connect them
            // to their child connectors instead(where applicable)
            processSubmodels(document);
            // Here we run through all the icons and for each icon we resolve all the 
            // parameters. Those parameters needed to be delayed until all the icons 
            // in the library were resolved.
            for (Iterator<WmiModel> iconIt = WmiModelSearcher.searchDepthFirstForward(document, 
                    WmiModelSearcher.matchModelTag(VmModelTag.VM_ICON_TAG)).iterator(); iconIt.hasNext();) 
            {       
                WmiModel model = iconIt.next();
                if (model instanceof VmIconModel) {
                    VmIconModel icon = (VmIconModel)model;
                    icon.resolveParameters();
                }               
            }
            // Subsystem and icon parameters are resolved only after every icon has been resolved,
            // because parameters can refer to other library models.
            resolveSubsystemParameters(document);
            List<String> unresolvedParameters = resolveIconParameters(document);
            System.out.println("Missing parameters:");
            for (String unresolvedParam : unresolvedParameters) {
                System.out.println(unresolvedParam);
            }
            resolveSimulationSettings(document);
            // Under this Modelica version, the RealSignal interface model is added to the document
            // explicitly.
            if (VmModelicaLibrary.CURRENT_MODELICA_VERSION.equals("Modelica 2.2.1")) {
                VmModelicaLibrary lib = VmModelicaLibrary.findLibrary("Modelica.Blocks.Interfaces.RealSignal");
                if (lib != null) {
                    lib.insertLibraryModel(document, "Modelica.Blocks.Interfaces.RealSignal", false);
                }
            }
            
            // Lastly we need to make sure the main submodel isn't shared
            VmSubmodel main = document.getSubmodel("Main");
            if (main != null) {
                main.addAttribute("shared", Boolean.FALSE);
            }
            // Marking the document as saved means the fresh import does not start out flagged as
            // modified.
            document.update(null);
            document.documentSaved();
        }
        catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
        catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }
        catch (IOException e) {
            WmiErrorLog.log(e);
        }
        finally {
            if (document != null) {
                WmiModelLock.writeUnlock(document);
            }
            IMPORT_SIMULINK = false;
        }
        return document;
    }
    
    /**
     * This method resolves the connections to simulink subsystems, determines the
     * port substitutions, renames the pins on broken connections and then
     * creates the connectors for the subsystems.
     */
    private void processSubmodels(VmDocumentModel document)
    throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        
        WmiModelMatchCondition connectionSearch = WmiModelSearcher.matchModelTag(VmModelTag.VM_CONNECTION_TAG);
        // Before moving connectors for simulink subsystems, may need to break up some connections
        HashMap<VmSubmodel, List<VmConnectionModel>> brokenConnections = resolveConnections(
                WmiModelSearcher.searchDepthFirstForward(document, connectionSearch));
        
        // For each connected port need to make sure it has all the connections it needs to match a matching pair.
        HashMap<String, List<String>> inportSubstitutions = new HashMap();
        HashMap<String, List<String>> outportSubstitutions = new HashMap();
        
        // A second search is run because the first one has already been consumed by
        // resolveConnections, and the connections may have changed in the meantime.
        WmiModelSearch allConnectionSearch = WmiModelSearcher.searchDepthFirstForward(document, connectionSearch);
        HashMap<VmDiagramModel, List<VmConnectionModel>> connectionListToFix = new HashMap<VmDiagramModel, List<VmConnectionModel>>();
        HashMap<String, HashMap<String, List<String>>> inToFixConnections = new HashMap<String, HashMap<String, List<String>>>();
        HashMap<String, HashMap<String, List<String>>> outToFixConnections = new HashMap<String, HashMap<String, List<String>>>();
        
        determinePortSubstitutions(allConnectionSearch, inportSubstitutions, outportSubstitutions,
                connectionListToFix, inToFixConnections, outToFixConnections);
        
        // Once we have the substitutions we then need to update the connection paths where needed
        // Remove the connections for which pins are being updated
        for (VmDiagramModel diagram : connectionListToFix.keySet()) {
            List<VmConnectionModel> connectionList = connectionListToFix.get(diagram);
            for (VmConnectionModel connectionModel : connectionList) {
                WmiConsoleLog.logMessage(this,"Remove connection: " + connectionModel.getStartPinName() 
                        + " -> " + connectionModel.getEndPinName());
                diagram.removeChild(connectionModel);
            }
        }
         
        // Need to go through and rename the pins on failed connections
        HashMap<VmSubmodel, List<VmConnectionModel>> newBrokenConnections = new HashMap<VmSubmodel, List<VmConnectionModel>>();
        HashMap<VmConnectionModel, String> renamedPins = new HashMap<VmConnectionModel, String>();
        
        renamePinsForBrokenConnections(brokenConnections, inToFixConnections, 
                outToFixConnections, newBrokenConnections, renamedPins);
        
        // We then add all the connectors needed for all the simulink subsystems
        createSubmodels(document, brokenConnections, inportSubstitutions, 
                outportSubstitutions, newBrokenConnections, renamedPins);
    }
    
    /**
     * Create all the connectors for simulink subsystems, and then add
     * all missing connections.
     */
    @SuppressWarnings("unchecked")
    private void createSubmodels(VmDocumentModel document, 
            HashMap<VmSubmodel, List<VmConnectionModel>> brokenConnections,
            HashMap<String, List<String>> inportSubstitutions, 
            HashMap<String, List<String>> outportSubstitutions,
            HashMap<VmSubmodel, List<VmConnectionModel>> newBrokenConnections,
            HashMap<VmConnectionModel, String> renamedPinsMap)
    throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {

        VmCreateSubmodelForSimulinkImport creator = new VmCreateSubmodelForSimulinkImport();
    
        // Look for all the icons
        WmiModelMatchCondition iconSearch = WmiModelSearcher.matchModelTag(VmModelTag.VM_ICON_TAG);

        WmiModelSearch iconSearch1 = WmiModelSearcher.searchDepthFirstForward(document, iconSearch);
        
        // Create the connection context object so we can pass around this information our methods
        VmCreateSubmodelForSimulinkImport.SimulinkConnectionContext connectionContext =
            new VmCreateSubmodelForSimulinkImport.SimulinkConnectionContext();
        connectionContext.setInportSubstitutions(inportSubstitutions);
        connectionContext.setOutportSubstitutions(outportSubstitutions);
        connectionContext.setConnectionMap(renamedPinsMap);
        
        HashMap<String, String> substitutedConnections = new HashMap<String, String>();
        
        // Iterate over those icons 
        for (Iterator<WmiModel> it = iconSearch1.iterator(); it.hasNext();) {
            WmiModel model = it.next();
            if (model instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel)model;

                // Check if the current model it is a subsystem.
                VmSubmodel submodel = icon.getSubmodel();
                // The submodel is assumed to be non-null here. Icons with no submodel would throw.
                if (submodel.isSubsystem()) {
                    // Add all the icons and connections inside the subsystem to the selection model
                    VmDiagramModel parentDiagram = (VmDiagramModel)icon.getParent();

                    VmDiagramModel diagram = submodel.getDiagramCanvas();
                    // The context collects selections across every subsystem visited; nothing here
                    // clears it between icons.
                    for (int j = 0; j < diagram.getChildCount(); j++) {
                        if (diagram.getChild(j) instanceof VmIconModel || diagram.getChild(j) instanceof VmConnectionModel) {
                            connectionContext.addSelectedModel(diagram.getChild(j));              
                        }                        
                    }
                    
                    connectionContext.extractConnectorsFromModels();
                    
                    // Old connections are removed only when new broken connections exist, and
                    // those always have a matching entry in brokenConnections.
                    if (newBrokenConnections.get(submodel) != null) {
                        connectionContext.addBrokenConnections(submodel, newBrokenConnections.get(submodel));
                        creator.addSubmodelConnectors(connectionContext, submodel, icon,
                                substitutedConnections);                   
                        // If the local copy of the connection was used, then we can delete the old connection
                        List<VmConnectionModel> oldConnections = brokenConnections.get(submodel);
                        for (VmConnectionModel oldConnectionModel : oldConnections) {
                            parentDiagram.removeChild(oldConnectionModel);
                        }
                    }                    
                }
            }
        }
        
        // Run through all the icons and fix all the connection paths that include simulink
        // subsystems since the paths and connector names have changed.
        WmiModelSearch iconSearch2 =  WmiModelSearcher.searchDepthFirstForward(document, iconSearch);
        for (Iterator<WmiModel> it = iconSearch2.iterator(); it.hasNext();) {
            WmiModel model = it.next();
            if (model instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel)model;
                // Check if the current model it is a subsystem.
                VmSubmodel submodel = icon.getSubmodel();
                if (submodel.isSubsystem()) {
                    // We want to fix all broken connections.
                    creator.fixBrokenConnectionsForSimulink(submodel, connectionContext, icon, (VmDiagramModel)icon.getParent());
                } 
            } 
        } 
    }
    
    
    /**
     * Rename the pins where the more complicated connections to simulink submodules
     * are so that they will map to the proper child connectors.
     * 
     * This method tracks down what pins need to be renamed.  The method
     * will not actually rename the pins themselves, but instead create a new connection.
     * This is because the connections are purposefully being created identical to the actual
     * connections inside the model in order to enforce equality.  The connection set will contain at
     * this stage a set of connections, some individual and some being substituted by multiple connections.
     * This entire set will be used to generate the connectors.  The map containing renamed pins however
     * will only contain the connections that were REPLACED with a different connection.
     * 
     * @param brokenConnections
     * @param inportSubstitutions
     * @param outportSubstitutions
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private void renamePinsForBrokenConnections(HashMap<VmSubmodel, List<VmConnectionModel>> brokenConnections,
            HashMap<String, HashMap<String, List<String>>> inportSubstitutions,
            HashMap<String, HashMap<String, List<String>>> outportSubstitutions,
            HashMap<VmSubmodel, List<VmConnectionModel>> newBrokenConnections,
            HashMap<VmConnectionModel, String> renamedPinsMap)
  throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiConsoleLog.logMessage(this,"Rename pins on broken connections:");
        for (VmSubmodel submodel : brokenConnections.keySet()) {
            List<VmConnectionModel> connectionList = brokenConnections.get(submodel);
            List<VmConnectionModel> newConnections = newBrokenConnections.get(submodel);
            if (newConnections == null) {
                newConnections = new ArrayList<VmConnectionModel>();
            }
            
            // Start with the connections
            for (VmConnectionModel connection : connectionList) {
                List<VmConnectionModel> subbedConnections = new ArrayList<VmConnectionModel>();
                // Check out the start pin and end pin 
                String startPin = connection.getStartPinName();
                String startPinName = startPin;
                String startPinElement = "";
                int firstDotIndex = startPin.indexOf(".");
                if (firstDotIndex > -1) {
                    startPinName = startPin.substring(0, firstDotIndex);
                    startPinElement = startPin.substring(firstDotIndex + 1);
                }
                String endPin = connection.getEndPinName();
                String endPinName = endPin;
                String endPinElement = "";
                firstDotIndex = endPin.indexOf(".");
                if (firstDotIndex > -1) {
                    endPinName =  endPin.substring(0, firstDotIndex);
                    endPinElement = endPin.substring(firstDotIndex + 1);
                }
                
                // Outport substitutions are keyed by the end-pin name, so a start pin that leaves
                // a subsystem matches here.
                HashMap<String, List<String>> inportToPin = outportSubstitutions.get(startPinName);
                if (inportToPin != null) {
                    List<String> pinNames = inportToPin.get(startPinElement);
                    if (pinNames != null) {
                        // If we have more than one pin associated with the port and
                        // its a singular connection then we will split this connection
                        // by creating a copy and changing substituted start pin name
                        int idx = 0;
                        for (String substitutedPinName : pinNames) {
                            idx++;
                            // Only the first pin substitution for a start port creates a copy; idx
                            // passes the list size once per new entry, so each substituted pin
                            // name adds exactly one connection while the list is still being
                            // built.
                            if (idx > subbedConnections.size()) {
                                VmConnectionModel subbedConnection = (VmConnectionModel)connection.createCopy();
                                subbedConnection.setStartPinName(startPinName + "." + substitutedPinName);
                                subbedConnection.setEndPinName(endPin);
                                subbedConnections.add(subbedConnection);
                                // The map records the original port element, not the new pin, so
                                // later steps can tell which element each replaced connection
                                // stood for.
                                renamedPinsMap.put(subbedConnection, startPinElement);
                                if (VmSimulinkRule.getProbe(endPinName) != null) {
                                    _probeConnections.put(subbedConnection, VmSimulinkRule.getProbe(endPinName));
                                }
                            }
                        }
                    }
                }
                
                HashMap<String, List<String>> outportToPin = inportSubstitutions.get(endPinName);
                if (outportToPin != null) {
                    List<String> pinNames = outportToPin.get(endPinElement);
                    if (pinNames != null) {                   
                        // If we have more than one pin associated with the port and
                        // its a singular connection then we will split this connection
                        // by creating a copy and changing substituted end pin name                        
                        int idx = 0;
                        for (String substitutedPinName : pinNames) {
                            // The copy at the same position, if one exists, is retargeted to the
                            // current end substitution, so each copy ends on its own end pin.
                            if (idx < subbedConnections.size()) {
                                subbedConnections.get(idx).setEndPinName(endPinName + "." + substitutedPinName);
                            }
                            idx++;
                            // A new end-side copy is made only once idx exceeds the number of
                            // existing copies. With two start copies and three end pins, only the
                            // third end pin adds a copy, keeping the original start pin.
                            if (idx > subbedConnections.size()) {
                                VmConnectionModel subbedConnection = (VmConnectionModel)connection.createCopy();
                                subbedConnection.setStartPinName(startPin);
                                subbedConnection.setEndPinName(endPinName + "." + substitutedPinName);
                                subbedConnections.add(subbedConnection);
                                // Only connections that were replaced are entered in
                                // renamedPinsMap; untouched connections are added to
                                // newConnections below but never appear in this map.
                                renamedPinsMap.put(subbedConnection, endPinElement);
                            }
                        }      
                    }
                }
                
                // A connection with no substitution is kept as it is, so every broken connection
                // yields at least one entry for its submodel.
                if (subbedConnections.size() > 0) {
                    newConnections.addAll(subbedConnections);
                }
                else {
                    // no substitutions were made so we have to add the existing connection
                    newConnections.add(connection);
                }
                
                for (VmConnectionModel subbedConnection : subbedConnections) {
                    WmiConsoleLog.logMessage(this, startPinName + "." + startPinElement + " -> " + endPinName + 
                            "." + endPinElement + " becomes " + subbedConnection.getStartPinName() + 
                            " -> " + subbedConnection.getEndPinName());
                }                
            }
            // The list is stored back even when it was created new here, so every submodel in
            // brokenConnections gets an entry in newBrokenConnections.
            newBrokenConnections.put(submodel, newConnections);
        }
    }
    
    /**
     * Determine the port substitutions that needed to be performed.  In some
     * simulink models, the outports and inports have more than one 
     * connection to a pin that will need to be a connector instead.  This
     * needs to be split into multiple connections, one to each pin, as indicated
     * by the simulink data.
     * @param connectionSearch
     * @param inportSubstitutions
     * @param outportSubstitutions
     * @param connectionsToFix
     * @param toFixInConnections
     * @param toFixOutConnections
     * @throws WmiNoReadAccessException
     */
    private void determinePortSubstitutions(WmiModelSearch connectionSearch,
            HashMap<String, List<String>> inportSubstitutions,
            HashMap<String, List<String>> outportSubstitutions,
            HashMap<VmDiagramModel, List<VmConnectionModel>> connectionsToFix,
            HashMap<String, HashMap<String, List<String>>> toFixInConnections,
            HashMap<String, HashMap<String, List<String>>> toFixOutConnections)
      throws WmiNoReadAccessException {
        Pattern integerPattern = Pattern.compile("[0-9]+");
        
          // Find all the connections on the canvas and determine necessary connections
          for (Iterator<WmiModel> it = connectionSearch.iterator(); it.hasNext();) {
            WmiModel model = it.next();
            if (model instanceof VmConnectionModel) {
                VmConnectionModel connectionModel = (VmConnectionModel)model;
                VmDiagramModel diagram = (VmDiagramModel)connectionModel.getParent();
                // Determine the icon start pin is connected to
                String startPin = connectionModel.getStartPinName();                
                int firstDotIndex = startPin.indexOf(".");
                String startPinName = startPin;
                String startPinElement = "";
                if (firstDotIndex > -1) {
                    startPinName = startPin.substring(0, firstDotIndex);            
                    startPinElement = startPin.substring(firstDotIndex + 1);
                }
                String endPin = connectionModel.getEndPinName();
                firstDotIndex = endPin.indexOf(".");
                String endPinName = endPin;
                String endPinElement = "";
                if (firstDotIndex > -1) {
                    endPinName =  endPin.substring(0, firstDotIndex);
                    endPinElement = endPin.substring(firstDotIndex + 1);
                }

                // Connections that have a numeric pin element are only scheduled for replacement
                if (integerPattern.matcher(startPinElement).matches() ||
                    integerPattern.matcher(endPinElement).matches()) {
                    // Now we'll keep a list of the connections we need to replace
                    List<VmConnectionModel> connectionList = connectionsToFix.get(diagram);
                    if (connectionList == null) {
                        connectionList = new ArrayList<VmConnectionModel>();
                    }
                    connectionList.add(connectionModel);
                    connectionsToFix.put(diagram, connectionList);
                }
                else {                
                    // If the inbound connection doesn't have a source within the scope
                    // of the current diagram then it is known that the icon is being
                    // used as an inport.  If the port it connects to is a vector 
                    // or other singular representation then multiple connectors will 
                    // need to be created.  Add that information to the map. 
                    VmIconModel source = diagram.findComponent(startPinName);
                    if (source == null) {
                        List<String> endPins = inportSubstitutions.get(startPinName);
                        if (endPins == null) {
                            endPins = new ArrayList<String>();
                        }
                        endPins.add(endPin);
                        inportSubstitutions.put(startPinName, endPins);
                        // add the connection to inPort connection map
                        // the first thing we need to do is find the submodel that holds this diagram                        
                        VmSubmodel submodel = (VmSubmodel)diagram.getParent();
                        HashMap<String, List<String>> startPinMap = toFixInConnections.get(submodel.getModelName());
                        if (startPinMap == null) {
                            startPinMap = new HashMap<String, List<String>>();
                        }
                        // The key is the index that VmSimulinkRule gives for this port in the
                        // submodel, and the value is the same list that is stored in
                        // inportSubstitutions, so later additions show up in both.
                        String toPinName = VmSimulinkRule.findIndex(submodel, startPinName);
                        // This put replaces any earlier entry for the same index, but because both
                        // point at one shared list nothing is lost.
                        startPinMap.put(toPinName, endPins);
                        toFixInConnections.put(submodel.getModelName(), startPinMap);
                        
                        // Now we'll keep a list of the connections we need to replace
                        List<VmConnectionModel> connectionList = connectionsToFix.get(diagram);
                        if (connectionList == null) {
                            connectionList = new ArrayList<VmConnectionModel>();
                        }
                        connectionList.add(connectionModel);
                        // A connection whose start and end are both outside the diagram gets added
                        // to the fix list twice, once here and once in the outport branch.
                        connectionsToFix.put(diagram, connectionList);
                    }
                    // If the outbound connection doesn't have the destination within the scope
                    // of the current diagram then it is known that the icon is being
                    // used as an outport.  If the port it connects to is a vector 
                    // or other singular representation then multiple connectors will 
                    // need to be created.  Add that info to the map
                    source = diagram.findComponent(endPinName);
                    if (source == null) {
                        List<String> startPins = outportSubstitutions.get(endPinName);
                        if (startPins == null) {
                            startPins = new ArrayList<String>();
                        }
                        startPins.add(startPin);
                        outportSubstitutions.put(endPinName, startPins);                                            
                        // add the connection to outPort connection map
                        // the first thing we need to do is find the submodel that holds this diagram                        
                        VmSubmodel submodel = (VmSubmodel)diagram.getParent();
                        HashMap<String, List<String>> endPinMap = toFixOutConnections.get(submodel.getModelName());
                        if (endPinMap == null) {
                            endPinMap = new HashMap<String, List<String>>();
                        }          
                        String toPinName = VmSimulinkRule.findIndex(submodel, endPinName);
                        endPinMap.put(toPinName, startPins);
                        toFixOutConnections.put(submodel.getModelName(), endPinMap);
                        
                        // and add the connection to the list to fix too
                        List<VmConnectionModel> connectionList = connectionsToFix.get(diagram);
                        if (connectionList == null) {
                            connectionList = new ArrayList<VmConnectionModel>();
                        }
                        connectionList.add(connectionModel);
                        connectionsToFix.put(diagram, connectionList);
                    }
                }
            }            
        }     
        
       // The remaining output is logging only. It reads the maps but does not change them.
       WmiConsoleLog.logMessage(this,"Inport substitutions");
       for (String fromPortName : inportSubstitutions.keySet()) {
           WmiConsoleLog.logMessage(this,fromPortName + " = ");
           List<String> endPins = inportSubstitutions.get(fromPortName);
           for (String endPin : endPins) {
               WmiConsoleLog.logMessage(this,endPin + " ");
           }
           WmiConsoleLog.logMessage(this,"");
       }
       WmiConsoleLog.logMessage(this,"Outport substitutions");
       for (String toPortName : outportSubstitutions.keySet()) {
           WmiConsoleLog.logMessage(this,toPortName + " = ");
           List<String> startPins = outportSubstitutions.get(toPortName);
           for (String startPin : startPins) {
               WmiConsoleLog.logMessage(this,startPin + " ");
           }
           WmiConsoleLog.logMessage(this,"");
       }
       
       WmiConsoleLog.logMessage(this,"in connection map");       
       for (String endPortName : toFixInConnections.keySet()) {
           WmiConsoleLog.logMessage(this,endPortName + " = ");
           HashMap<String, List<String>> startConnections = toFixInConnections.get(endPortName);
           for (String startConnectionName : startConnections.keySet()) {
               WmiConsoleLog.logMessage(this,startConnectionName + ": " + startConnections.get(startConnectionName));
           }
           WmiConsoleLog.logMessage(this,"");
       }
       WmiConsoleLog.logMessage(this,"out connection map");       
       for (String startPortName : toFixOutConnections.keySet()) {
           WmiConsoleLog.logMessage(this,startPortName + " = ");
           HashMap<String, List<String>> endConnections = toFixOutConnections.get(startPortName);
           for (String endConnectionName : endConnections.keySet()) {
               WmiConsoleLog.logMessage(this,endConnectionName + ": " + endConnections.get(endConnectionName));
           }
           WmiConsoleLog.logMessage(this,"");
       }       
    }
    
    /**
     * Search through all the connections and re-associate connection endpoints
     * to the icons. Determine what connections need to be replaced(expanded). 
     * 
     * @param connectionSearch
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private HashMap<VmSubmodel, List<VmConnectionModel>> resolveConnections(
            WmiModelSearch connectionSearch) 
      throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {   
        // We want to keep track of the connections that need to be addressed
        HashMap<VmSubmodel, List<VmConnectionModel>> brokenConnections = new HashMap<VmSubmodel, List<VmConnectionModel>>();
        WmiConsoleLog.logMessage(this,"Resolve connections:");
        for (Iterator<WmiModel> it = connectionSearch.iterator(); it.hasNext();) {
            WmiModel model = it.next();
            if (model instanceof VmConnectionModel) {
                resolveConnection((VmConnectionModel)model, brokenConnections);
                WmiConsoleLog.logMessage(this,((VmConnectionModel)model).getStartPinName() +
                        " -> " + ((VmConnectionModel)model).getEndPinName());
            }
        }
        
        WmiConsoleLog.logMessage(this,"Broken connections:");
        for (VmSubmodel submodel : brokenConnections.keySet()) {
            WmiConsoleLog.logMessage(this,"submodel: " + submodel.getModelName());
            for (VmConnectionModel currentConnection : brokenConnections.get(submodel))
                WmiConsoleLog.logMessage(this,currentConnection.getStartPinName() + " -> " + currentConnection.getEndPinName());
        }
        
        return brokenConnections;
    }
    
    
    /**
     * Given a Visual Modeling Connection, determine if any resolving 
     * of the connection is needed.
     *
     * @param connection - the connection to resolve
     */
    @SuppressWarnings("unchecked")
    protected void resolveConnection(VmConnectionModel connection, 
            HashMap<VmSubmodel, List<VmConnectionModel>> brokenConnections)
      throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // This matches only whole strings of decimal digits, so an empty element, as on a pin with
        // no dot, never matches and the element is left unchanged.
        Pattern integerPattern = Pattern.compile("[0-9]+");
        
        // Get the diagram that holds this connection
        VmDiagramModel parent = (VmDiagramModel)connection.getParent();
        Point2D.Double startPoint = null;
        Point2D.Double endPoint = null;
        
        // Determine the icon start pin is connected to
        String startPin = connection.getStartPinName();
        String startPinName = startPin;
        String startPinElement = "";
        // The pin is split at the first dot only. For "a.b.c" the name is "a" and the element is
        // "b.c".
        int firstDotIndex = startPin.indexOf(".");
        if (firstDotIndex > -1) {
            startPinName = startPin.substring(0, firstDotIndex);            
            startPinElement = startPin.substring(firstDotIndex + 1);
        }
        if (parent != null) {
            VmIconModel source = parent.findComponent(startPinName);
            if (source != null) {
                VmSubmodel connection_submodel = source.getSubmodel();
                if (connection_submodel != null) {
                    // If this source connects to any connector inside a subsystem, 
                    // then it will likely have to be reconnected to appropriate connector
                    if (connection_submodel.isSubsystem()) {
                        // A connection that touches a subsystem at both ends is listed under each
                        // of the two submodels.
                        List<VmConnectionModel> tempList = brokenConnections.get(connection_submodel);
                        if (tempList == null) {
                            tempList = new ArrayList<VmConnectionModel>();
                        }
                        tempList.add(connection);
                        brokenConnections.put(connection_submodel, tempList);
                    }
                }
                
                // If the connection goes to a numeric element then we will have to
                // find the appropriate output label and create a connection that includes it.
                if (integerPattern.matcher(startPinElement).matches()) {
                    // parseInt can throw NumberFormatException on a digit string too long for an
                    // int, and nothing in this method catches it.
                    int elementNumber = Integer.parseInt(startPinElement);
                    String portLabelName = VmSimulinkRule.findIconOutputName(parent.getIcon(startPinName), elementNumber);
                    if (portLabelName != null) {
                        // The element carries a leading dot until the pin name is set below.
                        startPinElement = "." + portLabelName;
                        // No port label name id defined so use number instead
                        if (startPinElement.equals(".")) {
                            startPinElement = "." + String.valueOf(elementNumber);
                        }
                    }
                    else {
                        // This is most likely a reference to a connector inside the submodel
                        startPinElement = "." + startPinElement;
                    }
                    connection.setStartPinName(startPinName + startPinElement);
                    startPinElement = startPinElement.substring(1);
                }
                
                // Calculate the start point of the locator vector 
                startPoint = getConnectorEndPoint(parent.getIcon(startPinName), startPinElement);                
            } 
        }

        // Determine the icon end pin is connected to
        String endPin = connection.getEndPinName();
        String endPinName = endPin;
        String endPinElement = "";
        firstDotIndex = endPin.indexOf(".");
        if (firstDotIndex > -1) {
            endPinName =  endPin.substring(0, firstDotIndex);
            endPinElement = endPin.substring(firstDotIndex + 1);
        }
        if (parent != null) {
            VmIconModel source = parent.findComponent(endPinName);
            if (source != null) {
                VmSubmodel connection_submodel = source.getSubmodel();
                if (connection_submodel != null) {
                    // If this source sits inside a subsystem we are likely going
                    // to have to disconnect this connection and replace that
                    // end of the connection with the appropriate connector
                    if (connection_submodel.isSubsystem()) {
                        List<VmConnectionModel> tempList = brokenConnections.get(connection_submodel);
                        if (tempList == null) {
                            tempList = new ArrayList<VmConnectionModel>();
                        }
                        tempList.add(connection);
                        brokenConnections.put(connection_submodel, tempList);
                    }
                }

                // If the connection goes to a numeric element, map it to the labeled input
                if (integerPattern.matcher(endPinElement).matches()) {
                    int elementNumber = Integer.parseInt(endPinElement);
                    String portLabelName = VmSimulinkRule.findIconInputName(parent.getIcon(endPinName), elementNumber);
                    if (portLabelName != null) {
                        // Some ports may have multiple numbered inputs so we need to map from an element number
                        // to a labeled input name
                        endPinElement = "." + portLabelName;
                        // No port label name id defined so use number instead
                        if (endPinElement.equals(".")) {
                            endPinElement = "." + String.valueOf(elementNumber);
                        }
                    }
                    else {
                        // This is most likely a reference to a connector inside the submodel
                        endPinElement = "." + endPinElement;
                    }

                    // Most connectors on the icon have multiple labels so we need to replace the current end point to 
                    // one that is consistent with Visual Modeling.
                    connection.setEndPinName(endPinName + endPinElement); 
                    endPinElement = endPinElement.substring(1);
                }
                // Calculate the end point of the locator vector 
                endPoint = getConnectorEndPoint(parent.getIcon(endPinName), endPinElement);                
            } 
        }
        
        // The path is redrawn as one straight segment only when both ends were resolved. Otherwise
        // the existing data array is left alone.
        if (startPoint != null && endPoint != null) {
            float []xCoords = new float[2];
            float []yCoords = new float[2];
            xCoords[0] = (float)startPoint.getX();
            yCoords[0] = (float)startPoint.getY();
            xCoords[1] = (float)endPoint.getX();
            yCoords[1] = (float)endPoint.getY();    
            connection.setDataArray(GfxArrayFactory.createSingleStructureArray(new float[][]{xCoords,yCoords}, false));
        }
        
        VmConnectionModel.ConnectionAttributeSet attributes = (VmConnectionModel.ConnectionAttributeSet)connection.getAttributes();
        // Every connection is set to a black outline, whether or not it was changed above.
        attributes.setOutline(G2DPaintValue.createFlatColorPaintValue(Color.BLACK.getRGB()));
        connection.setAttributes(attributes);
    }

    
    
    /**
     * Create the visual representation for each simulink block, by finding the 
     * appropriate icon for the block instance.  If the icon could not be 
     * found then an icon placeholder is used instead.  The icon also needs to
     * be directly inserted into the document so that it can be used to 
     * generate the modelica code.  This method is called against a fully loaded 
     * model so that resources can be shared between submodels. 
     */
    static public void resolveIconsForSimulink(VmDocumentModel document, StringBuffer importReport) 
      throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {
        // First use the document to locate all the top-level models
        for (int i = 0; i < document.getChildCount(); i++) {
            VmDiagramModel diagram = document.getDiagramCanvas(i);
            if (diagram != null) {
                resolveIconsForSimulink(diagram, importReport);
            }
        }
    }
    
    /*
     * Create the visual representation for each simulink block, by finding the 
     * appropriate icon for the block instance.  If the icon could not be 
     * found then an icon placeholder is used instead.  The icon also needs to
     * be directly inserted into the document so that it can be used to 
     * generate the modelica code. 
     */
    static public void resolveIconsForSimulink(VmDiagramModel diagram, StringBuffer importReport) 
      throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {
        VmDocumentModel document = (VmDocumentModel)diagram.getDocument();
        int childCount = diagram.getChildCount();
        // childCount is read once before the loop, so children added to the diagram while this
        // loop runs are not visited here.
        for (int i = 0; i < childCount; i++) {
            WmiModel child = diagram.getChild(i);
            if (child.getTag() == VmModelTag.VM_ICON_TAG &&
                    !_resolvedIcons.contains((VmIconModel)child)) {
                VmIconModel icon = (VmIconModel)child;
                String modelName = icon.getModelName();
                VmSubmodel submodel = document.getSubmodel(modelName);
                boolean resolvedName = true;
                if (submodel == null) {
                    // Need to go out and find out the proper icon for this instance. Here we check if 
                    // an Modelica library exists for the modelName and insert that library model.
                    // Otherwise the icon is pointed at the unknown model placeholder and
                    // marked as unresolved.
                    try {
                        VmModelicaLibrary library = VmModelicaLibrary.findLibrary(modelName);
                        if (library != null) {
                            library.insertLibraryModel(document, modelName, false);
                            submodel = document.getSubmodel(modelName);
                        }
                        else {
                            // A block with no matching library falls back to the placeholder model
                            // and is made inactive below, so it stays in the diagram but is turned
                            // off.
                            modelName = "MapleSim.Unknown";

                            // insert this library name as the model for this icon
                            icon.setModelName(modelName);
                            submodel = document.getSubmodel(modelName);
                            resolvedName = false;
                        }
                    }
                    catch (IOException e) {
                        WmiErrorLog.log(e);
                    }
                }
                if (submodel != null) {
                    icon.setIconCanvas(submodel.getIconCanvas());
                    VmSimulinkHandler.applyRules(icon, importReport);
                    // The return value is ignored, so this call matters only for any side effect
                    // it has.
                    icon.getSubmodel();

                    // now disable the model if it doesn't have a real name
                    if (!resolvedName) {
                        WmiAttributeSet existingAttribs = icon.getAttributes();
                        if (existingAttribs instanceof VmIconModel.VmIconAttributeSet) {
                            ((VmIconModel.VmIconAttributeSet)existingAttribs).setActive(false);
                            icon.setAttributes(existingAttribs);
                        }
                    }
                    else if (!VmSimulinkRule.markedForRemoval(submodel)) {
                        // insert placeholder icon for this model
                        VmDiagramModel iconDiagram = submodel.getDiagramCanvas();
                        // A placeholder icon is inserted only into an empty icon diagram, so a
                        // submodel that is used many times gets one placeholder.
                        if (iconDiagram != null && iconDiagram.getChildCount() == 0) {
                            VmCreateSubmodelForSimulinkImport creator = 
                                new VmCreateSubmodelForSimulinkImport();
                            creator.insertPlaceholderIconForSimulinkImport(submodel, icon);    
                        }
                    }
                }
                
                // Here we mark the icon as resolved so that if its model is used
                // repeatedly in a diagram we don't process it respectively
                _resolvedIcons.add(icon);
            } else if (child.getTag() == VmModelTag.VM_CONNECTION_TAG) {
                VmConnectionModel connection = (VmConnectionModel)child;
                VmSimulinkHandler.applyRules(connection, importReport);
            }
        }

    }
    
    /**
     * Get the end point of the connector that is part of
     * a coordinate system mapping from the sub-canvas to
     * the icon in the parent canvas
     * @param parentIcon - the parent icon
     * @param connectorName - the pin name of the connector
     */
    @SuppressWarnings("unchecked")
    static public Point2D.Double getConnectorEndPoint(VmIconModel parentIcon, String connectorName) throws WmiNoReadAccessException {
        VmSubmodel submodel = parentIcon.getSubmodel();
        VmDiagramModel diagram = submodel.getDiagramCanvas();
        VmIconModel connectorIcon = diagram.getIcon(connectorName);
        // the origin is used if the connector wasn't located
        Rectangle2D iconBounds = submodel.getIconCanvas().getBounds2D();
        AffineTransform at = VmModelFactory.getTransform(iconBounds, 
                parentIcon.getBounds2D()).getTransform();
        
        // Calculate the end point of the locator vector 
        double px = connectorIcon == null ? 0 : connectorIcon.getBounds2D().getX() + connectorIcon.getBounds2D().getWidth()/2;
        double py = connectorIcon == null ? 0 : connectorIcon.getBounds2D().getY() + connectorIcon.getBounds2D().getHeight()/2;
        // Only scale is applied, not rotation or shear. For example, an icon at x=100 with
        // iconBounds x=-10, a label centre at 30 and scaleX=2 gives 100 + (30 + 10) * 2 = 180.
        double newPx = parentIcon.getBounds2D().getX() + (px - iconBounds.getX()) * at.getScaleX();
        double newPy = parentIcon.getBounds2D().getY() + (py - iconBounds.getY()) * at.getScaleY();
        return new Point2D.Double(newPx, newPy);
    }
    
    /**
     * Check the parameters of all the non-connector icons in the document and
     * collect those whose values are missing or not numeric where required.
     * 
     * @param document
     * @throws WmiNoReadAccessException 
     */
    @SuppressWarnings("unchecked")
    public List<String> resolveIconParameters(VmDocumentModel document) throws WmiNoReadAccessException 
    {
        List<String> unresolvedParameters = new ArrayList<String>(); 
        for (int i = 0; i < document.getChildCount(); i++) {
            if (document.getChild(i).getTag() == VmModelTag.VM_LAYERED_TAG) {
                VmDiagramModel diagram = ((VmSubmodel)document.getChild(i)).getDiagramCanvas();
                for (int j = 0; j < diagram.getChildCount(); j++) {
                    WmiModel model = diagram.getChild(j);
                    if (model.getTag() == VmModelTag.VM_ICON_TAG) {
                        VmIconModel icon = (VmIconModel)model;
                        if (!icon.isConnector()) {
                            List<VmSubmodel.VmModelParameter> params = ((VmSubmodel.VmSubmodelAttributeSet)icon.getSubmodel().
                                    getAttributesForRead()).getParameters();
                            if (params != null) {
                                for (VmSubmodel.VmModelParameter param: params) {
                                    String name = param.getName();
                                    String parameterValue = icon.getParameterValue(name);
                                    // Every double quote is removed before checking the value, so
                                    // "\"1.5\"" counts as the number 1.5.
                                    StringBuffer value = parameterValue == null ? null : new StringBuffer(parameterValue);
                                    int start = value == null ? -1 : value.lastIndexOf("\"");
                                    while (start > -1) {
                                        value.deleteCharAt(start);
                                        start = value.lastIndexOf("\"");
                                    }
                                    // A missing value is always reported. A value that is present
                                    // is checked as a number only when the parameter type is not
                                    // "String".
                                    if (value == null) {
                                        unresolvedParameters.add(icon.getComponentName() + "." + name);
                                    }
                                    else if (!param.getType().equals("String")) {
                                        boolean isFloat = true;
                                        try {
                                            // Float.parseFloat accepts forms such as "NaN", "1e3"
                                            // and "2f", so those count as resolved.
                                            Float.parseFloat(value.toString());
                                        }
                                        catch (NumberFormatException fe) {
                                            isFloat = false;
                                        }
                                        if (!isFloat) {
                                            unresolvedParameters.add(icon.getComponentName() + "." + name);
                                        }
                                    }
                                }
                            }                    
                        }                    
                    }
                }
            }
        }
        return unresolvedParameters;
    }
}
