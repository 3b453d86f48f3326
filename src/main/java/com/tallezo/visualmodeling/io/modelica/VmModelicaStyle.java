package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DHatchPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DHorizontalCylinderPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.model.graphics2d.G2DSphericalPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DVerticalCylinderPaint;
import com.tallezo.visualmodeling.model.VmModelTag;

import java.util.Arrays;

/**
 * This class represents a style as used in the
 * Modelica language.  The fill and line patterns represented here
 * do not exactly match the fill/line patterns supported by Maple.
 * They represent the patterns supported by Modelica.<br><br>
 */
public class VmModelicaStyle {

    /**
     * The set of fill patterns supported by Modelica.
     */
     public static enum FillPattern { None, Solid, Horizontal, Vertical, Cross,
        Forward, Backward, CrossDiag, HorizontalCylinder, VerticalCylinder,
        Sphere, Raised, Unsupported };

    /**
     * The set of line patterns supported by Modelica.
     */
    public static enum LinePattern { None, Solid, Dash, Dot, DashDot, DashDotDot, Unsupported };

    private static final int WHITE = RGB(255,255,255);

    private static final int DEFAULT_FILL_COLOR = WHITE;
    private static final int DEFAULT_LINE_COLOR = RGB(0,0,255);
    private static final LinePattern DEFAULT_LINE_PATTERN = LinePattern.Solid;
    private static final FillPattern DEFAULT_FILL_PATTERN = FillPattern.None;

    private static final float DEFAULT_LINE_THICKNESS = 0.7f;

    private static final float THICKNESS_SCALE_FACTOR = 0.35f;

    private static final int UNDEFINED = -1;

    private static final int COLOR_PALETTE_SIZE = 90;

    // Color palette is color to use for index in modelica array
    // access is by mod 'COLOR_PALETTE_SIZE'
    private static int[] COLOR_PALETTE = new int[COLOR_PALETTE_SIZE];

    // Gradient patterns supported.
    private static FillPattern[] GRADIENT_PALETTE = {FillPattern.Solid, FillPattern.VerticalCylinder, FillPattern.HorizontalCylinder,
        FillPattern.Sphere};

    // Line style palette is line pattern to use for index in modelica array
    private static LinePattern[] LINE_PALETTE = {LinePattern.None, LinePattern.Solid, LinePattern.Dash, LinePattern.Dot,
        LinePattern.DashDot, LinePattern.DashDotDot};

    // Fill style palette is fill pattern to use for index in modelica array
    private static FillPattern[] FILL_PALETTE = {FillPattern.None, FillPattern.Solid, FillPattern.Unsupported,
        FillPattern.Unsupported, FillPattern.Unsupported, FillPattern.Unsupported, FillPattern.Unsupported,
        FillPattern.Sphere, FillPattern.Forward, FillPattern.Unsupported, FillPattern.Unsupported, FillPattern.Raised,
        FillPattern.Unsupported, FillPattern.Raised};

    private int _lineColor;
    private int _fillColor;
    private LinePattern _linePattern = DEFAULT_LINE_PATTERN;
    private FillPattern _fillPattern;
    private float _lineThickness;

    /**
     * Initializes static data structures.
     */
    static {

        // Slots that no line below assigns keep UNDEFINED (-1), and extractColorIndex turns those
        // into black; slots 72 and 89 are such slots.
        Arrays.fill(COLOR_PALETTE, UNDEFINED);

        COLOR_PALETTE[0] = RGB(0,0,0);

        COLOR_PALETTE[1] = RGB(255,0,0);

        COLOR_PALETTE[2] = RGB(0,255,0);

        COLOR_PALETTE[3] = RGB(0,0,255);

        COLOR_PALETTE[4] = RGB(0,255,255);

        COLOR_PALETTE[5] = RGB(255,0,255);

        COLOR_PALETTE[6] = RGB(255,255,0);

        COLOR_PALETTE[7] = RGB(255,255,255);

        COLOR_PALETTE[8] = RGB(181,181,181);

        COLOR_PALETTE[9] = RGB(175,175,175);

        COLOR_PALETTE[10] = RGB(135,135,135);

        // 11-29 undefined so use black as default color
        // to be safe.
        for(int i = 11; i < 30; i++) {
            COLOR_PALETTE[i] = RGB(0,0,0);
        }

        COLOR_PALETTE[30] = RGB(210,210,210);
        COLOR_PALETTE[31] = RGB(245,245,245);

        // 32-40 undefined so use black as default color
        // to be safe.
        for(int i = 32; i < 41; i++) {
            COLOR_PALETTE[i] = RGB(0,0,0);
        }

        COLOR_PALETTE[41] = RGB(255,0,0);
        COLOR_PALETTE[42] = RGB(191,0,0);
        COLOR_PALETTE[43] = RGB(255,127,127);
        COLOR_PALETTE[44] = RGB(223,159,159);
        COLOR_PALETTE[45] = RGB(255,128,0);
        COLOR_PALETTE[46] = RGB(191,95,0);
        COLOR_PALETTE[47] = RGB(255,191,127);
        COLOR_PALETTE[48] = RGB(223,191,159);
        COLOR_PALETTE[49] = RGB(255,255,0);
        COLOR_PALETTE[50] = RGB(191,191,0);
        COLOR_PALETTE[51] = RGB(255,255,127);
        COLOR_PALETTE[52] = RGB(223,223,159);
        COLOR_PALETTE[53] = RGB(127,255,0);
        COLOR_PALETTE[54] = RGB(95,191,0);
        COLOR_PALETTE[55] = RGB(191,255,127);
        COLOR_PALETTE[56] = RGB(191,223,159);
        COLOR_PALETTE[57] = RGB(0,255,0);
        COLOR_PALETTE[58] = RGB(0,128,0);
        COLOR_PALETTE[59] = RGB(127,255,127);
        COLOR_PALETTE[60] = RGB(159,223,159);
        COLOR_PALETTE[61] = RGB(0,255,127);
        COLOR_PALETTE[62] = RGB(0,191,95);
        COLOR_PALETTE[63] = RGB(127,255,191);
        COLOR_PALETTE[64] = RGB(159,223,191);
        COLOR_PALETTE[65] = RGB(0,255,255);
        COLOR_PALETTE[66] = RGB(0,191,191);
        COLOR_PALETTE[67] = RGB(127,255,255);
        COLOR_PALETTE[68] = RGB(159,233,233);
        COLOR_PALETTE[69] = RGB(0,95,191);
        COLOR_PALETTE[70] = RGB(0,127,255);
        COLOR_PALETTE[71] = RGB(85,170,255);
        COLOR_PALETTE[73] = RGB(0,0,127);
        COLOR_PALETTE[74] = RGB(0,0,127);
        COLOR_PALETTE[75] = RGB(85,85,255);
        COLOR_PALETTE[76] = RGB(159,159,223);
        COLOR_PALETTE[77] = RGB(127,0,255);
        COLOR_PALETTE[78] = RGB(127,0,127);
        COLOR_PALETTE[79] = RGB(255,204,51);
        COLOR_PALETTE[80] = RGB(191,129,223);
        COLOR_PALETTE[81] = RGB(255,0,255);
        COLOR_PALETTE[82] = RGB(191,0,191);
        COLOR_PALETTE[83] = RGB(255,127,255);
        COLOR_PALETTE[84] = RGB(223,159,223);
        COLOR_PALETTE[85] = RGB(255,0,127);
        COLOR_PALETTE[86] = RGB(191,0,95);
        COLOR_PALETTE[87] = RGB(255,127,191);
        COLOR_PALETTE[88] = RGB(223,159,191);
    }

    /**
     * Methods returns a packed integer representing
     * the 3 primary colors.
     * @return int RGB packed.
     */
    public static int RGB(int r, int g, int b) {
        // Packs each channel into its own byte as 0xRRGGBB, e.g. RGB(0,0,255) is 255 and
        // RGB(255,0,0) is 16711680. No masking is done, so a component outside 0..255 spills into
        // its neighbour.
        return (r << 16) | (g << 8)| b;
    }

    /**
     * Constructs a new default instance of this class.
     */
    public VmModelicaStyle() {
        _fillPattern = DEFAULT_FILL_PATTERN;
        _lineColor = DEFAULT_LINE_COLOR;
        _fillColor = DEFAULT_FILL_COLOR;
        _lineThickness = DEFAULT_LINE_THICKNESS;
    }

    /**
     * Applies the style associated with this object to the
     * G2D model <tt>model</tt> given.
     * @param model G2DModel the model to style.
     * @throws WmiNoReadAccessException if a read error occurs.
     * @throws WmiNoWriteAccessException if a write error occurs.
     */
    public void applyStyle(G2DModel model)
        throws WmiNoReadAccessException,
        WmiNoWriteAccessException {

        G2DAttributeSet attribSet = (G2DAttributeSet)model.getAttributes();

        G2DPaintValue outlinePaint = mapOutline(attribSet);
        // Gradient fills are drawn without an outline. The line style has already been written by
        // mapOutline, but no outline paint or thickness is set.
        switch(_fillPattern) {
        case HorizontalCylinder: // NO BREAK NEED THIS BLOCK TO FALL THROUGH
        case VerticalCylinder: // NO BREAK NEED THIS BLOCK TO FALL THROUGH
        case Sphere: // NO BREAK NEED THIS BLOCK TO FALL THROUGH
            outlinePaint = null;
        default:
            // Other patterns don't need to change
        }

        if(outlinePaint != null) {
            attribSet.setOutline(outlinePaint);
            attribSet.setLineThickness(_lineThickness);
        }

        // Only closed shapes take a fill. Lines and other tags keep only their outline settings.
        if( model.getTag() == VmModelTag.VM_POLYGON_TAG ||
            model.getTag() == VmModelTag.VM_RECTANGLE_TAG ||
            model.getTag() == VmModelTag.VM_OVAL_TAG) {

            G2DPaintValue fillPaint = mapFill();
            if(fillPaint != null) {
                attribSet.setFill(fillPaint);
            }
        }

        // Writes the attribute set back, so changes made to the set above take effect on the
        // model.
        model.setAttributes(attribSet);
    }

    /**
     * Maps the modelica line settings to Maple paint values.
     * @param attribSet G2DAttributeSet that receives the line style.
     * @return G2DPaintValue the outline paint, or null if there is no line.
     */
    protected G2DPaintValue mapOutline(G2DAttributeSet attribSet) {

        // -1 means no outline is drawn
        int lineStyle =  0;
        // Maple line style codes: 1 is solid, 2 dotted, 3 dashed and 4 dash-dot. DashDotDot has no
        // code of its own and is drawn solid. Unsupported leaves the value at 0, which is still
        // applied.
        switch(_linePattern) {
            case None:
                lineStyle = -1;
                break;
            case Solid:
                lineStyle = 1;
                break;
            case Dash:
                lineStyle = 3;
                break;
            case Dot:
                lineStyle = 2;
                break;
            case DashDot:
                lineStyle = 4;
                break;
            case DashDotDot:
                lineStyle = 1;
                break;
        }

        if(lineStyle != -1) {
            attribSet.setLineStyle(lineStyle);
        }

        // The outline uses a flat color only; any patterned line color is ignored.
        return ((lineStyle != -1) ?
            G2DPaintValue.createFlatColorPaintValue(_lineColor) : null);
    }

    /**
     * Maps the modelica fill style to Maple fill settings.
     * @return G2DPaintValue the fill paint, or null if there is no fill.
     */
    protected G2DPaintValue mapFill() {
        G2DPaintValue paint = null;

        switch(_fillPattern) {
            case HorizontalCylinder:
                paint = new G2DHorizontalCylinderPaint(_fillColor);
                break;
            case VerticalCylinder:
                paint = new G2DVerticalCylinderPaint(_fillColor);
                break;
            case Sphere:
                paint = new G2DSphericalPaint(_fillColor);
                break;
            case None:
                paint = null;
                break;
            case Horizontal:
                paint = new G2DHatchPaint(_fillColor, G2DHatchPaint.Pattern.Horizontal);
                break;
            case Vertical:
                paint = new G2DHatchPaint(_fillColor, G2DHatchPaint.Pattern.Vertical);
                break;
            case Cross:
                paint = new G2DHatchPaint(_fillColor, G2DHatchPaint.Pattern.Plus);
                break;
            case Forward:
                paint = new G2DHatchPaint(_fillColor, G2DHatchPaint.Pattern.Forward);
                break;
            case Backward:
                paint = new G2DHatchPaint(_fillColor, G2DHatchPaint.Pattern.Backward);
                break;
            case CrossDiag:
                paint = new G2DHatchPaint(_fillColor, G2DHatchPaint.Pattern.Cross);

                break;
            // Solid, Raised and Unsupported all fall through to a flat fill in the fill color.
            default:
                paint = G2DPaintValue.createFlatColorPaintValue(_fillColor);

        }
        return paint;
    }

    /**
     * Loads the line color.
     * @param dag Dag that represents the property.
     */
    public void loadLineColor(Dag dag) {
        _lineColor = extractColorIndex(dag);
    }

    /**
     * Loads the fill color.
     * @param dag Dag that represents the property.
     */
    public void loadFillColor(Dag dag) {
        _fillColor = extractColorIndex(dag);
        // A fill color given without a pattern means a solid fill, so None is upgraded. An
        // explicit pattern loaded afterwards can still override it, because loadFillPattern
        // accepts Solid.
        if(_fillPattern == FillPattern.None) {
            _fillPattern = FillPattern.Solid;
        }
    }

    /**
     * Loads the fill style.
     * @param dag Dag that represents the property.
     */
    public void loadFillPattern(Dag dag) {
        boolean foundFill = true;
        // A pattern is only taken when the current one is None or Solid. A gradient set by
        // loadGradient is therefore kept, and so is an earlier explicit pattern.
        if((_fillPattern == FillPattern.None) || (_fillPattern == FillPattern.Solid)) {
            foundFill = false;
            // Value is explicitly an int so use index into
            // the fill style palette directly.
            if(dag.getType() == 2) {
                int index = DagUtil.parseInt(dag);
                // A negative int from the model gives a negative remainder here and so an
                // ArrayIndexOutOfBoundsException. For example, index 15 maps to slot 15 % 14 = 1,
                // which is Solid.
                _fillPattern = FILL_PALETTE[index % FILL_PALETTE.length];
                foundFill = true;
            } else if(dag.getType() == 8) {
                // Look for "FillPattern.suffix"
                String value = dag.getData();
                int sep = (value != null) ? value.indexOf(".") : -1;
                if((sep > 0) && value.substring(0,sep).equals("FillPattern")) {
                    value = value.substring(sep+1);
                    try {
                        // valueOf is case sensitive and throws on unknown names. An unknown name
                        // leaves the current pattern unchanged.
                        _fillPattern = FillPattern.valueOf(value);
                        foundFill = true;
                    } catch(Exception ex) {}
                }
            } else if ((dag.getType() == 18) && dag.getChild(0).getData().equals("DynamicSelect")) {
                Dag expr = dag.getChild(1);
                if(expr.getLength() > 0) {
                    // DynamicSelect(static, dynamic): only the first argument, the static value,
                    // is used for the style.
                    loadFillPattern(expr.getChild(0));
                    foundFill = true;
                }
            }
        }
     }

    /**
     * Loads the gradient pattern.
     * @param dag Dag that represents the property.
     */
    public void loadGradient(Dag dag) {
        if(dag.getType() == 2) {
            int index = DagUtil.parseInt(dag);
            // Index 0 is Solid, 1 vertical cylinder, 2 horizontal cylinder and 3 sphere. Larger
            // values wrap, e.g. 5 gives VerticalCylinder.
            _fillPattern = GRADIENT_PALETTE[index % GRADIENT_PALETTE.length];
        }
    }

    /**
     * Loads the line style.
     * @param dag Dag that represents the property.
     */
    public void loadLineStyle(Dag dag) {
        boolean foundLine = false;
        if(dag.getType() == 2) {
            int index = DagUtil.parseInt(dag);
            // Wraps by the palette length of 6, e.g. 7 gives Solid. A negative index throws.
            _linePattern = LINE_PALETTE[index % LINE_PALETTE.length];
        } else if(dag.getType() == 8) {
            // Look for "LinePattern.suffix"
            String value = dag.getData();
            int sep = (value != null) ? value.indexOf(".") : -1;
            if((sep > 0) && value.substring(0,sep).equals("LinePattern")) {
                value = value.substring(sep+1);
                try {
                    _linePattern = LinePattern.valueOf(value);
                } catch(Exception ex) {}
            }
        }
    }

    /**
     * Loads the line thickness.
     * @param dag Dag that represents the property.
     */
    public void loadLineThickness(Dag dag) {
        if(DagUtil.isNumeric(dag)) {
            // Converts the Modelica thickness into a Maple thickness, e.g. 2.0 becomes 0.7, which
            // matches the default.
            _lineThickness = THICKNESS_SCALE_FACTOR * DagUtil.parseFloat(dag);
        }
    }

    /**
     * Extracts an integer representing an RGB color
     * from the given <tt>dag</tt>.
     * @param dag Dag the dag that represents the color.
     * @return int the color in RGB format.
     */
    private int extractColorIndex(Dag dag) {

        int result = 0;
        boolean foundColor = false;
        if(dag.getType() == 2) {
            // Value is explicitly an index so use index into
            // the palette.
            int index = DagUtil.parseInt(dag);
            // A negative index throws rather than wrapping. Index 95, for example, reads slot 5.
            result = COLOR_PALETTE[index % COLOR_PALETTE.length];
            foundColor = true;

            if(result < 0) {
                // Index wasn't defined so use black.
                result = RGB(0,0,0);
            }
        } else if(dag.getType() == 30) {
            if(dag.getLength() == 3) {
                int r = DagUtil.parseInt(dag.getChild(0));
                int g = DagUtil.parseInt(dag.getChild(1));
                int b = DagUtil.parseInt(dag.getChild(2));
                // Components are not range checked, so values above 255 corrupt the neighbouring
                // channels.
                result = RGB(r,g,b);
                foundColor = true;
            }
        } else if ((dag.getType() == 18) && dag.getChild(0).getData().equals("DynamicSelect")) {
            Dag expr = dag.getChild(1);
            if(expr.getLength() > 0) {
                result = extractColorIndex(expr.getChild(0));
                foundColor = true;
            }
        }

        // When nothing matches, the result is 0, which is black.
        return result;
    }
}
