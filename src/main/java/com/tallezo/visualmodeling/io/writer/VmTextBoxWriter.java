/*
 * Writes a drawing container whose first child is a paragraph as a text box. writeArguments calls
 * writeAttributes first, which appends geometry, shape colors and line data, the paragraph's
 * alignment and line break, and the font settings of the paragraph's first child. It also fills a
 * two-slot array with the paragraph and character attribute sets. writeContents then passes both
 * sets, with the container, to VmHTMLwriter.saveContent and appends the result as one textContents
 * string. That array is the only state passed between the two calls, so their order matters. A
 * container with no children, or whose first child is not a paragraph, produces no entries.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.graphics2d.G2DAbstractCompositeModel;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.visualmodeling.view.VmDiagramView;
import com.tallezo.visualmodeling.view.VmIconCanvasView;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.util.List;
import java.util.StringTokenizer;

public class VmTextBoxWriter extends VmDagWriter {

    /**
     * Name DAGs built once and shared by all calls as the left-hand sides of equations.
     */
    private static final Dag ORIGIN = DagUtil.createNameDag("origin");
    private static final Dag WIDTH = DagUtil.createNameDag("width");
    private static final Dag FGCOLOR = DagUtil.createNameDag("fgcolor");
    private static final Dag BGCOLOR = DagUtil.createNameDag("bgcolor");
    private static final Dag FONTSIZE = DagUtil.createNameDag("fontsize");
    private static final Dag FONTFAMILY = DagUtil.createNameDag("fontfamily");
    private static final Dag HALIGN = DagUtil.createNameDag("halign");
    private static final Dag LINEBREAK = DagUtil.createNameDag("linebreak");
    private static final Dag BOLD = DagUtil.createNameDag("bold");
    private static final Dag ITALIC = DagUtil.createNameDag("italic");
    private static final Dag UNDERLINE = DagUtil.createNameDag("underline");
    /**
     * Slots of the array that writeAttributes fills and writeContents reads.
     */
    private static final int PARAGRAPH_ATTRIBUTE_SET_INDEX = 0;
    private static final int CHARACTER_ATTRIBUTE_SET_INDEX = 1;

    @Override
    protected void writeArguments(WmiModel model, List<Dag> dagList) throws WmiNoReadAccessException {
        if (model instanceof WmiDrawingContainerModel) {
            WmiDrawingContainerModel textBoxModel = (WmiDrawingContainerModel) model;

            // Short-circuit evaluation means getChild(0) is reached only when the container has
            // children.
            if (textBoxModel.getChildCount() > 0 && textBoxModel.getChild(0) instanceof WmiParagraphModel) {
                // A slot stays null when the paragraph has no children; writeContents passes null
                // slots on unchanged.
                WmiAttributeSet[] attributeSets = new WmiAttributeSet[2];
                writeAttributes(textBoxModel, dagList, attributeSets);

                writeContents(textBoxModel, dagList, attributeSets);
            }
        }
    }

    /**
     * Appends the entries in this order: origin and width, outline color and line style, fill,
     * thickness, halign and linebreak, then the first run's font entries. It records both
     * attribute sets in attributeSets as a side effect.
     */
    private void writeAttributes(WmiDrawingContainerModel model, List<Dag> dagList, WmiAttributeSet[] attributeSets) throws WmiNoReadAccessException {

        // Grab the bounds of the text box model
        Rectangle2D shapeBounds = model.getBounds2D();

        if (shapeBounds != null) {
            // The int casts truncate toward zero; e.g. min x 12.7 and width 80.9 become 12 and 80.
            // Height is not written.
            Dag origin = DagUtil.createListDag(new Dag[]{
                    DagUtil.createIntDag((int) shapeBounds.getMinX()),
                    DagUtil.createIntDag((int) shapeBounds.getMinY())
            });
            dagList.add(createEquationDag(ORIGIN, origin));

            Dag width = DagUtil.createIntDag((int) shapeBounds.getWidth());
            dagList.add(createEquationDag(WIDTH, width));
        }

        // Grab the relevant outlines from the attribute set
        WmiAttributeSet attributeSet = model.getAttributesForRead();
        if (attributeSet instanceof G2DAttributeSet) {
            G2DAttributeSet g2DAttributeSet = (G2DAttributeSet) attributeSet;

            // These two-argument helpers come from the superclass and are not the one-argument
            // createColorDag of this class.
            final Dag outline = createColorDag("color", g2DAttributeSet.getOutline());
            final Dag fill = createColorDag("fill", g2DAttributeSet.getFill());
            final Dag lineThickness = createFloatDag("thickness", g2DAttributeSet.getLineThickness());

            // Line style is written only when an outline color exists and the set is a
            // G2DDefaultAttributeSet.
            if (outline != null) {
                dagList.add(outline);

                // only g2DefaultAttributeSet's have line style attributes with them
                if (attributeSet instanceof G2DDefaultAttributeSet) {
                    G2DDefaultAttributeSet g2DefaultAttributeSet = (G2DDefaultAttributeSet) attributeSet;
                    VmLineWriter.addLineStyle(model, dagList, g2DefaultAttributeSet);
                }

            }
            if (fill != null) {
                dagList.add(fill);
            }
            // Thickness is appended whether or not outline or fill were present.
            dagList.add(lineThickness);
        }

        // grab the first paragraph model
        WmiModel textBoxChild = model.getChild(0);
        if (textBoxChild instanceof WmiParagraphModel) {

            WmiParagraphModel paragraphModel = (WmiParagraphModel) textBoxChild;

            // add the paragraph alignment and line break attributes
            WmiAttributeSet layoutAttributeSet = paragraphModel.getAttributesForRead();
            if (layoutAttributeSet instanceof WmiLayoutAttributeSet) {
                // String.valueOf turns a missing attribute into the text "null", so a layout set
                // always yields both the halign and linebreak entries.
                Object alignmentAttribute = layoutAttributeSet.getAttribute("alignment");
                dagList.add(createEquationDag(HALIGN, DagUtil.createStringDag(String.valueOf(alignmentAttribute))));

                Object lineBreakAttribute = layoutAttributeSet.getAttribute("linebreak");
                dagList.add(createEquationDag(LINEBREAK, DagUtil.createStringDag(String.valueOf(lineBreakAttribute))));
            }

            // add the paragraph attributes to the attribute set array
            attributeSets[PARAGRAPH_ATTRIBUTE_SET_INDEX] = layoutAttributeSet;

            // grab the first child model of the paragraph
            if (paragraphModel.getChildCount() > 0) {

                // Only the first child's character attributes are read, so later runs with other
                // styling do not affect the font entries.
                WmiModel paragraphChild = paragraphModel.getChild(0);

                // add the character attributes to the attribute set array
                WmiAttributeSet characterAttrSet = paragraphChild.getAttributesForRead();
                attributeSets[CHARACTER_ATTRIBUTE_SET_INDEX] = characterAttrSet;

                // add the foreground color
                Object fgColorAttribute = characterAttrSet.getAttribute(WmiFontAttributeSet.FOREGROUND_KEY);
                // A numeric color is split into RGB bytes, and any other value is parsed from its
                // string form by createColorDag below; the same rule applies to the background
                // color.
                if (fgColorAttribute != null) {
                    if (fgColorAttribute instanceof Number) {
                        final int rgb = ((Number) fgColorAttribute).intValue();
                        dagList.add(createEquationDag(FGCOLOR, createRGBColorDag(rgb)));

                    } else {
                        dagList.add(createEquationDag(FGCOLOR, createColorDag(fgColorAttribute.toString())));
                    }
                }

                // add the background color
                final Object bgColorAttribute = characterAttrSet.getAttribute(WmiFontAttributeSet.BACKGROUND_KEY);
                if (bgColorAttribute != null) {
                    if (bgColorAttribute instanceof Number) {
                        final int rgb = ((Number) bgColorAttribute).intValue();
                        dagList.add(createEquationDag(BGCOLOR, createRGBColorDag(rgb)));

                    } else {
                        dagList.add(createEquationDag(BGCOLOR, createColorDag(bgColorAttribute.toString())));
                    }
                }

                // add the font family
                final Object fontFamilyAttribute = characterAttrSet.getAttribute(WmiFontAttributeSet.FAMILY_KEY);
                if (fontFamilyAttribute != null) {
                    dagList.add(createEquationDag(FONTFAMILY, DagUtil.createStringDag(String.valueOf(fontFamilyAttribute))));
                }

                // add the font size
                final Object fontSizeAttribute = characterAttrSet.getAttribute(WmiFontAttributeSet.SIZE_KEY);
                // Font size is written only for numeric values and is truncated to int.
                if (fontSizeAttribute instanceof Number) {
                    final int fontSize = ((Number) fontSizeAttribute).intValue();
                    dagList.add(createEquationDag(FONTSIZE, DagUtil.createIntDag(fontSize)));
                }

                // add bold
                Object boldAttr = characterAttrSet.getAttribute(WmiFontAttributeSet.BOLD_KEY);
                // The value is compared as text, so a Boolean true or the string "true" in any
                // case sets the flag; null or any other value writes nothing. Italic and underline
                // follow the same rule.
                boolean bold = Boolean.valueOf(String.valueOf(boldAttr)).booleanValue();
                if(bold) {
                    dagList.add(createEquationDag(BOLD, DagConstants.NAME_TRUE));
                }

                // add italic
                Object italicAttr = characterAttrSet.getAttribute(WmiFontAttributeSet.ITALIC_KEY);
                boolean italic = Boolean.valueOf(String.valueOf(italicAttr)).booleanValue();
                if(italic) {
                    dagList.add(createEquationDag(ITALIC, DagConstants.NAME_TRUE));
                }

                // add underline
                Object underlineAttr = characterAttrSet.getAttribute(WmiFontAttributeSet.UNDERLINE_KEY);
                boolean underline = Boolean.valueOf(String.valueOf(underlineAttr)).booleanValue();
                if(underline) {
                    dagList.add(createEquationDag(UNDERLINE, DagConstants.NAME_TRUE));
                }

            }
        }
    }

    /**
     * Parses text of the form "[r, g, b]" into a list of three integers; e.g. "[255, 0, 128]"
     * gives [255, 0, 128]. Null, empty or unbracketed text, or a part count other than three,
     * returns null.
     */
    private static Dag createColorDag(String color) {
        Dag dag = null;
        int len = (color != null) ? color.length() : -1;
        if (len > 0 && color.charAt(0) == '[' && color.charAt(len - 1) == ']') {
            String dimColor = color.substring(1, len - 1);
            int[] rgb = new int[]{0, 0, 0};
            StringTokenizer tok = new StringTokenizer(dimColor, ",");
            if (tok.countTokens() != 3) {
                return dag;
            }
            for (int i = 0; i < 3; i++) {
                // Each trimmed part must parse as an int; a non-number fails here with an
                // exception.
                rgb[i] = Integer.parseInt(tok.nextToken().trim());
                if (i > 2) {
                    break;
                }
            }
            dag = DagUtil.createListDag(new Dag[]{
                    DagUtil.createIntDag(rgb[0]),
                    DagUtil.createIntDag(rgb[1]),
                    DagUtil.createIntDag(rgb[2])
            });
        }
        return dag;
    }

    /**
     * Takes the red, green and blue bytes of a packed int and ignores the top byte; e.g.
     * 0xFF336699 gives [51, 102, 153].
     */
    private static Dag createRGBColorDag(int rgb) {
        return DagUtil.createListDag(new Dag[]{
                DagUtil.createIntDag((rgb >> 16) & 0xff),
                DagUtil.createIntDag((rgb >> 8) & 0xff),
                DagUtil.createIntDag(rgb & 0xff)
        });
    }

    private static Dag createEquationDag(Dag left, Dag right) {
        return DagUtil.createEquationDag(left, right);
    }

    /**
     * Relies on the sets gathered by writeAttributes, so it must be called after it. The whole
     * container is passed to saveContent, not only its first paragraph.
     */
    private void writeContents(WmiCompositeModel textBoxModel, List<Dag> dagList, WmiAttributeSet[] attributeSets) throws WmiNoReadAccessException {
        StringBuffer contents = new StringBuffer();

        final WmiAttributeSet characterAttributeSet = attributeSets[CHARACTER_ATTRIBUTE_SET_INDEX];
        final WmiAttributeSet paragraphAttributeSet = attributeSets[PARAGRAPH_ATTRIBUTE_SET_INDEX];
        VmHTMLwriter.saveContent(textBoxModel, contents, characterAttributeSet, paragraphAttributeSet);

        dagList.add(DagUtil.createEquationDag(DagUtil.createNameDag("textContents"), DagUtil.createStringDag(contents.toString())));
    }

    // Return the bounds of the text and children models contained within the specified WmiModel
    private Rectangle getTextBounds(WmiModel textModel) throws WmiNoReadAccessException {
        Rectangle bounds = null;

        // Uses view geometry when a positioned view observes the model. Otherwise it falls back to
        // the model's own bounds for a G2DAbstractCompositeModel, and else returns null.
        final WmiPositionedView positionedView = getPositionedView(textModel);

        if (positionedView != null) {
            bounds = positionedView.getBounds();

            WmiCompositeView parentView = positionedView.getParentView();
            // Climbs the view tree and adds each positioned ancestor's offsets until a diagram or
            // icon canvas view is reached; e.g. a view at (5, 5) inside one ancestor offset by
            // (100, 40) ends at (105, 45).
            while ((parentView instanceof VmDiagramView) == false && (parentView instanceof VmIconCanvasView) == false) {
                if (parentView instanceof WmiPositionedView) {
                    bounds.x += ((WmiPositionedView) parentView).getHorizontalOffset();
                    bounds.y += ((WmiPositionedView) parentView).getVerticalOffset();
                }

                parentView = parentView.getParentView();
            }
        } else if (textModel instanceof G2DAbstractCompositeModel) {
            Rectangle2D bnds = ((G2DAbstractCompositeModel) textModel).getBounds2D();

            if (bnds != null) {
                bounds = bnds.getBounds();
            }
        }

        return bounds;
    }

    /**
     * Follows the model's observer chain and returns the first WmiPositionedView, or null if the
     * chain ends without one.
     */
    private WmiPositionedView getPositionedView(WmiModel wmiModel) {
        WmiPositionedView positionedView = null;
        WmiModelObserver observer = wmiModel.getObserver();
        while (observer != null && positionedView == null) {
            if (observer instanceof WmiPositionedView) {
                positionedView = (WmiPositionedView) observer;
            } else {
                observer = observer.getNextObserver();
            }
        }
        return positionedView;
    }
}
