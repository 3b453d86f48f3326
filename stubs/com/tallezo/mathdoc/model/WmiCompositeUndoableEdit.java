// Stand-in for the framework's named edit made of other edits, undone in reverse order.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;

import java.util.ArrayList;
import java.util.List;

public class WmiCompositeUndoableEdit implements WmiUndoableEdit {
    private final String _name;
    private final List<WmiUndoableEdit> _edits = new ArrayList<WmiUndoableEdit>();

    public WmiCompositeUndoableEdit(String name) {
        _name = name;
    }

    void addEdit(WmiUndoableEdit edit) {
        if (edit != null) {
            _edits.add(edit);
        }
    }

    boolean isEmpty() {
        return _edits.isEmpty();
    }

    public void undo() throws WmiNoUpdateAccessException {
        for (int i = _edits.size() - 1; i >= 0; i--) {
            _edits.get(i).undo();
        }
    }

    public void redo() throws WmiNoUpdateAccessException {
        for (WmiUndoableEdit edit : _edits) {
            edit.redo();
        }
    }

    public String getPresentationName() {
        return _name;
    }
}
