package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;

/**
 * Subclass of the visual modeling line model used for polygons.
 *
 */
public class VmPolygonModel extends VmLineModel {

    /**
     * Polygon object should only be created by the Model Factory.
     *
     * @param model the document we live in
     * @param data the graphics array for this polygon in the underlying model
     */
    public VmPolygonModel(WmiMathDocumentModel model, GfxArray data) {
        super(model, data);
    }
    
    /**
     * Return the same tag tag always returns because of the ModelFactory.
     *
     * @return static tag for visual modeling polygons
     */
    public WmiModelTag getTag() {
        // Overriding the line's tag lets the factory tell polygons apart from lines even though
        // they share an implementation.
        return VmModelTag.VM_POLYGON_TAG;
    }
}
