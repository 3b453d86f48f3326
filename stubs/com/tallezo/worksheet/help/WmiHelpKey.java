// Stand-in for the worksheet's help key: a topic name and the database store it was found in.
package com.tallezo.worksheet.help;

import com.tallezo.worksheet.help.database.file.WmiHelpFileDatabaseFile;

public class WmiHelpKey {
    private final String topic;
    private final WmiHelpFileDatabaseFile store;

    public WmiHelpKey(String topic, WmiHelpFileDatabaseFile store) {
        this.topic = topic;
        this.store = store;
    }

    public String getTopic() {
        return topic;
    }

    public WmiHelpFileDatabaseFile getDatabaseStore() {
        return store;
    }

    public String toString() {
        return topic;
    }
}
