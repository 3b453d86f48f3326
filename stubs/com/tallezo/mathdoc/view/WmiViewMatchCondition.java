// Stand-in for the framework's test that view searches apply to each view.
package com.tallezo.mathdoc.view;

public interface WmiViewMatchCondition {
    boolean matches(WmiView view);
}
