/*
 * Finds connection ends in a diagram that lie next to one icon's connector pins, highlights those
 * pins, and attaches the ends on commit. findMatches reads the icon's render list. For each
 * connector placeholder, it scans the connection views in the enclosing diagram view and keeps,
 * per pin, the nearest qualifying end in a shared map. paintMatches and commit both read that map,
 * so findMatches must run first. commit sets each pending pin, commits the connection, then runs
 * diagnostics on the document once.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.controller.edit.VmEditConnectTool;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsTest;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmConnectionManager;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.visualmodeling.view.VmRenderable;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmIconConnectorMatchTool {
    /**
     * Compared against a squared distance, so a pin matches an end closer than the square root of
     * 10, about 3.16 units.
     */
    private static final double MATCH_THRESHOLD = 10;
    private static final int HIGHLIGHT_RADIUS = 8;
    private static final Color HIGHLIGHT = Color.green.darker();
    /**
     * When true, commit logs each connection's name and pin names to the console before committing
     * it.
     */
    private static boolean DEBUG_CONNECTION_MATH = false;

    /**
     * Holds at most one match per icon pin, the closest found; findMatches clears it at the start
     * of each call, but commit leaves it as is.
     */
    private Map<VmIconView.VmConnectorPlaceholder, PinMatch> _matches;

    public VmIconConnectorMatchTool() {
        _matches = new HashMap<VmIconView.VmConnectorPlaceholder, PinMatch>();
    }

    public void findMatches(VmIconView iconView) {
        // Earlier matches are discarded first, so an icon whose parent is not a diagram view, or
        // whose render list is null, ends with an empty map.
        _matches.clear();

        List renderList = iconView.getRenderList();

        VmDiagramView diagram = null;
        WmiCompositeView parentView = iconView.getParentView();
        if(parentView instanceof VmDiagramView){
            diagram = (VmDiagramView) parentView;
        }

        if(diagram != null && renderList != null){
            for(Object item : renderList){
                if(item instanceof VmIconView.VmConnectorPlaceholder){
                    VmIconView.VmConnectorPlaceholder connector = (VmIconView.VmConnectorPlaceholder) item;
                    searchDiagram(diagram, connector);
                }
            }
        }
    }

    private void searchDiagram(VmDiagramView diagram, VmIconView.VmConnectorPlaceholder connector) {
        Point2D pinLoc = connector.getLocation();

        // Only direct children of the diagram that are connection views are examined.
        for(int i=0, n=diagram.getChildCount();i<n;i++){
            WmiView child = diagram.getChild(i);
            if(child instanceof VmConnectionView){
                VmConnectionView conView = (VmConnectionView) child;

                Point2D conStart = conView.getConnectionStartPosition();
                if(conStart != null && isMatch(conStart, pinLoc)){
                    // When the start end moves to the pin, the start pin must be unassigned, and
                    // the far end, the connection's end pin, must be compatible with the pin.
                    String startPin = conView.getStartPinName();
                    String endPin = conView.getEndPinName();
                    if(isUnassigned(diagram, startPin) && isCompatible(diagram, connector, endPin)){
                        // The smaller squared distance wins, and a tie keeps the earlier
                        // connection because the comparison is strict; ends at 8 and then 2 leave
                        // the match at 2.
                        double distance = distance(conStart, pinLoc);
                        PinMatch match = _matches.get(connector);
                        if(match == null || match._distance > distance){
                            _matches.put(connector, new PinMatch(conView, distance, true /* _start */));
                        }
                    }
                } else {
                    // The end is tested only when the start is null or not near the pin, so a
                    // connection whose start is near the pin but fails the pin checks is never
                    // tried at its end.
                    Point2D conEnd = conView.getConnectionEndPosition();
                    if(conEnd != null && isMatch(conEnd, pinLoc)){
                        String startPin = conView.getStartPinName();
                        String endPin = conView.getEndPinName();
                        // Mirrors the start case: the end pin must be unassigned and the start pin
                        // must accept the icon's connector.
                        if(isUnassigned(diagram, endPin) && isCompatible(diagram, connector, startPin)){
                            double distance = distance(conEnd, pinLoc);
                            PinMatch match = _matches.get(connector);
                            if(match == null || match._distance > distance){
                                _matches.put(connector, new PinMatch(conView, distance, false /* _start */));
                            }
                        }
                    }
                }

            }
        }
    }

    public void paintMatches(Graphics2D g2d) {
        for(VmIconView.VmConnectorPlaceholder pin : _matches.keySet()){
            Point2D pinLoc = pin.getLocation();

            // Composite and color are saved and restored for each pin, so the caller's graphics
            // state is unchanged afterwards.
            Composite comp = g2d.getComposite();
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .5f));
            Color color = g2d.getColor();
            g2d.setColor(HIGHLIGHT);
            // Draws a half-transparent disc of radius 8, 16 pixels across, centred on the pin; the
            // int casts truncate the corner coordinates.
            g2d.fillOval((int) (pinLoc.getX() - HIGHLIGHT_RADIUS), (int) (pinLoc.getY() - HIGHLIGHT_RADIUS),
                (2 * HIGHLIGHT_RADIUS), (2 * HIGHLIGHT_RADIUS));
            g2d.setComposite(comp);
            g2d.setColor(color);
        }
    }

    public void commit() throws WmiNoWriteAccessException {
        VmDocumentModel doc = null;

        for(VmIconView.VmConnectorPlaceholder pin : _matches.keySet()){
            PinMatch match = _matches.get(pin);
            VmConnectionView conView = match._connection;

            // The document comes from the first connection whose model belongs to a
            // VmDocumentModel and is not looked up again for later matches.
            if(doc == null){
                WmiMathDocumentModel dmd = conView.getModel().getDocument();
                if(dmd instanceof VmDocumentModel){
                    doc = (VmDocumentModel) dmd;
                }
            }

            // A start match moves the connection's start end to this pin, otherwise its end.
            if(match._connectToStart){
                conView.setPendingStartPin(pin);
            } else {
                conView.setPendingEndPin(pin);
            }

            String name = null;
            WmiModel conModel = conView.getModel();
            if(conModel instanceof VmConnectionModel){
                name = ((VmConnectionModel) conModel).getConnectionName();
            }

            if(DEBUG_CONNECTION_MATH){
                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmIconConnectorMatchTool.class,
                    "connection " + name + " from " + conView.getStartPinName() + " to " + conView.getEndPinName());
            }

            // Each connection is committed on its own, before diagnostics run.
            conView.commit();
        }

        // if we have modified connections above, we should check the diagram
        if(doc != null){
            // Diagnostics run once for all matches, only if a document was found, and a
            // read-access failure is logged rather than thrown.
            try {
                VmDiagnosticsTest.runDiagnostics(doc);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    /**
     * Returns true when the name is null, when the diagram has no placeholder connector under that
     * name, or when that placeholder has no source icon.
     */
    private boolean isUnassigned(VmDiagramView diagramView, String pinName) {
        boolean assigned = false;
        VmConnectionManager.VmConnectionPublisher con = null;

        if(pinName != null){
            con = diagramView.getConnector(pinName);
        }
        if(con instanceof VmIconView.VmConnectorPlaceholder){
            VmIconView.VmConnectorPlaceholder placeholder = (VmIconView.VmConnectorPlaceholder) con;
            assigned = (placeholder.getSourceIcon() != null);
        }

        return !assigned;
    }

    private boolean isCompatible(VmDiagramView diagramView, VmIconView.VmConnectorPlaceholder connector, String pinName) {
        boolean result = false;
        WmiModel diagramModel = diagramView.getModel();
        // The read lock on the diagram model covers the connector lookup and the check, and the
        // finally block releases it even when the check throws.
        WmiModelLock.clearReadExclusionThread();
        WmiModelLock.readLock(diagramModel, true);
        try {
            VmConnectionManager.VmConnectionPublisher con = null;
            if(pinName != null){
                con = diagramView.getConnector(pinName);
            }
            if(con instanceof VmIconView.VmConnectorPlaceholder){
                VmIconView.VmConnectorPlaceholder pin = (VmIconView.VmConnectorPlaceholder) con;
                VmEditConnectTool.PinCompatibilityCheck check =
                    new VmEditConnectTool.PinCompatibilityCheck(pinName, pin);
                // The connection's other pin, given by name and placeholder, is checked against
                // the icon's connector; a null name, a non-placeholder connector or a read-access
                // failure leaves the result false.
                result = check.isCompatible(connector);
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.readUnlock(diagramModel);
        }
        return result;
    }

    // squared distance between the two points
    private double distance(Point2D conStart, Point2D pinLoc) {
        double dX = pinLoc.getX() - conStart.getX();
        double dY = pinLoc.getY() - conStart.getY();
        // No square root is taken: offsets of 3 and 1 give 10, which misses the threshold, while 2
        // and 2 give 8, which matches.
        return (dX * dX + dY * dY);
    }

    private boolean isMatch(Point2D one, Point2D two) {
        return distance(one, two) < MATCH_THRESHOLD;
    }

    /**
     * One candidate for a pin: the connection, its squared distance to the pin, and which end of
     * the connection would attach.
     */
    private static class PinMatch {
        private VmConnectionView _connection;
        private double _distance;
        private boolean _connectToStart;

        private PinMatch(VmConnectionView connection, double distance, boolean startMatchFlag) {
            _connection = connection;
            _distance = distance;
            _connectToStart = startMatchFlag;
        }
    }
}
