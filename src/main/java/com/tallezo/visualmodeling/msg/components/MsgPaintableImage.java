package com.tallezo.visualmodeling.msg.components;

import com.jme.image.Image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * 2D Image object that can be used by other clients via graphics commands to render 
 * non image geometry onto the image. The image is maintained as an in memory buffered image
 * and its data is updated by calling a refresh.
 *
 */

public abstract class MsgPaintableImage extends Image {

	private static final long serialVersionUID = 1L;
	
	protected BufferedImage backImg;
	
	private ByteBuffer scratch;

	/**
	 * @param width the image width
	 * @param height the image height
	 * @param alpha whether the image has an alpha channel
	 */
	public MsgPaintableImage(int width, int height, boolean alpha) {
		super();
        // create space for buffered image
	    try {
            // The buffered image's pixel layout is ABGR or BGR, while the format is declared as
            // RGBA8 or RGB8. The refreshImage method copies the raster bytes unchanged.
            backImg = new BufferedImage( width, height, alpha ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);
            this.setFormat(alpha ? Format.RGBA8 : Format.RGB8);
            this.setWidth(backImg.getWidth());
            this.setHeight(backImg.getHeight());
            // buffer size rounded up to the next power of two
            int s = (int) Math.pow(2, Math.ceil(Math.log(4*width*height)/Math.log(2)));
            scratch = ByteBuffer.allocateDirect(s);
        } catch (IllegalArgumentException exc) {
            System.out.println("Problem creating buffered Image: "+exc.getMessage());
        }      
	}
	
	/**
	 * Refresh the image data by executing the subclass implementation of the
	 * paint method.
	 */
	public void refreshImage() {
        Graphics2D g2d = backImg.createGraphics();
        this.paint(g2d);
        g2d.dispose();

        // Works only for byte-backed rasters, which both buffered image types chosen here are.
        byte[] buffer = (byte[]) backImg.getRaster().getDataElements(0, 0, backImg.getWidth(),
                    backImg.getHeight(), null);

        // The same direct buffer is reused on every refresh. clear and rewind reset its position
        // so the put starts at zero and the reader starts at zero.
        scratch.clear();
        scratch.put(buffer, 0, buffer.length);
        scratch.rewind();
        this.setData(scratch);
        
	}
	
	public abstract void paint(Graphics2D _g2d);
}
