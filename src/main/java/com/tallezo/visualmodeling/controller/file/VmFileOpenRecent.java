/*
 * Opens one recent-file slot: instead of prompting, getLoadFilename reads the path stored under
 * property MRU<pos> in the file category, and the inherited open flow loads that path. Each time
 * the enclosing menu is selected, the listener reads the slot again and either shows or removes
 * the item.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.application.VmProperties;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class VmFileOpenRecent
    extends VmFileOpen
{

    /**
     * Zero-based slot index, matched to property key MRU<pos>.
     */
    private int pos;

    public VmFileOpenRecent(int i)
    {
        super("File.Open_Recent.MRU"+i);
        this.pos = i;
    }

    
    public boolean isEnabled(WmiView view)
    {
        return true;
    }
    
    
    public String getLoadFilename()
    {
        return VmProperties.getProperty("file", "MRU" + pos);
    }


    public void addMenuListeners(JMenu menu, JMenuItem item)
    {
        super.addMenuListeners(menu, item);
        menu.addMenuListener(new OpenRecentMenuListener(menu, item, this));
    }

    private static class OpenRecentMenuListener
        implements MenuListener
    {
        private JMenu menu;
        private JMenuItem item;
        private VmFileOpenRecent cmd;

        public OpenRecentMenuListener(JMenu menu, JMenuItem item, VmFileOpenRecent cmd)
        {
            this.menu = menu;
            this.item = item;
            this.cmd = cmd;
        }

        public void menuCanceled(MenuEvent arg0)
        {
            // empty
        }

        public void menuDeselected(MenuEvent arg0)
        {
            // empty
        }

        public void menuSelected(MenuEvent arg0)
        {
            String mruEntry = cmd.getLoadFilename();
            boolean validEntry = mruEntry != null && mruEntry.length() > 0;
            if (validEntry == true)
            {
                // The label is 1-based: slot 2 holding /x/a.msim reads "3 /x/a.msim".
                String fileMenuText = Integer.toString(cmd.pos + 1) + " " + mruEntry;
                item.setText(fileMenuText);
                // Swing moves an item already in the menu rather than duplicating it, so repeated
                // selection keeps one copy.
                menu.add(item, 0);
            }
            else
            {
                // An empty or missing slot hides its item.
                menu.remove(item);
            }
        }
    }
}
