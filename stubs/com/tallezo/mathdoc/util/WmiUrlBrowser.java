// Stand-in for the framework's web browser launcher: opens a URL in the desktop's browser.
package com.tallezo.mathdoc.util;

import java.awt.Desktop;
import java.net.URI;

public class WmiUrlBrowser {

    public WmiUrlBrowser() {
    }

    /**
     * Opens the URL with the desktop's browser.
     *
     * @return true when a browser was started
     */
    public boolean launchBrowser(String url) {
        if (url == null || !Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            return false;
        }
        try {
            Desktop.getDesktop().browse(new URI(url));
            return true;
        } catch (Exception e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            return false;
        }
    }
}
