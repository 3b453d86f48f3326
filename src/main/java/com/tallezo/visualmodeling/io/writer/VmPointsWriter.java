package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;

import java.util.List;

/**
 * An implementation of VmDagWriter that writes the point data of a G2DDataModel
 */
public class VmPointsWriter extends VmDagWriter {

    @Override
    protected void writeArguments(WmiModel model, List<Dag> dagList) throws WmiNoReadAccessException {
        writeData(model, dagList);
    }

    /**
     * Writes the data in the model and adds it to the dag list.  The default
     * implementation simply adds 2D points.
     *
     * @param model   The model we want to write the points for
     * @param dagList The list to which the points should be added
     */
    protected void writeData(WmiModel model, List<Dag> dagList) throws WmiNoReadAccessException {
        // get the array instance from the model
        G2DDataModel dataModel = (G2DDataModel) model;

        GfxArray array = dataModel.getDataArrayForRead();
        // A missing array or one with no dimensions adds nothing to the list and only logs an
        // error, so the caller still gets its other arguments.
        if (array != null && array.getDimensionCount() != 0) {
            Dag pointsDag = createDagForData(array);
            dagList.add(pointsDag);
        } else {
            WmiErrorLog.log(new Exception("VmPointsWriter: gfx data array is empty"));
        }

    }

    public static Dag createDagForData(GfxArray arrayData) {
        // Create DAGS for the list of points. Currently only implemented for 2D data
        if (arrayData == null) {
            // A null array gives a null result, which writeData never passes because it checks for
            // null first.
            return null;
        }
        // The array is sized from the count along dimension 0, and each index i reads one x and
        // one y value, so every entry is a two-element list.
        Dag[] dags = new Dag[arrayData.getValueCount(0)];
        for (int i = 0; i < arrayData.getValueCount(0); ++i) {
            float x = arrayData.getXValueF(i);
            float y = arrayData.getYValueF(i);

            Dag xDag = DagUtil.createFloatDag(x);
            Dag yDag = DagUtil.createFloatDag(y);

            // The tag 30 is also used for the outer list of points and 20 for the named equation,
            // so each point is a [x, y] list and the result is points = [[x, y], ...].
            Dag pointDag = Dag.createDag(30, new Dag[]{xDag, yDag}, null, false);
            dags[i] = pointDag;
        }

        Dag pointsDag = Dag.createDag(30, dags, null, false);

        Dag pointsName = DagUtil.createNameDag("points");
        return Dag.createDag(20, new Dag[]{pointsName, pointsDag}, null,
                false);
    }

}
