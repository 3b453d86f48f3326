/*
 * Builds the docked inspector for the component or submodel that is active in a visual modeling
 * document. It shows the item's name, class, constants, parameters, initial conditions and nested
 * modifications as models in an inspector document. updateNotify and syncCompleteNotify both call
 * populateInspector, which compares the new target with cached state and, when that differs or the
 * panel was invalidated, clears the inspector document and rebuilds it under write locks. Field
 * builders attach update listeners that write edits back to the icon or submodel. Static helpers
 * assemble a flattened parameter list used to simplify displayed values, and inner classes handle
 * collapsing, renaming, reverting and parameterizing.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.components.WmiSmartFlowLayoutContentPanel;
import com.tallezo.mathdoc.components.dockingtools.WmiDockingPanel;
import com.tallezo.mathdoc.dialog.WmiDialogLabel;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.math.WmiMathViewUtil;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.StringTools;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.util.WmiConsoleLog.WmiMessageSeverity;
import com.tallezo.visualmodeling.components.VmModelicaOverridesDialog.Category;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonAttributeSet;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonGroup;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel.VmInspectorButtonListener;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorDocumentModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorLabelModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorTag;
import com.tallezo.visualmodeling.components.inspectors.model.VmProjectManagerButtonModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorGroupView;
import com.tallezo.visualmodeling.components.projectmanager.MsgVisualizationSettingsInspector;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.controller.VmNameValidator;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticsTest;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelOverride;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelStateVariable;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;

/**
 * Docking panel that owns a scrollable inspector document view. It implements the sync-complete
 * listener so that a finished list synchronization can trigger a full rebuild through
 * syncCompleteNotify.
 */
public class VmParameterInspector extends WmiDockingPanel implements VmListSynchronizer.VmSyncCompleteListener {

	private static final long serialVersionUID = -6082300842730772870L;

	public static final String RESOURCE_DIR = "com.tallezo.visualmodeling.components.resources";
	public static final String RESOURCES = RESOURCE_DIR + ".Components";

	public static final String[] ATTACHMENT_EXTENSIONS_DATA = { "csv", "xls", "xlsx", "txt", "data", "mpld" };

	public static final boolean DEBUG_PARAMETER_SIMPLIFICATION = false;

	/**
	 * Resource package for inspector labels such as Name_Label, Type_Label and the section title
	 * keys.
	 */
	private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);

	/**
	 * Second resource package, used for the tooltip check boxes, nested-modification section
	 * titles, the nested-component label and the revert and parameterize tooltips.
	 */
	private static WmiResourcePackage _InspectorPkg = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.components.resources.Inspector");

	/**
	 * Static, so every inspector instance shares one visualization settings view. Whichever of
	 * setActiveDocument or createConstructionSubsection runs first creates it, and later calls
	 * reuse it.
	 */
	private static MsgVisualizationSettingsInspector.ModelSettingsDocumentView _vizDoc;

    /**
     * Column count of the name field in the parameterize-modification dialog.
     */
    private static final int TEXT_FIELD_COLUMNS = 25;

    /**
     * Set once in the static block below: 13 points on macOS and 14 on the other platforms. The
     * field is public and not final, so outside code can still change it.
     */
    public static int INSPECTOR_POINT_SIZE;
    
    static { 
    	// Inspector font size depends on the platform
    	if (RuntimePlatform.isMac()) {
    		INSPECTOR_POINT_SIZE = 13;
    	} else {
    		INSPECTOR_POINT_SIZE = 14;
    	}
    }
    

    
	public static WmiResourcePackage getResources() {
		return _resources;
	}
	
	/**
	 * Shared print options, configured once at class load to print inline where possible and to
	 * escape the result.
	 */
	private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
	static {
		PRINT_OPTIONS.setInLineIfPossible(true);
		PRINT_OPTIONS.setEscapeResult(true);
	}
	
	public static final String SOLVER_SECTION_LABEL = "Solver_Label";
	public static final String MULTIBODY_SECTION_LABEL = "Multibody_Label";
	public static final String CONSTRUCTION_SECTION_LABEL = "Construction_Label";
	public static final String CONSTANTS_LABEL = "Constants_Label";
	public static final String PARAMETERS_SECTION_LABEL = "Parameters_Label";
	/**
	 * Maps internal section names to resource keys. The map is static, so addSectionTitleMapping
	 * changes titles for every inspector on its next rebuild. createCollapsibleSection uses a name
	 * with no entry as its own resource key.
	 */
	private static HashMap<String, String> _sectionTitleMap = new HashMap<String, String>();
	
	static {
		_sectionTitleMap.put("simulation", SOLVER_SECTION_LABEL);
		_sectionTitleMap.put("construction", CONSTRUCTION_SECTION_LABEL);
		_sectionTitleMap.put("world", MULTIBODY_SECTION_LABEL);
		_sectionTitleMap.put("parameters", PARAMETERS_SECTION_LABEL);
		_sectionTitleMap.put("constants", CONSTANTS_LABEL);
	}
	
	/**
	 * Registers or replaces the resource key for a section name. Putting the same name again
	 * overwrites the earlier key.
	 */
	public static void addSectionTitleMapping(String sectionName, String labelKey) {
		_sectionTitleMap.put(sectionName, labelKey);
	}
	
	/**
	 * Returns null for a section name that has no mapping, including names only handled by the
	 * fallback in createCollapsibleSection.
	 */
	public static String getSectionTitleKey(String sectionName) {
		return _sectionTitleMap.get(sectionName);
	}
	

	/**
	 * Inspector view whose model is cleared and refilled on every rebuild. A currently active edit
	 * field in this view is deactivated before the rebuild starts.
	 */
	protected VmInspectorDocumentView _docView;
	/**
	 * Top-level collapsible sections of the parameters area, keyed by section name.
	 * populateParameterInspector clears and refills it. Display order comes from sorting the keys
	 * with SectionComparator, not from the TreeMap's own order.
	 */
	protected TreeMap<String, ParameterInspectorGroupModel> _collapsibleSections = new TreeMap<String, ParameterInspectorGroupModel>();
	/**
	 * Icon currently shown. populateInspector may replace the icon passed in with the navigation
	 * toolbar's component when the active submodel is not the first child of its parent.
	 */
	private VmIconModel _iconModel = null;
	protected VmSubmodel _submodel = null;
	/**
	 * _isLibrary and _isMutable are recomputed from the active submodel at the start of each
	 * rebuild and default to a mutable non-library model. Field builders read them while the
	 * rebuild runs.
	 */
	private boolean _isLibrary = false;
	private boolean _isMutable = false;	// true if the model is not a library
	/**
	 * Read only while fields are built. A change therefore shows only after the next rebuild, for
	 * example after invalidate.
	 */
	private boolean _isEnabled = true;

	/**
	 * _className, _componentName, _sourceDoc and _submodel cache the last shown target so
	 * populateInspector can skip a rebuild when nothing changed.
	 */
	private String _className = null;
	private String _componentName = null;
	protected VmDocumentView _sourceDoc = null;
	/**
	 * Cleared by invalidate and set again at the start of a rebuild. A false value forces the next
	 * populateInspector call to rebuild even when the target is the same.
	 */
	protected boolean _valid = false;
	
	// Scroll pane for docView, with a resize listener attached
	protected JScrollPane _scroller = null;

	// Check box for hiding/showing tooltips
	private JCheckBox _showTooltips = null;
	// Check box for showing inline descriptions
	private JCheckBox _showInlineDescriptions = null;
	
	
	/**
	 * A new synchronizer is created on every rebuild and handed to every parameter value and unit
	 * listener built during that rebuild.
	 */
	protected VmListSynchronizer _sync = null;
	
	/**
	 * Both flags are reset on each rebuild and set while fields are built. Together they decide
	 * forceRebuildOnUpdate, which in turn decides whether this inspector registers as a watcher of
	 * _sync.
	 */
	private boolean _containsHideableParameters = false;
	private boolean _containsStartValues = false;

	/**
	 * Lays out the scroll pane in the center and a flow panel of check boxes at the bottom. The
	 * inspector document view is installed as the viewport's view only after both have been added.
	 */
	public VmParameterInspector() {
		super();
		setLayout(new BorderLayout());

		_scroller = new JScrollPane();
		_scroller.getHorizontalScrollBar().setUI(new VmScrollBarUI());
		_scroller.getVerticalScrollBar().setUI(new VmScrollBarUI());
		// Re-lays out the inspector document whenever the scroll pane is resized, so its content
		// can reflow to the new width.
		_scroller.addComponentListener(new InspectorResizeListener());
		
		JViewport viewport = _scroller.getViewport();

		_docView = new VmInspectorDocumentView();

		add(_scroller, BorderLayout.CENTER);
		
		JPanel toggleTooltipsPanel = new WmiSmartFlowLayoutContentPanel(5, 5);
		String checkBoxMessage = _InspectorPkg.getStringForKey("Display_tooltips_message");
		_showTooltips = new JCheckBox(checkBoxMessage);
		// Both check boxes start from static settings and flip those same static settings when
		// clicked. Toggling one in any inspector therefore affects every inspector view.
		_showTooltips.setSelected(VmInspectorDocumentView.areTooltipsEnabled());
		_showTooltips.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				VmInspectorDocumentView.setTooltipsEnabled(!VmInspectorDocumentView.areTooltipsEnabled());
			}
			
		});
		toggleTooltipsPanel.add(_showTooltips);
		// On Linux the inline-description check box is never created, so _showInlineDescriptions
		// stays null there.
		if(!RuntimePlatform.isLinux()) {
			String inlineDescriptionString = _InspectorPkg.getStringForKey("Display_inline_descriptions_message");
			_showInlineDescriptions = new JCheckBox(inlineDescriptionString);
			_showInlineDescriptions.setSelected(VmInspectorGroupView.areInlineDescriptionsEnabled());
			_showInlineDescriptions.addActionListener(new ActionListener() {
	
				public void actionPerformed(ActionEvent e) {
					VmInspectorGroupView.setInlineDescriptionsEnabled(!VmInspectorGroupView.areInlineDescriptionsEnabled());
				}
				
			});
			toggleTooltipsPanel.add(_showInlineDescriptions);
		}
		add(toggleTooltipsPanel, BorderLayout.SOUTH);

		viewport.setView(_docView);
		
		// Do our best to get rid of the white panel in the scrollpane
		_docView.setBackground(getBackground());
	}

	/**
	 * Forwards the active document to the shared visualization settings view, creating that view
	 * on first use.
	 */
	public void setActiveDocument(VmDocumentView activeDoc) {
		if (_vizDoc == null) {
    		_vizDoc = new MsgVisualizationSettingsInspector.ModelSettingsDocumentView();
    	}
		_vizDoc.setActiveDocument(activeDoc);
	}
	
	/**
	 * True when the last rebuild met a parameter or state variable with a visible field, or a
	 * parameter that fell back to a start value. Those displays depend on other values, so a
	 * finished sync must rebuild them.
	 */
	public boolean forceRebuildOnUpdate() {
		return _containsHideableParameters || _containsStartValues;
	}
	
	public VmIconModel getActiveIcon() {
		return _iconModel;
	}
	
	public VmInspectorDocumentView getInspectorDocument() {
		return _docView;
	}
	
	/**
	 * Takes effect only on the next rebuild, because the flag is only read while fields are
	 * created.
	 */
	public void setEditEnabled(boolean enabled) {
		_isEnabled = enabled;
	}
	
	public boolean isEditEnabled() {
		return _isEnabled;
	}

	/**
	 * Marks the content stale before the usual container invalidation, so the next
	 * populateInspector call rebuilds even for the same target.
	 */
	public void invalidate() {
		_valid = false;
		super.invalidate();
	}

	public void updateNotify(VmDocumentView docView, VmIconModel iconModel) {
		populateInspector(docView, iconModel);
	}
	
	/**
	 * Invalidates first; otherwise populateInspector would see the same class, component, document
	 * and submodel and skip the rebuild.
	 */
	public void syncCompleteNotify() {
		invalidate();
		populateInspector(_sourceDoc, _iconModel);
	}
	
	/**
	 * Takes a write lock rather than a read lock because resolveParameters can fill in the icon's
	 * parameters when they are not yet there. The list is read again after resolving. The result
	 * is null for a null icon or when a lock exception is logged.
	 */
	private List<VmSubmodel.VmModelParameter> getParameters(VmIconModel iconModel) {
		List<VmSubmodel.VmModelParameter> parameters = null;
		if (iconModel != null) {
			WmiMathDocumentModel doc = iconModel.getDocument();
			WmiModelLock.writeLock(doc, true);
			try {
				parameters = iconModel.getParameters();
				if (parameters == null) {
					iconModel.resolveParameters();
				}
				parameters = iconModel.getParameters();
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.writeUnlock(doc);
			}
		}
		return parameters;
	}
	
	/**
	 * Returns the parameter list held in the submodel's attribute set, read under a read lock. The
	 * result is null when read access fails.
	 */
	private List<VmSubmodel.VmModelParameter> getParameters(VmSubmodel model) {
		List<VmSubmodel.VmModelParameter> parameters = null;
		
		WmiMathDocumentModel doc = model.getDocument();
		WmiModelLock.readLock(doc, true);
		try {
			VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet) model.getAttributesForRead();
			parameters = attrs.getParameters();
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.readUnlock(doc);
		}
		
		return parameters;
	}
	
	/**
	 * Same pattern as the submodel parameter reader, but returns the constants list of the
	 * attribute set.
	 */
	private List<VmSubmodel.VmModelParameter> getConstants(VmSubmodel model) {
		List<VmSubmodel.VmModelParameter> constants = null;
		
		WmiMathDocumentModel doc = model.getDocument();
		WmiModelLock.readLock(doc, true);
		try {
			VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet) model.getAttributesForRead();
			constants = attrs.getConstants();
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.readUnlock(doc);
		}
		
		return constants;
	}
	
	/**
	 * Reads the state variables stored on the icon's own attribute set, not those of its class
	 * submodel.
	 */
	private List<VmSubmodel.VmModelStateVariable> getState(VmIconModel iconModel) {
		List<VmSubmodel.VmModelStateVariable> state = null;
		
		WmiMathDocumentModel doc = iconModel.getDocument();
		WmiModelLock.readLock(doc, true);
		try {
			VmIconModel.VmIconAttributeSet attrs = (VmIconModel.VmIconAttributeSet) iconModel.getAttributesForRead();
			state = attrs.getState();
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.readUnlock(doc);
		}
		
		return state;
	}
	
	private List<VmSubmodel.VmModelStateVariable> getState(VmSubmodel model) {
		List<VmSubmodel.VmModelStateVariable> state = null;
		
		WmiMathDocumentModel doc = model.getDocument();
		WmiModelLock.readLock(doc, true);
		try {
			VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet) model.getAttributesForRead();
			state = attrs.getState();
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.readUnlock(doc);
		}
		
		return state;
	}
	
	/**
	 * Resolves what to show, detects whether it differs from the last shown target, and if so
	 * rebuilds the whole inspector document. Build order: name and type header, constants,
	 * parameters, add-parameter button, nested parameter modifications, initial conditions, nested
	 * variable modifications and defunct modifications. Each part is appended to the document in
	 * that order.
	 */
	private void populateInspector(VmDocumentView docView, VmIconModel iconModel) {
		VmInspectorEditFieldView editor = VmInspectorEditFieldView.getActive();
		// Ends an edit still in progress in this inspector before its field is removed by the
		// rebuild. Editors belonging to other inspector views are left alone.
		if(editor != null && editor.getDocumentView() == _docView) {
			editor.setInactive();
		}
				
		_iconModel = iconModel;
		String componentName = null;
		String className = null;
		VmSubmodel submodel = null;

		VmDocumentModel document = null;
		if (docView != null) {
			document = (VmDocumentModel) docView.getModel();
		}
		
		// attempt to get the component name and class name
		if (document != null) {
			// If this thread already holds the document's write lock, no read lock is taken, and
			// the finally block then skips the unlock so the caller's lock stays held.
			boolean lockOwned = WmiModelLock.ownsWriteLock(document);
			if (lockOwned || WmiModelLock.readLock(document, true)) {
				try {
					if (iconModel != null) {
						componentName = iconModel.getComponentName();
						className = iconModel.getModelName();
					} else if (docView != null) {
						submodel = docView.getActiveModel();
						if (submodel != null) {
							className = submodel.getModelName();
							WmiCompositeModel parentModel = submodel.getParent();
							if(parentModel.getChild(0) != submodel) {
								VmNavigationToolbar navToolbar = VisualModelerFrameWindow.getNavigationToolbar();
								if(navToolbar != null) {
									_iconModel = navToolbar.getComponent();
									if(_iconModel != null) {
										componentName = _iconModel.getComponentName();
										className = _iconModel.getModelName();
									}
								}
							}
						}
					}
				} catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				} finally {
					if (!lockOwned) {
						WmiModelLock.readUnlock(document);
					}
				}
			}
		}	
		
		// determine if there is a state change triggering a rebuild
		boolean classDiff = false;
		// Null-aware comparisons. A name that changes from null to a value, from a value to null,
		// or to a different value marks a difference, while null to null does not.
		if (className != null) {
			classDiff = !className.equals(_className);
		} else {
			classDiff = _className != null;
		}
		
		boolean compDiff = false;
		if (componentName != null) {
			compDiff = !componentName.equals(_componentName);
		} else {
			compDiff = _componentName != null;
		}
		
		boolean docDiff = _sourceDoc != docView;
				
		boolean submodelDiff = _submodel != submodel;
		
		// The cache is updated before the rebuild runs, so a failed rebuild is not retried until
		// the target changes or invalidate is called.
		_className = className;
		_componentName = componentName;
		_sourceDoc = docView;
		_submodel = submodel;

		// rebuild the inspector content if required		
		if (_docView != null && (classDiff || compDiff || docDiff || submodelDiff || !_valid)) {
			_valid = true;
			_containsHideableParameters = false;
			_containsStartValues = false;
			_docView.setSelection(null);
			WmiMathDocumentModel mathDoc = (WmiMathDocumentModel) _docView.getModel();
			// The inspector document is write-locked first and the source document second. Both
			// are released in the finally block below, whatever exception is logged.
			WmiModelLock.writeLock(mathDoc, true);
			if (document != null) {
				WmiModelLock.writeLock(document, true);
			}
			try {
				// Read the library status of the active submodel.
				_isMutable = true;
				_isLibrary = false;
				if(docView != null) {
					VmSubmodel activeSubmodel = docView.getActiveModel();
					if(activeSubmodel != null) {
						VmSubmodelAttributeSet submodelAttrs = (VmSubmodel.VmSubmodelAttributeSet)activeSubmodel.getAttributesForRead();
						_isLibrary = submodelAttrs.isLibrary();
						_isMutable = _isLibrary == false;
					}
				}
				
				// Replaced on every rebuild, so listeners from earlier rebuilds keep the old
				// synchronizer while new fields use this one.
				_sync = new VmListSynchronizer(true);
				
				int numChildren = mathDoc.getChildCount();
				if (numChildren > 0) {
					mathDoc.removeChildren(0, numChildren);
				}

				// The header and every section after it are built only when there is a class or
				// component name. Otherwise the document is left empty after the removal above.
				if (className != null || componentName != null) {
					VmInspectorGroupModel mainGroup = new VmInspectorGroupModel(mathDoc);
					mainGroup.addAttribute("left", 5);
					mainGroup.addAttribute("top", 3);
					mainGroup.addAttribute("bottom", 3);
					mainGroup.addAttribute("right", 3);
					mainGroup.addAttribute("Justification", "columns");
					mathDoc.appendChild(mainGroup);
					
					// true when a component name is shown
					boolean componentNameShown = true;
					// The name field is read-only for library models and only disabled when
					// editing is turned off. Japanese label text gets a minimum width and its own
					// line instead of a fixed width of 150.
					if (componentName != null) {
						// Component Name Field
						String name = null;
						VmInspectorGroupModel group = new VmInspectorGroupModel(mathDoc);
						group.addAttribute("gap", 10);
						group.addAttribute("orientation", "horizontal");
						
						// Get the name for the label
						name = _resources.getStringForKey("Name_Label");
						VmInspectorLabelModel label = new VmInspectorLabelModel(mathDoc, name);
						group.appendChild(label);
						VmInspectorEditFieldModel editField = new VmInspectorEditFieldModel(mathDoc);
						if( StringTools.isJapaneseText( name ) ) {
							editField.addAttribute("minwidth", 150);
							editField.addAttribute("linebreak", "newline");
						}
						else {
							editField.addAttribute("width", 150);
						}
						if(!_isMutable) {
							editField.addAttribute("editable", false);
						} 
						// Respect the edit enabled setting
						else if(!_isEnabled) {
							editField.addAttribute("enabled", false);
						}
						
						group.appendChild(editField);
						editField.setValue(VmParameterResources.formatComponentName(componentName));
						// The listener keeps the original name so an invalid edit can restore it.
						editField.addUpdateListener(new VmComponentNameUpdateListener(componentName));
						mainGroup.appendChild(group);
					} else {
						componentNameShown = false;
					}
					
					// The Type label is omitted when no component name is shown, leaving only the
					// class value.
					if (className != null) {
						// Type Field
						VmInspectorGroupModel group = new VmInspectorGroupModel(mathDoc);
						group.addAttribute("gap", 10);
						group.addAttribute("orientation", "horizontal");
						if (componentNameShown) {
							// Get the name for the label
							String name = _resources.getStringForKey("Type_Label");
							VmInspectorLabelModel label = new VmInspectorLabelModel(mathDoc, name);
							group.appendChild(label);
						}
						VmInspectorEditFieldModel editField = new VmInspectorEditFieldModel(mathDoc);
						editField.addAttribute("editable", false);
						
						//Boolean for testing the stand-alone subsystem
						boolean folder = false;
						
						// Look up the class submodel of the component
						if (componentNameShown && submodel == null && iconModel != null) {
							submodel = document.getSubmodel(className);
						}

						// A shown component whose class is neither library nor shared is labelled
						// with the stand-alone subsystem text instead of its class name. Any other
						// case shows the library's display name for the class, or the class name
						// when there is no library or no display name.
						if (submodel != null) {
							if (componentNameShown && submodel.isLibrary() == false && submodel.isShared() == false) {
								folder = true;
							} else {
								folder = false;
							}

						}
						// A component whose class is neither a library nor a shared model is a stand-alone subsystem
						if (folder == false) {
							VmModelicaLibrary library = VmModelicaLibrary.findLibrary(className);
							String sdisplayName = className;
							if(library != null) {
								sdisplayName = library.getModelName(className);
								if(sdisplayName == null) {
									sdisplayName = className;
								}
							}
							
							// Names with digits, dots or underscores are run through
							// formatComponentName, for example a class name containing a dot.
							if(displayAsMath(sdisplayName)) {
								sdisplayName = VmParameterResources.formatComponentName(sdisplayName);
							}
							
							editField.setValue(sdisplayName);
						} else {
							editField.setValue(_resources.getStringForKey("Standalone_Subsystem_Label"));
						}
						group.appendChild(editField);
						mainGroup.appendChild(group);
					}
					
					// Add Constant Fields
					if(_submodel != null) {
						List<VmSubmodel.VmModelParameter> constants = getConstants(_submodel);
						if(constants != null && constants.size() > 0) {
							createConstantsGroup(document, mathDoc, constants);
						}
					} else if(_iconModel != null) {
						VmSubmodel constantsSubmodel = document.getSubmodel(_iconModel.getModelName());
						if(constantsSubmodel != null) {
							List<VmSubmodel.VmModelParameter> constants = getConstants(constantsSubmodel);
							if(constants != null && constants.size() > 0) {
								createConstantsGroup(document, mathDoc, constants);
							}
						}
					}



					List<VmSubmodel.VmModelParameter> parameters = null;
					List<VmSubmodel.VmModelParameter> paramArray = new ArrayList<VmSubmodel.VmModelParameter>();
					
					// For an icon, the displayed list is the icon's parameters, and the flattened
					// list of sibling and context parameters is built for simplification. A
					// submodel only supplies its own parameters, so the flattened list stays
					// empty.
					if (_iconModel != null) {
						parameters = getParameters(_iconModel);
						paramArray = generateFullParamList(_sourceDoc, _iconModel);
					} else if (_submodel != null) {
						parameters = getParameters(_submodel); 
					}
					// Only parameters marked protected true in the flattened list are used in the
					// first simplification pass below.
					List<VmSubmodel.VmModelParameter> protectedArray = extractProtectedParameters(paramArray);
					
					// For the Main class, parameters whose type is one of the two excluded names
					// are dropped from the display.
					if(className.equals("Main")) {
						// Filter out unwanted parameter, e.g. simulation settings
						List<VmSubmodel.VmModelParameter> filteredParameters = new ArrayList<VmSubmodel.VmModelParameter>();
						if(parameters != null) {
							for(VmSubmodel.VmModelParameter p : parameters) {
								String type = p.getType();
								if(!type.equals("MapleSim.Simulation") && !type.equals("DFP.World")) {
									filteredParameters.add(p);
								}
							}
							parameters = filteredParameters;
						}
					}
					// Parameter sections are built only for a non-empty list. The same flag adds a
					// top margin to the add-parameter button.
					boolean needSeparator = parameters != null && parameters.size() > 0;
					boolean needSeparator2 = false;

					if (needSeparator && parameters != null) {	
						populateParameterInspector(docView, className, componentName, document, mathDoc, parameters, paramArray, protectedArray);
					}

					// add button that lets the user specify new parameters
					VmInspectorGroupModel buttonGroup = null;
					// The add-parameter button needs a mutable model. For an icon, its class must
					// also not be a library model and the document view must have no selection.
					boolean addNewParameterButton = _isMutable;
					
					if(_isMutable && _iconModel != null) {
						// Only when the component's class is not a library model and nothing is selected
						addNewParameterButton = !document.getSubmodel(_iconModel.getModelName()).isLibrary() & docView.getSelection() == null;
					}
					
					if (addNewParameterButton) {
						buttonGroup = addNewParameterButton(mathDoc);
						if(needSeparator || needSeparator2) {
							buttonGroup.addAttribute("top", 20);
						}
					} 

					// Nested parameter overrides get their own section. The advanced-options
					// button is added only for mutable models with nested parameters, and gets a
					// top margin only when no add-parameter button already separates it from the
					// content above.
					if (_iconModel != null) {
						// Nested parameter modifications
						List<VmSubmodel.VmModelProperty> extractedParameters = VmModelOverrideTools.extractParameterOverrides(_iconModel);
						if(extractedParameters != null && extractedParameters.size() > 0) {
							populateNestedModifications(document, mathDoc, extractedParameters, Category.Parameter);
							needSeparator2 = true;
						}
						if (VmModelOverrideTools.hasNestedParameter(_iconModel) && _isMutable) {
							VmInspectorGroupModel group = addAdvancedOptionsButton(mathDoc, Category.Parameter);
							if (buttonGroup == null && (needSeparator || needSeparator2)) {
								group.addAttribute("top", 20);
							}
						}
					}

					

					// Initial Conditions Group
					List<VmSubmodel.VmModelStateVariable> vars = null;
					if (_iconModel != null) {
						vars = getState(_iconModel);
					}

					// The section is built only when the icon has state variables. A submodel
					// target never gets one, because vars stays null.
					boolean havePopulatedInitialConditionGroup = vars != null && vars.size() > 0;
					if (havePopulatedInitialConditionGroup) {
						VmInspectorGroupModel initialConditionParentGroup = new VmInspectorGroupModel(mathDoc);
						String groupName = _resources.getStringForKey("Initial_Conditions_Label");
						VmInspectorLabelModel groupLabel = new VmInspectorLabelModel(mathDoc, groupName);
						initialConditionParentGroup.appendChild(groupLabel);
						initialConditionParentGroup.addAttribute("collapseable", true);
						
						// add ignore/guess/enforce buttons
						VmInspectorGroupModel igeGroup = new VmInspectorGroupModel(mathDoc);
						igeGroup.addAttribute("gap", 5);
						igeGroup.addAttribute("left", 15);
						igeGroup.addAttribute("top", 3);
						igeGroup.addAttribute("bottom", 3);
						igeGroup.addAttribute("orientation", "horizontal");
						// Header row of ignore, guess and enforce buttons with text labels and IGE
						// indices 0, 1 and 2, placed above the per-variable rows.
						VmInspectorButtonModel ignoreButton = new VmInspectorButtonModel(mathDoc, "ignore", VmInspectorButtonModel.ButtonType.IgnoreGuessEnforce);
						ignoreButton.setIGEindex(0);
						igeGroup.appendChild(ignoreButton);
						VmInspectorButtonModel guessButton = new VmInspectorButtonModel(mathDoc, "guess", VmInspectorButtonModel.ButtonType.IgnoreGuessEnforce);
						guessButton.setIGEindex(1);
						igeGroup.appendChild(guessButton);
						VmInspectorButtonModel enforceButton = new VmInspectorButtonModel(mathDoc, "enforce", VmInspectorButtonModel.ButtonType.IgnoreGuessEnforce);
						enforceButton.setIGEindex(2);
						igeGroup.appendChild(enforceButton);
						initialConditionParentGroup.appendChild(igeGroup);

						int hiddenVarCount = 0;

						VmInspectorGroupModel initialConditionGroup = new VmInspectorGroupModel(mathDoc);
						initialConditionGroup.addAttribute("Justification", "both");
						initialConditionParentGroup.appendChild(initialConditionGroup);
						
						// A variable is skipped when it is not visible and the icon has no .start
						// override for it. Only visible or overridden variables get a row.
						if (vars != null) {
							for (VmSubmodel.VmModelStateVariable var : vars) {
								if (!isVisible(var, parameters) && !hasOverride(var)) {
									hiddenVarCount++;
									continue;
								}
								VmInspectorGroupModel varGroup = createVariableGroup(mathDoc, document, var, className);
								initialConditionGroup.appendChild(varGroup);
							}
						}

						// The section is appended only when at least one variable got a row. For
						// example, with 3 variables of which 3 are hidden, nothing is shown.
						if (hiddenVarCount < vars.size()) {
							mathDoc.appendChild(initialConditionParentGroup);
						}
					}

					// Nested initial condition modifications
					if(_iconModel != null) {
						boolean hasVariableOverrides = false;
						List<VmSubmodel.VmModelProperty> overrides = VmModelOverrideTools.extractVariableOverrides(_iconModel);
						if(overrides != null && overrides.size() > 0) {
							populateNestedModifications(document, mathDoc, overrides, Category.Variable);
							hasVariableOverrides = true;
						}
						
						if(VmModelOverrideTools.hasNestedVariable(_iconModel) && _isMutable) {
							VmInspectorGroupModel group = addAdvancedOptionsButton(mathDoc, Category.Variable);
							if(havePopulatedInitialConditionGroup || hasVariableOverrides) {
								group.addAttribute("top", 20);
							}
						}
					}
					
					// Defunct overrides are listed last in their own section, without an
					// advanced-options button.
					if (_iconModel != null) {
						List<VmSubmodel.VmModelProperty> defunctList = VmModelOverrideTools.extractDefunctOverrides(_iconModel);
						if (defunctList != null && defunctList.size() > 0) {
							populateNestedModifications(document, mathDoc, defunctList, Category.Defunct);
						}
					}

				}
				
				// Registers for sync-complete callbacks only when the just-built content depends
				// on visibility expressions or start values.
				if(forceRebuildOnUpdate()) {
					_sync.addWatcher(this);
				}
				
				// Publishes all the structural changes to the inspector document in one update,
				// with no undo name.
				mathDoc.update(null);
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiModelIndexOutOfBoundsException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoUpdateAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.writeUnlock(mathDoc);
				if (document != null) {
					WmiModelLock.writeUnlock(document);
				}
			}
		}
	}

	/**
	 * Create a constants group for the given set of constants. Each constant will
	 * be locked for editing.
	 */
	private void createConstantsGroup(VmDocumentModel document, WmiMathDocumentModel mathDoc, List<VmSubmodel.VmModelParameter> constants) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		// Each constant gets a regular parameter row, but every edit field in it is made
		// non-editable. Every list model is replaced in its parent by its selected entry, so a
		// read-only value shows instead of a choice.
		ParameterInspectorGroupModel group = createCollapsibleSection(mathDoc, "constants");
		boolean hiddenGroup = true;
		
		for(VmSubmodel.VmModelParameter constant : constants) {
			// Constants marked protected true are left out of the section entirely.
			Dag dag = constant.get("protected");
			
			if (dag != null && DagUtil.isNameNamed(dag, "true")) {
				// skip any protected fields
				continue;
			}
			
			// determine the variable's class
			String iconClass = "Real";
			String componentName = null;
			if(_iconModel != null) {
				iconClass = _iconModel.getModelName();
				componentName = _iconModel.getComponentName();
			} else if(_submodel != null) {
				iconClass = _submodel.getModelName();
			}
			
			Dag value = constant.getValue();
			// Simplifies the value using the other constants. Only when simplification changed the
			// value is it evaluated, and a non-null result becomes the display value.
			Dag simplifiedValue = VmSyntaxTools.simplify(componentName, constant.getName(), value, constants);
			if(simplifiedValue != value) {
				// Can we maple eval the variable?
				simplifiedValue = VmSyntaxTools.mapleEval(simplifiedValue);
				if(simplifiedValue != null) {
					constant.setDisplayValue(simplifiedValue);
				}
			}
			
			VmInspectorGroupModel field = createParameterGroup(mathDoc, document, constant, null, iconClass);
			
			if(field != null) {
				group.appendChild(field);
				hiddenGroup = false;
			} else {
				WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmParameterInspector.class, "Unable to create a constant field for " + constant.getName());
			}
			
			// lock the value field
			ArrayList<WmiModel> valueFields = WmiModelSearcher.collectDescendants(field, WmiModelSearcher.matchModelTag(VmInspectorTag.VM_EDIT_FIELD_TAG));
			if(valueFields != null && valueFields.size() > 0) {
				for(WmiModel fieldModel : valueFields) {
					if(fieldModel instanceof VmInspectorEditFieldModel) {
						((VmInspectorEditFieldModel)fieldModel).addAttribute("editable", false);
					}
				}
			}
			
			// find the value list fields
			ArrayList<WmiModel> valueLists = WmiModelSearcher.collectDescendants(field, WmiModelSearcher.matchModelTag(VmInspectorTag.VM_LIST_FIELD_TAG));
			if(valueLists != null && valueLists.size() > 0) {
				for(WmiModel fieldModel : valueLists) {
					if(fieldModel instanceof VmInspectorListModel) {
						VmInspectorListModel listModel = (VmInspectorListModel)fieldModel;
						// A list with no selection cannot be collapsed to one entry, so only an
						// error is logged and the list stays in place.
						int selected = listModel.getSelectedIndex();
						if(selected >= 0) {
							WmiModel valueField = listModel.getChild(selected);
							WmiCompositeModel parent = listModel.getParent();
							int index = parent.indexOf(listModel);
							if(index >= 0) {
								try {
									// The selected child takes the list's position in the parent,
									// and only then is it marked non-editable.
									parent.replaceChild(valueField, index);
									valueField.addAttribute("editable", false);
								} catch (WmiModelIndexOutOfBoundsException e) {
									WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmParameterInspector.class, e.getMessage());
								}
							} else {
								WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmParameterInspector.class, "Unable to locate list model");
							}
						} else {
							WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmParameterInspector.class, "Unable to locate selected member of list model");
						}
					}
				}
			}
		}
		
		// if we actually have some content for the constants group, then add it to the document
		if(hiddenGroup == false) {
			mathDoc.appendChild(group);
		}
	}
	
	
	/**
	 * Display input inspector fields in collapsible sections. 
	 */
	protected void populateParameterInspector(VmDocumentView docView, String className, String componentName, VmDocumentModel document, WmiMathDocumentModel mathDoc, List<VmModelParameter> parameters, List<VmModelParameter> paramList, List<VmModelParameter> protectedList) throws WmiNoWriteAccessException, WmiNoReadAccessException, WmiModelIndexOutOfBoundsException {
		// Parameters are placed into sections in three passes: assigning sections, placing
		// ungrouped parameters into General, then creating the rows. Finally the non-empty
		// top-level sections are appended to the document in SectionComparator order.
		_collapsibleSections.clear();
		ParameterInspectorGroupModel inputs = createCollapsibleSection(mathDoc, "parameters");
		if(inputs != null) {
			_collapsibleSections.put("parameters", inputs);
		}
		
		// group the parameters together under headers if they have a group field
		Map<String, ParameterInspectorGroupModel> groups = new HashMap<String, ParameterInspectorGroupModel>();
		String firstGroupName = null;
		for (VmSubmodel.VmModelParameter parameter : parameters) {
			// A null or empty value means the display relies on a start value, which requires
			// rebuilds after sync.
			if (parameter.getValue() == null || parameter.getValue() == DagConstants.EMPTY) {
				_containsStartValues = true;
			}
			// A parameter is a record parameter when its type names a submodel of the record type
			// and its value has Dag type code 30. Such a parameter gets its own top-level section
			// keyed by the parameter name.
			VmSubmodel p_submodel = document.getSubmodel(parameter.getType());
			boolean p_isRecord = false;
			if (p_submodel != null) {
				VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet) p_submodel.getAttributesForRead();
				// A record submodel with a parameter value of type 30 marks a record parameter,
				// which gets its own collapsible section named after the parameter.
				if(attrs.getType() == VmSubmodel.RECORD_TYPE_INDEX) {
					Dag choiceList = parameter.getValue();
					if (choiceList != null && choiceList.getType() == 30) {
						p_isRecord = true;
					}
				}
			}
			
			if(p_isRecord) {
				// The parameter gets its own section
				String paramName = parameter.getName();
				ParameterInspectorGroupModel group = createCollapsibleSection(mathDoc, paramName);
				if(group != null) {
					_collapsibleSections.put(paramName, group);
				}
			} else {
				// Parameters with a group field share one collapsed nested section per group name,
				// created on first use and appended inside the parameters section. The groups map
				// is keyed both by group name and by each member parameter's name, and the first
				// group name seen is remembered.
				Dag groupField = parameter.get("group");
				if (groupField != null) {
					String groupFieldName = groupField.getData();
					
	                if (groupFieldName != null) {
	                	ParameterInspectorGroupModel group = groups.get(groupFieldName);
	                	if (group == null) {
	                		group = createCollapsibleSection(mathDoc, groupFieldName);
	                		group.addAttribute("left", 20);
	                		groups.put(groupFieldName, group);
	                		inputs.appendChild(group);
	                	}
	                	if (group != null) {
	                		groups.put(parameter.getName(), group);
	                		group.addAttribute("collapsed", true);
	                		if (firstGroupName == null) {
	                			firstGroupName = groupFieldName;
	                		}
	                	}
	                }
				}
			}
		}
		
		// Only when at least one group exists, parameters without a group field are put into a
		// nested General section. This keeps every parameter under some heading.
		if (groups.size() > 0) {
			// add any fields without a group name to the general category
			for (VmSubmodel.VmModelParameter parameter : parameters) {
				Dag groupField = parameter.get("group");
				if (groupField == null) {
					ParameterInspectorGroupModel group = groups.get("General");
		            if (group == null) {
		            	group = createCollapsibleSection(mathDoc, "General");
		            	group.addAttribute("left", 20);
		            	groups.put("General", group);
		            	inputs.appendChild(group);
		            }
		      
		            if (group != null) {
		            	groups.put(parameter.getName(), group);
		            }
				}
			}
		}
		
		// if there is no real use for the groups, we remove them and put all elements in one group
		if (inputs.getChildCount() == 2 && firstGroupName != null) {
			WmiModel groupModel = inputs.getChild(1);
			if (groupModel instanceof ParameterInspectorGroupModel) {
				_collapsibleSections.put(firstGroupName, (ParameterInspectorGroupModel) groupModel);
				groupModel.addAttribute("collapsed", false);
				inputs.removeChild(1);
			}
		}

		for (VmSubmodel.VmModelParameter parameter : parameters) {
			String paramName = parameter.getName();
			// A parameter goes into its own record section if it has one, otherwise its group
			// section, otherwise the parameters section.
			ParameterInspectorGroupModel parentGroup = _collapsibleSections.get(paramName);
			if (parentGroup == null) {
				parentGroup = groups.get(paramName);
			}
			if (parentGroup == null) {
				parentGroup = inputs;
			}

			// Collapsed state is stored in the document view per section name: parameters for the
			// main section and the parameter name otherwise. The first time a name is seen it is
			// recorded as expanded; afterwards the stored value is applied.
			String sectionName = parentGroup == inputs ? "parameters" : paramName;
			if(docView.getModelSettingsCollapsed(sectionName) != null) {
				parentGroup.addAttribute("collapsed", docView.getModelSettingsCollapsed(sectionName));
			} else {
				docView.setModelSettingsCollapsed(sectionName, false);
			}
			Dag value = parameter.getValue();
			
			// Fall back to the start value when no value is set
			if(DagUtil.isNull(value)) {
				Dag start = parameter.get("start");
				if(start != null) {
					value = start;
				}
				_containsStartValues = true;
			}
			
			// The first pass simplifies only against protected parameters. A second pass against
			// the full flattened list runs only when the result contains a name that needs it,
			// such as range, fill or a name containing msim/.
			Dag simplifiedValue = VmSyntaxTools.simplify(componentName, paramName, value, protectedList);
			if(applyFullSimplification(simplifiedValue)) {
				simplifiedValue = VmSyntaxTools.simplify(componentName, paramName, simplifiedValue, paramList);
			}
			if(simplifiedValue != value) {
				// Can we maple eval the variable?
				simplifiedValue = VmSyntaxTools.mapleEval(simplifiedValue);
				if(simplifiedValue != null) {
					parameter.setDisplayValue(simplifiedValue);
				}
			}
			
			boolean parameterFieldIsRecursive = false;
			// A parameter whose type resolves to a record submodel is shown as a nested record
			// group instead of a single row. If that group comes back empty, the regular row is
			// used instead, provided the parameter is visible.
			List<VmModelParameter> recordParameters = getRecordParameters(document, parameter);
			if (recordParameters != null) {
				parameterFieldIsRecursive = true;
				VmInspectorGroupModel group = createRecordGroup(mathDoc, document, parameter, recordParameters, className);
				if (group == null){
					parameterFieldIsRecursive = false;
				} else {
					// A record parameter named playback is wrapped under a Playback label instead
					// of being appended directly.
					if (paramName.equals("playback")) {
						// create a playback field which shows we have a record of traces to load
						createPlaybackSubsection(mathDoc, parentGroup, group);
					} else {
						parentGroup.appendChild(group);
					}
					
				}
			}
			

			if (!parameterFieldIsRecursive && isVisible(parameter, parameters)) {
				
				VmInspectorGroupModel group = createParameterGroup(mathDoc, document, parameter, null, className);
				parentGroup.appendChild(group);
			}
			
			// The construction parameter additionally gets the 3D construction visualization
			// settings appended to its section.
			if (paramName.equals("construction")) {
				createConstructionSubsection(mathDoc, parentGroup);
			}
		}
		
		Collection<String> sectionNames = _collapsibleSections.keySet();
		String[] content = new String[sectionNames.size()];
		sectionNames.toArray(content);
		Arrays.sort(content, new SectionComparator());

		for (String section: content) {
			ParameterInspectorGroupModel group = _collapsibleSections.get(section);
			if(group != null) {
				// A section whose only child is its title label is left out of the document.
				if(group.getChildCount() > 1) { // > 1 to account for the section name label 
					mathDoc.appendChild(group);
				}
			}
		}
	}
	
	/**
	 * Builds the visualization settings group from the shared settings view and fills it from the
	 * source document's construct-mode canvas information. Nothing is appended when there is no
	 * source document.
	 */
	private void createConstructionSubsection(WmiMathDocumentModel mathDoc, VmInspectorGroupModel parentGroup) throws WmiNoWriteAccessException, WmiNoReadAccessException {		
		if(_vizDoc == null) {
			_vizDoc = new MsgVisualizationSettingsInspector.ModelSettingsDocumentView();
		}
		
		VmInspectorGroupModel visualizationGroup = new VmInspectorGroupModel(mathDoc);
		visualizationGroup.addAttribute("Justification", "columns");
		
		if (_sourceDoc != null) {
			MsgCanvasInfo canvasInfo = _sourceDoc.getCanvasInfo(VmDocumentView.ViewMode3D.CONSTRUCT);
			VmInspectorGroupModel vizSettings = _vizDoc.createVisualizationGroup((VmInspectorDocumentModel) mathDoc);
			visualizationGroup.appendChild(vizSettings);
			_vizDoc.setValues(canvasInfo);
			parentGroup.appendChild(visualizationGroup);
		}	
	}
	
	/**
	 * Wraps the record group under a Playback label and appends the wrapper to the parent section.
	 */
	private void createPlaybackSubsection(WmiMathDocumentModel mathDoc, VmInspectorGroupModel parentGroup, VmInspectorGroupModel group) throws WmiNoWriteAccessException{
		final VmInspectorGroupModel fileGroup;
		
		// get the text for the label
		String name = _resources.getStringForKey("Playback_Label");
		
		fileGroup = new VmInspectorGroupModel(mathDoc);
		fileGroup.addAttribute("Justification", "columns");
		VmInspectorLabelModel label = new VmInspectorLabelModel(mathDoc, name);
		fileGroup.appendChild(label);
		parentGroup.appendChild(fileGroup);
		
		fileGroup.appendChild(group);
	}
	
	/**
	 * Resolves the title in two steps: section name to resource key through the title map, then
	 * key to localized text. Each step falls back to its input. For example, world becomes
	 * Multibody_Label and then its localized string, while an unmapped Geometry with no resource
	 * shows as Geometry. The label is always the first child, which later code relies on when it
	 * counts children.
	 */
	private ParameterInspectorGroupModel createCollapsibleSection(WmiMathDocumentModel mathDoc, String name) throws WmiNoWriteAccessException{
		ParameterInspectorGroupModel group = null;
		String key = _sectionTitleMap.get(name);
		if(key == null) {
			key = name;
		}
		String displayName = _resources.getStringForKey(key);
		if (displayName == null) {
			displayName = key;
		}
		
		group = new ParameterInspectorGroupModel(mathDoc, name);
		group.addAttribute("collapseable", true);
		group.addAttribute("Justification", "columns");
		VmInspectorLabelModel label = new VmInspectorLabelModel(mathDoc, displayName);
		group.appendChild(label);
		
        return group;
	}
	
	
	/**
	 * Allows the user to show nested parameters.
	 * 
	 * @param parent the group receiving the button
	 * @param category the kind of nested settings the dialog edits
	 * @throws WmiNoWriteAccessException
	 */
	private VmInspectorGroupModel addAdvancedOptionsButton(WmiCompositeModel parent, final Category category) throws WmiNoWriteAccessException {
		WmiMathDocumentModel doc = parent.getDocument();
		VmInspectorGroupModel buttonGroup = new VmInspectorGroupModel(doc);
		buttonGroup.addAttribute("top", 3);
		buttonGroup.addAttribute("bottom", 9);
		buttonGroup.addAttribute("left", 15);

		final String title;
		if(category == Category.Parameter) {
			title = _resources.getStringForKey("Advanced_Parameter_Settings");
		} else {
			title = _resources.getStringForKey("Advanced_Variable_Settings");
		}
		VmInspectorButtonModel button = new VmInspectorButtonModel(doc, title, VmInspectorButtonModel.ButtonType.Plain);
		button.addAttribute(VmInspectorButtonAttributeSet.BORDER_KEY, "RoundRect");
		button.addAttribute(WmiFontAttributeSet.UNDERLINE_KEY, true);
		button.addButtonListener(new VmInspectorButtonListener() {

			public void actionPerformed(VmInspectorButtonModel button) {
				VmDialog vmDialog;
				if(_iconModel != null) {
					vmDialog = new VmModelicaOverridesDialog(_iconModel, category);
				} else {
					vmDialog = new VmModelicaOverridesDialog(_submodel, category);
				}
				if (title != null) {
					vmDialog.setTitle(title);
				}
				vmDialog.setVisible(true);
			}

			public void stateChanged() {
			}
			
		});
		buttonGroup.appendChild(button);
		parent.appendChild(buttonGroup);
		
		return buttonGroup;
	}
	
	/**
	 * Allows a user to add a parameter to the component
	 * 
	 * @param parent the group receiving the button
	 * @throws WmiNoWriteAccessException
	 */
	private VmInspectorGroupModel addNewParameterButton(WmiCompositeModel parent) throws WmiNoWriteAccessException	{
		WmiMathDocumentModel doc = parent.getDocument();
		VmInspectorGroupModel buttonGroup = new VmInspectorGroupModel(doc);
		buttonGroup.addAttribute("top", 3);
		buttonGroup.addAttribute("bottom", 9);
		buttonGroup.addAttribute("left", 15);

		String title = _resources.getStringForKey("Add_Parameter_Label");
		VmInspectorButtonModel button = new VmInspectorButtonModel(doc, title, VmInspectorButtonModel.ButtonType.Plain);
		button.addAttribute(VmInspectorButtonAttributeSet.BORDER_KEY, "RoundRect");
		button.addAttribute(WmiFontAttributeSet.UNDERLINE_KEY, true);
		button.addButtonListener(new VmInspectorButtonListener() {

			public void actionPerformed(VmInspectorButtonModel button) {
				VmDocumentView documentView = VisualModelerFrameWindow.getActiveDocument();
				if(documentView != null) {
					WmiMathDocumentModel document = (WmiMathDocumentModel)documentView.getModel();
					WmiModelLock.writeLock(document, true);
					try {
						documentView.setActiveLayer(2);
					} catch (WmiNoReadAccessException e) {
						WmiErrorLog.log(e);
					} catch (WmiNoWriteAccessException e) {
						WmiErrorLog.log(e);
					} finally {
						WmiModelLock.writeUnlock(document);
					}
				}
			}

			public void stateChanged() {
			}
			
		});
		buttonGroup.appendChild(button);
		parent.appendChild(buttonGroup);
		
		return buttonGroup;
	}
	
	/**
	 * Returns true if the name contains digits, dots or underscores and should be formatted as math.
	 *
	 * @param candidate the name to test
	 */
	private boolean displayAsMath(String candidate) {
		boolean result = false;
		if(candidate != null) {
			int len = candidate.length();
			for(int i = 0; i < len; i++) {
				char c = candidate.charAt(i);
				if (c >= '0' && c <= '9') {
					result = true;
					break;
				} else if (c == '.' || c == '_') {
					result = true;
				}
			}
		}
		return result;
	}
	
	
	/**
	 * Same result as isParameterVisible, but also records that a visible field exists so the
	 * inspector rebuilds after later syncs.
	 */
	private boolean isVisible(VmModelParameter parameter, List<VmModelParameter> paramList) {
		boolean result = isParameterVisible(parameter, paramList);
		Map<String, Dag> extraFields = parameter.getExtraFields();
		if(extraFields != null) {
			Dag visible = extraFields.get("visible");
			
			if(visible != null) {
				_containsHideableParameters = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Evaluates the visible expression against the given parameter list. If the parameter still
	 * counts as visible, a true protected field and then a true final field each hide it. A
	 * parameter without extra fields is always visible.
	 */
	public static boolean isParameterVisible(VmModelParameter parameter, List<VmModelParameter> paramList) {
		boolean result = true;

		Map<String, Dag> extraFields = parameter.getExtraFields();
		if(extraFields != null) {
			Dag visible = extraFields.get("visible");
			if(visible != null) {
				result = VmSyntaxTools.evalb(visible, paramList);
			}
			
			if(result) {
				Dag protectedField = extraFields.get("protected");
				result = VmSyntaxTools.evalb(protectedField, paramList);
				result = !result; // Protected versions are NOT visible
			}

			if(result) {
				Dag finalField = extraFields.get("final");
				result = VmSyntaxTools.evalb(finalField, paramList);
				result = !result; // Final fields can not be modified.
			}
			
		}

		return result;
	}
	
	/**
	 * Variable form of the check. It evaluates the visible expression and then hides protected
	 * variables, but has no final check.
	 */
	private boolean isVisible(VmModelStateVariable parameter, List<VmModelParameter> paramList) {
		boolean result = true;
	
		Dag visible = parameter.get("visible");
		if(visible != null) {
			_containsHideableParameters = true;
			result = VmSyntaxTools.evalb(visible, paramList);
		}
		
		if(result) {
			Dag protectedField = parameter.get("protected");
			result = VmSyntaxTools.evalb(protectedField, paramList);
			result = !result; // Protected versions are NOT visible
		}
		
		return result;
	}
	
	/**
	 * Visibility of a record member is evaluated against the record's own values. Each name =
	 * value entry of a Dag with type code 30, whose child has type code 20 and whose key has type
	 * code 8, becomes a temporary parameter. The matching declared parameter in paramList is then
	 * tested against those. With no matching name the result stays true.
	 */
	private boolean isVisible(VmModelParameter mutableParameter, List<VmModelParameter> paramList, Dag value) {
		boolean result = true;
		List<VmModelParameter> recordParams = new ArrayList<VmModelParameter>();
		// collect the name = value entries of the record value
		if(value != null && value.getType() == 30) {
			int count = value.getLength();
			for(int i = 0; i < count; i++) {
				Dag assign = value.getChild(i);
				if(assign.getType() == 20) {
					Dag key = assign.getChild(0);
					Dag nestedValue = assign.getChild(1);
					if(key.getType() == 8) {
						String name = key.getData();
						recordParams.add(new VmModelParameter(name, "", nestedValue, ""));
					}
				}
			}
		}
		
		String paramName = mutableParameter.getName();
		for(VmModelParameter immutableParam : paramList) {
			String immutableName = immutableParam.getName();
			if(immutableName.equals(paramName)) {
				result = isVisible(immutableParam, recordParams);
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Linear search of the diagram's direct icon children for an exact component name. The read
	 * lock is skipped when the write lock is already held, and the finally block still releases a
	 * taken read lock when the loop returns early.
	 */
	private VmIconModel findComponent(String componentName, VmDiagramModel parentDiagram) {
		VmIconModel result = null;
		WmiMathDocumentModel doc = parentDiagram.getDocument();
		boolean lockOwned = WmiModelLock.ownsWriteLock(doc);
		if(lockOwned || WmiModelLock.readLock(doc, true)) {
			try {
				if(parentDiagram != null) {
					int numChildren = parentDiagram.getChildCount();
					for(int i = 0; i < numChildren; i++) {
						WmiModel child = parentDiagram.getChild(i);
						if(child instanceof VmIconModel) {
							VmIconModel icon = (VmIconModel)child;
							String iconDocName = icon.getComponentName();
							if(iconDocName != null && iconDocName.equals(componentName)) {
								return icon;
							}
						}
					}
				}
			
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				if(!lockOwned) {
					WmiModelLock.readUnlock(doc);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds one row per declared record member that also appears in the parameter's record value.
	 * The configured value and any displayunit modifier replace the declared ones. Members hidden
	 * by a visible modifier that evaluates to false are skipped, as are members failing the
	 * visibility check. Returns null when no row was built.
	 */
	private VmInspectorGroupModel createRecordGroup(WmiMathDocumentModel mathDoc, VmDocumentModel document, VmModelParameter parameter, List<VmModelParameter> paramList, String className) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		VmInspectorGroupModel group = new VmInspectorGroupModel(mathDoc);
		String type = parameter.getType();
		
		group.addAttribute("orientation", "vertical");
		
		Map<String, Dag> valueMap = new HashMap<String, Dag>();
		Map<String, Dag> unitMap = new HashMap<String, Dag>();
		Set<String> hiddenSet = new HashSet<String>();
		Dag value = parameter.getValue();
		if(value != null && value.getType() == 30 && value.getLength() > 0) {
			int count = value.getLength();
			for(int i = 0; i < count; i++) {
				Dag assign = value.getChild(i);
				Dag key = assign.getChild(0);
				Dag unit = null;
				String name = null;
				// the key is either a plain name or a name with modifiers
				if(key != null && key.getType() == 18) {
					Dag fname = key.getChild(0);
					if(fname.getType() == 8) {
						name = fname.getData();
						Dag fieldListNode = key.getChild(1);
						int count2 = fieldListNode.getLength();
						for(int j = 0; j < count2; j++) {
							Dag field = fieldListNode.getChild(j);
							if(field.getType() == 20) {
								String fieldName = field.getChild(0).getData();
								if(fieldName != null){ 
									if(fieldName.equals("displayunit")) {
										unit = field.getChild(1);
									} else if(fieldName.equals("visible")) {
										boolean visible = VmSyntaxTools.evalb(field.getChild(1), paramList);
										if(!visible) {
											hiddenSet.add(name);
										}
									}
								}
							}
						}
					}
				} else if (key != null && key.getType() == 8) {
					name = key.getData();
				}
				valueMap.put(name, assign.getChild(1));
				if(unit != null) {
					unitMap.put(name, unit);
				}
			}
		}

		// Merge and sort parameters
		for(VmModelParameter childParam : paramList) {
			String candName = childParam.getName();
			boolean found = false;
			// Only the presence of the member's name in the record value matters here; values were
			// already collected into valueMap above.
			for(int i = 0; value != null && i < value.getLength(); i++) {
				Dag candidate = value.getChild(i);
				if(candidate != null && candidate.getLength() > 0) {
					Dag candNameDag = candidate.getChild(0);
					if(candNameDag.getType() == 18 && candNameDag.getLength() > 0) {
						candNameDag = candNameDag.getChild(0);
					}
					if(candNameDag == null || candNameDag.getData() == null || !candNameDag.getData().equals(candName)) {
						continue;
					}
					found = true;
					break;
				}
			}
			
			// Make sure the default value has the values modelled in the configured record 
			if(!found || hiddenSet.contains(candName)) {
				continue;
			}
			
			if(valueMap.containsKey(candName)) {
				childParam = new VmModelParameter(candName, childParam.getType(), valueMap.get(candName), childParam.getComment());
				Dag displayUnit = unitMap.get(candName);
				if(displayUnit != null) {
					childParam.addExtraField("displayunit", displayUnit);
				}
			}
			
			if (isVisible(childParam, paramList, parameter != null ? parameter.getValue() : null)){
				VmInspectorGroupModel field = createParameterGroup(mathDoc, document, childParam, parameter, type);
				group.appendChild(field);
			}
		}
		
		// do no show the group if it is empty
		if(group.getChildCount() == 0) {
			group = null;
		}
		
		return group;
	}
	
	/**
	 * Create a VmInspectorGroupModel (combo box, numeric field, etc) for editing the value of a parameter or constant
	 */
	public VmInspectorGroupModel createParameterGroup(WmiMathDocumentModel mathDoc, VmDocumentModel document, VmModelParameter parameter, VmModelParameter parentRecordParameter, String modelClass) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		// Lays out a row of name, value field and, for simple values, a unit field. When the value
		// field is itself a group, the row turns vertical with a wider name and the unit field is
		// left out.
		VmInspectorGroupModel hGroup = new VmInspectorGroupModel(mathDoc);

		hGroup.addAttribute("orientation", "horizontal");
		hGroup.addAttribute("gap", 5);
		hGroup.addAttribute("left", 5);
		hGroup.addAttribute("top", 3);
		hGroup.addAttribute("bottom", 3);
		hGroup.addAttribute("right", 3);
		
		VmInspectorEditFieldModel name = new VmInspectorEditFieldModel(mathDoc);
		// With a model class, the display name comes from the parameter resources for that class.
		// Without one, the raw parameter name is used.
		String element = modelClass != null ? VmParameterResources.getParameterName(modelClass, parameter) : parameter.getName();
		name.setValue(element);
		
		if( StringTools.isJapaneseText( element ) ) {
			name.addAttribute("linebreak", "newline");
		}
		else {
			name.addAttribute("linebreak", "strict");
		}
		name.addAttribute( "preferredWidth", 60 );
		name.addAttribute( "editable", false );
		
		WmiModel valueField = createEditField(mathDoc, document, parameter, parentRecordParameter);
		WmiModel unitField = createUnitField(mathDoc, document, parameter, parentRecordParameter, hGroup);
		
		hGroup.appendChild(name);
		hGroup.appendChild(valueField);
		
		if(valueField instanceof VmInspectorGroupModel) {
			hGroup.addAttribute("orientation", "vertical");
			hGroup.addAttribute("top", 10);
			hGroup.addAttribute("left", 5);
			name.addAttribute("preferredWidth", 180);
		} else if(unitField != null) {
			hGroup.appendChild(unitField);
		}
		
		// Tooltip with the parameter description
		VmInspectorEditFieldModel comment = new VmInspectorEditFieldModel(mathDoc);
		String sComment = parameter.getComment();
	
		// Prefer the library description when there is one
		if(modelClass != null) {
			String parameterName = modelClass + "." + parameter.getName();
			VmModelicaLibrary library = VmModelicaLibrary.findLibrary(modelClass);
			if(library != null) {
				String desc = library.getParameterDescription(parameterName);
				if(desc != null) {
					sComment = desc;
				}
			}
		}
	
		if(sComment != null && sComment.length() > 0) {
			comment.setValue(sComment);
			comment.addAttribute("editable", false);
			comment.addAttribute("preferredWidth", 200);
			hGroup.setTooltip(comment);
		}
		
		return hGroup;
	}
	
	/**
	 * Overrides for state variables are keyed with a .start suffix, so x is looked up as x.start
	 * and x.start as itself. Without an icon the result is false.
	 */
	private boolean hasOverride(VmModelStateVariable variable) throws WmiNoReadAccessException {
		boolean result = false;
		
		String overrideName = variable.getName();
		if(!overrideName.endsWith(".start")) {
			overrideName += ".start";
		}
		
		if(_iconModel != null) {
			VmIconModel.VmIconAttributeSet attrs = (VmIconModel.VmIconAttributeSet) _iconModel.getAttributesForRead();
			List<VmSubmodel.VmModelOverride> overrides = attrs.getOverrides();
			if(overrides != null) {
				for(VmSubmodel.VmModelOverride o : overrides) {
					if(overrideName.equals(o.getKey())) {
						result = true;
						break;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a row of ignore, guess and enforce buttons, name, value and unit for one state
	 * variable. A matching .start override on the icon supplies the value, unit and initial
	 * condition type, which otherwise defaults to ignore.
	 */
	private VmInspectorGroupModel createVariableGroup(WmiMathDocumentModel mathDoc, VmDocumentModel document, VmModelStateVariable variable, String className) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		VmInspectorGroupModel groupModel = new VmInspectorGroupModel(mathDoc);

		groupModel.addAttribute("orientation", "horizontal");
		groupModel.addAttribute("gap", 5);
		groupModel.addAttribute("left", 5);
		groupModel.addAttribute("top", 3);
		groupModel.addAttribute("bottom", 3);
		groupModel.addAttribute("right", 3);
		groupModel.addAttribute("Justification", "both");
		
		// Check if there is an override
		VmModelOverride.InitialConditionType icType = VmModelOverride.InitialConditionType.Ignore;
		
		final String overrideName;
		String varName = variable.getName();
		if(!varName.endsWith(".start")) {
			overrideName = varName + ".start";
		} else {
			overrideName = varName;
		}
		if(_iconModel != null) {
			VmIconModel.VmIconAttributeSet attrs = (VmIconModel.VmIconAttributeSet)_iconModel.getAttributesForRead();
			List<VmSubmodel.VmModelOverride> overrideList = attrs.getOverrides();
			if(overrideList != null) {
				// The override is applied to a copy obtained with createCopy, not to the variable
				// in the list passed in.
				variable = variable.createCopy();

				for (VmSubmodel.VmModelOverride override : overrideList) {
					if (overrideName.equals(override.getKey())) {
						Dag units = override.getUnits();
						variable.setValue(override.getValue());
						if(units != null) {
							variable.setDisplayUnit(units);
						}
						icType = override.getInitialConditionType();
						break;
					}				
				}
			}
		}

		// Tooltip with the variable description
		VmInspectorEditFieldModel comment = new VmInspectorEditFieldModel(mathDoc);
		String sComment = variable.getComment();
		// The tooltip is only considered when the variable has its own comment. A library
		// description for className.variable then replaces that text.
		if(sComment != null && sComment.length() > 0) {
			String parameterName = className + "." + variable.getName();
			VmModelicaLibrary library = VmModelicaLibrary.findLibrary(className);
			if(library != null) {
				String desc = library.getParameterDescription(parameterName);
				if(desc != null) {
					sComment = desc;
				}
			}
			
			if(sComment != null) {				
				comment.setValue(sComment);
				comment.addAttribute("editable", false);
				comment.addAttribute("preferredWidth", 200);
				groupModel.setTooltip(comment);
			}
		}
		

		
		// Ignore, guess, and enforce button
		VmInspectorGroupModel igeGroup = createIGEgroup(mathDoc, overrideName, icType);
		groupModel.appendChild(igeGroup);
		
		// display name of the variable
		String varNameTemp = VmParameterResources.getVariableDisplayName(className, variable);
		final String varID = variable.getName();
		
		VmInspectorEditFieldModel name = new VmInspectorEditFieldModel(mathDoc);
		name.setValue(varNameTemp);
		name.addAttribute( "preferredWidth", 60 );
		name.addAttribute( "editable", false );
		name.addAttribute("linebreak", "strict");
		groupModel.appendChild(name);
		
		VmInspectorButtonModel ignoreButton = (VmInspectorButtonModel) igeGroup.getChild(0);
		VmInspectorButtonModel guessButton = (VmInspectorButtonModel) igeGroup.getChild(1);
		VmInspectorButtonModel enforceButton = (VmInspectorButtonModel) igeGroup.getChild(2);
		
		Dag value = variable.getValue();
		// Guess and enforce need a value to act on, so both are disabled when there is none.
		if(value == null || value.equals(DagConstants.EMPTY)) {
			guessButton.setEnabled(false);
			enforceButton.setEnabled(false);
		}
		
		// If the model is not mutable, disable any but the appropriate button
		if(!_isMutable) {
			ignoreButton.setEnabled(icType == VmModelOverride.InitialConditionType.Ignore);
			guessButton.setEnabled(icType == VmModelOverride.InitialConditionType.Guess);
			enforceButton.setEnabled(icType == VmModelOverride.InitialConditionType.Enforce);
		}
		
		// The value listener receives the ignore and guess buttons as well as the variable id and
		// the value property.
		VmModelOverrideUpdateListener valueListener = new VmModelOverrideUpdateListener(_iconModel, varID, "value", ignoreButton, guessButton, Category.Variable);

		// Value Field
		WmiModel valueField = VmComponentBuilder.createEditField(mathDoc, document, variable, null, valueListener);
		
		if(!_isMutable) {
			valueField.addAttribute( "editable", false );
		}
		
		valueField.addAttribute( "preferredWidth", 100 );
		groupModel.appendChild(valueField);

		VmModelOverrideUpdateListener unitListener = new VmModelOverrideUpdateListener(_iconModel, varID, "units", Category.Variable);

		// Unit Field
		WmiModel unitField = VmComponentBuilder.createUnitField(mathDoc, document, variable, unitListener);
		
		if(unitField != null) {
			unitField.addAttribute("preferredWidth", 60);
			unitField.addAttribute( "editable", false );
			unitField.addAttribute("linebreak", "strict");
			
			// For immutable models, a unit list is replaced by its selected item so only the
			// chosen unit is shown.
			if(!_isMutable && unitField instanceof VmInspectorListModel) {
				WmiAttributeSet attrs = ((VmInspectorListModel)unitField).getAttributesForRead();
				int idx = ((VmInspectorListModel.VmInspectorListAttributeSet)attrs).getSelectedIndex();
				WmiModel item = ((VmInspectorListModel)unitField).getChild(idx);
				if(item != null) {
					unitField = item;
					unitField.addAttribute( "editable", false );
				}
			}
			
			groupModel.appendChild(unitField);
		}
		
		return groupModel;
	}
	
	/**
	 * Creates a group containing three toggle buttons used for defining the start value handling for initial conditions
	 * 
	 * @param mathDoc  the document
	 * @param varName  the full name of the variable (or parameter)
	 * @param icType   the initial condition type - e.g. guess, ignore, enforce
	 * @return  a group containing the three toggle buttons
	 * @throws WmiNoWriteAccessException 
	 */
	private VmInspectorGroupModel createIGEgroup(WmiMathDocumentModel mathDoc, String varName, VmModelOverride.InitialConditionType icType) throws WmiNoWriteAccessException {
		VmInspectorGroupModel igeGroup = new VmInspectorGroupModel(mathDoc);
		VmInspectorButtonGroup buttonGroup = new VmInspectorButtonGroup();

		//group to hold the ignore/guess/enforce buttons
		igeGroup.addAttribute("orientation", "horizontal");
		igeGroup.addAttribute("gap", 0);
		igeGroup.addAttribute("left", 0);
		igeGroup.addAttribute("top", 2);
		igeGroup.addAttribute("bottom", 0);
		igeGroup.addAttribute("right", 0);
		
		addICstateButton(varName, igeGroup, buttonGroup, 0, icType == VmModelOverride.InitialConditionType.Ignore); //ignore
		addICstateButton(varName, igeGroup, buttonGroup, 1, icType == VmModelOverride.InitialConditionType.Guess);  //guess
		addICstateButton(varName, igeGroup, buttonGroup, 2, icType == VmModelOverride.InitialConditionType.Enforce);//enforce

		return igeGroup;
	}
	
    /**
     * Add a button to the button group and mutually exclusive button group
     * 
     * @param varName   the full name of the variable
     * @param parent    the parent inspector group
     * @param buttonGroup  the button group to contain the mutually exclusive buttons
     * @param index   determines which button to add, 0=ignore, 1=guess, 2=enforce
     * @param selected   if true, select the button
     * @throws WmiNoWriteAccessException 
     */
	private VmInspectorButtonModel addICstateButton(final String varName, VmInspectorGroupModel parent, VmInspectorButtonGroup buttonGroup, int index, boolean selected) throws WmiNoWriteAccessException {
	    WmiMathDocumentModel mathDoc = parent.getDocument();
	    
	    VmInspectorButtonModel ICButton = new VmInspectorButtonModel(mathDoc, "", VmInspectorButtonModel.ButtonType.IgnoreGuessEnforce);
	    ICButton.setIGEindex(index);

	    final VmModelOverrideUpdateListener listener = new VmModelOverrideUpdateListener(_iconModel, varName, "icType", Category.Variable);
	    ICButton.addButtonListener(new VmInspectorButtonListener() {
	        public void actionPerformed(VmInspectorButtonModel newModel) {
	            VmInspectorButtonGroup groupModel = newModel.getButtonGroup();
	            if (groupModel != null) {
	                groupModel.setSelected(newModel, true);
	                // new selection so update the model document
	                listener.notifyUpdate(newModel);
	        		_docView.repaint();
	            }
	        }
	        
	    	public void stateChanged() {
			}
	    });
	    
	    parent.appendChild(ICButton);
	    
	    //button group (user can only select one of ignore/guess/enforce)
	    buttonGroup.addButton(ICButton);
	    if (selected) {
	        // default type
	        buttonGroup.setSelected(ICButton, true);
	    }
	    
	    return ICButton;
	}
	
	/**
	 * If the parameter's type is not in the document, it is loaded from its library and an error
	 * is logged. The result is non-null only for a submodel of the record type that has no
	 * enumerations.
	 */
	private List<VmModelParameter> getRecordParameters(VmDocumentModel document, VmModelParameter parameter) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		List<VmModelParameter> parameters = null;
		String type = parameter.getType();
		VmSubmodel submodel = document.getSubmodel(type);
		if(submodel == null) {
			VmModelicaLibrary library = VmModelicaLibrary.findLibrary(type);
			try {
				submodel = library != null ? library.insertLibraryModel(document, type, true) : null;
				WmiConsoleLog.logMessage(WmiMessageSeverity.ERROR, VmParameterInspector.class, "Type " + type + " missing from the document.  Loaded during creation of the parameter inspector");
			} catch (IOException e) {
				WmiErrorLog.log(e);
			}
		}
		
		if (submodel != null) {
			VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet) submodel.getAttributesForRead();
			
			// Only a submodel of type 6 without enumerations supplies record parameters
			if(attrs.getEnumerations() == null) { 
				if(attrs.getType() == VmSubmodel.RECORD_TYPE_INDEX) {
					parameters = attrs.getParameters();
				}
			}
		}
		return parameters;
	}
	
	/**
	 * Record members are addressed as record.member, for example gear.ratio, so the listener
	 * writes to the right field. The listener targets the icon when one is shown and the submodel
	 * otherwise.
	 */
	private WmiModel createEditField(WmiMathDocumentModel doc, VmDocumentModel document, VmModelParameter parameter, VmModelParameter parentRecordParameter) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		String fieldName = parameter.getName();
		
		if (parentRecordParameter != null) {
			String recordName = parentRecordParameter.getName();
			fieldName = recordName + "." + fieldName;
		}
		
		WmiAbstractArrayCompositeModel model = _iconModel != null ? _iconModel : _submodel;
		WmiModel editModel = VmComponentBuilder.createEditField(doc, document, parameter, parentRecordParameter,
				new VmParameterUpdateListener(model, fieldName, "value", _sync));
		
		if (editModel != null) {
			// For library models or disabled editing, a list is reduced to its selected edit
			// field. Library models then make it read-only, while disabled editing only disables
			// it.
			if(_isLibrary || !_isEnabled) {
				if(editModel instanceof VmInspectorListModel) {
					int selectedIndex = ((VmInspectorListModel)editModel).getSelectedIndex();
					if(selectedIndex >= 0) {
						WmiModel child = ((VmInspectorListModel)editModel).getChild(selectedIndex);
						if(child instanceof VmInspectorEditFieldModel) {
							editModel = child;
						}
					}
				}
				
				if(editModel instanceof VmInspectorEditFieldModel) {
					if(_isLibrary) {
						editModel.addAttribute("editable", false);
					} else if(!_isEnabled) {
						editModel.addAttribute("enabled", false);
					}
				}
			}

			// Edit fields get a minimum width of 100 and a maximum width of 150. Other models get
			// width 100 and then width 150, so the second setting wins.
			String widthKey = editModel instanceof VmInspectorEditFieldModel ? "minwidth" : "width";
			editModel.addAttribute(widthKey, 100);
			widthKey = editModel instanceof VmInspectorEditFieldModel ? "maxWidth" : "width";
			editModel.addAttribute(widthKey, 150);
			editModel.addAttribute("linebreak", "newline");
		}
		
		return editModel;
	}

	/**
	 * Builds the unit field with a listener on the unit property and sets the row's justification
	 * by field kind: both for lists, columns for edit fields.
	 */
	public WmiModel createUnitField(WmiMathDocumentModel doc, VmDocumentModel document, VmModelParameter parameter, VmModelParameter parentRecordParameter, VmInspectorGroupModel group) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		WmiModel commonEditModel = null;
		
		String fieldName = parameter.getName();
		if (parentRecordParameter != null) {
			String recordName = parentRecordParameter.getName();
			fieldName = recordName + "." + fieldName;
		}
		
		WmiAbstractArrayCompositeModel model = _iconModel != null ? _iconModel : _submodel;
		commonEditModel = VmComponentBuilder.createUnitField(doc, document, parameter, new VmParameterUpdateListener(model, fieldName, "unit", _sync));
		
		if(commonEditModel instanceof VmInspectorListModel) {
			group.addAttribute("Justification", "both");
		} else if(commonEditModel instanceof VmInspectorEditFieldModel) {
			group.addAttribute("Justification", "columns");
		}
		
		// Determine whether the value is unitless
		boolean test = true;
		Dag value = parameter.getValue();
		VmNavigationToolbar navToolbar = VisualModelerFrameWindow.getNavigationToolbar();
		if(navToolbar != null && value != null) {
			String path = navToolbar.getActiveComponentPath();
			if(_iconModel != null) {
				path += "." + _iconModel.getComponentName();
			}
			test = VmSyntaxTools.isUnitless(document, value, path, fieldName);
		}

		if (commonEditModel != null) {
			
			// A list is also reduced to its selected edit field when isUnitless reports false. The
			// final attributes set width 80 and mark the field non-editable in every case.
			if(_isLibrary || !_isEnabled || !test) {
				if(commonEditModel instanceof VmInspectorListModel) {
					int selectedIndex = ((VmInspectorListModel)commonEditModel).getSelectedIndex();
					if(selectedIndex >= 0) {
						WmiModel child = ((VmInspectorListModel)commonEditModel).getChild(selectedIndex);
						if(child instanceof VmInspectorEditFieldModel) {
							commonEditModel = child;
						}
					}
				}
				
				if( commonEditModel instanceof VmInspectorEditFieldModel) {
					if(_isLibrary) {
						commonEditModel.addAttribute( "editable", false );
					} else if(!_isEnabled) {
						commonEditModel.addAttribute( "enabled", false );
					}
					
				}
			}
			commonEditModel.addAttribute("width", 80);
			commonEditModel.addAttribute( "editable", false );
		}
		
		return commonEditModel;				
	}
	
	public JPanel getContentPanel() {
		return this;
	}
	
	/**
	 * Renders the MathML under a write lock and releases the lock only if it was taken. A null
	 * image is returned when rendering logs an exception.
	 */
	public Image prepareImage( String mathML, WmiMathDocumentView view, boolean extendimagetoleft, boolean top ) {
		Image image = null;
		WmiMathDocumentModel model = (WmiMathDocumentModel) view.getModel();
        boolean hasWriteLock = WmiModelLock.writeLock( model, true );
		try
		{
			image = WmiMathViewUtil.renderMathML( mathML, view, 2, false );
		}
		catch( WmiNoReadAccessException e )
		{
			WmiErrorLog.log( e );
		}
		catch( WmiNoWriteAccessException e )
		{
			WmiErrorLog.log( e );
		}
		finally
		{
            if (hasWriteLock) {
                WmiModelLock.writeUnlock( model );
            }
		}
		return image;
	}

	/**
	 * Recursive scan that returns true when any name node, at this level or below, needs the full
	 * parameter list to simplify. For example, fill(0, n) is true because of the name fill, while
	 * 2*k alone is false.
	 */
	private boolean applyFullSimplification(Dag dag) {
		boolean result = false;
		if(dag != null) {
			int numChildren = dag.getLength();
			for(int i = 0; i < numChildren; i++) {
				Dag child = dag.getChild(i);
				if(applyFullSimplification(child)) {
					result = true;
					break;
				}
			}
			
			// names that need the full parameter list to simplify
			if(dag.getType() == 8) {
				String name = dag.getData();
				if(name.contains("msim/")) { 
					result = true;
				} else if(name.equals("range") || name.equals("in") || name.equals("reduce") || name.equals("Modelica.Utilities.Strings.substring") ||	
						name.equals("piecewise") || name.equals("fill") || name.equals("zeros") || name.equals("ones")) {
					result = true;
				}
			}
			
			
		}
		return result;
	}

	
	
	
	/**
	 * Prepare a set of local parameters. This list must be prepared to be fed into a parameter simplification mechanism.
	 */
	public static List<VmModelParameter> generateFullParamList(VmDocumentView docView, VmIconModel iconModel) throws WmiNoReadAccessException {
		ArrayList<VmModelParameter> result = new ArrayList<VmModelParameter>();
		WmiCompositeModel parentCandidate = iconModel.getParent();
		if(parentCandidate instanceof VmDiagramModel) {
			VmDiagramModel iconDiagram = (VmDiagramModel)parentCandidate;
			if(docView != null) {
				String systemContext = docView.getDiagramContext();
				if(systemContext != null) {
					if(systemContext.length() > 0) {
						VmIconModel subIcon = getIcon(docView, systemContext);
						if(subIcon != null) {
							addParameters(subIcon, result, false);
						}
					} else {
						parentCandidate = iconDiagram.getParent();
						if(parentCandidate instanceof VmSubmodel) {
							addParameters((VmSubmodel)parentCandidate, null, result);
						}
					}
				}
			}
			int numChildren = iconDiagram.getChildCount();
			for (int i = 0; i < numChildren; i++) {
				WmiModel child = iconDiagram.getChild(i);
				if (child instanceof VmIconModel) {
					VmIconModel iconChild = (VmIconModel) child;
					addParameters(iconChild, result, true);
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns a new list holding only the entries whose protected field is the name true. A null
	 * input gives an empty list.
	 */
	public static List<VmModelParameter> extractProtectedParameters(List<VmModelParameter> allParameters) {
		List<VmModelParameter> result = new ArrayList<VmModelParameter>();
		
		if(allParameters != null) {
			for(VmModelParameter model : allParameters) {
				Dag dag = model.get("protected");
				if(dag != null && DagUtil.isNameNamed(dag, "true")) {
					result.add(model);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Finds the icon at the given dotted component path, starting from the Main submodel.
	 */
	private static VmIconModel getIcon(VmDocumentView docView, String systemContext) throws WmiNoReadAccessException {
		VmIconModel result = null;
		VmDocumentModel document = (VmDocumentModel)docView.getModel();
		VmSubmodel rootModel = document.getSubmodel("Main");
		while(systemContext != null && rootModel != null) {
			String remainder = null;
			int index = systemContext.indexOf(".");
			if(index > 0) {
				remainder = systemContext.substring(index + 1);
				systemContext = systemContext.substring(0, index);
			}
			
			VmDiagramModel diagram = rootModel.getDiagramCanvas();
			int numChildren = diagram.getChildCount();
			for (int i = 0; i < numChildren; i++) {
				WmiModel child = (WmiModel) diagram.getChild(i);
				if (child instanceof VmIconModel) {
					VmIconModel iconChild = (VmIconModel) child;
					String id = iconChild.getComponentName();
					if (id.equals(systemContext)) {
						if (remainder == null) {
							result = iconChild;
							break;
						} else {
							rootModel = document.getSubmodel(iconChild.getModelName());
							break;
						}
					}
				}
			}
			
			systemContext = remainder;
		}
		
		return result;
	}
	
	/**
	 * Adds the submodel's parameters first and its constants second, all under the same prefix.
	 */
	private static void addParameters(VmSubmodel submodel, String prefix, List<VmModelParameter> paramList) throws WmiNoReadAccessException {
		VmSubmodelAttributeSet attrs = (VmSubmodelAttributeSet) submodel.getAttributesForRead();
		addParameters(prefix, attrs.getParameters(), paramList);
		addParameters(prefix, attrs.getConstants(), paramList);
	}
	
	/**
	 * Appends each parameter unless its name is already present. With a prefix, a copy renamed
	 * prefix.name is added. When choicesAllMatching is true and the value names a library class,
	 * that class becomes the copy's type.
	 */
	private static void addParameters(String prefix, List<VmModelParameter> parameters, List<VmModelParameter> paramList) {
		if(parameters != null) {
			for(VmModelParameter p : parameters) {
				
				String choicesVar = null;
				Dag dag = p.get("choicesAllMatching");
				if(dag != null && DagUtil.isNameNamed(dag, "true")) {
					String s = p.getValue().getData();
					if(s != null) {
						VmModelicaLibrary lib = VmModelicaLibrary.findLibrary(s);
						if(lib != null) {
							choicesVar = s;
						}
					}
				}
				
				if(prefix != null) {
					VmModelParameter nestedParam = p.createCopy();
					String name = nestedParam.getName();
					nestedParam.setName(prefix + "." + name);
					if(choicesVar != null) {
						nestedParam.setType(choicesVar);
					}
					if(!contains(paramList, nestedParam.getName())) {
						paramList.add(nestedParam);
					}
				} else {
					if(!contains(paramList, p.getName())) {
						paramList.add(p);
					}
				}
			}
		}
	}
	
	/**
	 * Exact name match. A null list or null name gives false.
	 */
	private static boolean contains(List<VmModelParameter> paramList, String fieldName) {
		boolean result = false;
		if(paramList != null) {
			for(VmModelParameter param: paramList) {
				String name = param.getName();
				if(fieldName != null && fieldName.equals(name)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Adds the icon's parameters, then those of its class submodel.
	 */
	private static void addParameters(VmIconModel iconModel, List<VmModelParameter> paramList, boolean searchSubstack) throws WmiNoReadAccessException {
		List<VmModelParameter> paras = iconModel.getParameters();
		String prefix = searchSubstack ? iconModel.getComponentName() : null;
		addParameters(prefix, paras, paramList);
		// Scan the class submodel as well
		VmDocumentModel document = (VmDocumentModel) iconModel.getDocument();
		final String className = iconModel.getModelName();
		VmSubmodel submodel = document.getSubmodel(className);	
		if(submodel != null) {
			addParameters(submodel, prefix, paramList);
		}
	}
	
	
	/**
	 * Adds one section of override rows. Each override name, minus any .start suffix, is split at
	 * its last dot into a component path and an attribute. For example, body.frame.r.start gives
	 * path body.frame and attribute r, and the row goes into a subgroup for that path. Names
	 * without a dot go directly into the section.
	 */
	private void populateNestedModifications(VmDocumentModel document, WmiMathDocumentModel mathDoc, List<? extends VmSubmodel.VmModelProperty> overrides, Category category) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		if(overrides != null && overrides.size() > 0) {
			
			String titleKey;
			if(category == Category.Parameter) {
				titleKey = "Nested_Parameter_Modifications";				
			} else if(category == Category.Variable) {
				titleKey = "Nested_IC_Modifications";
			} else {
				titleKey = "Defunct_Modifications";
			}
			String groupName = _InspectorPkg.getStringForKey(titleKey);
			ParameterInspectorGroupModel parentGroup = createCollapsibleSection(mathDoc, groupName);
			parentGroup.addAttribute("collapsed", false);			
			mathDoc.appendChild(parentGroup);
			Map<String, VmInspectorGroupModel> groupMap = new TreeMap<String, VmInspectorGroupModel>();
			groupMap.put("", parentGroup);
			
			for(VmSubmodel.VmModelProperty o : overrides) {
				String componentPath = o.getName();
				if(componentPath.endsWith(".start")) {
					componentPath = componentPath.substring(0, componentPath.length() - ".start".length());
				}
				String key = null;
				String attribute = componentPath;
				int index = componentPath.lastIndexOf(".");
				if(index > 0) {
					attribute = componentPath.substring(index + 1);
					key = componentPath.substring(0, index);
				}
				
				VmInspectorEditFieldModel name = new VmInspectorEditFieldModel(mathDoc);

				// Use the display name from the class of the nested component when it can be found
				WmiAbstractArrayCompositeModel model = _iconModel != null ? _iconModel : _submodel;
				// When the class of the nested component can be found, the attribute is shown with
				// that class's parameter or variable display name instead of the raw name.
				if(model != null && key != null) {
					String modelClass = getClassName(model, key);
					if(modelClass != null) {
						if(category == Category.Parameter) {
							attribute = VmParameterResources.getParameterName(modelClass, o);
						} else if(category == Category.Variable) {
							attribute = VmParameterResources.getVariableDisplayName(modelClass, o);
						}
					}
				}

				VmInspectorGroupModel field = new VmInspectorGroupModel(mathDoc);
				field.addAttribute("orientation", "horizontal");
				field.addAttribute("Justification", "inline");
				field.addAttribute("left", 15);
				field.addAttribute("gap", 5);
				
				VmInspectorButtonModel ignoreButton = null;
				VmInspectorButtonModel guessButton = null;
				VmInspectorButtonModel enforceButton = null;
				
				// Only mutable models get ignore, guess and enforce buttons on variable overrides.
				// A property that is not an override starts as ignore. Guess and enforce are
				// disabled without a value.
				if(category == Category.Variable && _isMutable) {
					VmSubmodel.VmModelOverride.InitialConditionType icType;
					if(o instanceof VmSubmodel.VmModelOverride) {
						VmSubmodel.VmModelOverride override = (VmSubmodel.VmModelOverride)o;
						icType = override.getInitialConditionType();
					} else {
						icType = VmSubmodel.VmModelOverride.InitialConditionType.Ignore;
					}
					VmInspectorGroupModel igeGroup = createIGEgroup(mathDoc, o.getName(), icType);
					field.appendChild(igeGroup);
					ignoreButton = (VmInspectorButtonModel) igeGroup.getChild(0);
					guessButton = (VmInspectorButtonModel) igeGroup.getChild(1);
					enforceButton = (VmInspectorButtonModel) igeGroup.getChild(2);

					Dag value = o.getValue();
					if(value == null || value.equals(DagConstants.EMPTY)) {
						guessButton.setEnabled(false);
						enforceButton.setEnabled(false);
					}
				}
				
				
				name.setValue(attribute);
				name.addAttribute( "editable", false );

				field.appendChild(name);
				
				// Value Field

				WmiModelLock.readLock(document, true);
				WmiModel valueField;
				try {
					valueField = VmComponentBuilder.createEditField(mathDoc, document, o, null, new VmModelOverrideUpdateListener(_iconModel, componentPath, "value", ignoreButton, guessButton, category));
					if(valueField != null && !_isMutable) {
						valueField.addAttribute("editable", false);
					}
				} finally {
					WmiModelLock.readUnlock(document);
				}

				
				if(valueField != null) {
					field.appendChild(valueField);
				}
				// A unit field is only attempted for properties with a type.
				if(o.getType() != null) {
					WmiModel unitField = VmComponentBuilder.createUnitField(mathDoc, document, o, new VmModelOverrideUpdateListener(_iconModel, componentPath, "units", ignoreButton, guessButton, category));
					if(unitField != null) {
						unitField.addAttribute("width", 80);
						unitField.addAttribute( "editable", false );
						unitField.addAttribute("linebreak", "strict");
						field.appendChild(unitField);
						if(!_isMutable) {
							unitField.addAttribute( "editable", false );
						}
					}
				}
				
				
				// Mutable icons get a revert button on every override. Parameter overrides also
				// get a button that turns the override into a new class parameter.
				if(_iconModel != null && _isMutable) {
					// Add the revert modification button
					String tooltip = _InspectorPkg.getStringForKey("Revert_Modification");
					VmProjectManagerButtonModel revertButton = new VmProjectManagerButtonModel(mathDoc, "revert_modification.png", tooltip, VmInspectorButtonModel.ButtonType.Plain);
					RevertModificationButtonListener revertListener = new RevertModificationButtonListener(o);
					revertButton.addButtonListener(revertListener);
					field.appendChild(revertButton);
					
					
					// Add the parameterize modification button for parameters
					if(category == Category.Parameter) {
						tooltip = _InspectorPkg.getStringForKey("Parameterize_Modification");
						VmProjectManagerButtonModel parameterizeButton = new VmProjectManagerButtonModel(mathDoc, "parameterize_modification.png", tooltip, VmInspectorButtonModel.ButtonType.Plain);
						ParameterizeModificationButtonListener parameterizeListener = new ParameterizeModificationButtonListener(o);
						parameterizeButton.addButtonListener(parameterizeListener);
						field.appendChild(parameterizeButton);
					}
				}

				if(key == null) {
					parentGroup.appendChild(field);
				} else {
					// Subgroups are created on first use of a path and then reused for later
					// overrides with the same path.
					VmInspectorGroupModel group = groupMap.get(key);
					if(group == null) {
						group = createSubgroup(parentGroup.getDocument(), groupMap, key);
					}
					group.appendChild(field);
				}
			}
		}
	}
	
	/**
	 * Returns the class name of the component at the given dotted path below the model.
	 */
	private String getClassName(WmiModel model, String componentPath) throws WmiNoReadAccessException {
		String result = null;
		VmSubmodel submodel = null;
		if(model instanceof VmIconModel) {
			VmDocumentModel document = (VmDocumentModel)model.getDocument();
			submodel = document.getSubmodel(((VmIconModel)model).getModelName());
		} else if(model instanceof VmSubmodel) {
			submodel = (VmSubmodel)model;
		}
		
		if(submodel != null) {
			int index = componentPath.indexOf(".");
			if(index > 0) {
				VmIconModel icon = submodel.getDiagramCanvas().getIcon(componentPath.substring(0, index));
				if(icon != null) {
					result = getClassName(icon, componentPath.substring(index + 1));
				}
			} else {
				VmIconModel icon = submodel.getDiagramCanvas().getIcon(componentPath);
				if(icon != null) {
					result = icon.getModelName();
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Creates the group for the nested component at the given path and registers it in the group map.
	 */
	private VmInspectorGroupModel createSubgroup(WmiMathDocumentModel mathDoc, Map<String, VmInspectorGroupModel> groupMap, String key) throws WmiNoWriteAccessException, WmiNoReadAccessException {
		// Registers the subgroup under its path and appends it to the section registered under the
		// empty key. Its label joins formatted path segments with arrows, for example a.b.c gives
		// a→b→c.
		VmInspectorGroupModel group = new ParameterInspectorGroupModel(mathDoc, key);
		group.addAttribute("Justification", "columns");
		group.addAttribute("top", 0);
		group.addAttribute("left", 15);
		groupMap.put(key, group);
		groupMap.get("").appendChild(group);
		
		// build the path label with arrows between the component names
		StringBuffer path = new StringBuffer();
		String remainder = key;
		int index = remainder.indexOf(".");
		while(index > 0) {
			if(path.length() > 0) {
				path.append("\u2192");
			}
			path.append(VmParameterResources.formatComponentName(remainder.substring(0, index)));
			remainder = remainder.substring(index + 1);
			index = remainder.indexOf(".");
		}
		if(remainder.length() > 0) {
			if(path.length() > 0) {
				path.append("\u2192");
			}
			path.append(VmParameterResources.formatComponentName(remainder));
		}
		
		VmInspectorEditFieldModel label = new VmInspectorEditFieldModel(mathDoc);
		label.setValue(_InspectorPkg.getStringForKey("Nested_Component_Label", path.toString()));
		label.addAttribute("editable", false);
		group.appendChild(label);
		
		return group;
	}
	
	/**
	 * Keeps the inspector layout in step with the scroll pane size.
	 */
	private class InspectorResizeListener extends ComponentAdapter {
		
		public void componentResized(ComponentEvent e) {
			if(_docView != null) {
				_docView.layoutView();
			}
		}
		
	}
	
	/**
	 * Removes the icon override whose name equals the property's name, then publishes the change
	 * as an undoable update named by getUndoName and rebuilds the inspector. Diagnostics run under
	 * the same write lock whether or not a match was removed.
	 */
	private class RevertModificationButtonListener implements VmInspectorButtonListener {
		protected VmSubmodel.VmModelProperty _property;
		
		private RevertModificationButtonListener(VmSubmodel.VmModelProperty property) {
			_property = property;
		}
		
		protected String getUndoName() {
			return _InspectorPkg.getStringForKey("Revert_Modification");
		}
		
		/**
		 * The attribute set is written back with setAttributes after the removal, so the icon
		 * registers the change before the update.
		 */
		public void actionPerformed(VmInspectorButtonModel button) {
			// First lets find the override that matches
			if(_iconModel != null) {
				VmDocumentModel document = (VmDocumentModel)_iconModel.getDocument();
				WmiModelLock.writeLock(document, true);
				try {
					WmiAttributeSet attrs = _iconModel.getAttributes();
					if(attrs instanceof VmIconModel.VmIconAttributeSet) {
						List<VmModelOverride> overrideList = ((VmIconModel.VmIconAttributeSet)attrs).getOverrides();
						if(overrideList != null) {
							String key = _property.getName();
							VmModelOverride match = null;
							for(VmModelOverride o : overrideList) {
								if(o.getName().equals(key)) {
									match = o;
									break;
								}
							}
							
							if(match != null) {
								if(overrideList.remove(match)) {
									_iconModel.setAttributes(attrs);
									document.update(getUndoName());
									syncCompleteNotify();
								}
							}
						}
					}
					
					VmDiagnosticsTest.runDiagnostics(document);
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
		}
		
		public void stateChanged() {
		}
	}
	
	/**
	 * Replaces a nested parameter override with a new parameter of the icon's class. The dialog
	 * does the model changes. Only when it returns a parameter is the original override then
	 * removed through the parent's revert logic, inside the same undoable edit.
	 */
	private class ParameterizeModificationButtonListener extends RevertModificationButtonListener {
		
		private ParameterizeModificationButtonListener(VmSubmodel.VmModelProperty property) {
			super(property);
		}
		
		protected String getUndoName() {
			return _InspectorPkg.getStringForKey("Parameterize_Modification");
		}
		
		public void actionPerformed(VmInspectorButtonModel button) {
			if(_iconModel != null) {
				boolean needsUpdate = false;
				WmiMathDocumentModel document = _iconModel.getDocument();
				String undoName = getUndoName();
				// The undoable edit is opened before the dialog and closed after the optional
				// revert, so both changes are grouped under one undo name. It is closed even when
				// nothing changed.
				document.startUndoableEdit(undoName);
				WmiModelLock.writeLock(document, true);
				try {
					ParamterizeModicationDialog dialog = new ParamterizeModicationDialog();
					dialog.setVisible(true);
					VmSubmodel.VmModelParameter parameter = dialog.getParameter();
					if(parameter != null) {
						needsUpdate = true;
					}
				} finally {
					WmiModelLock.writeUnlock(document);
				}
				if(needsUpdate) {
					super.actionPerformed(button);
				}
				document.endUndoableEdit();
			}
		}
		
		public void stateChanged() {
		}
		
		/**
		 * Asks for the new parameter's name and applies the change in okAction. The dialog closes
		 * only when every step succeeded.
		 */
		private class ParamterizeModicationDialog extends VmDialog {
		    private static final long serialVersionUID = 1L;
		    private VmModelParameter _parameter = null;
		    private JTextField _field;
		    
		    private ParamterizeModicationDialog() {
		        super(VisualModelerFrameWindow.getInstance());
		        setTitle(getDialogTitle());
		        layoutDialog();
		    }
		    
			@Override
			protected void addComponents() {
		        setLayout(new BorderLayout());
		        
		        WmiDialogLabel label = createLabel(getDialogMessage());
		        Container content = getContentPane();
		        content.add(label, BorderLayout.NORTH);
		        
		        _field = new JTextField();
		        _field.setColumns(TEXT_FIELD_COLUMNS);
		        _field.addKeyListener(new VmNameValidator.VmInputListener());
		        
		        content.add(_field, BorderLayout.CENTER);
		        content.add(createDefaultButtonsPanel(), BorderLayout.SOUTH);
			}

			protected String getDialogTitle() {
				return "parameterize_modification_title";
			}
			
			protected String getDialogMessage() {
				return "parameterize_modification_message";
			}

			protected String getResourcePath() {
				return RESOURCES;
			}
			
			/**
			 * If the name is accepted, it copies the overridden parameter, renames it and clears
			 * its display name. It then points the nested component at the new name, adds the
			 * parameter to the icon's class, re-resolves every icon of that class, and sets this
			 * icon's new parameter to the override's value.
			 */
			protected void okAction() {
				boolean goodToGo = false;
				if(_iconModel != null) {
					String parameterName = _field.getText();
					VmDocumentModel document = (VmDocumentModel)_iconModel.getDocument();
					WmiModelLock.writeLock(document, true);
					try {
						if (isValidParameterName(parameterName)) {
							VmSubmodel.VmModelParameter parameter = getParameterValue(_iconModel, _property.getName());
							parameter.setName(parameterName);
							parameter.set("displayName", null);
							
							String modelName = _iconModel.getModelName();
							VmSubmodel submodel = document.getSubmodel(modelName);
							if(submodel != null) {
								updateComponent(submodel, _property.getName(), parameter);
								VmSubmodel.VmSubmodelAttributeSet subAttrs = (VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributes();
								List<VmSubmodel.VmModelParameter> subParams = subAttrs.getParameters();
								if(subParams == null) {
									subParams = new ArrayList<VmSubmodel.VmModelParameter>();
									subAttrs.setParameters(subParams);
								}
								subParams.add(parameter);
								submodel.setAttributes(subAttrs);
								
								
								resyncComponents(modelName);
								
								// Now we need to replace the value in this parameter with the new one. 
								List<VmSubmodel.VmModelParameter> parameters = _iconModel.getParameters();
								if(parameters != null) {
									for(VmSubmodel.VmModelParameter p : parameters) {
										if(parameterName.equals(p.getName())) {
											Dag value = _property.getValue();
											p.setValue(value);
											break;
										}
									}
								}
								
								document.update(null);
								_parameter = parameter;
								goodToGo = true;
							}
						}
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
				if(goodToGo) {
					super.okAction();
				}
			}
			
			public VmSubmodel.VmModelParameter getParameter() {
				return _parameter;
			}
			
			
			/**
			 * Validates the name as a parameter of the icon's class submodel. Without that
			 * submodel the name is rejected.
			 */
			private boolean isValidParameterName(String parameterName) throws WmiNoReadAccessException {
				boolean result = false;
				
				VmDocumentModel document = (VmDocumentModel)_iconModel.getDocument();
				VmSubmodel submodel = document.getSubmodel(_iconModel.getModelName());
				if (submodel != null) {
					result = VmNameValidator.acceptName(document, submodel, VmNameValidator.NameType.Parameter, parameterName, null, true);
				}
				return result;
			}
			
			/**
			 * Resolves a dotted field through component diagrams. For r1.R, it finds component r1
			 * in the icon's class diagram and returns a copy of its parameter R. Returns null when
			 * a component or parameter is missing.
			 */
			private VmSubmodel.VmModelParameter getParameterValue(VmIconModel iconModel, String field) throws WmiNoReadAccessException {
				VmSubmodel.VmModelParameter result = null;
				
				int index = field.indexOf(".");
				if(index > 0) {
					// If there is a component in the name, it is a submodel
					String modelName = iconModel.getModelName();
					VmSubmodel submodel = ((VmDocumentModel)iconModel.getDocument()).getSubmodel(modelName);
					if(submodel != null) {
						VmDiagramModel diagram = submodel.getDiagramCanvas();
						String componentName = field.substring(0, index);
						VmIconModel targetIcon = diagram.findComponent(componentName);
						if(targetIcon != null) {
							result = getParameterValue(targetIcon, field.substring(index + 1));
						}
					}
				} else {
					// This is a parameter on the icon model
					List<VmSubmodel.VmModelParameter> parameters = iconModel.getParameters();
					for(VmSubmodel.VmModelParameter p : parameters) {
						if(field.equals(p.getName())) {
							result = p.createCopy();
							break;
						}
					}

				}
				
				return result;
			}
			
			
			/**
			 * For comp.x, component comp's parameter x gets the new parameter name as its value
			 * and loses any displayunit. For comp.sub.x, comp gets a new override sub.x with that
			 * reference. A field without a dot changes nothing.
			 */
			private void updateComponent(VmSubmodel submodel, String field, VmSubmodel.VmModelParameter parameter) throws WmiNoReadAccessException, WmiNoWriteAccessException {
				Dag referenceDag = DagUtil.createNameDag(parameter.getName());
				int index = field.indexOf(".");
				if(index > 0) {
					// If there is a component in the name, it is a submodel
					VmDiagramModel diagram = submodel.getDiagramCanvas();
					String componentName = field.substring(0, index);
					field = field.substring(index + 1);
					
					VmIconModel targetIcon = diagram.findComponent(componentName);
					if(targetIcon != null) {
						VmIconModel.VmIconAttributeSet attrs = (VmIconModel.VmIconAttributeSet)targetIcon.getAttributes();
						if(field.indexOf(".") < 0) {
							List<VmModelParameter> subParams = attrs.getParameters();
							if(subParams != null) {
								for(VmModelParameter p : subParams) {
									if(field.equals(p.getName())) {
										p.setValue(referenceDag);
										Map<String, Dag> extraFields = p.getExtraFields();
										if(extraFields != null) {
											extraFields.remove("displayunit");
										}
										break;
									}
								}
							}
						} else {
							VmModelOverride newOverride = new VmModelOverride(field, referenceDag);
							newOverride.setType(parameter.getType());
							List<VmSubmodel.VmModelOverride> overrideList = attrs.getOverrides();
							if(overrideList == null) {
								overrideList = new ArrayList<VmSubmodel.VmModelOverride>();
								attrs.setOverrides(overrideList);
							}
							overrideList.add(newOverride);
						}
						
						targetIcon.setAttributes(attrs);
					}
				}
			}
			
			/**
			 * Starts at Main so that icons of the class anywhere in the hierarchy re-resolve their
			 * parameters.
			 */
			private void resyncComponents(String modelName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
				VmDocumentModel document = (VmDocumentModel)_iconModel.getDocument();
				VmSubmodel submodel = document.getSubmodel("Main");
				resyncComponents(submodel, modelName);
			}
			
			/**
			 * Depth-first walk through each icon's class submodel, calling resolveParameters on
			 * every icon whose class is modelName.
			 */
			private void resyncComponents(VmSubmodel testModel, String modelName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
				VmDiagramModel diagram = testModel.getDiagramCanvas();
				int numChildren = diagram.getChildCount();
				for (int i = 0; i < numChildren; i++) {
					WmiModel child = diagram.getChild(i);
					if(child instanceof VmIconModel) {
						// Resolve icons of the class and descend into their submodels
						VmIconModel iconModel = (VmIconModel)child;
						if(modelName.equals(iconModel.getModelName())) {
							iconModel.resolveParameters();
						}
						VmSubmodel subModel = ((VmDocumentModel)testModel.getDocument()).getSubmodel(iconModel.getModelName());
						if(subModel != null) {
							resyncComponents(subModel, modelName);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Section group that remembers its section name so that expanding or collapsing it can be
	 * stored in the source document view.
	 */
	private class ParameterInspectorGroupModel extends VmInspectorGroupModel {
		private String _sectionName;
		
		public ParameterInspectorGroupModel(WmiMathDocumentModel document, String sectionName) {
			super(document);
			_sectionName = sectionName;
		}
		
		public String getSectionName() {
			return _sectionName;
		}
		
		/**
		 * Flips the stored collapsed state only when a state was already recorded for this
		 * section, then toggles the group itself.
		 */
		public void toggleExpandGroup() {
			if(_sourceDoc != null) {
				Boolean current = _sourceDoc.getModelSettingsCollapsed(_sectionName);
				if(current != null) {
					_sourceDoc.setModelSettingsCollapsed(_sectionName, !current.booleanValue());
				}
			}
			super.toggleExpandGroup();
		}
	}
	
	/**
	 * Applies a rename typed into the Name field. It locks the source and inspector documents,
	 * validates the trimmed name, and on success registers the new name, renames the icon,
	 * unregisters the old name and publishes an undoable update. The field is always reset to the
	 * last accepted name, so rejected input is reverted.
	 */
	private class VmComponentNameUpdateListener implements VmInspectorEditFieldModel.EditFieldUpdateListener {
		private String _currentName;
		
		protected VmComponentNameUpdateListener(String componentName) {
			_currentName = componentName;
		}
		
		public void notifyUpdate(VmInspectorEditFieldModel editField) {
			if(_iconModel != null) {
				VmDocumentModel document = (VmDocumentModel)_iconModel.getDocument();
				WmiMathDocumentModel inspector = editField.getDocument();
				
				WmiModelLock.writeLock(document, true);
				WmiModelLock.writeLock(inspector, true);
				try {
					String formattedName = editField.getModelicaName(false);
					if(formattedName != null) {
						formattedName = formattedName.trim();
					}
					if (validateComponentName(formattedName)) {
						String oldName = _iconModel.getComponentName();
						if(!formattedName.equals(oldName)) {
							document.registerComponentName(formattedName);
							_iconModel.setComponentName(formattedName);
							document.unregisterComponentName(oldName);
							
							String displayName = VmParameterResources.formatComponentName(formattedName);
							editField.setValue(displayName);
				
							String undoName = _InspectorPkg.getStringForKey("VmInspector.UpdateComponentName.menuitem");
							document.update(undoName);
							
							// Keeps the navigation toolbar in step with the rename. When the last
							// path segment, or the whole path, equals the old name, it is
							// replaced. For example, Main.r1 renamed to r2 becomes Main.r2.
							VmNavigationToolbar navToolbar = VisualModelerFrameWindow.getNavigationToolbar();
							if(navToolbar != null) {
								String toolbarPath = navToolbar.getActiveComponentPath();
								int index = toolbarPath.lastIndexOf(".");
								if(index > 0) {
									displayName = toolbarPath.substring(index + 1);
									if(displayName.equals(oldName)) {
										toolbarPath = toolbarPath.substring(0, index + 1) + formattedName;
										navToolbar.setComponent(toolbarPath);
									}
								} else {
									if(toolbarPath.equals(oldName)) {
										toolbarPath = formattedName;
										navToolbar.setComponent(toolbarPath);
									}
								}
							}

						}
						_currentName = formattedName;
					} 
					editField.setValue(VmParameterResources.formatComponentName(_currentName));
					inspector.update(null);
				} catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				} catch (WmiNoWriteAccessException e) {
					WmiErrorLog.log(e);
				} catch (WmiNoUpdateAccessException e) {
					WmiErrorLog.log(e);
				} finally {
					WmiModelLock.writeUnlock(document);
					WmiModelLock.writeUnlock(inspector);
				}
			}
		}
		
		/**
		 * Checks whether the new component name is accepted for the active icon.
		 * 
		 * @param newComponentName the proposed name
		 * @return true if the name can be used
		 * @throws WmiNoReadAccessException 
		 */
		private boolean validateComponentName(String newComponentName) throws WmiNoReadAccessException {
			// Uses the validator's component-name check against the active icon. Without an icon
			// every name is rejected.
			boolean result = false;
			
			if(_iconModel != null) {
				result = VmNameValidator.acceptComponentName(newComponentName, _iconModel, true);
			} 
			return result;
		}
	}
	
	/**
	 * Orders section names case-insensitively, except that simulation always sorts first and
	 * construction always sorts last. The construction test runs second, so it wins when
	 * simulation is compared with construction. For example, constants, construction, parameters
	 * and simulation sort as simulation, constants, parameters, construction.
	 */
	private class SectionComparator implements Comparator<String> {

		public int compare(String arg0, String arg1) {
			int result = arg0.compareToIgnoreCase(arg1);
			if (arg0.equals("simulation") || arg1.equals("construction")) {
				result = -1;
			}
			
			if (arg0.equals("construction") || arg1.equals("simulation")) {
				result = 1;
			}
			
			return result;
		}
	}
}
