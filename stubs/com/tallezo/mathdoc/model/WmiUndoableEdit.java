// Stand-in for the framework's undoable edit.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;

public interface WmiUndoableEdit {
    void undo() throws WmiNoUpdateAccessException;

    void redo() throws WmiNoUpdateAccessException;

    String getPresentationName();
}
