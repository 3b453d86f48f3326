package com.tallezo.visualmodeling.application;

import com.tallezo.util.ResourceLoader;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * This class creates a Splashscreen for the application while it loads.
 */
public class VmSplashscreen extends Frame {

    private int width = 512;
    private int height = 384;
    Image background = null;
    private static final long serialVersionUID = -7041197353468146180L;
    private static final String IMAGE_PATH = "com/tallezo/visualmodeling/application/resources/MapleSim_Splash.png";

    /**
     * Route for subclasses to override the default. Use with care.
     */
    protected String getSplashImagePath() {
        return IMAGE_PATH;
    }

    public VmSplashscreen() {
        super();
        setUndecorated(true);
        // getSplashImagePath is called from the constructor, so an override runs before the
        // subclass fields are initialized.
        background = getImageFromResourceName(getSplashImagePath());
        waitForImage(background);
        // If the image is still not fully loaded after the wait, getWidth and getHeight return -1.
        width = background.getWidth(this);
        height = background.getHeight(this);
        // pack() takes its size from getPreferredSize, which uses the image size just read, so the
        // frame fits the image exactly.
        pack();
        // get rectangle bounds of the default screen
        Rectangle maxBounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration().getBounds();
        // move the location of the splash screen to the center of the screen
        this.setLocation((int) maxBounds.getCenterX() - (this.getSize().width / 2), (int) maxBounds.getCenterY() - (this.getSize().height / 2));
    }

    private Image getImageFromResourceName(String imagePath) {
        Image img = ResourceLoader.getResourceAsImage(imagePath);
        this.prepareImage(img, this);
        return img;
    }

    private boolean imageReady(Image img) {
        int flags = checkImage(img, this);
        return ((flags & ALLBITS) != 0);
    }

    /**
     * Polls at most 100 times with about 10 ms sleeps, roughly one second in total, then continues
     * whether or not the image is ready. An interrupt ends that sleep early, and the attempt still
     * counts.
     */
    private void waitForImage(Image img) {
        int tries = 0;
        boolean ready = false;
        while (tries < 100 && !ready) {
            try {
                ready = imageReady(img);
                if (!ready) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                // do nothing
            }
            tries++;
        }
    }

    /* (non-Javadoc)
     * @see java.awt.Component#getMinimumSize()
     */
    @Override
    public Dimension getMinimumSize() {
        return new Dimension(width, height);
    }

    /* (non-Javadoc)
     * @see java.awt.Component#getPreferredSize()
     */
    @Override
    public Dimension getPreferredSize() {
        return getMinimumSize();
    }

    /* (non-Javadoc)
     * @see java.awt.Component#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        g.drawImage(background, 0, 0, this);

    }
}
