// Stand-in for the framework's indexed view factory: builders kept by model tag, deferring to a
// parent factory for tags it has none for.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewBuilder;

import java.util.HashMap;
import java.util.Map;

public class WmiIndexedViewFactory implements WmiViewFactory {

    /** A builder giving no controller, for tags whose views take no input. */
    public static final WmiControllerBuilder NULL_CONTROLLER_BUILDER = new WmiControllerBuilder() {
        public WmiController createController() {
            return null;
        }
    };

    private final WmiViewFactory _parent;
    private final Map<WmiModelTag, WmiViewBuilder> _views = new HashMap<WmiModelTag, WmiViewBuilder>();
    private final Map<WmiModelTag, WmiControllerBuilder> _controllers = new HashMap<WmiModelTag, WmiControllerBuilder>();

    public WmiIndexedViewFactory(WmiViewFactory parent) {
        _parent = parent;
    }

    public void addViewMapping(WmiModelTag tag, WmiViewBuilder builder) {
        _views.put(tag, builder);
    }

    public void addControllerMapping(WmiModelTag tag, WmiControllerBuilder builder) {
        _controllers.put(tag, builder);
    }

    public void addReflectingControllerMapping(WmiModelTag tag, String className) {
        addControllerMapping(tag, new WmiReflectingControllerBuilder(className));
    }

    public WmiView createView(WmiModel model, WmiMathDocumentView documentView) throws WmiNoReadAccessException {
        if (model == null) {
            return null;
        }
        WmiViewBuilder builder = _views.get(model.getTag());
        if (builder != null) {
            return builder.createView(model, documentView);
        }
        return _parent != null ? _parent.createView(model, documentView) : null;
    }

    public WmiController createController(WmiModel model) throws WmiNoReadAccessException {
        if (model == null) {
            return null;
        }
        WmiModelTag tag = model.getTag();
        if (_controllers.containsKey(tag)) {
            WmiControllerBuilder builder = _controllers.get(tag);
            return builder != null ? builder.createController() : null;
        }
        return _parent != null ? _parent.createController(model) : null;
    }
}
