// Stand-in for the framework's web browser launcher: opens a URL in the desktop's browser.
package com.tallezo.mathdoc.util;

import java.awt.Desktop;
import java.net.URI;

public class WmiUrlBrowser {

    public WmiUrlBrowser() {
    }

    /**
     * Opens the URL with the desktop's browser, or the platform's opener command.
     *
     * @return true when a browser was started
     */
    public boolean launchBrowser(String url) {
        if (url == null) {
            return false;
        }
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(url));
                return true;
            }
            String os = System.getProperty("os.name", "").toLowerCase();
            String[] command;
            if (os.startsWith("windows")) {
                command = new String[] { "rundll32", "url.dll,FileProtocolHandler", url };
            } else if (os.startsWith("mac")) {
                command = new String[] { "open", url };
            } else {
                command = new String[] { "xdg-open", url };
            }
            Runtime.getRuntime().exec(command);
            return true;
        } catch (Exception e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            return false;
        }
    }
}
