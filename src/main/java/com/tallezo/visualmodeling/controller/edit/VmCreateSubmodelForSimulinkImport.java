/*
 * Adds the steps used when Simulink models are imported into submodels. It maps Simulink pin names
 * such as "name.N" to registered port names, rewires connections that were broken by grouping
 * models into a submodel, and builds placeholder icons with generated input and output ports for
 * blocks that are not available. A SimulinkConnectionContext holds the state these steps share:
 * selected models, broken connections per submodel, name redirects, an icon lookup keyed by dotted
 * path, port substitution tables and a map from each connection to a one-based index string.
 * createPlaceholderIcon fills such a context itself. fixBrokenConnectionsForSimulink expects a
 * context whose connection map has an entry for every broken connection of the submodel.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.controller.edit.routing.Direction;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.io.reader.VmSimulinkModelReader;
import com.tallezo.visualmodeling.io.simulink.VmSimulinkRule;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmRectangleModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The controller to create a submodel container for a set of models.
 */
public class VmCreateSubmodelForSimulinkImport extends VmCreateSubmodel
{
   private static final long serialVersionUID = -4191794975867493580L;
    
    /**
     * Extends the base connection context with the two port substitution tables and the
     * connection-to-index map that the Simulink steps read.
     */
    public static class SimulinkConnectionContext extends ConnectionContext
    {
        /**
         * Maps an original input port name to the names substituted for it; getOriginalPortNames
         * searches it in reverse, from value to key.
         */
        private HashMap<String, List<String>> _inportSubstitutions;
        /**
         * Same layout as the input table, for output ports; searched after the input table.
         */
        private HashMap<String, List<String>> _outportSubstitutions;
        /**
         * Each value is a one-based index as a string, parsed by fixBrokenConnectionsForSimulink;
         * every broken connection it processes needs an entry, because Integer.parseInt throws
         * NumberFormatException on null.
         */
        private HashMap<VmConnectionModel, String> _connectionMap;

        /**
         * Passes null to the base constructor; selected models and broken connections are added
         * afterwards, as createPlaceholderIcon does before calling extractConnectorsFromModels.
         */
        public SimulinkConnectionContext() throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            super(null);
        }

        /**
         * Must run after the selected models are added. Non-icon models and non-icon children are
         * skipped. Each selected icon's parent must be a diagram whose parent is a VmSubmodel, or
         * the casts throw ClassCastException.
         */
        public void extractConnectorsFromModels() throws WmiNoReadAccessException
        {
            for (WmiModel selectedModel : _selectedModels)
            {
                if (selectedModel instanceof VmIconModel)
                {
                    VmIconModel iconModel = (VmIconModel)selectedModel;
                    VmDiagramModel diagramCanvas = iconModel.getSubmodel().getDiagramCanvas();

                    for (int i = 0; i < diagramCanvas.getChildCount(); i++)
                    {
                        WmiModel child = diagramCanvas.getChild(i);
                        // Depends only on iconModel, so every child of the same icon gets the same
                        // submodel prefix.
                        VmSubmodel parentSubmodel = (VmSubmodel)((VmDiagramModel)iconModel.getParent()).getParent();

                        if (child instanceof VmIconModel)
                        {
                            VmIconModel childIcon = (VmIconModel)child;
                            // Example: submodel "Top", icon "Gain1", child "u" gives the key
                            // "Top.Gain1.u". A later child with the same key replaces the earlier
                            // one. lookupPinNameForSimulink checks these keys.
                            _icons.put(parentSubmodel.getModelName() + '.' + iconModel.getComponentName() + '.' + childIcon.getComponentName(), childIcon);
                        }
                    }
                }
            }
        }

        public void setInportSubstitutions(HashMap<String, List<String>> inportSubstitutions)
        {
            this._inportSubstitutions = inportSubstitutions;
        }

        public void setOutportSubstitutions(HashMap<String, List<String>> outportSubstitutions)
        {
            this._outportSubstitutions = outportSubstitutions;
        }

        /**
         * Reverse lookup: collects every key whose substitution list contains the port part of
         * portName. Example: "Sum1.u2" becomes "u2", and if the input table maps "In2" to ["u2"]
         * the result is ["In2"]. A key is added once per matching value, so repeats in a list give
         * repeats in the result. An empty list comes back when both tables are null or nothing
         * matches.
         */
        public List<String> getOriginalPortNames(String portName)
        {
            // Without a dot, indexOf gives -1, so substring(0) keeps the whole name.
            String port = portName.substring(portName.indexOf(".") + 1);
            List<String> originalNames = new ArrayList<String>();

            // A null table is skipped; input matches are listed before output matches.
            if (this._inportSubstitutions != null)
            {
                for (String key : this._inportSubstitutions.keySet())
                {
                    List<String> values = this._inportSubstitutions.get(key);
                    for (String value : values)
                    {
                        if (value.equals(port))
                        {
                            originalNames.add(key);
                        }
                    }
                }
            }

            if (this._outportSubstitutions != null)
            {
                for (String key : this._outportSubstitutions.keySet())
                {
                    List<String> values = this._outportSubstitutions.get(key);
                    for (String value : values)
                    {
                        if (value.equals(port))
                        {
                            originalNames.add(key);
                        }
                    }
                }
            }
            
            return originalNames;
        }

        public void setConnectionMap(HashMap<VmConnectionModel, String> connectionMap)
        {
            this._connectionMap = connectionMap;
        }

        public HashMap<VmConnectionModel, String> getConnectionMap()
        {
            return this._connectionMap;
        }
    }

    /**
     * Maps a Simulink pin name of the form name.N to the name of the corresponding port
     * registered for the submodel.
     */
    public static String lookupPinNameForSimulink(VmSubmodel submodel, String pinName, String fullPath, boolean isInputPin,
        ConnectionContext connectionContext) throws WmiNoReadAccessException
    {
        // The name is split at its last dot. Without a dot the pin name is returned unchanged.
        // Example: pinName "Gain.2", fullPath "Top", input pin gives "Top.Gain." plus the port
        // registered for "%input2%".
        String result = pinName;
        int index = pinName.lastIndexOf(".");

        if (index > -1)
        {
            String name = pinName.substring(0, index);
            String rest = pinName.substring(index + 1);
            String fullPathWithDot = fullPath;

            // An empty fullPath adds no prefix, so the result then starts with the block name.
            if (!fullPath.equals(""))
            {
                fullPathWithDot = fullPath + ".";
            }

            // Any suffix other than "1" uses the numbered template directly; this branch and the
            // next are exclusive.
            if (!rest.equals("1"))
            {
                String pin = VmSimulinkRule.getPort(submodel, "%" + (isInputPin ? "input" : "output") + rest + "%");
                result = fullPathWithDot + name + '.' + pin;
            }
            
            if (rest.equals("1"))
            {
                String pin = VmSimulinkRule.getPort(submodel, "%" + (isInputPin ? "input" : "output") + rest + "%");
                result = fullPathWithDot + name + '.' + pin;

                // Suffix "1" first tries "%input1%" or "%output1%". If no child icon was
                // registered under that path by extractConnectorsFromModels, it falls back to the
                // unnumbered template. createPlaceholderIcon registers that template for a single
                // port named "u" or "y".
                if (connectionContext._icons.get(result) == null)
                {
                    pin = VmSimulinkRule.getPort(submodel, "%" + (isInputPin ? "input" : "output") + "%");
                    result = fullPathWithDot + name + '.' + pin;
                }
            }
        }

        return result;
    }

    /**
     * Routes the base class's pin lookup through the Simulink naming rules.
     */
    protected String lookupPinName(VmSubmodel submodel, String pinName, String fullPath, boolean isInputPin,
        ConnectionContext connectionContext) throws WmiNoReadAccessException
    {
        return lookupPinNameForSimulink(submodel, pinName, fullPath, isInputPin, connectionContext);
    }

    /**
     * Replaces each broken connection recorded for the submodel, redirecting its pin names through
     * _nameRedirect and the connection map. A probe connection updates its probe and is removed
     * before processing continues with the remaining connections.
     */
    public void fixBrokenConnectionsForSimulink(VmSubmodel submodel, SimulinkConnectionContext connectionContext,
        VmIconModel addedIcon, WmiCompositeModel ancestor)
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException
    {
        // Null when nothing was recorded for this submodel, in which case nothing is done.
        List<VmConnectionModel> connections = connectionContext._brokenConnections.get(submodel);

        if (connections != null)
        {
            for (VmConnectionModel con : connections)
            {
                String redirectStartName = con.getStartPinName();
                int index = redirectStartName.indexOf(".");
                // The prefix is the text before the first dot, or the whole name if there is none;
                // it is kept when a redirect replaces the rest.
                String startPrefix = redirectStartName;

                if (index > -1)
                {
                    startPrefix = redirectStartName.substring(0, index);
                }

                String redirectEndName = con.getEndPinName();
                index = redirectEndName.indexOf(".");
                String endPrefix = redirectEndName;

                if (index > -1)
                {
                    endPrefix = redirectEndName.substring(0, index);
                }

                // Redirects are keyed by the full pin name and list candidate port names; the
                // candidate is picked by the connection's index.
                List redirectStartNames = (List)connectionContext._nameRedirect.get(redirectStartName);
                List redirectEndNames = (List)connectionContext._nameRedirect.get(redirectEndName);

                // The map stores a one-based index, so "2" becomes 1 and picks the second
                // candidate.
                int connectionIndex = Integer.parseInt(connectionContext.getConnectionMap().get(con)) - 1;

                if (redirectStartNames != null)
                {
                    WmiConsoleLog.logMessage(this, "Fix broken connection: redirectStartName = " + redirectStartNames);
                    // An out-of-range index falls back to the first candidate: index 2 with two
                    // candidates becomes 0. connectionIndex is reassigned here, so this fallback
                    // also drives the end-side choice below.
                    connectionIndex = (connectionIndex < redirectStartNames.size() ? connectionIndex : 0);
                    redirectStartName = startPrefix + "." + (String)redirectStartNames.get(connectionIndex);
                }

                if (redirectEndNames != null)
                {
                    WmiConsoleLog.logMessage(this, "Fix broken connection: redirectEndName = " + redirectEndNames);
                    connectionIndex = (connectionIndex < redirectEndNames.size() ? connectionIndex : 0);
                    redirectEndName = endPrefix + "." + (String) redirectEndNames.get(connectionIndex);
                }

                // A probe connection is not recreated: its probe is pointed at the redirected
                // start pin and the connection is removed.
                if (VmSimulinkModelReader.isProbeConnection(con))
                {
                    VmProbeModel probe = VmSimulinkModelReader.getProbeFromConnection(con);
                    VmProbeModel.ProbeAttributeSet attr = (VmProbeModel.ProbeAttributeSet)probe.getAttributes();
                    attr.setConnectionName(redirectStartName);
                    probe.setAttributes(attr);

                    // Requires a redirect for the start pin. The candidate at connectionIndex
                    // names the component whose model supplies the probe components.
                    String modelName = submodel.getDiagramCanvas().findComponent((String)redirectStartNames.get(connectionIndex)).getModelName();
                    ProbeInfo newInfo = new ProbeInfo(redirectStartName, "", new ArrayList(), new ArrayList());

                    ProbeComponent[] components = VmAttachProbe.getComponents(modelName);
                    List probeComponents = new ArrayList();
                    for (ProbeComponent component : components)
                    {
                        probeComponents.add(component);
                    }
                    newInfo.setAllComponents(probeComponents);
                    // The same list is used for all components and probed components, so every
                    // component of the model is probed.
                    newInfo.setProbedComponents(probeComponents);
                    probe.setProbeInfo(newInfo);
                    // Removing the connection and continuing skips the rerouting that ordinary
                    // connections get.
                    con.getParent().removeChild(con);
                    continue;
                }
                else
                {
                    // Recreate a new connection and set the new start and end name
                    VmConnectionModel newConnection = (VmConnectionModel)con.createCopy();
                    // The copy takes the redirected pins and is appended before the original is
                    // removed, so the parent always holds one of the two.
                    newConnection.updatePins(redirectStartName, redirectEndName);

                    WmiCompositeModel parent = con.getParent();
                    parent.appendChild(newConnection);
                    parent.removeChild(con);

                    // The parent's own parent is cast to VmSubmodel and used only for the log
                    // messages below.
                    VmSubmodel parentSubmodel = (VmSubmodel)parent.getParent();
                    // Looks up the location by the pin name in the parent first, then with the
                    // submodel name as a prefix.
                    Point2D start = getLocation(parent, redirectStartName);

                    if (start == null)
                    {
                        start = getLocation(parent, submodel.getModelName() + "." + redirectStartName);
                    }

                    Point2D end = getLocation(parent, redirectEndName);

                    if (end == null)
                    {
                        end = getLocation(parent, submodel.getModelName() + "." + redirectEndName);
                    }

                    WmiConsoleLog.logMessage(this, "fix: parentSubmodel = " + parentSubmodel.getModelName() + " start = " + redirectStartName);
                    if (start == null)
                    {
                        WmiConsoleLog.logMessage(this, "** start location not found **");
                    }

                    WmiConsoleLog.logMessage(this, "fix: parentSubmodel = " + parentSubmodel.getModelName() + " end = " + redirectEndName);
                    if (end == null)
                    {
                        WmiConsoleLog.logMessage(this, "** end location not found **");
                    }

                    // Directions stay NONE when the parent is not a diagram, which leaves both
                    // bend flags true.
                    Direction startDirection = Direction.NONE;
                    Direction endDirection = Direction.NONE;

                    if (parent instanceof VmDiagramModel)
                    {
                        startDirection = Direction.getDirection((VmDiagramModel)parent, redirectStartName);
                        endDirection = Direction.getDirection((VmDiagramModel)parent, redirectEndName);
                    }

                    // bendY alone gives one corner at (end.x, start.y). bendX alone gives a
                    // horizontal jog at mid Y. Both give a vertical jog at mid X. Neither gives
                    // one corner at (start.x, end.y).
                    boolean bendX = true;
                    boolean bendY = true;

                    // Example: start facing EAST and end facing NORTH clears bendX, so the route
                    // runs horizontally, then vertically into the end pin.
                    if ((startDirection == Direction.EAST) || (startDirection == Direction.WEST))
                    {
                        if ((endDirection == Direction.NORTH) || (endDirection == Direction.SOUTH))
                        {
                            bendX = false;
                        }
                    }
                    else if ((startDirection == Direction.NORTH) || (startDirection == Direction.SOUTH))
                    {
                        // A vertical start always clears bendY; bendX is also cleared when the end
                        // faces east or west.
                        bendY = false;

                        if ((endDirection == Direction.EAST) || (endDirection == Direction.WEST))
                        {
                            bendX = false;
                        }
                    }

                    // A missing location leaves the copied connection with its original route.
                    if ((start == null) || (end == null))
                    {
                        // The copy was already appended, so it keeps the route copied from the
                        // original.
                        continue;
                    }

                    // The polyline always starts at the start point and ends at the end point,
                    // with zero to two bends between them.
                    GfxMutableArray data = GfxArrayFactory.createEmptySingleStructureArrayF();

                    // Both start and end have been found by now.
                    data.appendValue2F((float)start.getX(), (float)start.getY());

                    if (bendY)
                    {
                        if (bendX)
                        {
                            // Example: start (0,0) and end (100,40) give the points (0,0), (50,0),
                            // (50,40), (100,40).
                            float midX = (float)(end.getX() + start.getX()) * 0.5f;
                            data.appendValue2F(midX, (float)start.getY());
                            data.appendValue2F(midX, (float)end.getY());
                        }
                        else
                        {
                            data.appendValue2F((float)end.getX(), (float)start.getY());
                        }
                    }
                    else if (bendX)
                    {
                        float midY = (float)(end.getY() + start.getY()) * 0.5f;

                        data.appendValue2F((float)start.getX(), midY);
                        data.appendValue2F((float)end.getX(), midY);
                    }
                    else
                    {
                        data.appendValue2F((float)start.getX(), (float)end.getY());
                    }

                    data.appendValue2F((float)end.getX(), (float)end.getY());
                    // The new point list replaces the route copied from the original connection.
                    newConnection.setDataArray(data.commitToArray());
                }
            }
        }
    }

    /**
     * Inserts an icon in place of the extracted models.
     */
    public void insertIconForSimulinkImport(VmSubmodel submodel) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Builds the icon, then fits and translates the submodel's diagram canvas.
        createIcon(null, submodel);
        computeIconBounds(submodel);
    }

    /**
     * Inserts a placeholder icon for Simulink when the actual block is not available.
     */
    public void insertPlaceholderIconForSimulinkImport(VmSubmodel submodel, VmIconModel missingBlock) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        createPlaceholderIcon(submodel, missingBlock);
        computeIconBounds(submodel);
    }

    /**
     * Fits the canvas bounds to its content. When computeDiagramBounds returns null the existing
     * bounds stay, but coordinates are still translated.
     */
    private void computeIconBounds(VmSubmodel submodel) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmDiagramModel canvas = submodel.getDiagramCanvas();
        Rectangle2D bounds = computeDiagramBounds(canvas, false);

        if (bounds != null)
        {
            canvas.setBounds2D(computeAdjustedBounds(bounds));
        }

        translateCoordinates(canvas);
    }

    /**
     * Strips the submodel's name prefix from both names in place. Example: with submodel "Sub",
     * "Sub.Gain.u" becomes "Gain.u", while "Other.Gain.u" or a name without a dot is left
     * unchanged.
     */
    protected void updatePinNames(VmSubmodel submodel, StringBuffer startName, StringBuffer endName) throws WmiNoReadAccessException
    {
        int index = startName.indexOf(".");
        
        if ((index > -1) && startName.substring(0, index).equals(submodel.getModelName()))
        {
            startName.delete(0, index + 1);
        }

        index = endName.indexOf(".");
        
        if ((index > -1) && endName.substring(0, index).equals(submodel.getModelName()))
        {
            endName.delete(0, index + 1);
        }
    }

    /**
     * Records the missing block's input and output connections, builds the icon with a tinted
     * rectangle and fixed diagram bounds, and adds one port per connection to the block's diagram.
     * It then tests each connection end against those bounds and moves the ports onto the
     * resulting boundary connector centers. It returns the bounds from createIcon.
     */
    public Rectangle2D createPlaceholderIcon(VmSubmodel submodel, VmIconModel missingBlock) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmDiagramModel parentDiagram = (VmDiagramModel)missingBlock.getParent();
        VmDiagramModel childDiagram = missingBlock.getSubmodel().getDiagramCanvas();
        // Input connections are listed before output connections, matching the order in which
        // ports are created below.
        List inputConnections = parentDiagram.findInputConnections(childDiagram, missingBlock.getComponentName());
        List outputConnections = parentDiagram.findOutputConnections(childDiagram, missingBlock.getComponentName());
        List originalBrokenConnections = new ArrayList();
        originalBrokenConnections.addAll(inputConnections);
        originalBrokenConnections.addAll(outputConnections);

        Rectangle2D diagramBounds = createIcon(null, submodel);
        // Expects the first child of the icon canvas to be the rectangle from createIcon; any
        // other type throws ClassCastException.
        VmRectangleModel rectangleModel = (VmRectangleModel)submodel.getIconCanvas().getChild(0);

        // Give the placeholder rectangle a light fill and fixed diagram bounds.
        WmiAttributeSet attrs = rectangleModel.getAttributes();
        // The fill is changed only for this attribute type; other attribute sets keep their look.
        if (attrs instanceof G2DDefaultAttributeSet)
        {
            G2DDefaultAttributeSet d2Attrs = (G2DDefaultAttributeSet)attrs;
            d2Attrs.setFill(G2DPaintValue.createFlatColorPaintValue(0xcacde3)); // light grey-blue
            rectangleModel.setAttributes(attrs);
        }
        // The fixed 250 by 250 rectangle at (100,100) replaces the canvas bounds and is also the
        // region used by testPinConnection.
        Rectangle2D.Float bounds = new Rectangle2D.Float(100, 100, 250, 250);
        submodel.getDiagramCanvas().setBounds2D(bounds);

        // Generate the ports.  We generate uN for each input pin and yN for each output pin.
        List<VmIconModel> ports = new ArrayList<VmIconModel>();
        for (int i = 0; i < inputConnections.size(); i += 1)
        {
            VmIconModel port = new VmIconModel(submodel.getDocument());
            // With three inputs the ports are u1, u2, u3, mapped from %input1% to %input3%. With
            // one input the port is u, mapped from %input%, which lookupPinNameForSimulink falls
            // back to for suffix 1. With none, no port is made.
            String pinName = "u" + (inputConnections.size() > 1 ? String.valueOf(i + 1) : "");
            VmSimulinkRule.addPortMapping(submodel, "%input" + (inputConnections.size() > 1 ? String.valueOf(i + 1) : "") + "%", pinName);
            port.setComponentName(pinName);
            port.setModelName("Modelica.Blocks.Interfaces.RealInput");
            port.setBounds2D(new Rectangle2D.Double(0, 0, 20, 20));
            // The ports go into the missing block's own diagram, at the origin with size 20 by 20,
            // until they are repositioned below.
            missingBlock.getSubmodel().getDiagramCanvas().appendChild(port);
            ports.add(port);
        }

        for (int i = 0; i < outputConnections.size(); i += 1)
        {
            // Output ports follow the same scheme with y and the %output% templates.
            VmIconModel port = new VmIconModel(submodel.getDocument());
            String pinName = "y" + (outputConnections.size() > 1 ? String.valueOf(i + 1) : "");
            VmSimulinkRule.addPortMapping(submodel, "%output" + (outputConnections.size() > 1 ? String.valueOf(i + 1) : "") + "%", pinName);
            port.setComponentName(pinName);
            port.setModelName("Modelica.Blocks.Interfaces.RealOutput");
            port.setBounds2D(new Rectangle2D.Double(0, 0, 20, 20));
            missingBlock.getSubmodel().getDiagramCanvas().appendChild(port);
            ports.add(port);
        }

        // Collect the broken connections of the missing block
        SimulinkConnectionContext connectionContext = new SimulinkConnectionContext();
        // The order matters: extractConnectorsFromModels reads the selected models, so they must
        // be added first.
        connectionContext.addSelectedModel(missingBlock);
        connectionContext.addBrokenConnections(submodel, originalBrokenConnections);
        connectionContext.extractConnectorsFromModels();

        // Test both ends of each broken connection against the placeholder bounds
        for (VmConnectionModel brokenConnection : connectionContext._brokenConnections.get(submodel))
        {
            String redirectStartName = brokenConnection.getStartPinName();
            String redirectEndName = brokenConnection.getEndPinName();

            // These collections are fresh for each connection and are shared by the calls for its
            // start and end pins.
            Set portsCreatedForConnection = new HashSet();
            List portPinKeys = new ArrayList();

            testPinConnection(submodel, missingBlock, connectionContext, brokenConnection, portsCreatedForConnection, portPinKeys, bounds, redirectStartName);
            testPinConnection(submodel, missingBlock, connectionContext, brokenConnection, portsCreatedForConnection, portPinKeys, bounds, redirectEndName);
        }

        // Place the ports at the adjusted connector positions
        Set<VmPendingBoundaryConnector> pendingConnections = connectionContext._pendingConnectors.get(submodel);
        // Ports are matched to connectors in the set's iteration order, with inputs first in the
        // list; there must be no more connectors than ports, or get throws
        // IndexOutOfBoundsException.
        int portCounter = 0;
        if (pendingConnections != null)
        {
            for (VmPendingBoundaryConnector connector : pendingConnections)
            {
                connector.adjustConnectorPositions(submodel, null);
                // Centers a 20 by 20 port on the connector: a new center of (200,150) gives the
                // rectangle (190,140,20,20).
                ports.get(portCounter).setBounds2D(new Rectangle2D.Double(connector.getNewCenter().getX() - 10, connector.getNewCenter().getY() - 10, 20, 20));
                portCounter += 1;
            }
        }
        
        return diagramBounds;
    }
}
