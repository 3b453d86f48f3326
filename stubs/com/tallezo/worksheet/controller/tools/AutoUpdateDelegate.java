// Stand-in for the worksheet's auto-update delegate, called through reflection when auto-update
// is on. No auto-update service is part of this program, so nothing calls on the delegate.
package com.tallezo.worksheet.controller.tools;

public class AutoUpdateDelegate {
    public AutoUpdateDelegate() {
    }
}
