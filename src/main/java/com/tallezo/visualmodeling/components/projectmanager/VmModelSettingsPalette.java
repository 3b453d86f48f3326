/*
 * Shows the model settings buttons in the project manager: a solver button always, plus multibody
 * and visualization buttons when the active document's first submodel has a parameter of type
 * "DFP.World". Both setActiveDocumentView and updateCompleteNotify call detectMultibodyModel,
 * which sets a static flag under a read lock and then rebuilds the button panel from that flag. A
 * click stores the clicked button in the static _selectedButton, opens the matching section of the
 * settings inspector and repaints the palette. The button UI then highlights the one button
 * identical to _selectedButton. Because selection and button references are static, every instance
 * of this palette shares them.
 */
package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmSettingsInspector;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.TreeMap;

import javax.swing.BoxLayout;

public class VmModelSettingsPalette extends VmProjectManagerPalette
implements WmiModelListener {

	private static final long serialVersionUID = 649371446137843728L;
	public static final String PROJECT_MANAGER_MODEL_SETTINGS_KEY = "Model_Settings_Label";
	public static final String VIZ_SETTINGS_LABEL_KEY = "Visualization_Settings_Label";
	private static final int MINIMUM_PALETTE_HEIGHT = 80;
	/**
	 * Written only by detectMultibodyModel and read by populateButtonPanel, so it always reflects
	 * the last model that was successfully inspected.
	 */
	private static boolean _displayMultibodyButtons = false;
	/**
	 * Each rebuild creates new button objects, so an older _selectedButton matches none of them by
	 * identity, and nothing is highlighted until a button is clicked again; the multibody and
	 * visualization references keep the last instances built while the flag was set.
	 */
	private static ModelSettingsButton _selectedButton, _solverButton, _multibodyButton, _visualizationButton;

	public VmModelSettingsPalette(String label, String name, VmModelicaLibrary library, VmDockPanel container, WmiResourcePackage resources) {
		super(label, name, library, container, resources);
	}

	/**
	 * Identity comparison, not equals, so only the exact instance last clicked counts as selected.
	 */
	public static boolean isButtonSelected(ModelSettingsButton button) {
		return _selectedButton == button;
	}

	@Override
	public int getMinimumPaletteHeight() {
		return MINIMUM_PALETTE_HEIGHT;
	}

	@Override
	public String getPropertyKey() {
		return PROJECT_MANAGER_MODEL_SETTINGS_KEY;
	}

	@Override
	public void setActiveDocumentView(VmDocumentView view) {
		// A null view is ignored, leaving the buttons built for the previous document in place.
		if(view != null) {
			detectMultibodyModel((VmDocumentModel) view.getModel());			
		}
	}
	
	private void detectMultibodyModel(VmDocumentModel model) {
		// The matching unlock sits in the finally block, so the lock is released even when reading
		// attributes throws.
		WmiModelLock.readLock(model, true);
		
		try {
			
			// A model with no children leaves both the flag and the panel untouched.
			if(model.getChildCount() > 0) {
				// If the model has a parameter of type "DFP.World", we assume that this is a multi body model.
				
				// The parameters are read from the first submodel
				VmSubmodel submodel = (VmSubmodel) model.getChild(0);
				VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet) submodel.getAttributesForRead();
				
				List<VmSubmodel.VmModelParameter> parameters = attributes.getParameters();

				boolean hasWorldComponent = false;
				for(VmSubmodel.VmModelParameter param : parameters) {
					String paramType = param.getType();
					
					// Null types are skipped and the match is exact and case-sensitive; the first
					// match ends the loop.
					if((paramType != null) && (paramType.equals("DFP.World"))) {
						hasWorldComponent = true;
						break;
					}
				}

				// The flag is recomputed on every call, so switching to a model without the World
				// parameter hides the extra buttons again.
				if(hasWorldComponent) {
					_displayMultibodyButtons = true;
				}
				else {
					_displayMultibodyButtons = false;
				}

				populateButtonPanel();
			}
		}
		catch (WmiNoReadAccessException e) {
			// On a read failure the error is only logged and the panel is not rebuilt.
			WmiErrorLog.log(e);
		}
		finally {
			WmiModelLock.readUnlock(model);			
		}
	}
	
	@Override
	public void updateActiveComponent(String selectedComponent) {
	}

	@Override
	protected void populateButtonPanel() {
		
		// Before the panel exists nothing is built; detectMultibodyModel will try again on the
		// next view change or update.
		if (_buttonPanel == null) {
			return;
		}
			
		_buttonPanel.removeAll();
		
		// The TreeMap sorts by label, so the buttons appear in alphabetical order of their
		// localized labels, not in creation order; two equal labels would keep only the later
		// button.
		TreeMap<String, ModelSettingsButton> buttonMap = new TreeMap<String, ModelSettingsButton>();
		
		BoxLayout layout = new BoxLayout(_buttonPanel, BoxLayout.Y_AXIS);
		_buttonPanel.setLayout(layout);

		// Multibody models get additional buttons for the multibody and visualization settings
		String solverLabel = _resources.getStringForKey("Solver_Settings_Label");

		_solverButton = new ModelSettingsButton(solverLabel, _dockPanel);
		buttonMap.put(solverLabel, _solverButton);
		
		if(_displayMultibodyButtons) {
			String multibodyLabel = _resources.getStringForKey("Multibody_Settings_Label");
			_multibodyButton = new ModelSettingsButton(multibodyLabel, _dockPanel);
			buttonMap.put(multibodyLabel, _multibodyButton);
			
			String visualizationLabel = _resources.getStringForKey("Visualization_Settings_Label");
			_visualizationButton = new ModelSettingsButton(visualizationLabel, _dockPanel);
			buttonMap.put(visualizationLabel, _visualizationButton);
		}

		for (String key : buttonMap.keySet()) {
			ModelSettingsButton button = buttonMap.get(key);
			_buttonPanel.add(button);
		}
		// Needed after removeAll and add so the panel lays out the new children.
		_buttonPanel.revalidate();
	}
	
	@Override
	protected void initizalizeExpandedState() {
		// The palette starts collapsed.
		setExpanded(false, false);
	}
	
	public void createEditNotify(WmiUndoableEdit undoableEdit) {
	}

	public void createNotify(WmiModel component) throws WmiNoReadAccessException {
	}

	public void destroyNotify(WmiModel component) {
	}

	public void endEditNotify(WmiUndoableEdit undoableEdit) {
	}

	public void positionUpdateNotify(WmiModel component, int position, boolean stateChanged) throws WmiNoReadAccessException {
	}

	public void redoNotify(WmiUndoableEdit undoableEdit) {
	}

	public void releaseEditNotify(WmiUndoableEdit undoableEdit) {
	}

	public void removeNotify(WmiModel component) {
	}

	public void undoNotify(WmiUndoableEdit undoableEdit) {
	}

	public void updateBeginNotify(WmiModel component) {
	}
	
	@Override
	public void updateCompleteNotify(WmiModel component) {
		// Runs detection again after each completed model update, so adding or removing a World
		// parameter updates the buttons.
		detectMultibodyModel((VmDocumentModel) component);
	}

	public void updateNotify(WmiModel component) throws WmiNoReadAccessException {
	}

    private static class ModelSettingsButton extends VmProjectManagerPaletteButton {

        private static final long serialVersionUID = 7641983396340874259L;

		public ModelSettingsButton(String label, VmDockPanel dockPanel) {
			// Has no library and no icon; the label alone identifies the button.
			super((VmModelicaLibrary) null, label, null, dockPanel);
			initializeButton(label, dockPanel);
		}

		@Override
		protected void configureButton(BufferedImage iconImage) {
			// Tell the button to respond to mouse clicks.
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Select the button when the button is clicked on.
					selectButtonInPalette(ModelSettingsButton.this, e, false);
				}
			});
		}

		@Override
		protected VmProjectManagerPaletteButton.PaletteButtonUI createButtonUI() {
			return new ModelSettingsButtonUI();
		}
	
		@Override
		protected String getPopupKey() {
			return null;
		}
		
		/**
		 * The button stored is the event source rather than theButton. Solver maps to
		 * "simulation", multibody to "world", and any other button, here the visualization one, to
		 * "construction". Without a settings inspector only the repaint happens.
		 */
		protected void selectButtonInPalette(VmProjectManagerPaletteButton theButton, ActionEvent evt, boolean cmdKeyButtonDown) {
	    	_selectedButton = (ModelSettingsButton) evt.getSource();
	    	
	    	VmSettingsInspector settingsInspector = null;
			VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
			
			if(dockPanel != null) {
				settingsInspector = dockPanel.getSettingsInspector();
			}
			
			if(settingsInspector != null) {


				if (_selectedButton == _solverButton) {
					settingsInspector.expandSettingsSection("simulation");
				}
				else if (_selectedButton == _multibodyButton) {
					settingsInspector.expandSettingsSection("world");					
				}
				else {
					settingsInspector.expandSettingsSection("construction");
				}
				
		        dockPanel.showModelSettings();
		        dockPanel.showParameterInspector(true);
			}
			
			// The repaint makes ModelSettingsButtonUI.highlight run again against the newly stored
			// selection.
			getModelSettingsPalette().repaint();
		}
		
	    /**
	     * Returns null when the dock panel has no palette stack.
	     */
	    private static VmModelSettingsPalette getModelSettingsPalette() {
	    	// search through the components to find the model settings palette
			VmModelSettingsPalette palette = null;
			VmProjectManagerPaletteStackPanel paletteStack = _dockPanel.getProjectPaletteStackPanel();
	    	if (paletteStack != null) {
	    		palette = (VmModelSettingsPalette) paletteStack.getPaletteOfType(VmModelSettingsPalette.class);
	    	}
	    	return palette;
	    }


	    public static class ModelSettingsButtonUI extends VmProjectManagerPaletteButton.PaletteButtonUI {

			@Override
			public boolean highlight(VmButton button) {
			
				
				boolean result = false;
				// With no model settings palette found, no button is highlighted.
				if (getModelSettingsPalette() != null) {
					result =  VmModelSettingsPalette.isButtonSelected((ModelSettingsButton) button);
				}
				
			return result;
			}
		}
	}
}
