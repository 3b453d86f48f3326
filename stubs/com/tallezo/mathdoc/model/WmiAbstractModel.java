// Stand-in for the framework's base model. Changes made under the write lock go to a pending copy
// of the model; update() commits the copy and records an undoable edit of the change.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public abstract class WmiAbstractModel implements WmiModel, Cloneable {
    protected WmiMathDocumentModel document;
    protected WmiCompositeModel parent;
    protected WmiAttributeSet attributes;
    /** The copy holding uncommitted changes; this model when there are none, null to write in place. */
    protected WmiAbstractModel pending = this;
    private WmiModelObserver _observer;
    private WmiUndoableEdit _edit;

    protected WmiAbstractModel(WmiMathDocumentModel document) {
        this.document = document;
    }

    public WmiMathDocumentModel getDocument() {
        return document;
    }

    public WmiCompositeModel getParent() throws WmiNoReadAccessException {
        return parent;
    }

    public void setParent(WmiCompositeModel parent) throws WmiNoWriteAccessException {
        this.parent = parent;
    }

    /** Links a child to its parent; used while building and restoring trees. */
    protected static void adopt(WmiModel child, WmiCompositeModel parent) {
        if (child instanceof WmiAbstractModel) {
            ((WmiAbstractModel) child).parent = parent;
        } else if (child != null) {
            try {
                child.setParent(parent);
            } catch (WmiNoWriteAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public abstract WmiModelTag getTag();

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiGenericAttributeSet();
    }

    public WmiUndoableEdit createUndoableEdit() {
        return new StateEdit(this);
    }

    /** The state a plain model's undo restores; subclasses add their own fields. */
    protected Object[] saveState() {
        return new Object[] {attributes};
    }

    protected void restoreState(Object[] state) {
        attributes = (WmiAttributeSet) state[0];
    }

    /**
     * Undo and redo of a change of a model: the saved state before and after it. A change made
     * since and not committed is dropped, so that reads see the restored state.
     */
    private static class StateEdit implements WmiUndoableEdit {
        private final WmiAbstractModel _model;
        private Object[] _before;
        private Object[] _after;

        StateEdit(WmiAbstractModel model) {
            _model = model;
        }

        public void undo() {
            _model.revertPending();
            _model.restoreState(_before);
            _model.notifyUpdated();
        }

        public void redo() {
            _model.revertPending();
            _model.restoreState(_after);
            _model.notifyUpdated();
        }

        public String getPresentationName() {
            return _model.toString();
        }
    }

    protected void verifyReadLock() throws WmiNoReadAccessException {
        if (document != null && !WmiModelLock.hasLock(this, WmiModelLock.READ) && !WmiModelLock.ownsUpdateLock(this)) {
            throw new WmiNoReadAccessException("no read lock on the document of " + this);
        }
    }

    protected void verifyWriteLock() throws WmiNoWriteAccessException {
        if (document != null && !WmiModelLock.ownsWriteLock(this)) {
            throw new WmiNoWriteAccessException("no write lock on the document of " + this);
        }
    }

    protected void verifyUpdateLock() throws WmiNoUpdateAccessException {
        if (document != null && !WmiModelLock.ownsWriteLock(this) && !WmiModelLock.ownsUpdateLock(this)) {
            throw new WmiNoUpdateAccessException("no update lock on the document of " + this);
        }
    }

    /** Whether reads see the pending copy (while a change is not yet committed). */
    protected boolean usePending() {
        return pending != null && pending != this;
    }

    /** The state reads see. */
    protected WmiAbstractModel current() {
        return usePending() ? pending : this;
    }

    /** The state writes change. */
    protected WmiAbstractModel target() {
        return pending != null ? pending : this;
    }

    /**
     * Starts a change: makes the pending copy and records the state before the change. A model
     * not (yet) in its document's tree is seen by its builder alone: it is changed in place.
     */
    protected void createPendingModel() throws WmiNoWriteAccessException {
        WmiModel root = this;
        while (root instanceof WmiAbstractModel && ((WmiAbstractModel) root).parent != null) {
            root = ((WmiAbstractModel) root).parent;
        }
        if (document != null && root != document) {
            return;
        }
        verifyWriteLock();
        if (pending == this) {
            try {
                WmiAbstractModel copy = (WmiAbstractModel) clone();
                copyForPending(copy);
                _edit = createUndoableEdit();
                if (_edit != null) {
                    recordPreupdate(_edit);
                }
                pending = copy;
                if (document != null) {
                    document.addPendingModel(this);
                }
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Gives the pending copy its own copies of the state that writes change in place. */
    protected void copyForPending(WmiAbstractModel copy) {
        copy.pending = copy;
    }

    protected void prepareForAttributeAddition() throws WmiNoWriteAccessException {
        if (attributes == null) {
            attributes = createCompatibleAttributeSet();
        }
        createPendingModel();
        WmiAbstractModel t = target();
        if (t.attributes == null) {
            t.attributes = attributes.copyAttributes();
        } else if (t != this && t.attributes == attributes) {
            t.attributes = attributes.copyAttributes();
        }
    }

    /** Copies the pending state into this model before it is committed. */
    public void prepareForEditCommit() throws WmiNoUpdateAccessException {
        if (pending != null && pending != this) {
            attributes = pending.attributes;
        }
    }

    protected void recordPreupdate(WmiUndoableEdit edit) {
        if (edit instanceof StateEdit) {
            ((StateEdit) edit)._before = saveState();
        }
    }

    protected void recordPostupdate(WmiUndoableEdit edit) {
        if (edit instanceof StateEdit) {
            ((StateEdit) edit)._after = saveState();
        }
    }

    /** Commits the pending copy; the edit of the change goes to the document's open undoable edit. */
    void commitPending() throws WmiNoUpdateAccessException {
        if (pending != null && pending != this) {
            prepareForEditCommit();
            WmiUndoableEdit edit = _edit;
            pending = this;
            _edit = null;
            if (document != null) {
                document.removePendingModel(this);
            }
            if (edit != null) {
                recordPostupdate(edit);
                if (document != null) {
                    document.getUndoManager().addEdit(edit);
                }
            }
        }
    }

    /** Drops the pending copy without committing it. */
    void revertPending() {
        if (pending != null && pending != this) {
            pending = this;
            _edit = null;
        }
    }

    public WmiAttributeSet getAttributesForRead() throws WmiNoReadAccessException {
        verifyReadLock();
        WmiAbstractModel m = current();
        if (m.attributes == null) {
            m.attributes = createCompatibleAttributeSet();
        }
        return m.attributes;
    }

    /** A copy of the attributes, to change and hand back with setAttributes. */
    public WmiAttributeSet getAttributes() throws WmiNoReadAccessException {
        return getAttributesForRead().copyAttributes();
    }

    public void setAttributes(WmiAttributeSet attributes) throws WmiNoWriteAccessException {
        prepareForAttributeAddition();
        target().attributes = attributes.copyAttributes();
    }

    public void addAttribute(Object key, Object value) throws WmiNoWriteAccessException {
        prepareForAttributeAddition();
        target().attributes.addAttribute(key, value);
    }

    public void addAttributes(WmiAttributeSet attributes) throws WmiNoWriteAccessException {
        prepareForAttributeAddition();
        target().attributes.addAttributes(attributes);
    }

    public void update(String param) throws WmiNoUpdateAccessException {
        verifyUpdateLock();
        commitPending();
        notifyUpdated();
    }

    /** Tells the document's listeners that this model changed. */
    protected void notifyUpdated() {
        if (document != null) {
            document.fireUpdateNotify(this);
        }
    }

    public void addObserver(WmiModelObserver observer) {
        for (WmiModelObserver o = _observer; o != null; o = o.getNextObserver()) {
            if (o == observer) {
                return;
            }
        }
        observer.setNextObserver(_observer);
        _observer = observer;
    }

    public WmiModelObserver getObserver() {
        return _observer;
    }

    public void releaseObserver(WmiModelObserver observer) {
        if (_observer == observer) {
            _observer = observer.getNextObserver();
            observer.setNextObserver(null);
            return;
        }
        for (WmiModelObserver o = _observer; o != null; o = o.getNextObserver()) {
            if (o.getNextObserver() == observer) {
                o.setNextObserver(observer.getNextObserver());
                observer.setNextObserver(null);
                return;
            }
        }
    }

    public void release() throws WmiNoWriteAccessException {
        verifyWriteLock();
        while (_observer != null) {
            releaseObserver(_observer);
        }
        if (document != null) {
            document.fireDestroyNotify(this);
        }
    }

    protected Object clone() throws CloneNotSupportedException {
        WmiAbstractModel copy = (WmiAbstractModel) super.clone();
        copy._observer = null;
        copy._edit = null;
        return copy;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + getTag() + "]";
    }
}
