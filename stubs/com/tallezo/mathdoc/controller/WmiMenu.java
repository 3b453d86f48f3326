// Stand-in for the framework's resource-built menu: its title and items come from a bundle
// ("Name.label" is the title, "Name.menu" the space separated item keys, "-" a separator).
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.util.StringTokenizer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

public class WmiMenu extends JMenu {

    private static final long serialVersionUID = 1L;

    /** Suffix of the key listing the item keys of a menu. */
    private static final String MENU_KEY = ".menu";
    /** Suffix of the key giving the title of a menu. */
    private static final String LABEL_KEY = ".label";
    /** Suffix of the key naming another registered command an item stands for. */
    private static final String PROXY_KEY = ".proxy";
    /** Suffix of the key naming the class of the command an item stands for. */
    private static final String PROXY_CLASS_KEY = ".proxyclass";

    protected String menuName;
    protected String menuResourcePath;
    private WmiResourcePackage _bundle;

    public WmiMenu() {
    }

    public WmiMenu(String name, String resourcePath) {
        initialize(name, resourcePath);
    }

    /**
     * Sets the menu name and bundle and the title read from "name.label" ('~' marks the mnemonic).
     */
    protected void initialize(String name, String resourcePath) {
        menuName = name;
        menuResourcePath = resourcePath;
        _bundle = null;
        String label = getMenuResourceBundle() != null ? getMenuResourceBundle().getStringForKey(name + LABEL_KEY) : null;
        if (label == null) {
            label = name;
        }
        int tilde = label.indexOf('~');
        if (tilde >= 0 && tilde + 1 < label.length()) {
            setMnemonic(label.charAt(tilde + 1));
        }
        setText(label.replace("~", ""));
    }

    protected WmiResourcePackage getMenuResourceBundle() {
        if (_bundle == null && menuResourcePath != null) {
            _bundle = WmiResourcePackage.getResourcePackage(menuResourcePath);
        }
        return _bundle;
    }

    private String getBundleString(String key) {
        WmiResourcePackage bundle = getMenuResourceBundle();
        return bundle != null ? bundle.getStringForKey(key) : null;
    }

    /**
     * The space separated item keys of the named menu, or null.
     */
    public String getMenuElementKeys(String menu) {
        return getBundleString(menu + MENU_KEY);
    }

    /**
     * The name of the registered command the item key stands for, or null.
     */
    protected String getProxiedCommandForKey(String commandKey) {
        return getBundleString(commandKey + PROXY_KEY);
    }

    /**
     * The class name of the command the item key stands for, or null.
     */
    protected String getFullyQualifiedProxiedCommandForKey(String commandKey) {
        return getBundleString(commandKey + PROXY_CLASS_KEY);
    }

    /**
     * Creates the command of the named class (which registers it) and returns a proxy for it.
     */
    protected WmiCommandProxy createProxiedCommandForFullyQualifiedKey(String className) {
        try {
            Object command = Class.forName(className).getDeclaredConstructor().newInstance();
            if (command instanceof WmiCommand) {
                return WmiCommand.getCommandProxy(((WmiCommand) command).getName());
            }
        } catch (Exception e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
        }
        return null;
    }

    /**
     * The command for an item of a menu: the registered "menu.item" command.
     */
    protected WmiCommand getCommand(String menuCommand, String menuItem) {
        return WmiCommand.getCommandInstance(menuCommand + "." + menuItem);
    }

    /**
     * Fills the menu from its item keys: "-" is a separator, a key with its own item list a sub
     * menu, any other key a command item (skipped when no command is found).
     */
    protected void buildMenu() {
        removeAll();
        String keys = getMenuElementKeys(menuName);
        if (keys == null) {
            return;
        }
        StringTokenizer tokens = new StringTokenizer(keys);
        while (tokens.hasMoreTokens()) {
            String key = tokens.nextToken();
            String fullKey = menuName + "." + key;
            if (key.equals("-")) {
                addSeparator();
            } else if (getMenuElementKeys(fullKey) != null) {
                JMenu sub = createMenuForItem(fullKey);
                if (sub != null) {
                    add(sub);
                }
            } else {
                WmiCommand command = getCommand(menuName, key);
                if (command == null) {
                    String proxied = getProxiedCommandForKey(fullKey);
                    if (proxied != null) {
                        command = WmiCommand.getCommandProxy(proxied);
                    }
                }
                if (command == null) {
                    String className = getFullyQualifiedProxiedCommandForKey(fullKey);
                    if (className != null) {
                        command = createProxiedCommandForFullyQualifiedKey(className);
                    }
                }
                if (command != null) {
                    createMenuItem(command, this);
                }
            }
        }
    }

    /**
     * Builds the sub menu of the given full name from the same bundle.
     */
    protected JMenu createMenuForItem(String name) {
        WmiMenu menu = new WmiMenu(name, menuResourcePath);
        menu.buildMenu();
        return menu;
    }

    protected JMenuItem createMenuItem(WmiCommand command, JMenu menu) {
        JMenuItem item = command.createMenuItem();
        menu.add(item);
        command.addMenuListeners(menu, item);
        return item;
    }
}
