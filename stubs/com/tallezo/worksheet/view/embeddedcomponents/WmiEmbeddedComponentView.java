// Stand-in for the worksheet host's view of an embedded component: a Swing component placed in
// the document view over the place the component takes in the worksheet. The host program is
// not rebuilt; this holds what the project's component views need to run.
package com.tallezo.worksheet.view.embeddedcomponents;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiAbstractView;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.worksheet.model.embeddedcomponents.WmiEmbeddedComponentAttributeSet;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

public abstract class WmiEmbeddedComponentView extends WmiAbstractView {
    private JComponent component;

    public WmiEmbeddedComponentView(WmiModel model, WmiMathDocumentView documentView) {
        super(model, documentView);
    }

    public WmiEmbeddedComponentView(WmiModel model, WmiMathDocumentView documentView, WmiCompositeView parent) {
        this(model, documentView);
        setParentView(parent);
    }

    /** Builds the Swing component shown for the model. */
    protected abstract JComponent createViewComponent(WmiEmbeddedComponentAttributeSet attributes);

    /** Brings the Swing component up to date with the model. */
    protected abstract void updateComponent() throws WmiNoReadAccessException;

    public JComponent getComponent() {
        return component;
    }

    public JComponent getViewComponent() {
        return component;
    }

    /** The distance of the baseline above the bottom of the component. */
    protected int getBaselineOffset() {
        return 0;
    }

    /** Whether the size comes from the pixel width and height attributes. */
    protected boolean usePixelDimensions() {
        return false;
    }

    protected WmiEmbeddedComponentAttributeSet getComponentAttributes() throws WmiNoReadAccessException {
        WmiAttributeSet attributes = getModel().getAttributesForRead();
        if (attributes instanceof WmiEmbeddedComponentAttributeSet) {
            return (WmiEmbeddedComponentAttributeSet) attributes;
        }
        WmiEmbeddedComponentAttributeSet copy = new WmiEmbeddedComponentAttributeSet();
        copy.addAttributes(attributes);
        return copy;
    }

    public boolean isComponentVisible() {
        try {
            return component != null && getDocumentView() != null && getComponentAttributes().isVisible();
        } catch (WmiNoReadAccessException e) {
            return false;
        }
    }

    private void ensureComponent() throws WmiNoReadAccessException {
        if (component == null) {
            component = createViewComponent(getComponentAttributes());
        }
    }

    public void updateView() throws WmiNoReadAccessException {
        ensureComponent();
        updateComponent();
        super.updateView();
    }

    public void layoutView() throws WmiNoReadAccessException {
        ensureComponent();
        layoutComponentView();
        super.layoutView();
    }

    /** Sizes the view from the component (or from the pixel size attributes). */
    protected void layoutComponentView() throws WmiNoReadAccessException {
        Dimension preferred = component != null ? component.getPreferredSize() : new Dimension(0, 0);
        if (usePixelDimensions()) {
            WmiEmbeddedComponentAttributeSet attributes = getComponentAttributes();
            width = attributes.getPixelWidth(preferred.width);
            height = attributes.getPixelHeight(preferred.height);
        } else {
            width = preferred.width;
            height = preferred.height;
        }
        baseline = height - getBaselineOffset();
    }

    /** Places the component over the view's area of the document view, at the document's zoom. */
    public void draw(Graphics g, WmiRenderContext context, Rectangle clip) {
        WmiMathDocumentView docView = getDocumentView();
        if (component != null && docView != null) {
            Point p = WmiViewUtil.getAbsoluteOffset(this);
            double zoom = docView.getZoomFactor() / 100.0;
            Rectangle bounds = new Rectangle((int) Math.round(p.x * zoom), (int) Math.round(p.y * zoom),
                    (int) Math.round(width * zoom), (int) Math.round(height * zoom));
            if (!bounds.equals(component.getBounds())) {
                component.setBounds(bounds);
                component.validate();
            }
        }
    }

    public void release() {
        WmiMathDocumentView docView = getDocumentView();
        if (component != null && docView != null && component.getParent() == docView) {
            docView.remove(component);
        }
        super.release();
    }
}
