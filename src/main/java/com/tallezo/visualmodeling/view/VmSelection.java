/*
 * Keeps one selection across two document views of the same models: the diagram document held by
 * the superclass, and a construct document whose selected views are mirrored in a MsgSelection.
 * Adding, removing or deleting a view in one document maps its model to views in the other by
 * walking the model's observer chain, so both sides change together. Containment queries go to
 * whichever selection owns the view's document. Iteration yields the diagram views first and then
 * the construct views.
 */
package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.view.MsgConstructDocView;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.view.MsgSelection;
import com.tallezo.worksheet.view.drawing.WmiDrawingSelection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VmSelection extends WmiDrawingSelection implements Iterable<WmiView> {

    private MsgSelection constructSelection;
    private MsgConstructDocView constructDocView;

    public VmSelection(VmDocumentView documentView, MsgConstructDocView constructDocView) {
        super(documentView);
        this.constructDocView = constructDocView;
        this.constructSelection = new MsgSelection(this.constructDocView);
    }

    /**
     * For a construct view, every diagram view of the same model is added to the superclass
     * selection, and the construct view itself goes into the construct selection.
     */
    public void add(WmiView view) {
        if (view.getDocumentView() == this.constructDocView) {
            List<WmiView> dviews = modelToView(this._docView, view.getModel());
            if (dviews != null) {
                for (WmiView v : dviews) {
                    super.add(v);
                }
            } else {
                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, "should be a coresponding diagram view");
            }
            this.constructSelection.add(view);
        } else if (view.getDocumentView() == this._docView) {
            // For a diagram view while a toolbar exists, only construct views under the toolbar's
            // active path are mirrored. Each candidate's parents are climbed while they are
            // construct views, and a name or absolute path equal to the path keeps it; an empty
            // path means "msimNode". The break adds each candidate at most once.
            List<WmiView> mviews = null;
            if (VisualModelerFrameWindow.getNavigationToolbar() != null) {
                List<WmiView> cviews = modelToView(this.constructDocView, view.getModel());
                String path = VisualModelerFrameWindow.getNavigationToolbar().getActiveComponentPath();
                path = path.equals("") ? "msimNode" : path;
                mviews = new ArrayList<WmiView>();
                for (WmiView cView : cviews) {
                    WmiView tmp = cView;
                    while (tmp instanceof MsgConstructView) {
                        if (((MsgConstructView) tmp).getName().equals(path) || ((MsgConstructView) tmp).getAbsolutePath().equals(path)) {
                            mviews.add(cView);
                            break;
                        }
                        tmp = tmp.getParentView();
                    }
                }
            } else {
                // Without a toolbar, every construct view of the model is mirrored.
                mviews = modelToView(this.constructDocView, view.getModel());

            }

            super.add(view);
            if (mviews != null) {
                for (WmiView mv : mviews) {
                    this.constructSelection.add(mv);
                }
            }

        }else {
            // A view belonging to neither document is logged and not added.
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, "selecting view not in either document");
        }
    }

    /**
     * Returns every observer of the model that is a view in the given document and reports that
     * same model; the list is empty when there are none.
     */
    private static List<WmiView> modelToView(WmiMathDocumentView docView, WmiModel model) {
        List<WmiView> view = new ArrayList<WmiView>();
        WmiModelObserver obs = model.getObserver();
        while (obs != null) {
            if (obs instanceof WmiView) {
                WmiView viewObs = (WmiView) obs;
                if (viewObs.getDocumentView() == docView && viewObs.getModel() == model) {
                    view.add(viewObs);
                }
            }
            obs = obs.getNextObserver();
        }
        return view;
    }

    public void clear() {
        this.constructSelection.clear();
        super.clear();
    }

    @Override
    protected void deleteView(WmiView view) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (view.getDocumentView() == this.constructDocView) {
            List<WmiView> vs = modelToView(this._docView, view.getModel());
            for (WmiView v : vs) {
                super.deleteView(v);
            }
        } else {
            super.deleteView(view);
        }
    }

    @Override
    public void remove(WmiView view) {
        if (view.getDocumentView() == this.constructDocView) {
            List<WmiView> vs = modelToView(this._docView, view.getModel());
            for (WmiView v : vs) {
                super.remove(v);
            }
            this.constructSelection.remove(view);
        } else if (view.getDocumentView() == this._docView) {
            List<WmiView> vs = modelToView(this.constructDocView, view.getModel());
            super.remove(view);
            for (WmiView v : vs) {
                this.constructSelection.remove(v);
            }
        }
        super.remove(view);
    }

    public void add(WmiSelection selection) {
        this.constructSelection.add(selection);
        super.add(selection);
    }

    public void deleteSelection() {
        this.constructSelection.clear();
        super.deleteSelection();
    }

    public Iterator<WmiSelection> getSelectionIterator() {
        return super.getSelectionIterator();
    }

    public Iterator<WmiView> getViewIterator() {
        // Walks the diagram views fully before the construct views.
        return new doubleIterator<WmiView>(super.getViewIterator(), this.constructSelection.getViewIterator());
    }

    /**
     * The query goes only to the selection that owns the view's document.
     */
    public boolean contains(WmiView view, int select) {
        boolean result = false;
        if (view.getDocumentView() == this.constructDocView) {
            result = this.constructSelection.contains(view, select);
        } else {
            result = super.contains(view, select);
        }
        return result;
        
    }

    public WmiSelection.SelectionType contains(WmiView view) {
        WmiSelection.SelectionType result = WmiSelection.SelectionType.None;
        if (view.getDocumentView() == this.constructDocView) {
            result = this.constructSelection.contains(view);
        } else {
            result = super.contains(view);
        }
        return result;
    }

    /**
     * Walks the first iterator until it is exhausted, then the second; once both are done, next
     * defers to the second iterator. Removal is not supported.
     */
    private static class doubleIterator<E> implements Iterator<E> {

        private Iterator<E> first;
        private Iterator<E> second;

        public doubleIterator(Iterator<E> first, Iterator<E> second) {
            this.first = first;
            this.second = second;
        }

        public boolean hasNext() {
            return this.first.hasNext() || this.second.hasNext();
        }

        public E next() {
            E result = null;
            if (this.first.hasNext()) {
                result = this.first.next();
            } else {
                result = this.second.next();
            }
            return result;
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
    
    /**
     * Lets a for-each loop over the selection visit the views of both documents.
     */
    public Iterator<WmiView> iterator() {
        return this.getViewIterator();
    }
}
