/*
 * Filters which help database stores the navigator tab shows, using a static set of store names
 * shared by every instance. Stores are registered through addDBStore and pruned to the display
 * language by applyLanguagePruning. The set is then consulted both when deciding whether a help
 * key is shown and when gathering table-of-contents entries.
 */
package com.tallezo.visualmodeling.controller.help;

import com.tallezo.util.RuntimeLocale;
import com.tallezo.worksheet.help.WmiHelpKey;
import com.tallezo.worksheet.help.WmiHelpNavigatorTab;
import com.tallezo.worksheet.help.WmiHelpWindow;
import com.tallezo.worksheet.help.database.WmiHelpDatabase;
import com.tallezo.worksheet.help.database.file.WmiHelpFileDatabaseFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class VmHelpNavigator extends WmiHelpNavigatorTab {

    /**
     * Static, so registrations and pruning affect all navigator tabs alike.
     */
    private static Set<String> _dbStores = new HashSet<String>();

    public VmHelpNavigator(WmiHelpWindow owningWindow, WmiHelpDatabase helpDb) {
        super(owningWindow, helpDb);
    }

    protected String getPrefix() {
        return "";
    }

    public boolean shouldBeDisplayed(WmiHelpKey helpKey) {
        String dbName = helpKey.getDatabaseStore().getName();
        return _dbStores.contains(dbName);
    }

    public static void addDBStore(String store) {
        _dbStores.add(store);
    }

    // Drops the database stores whose language suffix does not match the display language
    public static void applyLanguagePruning() {
        List<String> toBeRemoved = new ArrayList<String>();

        Locale locale = RuntimeLocale.getDisplayLocale();
        String language = locale != null ? locale.getLanguage() : "en";

        // A stored name such as "/help/Lib_fr.hdb" reduces to "Lib_fr". Its third-from-last
        // character is '_', so "fr" is compared with the language, and under "en" the store is
        // dropped. Names without such a suffix are kept. Removal waits until after the loop
        // because deleting from the set while iterating it would throw a
        // ConcurrentModificationException.
        for (String databaseName : _dbStores) {

            String dbName = new File(databaseName).getName();
            // remove the file extension, in the expected pattern, if it exists
            int index = dbName.indexOf(".");
            if (index > 0) {
                dbName = dbName.substring(0, index);
            }

            if (dbName.length() > 3 && dbName.charAt(dbName.length() - 3) == '_') {
                if (!dbName.substring(dbName.length() - 2).equals(language)) {
                    // the database to be removed does not match the current language object
                    toBeRemoved.add(databaseName);
                }
            }
        }

        for (String databaseName : toBeRemoved) {
            _dbStores.remove(databaseName);
        }
    }

    public List getTableOfContentsEntries(String topic) {
        List entries = new ArrayList();

        // Only file-backed stores whose name is in the set contribute, and null table-of-contents
        // lists are skipped.
        for (Object dbObj : m_helpDb.getDatabaseStores()) {
            if (dbObj instanceof WmiHelpFileDatabaseFile) {
                WmiHelpFileDatabaseFile file = ((WmiHelpFileDatabaseFile) dbObj);
                String name = file.getName();
                if (_dbStores.contains(name)) {
                    List tocEntries = file.listTableOfContents(topic);
                    if (tocEntries != null) {
                        entries.addAll(tocEntries);
                    }
                }
            }
        }
        return entries;
    }
}
