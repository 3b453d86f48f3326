package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DBoundedModel;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Set;

/**
 * Marks out the bounds of a canvas. updateCanvasBounds applies new bounds to the parent canvas and
 * moves its connector icons to match. update can resize the canvas's dependent models after a
 * change that was armed beforehand. Its data array is rebuilt from the current bounds on every
 * read instead of being taken from storage.
 */
public class VmCanvasBoundsModel extends VmBoundedModel {
    private G2DPrimitiveFactory.PrimitiveType _iconPrimitive;
    /**
     * When set, the first two values go into the third column of the data array, so the array
     * needs at least two elements.
     */
    private float[] _extraData;
    /**
     * One-shot flag set by armResizeDependencies and cleared by update once the resize has run or
     * has been skipped.
     */
    private transient boolean _resizeDependencies;
    
    public VmCanvasBoundsModel(WmiMathDocumentModel document, GfxArray data) {
        super(document, data);
        _iconPrimitive = G2DPrimitiveFactory.PrimitiveType.RECTANGLE;
        _extraData = null;
        _resizeDependencies = false;
    }

    public WmiModelTag getTag() {
        return VmModelTag.VM_BOUNDS_TAG;
    }

    public G2DPrimitiveFactory.PrimitiveType getIconPrimitive() {
        return _iconPrimitive;
    }
    
    public void setIconPrimitive(G2DPrimitiveFactory.PrimitiveType icon) {
        _iconPrimitive = icon;
    }

    public void setExtraData(float[] data) {
        _extraData = data;
    }
    
    public void updateCanvasBounds(Set<WmiModel> filter) 
        throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {
        WmiCompositeModel parent = getParent();
        VmDocumentModel doc = (VmDocumentModel)getDocument();
        Rectangle2D bounds = this.getBounds2D();
        if(parent instanceof VmCanvasModel) {
            VmCanvasModel  canvas = (VmCanvasModel)parent;
            Rectangle2D oldBounds = canvas.getBounds2D();
            // The transform maps the canvas's old bounds onto this model's bounds. It is taken
            // before the canvas bounds are overwritten.
            VmPositionUpdater updater = VmModelFactory.getTransform(oldBounds, bounds);
            AffineTransform xfrm = updater.getTransform();
            canvas.setBounds2D(bounds);
            int n = canvas.getChildCount();
            for(int index = 0; index < n; index++) {
                WmiModel child = canvas.getChild(index);
                // A null filter means every child is considered.
                if(((filter == null) || !filter.contains(child)) && (child instanceof VmIconModel)) {
                    VmIconModel icon = (VmIconModel)child;
                    VmSubmodel submodel = doc.getSubmodel(icon.getModelName());
                    if(submodel != null) {
                        VmIconModel.VmIconAttributeSet as = (VmIconModel.VmIconAttributeSet)icon.getAttributesForRead();
                        // Only unprotected icons of connector submodels move, and icons whose
                        // model name resolves to no submodel are skipped.
                        if(submodel.isConnector() && !as.isProtected()) {
                            Rectangle2D childBounds = icon.getBounds2D();
                            Point2D.Double pt = new Point2D.Double(childBounds.getCenterX(), childBounds.getCenterY());
                            // AffineTransform.transform returns the destination point it is given,
                            // so the cast to Point2D.Double holds.
                            pt = (Point2D.Double)xfrm.transform(pt, pt);
                            // Only the centre moves and the size is kept. If the transform maps
                            // centre (50,50) to (60,50), a 20 by 20 icon becomes the rectangle
                            // (50,40,20,20).
                            childBounds = new Rectangle2D.Float(
                                    (float)(pt.getX() - 0.5 * childBounds.getWidth()),
                                    (float)(pt.getY() - 0.5 * childBounds.getHeight()),
                                    (float)childBounds.getWidth(),
                                    (float)childBounds.getHeight());
                            icon.setBounds2D(childBounds);
                        }
                    }
                }
            }
        }
    }
    
    public void armResizeDependencies() {
        _resizeDependencies = true;
    }
    
    public void update(String commandSet) throws WmiNoUpdateAccessException {
        // This check runs before super.update, so moving an icon inside a connector or library
        // submodel never triggers the resize.
        if(_resizeDependencies) {
            // Detect whether we are moving a submodel icon
            try {
                WmiCompositeModel grandParent = ((WmiModel)getParent()).getParent();
                if(grandParent instanceof VmSubmodel) {
                    VmSubmodel submodel = (VmSubmodel)grandParent;
                    if(submodel.isConnector() || submodel.isLibrary()) {
                        _resizeDependencies = false;
                    }
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
        }
        super.update(commandSet);
        // The flag is cleared only after the resize succeeds. If a read or write exception is
        // logged instead, the flag stays set and the next update tries again.
        if(_resizeDependencies) {
            try {
                WmiCompositeModel parent = getParent();
                if((parent instanceof VmCanvasModel) && (parent.getTag() == VmModelTag.VM_CANVAS_TAG)) {
                    ((VmCanvasModel)parent).resizeDependentModels();
                }
                _resizeDependencies = false;
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            }
        }
    }
    
    // The data array is rebuilt from the current bounds (plus any extra
    // data) in a 2x3 structure rather than returned from storage.
    public GfxArray getDataArrayForRead() 
        throws WmiNoReadAccessException 
    {
        return createDataArray();
    }
    
    public GfxMutableArray getDataArrayForWrite()
        throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {
        return createDataArray();
    }

    /**
     * When a pending copy exists, its bounds win whatever usePending says. Row 0 holds x, width
     * and extra value 0, and row 1 holds y, height and extra value 1. Bounds (5,7,20,10) with no
     * extra data give [[5,20,0],[7,10,0]].
     */
    private GfxMutableArray createDataArray()
        throws WmiNoReadAccessException
    {
        Rectangle2D bounds = this.getBounds2D();
        if(pending != null) {
            bounds = ((G2DBoundedModel)pending).getBounds2D();
        }
        float[][] data = new float[2][3];
        data[0][0] = (float)bounds.getMinX();
        data[1][0] = (float)bounds.getMinY();
        data[0][1] = (float)bounds.getWidth();
        data[1][1] = (float)bounds.getHeight();
        if(_extraData != null) {
            data[0][2] = _extraData[0];
            data[1][2] = _extraData[1];
        }
        return GfxArrayFactory.createSingleStructureArray(data, true);
    }
}
