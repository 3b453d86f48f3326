// Stand-in for the framework's loader of resources on the class path.
package com.tallezo.util;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class ResourceLoader {

    private static String resourceName(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /** The fully loaded image, or null when there is no such resource or it is not an image. */
    public static Image getResourceAsImage(String path) {
        URL url = ResourceLoader.class.getClassLoader().getResource(resourceName(path));
        if (url == null) {
            return null;
        }
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            return null;
        }
    }

    /** The resource's contents, or null when there is no such resource. */
    public static InputStream getResourceAsStream(String path) {
        return ResourceLoader.class.getClassLoader().getResourceAsStream(resourceName(path));
    }
}
