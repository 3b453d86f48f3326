/*
 * A single shared instance of the managed application, registered with the exit manager under the
 * name "MapleSim". It always answers false to isOkToExit, and shutdownNow does nothing.
 */
package com.tallezo.visualmodeling.application;

import com.tallezo.mathdoc.application.ManagedApplication;

/**
 * A simple implementation of the ManagedApplication interface, registered
 * with the SystemExitManager.
 */
public class VmApplication implements ManagedApplication
{
    private static VmApplication instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterward.
     */
    public static VmApplication getInstance()
    {
        if ( instance == null )
        {
            instance = new VmApplication();
        }

        return instance;
    }

    private VmApplication() { }

    public boolean isOkToExit()
    {
        return false;
    }

    public void shutdownNow()
    {
    }

    public String getApplicationName()
    {
        return "MapleSim";
    }

}
