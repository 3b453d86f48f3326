// Stand-in for the framework's import action base class: does nothing at either end; actions
// override the ends they need.
package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public class WmiImportActionProxy implements WmiImportAction {

    public WmiImportActionProxy() {
    }

    public void beginAction(WmiImportParser parser, Object data) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    }

    public void endAction(WmiImportParser parser, Object data) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    }
}
