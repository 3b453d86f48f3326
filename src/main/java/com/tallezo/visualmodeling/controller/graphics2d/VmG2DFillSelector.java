/*
 * Adds gradient and hatch swatches to the graphics fill selector's popup. Clicking a swatch button
 * runs the trigger from createPopupTrigger, whose actionPerformed builds a VmFillColorPopup on
 * that button and shows it. The popup takes the base class's button panel, appends cylinder,
 * spherical and hatch swatches, and lays everything out in one spring grid. Each swatch turns the
 * two chosen colors into its paint in updatePaint, and a reverse flag swaps their order. setPaint
 * works the other way, copying the first two gradient colors of a chosen paint back into the
 * selector.
 */
package com.tallezo.visualmodeling.controller.graphics2d;

import com.tallezo.mathdoc.dialog.WmiSpringUtilities;
import com.tallezo.mathdoc.model.graphics2d.G2DHatchPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DHorizontalCylinderPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.model.graphics2d.G2DSphericalPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DVerticalCylinderPaint;
import com.tallezo.worksheet.controller.graphics2d.G2DFillSelector;
import com.tallezo.worksheet.controller.graphics2d.G2DOutlineSelector;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * Provides a VM specific fill paint selector to the graphics layer
 */
public class VmG2DFillSelector extends G2DFillSelector {

	private static final long serialVersionUID = -1;

	/**
	 * Overrides the base factory so that the swatch button opens the extended popup; the undo
	 * label is read from the resource key ending in .undo.
	 */
	protected G2DOutlineSelector.ColorPickTrigger createPopupTrigger(AbstractButton inputSwatch) {
		return new VmFillColorPickTrigger(inputSwatch, getResource(".undo"));
	}

	protected class VmFillColorPickTrigger extends G2DFillSelector.FillColorPickTrigger {

		protected VmFillColorPickTrigger(AbstractButton inputSwatch, String undoText) {
			super(inputSwatch, undoText);
		}

		/**
		 * Invoked when an action occurs.  Creates and displays the fill color popup.
		 */
		public void actionPerformed(ActionEvent e) {
			FillColorPopup fillPopup;

			// A new popup is built on every action and anchored to the trigger's button, so no
			// popup state carries over between clicks.
			fillPopup = new VmFillColorPopup(_button);
			fillPopup.displayPopup();
		}
	}

	protected void setPaint(G2DPaintValue value) {
		// The base class handles the paint first, and the gradient step below only adds to that.
		super.setPaint(value);

		if (value != null) {
			try {
				value.getGradientColors();
				// At least two entries are needed: for {c0, c1, ...}, setRGBvalues receives c0 and
				// c1, while a shorter array leaves the colors as the base call set them. A paint
				// with no usable colors throws IllegalStateException, which is caught so that the
				// selection still goes through.
				int[] rgbVals = value.getGradientColors();
				if (rgbVals.length > 1) {
					this.setRGBvalues(rgbVals[0], rgbVals[1]);
				}
			}
			catch ( IllegalStateException e ) {
				// in this case, there is no valid color to set.
			}
		}
	}

	/**
	 * Inner popup, so its swatches can reach the outer selector; its own swatches follow those
	 * created by the base panel.
	 */
	private class VmFillColorPopup extends com.tallezo.worksheet.controller.graphics2d.G2DFillSelector.FillColorPopup {

		private static final long serialVersionUID = -1;

		private VmFillColorPopup(Component invoker) {
			super(invoker);
		}

		/**
		 * Creates a button panel
		 */
		protected JPanel createButtonPanel() {
			JPanel panel;

			// create the panel to hold all the swatches
			panel = super.createButtonPanel();

			// add all the various swatches to the panel
			addFillPattern(new HorizontalCylinderSwatch(this, false), panel);
			// Each gradient kind is added first in normal and then in reversed color order, so
			// each pair sits side by side; the four cylinder swatches make one group of four.
			addFillPattern(new HorizontalCylinderSwatch(this, true), panel);
			addFillPattern(new VerticalCylinderSwatch(this, false), panel);
			addFillPattern(new VerticalCylinderSwatch(this, true), panel);
			// Placeholders take the outer selector as well as the popup, and here pad the two
			// spherical swatches into a group of four: placeholder, sphere, sphere, placeholder.
			addFillPattern(new PlaceholderFillSwatch(VmG2DFillSelector.this, this), panel);

			addFillPattern(new SphericalGradientSwatch(this, false), panel);
			addFillPattern(new SphericalGradientSwatch(this, true), panel);
			addFillPattern(new PlaceholderFillSwatch(VmG2DFillSelector.this, this), panel);

			// Six hatch patterns in normal color order, followed by the same six reversed: twelve
			// swatches, or three rows of four columns.
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Horizontal, false), panel);
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Vertical, false), panel);
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Plus, false), panel);
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Forward, false), panel);
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Backward, false), panel);
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Cross, false), panel);

			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Horizontal, true), panel);
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Vertical, true), panel);
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Plus, true), panel);
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Forward, true), panel);
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Backward, true), panel);
			addFillPattern(new HatchFillSwatch(this, G2DHatchPaint.Pattern.Cross, true), panel);

			// arrange the swatches into a grid
			WmiSpringUtilities.makeCompactGrid(panel,
			        8, 4,  // rows, cols
			        5, 5,  // initX, initY
			        2, 2); // xPad, yPad
			return panel;
		}
	}

	/**
	 * Swatch that builds a G2DHorizontalCylinderPaint from the popup's two colors; only their
	 * order depends on the flag.
	 */
	protected class HorizontalCylinderSwatch extends FillSwatch {

		private static final long serialVersionUID = 6893668194212618374L;

		/**
		 * Set once in the constructor. When true, the second color passed to updatePaint becomes
		 * the paint's first, e.g. updatePaint(A, B) yields a paint built from (B, A).
		 */
		private boolean _reverseColors;

		public HorizontalCylinderSwatch(FillColorPopup parent, boolean reverseColors) {
			super(parent);
			_reverseColors = reverseColors;
		}

		protected void updatePaint(int color0, int color1) {
			_paint = _reverseColors ? new G2DHorizontalCylinderPaint(color1, color0) : new G2DHorizontalCylinderPaint(color0, color1);
		}
	}

	/**
	 * Same scheme as the cylinder swatches, but builds a G2DSphericalPaint.
	 */
	protected class SphericalGradientSwatch extends FillSwatch {

		private static final long serialVersionUID = 3944101401422901287L;

		private boolean _reverseColors;

		public SphericalGradientSwatch(FillColorPopup parent, boolean reverseColors) {
			super(parent);
			_reverseColors = reverseColors;
		}

		protected void updatePaint(int color0, int color1) {
			_paint = _reverseColors ? new G2DSphericalPaint(color1, color0) : new G2DSphericalPaint(color0, color1);
		}
	}

	/**
	 * Same scheme again, building a G2DVerticalCylinderPaint.
	 */
	protected class VerticalCylinderSwatch extends FillSwatch {

		private static final long serialVersionUID = 2529024813063693634L;

		private boolean _reverseColors;

		public VerticalCylinderSwatch(FillColorPopup parent, boolean reverseColors) {
			super(parent);
			_reverseColors = reverseColors;
		}

		protected void updatePaint(int color0, int color1) {
			_paint = _reverseColors ? new G2DVerticalCylinderPaint(color1, color0) : new G2DVerticalCylinderPaint(color0, color1);
		}
	}

	/**
	 * Unlike the gradient swatches, this one also keeps a hatch pattern, so a single class serves
	 * all six patterns in both color orders.
	 */
	protected class HatchFillSwatch extends FillSwatch {

		private static final long serialVersionUID = 3944101401422901287L;

		private G2DHatchPaint.Pattern _pattern;

		private boolean _reverseColors;

		public HatchFillSwatch(FillColorPopup parent,
		        G2DHatchPaint.Pattern pattern,
		        boolean reverseColors) {
			super(parent);
			_pattern = pattern;
			_reverseColors = reverseColors;
		}

		protected void updatePaint(int foreColor, int backColor) {
			// When reversed, foreColor and backColor trade places; the pattern is passed through
			// unchanged either way.
			_paint = _reverseColors ? new G2DHatchPaint(backColor, foreColor, _pattern) : new G2DHatchPaint(foreColor, backColor, _pattern);
		}
	}

}
