/*
 * Font size command backed by a combo box of preset sizes. comboBoxItemLoader fills the box, and
 * updateComboBoxSelection shows the caret model's size as text. A pick arrives as a
 * WmiDataActionEvent carrying the size string. The string is stored and then written by both hooks
 * when the base command applies it to the selection or insertion point.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.controller.WmiDataActionEvent;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.worksheet.controller.format.WmiFontComboBoxRenderer;

import java.awt.event.ActionEvent;

public class VmFormatFontSizeCommand extends VmFormatCharacterCommand {

	/**
	 * Preset sizes offered in the combo box, as strings, in ascending order.
	 */
	protected static final String[] SIZES = 
		new String[] {"8", "9", "10", "11", "12", "14", "16", "18", "20", "22", "24", "26", "28", "36", "48", "64", "72", "96", "144","288"};
	
	/** name of the command */
	public static final String COMMAND_NAME = "Format.FontSize";
	
	/**
	 * Size written by the hooks; it stays "12" until doCommand stores a picked value.
	 */
	protected String fontSize = "12";
	
	public VmFormatFontSizeCommand() {
		super(COMMAND_NAME);
	}
	
	public int getType() {
		return 2;
	}

	public void comboBoxItemLoader(WmiComboBox comboBox, WmiModel caretModel) {
		// Unlike the font family loader, this loader has no null check, so comboBox must be
		// non-null.
		if (!(comboBox.getRenderer() instanceof WmiFontComboBoxRenderer)) {
			comboBox.setRenderer(new WmiFontComboBoxRenderer());
		}
		for (int i = 0; i < SIZES.length; i++) {
			comboBox.addItem(SIZES[i]);
		}
	}

	@Override
	public void updateComboBoxSelection(WmiComboBox comboBox, WmiModel caretModel) {
		WmiAttributeSet attributes = null;
		if (comboBox != null && caretModel != null && WmiModelLock.readLock(caretModel, false)) {
			try {
				attributes = caretModel.getAttributesForRead();
			} catch (WmiNoReadAccessException e) {
			} finally {
				WmiModelLock.readUnlock(caretModel);
			}
		}
		if (attributes instanceof WmiFontAttributeSet) {
			// The size attribute is read as an Integer and converted to a string to match the
			// combo items, so 14 selects "14".
			Integer fontSize = (Integer)attributes.getAttribute("size");
			if (fontSize != null) {
				boolean ignoreSelectionChange = comboBox.isIgnoreSelectionChange();
				comboBox.setIgnoreSelectionChange(true);
				comboBox.setSelectedItem(fontSize.toString());
				comboBox.setIgnoreSelectionChange(ignoreSelectionChange);
			}
		}
	}

	@Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Other event types are ignored; the data object is used as the size string.
		WmiDataActionEvent actionEvent = e instanceof WmiDataActionEvent ? (WmiDataActionEvent)e : null;
		if (actionEvent != null) {
			this.fontSize = (String)actionEvent.getDataObject();
			super.doCommand(e);
		}
	}

	@Override
	protected void formatModel(WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// The size is stored on the model under the "size" attribute name as a string.
		model.addAttribute("size", fontSize);
	}
	
	@Override
	protected void setAttribute(WmiFontAttributeSet fontAttributeSet) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// The active edit attributes get the size through SIZE_KEY, using the same string value.
		fontAttributeSet.addAttribute(WmiFontAttributeSet.SIZE_KEY, fontSize);
	}
}
