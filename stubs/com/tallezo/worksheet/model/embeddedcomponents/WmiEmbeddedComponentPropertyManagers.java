// Stand-in for the worksheet host's common property managers of embedded components.
package com.tallezo.worksheet.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiPropertyManager;

public class WmiEmbeddedComponentPropertyManagers {

    /** Reads and writes an integer attribute of the component as an engine integer. */
    public static class IntegerAttributePropertyManager implements WmiPropertyManager {
        protected final WmiEmbeddedComponentModel model;
        protected final WmiAttributeKey key;

        public IntegerAttributePropertyManager(WmiEmbeddedComponentModel model, WmiAttributeKey key) {
            this.model = model;
            this.key = key;
        }

        public Object getProperty() throws WmiNoReadAccessException {
            Object value = model.getAttributesForRead().getAttribute(key);
            if (value == null) {
                return null;
            }
            return DagUtil.createIntDag(Integer.parseInt(value.toString().trim()));
        }

        public boolean setProperty(Object value) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            int size;
            if (value instanceof Dag && DagUtil.isInt((Dag) value)) {
                size = DagUtil.parseInt((Dag) value);
            } else if (value instanceof Number) {
                size = ((Number) value).intValue();
            } else {
                return false;
            }
            if (size <= 0) {
                return false;
            }
            model.addAttribute(key, Integer.valueOf(size));
            return true;
        }

        public boolean resetProperty() throws WmiNoReadAccessException, WmiNoWriteAccessException {
            return false;
        }
    }

    public static class PixelHeightPropertyManager extends IntegerAttributePropertyManager {
        public PixelHeightPropertyManager(WmiEmbeddedComponentModel model) {
            super(model, WmiEmbeddedComponentAttributeSet.PIXEL_HEIGHT_KEY);
        }
    }

    public static class PixelWidthPropertyManager extends IntegerAttributePropertyManager {
        public PixelWidthPropertyManager(WmiEmbeddedComponentModel model) {
            super(model, WmiEmbeddedComponentAttributeSet.PIXEL_WIDTH_KEY);
        }
    }
}
