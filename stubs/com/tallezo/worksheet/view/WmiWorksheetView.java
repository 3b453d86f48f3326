// Stand-in for the worksheet host's document view: an interactive view of a worksheet model,
// which can also show a help page (HTML) in place of the worksheet content.
package com.tallezo.worksheet.view;

import com.tallezo.mathdoc.controller.WmiDocumentType;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.view.WmiInteractiveDocumentView;
import com.tallezo.worksheet.controller.WmiWorksheetViewFactory;
import com.tallezo.worksheet.help.WmiHelpManager;
import com.tallezo.worksheet.model.WmiWorksheetModel;
import com.tallezo.worksheet.util.WmiWorksheetUrlBrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyListener;

import javax.swing.JEditorPane;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class WmiWorksheetView extends WmiInteractiveDocumentView implements Scrollable {
    private static final long serialVersionUID = 1L;

    public static final String HELP_LINK_PREFIX = "Help:";

    /** The worksheet document type; its commands fall back to the general document's. */
    public static final WmiDocumentType DOCUMENT_TYPE = new WmiDocumentType() {
        public String getDocumentType() {
            return "Worksheet";
        }

        public String getDocumentTagAfter(String tagName) {
            return getDocumentType().equals(tagName) ? MATH_DOCUMENT_TYPE : super.getDocumentTagAfter(tagName);
        }
    };

    private static final float BASE_FONT_SIZE = 12f;

    private JEditorPane pagePane;
    private int pageZoom = 100;

    public WmiWorksheetView() {
        this(new WmiWorksheetModel(), new WmiWorksheetViewFactory());
    }

    public WmiWorksheetView(WmiMathDocumentModel model, WmiViewFactory factory) {
        super(model, factory, null, true);
    }

    public WmiDocumentType getDocumentType() {
        return DOCUMENT_TYPE;
    }

    /** Replaces the view's key listeners by the given one (none for null). */
    public void replaceKeyListener(KeyListener listener) {
        for (KeyListener old : getKeyListeners()) {
            removeKeyListener(old);
        }
        if (listener != null) {
            addKeyListener(listener);
        }
    }

    /** Shows an HTML page in this view; links "Help:topic" open that help topic. */
    public void showPage(String html) {
        if (pagePane == null) {
            pagePane = new JEditorPane();
            pagePane.setEditable(false);
            pagePane.setContentType("text/html");
            pagePane.addHyperlinkListener(new HyperlinkListener() {
                public void hyperlinkUpdate(HyperlinkEvent e) {
                    if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                        followLink(e.getDescription());
                    }
                }
            });
            setLayout(new BorderLayout());
            add(pagePane, BorderLayout.CENTER);
            setPageZoom(pageZoom);
        }
        pagePane.setText(html != null ? html : "");
        pagePane.setCaretPosition(0);
        revalidate();
        repaint();
    }

    private void followLink(String target) {
        if (target == null) {
            return;
        }
        if (target.startsWith(HELP_LINK_PREFIX)) {
            WmiHelpManager.getInstance().loadTopicIntoView(target.substring(HELP_LINK_PREFIX.length()), this);
        } else if (target.startsWith("#") && pagePane != null) {
            pagePane.scrollToReference(target.substring(1));
        } else {
            new WmiWorksheetUrlBrowser().launchBrowser(target);
        }
    }

    /** Shows the help page at the given size in percent. */
    public void setPageZoom(int percent) {
        pageZoom = percent;
        if (pagePane != null) {
            pagePane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
            pagePane.setFont(pagePane.getFont().deriveFont(BASE_FONT_SIZE * percent / 100f));
            revalidate();
            repaint();
        }
    }

    public int getPageZoom() {
        return pageZoom;
    }

    /** The pane showing the help page, or null when the view shows worksheet content. */
    public JEditorPane getPagePane() {
        return pagePane;
    }

    public Dimension getPreferredSize() {
        return pagePane != null ? pagePane.getPreferredSize() : super.getPreferredSize();
    }

    public Dimension getPreferredScrollableViewportSize() {
        return getPreferredSize();
    }

    public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
        return 16;
    }

    public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
        return orientation == SwingConstants.VERTICAL ? visible.height : visible.width;
    }

    /** A help page is as wide as the viewport, so its text wraps. */
    public boolean getScrollableTracksViewportWidth() {
        return pagePane != null;
    }

    public boolean getScrollableTracksViewportHeight() {
        return false;
    }
}
