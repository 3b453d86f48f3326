// Stand-in for the framework's fill or outline paint of a drawing: a flat colour, a gradient, an
// image or one of the patterned paints; written to documents as a dag.
package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;

public interface G2DPaintValue {
    int FLAT_COLOR = 1;
    int GRADIENT = 2;
    int IMAGE = 3;
    int PATTERN = 4;

    int getType();

    /** The main colour as packed RGB. */
    int getColor();

    /** The colours of the paint; IllegalStateException if it has none. */
    int[] getGradientColors();

    byte[] getImageData();

    Dag createMEDag();

    static G2DPaintValue createFlatColorPaintValue(int rgb) {
        return new Basic(FLAT_COLOR, new int[] {rgb}, 0, null);
    }

    static G2DPaintValue createGradientPaintValue(int[] colors, double orientation) {
        return new Basic(GRADIENT, colors.clone(), orientation, null);
    }

    static G2DPaintValue createImagePaintValue(byte[] data) {
        return new Basic(IMAGE, new int[0], 0, data);
    }

    static String getImageName(G2DPaintValue paint) {
        return paint instanceof Basic ? ((Basic) paint)._imageName : null;
    }

    static void setImageName(G2DPaintValue paint, String name) {
        if (paint instanceof Basic) {
            ((Basic) paint)._imageName = name;
        }
    }

    static Dag colorDag(int rgb) {
        return DagUtil.createListDag(new Dag[] {
            DagUtil.createIntDag((rgb >> 16) & 0xFF), DagUtil.createIntDag((rgb >> 8) & 0xFF), DagUtil.createIntDag(rgb & 0xFF)});
    }

    /** Flat colour, gradient and image paints. */
    final class Basic implements G2DPaintValue {
        private final int _type;
        private final int[] _colors;
        private final double _orientation;
        private final byte[] _image;
        private String _imageName;

        Basic(int type, int[] colors, double orientation, byte[] image) {
            _type = type;
            _colors = colors;
            _orientation = orientation;
            _image = image;
        }

        public int getType() {
            return _type;
        }

        public int getColor() {
            if (_colors.length == 0) {
                throw new IllegalStateException("an image paint has no colour");
            }
            return _colors[0];
        }

        public int[] getGradientColors() {
            if (_colors.length == 0) {
                throw new IllegalStateException("an image paint has no colour");
            }
            return _colors.clone();
        }

        public byte[] getImageData() {
            return _image;
        }

        public Dag createMEDag() {
            switch (_type) {
            case FLAT_COLOR:
                return colorDag(_colors[0]);
            case GRADIENT:
                return DagUtil.createFunctionDag("gradient", new Dag[] {
                    colorDag(_colors[0]), colorDag(_colors[_colors.length - 1]), DagUtil.createDoubleDag(_orientation)});
            default:
                // image("name"), or image(data = "...") with the bytes as the fill reader decodes them.
                if (_imageName != null) {
                    return DagUtil.createFunctionDag("image", new Dag[] {DagUtil.createStringDag(_imageName)});
                }
                return _image == null ? null : DagUtil.createFunctionDag("image", new Dag[] {Dag.createDag(20, new Dag[] {
                    DagUtil.createNameDag("data"), DagUtil.createStringDag(com.tallezo.mathdoc.io.WmiIOUtilities.compressAndEncodeData(_image))}, null, false)});
            }
        }

        public boolean equals(Object o) {
            return o instanceof Basic && ((Basic) o)._type == _type && java.util.Arrays.equals(((Basic) o)._colors, _colors)
                    && ((Basic) o)._orientation == _orientation && java.util.Arrays.equals(((Basic) o)._image, _image)
                    && java.util.Objects.equals(((Basic) o)._imageName, _imageName);
        }

        public int hashCode() {
            return _type * 31 + java.util.Arrays.hashCode(_colors);
        }
    }
}
