// Stand-in for the framework's document: the root of a model tree. It tells its model listeners
// of changes, commits the pending changes of its models on update, keeps the undo history, the
// dirty models, the saved state and the active canvas and edit attributes.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeSet;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class WmiMathDocumentModel extends WmiAbstractArrayCompositeModel {
    private static final int MAX_UPDATE_ROUNDS = 16;
    final WmiModelLock.DocLock lock = new WmiModelLock.DocLock();

    private final List<WmiModelListener> _listeners = new CopyOnWriteArrayList<WmiModelListener>();
    private final List<WmiAbstractModel> _pendingModels = new ArrayList<WmiAbstractModel>();
    private final Set<WmiModel> _dirtyModels = new LinkedHashSet<WmiModel>();
    private WmiUndoManager _undoManager;
    private boolean _changedSinceSave;
    private G2DCanvasAttributeSet _canvasAttributes;
    private WmiFontAttributeSet _editAttributes;

    public WmiMathDocumentModel() {
        super(null);
        document = this;
    }

    public WmiModelTag getTag() {
        return WmiModelTag.DOCUMENT;
    }

    public boolean enableMapleSyntaxMappingInMath() {
        return true;
    }

    public void addModelListener(WmiModelListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    public void removeModelListener(WmiModelListener listener) {
        _listeners.remove(listener);
    }

    void addPendingModel(WmiAbstractModel model) {
        synchronized (_pendingModels) {
            // by identity: models may define equals by their contents
            if (_pendingModels.stream().noneMatch(m -> m == model)) {
                _pendingModels.add(model);
            }
        }
        _dirtyModels.add(model);
    }

    void removePendingModel(WmiAbstractModel model) {
        synchronized (_pendingModels) {
            _pendingModels.removeIf(m -> m == model);
        }
    }

    /** Whether some model has changes not yet committed by update. */
    public boolean isDirty() {
        synchronized (_pendingModels) {
            return !_pendingModels.isEmpty();
        }
    }

    public void markDirty(WmiModel model) throws WmiNoWriteAccessException {
        if (model != null) {
            _dirtyModels.add(model);
        }
    }

    public void markClean(WmiModel model) {
        _dirtyModels.remove(model);
    }

    /** The models changed or marked dirty since the last update. */
    public Set<WmiModel> getDirtyModels() {
        return new LinkedHashSet<WmiModel>(_dirtyModels);
    }

    /**
     * Commits the pending changes of all models, then tells the listeners. A name makes the changes
     * one undoable edit of that name, or part of the edit opened by startUndoableEdit.
     */
    public void update(String param) throws WmiNoUpdateAccessException {
        verifyUpdateLock();
        boolean ownEdit = param != null && getUndoManager().beginEdit(param);
        for (WmiModelListener l : _listeners) {
            l.updateBeginNotify(this);
        }
        boolean changed = isDirty() || !_dirtyModels.isEmpty();
        commitPendingModels(param);
        if (ownEdit) {
            endUndoableEdit();
        }
        if (changed) {
            setDocumentChanged();
        }
        // the listeners lay out the views under the updater's lock; what that changes (a label
        // showing a parameter value inserts the type of its unit into the document) is committed
        // and shown in further rounds of this update, not left for the next update to count as
        // a change
        for (int round = 0; round < MAX_UPDATE_ROUNDS && (round == 0 || isDirty()); round++) {
            if (round > 0) {
                commitPendingModels(param);
            }
            _dirtyModels.clear();
            for (WmiModelListener l : _listeners) {
                l.updateCompleteNotify(this);
            }
        }
    }

    /** Commits the pending changes of all models, this document's last. */
    private void commitPendingModels(String param) throws WmiNoUpdateAccessException {
        // models changed while others are updated are committed in the next round
        for (int round = 0; round < MAX_UPDATE_ROUNDS && isDirty(); round++) {
            List<WmiAbstractModel> models;
            synchronized (_pendingModels) {
                models = new ArrayList<WmiAbstractModel>(_pendingModels);
                _pendingModels.clear();
            }
            for (WmiAbstractModel m : models) {
                if (m != this) {
                    m.update(param);
                }
            }
        }
        super.update(param);
    }

    /** Drops all changes not yet committed. */
    public void revertPendingUpdates() throws WmiNoWriteAccessException {
        verifyWriteLock();
        List<WmiAbstractModel> models;
        synchronized (_pendingModels) {
            models = new ArrayList<WmiAbstractModel>(_pendingModels);
            _pendingModels.clear();
        }
        for (WmiAbstractModel m : models) {
            m.revertPending();
        }
        _dirtyModels.clear();
    }

    void fireUpdateNotify(WmiModel model) {
        for (WmiModelListener l : _listeners) {
            try {
                l.updateNotify(model);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    void fireDestroyNotify(WmiModel model) {
        for (WmiModelListener l : _listeners) {
            l.destroyNotify(model);
        }
    }

    void fireUndoNotify(WmiUndoableEdit edit, boolean undo) {
        for (WmiModelListener l : _listeners) {
            if (undo) {
                l.undoNotify(edit);
            } else {
                l.redoNotify(edit);
            }
            l.updateCompleteNotify(this);
        }
    }

    void fireEndEditNotify(WmiUndoableEdit edit) {
        for (WmiModelListener l : _listeners) {
            l.endEditNotify(edit);
        }
    }

    public WmiUndoManager getUndoManager() {
        if (_undoManager == null) {
            _undoManager = new WmiUndoManager(this);
        }
        return _undoManager;
    }

    /** Changes committed from now until endUndoableEdit are undone as one step with this name. */
    public void startUndoableEdit(String name) {
        getUndoManager().beginEdit(name);
    }

    public void endUndoableEdit() {
        getUndoManager().endEdit();
    }

    public void setDocumentChanged() {
        _changedSinceSave = true;
    }

    public void documentSaved() {
        _changedSinceSave = false;
    }

    public boolean documentHasChangedSinceSave() {
        return _changedSinceSave;
    }

    /** Nothing marks a document read-only here. */
    public boolean isReadOnly() {
        return false;
    }

    /** Whether the model belongs to this document. */
    public boolean isMutableModel(WmiModel model) throws WmiNoReadAccessException {
        return model != null && model.getDocument() == this;
    }

    public G2DCanvasAttributeSet getActiveCanvasAttributes() {
        if (_canvasAttributes == null) {
            _canvasAttributes = createCanvasAttributeSet();
        }
        return _canvasAttributes;
    }

    /** The canvas attributes (grid, background) a document starts with; a document type gives its own. */
    public G2DCanvasAttributeSet createCanvasAttributeSet() {
        return new G2DCanvasAttributeSet();
    }

    public void setActiveCanvasAttributes(G2DCanvasAttributeSet attributes) {
        _canvasAttributes = attributes;
    }

    /** The character attributes new text gets. */
    public WmiFontAttributeSet getActiveEditAttributes() throws WmiNoReadAccessException {
        if (_editAttributes == null) {
            _editAttributes = new WmiFontAttributeSet();
        }
        return _editAttributes;
    }
}
