// Stand-in for the framework's accessor of one named property of an embedded component.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;

public interface WmiPropertyManager {
    Object getProperty() throws WmiPropertyException, WmiNoReadAccessException;

    boolean setProperty(Object value) throws WmiPropertyException, WmiNoReadAccessException, WmiNoWriteAccessException;

    boolean resetProperty() throws WmiPropertyException, WmiNoReadAccessException, WmiNoWriteAccessException;
}
