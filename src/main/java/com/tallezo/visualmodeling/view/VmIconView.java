/*
 * Draws a diagram component icon by taking the drawable contents of the canvas that defines its
 * submodel and mapping them onto the icon's bounds, rotation and flips. layoutView copies the
 * icon's attributes into fields, finds and lays out that source canvas, and picks the
 * shared/modified marker. It then calls updateSpatialState, which rebuilds the _rendering list
 * that draw, collectContents, hit testing and the connector queries all read. Connector icons put
 * a VmConnectorPlaceholder into that list so connections can attach, and a one-dimensional
 * digital-input connector nested in an icon is split into several indexed placeholders. The nested
 * placeholder subclasses create a new connector icon either on a canvas boundary or in the middle
 * of an existing connection, which is then split in two.
 */
package com.tallezo.visualmodeling.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.maplesim.plugin.MapleSimAnnotateCommand;
import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.element.MapleSimComponentHandle;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView.GridProperties;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCompositeView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;
import com.tallezo.mathdoc.view.graphics2d.G2DPrimitiveView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;
import com.tallezo.mathdoc.view.graphics2d.G2DViewUpdateListener;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VmParameterResources;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.controller.VmIconConnectorMatchTool;
import com.tallezo.visualmodeling.controller.edit.VmAttachProbe;
import com.tallezo.visualmodeling.controller.edit.VmEditConnectTool.CompatibilityCheck;
import com.tallezo.visualmodeling.controller.edit.VmPinTool;
import com.tallezo.visualmodeling.controller.edit.routing.VmSchematicRouter;
import com.tallezo.visualmodeling.controller.tools.VmPluginTools;
import com.tallezo.visualmodeling.io.writer.VmHTMLwriter;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmProbeModel.ProbeAttributeSet;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride.InitialConditionType;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.view.VmConnectionManager.VmConnectionPublisher;
import com.tallezo.visualmodeling.view.VmProbeView.VmProbeConnection;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VmIconView extends G2DPrimitiveView implements G2DDrawingPrimitive, VmContentView, VmProbeConnection, G2DViewUpdateListener, VmConnectionPublisher {

    /**
     * Padding, in drawing units, added on every side of the icon bounds when an inactive icon is
     * drawn into an offscreen image, so content drawn slightly outside the bounds is not clipped.
     * For bounds at (50,50) of size 100x40 the image is 140x80 and its origin sits at (30,30).
     */
    private static final int INACTIVE_VIEW_BITMAP_BORDER = 20;
    /**
     * A squared distance, so it means "within 8 units". testConnector and isConnectionExtender
     * compare squared distances against it without taking a square root.
     */
    private static final int LOW_CONNECTOR_SCORE = 8 * 8;

    /**
     * Fill colour for the indexed placeholders created when a digital-input connector is split
     * into partitions; ordinary placeholders have no colour and draw nothing.
     */
    private static final Color DIGITAL_INPUT_COLOR = new Color(0x7F, 0, 0x7F);

    /**
     * Print options shared by every icon for getParameterValue; the static block sets them once to
     * request inline, escaped output.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();

    /**
     * Chosen in layoutView from the submodel's shared/library flags and the icon's overrides; None
     * has no entry in MARKER_ICONS, so no marker is drawn.
     */
    public static enum MarkerStyle {
        None, Shared, Modified, ModifiedShared
    };

    /**
     * Each value holds two slots: slot 0 is drawn centred on the icon's lower-left corner and slot
     * 1 on its upper-right corner, and a null slot is skipped.
     */
    private static final Map<MarkerStyle, Image[]> MARKER_ICONS;


    // local bounds of the primitive
    private Rectangle2D _bounds = null;

    // shape used for hit detection and rendering
    private transient Shape shape;

    // shared icon flips instead of rotating when rotating about multiples of
    // 90 degrees.
    private boolean _hFlip = false;
    /**
     * With _hFlip the x scale is negated in updateSpatialState and getManipulatorTransform, and
     * with _vFlip the y scale; both are read from the icon attributes during layout.
     */
    private boolean _vFlip = false;

    // conditionally hide icon
    private Dag _visible = null;

    // the canvas that contains the icon's graphical representation
    private VmCanvasView _iconCanvas = null;

    // the renderable items contained by the source canvas
    private List<VmRenderable> _rendering = null;

    // the bounds of the source
    private Rectangle2D _sourceBounds = null;

    // the rotation angle in degrees
    private int _rotation = 0;

    // flag indicating if the source canvas is a connector
    private boolean _isConnector = false;

    /**
     * Copied from the icon attributes in layoutView and only reported through isProtected.
     */
    private boolean _isProtected = false;

    /**
     * Transform from the source canvas bounds to this icon's model bounds, built in layoutView;
     * updateSpatialState applies it to each copied renderable before the view's own transform.
     */
    private G2DSpatialState _renderableTransformState = null;

    /**
     * The fields from here to _active are cached from the icon attributes on each layout pass, so
     * they reflect the model only as of the last valid layout.
     */
    private String _componentName = null;
    private String _modelName = null;
    /**
     * Parameter values of this icon; passed to the source canvas so nested content can evaluate
     * visibility and substitutions, and searched by the parameter value getters.
     */
    private List<VmSubmodel.VmModelParameter> _params = null;
    /**
     * When false, draw renders the icon translucent through an offscreen image.
     */
    private boolean _active = true;
    private MarkerStyle _markerStyle = MarkerStyle.None;

    /**
     * Probe views attached to this icon; each registers this view as its update listener, and a
     * non-empty list makes setPendingSpatialState notify the diagram while the icon moves.
     */
    private ArrayList<VmProbeView> _probes = new ArrayList<>();

    /**
     * Created during layout only when at least one plugin is registered; when set, draw paints the
     * plugin annotations over the icon.
     */
    private MapleSimComponentHandle _handle = null;

    /**
     * One matcher shared by all icon views: highlighted icons feed it in draw, it paints its
     * matches after the transform is restored, and commit finalises it.
     */
    private static VmIconConnectorMatchTool _iconMatcher;

    static {
        // Parameter values are printed on one line and escaped, which is what getParameterValue
        // returns.
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);

        // Classpath folder holding the marker images loaded below.
        String base = "/com/tallezo/visualmodeling/view/resources/";

        MARKER_ICONS = new HashMap<>();
        Image shared = ResourceLoader.getResourceAsImage(base + "Shared_Subsystem.png");
        Image modified = ResourceLoader.getResourceAsImage(base + "Modified_Subsystem.png");
        // Slot positions follow MARKER_ICONS: the shared image goes in slot 0 (lower-left) and the
        // modified image in slot 1 (upper-right).
        MARKER_ICONS.put(MarkerStyle.Shared, new Image[]{shared, null});
        MARKER_ICONS.put(MarkerStyle.Modified, new Image[]{null, modified});
        MARKER_ICONS.put(MarkerStyle.ModifiedShared, new Image[]{shared, modified});

        // Created once per class load, so state kept by the matcher is shared across every icon
        // view.
        _iconMatcher = new VmIconConnectorMatchTool();
    }

    /**
     * The view is its own drawing primitive, so the superclass routes primitive calls such as
     * getShape and contains back to this class.
     */
    public VmIconView(WmiModel model, WmiMathDocumentView view) {
        super(model, view);
        primitive = this;
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiView#layoutView()
     */
    public void layoutView() throws WmiNoReadAccessException {
        // All cached state below is recomputed only when the layout has been invalidated; a valid
        // layout returns without touching the model.
        if (!isLayoutValid()) {
            // we need the latest bounds from the model.
            _markerStyle = MarkerStyle.None;
            WmiModel model = getModel();
            if (model instanceof VmIconModel) {
                VmIconModel icon = (VmIconModel)model;
                // _bounds is the snapshot used by draw, contains and intersects, while getBounds2D
                // reads the model afresh each time.
                _bounds = icon.getBounds2D();

                VmDocumentModel doc = ((VmDocumentModel)model.getDocument());
                String modelName = icon.getModelName();
                boolean hasModifiedParams = false;
                // Overrides exist only on icon attribute sets; any other set gives null and leaves
                // hasModifiedParams false.
                WmiAttributeSet mattrs = model.getAttributesForRead();
                List<VmModelOverride> params = mattrs instanceof VmIconAttributeSet ? ((VmIconAttributeSet)mattrs).getOverrides() : null;
                if (params != null) {
                    // An override marks the icon modified when its initial-condition type is null
                    // or its name, after stripping a trailing ".start", still contains a dot past
                    // position 0. For example "R1.R.start" becomes "R1.R" and counts, "v.start"
                    // becomes "v" and does not, and Ignore overrides are skipped entirely.
                    for (VmModelOverride param : params) {
                        VmModelOverride.InitialConditionType type = param.getInitialConditionType();
                        if (type == InitialConditionType.Ignore) {
                            continue;
                        }
                        if (type == null) {
                            // don't expect this, but might be modified
                            hasModifiedParams = true;
                            break;
                        }
                        String pname = param.getName();
                        if (pname.endsWith(".start")) {
                            pname = pname.substring(0, pname.length() - ".start".length());
                        }
                        // indexOf > 0 means a name beginning with a dot is not treated as a
                        // subcomponent.
                        if (pname.indexOf(".") > 0) {
                            // subcomponent modification
                            hasModifiedParams = true;
                            break;
                        }
                    }
                }
                // No submodel with this name leaves the marker at None even when overrides exist.
                VmSubmodel sub = doc.getSubmodel(modelName);
                if (sub != null) {
                    // A shared non-library submodel gets Shared or ModifiedShared; a library or
                    // unshared submodel gets Modified only when a subcomponent override was found.
                    if (sub.isShared() && !sub.isLibrary()) {
                        _markerStyle = hasModifiedParams ? MarkerStyle.ModifiedShared : MarkerStyle.Shared;
                    } else if (hasModifiedParams) {
                        _markerStyle = MarkerStyle.Modified;
                    }
                }
            }

            // we need icon specific attributes to determine the rotation
            WmiAttributeSet attrs = model != null ? model.getAttributesForRead() : null;
            if (attrs instanceof VmIconAttributeSet) {
                VmIconAttributeSet iprops = (VmIconAttributeSet)attrs;
                _rotation = iprops.getRotationAngle();
                _hFlip = iprops.getHorizontalFlip();
                _vFlip = iprops.getVerticalFlip();
                _isProtected = iprops.isProtected();
                _componentName = iprops.getComponentName();
                _modelName = iprops.getModelName();
                _params = iprops.getParameters();
                _active = iprops.isActive();
                _visible = iprops.getVisible();
                // The handle is only created when plugins are registered; otherwise _handle keeps
                // whatever it already held, which is null for a new view.
                if (MapleSimPluginFactory.getPluginCount() > 0) {
                    // The cast relies on an icon attribute set only being found on a VmIconModel.
                    _handle = VmPluginTools.createComponentHandle((VmIconModel)model);

                }

                // find the canvas that represents this icon
                String modelUri = iprops.getModelName();
                // Without a model name no source canvas is looked up, so _iconCanvas,
                // _sourceBounds and the transform keep their previous values.
                if (modelUri != null) {
                    _iconCanvas = VmCanvasView.getSubmodelCanvas(model.getDocument(), modelUri, 1, getDocumentView());
                    if (_iconCanvas != null) {
                        // Content is brought up to date before layout, and both before the canvas
                        // bounds are read or its contents collected in updateSpatialState, so the
                        // icon never copies stale items.
                        if (!_iconCanvas.isContentValid()) {
                            _iconCanvas.updateView();
                        }
                        if (!_iconCanvas.isLayoutValid()) {
                            _iconCanvas.layoutView();
                        }

                        WmiModel canvasModel = _iconCanvas.getModel();
                        if (canvasModel instanceof VmCanvasModel) {
                            // The source canvas bounds and this icon's model bounds together
                            // define _renderableTransformState below.
                            _sourceBounds = ((VmCanvasModel)canvasModel).getBounds2D();

                            WmiCompositeModel parent = canvasModel.getParent();
                            if (parent instanceof VmSubmodel) {
                                // Connector status comes from the submodel that owns the canvas,
                                // not from this icon's attributes.
                                _isConnector = ((VmSubmodel)parent).isConnector();
                            }

                            _renderableTransformState = VmModelFactory.getTransform(_sourceBounds, getModelBounds());
                        }
                    }
                    else {
                        // Only a warning is logged; layout continues with a null _iconCanvas, so
                        // updateSpatialState does not rebuild the rendering list.
                        WmiConsoleLog.logMessage(WmiMessageSeverity.WARNING, VmIconView.class, "Unable to find icon canvas for " + modelUri);
                    }
                }
            }

            // Must run after the fields above are filled, because it reads _isConnector, _params,
            // the rotation, the flips and _renderableTransformState.
            updateSpatialState();

            // An empty rendering is logged as a warning but the icon is still laid out and can
            // still be selected by its bounds.
            if (_rendering == null || _rendering.size() == 0) {
                WmiConsoleLog.logMessage(WmiMessageSeverity.WARNING, VmIconView.class,
                    getComponentName() + " is empty");
            }

            // Listeners are notified only after the superclass has marked the layout valid, so
            // they see the new geometry.
            super.layoutView();
            notifyViewUpdated();
        }
    }

    /**
     * Null until a layout pass has found the source canvas.
     */
    public Rectangle2D getSourceBounds() {
        return _sourceBounds;
    }


    /**
     * Returns null when the model is not an icon or the read lock cannot be taken. When the
     * current thread already owns the write lock, no read lock is taken and so none is released.
     */
    public Rectangle2D getModelBounds() {
        Rectangle2D result = null;
        WmiModel model = getModel();
        if (model instanceof VmIconModel) {
            VmIconModel icon = (VmIconModel)model;
            WmiMathDocumentModel doc = model.getDocument();
            boolean owned = WmiModelLock.ownsWriteLock(doc);
            if (owned || WmiModelLock.readLock(doc, true)) {
                try {
                    result = icon.getBounds2D();
                }
                catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }
                finally {
                    if (!owned) {
                        WmiModelLock.readUnlock(doc);
                    }
                }
            }
        }
        return result;
    }

    public void updateView() throws WmiNoReadAccessException {
        super.updateView();
    }


    /**
     * @see com.tallezo.mathdoc.view.graphics2d.G2DView#getBounds()
     */
    public Rectangle2D getBounds2D() {
        // Reads the model bounds under a lock on each call instead of returning the cached
        // _bounds, so it follows model edits made since the last layout.
        return getModelBounds();
    }


    /**
     * The icon's spatial state is applied to the canvas
     * to ensure the rendered image is moved and scale to ressemble
     * the icon
     */
    private synchronized void updateSpatialState() {
        G2DSpatialState spatial = null;

        // The rendering list is rebuilt only when a source canvas is known; otherwise the previous
        // list is transformed again below.
        if (_iconCanvas != null) {
            _rendering = new ArrayList<>();
            // For a connector icon the placeholder comes first in the list and, for a partitioned
            // connector, is the only item, since the canvas contents are skipped and the
            // placeholder is later split.
            boolean addContents = true;
            // connectors require a placeholder as the only content for the icon
            // if the source canvas contains nothing but the connector,
            // then the content from the source canvas is not used
            // to allow connections to intersect the connector.
            // in composite connectors, the read-through is permitted
            if (_isConnector) {
                VmConnectorPlaceholder ph = new VmConnectorPlaceholder(getBounds2D(), this);
                _rendering.add(ph);
                addContents = !isPartitionedConnector();
            }
            if (addContents) {
                // The canvas receives this icon's parameters so that nested icons can evaluate
                // their visibility conditions and paragraphs can substitute values.
                _iconCanvas.collectContents(_rendering, _params);
            }
        }

        // The centre of the model bounds becomes the origin for rotation and flipping, so the icon
        // turns in place.
        Rectangle2D model = getModelBounds();
        double ox = model.getCenterX();
        double oy = model.getCenterY();
        // spatial starts as a copy of the source-to-icon transform and is applied to the copied
        // items below.
        spatial = new G2DSpatialState(_renderableTransformState);
        // The view's own transform field is replaced only when the icon is rotated or flipped;
        // with no rotation and no flips it keeps its current value.
        if (_rotation != 0 || _hFlip || _vFlip) {
            G2DSpatialState rotation = new G2DSpatialState(this.spatial);
            rotation.setOrigin(ox, oy);

            // Rotation is applied before the scale signs are flipped, so a flip acts on the
            // already rotated scale.
            if (_rotation != 0) {
                rotation.rotateByDegrees(_rotation);
            }

            if (_hFlip || _vFlip) {
                // Flipping negates the current scale along one axis: a scale of (1,1) with _hFlip
                // becomes (-1,1).
                Point2D scale = rotation.getScale();
                double sx = scale.getX();
                double sy = scale.getY();
                if (_hFlip) {
                    sx = -sx;
                }
                if (_vFlip) {
                    sy = -sy;
                }
                rotation.setScale(sx, sy);
            }
            transform = rotation.getTransform();
        }

        // This local transform is the source-to-icon mapping only; the view's rotation and flip
        // transform stays in the transform field and is applied by draw or to placeholders.
        AffineTransform transform = spatial.getTransform();
        if (_rendering != null) {
            // The list is walked backwards because partitioned placeholders are removed at index i
            // and replacements are appended at the end, which keeps the unvisited lower indices
            // stable and keeps the appended items out of the walk.
            for (int i = _rendering.size() - 1; i >= 0; i--) {
                VmRenderable view = _rendering.get(i);

                // A placeholder belonging to this icon was created in model bounds and gets only
                // the view transform; a placeholder from a nested connector icon also needs the
                // source-to-icon transform first.
                if (view instanceof VmConnectorPlaceholder) {
                    VmConnectorPlaceholder ph = (VmConnectorPlaceholder)view;

                    // if this icon is the placeholder for another icon's render
                    // all it needs to do is update it's label
                    if (ph.getSourceIcon() != this) {
                        // A partitioned nested connector is replaced by cnt square placeholders
                        // laid side by side, centred on the original, along its longer axis.
                        boolean parti = isPartitionedConnector(ph);
                        if (parti) {
                            int cnt = getConnectorPartitions(ph);
                            Rectangle2D bnds = ph.getBounds2D();
                            _rendering.remove(i);
                            double cx = bnds.getCenterX();
                            double cy = bnds.getCenterY();
                            double w = bnds.getWidth();
                            double h = bnds.getHeight();
                            // d is the square size and gap the step between square origins. For a
                            // 20x10 placeholder, d is 10 and gap starts at 15; with two partitions
                            // gap is raised to 100, with three to at least 50, and with four or
                            // more it stays 1.5 times d.
                            double d = Math.min(w, h);
                            double gap = 1.5 * d;
                            double x = -0.5 * d;
                            double y = -0.5 * d;
                            double dx = 0, dy = 0;

                            if (cnt == 2) {
                                if (gap < 100) {
                                    gap = 100;
                                }
                            }
                            else if (cnt == 3) {
                                if (gap < 50) {
                                    gap = 50;
                                }
                            }
                            if (w < h) {
                                // The offset centres the group: cnt squares plus cnt-1 spaces of
                                // gap-d. With d=10, gap=100 and cnt=2 the span is 110, so the
                                // first square starts 55 before the centre and the second 45 after
                                // it.
                                y = -(d * cnt + (cnt - 1) * (gap - d)) * 0.5;
                                dy = gap;
                            }
                            else {
                                x = -(d * cnt + (cnt - 1) * (gap - d)) * 0.5;
                                dx = gap;
                            }

                            for (int pidx = 0; pidx < cnt; pidx++) {
                                // Only one of dx and dy is non-zero, so the squares step along a
                                // single axis.
                                Rectangle2D r = new Rectangle2D.Double(cx + x + pidx * dx, cy + y + pidx * dy, d, d);
                                // Partition indices are 1-based, and the placeholder name gains
                                // the suffix "[k]".
                                VmConnectorPlaceholder tph = new VmConnectorPlaceholder(r, ph.getSourceIcon(), pidx + 1);
                                _rendering.add(tph);
                                tph._boundsColor = DIGITAL_INPUT_COLOR;
                                // Order matters: the draw bounds are captured after the
                                // source-to-icon transform but before the view transform, because
                                // draw applies the view transform to the graphics itself, while
                                // the placeholder shape used for hit tests must carry both
                                // transforms.
                                tph.transform(transform);
                                tph.computeRenderBounds();
                                tph.transform(this.transform);
                                tph.updateName(this);
                            }
                            // Skips the name update and paragraph handling for the removed
                            // original, whose replacements have already been named.
                            continue;
                        }
                        else {
                            // A nested placeholder that is not partitioned gets the source-to-icon
                            // transform here and the view transform after this branch.
                            view.transform(transform);
                        }
                    }

                    // transform the view by the spatial state.
                    ph.transform(this.transform);

                    ((VmConnectorPlaceholder)view).updateName(this);
                }
                else {
                    // Ordinary items get only the source-to-icon transform; the rotation and flip
                    // reach them through the graphics transform in draw and through
                    // collectContents.
                    view.transform(transform);
                }

                // Paragraph items fill in parameter values under a read lock; if the lock cannot
                // be taken the substitution is skipped for this pass.
                if (view instanceof VmParagraphView.ParagraphRenderable) {
                    WmiModel m = getModel();
                    WmiMathDocumentModel doc = m != null ? m.getDocument() : null;
                    if (doc != null) {
                        boolean owned = WmiModelLock.ownsWriteLock(doc);
                        if (owned || WmiModelLock.readLock(doc, true)) {
                            try {
                                ((VmParagraphView.ParagraphRenderable)view).applySubstitutions(this);
                            }
                            catch (WmiNoReadAccessException e) {
                                WmiErrorLog.log(e);
                            }
                            finally {
                                if (!owned) {
                                    WmiModelLock.readUnlock(doc);
                                }
                            }
                        }
                    }
                }
            }
        }
        
    }

    
    /**
     * Sets an identity spatial state; the next updateSpatialState only replaces the transform
     * again if the icon is rotated or flipped.
     */
    public void resetSpatial() {
        spatial = new G2DSpatialState();
        transform = spatial.getTransform();
    }

    
    /**
     * Builds only the rotation and flip about the coordinate origin, with no translation; with no
     * rotation and no flips the result is the identity.
     */
    public AffineTransform getManipulatorTransform() {
        G2DSpatialState spatial = new G2DSpatialState();
        if (_rotation != 0 || _hFlip || _vFlip) {
            if (_rotation != 0) {
                spatial.rotateByDegrees(_rotation);
            }

            if (_hFlip || _vFlip) {
                Point2D scale = spatial.getScale();
                double sx = scale.getX();
                double sy = scale.getY();
                if (_hFlip) {
                    sx = -sx;
                }
                if (_vFlip) {
                    sy = -sy;
                }
                spatial.setScale(sx, sy);
            }
        }
        return spatial.getTransform();
    }

    
    /**
     * Explode this icon into it's content
     *
     * @see com.tallezo.visualmodeling.view.VmContentView#collectContents(java.util.List)
     */
    public void collectContents(List<VmRenderable> contents, List<VmModelParameter> params) {
        // The visibility condition is evaluated against the parameters passed in by the enclosing
        // canvas, not this icon's own _params; if evaluation throws, the warning is logged and the
        // icon stays visible.
        boolean visible = true;
        if (_visible != null && !DagUtil.isNull(_visible)) {
            try {
                visible = VmSyntaxTools.evalb(_visible, params);
            }
            catch (Exception e) {
                WmiConsoleLog.logMessage(WmiMessageSeverity.WARNING, VmIconView.class, e.getMessage());
            }
        }
        
        // Each item is copied and then mapped by this view's transform, so the copies land in the
        // coordinates of the canvas that is collecting them.
        if (_rendering != null && visible) {
            // read the rendering's content into the content list
            for (VmRenderable view : _rendering) {
                VmRenderable item = view.createRenderable();

                // Because items in the rendering are copied, we don't need
                // to worry about their thread safety.  It is safe to include
                // the rendered content into a background rendering.
                if (transform != null) {
                    item.transform(transform);
                }
                contents.add(item);
            }

        }
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.view.VmDrawingPrimitive#findIntersection(java.awt.geom.Point2D)
     */
    public Point2D findIntersection(Point2D toPoint) {
        // toPoint is not used; the result is the icon centre carried through this view's transform
        // and then through each composite parent's transform, up to but not including the first
        // canvas view.
        Point2D result = null;

        Rectangle2D bounds = getModelBounds();
        // we're going to be transforming our reference point, find the center of our box
        result = new Point2D.Double(bounds.getCenterX(), bounds.getCenterY());
        // get the affine transfer that will apply the invert flipping that may have occurred
        if (transform != null) {
            transform.transform(result, result);
        }
        // walk upwards and resolve 2D transformations caused by parent chain
        WmiView parent = getParentView();
        while (parent != null && !(parent instanceof G2DAbstractCanvasView)) {
            if (parent instanceof G2DAbstractCompositeView) {
                AffineTransform pt = ((G2DAbstractCompositeView)parent).getTransform();
                if (pt != null) {
                    pt.transform(result, result);
                }
            }
            parent = parent.getParentView();
        }
        return result;
    }

    @Override
    public void release() {
        // Placeholders are released before the list is dropped; later reads of the list see null
        // until the next layout rebuilds it.
        if (_rendering != null) {
            for (VmRenderable rendering : _rendering) {
                if (rendering instanceof VmConnectorPlaceholder) {
                    ((VmConnectorPlaceholder)rendering).release();
                }
            }
            _rendering = null;
        }
        super.release();
    }

    /**
     * When snap-to-grid is on, the icon centre is snapped and the whole bounds are shifted by the
     * same offset, keeping the size.
     */
    public void commit() throws WmiNoWriteAccessException {
        WmiMathDocumentView dview = getDocumentView();
        boolean snapToGrid = VmPinTool.isSnapToGridEnabled(dview);
        if (snapToGrid) {
            Rectangle2D bounds = getBounds2D();
            if (dview != null) {
                float fx = (float)bounds.getMinX();
                float fy = (float)bounds.getMinY();
                float fwidth = (float)bounds.getWidth();
                float fheight = (float)bounds.getHeight();

                float forigx = (float)bounds.getCenterX();
                float forigy = (float)bounds.getCenterY();

                Point2D orig = new Point2D.Float(forigx, forigy);
                GridProperties grid = dview.getGridProperties();
                if (grid != null) {
                    grid.snapToGrid(orig);
                }
                float dx = (float)orig.getX() - forigx;
                float dy = (float)orig.getY() - forigy;
                // Moves smaller than half a unit are ignored. For a centre at (103.2, 47) snapped
                // to (100, 50) the offsets are -3.2 and 3, so the bounds are rewritten.
                if (Math.abs(dx) > 0.5 || Math.abs(dy) > 0.5) {
                    WmiModel model = getModel();
                    if (model instanceof VmIconModel) {
                        Rectangle2D r = new Rectangle2D.Float(fx + dx, fy + dy, fwidth, fheight);
                        VmIconModel icon = (VmIconModel)model;
                        icon.setBounds2D(r);
                    }
                }
            }
        }
        // Runs after any snap, so the superclass commits the final position before the matcher
        // commits and connections are rerouted.
        super.commit();

        _iconMatcher.commit();

        WmiMathDocumentModel doc = (WmiMathDocumentModel)dview.getModel();
        // Rerouting changes connection models, so it runs under the document write lock, which is
        // released in the finally block.
        WmiModelLock.writeLock(doc, true);
        try {
            updateConnections();
        }
        catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
        finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    
    /**
     * Returns the same instance when there is no transform, and a new point otherwise.
     */
    public Point2D mapPoint(Point2D src) {
        Point2D result = src;
        if (transform != null) {
            result = transform.transform(src, null);
        }
        return result;
    }

    public void setPendingSpatialState(G2DSpatialState spatialState) {
        super.setPendingSpatialState(spatialState);
        // The rendering is rebuilt immediately so a pending move or rotation is visible before
        // commit.
        updateSpatialState();

        // notify connections that the icon position is changing
        if (_probes != null && _probes.size() > 0) {
            WmiCompositeView canvas = getParentView();
            if (canvas instanceof VmDiagramView) {
                ((VmDiagramView)canvas).updateConnectionNotify(this);
            }
        }
    }

    /**
     * Assumes the model is an icon whose parent is a diagram; the caller must hold the write lock,
     * as commit does.
     */
    private void updateConnections() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        final VmIconModel icon = (VmIconModel)getModel();
        VmDiagramModel canvas = (VmDiagramModel)icon.getParent();
        List<VmConnectionModel> connections = icon.getConnections();
        // Routing is recomputed only for the connections attached to this icon, and skipped when
        // there are none.
        if (connections.size() > 0) {
            VmSchematicRouter.updateRouting(canvas, connections);
        }
    }

    public synchronized void draw(Graphics gr, WmiRenderContext rc, Rectangle dirtyRegion) {
        Graphics2D g2 = (Graphics2D)gr;
        // The stroke and transform are saved here and restored at the end, because the items,
        // markers and annotations below change both.
        Stroke stroke = g2.getStroke();
        AffineTransform restoreTransform = g2.getTransform();

        if (transform != null) {
            g2.transform(transform);
        }

        BufferedImage cachedImage = null;
        int ox = 0, oy = 0, owidth = 0, oheight = 0;
        // An inactive icon is drawn into an offscreen ARGB image covering the padded bounds,
        // translated so model coordinates land inside it. With a minX of 50 and a border of 20, ox
        // is 30 and x=50 maps to pixel 20.
        if (!_active) {
            ox = (int)Math.round(_bounds.getMinX()) - INACTIVE_VIEW_BITMAP_BORDER;
            oy = (int)Math.round(_bounds.getMinY()) - INACTIVE_VIEW_BITMAP_BORDER;
            owidth = (int)Math.round(_bounds.getWidth()) + 2 * INACTIVE_VIEW_BITMAP_BORDER;
            oheight = (int)Math.round(_bounds.getHeight()) + 2 * INACTIVE_VIEW_BITMAP_BORDER;
            cachedImage = new BufferedImage(owidth, oheight, BufferedImage.TYPE_INT_ARGB);
            g2 = cachedImage.createGraphics();
            g2.translate(-ox, -oy);
        }

        // The highlight state is copied into the graphics before the state is saved, so the saved
        // state includes the highlight.
        if (highlight != 0 && gstate != null) {
            gstate.copyHighlightStateIntoGraphics(g2, highlight, getDocumentView());
        }

        if (gstate != null) {
            gstate.saveState(g2);
        }

        // A highlighted icon also gets an outline of its cached bounds.
        if (highlight != 0) {
            g2.draw(_bounds);
        }

        if (!_active) {
            // SRC at 0.3 alpha means each item replaces the offscreen pixels with a 30 percent
            // opaque copy, giving the faded look when the image is composited back.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC, 0.3f));
        }

        if (_rendering != null) {
            for (VmRenderable r : _rendering) {
                r.draw(g2, this);
            }
        }

        // The matcher searches only while the icon is highlighted; its results are painted later,
        // after the original transform is restored.
        if (highlight != 0 && transform != null) {
            _iconMatcher.findMatches(this);
        }

        // The marker property defaults to true, so markers are shown unless it is turned off.
        boolean res = VmProperties.getBooleanProperty("system", "showSubsystemMarkers", true);
        Image[] markers = res ? MARKER_ICONS.get(_markerStyle) : null;
        if (markers != null) {
            // The bounds corners are mapped to device space with the current transform; each
            // marker is then drawn under a zoom-only transform fixed at that corner, so it scales
            // with zoom but is never rotated or flipped.
            Point2D from = new Point2D.Double(_bounds.getMinX(), _bounds.getMinY());
            Point2D to = new Point2D.Double(_bounds.getMaxX(), _bounds.getMaxY());
            AffineTransform saveT = g2.getTransform();
            saveT.transform(from, from);
            saveT.transform(to, to);
            int x = (int)Math.min(from.getX(), to.getX());
            int y = (int)Math.max(from.getY(), to.getY());
            double zoom = ((double)getZoomFactor()) / 100.0;
            for (Image marker : markers) {
                if (marker != null) {
                    int wd = marker.getWidth(null);
                    int hi = marker.getHeight(null);
                    // This matrix scales by zoom around (x, y): x*zoom + x*(1-zoom) equals x, so
                    // the corner stays put. At 200 percent zoom a 16-pixel marker appears 32
                    // pixels wide, still centred on the corner.
                    AffineTransform zoomT = new AffineTransform(zoom, 0.0, 0.0, zoom, x * (1.0 - zoom), y * (1.0 - zoom));
                    g2.setTransform(zoomT);
                    int xx = x - wd / 2;
                    int yy = y - hi / 2;
                    g2.drawImage(marker, xx, yy, xx + wd, yy + hi, 0, 0, wd, hi, null);
                }
                // After slot 0 the position moves to the opposite corner, maximum x and minimum y,
                // for slot 1.
                x = (int)Math.max(from.getX(), to.getX());
                y = (int)Math.min(from.getY(), to.getY());
            }
            g2.setTransform(saveT);
        }

        // The offscreen image is drawn back through the original graphics, which still carries the
        // view transform; g2 is then switched back so the annotations and state restore act on the
        // real target.
        if (!_active) {
            gr.drawImage(cachedImage, ox, oy, ox + owidth, oy + oheight, 0, 0, owidth, oheight, null);
            g2.dispose();
            g2 = (Graphics2D)gr;
        }

        // Annotations are drawn after compositing, so they are not faded on inactive icons.
        if (_handle != null) {
            MapleSimAnnotateCommand.paintAnnotations(g2, _bounds, _handle);
        }

        if (gstate != null) {
            gstate.restoreState(g2);
        }
        // Restoring the transform before paintMatches makes the matches paint in the parent's
        // coordinates.
        g2.setTransform(restoreTransform);

        if (highlight != 0 && transform != null) {
            _iconMatcher.paintMatches(g2);
        }
        g2.setStroke(stroke);
    }

    public boolean isConnector() {
        return _isConnector;
    }

    public boolean isProtected() {
        return _isProtected;
    }

    public List<VmRenderable> getRenderList() {
        return _rendering;
    }

    public boolean isActive() {
        return _active;
    }

    /**
     * One entry per placeholder, in list order, holding the model name of the placeholder's source
     * icon; partitioned connectors therefore repeat the same type once per partition.
     */
    public List<String> getConnectorTypes() throws WmiNoReadAccessException {
        List<String> types = new ArrayList<>();
        List<VmRenderable> list = getRenderList();
        if (list != null) {
            for (VmRenderable item : list) {
                if (item instanceof VmConnectorPlaceholder) {
                    VmIconView ic = ((VmConnectorPlaceholder)item).getSourceIcon();
                    VmIconModel model = (VmIconModel)ic.getModel();
                    String modelName = model.getModelName();
                    types.add(modelName);
                }
            }
        }
        return types;
    }

    /**
     * One entry per placeholder in list order, using each placeholder's current connector name,
     * including any "[k]" suffix.
     */
    public List<String> getConnectorNames() throws WmiNoReadAccessException {
        List<String> names = new ArrayList<>();
        for (VmRenderable r : getRenderList()) {
            if (r instanceof VmConnectorPlaceholder) {
                VmConnectorPlaceholder ph = (VmConnectorPlaceholder)r;
                names.add(ph.getConnectorName());
            }
        }
        return names;
    }

    public String getComponentName() {
        return _componentName;
    }

    public String getModelName() {
        return _modelName;
    }

    /**
     * The argument is not used; the result equals getBounds2D.
     */
    public Rectangle2D getTransformedBounds(AffineTransform spatial) {
        return getBounds2D();
    }

    /**
     * The loop does not stop at the first match, so with duplicate names the last one wins. A null
     * or empty value falls back to the "start" entry, and the result is printed on one line with
     * PRINT_OPTIONS.
     */
    public String getParameterValue(String name) {
        String result = null;
        if (_params != null) {
            for (VmModelParameter param : _params) {
                if (param.getName().equals(name)) {
                    Dag pdag = param.getValue();
                    if (pdag == null || pdag.equals(DagConstants.EMPTY)) {
                        Dag startdag = param.get("start");
                    	if (startdag != null) {
                    		pdag = startdag;
                    	}
                    }
                    result = DagBuilder.lPrint(VmSyntaxTools.refineSyntax(pdag), PRINT_OPTIONS);
                }
            }
        }
        return result;
    }

    /**
     * Builds MathML for the matching parameter, using the same "start" fallback as
     * getParameterValue, and appends the unit MathML after a separate math element holding one
     * space. The unit lookup runs under a read lock unless the write lock is already held.
     */
    public String getParameterValueAsMathML(String paramName) {
        String result = null;
        if (_params != null) {
            for (VmModelParameter param : _params) {
                if (param.getName().equals(paramName)) {
                    WmiModel model = getModel();
                    WmiMathDocumentModel doc = model != null ? model.getDocument() : null;
                    Dag pdag = param.getValue();
                    if (pdag == null || pdag.equals(DagConstants.EMPTY)) {
                        Dag startdag = param.get("start");
                    	if (startdag != null) {
                    		pdag = startdag;
                    	}
                    }
                    if (pdag != null) {
                        pdag = VmSyntaxTools.refineSyntax(pdag);
                        if (doc != null) {
                            result = dagToMathML(doc, pdag);
                        }
                    }

                    // get units
                    boolean owned = WmiModelLock.ownsWriteLock(doc);
                    if (owned || WmiModelLock.readLock(doc, true)) {
                        try {
                            String unitsML = VmParameterResources.getUnitMathML((VmDocumentModel)doc, param);
                            if (unitsML != null) {
                                result += "<math><mrow><mo> </mo></mrow></math>" + unitsML;
                            }
                        }
                        catch (WmiNoReadAccessException e) {
                            WmiErrorLog.log(e);
                        }
                        catch (WmiNoWriteAccessException e) {
                            WmiErrorLog.log(e);
                        }
                        finally {
                            if (!owned) {
                                WmiModelLock.readUnlock(doc);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * A single math result is wrapped so that the loop can serialise every case the same way; all
     * children go into one math element. Read or write lock failures are logged and give null.
     */
    private String dagToMathML(WmiMathDocumentModel doc, Dag pdag) {
        String result = null;
        try {
            WmiMathModel model = WmiMathFactory.createMath(doc, removeTypesetML(pdag), new WmiMathContext(new WmiFontAttributeSet()));
            WmiMathWrapperModel mathModel = null;
            if (model instanceof WmiMathWrapperModel) {
                mathModel = (WmiMathWrapperModel)model;
            }
            else {
                mathModel = new WmiMathWrapperModel(doc);
                mathModel.appendChild(model);
            }
            StringBuffer buf = new StringBuffer();
            WmiFontAttributeSet attr = new WmiFontAttributeSet();
            buf.append("<math>");
            int ncnt = mathModel.getChildCount();
            for (int idx = 0; idx < ncnt; idx++) {
                VmHTMLwriter.saveMath(mathModel.getChild(idx), buf, attr);
            }
            buf.append("</math>");
            result = buf.toString();
        }
        catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
        catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        return result;
    }

    // replaces names starting with "#" by "?"
    private Dag removeTypesetML(Dag pdag) {
        // Copy-on-write: when no descendant changes, the same Dag instance is returned, so callers
        // can compare by identity. Nodes of type code 8 are treated as leaves and are not searched
        // further.
        Dag result = pdag;
        if (pdag.getType() == 8) {
            String name = pdag.getData();
            if (name != null && name.startsWith("#")) {
                result = DagUtil.createNameDag("?");
            }
        }
        else {
            Dag[] nchildren = null;
            int cnt = pdag.getLength();
            for (int idx = 0; idx < cnt; idx++) {
                Dag child = pdag.getChild(idx);
                Dag nchild = removeTypesetML(child);
                if (nchild != child) {
                    // The first changed child triggers a copy of all children, and later changes
                    // write into the same array. Children a, #b, c therefore become a new node
                    // with children a, ?, c.
                    if (nchildren == null) {
                        // We have a child that changed.
                        // Create a new array to store the children into and fill in
                        // the previous children that have not yet changed.
                        nchildren = new Dag[cnt];
                        System.arraycopy(pdag.getChildrenAsArray(), 0, nchildren, 0, cnt);
                    }
                    nchildren[idx] = nchild;
                }
            }
            if (nchildren != null) {
                // The rebuilt node keeps the original type code.
                result = Dag.createDag(pdag.getType(), nchildren, null, false);
            }
        }
        return result;
    }


    public VmConnectorPlaceholder getNearestConnector(Point2D endPoint, double[] score) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        return getNearestConnector(endPoint, score, null);
    }

    /**
     * score is a one-element in/out array: the caller seeds it with the squared distance a match
     * must beat, and each accepted placeholder lowers it. The result is the best placeholder
     * found, or null.
     */
    public VmConnectorPlaceholder getNearestConnector(Point2D endPoint, double[] score, CompatibilityCheck check) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmConnectorPlaceholder result = null;
        if (_rendering != null) {
            for (VmRenderable r : _rendering) {
                if (r instanceof VmConnectorPlaceholder) {
                    result = ((VmConnectorPlaceholder)r).testConnector(endPoint, score, result, check);
                }
            }
        }
        return result;
    }


    public List<VmIconView> getConnectors() {
        return null;
    }

    public void update(G2DAbstractView from, GfxArray args) {
        float dx = args.getXValueF(0);
        float dy = args.getYValueF(0);
        float dw = args.getXValueF(1);
        float dh = args.getYValueF(1);

        float x = dx;
        float width = dw;
        // A negative extent moves the origin back by that amount: x=10 with width -4 becomes x=6
        // with width 4.
        if (width < 0) {
            x = x + width;
            width = -width;
        }

        float y = dy;
        float height = dh;
        if (height < 0) {
            y = y + height;
            height = -height;
        }
        // Clearing the cached shape makes the next getShape rebuild it from the model bounds.
        shape = null;
    }

    public void drawFill(Graphics2D g2, G2DAbstractView parent) {
    }

    public void drawOutline(Graphics2D g2, G2DAbstractView parent) {
    }

    /**
     * The shape is the model bounds read under a lock, not the cached layout bounds.
     */
    protected Shape createShape() {
        return getModelBounds();
    }

    /**
     * Hit testing uses the bounds cached at layout and answers false before the first layout.
     */
    public boolean contains(Point2D pt, boolean includeFill) {
        return _bounds != null ? _bounds.contains(pt) : false;
    }

    public boolean intersects(Shape shape, boolean includeFill) {
        // Compares against the integer bounding box of the given shape, not its exact outline.
        return _bounds != null ? _bounds.intersects(shape.getBounds()) : false;
    }

    /**
     * Built lazily and kept until update clears it.
     */
    public Shape getShape() {
        if (shape == null) {
            shape = createShape();
        }
        return shape;
    }

    public Rectangle2D getViewBounds() {
        return _bounds;
    }

    /**
     * Each item is copied, but without the view transform that collectContents applies; the
     * rendering list must not be null.
     */
    public List<VmRenderable> createRenerableCopy() {
        ArrayList<VmRenderable> result = new ArrayList<>();
        for (VmRenderable view : _rendering) {
            result.add(view.createRenderable());
        }
        return result;
    }


    /**
     * The location argument is not passed on; a positioned parent always receives position 0.
     */
    public void setPositionMarker(int location) {
        WmiCompositeView parent = getParentView();
        if (parent instanceof WmiPositionedView) {
            ((WmiPositionedView)parent).setPositionMarker(0);
        }
    }

    /**
     * A probe is added and registered only once, so repeated attachment does not duplicate
     * listener callbacks.
     */
    public void addProbeView(VmProbeView view) {
        if (!_probes.contains(view)) {
            _probes.add(view);
            view.addViewUpdateListener(this);
        }
    }

    public ProbeDirection getArrowDirection(Line2D probeLine, boolean forceReverse) {
        return null;
    }

    public boolean getDirection(Point2D probePoint) {
        return false;
    }

    public String getProbeConnectionName() {
        return getComponentName();
    }

    /**
     * The bounds centre is mapped through the spatial state's transform; probePoint is not used.
     * Returns null when there are no bounds.
     */
    public Point2D getProbeConnectionPoint(Point2D probePoint) {
        Rectangle2D bounds = getBounds2D();
        Point2D location = null;
        if (bounds != null) {
            location = new Point2D.Float((float)bounds.getCenterX(), (float)bounds.getCenterY());
            AffineTransform t = spatial != null ? spatial.getTransform() : null;
            if (t != null) {
                t.transform(location, location);
            }
        }
        return location;
    }


    public void removeProbeView(VmProbeView view) {
        _probes.remove(view);
    }
    
    /**
     * When an attached probe view is deleted, this icon stops listening to it and forgets it.
     */
    @Override
    public void viewDeleted(G2DView view) throws WmiNoWriteAccessException  {
        if (view instanceof VmProbeView) {
            ((VmProbeView)view).removeViewUpdateListener(this);
            removeProbeView((VmProbeView)view);
        }
    }

    
    public void viewUpdated(G2DView view) {
    }


    public Rectangle2D getConnectorBounds() {
        return getBounds2D();
    }

    public String getConnectorName() {
        return getComponentName();
    }

    public VmIconView getSourceIcon() {
        return this;
    }


    /**
     * Only a source icon with the digital-input model name is partitioned; any other, a missing
     * model, or a read failure gives a single connector.
     */
    private int getConnectorPartitions(VmConnectorPlaceholder ph) {
        int result = 1;
        VmIconView pview = ph.getSourceIcon();
        String name  = pview._modelName;
        if (name  != null && name.equals("Modelica.Electrical.Digital.Interfaces.DigitalInput")) {
            WmiModel model = pview.getModel();
            if (model != null) {
                WmiModelLock.readLock(model, true);
                try {
                    return computeDimension(ph);
                }
                catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }
                finally {
                    WmiModelLock.readUnlock(model);
                }
            }
        }
        return result;
    }

    /**
     * Determine if this view corresponds to a partitioned connector.
     * @return <code>true</code> if it is a partitioned connector; <code>false</code> otherwise.
     */
    private boolean isPartitionedConnector() {
        boolean result = false;
        // Modelica.Electrical.Digital.Interfaces.DigitalInput
        if (_modelName != null && _modelName.equals("Modelica.Electrical.Digital.Interfaces.DigitalInput")) {
            VmIconModel model = (VmIconModel)getModel();
            if (model != null) {
                WmiModelLock.readLock(model, true);
                try {
                    WmiAttributeSet attr = model.getAttributesForRead();
                    if (attr instanceof VmIconAttributeSet) {
                        Dag dim = ((VmIconAttributeSet)attr).getDimensions();
                        if (dim != null && dim.getType() == 30 && dim.getLength() == 1) {
                            result = true;
                        }
                    }
                }
                catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }
                finally {
                    WmiModelLock.readUnlock(model);
                }
            }
        }

        return result;
    }

    /**
     * Determine if this connector should be partitioned. A partitioned connector is broken into multiple
     * connector points according to it's dimension.
     *
     * @param ph placeholder for the connector.
     * @return <code>true</code> if the corresponding icon is a partitioned connector; <code>false</code> otherwise.
     */
    private static boolean isPartitionedConnector(VmConnectorPlaceholder ph) {
        VmIconView pview = ph.getSourceIcon();
        return pview.isPartitionedConnector();
    }

    /**
     * Only inside a diagram view is the dimension resolved; a single resolved entry of type code 2
     * is parsed as the count, so dimensions resolving to [4] give four placeholders. Anything else
     * gives 1.
     */
    private int computeDimension(VmConnectorPlaceholder ph) throws WmiNoReadAccessException {
        int result = 1;

        WmiView parent = getParentView();
        if (parent instanceof VmDiagramView) {
            Dag dims = resolveDimensions(ph);
            if (dims != null && dims.getType() == 30 && dims.getLength() == 1) {
                Dag dim = dims.getChild(0);
                if (dim.getType() == 2) {
                    try {
                        result = DagUtil.parseInt(dim);
                    }
                    catch (NumberFormatException e) {
                        // Not an integer.  Just create a single connector to match.
                    }
                }
            }
        }
        return result;
    }

    /**
     * The dimension comes from the connector's own icon, while a single-entry dimension is
     * resolved against this enclosing icon's parameters, so a parameter named in the dimension
     * takes the enclosing icon's value. Attributes are read without locking here, so callers must
     * hold a read lock, as getConnectorPartitions does.
     */
    public Dag resolveDimensions(VmConnectorPlaceholder ph) throws WmiNoReadAccessException {
        Dag result = null;

        VmIconView pview = ph.getSourceIcon();
        WmiAttributeSet attr = pview.getModel().getAttributesForRead();
        if (attr instanceof VmIconAttributeSet) {
            result = ((VmIconAttributeSet)attr).getDimensions();
            if (result != null && result.getType() == 30 && result.getLength() == 1) {
                VmIconModel model = (VmIconModel)getModel();
                if (model != null) {
                    WmiAttributeSet iattr = model.getAttributesForRead();
                    if (iattr instanceof VmIconAttributeSet) {
                        result = VmAttachProbe.resolveNumeric(null, result, ((VmIconAttributeSet)iattr).getParameters());
                    }
                }
            }
        }

        return result;
    }

    /**
     * An instance of this class is used to represent a class that may be associated with
     * a non-connector icon.  They hook into the connection handles of a canvas to provide the user
     * connection/attach point when an icon is dropped into the diagram.
     */
    public static class VmCandidateDiagramBoundsPlaceholder extends VmConnectorPlaceholder {

        /**
         * A squared-distance limit, so a placeholder is offered only within about 2.83 units of
         * the canvas boundary.
         */
        private static final double BOUNDARY_SCORE_THRESHOLD = 8.0;

        /**
         * The canvas bounds view the new connector attaches to; setRotation uses it to find the
         * nearest edge, and commit uses its parent to find the diagram.
         */
        private VmCanvasBoundsView _canvasBounds = null;

        private VmCandidateDiagramBoundsPlaceholder(Rectangle2D ivBounds, VmIconView ivSource) {
            super(ivBounds, ivSource);
        }

        /**
         * Returns null when the point is too far from the boundary, the model name is null, or the
         * write lock cannot be taken. The new icon model is 20x20 and centred on the boundary
         * point, so a point at (100,40) gives bounds (90,30,20,20); its view is created but not
         * laid out.
         */
        public static VmCandidateDiagramBoundsPlaceholder createPlaceholder(VmCanvasBoundsView canvasView, Point2D nearestPoint, String iviModelName) {
            VmCandidateDiagramBoundsPlaceholder res = null;
            Point2D nearest = canvasView.getNearestBoundaryPoint(nearestPoint);
            if (nearest != null && iviModelName != null) {
                double dx = nearestPoint.getX() - nearest.getX();
                double dy = nearestPoint.getY() - nearest.getY();
                double score = dx * dx + dy * dy;
                if (score < BOUNDARY_SCORE_THRESHOLD) {
                    WmiMathDocumentModel doc = canvasView.getModel().getDocument();
                    VmIconModel iconModel = new VmIconModel(doc);
                    Rectangle2D init = null;

                    // center the new connector on the nearest boundary point
                    if (WmiModelLock.writeLock(doc, true)) {
                        try {
                            iconModel.setModelName(iviModelName);
                            iconModel.setProtected(false);
                            Rectangle2D iconBounds = new Rectangle2D.Double(0, 0, 20, 20);
                            init = new Rectangle2D.Double(nearest.getX() - 0.5 * iconBounds.getWidth(), nearest.getY() - 0.5 * iconBounds.getHeight(), iconBounds.getWidth(), iconBounds.getHeight());
                            iconModel.setBounds2D(init);
                        }
                        catch (WmiNoReadAccessException e) {
                            WmiErrorLog.log(e);
                        }
                        catch (WmiNoWriteAccessException e) {
                            WmiErrorLog.log(e);
                        }
                        finally {
                            WmiModelLock.writeUnlock(doc);
                        }
                    }

                    VmIconView iconView = new VmIconView(iconModel, canvasView.getDocumentView());

                    if (init != null) {
                        VmCandidateDiagramBoundsPlaceholder result = new VmCandidateDiagramBoundsPlaceholder(init, iconView);
                        result._canvasBounds = canvasView;
                        res = result;
                    }
                }
            }
            return res;
        }

        /**
         * Gives the new icon a unique component name derived from its model name, applies that
         * name to both the model and the placeholder, sets the rotation, and only then appends the
         * model to the diagram that owns the canvas bounds.
         */
        @Override
        public void commitPlaceholder() throws WmiNoReadAccessException, WmiNoWriteAccessException {
            VmIconView icon = getSourceIcon();
            if (icon != null) {
                VmIconModel model = (VmIconModel)icon.getModel();
                String modelName = model.getModelName();
                VmDocumentModel doc = (VmDocumentModel)model.getDocument();
                String name = doc.createComponentName(VmIconModel.createCandidateComponentName(modelName));
                model.setComponentName(name);
                setConnectorName(name);

                // set the rotation
                setRotation(model);
                
                // insert the icon into the diagram.
                VmDiagramView diagramView = (VmDiagramView)(_canvasBounds.getParentView());
                VmDiagramModel diagram = (VmDiagramModel)diagramView.getModel();
                diagram.appendChild(model);
            }
        }

        /**
         * Input or output is decided by "Input" or "Output" appearing past the first character of
         * the model name. The nearest canvas edge is found, with ties resolved in the order left,
         * right, top, bottom. For centre (12,50) in a 200x100 canvas the left edge is nearest, so
         * an output turns 180 and an input stays at 0.
         */
        private void setRotation(VmIconModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // identify input/output type of this connector
            String mname = model.getModelName();
            boolean isIIcon = mname.indexOf("Input") > 0;
            boolean isOIcon = mname.indexOf("Output") > 0;
            int angle = 0;

            // find the nearest edge of the canvas and align the output facing the
            // edge of the icon. Inputs must be rotated 180 degrees from that position. 
            Rectangle2D cbound = _canvasBounds.getBounds2D();
            Rectangle2D ibound = model.getBounds2D();
            double ix = ibound.getCenterX();
            double iy = ibound.getCenterY();
            double cx0 = cbound.getMinX();
            double cx1 = cbound.getMaxX();
            double cy0 = cbound.getMinY();
            double cy1 = cbound.getMaxY();
            
            double dx0 = Math.abs(ix - cx0);  // left side
            double dx1 = Math.abs(ix - cx1);  // right side
            double dy0 = Math.abs(iy - cy0);  // top side
            double dy1 = Math.abs(iy - cy1);  // bottom side
            
            double dmin = Math.min(Math.min(Math.min(dx0, dx1), dy0), dy1);
            if (dmin == dx0) {
                if (isOIcon) {
                    angle = 180;
                }
            }
            else if (dmin == dx1) {
                if (isIIcon) {
                    angle = 180;
                }                    
            }
            else if (dmin == dy0) {
                // At the top edge an output gets -90 and anything else 90; at the bottom edge the
                // signs swap. A name with neither word is treated like an input here.
                angle = isOIcon ? -90 : 90;
            }
            else if (dmin == dy1) {
                angle = isOIcon ? 90 : -90;
            }
            
            // An angle of 0 leaves the attributes untouched, so any existing rotation remains.
            if (angle != 0) {
                WmiAttributeSet attr = model.getAttributes();
                if (attr instanceof VmIconAttributeSet) {
                    ((VmIconAttributeSet)attr).setRotationAngle(angle);
                    model.setAttributes(attr);
                }
            }
        }
    }

    /**
     * An instance of this class is used to represent a class that may be associated with
     * an existing connector.  They hook into the connection handles of a connector and
     * split them.
     */
    public static class VmCandidateConnectorPlaceholder extends VmConnectorPlaceholder {
        /**
         * The connection this candidate would split when committed.
         */
        private VmConnectionView _connection = null;
        /**
         * Recomputed on each isConnectionExtender call instead of being cached.
         */
        private boolean _extender = false;


        private VmCandidateConnectorPlaceholder(Rectangle2D ivBounds, VmIconView ivSource) {
            super(ivBounds, ivSource);
        }

        /**
         * The template icon is the start pin's source icon, or the end pin's when the start has
         * none; with neither, null is returned. The copy is protected, takes the size of the
         * publisher's connector bounds, and is centred on nearestPoint, so a 10x10 connector at
         * (50,20) gets bounds (45,15,10,10).
         */
        public static VmCandidateConnectorPlaceholder createPlaceholder(VmConnectionView connection, Point2D nearestPoint) {
            VmCandidateConnectorPlaceholder res = null;
            String startPin = connection.getStartPinName();
            String endPin = connection.getEndPinName();
            VmDiagramView diagram = connection.getDiagram();
            VmConnectionPublisher pSource = diagram.getConnector(startPin);
            VmConnectionPublisher pDest = diagram.getConnector(endPin);
            VmIconView v1 = pSource != null ? pSource.getSourceIcon() : null;
            VmIconView v2 = null;
            VmIconModel iconModel = null;
            VmIconView iconView = null;
            if (v1 == null) {
                v2 = pDest != null ? pDest.getSourceIcon() : null;
                if (v2 == null) {
                    return res;
                }
                iconModel = (VmIconModel)v2.getModel();
                iconView = v2;
            }
            else {
                iconModel = (VmIconModel)v1.getModel();
                iconView = v1;
            }

            if (iconModel == null) {
                return res;
            }

            WmiMathDocumentModel doc = iconModel.getDocument();
            VmIconModel iconCopy = new VmIconModel(doc);
            Rectangle2D init = null;

            if (pSource != null || pDest != null) {
                // center the copy on the given point
                if (WmiModelLock.writeLock(doc, true)) {
                    try {
                        iconCopy.setModelName(iconModel.getModelName());
                        iconCopy.setProtected(true);
                        Rectangle2D iconBounds = pSource != null ? pSource.getConnectorBounds() : pDest.getConnectorBounds();
                        init = new Rectangle2D.Double(nearestPoint.getX() - 0.5 * iconBounds.getWidth(), nearestPoint.getY() - 0.5 * iconBounds.getHeight(), iconBounds.getWidth(), iconBounds.getHeight());
                        iconCopy.setBounds2D(init);
                    }
                    catch (WmiNoReadAccessException e) {
                        WmiErrorLog.log(e);
                    }
                    catch (WmiNoWriteAccessException e) {
                        WmiErrorLog.log(e);
                    }
                    finally {
                        WmiModelLock.writeUnlock(doc);
                    }
                }
            }

            VmIconView iconCopyView = new VmIconView(iconCopy, iconView.getDocumentView());

            if (init != null) {
                res = new VmCandidateConnectorPlaceholder(init, iconCopyView);
                res._connection = connection;
            }

            return res;
        }

        public VmConnectionView getConnection() {
            return _connection;
        }

        /**
         * True when the placeholder centre is within 8 units of a connection end whose pin has no
         * publisher or a publisher without a name; the start end is checked first and the end only
         * if the start did not match.
         */
        public boolean isConnectionExtender() {
            _extender = false;
            Point2D start = _connection.getConnectionStartPosition();
            Point2D end = _connection.getConnectionEndPosition();
            Rectangle2D bnds = getBounds2D();
            Point2D.Double p = new Point2D.Double(bnds.getCenterX(), bnds.getCenterY());
            WmiCompositeView parent = _connection.getParentView();
            if (parent instanceof VmDiagramView) {
                VmDiagramView diagram = ((VmDiagramView)parent);
                if (distance(p, start) < LOW_CONNECTOR_SCORE) {
                    VmConnectionPublisher pr = diagram.getConnector(_connection.getStartPinName());
                    if (pr == null || pr.getConnectorName() == null) {
                        _extender = true;
                    }
                }
                if (!_extender && distance(p, end) < LOW_CONNECTOR_SCORE) {
                    VmConnectionPublisher pr = diagram.getConnector(_connection.getEndPinName());
                    if (pr == null || pr.getConnectorName() == null) {
                        _extender = true;
                    }
                }
            }
            return _extender;
        }

        /**
         * Returns the squared distance, matching the squared LOW_CONNECTOR_SCORE it is compared
         * against.
         */
        private double distance(Point2D p, Point2D v) {
            double dx = p.getX() - v.getX();
            double dy = p.getY() - v.getY();
            return dx * dx + dy * dy;
        }


        /**
         * The connection is split at the placeholder centre: the first half runs from the old
         * start pin to the new connector and the second from the new connector to the old end pin.
         */
        @Override
        /**
         * Creates a new connector from the placeholder. That connector is inserted into the diagram
         * on top of the connection. After that operation, the connection is replaced to have an endpoint terminate
         * the edge on the connection and the new connector. The connection from the connector to the diagram is preserved
         */
        public void commitPlaceholder() throws WmiNoReadAccessException, WmiNoWriteAccessException {
            VmIconView icon = getSourceIcon();
            if (icon != null) {
                VmIconModel model = (VmIconModel)icon.getModel();
                String modelName = model.getModelName();
                VmDocumentModel doc = (VmDocumentModel)model.getDocument();
                String name = doc.createComponentName(VmIconModel.createCandidateComponentName(modelName));
                model.setComponentName(name);
                setConnectorName(name);
                VmDiagramView diagramView = _connection.getDiagram();
                VmDiagramModel diagram = (VmDiagramModel)diagramView.getModel();
                // Append new device component model to the diagram.
                diagram.appendChild(model);

                // split the connection
                VmConnectionModel[] splits = _connection.split(getLocation());
                // If the split returns null, the new icon stays in the diagram and the original
                // connection is left in place.
                if (splits != null) {
                    splits[0].setStartPinName(_connection.getStartPinName());
                    splits[0].setEndPinName(name);
                    splits[1].setStartPinName(name);
                    splits[1].setEndPinName(_connection.getEndPinName());

                    VmConnectionModel connection = (VmConnectionModel)_connection.getModel();

                    // remove the existing connection and add the new connections
                    try {
                        diagram.removeChild(connection);
                    }
                    catch (WmiModelIndexOutOfBoundsException e) {
                        WmiErrorLog.log(e);
                    }
                    diagram.appendChildren(splits);

                    WmiMathDocumentView documentView = diagramView.getDocumentView();

                    // These views are built and laid out so that updateProbe can measure probe
                    // positions on the new halves.
                    VmConnectionView c1 = new VmConnectionView(splits[0], documentView);
                    VmConnectionView c2 = new VmConnectionView(splits[1], documentView);

                    c1.updateView();
                    c1.layoutView();
                    c2.updateView();
                    c2.layoutView();

                    // Only probes that referenced the removed connection model are moved to one of
                    // the halves.
                    Iterator<VmProbeModel> probes = doc.getProbes();
                    while (probes.hasNext()) {
                        VmProbeModel pmodel = probes.next();
                        if (pmodel.getConnectionModel() == connection) {
                            updateProbe(pmodel, c1, c2);
                        }
                    }
                }
            }
        }

        /**
         * The probe's first data point is projected onto the old connection and then onto each
         * half, and the probe is renamed to the closer half. With squared distances 4 and 9 it
         * goes to c1; on a tie it goes to c2.
         */
        private void updateProbe(VmProbeModel probe, VmConnectionView c1, VmConnectionView c2) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            GfxArray data = probe.getDataArrayForRead();
            double[] xy = data.getPoint2Dv(0);
            // we need to redirect the pin name. Test if this is closer to start or end
            // and make the probe connection the matching connection
            Point2D old = _connection.getProbeConnectionPoint(new Point2D.Double(xy[0], xy[1]), true, null, null);
            Point2D p1 = c1.getProbeConnectionPoint(old, true, null, null);
            Point2D p2 = c2.getProbeConnectionPoint(old, true, null, null);
            double dx1 = p1.getX() - old.getX();
            double dx2 = p2.getX() - old.getX();
            double dy1 = p1.getY() - old.getY();
            double dy2 = p2.getY() - old.getY();
            ProbeAttributeSet attr = (ProbeAttributeSet)probe.getAttributes();
            attr.setConnectionName((dx1 * dx1 + dy1 * dy1 < dx2 * dx2 + dy2 * dy2) ? c1.getProbeConnectionName() : c2.getProbeConnectionName());
            probe.setAttributes(attr);
            probe.updateConnection();
        }


    }

    /**
     * A connection point owned by a connector icon. Its name follows the enclosing icon's
     * component name, and it can carry probes and a fill colour for partitioned connectors.
     */
    public static class VmConnectorPlaceholder extends VmRenderable implements VmConnectionPublisher, G2DViewUpdateListener {

        private VmIconView _sourceView;
        private String _connectorName;
        /**
         * -1 when not partitioned; otherwise the 1-based partition index, also used as the "[k]"
         * name suffix.
         */
        private int _connectorIndex = -1;
        private List<VmProbeView> _probes = null;
        /**
         * Set only on partition placeholders; draw fills only when both this and _drawBounds are
         * set.
         */
        private Color _boundsColor = null;
        private Rectangle2D _drawBounds = null;

        public VmConnectorPlaceholder(Rectangle2D bounds, VmIconView sourceView) {
            super(bounds, null);
            _sourceView = sourceView;
            // The name starts as the source icon's component name; updateName replaces it once the
            // placeholder is shown inside another icon.
            _connectorName = sourceView.getComponentName();
        }

        public VmConnectorPlaceholder(Rectangle2D bounds, VmIconView sourceView, int connectorIndex) {
            super(bounds, null);
            _sourceView = sourceView;
            // A connector "c" with index 2 is named "c[2]".
            _connectorName = sourceView.getComponentName() + "[" + connectorIndex + "]";
            _connectorIndex = connectorIndex;
        }

        /**
         * The copy keeps only the current bounds and the source view, so it gets the unindexed
         * component name and no fill colour.
         */
        @Override
        protected VmRenderable createRenderable() {
            Shape shape = getShape();
            return new VmConnectorPlaceholder(shape.getBounds2D(), _sourceView);
        }

        @Override
        public void draw(Graphics2D g2) {
            if (_boundsColor != null && _drawBounds != null) {
                Color save = g2.getColor();
                g2.setColor(_boundsColor);
                g2.fill(_drawBounds);
                g2.setColor(save);
            }
        }

        /**
         * A snapshot of the shape bounds at call time; transforms applied afterwards do not change
         * it.
         */
        public void computeRenderBounds() {
            Shape shape = getShape();
            if (shape != null) {
                Rectangle2D bounds = shape.getBounds2D();
                _drawBounds = new Rectangle2D.Double(bounds.getMinX(), bounds.getMinY(), bounds.getWidth(), bounds.getHeight());
            }
        }

        public String getConnectorName() {
            return _connectorName;
        }

        public VmIconView getSourceIcon() {
            return _sourceView;
        }

        /**
         * Inside another icon the name becomes the parent's component name plus the last dotted
         * segment of the source name. Parent "sub1" with source "plant.pin" gives "sub1.pin",
         * source "p" gives "sub1.p", a null source name gives "sub1", and index 2 adds "[2]". The
         * diagram is notified in every case.
         */
        public void updateName(VmIconView parent) {
            if (parent != _sourceView) {
                String name = parent.getComponentName();
                String subName = _sourceView.getComponentName();
                int idx = subName != null ? subName.lastIndexOf('.') : -1;
                _connectorName = idx >= 0 ? name + subName.substring(idx) : subName != null ? name + '.' + subName : name;
                if (_connectorIndex > 0) {
                    _connectorName += "[" + _connectorIndex + "]";
                }
            }
            WmiCompositeView parentView = parent.getParentView();
            if (parentView instanceof VmDiagramView) {
                ((VmDiagramView)parentView).updateConnectionNotify(this);
            }
        }

        protected void setConnectorName(String name) {
            _connectorName = name;
        }

        /**
         * The index of this connector if applicable.  Partitioned buses are the only ones that currently have indices,
         * and this number corresponds to the index either inside or outside the brackets, depending
         * on whether the connector is a digital input (inside) or output (outisde).
         *
         * If ths connector isn't one of the partitioned buses, then this index will be -1.
         */
        public int getConnectorIndex() {
            return _connectorIndex;
        }
        /**
         * @see com.tallezo.visualmodeling.view.VmConnectionManager.VmConnectionPublisher#getDocumentView()
         */
        public WmiMathDocumentView getDocumentView() {
            // Null when there is no source view.
            return _sourceView != null ? _sourceView.getDocumentView() : null;
        }

        public Rectangle2D getBounds2D() {
            Shape shape = getShape();
            return shape != null ? shape.getBounds2D() : null;
        }


        /**
         * The centre of the current shape bounds, or null when there is no shape.
         */
        public Point2D getLocation() {
            Rectangle2D bounds = getBounds2D();
            return bounds != null ? new Point2D.Double(bounds.getCenterX(), bounds.getCenterY()) : null;
        }

        public void release() {
        }

        @Override
        public ProbeDirection getArrowDirection(Line2D probeLine, boolean forceReverse) {
            return ProbeDirection.UNDEFINED;
        }

        /**
         * Only connector icons take part. A placeholder is a candidate when its squared centre
         * distance beats score[0] and is below 64, or when the point lies inside its bounds, even
         * with a worse score. The compatibility check runs under a read lock unless the write lock
         * is held. For a point 5 units from the centre with score[0] at 100, the score 25
         * qualifies.
         */
        public VmConnectorPlaceholder testConnector(Point2D source, double[] score, VmConnectorPlaceholder best, CompatibilityCheck check) {
            VmConnectorPlaceholder result = best;
            if (_sourceView != null && _sourceView._isConnector) {
                Rectangle2D bounds = getBounds2D();
                double dx = source.getX() - 0.5 * (bounds.getMaxX() + bounds.getMinX());
                double dy = source.getY() - 0.5 * (bounds.getMaxY() + bounds.getMinY());
                double tscore = dx * dx + dy * dy;
                boolean goodScore = tscore < score[0] && tscore < LOW_CONNECTOR_SCORE;
                if (goodScore || bounds.contains(source)) {
                    boolean release = false;
                    WmiModel model = ((WmiView)getSourceIcon()).getModel();
                    if (model != null) {
                        WmiMathDocumentModel doc = model.getDocument();
                        release = !WmiModelLock.ownsWriteLock(doc);
                        // If the read lock cannot be taken, best is returned unchanged and
                        // score[0] is not modified.
                        if (!release || WmiModelLock.readLock(doc, true)) {
                            try {
                                if (check == null || check.isCompatible(this)) {
                                    score[0] = tscore;
                                    result = this;
                                }
                            }
                            catch (WmiNoReadAccessException e) {
                                WmiErrorLog.log(e);
                            }
                            finally {
                                if (release) {
                                    WmiModelLock.readUnlock(doc);
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        public Rectangle2D getConnectorBounds() {
            return getBounds2D();
        }

        /**
         * The list is created on the first probe, and each probe is added and registered as a
         * listener only once.
         */
        public void addProbeView(VmProbeView view) {
            if (_probes == null) {
                _probes = new ArrayList<>();
            }
            if (!_probes.contains(view)) {
                _probes.add(view);
                view.addViewUpdateListener(this);
            }
        }

        public boolean getDirection(Point2D probePoint) {
            return false;
        }

        public String getProbeConnectionName() {
            return getConnectorName();
        }

        public Point2D getProbeConnectionPoint(Point2D probePoint) {
            return getLocation();
        }

        public void removeProbeView(VmProbeView view) {
            if (_probes != null) {
                _probes.remove(view);
                view.removeViewUpdateListener(this);
            }
        }

        public void viewDeleted(G2DView view) throws WmiNoWriteAccessException {
        }

        public void viewUpdated(G2DView view) {
        }

        /**
         * Does nothing here; the candidate subclasses override it to insert their new icon into
         * the diagram.
         */
        public void commitPlaceholder() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        }
    }

}
