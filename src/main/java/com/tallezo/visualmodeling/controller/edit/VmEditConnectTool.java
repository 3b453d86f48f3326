package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.maplesim.plugin.element.MapleSimConnectionHandle;
import com.tallezo.maplesim.plugin.event.MapleSimEditEvent;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingTool;
import com.tallezo.mathdoc.controller.graphics2d.G2DSelectionTool;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelAdapter;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmInputDialog;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.controller.view.VmShowProbes;
import com.tallezo.visualmodeling.controller.view.VmViewOpenComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmLineModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmCanvasView;
import com.tallezo.visualmodeling.view.VmConnectionManager;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.visualmodeling.view.VmProbeView;
import com.tallezo.visualmodeling.view.VmRenderable;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.MouseInfo;
import java.awt.Paint;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

public class VmEditConnectTool extends G2DDrawingTool {

    private static final double DISTANCE_HIT_THRESHOLD = 20.0;
    private static final double LINE_DISTANCE_HIT_THRESHOLD = 16.0;
    public static final double SQUARED_DISTANCE_HIT_THRESHOLD = DISTANCE_HIT_THRESHOLD * DISTANCE_HIT_THRESHOLD;
    public final static String CONNECT_TOOL_UNDO_KEY = "Create_connection_undo";
    private final static String CREATE_PROBE_UNDO_KEY = "Attach_probe_undo";
    private final static Boolean DEBUG_CONNECTION = Boolean.FALSE; //Set to true for additional info console messages

    /**
     * Constant indicates how to draw the outline for the probe.
     */
    public static final G2DPaintValue PROBE_OUTLINE = G2DPaintValue.createFlatColorPaintValue(0);

    /**
     *  Constant indicates how to fill in the probe shape.
     */
    public static final G2DPaintValue PROBE_FILL = G2DPaintValue.createFlatColorPaintValue(0xddddff);

    public static final float PROBE_SIZE = 14;

    protected VmLineModel _insertModel;
    protected VmConnectionView _insertView;
    private VmConnectionPath _connectionPath;
	protected CompatibilityCheck _check;
    protected VmIconView.VmConnectorPlaceholder _startPin;
	private VmIconView.VmConnectorPlaceholder _lastPinUnderMouse;
	protected static VmIconView.VmConnectorPlaceholder _pinUnderMouse;
    private static VmProbeView _probe = null;
    private static VmProbeView.VmProbeConnection _probeConnection = null;

    /**
     * Flag to indicate whether or not a point is already in place where the mouse is when
     * you are editing a connection
     */
    private static boolean _lastPointIsPending = false;

	//Highlight marker for the connector pin under the mouse
	private VmConnectorMarker _marker = null;

	private final MouseListener _mouseListener = new ConnectorMouseListener();
    private final MouseMotionListener _motionListener = new ConnectorMotionListener();
    private final MouseWheelListener _wheelListener = new ConnectorMouseWheelListener();
    private final KeyListener _keyListener = new ConnectorToolKeyListener();
    private final WmiModelListener undoListener = new UndoListener();
    private VmLineSegment.LineStyle connectionStyle = VmPinTool.getConnectionStyle();

    private static VmEditConnectTool _instance = null;

    private static WmiResourcePackage _overrideResources = null;
	private static boolean _armUndoOnReset = false;

    public VmEditConnectTool(G2DDrawingContext context) {
        super(context);
        _instance = this;
        _check = createDefaultCompatibilityCheck();
    }

    protected WmiResourcePackage getOverrideResources() {
        if (_overrideResources == null) {
            _overrideResources = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.controller.edit.resources.Edit");
        }
        return _overrideResources;
    }

    public String mapResource(String key) {
        String value = null;
        WmiResourcePackage overrideResources = getOverrideResources();
        if (overrideResources != null) {
            value = overrideResources.getStringForKey(key);
        }
        if (value == null) {
            value = super.mapResource(key);
        }
        return value;
    }

    public MouseListener getMouseListener() {
        return _mouseListener;
    }

    public MouseMotionListener getMouseMotionListener() {
        return _motionListener;
    }

    public KeyListener getKeyListener() {
    	return _keyListener;
    }

    public MouseWheelListener getMouseWheelListener() {
        return this._wheelListener;
    }

    /**
     * Called when focus is lost from the tool.  Stops and removes connections,
     * releases pin mouse-over highlighting
     *
     * @throws WmiNoWriteAccessException
     */
    public void notifyToolLostFocus() throws WmiNoWriteAccessException {

    	if (_insertModel != null) {
    		if (_insertView != null) {
    			WmiMathDocumentModel document = _insertModel.getDocument();
    			if (document != null) {
    				rollBack(document);
    			}
    			reset();
    		}
    	}
    }

    /**
     * Removes the undo listener and rolls back the connection in progress. Rollback happens only
     * for a connection this tool created and only if the write lock is gotten. The pending updates
     * are reverted, the open edit is closed and undone, and redo is cleared so the half-made
     * connection cannot be redone.
     */
    private void rollBack(WmiMathDocumentModel document) throws WmiNoWriteAccessException {
    	document.removeModelListener(undoListener);
    	if (_armUndoOnReset && WmiModelLock.writeLock(document, true)) {
    		try {
    			document.revertPendingUpdates();
    			document.endUndoableEdit();
    			WmiUndoManager mgr = document.getUndoManager();
    			mgr.undo();
    			mgr.clearRedo();
    		} finally {
    			WmiModelLock.writeUnlock(document);
    		}
    	}
    }

    public Cursor createCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    protected void reset(MouseEvent event) {
        reset();
    }

    protected void reset() {
        if (_insertView != null) {
        	releaseMouse(_insertView);
        }
    	if (_marker != null) {
    		_marker.release();
    		_marker = null;
    	}
        _insertModel = null;
        _insertView = null;
        _connectionPath = null;
        _lastPointIsPending = false;
        _lastPinUnderMouse = null;
        // Resetting the check to the default restores plain pin checking for the next connection.
        // If it were left in place, the compatibility rule from the previous start pin would keep
        // filtering pins under the mouse.
        _armUndoOnReset = false;
        _check = createDefaultCompatibilityCheck();
    }

    public VmConnectionView getConnectionView() {
    	return _insertView;
    }

    /**
     * Default implementation of this function et up by the view components to
     * perform validation of connection compatibility for the purposes of connection extension.
     *
     * When creating a new connecton, this method returns null which leads to pin compatibility
     * checking by default.
     *
     * @return compatibility check interface
     */
    protected CompatibilityCheck createDefaultCompatibilityCheck() {
    	return null;
    }

    private void updateConnectionType(InputEvent event) {
        VmLineSegment.LineStyle style = VmPinTool.getConnectionStyle();
        if (style != null) {
            boolean controlDown = event.isControlDown();
            boolean metaDown    = event.isMetaDown();
            // The platform modifier is Command on Mac and Ctrl elsewhere. It swaps GAMMA with ZED
            // and turns AUTO into NAUTO for as long as the key is held.
            if ((RuntimePlatform.isMac() ? metaDown : controlDown) != false) {
                switch (style) {
                    case GAMMA :
                        style = VmLineSegment.LineStyle.ZED;
                        break;

                    case ZED :
                        style = VmLineSegment.LineStyle.GAMMA;
                        break;

                    case AUTO :
                        style = VmLineSegment.LineStyle.NAUTO;
                        break;

                    // For this case, we want the default.
                    case NAUTO :
                    default :
                        break;
                }
            }
            // The active path is redrawn only when the effective style changes, so repeated key
            // events with the same modifiers do nothing.
            if (style != connectionStyle) {
            	connectionStyle = style;
            	if (_connectionPath != null && _insertView != null) {
            		_connectionPath.updateActiveLineStyle(connectionStyle);
            		_insertView.setConnectionPath(_connectionPath);
            		WmiMathDocumentView documentView = _insertView.getDocumentView();
            		if (documentView != null) {
            			documentView.repaint();
            		}
            	}
            }
        }
    }

    /**
     * @return the connector placeholder under the mouse in edit mode.
     */
    public static VmIconView.VmConnectorPlaceholder getPinUnderMouse() {
		return _pinUnderMouse;
	}

    protected void startLine(Point pt) throws WmiNoReadAccessException, WmiNoWriteAccessException,
            WmiNoUpdateAccessException {
    	connectionStyle = VmPinTool.getConnectionStyle();
        WmiMathDocumentView docView = _pinUnderMouse.getDocumentView();
        WmiMathDocumentModel docModel = (WmiMathDocumentModel) docView.getModel();
        VmCanvasView canvasView = (VmCanvasView) docView.getNearestChildView(pt);

        if (canvasView != null) {
        	// A candidate placeholder stands for an existing wire that can be extended, so no new
        	// model is created for it. The else branch reuses that wire's view and model.
        	if (!(_pinUnderMouse instanceof VmIconView.VmCandidateConnectorPlaceholder)) {
	        	_insertModel = createInsertModel(docModel);

		        if (_insertModel instanceof VmConnectionModel) {
		            String connectorName = _pinUnderMouse.getConnectorName();
	                VmConnectionModel connectionModel = (VmConnectionModel) _insertModel;
	                connectionModel.setStartPinName(connectorName);
		        }

	            WmiCompositeModel compositeModel = (WmiCompositeModel) canvasView.getModel();
	            compositeModel.appendChild(_insertModel);

	            String undoTitle = mapResource(CONNECT_TOOL_UNDO_KEY);
	            // The undoable edit opened here stays open until updateDocument closes it after
	            // finishLine, or until the key listener reverts it. The undo listener is attached
	            // so that an undo or redo during drawing resets the tool.
	            docModel.startUndoableEdit(undoTitle);
	            docModel.addModelListener(undoListener);
	            // End-point validation is switched off only for this update, because the new
	            // connection has a start pin but no end pin yet. It is switched back on right
	            // after.
	            VmConnectionModel.enableEndPointValidation(false);
	            docModel.update(undoTitle);
	            VmConnectionModel.enableEndPointValidation(true);

	            WmiModelObserver observer = _insertModel.getObserver();
	            _insertView = null;
	            // A model can have several observers, one per document view. The loop picks the
	            // connection view that belongs to the same document as the canvas under the mouse.
	            // If none exists, a view is built and appended by hand.
	            while (observer != null) {
	            	if (observer instanceof VmConnectionView) {
	            		VmConnectionView cv = (VmConnectionView) observer;
        				WmiMathDocumentView cvDocView = cv.getDocumentView();
        				WmiMathDocumentView canvasDocView = canvasView.getDocumentView();
        				if (cvDocView == canvasDocView) {
        					_insertView = cv;
        					break;
        				}
	            	}
	                observer = observer.getNextObserver();
	            }

	            if(_insertView == null){
	            	_insertView = new VmConnectionView(_insertModel, canvasView.getDocumentView());
	                _insertView.updateView();
	                _insertView.layoutView();
	                canvasView.appendView(_insertView);
	            }
	            _connectionPath = new VmConnectionPath(_insertView, _pinUnderMouse);
	            _insertView.setConnectionPath(_connectionPath);
	            // Splitting is inhibited while the line is pending so that the half-drawn wire is
	            // not split by intermediate clicks.
	            _insertView.setSplitInhibit(true);
	            _insertView.setPendingStartPin(_pinUnderMouse);
	            _startPin = _pinUnderMouse;

	            if (canvasView != null) {
	            	//Create a compatibility check here
	        		VmConnectionManager.VmConnectionPublisher vicp = ((VmDiagramView)canvasView).getConnector(_insertView.getStartPinName());
	        		if (vicp instanceof VmIconView.VmConnectorPlaceholder) {
	        			VmIconView.VmConnectorPlaceholder dirConnector = (VmIconView.VmConnectorPlaceholder) vicp;
	        			_check = createCompatibilityCheck(_insertView.getStartPinName(), dirConnector);
	        		}
	            }

    		} else {
    			//There's an available connection extender so create a CompatibilityCheck
    			_insertView = ((VmIconView.VmCandidateConnectorPlaceholder)_pinUnderMouse).getConnection();
    			_insertModel = (VmLineModel) _insertView.getModel();
    			boolean endPin = false;
    			if (canvasView != null) {
        			String conn = null;
        			VmIconView.VmConnectorPlaceholder dirConnector = null;
	    			//Create a compatibility check here
	        		VmConnectionManager.VmConnectionPublisher vicp = ((VmDiagramView)canvasView).getConnector(_insertView.getStartPinName());
	        		if (vicp instanceof VmIconView.VmConnectorPlaceholder) {
	        			dirConnector = (VmIconView.VmConnectorPlaceholder) vicp;
	        			if(dirConnector.getConnectorName() == null){
	        				dirConnector = null;
	        			}
	        			conn = _insertView.getStartPinName();
	        		}
	        		//check startpin null -> could be either side
	        		if (dirConnector == null) {
	        			vicp = ((VmDiagramView)canvasView).getConnector(_insertView.getEndPinName());
	        			if (vicp instanceof VmIconView.VmConnectorPlaceholder) {
	        				dirConnector = (VmIconView.VmConnectorPlaceholder) vicp;
	        				endPin = true;
	        			}
	        			conn = _insertView.getEndPinName();
					}

	        		if(dirConnector != null){
	        			_check = createCompatibilityCheck(conn, dirConnector);
	        			_startPin = dirConnector; //need this further down
	        			if(endPin) _insertView.setStartPinName(_insertView.getEndPinName());
	        			// The end is cleared so that the extension can be finished on a new pin.
	        			_insertView.setEndPinName(null);
	        			_connectionPath = new VmConnectionPath(_insertView, _startPin);
	        			_insertView.setConnectionPath(_connectionPath);
					}
    			}
    		}

        }
    }


    protected CompatibilityCheck createCompatibilityCheck(String conn, VmIconView.VmConnectorPlaceholder dirConnector) throws WmiNoReadAccessException {
    	return new PinCompatibilityCheck(conn, dirConnector);
    }

	protected VmConnectorMarker createConnectorMarker(VmIconView.VmConnectorPlaceholder pin) {
		//Create default connection marker
		return new VmConnectorMarker();
	}

    protected void finishLine() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView docView = _pinUnderMouse.getDocumentView();
        // The placeholder is committed before its location and bounds are read.
        _pinUnderMouse.commitPlaceholder();
        Point2D pt = _pinUnderMouse.getLocation();

		if (DEBUG_CONNECTION) {
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmEditConnectTool.class, "Finish line at point (" + pt.getX() + "," + pt.getY() + ")");
		}

		int startIndex = 0;
		int endIndex = 0;
		boolean failed = false;
		// With no check, both indices stay 0 and the connection is still made; only a warning is
		// logged.
		if (_check != null) {
			int[] indices = _check.getConnectionIndices(_pinUnderMouse);
			if (indices != null) {
				startIndex = indices[0];
				endIndex = indices[1];
				if (DEBUG_CONNECTION) {
					WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmEditConnectTool.class, "start index = " + startIndex  + ", end index = " + endIndex);
				}
			} else {
				//The index query was cancelled
				failed = true;
			}
		} else {
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmEditConnectTool.class, "unable to perform compatibility check");
		}

		Point p = new Point((int) pt.getX(), (int) pt.getY());
    	VmCanvasView canvasView = (VmCanvasView) docView.getNearestChildView(p);
    	if (canvasView != null) {
	    	Rectangle2D bds = _pinUnderMouse.getBounds2D();
	    	// The end point is the centre of the pin bounds, rounded to whole pixels. For bounds
	    	// 10..14 by 20..25 it is (12, 23).
	    	double x0 = 0.5 * (bds.getMinX() + bds.getMaxX());
	    	double y0 = 0.5 * (bds.getMinY() + bds.getMaxY());
	    	Point endPoint = new Point((int)Math.round(x0), (int)Math.round(y0));
	    	// If a floating point is already following the mouse, it is moved onto the pin instead
	    	// of adding a duplicate point.
	    	if (_lastPointIsPending) {
				_connectionPath.moveLastPoint(endPoint);
	        }
	        else {
	            _connectionPath.addPoint(endPoint, connectionStyle);
	        }
	    	_connectionPath.calculateEndDirection(_pinUnderMouse);

	    	//Only create a pin to pin connection if there is something in the connection path
	    	if (!failed && _connectionPath.getSize() > 0) {
	    		_insertView.setPendingStartPin(_startPin, startIndex);
	    		_insertView.setPendingEndPin(_pinUnderMouse, endIndex);
	            _insertView.commit();
				// Connection update notices go only to an end that received an index; 0 means a
				// scalar end.
				if (startIndex > 0) {
					_insertView.connectionUpdateNotify(_startPin);
				}
				if (endIndex > 0) {
					_insertView.connectionUpdateNotify(_pinUnderMouse);
				}
				VmConnectionModel connModel = (VmConnectionModel)_insertView.getModel();
				VmDocumentModel docModel = (VmDocumentModel)connModel.getDocument();
				MapleSimConnectionHandle handle = VmPluginTools.createConnectionHandle(connModel);
				docModel.addPendingEditNotification(new MapleSimEditEvent(handle, MapleSimEditEvent.EventType.AddConnection));
				docView.repaint();
	    	} else {
	    		//Throw out the connection since it was invalid
	    		WmiCompositeModel parent = _insertModel.getParent();
	    		// A cancelled index query or an empty path removes the pending model from its
	    		// parent, so no dangling connection is left in the document.
	    		try {
					parent.removeChild(_insertModel);
				} catch (WmiModelIndexOutOfBoundsException e) {
					WmiErrorLog.log(e);
				}
	    	}

	        //allow the tool to be reset regardless
	        reset();
    	}
    }

    /**
     * Create VmLineModel in the passed in model. This model should be a child of some
     * container.
     *
     * This method is expected to set the paint attributes on the new model. It will automatically
     * be appended to the model.
     *
     * @param docModel
     * @return new line-like model
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     * @throws WmiNoUpdateAccessException
     */
    protected VmLineModel createInsertModel(WmiMathDocumentModel docModel) throws WmiNoReadAccessException,
            WmiNoWriteAccessException, WmiNoUpdateAccessException {
        VmLineModel connectionModel = new VmConnectionModel(docModel, null);

        G2DPaintValue paint = getLinePaint();
        if (paint != null) {
        	WmiAttributeSet attribs = connectionModel.getAttributes();
        	if (attribs instanceof G2DDefaultAttributeSet) {
        		((G2DDefaultAttributeSet) attribs).setOutline(paint);
            	connectionModel.setAttributes(attribs);
        	}
        }
        // This flag lets Escape, Delete or Backspace roll back the undoable edit opened in
        // startLine. reset clears it.
        _armUndoOnReset = true;
        return connectionModel;
    }

    protected G2DPaintValue getLinePaint() throws WmiNoReadAccessException {
    	G2DPaintValue paint = null;
    	/*
         * If a pin is highlighted, check if the icon has an outline color. If an outline color
         * is present we will use that as the line color; otherwise, fall back to a default color.
         */
    	VmIconView _sourceIcon = (_pinUnderMouse != null) ? _pinUnderMouse.getSourceIcon() : null;
       	if (_sourceIcon != null) {
            List<VmRenderable> fRenderables = _sourceIcon.getRenderList();

            // The first renderable with a solid Color outline sets the wire colour. Gradient or
            // other paints are skipped.
            for (VmRenderable vr : fRenderables) {
            	G2DGraphicsState graphicsState = vr.getState();
                if (graphicsState != null) {
                    Paint c = graphicsState.getOutlinePaint();
                    if (c instanceof Color) {
                    	paint = G2DPaintValue.createFlatColorPaintValue(((Color) c).getRGB());
                        break;
                    }
                }
            }
        }

       	if (paint == null) {
       		// With no usable outline the line defaults to black. Digital input icons use a
       		// distinct purple, 0x7f007f.
       		int colorValue = 0x000000;
       		String modelName = (_sourceIcon != null) ? _sourceIcon.getModelName() : null;
       		if ((modelName != null) && modelName.equals("Modelica.Electrical.Digital.Interfaces.DigitalInput")) {
       			//Digital inputs get their own default line color
       			colorValue = 0x7f007f;
       		}
   			paint = G2DPaintValue.createFlatColorPaintValue(colorValue);
       	}

        return paint;
    }

    private void updateDocument(WmiMathDocumentModel docModel) throws WmiNoUpdateAccessException {
        // The undo listener is detached before the edit is closed. If it were still attached, undo
        // notifications from closing the edit would reset the tool.
        docModel.removeModelListener(undoListener);

        docModel.update(mapResource(CONNECT_TOOL_UNDO_KEY));
        docModel.endUndoableEdit();

        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    /**
     * @return true if the user is currently editing a connection or a pin marker is shown.
     */
    public boolean isActive() {
        return _marker != null || _connectionPath != null;
    }

    public static VmProbeModel createProbe(String name, VmProbeView.VmProbeConnection probeConnection, ProbeInfo probeInfo) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    	VmProbeModel rPm = null;
        // The pointer's screen position is made relative to the document view. For a pointer at
        // (500, 300) and a view at (100, 50), the point is (400, 250).
        PointerInfo pi = MouseInfo.getPointerInfo();
        WmiMathDocumentView docView = probeConnection.getDocumentView();
        Point p = pi.getLocation();
        Point o = docView.getLocationOnScreen();
        Point pt = new Point(p.x - o.x, p.y - o.y);
        // Probes are only made through the last constructed tool instance. When none exists, null
        // is returned.
        if(_instance != null){
        	_instance.createProbe(probeConnection, pt);
        	WmiModel m = (_probe != null) ? _probe.getModel() : null;
        	if(m instanceof VmProbeModel){
        		rPm = (VmProbeModel) m;
        		rPm.setProbeName(name);

        		//If the probe info already has probed components, don't add anything to it
        		List<ProbeComponent> probedComponents = probeInfo.getProbedComponents();
        		// Existing probed components are kept. Otherwise the first scalar quantity is
        		// chosen, meaning one with no dimensions or with dimensions {1}, and a copy of it
        		// is stored.
        		if(probedComponents == null || probedComponents.size() == 0){

        			//get all the connection components directly from the probeInfo object
        			List<ProbeComponent> allProbedComponents = VmAttachProbe.getQuantities(probeInfo.getAllComponents());
        			if (allProbedComponents != null && allProbedComponents.size() > 0) {
	        			ProbeComponent compToAdd = null;
	        			//look for a scalar quantity
	        			for (ProbeComponent component : allProbedComponents)
	        			{
	        				int[] dimensions = component.getDimensions();
	        				if (dimensions == null) {
	        					compToAdd = component;
	        					break;
	        				} else if (dimensions.length == 1 && dimensions[0] == 1) {
	        					compToAdd = component;
	        					break;
	        				}
	        			}
	        			if (compToAdd != null) {
	        				List<ProbeComponent> connectionComponents = new ArrayList<ProbeComponent>();
	        				connectionComponents.add(compToAdd.copy());
	        				probeInfo.setProbedComponents(connectionComponents);
	        			}
        			}
        		}
        		rPm.setProbeInfo(probeInfo);
        	}
        }

        return rPm;
    }

    /**
     * Use this method to create a probe at the current mouse position. It will have a
     * default size at that position.
     *
     *
     * @param conn VmProbeConnection to hold probe, if compatible with probe view
     * @param pt Point indicate current probe view center
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public void createProbe(VmProbeView.VmProbeConnection conn, Point pt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    	Point2D pc = conn.getProbeConnectionPoint(pt);

    	// A null attach point means the connection refuses a probe at this position, and nothing
    	// is created.
    	if (pc != null) {
    		createProbe(conn, pc, pt);
    	}
    }

    /**
     * Use this method to create a probe that is connected specifically to the passed in
     * probe connection. The provided point, pt, will end up at the center of the probe symbol.
     * pc is the point returned by VmProbeConnection.getProbeConnectionPoint.
     *
     * @param conn VmProbeView.VmProbeConnection
     * @param pc Point2D on connection for probe attach point
     * @param pt Point location for center of probe symbol
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private void createProbe(VmProbeView.VmProbeConnection conn, Point2D pc, Point pt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    	GfxMutableArray data = GfxArrayFactory.createEmptySingleStructureArrayF();
        // The probe data is a square of PROBE_SIZE centred on pt. With size 14 and pt (100, 100),
        // the origin is (93, 93) and the extent is 14 by 14.
        float len = PROBE_SIZE;
        float half = 0.5f * len;
        data.appendValue2F(pt.x - half, pt.y - half);
        data.appendValue2F(len, len);

		// The model is created and the undoable edit is opened only on the first call. Later calls
		// from mouse moves only update the pending data of the same view.
		if (_probe == null) {
			_probeConnection = conn;
			final WmiMathDocumentView docView = WmiMathDocumentView.getActiveDocumentView();
			VmDocumentModel docModel = (VmDocumentModel) docView.getModel();
			final WmiPositionedView canvasView = docView.getNearestChildView(new Point(0, 0));
			if (canvasView instanceof VmCanvasView && docView instanceof VmDocumentView) {
				String context = ((VmDocumentView) docView).getDiagramContext();
				VmProbeModel probe = new VmProbeModel(docModel, data);
				probe.setContext(context);
				probe.addAttribute(VmProbeModel.CONNECTION_NAME_KEY, _probeConnection.getProbeConnectionName());
				if(!(conn instanceof VmConnectionView)){
					probe.addAttribute(VmProbeModel.PROBE_TYPE_KEY, VmProbeModel.ProbeType.PortTap);
				}
				docModel.addProbe(context, probe);
				docView.resetSelectionOnUpdate();

				try {
					// Probes are made visible before the update so that the new probe view exists
					// and can be found by getProbeView.
					if (!VmShowProbes.showProbes()) {
	                    VmShowProbes.toggleProbes();
	                }
					String undoTitle = mapResource(CREATE_PROBE_UNDO_KEY);
					docModel.startUndoableEdit(undoTitle);
					docModel.update(undoTitle);

                    _probe = VmProbeView.getProbeView(probe, docView);
				} catch (WmiNoUpdateAccessException e) {
					WmiErrorLog.log(e);
				}
			}
		}

        if (_probe != null) {
        	_probe.setProbeConnection(conn);
            _probe.setPendingData(data);
        }
    }

    private void commitProbe() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // This closes the undoable edit opened when the probe was first created. Clearing _probe
        // ends probe placement mode for both listeners.
        VmProbeModel pm = (VmProbeModel) _probe.getModel();
        WmiMathDocumentModel docModel = pm.getDocument();
        GfxArray data = _probe.getPendingData();
        if (data instanceof GfxMutableArray) {
            GfxMutableArray a = (GfxMutableArray) data;
            data = a.commitToArray();
        }
        pm.setDataArray(data);
        String undoTitle = mapResource(CREATE_PROBE_UNDO_KEY);
        try {
			docModel.update(undoTitle);
		} catch (WmiNoUpdateAccessException e) {
			WmiErrorLog.log(e);
		}
		docModel.endUndoableEdit();
        _probe = null;
        _probeConnection = null;
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    /**
     * Returns the dimension of the specified pin. This dimension is represented in
     * Dag form. Symbolic dimensions are resolved against the parameters of the
     * owning icon and the constants of its submodel where possible.
     *
     * @param pin specified in system to determine dimension
     * @return Dag dimension.
     * @throws WmiNoReadAccessException
     */
    public static Dag getPinDimension(VmIconView.VmConnectorPlaceholder pin) throws WmiNoReadAccessException {
    	Dag dd = null;
        VmIconView view = (pin != null) ? pin.getSourceIcon() : null;
        VmIconModel iconModel = (view != null) ? (VmIconModel) view.getModel() : null;

        // A dimension is read only for index 0 or below, which covers unindexed pins. Indexed pins
        // return null and are treated as scalar.
        int connectorIndex = (pin != null) ? pin.getConnectorIndex() : -1;
        if (connectorIndex <= 0 && iconModel != null) {
        	VmIconModel.VmIconAttributeSet attrs = (VmIconModel.VmIconAttributeSet) iconModel.getAttributesForRead();
        	dd = attrs.getDimensions();
        	if (dd != null) {
        		WmiMathDocumentView docView = view.getDocumentView();
        		WmiView docChildView = (docView != null) ? docView.getNearestChildView(new Point(0, 0)) : null;
				if (docChildView instanceof VmDiagramView) {
					VmDiagramModel diagModel = ((VmDiagramModel) docChildView.getModel());
	        		String connectorName = pin.getConnectorName();
	        		// The connector name is trimmed after its last dot to get the owning icon. For
	        		// example, "R1.p" looks up the icon "R1". A name without a dot, or a leading
	        		// dot, leaves the dimension unresolved.
	        		int ix = (connectorName != null) ? connectorName.lastIndexOf('.') : -1;
	        		if (ix > 0) {
	        			connectorName = connectorName.substring(0, ix);
	        			iconModel = diagModel.getIcon(connectorName);
	        			if (iconModel != null) {
		        			//We need to find the value of the parameter in the dimension field, and obtain it's value.
	        				//First we need to obtain the list of parameters from the component icon here, and then
	        				//from the submodel
	        				List parms = null;
	        				attrs = (VmIconModel.VmIconAttributeSet) iconModel.getAttributesForRead();
	        				String submodelName = attrs.getModelName();
	        				VmSubmodel submodel = ((VmDocumentModel) diagModel.getDocument()).getSubmodel(submodelName);
	        				List fConstants = null;
	    					if (submodel != null) {
	    						VmSubmodel.VmSubmodelAttributeSet attr = (VmSubmodel.VmSubmodelAttributeSet) submodel.getAttributesForRead();
	    						fConstants = attr.getConstants();
	    					}
		        			if (attrs != null) {
		        				parms = attrs.getParameters();
		        				// Icon parameters come before submodel constants in the merged
		        				// list used to resolve symbolic sizes.
		        				if (parms != null || fConstants != null) {
		        					if (parms != null && fConstants != null) {
		        						//merge these two lists together into one
		        						List merged = new ArrayList();
		        						merged.addAll(parms);
		        						merged.addAll(fConstants);
		        						parms = merged;
		        					} else if (fConstants != null) {
		        						parms = fConstants;
		        					}
		        					dd = VmAttachProbe.resolveNumeric(null, dd, parms);
								}
				    		}
        				}
        			}
        		}
        	}
        }

        if (DEBUG_CONNECTION) {
            String msg = "[]";
            if (dd != null) {
                msg = DagBuilder.lPrint(dd);
            }
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmEditConnectTool.class, "probe dimension = " + msg);
        }
        return dd;
    }

    /**
     * Predicate returns true if there are no dimensions or if no numeric
     * dimension evaluates to zero.
     *
     *
     * @param dimensions to evaluate for connector
     * @return boolean indicating whether the dimensions are valid
     */
    private static boolean hasDimensions(Dag dimensions) {
    	boolean ok = true;
    	if (dimensions != null) {
    		for (int i = 0, len = dimensions.getLength(); i < len; ++i) {
    			Dag d = dimensions.getChild(i);
    			if (DagUtil.isNumber(d)) {
    				try {
    					ok = DagUtil.parseInt(d) != 0;
    					if (!ok) {
    						break;
    					}
    				}
    				catch (NumberFormatException ex) {
    					WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING, VmEditConnectTool.class, "Unexpected dimension: " + d);
    				}
    			}
    		}
    	}
		return ok;
    }

    /**
     * Interface for performing compatibility checks between pins during connection
     * creation or extension. An example usage would be multi-phase vs single phase
     * pins.
     */
    public interface CompatibilityCheck {
    	/**
    	 * This method returns true if the passed in pin is compatible with the
    	 * pin the interface was constructed with.
    	 *
    	 * @param check pin (potential connection termination point
    	 * @return boolean indicating whether the pins are compatible
    	 * @throws WmiNoReadAccessException
    	 */
    	boolean isCompatible(VmIconView.VmConnectorPlaceholder check) throws WmiNoReadAccessException;

    	/**
    	 * This method returns a string representing the "pin class". For pin to
    	 * pin compatibility checking the return value would be the class name of
    	 * the pin.
    	 *
    	 * This method can return null. The isCompatible method should
    	 * check for nulls.
    	 *
    	 * @return string indicating pin type
    	 */
    	String getPinClass();

    	/**
    	 * This method returns a 2-element index of connector indexes being used
    	 * Non-zero values only appear when the compatibility check represents
    	 * multiple pins rather than one.
    	 *
    	 * @param check pin (potential connection termination point)
    	 * @return 2-element array of integers, or null if the operation was cancelled
    	 * @throws WmiNoReadAccessException
    	 */
        int[] getConnectionIndices(VmIconView.VmConnectorPlaceholder check) throws WmiNoReadAccessException;

        /**
         * Returns the original connector (the pin for which the compatibility
         * check was constructed).
         *
         * @return reference connector
         */
        VmIconView.VmConnectorPlaceholder getReferenceConnector();
    }

    /**
     * This CompatibilityCheck implementation compares pins by their dimensions and
     * base class. Single phase pins cannot be connected to multi-phase plugs, and
     * both pins must provide the same set of components.
     */
    public static class PinCompatibilityCheck implements CompatibilityCheck {

        private String _sourcePin;
    	private String _pinClass;
		private Dag _dimdag;
		private VmIconView.VmConnectorPlaceholder _reference;

		public PinCompatibilityCheck(String sourcePin, VmIconView.VmConnectorPlaceholder reference) throws WmiNoReadAccessException {
			_reference = reference;
			_pinClass = getPinClass(reference);
			_dimdag = VmEditConnectTool.getPinDimension(reference);
            _sourcePin = sourcePin;
		}

		public VmIconView.VmConnectorPlaceholder getReferenceConnector() {
			return _reference;
		}

		public boolean isCompatible(VmIconView.VmConnectorPlaceholder check) throws WmiNoReadAccessException {
			boolean ok = false;
			String checkClass = getPinClass(check);
			if (_pinClass != null && checkClass != null) {
				//If one of these pins are completely single phase and the other is completely multi-phase, prevent the collapse
				if (!isSinglePhase(_pinClass) || !isMultiPhase(checkClass)) {
					if (!isSinglePhase(checkClass) || !isMultiPhase(_pinClass)) {
	    				Dag checkdag = VmEditConnectTool.getPinDimension(check);

	    				//If a dimension cannot be obtained, don't allow for an overlapping connection
	    				if (!VmEditConnectTool.hasDimensions(checkdag)) {
	    					return false;
	    				}

						//Make sure the class and dimensions are the same for each pin
		    			ok = (checkdag == null || checkScalar(checkdag)) || (_dimdag == null || checkScalar(_dimdag));
		    			if (!ok) {
		    				// Two list dimensions are compared element by element on their data
		    				// strings. A null entry on the candidate side matches anything, so a
		    				// candidate of length 3 with all null data matches any reference of
		    				// length 3.
		    				if (DagUtil.isList(checkdag) && DagUtil.isList(_dimdag)) {
		    					if (checkdag.getLength() != _dimdag.getLength()) {
		    						ok = false;
		    					} else {
		    						//Dag.equals doesn't work because evaluation is required
			    					ok = true;
			    					for (int i = 0, len = checkdag.getLength(); i < len; ++i) {
			    						Dag c = checkdag.getChild(i);
			    						String s1 = (c != null) ? c.getData() : null;
			    						c = _dimdag.getChild(i);
			    						String s2 = (c != null) ? c.getData() : null;
			    						if (s1 != null && !s1.equals(s2)) {
			    	    					ok = false;
			    	    					break;
			    						}
			    					}
		    					}
		    				} else {
		    					//Dimensions that are not both lists are not compared
		    					ok = true;
		    				}
		    			}
			    		//If they are both connectable, make sure that the intersection between the two sets of components is the same size
			    		//as each set of components.
			    		if (ok) {
	    					// Both pin classes must expose the same number of components and share
	    					// all of them. Equal lengths plus a full-size intersection means the
	    					// two component sets match.
	    					ProbeComponent[] originalComponents = VmAttachProbe.getComponents(_pinClass);
	    					ProbeComponent[] checkComponents = VmAttachProbe.getComponents(checkClass);
	    					if (originalComponents.length != checkComponents.length) {
	    						ok = false;
	    					} else {
	    						List<ProbeComponent> intersected = VmAttachProbe.intersect(originalComponents, checkComponents);
	    						ok = intersected.size() == originalComponents.length;
	    					}
	    				}
					}
				}
			}
			return ok;
		}

		private boolean checkScalar(Dag dag) {
			// A null dimension counts as scalar.
			boolean scalar = dag == null;
			if (!scalar) {
				scalar = DagUtil.isList(dag);
				if (scalar) {
					scalar = (dag.getLength() == 1);
					if (scalar) {
						scalar = DagUtil.isInt(dag.getChild(0));
						if (scalar) {
							scalar = DagUtil.parseInt(dag.getChild(0)) == 1;
						}
					}
				}
			}
			return scalar;
		}

		private boolean isSinglePhase(String className)
		{
			return (className.equals("Modelica.Electrical.Analog.Interfaces.PositivePin") ||
					className.equals("Modelica.Electrical.Analog.Interfaces.NegativePin") ||
					className.equals("Modelica.Electrical.Analog.Interfaces.Pin"));
		}

		private boolean isMultiPhase(String className)
		{
			return (className.equals("Modelica.Electrical.MultiPhase.Interfaces.PositivePlug") ||
					className.equals("Modelica.Electrical.MultiPhase.Interfaces.NegativePlug") ||
					className.equals("Modelica.Electrical.MultiPhase.Interfaces.Plug"));
		}

		private String getPinClass(VmIconView.VmConnectorPlaceholder pin) throws WmiNoReadAccessException {
			VmIconView view = (pin != null) ? pin.getSourceIcon() : null;
	        VmIconModel iconModel = (view != null) ? (VmIconModel) view.getModel() : null;
	        return (iconModel != null) ? iconModel.getModelName() : null;
		}

		public Dag getDimension() {
			return _dimdag;
		}

		public String getPinClass() {
			return _pinClass;
		}

        public String getSourcePinName() { return _sourcePin; }

		/**
		 * Two element array of the connection indices required when either
		 * or both ends of the connection require an index.
		 *
		 * This method is meant to be overridden when different methods for
		 * obtaining the indices is required.
		 *
		 * @param check pin (potential connection termination point)
		 * @return 2-element array of integers where 0 values are used for a scalar end,
		 *         or null if the user cancelled
		 * @throws WmiNoReadAccessException
		 */
		public int[] getConnectionIndices(VmIconView.VmConnectorPlaceholder check) throws WmiNoReadAccessException {
			int[] indices = {0, 0};
			Dag checkdag = VmEditConnectTool.getPinDimension(check);

			boolean scalar = checkScalar(_dimdag);
			boolean checkScalar = checkScalar(checkdag);
			// An index is asked for only when exactly one end is scalar. If both ends are scalar,
			// or both are vectors, the result stays {0, 0}.
			if (scalar != checkScalar) {
				if (scalar) {
					// The reference end is scalar and the candidate is a vector, so the index goes
					// into the end slot, indices[1].
					int ix = queryIndex(check.getConnectorName(), checkdag);
					if (ix > 0) {
						indices[1] = ix;
					} else {
						//The user cancelled the operation
						indices = null;
					}
				} else if (checkScalar) {
					// The candidate is scalar and the reference is a vector, so the index goes
					// into the start slot, indices[0].
					int ix = queryIndex(_sourcePin, _dimdag);
					if (ix > 0) {
						indices[0] = ix;
					} else {
						//The user cancelled the operation
						indices = null;
					}
				}
			}


			return indices;
		}

		public int queryIndex(String conn, Dag dimdag) {
			int index = -1;
			// Only one-dimensional sizes are asked about. For any other shape, and for any
			// non-integer size, -1 is returned, which the caller treats as a cancel.
			if (dimdag != null && dimdag.getLength() == 1) {
				Dag index1 = dimdag.getChild(0);
				// Type 2 is the integer Dag type also checked by DagUtil.parseInt below.
				if (index1.getType() == 2) {
					int len = DagUtil.parseInt(index1);
					VmInputDialog dialog = new VmInputDialog("com.tallezo.visualmodeling.controller.edit.resources.Edit", VisualModelerFrameWindow.getInstance());
					dialog.setOptionType(1);
					dialog.setMessage("select_connection_index_message", new String[] {conn, Integer.toString(len)});
					int res = dialog.showDialog();
					// A dialog result of 1 leaves index at -1, which the caller treats
					// as a cancel.
					if (res != 1) {
						String s = dialog.getInput();
						try {
							index = Integer.parseInt(s);
							//If the value isn't in range, present the dialog again
							if (index < 1 || index > len) {
								//In the case of an invalid value, beep and redisplay the dialog to obtain a valid value
								Toolkit.getDefaultToolkit().beep();
								index = queryIndex(conn, dimdag);
							}
						} catch (NumberFormatException e) {
							//In the case of an invalid value, beep and redisplay the dialog to obtain a valid value
							Toolkit.getDefaultToolkit().beep();
							index = queryIndex(conn, dimdag);
						}
					}
				}
			}

			return index;
		}
    }




    private class UndoListener extends WmiModelAdapter {

    	public void redoNotify(WmiUndoableEdit edit) {
    		reset();
    	}

    	public void undoNotify(WmiUndoableEdit edit) {
    		reset();
    	}

    }

    private class ConnectorToolKeyListener extends KeyAdapter {

    	public void keyPressed(KeyEvent event) {

    		updateConnectionType(event);

    		//Escape, delete and backspace cancel the connection in progress
    		boolean mod = false;
    		int keyCode = event.getKeyCode();

    		if (keyCode == KeyEvent.VK_ESCAPE ||
    			keyCode == KeyEvent.VK_DELETE ||
    			keyCode == KeyEvent.VK_BACK_SPACE ) {
    			mod = true;
    		}

    		if (mod && _connectionPath != null) {
    			if (_insertModel != null) {
    	        	WmiMathDocumentModel document = _insertModel.getDocument();
    	        	if (document != null) {
    	        		try {
    	        			rollBack(document);
    	        		} catch (WmiNoWriteAccessException e) {
    	        			WmiErrorLog.log(e);
    	        		}
    	        	}
    			}
	        	// Reset and consume happen even when the lock was not obtained or the wire was
	        	// pre-existing, so the key always ends the drawing.
	        	reset();
	        	event.consume();
    		}

    	}

    	public void keyReleased(KeyEvent event) {
    		updateConnectionType(event);
    	}
    }

    protected class ConnectorMouseWheelListener implements MouseWheelListener {

        public void mouseWheelMoved(MouseWheelEvent e) {
            int mask = InputEvent.CTRL_MASK;
            if (RuntimePlatform.isMac()) {
                // On a Mac, it is the CMD KEY
                mask = InputEvent.META_MASK;
            }

            // check if the Ctrl Key is pressed
            if ((e.getModifiers() & mask) != 0) {
                int wheelRotation = e.getWheelRotation();
                if (wheelRotation < 0) {
                    // Zoom IN
                    WmiCommand.invokeCommand("View.VmZoomIn");
                } else {
                    // Zoom OUT
                    WmiCommand.invokeCommand("View.VmZoomOut");
                }
                e.consume();
            }
        }
    }

    /**
     * Drawing tool mouse motion listener that highlights the connector pin under
     * the mouse and updates the connection line or the pending probe while moving.
     *
     * @see VmEditConnectTool#startLine(Point)
     * @see VmEditConnectTool#finishLine()
     */
    private class ConnectorMotionListener extends DrawingToolMotionListener {

        private ConnectorMotionListener() {
            super(VmEditConnectTool.this);
        }

        public void mouseDragged(MouseEvent e) {
            // A drag acts like a move only while drawing or placing a probe. Otherwise drags are
            // left to the base tool.
            if (_connectionPath != null || _probe != null) {
                mouseMoved(e);
            }
        }

        public void mouseMoved(MouseEvent e) {
            if (_probe != null) {
                Point pt = e.getPoint();
                G2DCanvasView cv = (G2DCanvasView) getCanvasView(e);
                WmiMathDocumentView docView = cv.getDocumentView();
                WmiMathDocumentModel docModel = (WmiMathDocumentModel) docView.getModel();

                // This "move" is just a mouse move before the click, so don't add the
                // selection to the undo buffer.
                 if (_probeConnection == null)
                	_probeConnection = _probe.getProbeConnection();
                if (WmiModelLock.writeLock(docModel, true)) {
                    try {
                    	createProbe(_probeConnection, new Point(pt.x, pt.y));
                    } catch (WmiNoReadAccessException e1) {
                        WmiErrorLog.log(e1);
                    } catch (WmiNoWriteAccessException e1) {
                        WmiErrorLog.log(e1);
                    } finally {
                        WmiModelLock.writeUnlock(docModel);
                    }
                }

                e.consume();
                docView.repaint();
                return;
            }


            boolean isActionTaken = false;

            G2DCanvasView cv = (G2DCanvasView) getCanvasView(e);
            WmiMathDocumentView docView = cv.getDocumentView();
            WmiSelection select = (docView != null) ? docView.getSelection() : null;

            //If we're currently making a selection using the cursor, avoid complicated pin highlighting things
            if (select instanceof WmiDrawingSelection) {
            	if (docView.hasFocus()) {
	            	_pinUnderMouse = null;
		        	if (_marker != null) {
		        		_marker.release();
		        		_marker = null;
		        	}
            	}
            	return;
            }


            if (cv instanceof VmDiagramView) {
            	_lastPinUnderMouse = _pinUnderMouse;
                if (VmPinTool.isConnectorPinEnabled()) {
                    VmCanvasView canvasView = null;
                    boolean isMutable = true;
                    boolean isActive = true;

                    if (docView != null) {
                        canvasView = (VmCanvasView) docView.getNearestChildView(e.getPoint());
                    }
                    WmiMathDocumentModel docModel = (docView != null) ? (WmiMathDocumentModel) docView.getModel() : null;
                    isActive = (canvasView != null && docModel != null);
                    if (isActive) {
                        isMutable = VmCanvasView.isMutable();
                    }
                    if (isActive && isMutable) {
                    	//Get a compatibility check here
                        VmDiagramView dv = (VmDiagramView) cv;
                        // The nearest pin within 20 pixels, 400 squared, is chosen first. A wire
                        // within 16 pixels is tried only when no pin is that close.
                        _pinUnderMouse = dv.getNearestConnector(e.getPoint(), SQUARED_DISTANCE_HIT_THRESHOLD, _check);
                        //If there isn't a pin under the mouse, check for a nearby wire
                        if(_pinUnderMouse == null){
                        	VmIconView.VmConnectorPlaceholder wireFound = dv.getNearestConnection(e.getPoint(), LINE_DISTANCE_HIT_THRESHOLD, _check);
                        	//While drawing a connection, connection extenders are not highlighted
                        	if (_connectionPath != null) {
                        		if (!(wireFound instanceof VmIconView.VmCandidateConnectorPlaceholder)) {
                        			_pinUnderMouse = wireFound;
                        		} else if (!((VmIconView.VmCandidateConnectorPlaceholder)wireFound).isConnectionExtender()) {
                        			_pinUnderMouse = wireFound;
                        		}

                        	} else if (wireFound instanceof VmIconView.VmCandidateConnectorPlaceholder) {
                        		if (((VmIconView.VmCandidateConnectorPlaceholder)wireFound).isConnectionExtender()) {
                        			_pinUnderMouse = wireFound;
                        		}
                        	}

                        }
                    }
                    else {
                        _pinUnderMouse = null;
                    }
                }
                else {
                    _pinUnderMouse = null;
                }

                //Pins with a zero dimension cannot be connected
                if (_pinUnderMouse != null) {
					VmIconView sourceIcon = _pinUnderMouse.getSourceIcon();
					WmiModel m = (sourceIcon != null) ? sourceIcon.getModel() : null;
					WmiMathDocumentModel dm = (m != null) ? m.getDocument() : null;
					if (dm != null) {
						// Dimension lookup needs the document read lock. A pin whose numeric
						// dimension is zero is dropped as a target.
						WmiModelLock.readLock(dm, true);
						try {
							Dag dimensions = VmEditConnectTool.getPinDimension(_pinUnderMouse);
							if (!VmEditConnectTool.hasDimensions(dimensions)) {
								_pinUnderMouse = null;
							}
						} catch (WmiNoReadAccessException e1) {
							WmiErrorLog.log(e1);
						} finally {
							WmiModelLock.readUnlock(dm);
						}
					}
                }

				isActionTaken = (_pinUnderMouse != null);
				// The marker is created or released only when the target pin changes, so hovering
				// over one pin does not rebuild the marker.
				if (_pinUnderMouse != _lastPinUnderMouse) {
					if (_pinUnderMouse != null) {
		        		if (_marker == null) {
		        			_marker = createConnectorMarker(_pinUnderMouse);
		        		}
		        		docView = _pinUnderMouse.getDocumentView();
		            	Rectangle2D bds = _pinUnderMouse.getBounds2D();
		            	double x0 = 0.5 * (bds.getMinX() + bds.getMaxX());
		            	double y0 = 0.5 * (bds.getMinY() + bds.getMaxY());
		            	Point2D pin = new Point2D.Double(x0, y0);
		        		_marker.setMarker(docView, _pinUnderMouse, pin);
		        	} else if (_marker != null) {
		        		_marker.release();
		        		_marker = null;
		        	}
				}
            }

            if (_connectionPath != null) {
                isActionTaken = true;
                int x = e.getX();
                int y = e.getY();
                Point pt = new Point(x, y);
                if (docView != null) {
                	G2DAbstractCanvasView.GridProperties grid = docView.getGridProperties();
                	if (VmPinTool.isSnapToGridEnabled(docView) && grid != null) {
                		grid.snapToGrid(pt);
                	}
                }

                // The first move after a click adds a floating point. Later moves slide that same
                // point until the next click fixes it.
                if (_lastPointIsPending) {
                    _connectionPath.moveLastPoint(pt);
                }
                else {
                    _connectionPath.addPoint(pt, connectionStyle);
                    _lastPointIsPending = true;
                }
        		_insertView.setConnectionPath(_connectionPath);
        		_connectionPath.calculateEndDirection(_pinUnderMouse);
        		if (docView != null) {
        			docView.repaint();
        		}
            }

            if (isActionTaken) {
                updateCursorOnMouseEvent(e);
                e.consume();
            }
        }

    }

    private class ConnectorMouseListener extends DrawingToolMouseListener {

        private ConnectorMouseListener() {
            super(VmEditConnectTool.this);
        }

        @Override
        public void mousePressed(MouseEvent e) {

        	WmiMathDocumentView docView = null;
            Object src = e.getSource();

            if (src instanceof WmiView) {
            	docView = ((WmiView) src).getDocumentView();
            	VmInspectorEditFieldView.resetActiveDocument();
                if (docView != null && (docView != WmiMathDocumentView.getActiveDocumentView())) {
                    WmiMathDocumentView.setActiveDocumentView(docView);
                }
            }
            int buttonNumber = e.getButton();
            int mod = e.getModifiers();
            // Starting or ending a line needs a plain left click, with no Ctrl or Shift and no
            // selection. Any other press on a pin only selects its icon.
            boolean isActionTaken = (buttonNumber == MouseEvent.BUTTON1) && ((mod & (MouseEvent.CTRL_MASK | MouseEvent.SHIFT_MASK)) == 0) &&
            			(docView == null || docView.getSelection() == null);

            //Find canvas upon which mouse event occurs
            VmCanvasView canvasView = null;
            WmiMathDocumentModel docModel = null;
            if (docView != null) {
                canvasView = (VmCanvasView) docView.getNearestChildView(e.getPoint());
            }
            docModel = (docView != null) ? (WmiMathDocumentModel) docView.getModel() : null;
            boolean isActive = (canvasView != null && docModel != null);

            if (isActive) {
                isActive = VmCanvasView.isMutable();
            }
            isActionTaken = isActionTaken && isActive;

            boolean isConsumed = false;
            WmiSelection select = docView.getSelection();
            Boolean isPositionMarkerCaret = (docView.getPositionMarker() instanceof WmiCaret);
            // The base tool handles the press only when no text caret is active and any selection
            // is a drawing selection. Otherwise the event is consumed so equation editing keeps
            // it.
            if (!isPositionMarkerCaret &&  //prevents GC tool from intercepting events during equation editing
            		(select == null || select instanceof WmiDrawingSelection)) { //allows GC tool to continuing behaving as expected once any selection is made
            	super.mousePressed(e);
            } else {
            	isConsumed = true;
            }

            if (_probe != null) {
                isConsumed = true;
                WmiMathDocumentModel model = _probe.getModel().getDocument();
                if (WmiModelLock.writeLock(model, true)) {
                    try {
                        commitProbe();
                    } catch (WmiNoReadAccessException e1) {
                        WmiErrorLog.log(e1);
                    } catch (WmiNoWriteAccessException e1) {
                        WmiErrorLog.log(e1);
                    } finally {
                        WmiModelLock.writeUnlock(model);
                    }
                }
            }
            else if (_pinUnderMouse != null) {

                if (docView == null) {
                    docView = _pinUnderMouse.getDocumentView();
                }

                if (!isActionTaken && _connectionPath == null) {
                	//Selects the attached icon
                	String connectorName = _pinUnderMouse.getConnectorName();
                	VmIconView iconView = null;
                	if (canvasView instanceof VmDiagramView && connectorName != null) {
                		VmDiagramModel diagModel = (VmDiagramModel) ((VmDiagramView) canvasView).getModel();
                		WmiMathDocumentModel document = diagModel.getDocument();
                		WmiModelLock.readLock(document, true);
                		try {
                			VmIconModel icon = diagModel.getIcon(connectorName);
                			if (icon == null) {
                				// A pin name not matching an icon is cut at its last dot to find
                				// the owning icon. The view lookup runs only on this path, so a
                				// name matching an icon directly selects nothing.
                				int ix = connectorName.lastIndexOf(".");
                				if (ix > 0) {
                					icon = diagModel.getIcon(connectorName.substring(0, ix));
                				}
                				iconView = (VmIconView) WmiViewUtil.modelToView(docView, new WmiModelPosition(icon, 0));
                			}
                		} catch (WmiNoReadAccessException e1) {
                			WmiErrorLog.log(e1);
                		} finally {
                			WmiModelLock.readUnlock(document);
                		}
                	}
                	if (iconView != null) {
                		isConsumed = true;
                		G2DSelectionTool selectionTool = docView.getDrawingContext().getToolContext().getSelectionTool();
                		G2DSelection selection = new WmiDrawingSelection(docView);
                		selection.add(iconView);
                		selectionTool.setSelection(canvasView, selection);
                	}
                } else {
                	isConsumed = true;
                    WmiMathDocumentModel model = (WmiMathDocumentModel) docView.getModel();
                    if (WmiModelLock.writeLock(model, true)) {
                        try {
                            if (_connectionPath == null) {
                                startLine(e.getPoint());
                            }
                            else {
                            	String startName = (_startPin != null) ? _startPin.getConnectorName() : null;
                    			String endName = _pinUnderMouse.getConnectorName();

                            	//Ensure that the user isn't trying to make a connection between the same pins
                            	if (endName != null && endName.equals(startName)) {
                            		if (DEBUG_CONNECTION) {
                            			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmEditConnectTool.this, "Blocked creation of connection from " + startName + " to " + endName);
                            		}
                            	} else {
	                                finishLine();
	                                updateDocument(model);

	                                if (DEBUG_CONNECTION) {
	                                	WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO, VmEditConnectTool.this, "Created connection from " + startName + " to " + endName);
	                                }
                            	}
                            }
                        } catch (WmiNoReadAccessException e1) {
                            WmiErrorLog.log(e1);
                        } catch (WmiNoWriteAccessException e1) {
                            WmiErrorLog.log(e1);
                        } catch (WmiNoUpdateAccessException e1) {
                            WmiErrorLog.log(e1);
                        } finally {
                            WmiModelLock.writeUnlock(model);
                        }
                    }
                }
            }
            else if (_connectionPath != null) {
                isConsumed = true;
                G2DCanvasView cv = (G2DCanvasView) getCanvasView(e);
                WmiMathDocumentView docView1 = cv.getDocumentView();
                int x = e.getX();
                int y = e.getY();
                Point pt = new Point(x, y);

                if (VmPinTool.isSnapToGridEnabled(docView)) {
                	G2DAbstractCanvasView.GridProperties grid = docView.getGridProperties();
                	if (grid != null) {
                		grid.snapToGrid(pt);
                	}
                }

                Point2D offset;
                // A click over empty canvas fixes the floating point in place. The next move then
                // adds a new floating point.
                if (_lastPointIsPending) {
                    _lastPointIsPending = false;
                    _connectionPath.moveLastPoint(pt);
                }
                else {
                    _connectionPath.addPoint(pt, connectionStyle);
                }
                _insertView.setConnectionPath(_connectionPath);

                offset = WmiViewUtil.getAbsoluteOffset(cv);
                // Only the canvas area, taken at its absolute offset, is repainted.
                docView1.repaint((int) offset.getX(), (int) offset.getY(), cv.getWidth(), cv.getHeight());
            }
            if (isConsumed) {
            	e.consume();
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            //Eat the mouse release while a connection is being drawn
            if (_insertView != null && _connectionPath != null) {
                e.consume();
            }
        }

        public void mouseClicked(MouseEvent e) {
            int clicks = e.getClickCount();
            if (clicks == 2){
                Object src = e.getSource();
                WmiMathDocumentView docView = null;
                if (src instanceof WmiView) {
                	docView = ((WmiView) src).getDocumentView();
                }
                if(docView != null){
                	boolean success = false;
                	boolean isRecord = false;
                	VmIconView selectedIcon = VmViewOpenComponent.getSelectedIcon(docView);
                	if(selectedIcon != null){
                        WmiModel m = docView.getModel();
                        if(m instanceof VmDocumentModel){
                        	VmDocumentModel docModel = (VmDocumentModel) m;
                    		WmiModelLock.readLock(docModel, true);
                        	try {
                        		// The record flag is read before the attachment is tried, so it is
                        		// known when stepping in.
                        		isRecord = ((VmIconModel)selectedIcon.getModel()).getSubmodel().isRecord();
								success = VmViewOpenComponent.openAttachment((VmIconModel) selectedIcon.getModel(), docModel);
							} catch (WmiNoReadAccessException e1) {
								WmiErrorLog.log(e1);
							} finally {
								WmiModelLock.readUnlock(docModel);
							}
                        }
                        if(!success && VisualModelerFrameWindow.getInstance() != null){
                        	VisualModelerFrameWindow.getNavigationToolbar().stepInto(selectedIcon.getComponentName());
                        	if(isRecord){
                        		//set the active layer when stepping into a record
                        		WmiMathDocumentModel docModel = (WmiMathDocumentModel) docView.getModel();
                    			WmiModelLock.writeLock(docModel, true);
                        		try {
									((VmDocumentView)docView).setActiveLayer(2);
								} catch (WmiNoWriteAccessException e1) {
									WmiErrorLog.log(e1);
								} catch (WmiNoReadAccessException e1) {
									WmiErrorLog.log(e1);
								} finally {
									WmiModelLock.writeUnlock(docModel);
								}
                        	}
                        }
                	}

                }
                e.consume();
            }
        }
    }
}
