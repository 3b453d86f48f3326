package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.connection.simulation.VmUnicodeEscapeEncoder;
import com.tallezo.visualmodeling.controller.file.VmExportModelica;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Builds Record DAGs that describe a component: class, instance, parameters, ports and generated
 * Modelica.
 */
public class VmComponentContentAccessor {
    public static Dag getContents(VmIconModel component, String instanceName) throws WmiNoReadAccessException {
		VmDocumentModel model = (VmDocumentModel) component.getDocument();
		// With no owning document there is nothing to describe, so callers must handle a null
		// result.
		if (model == null) return null;
		
		// The five slots give the record's field order: class, instance, params, ports, modelica.
		Dag[] function = new Dag[5];
		
		//
		// Class
		//
		function[0] = DagUtil.createEquationDag(MapleSimECModel.createFieldNameDag("class"), DagUtil.createStringDag(VmModelicaNameFormatter.formatName(component.getModelName())));
		
		//
		// Instance
		//
		function[1] = DagUtil.createEquationDag(MapleSimECModel.createFieldNameDag("instance"), DagUtil.createStringDag(VmModelicaNameFormatter.formatName(instanceName)));
		
		//
		// Parameters
		//
		function[2] = getParameters(component);
		
		//
		// Ports
		//
		function[3] = getPorts(component);
        
		//
		//	Modelica
		//
		function[4] = getModelica(component, instanceName);
		
		// 
		// Return the resulting Record (function) DAG
		return VmUnicodeEscapeEncoder.escapeUnicode(DagUtil.createFunctionDag("Record", function));
    }
	
	/**
	 * Returns the modelica code of the component as a "modelica" field equation DAG.
	 * 
	 * @param component whose parent model we need to visit to get the modelica code.
	 * @param instanceName instance name of the component to generate modelica for.
	 * @return a Dag consisting of the modelica code on String form.
	 */
	private static Dag getModelica(VmIconModel component, String instanceName) throws WmiNoReadAccessException {
		
		// Get the model from the component.
		VmDocumentModel model = (VmDocumentModel) component.getDocument();
		
		StringWriter str = new StringWriter();
		// Console logging is suspended during export and restored in finally, so a failing export
		// cannot leave logging off.
		VmConsolePanel.turnLoggingOff();
		try{
			VmExportModelica.saveMODocument(model, model.getModelName(), str, true, true, -1, component, instanceName);
		} catch (IOException ex) {
			// An IOException is only logged; whatever text was written before the failure is still
			// returned as the modelica field.
			WmiErrorLog.log(ex);
		} finally{
			VmConsolePanel.turnLoggingOn();
		}
		
		Dag content = DagUtil.createStringDag(str.toString());
		
		return DagUtil.createEquationDag(MapleSimECModel.createFieldNameDag("modelica"), content);
	}
	

	/**
	 * Returns the parameters of the class through an "equation" DAG.
	 * 
	 * @param component whose params field will be generated. 
	 * @return the DAG of the params
	 */
	private static Dag getParameters(VmIconModel component) throws WmiNoReadAccessException{
		
		Dag result = null;

		//
		// Go through parameters and add them to the container
		//
		List parameters = component.getParameters();
		List dags = new ArrayList();
				
		if (parameters != null) {
			Iterator iter = parameters.iterator();
			
			while (iter.hasNext()) {
				VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter) iter.next();
				
				// Parameters hidden by their "visible" condition, or marked protected or final,
				// are left out of params.
				if (VmComponentContentAccessor.isVisible(param, parameters)) {
					String name = VmModelicaNameFormatter.formatName(param.getName());
					Dag dag = param.getValue();
					
					// An unset or empty value falls back to the parameter's "start" entry.
					if (dag == null || dag.equals(DagConstants.EMPTY)) {
						dag = param.get("start");
					}
					
					Dag equation = DagUtil.createEquationDag(DagUtil.createNameDag(name), dag);
					dags.add(equation);
				}
			}
		}
		
		Dag[] function = new Dag[dags.size()];
		dags.toArray(function);
		result = DagUtil.createEquationDag(MapleSimECModel.createFieldNameDag("params"), DagUtil.createListDag(function));
    	    	
    	return result;
	}


	/**
	 * Returns the ports of the class through an "equation" DAG
	 *
	 * @param component whose ports field will get generated. 
	 *
	 * @return the DAG of the ports
	 */
	private static Dag getPorts(VmIconModel component) throws WmiNoReadAccessException {
    	
		//
		// First, find all ports and add their information properly to the
		// temporary container
		//
		List dags = new ArrayList();
		Dag result = null;
		VmDocumentModel document = (VmDocumentModel) component.getDocument();
    	// If the component's class has no submodel, such as a library class, the ports list is
    	// empty, as the params list is for a component without parameters.
    	VmSubmodel submodel = document.getSubmodel(component.getModelName());
    	
    	if (submodel != null) {
    		
    		//
    		// Go through all of the child components
    		//
    		VmDiagramModel canvas = submodel.getDiagramCanvas();
    		int sibCount = canvas.getChildCount();
    		
    		for (int count = 0; count < sibCount; count++) {
    			WmiModel sib = canvas.getChild(count);
    			
        		if (sib instanceof VmIconModel) {
        			VmIconModel child = (VmIconModel) sib;
        			
        			if (child.isConnector()) {
        				VmIconModel.VmIconAttributeSet attributes = (VmIconModel.VmIconAttributeSet) child.getAttributesForRead();
        				
        				// Only active connectors that are not protected become ports, so
        				// isprotected is always written as false.
        				if (attributes.isActive() && !attributes.isProtected()) {
        					Dag classDag = DagUtil.createStringDag(child.getModelName());
        					String instanceName = child.getComponentName();        			
        					int index = instanceName.lastIndexOf(".");
        					
        					// The qualified name is cut after its last dot, so "a.b.p" becomes
        					// "p"; a leading dot (index 0) is kept as is.
        					if (index > 0) {
        						instanceName = instanceName.substring(index + 1);
        					}
        					Dag instanceDag = DagUtil.createStringDag(instanceName);
        					Dag isconnectorDag = createDag(true);
        					Dag isprotectedDag = createDag(false);
        					Dag dimensions = attributes.getDimensions();
        					
        					// Missing dimensions are written as the EMPTY Dag, so every port
        					// record has all five fields.
        					if (dimensions == null) {
        						dimensions = DagConstants.EMPTY;
        					}
        					
        					dags.add(
        							DagUtil.createFunctionDag("Record", 
        								new Dag[] {
        										createEquationDag("class", classDag),
        										createEquationDag("instance", instanceDag), 
        										createEquationDag("isconnector", isconnectorDag), 
        										createEquationDag("isprotected", isprotectedDag),
        										createEquationDag("dims", dimensions)}));
        				}
        			}
        		}
    		} // end for children
    	} // end submodel != null?
    	
		Dag[] function = new Dag[dags.size()];
		dags.toArray(function);
		Dag list = DagUtil.createListDag(function);
		// This field name is built with createNameDag, not createFieldNameDag like the other
		// fields.
		result = DagUtil.createEquationDag(DagUtil.createNameDag("ports"), list);
    	
    	return result;
	}

	
	/**
	 * Creates a name Dag from boolean a value.
	 * @param value true or false
	 * @return "true" or "false" in a Dag.
	 */
	private static Dag createDag(boolean value) {
		return DagUtil.createNameDag(value?"true":"false");
	}


    /**
     * Creates an equation from a field name and a value.
     * @param name the field name
     * @param value the value of the field
     * @return the equation Dag
     */
    private static Dag createEquationDag(String name, Dag value) {
        Dag nameDag = MapleSimECModel.createFieldNameDag(name);
        return DagUtil.createEquationDag(nameDag, value);
    }
    
    
    private static boolean isVisible(VmSubmodel.VmModelParameter param, List<VmSubmodel.VmModelParameter> allParams) {
    	
    	boolean result = true;
    	Map extras = param.getExtraFields();
    	
    	if (extras != null) {
    		Dag visible = (Dag) extras.get("visible");
    		
			if (visible != null) {
				// Visibility conditions are evaluated against the full parameter list, so they may
				// refer to other parameters.
				result = VmSyntaxTools.evalb(visible, allParams);
			}
			
			if (result) {
				// A parameter is visible only if it passes the visible test and is neither
				// protected nor final.
				result = !VmSyntaxTools.evalb((Dag) extras.get("protected"), allParams);
			}
			
			if (result) {
				result = !VmSyntaxTools.evalb((Dag) extras.get("final"), allParams);
			}				
    	}
    	
    	return result;
    }
}
