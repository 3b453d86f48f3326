/*
 * Base for character formatting commands, which apply one attribute change either across a
 * selection or at the insertion point. doCommand accepts only a WmiView source. It routes to
 * formatSelection when the document view has a selection and to formatPosition otherwise, then
 * updates the document once. Subclasses supply two hooks: formatModel changes the attributes of a
 * model, and setAttribute changes a font attribute set. formatPosition always ends by applying
 * setAttribute to the document's active edit attributes, so the next typed characters carry the
 * format. isEnabled gates the command on a caret or a single selected drawing container.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelPathInterval;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.worksheet.view.drawing.WmiDrawingContainerView;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.awt.event.ActionEvent;

public abstract class VmFormatCharacterCommand extends VmEditCommand {

    private static final long serialVersionUID = -2812893705679711184L;

    protected VmFormatCharacterCommand(String actionId) {
		super(actionId);
	}

	@Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Event sources that are not views are ignored silently.
		Object source = e.getSource();
		if (source instanceof WmiView) {
			WmiMathDocumentView docView = ((WmiView)source).getDocumentView();
			WmiMathDocumentModel document = docView.getModel().getDocument();
			WmiSelection selection = docView.getSelection();
			if (selection != null) {
				formatSelection(selection);
			} else {
				formatPosition(docView, document);
			}
			
			try {
				// A single update after all formatting pushes the changes out; an update refusal
				// is logged, not thrown.
				document.update(getResource(5));
			} catch (WmiNoUpdateAccessException e1) {
				WmiErrorLog.log(e1);
			}
		}
	}

	/**
	 * Walks every model between the selection's start and end, calling formatModel on each model
	 * under its own write lock.
	 */
	protected void formatSelection(WmiSelection sel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		WmiModelPosition start = sel.getIntervalStart();
		WmiModelPosition end = sel.getIntervalEnd();

		try {
			// Text models are split at the selection boundaries so that only the selected
			// characters sit in the models being formatted. If the split fails, the original
			// positions are used and formatting still goes ahead.
			WmiModelPosition positions[] = WmiModelPosition.splitTextModels(start, end);
			start = positions[0];
			end = positions[1];
		} catch (WmiModelIndexOutOfBoundsException niobe) {
			WmiErrorLog.log(niobe);
			// The selection is bogus, log the fact and go on
		}
		WmiModelPathInterval selectionInterval = new WmiModelPathInterval(new WmiModelPath(start), new WmiModelPath(end));

		WmiModelPathInterval.WmiModelPathWalker walker = new WmiModelPathInterval.WmiModelPathWalker() {
			// Each model is locked and unlocked on its own, and a failure is logged per model, so
			// one bad model does not stop the rest of the walk.
			public void visitModel(WmiModel model, boolean isLeaf) {
				WmiModelLock.writeLock(model, true);
				try {
					formatModel(model);
				} catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				} catch (WmiNoWriteAccessException e) {
					WmiErrorLog.log(e);
				} finally {
					WmiModelLock.writeUnlock(model);
				}
			}
		};
		selectionInterval.walkInterval(start.getModel().getDocument(), walker);
	}

	/**
	 * Handles the no-selection case in three steps: an empty paragraph, an empty text model inside
	 * math, and then always the document's active edit attributes.
	 */
	protected void formatPosition(WmiMathDocumentView docView, WmiMathDocumentModel document) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        boolean updatedPara = false;

        // Make sure all changes get done on the model rather
        // then relying on the ActiveEditAttributes of the document.
        WmiParagraphModel paraModel = docView.getCurrentParagraphModel();
        if (paraModel != null) {
            // An empty paragraph has a single zero-length text child. That child is formatted
            // directly, and so is the paragraph if it reports empty; only then is updatedPara set,
            // which skips the math step.
            if (paraModel.getChildCount() == 1) {
                WmiModel child = (WmiModel)paraModel.getChild(0);
                if (child instanceof WmiTextModel) {
                    if (((WmiTextModel)child).getLength() == 0) {
                        try {
                            formatModel(child);
                            if (paraModel.isEmpty()) {
                                formatModel(paraModel);
                                updatedPara = true;
                            }
                            document.update(getResource(5));
                        } catch (WmiNoUpdateAccessException e) {
                            WmiErrorLog.log(e);
                        }
                    }
                }
            }
        }

        if (!updatedPara) {
		WmiPositionMarker marker = docView.getPositionMarker();
		if (marker != null) {
			WmiView markerView = marker.getView();
			// we only want to handle this case if the position marker is in
			// math.
				if (WmiViewSearcher.findFirstAncestor(markerView, WmiViewSearcher.matchModelTag(WmiModelTag.MATH)) != null) {
			WmiModel markerModel = markerView.getModel();
			if (markerModel instanceof WmiTextModel) {
				if (((WmiTextModel)markerModel).getLength() == 0) {
					WmiAttributeSet attrs = markerModel.getAttributes();
					if (attrs instanceof WmiFontAttributeSet) {
						setAttribute((WmiFontAttributeSet)attrs);
					}
					// The attribute set is written back even when it is not a font set and was
					// therefore left unchanged.
					markerModel.setAttributes(attrs);
					
					try {
						document.update(getResource(5));
					} catch (WmiNoUpdateAccessException e) {
						WmiErrorLog.log(e);
					}
				}
			}
		}
		}
        }

		// This runs on every path through the method, whichever of the earlier branches applied.
		WmiFontAttributeSet documentAttrs = document.getActiveEditAttributes();
		setAttribute(documentAttrs);
	}
	
	/**
	 * Applies the change to one model; it is called for every model in a selection walk and for
	 * empty paragraph content.
	 */
	protected abstract void formatModel(WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException;

	/**
	 * Applies the change to a font attribute set, such as the document's active edit attributes or
	 * an empty math text model's attributes.
	 */
	protected abstract void setAttribute(WmiFontAttributeSet fontAttributeSet) throws WmiNoReadAccessException, WmiNoWriteAccessException;

	/**
	 * Tells whether the command can be acted upon with the given view as an argument. 
	 * This method will return true if the view is not null and its document view is not null and either
	 * the document view has a caret (WmiCaret) or a drawing selection (WmiDrawingSelection) of a single
	 * drawing container.
	 * 
	 * @param view the view, may be null, in which case will return false.
	 * @return true if the command can be acted upon, false otherwise
	 */
	public boolean isEnabled(WmiView view) {
		WmiMathDocumentView docView = (view == null ? null : view.getDocumentView());
		boolean enabled = false;
		if (docView != null) {
			WmiCaret caret = docView.getCaret();
			if (caret != null) {
				enabled = true;
			}
			else {
				WmiSelection sel = docView.getSelection();
				if (sel instanceof WmiDrawingSelection) {
					WmiDrawingSelection dSel = (WmiDrawingSelection) sel;
					// Without a caret, only a drawing selection of exactly one view that is a
					// drawing container enables the command; every other selection disables it.
					enabled = (dSel.getViewCount() == 1 && (dSel.getFirstSelectedView() instanceof WmiDrawingContainerView));
				}
			}
		}
		return enabled;
	}

}
