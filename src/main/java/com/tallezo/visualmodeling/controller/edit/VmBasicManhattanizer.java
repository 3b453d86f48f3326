package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * This class performs a basic manhattanization of all connections in a given diagram or document.
 *
 */
public class VmBasicManhattanizer
{
    public static final float ERRTOL = 1.0e-5F;  // absolute tolerance for numerical errors

    public VmBasicManhattanizer()
    {
    }

    /**
     * Manhattanizes every submodel diagram in the document; children that are not VmSubmodel are
     * skipped.
     */
    public static void apply(VmDocumentModel doc) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        int n = doc.getChildCount();
        for ( int i = 0; i < n; ++i ) {
            WmiModel m = doc.getChild(i);
            if ( m instanceof VmSubmodel ) {
                apply(((VmSubmodel) m).getDiagramCanvas());
            }
        }
    }

    /**
     * Rewrites each connection's point data so its ends sit on their pins and its segments run
     * horizontally or vertically.
     */
    public static void apply(VmDiagramModel diag) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        int n = diag.getChildCount();
        for ( int i = 0; i < n; ++i ) {
            WmiModel m = diag.getChild(i);
            if ( m instanceof VmConnectionModel ) {
                VmConnectionModel conn = (VmConnectionModel) m;
                String spname = conn.getStartPinName();
                String epname = conn.getEndPinName();
                // Either pin location may be null when the name is null or no icon matches; the
                // existing end point is then kept.
                Point2D spp = locatePin(diag, spname);
                Point2D epp = locatePin(diag, epname);
                GfxArray conndata = conn.getDataArrayForRead();
                GfxArray newdata = apply(conndata, spp, epp);
                conn.setDataArray(newdata);
            }
        }
    }


    /**
     * This method locates the pin specified by the given pinName, for the given
     * diagram model. If the diagram model contains sub-model icons, the pinName
     * may consist of the reference name of a sub-model icon
     * followed by a '.' and then the local pin (class-level) name.  This associates
     * the pin with a matching pin in the component diagram icon canvas and then 
     * transforms that location based on the bounding rectangle of the sub-model within
     * the diagram, and the location and rotation/flipping state of the sub-model icon.
     * 
     * @param diag  a VmDiagramModel
     * @param pinName  pin name, possibly qualified (e.g. 0.1.2.p.2, rightengine.throttle, etc.)
     * @return  a Point2D location of the pin
     * @throws WmiNoReadAccessException 
     */
    public static Point2D locatePin(VmDiagramModel diag, String pinName) throws WmiNoReadAccessException
    {
        // A null name yields null, which callers treat as an unknown pin location.
        if (pinName == null)
            return null;
        
        Point2D ret = null;
        // Splits at the first dot, so "a.b.c" gives reference "a" and local pin "b.c"; a leading
        // dot or no dot leaves the whole name as the reference.
        int ptindex = pinName.indexOf(".");
        String refName = pinName;
        String pinl = "";
        if (ptindex > 0) {
            refName = pinName.substring(0, ptindex);
            pinl = pinName.substring(ptindex + 1);
        }
        
        String cName;
        int n = diag.getChildCount();
        for ( int i = 0; i < n; ++i ) {
            WmiModel model = diag.getChild(i);
            if ( model instanceof VmIconModel ) {
                VmIconModel icon = (VmIconModel) model;
                cName = icon.getComponentName();
                // Only the last dotted part of the component name is compared with the reference.
                ptindex = cName.lastIndexOf(".");
                if (ptindex > 0) {
                    cName = cName.substring(ptindex + 1);
                }
                if (cName.equals(refName)) {
                    if (pinl.length() > 0) {
                        String mName = icon.getModelName();
                        VmDocumentModel docmodel = (VmDocumentModel) diag.getDocument(); 
                        // An unknown submodel leaves the result null even though the icon matched.
                        VmSubmodel subModel = docmodel.getSubmodel(mName);
                        if (subModel != null) {
                            VmDiagramModel subdiag = subModel.getDiagramCanvas();
                            VmCanvasModel subicon = subModel.getIconCanvas();
                            // Recursion resolves nested qualified names inside the submodel's own
                            // diagram, one level per dot.
                            ret = locatePin(subdiag, pinl);
                            if (ret != null) {    // pin found -- do the location transformation
                                Rectangle2D.Float subdiagbnds = subdiag.getBounds2D();
                                Rectangle2D.Float iconbnds = subicon.getBounds2D();
                                // transform from subdiag canvas to subicon canvas
                                AffineTransform at = VmModelFactory.getTransform(subdiagbnds, iconbnds).getTransform();
                                // The point is mapped twice, first into the icon canvas and then
                                // onto the icon's placement, so the order of these two transforms
                                // matters.
                                at.transform(ret, ret);
                                // transform from subicon canvas to icon placement on canvas
                                at = VmModelFactory.getTransform(iconbnds, icon.getBounds2D()).getTransform();
                                at.transform(ret, ret);
                                // Compensate for flipping and rotation of the icon
                                VmIconModel.VmIconAttributeSet attrs = (VmIconModel.VmIconAttributeSet) icon.getAttributesForRead();
                                boolean isFlipped = attrs.getHorizontalFlip() || attrs.getVerticalFlip();
                                int ang = attrs.getRotationAngle();
                                // The correction pivots on the icon's centre so rotation and
                                // flipping keep the icon's placement fixed.
                                if ( ang != 0 || isFlipped ) {
                                    Rectangle2D bnds = icon.getBounds2D();
                                    double cx = bnds.getCenterX();
                                    double cy = bnds.getCenterY();
                                    G2DSpatialState orig_ss = attrs.getSpatialState();
                                    G2DSpatialState corr_ss = new G2DSpatialState(orig_ss);
                                    corr_ss.setOrigin(cx, cy);
                                    if (ang != 0) {
                                        corr_ss.rotateByDegrees(ang);
                                    }
                                    if (isFlipped) {
                                        // A flip is applied as a negated scale on the chosen axis
                                        // of the copied spatial state.
                                        Point2D sc = corr_ss.getScale();
                                        double sx = sc.getX(), sy = sc.getY();
                                        if (attrs.getHorizontalFlip()) {
                                            sx = -sx;
                                        }
                                        if (attrs.getVerticalFlip()) {
                                            sy = -sy;
                                        }
                                        corr_ss.setScale(sx, sy);
                                    }
                                    corr_ss.getTransform().transform(ret, ret);
                                }
                            }
                        }
                    } else {
                        // Connected as a whole, not a pin
                        Rectangle2D bnds = icon.getBounds2D();
                        ret = new Point2D.Double(bnds.getCenterX(), bnds.getCenterY());
                    }
                    // The first icon whose name matches wins, even when its pin cannot be
                    // resolved.
                    break;
                }
            }
        }
        return ret;
    }
    
    /**
     * Returns null when the input is null; an input with no values yields null as well.
     */
    private static GfxArray apply(GfxArray in, Point2D sp, Point2D ep)
    {
        GfxMutableArray ret_val = null;
        
        if (in != null) {
            // The data is modified in place, so snapping the ends also changes the array the
            // caller passed in.
            float[][] data = in.getStructureFvv(0);
            float[][] rdata = null;
            int sz = in.getValueCount(0);
            boolean sxSpan = true;      //  If initial segment spans much more horizontally than vertically
            boolean expectXSpan = true;
            // Snap the end points to the pin locations when they are known
            if (sp != null) {
                data[0][0] = (float) sp.getX();
                data[1][0] = (float) sp.getY();
            } else {
                sp = new Point2D.Float(data[0][0], data[1][0]);
            }
            if (ep != null) {
                // Assumes at least one value; an empty array would index at minus one here.
                data[0][sz - 1] = (float) ep.getX();
                data[1][sz - 1] = (float) ep.getY();
            } else {
                ep = new Point2D.Float(data[0][sz - 1], data[1][sz - 1]);
            }
            // If endpoint (pin) with maximal horizontal span
            expectXSpan = useXSpan(sp, data, 0);
            // If endpoint (pin) with maximal horizontal span
            sxSpan = useXSpan(ep, data, (data[0].length - 1));
            
            List segs = new ArrayList();
            if (sz > 0) {
                float px = data[0][0];
                float py = data[1][0];
                float x, y;
                float[] ph;
                segs.add(new float[]{px, py});
                boolean sxspan = expectXSpan;
                double pdx = 0.0, pdy = 0.0;
                for ( int i = 1; i < sz; ++i ) {
                    x = data[0][i];
                    y = data[1][i];
                    // Exact float equality is used here, unlike the ERRTOL test in
                    // requiresManhattanization.
                    if ( x == px || y == py ) {
                        // axis-aligned
                        sxspan = x == px;
                        segs.add(new float[]{x, y});
                    } else {
                        // Diagonal steps get one elbow point; e.g. from (0,0) to (10,5) with
                        // horizontal span first, the elbow is (10,0).
                        ph = new float[2];
                        double dx = x - px;
                        double dy = y - py;
                        if ( i > 1 ) {
                            // If the direction reverses on the axis about to be spanned, switch
                            // axes so the path does not double back.
                            if (sxspan && dx * pdx < 0.0) {
                                // direction swap
                                sxspan = false;
                            } else if ( !sxspan && dy * pdy < 0.0 ) {
                                sxspan = true;
                            }
                        }
                        pdx = dx;
                        pdy = dy;
                        if ( sxspan ) {
                            ph[0] = x;
                            ph[1] = py;
                        } else {
                            ph[0] = px;
                            ph[1] = y;
                        }
                        segs.add(ph);
                        segs.add(new float[]{x, y});
                        // Alternates span direction so consecutive elbows make a staircase.
                        sxspan = !sxspan;
                    }
                    px = x;
                    py = y;
                }
                // rdata is never assigned, so this end-slope adjustment block never runs.
                if (sxspan == sxSpan && rdata != null) {
                    // adjust penultimate control point to get desired endpoint slope
                    int spsz = segs.size();
                    if (spsz > 2) {
                        float[] ppt = (float[]) segs.get(spsz - 1);
                        float[] npt = (float[]) segs.get(spsz - 2);
                        float[] overpt = (float[]) segs.get(spsz - 3);
                        float mx = 0.5f * (overpt[0] + npt[0]);
                        float my = 0.5f * (overpt[1] + npt[1]);
                        segs.remove(spsz - 1);
                        segs.remove(spsz - 2);
                        segs.add(new float[]{mx, my});
                        if (sxspan) {
                            segs.add(new float[]{mx, ppt[1]});
                        } else {
                            segs.add(new float[]{ppt[0], my});
                        }
                        // append old endpoint control point
                        segs.add(new float[]{ppt[0], ppt[1]});
                    }
                }
                int segssz = segs.size();
                ret_val = GfxArrayFactory.createEmptySingleStructureArrayF();
                for ( int i = 0; i < segssz; ++i ) {
                    float[] pt = (float[]) segs.get(i);
                    // Coordinates are rounded to whole units before being stored.
                    ret_val.appendValue2F(Math.round(pt[0]), Math.round(pt[1]));
                }
            } 
        }
        return ret_val;
    }
    
    /**
     * Test if a connection requires Manhattanization (i.e. has consecutive points aligned on neither axis)
     * 
     * @param in  a GfxArray containing the point data
     * @return  true if the data should be Manhattanized
     */
    public static boolean requiresManhattanization(GfxArray in)
    {
        // Assumes at least one point; data[0][0] is read unconditionally.
        boolean ret_val = false;
        
        float[][] data = in.getStructureFvv(0);
        int sz = in.getValueCount(0);
        float px = data[0][0];
        float py = data[1][0];
        float x, y;
        for ( int i = 1; i < sz; ++i ) {
            x = data[0][i];
            y = data[1][i];
            // Only a step that moves on both axes beyond ERRTOL counts as diagonal, so tiny float
            // noise is ignored.
            if ( Math.abs(x - px) > ERRTOL && Math.abs(y - py) > ERRTOL ) {
                ret_val = true;
                break;
            }
            px = x;
            py = y;
        }
        return ret_val;
    }
    
    private static boolean useXSpan(Point2D value, float[][] data, int index)
    {
        boolean ret_val = true;
        
        if (value != null) {
            int length = data[0].length;
            // Clamps the index so a caller that passes the last array slot stays in range.
            if (index >= length) {
                index = length - 1;
            }
            float refx = data[0][index];
            float refy = data[1][index];
            double ypx = Math.abs(value.getX() - refx);
            double ypy = Math.abs(value.getY() - refy);
            // Ties favour horizontal; a null value also gives true.
            ret_val = ypx >= ypy ? true : false;
        }
        return ret_val;
    }
}
