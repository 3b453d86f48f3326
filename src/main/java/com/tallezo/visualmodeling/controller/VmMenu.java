/*
 * Keeps one static map from command names to WmiCommand objects, shared by every VmMenu. When a
 * menu is built, it fills the map from the commands its resource bundle creates, then builds the
 * menu. The map can also be filled by explicit registration, and it is read per instance with a
 * "command.item" key or statically by name.
 */
package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiMenu;

import java.util.HashMap;
import java.util.Iterator;

public class VmMenu extends WmiMenu
{
    private static final long serialVersionUID = 3116884754802383853L;
    private static HashMap<String,WmiCommand> _commandMap = new HashMap<String,WmiCommand>();
    
    protected void buildMenu()
    {
        // This must run first so the bundle's commands are already in the map when the superclass
        // builds the menu.
        this.instantiateClasses();
        super.buildMenu();
    }
    
    protected void instantiateClasses(){
        // Collect a map of the WmiCommands instantiated by the menu resource bundle.
        HashMap instantiationMap = new HashMap();
        this.getMenuResourceBundle().instantiateClasses(instantiationMap);

        Iterator<String> cmds = instantiationMap.keySet().iterator();
        while (cmds.hasNext()) {
            String key = cmds.next();
            WmiCommand instPtr = (WmiCommand)instantiationMap.get(key);

            // Replace any command already registered under the same name.
            String name = instPtr.getName();
            // The map is keyed by the command's own name, not the bundle key, so a later command
            // with the same name replaces an earlier one.
            _commandMap.put(name, instPtr);
        }    
    }
    
    public void registerClass(String name, WmiCommand command)
    {
        _commandMap.put(name, command);
    }

    
    protected WmiCommand getCommand(String menuCommand, String menuItem)
    {
        // For example, "File" and "Open" give the key "File.Open".
        String key = menuCommand + "." + menuItem;
        return _commandMap.get(key);
    }
    
    public static WmiCommand getCommand(String name)
    {
        return _commandMap.get(name);
    }
}
