package com.tallezo.visualmodeling.components.inspectors.controller.navigation;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorGroupView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorListView;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;

/**
 * A variation on WmiCommand for moving between the fields of an inspector.
 * These commands are always enabled.
 */
public abstract class VmInspectorNavigateCommand extends WmiCommand {
    /**
     * Forward walks the view tree in document order; Reverse walks it backwards.
     */
    public enum Direction {
        Forward, Reverse,

    }

    private static final long serialVersionUID = -3069728853044641631L;
    private static final String RESOURCES = "com.tallezo.visualmodeling.components.inspectors.controller.navigation.resources.Inspector_Navigation"; //$NON-NLS-1$

    protected VmInspectorNavigateCommand(String commandName) {
        super(commandName);
    }

    protected String getResourcePath() {
        return RESOURCES;
    }

    /**
     * Navigation commands are always enabled.
     */
    public boolean isEnabled(WmiView v) {
        return true;
    }

    /**
     * Common entry point for navigation commands
     * 
     * @param e
     *            the event whose source is the view to navigate away from
     * @param direction
     *            : if Forward, find the item after the source.  if Reverse, find the item before it
     */
    protected void navigate(ActionEvent e, Direction direction) {
        // Events whose source is not a WmiView are ignored without a beep.
        Object source = e.getSource();
        if (source instanceof WmiView) {
            navigate((WmiView) source, direction);
        }
    }

    /**
     * Navigate away from v into a different inspector view.  Forward locates the following
     * selectable view, Reverse locates the selectable view before v.  Beeps if none is found.
     * 
     * @param v
     *            the view to navigate away from
     * @param direction
     *            the direction to search in
     */
    public static void navigate(WmiView v, Direction direction) {
        // Locate the next view that can be set active

        WmiView nextView = direction == Direction.Forward ? getNextView(v) : getPreviousView(v);

        // Skips views that are neither editable edit fields nor list views and keeps walking in
        // the same direction until one is found or the hierarchy runs out.
        while (nextView != null) {
            if (nextView instanceof VmInspectorEditFieldView) {
                VmInspectorEditFieldView nextEditField = (VmInspectorEditFieldView) nextView;
                if (nextEditField.isEditable()) {
                    nextEditField.setActive();
                    break;
                }
            } else if (nextView instanceof VmInspectorListView) {
                // Left on the edit field --> move into list selection field
                VmInspectorEditFieldView prevEditField = VmInspectorEditFieldView.getActive();
                if (prevEditField != null) {
                    prevEditField.setInactive();
                }
                WmiMathDocumentView documentView = nextView.getDocumentView();
                if (documentView != null) {
                    // Give the list view the focus.
                    WmiMathDocumentView.setActiveDocumentView(documentView);
                    documentView.setFocusedView(nextView);
                }

                ((VmInspectorListView) nextView).setPositionMarker(0);
                break;
            }

            if (nextView != null) {
                nextView = direction == Direction.Forward ? getNextView(nextView) : getPreviousView(nextView);
            }
        }

        // Reaching null means the walk ran out of views with no target, so the only feedback is a
        // beep.
        if (nextView == null) {
            Toolkit.getDefaultToolkit().beep();
        }
    }

    /**
     * Locate the view following v in the view hierarchy: the first child of v if v is a
     * group with children, otherwise the next sibling of v or of its nearest ancestor
     * that has one.
     * 
     * @param v
     *            the view to start from
     * @return the following view, or null if there is none
     */
    private static WmiView getNextView(WmiView v) {
        WmiView nextView = null;

        if (v instanceof VmInspectorGroupView) {
            // if this view has children, focus should "visit" first child.
            VmInspectorGroupView group = (VmInspectorGroupView) v;
            if (group.getChildCount() > 0) {
                nextView = group.getChild(0);
            }
        }

        // Stop when no child nor sibling is available.

        while (nextView == null) {
            // Climbing stops at the root, where getParentView returns null, so the last view
            // yields null.
            WmiCompositeView p = v.getParentView();
            if (null == p) {
                break;
            }
            int nVIndex = p.indexOf(v);
            // The upper bound excludes the last child, which has no following sibling; a negative
            // index from a view missing in its parent also falls through to the climb.
            if (nVIndex >= 0 && nVIndex < p.getChildCount() - 1) {
                // Found a next sibling
                nextView = p.getChild(nVIndex + 1);
            }

            // Climbing to the parent means the parent's next sibling is tried on the next pass,
            // never the parent itself.
            v = p;
            // If a sibling was not found this time, step on up through the
            // hierarchy.

        }
        return nextView;
    }

    /**
     * Locate the adjacent view in reverse direction: the last child of v if v is a group
     * with children, otherwise the previous sibling of v or of its nearest ancestor that
     * has one.
     * 
     * @param v
     *            the view to start from
     * @return the preceding view, or null if there is none
     */
    private static WmiView getPreviousView(WmiView v) {
        WmiView prevView = null;

        if (v instanceof VmInspectorGroupView) {
            // if this view has children, focus should "visit" last child.
            VmInspectorGroupView group = (VmInspectorGroupView) v;
            int nChildCount = group.getChildCount();
            if (nChildCount > 0) {
                prevView = group.getChild(nChildCount - 1);
            }
        }

        while (prevView == null) {
            WmiCompositeView p = v.getParentView();
            if (null == p) {
                break;
            }
            int nVIndex = p.indexOf(v);
            // Index 0 has no previous sibling, so the walk climbs instead.
            if (nVIndex > 0) {
                // Found a previous sibling
                prevView = p.getChild(nVIndex - 1);
            }
            v = p;
            // If a sibling was not found this time, step on up through the
            // hierarchy.
        }
        return prevView;

    }

}
