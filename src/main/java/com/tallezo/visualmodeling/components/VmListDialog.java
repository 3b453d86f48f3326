/*
 * Shows a set of elements as an undecorated, non-modal single-selection list popup placed at the
 * mouse pointer over the main frame, and passes the chosen element to a callback. The dialog
 * disposes itself either when an element is picked or when it loses focus, and in both cases hands
 * keyboard focus back to the canvas panel if one exists.
 */
package com.tallezo.visualmodeling.components;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class VmListDialog<E> extends JDialog {
	
	private static final long serialVersionUID = 5152626245802402470L;
	
	/**
	 * Callback that receives the single element the user picked from the list.
	 */
	public interface SelectionAction<F> {
		void objectSelected(final F selection);
	}
	
	public VmListDialog(final Set<E> set, final SelectionAction<E> action) {
		super(VisualModelerFrameWindow.getInstance());
		this.setUndecorated(true);
		// Losing focus closes the popup, so clicking anywhere else dismisses it without running
		// the selection action.
		this.addWindowFocusListener( new WindowAdapter() {
            public void windowLostFocus( WindowEvent e ) {
            	VmListDialog.this.dispose();
            	// make sure that the Canvas has the focus so that the correct 
                // keyboard events will be processed
                if (VisualModelerFrameWindow.getCanvasPanel() != null){
                	VisualModelerFrameWindow.getCanvasPanel().ensureFocus();
                }            	
            }
        });
		this.setModal(false);
		// Items appear in the set's iteration order, so the order for a hash-based set is not
		// predictable.
		final JList list = new JList(set.toArray());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(final ListSelectionEvent e) {
				// The action runs before the dialog is disposed, so it sees the chosen element
				// while the popup still exists.
				action.objectSelected((E) list.getSelectedValue());
            	VmListDialog.this.dispose();
                // make sure that the Canvas has the focus so that the correct 
                // keyboard events will be processed
                if (VisualModelerFrameWindow.getCanvasPanel() != null){
                	VisualModelerFrameWindow.getCanvasPanel().ensureFocus();
                }          
			}
		});
		this.getContentPane().add(list, BorderLayout.CENTER);
		// Sizing to the list's preferred size makes the undecorated window exactly fit its items
		// and border.
		this.setSize(list.getPreferredSize());
		
		// getMousePosition returns null when the pointer is not over the frame, and the popup then
		// keeps its default location.
		Point mousePos = VisualModelerFrameWindow.getInstance().getMousePosition();
		Point framePos = VisualModelerFrameWindow.getInstance().getLocationOnScreen();
		
		if (mousePos != null && framePos != null) {
			// Converts frame-relative coordinates to screen coordinates, so the mouse at (100, 50)
			// in a frame at (300, 200) puts the dialog at (400, 250).
			mousePos.x += framePos.x;
			mousePos.y += framePos.y;
			
			this.setLocation(mousePos);
		}
	}
	

}
