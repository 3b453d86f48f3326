// Stand-in for the framework's licence handler. The licence server is not available here, so
// this stand-in refuses every licence request: checkLicense never answers "granted".
package com.tallezo.mathdoc.activation;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;

public class WmiLicenseHandler {

    private static final int LICENSE_REFUSED = 0;

    private static WmiLicenseHandler _instance = null;

    protected boolean _startupFailure = false;

    public WmiLicenseHandler() {
        synchronized (WmiLicenseHandler.class) {
            _instance = this;
        }
    }

    /** The handler created last, or null when none has been created. */
    public static synchronized WmiLicenseHandler getInstance() {
        return _instance;
    }

    /**
     * Checks the licence server's reply: 1 granted, 2 queued, anything else refused. No licence
     * server exists for this stand-in, so every request is refused.
     */
    public int checkLicense(Dag reply) {
        return LICENSE_REFUSED;
    }

    /** Handles a licence reply; a reply that is not a grant marks the start-up as failed. */
    public void processLicense(KernelEvent event) {
        if (checkLicense(event != null ? event.getDag() : null) != 1) {
            markStarupFailure();
        }
    }

    public void markStarupFailure() {
        _startupFailure = true;
    }
}
