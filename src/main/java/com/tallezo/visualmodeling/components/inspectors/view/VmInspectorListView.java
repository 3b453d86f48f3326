/*
 * Draws a dropdown-style list box that shows only its selected child, with a shaded arrow box at
 * the right edge. layoutView reads the fixed width and selected index from the model's list
 * attribute set, copies height and baseline from the selected child, and then sets the width. The
 * width is either the fixed value or the widest child plus room for the arrow box. draw relies on
 * those values and on the current highlight, which setHighlight changes before repainting just
 * this view's area. The point lookups all return null, and setPositionMarker installs a marker
 * that outlines the view in black.
 */
package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DHorizontalCylinderPaint;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiBoundsMarker;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiResizeDecorator;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.Icon;

public class VmInspectorListView extends WmiArrayCompositeView
{
    private static final String ARROW_ICON_PATH = "com/tallezo/mathdoc/components/resources/dropdownarrow_large.gif"; //$NON-NLS-1$
    public static final Icon ARROW_ICON;
    /**
     * Gap in pixels between the arrow icon and the view's right edge.
     */
    private static final int HORIZONAL_PADDING = 3;
    private static final int ICON_HEIGHT;
    private static final int ICON_WIDTH;
    /**
     * Extra pixels added on every side of the area repainted after a highlight change.
     */
    private static final int REPAINT_BORDER = 2;

    static {
        // The icon is loaded once per class, and both icon dimensions are read from it, so it must
        // be assigned first.
        ARROW_ICON = WmiComponentUtil.getImageIcon(ARROW_ICON_PATH);
        ICON_HEIGHT = ARROW_ICON.getIconHeight();
        ICON_WIDTH = ARROW_ICON.getIconWidth();
    }

    private Color _brighter;
    private Color _darker;

    /**
     * Chooses the fill and outline colors in draw.
     */
    private VmInspectorEditFieldView.Highlight _highlight;
    private Paint _iconPaint;
    /**
     * Set by layoutView; a positive value fixes the width, and zero or less means the width comes
     * from the children.
     */
    private int _fixedWidth;
    /**
     * Index of the only child that is drawn; it is set only in layoutView, so it stays 0 until the
     * first layout.
     */
    private int _selected;

    public VmInspectorListView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
        this._highlight = VmInspectorEditFieldView.Highlight.NoHighlight;
        this._darker = VmInspectorColorTools.darker(this);
        this._brighter = VmInspectorColorTools.brighter(this);
        // Gradient for the arrow box, running from the darker to the brighter tint of this view's
        // color.
        this._iconPaint = new G2DHorizontalCylinderPaint(this._darker.getRGB(), this._brighter.getRGB());

    }

    /**
     * @see com.tallezo.mathdoc.view.WmiView#draw(Graphics, WmiRenderContext, Rectangle)
     */
    public void draw(Graphics g, WmiRenderContext renderContext, Rectangle clipRegion) {
        // When the selected index does not give a positioned view, nothing at all is painted.
        WmiView selectedChild = this.getChild(this._selected);
        if (selectedChild instanceof WmiPositionedView) {
            Color color;
            Color backgroundColor;
            Color foregroundColor;
            Shape oldClip;
            int iconBoxX;
            // Offsets read after this push include this view's own position; the matching pop is
            // the last step of the branch.
            renderContext.push(this.getHorizontalOffset(), this.getVerticalOffset());
            // Icon left edge: with width 100, icon width 16 and padding 3, it is 100 - 16 - 3 = 81
            // from the view's left.
            int xOffset = renderContext.getHorizontalOffset() + this.getWidth() - ICON_WIDTH - HORIZONAL_PADDING;
            // Centers the icon vertically, so the height 20 and icon height 10 give a top of 5.
            int yOffset = renderContext.getVerticalOffset() + (this.getHeight() - ICON_HEIGHT) / 2;

            // The previous paint is restored right after the box is filled, so the gradient does
            // not affect later drawing.
            Paint oldPaint = ((Graphics2D)g).getPaint();
            ((Graphics2D)g).setPaint(this._iconPaint);
            // The arrow box reaches 3 pixels past the icon on each side; in the example it covers
            // 78 to 100, which is 22 pixels wide.
            g.fillRect(xOffset - 3, renderContext.getVerticalOffset(), (ICON_WIDTH + 6), this.getHeight());
            ((Graphics2D)g).setPaint(oldPaint);

            ARROW_ICON.paintIcon(this.getDocumentView(), g, xOffset, yOffset);

            color = g.getColor();
            backgroundColor = this._brighter;
            foregroundColor = Color.LIGHT_GRAY;

            // Plain state uses the brighter fill with a light gray outline; mouse-over switches to
            // the darker fill, and editing to white, both outlined in black.
            if (this._highlight == VmInspectorEditFieldView.Highlight.MouseOverHighlight) {
                backgroundColor = this._darker;
                foregroundColor = Color.BLACK;
            } else if (this._highlight == VmInspectorEditFieldView.Highlight.EditHighlight) {
                backgroundColor = Color.WHITE;
                foregroundColor = Color.BLACK;
            }

            g.setColor(backgroundColor);
            // Fills only the text area, 100 - 3 - 3 - 16 = 78 pixels wide, so the gradient box to
            // its right stays visible.
            g.fillRect(renderContext.getHorizontalOffset(), renderContext.getVerticalOffset(), this.getWidth() - 3 - HORIZONAL_PADDING - ICON_WIDTH, this.getHeight());
            g.setColor(foregroundColor);
            // The outline spans the full width, around both the text area and the arrow box.
            g.drawRect(renderContext.getHorizontalOffset(), renderContext.getVerticalOffset(), this.getWidth(), this.getHeight());
            // This is an x coordinate, the icon's left edge (81 in the example).
            // The divider is drawn there.
            iconBoxX = renderContext.getHorizontalOffset() + this.getWidth() - HORIZONAL_PADDING - ICON_WIDTH;
            g.drawLine(iconBoxX, renderContext.getVerticalOffset(), iconBoxX, renderContext.getVerticalOffset() + this.getHeight());
            g.setColor(color);

            oldClip = g.getClip();
            // The clip covers the same 78-pixel text area, so a wide child cannot paint over the
            // arrow box; clipRect intersects it with the current clip.
            g.clipRect(renderContext.getHorizontalOffset(), renderContext.getVerticalOffset(), this.getWidth() - 3 - HORIZONAL_PADDING - ICON_WIDTH, this.getHeight());
            // Shifts the child so its baseline meets this view's baseline; since layout copies the
            // selected child's baseline, the shift is normally 0.
            renderContext.push(0, this.getBaseline() - ((WmiPositionedView)selectedChild).getBaseline());
            ((WmiPositionedView)selectedChild).draw(g, renderContext, clipRegion);
            renderContext.pop();
            // The clip and color are restored before the outer pop, so later views draw with the
            // state they expect.
            g.setClip(oldClip);
            g.setColor(color);
            renderContext.pop();
        }

    }



    /**
     * @see com.tallezo.mathdoc.view.WmiView#layoutView()
     */
    public void layoutView() throws WmiNoReadAccessException {
        if (!isLayoutValid()) {

            // Children are validated first so that the sizes read from them below are current.
            this.validateChildren();

            WmiAttributeSet attributeSet = this.getModel().getAttributesForRead();
            if (attributeSet instanceof VmInspectorListModel.VmInspectorListAttributeSet) {
                VmInspectorListModel.VmInspectorListAttributeSet listAttribs = (VmInspectorListModel.VmInspectorListAttributeSet)attributeSet;
                this._fixedWidth = listAttribs.getWidth();
                this._selected = listAttribs.getSelectedIndex();
                WmiView selectedChild = this.getChild(this._selected);
                if (selectedChild instanceof WmiPositionedView) {
                    this.height = ((WmiPositionedView)selectedChild).getHeight();
                    this.baseline = ((WmiPositionedView)selectedChild).getBaseline();
                }
            }

            // The width is assigned after this call, so the value computed below is the one that
            // stands.
            super.layoutView();

            if (this._fixedWidth > 0) {
                this.width = this._fixedWidth;
            } else {
                // Every positioned child is measured, not only the selected one, so the width does
                // not change when the selection changes.
                this.width = 0;
                int childCount = this.getChildCount();
                for (int ii = 0; ii < childCount; ii++) {
                    WmiView child = this.getChild(ii);
                    if (child instanceof WmiPositionedView) {
                        int newWidth = ((WmiPositionedView)child).getWidth();
                        if (newWidth > this.width) {
                            this.width = newWidth;
                        }
                    }
                }

                // Adds the arrow box: a widest child of 78 with icon width 16 gives 78 + 3 + 3 +
                // 16 = 100, which matches the text area used in draw.
                this.width += 3 + HORIZONAL_PADDING + ICON_WIDTH;
            }

            this.forceRepaint();
        }
    }


    /**
     * @see com.tallezo.mathdoc.view.WmiView#getChildView(Point)
     */
    public WmiPositionedView getChildView(Point p) {
        // Returning null means no point lookup ever resolves to a child view.
        return null;
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiView#getNearestChildView(Point)
     */
    public WmiPositionedView getNearestChildView(Point p) {
        return null;
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiCompositeView#getNearestChildView(Point, int)
     */
    protected WmiPositionedView getNearestChildView(Point relPoint, int width) {
        return null;
    }

    public int getSelectedIndex() {
        return this._selected;
    }

    /**
     * The new highlight only changes colors, not size, so repainting this view's area is enough.
     */
    public void setHighlight(VmInspectorEditFieldView.Highlight highlight) {
        this._highlight = highlight;
        this.repaint();
    }

    public VmInspectorEditFieldView.Highlight getHighlight() {
        return this._highlight;
    }


    private void repaint() {
        // Example: a view at (50, 20) sized 100 by 20 repaints the rectangle (48, 18, 104, 24).
        Point absOffset = WmiViewUtil.getAbsoluteOffset(this);
        WmiMathDocumentView docView = this.getDocumentView();
        if (docView != null) {
            docView.repaint(absOffset.x - REPAINT_BORDER, absOffset.y - REPAINT_BORDER, this.getWidth() + 2 * REPAINT_BORDER, this.getHeight() + 2 * REPAINT_BORDER);
        }
    }

    /**
     * The type argument is not used; the same marker is installed for any type.
     */
    public void setPositionMarker(int type) {
        WmiMathDocumentView docView = this.getDocumentView();

        if (docView != null) {
            // The marker is bound to this view before the document view takes it, and the whole
            // document is then repainted.
            ListBoundsMarker marker = new ListBoundsMarker(this.getDocumentView());
            ((WmiBoundsMarker)marker).updateView(this);
            docView.setPositionMarker(marker);
            docView.repaint();
        }
    }

    /**
     * Position marker that draws a one-pixel black frame around the view.
     */
    private class ListBoundsMarker extends WmiResizeDecorator
    {

        ListBoundsMarker(WmiMathDocumentView docView) {
            super(docView);
        }

        /**
         * @see com.tallezo.mathdoc.view.WmiResizeDecorator#drawBounds(Graphics, int, int, int, int)
         */
        public void drawBounds(Graphics g, int x, int y, int width, int height) {
            Color oldColor = g.getColor();
            g.setColor(Color.BLACK);
            // drawRect covers width + 1 pixels, so subtracting 1 keeps the frame inside the given
            // bounds.
            g.drawRect(x, y, width - 1, height - 1);
            g.setColor(oldColor);
        }


        /**
         * @see com.tallezo.mathdoc.view.WmiPositionMarker#selectedHotspot(int, int, Rectangle)
         */
        protected int selectedHotspot(int x, int y, Rectangle tolerance) {
            // Returns 0 for every point and tolerance.
            return 0;
        }
    }

}
