// Stand-in for the framework's selection: what part of a document view is selected.
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;

public interface WmiSelection {
    enum SelectionType { None, Partial, Full }

    SelectionType contains(WmiView view);

    boolean contains(WmiView view, int offset);

    WmiInteractiveDocumentView getSourceDocument();

    WmiModel getStartModel();

    int getStartOffset();

    WmiModel getEndModel();

    int getEndOffset();

    WmiModelPosition getIntervalStart();

    WmiModelPosition getIntervalEnd();

    void deleteSelection() throws WmiNoReadAccessException;

    void replaceSelection(String text) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    void resync() throws WmiNoReadAccessException;
}
