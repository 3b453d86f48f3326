/*
 * Filters mouse events on text views before handing them to the base text mouse listener. Clicks
 * and left-button presses reach the base class only when the source text view has no
 * VmInspectorEditFieldView ancestor. Drags reach it only when every enclosing edit field's model
 * has an "editable" attribute equal to "true" in any letter case. Sources that are not WmiTextView
 * always pass through to the base class.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.controller.WmiTextMouseListener;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;

import java.awt.event.MouseEvent;

/*
 * TODO: our notion of "snap to" should match the mathdoc notion.
 *       We should refactor this into the "snap to" class that needs to exist.  (where snap to expressions only goes to top level / selectable elements ??)
 */
public class VmTextMouseListener extends WmiTextMouseListener {
	
	public void mouseClicked(MouseEvent mouseEvent) {
		// Popup-trigger clicks are dropped entirely, so the base class never sees them.
		if (mouseEvent.isPopupTrigger()) {
			// Ignore the event
		} else if (enableSnapTo(mouseEvent)) {
			super.mouseClicked(mouseEvent);
		}
	}


	public void mouseDragged(MouseEvent mouseEvent) {
		if (enableMouseDrag(mouseEvent)) {
			super.mouseDragged(mouseEvent);
		}
	}


	public void mousePressed(MouseEvent mouseEvent) {
		// Presses of any button other than button 1, and popup triggers, are dropped before the
		// snap-to check.
		if (mouseEvent.getButton() != MouseEvent.BUTTON1 || mouseEvent.isPopupTrigger()) {
			// Ignore the event
		} else {
			if (enableSnapTo(mouseEvent)) {
				super.mousePressed(mouseEvent);
			}
		}
	}


	private boolean enableMouseDrag(MouseEvent mouseEvent) {
		boolean enableMouseDrag = true;
		Object source = mouseEvent.getSource();
		if (source instanceof WmiTextView) {
			WmiTextView textView = (WmiTextView) source;

			WmiView parent = textView.getParentView();
			// The walk goes all the way to the root, and each enclosing edit field sets the flag
			// again from its own attribute, so the outermost edit field decides.
			while (parent != null) {
				if (parent instanceof VmInspectorEditFieldView) {
					WmiModel model = parent.getModel();
					WmiMathDocumentModel doc = model.getDocument();

					WmiModelLock.readLock(doc, true);
					try {
						// A missing attribute disables dragging; any value whose string form is
						// not "true" ignoring case does too.
						Object object = model.getAttributesForRead().getAttribute("editable");
						// Not sure how we should default this
						enableMouseDrag = object != null
								&& object.toString().compareToIgnoreCase("true") == 0;
					} catch (WmiNoReadAccessException ex) {
						// When read access fails, the flag keeps the value it had before this edit
						// field.
						WmiErrorLog.log(ex);
					} finally {
						WmiModelLock.readUnlock(doc);
					}
				}
				parent = parent.getParentView();
			}
		}
		return enableMouseDrag;
	}


	private boolean enableSnapTo(MouseEvent mouseEvent) {
		boolean enableSnapTo = true;
		Object source = mouseEvent.getSource();
		if (source instanceof WmiTextView) {
			WmiTextView textView = (WmiTextView) source;

			WmiView parent = textView.getParentView();
			while (parent != null) {
				if (parent instanceof VmInspectorEditFieldView) {
					// Once false, the flag cannot turn true again, so any edit-field ancestor
					// disables snap-to.
					enableSnapTo = false;
				}
				parent = parent.getParentView();
			}
		}
		return enableSnapTo;
	}

}
