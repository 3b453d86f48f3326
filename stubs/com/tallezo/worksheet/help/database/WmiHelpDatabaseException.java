// Stand-in for the worksheet's help database error: a help store could not be read.
package com.tallezo.worksheet.help.database;

public class WmiHelpDatabaseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public WmiHelpDatabaseException(String message) {
        super(message);
    }

    public WmiHelpDatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
