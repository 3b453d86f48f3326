// Stand-in for the framework's image export: writes an image to a file through the JDK's ImageIO.
package com.tallezo.mathdoc.io;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class WmiImageIO {

    private WmiImageIO() {
    }

    /**
     * Writes the image as a GIF (reduced to an indexed palette).
     */
    public static boolean exportToGIF(BufferedImage image, String filename) {
        return write(convert(image, BufferedImage.TYPE_BYTE_INDEXED), "gif", filename);
    }

    /**
     * Writes the image in the format named by its file extension (png, jpg, gif, bmp...).
     */
    public static boolean exportToFormat(BufferedImage image, String filename, String format) {
        if (format == null) {
            return false;
        }
        String f = format.toLowerCase();
        if (f.equals("gif")) {
            return exportToGIF(image, filename);
        }
        BufferedImage out = image;
        if (f.equals("jpg") || f.equals("jpeg") || f.equals("bmp") || f.equals("wbmp")) {
            out = convert(image, BufferedImage.TYPE_INT_RGB);
        }
        return write(out, f, filename);
    }

    private static BufferedImage convert(BufferedImage image, int type) {
        if (image == null || image.getType() == type) {
            return image;
        }
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), type);
        Graphics2D g = copy.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return copy;
    }

    private static boolean write(BufferedImage image, String format, String filename) {
        if (image == null || filename == null) {
            return false;
        }
        try {
            return ImageIO.write(image, format, new File(filename));
        } catch (IOException e) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(e);
            return false;
        }
    }
}
