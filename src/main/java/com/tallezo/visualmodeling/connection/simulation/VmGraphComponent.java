package com.tallezo.visualmodeling.connection.simulation;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.visualmodeling.connection.VmDFPDagFormatter;
import com.tallezo.visualmodeling.connection.VmModelicaDagFormatter;
import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** This class represents one of the components within a model hierarchy.  Model nodes map to
 *  instances of this class.
 */
public class VmGraphComponent implements VmExportConstants {
	private static final VmModelicaDagFormatter MODELICA_FORMATTER = new VmModelicaDagFormatter(false);
	private static final VmDFPDagFormatter DFP_FORMATTER = new VmDFPDagFormatter();
	private static final VmDFPDagFormatter DFP_FORMATTER_LIGHT = new VmDFPDagFormatter(false);

	private String _className;
	private String _componentName;
	private List<String> _portNames;
    private Map<String, String> _portNameMapping;
	private List<VmSubmodel.VmModelParameter> _parameters = new ArrayList<VmSubmodel.VmModelParameter>();
	private List<String> _annotations = new ArrayList<String>();
	private boolean _protected = false;

	private String _prefix;

	public VmGraphComponent(String className, String componentName) {
		_className = className;
		_componentName = componentName;
		_portNames = new ArrayList<String>();
		_portNameMapping = new HashMap<String, String>();
	}

	/**
	 * The copy gets fresh parameter copies and an empty port mapping, but shares the port-name
	 * list with the source component, so addPort on either one shows up in both.
	 */
	public VmGraphComponent(String prefix, VmGraphComponent component) {
		_className = component._className;
		// Nesting with "::" is what resolveSymbolicNames relies on: for "a::b" it strips the last
		// segment to find the root prefix "a".
		_componentName = prefix + "::" + component._componentName;
		_parameters = new ArrayList<VmSubmodel.VmModelParameter>();
		if (component._parameters != null) {
			for (VmSubmodel.VmModelParameter parameter : component._parameters) {
				_parameters.add(parameter.createCopy());
			}
		}
		_portNames = component._portNames;
		_protected = component._protected;

		_portNameMapping = new HashMap<String, String>();
	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String className) {
		_className = className;
	}

	public String getComponentName() {
		return _componentName;
	}

	/** Adds a parameter. If a parameter with the same name already exists, nothing is changed.
	 */
	public void addParameter(VmSubmodel.VmModelParameter parameter) {
		boolean exists = false;
		String name = parameter.getName();
		// Names are compared with equals, so a parameter whose getName returns null fails here
		// with a NullPointerException.
		for (VmSubmodel.VmModelParameter existingParam : this._parameters) {
			if (existingParam.getName().equals(name)) {
				exists = true;
				break;
			}
		}

		if (!exists) {
			this.updateParameter(parameter);
		}
	}

	/** Updates an existing parameter with the same name as the passed-in parameter. If a parameter with the same
	 *  name does not exist, the passed-in parameter will be added.
	 */
	public void updateParameter(VmSubmodel.VmModelParameter parameter) {
		boolean exists = false;
		String name = parameter.getName();
		for (VmSubmodel.VmModelParameter existingParam : this._parameters) {
			if (existingParam.getName().equals(name)) {
				exists = true;
				// Only the value and extra fields are carried over; other state of the passed-in
				// parameter is dropped, and old extra fields it lacks stay in place.
				existingParam.setValue(parameter.getValue());

				Map extraFields = parameter.getExtraFields();
				if (extraFields != null) {
					for (Object o : extraFields.entrySet()) {
						Map.Entry entry = (Map.Entry) o;
						existingParam.addExtraField((String) entry.getKey(), (Dag) entry.getValue());
					}
				}
				break;
			}
		}

		if (!exists) {
			// The passed-in object itself is stored, not a copy, so later changes made by the
			// caller reach this component.
			this._parameters.add(parameter);
		}
	}

	public List<VmSubmodel.VmModelParameter> getParameters() {
		return _parameters;
	}

	/**
	 * The list is copied into the existing one, so the caller's list and the one from
	 * getParameters stay separate objects.
	 */
	public void setParameters(List<VmSubmodel.VmModelParameter> parameters) {
		this._parameters.clear();
		this._parameters.addAll(parameters);
	}

	public void addAnnotation(String annotation) {
		_annotations.add(annotation);
    }

	public String getMappedName(String portName) {
		return _portNameMapping.get(portName);
	}

	public void setProtected(boolean isProtected) {
		_protected = isProtected;
	}

	public boolean isProtected() {
		return _protected;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		toString("mo", buffer);
		return buffer.toString();
	}

	/**
	 * Prints a Modelica ("mo") or DFP ("dfp") representation of the component.
	 */
	public void toString(String flavor, StringBuffer buffer) {
		if (flavor.equals("mo")) {
			// add component parts and modifiers
			buffer.append("    ");
			if (_protected) {
				buffer.append("protected ");
			} else {
				buffer.append("public ");
			}

			if (_prefix != null && _prefix.length() > 0) {
				buffer.append(_prefix);
				buffer.append(" ");
			}

			buffer.append(VmModelicaNameFormatter.formatName(_className));
			buffer.append(" ");
			buffer.append(VmModelicaNameFormatter.formatName(_componentName));

			boolean first = true;
			VmSubmodel.VmModelParameter valueParam = null;

			// the 'value' parameter is the default parameter we need to take care of last
			for (VmSubmodel.VmModelParameter modelParam : _parameters) {
				if (modelParam.getName().equals("value")) {
					valueParam = modelParam;
					break;
				}
			}

			// add dynamic parameters
			if (_parameters.size() > ((valueParam != null) ? 1: 0)) {
				buffer.append("(");
				// The "value" parameter is excluded from this loop; it is printed as the
				// trailing assignment below.
				for (VmSubmodel.VmModelParameter modelParam : _parameters) {
					if (modelParam == valueParam) {
						continue; // printed as the value assignment
					}
					String name = modelParam.getName();
					boolean initial = false;
					boolean fixed = true;

					Map extraFields = modelParam.getExtraFields();
					if (extraFields != null) {
						Dag initialField = (Dag) extraFields.get("initial");
						if (initialField != null) {
							// An "initial" extra field holding a null dag drops the parameter. A
							// non-null one renames the modifier to its data and prints it as
							// name(start=..., fixed=...).
							if (DagUtil.isNull(initialField)) {
								continue; // ignore
							} else {
								initial = true;
								name = initialField.getData();

								Dag icTypeField = (Dag) extraFields.get("icType");
								if (icTypeField != null) {
									String icType = icTypeField.getData();
									// Parameters whose icType is "NA" or "Ignore" are skipped;
									// "Guess" prints fixed=false and every other case prints
									// fixed=true.
									if ((icType != null) && (icType.equals("NA") || (icType.equals("Ignore")))) {
										continue; // ignore
									} else if ((icType != null) && (icType.equals("Guess"))) {
										fixed = false;
									}
								}

								// initial field implies fixed default to true
							}
						}

						Dag protectedField = (Dag) extraFields.get("protected");
						// Protected and final parameters are never written as modifiers.
						if (VmSyntaxTools.valueOf(protectedField, false)) {
							continue; // ignore
						}

						Dag finalField = (Dag) extraFields.get("final");
						if (VmSyntaxTools.valueOf(finalField, false)) {
							continue; // ignore
						}
					}

					Dag value = VmSimulationGraph.getResolvedValue(modelParam);
					// With no resolved value, "start" is used and the output becomes a start
					// modifier, even without an "initial" field.
					if (DagUtil.isNull(value)) {
						// no solver parameter - resort to start value
						Dag start = modelParam.get("start");
						if (start != null) {
							value = VmSyntaxTools.refineSyntax(start);
							initial = true;
						}
					}

					if ((value != null) && (! DagUtil.isNull(value))) {
						value = VmSyntaxTools.refineSyntax(value);

						if (first) {
							first = false;
						} else {
							buffer.append(",");
						}

						buffer.append(VmModelicaNameFormatter.formatName(name));
						if (initial) {
							buffer.append("(start");
						}

						buffer.append("=");

						// The owning parameter's own name is passed in, so a self-reference such
						// as x=x+1 is not rewritten to component.x.
						value = VmSyntaxTools.refineSyntax(resolveSymbolicNames(value, modelParam.getName(), _parameters));
						MODELICA_FORMATTER.print(value, buffer);

						if (initial) {
							buffer.append(", fixed=");
							buffer.append(fixed);
							buffer.append(")");
						}
					}
				}
				buffer.append(")");
			}

			// if there is a value parameter, print its value assignment
			if (valueParam != null) {
				Dag value = VmSimulationGraph.getResolvedValue(valueParam);
				if ((value != null) && (! DagUtil.isNull(value))) {
					buffer.append(" = ");
					value = VmSyntaxTools.refineSyntax(value);
					value = VmSyntaxTools.refineSyntax(resolveSymbolicNames(value, valueParam.getName(), _parameters));
					MODELICA_FORMATTER.print(value, buffer);
				}
			}

			if (_annotations.size() > 0) {
				for (String annotation : _annotations) {
					buffer.append(NEWLINE);
					buffer.append("    ");
					buffer.append("    ");
					buffer.append(annotation);
				}
			}

			// finish up...
			buffer.append(";");
			buffer.append(NEWLINE);

		} else if (flavor.equals("dfp")) {
			buffer.append("  [");
			buffer.append(NEWLINE);
			buffer.append("    ");

			// print name
			printDFPString(_componentName, buffer);
			buffer.append(",");
			buffer.append(NEWLINE);
			buffer.append("    ");

			// print class
			printDFPString(_className, buffer);
			buffer.append(",");
			buffer.append(NEWLINE);
			buffer.append("    ");

			buffer.append("[");
			buffer.append(NEWLINE);
			buffer.append("    ");
			buffer.append("    ");

			boolean first = true;

			// print parameters
			if (_parameters.size() > 0) {
				for (VmSubmodel.VmModelParameter modelParam : _parameters) {
					String name = modelParam.getName();
					Dag value = VmSimulationGraph.getResolvedValue(modelParam);
					if (value != null) {
						if (first) {
							first = false;
						} else {
							buffer.append(",");
							buffer.append(NEWLINE);
							buffer.append("    ");
							buffer.append("    ");
						}

						printDFPString(name, buffer);
						buffer.append("=");

						// Graph-level resolution runs first; the local pass gets null params, so
						// only "::" root references are rewritten here.
						value = VmSimulationGraph.resolveSymbolicNames(name, value, _parameters);
						value = VmSyntaxTools.refineSyntax(resolveSymbolicNames(value, modelParam.getName(), null));
						DFP_FORMATTER.print(value, buffer);
					}
				}
			}

			buffer.append(NEWLINE);
			buffer.append("    ");
			buffer.append("]");
			buffer.append(",");
			buffer.append(NEWLINE);
			buffer.append("    ");
			buffer.append("[");
			if (_portNames.size() > 0) {
				buffer.append(NEWLINE);
				buffer.append("    ");
				buffer.append("    ");
				first = true;

				// print port names
				for (String name : getPortNames()) {
					if (first) {
						first = false;
					} else {
						buffer.append(",");
						buffer.append(NEWLINE);
						buffer.append("    ");
						buffer.append("    ");
					}

					// compute the short name here

					buffer.append("\"");
					String shortName = name;
					int index = shortName.lastIndexOf(".");
					// index > 0 keeps a name that starts with "." whole. For "R1.p" the short name
					// is "p".
					if (index > 0) {
						shortName = name.substring(index + 1);
					}
					buffer.append(shortName);
					buffer.append("\"");

					buffer.append("=");

					// look up the mapped name
					String mappedName = _portNameMapping.get(name);
					if (mappedName == null) {
						mappedName = name;
					}

					buffer.append("\"");
					buffer.append(mappedName);
					buffer.append("\"");
				}

				buffer.append(NEWLINE);
				buffer.append("    ");
			}

			buffer.append("]");
			buffer.append(NEWLINE);
			buffer.append("  ]");
		}
	}


	public Dag createDfpDag() {
		Dag component = DagUtil.createStringDag(VmModelicaNameFormatter.formatName(_componentName));
		Dag classDag = DagUtil.createStringDag(VmModelicaNameFormatter.formatName(_className));

		Dag parameters = null;
		{
			// A null value from getResolvedValue is passed straight to update here, whereas the
			// "dfp" text output skips such parameters.
			int length = _parameters != null? _parameters.size(): 0;
			Dag[] equations = new Dag[length];

			// process parameters
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					VmSubmodel.VmModelParameter modelParam = _parameters.get(i);
					String name = modelParam.getName();

					Dag value = VmSimulationGraph.getResolvedValue(modelParam);
					value = DFP_FORMATTER_LIGHT.update(value);
					value = VmSimulationGraph.resolveSymbolicNames(name, value, _parameters);
					value = VmSyntaxTools.refineSyntax(resolveSymbolicNames(value, modelParam.getName(), null));

					Dag left = DagUtil.createStringDag(name);
					equations[i] = DagUtil.createEquationDag(new Dag[]{left, value});
				}
			}

			// create dag
			parameters = DagUtil.createListDag(equations);
		}

		Dag ports = null;
		{
			// process port names
			List<String> portNames = this.getPortNames();

			int length = portNames != null? portNames.size(): 0;
			Dag[] equations = new Dag[length];
			if (length > 0) {
				for (int i = 0; i < length; i++) {
					String name = portNames.get(i);

					// compute short name
					String shortName = name;
					int index = shortName.lastIndexOf(".");
					if (index > 0) {
						shortName = name.substring(index + 1);
					}

					// look up the mapped name
					String mappedName = _portNameMapping.get(name);
					if (mappedName == null) {
						mappedName = name;
					}

					Dag left = DagUtil.createStringDag(shortName);
					Dag right = DagUtil.createStringDag(mappedName);
					equations[i] = DagUtil.createEquationDag(new Dag[]{left, right});
				}
			}

			// create dag
			ports = DagUtil.createListDag(equations);
		}

		// final dag
		{
			// parameters and ports are always set above, so the list always has four entries:
			// name, class, parameter equations, port equations.
			int columns = 2;
			if (parameters != null) {
				columns++;
			}
			if (ports != null) {
				columns++;
			}
			Dag[] result = new Dag[columns];

			int index = 0;
			result[index++] = component;
			result[index++] = classDag;

			if (parameters != null) {
				result[index++] = parameters;
			}

			if (ports != null) {
				result[index++] = ports;
			}
			return DagUtil.createListDag(result);
		}
	}

	/**
	 * Adds a port name.
	 */
	public void addPort(String portName) {
		_portNames.add(portName);
	}

	/**
	 * Returns all port names, qualified with the component name.
	 */
	public List<String> getPortNames() {
		List<String> portNames = new ArrayList<String>();
		for (String name : _portNames) {
			// Names are qualified freshly on every call, so a returned list reflects the current
			// component name and edits to it have no effect.
			portNames.add(_componentName + "." + name);
		}
		return portNames;
	}

	public void addPortMapping(String fromName, String toName) {
		_portNameMapping.put(fromName, toName);
	}

	/** This method is used to resolve symbolic cross-references, which are local to the hierarchy of submodels,
	 *  in a component parameter dag. Absolute references are prefixed with the root-level model name.
	 *  Local references are prefixed with a unique component name.
	 *
	 * @param dag the parameter dag to process
	 * @param paramNameOfDag the name of the parameter that owns the dag.
	 * @param params the list of parameters owned by this component.
	 * @return a dag to use in place of the original.
	 */
	public Dag resolveSymbolicNames(Dag dag, String paramNameOfDag, List<VmSubmodel.VmModelParameter> params) {
		Dag result = dag;
		int type = dag.getType();
		// type 8 is a name dag
		if (type == 8) {
			String name = dag.getData();
			if ((name != null) && (name.startsWith("::"))) {

				// this reference is to the model root
				int index = _componentName.lastIndexOf("::");
				// For "top::sub" with the reference "::k" the result is "top::k". With no "::" in
				// the component name, the whole name is used as the prefix.
				String prefix = (index > 0) ? _componentName.substring(0, index) : _componentName;
				result = DagUtil.createNameDag(prefix + name);

			} else if ((name != null) && (name.indexOf("::") < 0)
					   && (! name.equals(paramNameOfDag)) && (params != null)) {

				// this could be a reference to another variable - See if it resolves to a component parameter
				for (VmSubmodel.VmModelParameter param : params) {
					if (name.equals(param.getName())) {
						result = DagUtil.createNameDag(_componentName + "." + param.getName());
						break;
					}
				}
			}

		} else {
			Dag[] children = null;
			int length = dag.getLength();
			for (int i = 0; i < length; i++) {
				Dag child = dag.getChild(i);
				Dag newChild = resolveSymbolicNames(child, paramNameOfDag, params);
				// Children are compared by identity, so a new parent dag is built only when some
				// descendant was replaced; otherwise the original dag comes back unchanged.
				if (newChild != child) {
					if (children == null) {
						children = new Dag[length];
						// The child array is copied once, on the first change, so children that
						// were not replaced are kept as they were.
						System.arraycopy(dag.getChildrenAsArray(), 0, children, 0, length);
					}
					children[i] = newChild;
				}
			}

			if (children != null) {
				// Only the type and children are carried into the rebuilt dag; no data is passed.
				result = Dag.createDag(dag.getType(), children, null, false);
			}
		}
		return result;
	}

	// Prints the formatted name enclosed in double quotes
	private void printDFPString(String name, StringBuffer buffer) {
		name = VmModelicaNameFormatter.formatName(name);
		buffer.append("\"");
		buffer.append(name);
		buffer.append("\"");
	}

	public void setPrefix(String prefix) {
		_prefix = prefix;
	}
}
