// Stand-in for the worksheet's auto-update delegate, called through reflection when auto-update
// is on. No auto-update service is part of this program; the delegate only tells the kernel id.
package com.tallezo.worksheet.controller.tools;

public class AutoUpdateDelegate {
    public AutoUpdateDelegate() {
    }

    /** The id of the engine kernel this program runs with (-1 when there is none). */
    protected int getKernelID() {
        return -1;
    }
}
