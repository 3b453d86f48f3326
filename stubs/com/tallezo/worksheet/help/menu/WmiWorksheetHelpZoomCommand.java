// Stand-in for the help window's zoom commands: show the help page at a given size.
package com.tallezo.worksheet.help.menu;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.worksheet.help.WmiHelpWindow;
import com.tallezo.worksheet.view.WmiWorksheetView;

import java.awt.event.ActionEvent;

public abstract class WmiWorksheetHelpZoomCommand extends WmiWorksheetHelpWindowCommand {
    private static final long serialVersionUID = 1L;

    private final int zoom;

    protected WmiWorksheetHelpZoomCommand(int zoom) {
        super("HelpView.Zoom" + zoom);
        this.zoom = zoom;
    }

    public int getType() {
        return 1;
    }

    private static WmiWorksheetView helpView(WmiHelpWindow window) {
        WmiView view = window != null ? window.getActiveView() : null;
        return view instanceof WmiWorksheetView ? (WmiWorksheetView) view : null;
    }

    public boolean isSelected(WmiMathDocumentView view) {
        return view instanceof WmiWorksheetView && ((WmiWorksheetView) view).getPageZoom() == zoom;
    }

    public void doCommand(ActionEvent e) {
        WmiWorksheetView view = helpView(getHelpWindow(e));
        if (view != null) {
            view.setPageZoom(zoom);
        }
    }

    public static class WmiHelpZoom50 extends WmiWorksheetHelpZoomCommand {
        private static final long serialVersionUID = 1L;

        public WmiHelpZoom50() {
            super(50);
        }
    }

    public static class WmiHelpZoom75 extends WmiWorksheetHelpZoomCommand {
        private static final long serialVersionUID = 1L;

        public WmiHelpZoom75() {
            super(75);
        }
    }

    public static class WmiHelpZoom100 extends WmiWorksheetHelpZoomCommand {
        private static final long serialVersionUID = 1L;

        public WmiHelpZoom100() {
            super(100);
        }
    }

    public static class WmiHelpZoom125 extends WmiWorksheetHelpZoomCommand {
        private static final long serialVersionUID = 1L;

        public WmiHelpZoom125() {
            super(125);
        }
    }

    public static class WmiHelpZoom150 extends WmiWorksheetHelpZoomCommand {
        private static final long serialVersionUID = 1L;

        public WmiHelpZoom150() {
            super(150);
        }
    }

    public static class WmiHelpZoom200 extends WmiWorksheetHelpZoomCommand {
        private static final long serialVersionUID = 1L;

        public WmiHelpZoom200() {
            super(200);
        }
    }

    public static class WmiHelpZoom300 extends WmiWorksheetHelpZoomCommand {
        private static final long serialVersionUID = 1L;

        public WmiHelpZoom300() {
            super(300);
        }
    }

    public static class WmiHelpZoom400 extends WmiWorksheetHelpZoomCommand {
        private static final long serialVersionUID = 1L;

        public WmiHelpZoom400() {
            super(400);
        }
    }
}
