package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

/**
 * The base class for zoom in and zoom out commands.
 */
public abstract class VmZoomCommand extends VmViewCommand {

    private static final long serialVersionUID = 1581030719375749455L;

    // zoom quantization thresholds
    private static final int COARSE_ZOOM_QUANTIZE_THRESHOLD = 100;
    private static final int COARSE_ZOOM_QUANTIZE_LEVEL = 25;
    private static final int FINE_ZOOM_QUANTIZE_LEVEL = 10;

    // minimum zoom amount
    private static final int MIN_ZOOM = 10;

    protected VmZoomCommand(String commandName) {
        super(commandName);
    }

    /**
     * Enabled only for a VmDocumentView whose active layer is a diagram or a canvas.
     */
    public boolean isEnabled(WmiView view) {
        boolean enabled = false;

        WmiMathDocumentView sourceView = view == null ? null : view.getDocumentView();
        if (sourceView instanceof VmDocumentView) {
            WmiMathDocumentModel documentModel = (WmiMathDocumentModel) sourceView.getModel();
            VmDocumentView documentView = (VmDocumentView) sourceView;
            // The model is read under a read lock, which is always released in the finally block.
            if (WmiModelLock.readLock(documentModel, true)) {
                try {
                    // The active layer is looked up as a child of the active model by index.
                    WmiModel layerModel = documentView.getActiveModel().getChild(documentView.getActiveLayer());
                    if (layerModel != null) {
                        enabled = layerModel.getTag() == VmModelTag.VM_DIAGRAM_TAG || layerModel.getTag() == VmModelTag.VM_CANVAS_TAG;
                    }
                }
                catch (WmiNoReadAccessException nrae) {
                    WmiErrorLog.log(nrae);
                }
                finally {
                    WmiModelLock.readUnlock(documentModel);
                }
            }
        }

        return enabled;
    }

    public void doCommand(ActionEvent arg) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        Object sourceView = arg.getSource();
        if (sourceView instanceof WmiView) {
            WmiMathDocumentView view = ((WmiView) sourceView).getDocumentView();
            if (view instanceof VmDocumentView) {
                VmDocumentView documentView = (VmDocumentView) view;
                float zoomFactor = this.getZoomFactorAdjust();
                // The product is truncated to an int before quantizing, for example 100 * 0.8
                // gives 80.
                int newZoom = (int) (view.getZoomFactor() * zoomFactor);
                // Quantizing keeps zooming in and then out returning to the same level, for
                // example 100 to 125 and back to 100.
                newZoom = quantizeZoom(newZoom);
                documentView.setZoomFactor(newZoom);
            }
        }
    }

    /**
     * Rounds the given zoom percent to the nearest quantized level.  Above the
     * coarse threshold zoom levels are multiples of 25%, otherwise they are
     * multiples of 10%.  The result is never below the minimum zoom.
     * @param zoom proposed zoom level
     * @return the quantized zoom level
     */
    private static int quantizeZoom(int zoom) {
        int quantizedZoom = zoom;
        // The threshold is tested on the unrounded value, so 100 exactly uses the 10% steps.
        if (quantizedZoom > COARSE_ZOOM_QUANTIZE_THRESHOLD) {
            // Adding half a step before integer division rounds to the nearest step, for example
            // 137 + 12 = 149, which gives 125.
            zoom += (COARSE_ZOOM_QUANTIZE_LEVEL / 2);
            quantizedZoom = (zoom / COARSE_ZOOM_QUANTIZE_LEVEL) * COARSE_ZOOM_QUANTIZE_LEVEL;

        } else {
            // For example, 84 + 5 = 89 gives 80, and 85 + 5 = 90 gives 90.
            zoom += (FINE_ZOOM_QUANTIZE_LEVEL / 2);
            quantizedZoom = (zoom / FINE_ZOOM_QUANTIZE_LEVEL) * FINE_ZOOM_QUANTIZE_LEVEL;
        }

        // Small or negative results are clamped, for example 4 rounds to 0 and is raised to 10.
        if (quantizedZoom < MIN_ZOOM) {
            quantizedZoom = MIN_ZOOM;
        }
        return quantizedZoom;
    }

    /**
     * Returns the zoom scale factor.  For example, if the zoom factor were 0.5,
     * then the zoom would reduce by 50%.
     * @return the multiplier applied to the current zoom
     */
    protected abstract float getZoomFactorAdjust();
}
