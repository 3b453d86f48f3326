/*
 * Toggle commands for bold, italic and underline. isSelected reads whether the active document's
 * active edit attributes already have the style bit. Both hooks then write the negation of that
 * answer under the command's key, so one invocation switches the style on or off. In a selection
 * walk every model receives the same value, because the walk leaves the active edit attributes
 * unchanged. The three nested subclasses only bind the action ID, key and style bit.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.Font;

public abstract class VmFormatCharacterStyleCommand extends VmFormatCharacterCommand {
	
	
    // Format.Character.Bold
    public static final String FORMAT_CHARACTER_BOLD = "Format.Character.Bold";
	
	// Format.Character.Italic
    public static final String FORMAT_CHARACTER_ITALIC = "Format.Character.Italic";

    // Format.Character.Underline
    public static final String FORMAT_CHARACTER_UNDERLINE = "Format.Character.Underline";
	
    /**
     * Boolean attribute key that the hooks write the toggled value under.
     */
    protected WmiAttributeKey key;
	/**
	 * Style bit tested with hasStyle: Font.BOLD (1), Font.ITALIC (2) or 4 for underline.
	 */
	protected int style;
    
    
    private static final long serialVersionUID = -6295398984580575581L;

	protected VmFormatCharacterStyleCommand(String actionId, WmiAttributeKey key, int style) {
		super(actionId);
		this.key = key;
		this.style = style;
	}

	/**
	 * Type code 1, as opposed to the 2 returned by the font family and font size combo-box
	 * commands.
	 */
	public int getType() {
		return 1;
	}

	/**
	 * Returns false when the view is null, the read lock is not obtained, or the read fails.
	 * Otherwise it returns whether the active edit attributes carry the style bit, and the finally
	 * block still releases the lock on that return.
	 */
	public boolean isSelected(WmiMathDocumentView docView) {
		boolean selected = false;
		if (docView != null && WmiModelLock.readLock(docView.getModel(), false)) {
			try {
				WmiFontAttributeSet attrs = docView.getModel().getDocument().getActiveEditAttributes();
				return attrs.hasStyle(style);
			} catch (WmiNoReadAccessException e) {
				e.printStackTrace();
			} finally {
				WmiModelLock.readUnlock(docView.getModel());
			}
		}
		return selected;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.controller.edit.VmFormatCharacterCommand#setAttribute(com.tallezo.mathdoc.model.WmiFontAttributeSet)
	 */
	@Override
	protected void setAttribute(WmiFontAttributeSet fontAttributeSet) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// The value is the inverse of the current state, so bold text becomes false and plain text
		// becomes true.
		fontAttributeSet.addAttribute(this.key, !isSelected(WmiMathDocumentView.getActiveDocumentView()));
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.controller.edit.VmFormatCharacterCommand#formatModel(com.tallezo.mathdoc.model.WmiModel)
	 */
	@Override
	protected void formatModel(WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		WmiAttributeSet attrs = model.getAttributesForRead();
		// Models whose attributes are not a font set are left untouched.
		if (attrs instanceof WmiFontAttributeSet) {
			model.addAttribute(this.key, !isSelected(WmiMathDocumentView.getActiveDocumentView()));
		}
	}


    public static class VmFormatCharacterBoldCommand extends VmFormatCharacterStyleCommand {
    
    	public VmFormatCharacterBoldCommand() {
    		super(FORMAT_CHARACTER_BOLD, WmiFontAttributeSet.BOLD_KEY, Font.BOLD);
    	}
    	
    	private static final long serialVersionUID = -3311149439322757332L;
    	
    }
	
	public static class VmFormatCharacterItalicCommand extends VmFormatCharacterStyleCommand {
    
    	public VmFormatCharacterItalicCommand() {
    		super(FORMAT_CHARACTER_ITALIC, WmiFontAttributeSet.ITALIC_KEY, Font.ITALIC);
    	}
    	
    	private static final long serialVersionUID = 1351459857750843201L;
    	
    }

	public static class VmFormatCharacterUnderlineCommand extends VmFormatCharacterStyleCommand {
    
    	public VmFormatCharacterUnderlineCommand() {
    		// The underline command uses style bit 4, distinct from the bold (1) and italic (2)
    		// bits.
    		super(FORMAT_CHARACTER_UNDERLINE, WmiFontAttributeSet.UNDERLINE_KEY, 4);
    	}
    	
    	private static final long serialVersionUID = 1418576390283222857L;
    	
    }
}
