package com.tallezo.visualmodeling.msg.controller;

import com.jme.scene.Node;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.visualmodeling.components.MsgCanvasPanel;
import com.tallezo.visualmodeling.components.MsgEventContext;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.components.MsgHUD;
import com.tallezo.visualmodeling.msg.components.MsgNode;
import com.tallezo.visualmodeling.msg.util.MsgSceneUtils;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

/**
 * Mouse handler for choosing the node the active camera tracks: highlights and names the node
 * under the cursor while a pick is in progress, and sets it as the target on press.
 */
public class MsgSetCameraTrackTargetAction extends MouseInputAdapter {

    /**
     * At most one node is highlighted at a time; this holds it so the highlight can be undone.
     */
    private Node lastNodeUnderCursor = null;

    private void clearLastHighlight() {
        if (lastNodeUnderCursor != null) {
            if (lastNodeUnderCursor instanceof MsgNode) {
                ((MsgNode) lastNodeUnderCursor).setSelected(false);
            }
            // Render states are refreshed for any node type so the deselection becomes visible.
            MsgSceneUtils.msgUpdateRenderStates(lastNodeUnderCursor);
            lastNodeUnderCursor = null;
        }
    }

    /**
     * Highlights the specified node
     * 
     * @param n
     *            The new node to highlight
     */
    private void setHighlightNode(Node n) {
        // Re-highlighting the same node skips clearing so it does not flicker off and on.
        if (n != lastNodeUnderCursor) {
            clearLastHighlight();
        }
        lastNodeUnderCursor = n;

        // Non-MsgNode nodes are remembered but not visibly highlighted.
        if (lastNodeUnderCursor != null && lastNodeUnderCursor instanceof MsgNode) {
            ((MsgNode) lastNodeUnderCursor).setSelected(true);
            MsgSceneUtils.msgUpdateRenderStates(lastNodeUnderCursor);
            lastNodeUnderCursor.updateRenderState();
        }
    }

    private void move(final List<Node> nodeList) {
        // get the canvas panel to access the HUD that displays the name of
        // the node that's under the cursor
        final MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();
        // The HUD is optional; without a canvas panel the name is simply not shown.
        final MsgHUD hud = (canvasPanel == null ? null : canvasPanel.getHUD());

        Node node = null;
        if (nodeList != null && nodeList.size() > 0) {
            // grab the first node from the list
            node = nodeList.get(0);
        }

        // HUD and highlight are only updated when the node under the cursor changes, which avoids
        // work on every move.
        if (node != lastNodeUnderCursor) {
            setHighlightNode(node);

            // update the name of the node displayed on the HUD
            if (hud != null) {
                // Passing null clears the displayed name when the cursor is over empty space.
                hud.updateHUD(node == null ? null : node.getName());
            }
        }
    }

    /**
     * Ends the pick. A press on empty space clears the target and turns tracking off.
     */
    private void press(final List<Node> nodeList, final MsgCanvasInfo canvasInfo) {
        final MsgCanvasPanel canvasPanel = VisualModelerFrameWindow.getCanvasPanel();

        Node track = null;

        if (nodeList != null && nodeList.size() > 0) {
            track = nodeList.get(0);
        }

        // Finish the transaction, reset the cursor, remove the HUD, clear
        // the highlight etc.
        canvasInfo.getActiveCamera().setTrackedNode(track);
        canvasInfo.getActiveCamera().setTracking(track != null);
        canvasInfo.setPickInProgress(false);
        // Assumes a canvas panel exists, unlike move, which checks for null.
        canvasPanel.removeHUD();
        canvasPanel.setCursor(Cursor.getDefaultCursor());
        clearLastHighlight();

        // make sure that the currently selected toolbar button is no
        // longer active (kinda hack like but works)
        WmiCommand.invokeCommand("MsgNoopCommand");
    }

    @Override
    /**
     * Display a HUD showing the name of the node under the mouse when in the
     * middle of setting the track target for the camera.  
     **/
    public void mouseMoved(final MouseEvent e) {
        // test if we're waiting on the user to click on a node in the
        // canvas
        Object source = e.getSource();

        if (source instanceof MsgEventContext) {
            MsgEventContext context = (MsgEventContext) source;

            // Outside a pick, any leftover highlight from an earlier pick is cleared.
            if (context.getCanvasInfo().isPickInProgress()) {
                move(context.getNodeList());
            } else {
                clearLastHighlight();
            }
        }
    }

    @Override
    public void mousePressed(final MouseEvent e) {
        Object source = e.getSource();

        if (source instanceof MsgEventContext) {
            MsgEventContext context = (MsgEventContext) source;

            // test if we're picking nodes.
            if (context.getCanvasInfo().isPickInProgress()) {
                press(context.getNodeList(), context.getCanvasInfo());
            } else {
                clearLastHighlight();
            }
        }
    }
}
