// Stand-in for the framework's listener told when a document view's selection changes.
package com.tallezo.mathdoc.view;

public interface WmiSelectionChangeListener {
    void notifySelectionChange(WmiSelection selection);
}
