/*
 * Drives inspector buttons from mouse events by setting the rollover, armed, pressed and selected
 * flags on the button's model, then refreshing its view. A press on an enabled button also
 * activates its enclosing group and flips the selection. A left-button release clears pressed and
 * armed and, for types other than Checkbox or Toggle, clears the selection again. The static
 * helpers pull the model, view and document view from an event's source and return null when the
 * source is not of the needed type.
 */
package com.tallezo.visualmodeling.components.inspectors.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorTag;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorButtonView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorGroupView;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

public class VmInspectorButtonController extends VmEventSinkController {
	
	public VmInspectorButtonController() {
		super();
	}
	
	/**
	 * Yields null unless the event came from a button view, so every handler below quietly ignores
	 * events from other sources.
	 */
	protected static VmInspectorButtonModel getButtonModel(MouseEvent event) {
		
		VmInspectorButtonModel buttonModel = null;
		
		Object source = event.getSource();
		
		if (source instanceof VmInspectorButtonView) {
			buttonModel = (VmInspectorButtonModel) ((VmInspectorButtonView) source).getModel();
		}
		
		return buttonModel;
	}
	
	protected static WmiView getView(MouseEvent event) {
		WmiView buttonView = null;
		
		Object source = event.getSource();
		
		if (source instanceof WmiView) {
			buttonView = (WmiView) source;
		}
		
		return buttonView;
	}
	
	protected static WmiMathDocumentView getDocumentView(MouseEvent event) {
		WmiMathDocumentView documentView = null;
		
		WmiView view = getView(event);
		if (view != null) {
			documentView = view.getDocumentView();
		}
		
		return documentView;
	}
	
	/**
	 * Refreshes a view and repaints its document view under the document's lock; does nothing when
	 * the view, its model or the model's document is null.
	 */
	protected static void updateView(WmiView view) {
		
		WmiModel model = (view != null ? view.getModel() : null);
		WmiMathDocumentModel mathDocumentModel = (model != null ? model.getDocument() : null);
		if (mathDocumentModel != null) {
			
			// When this lock is already held no read lock is taken, and the finally block below
			// releases only a read lock that this method took itself.
			boolean isWriteLocked = WmiModelLock.hasLock(mathDocumentModel, 0);
			
			// If the read lock cannot be had, the view is left stale rather than updated without a
			// lock.
			if (isWriteLocked || WmiModelLock.readLock(mathDocumentModel, true)) {
				try {
					view.invalidate(1);
					view.updateView();
					
					WmiMathDocumentView documentView = view.getDocumentView();
					if (documentView != null) {
						documentView.repaint();
					}
				} catch (WmiNoReadAccessException exception) {
					WmiErrorLog.log(exception);
				} finally {
					if (!isWriteLocked) {
						WmiModelLock.readUnlock(mathDocumentModel);
					}
				}
			}
		}
	}
	
	/**
	 * Clicks are ignored; press and release carry all button behavior.
	 */
	@Override
	public void mouseClicked(MouseEvent event) {
	}
	
	@Override
	public void mouseMoved(MouseEvent event) {
	}

	@Override
	public void mouseEntered(MouseEvent event) {
		
		VmInspectorButtonModel buttonModel = getButtonModel(event);
		if (buttonModel != null) {

			buttonModel.setRollover(true);
			// Re-arms a button whose mouse button is still held when the pointer comes back, since
			// leaving only disarmed it and kept it pressed.
			if (buttonModel.getPressed()) {
				buttonModel.setArmed(true);
			}
		}
	}
	
	@Override
	public void mouseExited(MouseEvent event) {
		
		VmInspectorButtonModel buttonModel = getButtonModel(event);
		if (buttonModel != null) {
			
			buttonModel.setRollover(false);
			buttonModel.setArmed(false);
		}
	}

	@Override
	public void mousePressed(MouseEvent event) {
		
		VmInspectorButtonModel buttonModel = getButtonModel(event);
		if (buttonModel != null) {
			if (buttonModel.getEnabled()) {

				Object source = event.getSource();
				if (source instanceof WmiView) {
					WmiView view = (WmiView) source;
					WmiCompositeView groupView = WmiViewSearcher.findFirstAncestor
							(view, WmiViewSearcher.matchModelTag(VmInspectorTag.VM_GROUP_TAG));
					if (groupView instanceof VmInspectorGroupView) {
						VmInspectorGroupView.setActiveGroup((VmInspectorGroupView) groupView);
					}
				}
				
				buttonModel.setArmed(true);
				buttonModel.setPressed(true);
				
				// Flips selection on press; for push buttons the release below sets it back to
				// false, so they look selected only while held.
				buttonModel.setSelected(!buttonModel.getSelected());
				updateView(getView(event));
			}
		}
	}
	
	@Override
	public void mouseReleased(MouseEvent event) {
		
		VmInspectorButtonModel buttonModel = getButtonModel(event);
		if (buttonModel != null) {
			if (buttonModel.getEnabled()) {
				
				// Only the left button ends a press, though any button starts one.
				if (SwingUtilities.isLeftMouseButton(event)) {
					buttonModel.setPressed(false);
					buttonModel.setArmed(false);
					
					VmInspectorButtonModel.ButtonType type = buttonModel.getType();
					if ((type != VmInspectorButtonModel.ButtonType.Checkbox) &&
						(type != VmInspectorButtonModel.ButtonType.Toggle)) {
						
						buttonModel.setSelected(false);
					}
					
					updateView(getView(event));
				}
			}
		}
	}
}
