// Stand-in for the framework's model observer (a view): a model keeps its observers as a chain.
package com.tallezo.mathdoc.model;

public interface WmiModelObserver {
    WmiModelObserver getNextObserver();

    void setNextObserver(WmiModelObserver observer);
}
