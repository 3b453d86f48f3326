/*
 * Font family command backed by a combo box. comboBoxItemLoader fills the box with the sorted list
 * of available families and keeps the same array. updateComboBoxSelection resolves the caret
 * model's family and selects it by binary search in that array, so the loader must run first. A
 * pick arrives as a WmiDataActionEvent whose data is the family name. The name is stored, and the
 * base command then applies it to the selection or insertion point.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.controller.WmiDataActionEvent;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.worksheet.controller.format.WmiFontComboBoxRenderer;

import java.awt.event.ActionEvent;
import java.util.Arrays;

public class VmFormatFontFamilyCommand extends VmFormatCharacterCommand {

	public static final String COMMAND_NAME = "Format.FontFamily";

	private static final boolean USE_ITEM_FONTS_IN_COMBO = true;

	/**
	 * Family name set by doCommand just before the base command runs the hooks that read it.
	 */
	private String fontFamily = "";
	private String[] fontFamilies = null;

	public VmFormatFontFamilyCommand() {
		super(COMMAND_NAME);
	}

	public int getType() {
		return 2;
	}

	public void comboBoxItemLoader(WmiComboBox comboBox, WmiModel caretModel) {
		if (comboBox != null) {
			// font families are listed using different fonts
			if (USE_ITEM_FONTS_IN_COMBO && !(comboBox.getRenderer() instanceof WmiFontComboBoxRenderer)) {
				comboBox.setRenderer(new WmiFontComboBoxRenderer());
			}
			this.fontFamilies = WmiFontResolver.getAvailableFontFamilyNames();
			if (this.fontFamilies != null) {
				// Sorting is required: the array's order must match the combo's item order and
				// support the binary search in updateComboBoxSelection.
				Arrays.sort(this.fontFamilies);
				for (int i = 0; i < this.fontFamilies.length; i++) {
					comboBox.addItem(this.fontFamilies[i]);
				}
			}
		}
	}

	@Override
	public void updateComboBoxSelection(WmiComboBox comboBox, WmiModel caretModel) {
		WmiAttributeSet attributes = null;
		if (comboBox != null && caretModel != null && WmiModelLock.readLock(caretModel, false)) {
			try {
				attributes = caretModel.getAttributes();
			} catch (WmiNoReadAccessException e) {
			} finally {
				WmiModelLock.readUnlock(caretModel);
			}
		}
		if (attributes instanceof WmiFontAttributeSet) {
			String family = ((WmiFontAttributeSet)attributes).getFamily();
			// The resolver is followed for at most five steps and stops at null or at a name that
			// maps to itself. For example, if A maps to B and B to B, the loop ends with B after
			// two calls.
			int MAX_ITERATIONS = 5;
			for (int i = 0; i < MAX_ITERATIONS; i++) {
				String newFamily = WmiFontResolver.findExistingFontFamily(family);
				if (newFamily == null || newFamily.equals(family)) {
					break;
				}
				family = newFamily;
			}
			// A family that is not in the list gives a negative index and leaves the combo
			// selection as it was.
			int index = Arrays.binarySearch(this.fontFamilies, family);
			if (index >= 0) {
				// Selection-change handling is suppressed while the item is set programmatically,
				// and then the previous flag is restored.
				boolean ignoreSelectionChange = comboBox.isIgnoreSelectionChange();
				comboBox.setIgnoreSelectionChange(true);
				comboBox.setSelectedIndex(index);
				comboBox.setIgnoreSelectionChange(ignoreSelectionChange);
			}
		}
	}

	@Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Other event types are ignored; the data object is used as the family name.
		WmiDataActionEvent actionEvent = e instanceof WmiDataActionEvent ? (WmiDataActionEvent)e : null;
		if (actionEvent != null) {
			this.fontFamily = (String)actionEvent.getDataObject();
			super.doCommand(e);
		}
	}

	@Override
	protected void formatModel(WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Stored on the model under the plain "family" attribute name.
		model.addAttribute("family", fontFamily);
	}

	@Override
	protected void setAttribute(WmiFontAttributeSet fontAttributeSet) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// The document's attributes for the next typed text get the family through the set's own
		// setter.
		fontAttributeSet.setFamily(fontFamily);
	}
}
