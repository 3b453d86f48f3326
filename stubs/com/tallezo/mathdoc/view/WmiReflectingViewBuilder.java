// Stand-in for the framework's view builder that makes views of a class named at run time.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModel;

public class WmiReflectingViewBuilder implements WmiViewBuilder {
    private final String _className;

    public WmiReflectingViewBuilder(String className) {
        _className = className;
    }

    public WmiView createView(WmiModel model, WmiMathDocumentView docView) {
        try {
            Class<?> c = Class.forName(_className);
            for (java.lang.reflect.Constructor<?> k : c.getConstructors()) {
                Class<?>[] p = k.getParameterTypes();
                if (p.length == 2 && p[0].isInstance(model) && p[1].isInstance(docView)) {
                    return (WmiView) k.newInstance(model, docView);
                }
            }
            throw new IllegalStateException("no view constructor in " + _className);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build view " + _className, e);
        }
    }
}
