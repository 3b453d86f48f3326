// Stand-in for the framework's drag and drop of palette buttons: palette buttons become drag
// sources carrying the button, and a drop target hands a dropped button to handleButtonDrop.
package com.tallezo.mathdoc.controller.view.palettes;

import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;

import javax.swing.AbstractButton;

public class WmiPaletteButtonDnDManager {

    /** The flavor of a dragged palette button (kept within this program). */
    public static final DataFlavor PALETTE_BUTTON_FLAVOR = createFlavor();

    /** The transferable of every palette button drag; its data is the dragged button. */
    protected static final Transferable PALETTE_BUTTON_TRANSFERABLE = new PaletteButtonTransferable();

    /** The palette button being dragged, or null. */
    protected static AbstractButton dragButton = null;

    /** The document view a drag started in, or null for a drag from a palette. */
    protected static WmiMathDocumentView dragSourceView = null;

    private final PaletteButtonDragListener _dragListener;

    public WmiPaletteButtonDnDManager(PaletteButtonDragListener dragListener) {
        _dragListener = dragListener != null ? dragListener : new PaletteButtonDragListener();
        // Registered on the drag source, so it hears the end of drags started without a listener.
        if (!GraphicsEnvironment.isHeadless()) {
            DragSource.getDefaultDragSource().addDragSourceListener(_dragListener);
        }
    }

    private static DataFlavor createFlavor() {
        try {
            return new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=javax.swing.AbstractButton");
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static AbstractButton getDragButton() {
        return dragButton;
    }

    /**
     * Makes the component a drag source of palette buttons.
     */
    public void installDragGestureListener(Component component) {
        if (component != null && !GraphicsEnvironment.isHeadless()) {
            DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(component, DnDConstants.ACTION_COPY, _dragListener);
        }
    }

    /**
     * Handles the drop of the dragged button on a document view.
     *
     * @return true when the drop was used
     */
    public boolean handleButtonDrop(WmiMathDocumentView view) {
        return false;
    }

    /**
     * Starts the drag of a palette button and forgets it once the drag ends.
     */
    public static class PaletteButtonDragListener implements DragGestureListener, DragSourceListener {

        public PaletteButtonDragListener() {
        }

        public void dragGestureRecognized(DragGestureEvent e) {
            if (e.getComponent() instanceof AbstractButton) {
                dragButton = (AbstractButton) e.getComponent();
                dragSourceView = null;
                e.startDrag(DragSource.DefaultCopyDrop, PALETTE_BUTTON_TRANSFERABLE);
            }
        }

        public void dragEnter(DragSourceDragEvent e) {
        }

        public void dragOver(DragSourceDragEvent e) {
        }

        public void dropActionChanged(DragSourceDragEvent e) {
        }

        public void dragExit(DragSourceEvent e) {
        }

        public void dragDropEnd(DragSourceDropEvent e) {
            dragButton = null;
            dragSourceView = null;
        }
    }

    private static class PaletteButtonTransferable implements Transferable {

        public DataFlavor[] getTransferDataFlavors() {
            return new DataFlavor[] { PALETTE_BUTTON_FLAVOR };
        }

        public boolean isDataFlavorSupported(DataFlavor flavor) {
            return PALETTE_BUTTON_FLAVOR.equals(flavor);
        }

        public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
            if (!isDataFlavorSupported(flavor)) {
                throw new UnsupportedFlavorException(flavor);
            }
            return dragButton;
        }
    }
}
