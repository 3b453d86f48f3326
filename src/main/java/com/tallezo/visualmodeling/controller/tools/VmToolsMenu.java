package com.tallezo.visualmodeling.controller.tools;

import com.tallezo.maplesim.plugin.MapleSimMenuConfiguration;
import com.tallezo.maplesim.plugin.MapleSimPlugin;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.MapleSimPluginMenu;
import com.tallezo.maplesim.plugin.MapleSimPluginVisitor;
import com.tallezo.visualmodeling.controller.VmMenu;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * <p>VmToolsMenu class.</p>
 * <p/>
 * The MapleSim tool's menu, which displays menu items added to the main tools
 * menu by installed plugins. If there is only a single menu added off of the
 * top level menu, that menu is incorporated into this menu to avoid an
 * extra level of nesting.
 * <p/>
 */

public class VmToolsMenu extends VmMenu implements MapleSimPluginVisitor {

    private static final long serialVersionUID = 7421929235265975525L;

    // resources
    public static final String RESOURCES = "com.tallezo.visualmodeling.controller.tools.resources.Tools";

    /**
     * Plugins must be registered before visitAll, otherwise there is nothing to visit and the menu
     * stays empty and hidden.
     */
    public VmToolsMenu() {
        super();
        initialize("Tools", RESOURCES);
        MapleSimPluginFactory.registerPlugins();
        MapleSimPluginFactory.visitAll(this);
        // look for single submenu and move it here to avoid extra layer of hierarchy
        int nitems = getItemCount();
        if (nitems == 0) {
            setVisible(false); // don't show it if the menu is empty
        } else {
            // if only one item and is a menu, replace it with its submenu
            if (nitems == 1) {
                // This collapses a lone top-level submenu into this menu, which takes over the
                // submenu's title and items.
                JMenuItem item = getItem(0);
                if (item instanceof JMenu) {
                    JMenu submenu = (JMenu) item;
                    //--- remove submenu from top-level
                    remove(0);
                    //--- move items from submenu
                    while (submenu.getItemCount() > 0) {
                        // Each item is removed from the submenu before being added here, because a
                        // Swing component can have only one parent. Index 0 is read each time
                        // because the list shifts after every removal.
                        JMenuItem subitem = submenu.getItem(0);
                        submenu.remove(0);
                        add(subitem);
                    }
                    // update title and register menu listener
                    setText(submenu.getText());
                    MapleSimPluginMenu.addMenuListener(this);
                }
            }
        }
    }

    public void visit(MapleSimPlugin plugin) {
        String[] menus = plugin.getMenus();
        for (String menu : menus) {
            MapleSimMenuConfiguration config =
                    plugin.getMenu(menu);
            if (config.getParent() == null && config.getContext() == null) {
                // Only menus with no parent and no context are placed at the top level of the
                // tools menu.
                add(MapleSimPluginMenu.createMenu(plugin, config));
            }
        }
    }
}
