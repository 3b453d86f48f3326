// Stand-in for the worksheet host's embedded-component model: a component placed in a worksheet,
// whose named properties are read and written through property managers. The host program is
// not rebuilt; this holds what the project's components need to run.
package com.tallezo.worksheet.model.embeddedcomponents;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractModel;
import com.tallezo.mathdoc.model.WmiAddressableContent;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiPropertyManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class WmiEmbeddedComponentModel extends WmiAbstractModel implements WmiAddressableContent {
    protected Map<String, WmiPropertyManager> propManagers = new HashMap<String, WmiPropertyManager>();

    public WmiEmbeddedComponentModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public abstract String getComponentType();

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new WmiEmbeddedComponentAttributeSet();
    }

    public void addPropertyManager(String name, WmiPropertyManager manager) {
        propManagers.put(name.toLowerCase(Locale.ROOT), manager);
    }

    public Object getProperty(String name) throws WmiNoReadAccessException {
        WmiPropertyManager manager = propManagers.get(name.toLowerCase(Locale.ROOT));
        try {
            return manager != null ? manager.getProperty() : null;
        } catch (WmiPropertyException e) {
            WmiErrorLog.log(e);
            return null;
        }
    }

    public boolean setProperty(String name, Object value) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiPropertyManager manager = propManagers.get(name.toLowerCase(Locale.ROOT));
        try {
            return manager != null && manager.setProperty(value);
        } catch (WmiPropertyException e) {
            WmiErrorLog.log(e);
            return false;
        }
    }

    public boolean resetProperty(String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiPropertyManager manager = propManagers.get(name.toLowerCase(Locale.ROOT));
        try {
            return manager != null && manager.resetProperty();
        } catch (WmiPropertyException e) {
            WmiErrorLog.log(e);
            return false;
        }
    }
}
