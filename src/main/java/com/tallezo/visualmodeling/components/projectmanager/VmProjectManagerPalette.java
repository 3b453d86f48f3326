package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.components.dockingtools.WmiPaletteStackPanel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmPalette;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JTextField;

/**
 * Base for the draggable, bottom-edge resizable palettes in the project manager. Sizes and order
 * are persisted under the "projectmanager" properties section.
 */
public abstract class VmProjectManagerPalette extends VmPalette
{

    private static final long serialVersionUID = 5431458509192731644L;
    public final static String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
    protected static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
    public static final String PALETTE_ORDER_KEY = "palettes";
    /**
     * Half-height, in pixels, of the band around the bottom edge where a press or hover starts a
     * resize.
     */
    private static int MOUSE_VERTICAL_ALLOWANCE = 15;

    /**
     * Constructor for a project manager palette, requires all the same information as a normal palette
     * 
     * @param title
     * @param titleKey
     * @param modelicaLibrary
     * @param dockPanel
     */
    public VmProjectManagerPalette(String title, String titleKey, VmModelicaLibrary modelicaLibrary, VmDockPanel dockPanel)
    {
        super(title, titleKey, modelicaLibrary, dockPanel);
        addMouseMotionListener(new VmMouseMotionAdapter());
        addMouseListener(new VmMouseAdapter());
    }

    /**
     * Constructor for a project manager palette, requires all the same information as a normal palette, except it
     * uses an external resource package
     * 
     * @param title
     * @param titleKey
     * @param modelicaLibrary
     * @param dockPanel
     * @param resources
     */

    public VmProjectManagerPalette(String title, String titleKey, VmModelicaLibrary modelicaLibrary, VmDockPanel dockPanel, WmiResourcePackage resources){
        super(title, titleKey, modelicaLibrary, dockPanel, resources);
        addMouseMotionListener(new VmMouseMotionAdapter());
        addMouseListener(new VmMouseAdapter());
    }

    /**
     * Project manager palettes can be dragged
     */
    protected boolean isDraggable()
    {
        return true;
    }

    /**
     * Invoked when the user finishes dragging a palette, this code stores the order of the project manager palettes
     * in the property file.
     */
    public void dragAndDropEnded(boolean isCancelled)
    {
        super.dragAndDropEnded(isCancelled);
        StringBuffer propertyBuffer = new StringBuffer();
        Container parent = this.getParent();
        Component[] components = ((WmiPaletteStackPanel.PaletteStackContentPanel)parent).getComponents();
        String delimiter = ", ";
        for (Component component : components)
        {
            if (component instanceof VmProjectManagerPalette)
            {
                propertyBuffer.append(((VmProjectManagerPalette)component).getPropertyKey() + delimiter);
            }
        }
        // Drops the trailing delimiter. Skipped when no palette matched, which leaves the stored
        // value empty.
        if (propertyBuffer.length() > 0) propertyBuffer.delete(propertyBuffer.length() - delimiter.length(), propertyBuffer.length());
        VmProperties.setProperty("projectmanager", PALETTE_ORDER_KEY, propertyBuffer.toString());
    }

    /**
     * Set's the size of the palette's contents for both normal and preferred size.
     * 
     * @param size
     */
    public void setSize(Dimension size)
    {
        this.getContent().setSize(size);
        this.getContent().setPreferredSize(size);
    }

    /**
     * Does nothing, the size of the palette contents is initialized in setExpanded
     */
    protected void initizalizeExpandedState()
    {

        // No need to set this, similar to setting the size. Initialization of size will occur in 'setExpanded', which is called as part of
        // construction of the underlying GUI components.
    }

    /**
     * The stored value is "expanded,N" or "collapsed,N", or a lone number in the older form. Only
     * N is kept, so collapsing and expanding preserves the height. A non-numeric N makes parseInt
     * throw NumberFormatException.
     */
    public void setExpanded(boolean isExpanded, boolean firstTimeExpand)
    {
        String storedSizeProperty = VmProperties.getProperty("projectmanager", getTitle());

        if (storedSizeProperty != null)
        {
            String[] collapsedOrExpanded = storedSizeProperty.split(",");
            int sizeValue = 0;
            
            if (collapsedOrExpanded.length == 1){
                // This is for compatibility if someone is opening an old project, it expects the 'expanded' and 'collapsed' values to
                // be set
                sizeValue = Integer.parseInt(collapsedOrExpanded[0]);
            }
            else {
                sizeValue = Integer.parseInt(collapsedOrExpanded[1]);
            }

            if (!isExpanded)
            {
                VmProperties.setProperty("projectmanager", this.getTitle(), "collapsed" + "," + String.valueOf(sizeValue));
            }
            else
            {
                // Only the lone "0" form falls back to the minimum height. "expanded,0" gives a
                // zero height.
                if (storedSizeProperty.equals("0"))
                {
                    this.getContent().setSize(new Dimension(this.getWidth(), getMinimumPaletteHeight()));
                }
                else
                {
                    this.getContent().setSize(new Dimension(this.getWidth(), sizeValue));
                }
                VmProperties.setProperty("projectmanager", this.getTitle(), "expanded" + "," + String.valueOf(sizeValue));
            }
        }
        else
        {
            this.getContent().setSize(new Dimension(this.getWidth(), getMinimumPaletteHeight()));
        }

        // The base call runs after the size is set so the expansion uses the new height.
        super.setExpanded(isExpanded, firstTimeExpand);
        /*
         * When the palette size is updated we need to get the parent so it knows to change its size also
         */
        WmiPaletteStackPanel.PaletteStackContentPanel parent = (WmiPaletteStackPanel.PaletteStackContentPanel)this.getParent();
        if (parent != null)
        {
            parent.invalidate();
            parent.validate();
        }
    }

    public void undoAction(WmiMathDocumentModel docModel)
    {

    }

    public void redoAction(WmiMathDocumentModel model)
    {

    }

    public abstract int getMinimumPaletteHeight();

    public abstract void setActiveDocumentView(VmDocumentView documentView);

    public abstract void updateActiveComponent(String updateArg);

    public abstract String getPropertyKey();

  

    /**
     * A Mouse Adapter class used for listening to mouse events in the project manager palettes
     */
    private static class VmMouseAdapter extends MouseAdapter
    {
        private static Cursor defaultCursor = Cursor.getDefaultCursor();

        public void mouseExited(MouseEvent event)
        {
            super.mouseExited(event);
            // The cursor is kept while button 1 is held, so a drag that leaves the palette
            // continues resizing.
            if ((event.getModifiersEx() & MouseEvent.BUTTON1_DOWN_MASK) == 0){
               (((VmProjectManagerPalette)event.getSource())).setCursor(defaultCursor);
                VmMouseMotionAdapter._resizeCursor = false;
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            super.mouseReleased(e);
            ((VmProjectManagerPalette)e.getSource()).setCursor(defaultCursor);
            // Releasing ends any resize; mouseMoved may then reset the cursor again.
            VmMouseMotionAdapter._resizeCursor = false;
            VmMouseMotionAdapter._isResizing = false;
        }

        public void mousePressed(MouseEvent e)
        {
            super.mousePressed(e);
            int mouseY = e.getY();
            VmProjectManagerPalette palette = ((VmProjectManagerPalette)e.getSource());
            int paletteheight = palette.getHeight();
            if (palette.isExpanded()){
                // Remember the offset from the bottom border when the press lands on the border of the palette
               if (Math.abs(paletteheight - mouseY) <= MOUSE_VERTICAL_ALLOWANCE){
                   VmMouseMotionAdapter.offset = paletteheight - mouseY;
               }
            }
        }

    }

    /**
     * Mouse motion adapter for VmProjectManagerPalette objects, this is needed so we can dynamically
     * change the cursor to a resize cursor
     */
    private static class VmMouseMotionAdapter extends MouseMotionAdapter
    {
        private static Cursor defaultCursor = Cursor.getDefaultCursor();
        private static Cursor resizeCursor = new Cursor(Cursor.S_RESIZE_CURSOR);
        public static boolean _resizeCursor = false;
        public static boolean _isResizing = false;
        public static int offset = 0;

        public void mouseDragged(MouseEvent e)
        {
            super.mouseDragged(e);

            VmProjectManagerPalette eventSource = (VmProjectManagerPalette)e.getSource();

            if (_resizeCursor)
            {
                _isResizing = true;
                // The new content height is the old content height plus how far the pointer is
                // below the palette's bottom edge, plus the press offset. For a height of 200,
                // content 180, pointer at 210 and offset 0, the new height is 190. Each drag event
                // persists this height.
                int paletteHeight = eventSource.getHeight();
                int h = e.getY() - paletteHeight;
                int newHeight = eventSource.getContent().getHeight() + h + offset;             

                eventSource.setSize(new Dimension(eventSource.getWidth(), newHeight));
                VisualModelerFrameWindow.getDockPanel().getProjectPaletteStackPanel().validate();
                String newHeightString = String.valueOf(newHeight);
                VmProperties.setProperty("projectmanager", eventSource.getTitle(), "expanded" + "," + newHeightString);
            }

        }

        /**
         * The palette is resizable when the user mouses over the bottom border of the palette
         * the bottom border is defined by MOUSE_VERTICAL_ALLOWANCE pixels above an below the palettes
         * height
         */
        public void mouseMoved(MouseEvent e)
        {
            super.mouseMoved(e);

            int eventY = e.getY();
            VmProjectManagerPalette palette = ((VmProjectManagerPalette)e.getSource());

            if (palette.isExpanded() && Math.abs(eventY - palette.getHeight()) <= MOUSE_VERTICAL_ALLOWANCE)
            {
                palette.setCursor(resizeCursor);
                _resizeCursor = true;
            }
            else if (!_isResizing)
            {
                palette.setCursor(defaultCursor);
                _resizeCursor = false;
            }

        }
    }

    /**
     * Text field which appears in the buttons place when user clicks rename
     */
    protected abstract class RenameTextField extends JTextField implements KeyListener, FocusListener
    {

        private static final long serialVersionUID = -6788045439248736219L;
        private static final int FIELD_WIDTH = 140;
        private static final int FIELD_HEIGHT = 20;

        public RenameTextField(String currentText)
        {
            super(currentText);
            addKeyListener(this);
            addFocusListener(this);
        }

        public Dimension getMaximumSize()
        {
            return new Dimension(FIELD_WIDTH, FIELD_HEIGHT);
        }

        public Dimension getMinimumSize()
        {
            return this.getMaximumSize();
        }

        public Dimension getPreferredSize()
        {
            return this.getMaximumSize();
        }

        public abstract void keyPressed(KeyEvent e);

        public void keyReleased(KeyEvent e)
        {

        }

        public void keyTyped(KeyEvent e)
        {

        }

        protected abstract void captureName();

        public void focusGained(FocusEvent e)
        {

        }

        public void focusLost(FocusEvent e)
        {
            captureName();
        }
    }


}
