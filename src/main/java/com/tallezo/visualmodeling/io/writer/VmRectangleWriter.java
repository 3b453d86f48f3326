/*
 * Writes a rectangle-like shape. The superclass entries come first, then the outline color, fill,
 * line style and thickness from a G2DDefaultAttributeSet. Start and end angles are added when the
 * set is an oval attribute set that holds both.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.visualmodeling.model.VmOvalModel;

import java.util.List;

/**
 * VmRectangleWriter
 * An implementation of VmDagWriter that writes a rectangle model
 */
public class VmRectangleWriter extends VmBoundsWriter {
    @Override
    protected void writeArguments(WmiModel model, List<Dag> dagList) throws WmiNoReadAccessException {
        // Superclass entries come first, so everything below follows the output of VmBoundsWriter.
        super.writeArguments(model, dagList);

        // grab the attribute set
        WmiAttributeSet attributeSet = model.getAttributesForRead();

        if (attributeSet instanceof G2DDefaultAttributeSet) {
            G2DDefaultAttributeSet g2DDefaultAttributeSet = (G2DDefaultAttributeSet) attributeSet;
            Dag[] dags = new Dag[3];
            dags[0] = createColorDag("color", g2DDefaultAttributeSet.getOutline());
            dags[1] = createColorDag("fill", g2DDefaultAttributeSet.getFill());
            dags[2] = createFloatDag("thickness", g2DDefaultAttributeSet.getLineThickness());

            if (dags[0] != null) {
                dagList.add(dags[0]);
            }
            if (dags[1] != null) {
                dagList.add(dags[1]);
            }

            // Line style goes between fill and thickness, so the order is color, fill, line style
            // entries, thickness.
            VmLineWriter.addLineStyle(model, dagList, g2DDefaultAttributeSet);

            if (dags[2] != null) {
                dagList.add(dags[2]);
            }

        }

        // This check is separate from the one above, so an oval set that is also a
        // G2DDefaultAttributeSet writes both groups.
        if (attributeSet instanceof VmOvalModel.VmOvalAttributeSet) {
            VmOvalModel.VmOvalAttributeSet vmOvalAttributeSet = (VmOvalModel.VmOvalAttributeSet) attributeSet;

            Double startAngle = vmOvalAttributeSet.getStartAngle();
            Double endAngle = vmOvalAttributeSet.getEndAngle();

            // If either angle is missing, both are dropped; the Double values are narrowed to
            // float.
            if (startAngle != null && endAngle != null) {
                Dag[] dags = new Dag[2];
                dags[0] = createFloatDag("startAngle", startAngle.floatValue());
                dags[1] = createFloatDag("endAngle", endAngle.floatValue());

                dagList.add(dags[0]);
                dagList.add(dags[1]);
            }

        }

    }
}
