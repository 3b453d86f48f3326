/*
 * Flattens a model's text and math into a StringBuffer, with saveContent as the entry point.
 * Math-tagged models go to saveMath, and non-wrapper math is first placed in a
 * VmTemporaryMathWrapper. Other models have their paragraph, text and math children appended in
 * order, with paragraphs separated by the platform line separator. Math is rendered by
 * VmParameterParse.parseMathToText.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.visualmodeling.connection.VmParameterParse;

/**
 * Utility methods that write the text and math content of a model
 * as plain text.
 */
public class VmPlainTextWriter {

	private static String NEWLINE = System.getProperty("line.separator");

    public static void saveContent(WmiCompositeModel model, StringBuffer buffer) throws WmiNoReadAccessException {
    	WmiModelTag tag = model.getTag();
    	if (VmHTMLwriter.isMathTag(tag)) {
    		if (model instanceof WmiMathWrapperModel) {
    			saveMath((WmiMathWrapperModel)model,buffer);
    		}
    		else {

    			WmiMathDocumentModel document = model.getDocument();
    			// saveMath needs a wrapper, so a MATH tag contributes its children to the
    			// temporary wrapper and any other math tag contributes the model itself.
    			WmiMathWrapperModel mathWrapper = new VmTemporaryMathWrapper(document);

    			try {

    				if (tag==WmiModelTag.MATH) {
    					// take all the children in the MATH tag and move them to a new wrapper
    					int childCount = model.getChildCount();
    					for (int counter=0;counter<childCount;counter++) {
    						mathWrapper.appendChild(model.getChild(counter));
    					}
    				}
    				else {
    					mathWrapper.appendChild(model);
    				}
    				saveMath(mathWrapper,buffer);
    			} catch (WmiNoWriteAccessException e) {
    				// A write-access failure is logged, and saveMath is skipped, so nothing is
    				// appended for this model.
    				WmiErrorLog.log(e);
    			}
    		}

    	}
    	else {

    		int childCount = model.getChildCount();
    		for (int counter=0;counter<childCount;counter++) {

    			WmiModel child = model.getChild(counter);

    			WmiModelTag childTag = (child!=null)?child.getTag():null;

    			if (child instanceof WmiParagraphModel || childTag==WmiModelTag.PARAGRAPH) {
    				// A line separator precedes every paragraph except one at index 0, so
    				// paragraphs are separated rather than terminated.
    				if (counter!=0) buffer.append(NEWLINE);
    				saveParagraph((WmiCompositeModel)child,buffer);
    			}
    			if (child instanceof WmiTextModel)
    				saveText((WmiTextModel)child,buffer);
    			else if (child instanceof WmiMathWrapperModel)
    				saveMath((WmiMathWrapperModel)child,buffer);
    		}
    	}
    }

    private static void saveParagraph(WmiCompositeModel model, StringBuffer buffer) throws WmiNoReadAccessException {
    	int childCount = model.getChildCount();
    	for (int counter=0;counter<childCount;counter++) {
    		WmiModel child = model.getChild(counter);
    		if (child instanceof WmiTextModel)
    			saveText((WmiTextModel)child,buffer);
    		else if (child instanceof WmiMathWrapperModel)
    			saveMath((WmiMathWrapperModel)child,buffer);
    	}

    }

    private static void saveText(WmiTextModel child, StringBuffer buffer) throws WmiNoReadAccessException {
		buffer.append(child.getText());
	}

	public static void saveMath(WmiMathWrapperModel model, StringBuffer buffer) {
    	String mathText = VmParameterParse.parseMathToText(model);
        buffer.append(mathText);
    }

    private static class VmTemporaryMathWrapper extends WmiMathWrapperModel {

		public VmTemporaryMathWrapper(WmiMathDocumentModel document) {
			super(document);
		}

		public boolean isTree() {
			return false;
		}

    }
}
