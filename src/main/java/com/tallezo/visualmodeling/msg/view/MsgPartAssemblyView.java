package com.tallezo.visualmodeling.msg.view;

import com.jme.bounding.BoundingBox;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.jme.scene.Spatial;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.model.MsgMultibodyAttribute;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.controller.MsgSelectionController;
import com.tallezo.visualmodeling.msg.graphics.MsgPartAssembly;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.event.MouseInputAdapter;

/**
 * This class is the view class corresponding to the MsgPartAssembly sim graphics 
 * object. This view represents an instance of a part assembly icon.
 */
public class MsgPartAssemblyView extends MsgConstructView {

    private static final long serialVersionUID = -4112121781482518841L;

    private VmIconModel instance;
    /**
     * Keys and values are pin names such as "part.port"; duplicates are kept, so two identical
     * active connections put the same end in a list twice.
     */
    private HashMap<String, List<String>> connectorStartToEnd = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> connectorEndToStart = new HashMap<String, List<String>>();
    
    /**
     * Constructor for a part assembly view. This constructor initializes variables, registers any observers, and sets any default node properties.
     * @param document - the MsgConstructDocView that contains this view.
     * @param model - the model corresponding to this view. 
     * @param instance - an icon model of this view.
     * @param parent - the parent view of this view.
     */
    public MsgPartAssemblyView(MsgConstructDocView document, VmSubmodel model, VmIconModel instance, MsgPartAssemblyView parent) throws WmiNoReadAccessException {
    	super(model, document);
    	this.instance = instance;
    	if(instance != null){
    		// The scene node takes the component name, used as the prefix when getConnected
    		// forwards pin names to the parent.
    		node.setName(instance.getComponentName());
    	}
    	registerObserver();
    	
    	// An empty bounding box is set so the node has a model bound before any children are
    	// attached.
    	node.setModelBound(new BoundingBox());
    }
    
    public void appendView(WmiView view){
    	if(view instanceof MsgConstructView){
    		super.appendView(view);
    		// add the child's node when the view is added
    		MsgSimulationElement node = ((MsgConstructView)view).getNode();
        	if(node != null){
        		this.node.attachChild(node);
        	}
    	}
    }
    
    /**
     * The node is attached before the view is inserted so the scene-graph child order matches the
     * view order at childIndex.
     */
    public void insertView(WmiView view, int childIndex){
    	if(view instanceof MsgConstructView){
    		MsgSimulationElement node = ((MsgConstructView)view).getNode();
    		if(node != null){
    			this.node.attachChildAt(node, childIndex);
        	}
    		super.insertView(view, childIndex);
    	}
    }
    
    public void removeChild(int childIndex){
    	super.removeChild(childIndex);
    	// Node children are detached at the same index as views, which assumes every child view
    	// contributed a node; a view with a null node would shift the two lists out of step.
    	Spatial child = node.detachChildAt(childIndex);
    	// Detached nodes are released here, but replaceChild detaches without releasing.
    	if(child instanceof MsgSimulationElement){ // free up the node
    		((MsgSimulationElement)child).release();
    	}
    }
    
    /**
     * Overrides the parent method from WmiView. Does nothing; the view tree is updated through updateViewTree.
     */
    public void updateView() throws WmiNoReadAccessException{
    }
    
    /**
     * Overrides the parent method in WmiView. This method replaces a child view at childIndex with the new child view.
     * @param newChild - the child view to use to replace the existing child view at childIndex.
     * @param childIndex - the index at which the view should be replaced.
     */
    public void replaceChild(WmiView newChild, int childIndex){
    	if(newChild instanceof MsgConstructView){
	    	// The old node is detached even if the new view has no node, so the scene graph may
	    	// then hold one fewer child than the view list.
	    	node.detachChildAt(childIndex);
	    	MsgSimulationElement newNode = ((MsgConstructView)newChild).getNode();
	    	if(newNode != null){
	    		node.attachChildAt(newNode, childIndex);
	    	}
	    	super.replaceChild(newChild, childIndex);
    	}
    }
    
    /**
     * This method updates the views connection messages based on the current 
     * state of the model.
     * 
     * A connection message is added to the given set for every new active connection.
     * 
     * @param list - the set that receives the connection messages for new connections
     */
    public void updateConnectionsFromModel(HashSet<MsgConnection> list) throws WmiNoReadAccessException {
        // The previous start-to-end map is kept so only connections absent from it produce a
        // message; a connection that existed before this call is not reported again.
        HashMap<String, List<String>> oldList = 
            (HashMap<String, List<String>>)connectorStartToEnd.clone();
        connectorStartToEnd.clear();
        connectorEndToStart.clear();
        
        VmSubmodel model = (VmSubmodel)getModel();
        VmDiagramModel canvasModel = model.getDiagramCanvas();
        
        for(int i = 0; i < canvasModel.getChildCount(); i++){
            WmiModel child = canvasModel.getChild(i);
            if(child instanceof VmConnectionModel){
                VmConnectionModel connectionModel = (VmConnectionModel)child;
                VmConnectionModel.ConnectionAttributeSet attrs = 
                    (VmConnectionModel.ConnectionAttributeSet)
                        connectionModel.getAttributesForRead();
                if(attrs.isActive()){
                    String start = connectionModel.getStartPinName();
                    String end = connectionModel.getEndPinName();
                    // A null start pin is looked up as a key here, so a connection with a missing
                    // pin still yields a message, but it is not recorded in either map below.
                    if(oldList.get(start) == null || !oldList.get(start).contains(end)){
                        MsgConnection message = new MsgConnection(
                                this, start, end);
                        list.add(message);
                    }
                    // Both maps are filled together, so every start-to-end entry has its mirror
                    // end-to-start entry; getConnected and isConnected rely on that symmetry.
                    if (start != null && end != null)
                    {
                        List<String> l = connectorStartToEnd.get(start);
                        if(l == null){
                            l = new ArrayList<String>();
                            connectorStartToEnd.put(start, l);
                        }
                        l.add(end);
                        l = connectorEndToStart.get(end);
                        if(l == null){
                            l = new ArrayList<String>();
                            connectorEndToStart.put(end, l);
                        }
                        l.add(start);
                    }
                }
            }
        }
    }
    
    /**
     * Overrides the parent method from MsgConstructView. This method validates the node of this view based on changes made to the model.
     */
    public void layoutView() throws WmiNoReadAccessException{
    	
    	// The assembled flag is pushed to the node before children are laid out.
    	node.setAssembled(isAssembled());
    	
    	validateChildren();
    	
    	// If this is a submodel, update the modelName
        WmiModel model = getModel();
        if(model instanceof VmSubmodel){
            // modelName is refreshed here; updateViewTree compares it with the icon's model name
            // to detect a changed submodel.
            modelName = ((VmSubmodel)model).getModelName();
        }
    }
    
    /**
     * Returns the icon model corresponding to this part assembly view.
     */
    public WmiModel getDiagramModel(){
    	return instance;
    }
    
    /**
     * This method lays out every child whose layout is not valid.
     */
    protected void validateChildren() throws WmiNoReadAccessException{
    	// Only children whose layout is invalid are laid out again; nested assemblies validate
    	// their own children in their layoutView.
    	for(int i = 0; i < getChildCount(); i++){
    		WmiView child = getChild(i);
    		if(child instanceof MsgConstructView){
	    		if(!child.isLayoutValid()){
	    			((MsgConstructView)child).layoutView();
	    		}
    		}
    	}
    }
    
    /**
     * This method returns a set of all the ports that are connected to the port with the given name.
     * 
     * @param portName - the name of the port to find connections to.
     * @return a set of all the PortView objects connected to the given port.
     */
    public Set<PortView> getConnected(String portName) throws WmiNoReadAccessException{
    	return this.getConnected(portName, true);
    }
    
    public Set<PortView> getConnected(String portName, boolean assemblyEnabled) throws WmiNoReadAccessException{
    	return this.getConnected(portName, assemblyEnabled, null);
    }
    
    public Set<PortView> getConnected(String portName, boolean assemblyEnabled, String callerName) throws WmiNoReadAccessException{
    	Set<PortView> connectedPorts = new TreeSet<PortView>();
    	
    	// Ignore connections from an unassembled part
    	if(assemblyEnabled){
    		String name = portName;
	    	int index = name.lastIndexOf('.');
	    	if(index >= 0){
	    		name = name.substring(0, index);
	    	}
	    	
	    	// The part name is the text before the last dot, e.g. "body1.frame_a" gives "body1"; a
	    	// name without a dot is used whole.
	    	MsgConstructView view = this.getChildByName(name);
	    	if(view != null && !view.assembled())
	    	{
	    		return connectedPorts;
	    	}
    	}
    	
    	// A port can appear as either end of a connection, so both directions are merged; the
    	// stored list is copied before addAll so the map's own list is never modified.
    	List<String> connected = connectorEndToStart.get(portName);
    	List<String> connectedal = connectorStartToEnd.get(portName);
    	if (connected != null && connectedal != null)
    	{
    	    connected = new ArrayList<String>(connected);
    	    connected.addAll(connectedal);
    	}
    	else if (connectedal != null)
    	{
    	    connected = connectedal;
    	}
    	if(connected != null){
    	    if (callerName != null)
    	    {
    	        // Copied before removal so the caller's name is dropped only from this lookup;
    	        // remove takes out just the first occurrence.
    	        connected = new ArrayList<String>(connected);
    	        connected.remove(callerName);
    	    }
    		for(String endPort: connected){
    		    int index = endPort.lastIndexOf('.');
    		    String endPortName = null;
    		    if(index >= 0){
    			endPortName = endPort.substring(0, index);
    		    }
	    		else
	    		{
	    		    endPortName = endPort;
	    		}
    		    // lastIndexOf never returns a value at or past the length, so the else branch
    		    // always runs; a trailing dot leaves an empty port name.
    		    if (index >= endPort.length())
    		    {
    		        WmiConsoleLog.logMessage(this, endPort + " is not a vaild port");
    		        endPort = "";
    		    }
    		    else
    		    {
    		        endPort = endPort.substring(index + 1);
    		    }
    		    MsgConstructView v = null; 
    		    if (endPortName != null)
    		    {
    		        v = this.getChildByName(endPortName);
    		    }
    			// A connected sub-assembly is resolved by recursing into it with only the port
    			// name, so the result holds leaf ports rather than assembly pins.
    			if(v instanceof MsgPartAssemblyView){
    			    connectedPorts.addAll(((MsgPartAssemblyView)v).getConnected(endPort, assemblyEnabled));
    			}else if(v != null && (v.isAssembled() || !assemblyEnabled)){
    			    // With assemblyEnabled false, unassembled parts are still included.
    			    connectedPorts.add(new PortView(endPortName + "." + endPort, v));
    			} 
    			else if (index == -1 && this.getParentView() instanceof MsgPartAssemblyView)
    			{
                    connectedPorts.addAll(((MsgPartAssemblyView)getParentView()).getConnected(node.getName() + "." + endPort, assemblyEnabled));
    			}
    		}
    	}
    	
    	return connectedPorts;
    }
    
    /**
     * This method takes the name of a simulation element contained within this part 
     * assembly as an argument and looks for a child view with that name.
     * 
     * @param name - the name of the simulation element to retrieve a view for.
     * @return the MsgConstructView that represents the simulation element with the
     * name specified as an argument, or null if there is none.
     */
    public MsgConstructView getChildByName(String name){
    	MsgConstructView view = null;
    	// Returns the first child with an equal name; a null name never matches.
    	for(int i = 0; i < getChildCount(); i++){
    		WmiView child = getChild(i);
    		if(child instanceof MsgConstructView){
    			MsgConstructView temp = (MsgConstructView)child;
    			if(name != null && name.equals(temp.getName())){
    				return temp;
    			}
    		}
    	}
    	return view;
    }
    
    /**
     * A part assembly has no ports of its own; always returns null.
     */
    public String[] getPorts(Ray ray){
    	return null;
    }
    
    public String[] getPortNames()
    {
        return new String[0];
    }

    public Vector3f getPortTranslation(Ray ray)
    {
    	return new Vector3f(0f, 0f, 0f);
    }
    
    /**
     * This method updates the cached offsets for all child joints in this assembly 
     * as well as all child assemblies.
     */
    public void updateCachedOffsets() throws WmiNoReadAccessException{
    	for(int i = 0; i < getChildCount(); i++){
    		// The cast assumes every child is an MsgConstructView, which appendView and insertView
    		// ensure.
    		MsgConstructView child = (MsgConstructView)getChild(i);
    		if(child instanceof MsgJointView){
    			((MsgJointView)child).updateCachedOffset();
    		} else if(child instanceof MsgPartAssemblyView){
    			((MsgPartAssemblyView)child).updateCachedOffsets();
    		}
    	}
    }
    
    /**
     * @return false;
     */
    public boolean isDefinedParametrically(){
    	return false;
    }
    
    /**
     * Returns whether or not this node contains a connection between startPin and endPin
     */
    public boolean containsConnection(String startPin, String endPin)
    {
        List<String> l = connectorStartToEnd.get(startPin);
        if (l == null)
        {
            return false;
        }
        
        return l.contains(endPin);
    }
    
    public List<String> getConnectedPortsFromStart(String portName)
    {
        // Returns the map's own list, or null when the port starts no connection; callers should
        // not modify it.
        return connectorStartToEnd.get(portName);
    }
    
    public List<String> getConnectedPortsFromEnd(String portName)
    {
        return connectorEndToStart.get(portName);
    }
    
    public boolean isConnected(MsgConstructView part)
    {
        if (part == null)
        {
            WmiErrorLog.log(new NullPointerException());
            return false;
        }
        
        // True if any port of the part appears at either end of an active connection in this
        // assembly.
        String portnames[] = part.getPortNames();
        for (String portName : portnames)
        {
            List<String> l = connectorEndToStart.get(portName);
            if (l != null && !l.isEmpty())
            {
                return true;
            }
            l = connectorStartToEnd.get(portName);
            if (l != null && !l.isEmpty())
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Creates an MsgPartAssembly node.
     */
    protected MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException{
    	// The node is created with a fixed name; the constructor renames it to the component name
    	// when an instance is given.
    	return new MsgPartAssembly("msimNode");
    }
    
    public String getComponentName() throws WmiNoReadAccessException{
    	// A view without an icon instance reports an empty component name.
    	return (instance != null) ? instance.getComponentName() : "";
    }
    
    public void updateViewTree(HashSet<String> rigidBodyNames, HashSet<MsgConstructView> children, HashSet<MsgConnection> connections) throws WmiNoReadAccessException{
    	// try to detect differences between the model and the view
    	MsgConstructDocView docView = (MsgConstructDocView)getDocumentView();
    	VmSubmodel submodel = (VmSubmodel)getModel();
    	VmDiagramModel canvasModel = submodel.getDiagramCanvas();
    	
    	updateConnectionsFromModel(connections);
    	
    	// remove any views in the wrong location before adding/removing views
    	Vector<MsgPartAssemblyView> removeChildren = null;
    	// Sub-assemblies whose model name is unset or no longer matches their icon's model are
    	// removed first, so the add loop below rebuilds them for the new model.
    	for(int i = 0; i < getChildCount(); i++){
    		MsgConstructView child = (MsgConstructView)getChild(i);
    		child.updateNodeName();
    		if(child instanceof MsgPartAssemblyView){
    			MsgPartAssemblyView subAssembly = (MsgPartAssemblyView)child;
    			if(subAssembly.modelName == null){
    				if(removeChildren == null){
    					removeChildren = new Vector<MsgPartAssemblyView>();
    				}
    				removeChildren.add(subAssembly);
    			}else if(subAssembly.instance != null && !subAssembly.modelName.equals(subAssembly.instance.getModelName())){
    				if(removeChildren == null){
    					removeChildren = new Vector<MsgPartAssemblyView>();
    				}
    				removeChildren.add(subAssembly);
    			}
    		}
    	}
    	if(removeChildren != null){
    		for(MsgPartAssemblyView as: removeChildren){
    			// Removal is by current index looked up each time, since each removal shifts the
    			// indices of later children.
    			removeChild(indexOf(as));
    		}
    	}
    	
    	// add any children in the model that are not in the view
    	for(int i = 0; i < canvasModel.getChildCount(); i++){
    		WmiModel modelChild = canvasModel.getChild(i);
    		if(modelChild instanceof VmIconModel){
    			VmIconModel component = (VmIconModel)modelChild;
    			// Only icons with no view yet get one, so repeated calls do not duplicate views.
    			if(getChildWithModel(component) == null){
    				// check to see if a new view is required
                    String className = component.getModelName();
                    // add a new child for the model node
    				MsgConstructView view = null;
    				
    				if("DFP.Mech.Bodies.RigidBody".equals(className)){
    					view = new MsgRigidBodyView(component, docView);
    				}else if("DFP.Mech.Bodies.RigidBodyFrame".equals(className)){
    					view = new MsgRigidBodyFrameView(component, docView);
    				}else if("DFP.Mech.Bodies.FlexibleBeam".equals(className)){
    					view = new MsgFlexibleBeamView(component, docView);
    				}else if("DFP.Mech.Bodies.FixedFrame".equals(className)){
    					view = new MsgFixedFrameView(component, docView);
    				}else if("DFP.Mech.Visualization.CAD".equals(className)){
                        view = new MsgStlShapeView(component, docView);
                    }else if("DFP.Mech.Joints.Cylindrical".equals(className)){
                        view = new MsgCylindricalJointView(component, docView);
                    }else if("DFP.Mech.Joints.Revolute".equals(className)){
    					view = new MsgRevoluteJointView(component, docView);
    				}else if("DFP.Mech.Joints.Prismatic".equals(className)){
                        view = new MsgPrismaticJointView(component, docView);
                    } else if("DFP.Mech.Joints.FreeMotion".equals(className)) {
                        view = new MsgFreeMotionJointView(component, docView);
                    } else if ("DFP.Mech.Joints.Planar".equals(className)) {
                        view = new MsgPlanarJointView(component, docView);
                    } else if ("DFP.Mech.Joints.Spherical".equals(className)) {
                        view = new MsgSphericalJointView(component, docView);
                    } else if ("DFP.Mech.Joints.Universal".equals(className)) {
                        view = new MsgUniversalJointView(component, docView);
                    } else if ("DFP.Mech.Joints.XYZTranslational".equals(className)) {
                        view = new MsgXYZtranslationalJointView(component, docView);
                    } else if ("DFP.Mech.Joints.PrescribedRotation".equals(className)) {
                        view = new MsgPrescribedRotationJointView(component, docView);
                    } else if ("DFP.Mech.Joints.PrescribedTranslation".equals(className)) {
                        view = new MsgPrescribedTranslationJointView(component, docView);
                    } else if ("DFP.Mech.Visualization.Box".equals(className)) {
                        view = new MsgBoxView(component, docView);
                    } else if ("DFP.Mech.Visualization.Cylinder".equals(className)) {
                        view = new MsgCylinderView(component, docView);
                    } else if ("DFP.Mech.Visualization.TaperedCylinder".equals(className)) {
                        view = new MsgTaperedCylinderView(component, docView);
                    } else if ("DFP.Mech.Visualization.Sphere".equals(className)) {
                        view = new MsgSphereView(component, docView);
                    } else if ("DFP.Mech.Tires.TireBody".equals(className)) {
                        view = new MsgStandardTireView(component, docView);
                    } else if ("DFP.Mech.Tires.Forces.Calspan".equals(className) ||
                    		"DFP.Mech.Tires.Forces.Fiala".equals(className) ||
                    		"DFP.Mech.Tires.Forces.Linear".equals(className) ||
                    		"DFP.Mech.Tires.Forces.Pacejka".equals(className) ||
                    		"DFP.Mech.Tires.Forces.UserDefined".equals(className)) {
                    	view = new MsgOnePortTire(component, docView);
                    } else {
    					VmDocumentModel document = (VmDocumentModel)component.getDocument();
    					
    					VmSubmodel immediateChild = document.getSubmodel(className);
    					if(immediateChild != null && !((VmSubmodel.VmSubmodelAttributeSet)immediateChild.getAttributesForRead()).isLibrary()){
	                        view = new MsgPartAssemblyView(docView, immediateChild, component, this);
    					}
    				}
    			
    				if(view != null){
    	    		    children.add(view);
    	    			appendView(view);
    	    			
    	    			// Once the new view is attached, each of its ports is checked for
    	    			// connections; a connected part with no stored position is marked
    	    			// assembled.
    	    			String portNames[] = view.getPortNames();
                        for (String pName : portNames)
                        {
                            Set<PortView> assemblyset = getConnected(pName);
                            int ix = pName.lastIndexOf('.');
                            String relname = pName;
                            // Checked with ix > 0, so a name starting with a dot is kept whole;
                            // the substring keeps the leading dot, e.g. "b1.frame" gives ".frame".
                            if (ix > 0)
                            {
                                relname = pName.substring(ix);
                            }
                            // assemble the subassemblies, now that we know they are connected
                            if (assemblyset != null && !assemblyset.isEmpty())
                            {
                                if (this.getCachedPosition(relname) == null)
                                {
                                    MsgMultibodyAttribute attrs = ((VmDocumentAttributeSet)getModel().getDocument().getAttributesForRead()).getMultibodyAttribute();
                                    String viewname = view.getFullyQualifiedName();
                                    if (attrs.getPosition(viewname) == null)
                                    {
                                        attrs.setAssembled(viewname, true);
                                    }
                                }
                            }
                        }
    				}
    			}
    		}
    	}
    	
    	// remove any children in the view that are not in the model.
    	// iterate through all the children in the view
    	for(int i = 0; i < getChildCount();){
    		MsgConstructView child = (MsgConstructView)getChild(i);
    		WmiModel childModel = child.getDiagramModel();
    		
    		// look for a corresponding child in the model
    		boolean childFound = false;
    		int count = 0;
    		while(count < canvasModel.getChildCount() && !childFound){
    			WmiModel modelChild = canvasModel.getChild(count);
    			// Matching is by identity, not equals, so a replaced but equal model child still
    			// causes the view to be removed.
    			if(childModel == modelChild){
    				childFound = true;
    			}
    			count++;
    		}
    		
    		// if a corresponding child was not found, remove the child
    		if(!childFound){
    			removeChild(i);
    			continue;
    		}else if(child instanceof MsgPartAssemblyView){
    			((MsgPartAssemblyView)child).updateViewTree(rigidBodyNames, children, connections);
    		}
    		i++;
    	}
    }
    
    /**
     * This is a helper method for the updateViewTree method. It takes a model child of the part assembly submodel, and 
     * finds a view child having that model.
     * 
     * @param child - the child to find the view of.
     * @return the view child with the model child as its model. (Null if no view was found)
     */
    private WmiView getChildWithModel(VmIconModel child){
    	WmiView view = null;
    	
    	for(int i = 0; i < getChildCount(); i++){
    		WmiView aview = getChild(i);
    		// Sub-assembly views use a submodel as their model, so they are matched by their icon
    		// instance rather than by getModel.
    		if(aview instanceof MsgPartAssemblyView && child == ((MsgPartAssemblyView)aview).instance){
    			view = aview;
    			break;
    		} else if (aview != null && aview.getModel() == child)
    		{
    		    view = aview;
    		    break;
    		}
    	}
    	
    	return view;
    }
    
    public static class MsgPartAssemblyController extends MsgSelectionController{
    	public MsgPartAssemblyController(MsgConstructView view){
    		super(view);
    	}
    	/**
    	 * Overrides the method from MsgSelectionController to disable this feature
    	 * for the part assembly highlighter.
    	 */
    	protected void updatePortSpheres(Ray ray){
    		// no-op: no port spheres are shown for a part assembly
    	}

    }
    
    protected MouseInputAdapter createController(){
    	return new MsgPartAssemblyController(this);
    }
}
