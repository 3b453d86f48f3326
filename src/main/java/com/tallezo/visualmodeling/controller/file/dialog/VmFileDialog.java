/*
 * Base for modal file dialogs: the constructor makes every subclass modal, and createButtonsPanel
 * builds a two-button row whose cancel and OK clicks call the subclass's cancel and accept. All
 * subclasses share one resource path for their strings.
 */
package com.tallezo.visualmodeling.controller.file.dialog;

import com.tallezo.mathdoc.dialog.WmiSpringUtilities;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.VmDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.SpringLayout;

public abstract class VmFileDialog extends VmDialog {

	public VmFileDialog(Frame owner) {
		super(owner, true);
	}
	
	/**
	 * Lays out a default accept/cancel button panel
	 */
	protected JPanel createButtonsPanel(int topMargin) {
		// Create the panel to house the buttons, and layout the buttons
		JPanel buttonPanel = new JPanel();
		SpringLayout layout = new SpringLayout();
		buttonPanel.setLayout(layout);
		
		// Both buttons go into inherited fields before layout, so the listeners below and any
		// subclass use the same instances. On Mac the cancel button comes first; elsewhere OK
		// comes first.
		cancelButton = createCancelButton();
		okButton = createOKButton();
		if (RuntimePlatform.isMac()) {
			buttonPanel.add(cancelButton);
			buttonPanel.add(okButton);
		} else {
			buttonPanel.add(okButton);
			buttonPanel.add(cancelButton);
		}
		WmiSpringUtilities.makeCompactGrid(buttonPanel, 1, 2, 5, topMargin, 7, 5);
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				accept();
			}
		});
		return buttonPanel;
	}
	
	abstract protected void cancel();
	
	abstract protected void accept();

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
	 */
	protected String getResourcePath() {
		return "com.tallezo.visualmodeling.controller.file.resources.File";
	}

}
