// Stand-in for the framework's import parser: reads a document source into a model.
package com.tallezo.mathdoc.io;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.model.WmiCompositeModel;

import java.io.Reader;

public interface WmiImportParser {

    /**
     * Reads the source into the model, adding what it reads from the given child index on.
     *
     * @return true when the source was read
     */
    boolean parse(Reader source, WmiCompositeModel model, int index)
            throws WmiParseException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;
}
