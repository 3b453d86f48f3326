/*
 * Draws a hatched, outlined box around each diagram icon that a diagnostics message refers to, so
 * the user can see which components the message is about. The static helpers keep one highlighter
 * per document view in a shared map. setHighlight creates a highlighter on first use and registers
 * it as a highlight painter; createHighlight then moves the navigation toolbar to the message's
 * location and resolves each source path, one component at a time, into per-icon VmViewHighlighter
 * entries held in _list. When the view paints, paint applies the zoom scale and asks each entry to
 * draw, but only entries whose canvas is the diagram currently shown. resetHighlights empties the
 * list, and getActiveMessage returns the last message that was set.
 */
package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.graphics2d.G2DHatchPaint;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DSingleViewHighlighter;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VmDiagnosticHighlighter implements WmiHighlightPainter {

    /**
     * Pixels added on every side of an icon's bounds before filling and outlining, so a 40x20 icon
     * at (10,10) gets a 52x32 box at (4,4).
     */
    private static final int BOUNDS_PADDING = 6;
    /**
     * One highlighter per document view; an entry is added on the first setHighlight and removed
     * by releaseHighlights when the view is closed.
     */
    private static Map<VmDocumentView, VmDiagnosticHighlighter> _diagnosticHighlightMap = new HashMap<VmDocumentView, VmDiagnosticHighlighter>();
    /**
     * Last message passed to createHighlight, possibly null; clear() does not touch it, so
     * getActiveMessage still returns it after resetHighlights.
     */
    private VmDiagnosticsMessage _message;
    /**
     * One entry per icon resolved from the message's sources; createHighlight rebuilds it from
     * scratch and paint reads it.
     */
    private List<VmViewHighlighter> _list = new ArrayList<VmViewHighlighter>();

    // static helper methods for creating the highlighter
    public static void resetHighlights(VmDocumentView documentView) {
        VmDiagnosticHighlighter diagnosticHighlighter = _diagnosticHighlightMap.get(documentView);
        // Does nothing for a view that never had a highlight; otherwise only the boxes go, the
        // message stays, and the repaint removes them from the screen at once.
        if( diagnosticHighlighter != null ) {
            diagnosticHighlighter.clear();
            documentView.repaint();
        }
    }

    public static void setHighlight(VmDocumentView documentView, VmDiagnosticsMessage message) {
        VmDiagnosticHighlighter diagnosticHighlighter = _diagnosticHighlightMap.get(documentView);
        // On first use for a view, the highlighter is stored and registered as a painter once;
        // later calls reuse it, so repeated setHighlight calls do not stack painters on the same
        // view.
        if( diagnosticHighlighter == null ) {
            diagnosticHighlighter = new VmDiagnosticHighlighter();
            _diagnosticHighlightMap.put(documentView, diagnosticHighlighter);
            documentView.addHighlightPainter(diagnosticHighlighter); // add the painter
        }
        diagnosticHighlighter.createHighlight(message);
    }

    public static void releaseHighlights(VmDocumentView documentView) {
        // Drops only the map entry, so the static map no longer holds the closed view; a later
        // setHighlight for the same view would build a new highlighter.
        _diagnosticHighlightMap.remove(documentView);
    }

    public static VmDiagnosticsMessage getActiveMessage(VmDocumentView documentView) {
        // Stays null when no highlighter was ever created for the view, or when the last
        // setHighlight passed a null message.
        VmDiagnosticsMessage retVal = null;
        
        VmDiagnosticHighlighter diagnosticHighlighter = _diagnosticHighlightMap.get(documentView);
        if( diagnosticHighlighter != null ) {
            retVal = diagnosticHighlighter.getMessage();
        }
        
        return retVal;
    }
    
    // constructor is protected so the static helper methods are used
    protected VmDiagnosticHighlighter() {
    }
    
    protected void clear() {
        _list.clear();
    }
    
    protected void createHighlight(VmDiagnosticsMessage message) {
        // Clearing first means a null message, or one whose location is rejected below, leaves no
        // stale boxes behind.
        _list.clear();
        _message = message;
        if( message != null ) {
            String[] sources = null;
            
            VmSubmodel focusModel = null;
            String sourcePath = null;
            
            String location = message.getLocation();
            
            // make sure the navigation toolbar is up to date
            VmNavigationToolbar navBar = VisualModelerFrameWindow.getNavigationToolbar();
            if( navBar != null ) {
                boolean valid = false;
                // Only "Main" or a location starting with "Main." is accepted, and the toolbar
                // gets the path without that root, e.g. "Main.Pump.Valve" becomes "Pump.Valve";
                // any other location leaves focusModel null and nothing is highlighted.
                if( location.equals("Main") ) {
                    navBar.updatePath("");
                    valid = true;
                } else if( location.startsWith("Main.") ) {
                    navBar.updatePath(location.substring("Main.".length()));
                    valid = true;
                }
                
                if( valid ) {
                    // After updatePath the toolbar reports the submodel now shown and its
                    // component path; that path is the prefix stripped from each source below.
                    focusModel = navBar.getActiveSubmodel();
                    sourcePath = navBar.getActiveComponentPath();
                }
            } 
            
            if( focusModel != null ) {
                sources = message.getSources();
                if( sources != null ) {
                    for( int i=0; i<sources.length; i++ ) {
                        String finalSource = sources[i];
                        // A leading "Main." is removed so the source can be compared with
                        // sourcePath, which the toolbar reports without the root.
                        if (finalSource.startsWith("Main.")) {
                            finalSource = finalSource.substring("Main.".length());
                        }
                        createHighlighter(focusModel, sourcePath, finalSource);
                    }
                }
            }
        }
        
        // Repaints even for a null message, so a cleared list shows at once.
        VmDocumentView documentView = VisualModelerFrameWindow.getActiveDocument();
        if( documentView != null ) {
            documentView.repaint();
        }
    }
    
    /**
     * Only sources below the current toolbar path are highlighted. With sourcePath "Pump" and
     * source "Pump.Valve.Seal", the remainder "Valve.Seal" is split at dots: "Valve" is boxed in
     * the focus canvas and the submodel it instantiates becomes the new focus, then "Seal" is
     * boxed inside it. Every level along the path is boxed, not only the last. A source equal to
     * sourcePath, or one not starting with it, adds nothing.
     */
    protected void createHighlighter(VmSubmodel focus, String sourcePath, String finalSource) {
        if( finalSource.startsWith(sourcePath) && (finalSource.length() > sourcePath.length()) ) {
            finalSource = finalSource.substring(sourcePath.length());
            if( finalSource.startsWith(".") ) {
                finalSource = finalSource.substring(1);
            }

            int index = finalSource.indexOf(".");
            while( index > 0 ) {
                String componentName = finalSource.substring(0, index);
                finalSource = finalSource.substring(index+1);
                focus = createHighlighter(focus.getDiagramCanvas(), componentName);
                // A missing component, or one with no submodel, abandons the rest of the path;
                // boxes already added for earlier levels are kept.
                if( focus == null ) {
                    finalSource = null;
                    break;
                }
                index = finalSource.indexOf(".");
            }
            if( focus != null ) {
                // The remainder is empty when the source ends in a dot; there is nothing further
                // to look up.
                if( finalSource.length() > 0 ) {
                    createHighlighter(focus.getDiagramCanvas(), finalSource);
                }
            }
        }
    }
    
    /**
     * Finds componentName in the given diagram under a read lock on the active document, adds a
     * highlighter when the icon has a VmIconView, and returns the submodel the icon instantiates
     * so the caller can descend. Returns null when there is no active document or model, the
     * component is not found, or read access fails.
     */
    protected VmSubmodel createHighlighter(VmDiagramModel model, String componentName) {
        VmSubmodel retVal = null;
        
        VmDocumentView documentView = VisualModelerFrameWindow.getActiveDocument();
        if( documentView != null ) {
            VmDocumentModel docModel = (VmDocumentModel)documentView.getModel();
            if( docModel != null ) {
                // The matching readUnlock in the finally block runs on every path, including when
                // a WmiNoReadAccessException is logged.
                WmiModelLock.readLock(docModel, true);
                try {
                    VmIconModel iconModel = model.findComponent(componentName);
                    if( iconModel != null ) {
                        WmiView view = WmiViewUtil.modelToView(documentView, new WmiModelPosition(iconModel, 0));
                        // The icon's own view is the highlighted view and its parent is taken as
                        // its canvas; paint later compares that canvas with the displayed diagram,
                        // so boxes for icons in other diagrams are not drawn.
                        if( view instanceof VmIconView ) {
                            VmViewHighlighter viewHighlighter = new VmViewHighlighter((G2DMutableView)view, (G2DCanvasView) ((VmIconView)view).getParentView());
                            _list.add(viewHighlighter);
                        }
                        
                        // Returned even when no icon view was found, so the path walk can still
                        // continue into deeper levels.
                        retVal = docModel.getSubmodel(iconModel.getModelName());
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.readUnlock(docModel);
                }
            }             
        }
        
        return retVal;
    }
    
    public VmDiagnosticsMessage getMessage() {
        return _message;
    }
    
    
    // WmiHighlightPainter methods
    public int getBottomBoundary(int i) {
        return 0;
    }

    public Rectangle getBounds() {
        return null;
    }

    public int getDrawingLayer() {
        return 0;
    }

    public int getLeftBoundary(int i) {
        return 0;
    }

    public int getRightBoundary(int i) {
        return 0;
    }

    public int getTopBoundary(int i) {
        return 0;
    }

    public Rectangle[] intersect(int x, int y, int width, int height) {
        return null;
    }

    public boolean isInsideHighlight(Point point) {
        return false;
    }

    /**
     * The zoom factor is a percentage: at 150 the graphics are scaled by 1.5, so icon bounds taken
     * at 100% land where the zoomed icon is drawn. The saved transform is restored at the end so
     * painting that follows is not scaled twice.
     */
    public void paint(Graphics graphics) {
        VmDocumentView documentView = VisualModelerFrameWindow.getActiveDocument();
        if( documentView != null ) {
            Graphics2D g2 = ((Graphics2D)graphics);
            AffineTransform oldAff = g2.getTransform();
            int zoom = documentView.getZoomFactor();
            if( zoom != 100 ) {
                float scaleFactor = 0.01F * zoom;
                AffineTransform scaleAff = AffineTransform.getScaleInstance(scaleFactor, scaleFactor);
                g2.transform(scaleAff);
            }
            // The child view at the document origin is taken as the diagram on screen; if it is
            // not a VmDiagramView nothing is drawn.
            WmiPositionedView posView = documentView.getChildView(new Point(0,0));
            if( posView instanceof VmDiagramView ) {
                VmDiagramView diagramView = (VmDiagramView) posView;
                for (VmViewHighlighter viewHighlighter : _list) {
                    // graphics and g2 are the same object, so the zoom transform applied above
                    // also applies to each entry's drawing.
                    viewHighlighter.paint(graphics, diagramView);
                }
            } 
            g2.setTransform(oldAff);
        }
    }

    public boolean shouldDrawAsHighlighted(WmiView view) {
        return true;
    }
    
    /**
     * Wraps one icon view and the canvas it sits in; the box is recomputed from the icon's current
     * bounds on every paint instead of being stored.
     */
    protected class VmViewHighlighter extends G2DSingleViewHighlighter {
        private G2DCanvasView _canvas;
        
        public VmViewHighlighter(G2DMutableView view, G2DCanvasView canvas) {
            super(view, canvas);
            _canvas = canvas;
        }
        
        /**
         * Does nothing: paint reads the icon's bounds each time, so there is no cached box to
         * update when the bounds change.
         */
        @Override
        protected void handleBoundsUpdate(Rectangle2D oldBounds, Rectangle2D newBounds, int newViewAlignment) {
        }
        
        public void paint(Graphics graphics, VmDiagramView diagramView) {
            // Reference comparison: an entry draws only when its canvas is the very diagram view
            // now displayed.
            if( diagramView == _canvas ) {
                paint(graphics);
            }
        }
        
        @Override
        public void paint(Graphics g) {
            Rectangle2D bounds = null;
            if( view instanceof VmIconView ) {
                bounds = ((VmIconView)view).getViewBounds();
            } 
            
            if( bounds != null ) {
                // Bounds are rounded to whole pixels and then padded, e.g. x 10.4 gives 10 - 6 = 4
                // and width 39.6 gives 40 + 12 = 52.
                int x = (int)Math.round(bounds.getX()) - BOUNDS_PADDING;
                int y = (int)Math.round(bounds.getY()) - BOUNDS_PADDING;
                int w = (int)Math.round(bounds.getWidth()) + (2 * BOUNDS_PADDING);
                int h = (int)Math.round(bounds.getHeight()) + (2 * BOUNDS_PADDING);
                
                // save the current graphics state
                Color oldColor = g.getColor();
                Paint oldPaint = ((Graphics2D)g).getPaint();
                Composite oldComposite = ((Graphics2D)g).getComposite();
                
                // The fill is a forward hatch between two colors, drawn at half alpha so the icon
                // stays visible under it.
                Paint p = new G2DHatchPaint(0xFF8000, 0xFFFFFF, G2DHatchPaint.Pattern.Forward);
                ((Graphics2D)g).setPaint(p);
                
                AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.50F);
                ((Graphics2D)g).setComposite(ac);
                
                // The old composite is restored before the outline, so the border is drawn without
                // the half-alpha blending.
                g.fillRect(x, y, w, h);
                ((Graphics2D)g).setComposite(oldComposite);
                
                // The border uses the same RGB value as the hatch's first color.
                g.setColor(new Color(0xFF8000));
                g.drawRect(x, y, w, h);
                
                // The paint is restored after the color because setColor also replaces the current
                // paint; the other order would leave a plain color paint instead of the saved
                // paint.
                g.setColor(oldColor);
                ((Graphics2D)g).setPaint(oldPaint);
            }
        }
    }
    
}
