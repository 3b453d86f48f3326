// Stand-in for the framework's controller builder: makes the controller for views of a model tag.
package com.tallezo.mathdoc.controller;

public abstract class WmiControllerBuilder {

    public WmiControllerBuilder() {
    }

    public abstract WmiController createController();
}
