/*
 * Select All. On a visual modeling document view it clears the selection, takes the child view
 * nearest the origin as the canvas, and builds a selection of every canvas child except a
 * connection still being drawn. That selection goes to both the selection tool and the document
 * view, followed by a repaint. On a console document view it selects all text instead. The command
 * is enabled only for these two kinds of document view.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.graphics2d.G2DSelectionTool;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.msg.view.MsgConstructDocView;
import com.tallezo.visualmodeling.view.VmCanvasView;
import com.tallezo.visualmodeling.view.VmConnectionView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmSelection;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.Point;
import java.awt.event.ActionEvent;

public class VmEditSelectAll extends VmEditCommand {

	private static final long serialVersionUID = 1L;

	public VmEditSelectAll() {
        super("Edit.SelectAll");
    }


    /**
	 * Invoked when the action occurs. This method will select all views on the
	 * canvas, or all text in the console.
	 */
	public void doCommand(ActionEvent e)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView docView;
        VmDocumentView vmDocView;
        WmiPositionedView nearestView;
        VmCanvasView canvasView;
        WmiView childView;
        VmConnectionView activeConnView;
        WmiDrawingSelection selection;
        G2DSelectionTool selTool;
        VmEditSelectTool selectTool;
        MsgConstructDocView msg;
        VmEditConnectTool connectTool;
        WmiModelObserver obs;
		Object source = e.getSource();
        if (source instanceof WmiView) {
            docView = ((WmiView) source).getDocumentView();

            if (docView instanceof VmDocumentView) {
                vmDocView = (VmDocumentView) docView;
                // The selection is cleared before any check, so if no canvas is found, or the
                // canvas is empty, the view ends up with no selection.
                vmDocView.setSelection(null);
                // The child view nearest point (0, 0) is treated as the canvas. If it is not a
                // VmCanvasView, nothing is selected.
                nearestView = vmDocView.getNearestChildView(new Point(0, 0));
                if (nearestView instanceof VmCanvasView) {
                    canvasView = (VmCanvasView) nearestView;
                    if (canvasView.getChildCount() > 0) {
                        msg = null;
                        // Walks the observer chain of the document model and stops at the first
                        // MsgConstructDocView it finds, or at the end of the chain.
                        obs = docView.getModel().getObserver();
                        while (obs != null && msg == null) {
                            if (obs instanceof MsgConstructDocView) {
                                msg = (MsgConstructDocView)obs;
                            }
                            obs = obs.getNextObserver();
                        }
                        selection = null;
                        // When that observer exists, the selection is a VmSelection built with it;
                        // otherwise it is a plain WmiDrawingSelection.
                        if (msg != null) {
                            selection = new VmSelection(vmDocView, msg);
                        } else {
                            selection = new WmiDrawingSelection(vmDocView);
                        }
                        int childCount = canvasView.getChildCount();
                        selTool = vmDocView.getDrawingToolContext().getSelectionTool();
                        // A connection still being drawn is left out of the selection
                        activeConnView = null;
                        // Only a VmEditSelectTool exposes a connect tool. With any other selection
                        // tool, no connection is excluded.
                        if (selTool instanceof VmEditSelectTool) {
                            selectTool = (VmEditSelectTool) selTool;
                            connectTool = selectTool.getConnectTool();
                            if (connectTool.isActive()) {
                                activeConnView = connectTool.getConnectionView();
                            }
                        }
                        for (int i = 0; i < childCount; i++) {
                            childView = canvasView.getChild(i);
                            // When no connection is active, activeConnView is null. A non-null
                            // child is never equal to null, so in that case every child is added.
                            if (!childView.equals(activeConnView)) {
                              selection.add(childView);
                            }
                        }
                        // The same selection is set on the selection tool for this canvas and on
                        // the document view, so the two stay in step before the repaint.
                        selTool.setSelection(canvasView, selection);
                        vmDocView.setSelection(selection);
                        vmDocView.repaint();
                    }
                }
            } else if (docView instanceof VmConsolePanel.VmConsoleDocumentView) {
                ((VmConsolePanel.VmConsoleDocumentView) docView).selectAll();
            }

        }
    }

    public boolean isEnabled(WmiView view) {
        boolean enabled = false;
        WmiMathDocumentView docView;
        if (view != null) {
            docView = view.getDocumentView();
            // Enabled for a VmDocumentView or a console document view; any other view, or a null
            // view, leaves it disabled.
            if (docView instanceof VmDocumentView || docView instanceof VmConsolePanel.VmConsoleDocumentView) {
                enabled = true;
            }
        }
        return enabled;
    }
}
