/*
 * Handles mouse input for inspector edit fields through one listener object returned for mouse,
 * motion and wheel events, with no key listener. Entering and leaving a field toggles only its
 * mouse-over highlight. A press that is not a popup trigger focuses the field's document view; on
 * an editable, enabled field the first press makes it the active field and activates its group,
 * and later presses move the caret or, with shift held, extend the selection, as drags do. Motion,
 * wheel and non-popup release events are consumed.
 */
package com.tallezo.visualmodeling.components.inspectors.controller;

import com.tallezo.mathdoc.controller.WmiController;
import com.tallezo.mathdoc.controller.WmiMathDocumentMouseListener;
import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorTag;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorGroupView;

import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

public class VmInspectorEditFieldController implements WmiController {

	private static class EditFieldMouseListener extends WmiMouseInputAdapter implements MouseWheelListener {
		
		public EditFieldMouseListener() {
		}

		/*
		 * (non-Javadoc)
		 * @see com.tallezo.mathdoc.controller.WmiMouseInputAdapter#mouseClicked(java.awt.event.MouseEvent)
		 */
		public void mouseClicked(MouseEvent e) {
		}

		/*
		 * (non-Javadoc)
		 * @see com.tallezo.mathdoc.controller.WmiMouseInputAdapter#mouseEntered(java.awt.event.MouseEvent)
		 */
		public void mouseEntered(MouseEvent e) {
			
			// Make sure the view is highlighted.
			Object source = e.getSource();
			// Only a field showing no highlight gains the mouse-over one, so any other highlight
			// it already has is kept.
			if (source instanceof VmInspectorEditFieldView) {
				VmInspectorEditFieldView view = (VmInspectorEditFieldView) source;
				if (view.getHighlight() == VmInspectorEditFieldView.Highlight.NoHighlight) {
					view.setHighlight(VmInspectorEditFieldView.Highlight.MouseOverHighlight);
				}
			}	
		}

		/*
		 * (non-Javadoc)
		 * @see com.tallezo.mathdoc.controller.WmiMouseInputAdapter#mouseExited(java.awt.event.MouseEvent)
		 */
		public void mouseExited(MouseEvent e) {
			
			// Clear any remaining highlights.
			Object source = e.getSource();
			// Clears only the mouse-over highlight; any other highlight stays after the pointer
			// leaves.
			if (source instanceof VmInspectorEditFieldView) {
				VmInspectorEditFieldView view = (VmInspectorEditFieldView) source;
				if (view.getHighlight() == VmInspectorEditFieldView.Highlight.MouseOverHighlight) {
					view.setHighlight(VmInspectorEditFieldView.Highlight.NoHighlight);
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.tallezo.mathdoc.controller.WmiMouseInputAdapter#mousePressed(java.awt.event.MouseEvent)
		 */
		public void mousePressed(MouseEvent e) {
			
			Object source = e.getSource();
			
			// Popup triggers are handled before anything else, so they never change focus or
			// activation.
			if (WmiMouseInputAdapter.isPopupTrigger(e)) {
				firePopup(e);
			} else if (source instanceof VmInspectorEditFieldView) {
				
				VmInspectorEditFieldView view = (VmInspectorEditFieldView) source;
				WmiMathDocumentView documentView = view.getDocumentView();
				
				documentView.grabFocus();
				WmiMathDocumentView.setActiveDocumentView(documentView);
				
				// Pressing a read-only or disabled field resets the active edit field state
				// instead of activating this one.
				if (!view.isEditable() || !view.isEnabled()) {
					VmInspectorEditFieldView.resetActiveDocument();
				} else {
					VmInspectorEditFieldView activeView = VmInspectorEditFieldView.getActive();

					if (activeView == view) {
						// If we're already active, move the caret to the nearest
						// view, or extend the selection when shift is held down.
						if (!e.isShiftDown()) {
							WmiMathDocumentMouseListener.snapToNearestView(e);
						} else {
							WmiMathDocumentMouseListener.updateSelection(e);
						}
					} else {
						// The first press only activates the field and consumes the event; placing
						// the caret waits for a later press on the now active field.
						view.setActive();
						e.consume();
						
						WmiCompositeView groupView = WmiViewSearcher.findFirstAncestor
								(view, WmiViewSearcher.matchModelTag(VmInspectorTag.VM_GROUP_TAG));
						if (groupView instanceof VmInspectorGroupView) {
							VmInspectorGroupView.setActiveGroup((VmInspectorGroupView) groupView);

							// Resync the current selection if one exists
							WmiSelection selection = documentView.getSelection();
							if (selection != null) {
								WmiModel root = documentView.getModel();
								// Selection resync runs under a read lock on the document's root
								// model, which the finally block always releases.
								WmiModelLock.readLock(root, true);
								try {
									selection.resync();
								} catch (WmiNoReadAccessException exception) {
									WmiErrorLog.log(exception);
								} finally {
									WmiModelLock.readUnlock(root);
								}
							}
						}
					}
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.tallezo.mathdoc.controller.WmiMouseInputAdapter#mouseReleased(java.awt.event.MouseEvent)
		 */
		public void mouseReleased(MouseEvent e) {

			// The popup check repeats on release so a trigger reported here, not on press, still
			// opens the popup.
			if (WmiMouseInputAdapter.isPopupTrigger(e)) {
				firePopup(e);
			} else {
				// Be sure we consume the mouse event, we've already made a selection in 
				// 'mousePressed'.
				e.consume();
			}
		}

		/**
		 * Fires a popup trigger.
		 * 
		 * @param e The mouse event that triggered the popup.
		 */
		public void firePopup(MouseEvent e) {
			
			Object source = e.getSource();
			if (source instanceof WmiView) {
				WmiView originalView = (WmiView) source;
				originalView.getDocumentView().notifyPopupRequest(originalView, e);
			}
			// Consumed even when the source is not a view and no popup request was sent.
			e.consume();
		}

		/*
		 * (non-Javadoc)
		 * @see com.tallezo.mathdoc.controller.WmiMouseInputAdapter#mouseDragged(java.awt.event.MouseEvent)
		 */
		public void mouseDragged(MouseEvent e) {
			
			Object source = e.getSource();
			if (source instanceof VmInspectorEditFieldView) {
				VmInspectorEditFieldView view = (VmInspectorEditFieldView) source;
				
				// Drags extend the selection only within the active field, and only if it is
				// editable and enabled.
				if (view.isEditable() && view.isEnabled()) {
					if (VmInspectorEditFieldView.getActive() == view) {
						WmiMathDocumentMouseListener.updateSelection(e);
					}
				}
			}
		}

		/*
		 * (non-Javadoc)
		 * @see com.tallezo.mathdoc.controller.WmiMouseInputAdapter#mouseMoved(java.awt.event.MouseEvent)
		 */
		public void mouseMoved(MouseEvent e) {
			// Every motion event is consumed without further action.
			e.consume();
		}

		/*
		 * (non-Javadoc)
		 * @see java.awt.event.MouseWheelListener#mouseWheelMoved(java.awt.event.MouseWheelEvent)
		 */
		public void mouseWheelMoved(MouseWheelEvent e) {
			// Wheel events are consumed here too.
			e.consume();			
		}
	}
	
	/**
	 * Built once in the constructor and handed out by all three listener getters, so the field
	 * shares one handler for mouse, motion and wheel events.
	 */
	private EditFieldMouseListener _mouseListener;
	
	public VmInspectorEditFieldController() {
		super();
		
		_mouseListener = new EditFieldMouseListener();
	}
	
	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.WmiController#getKeyListener()
	 */
	public KeyListener getKeyListener() {
		
		// No key listener is supplied by this controller.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.WmiController#getMouseListener()
	 */
	public MouseListener getMouseListener() {

		return _mouseListener;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.WmiController#getMouseMotionListener()
	 */
	public MouseMotionListener getMouseMotionListener() {

		return _mouseListener;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.WmiController#getMouseWheelListener()
	 */
	public MouseWheelListener getMouseWheelListener() {

		return _mouseListener;
	}
}
