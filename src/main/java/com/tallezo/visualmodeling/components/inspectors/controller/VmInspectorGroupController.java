/*
 * Turns mouse events on inspector group views into tooltip updates, expand/collapse toggles and
 * active-group selection. The controller hands out only a mouse listener; its key, motion and
 * wheel listeners are null, so a group reacts to no other input through it. Entering a group that
 * has a tooltip asks its inspector document view to show that group's tooltip, and exiting passes
 * null to clear it. A press on the label band of a collapsible group toggles the group model's
 * expansion. Any other press on a group that has a tooltip inside an inspector document makes that
 * group the active one.
 */
package com.tallezo.visualmodeling.components.inspectors.controller;

import com.tallezo.mathdoc.controller.WmiController;
import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorGroupView;

import java.awt.Point;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

public class VmInspectorGroupController implements WmiController
{
    /**
     * A single listener instance per controller; the listener class keeps no fields, so every
     * group view using this controller can share it.
     */
    private GroupMouseListener _mouseListener = new GroupMouseListener();

    public KeyListener getKeyListener()
    {
        return null;
    }

    public MouseListener getMouseListener()
    {
        return _mouseListener;
    }

    public MouseMotionListener getMouseMotionListener()
    {
        return null;
    }

    public MouseWheelListener getMouseWheelListener()
    {
        return null;
    }

    private static class GroupMouseListener extends WmiMouseInputAdapter
    {

        /**
         * Hook for telling the document that the group is entering or leaving an update.
         * Currently does nothing.
         */
        private void notifyUpdate(String description, VmInspectorGroupView groupView)
        {
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
         */
        public void mouseEntered(MouseEvent e)
        {
            Object source = e.getSource();
            if (source instanceof VmInspectorGroupView)
            {
                VmInspectorGroupView groupView = (VmInspectorGroupView)source;
                // Groups without a tooltip get no tooltip update, but the event is still consumed
                // below because the source is a group view.
                if ( groupView.getTooltip() != null )
                {
                    // show the tooltip
                    WmiMathDocumentView docView = groupView.getDocumentView();
                    if ( docView instanceof VmInspectorDocumentView )
                    {
                        notifyUpdate("entering group", groupView);
    		                ((VmInspectorDocumentView)docView).updateTooltip( groupView );
    		            }
                }
                e.consume();
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
         */
        public void mouseExited(MouseEvent e)
        {
            Object source = e.getSource();
            if (source instanceof VmInspectorGroupView)
            {
                VmInspectorGroupView groupView = (VmInspectorGroupView)source;
                    if ( groupView.getTooltip() != null )
                    {
                        // hide the tooltip
                        WmiMathDocumentView docView = groupView.getDocumentView();
                        if ( docView instanceof VmInspectorDocumentView )
                        {
                            notifyUpdate("exiting group", groupView);
    		                    ((VmInspectorDocumentView)docView).updateTooltip( null );
    		                }
                    }
                e.consume();
            }
        }

        /**
         * {@inheritDoc}
         */
        public void mousePressed(MouseEvent e)
        {
        	  Object source = e.getSource();
            if (source instanceof VmInspectorGroupView)
            {
                VmInspectorGroupView groupView = (VmInspectorGroupView)source;
                boolean handled = false;
                if (groupView.isCollapseable())
                {
                    // only a click on the label toggles the group
                    Point p = e.getPoint();
                    // The label band runs from just below the view's top to its baseline,
                    // truncated to an int. With a baseline of 14.6, presses at y 1 to 13 toggle,
                    // while y 0 and y 14 fall through to the active-group check.
                    int labelBaseline = (int)groupView.getBaseline();
                    if (p.y > 0 && p.y < labelBaseline )
                    {
                        VmInspectorGroupModel groupModel = (VmInspectorGroupModel)groupView.getModel();
                        groupModel.toggleExpandGroup();
                        handled = true;
                    }
                }
                
                // A press that toggled the group does not also make it active. The tooltip and
                // document-view checks match the ones mouseEntered uses before it shows a tooltip.
                if ( !handled && 
                		 groupView.getTooltip() != null &&
                		 groupView.getDocumentView() instanceof VmInspectorDocumentView )
                {
                  VmInspectorGroupView.setActiveGroup(groupView);
                }

            }        	
        }
    }

}
