/*
 * Recomputes schematic routing for connections in the active submodel of the active document.
 * doCommand collects connections from a drawing selection: each selected connection, plus every
 * connection of each selected icon, with no duplicates. Without a drawing selection it takes every
 * connection that is a direct child of the diagram canvas. It then passes the list to
 * VmSchematicRouter.updateRouting and calls update on the document model. isEnabled repeats the
 * same collection under a read lock, stopping at the first connection found, and also requires
 * active layer 0.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.controller.edit.routing.VmSchematicRouter;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Computes/recomputes the routing for connections selected by the user
 */
public class VmEditConnectionRouting extends VmEditCommand
{

	private static final long serialVersionUID = 1L;

	public VmEditConnectionRouting()
	{
		super("Edit.RouteConnections");
	}

	
	/**
	 * The document comes from the frame window's active document, not from the event, so the event
	 * is unused. Nothing happens if there is no active document or no active submodel.
	 */
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		VmDocumentView document = VisualModelerFrameWindow.getActiveDocument();
		if (document != null) {
			VmSubmodel submodel = document.getActiveModel();
			if (submodel != null) {
				VmDiagramModel diagramModel = submodel.getDiagramCanvas();
				List<VmConnectionModel> selectedConnections = new ArrayList<VmConnectionModel>();
				
				// The routing runs for any selected connections and for the connections
				// of any selected icons, collected up front without duplicates
				WmiSelection selection = document.getSelection();
				if (selection instanceof WmiDrawingSelection) {
					WmiDrawingSelection drawingSelection = (WmiDrawingSelection)selection;
					Iterator it = drawingSelection.getViewIterator();
					while (it.hasNext()) {
						WmiView view = (WmiView)it.next();
						WmiModel model = view.getModel();
						if (model instanceof VmConnectionModel) {
							// just add this connection to the list if its not already in it
							VmConnectionModel connection = (VmConnectionModel)model;
							// The check keeps a connection from being routed twice, for example
							// when it joins two selected icons or is selected together with one of
							// its icons.
							if (!selectedConnections.contains(connection)) {
								selectedConnections.add(connection);
							}
						}
						else if (model instanceof VmIconModel) {
							// add all connections not already in the list
							VmIconModel icon = (VmIconModel)model;
							for (VmConnectionModel connection : icon.getConnections()) {
								if (!selectedConnections.contains(connection)) {
									selectedConnections.add(connection);
								}
							}
						}
					}
				}
				else {
					// nothing specific is selected
					// route everything
					int count = diagramModel.getChildCount();
					// Only the canvas's direct children are examined, so this branch takes
					// connections from the active submodel's canvas alone.
					for (int i = 0; i < count; i++) {
						WmiModel model = diagramModel.getChild(i);
						if (model instanceof VmConnectionModel) {
							selectedConnections.add((VmConnectionModel)model);
						}
					}
				}
				
				// An empty list skips both the routing and the update call. This happens, for
				// example, when the selection holds only icons that have no connections.
				if (selectedConnections.size() > 0) {
					VmSchematicRouter.updateRouting(diagramModel, selectedConnections);
					
					// explicitly inform the observers of the change
					WmiMathDocumentModel documentModel = (WmiMathDocumentModel)document.getModel();
					// A failed update is logged rather than rethrown, so the routing already
					// applied to the diagram model stays in place.
					try {
						documentModel.update(getResource(5));
					}
					catch (WmiNoUpdateAccessException nuae) {
						WmiErrorLog.log(nuae);
					}
				}
			}
		}
	}

	
	/**
	 * Returns false for a null view, a non-visual-modeling document or any active layer other than
	 * 0. Otherwise it is true when the same collection rules as doCommand would find at least one
	 * connection.
	 */
	public boolean isEnabled(WmiView view)
	{
		boolean isEnabled = false;
		
		WmiMathDocumentView document = (view != null) ? view.getDocumentView() : null;
		if (document instanceof VmDocumentView) {
			VmDocumentView vmDocument = (VmDocumentView)document;
			
			// only enabled on layer 0
			isEnabled = (vmDocument.getActiveLayer() == 0);
			if (isEnabled) {
				// initially false, once established true don't bother checking anything else
				boolean hasConnections = false;
				
				VmDocumentModel documentModel = (VmDocumentModel)vmDocument.getModel();
				// The read lock covers both the selection scan and the canvas scan. The finally
				// block releases it even when a WmiNoReadAccessException is caught and logged, and
				// that path leaves isEnabled at its layer value.
				WmiModelLock.readLock(documentModel, true);
				try {
					VmSubmodel submodel = vmDocument.getActiveModel();
					// if there are any connections selected, we are enabled
					if (submodel != null) {
						WmiSelection selection = document.getSelection();
						if (selection instanceof WmiDrawingSelection) {
							WmiDrawingSelection drawingSelection = (WmiDrawingSelection)selection;
							Iterator it = drawingSelection.getViewIterator();
							// The loop condition ends the scan at the first selected connection or
							// at the first selected icon that has connections.
							while (it.hasNext() && !hasConnections) {
								WmiView selectedView = (WmiView)it.next();
								WmiModel selectedModel = selectedView.getModel();
								if (selectedModel instanceof VmConnectionModel) {
									hasConnections = true;
								}
								else if (selectedModel instanceof VmIconModel && ((VmIconModel)selectedModel).getConnections().size() > 0) {
									hasConnections = true;
								}
							}
						}
						else {
							// nothing specific is selected
							// enabled if we have at least one connection
							VmDiagramModel diagramModel = submodel.getDiagramCanvas();
							int count = diagramModel.getChildCount();
							for (int i = 0; i < count && !hasConnections; i++) {
								WmiModel model = diagramModel.getChild(i);
								if (model instanceof VmConnectionModel) {
									hasConnections = true;
								}
							}
						}
						// When there is no active submodel this assignment is skipped, so the
						// result keeps the value set by the layer check.
						isEnabled = hasConnections;
					}
				}
				catch (WmiNoReadAccessException nrae) {
					WmiErrorLog.log(nrae);
				}
				finally {
					WmiModelLock.readUnlock(documentModel);
				}
			}
		}
		
		return isEnabled;
	}

}
