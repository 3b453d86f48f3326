package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DGraphicsState;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmTextModel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VmTextView extends G2DAbstractMutableView implements VmContentView {
    private static final int BASE_FONT_SIZE = 12;

    private static final Font DISPLAY_FONT =
        new Font(Font.DIALOG, Font.PLAIN, BASE_FONT_SIZE);

    private static final float FONT_SIZE_SCALE_FACTOR = 0.6f;

    private static final float BASELINE_ADJUST = 1.2f;

    protected float x, y, w, h;

    private WmiTextLayout _layout;

    private String _text = null;

	private Color _color;

    private boolean isLabel = false;

    private boolean containsLabel = false;

    private boolean containsParameter = false;

    private boolean containsForcedLabel = false;

    private Rectangle2D.Float modelBounds = null;

    public VmTextView(WmiModel model, WmiMathDocumentView documentView) {
        super(model, documentView);

    }


    protected Rectangle2D updatePendingBounds(GfxArray pendingData) {
        return new Rectangle2D.Float(x, y, w, h);
    }


    public void drawContents(Graphics2D graphics, G2DGraphicsState state, VmIconView iconView) {

        // Text with no substitutions, or labels on a non-icon canvas that asks for macros to be
        // shown, draws at its laid-out position; everything else goes through the substitution
        // path below.
        if (renderTextLayout(iconView)) {
            drawContents(graphics, state);
        } else {

            Color orig = graphics.getColor();
            graphics.setColor(_color);

            // The transform will always be the location of the component as it
            // appears in the WmiMathDocumentView graphic.
            AffineTransform t = graphics.getTransform();

            if (this.isVisible() && iconView != null) {
                String txt = this.substituteLabels(_text, iconView);

                // This is the bottom left corner of the text in the model
                float xpt = (float) modelBounds.getMinX();
                float ypt = (float) modelBounds.getMinY();

                // Transform this point with the transformation matrix
                Point2D pt = t.transform(new Point2D.Float(xpt, ypt), null);

                // Need to check if the y coordinate of the text is on the
                // "positive" or "negative" side.  Since each graphic in the
                // VmIconView will have the y axis pointing down, the y coordinate
                // of the bottom left corner of the text will be greater.  (As
                // well, the label block will be located where this point is,
                // unless it is rotated by 90deg, 180deg, or 270deg).
                Rectangle2D bounds = iconView.getSourceBounds();
                Point2D.Float centre = new Point2D.Float((float)bounds.getCenterX(),(float)bounds.getCenterY());
                Point2D centreTransformed = iconView.getTransform().transform(centre, null);
                // Compares against the icon's centre in the same transformed space as pt, so the
                // test still holds after the icon is moved or scaled.
                boolean belowCentre = pt.getY() - centreTransformed.getY() >= 0;

                // Determine the scaling in the x and y directions
                float xScale = (float) t.getScaleX();
                float xShear = (float) t.getShearX();
                float yScale = (float) t.getScaleY();
                float yShear = (float) t.getShearY();

                // Determine if the graphic has been rotated
				boolean isRotated = Math.abs(xShear) * Math.abs(yShear) > Math
						.abs(xScale) * Math.abs(yScale);
                AffineTransform at = new AffineTransform();

                if (isRotated) {
                    // Move the origin to the where the point to which we want
                    // to rotate is.  Rotate by 90deg, and return
                    // the coordinate system to its original position.
                    at.translate(pt.getX(), pt.getY());
                    at.rotate(-Math.PI/2);
                    at.translate(-pt.getX(), -pt.getY());
                }

                // Replaces the whole transform, so text is drawn in device space at the already
                // transformed point pt rather than in the icon's scaled space; the original
                // transform is restored at the end.
                graphics.setTransform(at);

                if (txt != null) {
                    // To simplify the drawing, we will use WmiTextLayout.draw,
                    // instead of drawing the text directly onto the graphics
                    // context.
                    WmiTextLayout layout = WmiTextLayout.createTextLayout(txt,
                            DISPLAY_FONT, getDocumentView());

                    // We need to add the bottom left x/y coordinate to make
                    // the draw method happy
                    double x = pt.getX();
                    double y = pt.getY();

                    // The y value we will pass to the draw method is the lowest
                    // point, regardless of whether or not it is above or 
                    // below where the text is in the model.
                    int baseline = layout.getBaseline();
                    if (!belowCentre) {
                        // If the text is closer to the top of the graphic,
                        // let's bisect that height as well.
                        baseline *= 0.5f;
                    }

                    // Adjust the x/y coordinates where the text should be placed.
                    // If the graphic has been rotated by 90, 180, or 270 degrs,
                    // This will choose the top, right, and bottom edges to 
                    // place the baseline (respectively)
                    if (isRotated) {
                        if (yShear > 0) {
                            // Width of text layout
                            x -= layout.getWidth();                           
                        }

                        if (xShear > 0) {
                            // The baseline gets placed at the lowest point (highest y value)
                            y += baseline;
                        }

                    } else {
                        if (xScale < 0) {
                            // Width of text layout is the entire width of the layout
                            x -= layout.getWidth();
                        }

                        if (yScale > 0) {
                            // Bisect the top of the text layout.
                            y += baseline;
                        }
                    }

                    // Draw the text onto the graphics context in the colour we
                    // set for the text.  This method will uses the Graphics2D
                    // object
                    layout.draw(graphics, (int)x, (int)y);
                }
            }

            // Restored outside the visibility check so the caller's transform and colour survive
            // whether or not anything was drawn.
            graphics.setTransform(t);
            graphics.setColor(orig);

        }

    }

    /**
     * Determine if we need to display substituted label text
     *
     * @param iconView VmIconView
     * @return boolean
     */
    private boolean renderTextLayout(VmIconView iconView) {

        boolean renderMe = false;

        if (_layout != null) {
            // Handle any label/parameter substitutions
            if (this.isLabel) {
                // Handle label/parameter substittions.  But...

                // only if we're on a non-icon canvas (e.g., on the DiagramView)
                // or if we've been forced to (e.g., by the workbook)
                if (iconView == null) {

                    WmiMathDocumentView view = this.getDocumentView();
                    if (view instanceof VmDocumentView) {
                        renderMe = ((VmDocumentView) view)
                                .displayTextMacrosOnIconCanvas();
                    }

                }

            } else {
                // No substitutions - render!
                renderMe = true;
            }
        }

        return renderMe;
    }


    public void drawContents(Graphics2D g, G2DGraphicsState state) {

        if (_layout != null) {
            Color orig = g.getColor();
            g.setColor(_color);

            AffineTransform t = g.getTransform();

            double xf = this.x;
            // Draws at the baseline scaled by 1.2, pushing the text slightly below the top of the
            // model box.
            double yf = this.y + BASELINE_ADJUST * _layout.getBaseline();

            _layout.draw(g, (int)xf, (int)yf);

            g.setTransform(t);
            g.setColor(orig);

        }
    }


    public void layoutView() throws WmiNoReadAccessException {

        if (isLayoutValid()) {
            return;
        }

        super.layoutView();

        VmTextModel textModel = (VmTextModel)getModel();

        this._text = textModel.getText();

        this.isLabel = false;

        this.containsParameter = false;

        this.containsForcedLabel = false;

        this.containsLabel = false;

        // Determine if we need to display a substitution string
        int index = this._text.indexOf("%");
        if (index >= 0) {
            // The text contains a % so, potentially, we may have a substitution
            // string.  We don't know yet until we parse further.

            this.isLabel = true;

            // Does it contain a '%Name'?  If so, then force this piece of
            // text to be rendered.
            this.containsForcedLabel = (this._text.indexOf("%Name") >= 0);

            // Does it contain a label substitution?
            this.containsLabel = this.containsForcedLabel
                    || (this._text.indexOf("%name") >= 0);

            // Does it contain a parameter substitution (i.e., more than 1 % sign)?
            this.containsParameter = this.isLabel
                    && (!this.containsLabel || this._text.indexOf("%", index + 1) > 0);
        }

        this.modelBounds = textModel.getBounds2D();

        WmiAttributeSet attr = textModel.getAttributesForRead();
        if (attr instanceof G2DDefaultAttributeSet) {
        	G2DDefaultAttributeSet a = (G2DDefaultAttributeSet)attr;
        	G2DPaintValue color = a.getOutline();
        	if (color != null) {
        		int ci = color.getColor();
        		_color = new Color(ci);
        	}
        	else
            	_color = Color.BLACK;
        }
        
        // The font height is 60% of the model box height; for example a box 20 high gives a
        // 12-point font before any width fit.
        float fontHeight = this.modelBounds.height * FONT_SIZE_SCALE_FACTOR;
        Font font = DISPLAY_FONT.deriveFont(fontHeight);
        this._layout = WmiTextLayout.createTextLayout(this._text, font, getDocumentView());

        // Make sure the the font is no larger than the width of the Text
        // Box within the Icon Diagram.
        int layoutWidth = this._layout.getWidth();
        // A zero or negative box width skips the fit, which keeps the ratio from dividing by zero
        // or going negative.
        if (layoutWidth > this.modelBounds.width && this.modelBounds.width > 0) {
            // Reduce the width by an amount <= 1.0 to scale down the font size
            float widthRatio = this.modelBounds.width / layoutWidth;
            float newFontSize = widthRatio * FONT_SIZE_SCALE_FACTOR * this.modelBounds.height;
            font = DISPLAY_FONT.deriveFont(newFontSize);

            this._layout = WmiTextLayout.createTextLayout(this._text, font, getDocumentView());
        }

        // Centres the text horizontally in the model box; for example minX 10, box width 50 and
        // layout width 30 give x = 20.
        this.x = (float)(this.modelBounds.getMinX() +
            (this.modelBounds.getWidth() - this._layout.getWidth()) / 2);
        this.y = (float)this.modelBounds.getMinY();
        this.w = this._layout.getWidth();
        this.h = this._layout.getHeight();

        this.width = (int)this.w;
        this.height = (int)this.h;

    }


    /**
     * Point 0 holds the origin and point 1 holds the width and height, not a second corner.
     */
    public void setPendingData(GfxMutableArray data) {

        super.setPendingData(data);

        this.x = data.getXValueF(0);
        this.y = data.getYValueF(0);
        this.w = data.getXValueF(1);
        this.h = data.getYValueF(1);

    }


    protected Shape getBoundaryShape() {
        return new Rectangle2D.Float(this.x, this.y, this.w, this.h);
    }


    private boolean isVisible() {
        boolean visible = true;

        // Text with %Name, and text with no %, is always visible; other label text depends on the
        // document's label and parameter display settings.
        if (this.isLabel && !this.containsForcedLabel) {
            // The cast assumes label text is always hosted in a VmDocumentView; any other view
            // type throws here.
            VmDocumentView view = (VmDocumentView) this.getDocumentView();
            visible = ((this.containsLabel && view.showLabels()) ||
                (this.containsParameter && view.showParams()));
        }

        return visible;
    }


    /**
     * Determine whether we are interested in mouse down messages (hit       
     * detection).
     *        
     * @return boolean   true - we handle mouse down messages
     *                  false - we do not handle mouse down messages
     */
    public boolean contains(Point2D p) {

        boolean contained = false;

        if (this.isVisible()) {

            // If our boundaries are empty we create a one-pixel rectangle
            if (this.w == 0 || this.h == 0) {
                Rectangle2D bounds = new Rectangle2D.Float(this.x, this.y,
                    Math.max(this.w, 1), Math.max(this.h, 1));
                contained = bounds.contains(p);
            } else {
                Rectangle2D bounds = new Rectangle2D.Float(this.x, this.y,
                    this.w, this.h);
                contained = bounds.contains(p);
            }
        }

        return contained;
    }


    /**
     * Determine whether the view should respond to selections
     */
    public boolean intersects(Shape s) {

        if (this.w == 0 || this.h == 0) {
            Rectangle2D bounds = new Rectangle2D.Float(this.x, this.y,
                Math.max(this.w, 1), Math.max(this.h, 1));
            return (bounds.intersects(s.getBounds()) ? true : false);
        } else {
            Rectangle2D bounds = new Rectangle2D.Float(this.x, this.y,
                this.w, this.h);
            return (bounds.intersects(s.getBounds()) ? true : false);
        }

    }


    protected void drawHighlight(Graphics2D g, int layer, G2DGraphicsState state) {
    }


    /**
     * Extract the substitution string (e.g., %name, %P1, ...).
     *
     * @param text String
     * @return String - if null then nothing left to substitute.
     */
    private String extractLabel(String text) {

        String label = null;

        if (text != null) {
            int start = text.indexOf('%');
            int end = text.length();

            if (start >= 0) {
                // Current substitution marker = % + chars up to next '=' sign
                // or white space
                for (int i = start + 1; i < end;  i++) {
                    char c = text.charAt(i);
                    if (c == '=' || Character.isWhitespace(c)) {
                        end = i;
                        break;
                    }
                }

                label = text.substring(start, end);
            }
        }

        return label;
    }


    /**
     * Return the value of the parameter/label in the model
     *
     * @param paramLabel String
     * @param iconView VmIconView
     * @return String
     */
    private String mapLabel(String paramLabel, VmIconView iconView) {

        String label = paramLabel;

        if (this.getModel() != null && iconView != null) {

            // Both spellings map to the component name; the capital form also forces display in
            // isVisible.
            if (paramLabel.equals("%name") || paramLabel.equals("%Name")) {
                // Handle label substitution

                label = iconView.getComponentName();
                if (label != null) {
                    // Strip the package, leaving only the simple name.
                    int index = label.lastIndexOf(".");
                    if (index >= 0) {
                        label = label.substring(index + 1);
                    }
                }

            } else {
                // Handle parameter substitution

                // Strip away leading % sign to extract parameter name
                label = iconView.getParameterValue(paramLabel.substring(1));
            }
        }

        return label;
    }


    /**
     * Perform substitutions within text
     *
     * @param text String
     * @param iconView VmIconView
     * @return String
     */
    private String substituteLabels(String text, VmIconView iconView) {

        String label = this.extractLabel(text);
        while (label != null) {

            String newLabel = mapLabel(label, iconView);
            // An unmapped marker falls back to its name without the %, so the loop cannot find the
            // same marker again.
            if (newLabel == null) {
                newLabel = label.substring(1);
            }
            // Drops a leading % from the replacement so a value that is itself a marker is not
            // substituted again, which keeps the loop finite.
            if (newLabel.startsWith("%")) {
                newLabel = newLabel.substring(1);
            }

            // Replace literally; labels and values may contain regex characters
            text = text.replaceFirst(Pattern.quote(label), Matcher.quoteReplacement(newLabel));

            label = this.extractLabel(text);

        }

        return text;
    }




    /**
     * Collect the renderable elements from this component.
     */
	public void collectContents(List<VmRenderable> elements, List<VmSubmodel.VmModelParameter> params) {

		// Each call adds a new renderable that captures the boundary shape and graphics state as
		// they are at this moment.
		VmRenderable renderable = new VmTextRenderable();

		elements.add(renderable);

    }

    /**
     * Wraps the dependencies of this class needed to draw itself.
     */
    private class VmTextRenderable extends VmRenderable {

        AffineTransform _tx;


        public VmTextRenderable() {
            super(VmTextView.this.getBoundaryShape(), VmTextView.this.gstate);
            _tx = null;
        }

        public VmTextRenderable(VmTextRenderable elem) {
            super(elem);
            _tx = elem._tx;
        }

        /**
         * Text needs an icon view to resolve substitutions, so this overload only logs an error
         * and draws nothing.
         */
        public void draw(Graphics2D graphics) {
            // This should never be called - users need to use draw(Graphics2D, VmIconView) instead
            WmiErrorLog.log(new Exception("Call draw(Graphics2D,WmIconView) instead"));
        }

        /**
         * Applies any accumulated transform only for this draw and restores the caller's transform
         * afterwards.
         */
        public void draw(Graphics2D graphics, VmIconView iconView) {
            AffineTransform origTransform = graphics.getTransform();
            if (_tx != null) {
                graphics.transform(_tx);
            }

            VmTextView.this.drawContents(graphics, VmTextView.this.gstate, iconView);

            graphics.setTransform(origTransform);
        }


        /**
         * The first transform is kept by reference, so later calls concatenate into that same
         * object and change it for anyone else holding it.
         */
        public void transform(AffineTransform tx) {
            if (_tx == null) {
                _tx = tx;
            } else {
                _tx.concatenate(tx);
            }
        }


        /**
         * The copy shares _tx with this renderable, so transforming one also affects the other
         * once a transform has been set.
         */
        protected VmRenderable createRenderable() {
            // Return a copy
            return new VmTextRenderable(this);
        }

        /**
         * Defines if this VmTextView contains a label.
         * @return true if the text contains a label substitution
         */
        public boolean containsMacro() {
            return containsLabel;
        }

    }

}
