package com.tallezo.visualmodeling.controller.help;

import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.worksheet.controller.tools.AutoUpdateDelegate;

/**
 * Called through reflection if auto-update is enabled; interacts with the auto-update product by calling methods on the
 * actual auto-update classes.
 * 
 */
public class VmAutoUpdateDelegate extends AutoUpdateDelegate {


    /**
     * Default constructor
     */
    public VmAutoUpdateDelegate() {
    }

    /**
     * Used to get the ID of the Kernel of the environment in which we are running
     * 
     * @return The kernel ID of the engine connection
     */
    protected int getKernelID() {

        // Overwritten by the engine connection; -1 is never returned because the call either
        // succeeds or throws.
        int result = -1;

        VmMathEngine.VmEngineConnection engineConnection = VmMathEngine.getConnection();
        result = engineConnection.getKernelID();
        // Released immediately so the connection is not held for the delegate's lifetime.
        engineConnection.release();

        return result;
    }

}
