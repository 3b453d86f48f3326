// Stand-in for the worksheet's change event: what happened (an id) to which object (the source).
package com.tallezo.worksheet.application;

import java.util.EventObject;

public class WmiWorksheetChangeEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final int _id;

    public WmiWorksheetChangeEvent(Object source, int id) {
        super(source);
        _id = id;
    }

    public int getID() {
        return _id;
    }
}
