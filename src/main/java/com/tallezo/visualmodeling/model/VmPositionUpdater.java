package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;

/**
 * The spatial change that moves models from one set of bounds to another; its transform is
 * applied to the children of a canvas whose bounds change.
 */
public class VmPositionUpdater extends G2DSpatialState {

    /**
     * Adds no state or behaviour to G2DSpatialState.
     */
    public VmPositionUpdater() {
        super();
    }
}
