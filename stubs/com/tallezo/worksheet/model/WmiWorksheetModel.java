// Stand-in for the worksheet's document model: a document with named styles and a manager of
// its addressable (embedded) components.
package com.tallezo.worksheet.model;

import com.tallezo.mathdoc.controller.WmiAddressableContentManager;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

import java.util.HashMap;
import java.util.Map;

public class WmiWorksheetModel extends WmiMathDocumentModel {
    public static final int CHARACTER_STYLE = 0;
    public static final int LAYOUT_STYLE = 1;

    private final Map<String, WmiAttributeSet> characterStyles = new HashMap<String, WmiAttributeSet>();
    private final Map<String, WmiAttributeSet> layoutStyles = new HashMap<String, WmiAttributeSet>();
    private WmiAddressableContentManager contentManager;

    public WmiWorksheetModel() {
        super();
    }

    public WmiModelTag getTag() {
        return WmiWorksheetTag.WORKSHEET;
    }

    public WmiAddressableContentManager getAddressableContentManager() {
        if (contentManager == null) {
            contentManager = new WmiAddressableContentManager(this);
        }
        return contentManager;
    }

    public WmiAttributeSet getStyle(int kind, String name) {
        return (kind == LAYOUT_STYLE ? layoutStyles : characterStyles).get(name);
    }

    public void addStyle(int kind, String name, WmiAttributeSet style) {
        (kind == LAYOUT_STYLE ? layoutStyles : characterStyles).put(name, style);
    }

    /** The named styles of one kind (CHARACTER_STYLE or LAYOUT_STYLE). */
    public Map<String, WmiAttributeSet> getStyles(int kind) {
        return kind == LAYOUT_STYLE ? layoutStyles : characterStyles;
    }
}
