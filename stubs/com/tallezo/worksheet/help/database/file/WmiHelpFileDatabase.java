// Stand-in for the worksheet's file help database: queries topics over help stores on disk.
package com.tallezo.worksheet.help.database.file;

import com.tallezo.worksheet.help.database.WmiHelpDatabase;
import com.tallezo.worksheet.help.database.WmiHelpDatabaseException;
import com.tallezo.worksheet.help.database.WmiHelpSearchResult;
import com.tallezo.worksheet.help.database.WmiHelpSearchResultSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WmiHelpFileDatabase extends WmiHelpDatabase {
    private final List<WmiHelpFileDatabaseFile> stores = new ArrayList<WmiHelpFileDatabaseFile>();

    public WmiHelpFileDatabase() {
    }

    public synchronized void addDatabaseStore(String path) throws WmiHelpDatabaseException {
        for (WmiHelpFileDatabaseFile store : stores) {
            if (store.getName().equals(path)) {
                return;
            }
        }
        stores.add(new WmiHelpFileDatabaseFile(path));
    }

    public synchronized List getDatabaseStores() {
        return new ArrayList<WmiHelpFileDatabaseFile>(stores);
    }

    /**
     * Exact topic names match first; then topics that extend the query as a group
     * ("a,b" finds "a,b,c"); then topics whose name matches ignoring case or whose last part
     * equals the query's last part.
     */
    public synchronized WmiHelpSearchResultSet topicQuery(String topic) {
        WmiHelpSearchResultSet resultSet = new WmiHelpSearchResultSet();
        if (topic == null) {
            return resultSet;
        }
        String query = topic.trim();
        String lower = query.toLowerCase(Locale.ROOT);
        String lastPart = lower.substring(lower.lastIndexOf(',') + 1);
        for (WmiHelpFileDatabaseFile store : stores) {
            for (String name : store.getTopicNames()) {
                String candidate = name.toLowerCase(Locale.ROOT);
                int matchCase = WmiHelpSearchResultSet.NO_MATCH;
                if (name.equals(query)) {
                    matchCase = WmiHelpSearchResultSet.EXACT_MATCH;
                } else if (name.startsWith(query + ",")) {
                    matchCase = WmiHelpSearchResultSet.PREFIX_MATCH;
                } else if (candidate.equals(lower) || candidate.substring(candidate.lastIndexOf(',') + 1).equals(lastPart)) {
                    matchCase = WmiHelpSearchResultSet.SIMILAR_MATCH;
                }
                if (matchCase != WmiHelpSearchResultSet.NO_MATCH) {
                    resultSet.addResult(new WmiHelpSearchResult(name, store), matchCase);
                }
            }
        }
        return resultSet;
    }
}
