package com.tallezo.visualmodeling.controller.file.diagnostics;

import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

/**
 * Provides an extension of JMenuItem to allow for the text to be set using resource bundle keys.
 * This may be used to provide the user with possible fixes for diagnostic issues.
 */
public abstract class VmDiagnosticFix extends JMenuItem implements ActionListener {
	private static final long serialVersionUID = -4432343098322053127L;

	/**
	 * Creates a new diagnostic fix with the specified resource bundle key
	 * @param key used to determine the message in the resource bundle
	 */
	protected VmDiagnosticFix(String key){
		this(key, new String[0]);
	}
	
	/**
	 * Creates a new diagnostic fix with the specified resource bundle key
	 * and a single argument used to form the message
	 * @param key used to determine the message in the resource bundle
	 * @param arg0 value plugged into the template
	 */
	protected VmDiagnosticFix(String key, String arg0){
		this(key, new String[] {arg0});
	}

	/**
	 * Creates a new diagnostic fix with the specified resource bundle key
	 * and arguments which will be used to form the message
	 * @param key used to resolve the message template in the resource bundle
	 * @param args values plugged into the template
	 */
	protected VmDiagnosticFix(String key, String[] args){
		// The label is resolved once, at construction time, and the fix listens to its own menu
		// item, so choosing it runs actionPerformed.
		setText(VmDiagnosticsTest.getResource(key, args));
		addActionListener(this);
	}
	
	/**
	 * Gets the resource string for the specified key, without arguments
	 * @param key used to determine the message in the resource bundle
	 * @return the resolved message
	 */
	protected String getResource(String key){
		return VmDiagnosticsTest.getResource(key, new String[] {});
	}
}
