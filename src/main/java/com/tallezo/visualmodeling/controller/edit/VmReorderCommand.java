package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DSelection;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.visualmodeling.model.VmConnectionModel;

import java.awt.event.ActionEvent;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The reorder command implements commands to reorder icons and
 * connections.
 */
public abstract class VmReorderCommand extends VmEditCommand {

    /**
     * A version number for this class so that it can be serialized.
     */
	private static final long serialVersionUID = 1L;

    /**
     * Construct a reorder command with the given action name.
     * @param asName
     */
    public VmReorderCommand(String asName) {
        super(asName);
    }

    /**
     * Reorder the selected icon or connection when possible.
     * @param evt
     */
    @Override
    public void doCommand(ActionEvent evt)
		throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The document view's selection is read because the single selected 2D view is the only
        // target of a reorder.
        WmiSelection selection = getView(evt).getDocumentView().getSelection();
        G2DView view = null;

        // if a single icon or connection is selected...
        if (selection instanceof G2DSelection) {
            G2DSelection g2dSelection = ((G2DSelection)selection);

            // Only a single selected view can be reordered; with several or none selected the
            // command does nothing.
            if (g2dSelection.getViewCount() == 1) {
                G2DView selectableView = g2dSelection.getFirstSelectedView();

                if (selectableView instanceof G2DView) {
                    view = selectableView;
                }
            }
        }

        //... handle the reorder.
        if (view != null && canReorder(view)) {
            // The subclass picks the target index, and the shared static reorderSiblings(WmiView,
            // int) applies it to the model.
            reorderSiblings(view);
            String message = getResource(5);

            try {
                // The update uses the command's resource string as its label, so the change is
                // recorded under this command's name.
                view.getModel().getDocument().update(message);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    /**
     * Reorder the given view among its siblings. Sub-classes call
     * reorderSiblings(WmiView, int) to change the model hierarchy.
     * @param view
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    protected abstract void reorderSiblings(G2DView view)
		throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * @param view The view being reordered.
     * @return true if the view can be reordered using this command
     */
    protected abstract boolean canReorder(G2DView view);

    /**
     * Determine if one of the reorder command are enabled based on the selection
     * made in associated with the given source.
     * @param source
     * @return true if one of the reorder command are enabled
     */
    public boolean isEnabled(WmiView source) {
        // This uses the same single-selection test as doCommand, so the menu state matches what
        // the command will act on.
        boolean enabled = false;
        WmiMathDocumentView view = source != null ? source.getDocumentView() : null;

        if (view != null) {
            WmiSelection selection = view.getSelection();

            if (selection instanceof G2DSelection && ((G2DSelection)selection).getViewCount() == 1) {
                G2DView selectableView = ((G2DSelection)selection).getFirstSelectedView();

                if (selectableView instanceof G2DView) {
                    enabled = canReorder(selectableView);
                }
            }

            // check for read-only models
            if (enabled) {
                // Enabled is reset here so the result becomes true only if the model at the caret
                // position is mutable.
                enabled = false;

                WmiMathDocumentModel document = (WmiMathDocumentModel)view.getModel();
                if (document != null) {
                    WmiPositionMarker position =
                        view != null ? view.getPositionMarker() : null;
                    WmiView viewAtPosition =
                        position != null ? position.getView() : null;
                    WmiModel model = viewAtPosition != null ? viewAtPosition.getModel() : null;

                    if (model != null) {
                        // If this thread already holds the write lock, no read lock is taken, and
                        // so none is released in the finally block.
                        boolean ownWriteLock = WmiModelLock.ownsWriteLock(document);

                        if (ownWriteLock || WmiModelLock.readLock(document, true)) {
                            try {
                                enabled = document.isMutableModel(model);
                            } catch (WmiNoReadAccessException e) {
                                WmiErrorLog.log(e);
                            } finally {
                                if (!ownWriteLock) {
                                    WmiModelLock.readUnlock(document);
                                }
                            }
                        }
                    }
                }
            }
        }

        return enabled;
    }

    /**
     * @param view Find the next sibling that overlaps this extents of this view.
     * @return The index of the overlapping sibling if any, otherwise -1.
     */
    protected static int nextOverlappingViewIndex(WmiView view) {
        return getOverlappingViewIndex(view, 1);
    }

    /**
     * @param view Find the previous sibling that overlaps this extents of this view.
     * @return The index of the overlapping view if any, otherwise -1.
     */
    protected static int previousOverlappingViewIndex(WmiView view) {
        return getOverlappingViewIndex(view, -1);
    }

    /**
     * @param view
     * @param delta 1 if finding the next view in front of the given view,
     *              -1 if finding the next view behind the given view.
     * @return The index of the next overlapping view in the indicated direction
     *         if found, otherwise -1.
     */
    private static int getOverlappingViewIndex(WmiView view, int delta) {
        // The search starts next to the view and steps by delta. It returns the first sibling
        // whose bounds strictly overlap the view's bounds and which is itself reorderable.
        int returnIndex = -1;

        if (view instanceof G2DView) {
            Rectangle2D bounds = ((G2DView)view).getBounds2D();
            WmiCompositeView parentView = view.getParentView();

            // This static canReorder(WmiView) is the structural check, not the subclass's abstract
            // one, because static calls with a WmiView argument resolve to the private overload.
            if (canReorder(view)) {
                int viewIndex = parentView.indexOf(view);

                if (bounds != null && viewIndex >= 0) {
                    int viewCount = parentView.getChildCount();

                    // The loop stops at either end of the parent's children, so a view with no
                    // overlapping sibling in that direction yields -1.
                    for (int siblingIndex = viewIndex + delta; siblingIndex >= 0 && siblingIndex < viewCount; siblingIndex += delta) {
                        WmiView siblingView = parentView.getChild(siblingIndex);

                        if (siblingView instanceof G2DView) {
                            Rectangle2D siblingBounds = ((G2DView)siblingView).getBounds2D();

                            // The comparisons are strict, so rectangles that only share an edge do
                            // not count as overlapping.
                            if (siblingBounds.getMinX() < bounds.getMaxX() && siblingBounds.getMaxX() > bounds.getMinX() &&
                                siblingBounds.getMinY() < bounds.getMaxY() && siblingBounds.getMaxY() > bounds.getMinY() &&
                                canReorder(siblingView)) {
                                returnIndex = siblingIndex;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return returnIndex;
    }

    /**
     * @param view The view being considered.
     * @return true if the given view can be reordered using this command
     */
    private static boolean canReorder(WmiView view) {
        // A view is reorderable only if its parent is a canvas view and its model is a child of
        // the parent's model.
        boolean okay = false;
        WmiModel model = view.getModel();
        WmiCompositeView parentView = view.getParentView();

        if ((parentView instanceof G2DAbstractCanvasView)) {
            WmiModel parentModel = parentView.getModel();

            if (model != null && parentModel != null) {
                WmiMathDocumentModel document = model.getDocument();

                // If the write lock is already owned, no read lock is requested, which avoids
                // locking again under a write.
                boolean ownWriteLock = WmiModelLock.ownsWriteLock(document);

                if (ownWriteLock || WmiModelLock.readLock(document, true)) {
                    try {
                        if (parentModel instanceof WmiCompositeModel) {
                            okay = ((WmiCompositeModel)parentModel).indexOf(model) >= 0;
                        }
                    } catch (WmiNoReadAccessException e) {
                        WmiErrorLog.log(e);
                    } finally {
                        if (!ownWriteLock) {
                            WmiModelLock.readUnlock(document);
                        }
                    }
                }
            }
        }

        return okay;
    }

    /**
     * @param view
     * @return true if there is a sibling overlapping with the view that is in
     * front of the view.
     */
    protected static boolean canMoveForward(WmiView view) {
        return nextOverlappingViewIndex(view) > 0;
    }

    /**
     * @param view
     * @return true if there is a sibling overlapping with the view that is
     * behind the view.
     */
    protected static boolean canMoveBackward(WmiView view) {
        return previousOverlappingViewIndex(view) >= 0;
    }

    /**
     * Reorder the model hierarchy for the given view to the given index.
     * @param view The view to be reordered.
     * @param toIndex An index in the view hierarchy, mapped to the
     * corresponding index in the model hierarchy.
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    protected static void reorderSiblings(WmiView view, int toIndex)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // figure out old index and new index
        WmiModel model = view.getModel();
        WmiCompositeModel parentModel = model != null ? (WmiCompositeModel)model.getParent() : null;
        int oldIndex = parentModel != null ? parentModel.indexOf(model) : -1;
        // If the view's model is not a child of its parent model, there is nothing to move and the
        // method returns quietly.
        if (oldIndex < 0) {
            return;
        }
        int newIndex = toIndex;
        WmiCompositeView parentView = view.getParentView();

        // do some mapping from the view index to the model index, skipping
        // sibling views whose models are not children of the parent model.
        // an index one past the end is moved back to the last position.
        for (int i = 0; i < toIndex; i++) {
            if (parentModel.indexOf(parentView.getChild(i).getModel()) < 0) {
                newIndex--;
            }
        }
        int childCount = parentModel.getChildCount();
        // Example: with 3 model children and newIndex 3, the index is clamped to 2, the last
        // position.
        if (newIndex == childCount) {
            newIndex--;
        }

        if (oldIndex >= 0 && newIndex >= 0) {
            // reorder the underlying model, which allows undo commands that depend on
            // on model sequencing to function properly
            WmiModel[] array = new WmiModel[childCount];
            for (int i = 0; i < array.length; i++) {
                array[i] = parentModel.getChild(i);
            }
            WmiModel oldModel = view.getModel();
            if (newIndex > oldIndex) {
             // if we need to compress down
                System.arraycopy(array, oldIndex + 1, array, oldIndex, (newIndex - oldIndex));
            } else {
                // When moving toward the front of the array, elements newIndex through oldIndex-1
                // shift up by one, making room at newIndex.
                System.arraycopy(array, newIndex, array, newIndex + 1, (oldIndex - newIndex));
            }
            array[newIndex] = oldModel;
            try {
                // remember the connection names, since they are lost when the
                // children are replaced
                Map connToNameMap = new HashMap();
                for (int i = 0; i < array.length; i++) {
                    if (array[i] instanceof VmConnectionModel) {
                        VmConnectionModel conn = (VmConnectionModel)array[i];
                        connToNameMap.put(conn, conn.getConnectionName());
                    }
                }

                // All children are replaced in a single call, from index 0 through the current
                // child count.
                parentModel.replaceChildren(array, 0, parentModel.getChildCount());

                // restore the names of any replaced connection models
                if (connToNameMap.size() > 0) {
                    Iterator iter = connToNameMap.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry e = (Map.Entry)iter.next();
                        ((VmConnectionModel)e.getKey()).setConnectionName((String)e.getValue());
                    }
                }
            } catch(WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    /**
     * Implements a command which moves the selected icon or connection to the
     * front of its siblings.
     */
    public static class MoveToFrontCommand extends VmReorderCommand {

    	private static final long serialVersionUID = 4889459397914521745L;

		/**
         * Construct a move to front command.
         */
        public MoveToFrontCommand() {
            super("Edit.MoveToFront");
        }

        /**
         * @param view
         * @return true of there is a sibling in front of the view.
         */
        @Override
        protected boolean canReorder(G2DView view) {
            return canMoveForward(view);
        }

        /**
         * Move the view to be in front of all sibling views.
         * @param view
         * @throws WmiNoReadAccessException
         * @throws WmiNoWriteAccessException
         */
        @Override
        protected void reorderSiblings(G2DView view)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

            // The last view index is passed, which after mapping to model indexes puts the model
            // at the top of the z-order.
            reorderSiblings(view, view.getParentView().getChildCount() - 1);
        }
    }

    /**
     * Implements a command which moves the selected icon or connection
     * forward one position in the z-order.
     */
    public static class MoveForwardCommand extends VmReorderCommand {
    	private static final long serialVersionUID = -3919198278937211937L;

		/**
         * Construct a move forward command.
         */
        public MoveForwardCommand() {
            super("Edit.MoveForward");
        }

        /**
         * @param view
         * @return true if there is a sibling in front of and overlapping with
         *         the view.
         */
        @Override
        protected boolean canReorder(G2DView view) {
            return canMoveForward(view);
        }

        /**
         * Move the view to be one index higher.
         * @param view
         * @throws WmiNoReadAccessException
         * @throws WmiNoWriteAccessException
         */
        @Override
        protected void reorderSiblings(G2DView view)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // This moves the view just past the nearest overlapping sibling in front, not merely
            // one index higher.
            reorderSiblings(view, nextOverlappingViewIndex(view));
        }
    }

    /**
     * Implements a command which moves the selected icon or connection
     * backward one position in the z-order.
     */
    public static class MoveBackwardCommand extends VmReorderCommand {
    	private static final long serialVersionUID = -6231749046942277685L;

		/**
         * Construct a move backward command.
         */
        public MoveBackwardCommand() {
            super("Edit.MoveBackward");
        }

        /**
         * @param view
         * @return true if there is a sibling behind the view.
         */
        @Override
        protected boolean canReorder(G2DView view) {
            return canMoveBackward(view);
        }

        /**
         * Move the view to be one index lower.
         * @param view
         * @throws WmiNoReadAccessException
         * @throws WmiNoWriteAccessException
         */
        @Override
        protected void reorderSiblings(G2DView view)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // This moves the view to the nearest overlapping sibling behind it.
            reorderSiblings(view, previousOverlappingViewIndex(view));
        }
    }

    /**
     * Implements a command which moves the selected icon or connection to the
     * back of its siblings.
     */
    public static class MoveToBackCommand extends VmReorderCommand {

    	private static final long serialVersionUID = -1125766382902418172L;

		/**
         * Construct a move to back command.
         */
        public MoveToBackCommand() {
            super("Edit.MoveToBack");
        }

        /**
         * @param view
         * @return true if there is a sibling behnd the view.
         */
        @Override
        protected boolean canReorder(G2DView view) {
            return canMoveBackward(view);
        }

        /**
         * Move the view to be behind all sibling views.
         * @param view
         * @throws WmiNoReadAccessException
         * @throws WmiNoWriteAccessException
         */
        @Override
        protected void reorderSiblings(G2DView view)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

            // Index 0 is the back of the z-order.
            reorderSiblings(view, 0);
        }
    }
}
