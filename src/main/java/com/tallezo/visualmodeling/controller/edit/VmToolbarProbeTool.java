package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingTool;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.util.ResourceLoader;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * <code>VmToolbarProbeTool</code> implements the functionality required for
 * attaching probes to icons. This implementation provides cues to the user
 * that they are in probe mode (changed cursor and connector markers, for
 * example), and only offers items that may have probes attached. Essentially,
 * this implementation provides the logic for determining which icon connector
 * should have the probe attached and then delegates the actual work of
 * creating the probe to <code>{@link VmAttachProbe}</code>.
 * 
 */
public class VmToolbarProbeTool extends G2DDrawingTool {

    private static final String CURSOR_IMAGE = "com/tallezo/visualmodeling/controller/edit/resources/probe32.gif";
    /**
     * Built once in the static block and shared by every tool instance, so the image is loaded
     * only once per class load.
     */
    private static final Cursor CURSOR;

    private WmiMouseInputAdapter listener;

    static {
        Image cursorImage =
            ResourceLoader.getResourceAsImage(CURSOR_IMAGE);
        // The hotspot (0,27) puts the click point near the lower left of the 32 pixel image, at
        // the probe tip, not at the top left corner.
        CURSOR = Toolkit.getDefaultToolkit().createCustomCursor(cursorImage, new Point(0,27), "Vm Toolbar Probe Tool");
    }

    private class ToolbarProbeMouseListener extends WmiMouseInputAdapter {
    	/**
    	 * Connection currently highlighted by this tool, or null. Only one connection is
    	 * highlighted at a time.
    	 */
    	private G2DAbstractView _lastConnectionView = null;
    	/**
    	 * Highlight flags the connection had before this tool changed them. They are restored when
    	 * the pointer leaves it or a click ends the tool.
    	 */
    	private int _lastHighlightState = 0;

    	/**
         * Indicates whether a mouse click should attach a probe to the
         * current selection (<code>true</code>), or to the connector or
         * connection under the pointer (<code>false</code>).
         */
        private boolean _useSelection = false;
        private VmConnectorMarker _marker = null;
        /**
         * Connector currently marked. While it is non-null, a click attaches to it ahead of any
         * connection.
         */
        private VmIconView.VmConnectorPlaceholder _lastConnector = null;

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.tallezo.mathdoc.controller.WmiMouseInputAdapter#mousePressed
         * (java.awt.event.MouseEvent)
         */
        public void mousePressed(MouseEvent mouseEvent) {
            // Resolved before the branches. Only the selection branch uses it.
            WmiPositionedView view = getCanvasView(mouseEvent);
            if (_useSelection) {
                // Attach a probe to the drawing selection, if the document
                // allows it; otherwise beep.
                WmiMathDocumentView docView = view.getDocumentView();
                WmiSelection selection = docView.getSelection();
                if (selection instanceof WmiDrawingSelection) {
                    WmiModel model = docView.getModel();
                    // Changes happen under the document write lock. The finally block releases it
                    // even when attachment throws.
                    WmiModelLock.writeLock(model, true);
                    try {
                        if (VmAttachProbe.enableProbeAttachment(docView)) {
                            WmiDrawingSelection drawingSelection = (WmiDrawingSelection)selection;
                            VmAttachProbe.attachProbe(drawingSelection);
                        } else {
                            Toolkit.getDefaultToolkit().beep();
                        }
                    } catch (WmiNoReadAccessException ex) {
                        WmiErrorLog.log(ex);
                    } catch (WmiNoWriteAccessException ex) {
                        WmiErrorLog.log(ex);
                    } finally {
                        WmiModelLock.writeUnlock(model);
                    }
                }
            } else if (_lastConnector != null) {
                // The lock is taken on the source icon's model, while the connection branch below
                // locks the whole document.
                WmiModel model = _lastConnector.getSourceIcon().getModel();
                WmiModelLock.writeLock(model, true);
                try {
                    VmAttachProbe.attachProbe(_lastConnector);
                } catch (WmiNoReadAccessException ex) {
                    WmiErrorLog.log(ex);
                } catch (WmiNoWriteAccessException ex) {
                    WmiErrorLog.log(ex);
                } finally {
                    WmiModelLock.writeUnlock(model);
                }
            } else if (_lastConnectionView != null && _lastConnectionView instanceof VmConnectionView) {
            	VmConnectionView connectionView = (VmConnectionView)_lastConnectionView;
            	WmiMathDocumentModel doc = connectionView.getModel().getDocument();
                WmiModelLock.writeLock(doc, true);
                try {
                    VmAttachProbe.attachProbe(connectionView);
                } catch (WmiNoReadAccessException ex) {
                    WmiErrorLog.log(ex);
                } catch (WmiNoWriteAccessException ex) {
                    WmiErrorLog.log(ex);
                } finally {
                    WmiModelLock.writeUnlock(doc);
                }
            }
            // Cleanup runs whether or not a probe was attached, so no highlight or marker outlives
            // the tool.
            if (_lastConnectionView != null) {
            	resetHighlightState(_lastConnectionView, _lastHighlightState);
            }
            if (_marker != null) {
            	_marker.release();
            	_marker = null;
            }
            // Always revert back to the selection tool
            WmiCommand.invokeCommand("Drawing.SelectionTool");
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.tallezo.mathdoc.controller.WmiMouseInputAdapter#mouseMoved(java
         * .awt.event.MouseEvent)
         */
        public void mouseMoved(MouseEvent mouseEvent) {
            G2DCanvasView canvasView = (G2DCanvasView)getCanvasView(mouseEvent);
            // A view whose model is null has been removed from the diagram. Dropping it here keeps
            // later code from resetting highlights on a detached view.
            if (_lastConnectionView != null && _lastConnectionView.getModel() == null) {
            	_lastConnectionView = null;
            }

            if (canvasView instanceof VmDiagramView) {
	            VmDiagramView diagramView = (VmDiagramView)canvasView;
	            Point2D.Float point = new Point2D.Float(mouseEvent.getX(), mouseEvent.getY());

	            // Find the connector nearest to the pointer
	            VmIconView.VmConnectorPlaceholder connector = diagramView.getNearestConnector(
	                point,
                    400.0,
                    null);

                if (connector != null) {
                    // A probe attached to a connector is the top priority, so
                    // make sure we store that information and mark it to the
                    // user:
                    if (connector != _lastConnector) {
						// Get rid of any connection that we might be hovering
						// over:
						if (_lastConnectionView != null) {
							resetHighlightState(_lastConnectionView, _lastHighlightState);
							_lastConnectionView.getDocumentView().repaint();

							_lastConnectionView = null;
							_lastHighlightState = 0;
						}

                        _lastConnector = connector;
                        final VmIconView sourceIcon = connector.getSourceIcon();
                        final WmiMathDocumentView doc = sourceIcon.getDocumentView();
                        // One marker is reused while connectors change, and only its position is
                        // updated.
                        if (_marker == null) {
                            _marker = new VmConnectorMarker() {
                                protected Color getHighlightColor() {
                                    // Uses highlight color 1 for the icon's document, matching the
                                    // highlight flag 1 set on connections.
                                    return G2DGraphicsState.getHighlightColor(1, doc);
                                }
                            };
                        }
                        // The marker is placed at the center of the connector's bounds.
                        Rectangle2D connectorBounds = connector.getBounds2D();
                        Point2D.Double connectorLocation = new Point2D.Double(
                        	connectorBounds.getCenterX(),
                        	connectorBounds.getCenterY()
                    	);
                        _marker.setMarker(
                        	sourceIcon.getDocumentView(),
                        	connector,
                        	connectorLocation
                    	);
                        _useSelection = false;
                    }
                } else {
                	// Get rid of the connector, if there was one
                    if (_lastConnector != null) {
                        _lastConnector.getDocumentView().repaint();
                        _lastConnector = null;
                    }
                    if (_marker != null) {
                        _marker.release();
                        _marker = null;
                    }

                    // If we are not over an icon, then revert back to
                    // selection:
                    G2DView hoverView = diagramView.getChildView2D(point);
                    // Over empty canvas, a click applies to the current drawing selection instead
                    // of any connector or connection.
                    if (hoverView == null) {
                        if (_lastConnectionView != null) {
                            resetHighlightState(_lastConnectionView, _lastHighlightState);
    						WmiMathDocumentView docView = _lastConnectionView.getDocumentView();
    						if (docView != null) {
    							docView.repaint();
    						}
                            
                            _lastConnectionView = null;
                            _lastHighlightState = 0;
                        }
                        _useSelection = true;
                        return;
                    } else if (hoverView instanceof VmConnectionView) {
                        VmConnectionView connectionView = (VmConnectionView)hoverView;
                        // Highlight changes happen only when the pointer moves onto a different
                        // connection.
                        if (connectionView != _lastConnectionView) {
                        	boolean newConnectionUseable;
                            if (_lastConnectionView != null) {
                            	// Clear the highlight state of the last active connection view
                                resetHighlightState(_lastConnectionView, _lastHighlightState);
                            }
                            // Only use this connection view if we can attach a probe to it
                            newConnectionUseable = VmAttachProbe.enableProbeAttachment(connectionView);
                            if (newConnectionUseable) {
                            	_lastConnectionView = connectionView;
                            	// Saves the prior flags before setting flag 1, so
                            	// resetHighlightState can restore them later.
                            	_lastHighlightState = connectionView.getHighlightState();
                            	_lastConnectionView.setHighlightState(1);
                            	_lastConnectionView.getDocumentView().repaint();
                            } else {
                            	_lastConnectionView = null;
                            }
                            
                        }
                        // Any other child view, such as an icon body, leaves the previous target
                        // and _useSelection unchanged.
                        _useSelection = false;
                    }
                }
            }
        }
        /**
		 * Restores the highlight flags of a view to the given state.
		 * <p/>
		 * Both highlight flags (1 and 2) are cleared first, then each flag
		 * set in <code>highlightState</code> is set again.
		 * @param connectionView the view whose highlight state is restored
		 * @param highlightState the highlight flags to restore
		 */
		private void resetHighlightState(G2DAbstractView connectionView,
				int highlightState) {
			// clear both highlight flags
			connectionView.clearHighlightState(2);
			// Both flags are cleared before reapplying, so flags the probe tool added are removed
			// even if they were set before. Example: a state of 2 ends with only flag 2 set.
			connectionView.clearHighlightState(1);
			// if we had either state set initially, set it again
			if ((highlightState & 2) != 0) {
				connectionView.setHighlightState(2);
			}
			if ((highlightState & 1) != 0) {
				connectionView.setHighlightState(1);
			}
		}
    };
    
    /**
     * Creates a new <code>VmToolbarProbeTool</code> for the specified
     * controller.
     * 
     * @param controller
     *            the drawing context for the active view
     */
    public VmToolbarProbeTool(G2DDrawingContext controller) {
        super(controller);
        this.listener = new ToolbarProbeMouseListener();
    }

    public Cursor createCursor() throws WmiNoReadAccessException {
        return CURSOR;
    }

    /**
     * There is no hover state to clean up here; mousePressed already clears the marker and
     * highlight before switching tools.
     */
    public void notifyToolLostFocus() throws WmiNoWriteAccessException {
    }

    public G2DAttributeSet getAttributes() throws WmiNoReadAccessException {
        // The implementation for this class does not require any attribute set
        // to be specified.
        return null;
    }

    /**
     * One adapter serves as both the click and motion listener, so hover state set in mouseMoved
     * is what mousePressed acts on.
     */
    public MouseListener getMouseListener() {
        return this.listener;
    }

    public MouseMotionListener getMouseMotionListener() {
        return this.listener;
    }
}
