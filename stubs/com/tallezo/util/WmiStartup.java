// Stand-in for the framework's start-up coordination. No engine is started, so start-up never
// waits for one.
package com.tallezo.util;

public class WmiStartup {

    /** Asks start-up not to wait for the engine; there is no such wait in this stand-in. */
    public static void overrideStartupWait() {
    }
}
