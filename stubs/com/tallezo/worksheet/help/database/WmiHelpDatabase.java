// Stand-in for the worksheet's help database: the help stores known to the program and the
// topic queries run over them.
package com.tallezo.worksheet.help.database;

import com.tallezo.worksheet.help.database.file.WmiHelpFileDatabase;

import java.util.List;

public abstract class WmiHelpDatabase {
    private static WmiHelpDatabase instance;

    public static synchronized WmiHelpDatabase getInstance() {
        if (instance == null) {
            instance = new WmiHelpFileDatabase();
        }
        return instance;
    }

    public abstract void addDatabaseStore(String path) throws WmiHelpDatabaseException;

    public abstract List getDatabaseStores();

    public abstract WmiHelpSearchResultSet topicQuery(String topic);
}
