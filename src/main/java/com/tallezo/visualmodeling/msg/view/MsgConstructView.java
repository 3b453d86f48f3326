/*
 * Base view for a 3D simulation construct: each instance pairs a document model with a scene node
 * made by the subclass. It keeps the node's selection, disabled, connected and assembled flags in
 * step with the document, and it reads and writes the construct's cached pose in the document's
 * multibody attribute. Construction builds the node's geometry, registers the view for selection
 * changes and installs a mouse controller. layoutView must then run before toString reports
 * anything but the unlaid-out text. Hierarchical names are built by walking parent views up to the
 * one whose node is named "msimNode".
 */
package com.tallezo.visualmodeling.msg.view;

import com.jme.math.Quaternion;
import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionChangeListener;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.model.MsgMultibodyAttribute;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.controller.MsgSelectionController;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.visualmodeling.view.VmSelection;

import javax.swing.event.MouseInputAdapter;

/**
 * Subclasses supply the node, the ports and the parametric flag. Parent views are cast to this
 * type while walking up the hierarchy, and to MsgPartAssemblyView in checkConnectedState, so the
 * views above a construct must be of those types.
 */
public abstract class MsgConstructView extends WmiArrayCompositeView implements WmiSelectionChangeListener {
   
    /**
     * The initializer runs right after the superclass constructor and before any subclass field
     * initializer or constructor body, so createCompatibleNode overrides must not rely on subclass
     * fields. A null result leaves the view without a node, and the methods below then skip node
     * work or return fallbacks.
     */
    protected MsgSimulationElement node = createCompatibleNode();

    /**
     * Separates component names in fully qualified names; it is turned into "." for the display
     * name and the navigation path.
     */
    public static final String VIEW_NAME_SEPERATOR = "::";
    
    protected Quaternion lastRotation;
    protected Vector3f lastPosition;
    /**
     * Both stay null until layoutView fills them from the model and the fully qualified name.
     */
    protected String modelName;
    protected String name;

    public MsgConstructView(WmiModel model, WmiMathDocumentView view) throws WmiNoReadAccessException {
        super(model, view);
       
        // When a node exists, it is bound to this view before its geometry is built. The view then
        // joins the active document's selection listeners so notifySelectionChange reaches it, and
        // finally the canvas ball radius and the mouse controller are handed to the node.
        if (node != null) {
            node.setView(this);
            buildGeometry();
            VisualModelerFrameWindow.getActiveDocument().addSelectionChangeListener(this);
            setTransparency();
            node.getRenderStates();
            float ballRadius = VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo().getBallRadius();
            node.setBallRadius(ballRadius);
            node.setMouseHandler(createController());
        }
    }

    /**
     * The default hands the node's mouse input to MsgSelectionController; an override can supply a
     * different handler.
     */
    protected MouseInputAdapter createController(){
       return new MsgSelectionController(this);
    }
    
    protected void buildGeometry() {
        if (node != null) {
            node.buildGeometry(null);
        }
    }

    public void setTransparency() {
        if (node != null) {
            node.setTransparent(false);
        }
    }

    public String getModelName() {
        return modelName;
    }

    public String getShortModelName() {
        if (modelName == null) {
            return "Unlayed out view";
        }
        
        int i = modelName.lastIndexOf('.');
        String mn;
        // Cuts only when a dot exists and is not the last character: "lib.parts.Body" gives
        // "Body", while "lib.parts." and "Body" are returned whole.
        if (i >= 0 && i < modelName.length() - 1) {
            mn = modelName.substring(i + 1);
        } else {
            mn = modelName;
        }
        
        return mn;
    }
        
    public String toString() {
        // Needs both fields, which only layoutView sets; for name "arm.link" and model name
        // "lib.Body" the result is "arm.link (Body)".
        if (name != null && modelName != null) {
            return name + " (" + getShortModelName() + ")";
        } else {
            return "Unlayed out view: ";
        }
    }

    public abstract String[] getPorts(Ray ray);
    
    public abstract String[] getPortNames();

    public abstract Vector3f getPortTranslation(Ray ray); 

    public boolean assembled() {
        // Without a node the view counts as assembled, whereas isDisabled below counts it as
        // disabled.
        if (node != null) {
            return node.assembled();
        }
        return true;
    }

    public Quaternion getLastRotation() {
        return lastRotation;
    }

    public Vector3f getLastPosition() {
        return lastPosition;
    }

    public abstract boolean isDefinedParametrically();

    public boolean isDisabled() {
        if (node != null) {
            return node.isDisabled();
        } else {
            return true;
        }
    }
    public void notifySelectionChange(WmiSelection selection) {
        // Only Full containment marks the node selected; a null selection or any other containment
        // result clears it.
        if (selection == null) {
            updateSelectedState(false);
        } else if (selection.contains(this) == WmiSelection.SelectionType.Full) {
            updateSelectedState(true);
        } else {
            updateSelectedState(false);
        }
    }

    protected void updateSelectedState(boolean selected) {
        if (node != null) {
            // The flag is set before the render states are recomputed and applied, so the
            // refreshed rendering reflects the new selection.
            node.setSelected(selected);
            MsgSceneUtils.msgUpdateRenderStates(node);
            node.updateRenderState();
        }
    }
    
    /**
     * Because it is called from the field initializer, an exception thrown here propagates out of
     * the constructor.
     */
    protected abstract MsgSimulationElement createCompatibleNode() throws WmiNoReadAccessException;

    public void layoutView() throws WmiNoReadAccessException {
        // The model must be a VmIconModel or the cast fails. The stored name swaps "::" for ".",
        // so a component "link" under "arm" becomes "arm.link". The node steps then refresh the
        // disabled and connected flags, copy the assembled flag from the multibody attribute, and
        // reapply render states and transparency.
        modelName = ((VmIconModel)getModel()).getModelName();
        name = getFullyQualifiedName();
        name = name.replaceAll(MsgConstructView.VIEW_NAME_SEPERATOR, "\\.");
        if(node != null){
            updateDisabledState();
            checkConnectedState();
            node.setAssembled(isAssembled());
            node.getRenderStates();
            setTransparency();
        }
    }

    /**
     * Returns the full component view name within the current document view.
     *
     * @throws WmiNoReadAccessException
     */
    public String getFullyQualifiedName() throws WmiNoReadAccessException {
        // Names are prepended, so the result reads from root to leaf: "link" inside "arm",
        // directly under the msimNode view, gives "arm::link".
        StringBuffer name = new StringBuffer();
        name.insert(0, getComponentName());
        // Prepend the parent component names up to the part assembly node.
        MsgConstructView parentView = (MsgConstructView) getParentView();
        // The loop stops at the view whose node is named "msimNode", leaving that view's own
        // component name out. It also stops when no parent is left, so a view without such an
        // ancestor collects every parent up to the top.
        while (parentView != null && !"msimNode".equals(parentView.getName())) {
            name.insert(0, VIEW_NAME_SEPERATOR);
            name.insert(0, parentView.getComponentName());
            parentView = (MsgConstructView) parentView.getParentView();
        }
        return name.toString();
    }
    
    public String getComponentName() throws WmiNoReadAccessException {
        WmiModel model = getModel();
        // Views whose model is not a VmIconModel contribute an empty name.
        if(model instanceof VmIconModel){
            return ((VmIconModel)model).getComponentName(); 
        }else{
            return "";
        }
    }
    
    public MsgSimulationElement getNode() {
        return node;
    }

    /**
     * Returns the node's name.
     */
    public String getName() {
        // Without a node this logs and returns an empty string, so such a view never matches
        // "msimNode" in the ancestor walks.
        if (node == null) {
            WmiConsoleLog.logMessage(this, "node is null and a name is required");
            return "";
        }
        return node.getName();
    }

    public String getAbsolutePath() {
        // Does the same walk as getFullyQualifiedName, but joins node names with "." instead of
        // component names with "::", e.g. "arm.link".
        StringBuffer name = new StringBuffer();
        name.insert(0, getName());
        MsgConstructView parentView = (MsgConstructView)getParentView();
        while (parentView != null && !"msimNode".equals(parentView.getName())) {
            name.insert(0, ".");
            name.insert(0, parentView.getName());
            parentView = (MsgConstructView)parentView.getParentView();
        }
        return name.toString();
    }

    public boolean isLayoutValid() {
        return false;
    }
    
    public WmiModel getDiagramModel() {
        return this.getModel();
    }
    
    /**
     * returns the cached port position or default to Vector3f(0,0,0) rotation (0,0,0, 1 ).
     */
    public MsgPosition getCachedPosition() throws WmiNoReadAccessException{
        // The stored array is read as x, y, z followed by quaternion x, y, z, w, the order
        // updateMultibodyParam writes. With no stored entry, the pose is the origin with the
        // identity Quaternion.
        float[] params =  getCachedPosition(getDefalutPortName());
        if(params ==  null){
            return new MsgPosition(new Vector3f(0,0,0), new Quaternion());
        }else{
            return new MsgPosition(new Vector3f(params[0],params[1],params[2]),
                        new Quaternion(params[3],params[4],params[5],params[6]));
        }
    }
    
    protected String getDefalutPortName(){
        // Port names carry their leading dot because they are appended directly to the fully
        // qualified name to form attribute keys, e.g. "arm::link.frame_a".
        return ".frame_a";
    }
    
    public MsgPosition getCachedPositionAsPosition(String portName) throws WmiNoReadAccessException{
        float[] params = getCachedPosition(portName);
        
        return (params==null? new MsgPosition(): new MsgPosition(params));
        
    }

    public float[] getCachedPosition(String portName) throws WmiNoReadAccessException{
        MsgMultibodyAttribute multibody = null; 
        // Reads through getAttributesForRead and returns null when the document has no attribute
        // set or no multibody attribute.
        VmDocumentAttributeSet documentAttributeSet = (VmDocumentAttributeSet) ((VmDocumentModel) getDocumentView().getModel()).getAttributesForRead();
        multibody = documentAttributeSet != null ? documentAttributeSet.getMultibodyAttribute() : null;
        return multibody != null ? multibody.getPosition(getFullyQualifiedName() + portName) : null;
    }
    
    public void updateMultibodyParam(Vector3f positionv, Quaternion rotation) throws WmiNoReadAccessException,
        WmiNoWriteAccessException {
        updateMultibodyParam( positionv,  rotation, getDefalutPortName());
    }
    
    public void updateMultibodyParam(MsgPosition position, String portName) throws WmiNoReadAccessException,
        WmiNoWriteAccessException {
        updateMultibodyParam(position.getV(), position.getQ(), portName);
    }
    
    public void updateMultibodyParam(Vector3f position, Quaternion rotation,String portName) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        // Writes one seven-float entry, keyed by the fully qualified name plus the port name, into
        // a clone of the multibody attribute, or into a new one if none exists. The result is
        // stored back through setAttributes, so this path declares WmiNoWriteAccessException.
        String uniqueName = getFullyQualifiedName();
        String nodeName = uniqueName  + portName; 
        VmDocumentModel documentModel = (VmDocumentModel) getDocumentView().getModel();
        VmDocumentAttributeSet documentAttributeSet = (VmDocumentAttributeSet) documentModel.getAttributes();
        
        float[] temp = new float[] { position.x, position.y, position.z, rotation.x, rotation.y, rotation.z,
                    rotation.w };
        MsgMultibodyAttribute multibody = documentAttributeSet.getMultibodyAttribute();
        MsgMultibodyAttribute newMultibody = multibody != null?multibody.clone(): new MsgMultibodyAttribute();
        newMultibody.setPosition(nodeName, temp);
        documentAttributeSet.setMultbodyAttribute(newMultibody);
        documentModel.setAttributes(documentAttributeSet);
    }
    
    public MsgViewUtil.ICType getICType(String portName) throws WmiNoReadAccessException {
        return MsgViewUtil.getICType((VmIconModel)this.getModel(), portName);
    }   
 
    public void updateICType(String portName, MsgViewUtil.ICType icType) throws WmiNoReadAccessException, WmiNoWriteAccessException {
      MsgViewUtil.updateICType(getModel(), portName, icType);
    }    
    
    /**
     * Checks if the Construct is marked as "assembled" in the Multibodty Parameters
     * @return true if part is assembled
     * @throws WmiNoReadAccessException
     */
    public boolean isAssembled() throws WmiNoReadAccessException {
        VmDocumentAttributeSet documentAttributeSet = (VmDocumentAttributeSet) ((VmDocumentModel) getDocumentView().getModel()).getAttributesForRead();
        MsgMultibodyAttribute multibodyParams = (documentAttributeSet != null ? documentAttributeSet.getMultibodyAttribute() : null);
        // A document without a multibody attribute reports every construct as not assembled.
        return (multibodyParams!=null)? multibodyParams.isAssembled(getFullyQualifiedName()):false;
    }

    /**
     * Update all visuals and the component's color depending on the
     * connected state.
     */
    public void checkConnectedState() throws WmiNoReadAccessException {
        // Requires a node; layoutView only calls this when one exists.
        MsgNode node = this.getNode();
        MsgPartAssemblyView msgPartAssemblyView = (MsgPartAssemblyView) this.getParentView();
        // The parent assembly view decides the connected flag, which is pushed to the node's whole
        // subgraph before the render states are refreshed.
        node.setConnected(msgPartAssemblyView.isConnected(this));
        MsgViewUtil.setSubGraphConnectedState(node, true, node.isConnected());
        // Update the render state to correspond with selected state
        MsgSceneUtils.msgUpdateRenderStates(node);
        node.updateRenderState();
    }
    
    /**
     * assigns "assembled" attribute to the Construct in the Multibody Parameters
     * @param isAssembled
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public void setAssembled(boolean isAssembled) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmDocumentModel documentModel = (VmDocumentModel) getDocumentView().getModel();
        VmDocumentAttributeSet documentAttributeSet = (VmDocumentAttributeSet) documentModel.getAttributes();
        MsgMultibodyAttribute multibodyParams = (documentAttributeSet != null ? documentAttributeSet.getMultibodyAttribute() : null);
        // Does nothing when the document has no multibody attribute. Otherwise it clones that
        // attribute, sets the flag under the fully qualified name, and stores the clone in a copy
        // of the attribute set.
        if(multibodyParams != null){
            MsgMultibodyAttribute newMultibodyAttribute = multibodyParams.clone();
            newMultibodyAttribute.setAssembled(getFullyQualifiedName(), isAssembled);
            VmDocumentAttributeSet newDocumentAttributeSet = (VmDocumentAttributeSet)documentAttributeSet.copyAttributes();            
            newDocumentAttributeSet.setMultbodyAttribute(newMultibodyAttribute);
            documentModel.setAttributes(newDocumentAttributeSet);
        }
    }
    
    /**
     * Updates the disabled state of this component view from the state stored in its
     * attributes and passes it on to the node.
     * 
     * @throws WmiNoReadAccessException
     */
    protected boolean updateDisabledState() throws WmiNoReadAccessException {
        // getDisabledState is called on currentView on every pass, so a disabled container also
        // disables this view.
        MsgConstructView currentView = this;
        // With this view active and its parent "arm" inactive, the loop reads false and then true,
        // and stops, so the node is disabled. The walk also stops before reading the msimNode
        // view's own flag.
        boolean disabled = false;
        while (!disabled && currentView != null
            && !"msimNode".equals(currentView.getName())) {
            disabled = currentView.getDisabledState();
            currentView = (MsgConstructView)currentView.getParentView();
        }
        if (node != null) {
            node.setDisabled(disabled);
        }
        return disabled;
    }

    /**
     * Return the state that this component view has stored in it's attribute. Note, this may not
     * reflect the actual state due to disabled containers.
     * 
     * @throws WmiNoReadAccessException
     */
    private boolean getDisabledState() throws WmiNoReadAccessException {
        WmiModel model = getModel();
        // Only a VmIconModel whose attributes are an active VmIconAttributeSet counts as enabled;
        // any other model or attribute set reads as disabled.
        if (model instanceof VmIconModel) {
            WmiAttributeSet atts = ((VmIconModel)model).getAttributes();
            if (atts instanceof VmIconModel.VmIconAttributeSet && ((VmIconModel.VmIconAttributeSet) atts).isActive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Programmatically select this view
     */
    public void select() {
       VmDocumentView document = VisualModelerFrameWindow.getActiveDocument();
       // The new selection holds only this view; the document view must be a MsgConstructDocView
       // for the cast.
       VmSelection selection = new VmSelection(document, (MsgConstructDocView)this.getDocumentView());
       selection.clear();
       selection.add(this);

       String parentPath = null;
       String currentViewID = null;
       WmiModel model = getModel();
       // If the read lock is not granted, both names stay null and the method returns without
       // selecting.
       if(WmiModelLock.readLock(model, false)){
          try{
             currentViewID = this.getComponentName();
             parentPath = this.getFullyQualifiedName();
          }catch(WmiNoReadAccessException e){
             e.printStackTrace();
          }finally{
             WmiModelLock.readUnlock(model);
          }
       }
       // parentPath is set only after currentViewID has been read, so currentViewID is non-null
       // from here on.
       if(parentPath == null){
          return;
       }
       // Drops the last segment and then any trailing match of the component name. "arm::link"
       // becomes "arm", while a top-level "link" has no separator, matches at index 0, and becomes
       // null, so the toolbar receives a null path.
       int index = parentPath.lastIndexOf(VIEW_NAME_SEPERATOR);
       if(index > -1){
          parentPath = parentPath.substring(0, index);
       }
       
       index = parentPath.lastIndexOf(currentViewID);
       if(index > -1){
          if(index > 0){
             parentPath = parentPath.substring(0, index);
          }else{
             parentPath = null;
          } 
       }
       VmNavigationToolbar navigationToolBar = VisualModelerFrameWindow.getNavigationToolbar();
       if(parentPath != null){
          // For example, "robot::arm" becomes "robot.arm" for the toolbar.
          parentPath = parentPath.replaceAll(MsgConstructView.VIEW_NAME_SEPERATOR, "\\.");
       }
       if(navigationToolBar != null){
          navigationToolBar.updatePath(parentPath);
       }
       VmIconView targetView = null;
       // The search begins with the observer after the model's first one, so the first observer
       // itself is never tested; the first VmIconView found receives focus.
       WmiModelObserver observer = model.getObserver();
       while(observer != null && targetView == null){
          observer = observer.getNextObserver();
          if(observer instanceof VmIconView){
             targetView = (VmIconView)observer;
          }
       }
       if(targetView != null){
          document.setFocusedView(targetView);
       }
       
       VisualModelerFrameWindow.getCanvasPanel().ensureFocus();
       
       // The document is made active and given the selection before the selection is resynced and
       // its dirty regions repainted.
       WmiMathDocumentView.setActiveDocumentView(document);
       document.setSelection(selection);
       selection.resync();
       selection.repaintDirtyRegions();
       document.repaint();
     }

    /**
     * Indicates whether or not this view represents a Visualization block or not. This always
     * returns false. Derived classes that do represent Visualization blocks should override
     * this method.
     */
    public boolean isVisualization() {
        return false;
    }
    
    public boolean isVIZVisualization() {
        return false;
    }
    
    public String getFirstPort() {
       // Same port as getDefalutPortName; getSecondPort returns null here.
       return ".frame_a";
    }
    
    public String getSecondPort() {
       return null;
    }

    
    /*
     * Updates the node's name to be same as component name *
     */

    public void updateNodeName() throws WmiNoReadAccessException {
        // Does nothing without a node.
        if(this.node != null)
            node.setName(getComponentName());
    }
    
    
}
