/*
 * A menu built from a command class name and resource root, after first loading the command
 * classes listed in the Menu resource package.
 */
package com.tallezo.visualmodeling.msg.components;

import com.tallezo.mathdoc.controller.WmiMenu;
import com.tallezo.mathdoc.util.WmiResourcePackage;

public class MsgMenu extends WmiMenu {

    private static final long serialVersionUID = 347780918991975030L;

    public static final String RESOURCES = "com/tallezo/visualmodeling/msg/controller/resources/Menu";

    private static boolean commandsInitialized = false;

    static {
        // Runs once when the class is loaded, before any menu is built.
        if (!commandsInitialized) {
            WmiResourcePackage pkgFactory = WmiResourcePackage.getResourcePackage(RESOURCES);
            pkgFactory.instantiateClasses();
            commandsInitialized = true;
        }
    }

    public MsgMenu(String commandClassName, String resourceRoot) {
        super(commandClassName, resourceRoot);
        // Built in the constructor, once WmiMenu has taken the class name and resource root.
        buildMenu();
    }

}
