// Stand-in for the framework's clipboard manager of a document view: copy to and paste from the
// system clipboard, and the view's drop target for drag and drop (files and other data).
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class WmiClipboardManager implements DropTargetListener {

    protected WmiMathDocumentView docView;

    public WmiClipboardManager(WmiMathDocumentView view) {
        docView = view;
        if (view != null && !GraphicsEnvironment.isHeadless()) {
            new DropTarget(view, DnDConstants.ACTION_COPY_OR_MOVE, this, true);
        }
    }

    /**
     * The transferable for the selection, or null when there is nothing to copy.
     */
    protected Transferable createTransferable(WmiSelection selection, WmiPositionMarker marker, boolean hotspotDrag) {
        return null;
    }

    /**
     * Puts the document's selection on the system clipboard.
     *
     * @return true when something was copied
     */
    public boolean copy() {
        if (docView == null) {
            return false;
        }
        Transferable t = createTransferable(docView.getSelection(), docView.getPositionMarker(), false);
        if (t == null) {
            return false;
        }
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        clipboard.setContents(t, t instanceof ClipboardOwner ? (ClipboardOwner) t : null);
        return true;
    }

    /**
     * Pastes the system clipboard's contents into the document.
     */
    public boolean paste() {
        Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);
        return t != null && paste(t);
    }

    /**
     * Pastes a transferable into the document; the base manager has no format it can paste.
     */
    public boolean paste(Transferable transferable) {
        return false;
    }

    /**
     * The files carried by a transferable (a file list, or a text/uri-list), or null.
     */
    public List extractFileList(Transferable transferable) {
        if (transferable == null) {
            return null;
        }
        try {
            if (transferable.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                return new ArrayList<Object>((List<?>) transferable.getTransferData(DataFlavor.javaFileListFlavor));
            }
            DataFlavor uriList = new DataFlavor("text/uri-list;class=java.lang.String");
            if (transferable.isDataFlavorSupported(uriList)) {
                List<File> files = new ArrayList<File>();
                StringTokenizer lines = new StringTokenizer((String) transferable.getTransferData(uriList), "\r\n");
                while (lines.hasMoreTokens()) {
                    String line = lines.nextToken().trim();
                    if (line.length() > 0 && !line.startsWith("#")) {
                        files.add(new File(new URI(line)));
                    }
                }
                return files.isEmpty() ? null : files;
            }
        } catch (Exception e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
        }
        return null;
    }

    private boolean isFileList(Transferable t) {
        if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            return true;
        }
        for (DataFlavor flavor : t.getTransferDataFlavors()) {
            if ("text/uri-list".equals(flavor.getMimeType().split(";")[0].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Follows a drag over the document (e.g. moves a drop marker); returns whether it handled the
     * event. Either way the drag stays accepted.
     */
    protected boolean processDragOver(DropTargetDragEvent dtde) {
        return true;
    }

    /**
     * Handles a dropped file list; must complete the drop.
     */
    protected void handleFileListDrop(DropTargetDropEvent dtde) {
        dtde.dropComplete(false);
    }

    public void dragEnter(DropTargetDragEvent dtde) {
        dragOver(dtde);
    }

    public void dragOver(DropTargetDragEvent dtde) {
        processDragOver(dtde);
        dtde.acceptDrag(DnDConstants.ACTION_COPY);
    }

    public void dropActionChanged(DropTargetDragEvent dtde) {
    }

    public void dragExit(DropTargetEvent dte) {
    }

    public void drop(DropTargetDropEvent dtde) {
        Transferable t = dtde.getTransferable();
        if (isFileList(t)) {
            dtde.acceptDrop(DnDConstants.ACTION_COPY);
            handleFileListDrop(dtde);
            return;
        }
        dtde.acceptDrop(DnDConstants.ACTION_COPY);
        boolean pasted = false;
        try {
            pasted = paste(t);
        } finally {
            dtde.dropComplete(pasted);
        }
    }
}
