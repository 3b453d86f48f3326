package com.tallezo.visualmodeling.msg.controller;

import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.jme.scene.Line;
import com.jme.scene.Node;
import com.jme.util.geom.BufferUtils;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.components.MsgEventContext;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmListDialog;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.controller.edit.VmConnectionPath;
import com.tallezo.visualmodeling.controller.edit.VmLineSegment;
import com.tallezo.visualmodeling.controller.edit.routing.Direction;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.msg.components.MsgHUD;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.view.MsgFixedFrameView;
import com.tallezo.visualmodeling.msg.view.MsgFlexibleBeamView;
import com.tallezo.visualmodeling.msg.view.MsgJointView;
import com.tallezo.visualmodeling.msg.view.MsgPartAssemblyView;
import com.tallezo.visualmodeling.msg.view.MsgRigidBodyView;
import com.tallezo.visualmodeling.msg.view.PortView;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmConnectionManager;
import com.tallezo.visualmodeling.view.VmDiagramView;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.event.MouseInputAdapter;

/**
 * Mouse listener that draws a connection between two ports in the 3D canvas. It does anything only
 * while the canvas info reports connecting mode. The first port chosen starts a rubber-band line,
 * and the second port writes a VmConnectionModel into the diagram.
 */
public class MsgConnectionAction extends MouseInputAdapter
{
    public static final String CONNECTION_LINE = "connection line";

    private WmiResourcePackage bundle = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.controller.edit.resources.Edit");
    
    /**
     * Handle mouse move & click events. The method may be called from the mouseMoved, mouseDragged and mouseClicked
     * methods and will do the ray-casting to test if the user is clicking on a port. If not, then we do nothing. If so,
     * update the connection-drawing 'line' object to match. 
     * 
     * @param event
     */
    private void handleEvent(MouseEvent event)
    {
        // current pointer location in the 3d world
        Ray mouseRay = null;
        // Only moves, drags and left-button clicks are handled, and only when the source is an
        // MsgEventContext. Every other event passes through untouched.
        int id = event.getID();
        
        if (id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_DRAGGED || 
                (id == MouseEvent.MOUSE_CLICKED && event.getButton() == MouseEvent.BUTTON1)) {
            Object eventSrc = event.getSource();
            
            if (eventSrc instanceof MsgEventContext) {
                MsgEventContext context = (MsgEventContext) eventSrc;
                MsgCanvasInfo canvasInfo = context.getCanvasInfo();
                
                // Early exit if we aren't connecting. 
                if (!canvasInfo.isConnecting()) {
                    return;
                }
                
                mouseRay = context.getMouseRay();
                
                // Here we're seeing if we happen to be clicking on a port
                Set<PortView> viewsUnderMouse = null;
                List<Node> leavesUnderMouse = context.getNodeList();
                
                // A null or empty pick list leaves viewsUnderMouse null. A move still updates the
                // line and clears the HUD, but a click does nothing and is not consumed.
                if (leavesUnderMouse != null && leavesUnderMouse.size() > 0) {
                    viewsUnderMouse = getPorts(leavesUnderMouse, mouseRay);
                }
                
                if (id == MouseEvent.MOUSE_DRAGGED || id == MouseEvent.MOUSE_MOVED) {
                    moveDragged(viewsUnderMouse, canvasInfo, mouseRay);
                } else if (viewsUnderMouse != null) {
                    clicked(viewsUnderMouse, canvasInfo, mouseRay);
                    event.consume();
                }
            }
        }
    }
    
    public void mouseMoved(MouseEvent event)
    {
        handleEvent(event);
    }
    
    public void mouseDragged(MouseEvent event)
    {
        handleEvent(event);
    }
    
    public void mouseClicked(MouseEvent event)
    {
        handleEvent(event);
    }
    
    /**
     * Finds all the PortView objects under the pick-ray. This function walks up 
     * the scene-graph from each node in the list and, for every MsgNode object found, 
     * queries the associated construct view for any ports under the pick ray. 
     * 
     * @param leavesUnderMouse
     *  The leaf nodes under the mouse at the point where the pick ray intersects the scene. Any ancestors of the
     *  leaf nodes are checked as well. 
     * @param mouseRay
     * @return
     */
    private Set<PortView> getPorts(List<Node> leavesUnderMouse, Ray mouseRay)
    {
        // A TreeSet is used so that the same port, reached from several leaves or ancestors, is
        // kept only once. This relies on PortView being Comparable.
        Set<PortView> result = new TreeSet<PortView>();
        for (Iterator<Node> iter = leavesUnderMouse.iterator(); iter.hasNext();) {
            Node node = iter.next();
            
            // Walk up the scene-graph and check every construct view on the way. 
            for (Node parent = node; parent != null; parent = parent.getParent()) {
                if (parent instanceof MsgNode) {
                    MsgNode pNode = (MsgNode) parent;
                    MsgConstructView view = pNode.getView();
                    if (view != null) {
                        String[] ports = view.getPorts(mouseRay);
                        
                        if (ports != null) {
                            for (int i = 0; i < ports.length; i++) {
                                result.add(new PortView(ports[i], view));
                            }
                        }
                    }
                }
            }
        }
        
        // Exclusions are gathered first and removed after the loop, because removing from result
        // while iterating over it would throw ConcurrentModificationException.
        Set<PortView> exclusionList = new TreeSet<PortView>();
        
        for (PortView port : result) {
            MsgConstructView portView = port.getView();
            
            // Ports that are already connected in the listed ways are excluded
            if (portView instanceof MsgJointView) {
                // The cast assumes a joint's parent view is always a part assembly; any other
                // parent throws ClassCastException.
                MsgPartAssemblyView pa = (MsgPartAssemblyView) portView.getParentView();
                // If the read lock is not granted, the port is kept without being checked.
                if (WmiModelLock.readLock(pa.getModel(), false)) {
                    try {
                        Set<PortView> reachableSet = pa.getConnected(port.getPort());
                        for (PortView reachableView : reachableSet) {
                            MsgConstructView reachableV = reachableView.getView();
                            // A joint port already connected to anything other than a joint is excluded
                            if (!(reachableV instanceof MsgJointView)) {
                                exclusionList.add(port);
                            }
                        }
                    } catch (WmiNoReadAccessException e) {
                        // Should never be thrown since we'are holding a read lock. 
                        e.printStackTrace();
                    } finally {
                        WmiModelLock.readUnlock(pa.getModel());
                    }
                }
            } else if (portView instanceof MsgRigidBodyView || portView instanceof MsgFlexibleBeamView) {
                MsgPartAssemblyView pa = (MsgPartAssemblyView) portView.getParentView();
                if (WmiModelLock.readLock(pa.getModel(), false)) {
                    try {
                        Set<PortView> reachableSet = pa.getConnected(port.getPort());
                        for (PortView reachableView : reachableSet) {
                            MsgConstructView reachableV = reachableView.getView();
                            // A rigid body/flexible beam port already connected to a fixed frame is excluded
                            if (reachableV instanceof MsgFixedFrameView) {
                                exclusionList.add(port);
                            }
                        }
                    } catch (WmiNoReadAccessException e) {
                        // Should never be thrown since we hold a read lock. 
                        e.printStackTrace();
                    } finally {
                        WmiModelLock.readUnlock(pa.getModel());
                    }
                }
            }
        }
        
        result.removeAll(exclusionList);
        return result;
    }
    
    /**
     * Repositions the point of the connection line (vertex[1]) to the position of the mouse pointer when the
     * user is in drag-mode or highlight-mode. If the mouse is hovering over a port, the name of the port will
     * be displayed in the on-screen head up display.
     * 
     * @param visViews
     * @param canvasInfo
     * @param mouseRay
     */
    private void moveDragged(Set<PortView> visViews, MsgCanvasInfo canvasInfo, Ray mouseRay)
    {
        // We need to retrieve the connection line & move the remaining point to the current 
        // mouse location. 
        Node simRoot = canvasInfo.getSimRoot();
        // The rubber-band line lives under the "sceneElements" sibling of the sim root, where
        // portSelected attaches it.
        Node sceneElements = (Node) simRoot.getParent().getChild("sceneElements");

        Line line = (Line) sceneElements.getChild(CONNECTION_LINE);

        if (line != null) {
            FloatBuffer fb = line.getVertexBuffer();
            float[] firstPoint = new float[3];
            // Only the anchored first vertex is read back; the second is replaced on every move.
            fb.get(firstPoint);
            // The second point lies one direction step away from the ray origin
            Vector3f secondPoint = mouseRay.origin.add(mouseRay.direction);

            Vector3f[] verts = new Vector3f[2];
            verts[0] = new Vector3f(firstPoint[0], firstPoint[1], firstPoint[2]);
            verts[1] = secondPoint;
            line.reconstruct(BufferUtils.createFloatBuffer(verts), null, null, null);
        }
        if (visViews != null) {
            // Port names are joined with a trailing space, for example "a b ". An empty set clears
            // the HUD rather than showing a blank label.
            StringBuffer portName = new StringBuffer();
            
            for (PortView port : visViews) {
                portName.append(port.getPort());
                portName.append(' ');
            }

            MsgHUD hud = VisualModelerFrameWindow.getCanvasPanel().getHUD();
            if (portName.length() > 0) {
                hud.updateHUD(portName.toString());
            } else {
                hud.updateHUD(null);
            }
        } else {
            MsgHUD hud = VisualModelerFrameWindow.getCanvasPanel().getHUD();
            hud.updateHUD(null);
        }
    }
    
    private void clicked(Set<PortView> visViews, MsgCanvasInfo canvasInfo, Ray mouseRay)
    {
        // An empty set does nothing. Exactly one port is taken directly, and several ports are
        // offered in a chooser.
        if (visViews.size() == 1) {
            Object obj = null;
            portSelected(visViews.iterator().next(), canvasInfo, mouseRay);
        } else if (visViews.size() > 1) {
            selectPort(visViews, canvasInfo, mouseRay);
        }
    }
    
    /**
     * Pops up a dialog of all the ports that are under the mouse and allows the user to select one.
     * 
     * @param visViews
     * @param canvasInfo
     * @param mouseRay
     */
    private void selectPort(Set<PortView> visViews, final MsgCanvasInfo canvasInfo, final Ray mouseRay)
    {
        // The chosen port is handled later from the dialog callback, so the ray and canvas info
        // are captured as final.
        VmListDialog.SelectionAction<PortView> action = new VmListDialog.SelectionAction<PortView>() {
            public void objectSelected(PortView selection)
            {
                portSelected(selection, canvasInfo, mouseRay);
            }
        };
        VmListDialog<PortView> dialog = new VmListDialog<PortView>(visViews, action);

        dialog.setVisible(true);
    }
    
    /**
     * Based on whether a connection has already been started, this method either
     * starts a new one or adds the finished connection to the model tree. 
     * 
     * @param selectedSrc
     * @param canvasInfo
     * @param ray
     */
    private void portSelected(PortView selectedSrc, MsgCanvasInfo canvasInfo, Ray ray)
    {
        MsgConstructView view = selectedSrc.getView();
        // No first port yet means this click starts a connection; otherwise it completes one.
        if (canvasInfo.getFirstConnection() == null) {
            canvasInfo.setFirstConnection(selectedSrc);
            
            Vector3f localPortTrans = selectedSrc.getView().getPortTranslation(ray);
            // Converts the port's local offset to world space by rotating, then scaling, then
            // translating by the construct node's transform. Changing this order would misplace
            // the line's anchor.
            Vector3f worldPortTrans = view.getNode().getLocalRotation().mult(localPortTrans);
            worldPortTrans.multLocal(view.getNode().getLocalScale());
            worldPortTrans.addLocal(view.getNode().getLocalTranslation());
            
            Node simRoot = canvasInfo.getSimRoot();
            Node globalsNode = (Node) simRoot.getParent().getChild("sceneElements");
            
            Line connector = new Line(CONNECTION_LINE);

            // TODO: use cyan if point is not a valid connection point
            MsgMaterials.setMaterial(connector, MsgMaterials.Material.BlueFlat);
            connector.setMode(Line.Mode.Connected);
            Vector3f[] verts = new Vector3f[2];
            verts[0] = worldPortTrans;
            // Both vertices start at the port, so the line has zero length until the mouse moves.
            verts[1] = worldPortTrans;
            connector.reconstruct(BufferUtils.createFloatBuffer(verts), null, null, null);
            globalsNode.attachChild(connector);
            connector.updateRenderState();
        } else {
            // This is the 2nd connection, so we'll write the thing to the model:
            // create a connection object, set the source/target connections
            // and then add the object as tree-leaf. 
            PortView visViewStart = canvasInfo.getFirstConnection();
            
            // Lock the model while the connection is created:
            if (WmiModelLock.writeLock(view.getModel(), true)) {
                try {
                    // The pending connection is cancelled before validation, so a rejected second
                    // port also ends connecting mode.
                    canvasInfo.cancelConnection();
                    VmDiagramModel dgModel = (VmDiagramModel) view.getModel().getParent();
                    
                    GfxMutableArray pathArray = GfxArrayFactory.createEmptySingleStructureArrayF();
                    
                    VmDiagramView dgView = (VmDiagramView) WmiViewUtil.modelToView(VisualModelerFrameWindow.getActiveDocument(), new WmiModelPosition(dgModel, 0));
                    VmConnectionManager.VmConnectionPublisher start = dgView.getConnector(visViewStart.getPort());
                    VmConnectionManager.VmConnectionPublisher end = dgView.getConnector(selectedSrc.getPort());
                    
                    // Both ports resolving to the same diagram connector is rejected as a
                    // self-connection.
                    if (start == end) {
                        VmMessageDialog dialog = new VmMessageDialog("com.tallezo.visualmodeling.controller.edit.resources.Edit");
                        dialog.setTitle("ConnectedToSelfTitle"); //$NON-NLS-1$
                        dialog.setMessage("ConnectedToSelfError"); //$NON-NLS-1$
                        dialog.setMessageType(102);
                        dialog.showDialog();
                    } else if (visViewStart.getView().getParentView() != selectedSrc.getView().getParentView()) {
                        VmMessageDialog dialog = new VmMessageDialog("com.tallezo.visualmodeling.controller.edit.resources.Edit");
                        dialog.setTitle("ConnectedToDifferentPATitle"); //$NON-NLS-1$
                        dialog.setMessage("ConnectedToDifferentPAError"); //$NON-NLS-1$
                        dialog.setMessageType(102);
                        dialog.showDialog();
                    } else {
                        Rectangle2D bs = start.getConnectorBounds();
                        Rectangle2D be = end.getConnectorBounds();
                        // Connector centres are truncated to int pixels, for example 10.9 becomes
                        // 10.
                        Point src = new Point((int) bs.getCenterX(), (int) bs.getCenterY());
                        Point dest = new Point((int) be.getCenterX(), (int) be.getCenterY());
                        
                        // Route the connection as a zed line between the two connector centres
                        List<Point> interPts = new ArrayList<Point>();
                        VmLineSegment segment = new VmLineSegment(src, dest, VmLineSegment.LineStyle.ZED);
                        VmConnectionPath.makeZedLine(segment, interPts, Direction.NONE, VisualModelerFrameWindow.getActiveDocument());
                        
                        // The path starts at src, followed by the routed points 
                        pathArray.appendValue2F(src.x, src.y);
                        for (Point pt : interPts) {
                            pathArray.appendValue2F(pt.x, pt.y);
                        }
                        
                        // This is just the definition of the polyline, not the stroke style or anything
                        // related to color, etc. 
                        VmConnectionModel model = new VmConnectionModel(dgModel.getDocument(), pathArray);
                        
                        WmiAttributeSet fillAttrib = model.getAttributes();
                        // Connections are drawn in a flat grey outline of RGB (135,135,135).
                        G2DPaintValue linePaint = G2DPaintValue.createFlatColorPaintValue(new Color(135, 135, 135).getRGB());
                        if (fillAttrib instanceof G2DDefaultAttributeSet) {
                            ((G2DDefaultAttributeSet)fillAttrib).setOutline(linePaint);
                            model.setAttributes(fillAttrib);
                        }
                        
                        model.setStartPinName(visViewStart.getPort());
                        model.setEndPinName(selectedSrc.getPort());
                        dgModel.appendChild(model);
                    }
                    
                    // The update and noop command run even when the connection was rejected, so an
                    // undo step is recorded either way.
                    String actionString = bundle.getStringForKey("Create_connection_undo");

                    // Record the changes as an undo step
                    dgModel.getDocument().update(actionString);
                    // The noop command exists only so the task monitor registers the action; it
                    // changes nothing itself.
                    WmiCommand command = WmiCommand.getCommandInstance(MsgNoopCommand.NAME);
                    if (command != null) {
                        WmiTaskMonitor.getInstance().executeCommand(command, new ActionEvent(dgView, ActionEvent.ACTION_PERFORMED, actionString));
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    // The write lock is released on every path, including logged access failures.
                    WmiModelLock.writeUnlock(view.getModel());
                }
            }
        }
    }
}
