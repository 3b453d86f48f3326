// Stand-in for the framework's default view factory, the last one asked: it holds the mappings
// registered on it and has no parent.
package com.tallezo.mathdoc.controller;

public class WmiDefaultViewFactory extends WmiIndexedViewFactory {

    public WmiDefaultViewFactory() {
        super(null);
    }
}
