// Stand-in for the framework's reflecting controller builder: creates the controller class named
// by its fully qualified name with its no-argument constructor.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;

public class WmiReflectingControllerBuilder extends WmiControllerBuilder {

    private final String _className;
    private Class<?> _class;

    public WmiReflectingControllerBuilder(String className) {
        _className = className;
    }

    public WmiController createController() {
        try {
            if (_class == null) {
                _class = Class.forName(_className);
            }
            return (WmiController) _class.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            WmiErrorLog.log(e);
            return null;
        }
    }
}
