package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeKeys;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.visualmodeling.model.VmTextModel;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;

import java.awt.Font;
import java.awt.geom.Rectangle2D;
import java.io.IOException;

/**
 * Reads a text string into a drawing container, sizing the font to the container bounds. Given a
 * composite parent, it instead creates an empty container for later readers to fill.
 */
public class VmTextReader extends VmDagReader {
	
	/**
	 * The fraction of the text box height that is used as the font size.
	 */
	private static final float FONT_SIZE_SCALE_FACTOR = 0.6f;
	
	/**
	 * The font size used when the size calculated from the height of the text box is zero.
	 */
	private static final int BASE_FONT_SIZE = 12;
	
	/**
	 * The preferred family of the font. VM by default uses "Dialog" since it's a logical font.
	 */
	private static final String FONT_FAMILY = "Dialog";
	
	/**
	 * The font to display any String text properly. This is used to calculate the positioning of the text
	 * (such as centering it).
	 */
	private static final Font DISPLAY_FONT = new Font(FONT_FAMILY, Font.PLAIN, BASE_FONT_SIZE);
	
	/**
	 * The border (thickness), in points, of each paragraph. This 
	 * is used in calculating the size of the text box in case of
	 * normal text. 
	 */
	private static final int PARAGRAPH_BORDER = 4;

	/**
	 * The factor by which the width of the text box is stretched.
	 */
	private static final float WIDTH_STRETCH_SCALE = 1.2f;
	
	/**
	 * Returns whether to use 1D or 2D output math for VM.
	 * 
	 * @return true to use 2D math, or false for 1D.
	 */
	public static boolean use2DMath() {
		return true;
	}

	protected WmiModel load(String key, Dag dag, WmiModel parent)
	    throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {

	    WmiModel textContainerModel = parent;

	    if (parent instanceof WmiDrawingContainerModel) {
	    	
	    	WmiDrawingContainerModel drawingModel = (WmiDrawingContainerModel) parent;
	    	
	    	// 7 is the string DAG type
	    	if (dag.getType() == 7) {
	    	
	    		WmiAttributeSet drawingAttrs = drawingModel.getAttributesForRead();
	    		
	    		WmiGenericAttributeSet layoutAttrs = new WmiGenericAttributeSet();
	    		WmiGenericAttributeSet fontAttrs = new WmiGenericAttributeSet();
	    		fontAttrs.addAttributes(new WmiFontAttributeSet());
	    		fontAttrs.addAttributes(drawingAttrs);
	    		
	    		layoutAttrs.addAttributes(new WmiLayoutAttributeSet());
	    		layoutAttrs.addAttributes(drawingAttrs);
	    		// break lines at newlines
	    		layoutAttrs.addAttribute("linebreak", "newline");
	    		
	    		String text = dag.getData();
	    		
				// get the bounds for this text box, and fit the text, with the new size, to these bounds
			    Rectangle2D bounds = drawingModel.getBounds2D();
		        // For example, a height of 40 gives (int)(0.6*40) = 24. A height below 5/3
		        // truncates to 0.
		        int fontSize = (int)(FONT_SIZE_SCALE_FACTOR * bounds.getHeight());
		        // zero bounds give a zero size, so fall back to the base size
		        if (fontSize == 0) {
		        	fontSize = BASE_FONT_SIZE;
		        }
		        fontAttrs.addAttribute("size", fontSize);
		        fontAttrs.addAttribute("family", FONT_FAMILY);
		        
	
		        // A layout is built at the chosen size only to measure the width and height of the
		        // text.
		        WmiTextLayout textLayout = WmiTextLayout.createTextLayout(text, DISPLAY_FONT.deriveFont((float)fontSize), null);
		        
		        // calculate the new size of the text. If it is wider than the container, then scale
		        // the text by recalculating the size. Otherwise, do nothing. This will reduce the font size
		        // so that it can fit within the specified bounds.
		        // The paragraph border is subtracted on both sides, and nothing is scaled
		        // if the bounds have no positive width.
		        int textWidth = textLayout.getWidth();
		        // For example, a width of 100 leaves 100 - 8 = 92 for the text.
		        int containerWidth = (int) (bounds.getWidth() - (2 * PARAGRAPH_BORDER));
		        // The bounds.getWidth() > 0 test keeps zero-size bounds from producing a negative
		        // scale.
		        if (textWidth > containerWidth && bounds.getWidth() > 0) {
		        	float scaleFactor = containerWidth / (float) textWidth;
		        	
		        	// For example, text 184 wide in a 92 container gives scale 0.5, so a chosen size
		        	// of 24 gives (int)(0.5*24) = 12, never below 1. The text layout is then built
		        	// again at that size.
		        	fontSize = Math.max(1, (int) (scaleFactor * fontSize));
			        fontAttrs.addAttribute("size", fontSize);
			        
			        textLayout = WmiTextLayout.createTextLayout(text, DISPLAY_FONT.deriveFont((float)fontSize), null);
		        }
	
	            // The text should be centered in the container, not offset
	            float xOffset = (containerWidth - textLayout.getWidth()) / 2f;   
	            // The width written is 1.2 times the bounds width, not the containerWidth used for
	            // centering. The height is the measured text height plus a border on each side.
	            drawingModel.setDataArray(GfxArrayFactory.createSingleStructureArrayF(new float[][] 
															{
			                									{(float)bounds.getX() + xOffset, 
			                										(float)(WIDTH_STRETCH_SCALE * bounds.getWidth())},
			                									{(float)bounds.getY(),
			                										2 * PARAGRAPH_BORDER + textLayout.getHeight()}
			        									}, true));
	
				// Contents are loaded after the size is set, using font attributes that already
				// hold the fitted size.
				VmHTMLReader.loadContent(dag, drawingModel, fontAttrs, layoutAttrs);
	    	}
	        
	        // Non-string DAGs leave the container unchanged.
	        textContainerModel = parent;
	    } else if (parent instanceof WmiCompositeModel) {
	
	        WmiMathDocumentModel document = parent.getDocument();
	
	        // create a container for these values
	        WmiDrawingContainerModel containerModel = new WmiDrawingContainerModel(document);
	        ((WmiCompositeModel)parent).appendChild(containerModel);
	        
	        // make an initial, empty container size as a placeholder
	        float[][] tempBounds = new float[][] {{0f, 0f}, {0f, 0f}};
	        containerModel.setDataArray(GfxArrayFactory.createSingleStructureArrayF(tempBounds, true));
	
	        // explicitly create the outline, width and height attributes
	        containerModel.addAttribute(G2DAttributeKeys.OUTLINE_KEY, null);
	        // False marks the width and height as not set by the user, unlike the text box width
	        // option.
	        containerModel.addAttribute(G2DDrawingContainerModel.G2DDrawingContainerAttributeKeys.WIDTH_KEY, Boolean.FALSE);
	        containerModel.addAttribute(G2DDrawingContainerModel.G2DDrawingContainerAttributeKeys.HEIGHT_KEY, Boolean.FALSE);
	        textContainerModel = containerModel;
	    } else if (parent instanceof VmTextModel){
	        // Only a string DAG sets the text, and any other type is ignored.
	        if (dag.getType() == 7) {
				((VmTextModel)parent).setText(dag.getData());
			}
	    } else {
	    	throw new IOException("Cannot insert a text model into a non-composite model");
	    }
	
	    return textContainerModel;
	}

	/**
	 * Converts the given MathML string to a math wrapper containing the contents
	 * of the math. 
	 * 
	 * @param mathml The content MathML input string.
	 * @param document The document to which this model will be added.
	 * 
	 * @return the math block.
	 * @throws WmiNoReadAccessException If the static content cannot be read.
	 * @throws WmiNoWriteAccessException If the static content that will be appended,
	 * or the model if cannot be written to.
	 */
	public static WmiMathWrapperModel convertMathML(String mathml, WmiMathDocumentModel document)
		throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		return VmHTMLReader.loadMath(mathml, document);	
	}
}
