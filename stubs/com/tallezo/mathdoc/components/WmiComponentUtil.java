// Stand-in for the framework's component helpers: loads images from the classpath and reads the
// mnemonic marked with '~' in a menu text.
package com.tallezo.mathdoc.components;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

public class WmiComponentUtil {

    private WmiComponentUtil() {
    }

    /** The image at a classpath location (with or without a leading '/'), or null when there is none. */
    public static ImageIcon getImageIcon(String path) {
        if (path == null) {
            return null;
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        ClassLoader loader = WmiComponentUtil.class.getClassLoader();
        URL url = loader != null ? loader.getResource(name) : ClassLoader.getSystemResource(name);
        return url != null ? new ImageIcon(url) : null;
    }

    public static Image getImage(String path) {
        ImageIcon icon = getImageIcon(path);
        return icon != null ? icon.getImage() : null;
    }

    /** The character after the first '~' of a menu text, or null when it has none. */
    public static String getMnemonic(String text) {
        if (text == null) {
            return null;
        }
        int index = text.indexOf('~');
        return (index >= 0 && index + 1 < text.length()) ? text.substring(index + 1, index + 2) : null;
    }
}
