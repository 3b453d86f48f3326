/*
 * Paints a background grid for a canvas: rows and columns of device pixels that fall on a major or
 * minor grid line get a fixed color, and every other pixel is left fully transparent.
 * createContext turns the transform's X scale into a percent zoom and builds a context. The
 * context's init fills static lookup arrays that map each row and column offset to a color, and it
 * reuses them while the zoom and size still fit. getRaster fills an integer raster from those
 * arrays, and dispose hands that raster back to a single weakly held cache that later getRaster
 * calls draw from.
 */
package com.tallezo.visualmodeling.view;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.lang.ref.WeakReference;

import sun.awt.image.IntegerComponentRaster;

public class VmCanvasPaint implements Paint
{
    
    /**
     * These colors are ARGB ints laid out to match the masks of COLOR_MODEL, so the top byte 0xFF
     * makes grid pixels opaque. An array entry of 0 means no line and gives a transparent pixel.
     */
    public static final int MAJOR_GRID_COLOR = 0xFFE0E0FF;
    /**
     * Spacings are in device pixels at 100 percent zoom; init multiplies them by zoom/100.
     */
    public static final int MAJOR_GRID_SPACING = 50;
    public static final int MINOR_GRID_COLOR = 0xFFF0F0FF;
    public static final int MINOR_GRID_SPACING = 10;
    
    /** Creates and returns a PaintContext used to generate color data. */
    public PaintContext createContext(ColorModel model, Rectangle deviceBounds, 
                                      Rectangle2D userBounds, AffineTransform xform,
                                      RenderingHints hints)
    {
        // The zoom is in percent, and only the X scale is used for both axes. For example, a
        // scaleX of 1.5 gives 150, so major lines fall every 75 device pixels and minor lines
        // every 15.
        int scale = 100;
        if (xform != null) {
            scale = (int)(100d * xform.getScaleX());
        }
        return new VmCanvasPaintContext(deviceBounds, scale);
    }

    /** Returns the transparency mode for this Paint. */
    public int getTransparency()
    {
        return TRANSLUCENT;
    }
    
    private static class VmCanvasPaintContext implements PaintContext
    {
        /**
         * This is the raster this context holds from getRaster until dispose returns it to the
         * shared cache.
         */
        private Raster _saved = null;
        /**
         * These statics are shared by all contexts: one cached raster plus grid arrays built for
         * _cachedZoom.
         */
        private static WeakReference<Raster> _cached;
        private static int _majorX[];
        private static int _majorY[];
        private static int _minorX[];
        private static int _minorY[];
        private static int _cachedZoom = 0;
        
        protected static final ColorModel COLOR_MODEL =
            new DirectColorModel(32, 0xff0000, 0xff00, 0xff, 0xff000000);

        private Rectangle _deviceBounds;
        private int _scale = 0;
        
        private VmCanvasPaintContext(Rectangle deviceBounds, int scale)
        {
            this._deviceBounds = deviceBounds;
            this._scale = scale;
            
            this.init();
        }

        public void dispose()
        {
            if (_saved != null) {
                putCachedRaster(COLOR_MODEL, _saved);
                _saved = null;
            }
        }
        
        public void init()
        {
            final int w = (int)_deviceBounds.getWidth();
            final int h = (int)_deviceBounds.getHeight();

            // The arrays are rebuilt only when the zoom changes or the device area is wider or
            // taller than the arrays already cover.
            if (_scale != _cachedZoom
                || _majorX == null || _majorY == null ||
                _majorX.length < w || _majorY.length < h) {
             
                _cachedZoom = _scale;
                
                float f = .01f * (float)_scale;
                AffineTransform scaleTransform = 
                    AffineTransform.getScaleInstance(f, f);
                
                Point2D major = new Point2D.Double(MAJOR_GRID_SPACING, MAJOR_GRID_SPACING);
                Point2D minor = new Point2D.Double(MINOR_GRID_SPACING, MINOR_GRID_SPACING);
                scaleTransform.transform(major, major);
                scaleTransform.transform(minor, minor);
                
                // Each array is one slot longer than w or h, because (int)(i + .5) rounds an i
                // just below w up to w.
                _majorX = new int[w+1];
                _majorY = new int[h+1];
                _minorX = new int[w+1];
                _minorY = new int[h+1];
                
                double min = 0.0d, max = (min + w);
                // Major and minor arrays are filled separately, so a position on both keeps both
                // colors; fillRaster then prefers the major one.
                for (double i = min; i < max; i += major.getX()) {
                    _majorX[(int)(i + .5d)] = MAJOR_GRID_COLOR;
                }
                for (double i = min; i < max; i += minor.getX()) {
                    _minorX[(int)(i + .5d)] = MINOR_GRID_COLOR;
                }
                min = 0.0; max = min + h;
                for (double i = min; i < max; i += major.getY()) {
                    _majorY[(int)(i + .5d)] = MAJOR_GRID_COLOR;
                }
                for (double i = min; i < max; i += minor.getY()) {
                    _minorY[(int)(i + .5d)] = MINOR_GRID_COLOR;
                }
            }
        }
        
        /**
         * This allows us to keep around a single aspect of the image,
         * we increase the size of the cached image as needed.
         */
        static synchronized void putCachedRaster(ColorModel cm, Raster ras) {
            // A live cached raster is replaced only when the new one is larger in some dimension
            // and also in total area. Otherwise the new raster is dropped.
            if (_cached != null) { 
                Raster raster = _cached.get();
                if (raster != null) {
                    int rasw = raster.getWidth();
                    int rash = raster.getHeight();
                    int neww = ras.getWidth();
                    int newh = ras.getHeight();
                    if ((rasw < neww) || (rash < newh)) {
                        if ((rasw * rash) < (neww * newh)) {
                            _cached = new WeakReference<>(ras);
                        }
                    }    
                    return;
                }
            }
            _cached = new WeakReference<>(ras);
        }

        public ColorModel getColorModel()
        {
            return COLOR_MODEL;
        }

        public Raster getRaster(int x, int y, int w, int h)
        {
            Raster ras = _saved;

            if (ras == null ||
                ras.getWidth() < w ||
                ras.getHeight() < h)
            {
                ras = getCachedRaster(COLOR_MODEL, w, h);
                _saved = ras;
            }
            // Pixels are written straight into the backing int array. Because a reused raster can
            // be wider than w, rows advance by the scanline stride rather than by w.
            IntegerComponentRaster irast = (IntegerComponentRaster) ras;
            int off = irast.getDataOffset(0);
            int adjust = irast.getScanlineStride();
            int [] pixels = irast.getDataStorage();
            fillRaster(x, y, w, h, off, adjust, pixels);
            return ras;
        }
        
        static synchronized Raster getCachedRaster(ColorModel cm, int w, int h) {
            if (cm == COLOR_MODEL) { 
                if (_cached != null) {
                    Raster raster = _cached.get();
                    if (raster != null && raster.getWidth() >= w &&
                        raster.getHeight() >= h) {
                        // The cache is cleared so that only one context owns this raster until
                        // dispose puts it back.
                        _cached = null;

                        return raster;
                    }
                }
            }
            // A fresh raster is made when the color model differs, the cache has been collected,
            // or the cached raster is too small.
            return cm.createCompatibleWritableRaster(w, h);
        }

        protected void fillRaster(int x, int y, int w, int h,
                                  int off, int adjust, int[] pixels)
        {
            int lineoff = off;
            int index;
            for (int i = 0; i < h; i++) {
                // Indices are relative to the device bounds origin. For example, with
                // deviceBounds.y = 10 and y + i = 60, gy is 50, which is a major row at 100
                // percent zoom.
                int gy = (y + i) - _deviceBounds.y;
                
                int color = _majorY[gy];
                if (color == 0) {
                    color = _minorY[gy];
                }
                index = lineoff;
                for (int j = 0; j < w; j++) {
                    pixels[index++] = color;
                }
                lineoff += adjust;
            }

            // The second pass overwrites whole columns, so vertical lines are drawn over the row
            // colors set above.
            for (int i = 0; i < w; i++) {
                int gx = (x + i) - _deviceBounds.x;
                int color = _majorX[gx];
                if (color == 0) {
                    color = _minorX[gx];
                }
                // Columns with no line keep the row color that the first pass wrote.
                if (color != 0) {
                    index = off + i;
                    for (int j = 0; j < h; j++, index += adjust) {
                        pixels[index] = color;
                    }
                }
            }
        }   
    }
}
