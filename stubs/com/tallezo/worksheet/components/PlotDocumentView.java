// Stand-in for the worksheet's plot document view: the worksheet view that a plot window shows;
// it tells its position update handlers whenever its position marker moves.
package com.tallezo.worksheet.components;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.view.WmiPositionUpdateHandler;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.worksheet.view.WmiWorksheetView;

import java.util.ArrayList;
import java.util.List;

public class PlotDocumentView extends WmiWorksheetView {

    private static final long serialVersionUID = 1L;

    private final List<WmiPositionUpdateHandler> _positionHandlers = new ArrayList<WmiPositionUpdateHandler>();

    public PlotDocumentView(WmiMathDocumentModel model, WmiViewFactory factory) {
        super(model, factory);
    }

    public PlotDocumentView(WmiWorksheetContextManager contextManager) {
        super();
        setContextManager(contextManager);
    }

    /** The top view of the document's view tree, or null before the view is built. */
    public WmiView getRootView() {
        return rootView;
    }

    public void addPositionUpdateHandler(WmiPositionUpdateHandler handler) {
        _positionHandlers.add(handler);
    }

    public void notifyMarkerPositionChanged() {
        super.notifyMarkerPositionChanged();
        // Null while the superclass constructor runs.
        if (_positionHandlers == null) {
            return;
        }
        for (WmiPositionUpdateHandler handler : new ArrayList<WmiPositionUpdateHandler>(_positionHandlers)) {
            try {
                handler.updatePosition();
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
    }
}
