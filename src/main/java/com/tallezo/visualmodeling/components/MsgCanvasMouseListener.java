/*
 * Turns AWT mouse, wheel and drag-and-drop events on the 3D canvas into scene interaction, camera
 * moves and model drops. Each mouse event is picked against the scene with a ray from the active
 * camera and re-issued with Y flipped and an MsgEventContext as its source. That event goes in
 * turn to a fixed chain of controllers, then to the picked node and its ancestors, then to joint
 * controls of a fully selected joint, then to click selection, and each stage runs only while the
 * event is unconsumed. A drag that no handler consumes moves the camera by modifier keys, and the
 * wheel zooms around a view center that is set at the start of each burst of wheel events. The
 * fields mouseLoc, dragTarget and nodeUnderCursor carry state from one event to the next.
 * Drag-over checks palette buttons against model prefixes and passes them to the clipboard manager
 * under the model write lock, and drop pastes at the point where the mouse ray meets the grid
 * plane.
 */
package com.tallezo.visualmodeling.components;

import com.jme.math.Ray;
import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.system.DisplaySystem;
import com.jme.util.Timer;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.controller.VmClipboardManager;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.components.MsgPerspectiveCamera;
import com.tallezo.visualmodeling.msg.controller.MsgClearSelectionAction;
import com.tallezo.visualmodeling.msg.controller.MsgConnectionAction;
import com.tallezo.visualmodeling.msg.controller.MsgSelectionController;
import com.tallezo.visualmodeling.msg.controller.MsgSetCameraTrackTargetAction;
import com.tallezo.visualmodeling.msg.graphics.MsgDOFcontrol;
import com.tallezo.visualmodeling.msg.graphics.MsgJointTarget;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.view.MsgJointView;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.controller.view.palettes.WmiWorksheetPaletteButtonDnDManager;

import java.awt.Component;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.event.MouseInputAdapter;

public class MsgCanvasMouseListener extends MouseInputAdapter implements MouseWheelListener, DropTargetListener {

    
	/**
	 * Converts pixels of pointer travel into camera units: a 20 pixel drag gives a tumble step of
	 * 1.0, and a pan step of 0.333 because pan divides by 3.
	 */
	private static final float CAMERA_MOVE_GAIN = 0.05f;
	/**
	 * Scales wheel zoom per notch, and drag zoom after a further division by 8.
	 */
	private static final float CAMERA_MOUSEWHEEL_GAIN = 0.05f;
	
	
	/**
	 * Last pointer position in AWT coordinates, with Y growing downward. Drag deltas are measured
	 * from it, zoom is anchored on it, and dragOver uses it to skip repeated calls at the same
	 * point.
	 */
	private Point mouseLoc = new Point();
	/**
	 * Drag action used when the left button drags with no modifier key.
	 */
	private MouseAction mode = MouseAction.Default;
	/**
	 * Node that last received an entered event. It changes only on move events.
	 */
	private Node nodeUnderCursor = null;
	/**
	 * Node chosen at press that receives drag and release events even after the pointer leaves it.
	 * It is cleared on release.
	 */
	private Node dragTarget = null;
	/**
	 * Consulted in insertion order before any scene node, and the first one to consume an event
	 * stops the chain.
	 */
	private List<MouseInputAdapter> controllers = new ArrayList<MouseInputAdapter>();
	private Timer mouseWheelTimer = null;
	/**
	 * Timer time in seconds of the previous wheel event, used to detect a new burst.
	 */
	private float mwTime = 0.0f;
	/**
	 * A gap between wheel events longer than this starts a new burst: events at 1.0 s and 1.3 s
	 * differ by 0.3 > 0.25.
	 */
	private static final float THRESHOLD_TIME = 0.25f;

	
	/**
	 * Placeholder source for synthesized events, since the AWT event constructor rejects a null
	 * source. The source is then replaced with the event context.
	 */
	private static Component dummy = new Component(){
		private static final long serialVersionUID = 2264091866831530932L;};
		
	public static enum MouseAction {Tumble, Pan, Zoom, Default}
    
    public static enum MouseFunction {MOUSE_CAMERA_NAVIGATION, MOUSE_PICK, MOUSE_PICK_CAM_TRACK,  MOUSE_PICK_OBJECT_ID};
    
    /**
     * The order sets controller priority: clearing the selection is offered each event first, then
     * connections, then camera track targets.
     */
    public MsgCanvasMouseListener(){
    	controllers.add(new MsgClearSelectionAction());
        controllers.add(new MsgConnectionAction());
    	controllers.add(new MsgSetCameraTrackTargetAction());
    }
    
    public void setMouseAction(MouseAction action){
    	this.mode = action;
    }
    
    /**
     * Flips the AWT Y to the display's bottom-up Y: with a height of 600, a pointer at y = 100
     * picks at 500.
     */
    private List<Node> getPickList(Point p){
        DisplaySystem display = DisplaySystem.getDisplaySystem();
        int height = display.getHeight();
        Vector2f pickPoint = new Vector2f(p.x, height - p.y);
        List<Node> hitList = null;
        
        MsgCanvasInfo cInfo = getCanvasInfo();
        MsgCamera camera = cInfo.getActiveCamera();
                    
        Ray ray = MsgViewUtil.getMouseRay(pickPoint, camera);
        hitList = MsgViewUtil.findNodeUnderCursor(pickPoint, cInfo, ray);
        
        return hitList;
    }
    
    /**
     * Returns the first hit unless any hit's name starts with "manip". In that case the first such
     * manipulator wins unless a later one ends with "FreeMover": [body, manipX, manipFreeMover]
     * gives manipFreeMover, while [body, manipX, manipY] gives manipX.
     */
    private Node getPickedNode(List<Node> hitList){
        Node n = null;
        if (hitList != null && !hitList.isEmpty()){
            n = hitList.get(0);
            if (hitList.size() > 1){
                // prefer a manipulator, and among manipulators a free mover
                Node manip = null;
                for (Node o : hitList){
                    if (!o.getName().startsWith("manip")){
                        continue;
                    }
                    if (manip == null){
                        manip = o;
                        continue;
                    }
                    if (o.getName().endsWith("FreeMover")){
                        manip = o;
                        break;
                    }
                }
                if (manip != null){
                    n = manip;
                }
            }
        }
        return n;
    }
    
    /**
     * Delivers one mouse event through the controllers, the nodes and click selection, and copies
     * consumption back onto the original event so that mouseDragged can tell whether camera
     * navigation should run.
     */
    private void dispatchEvent(MouseEvent evt){
    	MsgCanvasInfo cInfo = getCanvasInfo();
        MsgCamera camera = cInfo != null ? cInfo.getActiveCamera() : null;
        
        // Without a usable camera nothing is dispatched and the event stays unconsumed.
        if (camera == null || camera.getCamera() == null){
            return;
        }
        DisplaySystem display = DisplaySystem.getDisplaySystem();
        int height = display.getHeight();
        Ray ray = MsgViewUtil.getMouseRay(new Vector2f(evt.getX(), height - evt.getY()), cInfo == null ? null : cInfo.getActiveCamera());

        //do not calculate pick if dragging
        List<Node> hitList = null;
        // A drag goes to dragTarget rather than to a fresh pick. A null hit list also skips the
        // joint control and click selection stages.
        if (evt.getID() != MouseEvent.MOUSE_DRAGGED){
            hitList = getPickList(evt.getPoint());
        }
        MsgEventContext ctx = new MsgEventContext(cInfo, hitList, ray);
        // Handlers receive Y-up coordinates and reach the hit list and ray through the event
        // source.
        MouseEvent synthEvent = synthesizeEvent(evt, evt.getID(), ctx, true);
        Node n = getPickedNode(hitList);
        
        // A press recentres the camera view on the hit and remembers the picked node as the drag
        // target.
        if (synthEvent.getID() == MouseEvent.MOUSE_PRESSED){
        	camera.updateViewCenter(hitList, ray);
            dragTarget = n; 
        }else if (synthEvent.getID() == MouseEvent.MOUSE_RELEASED){
            // A release goes to the node that was pressed, not the one now under the pointer, so a
            // press/release pair stays matched.
            if (dragTarget != null){
                n = dragTarget;
            }
            camera.resetHitGeometry();
            dragTarget = null;
        }else if (synthEvent.getID() == MouseEvent.MOUSE_DRAGGED){
            // A drag with no press target reaches no node, only the controllers.
            n = dragTarget;
        }

        for (MouseInputAdapter controller : controllers){
            sendEvent(synthEvent, controller);
            if (synthEvent.isConsumed()){
                break;
            }
        }
        
        // Enter and exit are derived from move events only, with exit sent to the old node before
        // enter is sent to the new one. Both reuse the already flipped coordinates.
        if (synthEvent.getID() == MouseEvent.MOUSE_MOVED && n != nodeUnderCursor){
            //fire exited event and entered event
            if (nodeUnderCursor != null){
                MouseEvent newEvent = synthesizeEvent(synthEvent, MouseEvent.MOUSE_EXITED, ctx, false);
                newEvent.setSource(ctx);
                dispatchEventToNode(nodeUnderCursor, newEvent);
            }
            nodeUnderCursor = n;
            if (nodeUnderCursor != null){
                MouseEvent newEvent = synthesizeEvent(synthEvent, MouseEvent.MOUSE_ENTERED, ctx, false);
                newEvent.setSource(ctx);
                dispatchEventToNode(nodeUnderCursor, newEvent);
            }
        }
        
        //dispatch the event
        if (!synthEvent.isConsumed() && n != null){
            // Bubbles from the picked node up its ancestors until one consumes the event.
            dispatchEventToNode(n, synthEvent);
        }
        // Joint controls whose joint is fully selected get the event even when they are not the
        // picked node. A press on one makes it the drag target and overrides the earlier choice.
        if (!synthEvent.isConsumed() && hitList != null){
            for (Node hit : hitList){
                if (hit instanceof MsgDOFcontrol){
                	MsgJointView joint = ((MsgDOFcontrol)hit).getJointView();
                	if (joint != null){
                		WmiSelection selection = VisualModelerFrameWindow.getActiveDocument().getSelection();
                        if (selection != null && selection.contains(joint) == WmiSelection.SelectionType.Full){
                            dispatchEventToNode(hit, synthEvent);
                            if (synthEvent.getID() == MouseEvent.MOUSE_PRESSED){
                            	dragTarget = hit;
                            }
                            if (synthEvent.isConsumed()){
                            	break;
                            }
                        }
                	}
                }
            }
        }
        // An unconsumed click selects by hit: views from selection handlers, joint views of joint
        // controls and views of joint target parents are collected into a set, so the same view
        // reached twice counts once.
        if (!synthEvent.isConsumed() && hitList != null && synthEvent.getID() == MouseEvent.MOUSE_CLICKED){
            Set<MsgConstructView> selectionSet = new HashSet<MsgConstructView>();
            for (Node hit : hitList){
                if (hit instanceof MsgInteractiveNode){
                    MouseInputAdapter mh = ((MsgInteractiveNode)hit).getMouseHandler();
                    if (mh instanceof MsgSelectionController){
                        MsgConstructView view = ((MsgSelectionController)mh).getView();
                        selectionSet.add(view);
                    }
                }
                if (hit instanceof MsgDOFcontrol){
                	selectionSet.add(((MsgDOFcontrol)hit).getJointView());
                }                
                if (hit instanceof MsgJointTarget){
                    Node parent = hit.getParent();
                    if (parent instanceof MsgNode){
                        MsgConstructView view = ((MsgNode)parent).getView();
                        if (view != null){
                            selectionSet.add(view);
                        }
                    }
                }
            }
            // One view is selected directly, and several open a list so the user can choose. Both
            // cases consume the click.
            if (selectionSet.size() == 1){
                MsgConstructView view = selectionSet.iterator().next();
                view.select();
                synthEvent.consume();
            }else if (selectionSet.size() > 1){
                //show pop dialog to select object
                VmListDialog.SelectionAction action = new VmListDialog.SelectionAction<MsgConstructView>(){
                    public void objectSelected(MsgConstructView obj) {
                        obj.select();
                    }};
                VmListDialog<MsgConstructView> dialog = new VmListDialog<MsgConstructView>(selectionSet, action);
                dialog.setVisible(true);
                synthEvent.consume();
            }
        }
        // Consumption goes back to the AWT event so that callers such as mouseDragged skip their
        // own handling.
        if (synthEvent.isConsumed()){
            evt.consume();
        }
    }
    
    public void mouseClicked(MouseEvent e){
        mouseLoc  = e.getPoint();
        dispatchEvent(e);
    }
    
    private MsgCanvasInfo getCanvasInfo(){
        return VisualModelerFrameWindow.getCanvasPanel().getCanvasInfo();
    }
    
    private void repaintCanvas(){
        VisualModelerFrameWindow.getCanvasPanel().updateCanvas();
    }
    
    /**
     * Scene handlers get the drag first, and the camera moves only if none consumed it. The canvas
     * is repainted either way.
     */
    public void mouseDragged(MouseEvent e){
        dispatchEvent(e);
        if (!e.isConsumed()){
            float dx = (e.getX() - mouseLoc.x) * CAMERA_MOVE_GAIN;
            // Negated because AWT Y grows downward while the camera treats up as positive.
            float dy = (e.getY() - mouseLoc.y) * -CAMERA_MOVE_GAIN;      
            MsgCanvasInfo  cInfo = getCanvasInfo();
            if (cInfo != null){
                MsgCamera camera = cInfo.getActiveCamera();
                if (camera != null && camera.getCamera() != null){
                    MouseAction action = getDragAction(e);
                    if (action == MouseAction.Tumble){               
                        if (camera instanceof MsgPerspectiveCamera){
                            ((MsgPerspectiveCamera)camera).tumble(dx, dy);                        
                            e.consume();
                        }
                    }else if (action == MouseAction.Pan){
                        camera.pan(dx/3 , dy/3);
                        e.consume();
                    }else if (action == MouseAction.Zoom){   
                    	float deltX = (e.getX() - mouseLoc.x); 
                    	float deltY = (mouseLoc.y - e.getY());
                    	// Signed squares of the two axes are summed, then square-rooted with the
                    	// sign kept. Deltas (3, 4) give 25 and v = 5, so the zoom is -5*0.05/8 =
                    	// -0.03125, while (3, -4) give -7 and v ≈ -2.65, so opposite moves partly
                    	// cancel.
                    	float dPixel = deltX * deltX*Math.signum(deltX) + deltY*deltY*Math.signum(deltY);
                    	float v = (float)Math.sqrt(Math.abs(dPixel))*Math.signum(dPixel);
                        camera.zoom(-v*CAMERA_MOUSEWHEEL_GAIN/8.0f, mouseLoc.x, mouseLoc.y, false);
                        e.consume();
                    }
                    // Updated only when the drag reached camera handling, so the next delta is
                    // taken from the last point the camera used.
                    mouseLoc  = e.getPoint();
                }
            }
        }
        repaintCanvas();
    }
    
    /**
     * Without the left button the result is Default, which moves no camera. Otherwise Alt wins
     * over Shift, Shift wins over the tumble keys, and then the preset mode applies.
     */
    private MouseAction getDragAction(MouseEvent evt){
        int modifiersEx = evt.getModifiersEx();
        boolean leftMouseDown = ((modifiersEx & MouseEvent.BUTTON1_DOWN_MASK) != 0);
        MouseAction action = MouseAction.Default;
        if (leftMouseDown){
            if (evt.isAltDown()){
                action = MouseAction.Zoom;
            }else if (evt.isShiftDown()){
                action = MouseAction.Pan;
            }else if (RuntimePlatform.isMac() && evt.isMetaDown() || evt.isControlDown()){
                action = MouseAction.Tumble;
            }else{
                action = this.mode;
            }
        }
        return action;
    }

    public void mouseEntered(MouseEvent e){
        mouseLoc  = e.getPoint();
        repaintCanvas();
    }
    public void mouseExited(MouseEvent e) {
    	mouseLoc = e.getPoint();
        repaintCanvas();
    }
    public void mouseMoved(MouseEvent e) {
    	mouseLoc  = e.getPoint();
        dispatchEvent(e);
        repaintCanvas();
    }
    public void mousePressed(MouseEvent e) {
    	mouseLoc  = e.getPoint();
        dispatchEvent(e);
        repaintCanvas();
    }
    
    public void mouseReleased(MouseEvent e) {
    	mouseLoc  = e.getPoint();
        dispatchEvent(e);
        repaintCanvas();
    }
    
    
    /**
     * Zooms the camera around mouseLoc and always consumes the wheel event, even when there is no
     * camera.
     */
    public void mouseWheelMoved(MouseWheelEvent e){
        MsgCanvasInfo cInfo = getCanvasInfo();
        if (cInfo == null){
            return;
        }
        MsgCamera camera = cInfo.getActiveCamera();
        if (camera != null && mouseLoc != null){
            Boolean newBurst = false;
            // The first wheel event ever always starts a burst.
            if (mouseWheelTimer == null){
                mouseWheelTimer = Timer.getTimer();
                newBurst = true;
            }else{
                // Compared against the previous event's time before mwTime is overwritten.
                if ((mouseWheelTimer.getTimeInSeconds() - mwTime ) > THRESHOLD_TIME){
                    newBurst = true;
                }
            }
            mwTime  = mouseWheelTimer.getTimeInSeconds();
            // The view center is recomputed only at the start of a burst, so continuous scrolling
            // zooms toward one fixed point.
            if (newBurst){
                DisplaySystem display = DisplaySystem.getDisplaySystem();
	            int height = display.getHeight();
	            Ray ray = MsgViewUtil.getMouseRay(new Vector2f(e.getX(), height - e.getY()), cInfo == null ? null : cInfo.getActiveCamera());
	            List<Node> hitList = null;
	            hitList = getPickList(e.getPoint());
	            camera.updateViewCenter(hitList, ray);
            }
            // The step is the scroll amount times the rotation sign times the gain: 3 units
            // rotated upward give -0.15.
            camera.zoom((float)e.getScrollAmount()*(e.getWheelRotation() < 0 ? -1 : +1)*CAMERA_MOUSEWHEEL_GAIN, mouseLoc.x, mouseLoc.y, true);
        }
        e.consume();
    }
    
    /**
     * Copies the event under a new id. The Y is flipped to a bottom-up origin only when asked, and
     * the context replaces the placeholder source.
     */
    private static MouseEvent synthesizeEvent(MouseEvent e, int id, MsgEventContext ctx, boolean MouseYAxisUp){
        MouseEvent synthEvent = new MouseEvent( dummy,
                id,
                e.getWhen(),
                e.getModifiers(),
                e.getX(),
                (MouseYAxisUp ? (DisplaySystem.getDisplaySystem().getHeight() - e.getY()) : e.getY()),
                e.getClickCount(),
                e.isPopupTrigger(),
                e.getButton()
                ); 
        synthEvent.setSource(ctx);
        return synthEvent; 
    }
    
    /**
     * Climbs from the node to the scene root. Nodes that are not interactive or have no handler
     * are skipped, and the climb stops as soon as the event is consumed.
     */
    private static void dispatchEventToNode(Node n, MouseEvent evt){
        for ( ; !evt.isConsumed() && n != null; n = n.getParent()){
            MouseInputAdapter mh = null;
            if (n instanceof MsgInteractiveNode){
                mh = ((MsgInteractiveNode)n).getMouseHandler();
            }
            if (mh != null){
                sendEvent(evt, mh);
            }
        }
    }
    
    /**
     * Routes the event by its id to the matching listener method. Any exception from a handler is
     * logged and swallowed, so dispatch to the remaining handlers and stages goes on.
     */
    private static void sendEvent(MouseEvent evt, MouseInputAdapter listener){
        try{
            switch (evt.getID()){
                case MouseEvent.MOUSE_CLICKED:
                    listener.mouseClicked(evt);
                    break;
                case MouseEvent.MOUSE_PRESSED:
                    listener.mousePressed(evt);
                    break;
                case MouseEvent.MOUSE_RELEASED:
                    listener.mouseReleased(evt);
                    break;
                case MouseEvent.MOUSE_MOVED:
                    listener.mouseMoved(evt);
                    break;
                case MouseEvent.MOUSE_ENTERED:
                    listener.mouseEntered(evt);
                    break;
                case MouseEvent.MOUSE_EXITED:
                    listener.mouseExited(evt);
                    break;
                case MouseEvent.MOUSE_DRAGGED:
                    listener.mouseDragged(evt);
                    break;
                case MouseEvent.MOUSE_WHEEL:
                    if (listener instanceof MouseWheelListener){
                        ((MouseWheelListener)listener).mouseWheelMoved((MouseWheelEvent)evt);
                    }
                    break;
            }
        }catch (Exception e){
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, MsgCanvasMouseListener.class, e.getLocalizedMessage());
        }
    }
    
    public void dragEnter(DropTargetDragEvent dtde) {
        // Do nothing here.
    }

    /**
     * Called when a drag operation has terminated without a drop.
     */
    public void dragExit(DropTargetEvent dte) {
        // Do nothing here.
    }

    /**
     * Called as the cursor's hotspot enters or moves over a component that
     * has an active DropTarget.
     */
    public void dragOver(DropTargetDragEvent event) {
        
        // The drag is rejected when there is no active document or model, when the view is in
        // playback, or when the palette button's model is not a 3D-placeable type. A dragged
        // button that is not a VmButton is neither rejected nor checked further.
        VmDocumentView doc = VisualModelerFrameWindow.getActiveDocument();
        if (doc != null) {
            VmDocumentModel model = (VmDocumentModel)doc.getModel();
            if (model == null){
                event.rejectDrag();
                return;
            }
            if (doc.getViewMode().equals(VmDocumentView.ViewMode3D.PLAYBACK)){
                event.rejectDrag();
                return;
            }
            
            // only palette models that can be placed in 3D may be dropped
            AbstractButton dragButton = VmPaletteButtonDnDManager.getDragButton();
            if (dragButton instanceof VmButton) {
                // Trimmed before matching so that surrounding whitespace does not defeat the
                // prefix check.
                String buttonModelName = ((VmButton) dragButton).getModelName().trim();
                boolean acceptable = false;
                
                for (int i = 0; i < ACCEPTABLE_3D_DND_MODEL_PREFIXES.length; i++) {
                    if (buttonModelName.startsWith(ACCEPTABLE_3D_DND_MODEL_PREFIXES[i])) {
                        acceptable = true;
                        break;
                    }
                }
                if (acceptable == false){
                    event.rejectDrag();
                    return;
                }
                
                // Repeated calls at an unchanged location do nothing, which avoids taking the lock
                // and forwarding the drag again.
                if (!event.getLocation().equals(mouseLoc)){
                    
                    mouseLoc = event.getLocation();
                    boolean acquiredLock = false;
                    Transferable transferable = null;
                    
                    boolean dragAccepted = false;

                    try {
                        // The lock is taken only if this thread does not already hold it, and
                        // released only if this call took it, so an outer holder keeps its lock.
                        if (!WmiModelLock.ownsWriteLock(model)) {
                            acquiredLock = WmiModelLock.writeLock(model, true);
                        }
                        transferable = event.getTransferable();
                        // Only palette button data is handed to the clipboard manager. Any other
                        // transferable ends in a rejected drag.
                        if (transferable != null && transferable.isDataFlavorSupported(WmiWorksheetPaletteButtonDnDManager.PALETTE_BUTTON_FLAVOR)) {
                            dragAccepted = true;
                            VmClipboardManager manager = (VmClipboardManager) doc.getClipboardManager();
                            manager.handle3DDrag(event);
                        }
                    } finally {
                        if (acquiredLock) {
                            WmiModelLock.writeUnlock(model);
                        }
                    }

                    if (dragAccepted == false) {
                        event.rejectDrag();
                        return;
                    }
                }
            }
        }else{
            event.rejectDrag();
        }
    }

    /**
     * Called when the drop operation is complete.
     */
    public void drop(DropTargetDropEvent event) {

        // Places the dropped palette model at the point where the mouse ray meets the camera's
        // grid plane. A read-only model or a missing canvas info ends the drop without completing
        // it.
        VmDocumentView activeDocument = VisualModelerFrameWindow.getActiveDocument();
        VmDocumentModel model  = (VmDocumentModel)activeDocument.getModel();
        
        if(model.isReadOnly()){
            return;
        }
        Vector3f dropPoint = new Vector3f();
        // Uses the canvas info for the document's current view mode.
        MsgCanvasInfo info = activeDocument.getCanvasInfo(activeDocument.getViewMode());
        if(info!=null){
            DisplaySystem display = DisplaySystem.getDisplaySystem();
            int height = display.getHeight();
            Vector2f pickPoint = new Vector2f(event.getLocation().x, height - event.getLocation().y);
            MsgCamera camera = info.getActiveCamera();
            Ray ray = MsgViewUtil.getMouseRay(pickPoint, camera);
            
            // A ray that misses the grid plane completes the drop as failed.
            boolean success = ray.intersectsWherePlane(camera.getGridPlane(), dropPoint);
            if(!success){
                event.dropComplete(false);
                return;
            }
            if (info.isTransSnapping()){
                float delt = info.getTransSnapDelta();
                // Each coordinate snaps to the nearest multiple of the snap delta: with delta 0.5,
                // x = 1.3 becomes round(2.6)*0.5 = 1.5.
                dropPoint.x = Math.round(dropPoint.x/delt)*delt;
                dropPoint.y = Math.round(dropPoint.y/delt)*delt;
                dropPoint.z = Math.round(dropPoint.z/delt)*delt;
            }
        }else{
            return;
        }

        // drop action
        event.acceptDrop(DnDConstants.ACTION_COPY);

        try {
            // The write lock is held across the paste, and the finally block always releases it.
            WmiModelLock.writeLock(model, true);
            activeDocument.setSelection(null);
            
            VmClipboardManager manager = (VmClipboardManager) activeDocument.getClipboardManager();

            // set the drop point
            VmClipboardManager.setDropPoint3D(dropPoint);
            boolean success = false;

            // create model
            if (manager != null) {
                // The paste result becomes the drop status, and with no manager the drop reports
                // failure.
                success = manager.paste(event.getTransferable());
                manager.handle3DDrop(event);
            }

            // unset the drop point
            VmClipboardManager.setDropPoint3D(null);

            // set the complete status
            event.dropComplete(success);

        } finally {
            WmiModelLock.writeUnlock(model);
        }

        if(info!=null){
           activeDocument.repaint();
        }
    }

    /**
     * Called if the user changes the drop action.
     */
    public void dropActionChanged(DropTargetDragEvent arg0) {
        // Do nothing here.
    }
    
    /**
     * Palette model names must start with one of these for dragOver to accept them over the
     * canvas.
     */
    private static final String[] ACCEPTABLE_3D_DND_MODEL_PREFIXES = new String[] { "DFP.Mech.Bodies.", "DFP.Mech.Joints." };
}
