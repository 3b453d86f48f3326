// Stand-in for the framework's tool bar button: a flat JButton, with the helpers that name and
// load tool bar icons ("name16.png" for small, "name24.png" for large icons).
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.platform.WmiToolBarButtonUIFactory;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.plaf.ButtonUI;

public class WmiToolBarButton extends JButton {

    private static final long serialVersionUID = 1L;

    private ButtonUI _customUI;

    public WmiToolBarButton() {
        setFocusable(false);
        setRolloverEnabled(true);
    }

    /** Gives the button its own look, kept when the look and feel changes. */
    public void installCustomUI(ButtonUI ui) {
        _customUI = ui;
        updateUI();
    }

    public void updateUI() {
        if (_customUI == null) {
            _customUI = WmiToolBarButtonUIFactory.createUI();
        }
        setUI(_customUI);
    }

    public static String getIconName(String iconKey, int iconSize, int height, boolean enabled) {
        return getIconName(iconKey, iconSize, height, enabled, false);
    }

    /**
     * The file name of a tool bar icon: the key, its size (16 for icon size 1, else 24), then
     * "_disabled" or "_rollover" for those states, and ".png". A key that has an extension is used as it is.
     */
    public static String getIconName(String iconKey, int iconSize, int height, boolean enabled, boolean rollover) {
        if (iconKey == null || iconKey.indexOf('.') >= 0) {
            return iconKey;
        }
        StringBuilder name = new StringBuilder(iconKey).append(iconSize == 1 ? "16" : "24");
        if (!enabled) {
            name.append("_disabled");
        } else if (rollover) {
            name.append("_rollover");
        }
        return name.append(".png").toString();
    }

    /**
     * The icon of that name in the directory (or else at the classpath root), scaled to the
     * height when it is positive; null when there is none.
     */
    public static ImageIcon getImageIcon(String directory, String name, int height) {
        if (name == null) {
            return null;
        }
        ClassLoader loader = WmiToolBarButton.class.getClassLoader();
        if (loader == null) {
            loader = ClassLoader.getSystemClassLoader();
        }
        // The folder may be written as a class path ("/com/x/resources") or a resource path ("com/x/resources/").
        String folder = directory == null ? null : directory.startsWith("/") ? directory.substring(1) : directory;
        URL url = folder != null ? loader.getResource(folder.isEmpty() || folder.endsWith("/") ? folder + name : folder + "/" + name) : null;
        if (url == null) {
            url = loader.getResource(name);
        }
        if (url == null) {
            return null;
        }
        ImageIcon icon = new ImageIcon(url);
        if (height > 0 && icon.getIconHeight() > 0 && icon.getIconHeight() != height) {
            int width = icon.getIconWidth() * height / icon.getIconHeight();
            icon = new ImageIcon(icon.getImage().getScaledInstance(width, height, Image.SCALE_SMOOTH));
        }
        return icon;
    }
}
