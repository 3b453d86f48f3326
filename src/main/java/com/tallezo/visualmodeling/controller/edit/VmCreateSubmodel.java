package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimSubsystemHandle;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.controller.VmSubsystemNameDialog;
import com.tallezo.visualmodeling.controller.edit.routing.Direction;
import com.tallezo.visualmodeling.controller.edit.routing.VmConnectionRouter;
import com.tallezo.visualmodeling.controller.edit.routing.VmSchematicRouter;
import com.tallezo.visualmodeling.controller.edit.routing.VmSimpleConnectionRouter;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.model.MsgMultibodyAttribute;
import com.tallezo.visualmodeling.model.VmCanvasBoundsModel;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmRectangleModel;
import com.tallezo.visualmodeling.model.VmScalableModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.visualmodeling.view.VmRenderable;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The command to create a submodel from the selected icons.  The work is
 * broken out into separate methods so subclasses can override specific steps.
 *
 */

public class VmCreateSubmodel extends VmEditCommand {

    // fraction of the icon canvas size used for the submodel's replacement icon
    private static final double COMPONENT_ICON_SCALE_FACTOR = .2;
    protected static final int CONNECTOR_PADDING = 40;  // number of pixels between outer elements and the edge of the diagram canvas
    private static final int MAJOR_GRID_SPACING = 50;
    private static final int CONNECTOR_SIZE = 20;
    private static final int ICON_CANVAS_X_OFFSET = 100;
    private static final int ICON_CANVAS_Y_OFFSET = 100;
    private static final int ICON_CANVAS_WIDTH = 10 * CONNECTOR_SIZE;
    private static final int ICON_CANVAS_HEIGHT = 10 * CONNECTOR_SIZE;
    private static final int HALF_CONNECTOR_SIZE = (CONNECTOR_SIZE / 2);
    private static final Font LABEL_FONT = new Font( "Dialog", Font.PLAIN, 36 );

    private static final boolean DEBUG_PRINT = false;
    private static final int DEFAULT_PORT_SPACING = 50;
    private static final long serialVersionUID = 8130422950204351546L;

    private static void debugPrint(String s) {
        if ( DEBUG_PRINT ) {
            System.out.println(s);
        }
    }

    public VmCreateSubmodel() {
        super ("Edit.CreateSubmodel");
    }

    public boolean isEnabled(WmiView view) {
        boolean retval = false;

        if (view != null) {
            WmiMathDocumentView docView = view.getDocumentView();
            if (docView instanceof VmDocumentView && !((VmDocumentView)docView).isImmutable()) {
                WmiSelection sel = docView.getSelection();
                if (sel instanceof WmiDrawingSelection) {
                    Iterator it = ((WmiDrawingSelection)sel).getViewIterator();
                    while (it.hasNext() && !retval) {
                        WmiView v = (WmiView) it.next();
                        if (v instanceof VmIconView) {
                            retval = true;
                        }
                    }
                }
            }
        }

        return retval;
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Object source = e.getSource();
        if (source instanceof WmiView) {
            WmiView view = (WmiView) source;
            WmiMathDocumentView docView = view.getDocumentView();
            ConnectionContext ctx = createContext (docView);

            // Be sure the list of names is current
            WmiMathDocumentModel model = (WmiMathDocumentModel) docView.getModel();
            if ( model instanceof VmDocumentModel ) {
                VmDocumentModel vmModel = (VmDocumentModel) model;
                vmModel.refreshReservedNames();
            }
            createSubmodel (ctx);
        }
    }

    /**
     * Displays an input dialog box to solicit a name for the new subsystem
     * from the user and then create the new subsystem.
     *
     * @param ctx Context needed for the command.
     */
    public void createSubmodel(ConnectionContext ctx) {
        VmDocumentView docView = (VmDocumentView) ctx._docView;
        VmDocumentModel model = (VmDocumentModel)docView.getModel();
        VmSubsystemNameDialog dialog = new VmSubsystemNameDialog(VmFrameWindow.getInstance(), model);
        dialog.setVisible(true);
        String reply = dialog.getReply();
        if (reply == null) {
            return;
        }
        createSubmodel(ctx, docView, model, reply);
    }

    /**
     * Creates a subsystem with the specified name.  This is meant to be called
     * separately from, and with a name that has already been obtained and validated
     * by, createSubmodel(VmCreateSubmodel.ConnectionContext).  See that method for
     * an explanation of the arguments.
     *
     * @param ctx the ConnectionContext containing the attachment to replace
     * @param docView The document view
     * @param model The document model
     * @param newName the name of the new subsystem
     */
    public void createSubmodel(ConnectionContext ctx, VmDocumentView docView,
            VmDocumentModel model, String newName) {
        // The name is registered before the write lock is taken, so it is reserved even if a later
        // step fails.
        model.registerComponentName(newName);

        WmiModelLock.writeLock(model, true);
        try {
            // create a submodel to receive the cut elements
            VmSubmodel submodel = createSubmodel(model);
            model.appendChild(submodel);

            // move the children from each icon into the subsystem and
            // fix all connections
            VmDiagramModel diagramModel = submodel.getDiagramCanvas();
            WmiCompositeModel parent = null;

            // create a new pointer for the broken connection, with the
            // key being the submodel and not the parent
            Set oldSubmodels = ctx._brokenConnections.keySet();
            List brokenConnections = new ArrayList();
            for (Iterator it = oldSubmodels.iterator(); it.hasNext(); ) {
                VmSubmodel key = (VmSubmodel)it.next();
                List curValue = (List) ctx._brokenConnections.get(key);
                brokenConnections.addAll(curValue);
            }
            ctx._brokenConnections.clear();
            ctx._brokenConnections.put(submodel, brokenConnections);

            String currentContext = docView != null ? docView.getDiagramContext() : null;

            // Normally only probes on the selected icons should move. In case
            // the selected icon is a subsystem, the context of child probes
            // may change.
            List selectedProbes = new ArrayList();
            List unselectedProbes = new ArrayList();
            Set probeContexts = new HashSet();
            for (Iterator modelIter = ctx._selectedModels.iterator(); modelIter.hasNext();) {
                WmiModel child = (WmiModel) modelIter.next();
                if (child instanceof VmIconModel) {
                    addProbeContexts ((VmIconModel)child, currentContext, probeContexts);
                }
            }

            // Sort the probes into those that move with the selection and
            // those that stay in the current diagram.
            Iterator probeIter = model.getProbes();
            while (probeIter.hasNext()) {
                VmProbeModel probe = (VmProbeModel) probeIter.next();
                String context = probe.getContext();
                // currentContext is dereferenced here and in the probe loop below, so this code
                // assumes a non-null docView even though the null case is checked above.
                if (currentContext.equals(context)) {
                    VmConnectionModel connection = probe.getConnectionModel();
                    if (connection != null) {
                        // See if the line attached to this probe is also being moved
                        if (ctx._selectedModels.contains(connection)) {
                            // If it is being moved, the probe needs to move too
                            selectedProbes.add(probe);
                        } else {
                            // If it's not being moved, don't move the probe,
                            // but it may need to be updated.  Ideally the
                            // pin name for the connection would have been
                            // updated before it was moved.  If that has been
                            // done it won't cause any harm to update it
                            // again, but if it hasn't been done, it fixes the
                            // wrong connection name.
                            unselectedProbes.add(probe);
                        }
                    } else {
                        // If the line is null, then it's attached to a port,
                        // not to a connection.
                        String portName = probe.getPortName();
                        // Port probes in the current diagram store a short port name; it is
                        // prefixed with the context so it matches the qualified names in
                        // probeContexts.
                        if (currentContext != null && currentContext.length() > 0) {
                            portName = currentContext + "." + portName;
                        }

                        if (probeContexts.contains(portName)) {
                            selectedProbes.add(probe);
                        }
                    }
                } else {
                    if (probeContexts.contains(context)) {
                        selectedProbes.add(probe);
                    }
                }
            }

            String componentName = model.createComponentName (newName);
            if (ctx._selectedModels.size() > 0) {
                // All selected models must share the first one's parent, because each is removed
                // from this parent.
                parent = ctx._selectedModels.get(0).getParent();


                for (Iterator it = ctx._selectedModels.iterator(); it.hasNext(); ) {
                    WmiModel current = (WmiModel)it.next();
                    parent.removeChild(current);
                    diagramModel.appendChild(current);
                    current.setParent(diagramModel);
                    // Be sure the model's construct view gets updated, if it exists
                    WmiModelObserver observer = current.getObserver();

                    // there could be multiple constructs; the multibody
                    // attribute is copied only once and shared by all of them.
                    MsgMultibodyAttribute multibodyAttribute = null;
                    while (observer != null) {
                        if (observer instanceof MsgConstructView) {
                            // The document multibody attribute is cloned and put back once, then
                            // every construct view edits that same clone.
                            if (multibodyAttribute == null) {
                                VmDocumentAttributeSet dAttrs = (VmDocumentAttributeSet) current.getDocument().getAttributes();
                                multibodyAttribute = dAttrs.getMultibodyAttribute().clone();
                                VmDocumentAttributeSet newDAttrs = (VmDocumentAttributeSet) dAttrs.copyAttributes();
                                newDAttrs.setMultbodyAttribute(multibodyAttribute);
                                current.getDocument().setAttributes(newDAttrs);
                            }
                            MsgConstructView cv = (MsgConstructView)observer;
                            String oldName = cv.getFullyQualifiedName();
                            // store the old port locations;
                            HashMap portLocations = new HashMap();
                            String[] portNames = cv.getPortNames();
                            for (int index = 0; index < portNames.length; index++) {
                                // Port names start with the construct's short name; the rest is
                                // kept as the suffix so it can be joined to the renamed body.
                                String shortName = portNames[index].substring(cv.getName().length());
                                String portName = oldName + shortName;
                                float[] loc = multibodyAttribute.getPosition(portName);
                                portLocations.put(shortName, loc);
                            }
                            // Store that it's assembled before it gets removed
                            boolean isAssembled = multibodyAttribute.isAssembled(oldName);

                            //  Remove the existing node before updating it's name.
                            multibodyAttribute.removeBody(oldName);

                            // need to insert the new component name into the old body name.
                            String newName_;
                            // look for the last "::"
                            int nameEnd = oldName.lastIndexOf("::");
                            // The component name goes in front of the last "::" segment. Example:
                            // "A::B" with "S" becomes "A::S::B"; "B" becomes "S::B".
                            if (nameEnd == -1) {
                                newName_ = componentName + "::" + oldName;
                            } else {
                                StringBuffer buf = new StringBuffer(oldName);
                                buf.insert(nameEnd + 2, componentName + "::");
                                newName_ = buf.toString();
                            }
                            multibodyAttribute.setAssembled(newName_, isAssembled);

                            // and now the port names
                            for (Iterator portIter = portLocations.keySet().iterator(); portIter.hasNext();) {
                                String name = (String) portIter.next();
                                float[] coords = (float[]) portLocations.get(name);
                                multibodyAttribute.setPosition(newName_ + name, coords);
                            }
                        }
                        observer = observer.getNextObserver();
                    }
                }
            }
            submodel.setModelName(newName);

            // The submodel name may have to be prefixed with a context if this is a library model.
            // For now, assume that library components cannot be created from the UI and require
            // editing of source code anyway, so don't limit them here.
            submodel.setShared(false);

            // create a replacement icon that is identical to the one being
            // replaced (size will be adjusted to match the submodel icon
            // canvas) and make it a child of the submodel's parent
            VmIconModel replacementIcon = createReplacementIcon(newName, submodel, parent, componentName);
            // Add connectors. The replacement icon canvas will be resized
            // to handle the connectors and the association between the
            // connectors and the broken connections will be made.
            AffineTransform affineTransform = insertReplacement(ctx, docView, submodel, diagramModel,
                parent, replacementIcon);

            // Maps the origin through the transform to get the offset used to shift moved probes
            // into submodel coordinates.
            Point2D p = new Point2D.Double(0, 0);
            affineTransform.transform(p, p);

            // fix up connections to work on the new components, now that the connectors are in place
            // get the latest position data for the components.
            updateConnections(submodel);

            String name = replacementIcon.getComponentName();
            for (Iterator iterator = selectedProbes.iterator(); iterator.hasNext();) {
                VmProbeModel probe = (VmProbeModel) iterator.next();

                // See if the probe is positioned over the attachment being replaced. If so, move it accordingly.
                Rectangle2D probeBounds = probe.getBounds2D();
                String existingContext = probe.getContext();
                model.removeProbe(existingContext, probe);

                // Create a copy of the probe model to insert

                // TODO: Other attachments within this subsystem which otherwise rely on the probe
                // being there will not recognize the change.
                probe = (VmProbeModel) probe.createCopy();

                // Only probes from the current diagram are repositioned; probes in nested contexts
                // keep their coordinates.
                if (currentContext.equals(existingContext)) {
                    // reposition the copied probe model above the attachment
                    GfxMutableArray copiedDataArray = GfxArrayFactory.createEmptySingleStructureArrayF();

                    float x = (float) (probeBounds.getMinX() + p.getX());
                    float y = (float) (probeBounds.getMinY() + p.getY());
                    copiedDataArray.appendValue2F(x, y);

                    copiedDataArray.appendValue2F((float) probeBounds.getWidth(), (float) probeBounds.getHeight());
                    probe.setDataArray(copiedDataArray);
                }
                String newContext;
                if (currentContext.length() > 0) {
                    // If this subsystem is inside another subsystem, just
                    // replace the short context. Otherwise, replace the
                    // context
                    newContext = currentContext + "." + name + existingContext.substring(currentContext.length());
                } else if (existingContext.length() > 0) {
                    newContext = name + "." + existingContext;
                } else {
                    newContext = name;
                }
                debugPrint("moving probe " + probe.getProbeName() + " from context " + probe.getContext() + " to context " + newContext);
                probe.setContext(newContext);

                model.addProbe(newContext, probe);
            }
            for (Iterator iterator = unselectedProbes.iterator(); iterator.hasNext();) {
                VmProbeModel probe = (VmProbeModel) iterator.next();
                probe.updateConnection();
            }

            // Add a "create subsystem" event for the plug-in API

            if (MapleSimPluginFactory.getPluginCount() > 0) {
                MapleSimSubsystemHandle subHandle = VmPluginTools.createSubsystemHandle(submodel);
                MapleSimEditEvent evt = new MapleSimEditEvent(subHandle, MapleSimEditEvent.EventType.CreateSubsystem);

                evt.addUpdate(MapleSimEditEvent.UpdateType.SubsystemNameChange, null, newName);
                model.addPendingEditNotification(evt);
            }

            // Let the model send out all notifications. Don't directly
            // update the view.
            model.update(getResource(5));

        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(model);
        }

        // Clearing the selection afterwards stops views of the moved icons from staying selected
        // in the old diagram.
        if (docView != null) {
            docView.setSelection(null);
            VisualModelerFrameWindow.setActiveDocument(docView);
        }
    }

    /**
     * Re-route the connections after an icon has been resized internally.
     *
     * @param submodel the submodel to get the routing for
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private void updateConnections(VmSubmodel submodel)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmDiagramModel model = submodel.getDiagramCanvas();
        int childCount = model.getChildCount();
        List connections = new ArrayList();
        for (int i = 0; i < childCount; i++) {
            WmiModel potentialConnection = model.getChild(i);
            if (potentialConnection instanceof VmConnectionModel) {
                connections.add((VmConnectionModel) potentialConnection);
            }
        }
        VmSchematicRouter.updateRouting(model, connections);
    }

    /**
     * Add the replacement icon to the diagram. Add each broken connection
     * to a connector or create a connector to support each of them.
     */
    public AffineTransform insertReplacement(
            ConnectionContext ctx,
            VmDocumentView docView,
            VmSubmodel submodel,
            VmDiagramModel diagramModel,
            WmiCompositeModel parent,
            VmIconModel replacementIcon)
            throws WmiNoReadAccessException, WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException {
        // create the icon model and add to the submodel's icon canvas
        // Add the appropriate bounds
        Rectangle2D bounds = createIcon(docView, submodel);

        // Create connectors
        AffineTransform affineTransform = addSubmodelConnectors(ctx, submodel, replacementIcon);

        // get the iconPlaceholder and scale it down
        Rectangle2D iconCanvasBounds = submodel.getIconCanvas().getBounds2D();
        // The placeholder icon is made COMPONENT_ICON_SCALE_FACTOR (0.2) of the icon canvas size,
        // for example 200x200 becomes 40x40.
        Point2D loc = getSubmodelPosition(diagramModel, affineTransform, iconCanvasBounds);

        Rectangle2D placeholderBounds = new Rectangle2D.Double(loc.getX(), loc.getY(),
            COMPONENT_ICON_SCALE_FACTOR * iconCanvasBounds.getWidth(),
            COMPONENT_ICON_SCALE_FACTOR * iconCanvasBounds.getHeight());

        replacementIcon.setBounds2D(placeholderBounds);

        // fix up the connections that are left dangling
        // now everything should be in place, including the missing connectors
        fixBrokenConnections(submodel, ctx, replacementIcon, parent);
        return affineTransform;
    }

    /**
     * Insert a replacement icon for the icon being replaced that references
     * to submodel.
     */
    public VmIconModel createReplacementIcon(String newName, VmSubmodel submodel, WmiCompositeModel parent, String componentName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmIconModel replacementIcon = createReplacementIcon(submodel);
        replacementIcon.setModelName(newName);
        replacementIcon.setComponentName(componentName);
        parent.appendChild(replacementIcon);

        // The parent diagram's own parent must be a VmSubmodel, or this cast fails.
        VmSubmodel parentSubmodel = (VmSubmodel) parent.getParent();
        propagateParentOptions(parentSubmodel, submodel);
        return replacementIcon;
    }

    /**
     * This method returns a set of potential component names that the
     * component will have if the desired component name is set.  This
     * is important because probe names for moved probes need to be unique.
     *
     * @param icon
     * @param parentComponentName
     * @param contextNames
     * @throws WmiNoReadAccessException
     */
    private void addProbeContexts (VmIconModel icon, String parentComponentName, Set/*<String>*/contextNames) throws WmiNoReadAccessException {
        String iconName = icon.getComponentName();
        if (parentComponentName != null && parentComponentName.length() > 0) {
            iconName = parentComponentName + "." + iconName;
        }

        contextNames.add (iconName);
        // Recurses into nested subsystems so the probe contexts of their inner icons and
        // connectors also count as moving.
        VmSubmodel submodel = ((VmDocumentModel) icon.getDocument()).getSubmodel(icon.getModelName());
        if (submodel != null) {
            VmDiagramModel child = submodel.getDiagramCanvas();
            int count = child.getChildCount();
            for (int i = 0; i < count; i++) {
                WmiModel grandChild = child.getChild(i);
                if (grandChild instanceof VmIconModel) {
                    VmIconModel iconChild = (VmIconModel) grandChild;
                    addProbeContexts (iconChild, iconName, contextNames);
                    if (iconChild.isConnector()) {
                        String connectorName = iconChild.getComponentName();
                        // Only the last segment of a dotted connector name is kept, then it is
                        // qualified with this icon's context.
                        int connectorIndex = connectorName.lastIndexOf(".");
                        if (connectorIndex > 0) {
                            connectorName = connectorName.substring(connectorIndex+1);
                        }
                        contextNames.add (iconName + "." + connectorName);
                    }
                }
            }
        }
    }

    /**
     * Creates and returns the VmSubmodel instance.  Normally this is a simple call to new.  In specific
     * implementations though, the model that's returned could be from somewhere else.
     *
     * @param vmModel the model doeument model.
     * @return the VmSubmode instance.
     *
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    protected VmSubmodel createSubmodel(VmDocumentModel vmModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmSubmodel subModel = new VmSubmodel(vmModel);
        subModel.addAttribute("showPortLabels", Boolean.TRUE);
        return subModel;
    }

    /**
     * Allows subclasses to propagate any desired backend options from the parent to a new submodel child.
     *
     * @param parent the parent submodel.
     * @param child the new child submodel.
     *
     * @throws WmiNoReadAccessException
     */
    protected void propagateParentOptions (VmSubmodel parent, VmSubmodel child) throws WmiNoReadAccessException {
        /*  Do nothing here.  Let derived classes override as needed */
    }

    /**
     * Walk through the broken connections created when nodes were cut
     * and add a connector. This method does not delete anything (connections
     * or icons) but it does move connections to components.
     *
     */
    protected void fixBrokenConnections(VmSubmodel submodel, ConnectionContext ctx,
            VmIconModel iconModel, WmiCompositeModel parent) throws WmiNoReadAccessException,
            WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {

        List brokenConnections = (List) ctx._brokenConnections.get(submodel);

        List newSpecs = new ArrayList();

        // There is a connection for each line attached to an icon
        // that was actually being moved
        for (Iterator it = brokenConnections.iterator(); it.hasNext();) {
            VmConnectionModel connection = (VmConnectionModel) it.next();
            String pin1Old = connection.getStartPinName();
            String pin2Old = connection.getEndPinName();
            String pin1New = null;
            String pin2New = null;
            // If a connector was created for a pin on the submodel that
            // that this connection line is attached to, then replace
            // the long component name that references the submodel
            // with the long component name of the icon that represents
            // the submodel
            List names1 = ctx.getRedirectName(pin1Old);
            List names2 = ctx.getRedirectName(pin2Old);

            // Only the first redirected name is used, even when array expansion recorded several.
            String newName1 = names1 != null ? (String) names1.get(0) : null;
            String newName2 = names2 != null ? (String) names2.get(0) : null;
            if (newName1 != null) {
                pin1New = iconModel.getComponentName() + "." +  newName1;
            } else {
                pin1New = pin1Old;
            }
            if (newName2 != null) {
                pin2New = iconModel.getComponentName() + "." +  newName2;
            } else {
                pin2New = pin2Old;
            }
            // copy the existing connection and apply the new attributes
            VmConnectionModel newConnection = (VmConnectionModel) connection.createCopy();
            newConnection.updatePins(pin1New, pin2New);
            // get the previous connection name and assign it to the new
            // connection
            String connectionName = connection.getConnectionName();
            // What if there's a naming conflict?
            parent.appendChild(newConnection);
            parent.removeChild(connection);
            newConnection.setConnectionName(connectionName);

            newSpecs.add(newConnection);
        }

        // Re-route the new connections
        if (newSpecs.size() > 0 && parent instanceof VmDiagramModel) {
            VmSchematicRouter.updateRouting((VmDiagramModel)parent, newSpecs);
        }
    }

    /**
     * Return the coordinates of a port, icon, or connection in the
     * diagram canvas.
     *
     * @param parent the diagram canvas
     * @param pinName
     * @return the location, or null if it could not be determined
     */
    public static Point2D getLocation(WmiCompositeModel parent, String pinName) throws WmiNoReadAccessException {
        Point2D location = null;

        if (parent instanceof VmDiagramModel) {
            VmDiagramModel diagramCanvas = (VmDiagramModel) parent;
            VmIconModel icon = diagramCanvas.findComponent(pinName);
            VmSubmodel subsystem = null;
            if (icon != null) {
                // Find the subsystem containing the icon
                subsystem = (VmSubmodel) WmiModelSearcher.findFirstAncestor(icon, WmiModelSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG));
            }

            if (subsystem != null) {
                // Put the icon canvas in the coordinates of the top level
                // diagram
                Rectangle2D iconBounds = icon.getBounds2D();
                location = new Point2D.Double(iconBounds.getCenterX(), iconBounds.getCenterY());
                VmDiagramModel subsystemDiagram = subsystem.getDiagramCanvas();
                // An icon inside a nested subsystem is mapped from the subsystem diagram to its
                // icon canvas, then through the enclosing icon's bounds, rotation and flips, into
                // this diagram's coordinates.
                if (subsystemDiagram != diagramCanvas) {
                    // This is not a direct child, so transform the coordinates of
                    // this subsystem's parent
                    Rectangle2D submodelBounds = getBounds(subsystemDiagram);
                    Rectangle2D iconCanvasBounds = getBounds(subsystem.getIconCanvas());
                    AffineTransform transform = VmModelFactory.getTransform(submodelBounds, iconCanvasBounds).getTransform();
                    transform.transform(location, location);

                    // Does this icon live in a subcomponent of the top level
                    // diagram?
                    int last = pinName.lastIndexOf(".");
                    if ( last > 0 ) {
                        VmIconModel subsytemIcon = diagramCanvas.findComponent(pinName.substring(0, last));

                        if (subsytemIcon != null) {
                            // The subsystem icon may itself be a subcomponent of
                            // the top level icon, so transform to its coordinates.
                            subsystem = null;
                            VmDocumentModel vmDoc = (VmDocumentModel) subsytemIcon.getDocument();
                            if (vmDoc != null) {
                                subsystem = vmDoc.getSubmodel(subsytemIcon.getModelName());
                            }
                        }
                        if (subsystem != null) {
                            // Be sure we're in the icon's coordinates first
                            iconCanvasBounds = getBounds(subsystem.getIconCanvas());
                            iconBounds = subsytemIcon.getBounds2D();
                            transform = VmModelFactory.getTransform(iconCanvasBounds, iconBounds).getTransform();
                            transform.transform(location, location);

                            WmiAttributeSet aSet = subsytemIcon.getAttributesForRead();
                            if (aSet instanceof VmIconModel.VmIconAttributeSet) {
                                int angle = ((VmIconModel.VmIconAttributeSet) aSet).getRotationAngle();
                                boolean xFlipped = ((VmIconModel.VmIconAttributeSet) aSet).getHorizontalFlip();
                                boolean yFlipped = ((VmIconModel.VmIconAttributeSet) aSet).getVerticalFlip();

                                iconBounds = subsytemIcon.getBounds2D();
                                double centerX = iconBounds.getCenterX();
                                double centerY = iconBounds.getCenterY();

                                if (angle != 0) {
                                    G2DSpatialState state = new G2DSpatialState();
                                    state.setOrigin(centerX, centerY);
                                    state.setRotationDegrees(angle);
                                    transform = state.getTransform();
                                    transform.transform(location, location);
                                }
                                // A flip mirrors the point about the icon centre. Example: centre
                                // 100, x = 130 becomes 70.
                                if (xFlipped) {
                                    location.setLocation(2 * centerX - location.getX(), location.getY());
                                }
                                if (yFlipped) {
                                    location.setLocation(location.getX(), 2 * centerY - location.getY());
                                }
                            }
                        }
                    }
                }
            }
        }

        return location;
    }

    /**
     * Get the bounds for a diagram model. If no bounds model exists, just
     * use the model bounds.
     *
     * @param diagramCanvas
     * @return the bounds of the canvas
     */
    public static Rectangle2D getBounds(VmCanvasModel diagramCanvas) throws WmiNoReadAccessException {
        Rectangle2D bounds = null;

        WmiModel vmBounds = WmiModelSearcher.findFirstDescendantForward(diagramCanvas, WmiModelSearcher.matchModelTag(VmModelTag.VM_BOUNDS_TAG));
        if (vmBounds instanceof VmCanvasBoundsModel) {
            bounds = ((VmCanvasBoundsModel) vmBounds).getBounds2D();
        }

        if (bounds == null) {
            bounds = diagramCanvas.getBounds2D();
        }

        return bounds;
    }

    /**
     * Get the location of the new replacement icon. The new subsystem
     * parent diagram may or may not be the same as the submodel
     * diagram parent. The existing icon may have been at any place
     * in the submodel diagram, so it could be anywhere in the submodel
     * diagram parent.
     *
     * @param diagramModel the subsystem diagram
     * @param transform The transform used to transform the submodel to the
     *   containing submodel's coordinates
     * @param iconCanvasBounds the bounds of the icon canvas from the new
     *   subsystem
     * @return the point where the icon should be placed
     */
    public Point2D getSubmodelPosition(VmDiagramModel diagramModel,
            AffineTransform transform,
            Rectangle2D iconCanvasBounds)
        throws WmiNoReadAccessException {

        double minY = iconCanvasBounds.getCenterY();
        double minX = iconCanvasBounds.getCenterX();
        // Find the top-most side connector and the left-most top or bottom connector
        int childCount = diagramModel.getChildCount();
        for (int i = 0; i < childCount; i++) {
            WmiModel child = diagramModel.getChild(i);
            if (child instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel) child;
                if (icon.isConnector()) {
                    Rectangle2D bounds = icon.getBounds2D();
                    double x = bounds.getCenterX();
                    double y = bounds.getCenterY();
                    // Connectors within one pixel of a left or right edge count as side
                    // connectors, and those near the top or bottom as top or bottom connectors.
                    // Without any, the canvas centre is used.
                    if (Math.abs(x - iconCanvasBounds.getMinX()) < 1 || Math.abs(x - iconCanvasBounds.getMaxX()) < 1) {
                        // this is probably on the side of the box
                        if (y < minY) {
                            minY = y;
                        }
                    } else if ((Math.abs(y - iconCanvasBounds.getMinY()) < 1 || Math.abs(y - iconCanvasBounds.getMaxY()) < 1)) {
                        // this is probably on the top or bottom of the box
                        if (x < minX) {
                            minX = x;
                        }
                    }
                }
            }
        }
        Point2D.Double toLocation = new Point2D.Double(minX, minY);
        Point2D location = new Point2D.Double(minX, minY);
        try {
            // If the transform cannot be inverted the error is logged and the point is used
            // untransformed.
            transform.inverseTransform(location, location);
        } catch (NoninvertibleTransformException e) {
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmCreateSubmodel.class, e.getMessage());
        }

        AffineTransform transform2 = VmModelFactory.getTransform(diagramModel.getBounds2D(), iconCanvasBounds).getTransform();
        transform2.transform(toLocation, toLocation);

        // Find the translation inverse of the icon rect
        AffineTransform transform3 = VmModelFactory.getTransform(iconCanvasBounds, new Rectangle(0, 0, (int) (COMPONENT_ICON_SCALE_FACTOR * iconCanvasBounds.getWidth()), (int) (COMPONENT_ICON_SCALE_FACTOR * iconCanvasBounds.getHeight()))).getTransform();
        transform3.transform(toLocation, toLocation);

        double dX = toLocation.getX();
        double dY = toLocation.getY();
        Point2D.Double newLoc = new Point2D.Double(location.getX() - dX, location.getY() - dY);

        return newLoc;
    }

    /**
     * Populate the subsystem iconCanvas model with a default icon: a
     * rectangle and a label showing the subsystem name. The icon canvas
     * bounds are set to the rectangle bounds.
     *
     * @param view the view used to measure the label text
     * @param subModel the submodel to populate an icon for
     */
    public Rectangle2D createIcon(WmiMathDocumentView view, VmSubmodel subModel)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // create the icon model
        WmiMathDocumentModel model = subModel.getDocument();
        VmCanvasModel iconCanvas = subModel.getIconCanvas();

        float[][] values = new float[2][2];
        values[0][0] = ICON_CANVAS_X_OFFSET;
        values[1][0] = ICON_CANVAS_Y_OFFSET;
        values[0][1] = ICON_CANVAS_WIDTH;
        values[1][1] = ICON_CANVAS_HEIGHT;
        Rectangle2D bounds = new Rectangle(ICON_CANVAS_X_OFFSET, ICON_CANVAS_Y_OFFSET, ICON_CANVAS_WIDTH, ICON_CANVAS_HEIGHT);
        GfxMutableArray arr = GfxArrayFactory.createSingleStructureArray(values, true);
        VmRectangleModel rm = new VmRectangleModel (model, arr);

        // add a black outline and white fill
        WmiAttributeSet attrs = rm.getAttributes();
        if (attrs instanceof G2DDefaultAttributeSet) {
            G2DDefaultAttributeSet d2Attrs = (G2DDefaultAttributeSet) attrs;
            G2DPaintValue outlinePaint = G2DPaintValue.createFlatColorPaintValue(0x00000000);
            G2DPaintValue fillPaint = G2DPaintValue.createFlatColorPaintValue(0x00FFFFFF);
            d2Attrs.setOutline(outlinePaint);
            d2Attrs.setFill(fillPaint);
            rm.setAttributes(attrs);
        }
        iconCanvas.appendChild(rm);

        // Render the name of the subsystem
        String subsystemName = "%name";
        WmiTextLayout textLayout = WmiTextLayout.createTextLayout( subsystemName, LABEL_FONT, view);
        int textHeight = textLayout.getHeight();
        int textWidth = textLayout.getWidth();

        values = new float[2][2];
        values[0][0] = (float)bounds.getCenterX() - 0.5f * textWidth;
        values[1][0] = (float) bounds.getMaxY();
        values[0][1] = textWidth;
        values[1][1] = textHeight;
        arr = GfxArrayFactory.createSingleStructureArray(values, true);

        WmiDrawingContainerModel container = new WmiDrawingContainerModel(model);
        container.setDataArray(arr);
        container.addAttribute(G2DAttributeKeys.OUTLINE_KEY, null);
        WmiTextModel tModel = new WmiTextModel(model, subsystemName);
        tModel.addAttribute ("foreground", Color.BLUE);
        tModel.addAttribute ("family", "Dialog");

        WmiParagraphModel paragraph = new WmiParagraphModel ( model );
        container.appendChild( paragraph );
        paragraph.appendChild( tModel );
        iconCanvas.appendChild(container);
        iconCanvas.setBounds2D(rm.getBounds2D());

        return rm.getBounds2D();
    }


    /**
     * Return an icon model that represents the submodel that has
     * just been created. This new icon will be included in the
     * parent diagram, but the position and component name will
     * be assigned later.
     *
     * @param subModel the new submodel
     */
    protected VmIconModel createReplacementIcon(VmSubmodel subModel)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentModel model = subModel.getDocument();
        VmCanvasModel iconCanvas = subModel.getIconCanvas();
        return new VmIconModel(model, iconCanvas);
    }

    /**
     * The iconCanvas bounds are set to match the diagram canvas
     * bounds before adding connectors to the iconCanvas, so
     * the iconCanvas bounds could need to change before being
     * finalized.
     *
     * Connections are included in the diagram canvas, which will
     * later become the diagram for the submodel. This method
     * does not create the subsystem, but it does prepare the
     * canvas, which includes adding the new connectors.
     *
     * @return the new transform between the untranslated diagram
     *   and the submodel icon canvas
     */
    public AffineTransform addSubmodelConnectors(ConnectionContext ctx, VmSubmodel submodel, VmIconModel replacementIcon) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        return addSubmodelConnectors(ctx, submodel, replacementIcon, new HashMap<String, String>());
    }

    /**
     * The iconCanvas bounds are set to match the diagram canvas
     * bounds before adding connectors to the iconCanvas, so
     * the iconCanvas bounds could need to change before being
     * finalized.
     *
     * Connections are included in the diagram canvas, which will
     * later become the diagram for the submodel. This method
     * does not create the subsystem, but it does prepare the
     * canvas, which includes adding the new connectors.
     *
     * @return the new transform between the untranslated diagram
     *   and the submodel icon canvas
     */
    public AffineTransform addSubmodelConnectors(
            ConnectionContext ctx,
            VmSubmodel submodel,
            VmIconModel replacementIcon,
            HashMap<String, String> oldToNewNames)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // All of the connections that will be involved in this
        // step should be part of the diagram canvas
        VmDiagramModel diagramCanvas = submodel.getDiagramCanvas();

        // keep track of the placeholders for the connections
        HashSet touched = new HashSet();
        ArrayList componentNames = new ArrayList();

        // Compute the diagram canvas bounds, to incorporate
        // the bounds of items to become children of the submodel
        // included in the diagram canvas
        Rectangle2D initialBounds = computeDiagramBounds(diagramCanvas, false);
        if (initialBounds == null) {
            initialBounds = computeDiagramBounds(diagramCanvas, true);
        }
        Rectangle2D diagramBounds = null;
        if (initialBounds != null) {
            diagramBounds = computeAdjustedBounds(initialBounds);
            diagramCanvas.setBounds2D(diagramBounds);
        }

        // Make sure there is a connector for every broken connection.
        // Resize the iconCanvas bounds as necessary for all of the connectors.
        for (Iterator iterator = ctx.getBrokenConnections(submodel).iterator(); iterator.hasNext();) {
            VmConnectionModel connection = (VmConnectionModel) iterator.next();
            String pin1Name = connection.getStartPinName();
            String pin2Name = connection.getEndPinName();
            // Check each pin to see if a connector has been created to
            // replace the payload of the connection
            testPinConnection(submodel, replacementIcon, ctx, connection,
                touched, componentNames, diagramBounds, pin1Name);
            testPinConnection(submodel, replacementIcon, ctx, connection,
                touched, componentNames, diagramBounds, pin2Name);
        }

        // The icon model holding the new iconCanvas model
        VmCanvasModel iconCanvas = submodel.getIconCanvas();

        int childCount;
        Rectangle2D newBounds = null;
        Set pending = (Set) ctx._pendingConnectors.get(submodel);
        List list = new ArrayList();
        if (pending != null) {
            // adjustConnectorPositions places every pending connector at once, so it is called for
            // the first element only and the loop stops.
            for (Iterator it = pending.iterator(); it.hasNext();) {
                VmPendingBoundaryConnector pendingConnecter = (VmPendingBoundaryConnector) it.next();
                newBounds = pendingConnecter.adjustConnectorPositions(submodel, newBounds);
                break;
            }

            // Sort the connectors so that they are all created in a consistent order.
            for (Iterator it = pending.iterator(); it.hasNext();) {
                list.add((VmPendingBoundaryConnector)it.next());
            }
        }
        VmPendingBoundaryConnector[] sortedPendingConnectors = new VmPendingBoundaryConnector[list.size()];
        list.toArray(sortedPendingConnectors);
        // Sorting by edge and then position fixes the creation order, so component names made by
        // createComponentName are assigned the same way on every run.
        Arrays.sort(sortedPendingConnectors, new BoundaryComparator());
        for (int i = 0; i < sortedPendingConnectors.length; i++) {
            sortedPendingConnectors[i].createConnector(oldToNewNames);
        }

        // Compute where the new icon canvas bounds based on the previous
        // bounds and the union of all model elements placed within it.
        // This will be the size of the submodel icon, which will be scaled
        Rectangle2D iconCanvasBounds = iconCanvas.getBounds2D();
        // The icon canvas only grows: its size is the largest of the adjusted diagram bounds, its
        // current bounds and the enlarged connector bounds.
        double wd = Math.max(diagramBounds.getWidth(), iconCanvasBounds.getWidth());
        double ht = Math.max(diagramBounds.getHeight(), iconCanvasBounds.getHeight());
        if (newBounds != null) {
            wd = Math.max(newBounds.getWidth(), wd);
            ht = Math.max(newBounds.getHeight(), ht);
        }
        Rectangle2D.Double newIconCanvasBounds = new Rectangle2D.Double(
            iconCanvasBounds.getMinX(), iconCanvasBounds.getMinY(), wd, ht);
        iconCanvas.setBounds2D(newIconCanvasBounds);
        // This maps the old icon canvas rectangle onto the resized one, so everything already
        // drawn on it is rescaled to match.
        AffineTransform transform = VmModelFactory.getTransform(iconCanvasBounds, newIconCanvasBounds).getTransform();

        // Update bounds for all icons and drawings belonging to the submodel
        childCount = iconCanvas.getChildCount();
        for (int i = 0; i < childCount; i++) {
            WmiModel child = iconCanvas.getChild(i);
            if (child instanceof VmScalableModel) {
                ((VmScalableModel) child).applyTransform(transform);
            } else if (child instanceof WmiDrawingContainerModel) {
                WmiDrawingContainerModel dwgModel = (WmiDrawingContainerModel) child;
                Rectangle2D cntBounds = dwgModel.getBounds2D();
                // Drawing containers such as the name label only have their corner moved; width
                // and height stay fixed, so the text is not stretched.
                final Point2D point = new Point2D.Double(cntBounds.getMinX(), cntBounds.getMinY());
                transform.transform(point, point);
                dwgModel.setBoundingBox((float)point.getX(), (float)point.getY(), (float)cntBounds.getWidth(), (float)cntBounds.getHeight());
            }
        }

        // If the connector adjustment enlarged the bounds, move the child icons
        if (newBounds != null) {
            AffineTransform boundsTransform = VmModelFactory.getTransform(diagramBounds, newBounds).getTransform();
            childCount = diagramCanvas.getChildCount();
            for (int i = 0; i < childCount; i++) {
                WmiModel child = diagramCanvas.getChild(i);
                if (child instanceof VmScalableModel && child instanceof VmIconModel) {
                    VmIconModel icon = (VmIconModel) child;
                    // If it's a connector, leave it where it is, unless
                    // it is protected
                    if (!icon.isConnector() || ((VmIconModel.VmIconAttributeSet) icon.getAttributesForRead()).isProtected()) {
                        Rectangle2D b = icon.getBounds2D();
                        Point2D point = new Point2D.Double(b.getCenterX(), b.getCenterY());
                        boundsTransform.transform(point, point);
                        icon.applyTransform(AffineTransform.getTranslateInstance(point.getX() - b.getCenterX(), point.getY() - b.getCenterY()));
                    }
                }
            }
            diagramCanvas.setBounds2D(newBounds);

        }

        translateCoordinates(diagramCanvas);

        // Maps the adjusted diagram bounds to the final translated canvas bounds. Callers use it
        // to carry positions from the parent diagram into the submodel's coordinates.
        AffineTransform affineTransform = VmModelFactory.getTransform(diagramBounds, diagramCanvas.getBounds2D()).getTransform();

        return affineTransform;
    }

    /**
     * Subclasses can override this to perform context-specific offsets.
     *
     * @param diagramCanvas
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public void translateCoordinates(VmCanvasModel diagramCanvas) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmModelFactory.translateCoordinates(diagramCanvas);
    }

    /**
     * Pad the Rectangle and resize it so the edges are oriented to the
     * major grid.
     *
     * @param initialBounds
     * @return the bounds, rounded to grid locations
     */
    public Rectangle2D computeAdjustedBounds(Rectangle2D initialBounds) {
        // Padding is applied before the grid snap, so there are always at least CONNECTOR_PADDING
        // pixels between the contents and the edge.
        int x = (int) initialBounds.getMinX() - CONNECTOR_PADDING;
        int y = (int) initialBounds.getMinY() - CONNECTOR_PADDING;
        int w = (int) initialBounds.getWidth() + 2 * CONNECTOR_PADDING;
        int h = (int) initialBounds.getHeight() + 2 * CONNECTOR_PADDING;

        // Make the width and height evenly divisible by
        // the grid spacing
        int maxX = x + w;
        // Java's % keeps the sign of the dividend, so a negative x rounds toward zero rather than
        // down. Example: x = -30 gives newX = -30 unchanged.
        int newX = x - (x % MAJOR_GRID_SPACING);
        int newW = w - (w % MAJOR_GRID_SPACING);
        // Grows the width a grid step at a time until the snapped rectangle covers the padded
        // right edge. Example: x = 60, w = 230 gives newX = 50 and newW = 250, covering 290.
        while (newX + newW < maxX) {
            newW += MAJOR_GRID_SPACING;
        }

        int maxY = y + h;
        int newY = y - (y % MAJOR_GRID_SPACING);
        int newH = h - (h % MAJOR_GRID_SPACING);
        while (newY + newH < maxY) {
            newH += MAJOR_GRID_SPACING;
        }

        return new Rectangle2D.Double(newX, newY, newW, newH);
    }

    /**
     * When a line is moved into the new submodel and has a pin that
     * is detached from the icon model, a connector will be created
     * inside the subsystem and a new line will be created on the outside
     * of the subsystem.
     *
     * @param connection the connection like that is being processed
     */
     protected void testPinConnection(VmSubmodel parentModel, VmIconModel replacementIcon, ConnectionContext ctx,
             VmConnectionModel connection, Set/*<VmConnectorPlaceholder>*/ touched, List componentNames, Rectangle2D bounds, String pin)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // check to see if the connector for the pin has already been created
        // or if a connector needs to be created

        boolean createConnector = false;
        List newNames = null;
        // Compares by content to tell which end is being handled; a connection whose end pin name
        // is null would throw here.
        boolean isPinTwo = connection.getEndPinName().equals(pin);
        String openingBracket = "[";

        // Remove any expansion indicator from the pin name
        String pinName = pin;

        // An array pin such as "p[2]" is reduced to "p" for looking up placeholders and icons. A
        // bracket at index 0 is left as is.
        if (pin != null && pin.endsWith("]")) {
            int index = pin.indexOf(openingBracket);
            if (index > 0) {
                pinName = pin.substring(0, index);
            }
        }

        VmIconView.VmConnectorPlaceholder connectorPlaceholder = ctx._names.get(pinName);
        VmIconModel connectorModel = ctx._icons.get(pinName);

        String standardisedPinName = pinName;
        // No moved icon has this exact name, so a subclass may map the pin to the name of a bound
        // receptacle.
        if (connectorModel == null) {
            // A connection was made to a receptacle.  A binding should exist
            // with the name formatted correctly.
            standardisedPinName = lookupPinName(parentModel, pinName, ((VmSubmodel) ((VmDiagramModel) replacementIcon.getParent()).getParent()).getModelName(), isPinTwo, ctx);
            connectorModel = ctx._icons.get(standardisedPinName);
        }

        // make sure the points have not already been aligned
        VmDiagramModel diagramModel = parentModel.getDiagramCanvas();
        Direction direction = Direction.NONE;
        // The pin is looked up in the submodel's diagram first, then in the parent diagram where
        // the replacement icon sits.
        Point position = VmConnectionRouter.getPosition(diagramModel, pin);
        if (position != null) {
            direction = Direction.getDirection(diagramModel, pin);
        } else {
            VmDiagramModel diagrammModel2 = (VmDiagramModel) replacementIcon.getParent();
            position = VmConnectionRouter.getPosition(diagrammModel2, pin);
            direction = Direction.getDirection(diagrammModel2, pin);
        }
        Point newPosition = null;

        if (position != null) {
            int lt = (int) bounds.getMinX();
            int rt = (int) bounds.getMaxX();
            int top = (int) bounds.getMinY();
            int btm = (int) bounds.getMaxY();

            switch (direction) {
                case NORTH:
                    newPosition = new Point(position.x, top);
                    break;
                case SOUTH:
                    newPosition = new Point(position.x, btm);
                    break;
                // With no direction the connector goes on the right edge, level with the pin.
                case NONE:  // an icon was moved into the submodel
                case EAST:
                    newPosition = new Point(rt, position.y);
                    break;
                case WEST:
                    newPosition = new Point(lt, position.y);
                    break;
                default:
                    break;
            }

            // If the connection does not already have a connector or the
            // existing connector has already been aligned, then directly
            // move the connector without creating a new one
            if (!(!ctx._connectors.contains(connectorPlaceholder) || touched.contains(connectorPlaceholder))
                && connectorPlaceholder != null) {
                createConnector = true;
                touched.add(connectorPlaceholder);
            }
        }

        if (createConnector) {
            // The name of the port may be an array element to be expanded, but the connector created should be
            // specifically linked to a single array index.
            if (newNames != null && newNames.size() > 0) {
                // The target pins might be arrays of ports, so expansion is needed at some point later.
                // However, the expansion should be different for the internal connections.
                for (Iterator iterator = newNames.iterator(); iterator.hasNext();) {
                    String modifiedName = (String) iterator.next();
                    VmPendingBoundaryConnector connector = new VmPendingBoundaryConnector(parentModel, bounds,
                        ctx, connection, position, newPosition, standardisedPinName, modifiedName);
                }
            } else {
                VmPendingBoundaryConnector connector = new VmPendingBoundaryConnector(parentModel, bounds,
                    ctx, connection, position, newPosition, pin, null);
            }
        }
    }

    /**
     * This method is a chance for subclasses to override the existing pin name.
     * @param parentModel the parent model.
     * @param pinName the pin name that's going to be inspected/modifed.
     * @param modelName the model name.
     * @param isPinTwo will be true if it's the end pin name of the connection, false if the start pin name.
     * @param ctx the context being used in the creation of the subsystem.
     * @return the possibly updated pin name.
     */
    protected String lookupPinName(VmSubmodel parentModel, String pinName, String modelName, boolean isPinTwo, ConnectionContext ctx) throws WmiNoReadAccessException {
        // This method should be overridden by derived classes.
        return pinName;
    }

    /**
     * For the specified line, determine the intersection point on the
     * specified rectangle. For the first line passed in, this intersection
     * point is needed. After that, the whole line needs to be checked for
     * intersection.
     *
     * @param bounds the bounds of the rectangle to test against
     * @param connection the connection to test for intersection
     *
     * @return the point on the rectangle that is the intersection of the
     *   edge of the rectangle and the connection
     */
    public Point2D getIntersection(Rectangle2D bounds, VmConnectionModel connection) throws WmiNoReadAccessException {
        Point2D inter = null;

        float[][] values = connection.getDataArrayForRead().getStructureFvv(0);
        int size = values[0].length;
        double difMin = Double.MAX_VALUE;
        double distMin = Double.MAX_VALUE;

        double[] distances = new double[]{difMin, distMin};
        for (int i = 1; i < size; i++) {
            float x1 = values[0][i-1];
            float y1 = values[1][i-1];
            float x2 = values[0][i];
            float y2 = values[1][i];

            inter = VmConnectionView.getIntersection(bounds, new Point2D.Double(x1, y1), new Point2D.Double(x2, y2), inter, distances);
        }

        return inter;
    }

    /**
     * Get the entire bounds of space surrounding the components and connectors
     * in the diagram.
     *
     * @param diagramModel
     * @param includeConnectors whether connectors and other models are included
     */
    public Rectangle2D computeDiagramBounds(VmDiagramModel diagramModel, boolean includeConnectors) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Rectangle2D bounds = null;
        int childCount = diagramModel.getChildCount();
        // An empty diagram gets a fixed 100x100 box at the icon canvas offset so later steps
        // always have bounds. A non-empty diagram whose children all fail the filter still returns
        // null.
        if (childCount == 0) {
            bounds = new Rectangle2D.Float(ICON_CANVAS_X_OFFSET, ICON_CANVAS_Y_OFFSET, 100.0F, 100.0F);
        } else {
            for (int i = 0; i < childCount; i++) {
                WmiModel child = diagramModel.getChild(i);
                if ((includeConnectors || (child instanceof VmIconModel && !((VmIconModel) child).isConnector()))
                    && child instanceof G2DModel) {
                    // For connectors, this is intended specifically for connectors that
                    // existed prior to any other elements being moved.  Connectors being
                    // created here should have bounds already set.
                    Rectangle2D childBounds = ((G2DModel) child).getBounds2D();
                    if (bounds == null) {
                        bounds = new Rectangle2D.Double(childBounds.getMinX(), childBounds.getMinY(),
                                childBounds.getWidth(), childBounds.getHeight());
                    } else {
                        // The union is written into the existing rectangle, so bounds grows in
                        // place without allocating for each child.
                        Rectangle2D.union(childBounds, bounds, bounds);
                    }
                }
            }
        }

        return bounds;
    }

    /**
     * Uses the text before the last dot as the icon name, or the whole pin name when there is no
     * dot or the dot is first.
     */
    protected static VmIconModel getParentIcon(VmDiagramModel parent, String pinName) throws WmiNoReadAccessException {
        VmIconModel retval = null;

        if (pinName != null) {
            int lastDot = pinName.lastIndexOf(".");
            if (lastDot > 0) {
                retval = parent.getIcon(pinName.substring(0, lastDot));
            } else {
                retval = parent.getIcon(pinName);
            }
        }

        return retval;
    }

    /**
     * A subclass that wraps the log context information should override this method and provide a new instance, otherwise
     * the log context will be lost for any of these operations.
     *
     * @param view the associated view for the context.
     *
     * @return the context.
     *
     */
    protected ConnectionContext createContext(WmiMathDocumentView view) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        return new ConnectionContext(view);
    }

    /**
     * Updates any model-specific pin names after the subsystem has been formed.
     *
     * @param submodel
     * @param fromBodyName
     * @param toBodyName
     * @throws WmiNoReadAccessException
     */
    protected void updatePinNames(VmSubmodel submodel, StringBuffer fromBodyName, StringBuffer toBodyName) throws WmiNoReadAccessException {
        // This should be implemented by derived classes
    }

    private static class BoundaryComparator implements Comparator {
        public int compare(Object obj1, Object obj2) {
            VmPendingBoundaryConnector conn1 = (VmPendingBoundaryConnector) obj1;
            VmPendingBoundaryConnector conn2 = (VmPendingBoundaryConnector) obj2;

            // Edges are ordered left, top, right, bottom, then connectors with no edge. Within an
            // edge, ties are broken along whichever axis differs more, so connectors on the same
            // side sort along that side.
            int retval = edgeScore(conn1) - edgeScore(conn2);

            if (retval == 0) {
                // This should be the same for both.
                Point2D pt1 = conn1.getNewCenter();
                Point2D pt2 = conn2.getNewCenter();
                double x = pt1.getX() - pt2.getX();
                double y = pt1.getY() - pt2.getY();

                if (Math.abs(x) > Math.abs(y)) {
                    retval = x < 0 ? -1 : x > 0 ? 1 : 0;
                } else {
                    retval = y < 0 ? -1 : y > 0 ? 1 : 0;
                }
            }

            return retval;
        }

        private int edgeScore(VmPendingBoundaryConnector conn) {
            int retval;

            Edge edge = conn._edge;
            switch (edge) {
                case Left:
                    retval = 0;
                    break;
                case Top:
                    retval = 1;
                    break;
                case Right:
                    retval = 2;
                    break;
                case Bottom:
                    retval = 3;
                    break;
                case None:
                default:
                    retval = 4;
                    break;
            }

            return retval;
        }
    }

    /**
     * Named subclass only so the four side sets share one type in adjustConnectors.
     */
    private static class SortedBoundarySet extends TreeSet {
        private static final long serialVersionUID = 7300696808697934724L;
    }

    private static enum Edge {
        None, Left, Top, Right, Bottom
    }

    /**
     * A connector waiting to be placed on the new subsystem's boundary. Construction registers it
     * in the context's pending set, so creating one has a side effect even when the reference is
     * dropped.
     */
    protected class VmPendingBoundaryConnector implements Comparable {
        private VmSubmodel _submodel;
        private Rectangle2D _diagramBounds;
        private ConnectionContext _context;
        private VmConnectionModel _sourceLine;
        private Point2D _original;
        private Point2D _newCenter;
        private String _pinName;
        private String _originalPortName;
        private Edge _edge;

        /**
         * Creates a new instance and adds it to the context's pending set for the submodel.
         *
         * @param submodel
         * @param modelBounds
         * @param context
         * @param sourceLine
         * @param original
         * @param newCenter
         * @param pinName The real name of the pin, including any indices.
         * @param originalPinName The original port name, or null
         */
        protected VmPendingBoundaryConnector(VmSubmodel submodel, Rectangle2D modelBounds, ConnectionContext context,
                VmConnectionModel sourceLine, Point2D original, Point2D newCenter, String pinName, String originalPinName) {
            _submodel = submodel;
            _diagramBounds = modelBounds;
            _context = context;
            _sourceLine = sourceLine;
            _original = original;
            _newCenter = newCenter;
            _pinName = pinName;
            // Uses the existing set for this submodel or starts a new one, then stores it back, so
            // every pending connector for a submodel ends up in one set.
            HashSet connectors = (HashSet) _context._pendingConnectors.get(submodel);
            if (connectors == null) {
                connectors = new HashSet();
            }
            connectors.add(this);
            _context._pendingConnectors.put(submodel, connectors);
            _edge = Edge.None;
            _originalPortName = originalPinName;
        }

        public Point2D getNewCenter() {
            return _newCenter;
        }

        /**
         * Classifies every pending connector of the submodel, not just this one, onto its nearest
         * side and spreads each side out. Returns the grown bounds, or the given bounds when
         * nothing had to grow.
         */
        protected Rectangle2D adjustConnectorPositions(VmSubmodel submodel, Rectangle2D adjustedDiagramBounds) throws WmiNoReadAccessException {
            Set pending = (Set) _context._pendingConnectors.get(submodel);

            // TreeSet ordering uses compareTo, so each side's connectors are kept sorted by x and
            // then by y, matching the order in which new positions are assigned.
            SortedBoundarySet topBoundary = new SortedBoundarySet();
            SortedBoundarySet leftBoundary = new SortedBoundarySet();
            SortedBoundarySet bottomBoundary = new SortedBoundarySet();
            SortedBoundarySet rightBoundary = new SortedBoundarySet();
            double left = _diagramBounds.getMinX();
            double right = _diagramBounds.getMaxX();
            double top = _diagramBounds.getMinY();
            double bottom = _diagramBounds.getMaxY();

            if (adjustedDiagramBounds != null) {
                left = adjustedDiagramBounds.getMinX();
                right = adjustedDiagramBounds.getMaxX();
                top = adjustedDiagramBounds.getMinY();
                bottom = adjustedDiagramBounds.getMaxY();
            }

            for (Iterator iterator = pending.iterator(); iterator
                    .hasNext();) {
                VmPendingBoundaryConnector pendingBoundaryConnector = (VmPendingBoundaryConnector) iterator.next();
                double x = pendingBoundaryConnector._newCenter.getX();
                double y = pendingBoundaryConnector._newCenter.getY();

                // Find the boundary closest to the current position
                double minDist = Math.abs(x - left);
                double dist = Math.abs(x - right);
                minDist = Math.min(minDist, dist);
                dist = Math.abs(y - top);
                minDist = Math.min(minDist, dist);
                dist = Math.abs(y - bottom);
                minDist = Math.min(minDist, dist);

                double dist1 = Math.abs(x - left);
                double dist2 = Math.abs(x - right);
                double dist3 = Math.abs(y - top);
                double dist4 = Math.abs(y - bottom);

                // Ties are settled in the order left, right, top, bottom, so a connector equally
                // close to two edges goes to the first of these.
                if (minDist == dist1) {
                    leftBoundary.add(pendingBoundaryConnector);
                } else if (minDist == dist2) {
                    rightBoundary.add(pendingBoundaryConnector);
                } else if (minDist == dist3) {
                    topBoundary.add(pendingBoundaryConnector);
                } else if (minDist == dist4) {
                    bottomBoundary.add(pendingBoundaryConnector);
                }
            }

            // Spread out the connectors from each boundary set.  A set's
            // use of bounds left, right etc might result in the bounds needing to be extended beyond their initial size.
            // If one adjustment is necessary, adjust each again since the previous two could have forced
            // a change to the opposite set's perpendicular axis.

            boolean redo = true;
            // Lengthening one side changes the span used by the perpendicular sides, so all four
            // sets are placed again until a pass makes no change. The sides only grow, so the loop
            // stops once every set fits.
            while (redo) {
                redo = false;
                double adjusted;
                adjusted = adjustConnectors(topBoundary, true, top, left, right, Edge.Top);
                if (adjusted > right - left) {
                    right = left + adjusted;
                    redo = true;
                }

                adjusted = adjustConnectors(leftBoundary, false, left, top, bottom, Edge.Left);
                if (adjusted > bottom - top) {
                    bottom = top + adjusted;
                    redo = true;
                }

                adjusted = adjustConnectors(bottomBoundary, true, bottom, left, right, Edge.Bottom);
                if (adjusted > right - left) {
                    right = left + adjusted;
                    redo = true;
                }

                adjusted = adjustConnectors(rightBoundary, false, right, top, bottom, Edge.Right);
                if (adjusted > bottom - top) {
                    bottom = top + adjusted;
                    redo = true;
                }

                if (redo) {
                    debugPrint("Adjusting diagram bounds: old =  " + _diagramBounds);
                    _diagramBounds = new Rectangle2D.Double(left, top, right - left, bottom - top);
                    adjustedDiagramBounds = _diagramBounds;
                    debugPrint("Adjusting diagram bounds: new =  " + _diagramBounds);
                }
            }

            return adjustedDiagramBounds;
        }

        /**
         * This method adjusts the location of the connectors in the boundary set so they are ordered and equally
         * spaced and centered on the specified axis.
         *
         * @param boundarySet the set of boundaries to adjust.
         * @param minMaxX if true, then sort and adjust along the X axis.  If false, sort and adjust along the Y axis.
         * @param position the initial position of the edge.
         * @param start the starting value of the adjusted connector.
         * @param end the ending value off the adjusted connector.
         * @param side the side the set of connectors is on.
         * @return the new size set required of the side (in the perpendicular axis).
         */
        private double adjustConnectors(SortedBoundarySet boundarySet, boolean minMaxX, double position, double start, double end, Edge side) {
            double tmp1 = end - start;
            double sideSize = tmp1;
            if (!boundarySet.isEmpty()) {
                // the set is sorted by x, then by y
                int size = boundarySet.size();
                boolean odd = size % 2 == 1;
                // add 1 for the spaces between the connectors (size - 1) plus
                // 1 on each end
                int count = odd ? size + 1 : size + 2;
                double increment = tmp1 / count;
                // Adjust the increment so that it's an even multiple of
                // DEFAULT_PORT_SPACING
                int unroundedIncrement = (int) increment;
                // The spacing is snapped to a multiple of DEFAULT_PORT_SPACING: rounded down when
                // the remainder is at most half the spacing and the increment is at least one
                // spacing, otherwise rounded up. Example: 120 becomes 100, 130 becomes 150, and 30
                // becomes 50 so the spacing is never zero.
                int extraSpace = unroundedIncrement % DEFAULT_PORT_SPACING;
                if (extraSpace != 0) {
                    if (unroundedIncrement >= DEFAULT_PORT_SPACING && extraSpace <= DEFAULT_PORT_SPACING / 2) {
                        unroundedIncrement = unroundedIncrement - extraSpace;
                    } else {
                        unroundedIncrement = unroundedIncrement + (DEFAULT_PORT_SPACING - extraSpace);
                    }
                    debugPrint("Adjusting increment from " + increment + " to " + unroundedIncrement);
                    increment = unroundedIncrement;
                }

                // The snapped spacing can exceed what the side allows, so the side is lengthened
                // to count * spacing and the caller is told the larger size.
                if (count * unroundedIncrement + start > end) {
                    // Extend the side so the connectors fit at the
                    // adjusted spacing.
                    tmp1 = (count * unroundedIncrement);
                    end = tmp1 + start;
                    sideSize = end - start;
                }

                // Adjust the centre positions along the particular axis
                int current = 0;
                double[] newPositions = new double[size];
                // With an odd count the middle connector sits on the side's centre; with an even
                // count the middle slot is shifted half an increment so the pair straddles the
                // centre. Example: 4 connectors, centre 200, increment 50 gives 125, 175, 225,
                // 275.
                newPositions[size / 2] = 0.5 * (end + start);
                if (!odd) {
                    newPositions[size / 2] = newPositions[size / 2] + increment / 2;
                }
                for (int i = size / 2 - 1; i >= 0; i--) {
                    newPositions[i] = newPositions[i + 1] - increment;
                }
                for (int i = size / 2 + 1; i < size; i++) {
                    newPositions[i] = newPositions[i - 1] + increment;
                }
                debugPrint("Edge = " + side + ", pos[0] = " + newPositions[0] + ", pos[" + (size - 1) + "] = " + newPositions[size -1]);

                // Apply the new positions
                for (Iterator iterator = boundarySet.iterator(); iterator.hasNext();) {
                    VmPendingBoundaryConnector connector = (VmPendingBoundaryConnector) iterator.next();
                    double x = connector._newCenter.getX();
                    double y = connector._newCenter.getY();
                    if (minMaxX) {
                        x = newPositions[current++];
                    } else {
                        y = newPositions[current++];
                    }
                    connector._newCenter.setLocation(x, y);
                    connector._edge = side;
                }
            }
            return sideSize;
        }

        /**
         * This method is responsible for creating a port on the new subsystem and visually linking the original
         * line to it.  The position has already been determined.
         *
         * @param indexedPortNames
         *
         * @throws WmiNoWriteAccessException
         * @throws WmiNoReadAccessException
         */
        protected void createConnector(HashMap<String, String> indexedPortNames) throws WmiNoWriteAccessException, WmiNoReadAccessException {
            // An indexed pin is split into base name and subscript. The base name is used to find
            // the icon, and the subscript is put back on the new connector and connection names.
            String baseName = _pinName;
            String subscript = null;
            if (_pinName != null && _pinName.endsWith("]")) {
                int index = _pinName.indexOf("[");
                if (index > 0) {
                    baseName = _pinName.substring(0, index);
                    subscript = _pinName.substring(index);
                }
            }
            VmIconView.VmConnectorPlaceholder connectorPlaceholder = _context._names.get(baseName);
            VmDiagramModel internalCanvas = _submodel.getDiagramCanvas();

            Rectangle2D iconBounds = new Rectangle2D.Double(_newCenter.getX() - HALF_CONNECTOR_SIZE,
                    _newCenter.getY() - HALF_CONNECTOR_SIZE,
                    CONNECTOR_SIZE,
                    CONNECTOR_SIZE);
            // If the connector placeholder is null, then the pin is not an icon to an externally created
            // connection, but to a connection off an icon that is to be moved into the subsystem.  A connection
            // may have already been created, so re-use its icon
            VmIconModel iconModel;
            if (connectorPlaceholder != null) {
                iconModel = (VmIconModel) connectorPlaceholder.getSourceIcon().getModel();
            } else {
                iconModel = _context._icons.get(baseName);
            }

            String modelName = iconModel.getModelName();
            WmiAttributeSet attrs = iconModel.getAttributesForRead();
            Dag attrDimension = null;
            String componentName = null;
            if (attrs instanceof VmIconModel.VmIconAttributeSet) {
                attrDimension = ((VmIconModel.VmIconAttributeSet) attrs).getDimensions();

                // This is crude, but find the icon's subcomponent that's being copied, and then the parameter that's
                // inverted into an input in the subsystem.  Substitute real values of the parameter into the subsystem
                // that was created.
                VmIconModel pinIcon = null;
                int firstDot = _pinName.indexOf(".");
                if (firstDot > 0) {
                    pinIcon = internalCanvas.findComponent(_pinName.substring(0, firstDot));
                }
                if (pinIcon == null) {
                    pinIcon = internalCanvas.findComponent(baseName);
                }

                // A dimension of type 30 with one element is resolved against the parameters of
                // the pin's own component, so the boundary connector gets a concrete size rather
                // than the symbolic name.
                if (attrDimension != null && attrDimension.getType() == 30
                        && attrDimension.getLength() == 1 && pinIcon != null) {
                    WmiAttributeSet pinAttrs = pinIcon.getAttributesForRead();
                    if (pinAttrs instanceof VmIconModel.VmIconAttributeSet) {
                        List parameters = ((VmIconModel.VmIconAttributeSet) pinAttrs).getParameters();
                        attrDimension = VmAttachProbe.resolveNumeric(null, attrDimension, parameters);
                    }
                }

                if (pinIcon != null) {
                    componentName = pinIcon.getComponentName();
                }
            }

            // Create an icon for cases where none yet exists.  Then check if
            // multiple or array pins need to be accommodated, where the pin
            // name may be iterated.

            String newComponentName = null;
            if (_originalPortName == null) {
                _originalPortName = baseName;
            }
            // Model names without a dot, or starting with one, make no connector at all.
            int lastDot = modelName.lastIndexOf('.');
            if (lastDot > 0) {
                VmDocumentModel docModel = (VmDocumentModel) internalCanvas.getDocument();
                // Array elements of the same original port reuse one connector icon; the first
                // element records its name in indexedPortNames.
                boolean usePreviousIcon = _originalPortName != null && indexedPortNames.get(_originalPortName) != null;
                VmSubmodel subModel = docModel.getSubmodel(modelName);
                if (usePreviousIcon) {
                    newComponentName = indexedPortNames.get(_originalPortName);
                } else {
                    // Base the new pin name on the subsystems default name or
                    // the lib name or the model name.

                    String newName = modelName.substring(lastDot+1);
                    if (subModel != null) {
                        String defaultName = ((VmSubmodel.VmSubmodelAttributeSet)subModel.getAttributesForRead()).getDefaultComponentName();
                        if ( defaultName != null ) {
                            newName = defaultName;
                        }

                        // Strip off any prefix prior to and including '_'
                        lastDot = newName.lastIndexOf("_");
                        // Only the part after the last underscore is kept. Example: "Lib_Port"
                        // becomes "Port".
                        newName = lastDot >= 0 ? newName.substring(lastDot+1) : newName;
                    }

                    VmIconModel realIcon = new VmIconModel(docModel);
                    newComponentName = internalCanvas.createComponentName(newName, true);
                    indexedPortNames.put(_originalPortName, newComponentName);
                    realIcon.setComponentName(newComponentName);
                    realIcon.setModelName(modelName);
                    realIcon.setBounds2D(iconBounds);

                    int offsetX = 0;
                    int offsetY = 0;
                    int rotation = 0;

                    // indexOf > 0 means "Output" or "Input" at position 0 of the model name is not
                    // detected.
                    boolean isOutput = modelName.indexOf("Output") > 0;
                    boolean isInput = modelName.indexOf("Input") > 0;

                    // Signal connectors are rotated to face along the flow direction on their edge
                    // and pushed half a connector outward, so they sit just outside the boundary
                    // instead of centred on it.
                    if (_edge == Edge.Top) {
                        rotation = isOutput ? -90 : 90;
                        if (isInput || isOutput) {
                            offsetY = -HALF_CONNECTOR_SIZE;
                        }
                    } else if (_edge == Edge.Bottom) {
                        rotation = isOutput ? 90 : -90;
                        if (isInput || isOutput) {
                            offsetY = HALF_CONNECTOR_SIZE;
                        }
                    } else if (_edge == Edge.Left) {
                        if (isOutput) {
                            rotation = 180;
                        }
                        if (isInput || isOutput) {
                            offsetX = -HALF_CONNECTOR_SIZE;
                        }
                    } else if (_edge == Edge.Right) {
                        if (isInput) {
                            rotation = 180;
                        }
                        if (isInput || isOutput) {
                            offsetX = HALF_CONNECTOR_SIZE;
                        }
                    }
                    // Set the rotation of the icon
                    if (rotation != 0) {
                        attrs = realIcon.getAttributesForRead();
                        if (attrs instanceof VmIconModel.VmIconAttributeSet) {
                            ((VmIconModel.VmIconAttributeSet) attrs).setRotationAngle(rotation);
                        }
                    }
                    // Since the connectors may be flush with the edge,
                    // increase/decrease the coordinate to position it
                    // relative to the rotation.
                    if (offsetX != 0 || offsetY != 0) {
                        iconBounds.setRect(iconBounds.getX() + offsetX,
                            iconBounds.getY() + offsetY,
                            iconBounds.getWidth(), iconBounds.getHeight());
                        // Reset the bounds with the offset applied
                        realIcon.setBounds2D(iconBounds);
                    }
                    if (attrDimension != null) {
                        attrs = realIcon.getAttributes();
                        if (attrs instanceof VmIconModel.VmIconAttributeSet) {
                            VmIconModel.VmIconAttributeSet iconAttrs = (VmIconModel.VmIconAttributeSet) attrs;
                            iconAttrs.setDimensions(attrDimension);
                            realIcon.setAttributes(iconAttrs);
                        }
                    }
                    if (componentName != null) {
                        attrs = realIcon.getAttributes();
                        if (attrs instanceof VmIconModel.VmIconAttributeSet) {
                            VmIconModel.VmIconAttributeSet iconAttrs = (VmIconModel.VmIconAttributeSet) attrs;
                            List parameters = iconAttrs.getParameters();
                            if (parameters != null) {
                                for (Iterator parameterIter = parameters.iterator(); parameterIter.hasNext();) {
                                    VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter) parameterIter.next();
                                    String paramName = param.getName();
                                    // Each parameter of the new connector is set to the same-named
                                    // parameter of the component it was cut from, qualified by
                                    // that component's name.
                                    param.setValue(DagUtil.createNameDag(componentName + "." + paramName));
                                }
                            }
                            realIcon.setAttributes(iconAttrs);
                        }
                    }
                    if (subscript != null) {
                        newComponentName = newComponentName + subscript;
                    }
                    internalCanvas.appendChild(realIcon);
                }

                String connectorName;
                if (connectorPlaceholder != null) {
                    connectorName = connectorPlaceholder.getConnectorName();
                } else {
                    connectorName = baseName;
                }
                if (subscript != null) {
                    connectorName = connectorName + subscript;
                }

                VmConnectionModel connModel = VmSimpleConnectionRouter.createConnection(internalCanvas,
                    _sourceLine.getAttributesForRead(), connectorName, newComponentName);

                // Records the new internal name for the original pin. fixBrokenConnections uses
                // the first recorded name to reattach outside lines to the replacement icon.
                List newList = (List) _context._nameRedirect.get(_pinName);
                if (newList == null) {
                    newList = new ArrayList();
                }
                newList.add(newComponentName);
                _context._nameRedirect.put(_pinName, newList);

                internalCanvas.appendChild(connModel);
            }
        }

        /* (non-Javadoc)
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        public int compareTo(Object arg0) {
            // Ordered by centre x, then y, then pin name, then original port name. Two connectors
            // at the same spot with the same pin name but different port names stay distinct in
            // the sorted sets.
            int retval = 0;
            VmPendingBoundaryConnector other = (VmPendingBoundaryConnector) arg0;
            if (_newCenter.getX() < other._newCenter.getX()) {
                retval = -1;
            } else if (_newCenter.getX() > other._newCenter.getX()) {
                retval = 1;
            } else if (_newCenter.getY() < other._newCenter.getY()) {
                retval = -1;
            } else if (_newCenter.getY() > other._newCenter.getY()) {
                retval = 1;
            }

            if (retval == 0) {
                retval = _pinName.compareTo(other._pinName);
            }

            // Only this side's original port name is null-checked; the other connector's may still
            // be null.
            if (retval == 0 && _originalPortName != null) {
                retval = _originalPortName.compareTo(other._originalPortName);
            }

            return retval;
        }
    }

    /**
     * Holds information associated with the current replace command.
     *
     */
    public static class ConnectionContext {
        /**
         * The view associated with this context.
         */
        protected WmiMathDocumentView _docView;
        /**
         * This list keeps track of the connectors that are created when an
         * icon is cut. A list of temporary connectors is associated with
         * each removed icon. The list is organized according to the connector
         * placeholder. To determine if a pin already has a connector, simply
         * look at this list.
         */
        protected List<VmIconView.VmConnectorPlaceholder> _connectors = new ArrayList<VmIconView.VmConnectorPlaceholder>();
        /**
         * This map is keyed on the connector name, which is the name that a child connection
         * is attached to.  This name could be a name in a pin on an icon within this diagram,
         * a an external pin in the new subsystem being created.
         */
        protected Map<String,VmIconView.VmConnectorPlaceholder> _names = new HashMap<String,VmIconView.VmConnectorPlaceholder>();
        /**
         * This is the list of models to cut from the schematic and
         * place in a new subsystem. These nodes should not be deleted
         * from the model yet, or it will cause problems fixing indices
         * when multiple nodes are deleted simultaneously.
         *
         */
        protected List<WmiModel> _selectedModels = new ArrayList<WmiModel>();
        /**
         * Broken connections between selected icons and other unselected ones.  When the subsystem
         * is instantiated, these connections need to refer to a child of the subsystem.
         * TODO A map followed by a list is somewhat cumbersome.  There is currently only a single
         * key among the contextual data, so this could be simplified.
         */
        protected HashMap<VmSubmodel, List<VmConnectionModel>> _brokenConnections = new HashMap<VmSubmodel, List<VmConnectionModel>>();
        /**
         * The key is a node name contained in the selection and the value is the internal node name.
         */
        protected Map<String,List<String>> _nameRedirect = new HashMap<String,List<String>>();
        /**
         * The list of pending boundary connectors, keyed on the sybsystem.
         */
        protected HashMap<VmSubmodel, HashSet<VmPendingBoundaryConnector>> _pendingConnectors = new HashMap<VmSubmodel, HashSet<VmPendingBoundaryConnector>>();
        /**
         * This is the map of icon components from this diagram that are moving into a subsystem, keyed on component name.
         * This is useful to navigate quicky to the part of the subsystem being created that matches a pre-existing component
         * name.  Used for connecting two previously existing subsystem icons to a subsystem being created.
         */
        protected HashMap<String, VmIconModel> _icons = new HashMap<String, VmIconModel>();

        /**
         * The constructor handles summarising details of what's being inserted, where
         * the existing attachments are and what the current context's icons are anmes are.
         *
         * @param view the view associated with this context.
         */
        public ConnectionContext(WmiMathDocumentView view) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            _docView = view;

            if ( view != null ) {

                WmiSelection sel = view.getSelection();
                if (sel instanceof WmiDrawingSelection) {
                    Iterator it = ((WmiDrawingSelection)sel).getViewIterator();
                    while (it.hasNext()) {
                        WmiView v = (WmiView) it.next();
                        if (v instanceof VmIconView) {
                            extractConnectors ((VmIconView)v);
                        }
                    }

                    processLines();
                }
            }
        }

        /**
         * After extracting the list of icons, processes the lines.  Connections that would be internal
         * to the replaced subsystem are not added, but connections that would exist between the subsystem
         * and other components are.  Lines with one connection in the grouped set of icons are added
         * to the broken connections list keyed by the subsystem.
         *
         * @throws WmiNoReadAccessException
         */
        public void processLines () throws WmiNoReadAccessException {
            if (_selectedModels.size() > 0) {
                WmiModel bodyModel = _selectedModels.get(0);
                // The diagram of the first selected model is the only one scanned, so selections
                // are assumed to lie in one diagram.
                VmDiagramModel diagramModel = (VmDiagramModel)WmiModelSearcher.findFirstAncestor(bodyModel, WmiModelSearcher.matchModelTag(VmModelTag.VM_DIAGRAM_TAG));
                int count = diagramModel.getChildCount();
                for (int i = 0; i < count; i++) {
                    WmiModel child = diagramModel.getChild(i);
                    if (child instanceof VmConnectionModel) {
                        VmConnectionModel connectionModel = (VmConnectionModel)child;
                        processLine (diagramModel, connectionModel);
                    }
                }
            }
        }

        /**
         * Adds a candidate for addition to the new subsystem.
         *
         * @param selectedModel the model to add.
         */
        public void addSelectedModel (WmiModel selectedModel) {
            _selectedModels.add(selectedModel);
        }

        /**
         * Adds a list of broken connector icons for a give subsystem parent.
         *
         * @param parent the parent subsystem (or root diagram) that provides the context for the broken connections.
         * @param brokenConnections the list of broken connections.
         */
        public void addBrokenConnections (VmSubmodel parent, List<VmConnectionModel> brokenConnections) {
            if (brokenConnections != null) {
                List curList = _brokenConnections.get(parent);
                if (curList == null) {
                    curList = new ArrayList();
                }
                curList.addAll(brokenConnections);
                _brokenConnections.put(parent, curList);
            }
        }

        /**
         * Loads the temporary connectors from the copied icon that is
         * being replaced. This makes it fairly easy to copy the list
         * of connectors back onto the diagram model.
         *
         * @param iconView the icon being replace, whose connectors should
         *   be inspected.
         */
        protected void extractConnectors(VmIconView iconView) throws WmiNoReadAccessException,
                WmiNoWriteAccessException {
            // the icon gets added after the connectors.
            // if we are moving the icon, don't move the old copy inside
            // of the new submodel
            _selectedModels.add(iconView.getModel());

            for (VmRenderable connector : iconView.getRenderList()) {
                if (connector instanceof VmIconView.VmConnectorPlaceholder) {
                    _connectors.add((VmIconView.VmConnectorPlaceholder) connector);
                    VmIconView.VmConnectorPlaceholder cp = (VmIconView.VmConnectorPlaceholder) connector;
                    _names.put(cp.getConnectorName(), cp);
                }
            }
        }

        /**
         * Copy the connections that are attached to two existing icons,
         * but don't copy dead lines.
         *
         * @param parent the existing parent of the icon
         */
        protected void processLine (VmDiagramModel parent, VmConnectionModel connectionModel) throws WmiNoReadAccessException {
            int pinCount = getPinCount(parent, connectionModel);
            // Lines with both ends selected move into the subsystem. Lines with one end selected
            // are broken and go under the old parent. Lines with no selected end are ignored.
            if (pinCount == 2) {
                // Both pins are selected, so this line will be moved
                // automatically into the new subsystem, including the
                // connection information
                _selectedModels.add(connectionModel);
            } else if (pinCount == 1) {
                // only half of the connection is selected, so keep
                // a backup of the old connection for annotation of
                // the parent and child submodels
                VmSubmodel pModel = (VmSubmodel) parent.getParent();
                List brokenConnections = (List) _brokenConnections.get(pModel);
                if (brokenConnections == null) {
                    brokenConnections = new ArrayList();
                }
                brokenConnections.add(connectionModel);
                _brokenConnections.put(pModel, brokenConnections);
            }
        }

        /**
         * Return the number of pins attached to the connection
         * that are selected.
         *
         * @param parent the parent diagram, to find icons
         * @param connectionModel the connection model to check
         *
         * @return the number of pins selected in the pair
         */
        protected int getPinCount(VmDiagramModel parent, VmConnectionModel connectionModel)
                throws WmiNoReadAccessException {
            String p1 = connectionModel.getStartPinName();
            String p2 = connectionModel.getEndPinName();
            VmIconModel icon1 = null;
            VmIconModel icon2 = null;
            if (p1 != null) {
                icon1 = getParentIcon(parent, p1);
            }
            // p1 is checked again here, so a null p2 with a non-null p1 still reaches
            // getParentIcon, which returns null for it.
            if (p1 != null) {
                icon2 = getParentIcon(parent, p2);
            }
            int selected = 0;
            if (icon1 != null || icon2 != null) {
                if (icon1 != null && _selectedModels.contains(icon1)) {
                    selected++;
                }
                if (icon2 != null && _selectedModels.contains(icon2)) {
                    selected++;
                }
            }

            return selected;
        }

        /**
         * Retrieves and returns the connector placeholder for a given port name.
         *
         * @param portName the portName to retrieve
         * @return the connector placeholder for a given port name.
         */
        public VmIconView.VmConnectorPlaceholder getPin(String portName) {
            return _names.get(portName);
        }

        /**
         * Adds a name redirect for before and after moving.  Both names will be contextual to the subsystem being created,
         * with the internal one considered a subset of the external one.
         * @param oldName
         * @param newName
         */
        public void addNameRedirect (String oldName, String newName) {
            List newList = (List) _nameRedirect.get(oldName);
            if (newList == null) {
                newList = new ArrayList();
            }
            newList.add(newName);
            _nameRedirect.put(oldName, newList);
        }

        /**
         * Retrieves and returns a list of broken connections for the given subsytem parent.
         * @param parent
         * @return the broken connections, or null if there are none
         */
        public List<VmConnectionModel> getBrokenConnections (VmSubmodel parent) {
            return _brokenConnections.get(parent);
        }

        /**
         * Returns a new connection name for any port which has been moved into a newly created subsystem.
         * @param portName the portName to retrive.
         * @return the new mapped connection name for the given portName.
         */
        public List<String> getRedirectName (String portName) {
            return _nameRedirect.get(portName);
        }
    }
}
