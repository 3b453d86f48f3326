// Stand-in for the framework's clipboard transferable: data kept per flavor, plus the trimming of
// a copied model range to the selected offsets.
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.WmiTransferModel;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.LinkedHashMap;
import java.util.Map;

public class WmiTransfer implements Transferable, ClipboardOwner {

    private final Map<DataFlavor, Object> _data = new LinkedHashMap<DataFlavor, Object>();

    public WmiTransfer() {
    }

    public void addDataFlavor(DataFlavor flavor, Object data) {
        _data.put(flavor, data);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return _data.keySet().toArray(new DataFlavor[_data.size()]);
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return _data.containsKey(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!_data.containsKey(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return _data.get(flavor);
    }

    /**
     * Nothing to release when other data replaces this on the clipboard.
     */
    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }

    /**
     * Removes from the copied range what lies before the start of the selection: along the path
     * of the start model below the copied children (at depth commonDepth, the document being at
     * depth 0), the earlier siblings, and in the start text the characters before startOffset.
     */
    protected static void trimStartPath(WmiTransferModel transfer, WmiModelPath startPath, int commonDepth, int startOffset)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (transfer == null || transfer.getChildCount() == 0) {
            return;
        }
        WmiModel node = transfer.getChild(0);
        for (int depth = commonDepth; depth < startPath.getDepth(); depth++) {
            if (!(node instanceof WmiCompositeModel)) {
                return;
            }
            WmiCompositeModel composite = (WmiCompositeModel) node;
            int index = Math.min(startPath.getIndex(depth), composite.getChildCount() - 1);
            if (index < 0) {
                return;
            }
            remove(composite, 0, index);
            node = composite.getChild(0);
        }
        if (node instanceof WmiTextModel && startOffset > 0) {
            WmiTextModel text = (WmiTextModel) node;
            String all = text.getAllText();
            text.setText(all.substring(Math.min(startOffset, all.length())));
        }
    }

    /**
     * Removes from the copied range what lies after the end of the selection: along the path of
     * the end model, the later siblings, and in the end text the characters from endOffset on
     * (endOffset -1 keeps the whole text; when the start text is the same model, already cut by
     * startOffset characters, the end is moved back by that much).
     */
    protected static void trimEndPath(WmiTransferModel transfer, WmiModelPath endPath, int commonDepth, int endOffset, int startOffset)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (transfer == null || transfer.getChildCount() == 0) {
            return;
        }
        boolean sameBranch = transfer.getChildCount() == 1;
        WmiModel node = transfer.getChild(transfer.getChildCount() - 1);
        for (int depth = commonDepth; depth < endPath.getDepth(); depth++) {
            if (!(node instanceof WmiCompositeModel)) {
                return;
            }
            WmiCompositeModel composite = (WmiCompositeModel) node;
            int count = composite.getChildCount();
            if (count == 0) {
                return;
            }
            // Along a branch shared with the start, the earlier siblings are already gone.
            int index = endPath.getIndex(depth);
            int kept = sameBranch ? count - 1 : Math.min(index, count - 1);
            remove(composite, kept + 1, count - kept - 1);
            node = composite.getChild(kept);
            sameBranch = sameBranch && kept == 0;
        }
        if (node instanceof WmiTextModel && endOffset >= 0) {
            WmiTextModel text = (WmiTextModel) node;
            String all = text.getAllText();
            int end = sameBranch ? endOffset - Math.max(startOffset, 0) : endOffset;
            text.setText(all.substring(0, Math.max(0, Math.min(end, all.length()))));
        }
    }

    private static void remove(WmiCompositeModel composite, int start, int count) throws WmiNoWriteAccessException {
        if (count <= 0) {
            return;
        }
        try {
            composite.removeChildren(start, count);
        } catch (WmiModelIndexOutOfBoundsException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
        }
    }
}
