// Stand-in for the framework's contextual menu: a menu built from a resource bundle (items under
// "name.menu"), which also names the model tags it serves under "name.modeltags".
package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.controller.WmiMenu;
import com.tallezo.mathdoc.util.WmiResourcePackage;

public class WmiContextualMenu extends WmiMenu {

    private static final long serialVersionUID = 1L;

    private static final String MODEL_TAGS_KEY = ".modeltags";

    public WmiContextualMenu(String name, String resourcePath) {
        super(name, resourcePath);
        buildMenu();
    }

    /** Rebuilds the items from the bundle, dropping any added since. */
    public void buildMenu() {
        super.buildMenu();
    }

    /** The comma separated names of the model tags this menu is shown for, or null. */
    public String getModelTagString() {
        WmiResourcePackage bundle = getMenuResourceBundle();
        return bundle != null ? bundle.getStringForKey(menuName + MODEL_TAGS_KEY) : null;
    }
}
