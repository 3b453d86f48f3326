// Stand-in for the worksheet's help navigator tab: the table of contents of the help database,
// listed for the help window; choosing a topic shows it there.
package com.tallezo.worksheet.help;

import com.tallezo.worksheet.help.database.WmiHelpDatabase;
import com.tallezo.worksheet.help.database.WmiHelpSearchResultSet;
import com.tallezo.worksheet.help.database.file.WmiHelpFileDatabaseFile;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class WmiHelpNavigatorTab extends JPanel {
    private static final long serialVersionUID = 1L;

    protected WmiHelpWindow m_owningWindow;
    protected WmiHelpDatabase m_helpDb;
    private final DefaultListModel<WmiHelpKey> entries = new DefaultListModel<WmiHelpKey>();
    private final JList<WmiHelpKey> list = new JList<WmiHelpKey>(entries);

    public WmiHelpNavigatorTab(WmiHelpWindow owningWindow, WmiHelpDatabase helpDb) {
        super(new BorderLayout());
        m_owningWindow = owningWindow;
        m_helpDb = helpDb;
        add(new JScrollPane(list), BorderLayout.CENTER);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                WmiHelpKey key = list.getSelectedValue();
                if (key != null && e.getClickCount() >= 1) {
                    WmiHelpManager.getInstance().processHelpPage(m_owningWindow, key.getTopic(), false,
                            WmiHelpSearchResultSet.EXACT_MATCH, true, null, true);
                }
            }
        });
    }

    /** The topic group the table of contents starts at. */
    protected String getPrefix() {
        return "";
    }

    /** Whether the topic is listed. */
    public boolean shouldBeDisplayed(WmiHelpKey helpKey) {
        return true;
    }

    /** The help keys of the topics under the topic, from every store of the database. */
    public List getTableOfContentsEntries(String topic) {
        List entries = new ArrayList();
        if (m_helpDb != null) {
            for (Object store : m_helpDb.getDatabaseStores()) {
                if (store instanceof WmiHelpFileDatabaseFile) {
                    entries.addAll(((WmiHelpFileDatabaseFile) store).listTableOfContents(topic));
                }
            }
        }
        return entries;
    }

    /** Fills the list again from the database. */
    public void refresh() {
        entries.clear();
        for (Object entry : getTableOfContentsEntries(getPrefix())) {
            if (entry instanceof WmiHelpKey && shouldBeDisplayed((WmiHelpKey) entry)) {
                entries.addElement((WmiHelpKey) entry);
            }
        }
    }

    public void addNotify() {
        super.addNotify();
        refresh();
    }
}
