package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.components.VmParameterResources;
import com.tallezo.visualmodeling.components.VmParameterResources.ModelicaUnit;
import com.tallezo.visualmodeling.components.VmUnitParameterTools;
import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This filter replaces
 *    Modelica.Blocks.Math.UnitConversions.ConvertAllUnits.ConversionBlock
 * with an equivalent gain (or linear transformation) block.
 *
 */
public class VmUnitConversionFilter implements VmGraphFilter {
	
	public static final String LINEAR_TRANSFORMATION_GRAPH_NAME = "__LinearTransformationGraph";
	
	/**
	 * Created lazily and shared by every filter application; it is added to each simulation's
	 * graph list at most once.
	 */
	public static VmSimulationGraph LINEAR_TRANSFORMATION_GRAPH = null;
	
	
	// Creates the graph computing y = scale*u + shift, with the parameters scale (default 1) and shift (default 0).
	private static void createLinearTransformationBlock() {
    	LINEAR_TRANSFORMATION_GRAPH = new VmSimulationGraph(LINEAR_TRANSFORMATION_GRAPH_NAME);

    	LINEAR_TRANSFORMATION_GRAPH.addParameter(new VmSubmodel.VmModelParameter("scale", "Real", DagUtil.createDoubleDag(1.0), ""));
    	LINEAR_TRANSFORMATION_GRAPH.addParameter(new VmSubmodel.VmModelParameter("shift", "Real", DagUtil.createDoubleDag(0.0), ""));

    	VmGraphComponent inp = new VmGraphComponent("Modelica.Blocks.Interfaces.RealInput", "u");
    	// The input u uses the RealInput class and the output y uses the RealOutput class.
    	VmGraphComponent outp = new VmGraphComponent("Modelica.Blocks.Interfaces.RealOutput", "y");
    	LINEAR_TRANSFORMATION_GRAPH.addNode(inp);
    	LINEAR_TRANSFORMATION_GRAPH.addNode(outp);
    	List<String> eqs = new ArrayList<String>();
    	// doing this one instead, since it's consistent with the parameter naming
    	eqs.add("y=scale*u"+"+shift");
    	LINEAR_TRANSFORMATION_GRAPH.addEquations(eqs);
	}
	
	/**
	 * Iterates through all the nodes of the graph, looking for this block, and replaces it.
	 * @param graph
	 * @param allGraphs The graphs of the simulation; the linear transformation graph is added to it when needed.
	 */
	public void apply(VmSimulationGraph graph, List<VmSimulationGraph> allGraphs) {
		// The component's class and parameters are changed in place while the component names are
		// iterated.
		Iterator<String> iter = graph.getComponentNames();
		while (iter.hasNext()) {
			VmGraphComponent comp = graph.getComponent(iter.next());
			if (comp.getClassName().equals("Modelica.Blocks.Math.UnitConversions.ConvertAllUnits.ConversionBlock")) {
				List<?> params = comp.getParameters();
				List<VmModelParameter> subModelParams = graph.getParameters();
				if (params != null && params.size() > 0) {
					// Only the first parameter is read; it is expected to be a record holding
					// dimension, fromUnit and toUnit.
					VmSubmodel.VmModelParameter arg0 = (VmSubmodel.VmModelParameter) params.get(0);
					Dag arg0Content = arg0.getValue();
					Dag dimension = VmUnitParameterTools.getField(arg0Content, "dimension");
					Dag fromUnit = VmUnitParameterTools.getField(arg0Content, "fromUnit");
					Dag toUnit = VmUnitParameterTools.getField(arg0Content, "toUnit");

					if (dimension != null && fromUnit != null && toUnit != null) {
						String dimName = dimension.getData();
						// from/to may be prefixed with a sub class name, in which case the reference underlying the submodel
						// needs to be looked up
						
						String fromUnitName = fromUnit.getData();
						String fromUnitFinal = resolve(comp, fromUnitName, "fromUnit", subModelParams);
						String toUnitName = toUnit.getData();
						String toUnitFinal = resolve(comp, toUnitName, "toUnit", subModelParams);
						
						List<ModelicaUnit> possibleUnits = VmParameterResources.getUnits(dimName);
						if (possibleUnits != null) {
							// The defaults make an identity transform if a unit name is not found
							// among the dimension's units.
							double fromA = 1.0;
							double toA = 1.0;
							double fromB = 0.0;
							double toB = 0.0;
							for (ModelicaUnit unit : possibleUnits) {
								String nextName = unit.getKey();
								if (nextName.equals(fromUnitFinal)) {
									// conversion to the base unit as fromA*x + fromB
									fromB = unit.toBaseUnit(0.0);
									fromA = unit.toBaseUnit(1.0)-fromB;
								}
								if (nextName.equals(toUnitFinal)) {
									// conversion from the base unit as toA*x + toB
									toB = unit.fromBaseUnit(0.0);
									toA = unit.fromBaseUnit(1.0)-toB;
								}
							}
							// The composed transform is y = toA*(fromA*u + fromB) + toB. For
							// example, degC to degF gives A=1.8 and B=32.
							double stackA = fromA*toA;
							double stackB = toA*fromB + toB;

							// An exact zero shift, as for pure scale units, allows the simpler
							// Gain block with k=stackA.
							if (stackB == 0) {
								// No shift, so convert to a gain instead
								comp.setClassName("Modelica.Blocks.Math.Gain");
								VmModelParameter newParam = new VmModelParameter("k", "Real", DagUtil.createDoubleDag(stackA), "");
								List<VmModelParameter> arg1 = new ArrayList<VmSubmodel.VmModelParameter>();
								arg1.add(newParam);
								comp.setParameters(arg1);
							} else {
								// Replace with the linear transformation block, which introduces two new parameters
								if (LINEAR_TRANSFORMATION_GRAPH == null) {
									createLinearTransformationBlock();
								}
								if (!allGraphs.contains(LINEAR_TRANSFORMATION_GRAPH)) {
									allGraphs.add(LINEAR_TRANSFORMATION_GRAPH);
								}
								comp.setClassName(LINEAR_TRANSFORMATION_GRAPH_NAME);
								VmModelParameter newParam1 = new VmModelParameter("scale", "Real", DagUtil.createDoubleDag(stackA), "");
								VmModelParameter newParam2 = new VmModelParameter("shift", "Real", DagUtil.createDoubleDag(stackB), "");
								List<VmModelParameter> arg1 = new ArrayList<VmSubmodel.VmModelParameter>();
								arg1.add(newParam1);
								arg1.add(newParam2);
								comp.setParameters(arg1);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * For the from/to parameters, the referenced unit is resolved into the parameter of the enclosing model that it references.
	 * @param comp
	 * @param prefixedName Name, possibly prefixed with the model name in which the unit is defined.
	 * @param arg Field name the prefixed name is expected to end with.
	 * @param mapDag Parameters of the main model, connecting sub-model names to names in the main model
	 * @return If prefixedName ends in ".@arg" where @arg is specified, and mappings exist in mapDag, the result will be the main model's version of this
	 * parameter. If any step of this fails, prefixedName is returned, so this is effectively a no-op.
	 */
	private String resolve(VmGraphComponent comp, String prefixedName, String arg, List<VmModelParameter> mapDag) {
		String resolved = prefixedName;
		
		if (prefixedName != null && prefixedName.endsWith(arg) && prefixedName.indexOf('.') >= 0 && mapDag != null) {
			String compName = comp.getComponentName();
			// A component name such as "a::b::c" yields the submodel prefix "a::b::", which
			// qualifies the unit field name.
			int lastIndex = compName.lastIndexOf("::");
			String subMapName = null;
			if (lastIndex >= 0) {
				subMapName = compName.substring(0, lastIndex+2);
			}
			// Strips the trailing ".arg" to get the record's name, e.g. "sub.fromUnit" becomes
			// "sub".
			String unitFieldName = prefixedName.substring(0, prefixedName.lastIndexOf('.'));
			if (subMapName != null && !unitFieldName.startsWith(subMapName)) {
				unitFieldName = subMapName+unitFieldName;
			} 
			for (VmModelParameter param : mapDag) {
				if (param.getName().equals(unitFieldName)) {
					Dag uff = param.getValue();
					// The parameter value must be a list (30) of equations (20). The left side may
					// be wrapped in type 18, and the first child of that wrapper is the field
					// name.
					if (uff.getType() == 30) {
						for (int ii = 0, len = uff.getLength(); ii < len; ii++) {
							Dag part = uff.getChild(ii);
							if (part.getType() == 20) {
								Dag fnf = part.getChild(0);
								if (fnf.getType() == 18) {
									fnf = fnf.getChild(0);
								}
								String field = fnf.getData();
								if (field != null && field.equals(arg)) {
									// The matched equation's right side is the resolved unit name.
									// The break leaves only the inner loop, so a later parameter
									// with the same name would overwrite this result.
									resolved = part.getChild(1).getData();
									break;
								}
							}
						}
					}
				}
			}
		}
		
		return resolved;
	}
}
