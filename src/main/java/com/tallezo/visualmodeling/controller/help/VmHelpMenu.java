package com.tallezo.visualmodeling.controller.help;

import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.controller.VmMenu;

/**
 * Help menu implementation for VisualModeling
 */

public class VmHelpMenu extends VmMenu {

    private static final long serialVersionUID = 6078952450563374831L;
    private static final String TECHNICAL_SUPPORT_KEY = "TechnicalSupport"; // the element key of the product support option in the help menu

    public VmHelpMenu() {
        super();
        initialize("Help", "com.tallezo.visualmodeling.controller.help.resources.Help");
        buildMenu();
    }

    /**
     * Strips the technical support entry from the key list everywhere except non-Japanese Windows;
     * a null list is passed through unchanged.
     */
    public String getMenuElementKeys(String menu) {

        String itemKeys = super.getMenuElementKeys(menu);

        if (itemKeys != null) {
            StringBuffer modifiedKeys = new StringBuffer(itemKeys);
            if (!RuntimePlatform.isWindows() || RuntimeLocale.isJapanese()) { // only display the product support link for non-Japanese Windows installs
                // remove the support option
                int indexOfSupport = modifiedKeys.indexOf(TECHNICAL_SUPPORT_KEY);
                if (indexOfSupport >= 0) {
                    // Only the first occurrence of the key text is removed.
                    modifiedKeys.delete(indexOfSupport, indexOfSupport + TECHNICAL_SUPPORT_KEY.length());
                }
            }
            return modifiedKeys.toString();
        } else {
            return itemKeys;
        }
    }
}
