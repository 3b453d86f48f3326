/*
 * Models a canvas whose children are icon and connection models plus an optional bounds child,
 * with the canvas rectangle kept in its canvas attributes. Every update first runs
 * synchronizeBounds, which keeps at most one bounds child and only while renderExtents holds;
 * otherwise the super update runs after any errors are logged. Icons registered as listeners are
 * marked dirty, or armed for resize and then marked dirty, when the canvas asks. importContent
 * copies scalable children from a named submodel's canvas and rewrites name prefixes. Bounds
 * children come from a replaceable factory that defaults to a dashed rectangle.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Model for a Vm canvas holding icons and connections.
 */
public class VmCanvasModel extends VmModel {

    /**
     * Shared default factory; each canvas starts with it until setBoundaryFactory replaces it.
     */
    public static final BoundaryModelFactory DASHED_RECT_BOUNDS =
            new DashedRectangleBoundary();

    /**
     * Origin 100,100 and size 200 by 200; copied into each new attribute set by
     * createCompatibleAttributeSet through getDefaultSize.
     */
    private static final Rectangle2D DEFAULT_BOUNDS =
            new Rectangle2D.Double(100, 100, 200, 200);

    /**
     * If set to null, createBoundaryModel returns null instead of building a bounds child.
     */
    private BoundaryModelFactory _boundaryFactory = DASHED_RECT_BOUNDS;
    /**
     * Duplicates are not filtered, so an icon added twice is marked dirty twice.
     */
    List<VmIconModel> _iconListeners = new ArrayList<VmIconModel> ();

    /**
     * Construct a VM canvas, as a list of icons.
     *
     * @param document
     *            the document containing the canvas
     */
    public VmCanvasModel(WmiMathDocumentModel document) {
        super(document);
    }

    /**
     * Get the identifier for this composite model
     *
     * @return the Vm canvas tag.
     */
    public WmiModelTag getTag() {
        return VmModelTag.VM_CANVAS_TAG;
    }

    /**
     * Convenience method to retrieve the canvas's bounds
     *
     * @return the bounds stored in the canvas attributes, or null if the
     *         attributes are not canvas attributes
     * @throws WmiNoReadAccessException
     */
    public Rectangle2D.Float getBounds2D() throws WmiNoReadAccessException {
        // Stays null when the attributes are not canvas attributes, which makes synchronizeBounds
        // drop every bounds child.
        Rectangle2D.Float result = null;
        WmiAttributeSet attributes = this.getAttributesForRead();
        if (attributes instanceof G2DCanvasAttributeSet) {
            G2DCanvasAttributeSet canvasAttributes = (G2DCanvasAttributeSet) attributes;
            result = new Rectangle2D.Float(canvasAttributes.getX(), canvasAttributes.getY(),
                    canvasAttributes.getWidth(), canvasAttributes.getHeight());
        }
        return result;
    }

    /**
     * Convenience method to set the canvas's bounds.
     *
     * @param bounds
     *            rectangle describing the new boundaries of the canvas.
     * @throws WmiNoWriteAccessException
     */
    public void setBounds2D(Rectangle2D bounds) throws WmiNoWriteAccessException {
        boolean boundsSet = false;
        // Edits go to the pending model's attributes, which are then handed back through
        // setAttributes.
        this.createPendingModel();
        if (this.pending instanceof VmAbstractBoundedCompositeModel) {
            VmAbstractBoundedCompositeModel pendingCanvas = (VmAbstractBoundedCompositeModel) pending;
            WmiAttributeSet pendingAttributes = null;
            try {
                // A read failure is only logged and leaves pendingAttributes null, so the
                // instanceof test below fails and the bounds are left unchanged.
                pendingAttributes = pendingCanvas.getAttributes();
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            if (pendingAttributes instanceof G2DCanvasAttributeSet) {
                G2DCanvasAttributeSet canvasAttributes = (G2DCanvasAttributeSet) pendingAttributes;
                canvasAttributes.setX((float) bounds.getMinX());
                canvasAttributes.setY((float) bounds.getMinY());
                canvasAttributes.setWidth((float) bounds.getWidth());
                canvasAttributes.setHeight((float) bounds.getHeight());
                this.setAttributes(pendingAttributes);
                boundsSet = true;
            }
        }
    }

    /**
     * Overridden to synchronize the bounds model before updating.
     *
     * @param modelId
     *            the identifier passed on to the update.
     * @throws WmiNoUpdateAccessException
     */
    public void update(String modelId) throws WmiNoUpdateAccessException {

        try {
            // Access and index errors are logged here so that super.update still runs.
            synchronizeBounds(modelId);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        super.update(modelId);
    }

    /**
     * True only when a grandparent exists and the parent is not its first child; with no parent or
     * grandparent, or when the parent is first, the result is false.
     */
    protected boolean renderExtents() throws WmiNoReadAccessException {
        boolean renderBounds = false;
        WmiCompositeModel parent = getParent();
        WmiCompositeModel document = null;
        if (parent != null) {
            document = parent.getParent();
        }
        if ((document != null) && document.getChild(0) != parent) {
            renderBounds = true;
        }
        return renderBounds;
    }

    /**
     * Update the bounds model. It is kept only when the parent is not the
     * first child of its own parent.
     *
     * @throws WmiModelIndexOutOfBoundsException
     * @throws WmiNoReadAccessException
     */
    public void synchronizeBounds(String modelId)
        throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {

        // Update the existing bounds model, if it exists.
        // At most one of them is kept. If they exist and
        // they shouldn't, remove them. If they don't exist and should, then
        // add one.

        boolean removeAll = false;
        VmCanvasBoundsModel bounds = null;

        Rectangle2D boundsRect = null;

        // determine if we need the bounds or if we can remove them all.
        if (!renderExtents()) {
            removeAll = true;
        } else {
            boundsRect = getBounds2D();
        }

        // Walks backwards so removing a child does not shift the indices still to be visited. The
        // first bounds child met, which is the last in child order, is kept when bounds are
        // wanted; every other one is removed.
        for (int childIndex = this.getChildCount() - 1; childIndex >= 0; childIndex--) {
            WmiModel child = getChild(childIndex);
            if (child.getTag() == VmModelTag.VM_BOUNDS_TAG) {
                if (bounds == null && !removeAll) { // first one
                    // With no bounds rectangle even the first bounds child is removed.
                    if (boundsRect != null) {
                        bounds = (VmCanvasBoundsModel) child;
                    } else {
                        removeChild(childIndex);
                    }
                } else {
                    removeChild(childIndex);
                }
            }
        }


        GfxMutableArray data = null;
        if (boundsRect != null) {
            // Packs the rectangle as the x values then the y values of origin and size; a
            // 10,20,300,150 rectangle gives {{10,300},{20,150}}.
            data = GfxArrayFactory.createSingleStructureArray(new float[][] {{(float) boundsRect.getX(), (float) boundsRect.getWidth()}, {(float) boundsRect.getY(), (float) boundsRect.getHeight()}}, true);
        }

        if (boundsRect != null) {
            if (bounds == null) {
                // Add the bounds, since it doesn't exist.

                addChild(createBoundaryModel(data), 0);
            } else {
                // The existing child is reused: its data is replaced, and only when the caller
                // holds the document's update lock is it updated and marked clean at once.
                bounds.setDataArray(data);
                WmiMathDocumentModel doc = this.getDocument();
                if (WmiModelLock.ownsUpdateLock(doc)) {
                    try {
                        bounds.update(modelId);
                        doc.markClean(bounds);
                    } catch (WmiNoUpdateAccessException e) {
                        WmiErrorLog.log(e);
                    }
                }
            }
        }
    }

    /**
     * Seeds the new set from getDefaultSize, so a subclass overriding that method changes the
     * starting bounds.
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        VmCanvasAttributeSet result = new VmCanvasAttributeSet();
        Rectangle2D defaultRect = getDefaultSize();
        result.setX((float) defaultRect.getX());
        result.setY((float) defaultRect.getY());
        result.setWidth((float) defaultRect.getWidth());
        result.setHeight((float) defaultRect.getHeight());
        return result;
    }

    public void setSpatialState(G2DSpatialState spatialState) throws WmiNoWriteAccessException {
        // Does nothing if no pending model or no pending attributes result.
        this.prepareForAttributeAddition();
        VmCanvasModel pendingModel = (VmCanvasModel) this.pending;
        if (pendingModel != null && pendingModel.attributes != null) {
            VmCanvasAttributeSet vmCanvasAttributes = (VmCanvasAttributeSet) pendingModel.attributes;
            vmCanvasAttributes.setSpatialState(spatialState);
        }
    }

    public G2DSpatialState getSpatialStateForRead() throws WmiNoReadAccessException {
        // Throws ClassCastException if the attributes are not a VmCanvasAttributeSet.
        VmCanvasAttributeSet vmCanvasAttributes = (VmCanvasAttributeSet) this.getAttributesForRead();
        return vmCanvasAttributes.getSpatialState();
    }

    public Rectangle2D getDefaultSize() {
        return DEFAULT_BOUNDS;
    }

    public void addIconListener(VmIconModel icon) {
        _iconListeners.add(icon);
    }

    public void removeIconListener(VmIconModel icon) {
        _iconListeners.remove(icon);
    }

    // Moves all icon listeners to the other canvas.
    public void transferDependencies(VmCanvasModel other) {
        // Appends this canvas's listeners to the other's list, then clears this one, so afterward
        // only the other canvas marks those icons.
        for (VmIconModel icon : _iconListeners) {
            other.addIconListener(icon);
        }
        _iconListeners.clear();
    }

    public void invalidateDependentModels() throws WmiNoWriteAccessException {
        WmiMathDocumentModel doc = getDocument();
        if (_iconListeners != null) {
            for (VmIconModel icon : _iconListeners) {
                doc.markDirty(icon);
            }
        }
    }

    public void resizeDependentModels() throws WmiNoWriteAccessException {
        WmiMathDocumentModel doc = getDocument();
        if (_iconListeners != null) {
            for (VmIconModel icon : _iconListeners) {
                // Each icon is armed before being marked dirty.
                icon.armResize();
                doc.markDirty(icon);
            }
        }
    }

    public void importContent(String submodelName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    	VmDocumentModel document = (VmDocumentModel) this.getDocument();
        VmSubmodel submodel = document.getSubmodel(submodelName);
        WmiCompositeModel parentModel = getParent();
        
        String parentModelName = null;
        // Without a parent that is a VmSubmodel, the name stays null and no renaming happens.
        if(parentModel instanceof VmSubmodel){
        	VmSubmodel parentSubmodel = (VmSubmodel)parentModel;
        	parentModelName = parentSubmodel.getModelName();
        }

        // An unknown submodel name leaves the canvas unchanged.
        if (submodel != null) {
            List<VmScalableModel> contentList = new ArrayList<VmScalableModel>();

            // Compile list of importables
            VmCanvasModel importCanvas = getImportCanvas(submodel);
            int importCount = importCanvas.getChildCount();
            for (int i = 0; i < importCount; i++) {
                WmiModel childModel = importCanvas.getChild(i);
                if (childModel instanceof VmScalableModel) {
                    // The createCopy result, not the source child, is renamed and inserted.
                    VmScalableModel iconModel = ((VmScalableModel) childModel).createCopy();
                    if (iconModel instanceof VmIconModel) {
                    	VmIconModel icon = (VmIconModel)iconModel;
                    	String modelName = icon.getComponentName();
                    	// A plain prefix test: with submodel "Sub" and parent "Main", "Sub.R1"
                    	// becomes "Main.R1", and "Sub2.R1" also matches, becoming "Main2.R1".
                    	if (modelName.startsWith(submodelName) && parentModelName != null) {
                    		String newModelName = parentModelName + modelName.substring(submodelName.length());
                    		icon.setComponentName(newModelName);
                            }
                    }
                    else if (iconModel instanceof VmConnectionModel) {
                    	VmConnectionModel connection = (VmConnectionModel)iconModel;
                    	String startModelName = connection.getStartPinName();
                    	String endModelName = connection.getEndPinName();
                    	
                    	// Each end is checked and renamed separately, so a connection may have
                    	// one, both or neither pin renamed.
                    	if (startModelName.startsWith(submodelName) && parentModelName != null) {
                    		String newModelName = parentModelName + startModelName.substring(submodelName.length());
                    		connection.setStartPinName(newModelName);
                    	}
                    	
                    	if (endModelName.startsWith(submodelName) && parentModelName != null) {
                    		String newModelName = parentModelName + endModelName.substring(submodelName.length());
                    		connection.setEndPinName(newModelName);
                    	}
                    }
                    // Scalable models that are neither icons nor connections are added unchanged.
                    contentList.add(iconModel);
                }
            }
            WmiModel[] content = new WmiModel[contentList.size()];
            contentList.toArray(content);

            try {
                // Everything is inserted at index 0 in source order, ahead of the existing
                // children; an index error is only logged.
                addChildren(content, 0);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    /**
     * Subclasses can override this to import from a different canvas of the submodel.
     */
    protected VmCanvasModel getImportCanvas(VmSubmodel submodel) {
        return submodel.getIconCanvas();
    }

    public int structuralHashCode() {
        // Every canvas returns the same structural hash.
        return 0;
    }

    protected VmCanvasBoundsModel createBoundaryModel(GfxArray data) throws WmiNoWriteAccessException {
        VmCanvasBoundsModel model = null;
        if (_boundaryFactory != null) {
            model = _boundaryFactory.createBoundaryModel(getDocument(), data);
        }

        return model;
    }

    public void setBoundaryFactory(BoundaryModelFactory boundaryFactory) {
        _boundaryFactory = boundaryFactory;
    }

    /**
     * Generic set of attributes that applies to a VmIconCanvas
     */
    public static class VmCanvasAttributeSet extends G2DCanvasAttributeSet {

        /**
         * Starts at 1 and is overwritten by addAttributes only from another VmCanvasAttributeSet.
         */
        private float _iconScale = 1;

        public VmCanvasAttributeSet() {
            this.setBackgroundColor(Color.getHSBColor(100.0f, 15.0f, 255.0f));
        }

        /**
         * parse the given object to a float. This method is forgiving: if
         * the object is null or cannot be parsed, the default value is
         * returned.
         */
        public float parseFloat(Object obj, float defaultValue) {
            // For example parseFloat("2.5", 1) gives 2.5, while parseFloat("abc", 1) or
            // parseFloat(null, 1) gives 1.
            float val = defaultValue;
            if (obj != null) {
                try {
                    val = Float.parseFloat(obj.toString());
                } catch (NumberFormatException nfe) {
                    // keep the default value
                }
            }
            return val;
        }

        public void setScale(float scale) {
            this._iconScale = scale;
        }

        public float getScale() {
            return this._iconScale;
        }

        public WmiAttributeSet copyAttributes() {
            try {
                return (VmCanvasAttributeSet) this.clone();
            } catch (CloneNotSupportedException e) {
                // Reaching here means the clone was refused, which the set is not expected to do.
                throw new InternalError();
            }
        }


        public void addAttributes(WmiAttributeSet attribSet) {
            super.addAttributes(attribSet);

            if (attribSet instanceof VmCanvasAttributeSet) {
                this._iconScale = ((VmCanvasAttributeSet) attribSet)._iconScale;
            }
        }

        /**
         * Any two VmCanvasAttributeSet instances compare equal, whatever their field values.
         */
        public boolean equals(Object obj) {
            return obj instanceof VmCanvasAttributeSet;
        }
    }


    /**
     * Fixes the outline color, line style 3 and a rectangle primitive for the bounds child.
     */
    private static class DashedRectangleBoundary extends GenericBoundary {

        public DashedRectangleBoundary() {
            super(0xa0a0a0 /* color */,
                  3 /* lineStyle */,
                  G2DPrimitiveFactory.PrimitiveType.RECTANGLE);
        }
    }

    /**
     * Builds bounds children from a fixed outline color, line style and primitive type, with a
     * fresh attribute set for each child.
     */
    public static class GenericBoundary implements BoundaryModelFactory {
        private int _outlineColor;
        private int _lineStyle;
        private G2DPrimitiveFactory.PrimitiveType _primitiveType;

        protected GenericBoundary(int outlineColor, int lineStyle, G2DPrimitiveFactory.PrimitiveType primitiveType) {
            _outlineColor = outlineColor;
            _lineStyle = lineStyle;
            _primitiveType = primitiveType;
        }

        public VmCanvasBoundsModel createBoundaryModel(WmiMathDocumentModel document, GfxArray data) throws WmiNoWriteAccessException {
            // The packed rectangle data becomes the child's geometry, with attributes and
            // primitive set before it is returned.
            VmCanvasBoundsModel bounds = new VmCanvasBoundsModel(document, data);
            bounds.setAttributes(createAttributes());
            bounds.setIconPrimitive(_primitiveType);
            return bounds;
        }

        protected G2DAttributeSet createAttributes() {
            G2DAttributeSet result = new G2DDefaultAttributeSet();
            result.setOutline(G2DPaintValue.createFlatColorPaintValue(_outlineColor));
            result.setLineStyle(_lineStyle);
            return result;
        }
    }

    /**
     * Lets setBoundaryFactory swap how a canvas builds its bounds child from the packed rectangle
     * data.
     */
    public interface BoundaryModelFactory {
        public VmCanvasBoundsModel createBoundaryModel(WmiMathDocumentModel doc, GfxArray values) throws WmiNoWriteAccessException;
    }
}
