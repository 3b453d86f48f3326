/*
 * Captures one model parameter as printable strings, and writes new values back into a subsystem's
 * or component's parameter list. The constructor reads the name, type and value, prints the value
 * and any "dims" and "displayunit" extra fields as inline escaped text, and looks up a unit and
 * unit keys for the type through a document handle. The static update path write-locks the
 * element's model, edits copies of its parameters, and replaces the whole list only when a name
 * matched. It then asks the dock panel to refresh the inspector, and lock failures surface as
 * IllegalStateException.
 */
package com.tallezo.maplesim.plugin.element;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmParameterResources;
import com.tallezo.visualmodeling.components.VmParameterResources.ModelicaUnit;
import com.tallezo.visualmodeling.connection.VmParameterParse;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmIconModel.VmIconAttributeSet;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A MapleSim parameter for an icon or a subsystem
 *
 */
public class MapleSimParameter {
	
	/**
	 * Inline-where-possible, escaped print settings, built once in the static block and used by
	 * every lPrint call in this class.
	 */
	private static final WmiLPrintOptions PRINT_OPTIONS;
	
	static {
		PRINT_OPTIONS = new WmiLPrintOptions();
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
	}
	
	private String _name;
	private String _type;
	private String _value;
	private String _unit;
	private String _displayUnit;
	private String _dimension;
	private List<String> _availableUnits;
	
	MapleSimParameter(VmModelParameter param) {
		this(null, param);
	}
	
	MapleSimParameter(VmDocumentModel doc, VmModelParameter param) {
		_name = param.getName();
		_type = param.getType();
		
		// The value goes through refineSyntax before printing, so the stored text is the refined
		// form.
		_value = DagBuilder.lPrint(VmSyntaxTools.refineSyntax(param.getValue()), PRINT_OPTIONS);
		
		// Extra fields are optional: a missing map or entry leaves _dimension or _displayUnit
		// null, and any entry present must be a Dag, as the casts require.
		Map extraFields = param.getExtraFields();
		if (extraFields != null) {
			Dag dims = (Dag)extraFields.get("dims");
			if (dims != null) {
				_dimension = DagBuilder.lPrint(dims, PRINT_OPTIONS);
			}
			
			Dag displayUnit = (Dag)extraFields.get("displayunit");
			if (displayUnit != null) {
				_displayUnit = DagBuilder.lPrint(displayUnit, PRINT_OPTIONS);
			}
		}
		
		// With no document given, the active document is used; with none at all, _unit and
		// _availableUnits stay null.
		MapleSimDocumentHandle handle = doc == null ? MapleSimDocumentHandle.getActiveDocument() : new MapleSimDocumentHandle(doc);
		if (handle != null) {
			// The unit is the "unit" entry of the subsystem found under this parameter's type
			// string, or null when there is no such subsystem or entry.
			MapleSimSubsystemHandle subHandle = handle.getSubsystem(_type);
			if (subHandle != null) {
				_unit = subHandle.getParameters().get("unit");
			}
			_availableUnits = null;
			// A null unit list leaves _availableUnits null rather than empty, so callers must
			// check for null.
			List<ModelicaUnit> modelicaUnits = VmParameterResources.getUnits(_type);
			if (modelicaUnits!=null) {
				_availableUnits = new ArrayList<String>();
				for (ModelicaUnit modelicaUnit : modelicaUnits) {
					_availableUnits.add(modelicaUnit.getKey());
				}
			}
		}
	}
	
	
	/**
	 * @return The parameter name
	 */
	public String getName() {
		return _name;
	}
	
	/**
	 * @return The parameter type (Real, Integer, etc...)
	 */
	public String getType() {
		return _type;
	}
	
	/**
	 * @return The parameter value
	 */
	public String getValue() {
		return _value;
	}
	
	/**
	 * @return The parameter unit
	 */
	public String getUnit() {
		return _unit;
	}
	
	/**
	 * @return The display unit
	 */
	public String getDisplayUnit() {
		// Falls back to the unit, so this is null only when both are null.
		return _displayUnit != null ? _displayUnit : _unit;
	}
	
	/**
	 * @return The dimension
	 */
	public String getDimension() {
		return _dimension;
	}
	
	/**
	 * @return A list of unit keys for this parameter
	 */
	public List<String> getAvailableUnits() {
		return _availableUnits;
	}
	
	/**
	 * Returns true when at least one parameter of the element's model has the name. Returns false
	 * for other element kinds, a null model or no match. String values lose one pair of
	 * surrounding quotes and are stored as string values; other types are parsed as expressions. A
	 * non-empty displayUnit is added to each match.
	 */
	static boolean updateParameter(MapleSimElement element, String name, String value, String displayUnit) throws IllegalStateException {
		boolean found = false;
		WmiModel model = null;
		List parameters = null;
		
		if (element instanceof MapleSimSubsystemHandle ) {
			model = ((MapleSimSubsystemHandle)element)._submodel;
		}
		else if (element instanceof MapleSimComponentHandle) {
			model = ((MapleSimComponentHandle)element)._icon;
		}
		
		if (model == null) {
			return found;
		}
		
		WmiModelLock.writeLock(model, true);
		try {
			WmiAttributeSet attrs = model.getAttributes();
			if (attrs instanceof VmSubmodelAttributeSet) {
				parameters = ((VmSubmodelAttributeSet)attrs).getParameters();
			}
			else if (attrs instanceof VmIconAttributeSet) {
				parameters = ((VmIconAttributeSet)attrs).getParameters();
			}
			
			if (parameters != null) {
			
				// Edits go to createCopy results, so the attribute set's own list is untouched
				// until setParameters replaces it; with no match the model stays as it was.
				List paramCopies = new ArrayList();
				for (Iterator it = parameters.iterator(); it.hasNext(); ) {
					paramCopies.add(((VmModelParameter)it.next()).createCopy());
				}
				
				for (Iterator it = paramCopies.iterator(); it.hasNext(); ) {
					VmModelParameter param = (VmModelParameter)it.next();
					// The loop does not stop at the first match, so every parameter sharing the
					// name gets the same value.
					if (param.getName().equals(name)) {
						found = true;
						if (param.getType().equals("String")) {
							value = stripQuotes(value);
							param.setValue(DagUtil.createStringDag(value));
						}
						else {
							// Checked before parsing, so without a frame window a non-String
							// update throws and the model keeps its old list.
							if (VisualModelerFrameWindow.getInstance() == null) {
								throw new IllegalStateException("Update requires a connection to the Maple engine.");
							}
							Dag dag = VmParameterParse.parseText(value);
							param.setValue(dag);
						}
						
						if (displayUnit != null && displayUnit.length() > 0) {
							param.addExtraField("displayunit", DagUtil.createStringDag(displayUnit));
						}
					}
				}
				
				if (found) {
					if (attrs instanceof VmSubmodelAttributeSet) {
						((VmSubmodelAttributeSet)attrs).setParameters(paramCopies);
					}
					else if (attrs instanceof VmIconAttributeSet) {
						((VmIconAttributeSet)attrs).setParameters(paramCopies);
					}

					model.setAttributes(attrs);
					
					// The inspector refresh runs only when a dock panel exists; a subsystem handle
					// passes a null icon.
					VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
					if (dockPanel != null) {
						dockPanel.invalidateInspector();
						
						WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();
						if (view instanceof VmDocumentView) {
							VmIconModel icon = null;
							if (element instanceof MapleSimComponentHandle) {
								icon = ((MapleSimComponentHandle)element)._icon;
							}
							dockPanel.notifyParameterInspector((VmDocumentView)view, icon);
						}
					}
				}
			}
		} catch (WmiNoReadAccessException e) {
			// Both access failures become the same IllegalStateException, thrown after the finally
			// block releases the lock.
			triggerReadWriteException();
		} catch (WmiNoWriteAccessException e) {
			triggerReadWriteException();
		} finally {
			WmiModelLock.writeUnlock(model);
		}
		
		return found;
	}
	
	
	/**
	 * Removes one pair of enclosing double quotes, so "x" becomes x; a lone quote character is
	 * returned as is because the length must exceed 1.
	 */
	private static String stripQuotes(String s) {
		String rv = s;
		if (s.startsWith("\"") && s.endsWith("\"") && s.length() > 1) {
			rv = s.substring(1, s.length() - 1);
		}
		
		return rv;
	}
	
	private static void triggerReadWriteException() {
		throw new IllegalStateException("Unable to update parameter value.  Must be called from within a MapleSimTask.");
	}
}
