package com.tallezo.visualmodeling.msg.graphics;

import com.jme.bounding.BoundingBox;
import com.jme.scene.Node;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.visualmodeling.components.MsgCanvasImplementor;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDocumentPanel;
import com.tallezo.visualmodeling.connection.simulation.VmDataListener;
import com.tallezo.visualmodeling.connection.simulation.VmDataListener.RequiredData;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A factory class that is used to create the various graphic elements based on the the element
 * type, as well as a class that listens to data from a simulation and uses that data to obtain
 * its rendering parameters.
 * 
 *
 */
public class MsgGraphicsFactory
{
    // The various strings associated with component types
    public static final String RIGID_BODY_NAME = "DFP.Mech.Bodies.RigidBody";
    public static final String RIGID_BODY_FRAME_NAME = "DFP.Mech.Bodies.RigidBodyFrame";
    public static final String FIXED_FRAME_NAME = "DFP.Mech.Bodies.FixedFrame";
    public static final String CAD_ATTACHMENT_NAME = "DFP.Mech.Visualization.CAD";
    public static final String FORCE_ARROW_NAME = "DFP.Mech.Visualization.ForceArrow";
    public static final String TORQUE_ARROW_NAME = "DFP.Mech.Visualization.TorqueArrow";
    public static final String SPRING_NAME = "DFP.Mech.Visualization.Spring";
    public static final String SPHERE_NAME = "DFP.Mech.Visualization.Sphere";
    public static final String CYLINDER_NAME = "DFP.Mech.Visualization.Cylinder";
    public static final String TAPERED_CYLINDER_NAME = "DFP.Mech.Visualization.TaperedCylinder";
    public static final String TRACE_NAME = "DFP.Mech.Visualization.Trace";
    public static final String BOX_NAME = "DFP.Mech.Visualization.Box";
    public static final String CYLINDRICAL_JOINT_NAME = "DFP.Mech.Joints.Cylindrical";
    public static final String FREEMOTION_JOINT_NAME = "DFP.Mech.Joints.FreeMotion";
    public static final String GEARBOX_JOINT_NAME = "DFP.Mech.Joints.GearBox";
    public static final String PLANAR_JOINT_NAME = "DFP.Mech.Joints.Planar";
    public static final String PRESCRIBED_ROTATION_JOINT_NAME = "DFP.Mech.Joints.PrescribedRotation";
    public static final String PRESCRIBED_TRANSLATION_JOINT_NAME = "DFP.Mech.Joints.PrescribedTranslation";
    public static final String PRISMATIC_JOINT_NAME = "DFP.Mech.Joints.Prismatic";
    public static final String REVOLUTE_JOINT_NAME = "DFP.Mech.Joints.Revolute";
    public static final String SPHERICAL_JOINT_NAME = "DFP.Mech.Joints.Spherical";
    public static final String UNIVERSAL_JOINT_NAME = "DFP.Mech.Joints.Universal";
    public static final String XYZ_TRANSLATIONAL_JOINT_NAME = "DFP.Mech.Joints.XYZTranslational";
    public static final String STANDARD_TIRE_NAME = "DFP.Mech.Tires.TireBody";
    public static final String CALSPAN_TIRE_NAME = "DFP.Mech.Tires.Forces.Calspan";
    public static final String FIALA_TIRE_NAME = "DFP.Mech.Tires.Forces.Fiala";
    public static final String LINEAR_TIRE_NAME = "DFP.Mech.Tires.Forces.Linear";
    public static final String PACEJKA_TIRE_NAME = "DFP.Mech.Tires.Forces.Pacejka";
    public static final String USER_DEFINED_TIRE_NAME = "DFP.Mech.Tires.Forces.UserDefined";
    public static final String FLEX_NAME = "DFP.Mech.Bodies.FlexibleBeam";

    // result model reference
    private static VmResultModel _result;

    static
    {
        // This runs once when the class loads and sets the root logger to SEVERE, which affects
        // logging for the whole process.
        Logger.getLogger("").setLevel(Level.SEVERE);
    }

    /*
     * Returns the result model
     */
    public static VmResultModel getResult()
    {
        return _result;
    }

    /*
     * Sets the result model
     */
    public static void setResult(final VmResultModel p_result)
    {
        _result = p_result;
    }

    /**
     * Return a data listeners for the various data types requested in the simulation
     * alias map.
     * 
     * @param simAliasMap
     *            the map that defines the DAG names for each component as well as their types
     * @param simulation
     *            the simulation the data listener will need data from
     * @param model
     *            The model containing the visual component
     * 
     * @return the data listener to process the data from the simulation
     * @throws WmiNoReadAccessException
     */
    public static VmDataListener createGraphics(final Map<String, String> simAliasMap,
            final VmSimulation simulation, final VmDocumentModel model) throws WmiNoReadAccessException
    {
        // 
        // Create a vector to hold the visual components for the components in the simulation
        // as well as a something to hold the various DAG names and the data they may want
        final Vector<MsgSimulationElement> graphics = new Vector<MsgSimulationElement>(simAliasMap.size());
        // Port names map to the kind of data each needs; a port listed by two components keeps
        // only the last RequiredData put for it.
        final Map<String, RequiredData> ports = new HashMap<String, RequiredData>();

        //
        // Loop through the various component DAG aliases defined for this
        // simulation
        for (final String dagName : simAliasMap.keySet())
        {
            // extract the type of the current component and its DAG alias
            String type = simAliasMap.get(dagName);

            //
            // Based on the component type, create the corresponding drawable item
            // and add it to the vector we are buidling.
            if (MsgGraphicsFactory.RIGID_BODY_NAME.equals(type))
            {
                graphics.add(new MsgRigidBody(dagName));
                ports.put(dagName + ".frame_a", RequiredData.POSITION_AND_ORIENTATION);
            }
            else if (MsgGraphicsFactory.RIGID_BODY_FRAME_NAME.equals(type))
            {
                graphics.add(new MsgRigidFrame(dagName));
                ports.put(dagName + ".frame_a", RequiredData.POSITION);
                ports.put(dagName + ".frame_b", RequiredData.POSITION);
            }
            else if (MsgGraphicsFactory.CAD_ATTACHMENT_NAME.equals(type))
            {
                graphics.add(new MsgStlShape(dagName, simulation, model));
                ports.put(dagName + ".frame_a", RequiredData.POSITION_AND_ORIENTATION);
            }
            else if (MsgGraphicsFactory.FIXED_FRAME_NAME.equals(type))
            {
                graphics.add(new MsgFixedFrame(dagName, model));
                ports.put(dagName + ".frame_b", RequiredData.POSITION);
            }
            else if (MsgGraphicsFactory.FORCE_ARROW_NAME.equals(type))
            {
                graphics.add(new MsgForceArrow(dagName));
                ports.put(dagName + ".frame_a", RequiredData.POSITION);
                ports.put(dagName + ".force", RequiredData.VECTOR3);
            }
            else if (MsgGraphicsFactory.TORQUE_ARROW_NAME.equals(type))
            {
                // Unlike the other branches, ports are added before the graphic; the order does
                // not matter because the two collections are independent.
                ports.put(dagName + ".frame_a", RequiredData.POSITION);
                ports.put(dagName + ".torque", RequiredData.VECTOR3);
                graphics.add(new MsgTorque(dagName,model));
            }
            else if (MsgGraphicsFactory.SPRING_NAME.equals(type))
            {
                graphics.add(new MsgSpring(dagName, simulation));
                ports.put(dagName + ".frame_a", RequiredData.POSITION);
                ports.put(dagName + ".frame_b", RequiredData.POSITION);
            }
            else if (MsgGraphicsFactory.SPHERE_NAME.equals(type))
            {
                graphics.add(new MsgSphere(dagName, simulation));
                ports.put(dagName + ".frame_a", RequiredData.POSITION);
            }
            else if (MsgGraphicsFactory.CYLINDER_NAME.equals(type))
            {
                graphics.add(new MsgCylinder(dagName, simulation));
                ports.put(dagName + ".frame_a", RequiredData.POSITION);
                ports.put(dagName + ".frame_b", RequiredData.POSITION);
            }
            else if (MsgGraphicsFactory.TAPERED_CYLINDER_NAME.equals(type))
            {
                graphics.add(new MsgTaperedCylinder(dagName, simulation));
                ports.put(dagName + ".frame_a", RequiredData.POSITION);
                ports.put(dagName + ".frame_b", RequiredData.POSITION);
            }
            else if (MsgGraphicsFactory.TRACE_NAME.equals(type))
            {
                graphics.add(new MsgTrace(dagName, simulation));
                ports.put(dagName + ".frame_a", RequiredData.POSITION);
            }
            else if (MsgGraphicsFactory.BOX_NAME.equals(type))
            {
                graphics.add(new MsgBox(dagName, simulation));
                ports.put(dagName + ".frame_a", RequiredData.POSITION);
                ports.put(dagName + ".frame_b", RequiredData.POSITION);
                // A box needs three frames, likely to span its extent, so it asks for frame_c as
                // well.
                ports.put(dagName + ".frame_c", RequiredData.POSITION);
            }
            else if (MsgGraphicsFactory.FLEX_NAME.equals(type))
            {
                graphics.add(new MsgFlexibleBeam(dagName));
                ports.put(dagName + ".frame_a", RequiredData.POSITION);
                ports.put(dagName + ".frame_b", RequiredData.POSITION);
            }
        }

        // The listener keeps both collections by reference, so later changes to them are visible
        // to it.
        return new MsgDataListener(graphics, ports);
    }

    /**
     * The implemntation of the data listener that handles the simultion notification. This class
     * will construct all of the simulation components, create a group node and fill it with everything
     * it needs to render the simulation, then sets that node as the simulation root of the playback
     * canvas info.
     */
    public static class MsgDataListener implements VmDataListener
    {

        // various instance data
        private Vector<MsgSimulationElement> _graphics;
        private Map<String, RequiredData> _ports;

        /**
         * Construct the data listener using the components given from the factory to associate the
         * various component types to a proper visual representation of that component. The constructor
         * also takes a map of all the ports that this listener will need to get data for. After
         * instantiation, the factory will have to pass this listener to a simulation, which the listener
         * will then process data from.
         * 
         * @param graphics
         *            the vector of visual representations of each cimponent
         * @param ports
         *            a map that indexes each port to the type of data it will need (its DAG alias)
         */
        public MsgDataListener(final Vector<MsgSimulationElement> graphics,
                final Map<String, RequiredData> ports)
        {
            this._graphics = graphics;
            this._ports = ports;
        }

        /**
         * Processes data from the simulation, and builds the geometry for items in the
         * simulation based on the data. After this, the listener packages all of the render
         * items into a group node, which becomes the simulation root of the playback view.
         * 
         * @param simulation
         *            the simulation whose data should be processed
         */
        public void notifyDataReady(final VmSimulation simulation)
        {
            final Node node = new Node("msimNode");

            VmDocumentPanel documentPanel = VisualModelerFrameWindow.getDocumentPanel();
            // If there is no document panel or no view for this document, nothing is built and the
            // component data is kept.
            if (documentPanel != null)
            {
                
                VmDocumentView documentView = documentPanel.getDocumentView(simulation.getDocument());
                if (documentView != null)
                {
                    final MsgCanvasInfo canvasInfo = documentView.getCanvasInfo(VmDocumentView.ViewMode3D.PLAYBACK);

                    //
                    // Set the simulation scene root represented in the MsgCanvasInfo
                    canvasInfo.setSimRoot(node);

                    canvasInfo.setPlaySpeed(simulation.getRelativePlaybackSpeed());

                    //
                    // Notify each graphic object that the data is ready
                    for (final MsgSimulationElement graphic : this._graphics)
                    {
                        // process data
                        graphic.processData(simulation);

                        // build geometry
                        graphic.buildGeometry(node);
                    }

                    //
                    //  Group the nodes
                    this.makeGroupNodes(node, simulation.getPortAlias(), simulation.getRequestedPorts());

                    // Associate the controllers with the simulation scene elements and the parent
                    // simulation
                    MsgGraphicsUtil.makeControllers(node, node);

                    //
                    //  Establish the radius based on the reference geometry from the construct mode
                    canvasInfo.updateRadius(true);

                    // Set up the animation radius governor and other view attachments
                    canvasInfo.getAnimationController().init();

                    //
                    // When we switch to 3D mode, which may have been hidden behind a "2D"
                    // setting, we want to show the preferred 3D mode of "both".
                    if (VisualModelerFrameWindow.getDisplayMode() == VisualModelerFrameWindow.DisplayMode.Display2D)
                    {
                        VisualModelerFrameWindow.setDisplayMode(VisualModelerFrameWindow.DisplayMode.DisplayBoth);
                    }

                    for (MsgCamera camera : canvasInfo.getCameras())
                    {
                        if (camera != null)
                        {
                            camera.restoreTracked();
                        }
                    }

                    //
                    // Determine if this document is currently active
                    boolean isCurrentDocument = false;
                    VmDocumentView current = documentPanel.getDocumentView();
                    if (current != null)
                    {
                        isCurrentDocument = (current.getModel() == simulation.getDocument());
                    }

                    MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();

                    // If this is the current document, we are going to switch to
                    // playback mode, but don't want it to be jumpy. So if we have
                    // been tracking the construct view, we'll just animate the
                    // camera to this view.
                    if (isCurrentDocument)
                    {
                        MsgCanvasInfo constructView = documentView.getCanvasInfo(VmDocumentView.ViewMode3D.CONSTRUCT);

                        // The camera is animated only when the construct view is animating view
                        // changes; otherwise the playback view just switches.
                        if (constructView != null && constructView.isViewChangeAnimation())
                        {
                            MsgCamera animatedCam = constructView.getActiveCamera();
                            if (animatedCam != null)
                            {
                                MsgCamera camera = canvasInfo.getActiveCamera();
                                if (camera != null)
                                {
                                    // With no underlying camera yet, the transition is stored to
                                    // run later instead of being animated now.
                                    if (camera.getCamera() != null)
                                    {
                                        MsgCanvasImplementor builder = canvasPanel.getBuilder();
                                        // The mode label is cleared during the transition and set
                                        // to the playback label afterwards.
                                        builder.updateModeLabelString(" "); // Clear the mode label
                                        animatedCam.animateViewTransition(camera);
                                        builder.updateModeLabelString(MsgCanvasPanel
                                                .getResourceForString("PLAYBACK_MODE_LABEL"));
                                    }
                                    else
                                    {
                                        animatedCam.setupPendingAnimatedViewTransition(canvasInfo,
                                                canvasInfo.getActiveCameraType());
                                    }
                                }
                                else
                                {
                                    animatedCam.setupPendingAnimatedViewTransition(canvasInfo,
                                            canvasInfo.getActiveCameraType());
                                }
                            }
                        }
                    }

                    // We switch to playback mode in the view, unless the MsgDocumentView is
                    // already set to Playback mode. This can be the case when the MsgCanvasPanel
                    // has a pending mode to switch to, such as when there are multiple simulations
                    // being run and we don't know in which order they'll complete.
                    if (documentView.getViewMode() != VmDocumentView.ViewMode3D.PLAYBACK)
                    {
                        documentView.setViewMode(VmDocumentView.ViewMode3D.PLAYBACK);
                    }
                    // If the view is already in playback mode and it is the document
                    // active on the canvas, we sych the info back to the canvas panel
                    else
                    {

                        if (isCurrentDocument)
                        {
                            canvasPanel.syncToCanvas(canvasInfo);
                        }
                    }

                    // Recreate the grid for the current view
                    canvasPanel.getBuilder().makeCurrentViewGrid(canvasInfo, false, false);

                    MsgSceneUtils.setSceneRadius(canvasInfo, false);
                    // Get rid of the component data, we're done with it
                    this._graphics = null;
                    this._ports = null;
                }                   
            }            
        }
        
        /**
         * Make groups of nodes
         * 
         * @param p_root
         *            The root node containing all of the executionEngine-related nodes
         * @param p_nodeAndDataType
         *            This is a map between the node name and the data type
         * @param p_names
         *            This is a set containing all of the node names, some of which have the 
         *            ":whatever" suffix.
         */
        public void makeGroupNodes(final Node p_root, final Map<String, String> p_nodeAndDataType, final Set<String> p_names)
        {
            // The duplicated map is used so we can alter it within while looping through it
            Map<String, String> copyNodeAndDataType = new HashMap<String, String>(p_nodeAndDataType);

            // Now clean up the map so it contains only the port names that have "real" nodes
            for (Iterator<String> iter = copyNodeAndDataType.keySet().iterator();iter.hasNext();)
            {
                final String port = iter.next();
                if (!p_names.contains(port))
                {
                    // Only ports that were requested stay in the map.
                    iter.remove();
                }
            }

            // Place the group sets into this set of sets, this way we can discard duplicates
            final Set<Set<String>> lists = new HashSet<Set<String>>();

            // This is the current group set
            for (String mainPort : copyNodeAndDataType.keySet())
            {
                Set<String> group = null;

                // Strip the suffix of the main name, if any exists
                String mainName;
                // A dot at index 0 is not treated as a separator, so ".x" keeps the whole string
                // as its name.
                if (mainPort.indexOf(".") > 0)
                {
                    mainName = mainPort.substring(0, mainPort.indexOf("."));
                }
                else
                {
                    mainName = mainPort;
                }

                // Find the similar names
                group = new HashSet<String>();

                // First build a set of others with the same type
                String mainType = copyNodeAndDataType.get(mainPort);

                // Extract name without suffix
                String otherName;
                for (String otherPort : copyNodeAndDataType.keySet())
                {
                    if (otherPort.indexOf(".") > 0)
                    {
                        otherName = otherPort.substring(0, otherPort.indexOf("."));
                    }
                    else
                    {
                        otherName = otherPort;
                    }
                    // Ports are grouped by equal data type. Several ports of the same component,
                    // such as frame_a and frame_b, can add that same component name.
                    if (mainType.equals(copyNodeAndDataType.get(otherPort)) &&
                            !mainPort.equals(otherPort) &&
                            !isAnnotationNode(p_root, otherName))
                    {
                        group.add(otherName);
                    }
                }
                
                // Only attempt to group if we have more than one
                // element in the group.
                if (group.size() > 0)
                {                   
                    // We'll only add the main name if its not one of the annotation types
                    if (!isAnnotationNode(p_root, mainName))
                    {
                        group.add(mainName);
                    }
                    // Only keep groups with more than one element
                    if (group.size() > 1)
                    {
                        lists.add(group);
                    }
                }
            }

            // Perform the groups of groups of nodes
            for (final Set<String> list : lists)
            {
                groupNodes(p_root, list);
            }
        }

        /**
         * Determines if the port, excluding the extra port info, is one that we should
         * not be grouping. The are nodes are typically those that are not root nodes
         * and represent annotations like force arrows and such.
         *
         * @param p_root The root node containing all of the executionEngine-related nodes
         * @param p_portName The name of the port excluding the extra port info.
         * @return true if this node should not be grouped
         */
        protected boolean isAnnotationNode(Node p_root, String p_portName)
        {
            boolean result = false;
            // The cast assumes every named child of the root is a Node; a child that is only a
            // Spatial would throw ClassCastException.
            Node builtNode = (Node)p_root.getChild(p_portName);
            if (builtNode != null && builtNode instanceof MsgSimulationElement)
            {
                MsgSimulationElement simEl = (MsgSimulationElement)builtNode;
                // These are the instances we wish to exclude
                if (simEl instanceof MsgTrace || simEl instanceof MsgForceArrow || simEl instanceof MsgTorque)
                {
                    result = true;
                }
            }
            return result;
        }


        /**
         * Create a group node in the given root for the given group name set
         * by moving the associated nodes from the simulation root node
         * into the group node below the root node.
         * @param p_root The root node containing all of the executionEngine-related nodes
         * @param p_names The set of node names to grouping
         */
        public void groupNodes(final Node p_root, final Set<String> p_names)
        {
            // Guards direct callers; makeGroupNodes already passes only sets with more than one
            // name.
            if (p_names.size() < 2)
            {
                // no grouping for only 1 element
            	return;
            }

            // Find a name for the group based on some like names
            String groupName = commonName(p_names);
            if (groupName == null)
            {
                for (final String groupElementName : p_names)
                {
                    // Use the first recognized component name as the new group name,
                    // otherwise the last name visited.
                    groupName = groupElementName;
                    // For example, "RB1" ends the search and is used as the name. HashSet order is
                    // not fixed, so with no match the fallback name can vary between runs.
                    if (groupElementName.length() >= 3 && groupElementName.substring(0,2).equals("RB") && Character.isDigit(groupElementName.charAt(2)))
                    {
                        break;
                    }
                }
            }
            
            //
            //  Build the new group and add it to the eecontainer.
            final Node groupNode = new Node(groupName);
            for (final String nodeName : p_names)
            {
                // Get the generated node for the particular model component
                final Node gnode = (Node)p_root.getChild(nodeName);
                // Names with no built child are skipped, so a group can end up with fewer than two
                // members.
                if (gnode == null)
                {
                	continue;
                }

                //
                // Remove the node from the document node list and place it into the group node
                p_root.detachChild(gnode);
                groupNode.attachChild(gnode);

                // Recompute the geometry's model bound so the group node's model bound can be
                // properly computed
                gnode.setModelBound(new BoundingBox());
                gnode.updateModelBound();
            }

            // The gray material is set on the group node, not on each child.
            MsgMaterials.setMaterial(groupNode, MsgMaterials.Material.Gray);
            
            // We attached this group to the root group.
            p_root.attachChild(groupNode);
        }

        /**
         * Get the "common" part of the group names in the given set. This is for renaming the group
         *
         * @param p_portNames The set of group names to be processed    
         * @return The common name of the group if all names in the set share the same part
         * to the left of a colon. Otherwise <code>null</code> is returned   
         */
        public String commonName(Set<String> p_portNames)
        {
            Iterator<String> iter = null;

            iter = p_portNames.iterator();
            if (iter.hasNext())
            {
                String common = getLeftName(iter.next());
                boolean ok = true;
                for (String name : p_portNames)
                {
                    // A name counts if it equals the common prefix or has the same part before its
                    // colon; for example, "A:1" and "A:2" give "A", while "A" and "B" give null.
                    if (!name.equals(common) && !getLeftName(name).equals(common))
                    {
                        ok = false;
                    }
                } 
                
                return (ok ? common : null);
            }
            else
            {
                return null;
            }

        }

        
        /**
         * a utility method to extract the name to the left of the colon, if any exists
         * 
         * @param p_name
         *            a name from the colon-delimited fiormal name
         */
        public String getLeftName(final String p_name)
        {

            // Get the left name
            String leftName = null;
            // A colon at index 0 does not split the name, so ":x" comes back unchanged.
            if (p_name.indexOf(":") > 0)
            {
                leftName = p_name.substring(0, p_name.indexOf(":"));
            }
            else
            {
                leftName = p_name;
            }
            return leftName;
        }

        /**
         * Returns null once notifyDataReady has built the scene.
         */
        public Map<String, RequiredData> requiredPorts()
        {
            return _ports;
        }
    }
}
