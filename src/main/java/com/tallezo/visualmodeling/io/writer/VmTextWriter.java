/*
 * Writes a text model as the superclass entries, then a text string entry, then the outline color
 * when the set is a G2DDefaultAttributeSet and the color is present. A model that is not a
 * VmTextModel gets only the superclass output.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.visualmodeling.model.VmTextModel;

import java.util.List;

/**
 * VmTextWriter
 * An implementation of {@link VmBoundsWriter} for writing text to DAG.
 */
public class VmTextWriter extends VmBoundsWriter {

	@Override
	protected void writeArguments(WmiModel model, List<Dag> dagList) throws WmiNoReadAccessException {
		// Superclass entries come before the text, and a non-text model stops after them.
		super.writeArguments(model, dagList);
		if (model instanceof VmTextModel) {
			VmTextModel vmTextModel = (VmTextModel) model;
			String text = vmTextModel.getText();

			dagList.add(Dag.createDag(20, new Dag[] { DagUtil.createNameDag("text"),
			        DagUtil.createStringDag(text) }, null, false));

			// grab the attribute set
			WmiAttributeSet attributeSet = model.getAttributesForRead();
			if (attributeSet instanceof G2DDefaultAttributeSet) {
				G2DDefaultAttributeSet g2DDefaultAttributeSet = (G2DDefaultAttributeSet) attributeSet;
				// Only the outline color is written for text; fill and thickness are not, and a
				// null color result is skipped.
				Dag outline = createColorDag("color", g2DDefaultAttributeSet.getOutline());
				if (outline != null) {
					dagList.add(outline);
				}
			}
		}

	}

}
