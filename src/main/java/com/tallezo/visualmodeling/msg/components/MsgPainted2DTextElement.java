package com.tallezo.visualmodeling.msg.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A paintable screen image element that can be used to update text information
 * to the screen using this as an image behind some geometry. Basic alignment 
 * and transparency has been implemented as an example.
 *
 */

public class MsgPainted2DTextElement extends MsgPaintableImage {

	private static final long serialVersionUID = 1L;
	protected boolean background;
	
    /** local screen scaled sans font. */
    protected static final Font sansFont =
               new Font("SansSerif"
                       , Font.PLAIN
                       , 16);

    /** the text shown by this element */
    private String label = null;
    
	/**
	 * The image always has an alpha channel, so the background can be translucent.
	 */
	public MsgPainted2DTextElement(int width, int height, boolean background) {
		super(width, height, true);
		this.background = background;
		// Paints once straight away so the image data is set before any label exists.
		this.refreshImage();
	}

    /**
     * Every change repaints the whole image and pushes the new bytes.
     */
    public void setValue( String value ) {
    	label = value;
    	this.refreshImage();
    }
    
    public String getValue( ) {
    	return label;
    }

	@Override
	public void paint(Graphics2D _g2d) {
		// With no background the fill is fully transparent, so clearRect erases to clear pixels
		// rather than grey.
		float opacity = (background) ? 0.5f : 0.0f; 
		_g2d.setBackground(new Color(0.8f, 0.8f, 0.8f, opacity));
		_g2d.clearRect(0, 0, this.getWidth(), this.getHeight());
		_g2d.setColor(new Color(0f,0f,0f,1.0f));
		_g2d.setFont(sansFont);
		if (label != null)
		{
			Rectangle2D bounds = _g2d.getFontMetrics(sansFont).getStringBounds(label, _g2d);
			int	width = this.backImg.getWidth();
			int	height = this.backImg.getHeight();
			// Text is centred horizontally only when a background is drawn. Otherwise it is
			// left-aligned at x = 0.
			int ctr = (background) ? (int)(width - bounds.getWidth())/2 : 0;   
			// The baseline sits slightly below the vertical middle. For example, a height of 32
			// and a text height of 20 give (32 + 10) / 2 = 21.
			int row = (int)(height + bounds.getHeight()/2)/2;
			_g2d.drawString(label,ctr , row);
		}
	}

}
