/*
 * Builds a message dialog that lists the strings collected through addValue, one label each,
 * inside a titled panel, with continue, simulate and cancel buttons below. Only the simulate
 * button sets the flag that simulate() returns before it disposes the dialog, so a caller checks
 * simulate() after the dialog closes to tell that choice from the other two.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.visualmodeling.components.VmMessageDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
* @exclude
 */
public class VmRegeneratePlotsDialog extends VmMessageDialog {
	
	private static final long serialVersionUID = -8052659553513649527L;
	/**
	 * Read once when addComponents builds the labels, so values must be added before that; later
	 * additions do not appear.
	 */
	private List<String> _valueList = new ArrayList<String>();
	/**
	 * Set to true only by the simulate button's listener; it stays false for continue, cancel or
	 * closing the window.
	 */
	private boolean _simulate = false;
	
	public VmRegeneratePlotsDialog(String title){
		super(title);
	}

	public void addValue(String value){
		_valueList.add(value);
	}
	
	protected void addComponents(){
		
		Container pane = getContentPane();
		pane.setLayout(new BoxLayout(pane, BoxLayout.PAGE_AXIS));
		
		JPanel centerPanel = new JPanel(new BorderLayout());
		centerPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		// An empty list gives a titled panel with no labels inside it.
		for (String s : _valueList){
			JLabel label = new JLabel(s);
			panel.add(label);
		}
		
		// Title, button labels and tooltips all come from resource keys, not literal text.
		TitledBorder titledBorder = new TitledBorder(mapResourceKey("UNPROBED_TITLE_LABEL"));
		panel.setBorder(titledBorder);
		
		centerPanel.add(panel, BorderLayout.CENTER);
		
		WmiDialogButton button = createOKButton(mapResourceKey("UNPROBED_CONTINUE_BUTTON_LABEL"));
		button.setToolTipText(mapResourceKey("UNPROBED_CONTINUE_BUTTON_TOOLTIP"));
		
		WmiDialogButton simulateButton = createButton(mapResourceKey("UNPROBED_SIMULATE_BUTTON_LABEL"));
		
		simulateButton.setToolTipText(mapResourceKey("UNPROBED_SIMULATE_BUTTON_TOOLTIP"));
		simulateButton.addActionListener(new ActionListener(){
			
			public void actionPerformed(ActionEvent e){
				// The flag is set before dispose so it already reads true once the dialog has
				// closed.
				_simulate = true;
				dispose();
			}
		});
		WmiDialogButton cancelButton = createCancelButton(mapResourceKey("UNPROBED_CANCEL_BUTTON_LABEL"));
		cancelButton.setToolTipText(mapResourceKey("UNPROBED_CANCEL_BUTTON_TOOLTIP"));

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.LINE_AXIS));
		buttonPanel.setBorder(new EmptyBorder(5, 10, 5, 10));
		buttonPanel.add(button);
		buttonPanel.add(simulateButton);
		buttonPanel.add(cancelButton);
		
		add(centerPanel, BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		
		// Pads the title border's own minimum size by 30 pixels in width and 20 in height; a 200
		// by 20 border minimum gives a 230 by 40 dialog minimum.
		setMinimumSize(new Dimension(titledBorder.getMinimumSize(this).width+30, 
				titledBorder.getMinimumSize(this).height+20));
	}
	
	public boolean simulate(){
		return _simulate;
	}
}
