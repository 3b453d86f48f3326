package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.dialog.WmiDialog;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * A generic class to identify dialogs specifically created by the visual modeling
 * package.  This may be subclassed to force dialogs to be created as VmDialogs instead
 * of the WmiDialog superclass
 * 
 *
 */
@SuppressWarnings("serial")
public abstract class VmDialog extends WmiDialog {

	/**
	 * The explicit serialVersionUID keeps the serialized form's identity fixed even though the
	 * class-level serial warning is suppressed.
	 */
	private static final long serialVersionUID = -6044403236197722373L;

	/**
	 * Create a new dialog with a specific parent.
	 * @param parent the parent of the dialog
	 * @param modal whether the dialog is modal
	 */
	public VmDialog(Frame parent, boolean modal) {
		super(parent, modal);
	}
	
	/**
	 * Create a new modal dialog with a specific parent.
	 * @param parent the parent of the dialog
	 */
	public VmDialog(Frame parent) {
		// A VmDialog built with a Frame parent and no modal flag is modal.
		this(parent, true);
	}

	/**
	 * Create a new dialog with a specific parent.
	 * @param parent the parent of the dialog
	 * @param modal whether the dialog is modal
	 */
	public VmDialog(JDialog parent, boolean modal) {
		super(parent, modal);
	}
	
	/**
	 * Create a new modal dialog with a specific parent.
	 * @param parent the parent of the dialog
	 */
	public VmDialog(JDialog parent) {
		// A VmDialog built with a JDialog parent and no modal flag is also modal, just like the
		// Frame form.
		this(parent, true);
	}

}
