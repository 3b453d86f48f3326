// Stand-in for the framework's drawing container (a text box): a composite with a bounding box.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;

import java.awt.geom.Rectangle2D;

public interface G2DDrawingContainerModel extends WmiCompositeModel, G2DModel {
    Rectangle2D getBounds2D() throws WmiNoReadAccessException;

    GfxMutableArray getDataArrayForWrite() throws WmiNoReadAccessException, WmiNoWriteAccessException;

    void setDataArray(GfxArray data) throws WmiNoWriteAccessException;

    void setBoundingBox(float x, float y, float width, float height) throws WmiNoWriteAccessException;

    /** Keys of whether the width and the height are fixed. */
    interface G2DDrawingContainerAttributeKeys {
        WmiAttributeKey WIDTH_KEY = new WmiBooleanAttributeKey("fixedwidth", false) {
            public boolean getBooleanValue(WmiAttributeSet set) {
                return ((G2DDrawingContainerAttributeSet) set).isFixedWidth();
            }

            public void setBooleanValue(WmiAttributeSet set, boolean value) {
                ((G2DDrawingContainerAttributeSet) set).setFixedWidth(value);
            }
        };
        WmiAttributeKey HEIGHT_KEY = new WmiBooleanAttributeKey("fixedheight", false) {
            public boolean getBooleanValue(WmiAttributeSet set) {
                return ((G2DDrawingContainerAttributeSet) set).isFixedHeight();
            }

            public void setBooleanValue(WmiAttributeSet set, boolean value) {
                ((G2DDrawingContainerAttributeSet) set).setFixedHeight(value);
            }
        };
    }

    class G2DDrawingContainerAttributeSet extends G2DDefaultAttributeSet {
        private static final WmiAttributeKey[] KEYS = createExtendedKeySet(new G2DDefaultAttributeSet().getKeys(),
                new WmiAttributeKey[] {G2DDrawingContainerAttributeKeys.WIDTH_KEY, G2DDrawingContainerAttributeKeys.HEIGHT_KEY});
        private boolean _fixedWidth;
        private boolean _fixedHeight;

        public WmiAttributeKey[] getKeys() {
            return KEYS;
        }

        public boolean isFixedWidth() {
            return _fixedWidth;
        }

        public void setFixedWidth(boolean fixed) {
            _fixedWidth = fixed;
        }

        public boolean isFixedHeight() {
            return _fixedHeight;
        }

        public void setFixedHeight(boolean fixed) {
            _fixedHeight = fixed;
        }
    }
}
