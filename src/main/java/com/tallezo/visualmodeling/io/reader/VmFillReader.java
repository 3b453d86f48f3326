/*
 * Builds a paint value from a fill specification dag and stores it as the fill of an attribute
 * set, so a fill can be a pattern and not only a plain color. Dags of type 18 carry a mode name in
 * child 0 and an argument list in child 1; the mode selects one of the cylinder, hatch, spherical,
 * image or gradient paints. Any other dag is handed to VmColorReader's createPaint.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.io.WmiIOUtilities;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DHatchPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DHorizontalCylinderPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.model.graphics2d.G2DSphericalPaint;
import com.tallezo.mathdoc.model.graphics2d.G2DVerticalCylinderPaint;

import java.io.ByteArrayOutputStream;

/**
 * An extension of VmColorReader to allow the reading of a fill pattern
 * as well as a simple color
 */
public class VmFillReader extends VmColorReader
{

	/**
	 * @see com.tallezo.visualmodeling.io.reader.VmColorReader#update(com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet, com.tallezo.mathdoc.model.graphics2d.G2DPaintValue)
	 */
	protected void update(G2DDefaultAttributeSet attrs, G2DPaintValue paintValue)
	{
		attrs.setFill(paintValue);
	}

	protected G2DPaintValue createPaint(Dag dag)
	{
		// Stays null for an unknown mode, an invalid hatch name, or an image spec that matches
		// neither accepted form.
		G2DPaintValue paint = null;

		if (dag.getType() == 18) {
			Dag nameDag = dag.getChild(0);
			Dag args = dag.getChild(1);
			String mode = nameDag.getData();

			if (mode.equals("horizontalCylinder")) {
				// Each two-color mode takes its color indices from the first two arguments through
				// the inherited getColorIndex.
				int color1 = getColorIndex( args.getChild(0));
				int color2 = getColorIndex( args.getChild(1));
				paint = new G2DHorizontalCylinderPaint(color1, color2);
			} else if (mode.equals("verticalCylinder")) {
				int color1 = getColorIndex( args.getChild(0));
				int color2 = getColorIndex( args.getChild(1));
				paint = new G2DVerticalCylinderPaint(color1, color2);
			} else if (mode.equals("hatch")) {
				int color1 = getColorIndex( args.getChild(0));
				int color2 = getColorIndex( args.getChild(1));
				try {
					// An unknown pattern name makes valueOf throw IllegalArgumentException, which
					// is caught below and leaves paint null.
					G2DHatchPaint.Pattern pattern = G2DHatchPaint.Pattern.valueOf(args.getChild(2).getData());
					paint = new G2DHatchPaint(color1, color2, pattern);
				} catch (IllegalArgumentException iae) {
					// An invalid hatch was encountered, ignore it
				}
			} else if (mode.equals("spherical")) {
				int color1 = getColorIndex( args.getChild(0));
				int color2 = getColorIndex( args.getChild(1));
				paint = new G2DSphericalPaint(color1, color2);
			} else if (mode.equals("image")) {
				Dag imgSpec = args.getChild(0);

				if (imgSpec.getType() == 7) {
					String imgName = imgSpec.getData();
					// A type 7 spec only names the image, so the paint starts with no image data
					// and just records that name.
					paint = G2DPaintValue.createImagePaintValue(null);  // start with a blank bitmap
					G2DPaintValue.setImageName(paint, imgName);
				} else if (imgSpec.getType() == 20) {
					Dag nameOp = imgSpec.getChild(0);
					Dag arg = imgSpec.getChild(1);

					// A type 20 spec is used only when its first child is the name "data"; its
					// second child holds encoded, compressed image bytes that are unpacked into
					// the stream.
					if (DagUtil.isNameNamed(nameOp, "data")) {
						ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
						String data = arg.getData();
						WmiIOUtilities.decodeAndDecompressData(data, outputStream);
						byte[] imageData = outputStream.toByteArray();
						paint = G2DPaintValue.createImagePaintValue(imageData);
					}
				}
			} else if (mode.equals("gradient")) {
				int color1 = getColorIndex( args.getChild(0));
				int color2 = getColorIndex( args.getChild(1));
				// The third argument is parsed as the gradient orientation, and the two colors are
				// passed in the order they were read.
				double orientation = DagUtil.parseDouble(args.getChild(2));
				paint = G2DPaintValue.createGradientPaintValue(new int[] {color1, color2}, orientation);
			}
		} else {
			paint = super.createPaint(dag);
		}
		return paint;
	}

	protected boolean cascadeContainerColor()
	{
		// Overrides the VmColorReader hook to report false for fills.
		return false;
	}
}
