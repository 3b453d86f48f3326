// Stand-in for the framework's model with children.
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public interface WmiCompositeModel extends WmiModel {
    int getChildCount() throws WmiNoReadAccessException;

    WmiModel getChild(int index) throws WmiNoReadAccessException;

    int indexOf(WmiModel child) throws WmiNoReadAccessException;

    void appendChild(WmiModel child) throws WmiNoWriteAccessException;

    void appendChildren(WmiModel[] children) throws WmiNoWriteAccessException;

    void addChild(WmiModel child, int index) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;

    void addChildren(WmiModel[] children, int index) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;

    void removeChild(int index) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;

    void removeChild(WmiModel child) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;

    void removeChildren(int start, int count) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;

    void replaceChild(WmiModel child, int index) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;

    void replaceChildren(WmiModel[] children) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;

    void replaceChildren(WmiModel[] children, int start, int count) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException;
}
