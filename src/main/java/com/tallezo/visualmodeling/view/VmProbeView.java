/*
 * Draws a probe on a model diagram: an oval from VmOvalView, a dashed connector from the oval's
 * centre to a point supplied by a VmProbeConnection, a red marker where the connector meets it,
 * text labels for the probe name and probed variables, and a direction arrow for flow quantities.
 * layoutView reads the active flag, drops the cached connection and re-resolves it through
 * getProbeConnection, then updatePrimitive recomputes connector data, labels and arrow placement,
 * which drawContents later paints. The connection manager can push changes through
 * connectionUpdateNotify, which installs the publisher and reruns the same update. The static
 * helpers find a probe's view within one document view, either through the model's observer chain
 * or through the current selection.
 */
package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DLineModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;
import com.tallezo.visualmodeling.controller.view.VmShowProbes;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Map;

/**
 * Probe oval view that also subscribes to a diagram's connection manager, so it can follow the
 * connector or component it is attached to.
 */
public class VmProbeView extends VmOvalView implements VmConnectionManager.VmConnectionSubscriber
{

    /**
     * Dash pattern for the connector line, in stroke units: 3 drawn, then 4 skipped.
     */
    private static final float[] CONNECTOR_DASH = new float[]
    { 3, 4 };
    /**
     * One unit wide, square caps, bevel joins, dashed with CONNECTOR_DASH starting at phase 0;
     * public so other code can draw lines that match probe connectors.
     */
    public static final BasicStroke CONNECTOR_STROKE = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_BEVEL, 1f, CONNECTOR_DASH, 0);

    /**
     * Glyph strings for the flow arrow; getFlowArrow maps each ProbeDirection to one of them.
     */
    private static final String LEFT_ARROW = "\u2190";
    private static final String RIGHT_ARROW = "\u2192";
    private static final String UP_ARROW = "\u2191";
    private static final String DOWN_ARROW = "\u2193";
    private static final String UP_LEFT_ARROW = "\u21B0";
    private static final String UP_RIGHT_ARROW = "\u21B1";

    /**
     * Probe name and variable labels use LABEL_FONT; the flow arrow glyph is drawn at twice that
     * size.
     */
    private static final Font LABEL_FONT = new Font("Dialog", Font.PLAIN, 12);
    private static final Font ARROW_FONT = new Font("Dialog", Font.PLAIN, 24);

    /**
     * Connector polyline of two points, the oval centre and then the connection point, rebuilt by
     * updateConnectionData; it can also be replaced from outside through setPendingConnectionData.
     */
    protected GfxArray _connectionData = null;
    private WmiTextLayout _probeVariable = null;
    private WmiTextLayout _name = null;
    private WmiTextLayout _flowArrow = null;
    /**
     * Origin that drawContents translates to before drawing the flow arrow; only recomputed when
     * the connector has at least two points.
     */
    private Point _arrowPosition = null;
    /**
     * Object the probe is attached to; while set, this view is registered with it through
     * addProbeView.
     */
    private VmProbeConnection _connection = null;
    /**
     * Last point of the connector path, where the red marker is drawn; null when there is no path.
     */
    private Point2D _connectionPoint = null;
    protected ConnectorPrimitive _connectionPrimitive = new ConnectorPrimitive();
    /**
     * Direction reported by the connection for the current connector line; it picks both the arrow
     * glyph and its rotation.
     */
    private ProbeDirection _probeDir;
    /**
     * Read from the probe's attribute set in layoutView; an inactive probe is painted at 30%
     * opacity.
     */
    private boolean _active = true;
    /**
     * Also half the side of the red connection marker, which is therefore 6 by 6 pixels.
     */
    private static final int ARROW_OFFSET = 3; // offset used when positioning
                                               // the flow arrow next to the
                                               // connection point

    private Map<ProbeDirection, WmiTextLayout> _arrows = new HashMap<ProbeDirection, WmiTextLayout>();

    public VmProbeView(WmiModel model, WmiMathDocumentView docView)
    {
        super(model, docView);
    }

    /**
     * Walks the model's observer chain, because one model can be observed by views in several
     * document views, and returns the first VmProbeView that belongs to documentView. A probe view
     * from another document view is discarded and the walk goes on; null is returned if no match
     * is found.
     */
    public static VmProbeView getProbeView(VmProbeModel probe, WmiMathDocumentView documentView)
    {
        VmProbeView probeView = null;
        WmiModelObserver obs = probe.getObserver();
        while (obs != null)
        {
            if (obs instanceof VmProbeView)
            {
                probeView = (VmProbeView) obs;
                if (probeView.getDocumentView() == documentView)
                {
                    break;
                }
                else
                {
                    probeView = null;
                }
            }
            obs = obs.getNextObserver();
        }

        return probeView;
    }

    /**
     * Returns the probe view if it is the only view selected in the given
     * document view, otherwise null.
     * 
     * @param docView
     *            the document view whose selection is examined
     */
    public static VmProbeView getSelectedProbe(WmiMathDocumentView docView)
    {
        VmProbeView probeView = null;

        if (docView != null)
        {
            WmiSelection selection = docView.getSelection();
            if (selection instanceof WmiDrawingSelection)
            {
                WmiDrawingSelection drawingSelection = (WmiDrawingSelection) selection;
                // A selection of several views yields null even when one of them is a probe.
                if (drawingSelection.getViewCount() == 1)
                {
                    G2DView view = drawingSelection.getFirstSelectedView();
                    if (view instanceof VmProbeView)
                    {
                        probeView = (VmProbeView) view;
                    }
                }
            }
        }

        return probeView;
    }

    /**
     * If the current data is already mutable, that same array is handed out, so edits by the
     * caller change this view's data; otherwise the factory builds a mutable array from it.
     */
    public GfxMutableArray getPendingConnectionData()
    {
        return _connectionData instanceof GfxMutableArray ? (GfxMutableArray) _connectionData : GfxArrayFactory
                .createMutableInstance(this._connectionData);
    }

    /**
     * Replaces the connector data and notifies observers so the view is redrawn; the next
     * updatePrimitive overwrites it again whenever a connection and a connection point can be
     * resolved.
     */
    public void setPendingConnectionData(GfxMutableArray data)
    {
        _connectionData = data;
        notifyViewUpdated();
    }

    /**
     * Moves this view's registration from the old connection to the new one; passing null only
     * detaches it.
     */
    public void setProbeConnection(VmProbeConnection connection)
    {
        if (_connection != null)
        {
            _connection.removeProbeView(this);
        }

        _connection = connection;

        if (_connection != null)
        {
            _connection.addProbeView(this);
        }
    }

    @Override
    protected boolean supportsArc()
    {
        return false;
    }

    /**
     * Resolves the connection lazily under a read lock and also loads gdata from the probe, which
     * updatePrimitive needs before it does anything. Resolution order: the view of the probe's
     * connection model; if that view does not exist yet, the probe refreshes its connection and
     * the lookup is retried once; if there is no connection model at all, resolveConnection
     * searches by context and port name. A read-access failure is logged, and whatever _connection
     * holds is returned.
     */
    public VmProbeConnection getProbeConnection()
    {
        VmProbeModel probe = (VmProbeModel) getModel();

        if (probe != null)
        {
            WmiModelLock.readLock(probe, true);
            try
            {
                gdata = probe.getDataArrayForRead();

                // A connection that is already cached is returned as it is; layoutView clears it
                // first to force a fresh lookup.
                if (_connection == null)
                {
                    VmConnectionModel connectionModel = probe.getConnectionModel();

                    if (connectionModel != null)
                    {
                        _connection = ((VmConnectionView) WmiViewUtil.modelToView(getDocumentView(),
                                new WmiModelPosition(connectionModel, 0)));
                    
                        if (_connection == null)
                        {
                            // no view for the connection model yet: let the
                            // probe refresh its connection and look again
                            probe.updateConnection();
                            connectionModel = probe.getConnectionModel();
                            if (connectionModel != null)
                            {
                                _connection = ((VmConnectionView) WmiViewUtil.modelToView(getDocumentView(),
                                    new WmiModelPosition(connectionModel, 0)));   
                            }
                        }
                    }
                    else
                    {
                        resolveConnection(probe);
                    }

                    // Only a connection found in this call is registered here, so a cached
                    // connection is not added twice.
                    if (_connection != null)
                    {
                        _connection.addProbeView(this);
                    }
                }
            }
            catch (WmiNoReadAccessException e)
            {
                WmiErrorLog.log(e);
            }
            finally
            {
                WmiModelLock.readUnlock(probe);
            }
        }

        return _connection;
    }

    /**
     * Starts at the document's first VmSubmodel and walks the probe's context one segment at a
     * time. In each segment it finds the icon with that component name and moves into the submodel
     * named by the icon's model name. In the resulting diagram view it subscribes under the port
     * name, so that later changes arrive through connectionUpdateNotify. It then takes the diagram
     * connector with that name or, failing that, an icon view whose component name equals it.
     */
    private void resolveConnection(VmProbeModel probe) throws WmiNoReadAccessException
    {
        if (probe == null)
            return;

        VmDocumentModel document = (VmDocumentModel) probe.getDocument();

        // find the top most submodel.
        VmSubmodel submodel = null;
        int i;
        // The loop stops at the first submodel child; if the document has none, submodel stays
        // null and neither the context walk nor the final lookup runs.
        for (i = 0; submodel == null && i < document.getChildCount(); i++)
        {
            WmiModel child = document.getChild(i);
            if (child instanceof VmSubmodel)
            {
                submodel = (VmSubmodel) child;
            }
        }

        String context = probe.getContext();
        if (context != null)
        {
            int colonIndex = context.indexOf("::");
            int firstIndex = context.indexOf(".");

            // "::" takes priority as the separator: "a::b.c" yields "a" and then "b.c", while
            // "a.b.c" yields "a", "b", "c". A segment that matches no icon leaves submodel
            // unchanged, and a missing submodel for a matched icon ends the walk.
            while (submodel != null && context.length() > 0)
            {
                String submodelContext = context;
                if (colonIndex >= 0)
                {
                    submodelContext = context.substring(0, colonIndex);
                }
                else if (firstIndex >= 0)
                {
                    submodelContext = context.substring(0, firstIndex);
                }

                boolean found = false;
                VmDiagramModel diagram = submodel.getDiagramCanvas();
                int count = diagram.getChildCount();
                for (i = 0; !found && i < count; i++)
                {
                    WmiModel component = diagram.getChild(i);
                    if (component instanceof VmIconModel)
                    {
                        VmIconModel icon = (VmIconModel) component;
                        if (icon.getComponentName().equals(submodelContext))
                        {
                            submodel = document.getSubmodel(icon.getModelName());
                            found = true;
                        }
                    }
                }

                // Skips the two-character "::" separator. Clearing firstIndex means dots are never
                // separators after a "::" has been consumed.
                if (colonIndex >= 0)
                {
                    context = context.substring(colonIndex + 2);
                    colonIndex = context.indexOf("::");
                    firstIndex = -1;
                }
                else if (firstIndex >= 0)
                {
                    context = context.substring(firstIndex + 1);
                    colonIndex = -1;
                    firstIndex = context.indexOf(".");
                }
                else
                {
                    // No separator remained, so this segment was the whole rest of the context;
                    // the empty string ends the loop.
                    context = "";
                }
            }

        }

        String connector = probe.getPortName();

        if (submodel != null)
        {
            VmDiagramModel diagram = submodel.getDiagramCanvas();
            VmDiagramView diagramView = (VmDiagramView) WmiViewUtil.modelToView(getDocumentView(), diagram, 0);
            if (diagramView != null)
            {
                diagramView.subscribe(this, connector);

                _connection = diagramView.getConnector(connector);
                if (_connection == null)
                {
                    // try for a component
                    for (int j = 0, count = diagramView.getChildCount(); j < count; j++)
                    {
                        WmiView component = diagramView.getChild(j);
                        if (component instanceof VmIconView
                                && ((VmIconView) component).getComponentName().equals(connector))
                        {
                            _connection = (VmIconView) component;
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the two-point connector from the oval's centre to the point the connection reports
     * for that centre, then asks the connection for the arrow direction, reversed when the probe
     * info says so. The connection is given the centre truncated to whole pixels, while the array
     * stores it exactly: bounds at (10, 20) of size 31 by 31 give the centre (25.5, 35.5), and
     * (25, 35) is passed. If the connection, bounds or destination is missing, the previous data
     * and direction are left in place.
     */
    private void updateConnectionData() throws WmiNoReadAccessException
    {
        if (_connection != null)
        {
            Rectangle2D src = this.getBounds2D();
            if (src != null)
            {
                Point source = new Point();
                source.x = (int) src.getCenterX();
                source.y = (int) src.getCenterY();
                Point2D dest = _connection.getProbeConnectionPoint(source);
                if (dest != null)
                {
                    GfxMutableArray data = GfxArrayFactory.createEmptySingleStructureArrayF();
                    data.appendValue2D(src.getCenterX(), src.getCenterY());
                    data.appendValue2D(dest.getX(), dest.getY());
                    _connectionData = data;
                    Line2D.Float probeLine = new Line2D.Float(source, dest);
                    ProbeInfo probeInfo = ((VmProbeModel) this.getModel()).getProbeInfo();
                    _probeDir = _connection.getArrowDirection(probeLine, probeInfo == null ? false : probeInfo.isReversed());
                }
            }
        }
    }

    /**
     * Refreshes the active flag, then forces the connection to be resolved again. This also
     * reloads gdata, so it has to come before updatePrimitive, which returns at once while gdata
     * is null, and both run before the superclass layout.
     */
    public void layoutView() throws WmiNoReadAccessException
    {
        WmiModel model = this.getModel();
        // check to see if the probe is still active (may not give
        // complete data if it isn't)
        if (model != null)
        {
            WmiAttributeSet attr = model.getAttributesForRead();
            if (attr instanceof VmProbeModel.ProbeAttributeSet)
                _active = ((VmProbeModel.ProbeAttributeSet) attr).isActive();
        }
        // Update the connection data
        _connection = null; // make sure we grab the latest connection
        this.getProbeConnection();
        this.updatePrimitive();
        super.layoutView();
    }

    public boolean isActive()
    {
        return _active;
    }

    /**
     * Caches one text layout per direction. The eight corner directions share two glyphs, and
     * getRotationForArrow turns them to the right orientation; any direction not listed falls back
     * to the right arrow.
     */
    private WmiTextLayout getFlowArrow(ProbeDirection probeDir)
    {
        WmiTextLayout arrow = _arrows.get(probeDir);
        if (arrow == null)
        {
            switch (probeDir)
            {
                case UP:
                    arrow = WmiTextLayout.createTextLayout(UP_ARROW, ARROW_FONT, getDocumentView(), true);
                    break;
                case DOWN:
                    arrow = WmiTextLayout.createTextLayout(DOWN_ARROW, ARROW_FONT, getDocumentView(), true);
                    break;
                case LEFT:
                    arrow = WmiTextLayout.createTextLayout(LEFT_ARROW, ARROW_FONT, getDocumentView(), true);
                    break;
                case RIGHT:
                    arrow = WmiTextLayout.createTextLayout(RIGHT_ARROW, ARROW_FONT, getDocumentView(), true);
                    break;
                case UP_LEFT:
                case LEFT_DOWN:
                case DOWN_RIGHT:
                case RIGHT_UP:
                    arrow = WmiTextLayout.createTextLayout(UP_LEFT_ARROW, ARROW_FONT, getDocumentView(), true);
                    break;
                case UP_RIGHT:
                case LEFT_UP:
                case DOWN_LEFT:
                case RIGHT_DOWN:
                    arrow = WmiTextLayout.createTextLayout(UP_RIGHT_ARROW, ARROW_FONT, getDocumentView(), true);
                    break;
                default:
                    arrow = WmiTextLayout.createTextLayout(RIGHT_ARROW, ARROW_FONT, getDocumentView(), true);
                    break;
            }
            this._arrows.put(probeDir, arrow);
        }
        return arrow;
    }

    /**
     * This is used to compute the rotation angle (in radians) for rotated arrows
     * @param probeDir
     * @return the rotation angle in radians, 0 if no rotation is needed
     */
    private static double getRotationForArrow(ProbeDirection probeDir)
    {
        double rot = 0;
        // UP_LEFT and UP_RIGHT keep the glyph as it is. LEFT_* turns it a quarter turn
        // counter-clockwise on screen, DOWN_* turns it half a turn, and RIGHT_* a quarter turn
        // clockwise, since Java2D angles grow from +x toward +y, which points down the screen.
        switch (probeDir)
        {
            case LEFT_DOWN:
            case LEFT_UP:
                rot = -(Math.PI/2);
                break;
            case DOWN_RIGHT:
            case DOWN_LEFT:
                rot = Math.PI;
                break;
            case RIGHT_UP:
            case RIGHT_DOWN:
                rot = (Math.PI/2);
                break;
        }
        return rot;
    }

    /**
     * Recomputes everything drawContents paints, in this order: connector data and its primitive,
     * label text, connection point, flow arrow placement, then the label layouts. It takes a read
     * lock unless the caller already holds the write lock, and releases only a lock it took
     * itself.
     */
    @Override
    protected void updatePrimitive()
    {
        if (this.gdata == null)
            return;

        super.updatePrimitive();

        VmProbeModel probe = (VmProbeModel) getModel();
        if (probe == null)
            return;
        boolean ownsWrite = WmiModelLock.ownsWriteLock(probe);
        if (!ownsWrite)
        {
            WmiModelLock.readLock(probe, true);
        }

        try
        {
            probe = (VmProbeModel) getModel();

            updateConnectionData();

            // With no connector there is nothing to place, so labels and arrow keep the state of
            // the previous pass; the finally block still releases the lock.
            if (_connectionData == null)
                return;

            G2DPrimitiveFactory.getInstance().updatePrimitive(this, _connectionData, _connectionPrimitive);

            // first, determine the name of the variable to display
            String value = null;
            boolean isFlow = false;

            // Components "x" and "y" give the label "x, y", and the probe counts as a flow if any
            // component is a flow. Without probe info the label falls back to the probe variable,
            // and "i" or "tau" mark it as a flow.
            ProbeInfo probeInfo = probe.getProbeInfo();
            if (probeInfo != null)
            {
                for (ProbeComponent component : probeInfo.getProbedComponents())
                {
                    if (value == null)
                    {
                        value = component.getDisplayName();
                    }
                    else
                    {
                        value += ", " + component.getDisplayName();
                    }

                    if (component.isFlow())
                    {
                        isFlow = true;
                    }
                }
            }
            else
            {
                value = probe.getProbeVariable();
                if (value != null)
                {
                    isFlow = value.equals("i") || value.equals("tau");
                }
            }

            // Path and count both come from _connectionData, so index count - 1 is the last point
            // of the path.
            float[][] points = _connectionPrimitive != null ? _connectionPrimitive.getPath() : null;
            int count = _connectionData != null ? _connectionData.getValueCount(0) : 0;
            if (points != null && count > 0)
            {
                // we're always interested in the point of connection with
                // the icon, which is the last point in the connection
                // array
                _connectionPoint = new Point2D.Float(points[0][count - 1], points[1][count - 1]);
            }
            else
            {
                _connectionPoint = null;
            }

            // if this probe shows current flow, we need to work out
            // where (if anywhere) to draw the arrow
            if (isFlow && _connectionPrimitive != null)
            {
                // The arrow sits beside the last segment, from point count-2 (end) to the
                // connection point (mid). A mostly vertical segment centres the arrow horizontally
                // on it and puts it above or below the connection point depending on which side
                // the line comes from. Otherwise it goes left or right of that point. For example,
                // end (0,0) and mid (100,10) is horizontal, so startX = 97 - width and startY = 5
                // + baseline/4.
                if (points != null && count > 1)
                {
                    // take the last segment out of the path and place the
                    // arrow alongside it, near the connection point
                    float startX = 0;
                    float startY = 0;
                    float endX = points[0][count - 2];
                    float endY = points[1][count - 2];
                    float midX = points[0][count - 1];
                    float midY = points[1][count - 1];
                    _flowArrow = getFlowArrow(_probeDir);
                    if (Math.abs(midX - endX) < Math.abs(midY - endY))
                    {
                        startX = 0.5f * (endX + midX) - 0.5f * _flowArrow.getWidth();
                        startY = endY < midY ? midY - ARROW_OFFSET : midY + _flowArrow.getBaseline();
                    }
                    else
                    {
                        startX = endX < midX ? midX - ARROW_OFFSET - _flowArrow.getWidth() : midX + ARROW_OFFSET;
                        startY = 0.5f * (endY + midY) + 0.25f * _flowArrow.getBaseline();
                    }
                    _arrowPosition = new Point((int) startX, (int) startY);
                }
            }
            else
            {
                _flowArrow = null;
            }

            // Only the text after the last dot is kept, so "a.b.c" becomes "c"; a dot at position
            // 0 leaves the string unchanged.
            String variableName = value != null ? value : "";
            if (variableName != null)
            {
                int pos = variableName.lastIndexOf('.');
                if (pos > 0)
                {
                    variableName = variableName.substring(pos + 1);
                }

                _probeVariable = WmiTextLayout.createTextLayout(variableName, LABEL_FONT, getDocumentView());
            }

            // A null name keeps the previous name layout.
            String name = probe.getProbeName();
            if (name != null)
            {
                _name = WmiTextLayout.createTextLayout(name, LABEL_FONT, getDocumentView());
            }
        }
        catch (WmiNoReadAccessException e)
        {
            WmiErrorLog.log(e);
        }
        finally
        {
            if (!ownsWrite)
            {
                WmiModelLock.readUnlock(probe);
            }
        }

    }

    /**
     * The publisher becomes the connection directly, without addProbeView registration, and the
     * connector and primitive are rebuilt under the same lock rules as updatePrimitive. That
     * method calls updateConnectionData again itself.
     */
    public void connectionUpdateNotify(VmConnectionManager.VmConnectionPublisher publisher)
    {
        WmiModel model = this.getModel();
        if (model != null)
        {
            boolean ownsWrite = WmiModelLock.ownsWriteLock(model);
            if (!ownsWrite)
            {
                WmiModelLock.readLock(model, true);
            }
            try
            {
                this._connection = publisher;
                this.updateConnectionData();
                this.updatePrimitive();
            }
            catch (WmiNoReadAccessException ex)
            {
                WmiErrorLog.log(ex);
            }
            finally
            {
                if (!ownsWrite)
                {
                    WmiModelLock.readUnlock(model);
                }
            }
        }
    }

    /**
     * Renames need no action here, because layoutView resolves the connection by name again each
     * time.
     */
    public void publisherUpdateNotify(String oldName, String newName) throws WmiNoWriteAccessException
    {
    }

    /**
     * Widens the box by the wider of the two labels and makes it taller by the variable label's
     * height; unlike getExtendedBounds it does not grow upward for the name.
     */
    public Rectangle getPrintBounds()
    {
        Rectangle bounds = this.getBounds();
        bounds.width += Math.max(_name != null ? _name.getWidth() : 0, _probeVariable != null ? _probeVariable.getWidth() : 0);
        bounds.height += _probeVariable != null ? _probeVariable.getHeight() : 0;
        return bounds;
    }

    /**
     * Labels hang to the right of the oval, the name above and the variable below, so the box
     * grows right by the widest label, up by the name's height and down by the variable's. For
     * example, bounds (0,0,20,20), a variable label 30x12 and a name 40x10 give (0,-10,60,42).
     */
    public Rectangle2D getExtendedBounds()
    {
        Rectangle2D src = this.getBounds2D();
        Rectangle2D dest = new Rectangle2D.Double(src.getX(), src.getY(), src.getWidth(), src.getHeight());
        int extraWidth = 0;
        int extraHeight = 0;
        int extraY = 0;

        if (this._probeVariable != null)
        {
            extraHeight = _probeVariable.getHeight();
            extraWidth = _probeVariable.getWidth();
        }
        if (this._name != null)
        {
            int nameHeight = _name.getHeight();
            int nameWidth = _name.getWidth();
            extraY = 0 - nameHeight;
            extraHeight += nameHeight;
            if (nameWidth > extraWidth)
            {
                extraWidth = nameWidth;
            }
        }
        dest.setRect(dest.getX(), dest.getY() + extraY, dest.getWidth() + extraWidth, dest.getHeight() + extraHeight);

        return dest;
    }

    @Override
    public void drawContents(Graphics2D graphics, G2DGraphicsState graphicsState)
    {
        // Probes are hidden globally through VmShowProbes. The colour and composite are saved
        // first because the drawing below changes both, and they are restored at the end.
        if (!VmShowProbes.showProbes()) // While still listed in the document, if
                                        // probes are not to be shown, just
                                        // return.
            return;

        Color originalColor = graphics.getColor();
        Composite originalComposite = graphics.getComposite();

        if (!isActive())
        {
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.3f));
        }

        if (_connectionData != null)
        {
            graphics.setColor(Color.BLACK);
            graphics.setStroke(CONNECTOR_STROKE);
            _connectionPrimitive.drawOutline(graphics, this);
        }

        if (_connectionPoint != null)
        {
            graphics.setColor(Color.RED);
            graphics
                    .fillRect((int) (_connectionPoint.getX() - ARROW_OFFSET), (int) (_connectionPoint.getY() - ARROW_OFFSET), 2 * ARROW_OFFSET, 2 * ARROW_OFFSET);
        }

        graphics.setColor(Color.BLACK);

        if (_probeVariable != null)
        {
            Rectangle2D probeBounds = getBounds2D();
            int height = _probeVariable.getHeight();
            // The variable label starts at the oval's bottom-right corner, one label height lower.
            _probeVariable.draw(graphics, (int) probeBounds.getMaxX(), (int) probeBounds.getMaxY() + height);
        }

        if (_name != null)
        {
            Rectangle2D bounds = getBounds2D();
            // The name label starts at the oval's top-right corner.
            _name.draw(graphics, (int) bounds.getMaxX(), (int) bounds.getMinY());
        }

        // The oval is painted after the connector, so it covers the start of the dashed line at
        // its centre.
        super.drawContents(graphics, graphicsState);

        if (_flowArrow != null && _arrowPosition != null)
        {
            // The arrow is drawn on a copy of the graphics, so its translate and rotate do not
            // affect later drawing; the copy is disposed afterwards.
            Graphics2D g2 = (Graphics2D) graphics.create();
            g2.setColor(Color.DARK_GRAY);
            g2.translate(_arrowPosition.x, _arrowPosition.y);

            double rotation = getRotationForArrow(_probeDir);
            if (rotation != 0)
            {
                // Integer arithmetic: width 20, height 30 and baseline 24 give midy 18 and the
                // pivot (10, -9) relative to the arrow origin.
                int w = _flowArrow.getWidth();
                int h = _flowArrow.getHeight();
                int offset = _flowArrow.getBaseline();
                int midx = w;
                int midy = h - (offset/2);
                // rotate about a point near the middle of the arrow glyph
                g2.rotate(rotation, midx / 2, -midy / 2);
            }
            _flowArrow.draw(g2, 0, 0);

            g2.dispose();
        }

        graphics.setComposite(originalComposite);
        graphics.setColor(originalColor);
    }

    /**
     * Last connection point computed by updatePrimitive; null until a connector path exists.
     */
    public Point2D getConnectionPoint()
    {
        return this._connectionPoint;
    }

    /**
     * Anything a probe can attach to: resolution code yields connection views, diagram connectors
     * and icon views. It supplies the connection point for a given probe centre and the arrow
     * direction for the connector line, and it keeps track of registered probe views.
     */
    public interface VmProbeConnection
    {
        public Point2D getProbeConnectionPoint(Point2D source);

        public String getProbeConnectionName();

        public void addProbeView(VmProbeView probeView);

        public void removeProbeView(VmProbeView probeView);

        public WmiMathDocumentView getDocumentView();

        /**
         * Determines which side of the probe path should be drawn first.
         * 
         * @param probeConnectionPoint
         *            the probe connection point
         * @return true if the horizontal side of the path should be drawn
         *         first
         */
        @Deprecated
        public boolean getDirection(Point2D probeConnectionPoint);
        
        /**
         * forceReverse carries ProbeInfo.isReversed() from updateConnectionData.
         */
        public ProbeDirection getArrowDirection(Line2D probeLine, boolean forceReverse);
    }

    /**
     * Open polyline primitive for the probe connector: it copies each point's x and y into
     * fdata[0] and fdata[1], computes the polyline bounds and clears the cached shapes so they are
     * rebuilt from the new points. Null data sets length to 0.
     */
    public static class ConnectorPrimitive extends VmConnectionView.ConnectorPrimitive
    {
        @Override
        public void update(G2DAbstractView view, GfxArray data)
        {
            closed = false;

            if (data != null)
            {
                length = data.getValueCount(0);
                fdata = new float[2][length];
                for (int i = 0; i < length; i++)
                {
                    double[] point = data.getPoint2Dv(i);
                    fdata[0][i] = (float) point[0];
                    fdata[1][i] = (float) point[1];
                }
            }
            else
            {
                length = 0;
            }

            bounds = G2DLineModel.computePolylineBounds(data);
            shape = null;
            closedShape = null;
        }
    }
}
