// Stand-in for the framework's view factory: makes the view and controller for a model by its tag.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewBuilder;

public interface WmiViewFactory {

    void addViewMapping(WmiModelTag tag, WmiViewBuilder builder);

    void addControllerMapping(WmiModelTag tag, WmiControllerBuilder builder);

    /**
     * The view for the model, or null when no builder is mapped to its tag.
     */
    WmiView createView(WmiModel model, WmiMathDocumentView documentView) throws WmiNoReadAccessException;

    /**
     * The controller for views of the model, or null when none is mapped to its tag.
     */
    WmiController createController(WmiModel model) throws WmiNoReadAccessException;
}
