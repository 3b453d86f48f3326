/*
 * Turns a set of selected models into an aggregate selection. A set that is empty, or whose first
 * element is not a G2DModel, is passed to the base builder. A null set, or one whose first element
 * is a G2DModel, gets a VmSelection bound to the document view and to a MsgConstructDocView, which
 * is found by walking the document model's observer chain.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionBuilder;
import com.tallezo.visualmodeling.msg.view.MsgConstructDocView;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.visualmodeling.view.VmSelection;

import java.util.Iterator;
import java.util.Set;

public class VmSelectionBuilder extends WmiSelectionBuilder {

    public VmSelectionBuilder(WmiMathDocumentView mathDocumentView) {
        super(mathDocumentView);
    }

    /**
     * This is overridden to implement the behaviour for selection that is required by
     * the Visual Modeler application.
     * @see com.tallezo.mathdoc.view.WmiSelectionBuilder#createAggregateSelection(java.util.Set)
     */
    public WmiSelection createAggregateSelection(Set<? extends WmiModel> models) {
        WmiSelection aggregateSelection = null;
        Iterator iter = null;
        if (models != null) {
            iter = models.iterator();
        }

        // Only the first element is checked, so a set starting with a G2DModel takes the
        // VmSelection path whatever the rest holds. A null set also falls to the else branch,
        // because iter stays null.
        if ((iter != null) && (!iter.hasNext() || !(iter.next() instanceof G2DModel))) {
            aggregateSelection = super.createAggregateSelection(models);
        } else {
            // The cast requires that this builder is attached to a VmDocumentView.
            VmDocumentView docView = (VmDocumentView)this.getDocumentView();
            MsgConstructDocView view = null;
            // if we already have an observer that was instantiated for this document model, we want to
            // use it.
            for (WmiModelObserver observer = docView.getModel().getObserver(); (observer != null) && (view == null); observer = observer.getNextObserver()) {
                if (observer instanceof MsgConstructDocView) {
                    view = (MsgConstructDocView)observer;
                }
            }

            aggregateSelection = new VmSelection((VmDocumentView)this.getDocumentView(), view);
            populateAggregateSelection(models, (WmiAggregateSelection) aggregateSelection);
        }

        return aggregateSelection;
    }
}
