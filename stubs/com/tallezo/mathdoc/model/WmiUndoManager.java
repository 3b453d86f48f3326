// Stand-in for the framework's undo history of a document: named compound edits on an undo and
// a redo stack.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;

import java.util.ArrayDeque;
import java.util.Deque;

public class WmiUndoManager {
    private final WmiMathDocumentModel _document;
    private final Deque<WmiCompositeUndoableEdit> _undo = new ArrayDeque<WmiCompositeUndoableEdit>();
    private final Deque<WmiCompositeUndoableEdit> _redo = new ArrayDeque<WmiCompositeUndoableEdit>();
    private WmiCompositeUndoableEdit _open;

    public WmiUndoManager(WmiMathDocumentModel document) {
        _document = document;
    }

    /** Opens a compound edit, unless one is open already; says whether it opened one. */
    public synchronized boolean beginEdit(String name) {
        if (_open == null) {
            _open = new WmiCompositeUndoableEdit(name);
            return true;
        }
        return false;
    }

    public synchronized void beginEdit(String name, WmiUndoableEdit edit) {
        beginEdit(name);
        _open.addEdit(edit);
    }

    /** Adds an edit to the open compound edit; without one the change is not undoable. */
    synchronized void addEdit(WmiUndoableEdit edit) {
        if (_open != null) {
            _open.addEdit(edit);
        }
    }

    /** Closes the open compound edit and puts it on the undo stack if it holds any change. */
    public void endEdit() {
        WmiCompositeUndoableEdit edit;
        synchronized (this) {
            edit = _open;
            _open = null;
            if (edit == null || edit.isEmpty()) {
                return;
            }
            _undo.push(edit);
            _redo.clear();
        }
        _document.fireEndEditNotify(edit);
    }

    public synchronized boolean canUndo() {
        return !_undo.isEmpty();
    }

    public synchronized boolean canRedo() {
        return !_redo.isEmpty();
    }

    public synchronized String getUndoName() {
        return _undo.isEmpty() ? null : _undo.peek().getPresentationName();
    }

    public synchronized String getRedoName() {
        return _redo.isEmpty() ? null : _redo.peek().getPresentationName();
    }

    public synchronized void clearRedo() {
        _redo.clear();
    }

    public void undo() {
        WmiCompositeUndoableEdit edit;
        synchronized (this) {
            if (_undo.isEmpty()) {
                return;
            }
            edit = _undo.pop();
            _redo.push(edit);
        }
        try {
            edit.undo();
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        }
        _document.setDocumentChanged();
        _document.fireUndoNotify(edit, true);
    }

    public void redo() {
        WmiCompositeUndoableEdit edit;
        synchronized (this) {
            if (_redo.isEmpty()) {
                return;
            }
            edit = _redo.pop();
            _undo.push(edit);
        }
        try {
            edit.redo();
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        }
        _document.setDocumentChanged();
        _document.fireUndoNotify(edit, false);
    }
}
