package com.tallezo.visualmodeling.util;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.image.BufferedImage;

/**
 * This class contains utility methods for manipulating images.   
 */
public class VmImageUtil {

    /**
     * Add a drop shadow to a copy of the original image using the given size and colour, without a border.
     * 
     * @param originalImage The original image.
     * 
     * @return The copy of the original image with the drop shadow added to it.
     */
    public static BufferedImage addDropShadow(BufferedImage originalImage, int shadowWidth, Color shadowColour){
    	return addDropShadow(originalImage, shadowWidth, shadowColour, null);
    }
    
    /**
     * Add a drop shadow to a copy of the original image using the given size and colour.
     * 
     * @param originalImage The original image.
     * @param shadowWidth Measurement, in pixels, of the width for the drop shadow.
     * @param shadowColour The color of the drop shadow.
     * @param borderColour The colour to use for the upper and left hand corner border. If null, no border will be drawn.
     * 
     * @return The copy of the original image with the drop shadow added to it.
     */
    public static BufferedImage addDropShadow(BufferedImage originalImage, int shadowWidth, Color shadowColour, Color borderColour){
        int originalImageWidth = originalImage.getWidth();
        int originalImageHeight = originalImage.getHeight();
    	
    	Shape originalImageBounds = new Rectangle(0, 0, originalImageWidth, originalImageHeight);

    	BufferedImage clipImage = createClipImage(originalImageBounds, shadowWidth);
    	Graphics2D g2d = clipImage.createGraphics();

    	// The shadow is painted before the image so that the image covers the inner part of the
    	// wide shadow strokes.
    	paintDropShadow(g2d, originalImageBounds, shadowWidth, shadowColour);

    	g2d.drawImage(originalImage, 0, 0, originalImageWidth, originalImageHeight, null);
    	
    	// Draw a small border in the upper and leftmost parts of the image
    	if(borderColour != null){
    		g2d.setColor(borderColour);
        	// Top
    		g2d.drawLine(0, 0, originalImageWidth - 1, 0);
    		// Left
    		g2d.drawLine(0, 0, 0, originalImageHeight - 1);
    	}

    	g2d.dispose();

    	return clipImage;
    }
    
    /**
     * Returns a translucent image of the enlarged size, with the original's area filled white and
     * the shadow strip left transparent.
     */
    private static BufferedImage createClipImage(Shape originalImageBounds, int shadowWidth) {
        int originalImageWidth = originalImageBounds.getBounds().width;
        int originalImageHeight = originalImageBounds.getBounds().height;
        BufferedImage bufferedImage = GraphicsEnvironment.getLocalGraphicsEnvironment().
            getDefaultScreenDevice().getDefaultConfiguration().
            createCompatibleImage(originalImageWidth+shadowWidth, originalImageHeight+shadowWidth, 
                    Transparency.TRANSLUCENT);
        Graphics2D g2d = bufferedImage.createGraphics();
        // Clears only the original-sized area; the rest of a new translucent image is already
        // transparent.
        g2d.setComposite(AlphaComposite.Clear);
        g2d.fillRect(0, 0, originalImageWidth, originalImageHeight);
        g2d.setComposite(AlphaComposite.Src);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setColor(Color.WHITE);
        g2d.fill(originalImageBounds);
        g2d.dispose();  
        return bufferedImage;
    }
    
    /**
     * Draws the shadow as overlapping strokes along the bottom and right edges, widest first, each
     * with higher alpha.
     */
    private static void paintDropShadow(Graphics2D g2d, Shape originalImageBounds, int shadowWidth, Color shadowColour) {
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        Rectangle dev = originalImageBounds.getBounds();
        int height = dev.height;
        int width = dev.width;
        // Stroke widths run from 2 * shadowWidth down to 2 in steps of 2; e.g. shadowWidth 3 gives
        // widths 6, 4, 2 with alpha 0, 0.4, 0.8.
        int maxStrokeWidth = shadowWidth*2;
        int borderWidth = shadowWidth;
        Composite oldComposite = g2d.getComposite();
        Color oldColor = g2d.getColor();
        g2d.setColor(shadowColour.darker());
            for (int i=maxStrokeWidth; i>=2; i-=2) {
                // Alpha is (maxStrokeWidth - i) / (maxStrokeWidth - 1), so the widest stroke is invisible and
                // narrower strokes nearer the edge get darker.
                float alpha = (float)(maxStrokeWidth-i)/(float)(maxStrokeWidth-1);
                g2d.setComposite(AlphaComposite.getInstance(
                        AlphaComposite.DST_ATOP ,
                         alpha));
                g2d.setStroke(new BasicStroke(i));
                // The shadow starts borderWidth in from the corner, leaving the top-right and
                // bottom-left corners unshaded.
                g2d.drawLine(borderWidth, height, 
                        width, height);
                g2d.drawLine(width, borderWidth,
                        width, height);
           }
        g2d.setComposite(oldComposite);
        g2d.setColor(oldColor);
    }
}
