/*
 * Import action that builds a new embedded-component model bound to the given worksheet document.
 */
package com.tallezo.visualmodeling.io;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.embeddedcomponents.MapleSimECModel;
import com.tallezo.worksheet.io.standard.WmiEmbeddedComponentImportAction;

public class MapleSimECImporter extends WmiEmbeddedComponentImportAction {

	public WmiModel createModel(WmiMathDocumentModel document) {
		// Each call returns a fresh model.
		return new MapleSimECModel(document);
	}

}
