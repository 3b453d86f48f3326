// Stand-in for the framework's exit manager: keeps the applications running in this process and
// exits the process when the last of them has finished.
package com.tallezo.mathdoc.application;

import java.util.ArrayList;
import java.util.List;

public class SystemExitManager {

    private static final SystemExitManager _instance = new SystemExitManager();

    private final List<ManagedApplication> _applications = new ArrayList<ManagedApplication>();

    private SystemExitManager() {
    }

    public static SystemExitManager getInstance() {
        return _instance;
    }

    public synchronized void registerApplication(ManagedApplication application) {
        if (application != null && !_applications.contains(application)) {
            _applications.add(application);
        }
    }

    public synchronized void unregisterApplication(ManagedApplication application) {
        _applications.remove(application);
    }

    /**
     * Exits the process when every registered application is finished (none registered, or all
     * say isOkToExit), after telling each of them to shut down.
     */
    public void exitIfFinished() {
        List<ManagedApplication> remaining;
        synchronized (this) {
            for (ManagedApplication application : _applications) {
                if (!application.isOkToExit()) {
                    return;
                }
            }
            remaining = new ArrayList<ManagedApplication>(_applications);
        }
        for (ManagedApplication application : remaining) {
            application.shutdownNow();
        }
        System.exit(0);
    }
}
