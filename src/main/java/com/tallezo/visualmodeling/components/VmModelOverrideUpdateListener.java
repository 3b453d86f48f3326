/*
 * Applies one inspector edit to the override list stored on an icon or a submodel. performUpdate
 * write-locks the source document and read-locks the inspector's document, copies the existing
 * overrides, and finds or creates the override for the edited property. It then changes the
 * override's value, units or initial-condition type according to the field this listener was built
 * for, and commits the list as one undoable document update. The optional Ignore and Guess buttons
 * change how a cleared value is handled and are kept in step when a value is entered. Data types
 * and default values are found by walking dotted property names through nested components'
 * submodels.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListProxyModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorButtonView;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.List;

/**
 * Třída sloužící k aktualizaci stavu Override modelu. (zadávaný v dialogu
 * VmModelicaOverridesDialog) při změně parametrů.
 */
public class VmModelOverrideUpdateListener extends VmModelPropertyUpdateListener {

	// zdrojový model - model bloku (VmIconModel) nebo submodel (VmSubmodel)
	private WmiModel _sourceModel;
	
	/**
	 * Optional initial-condition radio buttons, null when the four-argument constructor is used. A
	 * non-null ignore button makes a cleared value keep its override, marked Ignore, instead of
	 * removing it.
	 */
	private VmInspectorButtonModel _ignoreICButton;
	private VmInspectorButtonModel _guessICButton;
	
	/**
	 * Both constructors overwrite this initializer with the category passed in.
	 */
	private VmModelicaOverridesDialog.Category _category = VmModelicaOverridesDialog.Category.Parameter;
	
	public VmModelOverrideUpdateListener(WmiModel sourceModel, String propertyName, String propertyFieldName,
		VmModelicaOverridesDialog.Category category) {
		
		// Delegates with no initial-condition buttons, so clearing the value removes the override.
		this(sourceModel, propertyName, propertyFieldName, null, null, category);
	}
	
	public VmModelOverrideUpdateListener(WmiModel sourceModel, String propertyName, String propertyFieldName,
		VmInspectorButtonModel ignoreICButton, VmInspectorButtonModel guessICButton, VmModelicaOverridesDialog.Category category) {
		
		_sourceModel = sourceModel;
		_propertyName = propertyName;
		_propertyFieldName = propertyFieldName;
		_ignoreICButton = ignoreICButton;
		_guessICButton = guessICButton;
		_category = category;
		
	}

	/**
	 * Overriding to nothing -> no actions to do.
	 */
	@Override
	public void addWatcher(String string, VmInspectorListProxyModel<Dag> inspectorListProxyModel, VmListSynchronizer.VmListSync vmListSync) {
	}

	/**
	 * Vraci zdrojovy model
	 * @return WmiModel
	 */
	@Override
	public WmiModel getSource() {
		return _sourceModel;
	}	
	
	/**
	 * Volat metodu pro update - performUpdate(model).
	 * 
	 * @param model
	 */
	public void notifyUpdate(VmInspectorButtonModel model) {
		performUpdate(model);			
	}

	/**
	 * Updatuje override daného parametru/ stavové proměnné
	 * 
	 * @param model
	 */
	@Override
	protected void performUpdate(WmiModel model) {
		List<VmSubmodel.VmModelOverride> existingOverrides = null;
		boolean needsRevalidate = false;

		WmiMathDocumentModel sourceDocument = _sourceModel.getDocument();
		WmiMathDocumentModel inspectorDocument = model.getDocument();

        // lock the model during the update
		WmiModelLock.writeLock(sourceDocument, true);
		// The read lock pairs with the write lock above. Both are released in the finally block,
		// so every exit, including logged access failures, unlocks both documents.
		WmiModelLock.readLock(inspectorDocument, true);					
		try {
			// obtain the existing overrides so that we can append to them
			WmiAttributeSet attributes = _sourceModel.getAttributes();
			// Icon and submodel attribute sets both carry overrides; any other attribute type
			// leaves the list null, and no override list is committed.
			if (attributes instanceof VmIconModel.VmIconAttributeSet) {
				existingOverrides = ((VmIconModel.VmIconAttributeSet)attributes).getOverrides();
			} else if (attributes instanceof VmSubmodel.VmSubmodelAttributeSet) {
				existingOverrides = ((VmSubmodel.VmSubmodelAttributeSet)attributes).getOverrides();
			}

			// now update the property sets with overrides
			List<VmSubmodel.VmModelOverride> updatedOverrides = new ArrayList<VmSubmodel.VmModelOverride>();
			if (existingOverrides != null) {
				for (VmSubmodel.VmModelOverride existingOverride : existingOverrides) {
					// The edits below work on this new list of createCopy results, and only this
					// list is written back at the end.
					updatedOverrides.add(existingOverride.createCopy());
				}
			}
			
			// create an override if one does not already exist
			String overrideName = _propertyName;
			// Variable edits are stored under the start-value key, so "C1.v" becomes "C1.v.start";
			// a name already ending in ".start" is kept unchanged.
			if (_category == VmModelicaOverridesDialog.Category.Variable && !overrideName.endsWith(".start")) {
				overrideName = overrideName + ".start";
			}
			VmSubmodel.VmModelOverride override = VmModelOverrideTools.findOverride(updatedOverrides, overrideName);
			if (override == null) {
				// check to see if there is a special property editor for this override
				WmiCompositeModel parent = model.getParent();				
				int modelIndex = parent.indexOf(model);
				// The edited model must have a following sibling; only that sibling is checked for
				// a list editor to notify.
				if (modelIndex >=0 && modelIndex < parent.getChildCount() - 1) {
					WmiModel next = parent.getChild(modelIndex + 1);
					if (next instanceof VmInspectorListModel) {
						((VmInspectorListModel)next).notifyUpdate();
					}
				}
				override = VmModelOverrideTools.findOverride(updatedOverrides, overrideName);
				if (override == null) {
					// A new override starts with no value. Its initial-condition type is Ignore
					// when a Guess button exists, Enforce for a variable without buttons, and
					// otherwise left at the constructor's default.
					override = new VmSubmodel.VmModelOverride(overrideName, null);
					if (_guessICButton != null) {
						override.setInitialConditionType(VmSubmodel.VmModelOverride.InitialConditionType.Ignore);
					} else if (_category == VmModelicaOverridesDialog.Category.Variable) {
						override.setInitialConditionType(VmSubmodel.VmModelOverride.InitialConditionType.Enforce);
					}
					
					// The type lookup uses the name without the ".start" suffix, which is how
					// parameters and state variables are named.
					String datatype = getDataType(_sourceModel, _propertyName);
					if (datatype != null) {
						override.setType(datatype);
					}
					updatedOverrides.add(override);
				}
			}
			
			// now update the override
			Dag newValue = null;
			// Enforce is the default, so non-button models and button indices other than 0, 1 and
			// 2 leave ic at Enforce. Indices 0, 1 and 2 map to Ignore, Guess and Enforce.
			VmSubmodel.VmModelOverride.InitialConditionType ic = VmSubmodel.VmModelOverride.InitialConditionType.Enforce;
			if (model instanceof VmInspectorEditFieldModel) {
				newValue = ((VmInspectorEditFieldModel)model).parseParameterValue();
				
			} else if (model instanceof VmInspectorListModel) {
				newValue = getValueDag((VmInspectorListModel)model);
				
			} else if (model instanceof VmInspectorButtonModel) {
				switch (((VmInspectorButtonModel)model).getIGEindex()) {
					case 0:
						ic = VmSubmodel.VmModelOverride.InitialConditionType.Ignore;
						break;
					case 1:
						ic = VmSubmodel.VmModelOverride.InitialConditionType.Guess;
						break;
					case 2:
						ic = VmSubmodel.VmModelOverride.InitialConditionType.Enforce;
						break;
				}
			}

			// Only the field named by _propertyFieldName is changed. Any name other than value,
			// units, unit or icType changes nothing, but the list is still committed.
			if (_propertyFieldName.equals("value")) {
				if (_ignoreICButton != null) {
					// The inspector is revalidated after unlocking whenever an ignore button
					// exists, and also whenever an override is removed.
					needsRevalidate = true;
				}
				// A null parsed value clears the entry. With an ignore button the override stays,
				// marked Ignore with an empty value; otherwise it is dropped from the list.
				if (newValue == null) {
					if (_ignoreICButton != null) {
						override.setInitialConditionType(VmSubmodel.VmModelOverride.InitialConditionType.Ignore);
						override.setValue(DagConstants.EMPTY);
					} else {
						// remove the override
						updatedOverrides.remove(override);
						needsRevalidate = true;
					}
				} else {
					override.setValue(newValue);
					// Entering a value for an ignored initial condition promotes it to Guess and
					// moves the radio selection to match.
					if (override.getInitialConditionType() == VmSubmodel.VmModelOverride.InitialConditionType.Ignore) {						
						override.setInitialConditionType(VmSubmodel.VmModelOverride.InitialConditionType.Guess);
						// select the 'Guess' button and repaint its view
						if (_guessICButton != null) {
							_guessICButton.getButtonGroup().setSelected(_guessICButton, true);
							WmiModelObserver observer = _guessICButton.getObserver();
							// Walks the observer chain to the first button view and repaints its
							// whole document view; if no such view exists, nothing is repainted.
							while (observer != null) {
								if (observer instanceof VmInspectorButtonView) {
									VmInspectorButtonView view = (VmInspectorButtonView)observer;
									view.getDocumentView().repaint();
									break;
								}
								observer = observer.getNextObserver();
							}
						}
					}
				}
				
			} else if (_propertyFieldName.equals("units") || _propertyFieldName.equals("unit")) {
				// in units case also add a default value if none has been defined.
				if (override.getValue() == null) {
					// A units override without a value is seeded with the property's current value
					// when the dotted name can be resolved.
					VmSubmodel.VmModelProperty prop = getProperty(_sourceModel, _propertyName);
					if (prop != null) {
						override.setValue(prop.getValue());
					}
				}
				override.setUnits(newValue);
			} else if (_propertyFieldName.equals("icType")) {
				// ic comes from the button switch above; for a non-button model it is Enforce.
				override.setInitialConditionType(ic);
			}
			
			// finally commit the override list
			if (attributes instanceof VmIconModel.VmIconAttributeSet) {
				((VmIconModel.VmIconAttributeSet)attributes).setOverrides(updatedOverrides);
			} else if (attributes instanceof VmSubmodel.VmSubmodelAttributeSet) {
				((VmSubmodel.VmSubmodelAttributeSet)attributes).setOverrides(updatedOverrides);
			}
			// setAttributes runs even when no field changed. The update records one undo step,
			// labelled from the resources or with a null label when no resource package is
			// available.
			_sourceModel.setAttributes(attributes);
			WmiResourcePackage resources = VmParameterInspector.getResources();
			sourceDocument.update(resources != null ? resources.getStringForKey("undo_apply_override") : null);

		} catch (WmiNoReadAccessException nrae) {
			// Access failures are logged rather than thrown, so callers see no error and the
			// finally block still unlocks.
			WmiErrorLog.log(nrae);
		} catch (WmiNoWriteAccessException nwae) {
			WmiErrorLog.log(nwae);
		} catch (WmiNoUpdateAccessException nuae) {
			WmiErrorLog.log(nuae);
		} finally {
			// don't forget to unlock the models
			WmiModelLock.writeUnlock(sourceDocument);
			WmiModelLock.readUnlock(inspectorDocument);
		}
		
		// Runs only after both locks have been released.
		if (needsRevalidate) {
			VmDockPanel inspectorPanel = VisualModelerFrameWindow.getDockPanel();
			if (inspectorPanel != null) {
				inspectorPanel.revalidateInspector();
			}
		}
	}
	
	/**
	 * Vrací datový typ parametru nebo stavové proměnné daného jména (name),
	 * případně i ve vnořené komponentě.
	 * @param component
	 * @param name
	 * @return String
	 * @throws WmiNoReadAccessException
	 */
	protected String getDataType(WmiModel component, String name) throws WmiNoReadAccessException {
		String retValue = null;

		if (component instanceof VmSubmodel) {
			// check for a submodel-based path
			int componentIndex = name.indexOf(".");
			if (componentIndex > 0) {
				VmDiagramModel diagram = ((VmSubmodel)component).getDiagramCanvas();
				String componentName = name.substring(0, componentIndex);
				String nestedName = name.substring(componentIndex + 1);
				VmIconModel icon = diagram.findComponent(componentName);
				if (icon != null) {
					retValue = getDataType(icon, nestedName);
				}
			} else {
				VmSubmodel.VmSubmodelAttributeSet submodelAttributes = (VmSubmodel.VmSubmodelAttributeSet)component.getAttributesForRead();
				List<VmSubmodel.VmModelParameter> parameters = submodelAttributes.getParameters();
				if (parameters != null) {
					for (VmSubmodel.VmModelParameter parameter : parameters) {
						if (name.equals(parameter.getName())) {
							retValue = parameter.getType();
							break;
						}
					}
				}
				if (retValue == null) {
					List<VmSubmodel.VmModelStateVariable> stateVariables = submodelAttributes.getState();
					if (stateVariables != null) {
						for (VmSubmodel.VmModelStateVariable stateVariable : stateVariables) {
							if (name.equals(stateVariable.getName())) {
								retValue = stateVariable.getType();
								break;
							}
						}
					}
				}
			}
		} else if (component instanceof VmIconModel) {
			// get the submodel for this component
			VmDocumentModel document = ((VmDocumentModel)(component.getDocument()));
			VmSubmodel submodel = document.getSubmodel(((VmIconModel)component).getModelName());
			if (submodel != null) {
				retValue = getDataType(submodel, name);
			}
		}

		return retValue;
	}
	
    /**
     * Dotted keys are descended only from icons, through the icon's submodel diagram; a dotted key
     * on a submodel source returns null. At a leaf, the first parameter or state variable with a
     * matching name is returned.
     */
    private VmSubmodel.VmModelProperty getProperty(WmiModel component, String key) throws WmiNoReadAccessException {
    	VmSubmodel.VmModelProperty retValue = null;
    	
    	// determine if the key corresponds to a property
    	int componentIndex = key.indexOf(".");
    	if (componentIndex > 0) {
    		String componentName = key.substring(0, componentIndex);
    		String nestedKey = key.substring(componentIndex + 1);
    		
    		// determine how we drill down to the diagram model
    		VmSubmodel rootSubmodel = null;
    		if (component instanceof VmIconModel) {
    			VmDocumentModel document = ((VmDocumentModel)component.getDocument());
    			rootSubmodel = document.getSubmodel(((VmIconModel)component).getModelName());
    		}
    		
    		if (rootSubmodel != null) {
        		// get the diagram canvas that contains the components
        		VmDiagramModel diagram = rootSubmodel.getDiagramCanvas();
    			
        		// look for the named component
        		VmIconModel nestedComponent = diagram.findComponent(componentName);
        		if (nestedComponent != null) {
    				retValue = getProperty(nestedComponent, nestedKey);
        		}
    		}
    	} else {
    		// Parameters are added before state variables, so on a duplicate name the parameter is
    		// returned.
    		List<VmSubmodel.VmModelProperty> modelProperties = new ArrayList<VmSubmodel.VmModelProperty>();
    		List<VmSubmodel.VmModelParameter> parameters = null;
    		List<VmSubmodel.VmModelStateVariable> stateVariables = null;
    		WmiAttributeSet attributes = component.getAttributesForRead();
    		if (attributes instanceof VmSubmodel.VmSubmodelAttributeSet) {
    			parameters = ((VmSubmodel.VmSubmodelAttributeSet)attributes).getParameters();
    			stateVariables = ((VmSubmodel.VmSubmodelAttributeSet)attributes).getState();
    		} else if (attributes instanceof VmIconModel.VmIconAttributeSet) {
    			parameters = ((VmIconModel.VmIconAttributeSet)attributes).getParameters();
    			stateVariables = ((VmIconModel.VmIconAttributeSet)attributes).getState();
    		}
    		if (parameters != null) {
    			modelProperties.addAll(parameters);
    		}
    		if (stateVariables != null) {
    			modelProperties.addAll(stateVariables);
    		}
    		for (VmSubmodel.VmModelProperty modelProperty : modelProperties) {
    			if (key.equals(modelProperty.getName())) {
    				retValue = modelProperty;
    				break;
    			}
    		}
    	}
    	
    	return retValue;
    }
}
