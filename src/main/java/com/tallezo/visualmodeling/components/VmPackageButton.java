package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.plaf.PanelUI;

/**
 * A button that is a set.  It can expand and contract to reveal other buttons
 * that are contained therein.
 */
public class VmPackageButton extends VmPalette {

	private static final long serialVersionUID = -2620091085145187805L;
	
	/**
	 * Palette for a nested package; the top-only empty border indents the nested content under the
	 * parent's area.
	 */
	public VmPackageButton(String resourceName, String paletteName, VmModelicaLibrary lib, VmDockPanel dockPanel, WmiResourcePackage resources) {
		super(resourceName, paletteName, lib, dockPanel, resources);
		setBorder(BorderFactory.createEmptyBorder(5, 5, 0, 0));
		// Non-opaque so the parent palette's painted background shows through, since the UI below
		// paints nothing.
		setOpaque(false);
	}
	
	protected PanelUI createUI() {
		return new VmPackagePanelUI();
	}

	
	/**
	 * Overrides the group painting with a no-op, so no rounded outline or gradient is drawn for
	 * nested packages.
	 */
	private class VmPackagePanelUI extends PaletteGroupPanelUI {

		public void paint(Graphics g, Dimension size, Color color, boolean open, boolean tinted) {
			// We really don't want to paint this button
		}
	}


	/**
	 * This flag is always false as we dont support user modifying the visible flags here
	 */
	public boolean enableVisibilityToggle() {
		// Returning false keeps nested palettes out of the static name registry and skips the
		// stored visibility check in the constructor.
		return false;
	}

	
	
}
