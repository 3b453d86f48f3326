/*
 * Assembles the application's menu bar from five menus. JMenuBar shows them left to right in the
 * order they are added: File, Edit, View, Tools, Help.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.visualmodeling.controller.edit.VmEditMenu;
import com.tallezo.visualmodeling.controller.file.VmFileMenu;
import com.tallezo.visualmodeling.controller.help.VmHelpMenu;
import com.tallezo.visualmodeling.controller.tools.VmToolsMenu;
import com.tallezo.visualmodeling.controller.view.VmViewMenu;

import javax.swing.JMenuBar;

public class VmMenuBar extends JMenuBar
{
    private static final long serialVersionUID = 5762028063879959395L;

    public VmMenuBar()
    {
        super();
        this.add( new VmFileMenu() );
        this.add( new VmEditMenu() );
        this.add( new VmViewMenu() );
        this.add( new VmToolsMenu() );
        this.add( new VmHelpMenu() );
    }
}
