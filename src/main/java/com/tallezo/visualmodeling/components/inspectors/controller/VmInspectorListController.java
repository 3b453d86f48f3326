/*
 * Drives the inspector's drop-down list fields. Input on a VmInspectorListView opens a Swing popup
 * that lists the view's edit-field children, and picking a row writes the chosen index back to the
 * list model. One ListMouseListener serves press, motion and wheel events, and one ListKeyListener
 * serves keys; both consume events that come from list views. displayPopup builds an
 * InspectorListPopup, which wraps each edit-field child in a VmListItem and sizes itself from the
 * children. Hovering arms an item through VmListItem's static armed slot, which the shared item UI
 * reads when it paints the highlight.
 */
package com.tallezo.visualmodeling.components.inspectors.controller;

import com.tallezo.mathdoc.controller.WmiController;
import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorTag;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorGroupView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorListView;
import com.tallezo.visualmodeling.controller.VmTextKeyListener;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.MenuItemUI;

/**
 * This controller has the responsibility for transferring user inputs to the models of the
 * inspector document with respect to VmInspectorListView.
 */
public class VmInspectorListController implements WmiController
{
   public static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Inspector";
   /**
    * The string stored under the update-parameter key in this package becomes the description of
    * the document update made when a row is picked.
    */
   protected static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);

   /**
    * Both listeners are created once per controller. The mouse listener is returned for plain
    * mouse, motion and wheel input alike.
    */
   private ListMouseListener _mouseListener = new ListMouseListener();
   private ListKeyListener _keyListener = new ListKeyListener();

   public VmInspectorListController()
   {
      super();
   }

   public KeyListener getKeyListener()
   {
      return _keyListener;
   }

   public MouseListener getMouseListener()
   {
      return _mouseListener;
   }

   public MouseMotionListener getMouseMotionListener()
   {
      return _mouseListener;
   }

   public MouseWheelListener getMouseWheelListener()
   {
      return _mouseListener;
   }

   /**
    * Places the popup so its right edge meets the list view's right edge and its top sits at the
    * list view's bottom. For example, with an absolute x of 100, a list width of 80 and a popup
    * width of 120, x is 60. The document view is passed to show as the invoker.
    */
   private static void displayPopup(VmInspectorListView listView)
   {
      InspectorListPopup popup = new InspectorListPopup(listView);

      // The list view has a location (relative) and a size so to line up the right edge of the
      // popup with the list view, first get the list view's absolute coordinates.
      Point absPos = WmiViewUtil.getAbsoluteOffset(listView);
      Dimension popupSize = popup.getPreferredSize();
      int x = (int)(absPos.x + listView.getWidth() - popupSize.getWidth());
      int y = absPos.y + listView.getHeight();

      // With a negative selected index, the popup opens with no row selected or armed.
      int index = listView.getSelectedIndex();
      if (index >= 0)
      {
         popup.setSelectedIndex(index);
      }

      popup.show(listView.getDocumentView(), x, y);
   }

   /**
    * A menu item that stands in for one edit-field view in the popup list. Its shared UI paints
    * the wrapped view instead of any text of its own. The field size is captured when the item is
    * built, so later size changes to the view do not reach the item.
    */
   private static class VmListItem extends JMenuItem
   {

      private static final long serialVersionUID = 3096888585897150762L;
      /**
       * One UI instance serves every item; it keeps no state and reads everything it needs from
       * the item it paints.
       */
      private static final MenuItemUI UI = new VmListItemUI();
      /**
       * The one highlighted item across all items. Because it is static, arming an item anywhere
       * takes the highlight from the previously armed one.
       */
      private static VmListItem _armed = null;

      private VmInspectorEditFieldView _view;
      private Dimension _size;

      private VmListItem(VmInspectorEditFieldView view)
      {
         super();

         _view = view;
         _size = new Dimension(view.getWidth(), view.getHeight());
         setUI(UI);
      }

      public Dimension getFieldSize()
      {
         return _size;
      }

      public VmInspectorEditFieldView getView()
      {
         return _view;
      }

      /**
       * Repaints both the newly armed item and the previously armed one so the highlight moves
       * between them. Arming the item that is already armed does nothing, and passing null clears
       * the highlight.
       */
      public static void armListItem(VmListItem vmListItem)
      {
         if (vmListItem != _armed)
         {
            VmListItem oldItem = _armed;
            _armed = vmListItem;
            if (_armed != null)
            {
               _armed.repaint();
            }
            if (oldItem != null)
            {
               oldItem.repaint();
            }
         }
      }

      public static VmListItem getArmedItem()
      {
         return _armed;
      }

      private static class VmListItemUI extends MenuItemUI
      {

         /**
          * The minimum size of the list item is the preferred size
          * 
          * @param c
          * @return Dimension
          * @see #getPreferredSize(javax.swing.JComponent)
          * @see javax.swing.plaf.ComponentUI#getMinimumSize(javax.swing.JComponent)
          */
         @Override
         public Dimension getMinimumSize(JComponent c)
         {
            return getPreferredSize(c);
         }

         /**
          * The ListItem view is 'size-locked' once it is created, so the size can be computed from
          * there
          * 
          * @param c
          * @return Dimension
          * @see javax.swing.plaf.ComponentUI#getPreferredSize(javax.swing.JComponent)
          */
         @Override
         public Dimension getPreferredSize(JComponent c)
         {
            Dimension size = null;
            if (c instanceof VmListItem)
            {
               VmListItem item = (VmListItem)c;
               VmInspectorEditFieldView view = item.getView();
               // This is the item's own stored Dimension, so widening it below also changes what
               // getFieldSize returns later. For example, a 60-wide field in a 90-wide list
               // becomes 90 wide and stays that way.
               size = item.getFieldSize();

               // The wrapped field's parent sets the minimum width, so each row spans at least the
               // parent's width.
               int viewWidth = ((WmiPositionedView)view.getParentView()).getWidth();

               if (size.width < viewWidth)
               {
                  size.width = viewWidth;
               }
            }
            else
            {
               size = super.getPreferredSize(c);
            }
            return size;
         }

         /*
          * (non-Javadoc)
          * 
          * @see javax.swing.plaf.ComponentUI#paint(java.awt.Graphics, javax.swing.JComponent)
          */
         @Override
         public void paint(Graphics g, JComponent c)
         {
            if (c instanceof VmListItem)
            {
               VmListItem item = (VmListItem)c;
               VmInspectorEditFieldView view = item.getView();

               WmiRenderContext renderContext = new WmiRenderContext(view.getDocumentView());
               // Only the one item held in the static armed slot gets the light-gray band. The
               // previous colour is restored so the field view draws with the graphics state it
               // was given.
               if (VmListItem._armed == c)
               {
                  Color oldColour = g.getColor();
                  g.setColor(Color.LIGHT_GRAY);
                  g.fillRect(0, 0, c.getWidth(), c.getHeight());
                  g.setColor(oldColour);
               }
               // The field view draws itself into the item's graphics, limited to the current clip
               // bounds.
               view.draw(g, renderContext, g.getClipBounds());
            }
            else
            {
               super.paint(g, c);
            }
         }

      }
   }

   /**
    * Opens the popup on a later pass of the Swing event queue, so the mouse press that asked for
    * it finishes processing first.
    */
   private static class DelayedPopup implements Runnable
   {
      private VmInspectorListView _view;

      private DelayedPopup(VmInspectorListView view)
      {
         super();
         _view = view;
      }

      public void run()
      {
         VmInspectorListController.displayPopup(_view);
      }
   }

   private static class ListMouseListener extends WmiMouseInputAdapter implements MouseWheelListener
   {

      /**
       * Clicks, drags, moves, releases and wheel turns are marked consumed whatever their source.
       */
      public void mouseClicked(MouseEvent mouseEvent)
      {
         mouseEvent.consume();
      }

      public void mouseEntered(MouseEvent mouseEvent)
      {
         Object source = mouseEvent.getSource();
         if (source instanceof VmInspectorListView)
         {
            VmInspectorListView listView = (VmInspectorListView)source;
            // add a highlight
            if (listView.getHighlight() == VmInspectorEditFieldView.Highlight.NoHighlight)
            {
               listView.setHighlight(VmInspectorEditFieldView.Highlight.MouseOverHighlight);
            }
            mouseEvent.consume();
         }

      }

      public void mouseExited(MouseEvent e)
      {
         Object source = e.getSource();
         if (source instanceof VmInspectorListView)
         {
            VmInspectorListView listView = (VmInspectorListView)source;
            // remove the highlight
            if (listView.getHighlight() == VmInspectorEditFieldView.Highlight.MouseOverHighlight)
            {
               listView.setHighlight(VmInspectorEditFieldView.Highlight.NoHighlight);
            }
            e.consume();
         }
      }

      public void mouseDragged(MouseEvent e)
      {
         e.consume();
      }

      public void mouseMoved(MouseEvent e)
      {
         e.consume();
      }


      /*
       * (non-Javadoc)
       * 
       * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
       */
      public void mousePressed(MouseEvent e)
      {
         VmInspectorListView listView = null;
         Object source = e.getSource();
         if (source instanceof VmInspectorListView)
         {
            // When some edit field is active, it is made inactive before any popup opens. The
            // ordered field list is taken before and again after setInactive, and the view now at
            // the source's former position is used, but only if it is a list view.
            if (VmInspectorEditFieldView.getActive() != null)
            {
               WmiCompositeView rootView = VmNavigationTools.getNavigationRoot((VmInspectorListView)source);
               List<WmiPositionedView> inspectorFields = VmNavigationTools.extractOrderedFieldList(rootView);
               int currentIndex = inspectorFields.indexOf((VmInspectorListView)source);
               VmInspectorEditFieldView.getActive().setInactive();
               // A source that is not among the navigable fields gets no popup.
               if (currentIndex >= 0)
               {
                  inspectorFields = VmNavigationTools.extractOrderedFieldList(rootView);
                  if (currentIndex < inspectorFields.size())
                  {
                     WmiPositionedView aField = inspectorFields.get(currentIndex);
                     if (aField instanceof VmInspectorListView)
                     {
                        listView = (VmInspectorListView)aField;
                     }
                  }
               }
            }
            else
            {
               listView = (VmInspectorListView)source;
            }

            if (listView != null)
            {
               // The position marker is set to 0 here and again after a row is picked.
               listView.setPositionMarker(0);
               // The nearest ancestor whose model carries the group tag becomes the active group,
               // as a press on the group itself would make it.
               WmiCompositeView groupView = WmiViewSearcher.findFirstAncestor(listView,
                  WmiViewSearcher.matchModelTag(VmInspectorTag.VM_GROUP_TAG));
               if (groupView instanceof VmInspectorGroupView)
               {
                  VmInspectorGroupView.setActiveGroup( (VmInspectorGroupView)groupView );
               }
               
               SwingUtilities.invokeLater(new DelayedPopup(listView));
            }
         }
         // The press is consumed even when its source is not a list view.
         e.consume();
      }

      public void mouseReleased(MouseEvent e)
      {
         e.consume();
      }

      public void mouseWheelMoved(MouseWheelEvent mwe)
      {
         mwe.consume();
      }
   }

   /**
    * Tab and Shift-Tab step forward or back through the inherited navigate call. Enter and Down
    * open the popup at once rather than deferred. Every key pressed on a list view is consumed,
    * including keys it does not handle.
    */
   private static class ListKeyListener extends VmTextKeyListener
   {
      private ListKeyListener()
      {
         super(null);
      }

      public void keyPressed(KeyEvent keyEvent)
      {
         Object source = keyEvent.getSource();
         if (source instanceof VmInspectorListView)
         {
            VmInspectorListView listView = (VmInspectorListView)source;
            switch (keyEvent.getKeyCode())
            {
               case KeyEvent.VK_TAB:
                  if (keyEvent.isShiftDown())
                  {
                     navigate(listView, Direction.Reverse);
                  }
                  else
                  {
                     navigate(listView, Direction.Forward);
                  }
                  break;
               case KeyEvent.VK_ENTER:
                  VmInspectorListController.displayPopup(listView);
                  break;
               case KeyEvent.VK_DOWN:
                  VmInspectorListController.displayPopup(listView);
                  break;
            }
            keyEvent.consume();
         }
      }
   }

   /**
    * A popup holding one scrolling JList of VmListItem rows, built from the source list view's
    * children.
    */
   private static class InspectorListPopup extends JPopupMenu
   {
      private static final long serialVersionUID = 1L;
      // rows shown before the popup starts scrolling
      private static final int MAX_ROWS = 8;
      private static final Border LIST_BORDER = new LineBorder(Color.BLACK, 1);

      private JScrollPane _scroller;
      private JList _list;
      private VmInspectorListView _source;

      private InspectorListPopup(VmInspectorListView source)
      {
         _source = source;

         _list = new JList(new InspectorListPopupModel());
         _list.setCellRenderer(new InspectorListPopupCellRenderer());

         InspectorListPopupMouseListener mouseListener = new InspectorListPopupMouseListener();
         _list.addMouseListener(mouseListener);
         _list.addMouseMotionListener(mouseListener);
         _scroller = new JScrollPane(_list, 
         		JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
         	  JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
         // The horizontal bar is removed as well as set to never appear. The scroller and its
         // vertical bar are made unfocusable, like the popup itself further down, so none of them
         // takes keyboard focus.
         _scroller.setHorizontalScrollBar(null);
         _scroller.setFocusable(false);
         _scroller.getVerticalScrollBar().setFocusable(false);

         _scroller.setBorder(null);

         // need to determine the size of the pop-up.
         int width = 0;
         int height = 0;
         // Only the first MAX_ROWS children count toward the size. With 10 children each 20 high
         // and at most 70 wide, the height is 160 and the width is 70 plus the vertical scroll
         // bar's preferred width, and the last two rows are reached by scrolling.
         int childCount = source.getChildCount();
         boolean limitRows = false;
         if (childCount > MAX_ROWS)
         {
            childCount = MAX_ROWS;
            limitRows = true;
         }
         for (int i = 0; i < childCount; i++)
         {
            WmiPositionedView childView = (WmiPositionedView)source.getChild(i);
            if (childView.getWidth() > width)
            {
               width = childView.getWidth();
            }
            height += childView.getHeight();
         }

         if (limitRows)
         {
            width = (int)(width + _scroller.getVerticalScrollBar().getPreferredSize().getWidth());
         }

         // The popup is never narrower than the list view itself.
         if (width < source.getWidth())
         {
            width = source.getWidth();
         }

         // The preferred, minimum and maximum sizes are all the same, so the box layout can
         // neither stretch nor shrink the scroller.
         Dimension scrollerSize = new Dimension(width, height);
         _scroller.setPreferredSize(scrollerSize);
         _scroller.setMinimumSize(scrollerSize);
         _scroller.setMaximumSize(scrollerSize);

         setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

         setBorderPainted(true);
         setBorder(LIST_BORDER);
         setOpaque(false);

         add(_scroller);

         setDoubleBuffered(true);
         setFocusable(false);
      }

      /**
       * Selects the row and also arms its item, so the initial selection is highlighted.
       * displayPopup calls this only with a non-negative index.
       */
      private void setSelectedIndex(int index)
      {
         this._list.setSelectedIndex(index);
         Object obj = this._list.getModel().getElementAt(index);
         if (obj instanceof VmListItem)
         {
            VmListItem.armListItem((VmListItem)obj);
         }
      }

      //
      //
      // Inner classes below this point
      //
      //

      private class InspectorListPopupCellRenderer implements ListCellRenderer
      {

         /*
          * (non-Javadoc)
          * 
          * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList,
          *      java.lang.Object, int, boolean, boolean)
          */
         public Component getListCellRendererComponent(JList list, Object value, int index,
            boolean isSelected, boolean cellHasFocus)
         {
            // The item itself is the renderer component, so the JList paints each row through
            // VmListItemUI. The selection and focus flags are ignored because the highlight comes
            // from the armed item, and any value that is not an item yields null.
            VmListItem listItem = null;
            if (value instanceof VmListItem)
            {
               listItem = (VmListItem)value;
            }
            return listItem;
         }

      }

      /**
       * A snapshot of the source's edit-field children taken at construction. Other children are
       * skipped, so a popup index counts only edit fields. Listener registration is ignored
       * because the contents never change after construction.
       */
      private class InspectorListPopupModel implements ListModel
      {
         List<VmListItem> _items = new ArrayList<VmListItem>();

         private InspectorListPopupModel()
         {
            super();
            int childCount = _source.getChildCount();
            for (int i = 0; i < childCount; i++)
            {
               WmiView view = _source.getChild(i);
               if (view instanceof VmInspectorEditFieldView)
               {
                  VmListItem item = new VmListItem((VmInspectorEditFieldView)view);
                  _items.add(item);
               }
            }
         }

         /*
          * (non-Javadoc)
          * 
          * @see javax.swing.ListModel#addListDataListener(javax.swing.event.ListDataListener)
          */
         public void addListDataListener(ListDataListener l)
         {
            // because this is a 'read-only' model this method is a NOP
         }

         /*
          * (non-Javadoc)
          * 
          * @see javax.swing.ListModel#getElementAt(int)
          */
         public Object getElementAt(int index)
         {
            Object obj = null;
            // Out-of-range indices, including -1, give null rather than an exception; callers'
            // instanceof checks then take no action.
            if (index >= 0 && index < _items.size())
            {
               obj = _items.get(index);
            }
            return obj;
         }

         /*
          * (non-Javadoc)
          * 
          * @see javax.swing.ListModel#getSize()
          */
         public int getSize()
         {
            return _items.size();
         }

         /*
          * (non-Javadoc)
          * 
          * @see javax.swing.ListModel#removeListDataListener(javax.swing.event.ListDataListener)
          */
         public void removeListDataListener(ListDataListener l)
         {
            // because this is a 'read-only' model this method is a NOP
         }

      }

      private class InspectorListPopupMouseListener implements MouseMotionListener, MouseListener
      {
         public void mouseDragged(MouseEvent e)
         {}

         public void mouseMoved(MouseEvent e)
         {
            // Hover passes stretchTop as true, so a point the list cannot map snaps to the first
            // or last row. Only a change of row reselects and re-arms.
            int index = getIndex(e, true);
            if (index >= 0 && InspectorListPopup.this._list.getSelectedIndex() != index)
            {
               InspectorListPopup.this._list.setSelectedIndex(index);
               Object obj = InspectorListPopup.this._list.getModel().getElementAt(index);
               if (obj instanceof VmListItem)
               {
                  VmListItem.armListItem((VmListItem)obj);
               }
            }
         }

         public void mouseClicked(MouseEvent e)
         {
         }

         public void mouseEntered(MouseEvent e)
         {}

         public void mouseExited(MouseEvent e)
         {}

         public void mousePressed(MouseEvent e)
         {
            // Presses do not snap, so a press that maps to no row does nothing and the popup stays
            // open.
            int index = getIndex(e, false);
            VmListItem listItem = null;
            if (index >= 0)
            {
               Object obj = InspectorListPopup.this._list.getModel().getElementAt(index);
               if (obj instanceof VmListItem)
               {
                  listItem = (VmListItem)obj;
               }
            }
            if (listItem != null)
            {
               // update the model with the index 

               VmInspectorEditFieldView editField = listItem.getView();
               WmiCompositeView parentView = editField.getParentView();
               WmiModel model = parentView.getModel();
               if (model instanceof VmInspectorListModel)
               {
                  WmiMathDocumentModel document = model.getDocument();
                  // The attribute write and the document update run under the document's write
                  // lock. Either access exception is only logged, the lock is released in finally,
                  // and the list model is notified only after unlocking.
                  WmiModelLock.writeLock(document, true);
                  try
                  {
                     VmInspectorListModel listModel = (VmInspectorListModel)model;
                     // This is the row's popup position, which counts only the list's edit-field
                     // children because the popup model skips all other children.
                     listModel.addAttribute("index", index);
                     
                     document.update(_resources.getStringForKey("VmInspector.UpdateParameter.menuitem"));
                  }
                  catch (WmiNoWriteAccessException e1)
                  {
                     WmiErrorLog.log(e1);
                  }
                  catch (WmiNoUpdateAccessException e1)
                  {
                     WmiErrorLog.log(e1);
                  }
                  finally
                  {
                     WmiModelLock.writeUnlock(document);
                  }
                  ((VmInspectorListModel)model).notifyUpdate( );
                  
                  // The popup is hidden whether or not the write succeeded.
                  setVisible(false);
                  WmiMathDocumentView docView = editField.getDocumentView();
                  if (docView != null)
                  {
                     ((VmInspectorListView)parentView).setPositionMarker(0);
                     docView.repaint();
                  }
               }
            }
         }

         public void mouseReleased(MouseEvent e)
         {}

         /**
          * Returns -1 unless the event came from this popup's list and the point lies within its
          * visible rectangle. With stretchTop, a point the list cannot map gives 0 when y is below
          * 0, and otherwise gives the last index, which is -1 for an empty list.
          */
         private int getIndex(MouseEvent e, boolean stretchTop)
         {
            int index = -1;
            if (e.getSource() == InspectorListPopup.this._list)
            {
               ListModel listModel = InspectorListPopup.this._list.getModel();

               Point p = e.getPoint();
               Rectangle bndsRect = new Rectangle();
               InspectorListPopup.this._list.computeVisibleRect(bndsRect);
               if (bndsRect.contains(p))
               {
                  index = InspectorListPopup.this._list.locationToIndex(p);
                  // outside any cell: snap to the first or last item
                  if (index == -1 && stretchTop)
                  {
                     if (p.y < 0)
                     {
                        index = 0;
                     }
                     else
                     {
                        index = listModel.getSize() - 1;
                     }
                  }
               }
            }
            return index;
         }
      }
   }
}
