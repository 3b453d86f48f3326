// Stand-in for the framework's activation manager: supplies the "invalid licence" dialog. It
// activates nothing and makes no key; the licence folder and product code it is given go unused.
package com.tallezo.mathdoc.activation;

import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

public class WmiActivationManager {

    private WmiActivationManager() {
    }

    public static void setBinPath(String path) {
    }

    public static void setProductCode(String code) {
    }

    /**
     * Tells the user that no valid licence was found. Its buttons are the web store (see
     * webStoreAction) and Cancel.
     */
    public static class ActivationInvalidLicenseDialog extends WmiMessageDialog {

        private static final long serialVersionUID = 1L;

        private static final String ACTIVATION_RESOURCES = "com.tallezo.mathdoc.activation.resources.Activation";

        public ActivationInvalidLicenseDialog(String title, String message, JFrame parent, String resourcePath) {
            super(resourcePath != null ? resourcePath : ACTIVATION_RESOURCES, parent);
            setTitle(title);
            this.message = message;
            setMessageType(102);
            setOptionType(1);
        }

        protected Component[] initializeButtons() {
            WmiDialogButton storeButton = createButton("Activation.webstore.button");
            storeButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    webStoreAction();
                }
            });
            return new Component[] { storeButton, createCancelButton() };
        }

        /** Opens the product's web store; nothing to open for this stand-in. */
        protected void webStoreAction() {
        }
    }
}
