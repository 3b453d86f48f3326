/*
 * Parses a list of [x, y] pairs into point coordinates and, for line parents, installs them as the
 * model's data array. Every pair is checked and converted before any model change, so one
 * malformed entry aborts the load with an IOException and leaves the parent as it was.
 */
package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.visualmodeling.model.VmLineModel;
import com.tallezo.visualmodeling.model.VmPolygonModel;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the points data for lines/polygons
 */
public class VmPointsReader extends VmDagReader {
    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent)
            throws WmiNoReadAccessException, WmiNoWriteAccessException,
            IOException {
        // we set the data as array
        ArrayList data = new ArrayList();
        if (dag.getType() == 30) {
            int len = dag.getLength();
            for (int i = 0; i < len; i++) {
                Dag entry = dag.getChild(i);
                // Each entry must be a type-30 Dag with exactly two children; anything else fails
                // the whole load.
                if (entry.getType() != 30 || entry.getLength() != 2) {
                    throw new IOException("expect [x,y] data pair");
                }
                float x = getFloatValue(entry, 0);
                float y = getFloatValue(entry, 1);
                data.add(new float[] { x, y });
            }
            // Only VmLineModel parents receive the points; other parents get them checked but not
            // stored. The factory flag is true only when the parent is also a VmPolygonModel.
            if (parent instanceof VmLineModel) {
                int len2 = data.size();
                // Transposes the pairs into a row of x values and a row of y values: [[1,2],[3,4]]
                // becomes {1,3} and {2,4}.
                float[][] tmp = new float[2][len2];
                for (int i = 0; i < len2; i++) {
                    float[] point = (float[]) data.get(i);
                    tmp[0][i] = point[0];
                    tmp[1][i] = point[1];
                }
                // need to create array
                GfxMutableArray points = GfxArrayFactory.createSingleStructureArray(tmp, (parent instanceof VmPolygonModel));
                ((VmLineModel) parent).setDataArray(points);
            }
        } else {
            throw new IOException("expect list of points");
        }
        return parent;
    }

    /**
     * Reads one child as a double through DagUtil and narrows it to float; a NaN result becomes an
     * IOException.
     */
    private float getFloatValue(Dag dag, int index) throws IOException {
        double value = DagUtil.parseDouble(dag.getChild(index));
        if (Double.isNaN(value)) {
            throw new IOException("expect numeric values for bounds");
        }
        return (float)value;
    }
}
