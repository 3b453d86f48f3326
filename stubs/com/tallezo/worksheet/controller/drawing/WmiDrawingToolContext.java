// Stand-in for the worksheet's drawing tool context: the drawing tools of a document view by
// slot, the current tool, the selection tool and the factories used to manipulate each kind of
// drawing object; key events go to the current tool.
package com.tallezo.worksheet.controller.drawing;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingTool;
import com.tallezo.mathdoc.controller.graphics2d.G2DObjectFactory;
import com.tallezo.mathdoc.controller.graphics2d.G2DSelectionTool;
import com.tallezo.mathdoc.controller.graphics2d.G2DToolContext;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;

public class WmiDrawingToolContext implements G2DToolContext, KeyListener {
    protected WmiMathDocumentView docView;
    private final Map<Integer, G2DDrawingTool> tools = new HashMap<Integer, G2DDrawingTool>();
    private final Map<WmiModelTag, G2DObjectFactory> manipulators = new HashMap<WmiModelTag, G2DObjectFactory>();
    private G2DSelectionTool selectionTool;
    private int currentTool = -1;

    public WmiDrawingToolContext(WmiMathDocumentView documentView) {
        docView = documentView;
    }

    public void addTool(G2DDrawingTool tool, int slot) {
        tools.put(Integer.valueOf(slot), tool);
    }

    public void addManipulator(WmiModelTag tag, G2DObjectFactory factory) {
        manipulators.put(tag, factory);
    }

    public G2DObjectFactory getManipulatorFactory(WmiModelTag tag) {
        return manipulators.get(tag);
    }

    public void setSelectionTool(G2DSelectionTool tool) {
        selectionTool = tool;
    }

    public G2DSelectionTool getSelectionTool() {
        return selectionTool;
    }

    public void setCurrentTool(int slot) {
        G2DDrawingTool old = getCurrentTool();
        currentTool = slot;
        if (old != null && old != getCurrentTool()) {
            try {
                old.notifyToolLostFocus();
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    public int getCurrentToolIdentifier() {
        return currentTool;
    }

    public G2DDrawingTool getCurrentTool() {
        return tools.get(Integer.valueOf(currentTool));
    }

    /** Hands a key event to the current tool. */
    protected void processKeyEvent(KeyEvent e) {
        G2DDrawingTool tool = getCurrentTool();
        KeyListener listener = tool != null ? tool.getKeyListener() : null;
        if (listener == null) {
            return;
        }
        switch (e.getID()) {
            case KeyEvent.KEY_PRESSED:
                listener.keyPressed(e);
                break;
            case KeyEvent.KEY_RELEASED:
                listener.keyReleased(e);
                break;
            default:
                listener.keyTyped(e);
                break;
        }
    }

    public void keyPressed(KeyEvent e) {
        processKeyEvent(e);
    }

    public void keyReleased(KeyEvent e) {
        processKeyEvent(e);
    }

    public void keyTyped(KeyEvent e) {
        processKeyEvent(e);
    }
}
