package com.tallezo.visualmodeling.components;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * An extension to <code>VmMessageDialog</code> that prompts the
 * user for input, via a text field
 * 
 *
 */
public class VmInputDialog extends VmMessageDialog {

	private static final long serialVersionUID = -6718290997872567179L;

	private static int TEXT_FIELD_COLUMNS = 25;
	
	/** This is the input field that the user is filling in */
	protected JTextField inputField;
	
	/**
	 * Creates a new input dialog whose message will display the given string
	 * 
	 * @param message The prompt
	 * @param owner The frame that owns this dialog
	 */
	public VmInputDialog(String message, JFrame owner) {
		super(message, owner);
		// Hot keys are turned off for the buttons, presumably so typed letters go into the text
		// field.
		this.buttonHotKeys = false;
	}

	/**
	 * @return The input provided to the dialog, or <code>null</code>
	 *         if no input was provided
	 */
	public String getInput() {
		String input = null;
		// Input is returned only when returnValue is 0; any other close gives null.
		if (this.inputField != null && this.returnValue == 0) {
			input = this.inputField.getText();
		}
		
		return input;
	}
	
	/**
	 * Adds the text field to the main presentation of the dialog
	 */
	protected JComponent createMessage() {
		JPanel panel = new JPanel(new BorderLayout());
		
		panel.add(super.createMessage(), BorderLayout.NORTH);

		// The field may already exist from an earlier setInput call, so its text is kept.
		this.createInputFieldIfNecessary();
		panel.add(this.inputField, BorderLayout.SOUTH);
		
		return panel;
	}
	
	private void createInputFieldIfNecessary(){
		if (this.inputField == null) {
			this.inputField = new JTextField();
			this.inputField.setColumns(TEXT_FIELD_COLUMNS);
		}
	}
	
	public void setInput(String input) {
		// The field can be created here before the dialog builds its message, so a preset value
		// survives.
		createInputFieldIfNecessary();
		inputField.setText(input);
		if (input != null) {
			// The whole preset text is selected, so typing replaces it.
			inputField.setSelectionStart(0);
			inputField.setSelectionEnd(input.length());
		}
	}
}
