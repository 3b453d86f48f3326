/*
 * Runs selection on a visual-modeling canvas, with a connect sub-tool getting first claim on every
 * input event. Each mouse, motion and key event goes to the connector first and reaches the
 * inherited selection handling only if the connector left it unconsumed; wheel events go to the
 * connector alone. The connector is built once in the constructor and also decides the cursor
 * while it is active. A click on a paragraph view that was already the sole selection before the
 * press opens a popup editor for it and moves the document position into it. Manipulators are
 * created under a read lock on the canvas's document.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.WmiDefaultKeyListener;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingTool;
import com.tallezo.mathdoc.controller.graphics2d.G2DSelectionTool;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;
import com.tallezo.visualmodeling.controller.VmManipulator;
import com.tallezo.visualmodeling.view.VmCanvasView;
import com.tallezo.visualmodeling.view.VmParagraphView;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * Connection gestures take priority over plain selection because the inherited listeners, reached
 * through VmEditSelectTool.super inside the wrappers below, run only after the connector has had
 * the event.
 */
public class VmEditSelectTool extends G2DSelectionTool {
    
    // listeners
    private final SelectionToolMouseListener mouseListener = new SelectionToolMouseListener();
    private final SelectionToolMotionListener motionListener = new SelectionToolMotionListener();
    private final SelectionToolMouseWheelListener wheelListener = new SelectionToolMouseWheelListener();
    private final SelectionToolKeyListener keyListener = new SelectionToolKeyListener();
    
    // the sub-tool that handles connection-specific interactions.
    VmEditConnectTool connector;
    
    public VmEditSelectTool(G2DDrawingContext ctx) {
        super(ctx);
        // The connector comes from an overridable factory so subclasses can supply their own
        // connect tool; the factory runs before any subclass constructor body, so an override must
        // not depend on subclass fields.
        this.connector = this.createEditConnectTool(ctx);
    }
    
    protected VmEditConnectTool createEditConnectTool(G2DDrawingContext ctx) {
        return new VmEditConnectTool(ctx);
    }
    
    public VmEditConnectTool getConnectTool() {
        return this.connector;
    }
    
    /**
     * These getters return this tool's wrappers, not the inherited listeners, so whoever registers
     * them gets the connector-first routing.
     */
    public KeyListener getKeyListener() {
        return this.keyListener;
    }
    
    public MouseListener getMouseListener() {
        return this.mouseListener;
    }
    
    public MouseMotionListener getMouseMotionListener() {
        return this.motionListener;
    }
    
    public MouseWheelListener getMouseWheelListener() {
        return this.wheelListener;
    }
    
    public Cursor createCursor() {
        // While the connector is active its cursor wins; otherwise the inherited selection cursor
        // is used.
        return this.connector.isActive() ? this.connector.createCursor() : super.createCursor();
    }
    
    // creates a VmManipulator only when the canvas is mutable
    protected void createManipulator(G2DViewHighlighter  highlighter, G2DCanvasView canvasView) {
        WmiMathDocumentModel document = (WmiMathDocumentModel)(canvasView.getModel().getDocument());
        
        // The manipulator field is assigned only if the read lock is obtained; if it is not, the
        // field keeps whatever value it already had.
        if (WmiModelLock.readLock(document, true)) {
            try {
                // On an immutable canvas the field is set to null, so no manipulator is available.
                this.manipulator = VmCanvasView.isMutable() ? new VmManipulator(highlighter, this) : null;
            } catch (com.tallezo.mathdoc.exception.WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(document);
            }
        }
    }
    
        
    // notify the connect tool that this one is losing focus.
    public void notifyToolLostFocus() throws WmiNoWriteAccessException {
        // The connector is told only when a view is under the mouse, but the superclass is told in
        // every case, after the connector.
        if (getViewUnderMouse() != null) {
            this.connector.notifyToolLostFocus();
        }
        super.notifyToolLostFocus();
    }
    
    private class SelectionToolMouseListener extends G2DDrawingTool.DrawingToolMouseListener {
        
        // remember which paragraph was selected when the mouse was pressed.
        private VmParagraphView _armedParagraphView = null;
        
        private SelectionToolMouseListener() {
        }
        
        public void mouseClicked(MouseEvent evt) {
            // Unlike press and release, the click goes to the connector without first checking
            // whether it is consumed.
            VmEditSelectTool.this.connector.getMouseListener().mouseClicked(evt);
            if (!evt.isConsumed()) {
                final VmParagraphView selectedParagraph = getSelectedParagraph(evt); 
                // The armed paragraph is read at press time, before either handler sees the press,
                // so only a paragraph that was already the sole selection before this press gets
                // activated; the click that first selects it does not open the editor.
                if ((selectedParagraph != null) && (selectedParagraph == this._armedParagraphView)) {
                    this.activateDrawingContainer(evt);
                }
            }
            // Activation consumes the event, so a click that opens the popup editor skips the
            // inherited click handling.
            if (!evt.isConsumed()) {
                VmEditSelectTool.super.getMouseListener().mouseClicked(evt);
            }
        }
        
        public void mousePressed(MouseEvent evt) {
            // Recorded before the press is passed on, because the handlers below may change the
            // selection.
            this._armedParagraphView = getSelectedParagraph(evt);
            MouseListener listener = VmEditSelectTool.this.connector.getMouseListener();
            if (!evt.isConsumed()) {
                listener.mousePressed(evt);
            }
            if (!evt.isConsumed()) {
                VmEditSelectTool.super.getMouseListener().mousePressed(evt);
            }
        }
        
        public void mouseReleased(MouseEvent evt) {
            MouseListener listener = VmEditSelectTool.this.connector.getMouseListener();
            if (!evt.isConsumed()) {
                listener.mouseReleased(evt);
            }
            if (!evt.isConsumed()) {
                VmEditSelectTool.super.getMouseListener().mouseReleased(evt);
            }
        }
        
        /**
         * Re-reads the single selected paragraph, opens its popup editor and then, under a read
         * lock on the paragraph's model, puts the document position at offset 0 of that model and
         * gives the paragraph the position marker. If no paragraph is selected, nothing happens
         * and the event is left unconsumed.
         */
        private void activateDrawingContainer(MouseEvent evt) {
            VmParagraphView containerView = getSelectedParagraph(evt);
            if (containerView != null) {
                WmiMathDocumentView docView = containerView.getDocumentView();
                containerView.createPopupEditor(evt);
                WmiModel model = containerView.getModel();
                if (WmiModelLock.readLock(model, true)) {
                    try {
                        // tell the document that a paragraph is active
                        docView.updatePosition(new WmiModelPosition(containerView.getModel(), 0), 0);
                        // make sure the paragraph knows that it has the position marker
                        containerView.setPositionMarker(0);
                    } catch (WmiNoReadAccessException e) {
                        WmiErrorLog.log(e);
                    } finally {
                        WmiModelLock.readUnlock(model);
                    }
                }
                // The event is consumed even if the read lock was refused, so the inherited click
                // handling never runs once a paragraph was found.
                evt.consume();
            }
        }
                
        /**
         * Returns a paragraph only when the event source is a canvas view, its document selection
         * is a G2DSelection holding exactly one view, and that view is a VmParagraphView. Any
         * other case returns null; for example, a selection of two paragraphs gives null.
         */
        private VmParagraphView getSelectedParagraph(MouseEvent e) {
            VmParagraphView paraView = null;
            Object source = e.getSource();
            if (source instanceof G2DAbstractCanvasView) {
                G2DAbstractCanvasView canvasView = (G2DAbstractCanvasView)source;
                WmiMathDocumentView docView = canvasView.getDocumentView();
                WmiSelection selection = docView.getSelection();
                if (selection instanceof G2DSelection) {
                    G2DSelection g2dSelection = (G2DSelection)selection;
                    if (g2dSelection.getViewCount() == 1) {
                        G2DView view = g2dSelection.getFirstSelectedView();
                        if (view instanceof VmParagraphView) {
                            paraView = (VmParagraphView)view;
                        }
                    }
                }
            }
            return paraView;
        }
    }

    /**
     * Moves and drags follow the same connector-first, skip-if-consumed order as the mouse
     * listener.
     */
    private class SelectionToolMotionListener extends DrawingToolMotionListener {

        private SelectionToolMotionListener() {
        }
        
        public void mouseMoved(MouseEvent e) {
            MouseMotionListener listener = VmEditSelectTool.this.connector.getMouseMotionListener();
            if (!e.isConsumed()) {
                listener.mouseMoved(e);
            }
            if (!e.isConsumed()) {
                VmEditSelectTool.super.getMouseMotionListener().mouseMoved(e);
            }
        }
        
        public void mouseDragged(MouseEvent e) {
            MouseMotionListener listener = VmEditSelectTool.this.connector.getMouseMotionListener();
            if (!e.isConsumed()) {
                listener.mouseDragged(e);
            }
            if (!e.isConsumed()) {
                VmEditSelectTool.super.getMouseMotionListener().mouseDragged(e);
            }
        }
        
    }
    
    private class SelectionToolMouseWheelListener implements MouseWheelListener {
        
        /**
         * Wheel events never reach the inherited tool; if the connector has no wheel listener,
         * they are ignored.
         */
        public void mouseWheelMoved(MouseWheelEvent e) {
            MouseWheelListener listener = VmEditSelectTool.this.connector.getMouseWheelListener();
            if (listener != null) {
                listener.mouseWheelMoved(e);
            }
        }
        
        
    }
    
    private class SelectionToolKeyListener extends WmiDefaultKeyListener {
        
        public void keyPressed(KeyEvent evt) {
            KeyListener listener = VmEditSelectTool.this.connector.getKeyListener();
            // The connector's key listener is called without a null check or a consumed check; the
            // inherited key listener runs only if it exists and the connector did not consume the
            // event.
            listener.keyPressed(evt);
            if (!evt.isConsumed()) {
                listener = VmEditSelectTool.super.getKeyListener();
                if (listener != null) {
                    listener.keyPressed(evt);
                }
                
            }
        }
        
        public void keyReleased(KeyEvent evt) {
            KeyListener listener = VmEditSelectTool.this.connector.getKeyListener();
            // Key releases are passed to the connector's keyReleased before the inherited
            // handling.
            listener.keyReleased(evt);
            if (!evt.isConsumed()) {
                listener = VmEditSelectTool.super.getKeyListener();
                if (listener != null) {
                    listener.keyReleased(evt);
                }
                
            }
        }
        
    }

}
