package com.tallezo.visualmodeling.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.maplesim.plugin.MapleSimAnnotateCommand;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimSubsystemHandle;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.visualmodeling.controller.edit.VmAttachProbe;
import com.tallezo.visualmodeling.controller.edit.VmEditConnectTool;
import com.tallezo.visualmodeling.controller.edit.VmPinTool;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The VmDiagramView is the view of a diagram. It lays out the icons and
 * connections of the diagram and also holds the probes displayed on it.
 */
public class VmDiagramView extends VmCanvasView {
	
	/** Whether to watch for duplicate subscriptions */
	private static final boolean SUBSCRIBER_WATCH = false;
	
	/**
	 * The VmConnectionManager for this diagram.
	 */
	private VmConnectionManager _connectionManager;
	
	// Probes displayed on this view
	List<VmProbeView> _probes;	
	
	// Handle for MapleSim annotations (if any).
	// The handle is created in layoutView() when MapleSim plugins are present.
	MapleSimSubsystemHandle _handle;

    /**
     * Construct a VmDiagramView, managing the specified model.
     * 
     * @param   model
     *          The VmDiagramModel being viewed.
     * @param   wmiDocView
     *          The document view that is the parent view
     */
    public VmDiagramView(WmiModel model, WmiMathDocumentView wmiDocView) {
        super(model, wmiDocView);
        _connectionManager = new VmConnectionManager();
        _probes = null;
        _handle = null;
    }
    
    /**
     * Get all the probes for this subsystem. 
     * 
     * @return <code>List</code> containing all probes for this subsystem
     */
    public List<VmProbeView> getProbes() {
    	return _probes;
    }
    
    /**
     * Find the nearest pin/connector within the diagram (or a subsystem in the diagram)
     * 
     * @param pt The point we compare to
     * @param distance The radius of interest around the point
     * @return the pin or connector found (nearest) or <code>null</code> if no pins
     * within the radius can be found
     */
	public VmIconView.VmConnectorPlaceholder getNearestConnector(Point2D pt, double distance) {
		return getNearestConnector(pt, distance, null);
	}
    
	/**
     * Find the nearest pin/connector within the diagram (or a subsystem in the diagram), 
     * which passes a specified compatibility check
     * 
     * @param pt The point we compare to
     * @param distance The radius of interest around the point
     * @param check The compatibility check that the the nearest connector must pass,
     * or <code>null</code>, if no compatibility check is required.
     * @return the pin or connector found (nearest), or <code>null</code> if no pins
     * within the radius can be found that pass compatibility
     */
	public VmIconView.VmConnectorPlaceholder getNearestConnector(Point2D pt, double distance, 
			VmEditConnectTool.CompatibilityCheck check)
	{
		return getNearestConnector(pt, new double [] {distance}, check);		
	}
	
	/**
     * Find the nearest pin/connector within the diagram (or a subsystem in the diagram)
     * 
     * @param pt The point we compare to
     * @param distance The radius of interest around the point
     * @return the pin or connector found (nearest) or <code>null</code> if no pins
     * within the radius can be found
     */
	public VmIconView.VmConnectorPlaceholder getNearestConnector(Point2D pt, double distance[])
	{
		return getNearestConnector(pt, distance, null);
	}
	
	/**
     * Find the nearest pin/connector within the diagram (or a subsystem in the diagram)
     * 
     * @param pt The point we compare to
     * @param distance The radius of interest around the point
     * @return the pin or connector found (nearest) or <code>null</code> if no pins
     * within the radius can be found
     */
	public VmIconView.VmConnectorPlaceholder getNearestConnector(Point2D pt, double distance[], 
			VmEditConnectTool.CompatibilityCheck check) 
	{
		
		VmIconView.VmConnectorPlaceholder nearestPin = null;
		WmiMathDocumentModel doc =getModel().getDocument();
		
		// If the read lock cannot be taken, the search is skipped and null is returned, which
		// callers cannot tell apart from "nothing in range".
		if (WmiModelLock.readLock(doc, true))
		{
			try {
				// Children are scanned from last to first, and each icon gets the same distance
				// array, so a hit replaces any earlier one. This works only if the icon narrows
				// distance[0] to the distance it found; later icons then need a closer pin to win.
				for (int ii=getChildCount() - 1; ii >= 0; ii--) {
					WmiView child = getChild(ii);
					if (child instanceof VmIconView) {
						VmIconView currIcon = (VmIconView)child;						
						VmIconView.VmConnectorPlaceholder nearestCurrentPin =
							currIcon.getNearestConnector(pt, distance, check);
						
						if (nearestCurrentPin != null) {					
							nearestPin = nearestCurrentPin;
						}
					}
				}
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.readUnlock(doc);
			}
		}

		return nearestPin;
	}
	
	/*
	 * Find the nearest connection (connector on an existing connection), possibly
	 * using a Compatibility Check.
	 */	
	public VmIconView.VmConnectorPlaceholder getNearestConnection(Point2D pt, double distance, 
			VmEditConnectTool.CompatibilityCheck check)
	{
		VmIconView.VmConnectorPlaceholder nearestPin =
			getNearestConnection(pt, new double[] {distance}, check);

		
		// The bounds fallback is only tried when a check is supplied, because its pin class is
		// needed to build the placeholder.
		if (nearestPin == null && check != null) {
			// Look to see if the point is on the boundary of the diagram (for
			// subsystems that are created by using the Connect tool on the boundary of
			// the diagram canvas, to pull a probe signal out of a subsystem. 
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				WmiView child = getChild(i);
				if (child instanceof VmCanvasBoundsView)
				{
					nearestPin = VmIconView.VmCandidateDiagramBoundsPlaceholder.createPlaceholder(
							(VmCanvasBoundsView) child, pt, check.getPinClass());
					
					if (nearestPin != null && check instanceof VmEditConnectTool.PinCompatibilityCheck) {
						Dag dimension = ((VmEditConnectTool.PinCompatibilityCheck)check).getDimension();
						if (dimension != null) {
							// Set the dimension attribute of the icon
							VmIconView icon = nearestPin.getSourceIcon();
							VmIconModel model = icon != null ? (VmIconModel)icon.getModel() : null;
							WmiMathDocumentModel doc = model != null ? model.getDocument() : null;						
							// Setting the icon's dimensions needs the document write lock. If the
							// lock is not granted, the placeholder is still returned without the
							// attribute.
							if (doc != null && WmiModelLock.writeLock(doc, true)) { 
								try {
							        WmiAttributeSet attr = model.getAttributes();
                                    if (attr instanceof VmIconModel.VmIconAttributeSet) {
                                        String sourcePinName = ((VmEditConnectTool.PinCompatibilityCheck)check).getSourcePinName(); // get the probe name
                                        // If there is a new one, then we calculate its dimension and use it.
                                        // Else, we use the argument itself.
                                        if (sourcePinName!=null) {
                                            // When the check carries a source pin name, the
                                            // dimension is recomputed from that name and replaces
                                            // the one the check held.
                                            dimension = VmAttachProbe.resolveDimensions(this, sourcePinName);
                                        }
                                        ((VmIconModel.VmIconAttributeSet)attr).setDimensions(dimension);
                                        model.setAttributes(attr);
                                    }
								} catch (WmiNoReadAccessException e) {
									WmiErrorLog.log(e);
								} catch (WmiNoWriteAccessException e) {
									WmiErrorLog.log(e);
								} finally {
									WmiModelLock.writeUnlock(doc);
								}
							}
						}
					}
					// Only the first canvas-bounds child is consulted. Its result is returned even
					// when it is null.
					return nearestPin;
				}
			}
		}
		
		return nearestPin;
	}
	
	/*
	 * Get the nearest connection, within the indicated distance, whose location
	 * can be used as a connector.
	 * 
	 * distance is both input and output.  As input, it is the maximum distance.
	 * As output, it is the smallest actual distance.
	 */ 
	protected VmIconView.VmConnectorPlaceholder getNearestConnection(Point2D pt, double distance[], 
			VmEditConnectTool.CompatibilityCheck check)
	{
		// distance[0] is compared with squared distances, so callers pass the radius squared. For
		// example, a radius of 5 pixels means distance[0] = 25, and a connection point at (3,4)
		// from pt has currDist 25, which is not below 25 and so is not accepted.
		double bestDistance = distance[0];
		
		// If we are snapping to grid then we also want to re-calculate our nearest intersection
		G2DAbstractCanvasView.GridProperties gridProps = null;
		VmDocumentView docView = (VmDocumentView)getDocumentView();
		if (docView != null && VmPinTool.isSnapToGridEnabled(docView)) {
			gridProps = docView.getGridProperties();
		}
		
		VmIconView.VmCandidateConnectorPlaceholder nearestPin = null;
		// getChildCount includes probe views, so the scan covers them too, but only
		// VmConnectionView children are used.
		for (int ii=getChildCount()-1; ii >= 0; ii--)
		{
			WmiView child = getChild(ii);

			if (child instanceof VmConnectionView)
			{
				VmConnectionView	connectionView = (VmConnectionView) child;
				Point2D	connectionPoint;

				if (!connectionView.isSplitableConnection()) {
					// These are arrows, feedback connections, etc.  There is no 
					// sub-unit that can be connected to.
					continue;
				} 
				else if (connectionView.getStartPinName() == null) {
					// look to modify the start position.
					connectionPoint = connectionView.getConnectionStartPosition();
				}
				else if (connectionView.getEndPinName() == null) {
					// look to modify the end position.
					connectionPoint = connectionView.getConnectionEndPosition();
				}
				else {
					// look to create an intersection.
					connectionPoint = connectionView.getProbeConnectionPoint(pt, false, null, gridProps);
				}

				if (connectionPoint != null) {				
					double dx = connectionPoint.getX() - pt.getX();
					double dy = connectionPoint.getY() - pt.getY();
					double currDist = dx * dx + dy * dy;
					// The strict less-than keeps the first candidate found on a tie. Since the
					// scan runs from the last child down, later children win ties.
					if (currDist < bestDistance)
					{
						VmIconView.VmCandidateConnectorPlaceholder candidate = 
							VmIconView.VmCandidateConnectorPlaceholder.createPlaceholder(connectionView, connectionPoint);		
						WmiMathDocumentModel doc = getModel().getDocument();
						if (!WmiModelLock.readLock(doc, true)) {
							continue;
						}
						try {
							// bestDistance only tightens once a candidate passes the check. A
							// closer but incompatible connection never hides a farther compatible
							// one.
							if (check == null || check.isCompatible(candidate)) {
								bestDistance = currDist;
								nearestPin = candidate;
							}
						} catch (WmiNoReadAccessException e) {
							WmiErrorLog.log(e);
						} finally {
							WmiModelLock.readUnlock(doc);
						}
					}
				}
			}
		}
		
		// The value written back is the input bound when nothing matched. Callers cannot treat an
		// unchanged distance as a hit.
		distance[0] = bestDistance;
		return nearestPin; // null if there isn't a nearer intersection	
	}
	 
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.view.WmiView#getViewPerspective()
	 */
	protected int getViewPerspective() {
		return 0;
	}

	/**
	 * VmDiagramView aggregates VmIconViews and VmConnectionViews, so the 
	 * layoutView() method must be overridden to lay out the icons first and connections
	 * last.
	 */
    public void layoutView() throws WmiNoReadAccessException {
        if (!isLayoutValid())
        {
        	// The count includes probe views appended after the model children, so probes are laid
        	// out in the first pass as well.
        	int numChildren = getChildCount();
        	// Lay out everything except connections first here
        	int child;
        	for (child = 0; child < numChildren; child++)
        	{
        		WmiView currChild = getChild(child);
        		if (!(currChild instanceof VmConnectionView)) {
            		((WmiPositionedView)currChild).layoutView();        			
        		}

        	}
        	
        	// Now, do connections        	
        	for (child = 0; child < numChildren; child++)
        	{
        		WmiView currChild = getChild(child);
        		
        		if (currChild instanceof VmConnectionView) {
            		((WmiPositionedView)currChild).layoutView();        			
        		}
        	}

        	
        	// The annotation handle is only refreshed during a relayout. Without plugins, or when
        	// the parent is not a VmSubmodel, any earlier handle stays.
        	if (MapleSimPluginFactory.getPluginCount() > 0) {
        		WmiCompositeModel parentModel = getModel().getParent();
        		if (parentModel instanceof VmSubmodel) {
        			VmSubmodel subsystemModel = (VmSubmodel) parentModel;
        			_handle = VmPluginTools.createSubsystemHandle(subsystemModel);
        		}
        	}

            // The superclass layout runs last, after every child has its final size and position.
            super.layoutView();
        }
    }
	
	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.view.VmView#collectConnectors(java.util.List, java.util.List)
	 */
	public void collectConnectors(List<VmRenderable> renderables, List<VmSubmodel.VmModelParameter> parameters) 
		throws WmiNoReadAccessException	
	{
		// We only need to explicitly search for connectors.  The collectContents()
		// callback, acting on icons containing contents, will collect the
		// connections themselves.
		int numChildren = getChildCount();
		for (int ii = 0; ii < numChildren; ii++) {
			WmiView child = getChild(ii);
			((WmiPositionedView)child).layoutView();
			if (child instanceof VmIconView) {
				VmIconView icon = (VmIconView)child;
				if (icon.isConnector()) {
					// Protected connector icons contribute nothing to the collected renderables or
					// parameters.
					if (!icon.isProtected()) {
						icon.collectContents(renderables, parameters);
					} 
				}
			}			
		}
	}

	public void renameConnector(String oldName, String newName) 
		throws WmiNoWriteAccessException
	{
		_connectionManager.updatePublication(oldName, newName);
	}
	
	/*
	 * Update any subscribers to this publisher.  source is
	 * the publisher in case the publisher is in another
	 * diagram.
	 */
	public void updateConnectionNotify(VmConnectionManager.VmConnectionPublisher source)
	{
		_connectionManager.updateConnectionNotify(source);
	}
	
	/**
	 * Connect the specified subscriber to the specified publisher name
	 * 
	 * @param subscriber the subscriber to connect
	 * @param publisherName the name of the publisher to which the subscriber
	 * should connect
	 */
	public void subscribe(VmConnectionManager.VmConnectionSubscriber subscriber, String publisherName)
	{
		if (publisherName != null) {
			_connectionManager.subscribe(subscriber, publisherName);
			
			// An indexed name such as "p[2]" is also registered under its base "p", so updates
			// published under either name reach the subscriber. The check ind > 0 skips names that
			// begin with "[".
			int ind = publisherName.indexOf("[");
			if (ind > 0) {
				String publisherBase = publisherName.substring(0, ind);
				_connectionManager.subscribe(subscriber, publisherBase);
			}
		}
	}

	/*
	 * Do the opposite of subscribe().
	 */
	public void unsubscribe(VmConnectionManager.VmConnectionSubscriber subscriber, String publisherName)
	{
		if (publisherName != null) {
			_connectionManager.unsubscribe(subscriber, publisherName);
			
			// This mirrors subscribe, so both the indexed name and its base are removed.
			int ind = publisherName.indexOf("[");
			if (ind > 0) {
				String publisherBase = publisherName.substring(0, ind);
				_connectionManager.unsubscribe(subscriber, publisherBase);
			}
		}
	}
	
	public VmConnectionManager.VmConnectionPublisher getConnector(String publisherName) 
	{
		VmConnectionManager.VmConnectionPublisher pub = _connectionManager.getPublisher(publisherName);
		// In some cases, the publisher (such as a pin) may have been deleted
		// from the document. When this happens, the model is null.
		// If the publisher is a VmView in this situation,
		// then we replace the publisher with one
		// that is the current VmView.
		if (pub instanceof WmiView && ((WmiView)pub).getModel() == null) {
			int childCount = getChildCount();
			for (int i = 0; i < childCount; i++)
			{
				WmiView currentChild = getChild(i);
				if (currentChild instanceof VmIconView) {
					VmIconView icon = (VmIconView)currentChild;
				    String nextPublisherName = icon.getComponentName();
				    if (nextPublisherName != null && nextPublisherName.equals(publisherName)) {
					    // push the change to return the right publisher
					    // without having to perform an extra search later
					    _connectionManager.updateConnectionNotify(icon);
					    pub = icon;
					    break;
				    }
			    }
			}
		}
		return pub;
	}
	
	public void layoutProbes() {
		VmDocumentModel doc = (VmDocumentModel)getModel().getDocument();
		VmDocumentView docView = (VmDocumentView)getDocumentView();			
		Iterator iter = doc.getProbes(docView.getDiagramContext());
		
		// Gather probes
		if (iter != null && iter.hasNext()) {
			// The list is reused rather than replaced, so any reference taken from getProbes sees
			// the new contents.
			if (_probes == null) {
				_probes = new ArrayList<VmProbeView>();
			} else {
				_probes.clear();
			}
			
			while (iter.hasNext()) {
				VmProbeModel probeModel = (VmProbeModel) iter.next();
				VmProbeView probeView = VmProbeView.getProbeView(probeModel, docView);
				if (probeView == null) {
					probeView = new VmProbeView(probeModel, docView);
					// If this thread already holds the write lock, the read lock is neither taken
					// nor released here.
					boolean alreadyWriteLocked = WmiModelLock.ownsWriteLock(doc);
					// When neither lock is available, the new probe view is still added, but it
					// has not been updated or laid out.
					if (alreadyWriteLocked || WmiModelLock.readLock(doc, true)) {
						try {
							probeView.updateView();
							probeView.layoutView();
						} catch (WmiNoReadAccessException e) {
							WmiErrorLog.log(e);
						} finally {
							if (!alreadyWriteLocked) {
								WmiModelLock.readUnlock(doc);
							}
						}
					}
				}
				_probes.add(probeView);
				// Probe views are shared through VmProbeView.getProbeView, so this re-parents an
				// existing view onto this diagram.
				probeView.setParentView(this);
			}
		} else {
			// An empty or null probe iterator clears the list but keeps it non-null.
			if (_probes != null) {
				_probes.clear();
			}
		}
	}
	
	/**
	 * Overridden to draw the probes and any MapleSim annotations
	 *
	 * @param	g 
	 *          The <code>Graphics</code> context to draw into.
	 * @param	context 
	 *          The current <code>RenderContext</code>
	 * @param	allocation 
	 *          A Rectangle specifying the region to constrain the rendering.
	 */
	public void draw(Graphics g, WmiRenderContext context, Rectangle allocation) 
	{
		super.draw(g, context, allocation);
		
		if (_probes != null) {
			for (VmProbeView probe : _probes) {
				probe.draw(g, context, allocation);
			}
		}
		
		if (_handle != null ) {
			// The second argument to paintAnnotations is passed as null.
			MapleSimAnnotateCommand.paintAnnotations((Graphics2D)g, null, _handle);
		}
	}
	
	public WmiView getChild(int i) {
		WmiView child = null;
		int superCount = super.getChildCount();
		
		// Indices from 0 to superCount-1 map to model children, and higher indices map into
		// _probes. An index past both returns null instead of throwing.
		if (i < superCount) {
			child = super.getChild(i);
		} else if (_probes != null) {
			int index = i - superCount;
			if (index < _probes.size()) {
				child = _probes.get(index);
			}
		}
		
		return child;
	}
	
	public int getChildCount() {
		int count = super.getChildCount();
		
		if (_probes != null) {
			count += _probes.size();
		}
		
		return count;
	}
    
}
