/*
 * Character color commands open a color picker popup and apply the chosen color to the selected
 * text, or to the document's active edit attributes when nothing is selected. doCommand builds the
 * picker around an inner ColorPickerSource. That source reads the current color for the picker
 * and, on a pick, stores the color in the command's fields. It then runs the inherited
 * formatSelection or setAttribute under a document write lock. formatModel and setAttribute read
 * _updateValue, so they are meant to run only inside setColorIndex, which clears it afterwards.
 * The nested foreground and background subclasses bind the attribute key, and only the background
 * one also writes "opaque".
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.controller.graphics2d.G2DColorPicker;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiColorAttributeKey;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiViewPathInterval;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.List;

public class VmFormatCharacterColorCommand extends VmFormatCharacterCommand {
	
	
    public static final String FOREGROUND_COLOR = "Format.Character.Color";
    public static final String BACKGROUND_COLOR = "Format.Character.HighlightColor";
    
    /**
     * Attribute key that every color write uses; it is fixed by the subclass constructor.
     */
    protected WmiAttributeKey _key;
    /**
     * RGB string such as "[51,102,153]". It holds a value only while setColorIndex applies it and
     * is null otherwise.
     */
    protected Object _updateValue;
    /**
     * Written to the model as "opaque" only by the highlight variant; it is false when the picked
     * index is negative.
     */
    protected boolean _opaque;
	
    protected VmFormatCharacterColorCommand(String actionID, WmiAttributeKey key) {
		super(actionID);
		this._key = key;
	}

    protected boolean isHighlightCommand() {
		return false;
	}

    /**
     * The event source must be a List of exactly two elements: a Component, then a document view.
     * Any other source, a list of another size, or a view that is not a VmDocumentView does
     * nothing.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Object object = e.getSource();
		if (object instanceof List) {
			List parameterList = (List<?>)object;
			if(parameterList.size() == 2) {
				Component source = null;
				VmDocumentView documentView = null;
				source = (Component) parameterList.get(0);
				WmiMathDocumentView obj = (WmiMathDocumentView)parameterList.get(1);
				if (obj instanceof VmDocumentView) {
					documentView = (VmDocumentView)obj;
				}
				
				if (documentView != null && source != null) {
					// The picker is told whether this is a highlight command, so the background
					// variant can behave differently from the foreground one.
					new G2DColorPicker(new ColorPickerSource(documentView, source), false, isHighlightCommand()).displayPopup(source);
				}
			}
		}
	}

    public boolean mapEventSourceToDocument() {
		return false;
	}


	@Override
	protected void formatModel(WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		model.addAttribute(_key, _updateValue);
		// Only the background subclass returns true here, so only highlighted text records the
		// opacity flag.
		if (isHighlightCommand()) {
			model.addAttribute("opaque", _opaque);
		}
	}

	@Override
	protected void setAttribute(WmiFontAttributeSet fontAttributeSet) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		fontAttributeSet.addAttribute(_key, _updateValue);
	}

    private class ColorPickerSource implements G2DColorPicker.ColorPickerSource {
		
		private VmDocumentView _doc;
		private Component _comp;
		
		public ColorPickerSource(VmDocumentView doc, Component comp) {
			this._doc = doc;
			this._comp = comp;
		}
		
		/**
		 * Returns 0 when there is no document, no readable color attribute, a read failure, or a
		 * selection that is neither an interval nor null. The attributes come from the caret's
		 * model if there is a caret, otherwise from the model at the interval end. With no
		 * selection they come from the document's active edit attributes.
		 */
		public int getColorIndex() {
			int colorIndex = 0;
			if (_doc != null) {
				WmiModelLock.readLock(_doc.getModel(), true);
				try {
					WmiAttributeSet activeEditAttributes = null;
					WmiCaret caret = _doc.getCaret();
					WmiSelection selection = _doc.getSelection();
					if (selection instanceof WmiViewPathInterval) {
						WmiViewPathInterval selInterval = (WmiViewPathInterval)selection;
						WmiModel activeModel = (caret != null ? 
								caret.getView().getModel() : 
									selInterval.getIntervalEnd().getModel());
						if (activeModel != null) {
							activeEditAttributes = activeModel.getAttributesForRead();
						}
					} else if (selection == null) {
						activeEditAttributes = _doc.getModel().getDocument().getActiveEditAttributes();
					}
					if (activeEditAttributes != null) {
						Object a = activeEditAttributes.getAttribute(_key);
						if (a != null) {
							// The stored attribute is in RGB string form and is turned back into
							// the picker's packed index.
							colorIndex = WmiColorAttributeKey.createColorIndexFromRGBString(a.toString());
						}
					}
				} catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				} finally {
					WmiModelLock.readUnlock(_doc.getModel());
				}
			}
			return colorIndex;
		}

		public Component getComponent() {
			return this._comp;
		}

		/**
		 * The packed index is unpacked byte by byte; for example 0x336699 gives r=51, g=102, b=153
		 * and the string "[51,102,153]".
		 */
		public void setColorIndex(int colorIndex) {
			int r = (colorIndex >> 16) & 0xFF;
			int g = (colorIndex >> 8) & 0xFF;
			int b = colorIndex & 0xFF;
			
			_updateValue = "[" + r + "," + g + "," + b + "]";
			// A negative index such as -1 still unpacks to "[255,255,255]", but it marks the
			// highlight as not opaque.
			_opaque = (colorIndex > - 1);
			
			WmiModelLock.writeLock(_doc.getModel(), true);
			try {
				// A selection is formatted model by model through the base walker; otherwise only
				// the attributes for the next typed text change.
				if (_doc.getSelection() != null) {
					formatSelection(_doc.getSelection());
				} else {
					setAttribute(_doc.getModel().getDocument().getActiveEditAttributes());
				}
				_doc.getModel().update(getResource(5));
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoUpdateAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.writeUnlock(_doc.getModel());
			}
			// The value is cleared even when the update failed and was only logged, so later
			// formatModel calls cannot reuse a stale color.
			_updateValue = null;
		}
		
	}

    /**
     * Background (highlight) variant: it writes BACKGROUND_KEY and, by returning true from
     * isHighlightCommand, also the "opaque" flag.
     */
    public static class VmFormatCharactorBackgroundCommand extends VmFormatCharacterColorCommand {
    
    
        public VmFormatCharactorBackgroundCommand() {
    		super(BACKGROUND_COLOR, WmiFontAttributeSet.BACKGROUND_KEY);
    	}

    	protected boolean isHighlightCommand() {
    		return true;
    	}

    }
	
	/**
	 * Foreground variant: it writes FOREGROUND_KEY and inherits isHighlightCommand returning
	 * false, so no opacity is stored.
	 */
	public static class VmFormatCharactorForegroundCommand extends VmFormatCharacterColorCommand {
    
    
    	public VmFormatCharactorForegroundCommand() {
    		super(FOREGROUND_COLOR, WmiFontAttributeSet.FOREGROUND_KEY);
    	}

    }
	
	
}
