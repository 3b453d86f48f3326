package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListProxyModel;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.controller.VmNameValidator;
import com.tallezo.visualmodeling.controller.view.docfolder.VmDocFolderDialog;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * This class listens to value changes in an inspector field, and pushes the
 * changes back to the model
 * 
 */
public class VmParameterUpdateListener extends VmModelPropertyUpdateListener {
	/**
	 * The parent model of this field
	 */
	private VmSubmodel _sourceSubmodel = null;
	private VmIconModel _sourceIcon = null;
	private VmListSynchronizer _sync;

	/**
	 * Constructor that determines which piece of the model this field
	 * represents
	 * 
	 * @param source
	 *            The parent model
	 * @param propertyName
	 *            The name of the property represented by the field
	 * @param propertyFieldName
	 *            The field of the parameter that the inspector field edits
	 * @param sync
	 *            The list synchronizer, may be <code>null</code>
	 */
	public VmParameterUpdateListener(
		WmiModel source,
		String propertyName,
		String propertyFieldName, 
		VmListSynchronizer sync)
	{
		if (source instanceof VmSubmodel) {
			_sourceSubmodel = (VmSubmodel) source;
		}
		else if (source instanceof VmIconModel) {
			_sourceIcon = (VmIconModel) source;
		}
		this._propertyName = propertyName;
		this._propertyFieldName = propertyFieldName;
		_sync = sync;
	}

	/* (non-Javadoc)
	 * @see com.tallezo.visualmodeling.components.VmModelPropertyUpdateListener#getSource()
	 */
	@Override
	public WmiModel getSource() {
		return _sourceIcon != null ? (WmiModel)_sourceIcon : (WmiModel)_sourceSubmodel;
	}
	
	// Does nothing by default.
	protected void syncParameterName() {
	}
	
	protected void updatePropertyName(String newName){
		_propertyName = newName;
	}


	/**
	 * Returns the list synchornizer
	 * 
	 * @return the list synchronizer, may be <code>null</code>
	 */
	public VmListSynchronizer getListSynchronizer() {
		return this._sync;
	}

	@Override
	public void addWatcher(String key, VmInspectorListProxyModel<Dag> list, VmListSynchronizer.VmListSync action) {
		if (_sync != null) {
			_sync.addWatcher(key, list, action);
		}
	}

	/**
	 * Performs the update from the listener onto the model
	 * 
	 * @param obj
	 *            The object the triggered the update
	 */
	@Override
	protected void performUpdate(WmiModel obj) {
		VmDocumentModel docModel = getDocument();
		WmiMathDocumentModel objDoc = obj.getDocument();
		boolean otherDocument = objDoc != docModel;

		// Both documents are write-locked when the edited field lives in a different document than
		// the source model. If the second lock fails after the first succeeded, the first lock is
		// released and the block is skipped.
		boolean locked = docModel != null && WmiModelLock.writeLock(docModel, true);
		if (locked && otherDocument && !WmiModelLock.writeLock(objDoc, true)) {
			WmiModelLock.writeUnlock(docModel);
			locked = false;
		}
		if (locked) {
			try {
				// Get the list of parameters
				List<VmSubmodel.VmModelParameter> parameters = null;
				if (_sourceIcon != null) {
					parameters = _sourceIcon.getParameters();
				}
				else {
					VmSubmodel.VmSubmodelAttributeSet attribs = (VmSubmodel.VmSubmodelAttributeSet) _sourceSubmodel.getAttributesForRead();
					parameters = attribs.getParameters();
				}
				// Edits go into copies of the named parameters. The model's own list is replaced
				// only when the whole update is accepted. Parameters with a null name are dropped
				// here, so every later getName() on this list is non-null.
				List<VmSubmodel.VmModelParameter> copy = new ArrayList<VmSubmodel.VmModelParameter>();
				if (parameters != null) {
					for (VmSubmodel.VmModelParameter param : parameters) {
						if (param.getName() != null)
							copy.add(param.createCopy());
					}
				}

				// A null property name means the edit came from the blank entry row. Only an edit
				// of its name field creates a parameter, and that parameter starts with an empty
				// name.
				if (_propertyName == null) {
					// if the property name is null, only create a new
					// parameter if the field is the 'dummy' field in the
					// map
					if (this._propertyFieldName.equals("name")) {
						boolean create = true;
						// but don't add another one if one already exists
						for (VmSubmodel.VmModelParameter param : copy) {
							String paramName = param.getName();
							// At most one parameter with an empty name may exist. A second edit on
							// the blank row before it is named does nothing.
							if (paramName.equals("")) {
								create = false;
								break;
							}
						}
						if (create) {
							VmSubmodel.VmModelParameter emptyParam = new VmSubmodel.VmModelParameter("", "Real", DagConstants.ONE, "");
							copy.add(emptyParam);
							// Setting the property name to the empty string makes findParameter
							// locate the placeholder that was just added.
							_propertyName = "";
						}
						else {
							return;
						}
					}
					else {
						return;
					}
				}

				// determine which parameter changed
				VmSubmodel.VmModelParameter oldParameter = findParameter(copy);

				if (oldParameter != null) {
					boolean ok = true;
					// The index is kept so that the replacement takes the same position in the
					// list, and parameter order is preserved.
					int paramIndex = copy.indexOf(oldParameter);
					if (paramIndex >= 0) {
						String oldName = oldParameter.getName();
						
						// update the parameter
						VmSubmodel.VmModelParameter newParameter = null;
						// This may change _propertyName when the name field is edited. oldName is
						// read first so that it can still be restored.
						newParameter = updateParameter(obj, oldParameter);

						if (this._propertyFieldName.equals("name")) {
							// check to see if the name is already in use
							String newName = newParameter.getName();
							// if the name is in use, reset the field back
							// to the original name
							for (VmSubmodel.VmModelParameter param : copy) {
								// The loop does not stop at the first match, so the in-use message
								// can be shown more than once for one edit.
								if (param != oldParameter && param.getName().equals(newName)) {
									this.displayNameInUseMessage(newName);
									ok = false;
								}
							}

							// An empty new name skips the document-wide check. The blank-name
							// branch further down then removes the parameter.
							if (ok && newName != null && newName.length() > 0) {
								VmSubmodel submodel = null;
								if (_sourceIcon != null) {
									// For an icon, names are checked against the nearest ancestor
									// model tagged as layered, not against the icon itself.
									submodel = (VmSubmodel)WmiModelSearcher.findFirstAncestor(_sourceIcon, WmiModelSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG));
								}
								else if (_sourceSubmodel != null) {
									submodel = _sourceSubmodel;
								}
								
								// check the new name against the rest of the document
								ok = VmNameValidator.acceptName((VmDocumentModel)submodel.getDocument(), submodel, VmNameValidator.NameType.Parameter, newName, oldName, true);
							}

							// On rejection, the field is reset to the stored display name when
							// there is one, otherwise to the old name. If that result is empty,
							// the placeholder parameter is dropped from the list.
							if (!ok) {
								_propertyName = oldName;
								Map<String, Dag> extraFields = oldParameter.getExtraFields();
								Dag displayName = null;
								if (extraFields != null)
									displayName = extraFields.get("displayname");
								if (displayName != null) {
									oldName = displayName.getData();
								}
								if (obj instanceof VmInspectorEditFieldModel) {
									VmInspectorEditFieldModel field = ((VmInspectorEditFieldModel) obj);
									field.setValue(oldName);
								}

								if (oldName == null || oldName.equals("")) {
									// just remove the attribute if
									// the new name is null
									_propertyName = null;
									copy.remove(oldParameter);
								}
								// A null replacement means the list keeps the old parameter, apart
								// from any removal just made.
								newParameter = null;
							}
						}

						// update the list of parameters 
						if (newParameter != null) {
							String paramName = newParameter.getName();
							// A parameter whose name ends up empty is removed rather than stored.
							// For example, selecting the blank row and applying nothing leaves no
							// empty entry behind.
							if (paramName != null && !paramName.equals("")) {
								copy.set(paramIndex, newParameter);
							}
							else {
								// Dont add parameters without a name
								// this may occur if the property is clicked
								// in the list, but no changes are
								// applied to the properties.
								copy.remove(paramIndex);
								_propertyName = null;
							}
						}

						// name of the update, from the inspector string table
						String ResourceKey = "VmInspector.ParameterUpdate.menuitem";
						String menuName = _InspectorPkg.getStringForKey(ResourceKey);

						// write the parameters list back to the model
						if (ok) {
							if (_sourceIcon != null) {
								VmIconModel.VmIconAttributeSet newAttribs = (VmIconModel.VmIconAttributeSet) _sourceIcon.getAttributes();
								newAttribs.setParameters(copy);
								_sourceIcon.setAttributes(newAttribs);
							}
							else {
								this._sourceSubmodel.addAttribute("parameters", copy);
							}
							
							if (_sync != null) {
								// tell the list synchronizer the update is complete
								_sync.updateCompleteNotify(this._propertyName);  
							}
							// The active parameter set index is reset to -1 before the document
							// update is fired under the menu label.
							docModel.setUseParameterSetIndex(-1);
							docModel.update(menuName);
						}

						if (otherDocument) {
							// if the component was dropped from another
							// document into a mapletsim document, mark the
							// mapletsim component as dirty
							objDoc.update(menuName);
						}

					}
				}
			}
			catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			}
			catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			}
			catch (WmiNoUpdateAccessException e) {
				WmiErrorLog.log(e);
			}
			finally {
				// Locks are released in the reverse order to which they were taken. The second one
				// is released only when it was actually acquired.
				WmiModelLock.writeUnlock(docModel);
				if (otherDocument) {
					WmiModelLock.writeUnlock(objDoc);
				}
			}
		}
	}

	/**
	 * Updates one element in the parameter d.s.
	 * 
	 * @param obj
	 *            The model that triggered the update
	 * @param oldParameter
	 *            The parameter that needs to be updated
	 * @return The updated parameter
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	private VmSubmodel.VmModelParameter updateParameter(WmiModel obj, VmSubmodel.VmModelParameter oldParameter) throws WmiNoReadAccessException,
			WmiNoWriteAccessException {
		VmSubmodel.VmModelParameter newParameter = null;

		String oldName = oldParameter.getName();
		String type = oldParameter.getType();
		Dag value = oldParameter.getValue();
		Map<String, Dag> oldExtraFields = oldParameter.getExtraFields();
		Dag newUnit = null;
		String comment = oldParameter.getComment();

		// determine what to update based on the field name
		int dotIndex = -1;
		// A property name of the form "param.sub" addresses a sub-property inside the parameter's
		// value. A dot at index 0 does not count, so such a name is handled as a plain name.
		if (_propertyName != null) {
			dotIndex = _propertyName.indexOf(".");
		}

		if (dotIndex > 0) {
			if (this._propertyFieldName.equals("value")) {
				// The value is copied so that replaceSubParameter changes the new parameter's tree
				// and not the one still held by the old parameter.
				Dag newValue = value.copy();
				newParameter = new VmSubmodel.VmModelParameter(oldName, type, newValue, comment);

				if (obj instanceof VmInspectorEditFieldModel) {
					newValue = ((VmInspectorEditFieldModel) obj).parseParameterValue();
				}
				else if (obj instanceof VmInspectorListModel) {
					newValue = this.getValueDag((VmInspectorListModel) obj);
				}

				// the value may be null when a sub-property was selected
				// without clicking on the list first; fall back to the
				// default value and show it in the inspector
				if (newValue == null) {
					newValue = resetDefaultValue(obj, _propertyName, newValue);
				}

				// The extra fields of the old parameter are carried over after the sub-property
				// is replaced.
				replaceSubParameter(newParameter, _propertyName.substring(dotIndex + 1), "value", newValue);
			}
			else if (this._propertyFieldName.equals("unit")) {
				newParameter = new VmSubmodel.VmModelParameter(oldName, type, value, comment);
				if (obj instanceof VmInspectorListModel) {
					newUnit = this.getValueDag((VmInspectorListModel) obj);
				}
				// If the field is not a list model, a null unit is passed. The existing display
				// unit of the sub-property is then kept.
				replaceSubParameter(newParameter, _propertyName.substring(dotIndex + 1), "unit", newUnit);
			}
			if (newParameter != null && oldExtraFields != null) {
				for (String key : oldExtraFields.keySet()) {
					newParameter.addExtraField(key, oldExtraFields.get(key));
				}
			}
		}
		else {
			if (this._propertyFieldName.equals("value")) {

				Dag newValue = null;
				if (obj instanceof VmInspectorEditFieldModel) {
					newValue = ((VmInspectorEditFieldModel) obj).parseParameterValue();
				}
				else if (obj instanceof VmInspectorListModel) {
					newValue = this.getValueDag((VmInspectorListModel) obj);
				}

				// the value may be null when a sub-property was selected
				// without clicking on the list first; fall back to the
				// default value and show it in the inspector
				if (newValue == null) {
					newValue = resetDefaultValue(obj, oldName, newValue);
				}

				// When no value can be produced, even from the default, the method returns null
				// and the caller keeps the old parameter.
				if (newValue != null) {
					// an empty attachment value asks the user for the file to attach
					if ((newValue == DagConstants.EMPTY) && type!= null && type.equals("MapleSim.Attachment") && oldExtraFields != null) {

						// file filter settings stored with the parameter
						Dag ext = oldExtraFields != null ? oldExtraFields.get("ext") : null;
						Dag fDesc = oldExtraFields != null ? oldExtraFields.get("fileDescription") : null;
						String extVal = ext != null ? ext.getData() : null;
						String fDescVal = fDesc != null ? fDesc.getData() : null;
						Dag categoriesAttr = oldExtraFields != null ? oldExtraFields.get("categories") : null;
						List<Integer> selectedCategories = VmComponentBuilder.parseCategories(categoriesAttr);
						
						// show the file dialog
						WmiMathDocumentModel docModel = _sourceIcon != null ? (WmiMathDocumentModel)_sourceIcon.getDocument() : _sourceSubmodel != null ?
								(WmiMathDocumentModel)_sourceSubmodel.getDocument() : null;
						if (docModel instanceof VmDocumentModel) {
							final String path = VmDocFolderDialog.doAttach(((VmDocumentModel)docModel), fDescVal, extVal);
							if (path != null) {
								File f = new File(path);
								String name = f.getName();
								final VmAttachment attachedFile = ((VmDocumentModel)docModel).getAttachment(name);
								
								// propagate the category information
								if (attachedFile != null) {
									// When categories 3 and 2 are both selected, 3 takes
									// precedence. Other categories leave the attachment's category
									// unchanged.
									if (selectedCategories.contains(VmAttachment.CAD_IMAGES_CATEGORY)) {
										attachedFile.setCategory(VmAttachment.CAD_IMAGES_CATEGORY);
									}
									else if (selectedCategories.contains(VmAttachment.DATA_SETS_CATEGORY)) {
										attachedFile.setCategory(VmAttachment.DATA_SETS_CATEGORY);
									}
									VmAttachmentsPalette.refreshTreeContents();
								}
								// Only the file name is stored, not the full path chosen in the
								// dialog.
								newValue = DagUtil.createStringDag(name);
								// The selected row of the list proxy is updated to match, so the
								// inspector shows the attached name.
								if (obj instanceof VmInspectorListProxyModel) {
									VmInspectorListProxyModel listModel = (VmInspectorListProxyModel) obj;
									int selectedIndex = listModel.getSelectedIndex();
									if (selectedIndex >= 0) {
										WmiModel child = (WmiModel)listModel.getChild(selectedIndex);
										if (child instanceof VmInspectorEditFieldModel) {
											((VmInspectorEditFieldModel) child).setValue(newValue);
											listModel.setValue((VmInspectorEditFieldModel)child, newValue);
										}
									}
								}
							}
						}
					}

					// Extra fields are copied key by key, so display names, units and file
					// settings from the old parameter survive the edit.
					newParameter = new VmSubmodel.VmModelParameter(oldName, type, newValue, comment);
					if (oldExtraFields != null) {
						Set<String> keys = oldExtraFields.keySet();
						for (String key : keys) {
							newParameter.addExtraField(key, oldExtraFields.get(key));
						}
					}
				}
			}
			else if (this._propertyFieldName.equals("unit")) {
				if (obj instanceof VmInspectorListModel) {
					newUnit = this.getValueDag((VmInspectorListModel) obj);
				}
				// When there is no stored value, the parameter's "start" entry, if present,
				// becomes the value kept alongside the new unit.
				if (value == null || value.equals(DagConstants.EMPTY)) {
					Dag startValue = oldParameter.get("start");
					if (startValue != null) {
						value = startValue;
					}
				}
				newParameter = new VmSubmodel.VmModelParameter(oldName, type, value, comment);
				if (oldExtraFields != null) {
					Set<String> keys = oldExtraFields.keySet();
					for (String key : keys) {
						newParameter.addExtraField(key, oldExtraFields.get(key));
					}
				}
				if (newUnit != null) {
					// This is added after the old extra fields, so it takes the place of any
					// previous display unit.
					newParameter.addExtraField("displayunit", newUnit);
				}
			}
			else if (this._propertyFieldName.equals("name")) {
				if (obj instanceof VmInspectorEditFieldModel) {
					VmInspectorEditFieldModel nameObj = (VmInspectorEditFieldModel) obj;
					// The stored name is the Modelica name from the field, while the text shown to
					// the user is kept separately as the "displayName" extra field.
					String newName = nameObj.getModelicaName();
					String displayName = nameObj.getDisplayName();
					newParameter = new VmSubmodel.VmModelParameter(newName, type, value, comment);
					// The property name is changed at once, so later lookups and the synchronizer
					// notice use the new name.
					_propertyName = newName;
					if (oldExtraFields != null) {
						Set<String> keys = oldExtraFields.keySet();
						for (String key : keys) {
							newParameter.addExtraField(key, oldExtraFields.get(key));
						}
					}
					newParameter.addExtraField("displayName", DagUtil.createStringDag(displayName));
				}
			}
			else if (this._propertyFieldName.equals("type")) {
				if (obj instanceof VmInspectorListModel) {
					Dag typeDag = this.getValueDag((VmInspectorListModel) obj);
					// This assumes the list field always yields a value.
					String newType = typeDag.getData();
					newParameter = new VmSubmodel.VmModelParameter(oldName, newType, value, comment);
					if (oldExtraFields != null) {
						Set<String> keys = oldExtraFields.keySet();
						for (String key : keys) {
							newParameter.addExtraField(key, oldExtraFields.get(key));
						}
					}
				}
			}
			else if (this._propertyFieldName.equals("comment")) {
				if (obj instanceof VmInspectorEditFieldModel) {
					String newComment = ((VmInspectorEditFieldModel) obj).getAllText();
					newParameter = new VmSubmodel.VmModelParameter(oldName, type, value, newComment);
					if (oldExtraFields != null) {
						Set<String> keys = oldExtraFields.keySet();
						for (String key : keys) {
							newParameter.addExtraField(key, oldExtraFields.get(key));
						}
					}
				}
			}
		}
		return newParameter;
	}

	/**
	 * Fixes a potential bad situation where the value of the parameter index
	 * could be null. If the value is null, reset the value to empty and force
	 * the inspector to display the default text. The default text may be empty
	 * text if there is no value to put into the expression tree.
	 * 
	 * @param obj
	 * @param propertyName
	 * @param newValue
	 *            the original value to be assigned
	 * @return the value to used - either {@code newValue} or a valid
	 *         expression tree created by the inspector. This tree may even be
	 *         an empty expression.
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoReadAccessException
	 */
	private Dag resetDefaultValue(WmiModel obj, String propertyName, Dag newValue) throws WmiNoReadAccessException, WmiNoWriteAccessException {

		// first, we need to find the default value
		Dag defaultValue = newValue;
		// get the param
		VmSubmodel submodel = null;
		if (_sourceIcon != null) {
			// For an icon, default values come from the model definition with the same name in the
			// document, not from the icon's own parameters.
			String modelName = _sourceIcon.getModelName();
			submodel = getDocument().getSubmodel(modelName);
		}
		else {
			submodel = _sourceSubmodel;
		}
		if (submodel != null) {
			VmSubmodel.VmSubmodelAttributeSet attribs = (VmSubmodel.VmSubmodelAttributeSet) submodel.getAttributesForRead();
			List<VmSubmodel.VmModelParameter> parameters = attribs.getParameters();
			if (parameters != null) {
				VmSubmodel.VmModelParameter param = findParameter(parameters);
				if (param != null) {
					// see if we are working with a simulation parameter
					int index = propertyName.indexOf('.');
					if (index > 0) {
						String paramName = propertyName.substring(0, index);
						// The "simulation" and "world" prefixes read their defaults from the
						// document-wide parameters instead of the found parameter.
						if ("simulation".equals(paramName)) {
							param = VmDocumentModel.SIMULATION_PARAM;
						}
						else if ("world".equals(paramName)) {
							param = VmDocumentModel.MULTIBODY_PARAM;
						}
						Dag newParamValue = param.getValue();
						String fieldName = propertyName.substring(index + 1);
						Dag newField = this.findField(newParamValue, fieldName);
						// Only an entry of type 20 supplies a default, and child 1 is used as the
						// value.
						if (newField != null && newField.getType() == 20) {
							defaultValue = newField.getChild(1);
						}
					}
					else {
						defaultValue = param.getValue();
					}
				}
			}
		}
		
		if (defaultValue == null) {
			// Without any default, an empty tree of type 29 is used, so the caller always receives
			// a non-null value.
			defaultValue = Dag.createDag(29, new Dag[0], (String) null, false);
		}

		Dag simplifiedDefaultValue = VmSyntaxTools.simplify(defaultValue, null);
		
		if (obj instanceof VmInspectorEditFieldModel) {
			VmInspectorEditFieldModel field = (VmInspectorEditFieldModel) obj;
			// The edit field is reset to the simplified default, so the inspector shows what is
			// actually stored.
			field.setValue(simplifiedDefaultValue);
		}
		
		return simplifiedDefaultValue;
	}

	/**
	 * Locates the parameter that was changed
	 * 
	 * @param parameters
	 *            The list of parameters
	 * @return The sought parameter
	 */
	private VmSubmodel.VmModelParameter findParameter(List<VmSubmodel.VmModelParameter> parameters) {
		VmSubmodel.VmModelParameter param = null;
		String oldName = null;
		// determine which parameter currently changed
		// special handling for unit conversions and dynamic values
		int dotIndex = -1;
		if (_propertyName != null) {
			dotIndex = _propertyName.indexOf(".");
		}
		// For "param.sub", the part before the first dot is the name searched for. For example,
		// "gravity.x" looks up "gravity".
		if (dotIndex > 0) {
			oldName = _propertyName.substring(0, dotIndex);
		}
		else {
			oldName = _propertyName;
		}
		if (parameters != null) {
			for (VmSubmodel.VmModelParameter oldParameter : parameters) {
				String name = oldParameter.getName();
				// The first match wins. Parameters with a null name are never matched.
				if (name != null && name.equals(oldName)) {
					param = oldParameter;
					break;
				}
			}
		}
		return param;
	}

	/**
	 * Gets the model document
	 * 
	 * @return The {@link VmDocumentModel}
	 */
	private VmDocumentModel getDocument() {
		VmDocumentModel docModel = null;
		if (_sourceSubmodel != null) {
			docModel = (VmDocumentModel) _sourceSubmodel.getDocument();
		}
		else if (_sourceIcon != null) {
			docModel = (VmDocumentModel) _sourceIcon.getDocument();
		}
		return docModel;
	}

	/**
	 * Replaces the value or the display unit of a sub-property inside the
	 * value of a parameter. When a display unit is set, the left-hand side of
	 * the sub-property becomes <code>name(displayunit=unit)</code>.
	 * @param param
	 * 		the parameter attribute to be updated
	 * @param propertyName
	 * 		the name of the sub-property to update
	 * @param label
	 * 		<code>"value"</code> or <code>"unit"</code>
	 * @param newExpr
	 * 		the new value or unit expression tree
	 */
	private void replaceSubParameter(VmSubmodel.VmModelParameter param, String propertyName, String label, Dag newExpr) {
		// Each child of the value is expected to have the form name = expr or name(displayunit =
		// u) = expr.
		Dag paramValue = param.getValue();
		int equationCount = paramValue.getLength();
		for (int i = 0; i < equationCount; i++){
			Dag equation = paramValue.getChild(i);
			Dag unitDag = null;
			if (equation.getType() == 20) {
				Dag leftSide = equation.getChild(0);
				String functionNameString = null;
				if (leftSide.getType() == 8) {
					functionNameString = leftSide.getData();
				}
				else if (leftSide.getType() == 18) {
					Dag functionNameNode = leftSide.getChild(0);
					functionNameString = functionNameNode != null && functionNameNode.getType() == 8 ? functionNameNode.getData() : null;
					Dag functionArgs = leftSide.getChild(1);
					
					// Loop through all the arguments, looking for "displayunit"
					int length = functionArgs.getLength();
					for (int j = 0; j < length; j++) {
						Dag coord = functionArgs.getChild(j);
						if (coord.getType() == 20) {
							String fieldName = coord.getChild(0).getData();
							// If displayunit appears more than once, the last one is used.
							if (fieldName != null && fieldName.equals("displayunit"))
								unitDag = coord.getChild(1);
						}
					}
				}
				// check to see if this is the parameter to be replaced
				if (propertyName.equals(functionNameString)) {
					if(label.equals("value")) {
						// In a value update, any existing display unit is preserved by rebuilding
						// the left side below.
						equation.setChild(1, newExpr);
						
						// This is where we set the VmUnitConversion.dimension
						// parameter to the display name(s).  There can be multiple
						// display names for dimension = '^(3)'.  The unique key is something like Mass.1
						if (propertyName.equals("dimension") && param.getType().equals("MapleSim.UnitConversion")) {
							// A change of unit dimension resets both the fromUnit and toUnit
							// fields to the first unit listed for the new dimension.
							List<VmParameterResources.ModelicaUnit> modelicaUnits = VmParameterResources.getUnits(newExpr.getData());
							if (modelicaUnits != null && modelicaUnits.size() > 0) {
								VmParameterResources.ModelicaUnit unit = modelicaUnits.get(0);	// set as the first unit in the list
								String newUnit = unit.getKey();
								
								// If the fromUnit field exists, set it to the newUnit
								Dag dagExists = findField(paramValue, "fromUnit");
								if (dagExists != null && dagExists.getType() == 20) {
									Dag newFromUnits = DagUtil.createStringDag(newUnit);
									dagExists.setChild(1, newFromUnits);
								}
								
								// If the toUnit field exists, set it to the newUnit
								dagExists = findField(paramValue, "toUnit");
								if (dagExists != null && dagExists.getType() == 20) {
									Dag newToUnits = DagUtil.createStringDag(newUnit);
									dagExists.setChild(1, newToUnits);
								}
							}
						}
					}
					// In a value update, the unit found on the old left side is written back. In a
					// unit update, the new unit is written. When neither exists, the left side
					// stays unchanged.
					Dag newValue = label.equals("unit") ? newExpr : unitDag;
					
					if (newValue != null) {
						Dag newRightSide = DagUtil.createEquationDag(DagUtil.createNameDag("displayunit"), newValue);
						Dag newLeftSide = DagUtil.createFunctionDag(functionNameString, new Dag[]{newRightSide});
						equation.setChild(0, newLeftSide);
					}
					// Only the first matching sub-property is changed.
					return;
				}
			}
		}
	}

	/**
	 * Returns the last child of the parameter value whose name, or function name, equals the key.
	 * Returns null when no child matches.
	 */
	private Dag findField(Dag paramDag, String keyName) {
		Dag field = null;
		int length = paramDag.getLength();
		for (int i = 0; i < length; i++) {
			Dag equation = paramDag.getChild(i);
			if (equation.getType() == 20) {
				Dag coordDag = equation.getChild(0);
				String coordName = null;
				if (coordDag.getType() == 8) {
					coordName = coordDag.getData();
				}
				else if (coordDag.getType() == 18) {
					Dag nameDag = coordDag.getChild(0);
					coordName = nameDag != null && nameDag.getType() == 8 ? nameDag.getData() : null;
	
				}
				if (keyName.equals(coordName)) {
					field = equation;
				}
			}
		}
		return field;
	}
}
