// Stand-in for the framework's interface of an application registered with SystemExitManager.
package com.tallezo.mathdoc.application;

public interface ManagedApplication {

    /** Whether the application is finished and the process may exit because of it. */
    boolean isOkToExit();

    /** Called just before the process exits. */
    void shutdownNow();
}
