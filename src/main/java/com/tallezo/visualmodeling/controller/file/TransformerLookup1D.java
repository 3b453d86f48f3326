package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.connection.simulation.VmGraphComponent;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;

import java.util.List;

/**
 * Converts a 1D lookup component to a table block that reads its data from a file extracted from
 * the document's attachments.
 */
class TransformerLookup1D extends Transformer {

	// Return the fully qualified name of the class we will replace this one with
	public String getReplacementClass(){
		// Subclasses override this to choose a different target block while reusing the same
		// parameter rewrite.
		return "Modelica.Blocks.Tables.CombiTable1Ds";
	}
	
	@Override
	public void transform(VmGraphComponent component, VmDocumentModel doc) {
		component.setClassName(getReplacementClass());
		List<VmModelParameter> params = component.getParameters();
		
		// Get the 'column; and 'data' parameters
		VmModelParameter colParam = null;
		VmModelParameter dataParam = null;

		for(VmModelParameter p : params){
			if(p.getName().equals("column")){
				colParam = p;
			} else if(p.getName().equals("data")){
				dataParam = p;
			}
		}

		// Remove parameters that we're not going to keep
		if(colParam != null){
			params.remove(colParam);
		}

		String dataPath = "";
		if(dataParam != null){
			params.remove(dataParam);
			String attachmentName = dataParam.getValue().getData();
			// An empty path is still written into "fileName" below.
			dataPath = storeAttachment( dataParam, doc);
		}
		
		// TODO if nothing found , log error?
		if(dataPath.length() == 0){
		}
		
		
		// Now add in the new parameters
		add(params, "tableOnFile", DagUtil.createNameDag("true"));
		add(params, "fileName", DagUtil.createStringDag(dataPath));
		add(params, "table", DagUtil.createListDag(new Dag[]{DagUtil.createIntDag(0)}));
		add(params, "tableName", DagUtil.createStringDag("NoName"));

		// colParam is used without a null check, so a component lacking a "column" parameter
		// throws here after the other parameters were already added.
		add(params, "columns", DagUtil.createListDag(new Dag[]{colParam.getValue()}));
		
	}
	
}
