// Stand-in for the framework's model whose children are kept in an array. Child changes go to
// the pending copy like other changes, so undo and redo swap whole child arrays.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public abstract class WmiAbstractArrayCompositeModel extends WmiAbstractModel implements WmiCompositeModel {
    protected WmiModel[] children = new WmiModel[4];
    protected int length;

    public WmiAbstractArrayCompositeModel(WmiMathDocumentModel document) {
        super(document);
    }

    private WmiAbstractArrayCompositeModel readState() throws WmiNoReadAccessException {
        verifyReadLock();
        return (WmiAbstractArrayCompositeModel) current();
    }

    private WmiAbstractArrayCompositeModel writeState() throws WmiNoWriteAccessException {
        createPendingModel();
        return (WmiAbstractArrayCompositeModel) target();
    }

    protected void copyForPending(WmiAbstractModel copy) {
        super.copyForPending(copy);
        WmiAbstractArrayCompositeModel c = (WmiAbstractArrayCompositeModel) copy;
        c.children = children != null ? children.clone() : new WmiModel[4];
    }

    public boolean isVisible() throws WmiNoReadAccessException {
        return true;
    }

    public boolean isDeletionBoundary() throws WmiNoReadAccessException {
        return false;
    }

    public int getChildCount() throws WmiNoReadAccessException {
        return readState().length;
    }

    public WmiModel getChild(int index) throws WmiNoReadAccessException {
        WmiAbstractArrayCompositeModel s = readState();
        return index >= 0 && index < s.length ? s.children[index] : null;
    }

    public int indexOf(WmiModel child) throws WmiNoReadAccessException {
        WmiAbstractArrayCompositeModel s = readState();
        for (int i = 0; i < s.length; i++) {
            if (s.children[i] == child) {
                return i;
            }
        }
        return -1;
    }

    private static void checkIndex(int index, int limit) throws WmiModelIndexOutOfBoundsException {
        if (index < 0 || index > limit) {
            throw new WmiModelIndexOutOfBoundsException("index " + index + " outside 0.." + limit);
        }
    }

    private void insert(WmiAbstractArrayCompositeModel s, WmiModel[] models, int index) {
        int n = models.length;
        if (s.children == null) {
            s.children = new WmiModel[Math.max(4, n)];
        }
        if (s.length + n > s.children.length) {
            WmiModel[] grown = new WmiModel[Math.max(s.children.length * 2, s.length + n)];
            System.arraycopy(s.children, 0, grown, 0, s.length);
            s.children = grown;
        }
        System.arraycopy(s.children, index, s.children, index + n, s.length - index);
        System.arraycopy(models, 0, s.children, index, n);
        s.length += n;
        for (WmiModel m : models) {
            adopt(m, this);
        }
    }

    public void appendChild(WmiModel child) throws WmiNoWriteAccessException {
        appendChildren(new WmiModel[] {child});
    }

    public void appendChildren(WmiModel[] models) throws WmiNoWriteAccessException {
        try {
            addChildren(models, writeState().length);
        } catch (WmiModelIndexOutOfBoundsException e) {
            throw new IllegalStateException(e);
        }
    }

    public void addChild(WmiModel child, int index) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        addChildren(new WmiModel[] {child}, index);
    }

    /** Children are added through replaceChildren, which a composite may override to check them. */
    public void addChildren(WmiModel[] models, int index) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        replaceChildren(models, index, 0);
    }

    public void removeChild(int index) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        removeChildren(index, 1);
    }

    public void removeChild(WmiModel child) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiAbstractArrayCompositeModel s = writeState();
        for (int i = 0; i < s.length; i++) {
            if (s.children[i] == child) {
                removeChildren(i, 1);
                return;
            }
        }
        throw new WmiModelIndexOutOfBoundsException(child + " is not a child of " + this);
    }

    public void removeChildren(int start, int count) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiAbstractArrayCompositeModel s = writeState();
        if (count <= 0) {
            return;
        }
        checkIndex(start, s.length - 1);
        checkIndex(start + count, s.length);
        System.arraycopy(s.children, start + count, s.children, start, s.length - start - count);
        for (int i = s.length - count; i < s.length; i++) {
            s.children[i] = null;
        }
        s.length -= count;
    }

    public void replaceChild(WmiModel child, int index) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiAbstractArrayCompositeModel s = writeState();
        checkIndex(index, s.length - 1);
        s.children[index] = child;
        adopt(child, this);
    }

    public void replaceChildren(WmiModel[] models) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        WmiAbstractArrayCompositeModel s = writeState();
        replaceChildren(models, 0, s.length);
    }

    /** Replaces count children from start by the given models. */
    public void replaceChildren(WmiModel[] models, int start, int count) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        removeChildren(start, count);
        WmiAbstractArrayCompositeModel s = writeState();
        checkIndex(start, s.length);
        insert(s, models, start);
    }

    public void prepareForEditCommit() throws WmiNoUpdateAccessException {
        super.prepareForEditCommit();
        if (pending != null && pending != this) {
            WmiAbstractArrayCompositeModel p = (WmiAbstractArrayCompositeModel) pending;
            children = p.children;
            length = p.length;
        }
    }

    public void release() throws WmiNoWriteAccessException {
        super.release();
        for (int i = 0; i < length; i++) {
            if (children[i] != null) {
                children[i].release();
            }
        }
    }

    public WmiUndoableEdit createUndoableEdit() {
        return new WmiUndoableCompositeModelEdit(this);
    }

    protected void recordPreupdate(WmiUndoableEdit edit) {
        if (edit instanceof WmiUndoableCompositeModelEdit) {
            ((WmiUndoableCompositeModelEdit) edit).setPreupdateProperties();
        }
    }

    protected void recordPostupdate(WmiUndoableEdit edit) {
        if (edit instanceof WmiUndoableCompositeModelEdit) {
            ((WmiUndoableCompositeModelEdit) edit).setPostupdateProperties();
        }
    }

    /** Undo and redo of a change of a composite model: its children and attributes. */
    public static class WmiUndoableCompositeModelEdit implements WmiUndoableEdit {
        protected WmiAbstractArrayCompositeModel model;
        private WmiModel[] _oldChildren;
        private int _oldLength;
        private WmiAttributeSet _oldAttributes;
        private WmiModel[] _newChildren;
        private int _newLength;
        private WmiAttributeSet _newAttributes;

        public WmiUndoableCompositeModelEdit(WmiAbstractArrayCompositeModel model) {
            this.model = model;
        }

        protected void setPreupdateProperties() {
            _oldChildren = model.children;
            _oldLength = model.length;
            _oldAttributes = model.attributes;
        }

        protected void setPostupdateProperties() {
            _newChildren = model.children;
            _newLength = model.length;
            _newAttributes = model.attributes;
        }

        private void apply(WmiModel[] kids, int count, WmiAttributeSet attrs) {
            // a change made since and not committed would hide the restored state from reads
            model.revertPending();
            model.children = kids;
            model.length = count;
            model.attributes = attrs;
            for (int i = 0; i < count; i++) {
                adopt(kids[i], model);
            }
            model.notifyUpdated();
        }

        protected void applyPreupdateValues() throws WmiNoUpdateAccessException {
            apply(_oldChildren, _oldLength, _oldAttributes);
        }

        protected void applyPostupdateValues() throws WmiNoUpdateAccessException {
            apply(_newChildren, _newLength, _newAttributes);
        }

        public void undo() throws WmiNoUpdateAccessException {
            applyPreupdateValues();
        }

        public void redo() throws WmiNoUpdateAccessException {
            applyPostupdateValues();
        }

        public String getPresentationName() {
            return model.toString();
        }
    }
}
