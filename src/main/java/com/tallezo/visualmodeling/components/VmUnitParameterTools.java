package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VmListSynchronizer.VmListSync;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListProxyModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelProperty;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;

import java.util.Iterator;
import java.util.List;

/**
 * Tools for use with unit parameters.
 */
public class VmUnitParameterTools {
	
	private VmUnitParameterTools() {
		// Hide the constructor
	}
	
	/**
	 * Returns the InspectorListModel that is configured to select the dimension.
	 * @param document the document in which to create the inspector list.
	 * @param property the property associated with this inspector list.
	 * @param listener the listener that should be notified of changes to the inspector list.
	 * @return The inspector list configured to select the dimension.
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoReadAccessException
	 */
	public static VmInspectorListModel createDimensionSelectionField(WmiMathDocumentModel document, VmModelProperty property, VmModelPropertyUpdateListener listener) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		VmInspectorListProxyModel dimensionSelectionField = new VmInspectorListProxyModel(document);
		
		// The dag is null if the dimension hasn't been set yet.
		Dag dimensionDag = property.getValue();
		
		List<String> dimensions = VmParameterResources.getDimensions();
		
		// An unset dimension is "", which matches no entry, so no "index" is set and nothing is
		// selected.
		String selectedDimension = "";
		if (dimensionDag != null) {
			selectedDimension = (String)dimensionDag.getData();
		}

		for (int i = 0, length = dimensions.size(); i < length; i++) {
			
			String dimension = dimensions.get(i);
			
			VmInspectorEditFieldModel dimensionField = new VmInspectorEditFieldModel(document);
			// Falls back to the raw dimension name as the label when it has no quantity name.
			String quantity = VmParameterResources.getQuantityName(dimension);
			if (quantity == null) {
				quantity = dimension;
			}
			dimensionField.setValue(quantity);
			// The list stores the name dag per row; the row itself shows only the label.
			dimensionSelectionField.setValue(dimensionField, DagUtil.createNameDag(dimension));
			
			dimensionField.addAttribute("editable", false);
			dimensionField.addAttribute("linebreak", "newline");
			
			// Index i matches the row's position because a row is appended on every pass.
			if (dimension.equals(selectedDimension)) {
				dimensionSelectionField.addAttribute("index", i);
			}	
			dimensionSelectionField.appendChild(dimensionField);
		}
		dimensionSelectionField.addUpdateListener(listener);

		return dimensionSelectionField;
	}
	
	/**
	 * Returns the InspectorListModel that is configured to set the unit.
	 * @param document the document in which to render the inspector.
	 * @param unitProperty the unit property.
	 * @param dimensionParameter the parameter whose dimension value drives the units in the selection field
	 * @param listener the listener that's watching for changes to the inspector list.
	 * @return The inspector list configured to set the unit.
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoReadAccessException
	 */
	public static VmInspectorListModel createUnitSelectionField(WmiMathDocumentModel document, VmModelProperty unitProperty, VmModelParameter dimensionParameter, VmModelPropertyUpdateListener listener) throws WmiNoWriteAccessException, WmiNoReadAccessException {

		VmInspectorListProxyModel unitSelectionField = new VmInspectorListProxyModel(document);
		unitSelectionField.addUpdateListener(listener);
			
		if (dimensionParameter != null) {
			// Rebuilds this list whenever the named parameter's "dimension" field changes, so the
			// units always follow the chosen dimension.
			VmDimensionUpdateSync dimensionUpdateSync = new VmDimensionUpdateSync(listener.getSource(), listener.getPropertyName());
			listener.addWatcher(dimensionParameter.getName() + "." + "dimension", unitSelectionField, dimensionUpdateSync);
		}
		
		// Listener is added before population, so the first fill is visible to it as well.
		populateUnitList(unitSelectionField, unitProperty, dimensionParameter, false);
		
		return unitSelectionField;		
	}
	
	/**
	 * Updates the inspector list to show all available units.
	 * @param unitList the list to populate.
	 * @param unitProperty the unit property.
	 * @param dimensionParameter the parameter whose dimension property governs the unit list.
	 * @param deferNotify true to skip updating the document, false otherwise.
	 */
	public static void populateUnitList(VmInspectorListProxyModel<Dag> unitList, VmModelProperty unitProperty, VmModelParameter dimensionParameter, boolean deferNotify) {
		
		WmiMathDocumentModel document = unitList.getDocument();
		// All children are replaced under one write lock so the list is never seen half rebuilt;
		// finally always unlocks, even when an access error is logged.
		WmiModelLock.writeLock(document, true);
		try {
			// Empties the list first, so a missing dimension, a non-struct value or a null
			// dimension field leaves it empty.
			unitList.removeChildren(0, unitList.getChildCount());
			
			boolean gotSelectedUnit = false;
			
			Dag dimensionValue = null;
			if (dimensionParameter != null) {
				dimensionValue = dimensionParameter.getValue();
			}

			// 30 is the dag type of a struct
			if (dimensionValue != null && dimensionValue.getType() == 30) {
				
				// Get the unit and the dimension.
				Dag dimensionField = getField(dimensionValue, "dimension");
				Dag unitDag = unitProperty.getValue();
				
				String dimension = null;
				if (dimensionField != null) {
					dimension = dimensionField.getData();
				}

				// An unset unit is "", which matches no unit key, so the first entry gets selected
				// below.
				String unit = "";
				if (unitDag != null) {
					unit = (String)unitDag.getData();
				}

				if (dimension != null) {
					
					List<VmParameterResources.ModelicaUnit> units = VmParameterResources.getUnits(dimension);
				
					for (int i = 0, size = units.size(); i < size; i++) {
						
						VmParameterResources.ModelicaUnit nextUnit = units.get(i);
						String unitKey = nextUnit.getKey();
						
						String label = nextUnit.keyToMathML();
						
						VmInspectorEditFieldModel unitField = new VmInspectorEditFieldModel (document);
						unitField.setValue(label);
							
						unitList.setValue(unitField, DagUtil.createNameDag(unitKey));
						
						unitField.addAttribute("editable", false);
						unitField.addAttribute("linebreak", "newline");
										
						if (unitKey.equals(unit)) {
							unitList.addAttribute("index", i);
							gotSelectedUnit = true;
						}
						unitList.appendChild(unitField);
					}
					
					// If the currently selected unit isn't in this list, just 
					// select the first item.
					if (!gotSelectedUnit) {
						// Only reached once the list was rebuilt from the units for this
						// dimension. An empty unit list still gets index 0.
						unitList.addAttribute("index", 0);
					}
				}
			}
			
			// deferNotify lets a caller that will call update itself skip a second document
			// update.
			if (!deferNotify) {
				document.update(null);
			}
		} catch (WmiModelIndexOutOfBoundsException e) {
			WmiErrorLog.log(e);
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		} catch (WmiNoUpdateAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.writeUnlock(document);
		}
	}
	
	/**
	 * Walks a struct dag and returns the value associated with the 
	 * given key.
	 * @param dag the struct dag.
	 * @param key the key whose value is being sought.
	 * @return the dag associated with the key, null if the key isn't found.
	 */
	public static Dag getField(Dag dag, String key) {
	
		Dag definedValue = null;
		
		// Any dag that is not type 30 gives null. Each type-20 child holds the key as child 0 and
		// the value as child 1.
		if (dag.getType() == 30) {
			int length = (int)dag.getLength();
			for (int i = 0; i < length; i++) {
				Dag child = dag.getChild(i);
				
				if (child.getType() == 20) {
					
					Dag definedChild = child.getChild(0);
					Dag valueChild = child.getChild(1);
					
					// A type-18 key is unwrapped once to reach the name beneath it.
					if (definedChild.getType() == 18) {
						definedChild = definedChild.getChild(0);
					}
					
					String definedFieldKey = (String)definedChild.getData();
					// The first matching field wins; later duplicates of the key are ignored.
					if (definedFieldKey != null && definedFieldKey.equals(key)) {
						definedValue = valueChild;
						break;
					}
				}
			}
		}
		return definedValue;
	}
	
	private static class VmDimensionUpdateSync implements VmListSync {

		private WmiModel _sourceModel;
		private String _paramName;

		private VmDimensionUpdateSync(WmiModel sourceModel, String paramName) {
			_sourceModel = sourceModel;
			_paramName = paramName;
		}
		public void synchronize(VmInspectorListProxyModel<Dag> list, boolean disableTracking) {
			
				WmiMathDocumentModel document = _sourceModel.getDocument();
				// If this thread already holds the write lock (the update came from
				// populateUnitList or another edit), taking a read lock is skipped and so is
				// releasing it.
				boolean selfTriggered = WmiModelLock.ownsWriteLock(document);

				List<VmModelParameter> parameters = null;
				if (selfTriggered || WmiModelLock.readLock(document, true)) {
					try {
						if (_sourceModel instanceof VmSubmodel) {
							VmSubmodel sourceModel = (VmSubmodel)_sourceModel;
							VmSubmodelAttributeSet attributes = (VmSubmodelAttributeSet)sourceModel.getAttributesForRead();
							parameters = attributes.getParameters();
						} else if (_sourceModel instanceof VmIconModel) {
							VmIconModel iconModel = (VmIconModel)_sourceModel;
							parameters = iconModel.getParameters();
						}
						
					} catch (WmiNoReadAccessException e) {
						WmiErrorLog.log(e);
					} finally {
						// Only release the read lock that this call took; the caller's write lock
						// must stay held.
						if (!selfTriggered) {
							WmiModelLock.readUnlock(document);
						}
					}
				}
				
				// Parameters stay null when the source is neither a submodel nor an icon, or the
				// read lock was not granted; the list is then left as it is.
				if (parameters != null) {
					VmModelParameter dimensionParameter = getParameter(parameters, _paramName);
					VmModelParameter unitParameter = getChildParameter(dimensionParameter, _paramName);
					populateUnitList(list, unitParameter, dimensionParameter, disableTracking);
				}
		}
		
		VmModelParameter getParameter(List<VmModelParameter> parameters, String paramName) {
			
			VmModelParameter dimensionParameter = null;
			
			if (parameters != null) {
			
				// paramName is "param.field": the part before the first period picks the
				// parameter, e.g. "p.unit" looks up "p". With no period the whole string is used.
				int periodIndex = paramName.indexOf(".");
				
				String parameterName;
				if (periodIndex < 0) {
					parameterName = paramName;
				} else {
					parameterName = paramName.substring(0, periodIndex);
				}
				
				VmModelParameter parameter;
		
				Iterator<VmModelParameter> i = parameters.iterator();
				while (i.hasNext()) {
					parameter = i.next();
					
					if (parameterName.equals(parameter.getName())) {
						dimensionParameter = parameter;
						break;
					}
				}
			}
			return dimensionParameter;
		}
		
		VmModelParameter getChildParameter(VmModelParameter parent, String paramName) {
			
			VmModelParameter child = null;
			
			// Throws if parent is null, so getParameter must have found the parameter by name
			// first.
			Dag parentDag = parent.getValue();
			
			// The part after the first period names the struct field, e.g. "p.unit" gives "unit";
			// with no period the whole name is used as the field name too.
			int periodIndex = paramName.indexOf(".");
			
			String fieldName;
			if (periodIndex < 0) {
				fieldName = paramName;
			} else {
				fieldName = paramName.substring(periodIndex + 1);
			}
			
			if (parentDag.getType() == 30) {
				int length = (int)parentDag.getLength();
				for (int i = 0; i < length; i++) {
					Dag fieldDag = parentDag.getChild(i);
				
					if (fieldDag.getType() == 20) {
						
						String key = null;
						Dag definedChild = fieldDag.getChild(0);
						Dag valueChild = fieldDag.getChild(1);
						
						if (definedChild.getType() == 8) {
							key = definedChild.getData();
						} else if (definedChild.getType() == 18) {
							Dag tmp = definedChild.getChild(0);
							if (tmp != null && tmp.getType() == 8) {
								key = tmp.getData();
							}
						}
						
						if (fieldName.equals(key)) {
							if (fieldDag.getType() == 20) {
								// The type-20 test repeats the outer one and always holds here.
								// The new parameter wraps the field's value dag and is built fresh
								// on each call.
								child = new VmModelParameter(fieldName, "MapleSim.Unit", valueChild, "");
								break;
							}
						}
					}
				}				
			}
			return child;
		}
	}
}
