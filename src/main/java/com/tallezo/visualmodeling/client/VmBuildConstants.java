package com.tallezo.visualmodeling.client;

/**
 * Constant data describing this build.  This class contains constants that hold such
 * information as when this build was created and what change number is relevant.
 *  
 */

public class VmBuildConstants {

    /**
     * The change number for this build.
     */
    static public final int CHANGE_NUMBER = 712940;
    /**
     * The date this build was created.
     */
    static public final String DATE = "November 29 2011";

}
