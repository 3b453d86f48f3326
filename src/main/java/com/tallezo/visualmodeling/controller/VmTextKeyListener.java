package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.controller.WmiCommandProxy;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.math.WmiFencedView;
import com.tallezo.mathdoc.view.math.WmiMathTextView;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorGroupView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorListView;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmParameterTableModel;
import com.tallezo.visualmodeling.view.VmParagraphView;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

/*
 * VmTextKeyListener
 * 
 * All key events on a central text view are the same as a WmiTextKeyListener.
 * Additionally we need to navigate the children of an inspector field
 * 
 * Make this a wrapper around a WmiTextKeyListener
 */

public class VmTextKeyListener
    implements KeyListener
{
	/**
	 * Forward moves to the next navigable item or list entry, Reverse to the previous one; both
	 * wrap around at the ends of the field list.
	 */
	public static enum Direction {Forward, Reverse};
    public static final boolean DEBUG_NAVIGATION = false; 
	
	/**
	 * Receives every key event this class does not consume itself; it may be null, in which case
	 * unconsumed events are dropped.
	 */
	private KeyListener _delegate;

	public VmTextKeyListener(KeyListener delegate) {
		_delegate = delegate;
	}

	/**
	 * Escape always runs the Insert.Entitylist command. Enter and Tab (Shift+Tab for reverse) move
	 * between inspector fields, but only when navigation is enabled and an edit field encloses the
	 * source. All other keys go to the delegate.
	 */
	public void keyPressed(KeyEvent kEvent) {

        boolean enableNavigation = enableNavigation(kEvent);

        boolean consume = false;
        int keyCode = kEvent.getKeyCode();
        char keyChar = kEvent.getKeyChar();


        // TODO This should really be a call to a hotkey listener that is associated
        // with the text widget/view.
        if (keyChar == KeyEvent.VK_ESCAPE)
        {
            // This checks keyChar, not keyCode, against VK_ESCAPE, so it matches the typed escape
            // character.
            WmiCommandProxy commandProxy = WmiCommandProxy.getCommandProxy("Insert.Entitylist");
            commandProxy.actionPerformed(new ActionEvent(kEvent.getSource(), 0, ""));
            consume = true;
        }

        if (enableNavigation) {
            Direction direction = Direction.Forward;
            boolean doCommand = false;
            if (keyCode == KeyEvent.VK_ENTER) {
                doCommand = true;
            } else if (keyCode == KeyEvent.VK_TAB) {
                doCommand = true;
                // The only modifier tested is Shift; it reverses the direction for Tab. Enter
                // always moves forward.
                if ((kEvent.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
                    direction = Direction.Reverse;
                }
            }
            if (doCommand) {
                VmInspectorEditFieldView view = getEditField(kEvent);

                if (view != null) {
                    navigate(view, direction);
                    // The event is consumed only when an edit field was found. Enter or Tab
                    // outside a field still reaches the delegate.
                    consume = true;
                }
            }
        }

		if (consume) {
			kEvent.consume();
		} else {
			if (_delegate != null) {
				_delegate.keyPressed(kEvent);
			}
            // This runs after the delegate has applied the deletion, so the edit field is notified
            // about text that has already changed.
            if (keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE) {
                // This assumes the source of a Backspace or Delete event is always a WmiView; any
                // other source throws ClassCastException.
                WmiModel model = ((WmiView)kEvent.getSource()).getModel();
                WmiMathDocumentModel documentModel = (WmiMathDocumentModel)model.getDocument();
                if (documentModel instanceof VmDocumentModel) {
                    // The read lock is needed only for the ancestor search. notifyUpdate is called
                    // after the unlock, so the lock is never held while listeners run.
                    WmiModelLock.readLock(documentModel, true);
                    VmInspectorEditFieldModel editFieldModel = null;
                    try {
                        editFieldModel = (VmInspectorEditFieldModel)WmiModelSearcher.findFirstAncestor(model,
                                WmiModelSearcher.matchModelClass(VmInspectorEditFieldModel.class));
                    } catch (WmiNoReadAccessException ex) {
                        WmiErrorLog.log(ex);
                    } finally {
                        WmiModelLock.readUnlock(documentModel);
                    }
                    if (editFieldModel != null) {
                        editFieldModel.notifyUpdate();
                    }
                }
            }
		}
	}

	/**
	 * If an InspectorEditField is being edited, the char typed may be a ENTER or TAB
	 * which is handled in keyPressed
	 */
	public void keyTyped(KeyEvent kEvent) {
		// keyTyped has to swallow the Enter and Tab characters that keyPressed already acted on.
		// Otherwise the delegate would insert a newline or tab into the field.
		char keyChar = kEvent.getKeyChar();
		boolean consume = false;

        // The desired navigation is "as if" the edit field had lost focus
        boolean enableNavigation = enableNavigation(kEvent);

		if (enableNavigation) {
			if ((keyChar == KeyEvent.VK_ENTER) || (keyChar == KeyEvent.VK_TAB)) {
				consume = true;
			}
		}

        if (consume) {
            kEvent.consume();
        } else if (_delegate != null) {
			_delegate.keyTyped(kEvent);
		}

	}

    /**
     * Rely on the design that the EntityList inspector is the only place where the Text
     * is embedded within the hierarchy of paragraphs.  For this case, disable navigation.
     */
    private boolean enableNavigation(KeyEvent keyEvent) {
        // Navigation is on by default and also when the source is not a WmiView. It is turned off
        // only when a VmParagraphView is an ancestor.
        boolean enableNavigation = true;

        Object source = keyEvent.getSource();
        if (source instanceof WmiView) {
            WmiView view = (WmiView)source;
            if (null != WmiViewSearcher.findFirstAncestor(view, WmiViewSearcher.matchViewClass(VmParagraphView.class))) {
                enableNavigation = false;
            }
        }

        return enableNavigation;
    }
	
	public void keyReleased(KeyEvent kEvent) {
		if (_delegate != null) {
			_delegate.keyReleased(kEvent);
		}		
	}

	/**
	 * Return the VmInspectorEditField involved in this keyEvent
	 * 
	 * @param keyEvent
	 * @return null if current event is not with an InspectorEditField
	 */
	private VmInspectorEditFieldView getEditField(KeyEvent keyEvent) {
		VmInspectorEditFieldView inspectorEdit = null;

		Object source = keyEvent.getSource();
		// The source may be the edit field itself or a view nested inside it. For a nested view,
		// the nearest enclosing edit field is used.
		if (source instanceof VmInspectorEditFieldView) {
			inspectorEdit = (VmInspectorEditFieldView) source;

		} else {
			// This assumes a non-field source is a WmiView. A null result means no edit field
			// encloses it.
			WmiView view = (WmiView) source;
			inspectorEdit = (VmInspectorEditFieldView) WmiViewSearcher.findFirstAncestor(view, WmiViewSearcher.matchViewClass(VmInspectorEditFieldView.class));
		}

		return inspectorEdit;
	}


	// Navigation is as follows:
    // 1) if within an inspector field / group,
    //    a) if within a list (replace text edit) navigate within same type
    //    b) else navigate within field.
    //    b) if we are a field, then we are "active" and the positionMarker is inside the editable area
    //    c) if entire field is highlighted, set the focus to this field marker.
    // 2) otherwise, navigate by field or by group.  We have reached the bounds / middle of this group (all the way back to document)
	protected static void navigate(WmiView view, Direction direction)
	{
        if (view == null) {
            return;
        }

        // Moving inside a field, between matrix cells or list items, takes priority. Moving to
        // another field happens only when that is not possible.
        if (!withinFieldNavigate(view, direction)) {
            WmiMathDocumentView documentView = view.getDocumentView();

            WmiCompositeView inspectorRootView = getNavigationRoot(view);
            if (null != inspectorRootView) {
                List<WmiPositionedView> orderedFieldList = extractOrderedFieldList(inspectorRootView);

                int index = orderedFieldList.indexOf(view);
                boolean itemVisible = index >= 0;
                // A view that is not in the list directly may be a child of a VmInspectorListView
                // that is listed. In that case the list's position is used.
                if (index < 0) {
                    // The view may be a part of a larger group that is navigated and we need to select that group as part of the navigation.  (list)
                    WmiCompositeView parent = view.getParentView();
                    if (parent instanceof VmInspectorListView) // TODO: more generally, any compositeView that wants to listen to navigation
                    {
                        index = orderedFieldList.indexOf(parent);
                        itemVisible = index >= 0;
                    }
                }
                if (itemVisible) {
                    if (view instanceof VmInspectorEditFieldView) {
                        VmInspectorEditFieldView editField = (VmInspectorEditFieldView) view;
                        editField.setInactive();
                    }

                    // In some cases, the "setInactive()" method will modify the view hierarchy (change inactive text, etc).
                    // Therefore, it is necessary to regenerate the orderedFieldList once the "setInactive()" method has been called
                    List<WmiPositionedView> followOnFieldList = extractOrderedFieldList(inspectorRootView);
                    // Wraparound example: with 4 items, Reverse from index 0 gives -1, which
                    // becomes 3; Forward from index 3 gives 4, which becomes 0.
                    int nextIndex = index + (direction == Direction.Forward ? 1 : -1);
                    int size = followOnFieldList.size();
                    // The index comes from the old list but is applied to the regenerated one. If
                    // setInactive changed the item count, the target can shift by the difference.
                    if (size > 0) {
                        if (nextIndex < 0) {
                            nextIndex += size;
                        }
                        if (nextIndex >= size) {
                            nextIndex -= size;
                        }

                        WmiPositionedView nextView = followOnFieldList.get(nextIndex);
                        if (nextView instanceof VmInspectorEditFieldView) {
                            VmInspectorEditFieldView editField = (VmInspectorEditFieldView) nextView;

                            // If the target field is not editable, nothing is activated. The old
                            // field stays inactive and focus does not move.
                            if (editField.isEditable()) {
                                editField.setActive();
                            }
                        } else if (nextView instanceof VmInspectorListView) {
                            if (documentView != null) {
                                // Make the list's document active and give the list focus
                                WmiMathDocumentView.setActiveDocumentView(documentView);
                                documentView.setFocusedView(nextView);
                            }
                            ((VmInspectorListView) nextView).setPositionMarker(0);
                        }
                    }
                }
            }
        }
	}

    /**
     * Walks up from the field to the first VmInspectorDocumentView, or to a view whose model is a
     * VmParameterTableModel, whichever comes first. Returns null if the top is reached without
     * finding either.
     */
    private static WmiCompositeView getNavigationRoot(WmiView inspectorFieldView) {
        WmiCompositeView root = null;
        if (inspectorFieldView != null) {
            WmiView view = inspectorFieldView;
            do {
                if (view instanceof VmInspectorDocumentView) {
                    root = (VmInspectorDocumentView)view;
                    break;
                }
                WmiModel model = view.getModel();
                if (model instanceof VmParameterTableModel) {
                    // We shouldn't expect to find a toplevel for parameter tables, so find the parameter table
                    root = (WmiCompositeView)view;
                    break;
                }
                view = view.getParentView();
            } while (view != null);
        }
        return root;
    }

    /**
     * Navigation is supported for VmInspectorEditFieldView and VmInspectorListView items.
     *
     * @param rootView - view to search for navigable items.
     * @return an ordered list of the navigable views under rootView.
     */
	private static List<WmiPositionedView> extractOrderedFieldList(WmiCompositeView rootView) {
		List<WmiPositionedView> viewList = new ArrayList<WmiPositionedView>();
		extractOrderedFieldList(rootView, viewList);
		return viewList;
	}

    /**
     * Depth-first and in child order, so the list follows on-screen field order. Groups are only
     * descended into, never listed themselves. Edit fields are included only when both editable
     * and enabled; lists are always included.
     */
    private static void extractOrderedFieldList(WmiCompositeView inspectorRootView, List<WmiPositionedView> viewList) {
        int count = inspectorRootView.getChildCount();
        for (int index = 0; index < count; ++index) {
            WmiView childView = inspectorRootView.getChild(index);
            if (childView instanceof VmInspectorGroupView) {
                extractOrderedFieldList((VmInspectorGroupView) childView, viewList);
            } else if (childView instanceof VmInspectorListView) {
                viewList.add((VmInspectorListView) childView);
            } else if (childView instanceof VmInspectorEditFieldView) {
                VmInspectorEditFieldView editField = (VmInspectorEditFieldView) childView;
                if (editField.isEditable() && editField.isEnabled()) {
                    viewList.add((VmInspectorEditFieldView) childView);
                }
            }
        }
    }

    /**
     * We will attempt to navigate within a field.  If successful, we want to consume the event.
     * @return true if navigation has been achieved within the field, or false if we should navigate outside
     */
    private static boolean withinFieldNavigate(WmiView view, Direction direction) {
        // TODO: determine which kind of navigation has been requested and act accordingly.  For now, text inside "[ , , , ]" is who is selectable.
        WmiMathDocumentView documentView = view.getDocumentView();
        // This assumes the view belongs to a document view. A null document view throws here.
        WmiMathDocumentModel documentModel = (WmiMathDocumentModel) documentView.getModel();
        WmiPositionMarker positionMarker = documentView.getPositionMarker();
        WmiView positionView = positionMarker != null ? positionMarker.getView() : null;

        // If we don't already have a position marker, use the start of the selection as the place to start the search.
        if (positionView == null) {
            WmiSelection selection = documentView.getSelection();
            if (selection != null) {
                WmiModelPosition start = selection.getIntervalStart();
                if (start != null) {
                    // If the caller already holds the write lock, no read lock is taken and
                    // nothing is unlocked. If readLock fails, no lookup is done and positionView
                    // stays null.
                    boolean hasLock = WmiModelLock.ownsWriteLock(documentModel);
                    if (hasLock || WmiModelLock.readLock(documentModel, true)) {
                        try {
                            // Offset 0 of the selection start's model is used, not the selection
                            // offset, so the search begins at that model's first view.
                            positionView = WmiViewUtil.modelToView(documentView, new WmiModelPosition(start.getModel(), 0));
                        } catch (WmiNoReadAccessException ex) {
                            WmiErrorLog.log(ex);
                        } finally {
                            if (!hasLock) {
                                WmiModelLock.readUnlock(documentModel);
                            }
                        }
                    }
                }
            }
        }

        boolean handled = false;

        if (positionView != null) {
            // Being inside a matrix cell selects cell-to-cell movement; anywhere else, list-item
            // movement between delimiters is tried.
            WmiCompositeView tableCell = WmiViewSearcher.findFirstAncestor(positionView, WmiViewSearcher.matchModelTag(WmiModelTag.MATH_TABLE_CELL));

            if (tableCell != null) {
                handled = matrixCellNavigation(documentModel, view, tableCell, direction);
            } else {
                handled = listNavigation(documentModel, view, positionView, direction);
            }
        }

        return handled;
    }

    /**
     * Select the contents of the next (or previous) table cell and put a marker at its start.
     * @param documentModel - for locking purposes
     * @param view - view within document to search
     * @param cellView - the cell view that was active prior to triggering this navigation
     * @return true if navigation has been performed
     */
    private static boolean matrixCellNavigation(WmiMathDocumentModel documentModel, WmiView view, WmiView cellView, Direction direction) {
        boolean handled = false;
        WmiView newCellView = direction == Direction.Forward ?
                WmiViewSearcher.findNextDescendantForwards(view, cellView, WmiViewSearcher.matchModelTag(WmiModelTag.MATH_TABLE_CELL)) :
                WmiViewSearcher.findNextDescendantBackwards(view, cellView, WmiViewSearcher.matchModelTag(WmiModelTag.MATH_TABLE_CELL));
        if (newCellView != null) {
            handled = true;
            // set the selection to be the contents of the next cell.
            WmiModel newCellFirstModel = newCellView.getModel();
            WmiModel newCellLastModel = newCellFirstModel;
            WmiMathDocumentView documentView = view.getDocumentView();
            boolean hasLock = WmiModelLock.ownsWriteLock(documentModel);
            if (hasLock || WmiModelLock.readLock(documentModel, true)) {
                try {
                    // Identify the first descendant of the cell
                    while (newCellFirstModel instanceof WmiCompositeModel) {
                        newCellFirstModel = ((WmiCompositeModel) newCellFirstModel).getChild(0);
                    }
                    // Identify the last descendant of the cell
                    while (newCellLastModel instanceof WmiCompositeModel) {
                        WmiCompositeModel compositeModel = (WmiCompositeModel) newCellLastModel;
                        newCellLastModel = compositeModel.getChild(compositeModel.getChildCount() - 1);
                    }
                    WmiModelPosition start = new WmiModelPosition(newCellFirstModel, 0);
                    // Offset -1 marks the end of the last leaf, so the selection covers the whole
                    // cell.
                    WmiModelPosition end = new WmiModelPosition(newCellLastModel, -1);

                    view = WmiViewUtil.modelToView(documentView, new WmiModelPosition(newCellFirstModel, 0));
                    if (view instanceof WmiPositionedView) {
                        WmiPositionedView positionedView = (WmiPositionedView) view;
                        positionedView.setPositionMarker(0);
                    }
                    documentView.setSelection(documentView.getSelectionManager().createSelection(start, end));
                } catch (WmiNoReadAccessException ex) {
                    WmiErrorLog.log(ex);
                } finally {
                    if (!hasLock) {
                        WmiModelLock.readUnlock(documentModel);
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Select the neighbouring item of the list, between two delimiters
     * @param documentModel - model used for locks
     * @param view - view within document to search
     * @param listEditItemView - a view of an item within the list of items
     * @return - true if navigation has been performed
     */
    private static boolean listNavigation(WmiMathDocumentModel documentModel, WmiView view, WmiView listEditItemView, Direction direction) {
        boolean handled = false;
        WmiView start = null, end = null;
        // Find the two delimiters around the neighbouring item (commas or the brackets of the fence).
        if (direction == Direction.Forward) {
            // Forward: the first delimiter after the current item is the start, and the next
            // delimiter after that is the end. Reverse mirrors this.
            start = getListDelimiter(documentModel, view, listEditItemView, direction);
            // If we found a start, we still need the end
            if (start != null) {
                end = getListDelimiter(documentModel, view, start, direction);
            }
        } else {
            end = getListDelimiter(documentModel, view, listEditItemView, direction);
            // If we found an end, we still need the start
            if (end != null) {
                start = getListDelimiter(documentModel, view, end, direction);
            }
        }

        if ((start != null) && (end != null)) {
            // We have a start and end of the list that we are trying to navigate across.
            // We may be the first or last element of the list - we have a fence surrounding us in this case.
            // If the fenced object is a parent, then we are not in an array.  Find the container object that can
            // select along side neighbours.

            WmiModel startModel = start.getModel();
            WmiModel endModel = end.getModel();

            boolean hasLock = WmiModelLock.ownsWriteLock(documentModel);
            if (hasLock || WmiModelLock.readLock(documentModel, true)) {
                try {
                    // A comma is excluded from the selection by stepping one index past it. A
                    // fence has already been narrowed to its inner bracket, so its index is used
                    // as is.
                    boolean stepStart = true;
                    boolean stepEnd = true;
                    if (startModel.getTag() == WmiModelTag.MATH_FENCED) {
                        startModel = fenceAdjust(startModel, direction);
                        stepStart = false;
                    }
                    if (endModel.getTag() == WmiModelTag.MATH_FENCED) {
                        endModel = fenceAdjust(endModel, direction);
                        stepEnd = false; // since we are interested in interior index "[" ',' ']
                    }
                    WmiCompositeModel parent = startModel.getParent();   // This may be an inline parent - since we already have the location I will assume this step over the inline part
                    if (parent != null) {
                        int startMarkerIndex = parent.indexOf(startModel);
                        int endMarkerIndex = parent.indexOf(endModel);
                        // Requires at least one child between the markers. Example: with markers
                        // at indices 2 and 4, both stepped, child 3 is selected. Adjacent commas
                        // at 2 and 3 select nothing.
                        if ((startMarkerIndex >= 0) && ((endMarkerIndex - (stepEnd ? 1 : 0)) >= (startMarkerIndex + (stepStart ? 1 : 0)))) {
                            startModel = parent.getChild(startMarkerIndex + (stepStart ? 1 : 0));
                            endModel = parent.getChild(endMarkerIndex - (stepEnd ? 1 : 0));

                            // Set the position marker and selection
                            WmiModelPosition startPosition = new WmiModelPosition(startModel, 0);
                            WmiModelPosition endPosition = new WmiModelPosition(endModel, -1);
                            WmiMathDocumentView documentView = view.getDocumentView();

                            view = WmiViewUtil.modelToView(documentView, new WmiModelPosition(startModel, 0));
                            if (view instanceof WmiPositionedView) {
                                WmiPositionedView positionedView = (WmiPositionedView) view;
                                positionedView.setPositionMarker(0);
                            }
                            documentView.setSelection(documentView.getSelectionManager().createSelection(startPosition, endPosition));
                            handled = true;
                        }
                    }
                } catch (WmiNoReadAccessException ex) {
                    WmiErrorLog.log(ex);
                } finally {
                    if (!hasLock) {
                        WmiModelLock.readUnlock(documentModel);
                    }
                }
            }

        }

        return handled;
    }

    /*
        Iterate through text views of the document to find the list delimiter (or field parameter)
     */
    private static WmiView getListDelimiter(WmiMathDocumentModel documentModel, WmiView parentView, WmiView startingView, Direction direction) {
        WmiView end = null;
        boolean hasLock = WmiModelLock.ownsWriteLock(documentModel);
        if (!hasLock) {
            WmiModelLock.readLock(documentModel, true);
        }
        try {
            WmiView lastView = startingView;
            // Returns the first "," in either direction, or "]" going forward, or "[" going
            // reverse. If none is found, the enclosing WmiFencedView is returned, or null when
            // there is none.
            while (lastView != null) {
                lastView = (direction == Direction.Forward) ?
                        WmiViewSearcher.findNextDescendantForwards(parentView, lastView, WmiViewSearcher.matchViewClass(WmiMathTextView.class)) :
                        WmiViewSearcher.findNextDescendantBackwards(parentView, lastView, WmiViewSearcher.matchViewClass(WmiMathTextView.class));
                if (lastView != null) {
                    WmiMathTextView textView = (WmiMathTextView) lastView;
                    String currentString = textView.getText();
                    if (currentString.equals(",")) {
                        end = lastView;
                        break;
                    } else if ((direction == Direction.Forward) && currentString.equals("]")) {
                        end = lastView;
                        break;
                    } else if ((direction == Direction.Reverse) && currentString.equals("[")) {
                        end = lastView;
                        break;
                    }
                }
            }
            // We didn't find a comma.  We are at the end of the expression.  Check for enclosing fence.
            if (end == null) {
                end = WmiViewSearcher.findFirstAncestor(startingView, WmiViewSearcher.matchViewClass(WmiFencedView.class));
            }
        } catch (WmiNoReadAccessException ex) {
            WmiErrorLog.log(ex);
        } finally {
            if (!hasLock) {
                WmiModelLock.readUnlock(documentModel);
            }
        }
        return end;
    }

    /**
     * For a composite, returns its last child going forward or its first going reverse. If that
     * child is inline math, it goes one level further. Non-composites are returned unchanged.
     */
    private static WmiModel fenceAdjust(WmiModel fencedModel, Direction direction) throws WmiNoReadAccessException {
        WmiModel adjustedModel = fencedModel;
        if (fencedModel instanceof WmiCompositeModel) {
            WmiCompositeModel compositeModel = (WmiCompositeModel) fencedModel;
            adjustedModel = (direction == Direction.Forward) ? compositeModel.getChild(compositeModel.getChildCount() - 1) : compositeModel.getChild(0);

            if (adjustedModel instanceof WmiInlineMathModel) // TODO: this may be general to start/stop searches
            {
                WmiCompositeModel inlineModel = (WmiCompositeModel) adjustedModel;
                adjustedModel = (direction == Direction.Forward) ? inlineModel.getChild(inlineModel.getChildCount() - 1) : inlineModel.getChild(0);
            }
        }
        return adjustedModel;
    }
}
