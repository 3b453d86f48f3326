package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.controller.WmiSelectionManager;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiTraversableView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.components.inspectors.controller.VmNavigationTools;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.List;

/**
 * This is a simple view used to render edit fields in the inspectors. The
 * background and border of the field are drawn according to its highlight
 * state, and the contents can be scrolled horizontally.
 *
 */
public class VmInspectorEditFieldView extends WmiParagraphView implements WmiScrollableContainerView, WmiTraversableView
{
	private static final int REPAINT_BORDER = 2;
	private static final int RENDER_INDENT = 3;
	private static final Point NO_OFFSET = new Point(0, 0);

    private int _fixedWidth;
    private int _preferredWidth;
    private int _minWidth;
    private int _maxWidth;
    private int _scrollWidth;
    private boolean _editable;
    private boolean _enabled;
    private int _scrollOffset = 0;

    private static VmInspectorEditFieldView _active = null;

    /**
     * This document view is the one that should have focus taken from it when we
     * setup small contained documents for the user to edit. We hold on to it to
     * support open editing and restoring the document when we're done.
     */
    private static WmiMathDocumentView _resetFocusView = null;

    public static enum Highlight
    {
        NoHighlight,
        MouseOverHighlight,
        EditHighlight
    }

    private Highlight _highlight = Highlight.NoHighlight;

    /**
     * This constructor just sets up the views that will represent the supplied model.
     * @param model  A VmInspectorEditFieldModel to render via this view.
     */
    public VmInspectorEditFieldView(WmiModel model, WmiMathDocumentView view)
    {
        super(model, view);
    }

    /**
     * We need to pad the field a bit so that the background shading is a bit
     * larger than the contents.
     *
     * @return  3 to provide room for highlighting the read-only regions.
     */
    public int getLeftMargin()
    {
        return RENDER_INDENT;
    }

    /**
     * We need to pad the field a bit so that the background shading is a bit
     * larger than the contents.
     *
     * @return  3 to provide room for highlighting the read-only regions.
     */
    public int getRightMargin()
    {
        return RENDER_INDENT;
    }

    /**
     * We need to pad the field a bit so that the background shading is a bit
     * larger than the contents.
     *
     * @return  3 to provide room for highlighting the read-only regions.
     */
    public int getSpaceAbove()
    {
        return RENDER_INDENT;
    }

    /**
     * We need to pad the field a bit so that the background shading is a bit
     * larger than the contents.
     *
     * @return  3 to provide room for highlighting the read-only regions.
     */
    public int getSpaceBelow()
    {
        return RENDER_INDENT;
    }

    @Override
    public void setBaseline(int baseline)
    {
        // we need to adjust the baseline and maintain the alignment of the
        // children along with it.
        int oldBaseline = getBaseline();
        super.setBaseline(baseline);

        // see if the baseline has changed at all
        int baselineDiff = baseline - oldBaseline;
        // When the baseline moves, each child shifts by the same amount, so the children keep
        // their alignment to it. For example, going from 10 to 13 moves every child down 3.
        if (baselineDiff != 0) {
            // it changed -- adjust it for our children
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                WmiPositionedView child = (WmiPositionedView)getChild(i);
                child.setVerticalOffset(child.getVerticalOffset() + baselineDiff);
            }
        }
    }

    @Override
    public int getWidthConstraint(boolean hint)
    {
        int constraint = 0;
        // A fixed width takes priority over a preferred one, and 0 means unset. Both are totals
        // that include the margins, so 3 + 3 is subtracted: a fixed width of 100 leaves 94 for the
        // contents.
        if (_fixedWidth != 0) {
            constraint = _fixedWidth - getLeftMargin() - getRightMargin();
        }
        else if (_preferredWidth != 0) {
            constraint = _preferredWidth - getLeftMargin() - getRightMargin();
        }
        else {
            constraint = super.getWidthConstraint(hint);
        }

        return constraint;
    }

    /**
     * This is a part of the WmiView interface. Simple renderers will have a 'draw'
     * method that renders the view to a graphics context. The 'draw' method will
     * be passed a transform that will pos the graphics context in the site which
     * view is to be rendered. Complex views may pass a new transform to its
     * children's renderers to render any children that may exist. The 'draw'
     * method will differ from view to view in that different textual and graphic
     * objects will be rendered based upon the attributes of the view's model and
     * child views.
     */
    @Override
    public void draw(Graphics g, WmiRenderContext context, Rectangle damagedRegion)
    {
        Color tempColor = g.getColor();
        Shape clipShape = g.getClip();

        int X = x + context.getHorizontalOffset();
        int Y = y + context.getVerticalOffset();

        // Layer 1 draws the background, the border and the selection highlight. Layer 2 draws the
        // contents. Only editable fields paint layer 1; a read-only field draws its contents in
        // layer 2 alone.
        if (_editable && context.isLayerActive(1)) {
            if (_highlight == Highlight.MouseOverHighlight) {
                // highlight the edit region
                if (_enabled) {
                    g.setColor(VmInspectorColorTools.darker(this));
                    g.fillRect(X, Y, width, height);
                    g.setColor(Color.BLACK);
                }
                else {
                    g.setColor(Color.LIGHT_GRAY);
                }

                g.drawRect(X, Y, width, height);
            }
            else if (_highlight == Highlight.EditHighlight) {
                g.setColor(Color.WHITE);
                g.fillRect(X, Y, width, height);
                g.setColor(Color.BLACK);

                g.drawRect(X, Y, width, height);
            }
            else {
                if (_enabled) {
                    g.setColor(VmInspectorColorTools.brighter(this));
                    g.fillRect(X, Y, width, height);
                }
                // draw gray box around the background region
                g.setColor(Color.LIGHT_GRAY);
                g.drawRect(X, Y, width, height);
            }

            WmiMathDocumentView docView = getDocumentView();
            boolean isActiveContainer = docView != null && docView.activeContainer() == this;
            if (isActiveContainer) {
                g.clipRect(X, Y, width, height);
                docView.paintSelectionHighlightInContext(g);
            }
        }
        else if (context.isLayerActive(2)) {
            // draw the edit set's contents.  If not enabled,
            // render semi-transparent.
            Composite old = null;
            if (!_enabled) {
                old = ((Graphics2D)g).getComposite();
                ((Graphics2D)g).setComposite(
                    AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f ));
            }

            // Contents are clipped to the field and shifted left by the scroll offset, so
            // scrolled-out text is not drawn over nearby views.
            g.clipRect(X, Y, width, height);
            context.push(-_scrollOffset, 0);
            // draw the contents, shifted by the scroll offset
            if (getDocumentView() != null) {
                super.draw(g, context, damagedRegion);
            }
            context.pop();

            // restore old composite
            if (!_enabled) {
                ((Graphics2D)g).setComposite(old);
            }
        }

        // The clip and color are restored because the clipRect calls and the color changes above
        // would otherwise affect whatever draws next.
        g.setClip(clipShape);
        g.setColor(tempColor);
    }

    /**
     * Accessor method for the active edit field.
     */
    public static VmInspectorEditFieldView getActive()
    {
        return _active;
    }

    /**
     * Reset any ambigous markers that may be present within the model.
     */
    private void resetAmbiguousMarkers()
    {
        boolean update = false;

        // reset the ambiguous markers if they're present
        WmiModel model = getModel();
        if (model instanceof VmInspectorEditFieldModel) {
            VmInspectorEditFieldModel fieldModel = (VmInspectorEditFieldModel) model;
            WmiMathDocumentModel documentModel = fieldModel.getDocument();

            // see if any ambiguous actions need to be reset
            WmiModelLock.readLock(documentModel, true);
            try {
                update = fieldModel.isAmbiguous();
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            finally {
                WmiModelLock.readUnlock(documentModel);
            }

            if (update) {
                // reset the ambiguous marker and trigger an update
                WmiModelLock.writeLock(documentModel, true);
                try {
                    fieldModel.removeAmbigousMarkers();
                    documentModel.update(null);
                }
                catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }
                catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                }
                catch (WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                }
                finally {
                    WmiModelLock.writeUnlock(documentModel);
                }
            }
        }
    }

    /**
     * Mark the current view as having focus and an editing region.
     */
    public void setActive()
    {
        WmiMathDocumentView documentView = getDocumentView();

        // Re-activating the current field, or activating one that is read-only or disabled, does
        // not re-activate anything: it deactivates whatever field is active and returns.
        if (_active != this && isEditable() && isEnabled()) {
            // find the index of the current active view and
            // set it to be non-active
            WmiCompositeView root = VmNavigationTools.getNavigationRoot(_active);
            int activeIndex = -1;
            if (_active != null) {
                List<WmiPositionedView> orderedFields;
                orderedFields = VmNavigationTools.extractOrderedFieldList(root);
                // If this field is not itself in the ordered list, its enclosing
                // VmInspectorListView is looked up instead, so a field inside a list still yields
                // a usable index.
                activeIndex = orderedFields.indexOf(this);
                if (activeIndex < 0) {
                    WmiCompositeView parent = getParentView();
                    if (parent instanceof VmInspectorListView) {
                        activeIndex = orderedFields.indexOf(parent);
                    }
                }
                // Deactivation happens only after the index is read; setInactive clears the shared
                // active field, which is the state the checks below start from.
                _active.setInactive();
            }

            // Ambiguous markers are cleared before the new field is selected, and that clear takes
            // a write lock and updates the document.
            resetAmbiguousMarkers();
            if (documentView != null) {
                // try and find a field view that is at about the same location
                // as the previously active field
                if (activeIndex >= 0) {
                    List<WmiPositionedView> fields = VmNavigationTools.extractOrderedFieldList(root);
                    // If the list got shorter and the old index is out of range, or the view at
                    // that index is not an edit field, the active field stays null and the
                    // fallback below makes this view active.
                    if (activeIndex < fields.size()) {
                        WmiPositionedView newActive = fields.get(activeIndex);
                        if (newActive instanceof VmInspectorEditFieldView) {
                            _active = (VmInspectorEditFieldView) newActive;
                        }
                    }
                }

                // A view with no model is never made active, so _active can still be null when it
                // is passed to setActiveContainer.
                if (_active == null && getModel() != null) {
                    _active = this;
                }

                documentView.setActiveContainer(_active);
                // hold on to the top-level document view for focus restoration
                if (documentView instanceof VmInspectorDocumentView && _resetFocusView == null) {
                    _resetFocusView = WmiMathDocumentView.getActiveDocumentView();
                }

                WmiMathDocumentView.setActiveDocumentView(documentView);
                _active.setHighlight(Highlight.EditHighlight);
                // The selection and the EditHighlight both go to _active, which can be a different
                // field than this one.
                _active.selectFieldContents();
            }
        }
        else if (_active != null) {
            _active.setInactive();
        }
    }

    public void setInactive()
    {
        setInactive(true);
    }

    /**
     * This method is invoked to toggle the active container to NULL.  Since
     * the active container is a static variable, we can easily test to
     * see if the current container needs to be de-activated.
     */
    public void setInactive(boolean clearLocationOfCursor)
    {
        // The shared active field and the model update are changed only when this view is the
        // active one. The cursor cleanup, scroll reset and highlight reset below run every time.
        if (_active == this) {
            _active = null;

            WmiModel model = getModel();
            if (model instanceof VmInspectorEditFieldModel) {
                if (getDocumentView() != null) {
                    WmiMathDocumentView.setActiveDocumentView(getDocumentView());
                }

                ((VmInspectorEditFieldModel) model).notifyUpdate();
            }
        }

        WmiMathDocumentView documentView = getDocumentView();
        // With clearLocationOfCursor set to false, which release passes, the selection and the
        // position marker are left alone.
        if (documentView != null && clearLocationOfCursor) {
            documentView.setSelection(null);
            // If the position marker lies within this field, move it out of the field.
            WmiPositionMarker posMarker = documentView.getPositionMarker();
            if (posMarker != null) {
                WmiView testView = posMarker.getView();
                // Walk up from the marker's view to find out whether the marker lies inside this
                // field.
                while (testView != null) {
                    if (testView == this) {
                        documentView.setSelection(null);
                        // inside an inspector document remove the marker, otherwise reset it to position 0
                        if (documentView instanceof VmInspectorDocumentView) {
                            documentView.setPositionMarker(null);
                        }
                        else {
                            documentView.setPositionMarker(0);
                        }
                        break;
                    }
                    testView = testView.getParentView();
                }
                // update if necessary
                posMarker = documentView.getPositionMarker();
                // Whatever marker is left after the walk is removed if it is a caret, and only
                // hidden otherwise. This happens even when the marker was outside this field.
                if (posMarker != null) {
                    // If we end up with a caret at this point then remove it.
                    if (posMarker instanceof WmiCaret) {
                        documentView.setPositionMarker(null);
                    }
                    else {
                        posMarker.hide();
                    }
                }
            }
        }
        // Scroll is reset to 0 so that the next activation starts by showing the left edge of the
        // contents.
        setScrollPosition(0, 0);
        setHighlight(Highlight.NoHighlight);
        if (documentView != null) {
            documentView.notifyMarkerPositionChanged();
        }
    }

    public void release(boolean doParent)
    {
        if (_active == this) {
            // The cursor is not cleared here, because the document is only releasing views, not
            // moving focus.
            _active.setInactive(false);
        }
        super.release(doParent);
    }

    /**
     * Utility method to reset the document. This is meant to be used in situations
     * when the document is being closed.
     */
    public static void resetActiveDocument()
    {
        if (_active != null) {
            _active.setInactive();
        }

        if (_resetFocusView != null) {
            WmiMathDocumentView.setActiveDocumentView(_resetFocusView);
            _resetFocusView = null;
        }
    }

    /**
     * This will select the model contained within the edit region.  Since the
     * entiry layout of the edit regions is of one tag (math simple), the
     * contents of the tag will need to be enumerated to provide a good region
     * of selection.
     */
    private void selectFieldContents()
    {
        WmiMathDocumentView documentView = getDocumentView();
        // The document view must not be null at this point. The only caller, setActive, checks
        // that before calling.
        WmiSelectionManager selectionManager = documentView.getSelectionManager();

        VmInspectorEditFieldModel editFieldModel = (VmInspectorEditFieldModel) getModel();
        // The write lock is held for the whole search and the selection. If the lock cannot be
        // taken, nothing is selected.
        if (WmiModelLock.writeLock(editFieldModel, true)) {
            try {
                int childCount = editFieldModel.getChildCount();
                // If childCount == 0 then no selection can be performed.
                if (childCount > 0) {
                    WmiModel cell = null;
                    WmiModel startSeek = null;
                    WmiModel endSeek = null;
                    // In case we have a matrix-type structure the selection should be performed on
                    // (nested) cells.  We assume that the cells inside different rows are placed linearly.
                    // If we don't have a matrix, check if we have a list.
                    cell = getMatrixCell(editFieldModel);
                    if (cell == null) {
                        cell = getListCell(getModel());
                    }
                    if (cell != null) {
                        startSeek = cell;
                        endSeek = cell;

                        // descend to the first leaf
                        while (startSeek instanceof WmiCompositeModel) {
                            startSeek = ((WmiCompositeModel) startSeek).getChild(0);
                        }

                        // descend to the last leaf
                        while (endSeek instanceof WmiCompositeModel) {
                            endSeek = ((WmiCompositeModel) endSeek).getChild(((WmiCompositeModel) endSeek).getChildCount() - 1);
                        }

                        WmiModelPosition selectionStart = new WmiModelPosition(startSeek, 0);
                        // An offset of -1 marks the end of the last leaf, so the selection covers
                        // the whole cell.
                        WmiModelPosition selectionEnd = new WmiModelPosition(endSeek, -1);

                        // place the position marker at the start of the cell
                        WmiView fieldView = WmiViewUtil.modelToView(documentView, new WmiModelPosition(startSeek, 0));
                        if (fieldView instanceof WmiPositionedView) {
                            WmiPositionedView positionedFieldView = (WmiPositionedView) fieldView;
                            positionedFieldView.setPositionMarker(0);
                        }
                        documentView.setSelection(selectionManager.createSelection(selectionStart, selectionEnd));
                    }
                    else {
                        startSeek = editFieldModel.getChild(0);                 // start with the first child
                        endSeek = editFieldModel.getChild(childCount - 1);  // end the traversal at the last child
                        WmiModel placeholder = findPlaceholder(editFieldModel);
                        if (placeholder != null) {
                            // we found the 'magical' placeholder, so just use that as the start/endpoint and
                            // Maple will adjust the selection to surround that placeholder.  Set both traversal
                            // points to the placeholder element.
                            startSeek = placeholder;
                            endSeek = placeholder;
                        }

                        // build up the maple-side selection
                        WmiModelPosition selectionStart = new WmiModelPosition(startSeek, 0);
                        // The end offset stays -1, meaning the whole tag, unless the last element
                        // is text. For a text run of length 5, the offset is 5, the position after
                        // its last character.
                        int offset = -1;    // entire tag is selected
                        if (endSeek instanceof WmiTextModel) {
                            // the last element is a run, so we want to select the entire contents of
                            // the run.
                            offset = ((WmiTextModel)endSeek).getLength();
                        }
                        WmiModelPosition selectionEnd = new WmiModelPosition(endSeek, offset);
                        documentView.setSelection(selectionManager.createSelection(selectionStart, selectionEnd));
                    }
                }
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            finally {
                WmiModelLock.writeUnlock(editFieldModel);
            }
        }
    }

    /**
     * Scan into the given model tree in order to locate a 'magical' placeholder unit
     * that will tell us to just select the entire contents.
     *
     * @param editFieldModel The model from which to start the search.
     *
     * @return The WmiModel that encapuslates the placeholder, or null if we can't locate one.
     *
     * @throws WmiNoReadAccessException    prevents the search from completing.
     */
    private WmiModel findPlaceholder(VmInspectorEditFieldModel editFieldModel)
        throws WmiNoReadAccessException
    {
        // The placeholder is the first MATH_ACTION found depth-first; only that one is checked. A
        // later matching action is never considered.
        WmiModel model = WmiModelSearcher.findFirstDescendantForward(editFieldModel,
            WmiModelSearcher.matchModelTag(WmiModelTag.MATH_ACTION));

        // verify that it is a 'selection placeholder', not something else
        if (model != null) {
            WmiAttributeSet atts = model.getAttributesForRead();
            Object actionType = atts.getAttribute("actiontype");
            // The placeholder must have the exact actiontype value
            // "tallezo:selection-placeholder". Any other action, or one with no actiontype,
            // counts as not found.
            if (actionType == null || !actionType.equals("tallezo:selection-placeholder")) {
                // it is not the correct action, so this is wrong.
                model = null;
            }
        }

        return model;
    }

    /**
     * Search for a math table cell, starting from the specified model.  The search progresses depth-first.
     *
     * @param model A WmiModel from which to begin the search.
     *
     * @return The WmiModel of the located cell, or null if none is found.
     *
     * @throws WmiNoReadAccessException If the search cannot be completed.
     */
    private WmiModel getMatrixCell(WmiModel model) throws WmiNoReadAccessException
    {
        WmiModel cell = null;

        // This returns the first cell found in depth-first order, even if it is nested inside
        // another cell's content.
        if (model.getTag() == WmiModelTag.MATH_TABLE_CELL) {
            cell = model;
        }
        else if (model instanceof WmiCompositeModel) {
            // depth-first search for nested cells
            WmiCompositeModel compositeModel = (WmiCompositeModel) model;
            int childCount = compositeModel.getChildCount();
            for (int k = 0; k < childCount; ++k) {
                cell = getMatrixCell(compositeModel.getChild(k));
                if (cell != null) {
                    break;
                }
            }
        }

        return cell;
    }

    /**
     * Search for a list cell, starting from the specified model.  The search progresses depth-first.
     *
     * @param model A WmiModel from which to begin the search.
     *
     * @return The WmiModel of the first element of the first row of the list, or null if none is found.
     *
     * @throws WmiNoReadAccessException If the search cannot be completed.
     */
    private WmiModel getListCell(WmiModel model) throws WmiNoReadAccessException
    {
        WmiModel cell = null;

        if (model instanceof WmiCompositeModel) {
            // depth-first search for nested cells
            WmiCompositeModel compositeModel = (WmiCompositeModel) model;
            int childCount = compositeModel.getChildCount();
            // Only a fenced element whose open attribute is "[" counts as a list. Other fences are
            // searched through but never selected.
            if (childCount > 0 && model.getTag() == WmiModelTag.MATH_FENCED) {
                // Check to determine if we have a list
                WmiAttributeSet atts = model.getAttributesForRead();
                Object obj = atts.getAttribute("open");
                if (obj != null && obj.toString().equals("[")) {
                    // For a list, we must always have one child.
                    WmiModel row = compositeModel.getChild(0);
                    // If the first child is not a non-empty row, the search goes on through the
                    // fence's children.
                    if (row.getTag() == WmiModelTag.MATH_ROW &&
                            ((WmiCompositeModel) row).getChildCount() > 0) {
                        cell = ((WmiCompositeModel) row).getChild(0);
                    }
                }
            }
            if (cell == null) {
                for (int k = 0; k < childCount; ++k) {
                    cell = getListCell(compositeModel.getChild(k));
                    if (cell != null) {
                        break;
                    }
                }
            }
        }

        return cell;
    }

    public void layoutView() throws WmiNoReadAccessException
    {
        if (!isLayoutValid()) {
            WmiAttributeSet atts = getModel().getAttributesForRead();
            VmInspectorEditFieldModel.VmInspectorEditFieldAttributeSet attributes = null;
            int minHeight = 0;
            // The width and editing flags are refreshed only when the attributes are this model's
            // own type. Otherwise the values from the last layout stay in place.
            if (atts instanceof VmInspectorEditFieldModel.VmInspectorEditFieldAttributeSet) {
                attributes = (VmInspectorEditFieldModel.VmInspectorEditFieldAttributeSet) atts;
                _fixedWidth = attributes.getFixedWidth();
                _preferredWidth = attributes.getPreferredWidth();
                _minWidth = attributes.getMinWidth();
                _maxWidth = attributes.getMaxWidth();
                _editable = attributes.isEditable();
                _enabled = attributes.isEnabled();
                minHeight = attributes.getHeight();
            }

            super.layoutView();

            // Margins are added only in the preferred-width case, because only there does
            // getWidthConstraint subtract them from the contents.
            if (_preferredWidth != 0) {
                // the width of the field will be the content, plus the left
                // and right indents.
                width += (getLeftMargin() + getRightMargin());
            }
            // The scroll width is recorded before the fixed, minimum and maximum limits are
            // applied, so it stays the full contents width. For example, contents 200 wide in a
            // field fixed at 120 can scroll 80 pixels.
            _scrollWidth = width;

            if (_fixedWidth > 0) {
                // The width of the container is fixed, so use that size.
                // right now, fixed widths override preferred widths and the
                // actual size of the contents, but that is up for debate!
                width = _fixedWidth;
            }

            if (width < _minWidth) {
                width = _minWidth;
            }
            // The maximum is applied only when it is greater than the minimum. A maximum of 0, or
            // one that is not above the minimum, places no upper limit.
            if (width > _maxWidth && _maxWidth > _minWidth) {
                width = _maxWidth;
            }

            if (attributes != null) {
                Object size = attributes.getAttribute(WmiFontAttributeSet.SIZE_KEY);
                int fontHeight = 0;
                if (size != null) {
                    try {
                        // The font size may be fractional text such as "12.5". It is truncated, so
                        // the height is at least 12.
                        Double doubleValue = Double.parseDouble(size.toString());
                        fontHeight = doubleValue.intValue();
                    }
                    catch (NumberFormatException e) {
                        WmiErrorLog.log(e);
                    }
                }
                if (height < fontHeight) {
                    height = fontHeight;
                }
                if (height < minHeight) {
                    height = minHeight;
                }
            }

            forceRepaint();
        }
    }

    /**
     * This is the specialized alignment for an edit field.  This alignment will
     * set the container to left-align all of its contents be left aligning
     * each of the contained views.
     */
    protected void leftAlign(int minAscent, int minDescent, int availableWidth)
    {
        int startX;
        // start the runs off with some initial indent to care for possible
        // margins
        startX = minDescent;

        // The width of this view will be the longest child width plus the
        // initial indent and the trailing indent.
        int emptyWidth = startX;

        int nChildren = getChildCount();

        width = 0;
        WmiInlineView child;
        int childWidth;
        for (int i = 0; i < nChildren; i++) {
            // set the horizontal offset of the view to the initial indent
            child = (WmiInlineView)getChild(i);
            child.setHorizontalOffset(startX);

            childWidth = child.getWidth();
            // keep the widest child width
            if (childWidth > width) {
                width = childWidth;
            }
        }

        // adjust the width to include the constant, empty buffers
        width += startX;
        // The trailing indent is added on top of the widest child. For example, a widest
        // child of 40 with startX 3 gives a width of 46.
        width += emptyWidth;
    }

    /**
     * Possible value indicating that this field is editable.
     *
     * @return  true if and only if this field can be modified.
     */
    public boolean isEditable()
    {
        return _editable;
    }

    /**
     * An indication of whether or not the field is enabled. Disabled fields mean
     * that the presented data is nonsense and that the user cannot enter anything into
     * the field.
     *
     * @return  true if and only if it meaningful to enter values into this field.
     */
    public boolean isEnabled()
    {
        return _enabled;
    }

    /**
     * Change the way that an edit field appears to the user.
     *
     * @param highlight  a Highlight value indicating which how to draw the edit field.
     */
    public void setHighlight(Highlight highlight)
    {
        _highlight = highlight;
        repaint();
    }

    /**
     * Get the way that the edit field appears to the user.
     *
     * @return the type of highlight that should be used to present the field to the user.
     */
    public Highlight getHighlight()
    {
        return _highlight;
    }

    /**
     * Simple convenience method to trigger a repaint of the view, including the
     * REPAINT_BORDER which extends outside the view somewhat.
     */
    private void repaint()
    {
        Point xy = WmiViewUtil.getAbsoluteOffset(this);
        WmiMathDocumentView view = getDocumentView();
        if (view != null) {
            // expand the bounds a little to account for the drawn region
            view.repaint(xy.x - REPAINT_BORDER, xy.y - REPAINT_BORDER,
                         (int)getWidth() + (2 * REPAINT_BORDER),
                         (int)getHeight() + (2 * REPAINT_BORDER));
        }
    }

    // Begin WmiScrollableContainerView Methods

    /**
     * This requirement of this method is a touch strage.  Since this view
     * is for a short element of a document, not the document itself (and
     * thus, you may be tempted to return the x, y offset of the view), we
     * need to return 0.
     *
     * @return (0, 0)
     */
    public Point getContainerOffset()
    {
        return NO_OFFSET;
    }

    public Rectangle getVisibleRect()
    {
        int leftIndent = getLeftIndent();
        int rightIndent = getRightIndent();

        // The visible rectangle begins at the scroll offset. Its width subtracts the indents,
        // which are read again here rather than taken from the local variables above.
        return new Rectangle(_scrollOffset, 0,
                             width - getLeftIndent() - getRightIndent(), height);
    }

    /**
     * Indicates whether all repaint requests should always be directed to
     * the WmiMathDocumentView.  Many WmiScrollableContainerViews may just
     * return true here.
     *
     * @return false, since we really want to limit the scope of the repaints
     *          that are generated.
     */
    public boolean isDocumentView()
    {
        return false;
    }

    /**
     * Submits a repaint request for this scrollable view.  It is up
     * to the container to translate this rectangle to the correct coordinate
     * system within the view port.
     *
     * @param x The top-left X coordinate of the requested repaint area in the
     *          ViewPort's coordinate space.
     *
     * @param y The top-left Y coordinate of the requested repaint area in the
     *          ViewPort's coordinate space.
     *
     * @param width The width of the repaint area.
     *
     * @param height The height of the repaint area.
     */
    public void repaint(int x, int y, int width, int height)
    {
        Point xy = WmiViewUtil.getAbsoluteOffset(this);
        // The rectangle is moved from field coordinates to document coordinates, and this requires
        // a document view to exist.
        getDocumentView().repaint(xy.x + x, xy.y + y, width, height);
    }

    /**
     * Sets the visible location (offset) of the container's view
     * port.
     *
     * @param horizontal The desired horizontal layout location
     *
     * @param vertical The desired vertical layout location
     */
    public void setScrollPosition(int horizontal, int vertical)
    {
        _scrollOffset = horizontal;
        repaint();
    }

    /**
     * Places the position marker in the first text view of this field.
     */
    public void setPositionMarker(int position)
    {
        WmiTextView elt = (WmiTextView) WmiViewSearcher.findFirstDescendantForward(this, WmiViewSearcher.matchViewClass(WmiTextView.class));
        if (elt != null) {
            elt.setPositionMarker(position);
        }
    }

    public int getHeightOfScrollable()
    {
        return getHeight();
    }

    public int getWidthOfScrollable()
    {
        return _scrollWidth;
    }

    public void setScrollPosition(int horizontal, int vertical, boolean mainScroll)
    {
        setScrollPosition(horizontal, vertical);
    }

    /**
     * We don't really need to track down offsets to text.
     */
    public int getOffset(Point p)
    {
        return 0;
    }

    /**
     * The only sensible traversal type is pixel based, so that's what we
     * return.
     */
    public int getTraversalType()
    {
        return 16;
    }

    /**
     * There is no such thing as the smallest unit to traverse -- its all
     * pixel based for us.
     */
    public int getTraversableCount()
    {
        return 0;
    }

    /**
     * Our view is never laid out in such a way that it is possible to know how
     * much space a repititon represents.  That's fine with us, since we really
     * don't break things up anyway.
     */
    public boolean isRepeatable()
    {
        return false;
    }

    /**
     * No transform ever has to be applied to us.  We are just displaying a
     * part of the document.
     */
    public AffineTransform getViewTransform()
    {
        return null;
    }

}
