/*
 * Builds the File menu from its resource bundle and adds one open-recent command per MRU slot.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.visualmodeling.controller.VmMenu;

public class VmFileMenu
    extends VmMenu
{

    private static final long serialVersionUID = 2241822927200680210L;


    public VmFileMenu()
    {
        initialize("File", "com.tallezo.visualmodeling.controller.file.resources.File");
        buildMenu();
    }


    protected void instantiateClasses()
    {
        super.instantiateClasses();

        // Slot i is registered under key File.MRU<i>, for slots 0 through MAX_MRU_COUNT - 1.
        for (int i = 0; i < VmFileMRU.MAX_MRU_COUNT; i++)
        {
            registerClass("File.MRU" + i, new VmFileOpenRecent(i));
        }
    }
}
