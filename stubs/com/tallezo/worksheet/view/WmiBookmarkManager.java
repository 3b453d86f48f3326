// Stand-in for the worksheet's bookmarks: named places in a worksheet (models with a "bookmark"
// attribute; in a help page shown in the view, its anchors).
package com.tallezo.worksheet.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JEditorPane;

public class WmiBookmarkManager {
    public static final String BOOKMARK_KEY = "bookmark";

    /** Puts each bookmark of the document (name to model) in the map. */
    public static void parseBookmarks(WmiModel document, Map bookmarks) throws WmiNoReadAccessException {
        Object name = document.getAttributesForRead().getAttribute(BOOKMARK_KEY);
        if (name != null) {
            bookmarks.put(name.toString(), document);
        }
        if (document instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) document;
            for (int i = 0; i < composite.getChildCount(); i++) {
                parseBookmarks(composite.getChild(i), bookmarks);
            }
        }
    }

    /** Scrolls the view to the named bookmark. */
    public static void goToBookmark(WmiMathDocumentView view, String name) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        JEditorPane pane = view instanceof WmiWorksheetView ? ((WmiWorksheetView) view).getPagePane() : null;
        if (pane != null) {
            pane.scrollToReference(name);
            return;
        }
        Map<String, WmiModel> bookmarks = new HashMap<String, WmiModel>();
        parseBookmarks(view.getModel(), bookmarks);
        WmiModel target = bookmarks.get(name);
        if (target == null) {
            return;
        }
        for (WmiModelObserver o = target.getObserver(); o != null; o = o.getNextObserver()) {
            if (o instanceof WmiPositionedView && ((WmiView) o).getDocumentView() == view) {
                WmiPositionedView pv = (WmiPositionedView) o;
                Point p = WmiViewUtil.getAbsoluteOffset(pv);
                view.scrollRectToVisible(new Rectangle(p.x, p.y, Math.max(1, pv.getWidth()), view.getVisibleRect().height));
                return;
            }
        }
    }
}
