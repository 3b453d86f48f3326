// Stand-in for the framework's model listener that ignores every notice unless overridden.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public class WmiModelAdapter implements WmiModelListener {
    public void createEditNotify(WmiUndoableEdit edit) {
    }

    public void createNotify(WmiModel model) throws WmiNoReadAccessException {
    }

    public void destroyNotify(WmiModel model) {
    }

    public void endEditNotify(WmiUndoableEdit edit) {
    }

    public void positionUpdateNotify(WmiModel model, int index, boolean flag) throws WmiNoReadAccessException {
    }

    public void redoNotify(WmiUndoableEdit edit) {
    }

    public void releaseEditNotify(WmiUndoableEdit edit) {
    }

    public void removeNotify(WmiModel model) {
    }

    public void undoNotify(WmiUndoableEdit edit) {
    }

    public void updateBeginNotify(WmiModel model) {
    }

    public void updateCompleteNotify(WmiModel model) {
    }

    public void updateNotify(WmiModel model) throws WmiNoReadAccessException {
    }
}
