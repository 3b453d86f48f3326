/*
 * Handles drag-and-drop onto the 3D canvas of the active visual-modeler document. During dragOver,
 * a palette drag is accepted only if its button's model name starts with one of the body or joint
 * prefixes, and it is refused when there is no model or the view is in playback mode. On drop, the
 * mouse point is turned into a ray from the active camera and intersected with the camera's grid
 * plane, the hit point is optionally snapped to a grid, and the transferable is pasted through the
 * clipboard manager at that point while the model write lock is held. Only dragOver reads and
 * writes lastLocation. dragEnter, dragExit and dropActionChanged do nothing.
 */
package com.tallezo.visualmodeling.components;

import com.jme.math.Vector2f;
import com.jme.math.Vector3f;
import com.jme.system.DisplaySystem;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.controller.VmClipboardManager;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.controller.view.palettes.WmiWorksheetPaletteButtonDnDManager;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

import javax.swing.AbstractButton;

public class MsgCanvasDragAndDropHandler implements DropTargetListener {

    /**
     * Each prefix is tested with startsWith against the trimmed model name of the dragged button.
     */
    private static final String[] ACCEPTABLE_3D_DND_MODEL_PREFIXES = { "DFP.Mech.Bodies.", "DFP.Mech.Joints." };

    /**
     * Stays null until the first dragOver, so that first call always differs from it. dragExit and
     * drop do not clear it.
     */
    private Point lastLocation = null;

    public void dragEnter(DropTargetDragEvent dtde) {
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void dragOver(DropTargetDragEvent dtde) {
        VmDocumentView doc = VisualModelerFrameWindow.getActiveDocument();
        if (doc != null) {
            VmDocumentModel model = (VmDocumentModel) doc.getModel();
            if (model == null) {
                dtde.rejectDrag();
                return;
            }

            // Playback mode rejects every drag, whatever is being dragged.
            if (doc.getViewMode().equals(VmDocumentView.ViewMode3D.PLAYBACK)) {
                dtde.rejectDrag();
                return;
            }

            AbstractButton dropComp = VmPaletteButtonDnDManager.getDragButton();
            
            // A drag whose button is not a VmButton returns here without an accept or a reject.
            if (dropComp instanceof VmButton) {
                String modelDNDName = ((VmButton)dropComp).getModelName().trim();
                boolean foundMatch = false;
                for (int n = 0; n < ACCEPTABLE_3D_DND_MODEL_PREFIXES.length; n++) {
                    if (modelDNDName.startsWith(ACCEPTABLE_3D_DND_MODEL_PREFIXES[n])) {
                        foundMatch = true;
                        break;
                    }
                }
                if (!foundMatch) {
                    dtde.rejectDrag();
                    return;
                }
            } else {
                return;
            }

            // Only re-evaluate the drag when the mouse has actually moved
            Point location = dtde.getLocation();
            // If the pointer has not moved since the last call, the method returns before any
            // locking or clipboard work.
            if (!location.equals(lastLocation)) {
                lastLocation = location;
            } else {
                return;
            }

            // If this thread already holds the write lock, it is not taken again. acquiredLock
            // then stays false, so the finally block releases only a lock that this call took.
            final boolean ownsLock = WmiModelLock.ownsWriteLock(model);
            boolean acquiredLock = false;

            boolean isDragAccepted = false;
            
            try {
                if (!ownsLock) {
                    acquiredLock = WmiModelLock.writeLock(model, true);
                }
                
                Transferable transferrableData = dtde.getTransferable();
                // Only data offered in the palette-button flavor is passed on to handle3DDrag.
                // Anything else is rejected after the lock is released.
                if (transferrableData != null && transferrableData.isDataFlavorSupported(WmiWorksheetPaletteButtonDnDManager.PALETTE_BUTTON_FLAVOR)) {
                    isDragAccepted = true;
                    ((VmClipboardManager)doc.getClipboardManager()).handle3DDrag(dtde);
                }
            } finally {
                if (acquiredLock) {
                    WmiModelLock.writeUnlock(model);
                }
            }

            if (!isDragAccepted) {
                dtde.rejectDrag();
                return;
            }
        } else {
            dtde.rejectDrag();
        }
    }

    public void drop(DropTargetDropEvent dtde) {
        VmDocumentView doc = VisualModelerFrameWindow.getActiveDocument();
        VmDocumentModel model = (VmDocumentModel) doc.getModel();
        // If the model is read-only, or the view mode has no canvas info, the drop is neither
        // accepted nor completed.
        if (!model.isReadOnly()) {
            Vector3f pos = new Vector3f();
            MsgCanvasInfo canvasInfo = doc.getCanvasInfo(doc.getViewMode());
            if (canvasInfo != null) {
                DisplaySystem display = DisplaySystem.getDisplaySystem();
                // Screen y runs downward, the display's y upward
                Vector2f mousePos = new Vector2f(dtde.getLocation().x, display.getHeight() - dtde.getLocation().y);
                MsgCamera activeCamera = canvasInfo.getActiveCamera();
                // On a hit, pos receives the point where the ray meets the grid plane. If the ray
                // misses the plane, the drop completes as failed.
                boolean success = MsgViewUtil.getMouseRay(mousePos, activeCamera).intersectsWherePlane(activeCamera.getGridPlane(), pos);
                if (!success) {
                    dtde.dropComplete(false);
                    return;
                }

                if (canvasInfo.isTransSnapping()) {
                    float delta = canvasInfo.getTransSnapDelta();
                    // Each axis is rounded to the nearest multiple of delta. For example, with
                    // delta 0.5, x = 1.3 gives 1.3 / 0.5 = 2.6, which rounds to 3, so x becomes
                    // 1.5.
                    pos.x = Math.round(pos.x / delta) * delta;
                    pos.y = Math.round(pos.y / delta) * delta;
                    pos.z = Math.round(pos.z / delta) * delta;
                }

                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                try {
                    boolean isDropAccepted = false;
                    // Unlike dragOver, this call takes the lock unconditionally, and the finally
                    // block always releases it.
                    WmiModelLock.writeLock(model, true);
                    doc.setSelection(null);
                    VmClipboardManager clipMan = (VmClipboardManager)doc.getClipboardManager();
                    // The snapped point is stored through a static setter for the duration of
                    // paste and handle3DDrop, then reset to null.
                    VmClipboardManager.setDropPoint3D(pos);
                    if (clipMan != null) {
                        isDropAccepted = clipMan.paste(dtde.getTransferable());
                        clipMan.handle3DDrop(dtde);
                    }
                    VmClipboardManager.setDropPoint3D(null);
                    // The drop reports success only when paste returns true. It stays false when
                    // there is no clipboard manager.
                    dtde.dropComplete(isDropAccepted);
                } finally {
                    WmiModelLock.writeUnlock(model);
                }

                // The repaint happens after the write lock has been released.
                doc.repaint();
            }
        }
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }
}
