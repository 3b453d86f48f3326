// Stand-in for the framework's manager of a document's addressable content (embedded
// components), found by walking the document; a component's address is its "id" attribute.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAddressableContent;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class WmiAddressableContentManager {

    /** The attribute holding the address of a component. */
    private static final String ADDRESS_ATTRIBUTE = "id";

    private final WmiModel _document;

    public WmiAddressableContentManager(WmiModel document) {
        _document = document;
    }

    /**
     * All addressable models of the document, in document order.
     */
    public Collection getComponentModels() throws WmiNoReadAccessException {
        List<WmiAddressableContent> found = new ArrayList<WmiAddressableContent>();
        collect(_document, found);
        return found;
    }

    /**
     * The addressable model whose address is the given name, or null.
     */
    public WmiAddressableContent findComponent(String name) throws WmiNoReadAccessException {
        if (name == null) {
            return null;
        }
        for (Object o : getComponentModels()) {
            if (o instanceof WmiModel) {
                WmiAttributeSet attributes = ((WmiModel) o).getAttributesForRead();
                Object address = attributes != null ? attributes.getAttribute(ADDRESS_ATTRIBUTE) : null;
                if (address != null && name.equals(address.toString())) {
                    return (WmiAddressableContent) o;
                }
            }
        }
        return null;
    }

    private static void collect(WmiModel model, List<WmiAddressableContent> found) throws WmiNoReadAccessException {
        if (model instanceof WmiAddressableContent) {
            found.add((WmiAddressableContent) model);
        }
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            for (int i = 0; i < composite.getChildCount(); i++) {
                collect(composite.getChild(i), found);
            }
        }
    }
}
