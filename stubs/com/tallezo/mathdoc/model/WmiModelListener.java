// Stand-in for the framework's listener for changes of a document.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public interface WmiModelListener {
    void createEditNotify(WmiUndoableEdit edit);

    void createNotify(WmiModel model) throws WmiNoReadAccessException;

    void destroyNotify(WmiModel model);

    void endEditNotify(WmiUndoableEdit edit);

    void positionUpdateNotify(WmiModel model, int index, boolean flag) throws WmiNoReadAccessException;

    void redoNotify(WmiUndoableEdit edit);

    void releaseEditNotify(WmiUndoableEdit edit);

    void removeNotify(WmiModel model);

    void undoNotify(WmiUndoableEdit edit);

    void updateBeginNotify(WmiModel model);

    void updateCompleteNotify(WmiModel model);

    void updateNotify(WmiModel model) throws WmiNoReadAccessException;
}
