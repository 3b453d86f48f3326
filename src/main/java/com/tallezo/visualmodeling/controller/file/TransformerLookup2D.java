package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.connection.simulation.VmGraphComponent;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;

import java.util.List;

/**
 * A transformer that converts a 2D lookup into a CombiTable2D lookup that
 * reads its table from a file.
 * <br>
 * 
 * This has to do the following:
 *  <li> 1- Set the classname to CombiTable2D
 *  <li> 2- Remove the 'data' parameter, storing its attachment in a temp file
 *  <li> 3- Add the parameters that point the table at that file
 *
 */

class TransformerLookup2D extends Transformer {


	@Override
	public void transform(VmGraphComponent component, VmDocumentModel doc) {
		// The class name is changed first, before parameters are rewritten; it stays changed even
		// if no "data" parameter exists.
		component.setClassName("Modelica.Blocks.Tables.CombiTable2D");
		List<VmModelParameter> params = component.getParameters();
		
		// Get the 'data' parameters
		VmModelParameter dataParam = null;

		// If several parameters are named "data", only the last is removed and used; the others
		// remain in the list.
		for(VmModelParameter p : params){
			if(p.getName().equals("data")){
				dataParam = p;
			}
		}

		String dataPath = "";
		if(dataParam != null){
			params.remove(dataParam);
			String attachmentName = dataParam.getValue().getData();
			// Returns an empty string when the attachment is missing, and that empty path is still
			// written into "fileName" below.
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

	}

}
