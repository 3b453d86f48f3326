// Stand-in for the worksheet's help search result: one help topic and the store holding it.
package com.tallezo.worksheet.help.database;

import com.tallezo.worksheet.help.database.file.WmiHelpFileDatabaseFile;

public class WmiHelpSearchResult {
    private final String topicName;
    private final WmiHelpFileDatabaseFile store;

    public WmiHelpSearchResult(String topicName, WmiHelpFileDatabaseFile store) {
        this.topicName = topicName;
        this.store = store;
    }

    public String getTopicName() {
        return topicName;
    }

    public WmiHelpFileDatabaseFile getDatabaseStore() {
        return store;
    }

    /** The page text (HTML) of the topic. */
    public String getContents() {
        return store.getContents(topicName);
    }
}
