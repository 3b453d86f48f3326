/*
 * A file chooser that keeps all of its parent's behaviour; the createDialog override returns the
 * parent's dialog unchanged.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.util.MapleFileChooser;

import java.awt.Component;
import java.awt.HeadlessException;

import javax.swing.JDialog;

public class VmFileChooser extends MapleFileChooser {
	private static final long serialVersionUID = 877943031779240646L;

	@Override
	protected JDialog createDialog(Component parent) throws HeadlessException {
		return super.createDialog(parent);
	}
}
