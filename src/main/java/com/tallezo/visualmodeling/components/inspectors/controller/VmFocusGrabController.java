/*
 * Makes a mouse press take over its document when the source is a view: the document view is told
 * of the press, loses its selection, and becomes both the active document view and its own focused
 * view. The inherited press handling runs afterwards in every case.
 */
package com.tallezo.visualmodeling.components.inspectors.controller;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.MouseEvent;

public class VmFocusGrabController extends VmEventSinkController {
	
	@Override
	public void mousePressed(MouseEvent e) {

		Object source = e.getSource();
		if (source instanceof WmiView) {
			WmiMathDocumentView documentView = ((WmiView) source).getDocumentView();
			documentView.notifyMousePressed(e);
			documentView.setSelection(null);
			WmiMathDocumentView.setActiveDocumentView(documentView);
			documentView.setFocusedView(documentView);
		}
		
		super.mousePressed(e);
	}
}
