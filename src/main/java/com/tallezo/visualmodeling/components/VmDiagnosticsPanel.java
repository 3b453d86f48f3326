/*
 * Shows a document model's diagnostic messages as a stack of collapsible sections, one per message
 * category, each section holding a two-column table of message and location. rebuild(model)
 * updates the warning and error counts in the status panel, then asks VmDiagnosticCategories to
 * regroup the messages on the event thread. The category panel keeps one VmDiagnosticsTable per
 * localized category in a sorted map and wraps each in a VmDiagnosticsTablePanel whose painted
 * border header toggles the table. Tables read their rows from the category panel's shared map on
 * resync(), and the cell renderer grows row heights to fit wrapped HTML text. Row selection is not
 * kept by the JTable; it mirrors the message that VmDiagnosticHighlighter marks in the active
 * document.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticHighlighter;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsMessage;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsMessage.Severity;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.View;

/**
 * This class is responsible for displaying diagnostics of the following types: info, warnings and errors.  The
 * diagnostics are organized into a two-level hierarchy: messages get grouped into categories, and then a table
 * of categories gets used to layout the messages.
 */
public class VmDiagnosticsPanel extends JPanel {
   private static final long serialVersionUID = -1723220354238330157L;
   /**
    * Height each row starts at, and the value every row is reset to whenever resync() sees the row
    * count change.
    */
   private static final int ROW_HEIGHT_DEFAULT = 25;
   private static final boolean DEBUG_TABLE_LAYOUT = false;
   /**
    * Extra height added to the renderer's preferred height when a row grows to fit its text.
    */
   private static final int ROW_HEIGHT_PADDING;
   static {
      // Pad rows to the default height relative to a single-line label, but never less than 10 pixels.
      int padding = ROW_HEIGHT_DEFAULT - new JLabel("X").getPreferredSize().height;
      // Worked case: if a one-line label were 16 pixels high, 25 - 16 = 9, which is below the
      // floor, so the padding becomes 10.
      ROW_HEIGHT_PADDING = padding > 10 ? padding : 10;
   }
   /**
    * Preferred widths indexed like COLUMN_KEYS: 600 for the message column (index 0) and 200 for
    * the location column (index 1).
    */
   public static final int[] COLUMN_WIDTH_DEFAULT = { 600, 200 };
   public static final String RESOURCES = "com/tallezo/visualmodeling/components/resources/Components";
   public static final String DIAGNOSTIC_RESOURCES = "com/tallezo/visualmodeling/controller/file/diagnostics/resources/Diagnostics";
   /**
    * Resource keys for the column headers; the length of this array fixes the column count in both
    * the table constructor and the table model.
    */
   private static final String[] COLUMN_KEYS = {
      "description_key",
      "location_key"
      };

   private static final Icon INFO_ICON = WmiComponentUtil.getImageIcon("com/tallezo/visualmodeling/controller/file/diagnostics/resources/info.png");
   private static final Icon WARNING_ICON = WmiComponentUtil.getImageIcon("com/tallezo/visualmodeling/controller/file/diagnostics/resources/warning.png");
   private static final Icon ERROR_ICON = WmiComponentUtil.getImageIcon("com/tallezo/visualmodeling/controller/file/diagnostics/resources/error.png");

   /**
    * Maps each severity to the icon drawn beside a message; a severity with no entry gets a null
    * icon.
    */
   private static final Map<VmDiagnosticsMessage.Severity, Icon> SEVERITY_ICONS = new HashMap<VmDiagnosticsMessage.Severity, Icon>();
   static {
      SEVERITY_ICONS.put(Severity.Info, INFO_ICON);
      SEVERITY_ICONS.put(Severity.Warning, WARNING_ICON);
      SEVERITY_ICONS.put(Severity.Error, ERROR_ICON);
   }

   /**
    * Static, so it is shared by every panel instance; it holds the table clicked last so that
    * table can be repainted when another table takes over the highlight.
    */
   private static VmDiagnosticsTable _selectionOwner = null;

   /**
    * Both resource packages are loaded once, in the static block below.
    */
   private static WmiResourcePackage _resources;
   private static WmiResourcePackage _diagnosticResources;

   private JScrollPane _scroller;
   private JPanel _scrollerPanel;
   /**
    * The viewport view; it owns the category map and the per-category tables.
    */
   private VmDiagnosticCategories _categoryPanel;

   static {
      _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
      _diagnosticResources = WmiResourcePackage.getResourcePackage(DIAGNOSTIC_RESOURCES);
   }

   /**
    * Does simple setup.
    */
   public VmDiagnosticsPanel() {
      this.setBackground(Color.WHITE);
      this.setLayout(new BorderLayout());

      // The vertical bar is always present, so the viewport width does not change when content
      // starts to need scrolling.
      this._scroller = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      JViewport vport = this._scroller.getViewport();
      vport.setBackground(Color.WHITE);
      // SIMPLE_SCROLL_MODE repaints the whole viewport on each scroll instead of copying pixels.
      vport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);

      this._categoryPanel = new VmDiagnosticCategories();
      this._scroller.setViewportView(this._categoryPanel);

      JScrollBar hscroll = this._scroller.getHorizontalScrollBar();
      // Both bars get their own VmScrollBarUI instance.
      hscroll.setUI(new VmScrollBarUI());
      JScrollBar vscroll = this._scroller.getVerticalScrollBar();
      vscroll.setUI(new VmScrollBarUI());

      this._scrollerPanel = new JPanel(new BorderLayout());
      this._scrollerPanel.add(this._scroller, BorderLayout.CENTER);
      this.add(this._scrollerPanel, BorderLayout.CENTER);

      // With a null model the category panel gets no messages, builds no tables and shows the "no
      // warnings or errors" label.
      this.rebuild(null);
   }

   /**
    * Sorts the diagnostic information into a series of tables, and updates the
    * warning and error counts in the status panel.
    */
   public void rebuild(final VmDocumentModel model) {
      // The status panel can be null, for example before the frame exists; the counts are then
      // skipped but the tables are still rebuilt.
      VmMainViewDisplayControl viewcontrol = VisualModelerFrameWindow.getControlAndStatusPanel();

      List<VmDiagnosticsMessage> messages = VmDiagnosticsMessage.getMessages(model);
      if (viewcontrol != null) {
         int warningCount = 0;
         int errorCount = 0;
         // A null message list leaves both counts at zero.
         if (messages != null) {
            for (VmDiagnosticsMessage msg : messages) {
               VmDiagnosticsMessage.Severity severity = msg.getSeverity();
               switch(severity) {
               // Info and Warning both add to warningCount; only Error adds to errorCount.
               case Info:
                  warningCount++;
                  break;
               case Warning:
                  warningCount++;
                  break;
               case Error:
                  errorCount++;
                  break;
               }
            }
         }

         viewcontrol.updateWarningCount(warningCount);
         viewcontrol.updateErrorCount(errorCount);
      }

      // The category panel fetches the message list again from the same model and does the
      // grouping itself.
      this._categoryPanel.rebuild(model);
   }

   /**
    * Only the exception's message text is logged, at ERROR level, under this class.
    */
   private static void logException(Exception exc) {
      WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmDiagnosticsPanel.class, exc.getMessage());
   }

   /**
    * Holds the model and renderers for the specified category of diagnostic messages.
    *
    */
   protected class VmDiagnosticsTable extends JTable {
      private static final long serialVersionUID = 8928802252065867310L;

      /**
       * The same list object stored in the category map for this table's category; it is null when
       * the category has no entry.
       */
      private List<VmDiagnosticsMessage> _messages = null;
      private String _category;
      /**
       * Cached height of each row, grown by the cell renderer and summed by resync(); it is reset
       * whenever its length no longer matches the row count.
       */
      private int[] _rowHeight = null;

      protected VmDiagnosticsTable(String category) {
         this._category = category;

         // Columns are built by hand below so that each gets its preset width and its own
         // renderer.
         this.setAutoCreateColumnsFromModel(false);
         this.getTableHeader().setReorderingAllowed(false);

         this.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN); // AUTO_RESIZE_LAST_COLUMN => only the last column absorbs resizing.
         this.setModel(new VmDiagnosticsTableModel());

         // These protected JTable fields are set directly, turning off the grid lines.
         this.showHorizontalLines = false;
         this.showVerticalLines = false;

         TableCellRenderer renderer = null;
         // current always equals i, so column i shows model column i; a new renderer per column
         // keeps each column's tracked width separate.
         for (int i = 0, current = 0; i < VmDiagnosticsPanel.COLUMN_KEYS.length; i++) {
            TableColumn column = null;
            column = new TableColumn(current++);

            column.setPreferredWidth(VmDiagnosticsPanel.COLUMN_WIDTH_DEFAULT[i]);
            renderer = new VmDiagnosticTableCellRenderer();
            column.setCellRenderer(renderer);

            this.addColumn(column);
         }

         this.getTableHeader().getColumnModel().setColumnSelectionAllowed(false);

         this.setRowSelectionAllowed(true);
         this.setColumnSelectionAllowed(false);

         this.addMouseListener(new VmDiagnosticTableMouseListener());
      }

      /** 
       * Checks if the row holds the message currently highlighted in the active document.
       */
      public boolean isRowSelected(int row) {
         // Compares by identity: a row counts as selected only when its message is the same object
         // the highlighter reports for the active document, so painting follows the document
         // rather than the selection model.
         boolean selected = false;
         VmDiagnosticsMessage message = ((VmDiagnosticsTableModel)this.getModel()).getMessage(row);

         VmDocumentView view = VisualModelerFrameWindow.getActiveDocument();
         VmDiagnosticsMessage sel = VmDiagnosticHighlighter.getActiveMessage(view);

         if (sel == message) {
            selected = true;
         }

         return selected;
      }

      /**
       * Ignored; selection follows the document highlight.
       */
      public void setRowSelectionInterval(int row1, int row2) {
         // Do nothing.  The highlights in the doc get managed by the mouse handler.
      }

      /**
       * Ignored; selection follows the document highlight.
       */
      public void addRowSelectionInterval(int begin, int end) {
         // Do nothing.  The highlights in the doc get managed by the mouse handler.
      }

      /**
       * Pulls this table's rows from the category map, resets row heights when the row count
       * changed, and sizes the viewport to the exact sum of the row heights. It runs after each
       * regroup and after the renderer grows a row.
       */
      protected void resync() {
         // _categoryPanel is still null while the outer constructor is building it, so the map
         // lookup is guarded.
         Map<String, List<VmDiagnosticsMessage>> map = (VmDiagnosticsPanel.this._categoryPanel != null ? VmDiagnosticsPanel.this._categoryPanel._categoryMap : null);

         this._messages = (map != null ? map.get(this._category) : null);

         this.revalidate();

         int count = (this._messages != null ? this._messages.size() : 0);
         // A new height array is made only when the count differs, so heights grown by the
         // renderer survive a resync that keeps the same number of rows.
         if (this._rowHeight == null || this._rowHeight.length != count) {
            this._rowHeight = new int[count];
            Arrays.fill(this._rowHeight, ROW_HEIGHT_DEFAULT);
            ((VmDiagnosticsTableModel)this.getModel()).fireTableDataChanged();
            for (int i = 0; i < count; i++) {
               this.setRowHeight(i, ROW_HEIGHT_DEFAULT);
            }
         }

         // Worked case: three rows at the default 25 give a height of 75, or 25 + 42 + 25 = 92
         // once the renderer has grown the middle row.
         int height = 0;
         for (int i = 0; i < count; i++) {
            height += this._rowHeight[i];
         }

         // Size the viewport to fit all rows.
         Dimension size = this.getPreferredScrollableViewportSize();
         // Only the height is replaced; the width from the current preferred size is kept.
         if (size.height != height) {
            size.height = height;
            this.setPreferredScrollableViewportSize(size);
         }

         Container parent = this.getParent();
         // When the table sits in a viewport, that viewport is pinned to exactly this size, so the
         // section neither scrolls nor stretches.
         if (parent instanceof JViewport) {
            ((JViewport)parent).setMaximumSize(size);
            ((JViewport)parent).setMinimumSize(size);
            ((JViewport)parent).setPreferredSize(size);
         }
      }

      /**
       * Reads rows from the enclosing table's _messages; the model holds no data of its own.
       */
      protected class VmDiagnosticsTableModel extends AbstractTableModel {

         private static final long serialVersionUID = -6425467964518074605L;

         /**
          * Returns the number of columns.
          */
         public int getColumnCount() {
            return VmDiagnosticsPanel.COLUMN_KEYS.length;
         }

         /**
          * Returns the number of messages in this category.
          */
         public int getRowCount() {
            // A null list gives zero rows.
            return (VmDiagnosticsTable.this._messages != null ? VmDiagnosticsTable.this._messages.size() : 0);
         }

         /**
          * Returns the object at the specified location in the table.
          */
         public Object getValueAt(int rowIndex, int columnIndex) {
            Object val = null;

            // A row index past the end of the list gives null instead of throwing.
            if (VmDiagnosticsTable.this._messages != null && VmDiagnosticsTable.this._messages.size() > rowIndex) {
               VmDiagnosticsMessage message = VmDiagnosticsTable.this._messages.get(rowIndex);

               // Column 0 returns the message itself so the renderer can use both its text and its
               // severity; column 1 returns its location.
               if (columnIndex == 0) {
                  val = message;
               } else if (columnIndex == 1) {
                  val = message.getLocation();
               }
            }

            return val;
         }

         /**
          * Returns the name of the column.
          */   
         public String getColumnName(int columnIndex) {
            // Falls back to the raw key when the resource package has no text for it.
            String key = VmDiagnosticsPanel.COLUMN_KEYS[columnIndex];
            String title = VmDiagnosticsPanel._resources.getStringForKey(key);
            if (title == null) {
               title = key;
            }
         
            return title;
         }

         /**
          * No range or null check is made here; the callers pass row indexes taken from the table.
          */
         protected VmDiagnosticsMessage getMessage(int rowIndex) {
            return VmDiagnosticsTable.this._messages.get(rowIndex);
         }
      }

      /**
       * Handles clicks on a table: the popup trigger opens the message's context menu, and any
       * other release sets or clears the document highlight.
       */
      protected class VmDiagnosticTableMouseListener extends MouseAdapter {
         public void mousePressed(MouseEvent e) {
            // The trigger is checked on press and again on release; a release that is not a
            // trigger goes to setHighlight.
            if (WmiMouseInputAdapter.isPopupTrigger(e)) {
               this.createPopup(e);
            }
         }

         public void mouseReleased(MouseEvent e) {
            if (WmiMouseInputAdapter.isPopupTrigger(e)) {
               this.createPopup(e);
            } else {
               this.setHighlight(e);
            }
         }

         public void createPopup(MouseEvent e) {
            Point point = e.getPoint();
            int row = VmDiagnosticsTable.this.rowAtPoint(point);
            // rowAtPoint gives -1 for a point below the last row, so a click there opens nothing.
            if (row >= 0) {
               VmDiagnosticsMessage message = ((VmDiagnosticsTableModel)VmDiagnosticsTable.this.getModel()).getMessage(row);

               if (message != null) {
                  // The message builds its own menu; a null result shows nothing.
                  JPopupMenu menu = message.createPopup();

                  if (menu != null) {
                     // Show the menu above the clicked point.
                     Dimension dimensions = menu.getPreferredSize();
                     // Worked case: a click at y = 100 with a menu 60 pixels tall shows the menu
                     // at y = 40 in table coordinates.
                     menu.show(VmDiagnosticsTable.this, point.x, point.y - dimensions.height);
                  }
               }
            }
         }

         /**
          * Highlights the clicked message in the active document, or clears the highlight when the
          * click lands on the row already highlighted or below the last row. It then repaints the
          * tables affected.
          */
         private void setHighlight(MouseEvent e) {
            Point point = e.getPoint();

            VmDiagnosticsMessage message = null;
            int row = VmDiagnosticsTable.this.rowAtPoint(point);
            if (row >= 0) {
               message = ((VmDiagnosticsTableModel)VmDiagnosticsTable.this.getModel()).getMessage(row);
               // Clicking the highlighted row again passes null, which toggles the highlight off.
               if (VmDiagnosticsTable.this.isRowSelected(row)) {
                  message = null;
               }
            }

            // The previous owner is read before this table replaces it so it can be repainted to
            // drop its selected look.
            VmDiagnosticsTable prev = _selectionOwner;
            _selectionOwner = VmDiagnosticsTable.this;

            VmDocumentView view = VisualModelerFrameWindow.getActiveDocument();
            // The highlight lives in the document; isRowSelected reads it back when the rows are
            // painted.
            VmDiagnosticHighlighter.setHighlight(view, message);

            // The previous table is repainted only when it differs from this one, which is always
            // repainted below.
            if (prev != null && prev != VmDiagnosticsTable.this) {
               prev.repaint();
            }
            VmDiagnosticsTable.this.repaint();
         }
      }

      /**
       * Renders each cell as HTML text with a severity icon, and for the message column grows the
       * row height to fit the wrapped text.
       */
      protected class VmDiagnosticTableCellRenderer extends DefaultTableCellRenderer {

         private static final long serialVersionUID = 1L;
         /**
          * Column 0 width seen at the last height update; a change of width forces row heights to
          * be measured again.
          */
         private int _messageColumnWidth = 0;

         /**
          * Returns the rendering component to assign to the specified location within the table.
          */
         public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            // The value's text is escaped into an HTML body; a null value renders as an empty
            // "<html></html>".
            Component comp = super.getTableCellRendererComponent(table, this.toHTML(value != null ? value.toString() : null), isSelected, hasFocus, row, column);
            Icon icon = null;

            // Only column 0 holds a message, so the location column gets no icon.
            if (value instanceof VmDiagnosticsMessage) {
               Severity severity = ((VmDiagnosticsMessage)value).getSeverity();
               icon = SEVERITY_ICONS.get(severity);
            }

            // setIcon runs for every cell, so a reused label never keeps a previous cell's icon.
            if (comp instanceof JLabel) {
               ((JLabel)comp).setIcon(icon);

               if (column == 0) {
                  // For text that starts with <html>, Swing keeps the parsed HTML View in the
                  // label's "html" client property; without one, no height is measured.
                  View view = (View)((JLabel)comp).getClientProperty("html");

                  if (view != null) {
                     int width = VmDiagnosticsTable.this.getColumnModel().getColumn(0).getWidth();

                     float listwidth = view.getPreferredSpan(View.X_AXIS); 
                     float listheight = view.getPreferredSpan(View.Y_AXIS);
                     Insets insets = ((JLabel)comp).getInsets();
                     int inswidth = (insets.left + insets.right);

                     // Worked case: text 700 pixels wide with 2 pixels of insets in a 600-pixel
                     // column is laid out at 598 pixels wide, so it wraps onto more lines and its
                     // preferred height grows.
                     if (listwidth + inswidth > width) {
                        view.setSize(width - inswidth, listheight);
                        this.revalidate();
                     }

                     int preferred = this.getPreferredSize().height;

                     // Worked case: a preferred height of 32 plus 10 pixels of padding is 42,
                     // which is more than the stored 25, so the row becomes 42. A change of column
                     // width also triggers the update, even when the height does not grow.
                     if (preferred + ROW_HEIGHT_PADDING > VmDiagnosticsTable.this._rowHeight[row] || this._messageColumnWidth != width) {
                        this._messageColumnWidth = width;
                        VmDiagnosticsTable.this._rowHeight[row] = preferred + ROW_HEIGHT_PADDING;

                        // The row height, resync and relayout are applied after the current
                        // rendering pass instead of from inside it.
                        SwingUtilities.invokeLater(new Runnable() {
                           public void run() {
                              VmDiagnosticsTable.this.setRowHeight(row, VmDiagnosticsTable.this._rowHeight[row]);
                              VmDiagnosticsTable.this.resync();

                              VmDiagnosticsPanel.this.revalidate();
                              VmDiagnosticsPanel.this.repaint();
                           }
                        });
                     }
                  }
               }
            }

            return comp;
         }

         /**
          * Escapes markup characters and writes every char above 127 as a numeric character
          * reference. A null text gives an empty "<html></html>" body. For example, "a<b" becomes
          * "<html>a&lt;b</html>".
          */
         private String toHTML(String text) {
            StringBuffer buffer = new StringBuffer();

            buffer.append("<html>");
            int len = (text != null ? text.length() : 0);
            for (int index = 0; index < len; ++index) {
               char c = text.charAt(index);
               switch (c) {
               case '<':
               {
                  buffer.append("&lt;");
               }
                  break;
               case '>':
               {
                  buffer.append("&gt;");
               }
                  break;
               case '&':
               {
                  buffer.append("&amp;");
               }
                  break;
               case '\"':
               {
                  buffer.append("&#34;");
               }
                  break;
               default:
               {
                  // Worked case: the character é (code 233) is written as "&#233;".
                  if (c > 127) {
                     buffer.append("&#");
                     buffer.append((int) c);
                     buffer.append(";");
                  } else {
                     buffer.append(c);
                  }
               }
               }
            }

            buffer.append("</html>");

            return buffer.toString();
         }
      }
   }

   /**
    * Paints each category section: a rounded gradient body, a header strip with the category
    * title, and a triangle that points right when collapsed and down when expanded. Its insets
    * reserve the header height above the table.
    */
   protected static class VmDiagnosticsTableBorder extends AbstractBorder {

      private static final long serialVersionUID = 1L;

      private static final Font TITLE_FONT = new Font("Arial", Font.PLAIN, 12);
      /**
       * One shared render context for drawing every title.
       */
      private static WmiRenderContext RENDER_CONTEXT = new WmiRenderContext(null);

      private static final int LEFT_MARGIN = 10;
      private static final int RIGHT_MARGIN = 10;
      private static final int TOP_MARGIN = 5;
      private static final int BOTTOM_MARGIN = 5;
      private static final int ROUNDNESS = 8;

      private static final Color HEADER_COLOR_TOP;
      private static final Color HEADER_COLOR_BOTTOM;
      private static final Color CONTENT_COLOR_LEFT;
      private static final Color CONTENT_COLOR_RIGHT;
      private static final int TEXT_OFFSET = 20;
      private static final int ICON_OFFSET = 7;
      /**
       * Right-pointing triangle for a collapsed section; the OPEN points form a down-pointing one,
       * both inside a 10 by 12 box.
       */
      private static final int[] CLOSED_X_POINTS = new int[] { 2, 10, 2 };
      private static final int[] CLOSED_Y_POINTS = new int[] { 1, 6, 11 };
      private static final int[] OPEN_X_POINTS = new int[] { 0, 5, 10 };
      private static final int[] OPEN_Y_POINTS = new int[] { 3, 12, 3 };

      static {
         // Every color is derived from the look-and-feel panel background.
         Color basecolor = UIManager.getColor("Panel.background");

         HEADER_COLOR_TOP = basecolor.brighter();
         HEADER_COLOR_BOTTOM = basecolor;

         int red = basecolor.getRed();
         int green = basecolor.getGreen();
         int blue = basecolor.getBlue();

         // Moves each channel 70% of the way toward white; a channel of 238 gives 255 - 17 * 0.3 =
         // 249.9, stored as 249.
         CONTENT_COLOR_LEFT = new Color((int)(255.0 - (255 - red) * 0.3), (int)(255.0 - (255 - green) * 0.3), (int)(255.0 - (255 - blue) * 0.3));
         // Darkens each channel to 90%; a channel of 238 gives 214.2, stored as 214.
         CONTENT_COLOR_RIGHT = new Color((int)(0.9 * red), (int)(0.9 * green), (int)(0.9 * blue));
      }

      /**
       * Null when no layout was made for the title; the insets then skip the header height and no
       * header is painted.
       */
      private WmiTextLayout _title;

      protected VmDiagnosticsTableBorder(String title) {
         this._title = WmiTextLayout.createTextLayout(title, TITLE_FONT, null);
      }

      /**
       * Worked case: a title 15 pixels tall gives a top inset of 15 + 5 + 5 + 5 = 30, left and
       * right of 10, and bottom of 5. With no title, top is raised by 5 from the value passed in.
       */
      public Insets getBorderInsets(Component c, Insets insets) {
         insets.left = LEFT_MARGIN;
         insets.right = RIGHT_MARGIN;

         if (this._title != null) {
            insets.top = this._title.getHeight() + TOP_MARGIN + BOTTOM_MARGIN;
         }
         insets.top += TOP_MARGIN;

         insets.bottom = BOTTOM_MARGIN;

         return insets;
      }

      public Insets getBorderInsets(Component c) {
         // Starts from zero insets, so with no title the top inset is just TOP_MARGIN.
         return this.getBorderInsets(c, new Insets(0, 0, 0, 0));
      }

      public boolean isBorderOpaque() {
         return true;
      }

      public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
         Graphics2D g2d = (Graphics2D)graphics;
         Color prevcolor = g2d.getColor();
         // The previous color and antialias hint are saved here and restored at the end, so the
         // Graphics is left as it came in.
         Object prevaa = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

         // Any component other than a VmDiagnosticsTablePanel is painted as expanded.
         boolean expanded = true;
         if (c instanceof VmDiagnosticsTablePanel) {
            expanded = ((VmDiagnosticsTablePanel)c).isExpanded();
         }

         int[] xpoints = CLOSED_X_POINTS;
         int[] ypoints = CLOSED_Y_POINTS;

         if (expanded) { 
            // The gradient runs left to right across the full width.
            GradientPaint gp = new GradientPaint(0, 0, CONTENT_COLOR_LEFT, width, 0, CONTENT_COLOR_RIGHT);

            ((Graphics2D)graphics).setPaint(gp);
            g2d.fillRoundRect(x, y, width - 2, height - 2, ROUNDNESS, ROUNDNESS);

            xpoints = OPEN_X_POINTS;
            ypoints = OPEN_Y_POINTS;
         }

         if (this._title != null) {
            // Worked case: a title 15 pixels tall gives a 25-pixel header; the top 16 pixels (25 *
            // 2 / 3) get the gradient and the bottom 9 are flat.
            int headerheight = (this._title.getHeight() + 10);
            int header1height = headerheight * 2 / 3;
            int header2height = headerheight - header1height;

            g2d.setPaint(new GradientPaint(0, 0, HEADER_COLOR_TOP, 0, header1height, HEADER_COLOR_BOTTOM));

            if (expanded) {
               g2d.fillRoundRect(x, y, width, headerheight, ROUNDNESS, ROUNDNESS);

               g2d.setColor(HEADER_COLOR_BOTTOM);
               // The flat strip squares off the rounded lower corners of the header where it meets
               // the table.
               g2d.fillRect(x, y + header1height, width, header2height);
            } else {
               // When collapsed, the component is only as tall as its insets, so the rounded fill
               // covers the whole section.
               g2d.fillRoundRect(x, y, width, height, ROUNDNESS, ROUNDNESS);
            }


            { // Draw the expand/collapse toggle.
               g2d.setColor(Color.DARK_GRAY);

               // The triangle is drawn in a frame shifted by the margin and then shifted back, so
               // the text drawn next is not offset.
               g2d.translate(LEFT_MARGIN, ICON_OFFSET);
               g2d.fillPolygon(xpoints, ypoints, 3);
               g2d.translate(-LEFT_MARGIN, -ICON_OFFSET);
            }

            g2d.setColor(Color.BLACK);
            // The title sits to the right of the triangle, with its baseline placed TOP_MARGIN
            // below the top.
            this._title.draw(graphics, RENDER_CONTEXT, (LEFT_MARGIN + TEXT_OFFSET), TOP_MARGIN + this._title.getBaseline());

            if (expanded) { 
               g2d.setColor(Color.DARK_GRAY);
               // A separator line under the header, drawn only while the table is showing.
               g2d.drawLine(x, y + headerheight, x + width, y + headerheight);
            }
         }

         g2d.setColor(Color.GRAY);
         // The outline is drawn last so it sits on top of both fills.
         g2d.drawRoundRect(0, 0, width - 1, height - 1, ROUNDNESS, ROUNDNESS);
         g2d.setColor(prevcolor);

         g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, prevaa);
      }
   }

   /**
    * This is used to wrap a diagnostics table, and toggle the visibility of the 
    * table based on a user click in the border.
    *
    */
   protected class VmDiagnosticsTablePanel extends JPanel {

      private static final long serialVersionUID = 1L;

      /**
       * Holds the table; its visibility is the section's expanded or collapsed state.
       */
      private JScrollPane _scroller;

      protected class VmTablePanelMouseListener extends MouseAdapter {
         public void mouseReleased(MouseEvent e) {
            Point point = e.getPoint();

            // getComponentAt returns this panel itself when the point misses the scroller, so only
            // clicks in the border area pass this test.
            Component comp = VmDiagnosticsTablePanel.this.getComponentAt(point);
            if (comp instanceof VmDiagnosticsTablePanel) {
               VmDiagnosticsTablePanel panel = (VmDiagnosticsTablePanel)comp;
               Border border = panel.getBorder();
               if (border != null) {
                  Insets insets = border.getBorderInsets(panel);
                  if (insets != null) {
                     // Only a click within the top inset, the painted header, toggles the section.
                     if (point.y < insets.top) {
                        VmDiagnosticsTablePanel.this._scroller.setVisible(!VmDiagnosticsTablePanel.this._scroller.isVisible());
                        // getPreferredSize changes with the scroller's visibility, so the layout
                        // is marked stale and the whole outer panel is laid out and painted again.
                        VmDiagnosticsTablePanel.this.invalidate();

                        VmDiagnosticsPanel.this.revalidate();
                        VmDiagnosticsPanel.this.repaint();
                     }
                  }
               }
            }

            super.mouseReleased(e);
         }
      }

      public VmDiagnosticsTablePanel(String title, VmDiagnosticsTable table) {
         // With no scrollbars, the section's height comes from the table's preferred viewport
         // size, which resync() sets to the sum of the row heights.
         this._scroller = new JScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
         this._scroller.setOpaque(true);
         this._scroller.setBackground(Color.WHITE);

         this.add(this._scroller);

         this.setBorder(new VmDiagnosticsTableBorder(title));
         // The single grid cell makes the scroller fill the area inside the border insets.
         this.setLayout(new GridLayout(1, 1));

         this.setBackground(Color.WHITE);
         this.addMouseListener(new VmTablePanelMouseListener());
      }

      /**
       * Minimum and maximum both equal the preferred size, so GridBagLayout keeps each section at
       * its natural height.
       */
      public Dimension getMaximumSize() {
         return this.getPreferredSize();
      }

      public Dimension getMinimumSize() {
         return this.getPreferredSize();
      }

      public Dimension getPreferredSize() {
         Dimension size = super.getPreferredSize();

         // When collapsed, the height shrinks to the top inset so only the header is shown; the
         // width is kept.
         if (!this._scroller.isVisible()) {
            Border border = this.getBorder();
            if (border != null) {
               Insets insets = border.getBorderInsets(this);
               if (insets != null) {
                  size = new Dimension(size.width, insets.top);
               }
            }
         }

         return size;
      }

      public boolean isExpanded() {
         return this._scroller != null && this._scroller.isVisible();
      }
   }

   /**
    * Houses the collection of tables for each category of diagnostic message.
    *
    */
   protected class VmDiagnosticCategories extends JPanel {
      private static final long serialVersionUID = 1L;

      /**
       * A TreeMap, so the sections are laid out in alphabetical order of their category title.
       */
      private Map<String, VmDiagnosticsTable> _tables;

      /**
       * Localized category title to that category's messages; it is refilled on each rebuild, and
       * each table reads its list from it in resync().
       */
      Map<String, List<VmDiagnosticsMessage>> _categoryMap = new HashMap<String, List<VmDiagnosticsMessage>>();

      protected VmDiagnosticCategories() {
         this._tables = new TreeMap<String, VmDiagnosticsTable>();

         this.setLayout(new GridBagLayout());
         this.setOpaque(true);
         this.setBackground(Color.WHITE);
      }

      /**
       * Regroups the model's messages by localized category, drops tables whose category is gone,
       * creates tables for new categories, resyncs all of them, and lays the sections out again
       * only when that set changed. The work always runs on the event dispatch thread.
       */
      private void rebuild(VmDocumentModel docModel) {
         final Runnable runnable = new Runnable() {
            public void run() {
               // A null model gives no messages, which leaves the map empty and ends in the "no
               // warnings or errors" label.
               List<VmDiagnosticsMessage> messages = (docModel != null ? VmDiagnosticsMessage.getMessages(docModel) : null);

               // Group the messages by their (localized) category.
               VmDiagnosticsPanel.VmDiagnosticCategories.this._categoryMap.clear();

               // Must finish before any table resyncs below, since resync reads its rows from this
               // map.
               if (messages != null) {
                  for (VmDiagnosticsMessage message : messages) {
                     String category = message.getMessageCategory();

                     // The category key is swapped for its localized text when the resource
                     // package has one, so two keys that localize to the same text share a table.
                     String localizedCategory = VmDiagnosticsPanel._diagnosticResources.getStringForKey(category);
                     if (localizedCategory != null) {
                        category = localizedCategory;
                     }

                     List<VmDiagnosticsMessage> catgroupings = VmDiagnosticsPanel.VmDiagnosticCategories.this._categoryMap.get(category);

                     if (catgroupings == null) {
                        catgroupings = new ArrayList<VmDiagnosticsMessage>();
                        VmDiagnosticsPanel.VmDiagnosticCategories.this._categoryMap.put(category, catgroupings);
                     }

                     catgroupings.add(message);
                  }
               }

               // The first rebuild, with nothing added yet, always lays out the sections.
               boolean rebuild = (VmDiagnosticsPanel.VmDiagnosticCategories.this.getComponentCount() == 0);

               Set<Entry<String, VmDiagnosticsTable>> entries = VmDiagnosticsPanel.VmDiagnosticCategories.this._tables.entrySet();

               Set<String> removes = null;

               // Tables for categories that no longer have messages are collected here and removed
               // after the loop, so the map is not changed while it is being iterated.
               for (Entry<String, VmDiagnosticsTable> entry : entries) {
                  String category = entry.getKey();

                  List<VmDiagnosticsMessage> list = VmDiagnosticsPanel.VmDiagnosticCategories.this._categoryMap.get(category);

                  if (list == null) {
                     if (removes == null) {
                        removes = new HashSet<String>();
                     }

                     removes.add(category);

                     rebuild = true;
                  }
               }

               if (removes != null) {
                  for (String category : removes) {
                     VmDiagnosticsPanel.VmDiagnosticCategories.this._tables.remove(category);
                  }
               }

               // Existing tables keep their row-height cache and only resync; a new category gets
               // a new table and forces a relayout.
               for (Entry<String, List<VmDiagnosticsMessage>> entry : VmDiagnosticsPanel.VmDiagnosticCategories.this._categoryMap.entrySet()) {
                  String category = entry.getKey();

                  VmDiagnosticsTable table = VmDiagnosticsPanel.VmDiagnosticCategories.this._tables.get(category);

                  if (table == null) {
                     table = new VmDiagnosticsTable(category);

                     VmDiagnosticsPanel.VmDiagnosticCategories.this._tables.put(category, table);

                     rebuild = true;

                     table.resync();
                  } else {
                     table.resync();
                  }
               }

               // The relayout wraps every table in a new section panel, so each section, including
               // those that were collapsed, comes back expanded.
               if (rebuild) {
                  VmDiagnosticsPanel.VmDiagnosticCategories.this.removeAll();
                  GridBagConstraints constraints = new GridBagConstraints();
                  constraints.fill = GridBagConstraints.HORIZONTAL;
                  constraints.anchor = GridBagConstraints.NORTH;
                  constraints.weightx = 1.0d;
                  constraints.weighty = 0.0d;
                  constraints.gridy = 0;
                  constraints.gridx = 0;
                  constraints.insets = new Insets(4, 4, 2, 4);

                  // With no categories at all, a single label is shown instead of any tables.
                  if (VmDiagnosticsPanel.VmDiagnosticCategories.this._tables.size() == 0) {
                     String text = VmDiagnosticsPanel._diagnosticResources.getStringForKey("no_warnings_or_errors");

                     JLabel label = new JLabel(text);

                     VmDiagnosticsPanel.VmDiagnosticCategories.this.add(label, constraints);

                     constraints.gridy++;
                  } else {
                     for (Entry<String, VmDiagnosticsTable> entry : VmDiagnosticsPanel.VmDiagnosticCategories.this._tables.entrySet()) {
                        String title = entry.getKey();
                        VmDiagnosticsTable table = entry.getValue();

                        VmDiagnosticsTablePanel panel = new VmDiagnosticsTablePanel(title, table);

                        VmDiagnosticsPanel.VmDiagnosticCategories.this.add(panel, constraints);

                        constraints.gridy++;
                     }
                  }

                  // A final glue row takes all spare vertical space, which keeps the sections
                  // packed at the top.
                  constraints.weighty = 1.0d;
                  constraints.fill = GridBagConstraints.BOTH;
                  VmDiagnosticsPanel.VmDiagnosticCategories.this.add(Box.createVerticalGlue(), constraints);
               }

               // Any highlight in the active document is cleared, since the message it pointed at
               // may no longer be listed.
               VmDocumentView view = VisualModelerFrameWindow.getActiveDocument();
               if (view != null) {
                  VmDiagnosticHighlighter.setHighlight(view, null);
               }

               VmDiagnosticsPanel.VmDiagnosticCategories.this.revalidate();
               VmDiagnosticsPanel.VmDiagnosticCategories.this.repaint();
            }
         };

         // On the event dispatch thread the work runs at once; from any other thread the caller
         // blocks until it is done.
         if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
         } else {
            try {
               SwingUtilities.invokeAndWait(runnable);
            } catch (InterruptedException exc) {
               // An interrupt or an exception thrown by the work is only logged; the caller
               // returns normally.
               logException(exc);
            } catch (InvocationTargetException exc) {
               logException(exc);
            }
         }
      }
   }

}
