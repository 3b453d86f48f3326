/*
 * Renders a paragraph label inside a drawing container and supports '%' macros in its text. Layout
 * scans the child text views for '%' and serialises the content to text. It then sorts the macros
 * into component-name, forced-name and parameter kinds. When drawn inside an icon, a renderable
 * builds a hidden delegate view with each macro replaced by the host's component name or a
 * parameter value. The delegate is drawn at a fixed font size, unscaled and with rotation
 * corrected. Opening the popup editor first animates the document zoom to 100% on a background
 * thread. Each step is recorded on a static stack, and resetActiveEdit replays the stack in
 * reverse when editing ends.
 */
package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;
import com.tallezo.util.StringTools;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmParameterResources;
import com.tallezo.visualmodeling.controller.file.VmFilePrint;
import com.tallezo.visualmodeling.io.reader.VmHTMLReader;
import com.tallezo.visualmodeling.io.writer.VmHTMLwriter;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.embeddedcomponents.MapleSimECView;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;
import com.tallezo.worksheet.view.drawing.WmiDrawingContainerView;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Rectangle2D;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Stack;

import javax.swing.SwingUtilities;

/**
 * A text (paragraph) label view that may contain text macros such as
 * %name, %Name or parameter references.
 */
public class VmParagraphView
    extends WmiDrawingContainerView
    implements VmContentView
{
    /**
     * Labels hosting macros are rendered at this constant font size,
     * independent of the scaling of the host icon.
     */
    private static final int FIXED_LABEL_FONT_SIZE = 14;
    
    /**
     * Classification flags, recomputed on each layout pass; they decide whether and how the label
     * draws.
     */
    private boolean _containsMacro = false;
    private boolean _containsNameLabel = false;
    private boolean _containsParameterLabel = false;
    private boolean _containsForceVisibleLabel = false;
    /**
     * Serialised content from VmHTMLwriter, assigned by layoutView only when a '%' was found; it
     * is the source text for substitution.
     */
    private String _rawContent = null;
    /**
     * Base font and layout attributes taken from the first visible text view; they are passed to
     * both the writer and the reader so the delegate keeps the label's style.
     */
    private WmiFontAttributeSet _fontAttrs = null;
    private WmiLayoutAttributeSet _layoutAttrs = null;

    /**
     * The listener resyncs the context toolbar whenever this label's in-place edit starts or ends.
     */
    public VmParagraphView(WmiModel model, WmiMathDocumentView documentView) {
        super(model, documentView);
        addEditListener(new TextToolbarActivator());
    }


    /**
     * Work is done only when the layout is invalid. Super layout runs first so the child views
     * scanned below are current. The flags are cleared before scanning so a label whose macros
     * were removed stops being treated as a macro label.
     */
    public void layoutView() throws WmiNoReadAccessException {
        if (!isLayoutValid()) {
            super.layoutView();

            _containsParameterLabel = false;
            _containsNameLabel = false;
            _containsForceVisibleLabel = false;
            _containsMacro = false;
            scanForMacro(this);

            if (_containsMacro) {
                _rawContent = extractTextRepresentation();
                scanForMacroStyle(_rawContent);
            }
        }
    }


    /**
     * Depth-first walk over all descendant views. Any text view containing '%' sets
     * _containsMacro; the walk does not stop early, and it never clears the flag.
     */
    private void scanForMacro(WmiCompositeView parent) throws WmiNoReadAccessException {
        int numChildren = parent.getChildCount();
        WmiView child;

        for (int i = 0; i < numChildren; i++) {
            child = parent.getChild(i);

            if (child instanceof WmiTextView) {
                if (((WmiTextView)child).getText().indexOf('%') >= 0) {
                    _containsMacro = true;
                }
            } else if (child instanceof WmiCompositeView) {
                scanForMacro((WmiCompositeView)child);
            }
        }
    }


    /**
     * Takes the serialised text, not the view tree. Example "%name = %R": the name flag is set;
     * the loop cuts to "name = %R", which starts with "name", so it moves to the next '%'. That
     * leaves "R", which sets the parameter flag. The checks are case-sensitive prefix tests, so
     * "%names" counts as a name macro, and a trailing lone '%' leaves "" and so sets the parameter
     * flag.
     */
    private void scanForMacroStyle(String macro) {
        int idx = macro.indexOf('%');

        if (idx >= 0) {
            _containsMacro = true;

            if (macro.indexOf("%name") >= 0) {
                _containsNameLabel = true;
            }

            if (macro.indexOf("%Name") >= 0) {
                _containsForceVisibleLabel = true;
            }

            // Any macro other than %name or %Name denotes a parameter label.
            while (idx >= 0) {
                macro = macro.substring(idx + 1);

                if (!macro.startsWith("name") && !macro.startsWith("Name")) {
                    _containsParameterLabel = true;
                    break;
                }

                idx = macro.indexOf('%');
            }
        }
    }


    /**
     * Fresh attribute sets are created and filled before saveContent, because the writer receives
     * them as arguments; reusing old sets would carry attributes from a previous layout.
     */
    private String extractTextRepresentation() throws WmiNoReadAccessException {
        StringBuffer buffer = new StringBuffer();

        _fontAttrs = new WmiFontAttributeSet();
        _layoutAttrs = new WmiLayoutAttributeSet();

        extractBaseAttributes();
        VmHTMLwriter.saveContent((WmiCompositeModel)getModel(), buffer, _fontAttrs, _layoutAttrs);

        return buffer.toString();
    }


    private void extractBaseAttributes() throws WmiNoReadAccessException {
        extractBaseAttributes(this);
    }


    // Returns true if we have not yet extracted the base attributes, false otherwise.
    private boolean extractBaseAttributes(WmiView parent) throws WmiNoReadAccessException {
        WmiView child;
        boolean scan = true;

        if (parent instanceof WmiCompositeView) {
            WmiCompositeView cmp = (WmiCompositeView)parent;
            int numChildren = cmp.getChildCount();

            for (int i = 0; i < numChildren; i++) {
                child = cmp.getChild(i);
                scan = extractBaseAttributes(child);
                if (!scan) {
                    break;
                }
            }

        } else if ((parent instanceof WmiTextView) &&
                   (((WmiTextView)parent).getWidth() > 0)) {
            WmiTextView textView = (WmiTextView)parent;

            scan = false;
            _fontAttrs = new WmiFontAttributeSet(textView.getFontAttributes());

            while (parent != null && !(parent instanceof WmiParagraphView)) {
                parent = parent.getParentView();
            }

            if (parent instanceof WmiParagraphView) {
                WmiModel paraModel = ((WmiParagraphView)parent).getModel();
                _layoutAttrs.addAttributes(paraModel.getAttributes());
            }
        }

        return scan;
    }


    /**
     * Callers that need the document's real zoom in this class use super.getZoomFactor(), because
     * this override hides it.
     */
    public int getZoomFactor() {
        // This view always reports a zoom factor of 100%.
        return 100;
    }


    public void createPopupEditor(MouseEvent evt) {
        // Find out if the document view is scaled (zoomed) and unscale it
        // interactively to ensure that this view is viewed at 100%
        if (super.getZoomFactor() != 100) {
            // The animation thread calls createPopupEditor(null) itself once the zoom reaches 100,
            // so the editor then opens through the else branch.
            animateZoom();
        } else {
            super.createPopupEditor(evt);
        }
    }

    
    /**
     * Shared by all instances: ZoomAnimation.setZoom pushes one entry per zoom step on the event
     * thread, and resetActiveEdit pops them. Null means there is no zoom to restore.
     */
    private static Stack<ZoomPath> _zoomPath = null;

    /**
     * One recorded animation step: the zoom factor and scroll position that were applied together.
     */
    private static class ZoomPath {
        private int zoom;
        private Point scrollPos;
    }
    
    
    /**
     * Restores the pre-edit zoom only when this view was the active edit and a zoom path exists. A
     * background thread pops the stack, applying each step on the event thread. It then clears the
     * stack and calls this method again, which now takes the else branch and runs the superclass
     * reset. While the animation runs, the method returns whether this view was the active one,
     * without calling super.
     */
    public boolean resetActiveEdit() {
        boolean showToolbar = (active == this);
        boolean restoreZoom = false;

        // The zoom is only restored if this label lies in the active submodel
        // and the active layer is the base layer.
        if ((active == this) && (_zoomPath != null)) {
            // Set before the lock is taken, so if reading the active submodel fails, the zoom is
            // still restored.
            restoreZoom = true;
            VmDocumentView docView = (VmDocumentView)super.getDocumentView();
            WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
            
            WmiModelLock.readLock(docModel, true);
            try {
                VmSubmodel activeSubmodel = docView.getActiveModel();
                // The nearest ancestor tagged as a layered model identifies which submodel
                // contains this label; a missing ancestor gives null, which never matches the
                // active submodel.
                WmiView layerView = WmiViewSearcher.findFirstAncestor(this, WmiViewSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG));
                WmiModel layerModel = (layerView != null) ? layerView.getModel() : null;

                restoreZoom = (layerModel == activeSubmodel) && (docView.getActiveLayer() == 0);
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            } finally {
                WmiModelLock.readUnlock(docModel);
            }
        }
        
        if (restoreZoom) {
            Runnable zoomAnimation = new Runnable() {
                    public void run() {
                        // Runs on the animation thread. invokeAndWait applies each step on the
                        // event thread and waits, so steps never queue up faster than they are
                        // applied. Interruptions and step failures are ignored and the loop
                        // continues.
                        while (!_zoomPath.isEmpty()) {
                            try {
                                SwingUtilities.invokeAndWait(new Runnable() {
                                        public void run() {
                                            ZoomPath path = _zoomPath.pop();
                                            VmDocumentView docView = (VmDocumentView)getDocumentView();
                                            WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();

                                            WmiModelLock.readLock(docModel, true);
                                            try {
                                                docView.setZoomFactor(path.zoom);

                                                Point scrollPos = path.scrollPos;
                                                docView.setScrollPosition(scrollPos.x, scrollPos.y);
                                            } catch (WmiNoReadAccessException nrae) {
                                                WmiErrorLog.log(nrae);
                                            } finally {
                                                WmiModelLock.readUnlock(docModel);
                                            }
                                        }
                                    }
                                );
                            } catch (InterruptedException ie) {
                            } catch (InvocationTargetException ite) {
                            }
                                            
                            try {
                                // The 20 ms pause spaces out the restored steps; the forward
                                // animation waits 60 ms per step.
                                Thread.sleep(20);
                            } catch (InterruptedException ie) {
                            }
                        }

                        // The stack must be cleared before the recursive call. With an empty but
                        // non-null stack, resetActiveEdit would start another animation thread
                        // instead of reaching the superclass reset.
                        _zoomPath = null;
                        resetActiveEdit();
                    }
                };

            Thread zoomThread = new Thread(zoomAnimation, "zoom animation");
            zoomThread.start();
        } else {
            // Discards any recorded path so a later edit of another label cannot replay it.
            _zoomPath = null;
            showToolbar = super.resetActiveEdit();
        }
        
        return showToolbar;
    }


    /**
     * Contributes a single renderable that captures this view's current bounds and graphics state.
     */
    public void collectContents(List<VmRenderable> renderables,
                                List<VmSubmodel.VmModelParameter> parameters)
    {
        VmRenderable renderable = new ParagraphRenderable();
        renderables.add(renderable);
    }


    /**
     * Does nothing at 100%. Otherwise it starts the animation on its own thread so the event
     * thread stays free to apply each step.
     */
    private void animateZoom() {
        if (super.getZoomFactor() != 100) {
            ZoomAnimation animation = new ZoomAnimation(this);
            Thread animationThread = new Thread(animation, "zoom animation");
            animationThread.start();
        }
    }

    

    //
    // Renders this paragraph, or its macro-substituted delegate, inside an icon.
    //
    public class ParagraphRenderable
        extends VmRenderable
    {
        // The accumulated transformation for scaling and rotation (shear)
        AffineTransform _tx = null;

        /* A hidden delegate paragraph view hosting the content with the macros
         * substituted. It is drawn in place of this view when labels are visible.
         */
        VmParagraphView _delegate = null;

        /**
         * Snapshot of the outer view's bounds and graphics state at collection time.
         */
        public ParagraphRenderable() {
            super(VmParagraphView.this.getBounds2D(), VmParagraphView.this.gstate);
        }

        /**
         * The copy shares the same AffineTransform instance as the source. The delegate is not
         * carried over, so the copy has to run applySubstitutions before it can draw substituted
         * text.
         */
        public ParagraphRenderable(ParagraphRenderable renderable) {
            super(renderable);
            _tx = renderable._tx;
        }

        protected VmRenderable createRenderable() {
            return new ParagraphRenderable(this);
        }

        public void draw(Graphics2D gCanvas) {
            // Nothing is drawn without a host icon view.
        }

        /**
         * Saves the canvas transform, applies the accumulated _tx, and restores the saved
         * transform at the end so the caller's canvas is left unchanged. The delegate is drawn
         * only once it exists and a label is visible. Plain text is drawn only when there is no
         * macro, so macro text whose labels are hidden, or whose delegate is not yet built, draws
         * nothing.
         */
        public void draw(Graphics2D gCanvas, VmIconView iconView) {
            AffineTransform origTransform = gCanvas.getTransform();

            // We need to perform any unscaling before rendering or positioning at the
            // icon level.
            if (_tx != null) {
                gCanvas.transform(_tx);
            }

            if ((_delegate != null) && isLabelVisible()) {
                // Now we will determine the required unscaling and positioning and render
                // the label.
                setLabelTransform(gCanvas, iconView);
                
                WmiRenderContext rc = new WmiRenderContext(VmParagraphView.this.getDocumentView());
                rc.setCloneGCForClip(true);
                Rectangle2D bounds2D = VmParagraphView.this.getBounds2D();

                // The null check guards the getBounds() call used for the clip; the plain-text
                // branch below has no such check.
                if ((bounds2D != null) && (bounds2D.getBounds() != null)) {
                    _delegate.draw(gCanvas, rc, VmParagraphView.this.getBounds2D().getBounds());
                }
            } else if (!_containsMacro) {
                applyRotationCorrection(gCanvas, iconView);

                // Regular text content without macros
                WmiRenderContext rc = new WmiRenderContext(VmParagraphView.this.getDocumentView());
                VmParagraphView.this.draw(gCanvas, rc, VmParagraphView.this.getBounds2D().getBounds());
            }
            
            gCanvas.setTransform(origTransform);
        }

        /**
         * The first transform is stored as the same object, and later ones are concatenated onto
         * it. Each new transform is therefore applied to coordinates before the earlier ones, and
         * the first passed object is modified in place.
         */
        public void transform(AffineTransform tx) {
            if (_tx == null) {
                _tx = tx;
            } else {
                _tx.concatenate(tx);
            }
        }

        /* Returns true if the content contains %Name, a %name macro while labels
         * are shown, or a parameter macro while parameters are shown.
         */
        private boolean isLabelVisible() {
            boolean visible = _containsForceVisibleLabel;
            VmDocumentView docView = (VmDocumentView)getDocumentView();
            
            // Without a document view, only %Name makes the label visible.
            if (docView != null) {
                if (_containsNameLabel && docView.showLabels()) {
                    visible = true;
                }
    
                if (_containsParameterLabel && docView.showParams()) {
                    visible = true;
                }
            }

            return visible;
        }


        /**
         * Builds the delegate once per renderable. It needs layoutView to have set _containsMacro
         * and _rawContent first. The font set is created if missing because it is handed to the
         * HTML reader.
         */
        public void applySubstitutions(VmIconView host)
            throws WmiNoReadAccessException
        {
            if (_fontAttrs == null) {
                _fontAttrs = new WmiFontAttributeSet();
            }
            
            if (_containsMacro && (_delegate == null) && (host != null) && (_rawContent != null)) {
                /* The delegate paragraph view (together with the associated 
                 * model hierarchy) is built from a new model rather than a clone.
                 */
                WmiModel src = VmParagraphView.this.getModel();
                // A label whose model is not attached to a document gets no delegate and so draws
                // nothing while it contains macros.
                WmiMathDocumentModel doc = (src != null) ? src.getDocument() : null;

                if (doc != null) {
                    WmiDrawingContainerModel content = new WmiDrawingContainerModel(doc);
                    WmiParagraphModel parContent = new WmiParagraphModel(doc);

                    try {
                        content.appendChild(parContent);
                        // Replace the substitutions in the label
                        StringBuffer buffer = new StringBuffer();
                        int prevIdx = 0;
                        int labelIdx = _rawContent.indexOf('%');
                    
                        // Invariant: labelIdx >= prevIdx, since each search starts at prevIdx.
                        // After the optional copy, prevIdx == labelIdx, which makes "prevIdx +=
                        // label.length()" skip exactly the macro. Example "a %R b" with R mapped
                        // to "5": "a " is copied and prevIdx becomes 2. Then "%R" is replaced by
                        // "5" and prevIdx becomes 4. No further '%' is found, so " b" is copied,
                        // giving "a 5 b".
                        while (labelIdx >= 0) {
                            if (labelIdx > prevIdx) {
                                buffer.append(_rawContent.subSequence(prevIdx, labelIdx));
                                prevIdx = labelIdx;
                            }
                        
                            String label = extractLabel(_rawContent.substring(labelIdx));
                            String value = (label != null) ? mapLabel(label, host) : null;
                        
                            // An unmapped macro keeps its '%' and continues just after it, so the
                            // rest of the macro name is copied later as plain text.
                            if (value == null) {
                                buffer.append('%');
                                
                                prevIdx = labelIdx + 1;
                                labelIdx = _rawContent.indexOf('%', prevIdx);
                            } else {
                                buffer.append(value);

                                prevIdx += label.length();
                                labelIdx = _rawContent.indexOf('%', prevIdx);
                            }
                        }
                    
                        if (_rawContent.length() > prevIdx) {
                            buffer.append(_rawContent.substring(prevIdx));
                        }
                        // Parses the substituted text into the new paragraph, with the base
                        // attributes as defaults.
                        VmHTMLReader.loadContent(buffer.toString(), content, parContent,
                                                 _fontAttrs, _layoutAttrs);
                        WmiDrawingContainerModel labelSrc = (WmiDrawingContainerModel)VmParagraphView.this.getModel();
                        // The delegate takes the source label's data array and attributes so it is
                        // placed and styled like the label it replaces.
                        content.setDataArray(labelSrc.getDataArrayForRead());

                        // Take over the source label's attributes, but do not fix the delegate's size
                        content.setAttributes(labelSrc.getAttributesForRead());
                        content.addAttribute("fixed-height", Boolean.FALSE);
                        content.addAttribute("fixed-width", Boolean.FALSE);
                        
                        // The delegate gets this view's parent for its context but is not added as
                        // a child, so it stays hidden and is drawn only through this renderable.
                        // Its bounds come from the layout that follows, and setLabelTransform and
                        // applyRotationCorrection read them.
                        _delegate = new VmParagraphView(content, host.getDocumentView());
                        _delegate.setParentView(VmParagraphView.this.getParentView());
                        _delegate.updateView();
                        _delegate.layoutView();
                    } catch (WmiNoWriteAccessException nwae) {
                        WmiErrorLog.log(nwae);
                    }
                }
            }
        }


        /**
         * Returns the text from the first '%' up to, but not including, the first character
         * StringTools treats as a word delimiter, with the '%' kept. If no delimiter follows, the
         * rest of the string is used, so "%R1" yields "%R1". The result is null only when the
         * input is null or has no '%'.
         */
        private String extractLabel(String subMacro) {
            String label = null;

            if (subMacro != null) {
                int start = subMacro.indexOf('%');
                int end = subMacro.length();
                
                if (start >= 0) {
                    for (int i = start + 1; i < end; i++) {
                        if (StringTools.isWordDelimiter(subMacro.charAt(i))) { 
                            end = i;
                            break;
                        }
                    }

                    label = subMacro.substring(start, end);
                }
            }

            return label;
        }


        /**
         * %name and %Name both map to the host's component name after its last '.': "a.b.R1"
         * becomes "R1" before formatting. Any other label is looked up as a parameter, without its
         * '%', as MathML, and a null result makes the caller keep the '%'. Without a model, the
         * label is returned unchanged.
         */
        private String mapLabel(String label, VmIconView host) {
            String value = label;

            if ((VmParagraphView.this.getModel() != null) && (host != null)) {
                if (label.equals("%name") || label.equals("%Name")) {
                    String name = host.getComponentName();

                    if (name != null) {
                        int idx = name.lastIndexOf(".");

                        if (idx >= 0) {
                            name = name.substring(idx + 1);
                        }
                    }
                
                    value = VmParameterResources.formatComponentName(name);
                } else {
                    value = host.getParameterValueAsMathML(label.substring(1));
                }
            }

            return value;
        }


        /**
         * Compute and set the transformation to be applied to the Graphics2D in order for a
         * top level text view label to be placed with the required offset relative to the 
         * icon canvas, un-scaled (un-zoomed) and un-rotated to a fixed coordinate system.
         */
        private void setLabelTransform(Graphics2D gCanvas, VmIconView host) {
            // Expects transform() to have been called, since _tx is read directly.
            Rectangle2D hostBounds = VmParagraphView.this.getBounds2D();
            Rectangle2D labelBounds = _delegate.getBounds2D();
            AffineTransform tx = _tx;
            
            float scaleX = (float)tx.getScaleX();
            float scaleY = (float)tx.getScaleY();

            // The current rendered text height, used to scale the label to the fixed font size
            double sy = getTextScale(VmParagraphView.this) * scaleY;
            double x = hostBounds.getMinX();
            double y = hostBounds.getMinY();
            double dx = labelBounds.getMinX();
            double dy = labelBounds.getMinY();
            WmiCompositeView parent = VmParagraphView.this.getParentView();

            if (parent instanceof VmIconCanvasView) {
                VmIconCanvasView container = (VmIconCanvasView)parent;
                WmiView child = (container.getChildCount() > 0) ? container.getChild(0) : null;
                
                // When the label's top lies above the centre of the canvas bounds view, bottoms
                // are matched instead of tops, so a taller delegate grows upward.
                if ((child instanceof VmCanvasBoundsView) && 
                    (y < ((VmCanvasBoundsView)child).getBounds2D().getCenterY())) {
                    // Anchor label relative to the bottom
                    y = hostBounds.getMaxY();
                    dy = labelBounds.getMaxY(); 
                }
            }

            // Example: text height 7 and scaleY 2 give sy 14 and syc 1; with scaleX 1, sx is 2.
            // The combined scales then become sx*scaleX = 2 and syc*scaleY = 2, so the aspect
            // ratio is evened out and the text renders at 14 units.
            double syc = FIXED_LABEL_FONT_SIZE / sy;
            double sx = (scaleY / scaleX) * syc;
            
            // The translation sends the delegate's anchor corner (dx, dy) onto the host's corner
            // (x, y): sx*dx + (x - sx*dx) = x.
            gCanvas.transform(new AffineTransform(sx, 0, 0, syc, x - sx * dx, y - syc * dy));
            applyRotationCorrection(gCanvas, host);
        }


        /**
         * Works out from the signs of the current canvas matrix whether the content would appear
         * turned, and if so flips it back about its text centre. With both shears non-zero, the
         * content is treated as a quarter turn and the flip signs come from the shears. Otherwise,
         * a negative scale on either axis triggers the flip.
         */
        private void applyRotationCorrection(Graphics2D gCanvas, VmIconView host) {
            VmParagraphView labelView = (_delegate != null) ? _delegate : VmParagraphView.this;
            Rectangle2D labelBounds = labelView.getBounds2D();
            AffineTransform tx = _tx;
            boolean rotate = false;
            boolean swappedScale = false;
            AffineTransform canvas = gCanvas.getTransform();
            WmiMathDocumentView docView = VmParagraphView.this.getDocumentView();
            AffineTransform originalTransform = null;

            // For print views, the print's own base transform is removed from a copy of the canvas
            // matrix, so the sign test sees only the icon's transform.
            if (docView instanceof VmFilePrint.VmPrintView) {
                originalTransform = ((VmFilePrint.VmPrintView)docView).getOriginalTransform();
            }

            if (docView instanceof MapleSimECView.ECPrintView) {
                originalTransform = ((MapleSimECView.ECPrintView)docView).getOriginalTransform();
            }

            if (originalTransform != null) {
                try {
                    canvas = (AffineTransform)gCanvas.getTransform().clone();
                    canvas.preConcatenate(originalTransform.createInverse());
                } catch (NoninvertibleTransformException nite) {
                    WmiErrorLog.log(nite);
                }
            }

            int sx = sign(canvas.getScaleX());
            int sy = sign(canvas.getScaleY());
            int msx = sign(canvas.getShearX());
            int msy = sign(canvas.getShearY());
            
            if ((msx * msy) != 0) {
                // Example for a +90 degree rotation: shearX is -1 and shearY is 1, so the flip is
                // applied with sx = -1 and sy = -1.
                if (msx < 0 || msy > 0) {
                    rotate = true;
                    swappedScale = true;
                }
            } else {
                if (sx < 0 || sy < 0) {
                    rotate = true;
                }
            }
            
            if (rotate) {
                if (swappedScale) {
                    // Take the signs from the shear terms in case the canvas has been rotated
                    sx = -msy;
                    sy = msx;
                }

                // Minimum starts at the label size and maximum at zero. With no text found, the
                // centre is therefore minX + width/2, the middle of the label bounds.
                Dimension minContentSize = new Dimension((int)labelBounds.getWidth(), (int)labelBounds.getHeight());
                Dimension maxContentSize = new Dimension(0, 0);
                getTextBounds(labelView, 0, 0, minContentSize, maxContentSize);
                double tx1 = labelBounds.getMinX() + 0.5 * (minContentSize.width + maxContentSize.width);
                double ty1 = labelBounds.getMinY() + 0.5 * (minContentSize.height + maxContentSize.height);
                double sxc = sx;
                double syc = sy;

                // Scales by sx and sy (each +1 or -1) about (tx1, ty1): a point p maps to s*p +
                // c*(1 - s). For s = -1 that is 2c - p, a point reflection about the centre.
                gCanvas.transform(new AffineTransform(sxc, 0, 0, syc, tx1 * (1 - sxc), ty1 * (1 - syc)));
            }
        }


        // A helper to reduce code clutter - apply rounding to the sign of a double value
        private int sign(double value) {
            // The 0.001 tolerance makes rounding noise, such as a near-zero shear from an
            // unrotated matrix, count as zero.
            int s = 0;
            double tolerance = 0.001;

            if (value > tolerance) {
                s = 1;
            } else if (value < -tolerance) {
                s = -1;
            }

            return s;
        }


        /* This helper will find the text height of the first available WmiTextView
         * or return 0 if no text was found in the content model.
         */
        private double getTextScale(WmiCompositeView content) {
            // Returns the first positive height found in depth-first order; text views of zero
            // height and composites without text do not end the search.
            double scale = 0;
            int numChildren = content.getChildCount();
            WmiView child;

            for (int i = 0; i < numChildren; i++) {
                child = content.getChild(i);

                if (child instanceof WmiTextView) {
                    scale = ((WmiTextView)child).getHeight();
                    if (scale > 0) {
                        break;
                    }
                } else if (child instanceof WmiCompositeView) {
                    scale = getTextScale((WmiCompositeView)child);
                    if (scale > 0) {
                        break;
                    }
                }
            }
            
            return scale;
        }

        
        /* This helper will compute the minimum and maximum dimension of the text
         * bounds and is used to apply a rotation correction should the label
         * be rotated together with its host icon.
         */
        private void getTextBounds(WmiCompositeView content, 
                                   int xCtx, int yCtx,
                                   Dimension minSize, Dimension maxSize)
        {
            // Child text bounds are relative to their parent, so the offsets of enclosing
            // composites are added as the walk descends. Every composite child is cast to
            // WmiPositionedView, so each one must be positioned.
            int numChildren = content.getChildCount();
            WmiView child;
            
            for (int i = 0; i < numChildren; i++) {
                child = content.getChild(i);

                if (child instanceof WmiTextView) {
                    Rectangle bounds = ((WmiTextView)child).getBounds();
                    
                    if ((bounds.x + bounds.width + xCtx) > maxSize.width) {
                        maxSize.width = bounds.x + bounds.width + xCtx;
                    }
                    
                    if ((bounds.y + bounds.height + yCtx) > maxSize.height) {
                        maxSize.height = bounds.y + bounds.height + yCtx;
                    }
                    
                    if ((bounds.x + xCtx) < minSize.width) {
                        minSize.width = bounds.x + xCtx;
                    }
                    
                    if ((bounds.y + yCtx) < minSize.height) {
                        minSize.height = bounds.y + yCtx;
                    }
                } else if (child instanceof WmiCompositeView) {
                    int horizontalOffset = xCtx + ((WmiPositionedView)child).getHorizontalOffset();
                    int verticalOffset = yCtx + ((WmiPositionedView)child).getVerticalOffset();
                    getTextBounds((WmiCompositeView)child, horizontalOffset, verticalOffset,
                                  minSize, maxSize);
                }
            }
        }
    }

    
    /**
     * Keeps the context toolbar in step when this label's in-place edit starts or ends.
     */
    private class TextToolbarActivator implements G2DDrawingContainerView.ActiveEditListener {

        public void onActivate(G2DDrawingContainerView container) {
            resyncToolbar();
        }

        
        public void onDeactivate(G2DDrawingContainerView container) {
            // Remove the position marker in case it is present
            WmiCompositeView parent = container.getParentView();

            // Setting the marker to 0 removes any position marker left by the edit.
            if (parent instanceof WmiPositionedView) {
                ((WmiPositionedView)parent).setPositionMarker(0);
            }
            
            resyncToolbar();
        }


        private void resyncToolbar() {
            // Reports a layer change for this view's document, which refreshes the context
            // toolbar.
            VisualModelerFrameWindow.getContextToolbar().activeLayerChanged((VmDocumentView)VmParagraphView.this.getDocumentView());
        }
    }


    /**
     * Runs on its own thread and moves the document from its current zoom to 100%, adjusting the
     * scroll so the paragraph keeps its place on screen. Each step is applied on the event thread
     * through setZoom, which also records it for resetActiveEdit.
     */
    private static class ZoomAnimation
        implements Runnable
    {
        private VmParagraphView _paragraphView;
        private VmDocumentView _docView;
        private int _targetZoom;
        private Point _targetPos;
        

        private ZoomAnimation(VmParagraphView paragraphView) {
            _paragraphView = paragraphView;
            _docView = (VmDocumentView)paragraphView.getDocumentView();
            _targetPos = new Point();
        }


        /**
         * The "unzooming" loop of the animation.
         */
        public void run() {
            // t runs -1.5, -1, -0.5, 0, 0.5, 1, giving six eased steps 60 ms apart. delta is tanh
            // normalised to 0 at t = -1.5 and 0.5 at t = 0. Example: from 200%, deltaZoom is -100,
            // and the t = 0 step sets 150%.
            int zoom = _docView.getZoomFactor();
            int deltaZoom = 100 - zoom;
            double tMin = -1.5;
            double tMax = 1.5;
            double tRef = Math.tanh(tMin);
            double tScale = Math.tanh(tMax) - tRef;
            Rectangle clipRect = _docView.getVisibleRegion();

            // The top-left corner of the visible area before unzooming
            int x = clipRect.x;
            int y = clipRect.y;

            Rectangle2D bounds = _paragraphView.getBounds2D();
            
            double scale = (double)zoom / 100.0d;
            // deltaX works out to clip.x + bounds.minX * (1 - scale). Example: zoom 200, clip.x
            // 400, minX 300 give deltaX 100. At 100% the paragraph's edge is then 300 - 100 = 200
            // pixels from the view's edge, the same as 600 - 400 before.
            int dxView = (int)(clipRect.getMinX() - scale * bounds.getMinX());
            int dyView = (int)(clipRect.getMinY() - scale * bounds.getMinY());

            int deltaX = (int)bounds.getMinX() + dxView;
            int deltaY = (int)bounds.getMinY() + dyView;

            // The target scroll position at 100%, clamped to the document origin
            int dx = deltaX;
            int dy = deltaY;

            if (dx < 0) {
                dx = 0;
            }
            
            if (dy < 0) {
                dy = 0;
            }
            
            /* The zoom factor and scroll position follow a hyperbolic tangent curve,
             * so the movement starts and ends slowly.
             */
            for (double t = tMin; t < tMax; t += 0.5) {
                double delta = (Math.tanh(t) - tRef) / tScale;
                
                _targetZoom = (int)(deltaZoom * delta + zoom);

                _targetPos.setLocation(x + (int)(delta * (dx - x)), y + (int)(delta * (dy - y)));

                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                setZoom();
                            }
                        }
                    );
                } catch (InterruptedException ie) {
                } catch (InvocationTargetException ite) {
                }
                                            
                try {
                    Thread.sleep(60);
                } catch (InterruptedException ie) {
                }
            }

            // The loop stops short of delta 1, so the exact final zoom and position are applied
            // here.
            _targetPos.setLocation(dx, dy);

            _targetZoom = 100;
            
            // invokeLater lets this thread end without waiting. The editor opens after the zoom is
            // 100, so createPopupEditor takes its direct path.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setZoom();
                        _paragraphView.createPopupEditor(null);
                    }
                }
            );
        }


        /**
         * Runs on the event thread and applies the current target under a read lock. _targetPos is
         * reused by every step, so a copy is stored in each stack entry.
         */
        private void setZoom() {
            WmiMathDocumentModel docModel = (WmiMathDocumentModel)_docView.getModel();
            
            WmiModelLock.readLock(docModel, true);
            try {
                _docView.setZoomFactor(_targetZoom);

                /* We will push the target position onto the stack of elements used
                 * when resetting the zoom mode.
                 */
                _docView.setScrollPosition(_targetPos.x, _targetPos.y);
                Point targetPos = new Point(_targetPos.x, _targetPos.y);
                
                ZoomPath path = new ZoomPath();
                path.zoom = _targetZoom;
                path.scrollPos = targetPos;

                // The stack is created lazily and is cleared to null only by resetActiveEdit.
                if (_zoomPath == null) {
                    _zoomPath = new Stack<ZoomPath>();
                }
                _zoomPath.push(path);
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            } finally {
                WmiModelLock.readUnlock(docModel);
            }
        }
        
    }

}
