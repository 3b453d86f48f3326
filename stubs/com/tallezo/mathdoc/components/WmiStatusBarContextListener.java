// Stand-in for the framework's listener told when the context shown in a status bar changes.
package com.tallezo.mathdoc.components;

public interface WmiStatusBarContextListener {

    void notifyContextStatusChange();
}
