/*
 * Shows the active document's stored results as a column of VmStoredResultButton rows inside a
 * scroll pane. setActiveDocumentView pulls the results from the document model and rebuilds the
 * rows through setResults, which carries the selection across by position. The button list and the
 * selection list are static, so each new palette instance replaces them. Button UIs read them for
 * highlighting without a palette reference. selectResult applies plain, Ctrl/Meta toggle and Shift
 * range selection to those lists, then enables or disables each button's rename item. renameResult
 * swaps a row's button for an inline text field that commits on Enter.
 */
package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.controller.VmPalettePopupMenu;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.MenuElement;

public class VmStoredResultsPalette extends VmProjectManagerPalette {

	private static final long serialVersionUID = 1763908395162674966L;
	public static final String PROJECT_MANAGER_STORED_RESULTS_KEY = "Stored_Results_Label";

	/**
	 * Returned by getMinimumPaletteHeight.
	 */
	private static final int MINIMUM_PALETTE_HEIGHT = 120;

	private List<VmResultModel> _results;
	private JPanel _resultsPanel;
	private JScrollPane _scroll;
	/**
	 * Both lists are static and replaced whenever a palette is initialized. The selection list
	 * keeps click order, and its last element is the anchor for Shift ranges.
	 */
	private static List<VmStoredResultButton> _buttonList;
	private static List<VmStoredResultButton> _selectedButtonList;

	public VmStoredResultsPalette(String lookupKey, String displayName, VmModelicaLibrary library, VmDockPanel dockPanel){
		super(lookupKey, displayName, library, dockPanel);
		this.initializePalette();
	}

	public VmStoredResultsPalette(String lookupKey, String displayName, VmModelicaLibrary library, VmDockPanel dockPanel, WmiResourcePackage resources){
		super(lookupKey, displayName, library, dockPanel, resources);
		this.initializePalette();
	}

	@Override
	public String getPropertyKey() {
		return PROJECT_MANAGER_STORED_RESULTS_KEY;
	}
	
	private void initializePalette(){
		// Holds the list panel at index 0; populateButtonPanel wraps it in the scroll pane.
		this._resultsPanel = new JPanel(new BorderLayout());
		_buttonList = new ArrayList<VmStoredResultButton>();
		_selectedButtonList = new ArrayList<VmStoredResultButton>();
	}
	
	@Override
	public int getMinimumPaletteHeight() {
		return MINIMUM_PALETTE_HEIGHT;
	}

	public List<VmResultModel> getResults(){
		return this._results;
	}

	@Override
	public void setActiveDocumentView(VmDocumentView activeDocumentView) {
		// A null view clears the palette. A view whose model is null leaves the previous rows in
		// place. Either way, the inspector receives the view.
		if (activeDocumentView != null) {
			VmDocumentModel docModel = (VmDocumentModel) activeDocumentView.getModel();
			// guard against null document models
			if (docModel != null) { 
				this.setResults(docModel.getResults());
			}
		}
		else{
			// there is no active document.  Clear the palette.
			this.setResults(null);
		}
		_dockPanel.getStoredResultInspector().setActiveDocumentView(activeDocumentView);
	}

	@Override
	public void updateActiveComponent(String modelicaLabel) {
	}

	public static boolean isButtonSelected(VmProjectManagerPaletteButton button){
		// Static so ResultButtonUI can query selection without a palette reference.
		return _selectedButtonList.contains(button);
	}

	public static List<VmStoredResultButton> getSelectedButtons(){
		// Returns the live static list, so callers see and affect later selection changes.
		return _selectedButtonList;
	}
	
	public void setResults(List<VmResultModel> results){
		this._results = results;
		// Selection survives by position, not by result. For example, if rows 0 and 2 were
		// selected, the new buttons at rows 0 and 2 become selected, whatever results now sit
		// there.
		List<Integer> previousIndexes = new ArrayList<Integer>();
		for(VmStoredResultButton button : _selectedButtonList){
			previousIndexes.add(Integer.valueOf(_buttonList.indexOf(button)));
		}
		// Every call builds new buttons, so references to the old buttons no longer match anything
		// in the lists.
		this._resultsPanel.removeAll();
		_buttonList.clear();
		_selectedButtonList.clear();
		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
		if(results != null){
			int index = 0;
			for(VmResultModel result : results){
				JPanel listItemPanel = new JPanel(new BorderLayout());
				VmStoredResultButton button = new VmStoredResultButton(result, _dockPanel);
				_buttonList.add(button);
				// The row panel is the button's parent, so the button stretches to the row width
				// less BUTTON_BORDER.
				listItemPanel.add(button, BorderLayout.WEST);
				listPanel.add(listItemPanel);
				if(previousIndexes.contains(Integer.valueOf(index))){
					_selectedButtonList.add(button);
				}
				index++;
			}
		}
		// NORTH keeps the rows packed at the top instead of spread over the panel height.
		this._resultsPanel.add(listPanel, BorderLayout.NORTH);
		// _scroll is null until populateButtonPanel has run.
		if(_scroll != null){
			_scroll.invalidate();
			_scroll.validate();
			_scroll.repaint();
		}
	}

	public void renameResult(VmResultModel result){
		// Assumes setResults has already put the list panel at index 0. A row already showing a
		// rename field holds no button and is skipped.
		JPanel listPanel = (JPanel)_resultsPanel.getComponent(0);
		int count = listPanel.getComponentCount();
		RenameResultTextField field = null;
		for(int i = 0; i < count; i++){
			JPanel listItemPanel = (JPanel)listPanel.getComponent(i);
			if (!(listItemPanel.getComponent(0) instanceof VmStoredResultButton)) continue;
			VmStoredResultButton button = (VmStoredResultButton)listItemPanel.getComponent(0);
			VmResultModel res = button.getResult();
			if(res == result){
				listPanel.remove(listItemPanel);
				// Replace button with text field
				listItemPanel = new JPanel(new BorderLayout());
				field = new RenameResultTextField(res);
				listItemPanel.add(field, BorderLayout.WEST);
				listPanel.add(listItemPanel, i);
			}
		}
		_resultsPanel.invalidate();
		_resultsPanel.validate();
		_resultsPanel.repaint();
		// Selecting all the text and taking focus lets typing replace the old name at once.
		if(field != null){
			field.selectAll();
			field.grabFocus();
		}
	}

	/**
	 * index must name a row that still holds a button, not a rename field. The rollover flag gives
	 * the clicked row a hovered look.
	 */
	public void selectResult(int index, boolean addToSelection, boolean extend){
		JPanel listPanel = (JPanel)_resultsPanel.getComponent(0);	
		JPanel listItemPanel = (JPanel)listPanel.getComponent(index);
		VmStoredResultButton button = (VmStoredResultButton)listItemPanel.getComponent(0);
		button.getModel().setRollover(true);
		// Plain click: every other button leaves the selection and the clicked one stays or is
		// added below.
		if(!addToSelection && !extend){
			for(VmStoredResultButton b : _buttonList){
				if(b != button){
					_selectedButtonList.remove(b);
				}
			}
		}
		else{
			// The range runs from the anchor up to but excluding the clicked row, which is handled
			// below. For example, anchor 1 and click 4 adds 1, 2 and 3; anchor 4 and click 1 adds
			// 1, 2 and 3. With an empty selection, only the clicked row is added.
			if(extend && _selectedButtonList.size() > 0){
				VmProjectManagerPaletteButton lastSelected = _selectedButtonList.get(_selectedButtonList.size()-1);
				int prevIndex = _buttonList.indexOf(lastSelected);
				if(_buttonList.indexOf(lastSelected) < index){
					for(int i = prevIndex; i < index; i++){
						if(!_selectedButtonList.contains(_buttonList.get(i))){
							_selectedButtonList.add(_buttonList.get(i));
						}
					}
				}
				else if(_buttonList.indexOf(lastSelected) > index){
					for(int i = index; i < prevIndex; i++){
						if(!_selectedButtonList.contains(_buttonList.get(i))){
							_selectedButtonList.add(_buttonList.get(i));
						}
					}
				}
			}
		}
		// Ctrl/Meta-click toggles the clicked row off if it was already selected; otherwise any
		// unselected clicked row is added.
		if(addToSelection && _selectedButtonList.contains(button)){
			_selectedButtonList.remove(button);
		}
		else if(!_selectedButtonList.contains(button)){
			_selectedButtonList.add(button);
		}
		disableRenameMenuItem();
	}

	private void disableRenameMenuItem(){
		for(VmStoredResultButton button : _buttonList){
			MenuElement[] components = ((VmPalettePopupMenu)button.getPopupMenu()).getSubElements();
			for(MenuElement component : components){
				if(component instanceof JMenuItem){
					JMenuItem mItem = (JMenuItem)component;
					if(mItem.getText().equals(_resources.getStringForKey("Results-Palette-Popup.RenameResult.menuitem"))){
						// Rename stays enabled when exactly one row is selected, or on rows
						// outside the selection. For example, with rows 0 and 1 selected, rename
						// is disabled on those two rows' menus but enabled on row 2.
						mItem.setEnabled(_selectedButtonList.size() == 1 || !_selectedButtonList.contains(button));
					}
				}
			}
		}
	}
	
	@Override
	protected void populateButtonPanel() {
		// add all elements to the VmPalette panel
		JComponent panel = this.getContent();
		if (panel != null) {
			// Created here, so setResults can only refresh the scroll pane after this has run.
			this._scroll = new JScrollPane(this._resultsPanel);
			this._scroll.getHorizontalScrollBar().setUI(new VmScrollBarUI());
			this._scroll.getVerticalScrollBar().setUI(new VmScrollBarUI());

			 // wrap everything in a scrollpane
			panel.add(this._scroll);
		}
	}

	/**
	 * Only fills the inspector for the first result equal to res; it does not change the row
	 * selection. Requires setResults to have been given a non-null list.
	 */
	public void selectResult(VmResultModel res){
		int index = 0;
		for(VmResultModel result : this._results){
			if(result.equals(res)){
				_dockPanel.getStoredResultInspector().populateInspector(result);
				break;
			}
			index++;
		}
	}

	/**
	 * Inline editor that replaces a row's button during a rename and writes the new display name
	 * back to the result.
	 */
	protected class RenameResultTextField extends com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPalette.RenameTextField{

		private static final long serialVersionUID = -772419225484910990L;
		
		private VmResultModel _result;

		public RenameResultTextField(VmResultModel result){
			super(result.getDisplayName());
			this._result = result;
		}
		
		@Override
		public void keyPressed(KeyEvent e){
			int keyCode = e.getKeyCode();
			if(keyCode == KeyEvent.VK_ENTER){
				// Enter commits the edit through captureName.
				captureName();
			}
			else if(keyCode == KeyEvent.VK_ESCAPE){
				// Escape leaves the name unchanged and only asks the result's model to update its
				// results.
				this._result.getModel().updateResults();
			}
		}

		@Override
		protected void captureName(){
			String newName = this.getText();
			// When the name is valid, the result is renamed, marked to keep and its model updated.
			// When it is not, a blank or all-space name shows the empty-name dialog, and any other
			// rejected name shows the duplicate-name dialog.
			if(this._result.isValidName(newName)){
				this._result.setDisplayName(this.getText());
				this._result.markToKeep(true);
				this._result.getModel().updateResults();
				VmDockPanel dock = VisualModelerFrameWindow.getDockPanel();
				if (dock != null) {
					// The inspector's name field is synced only when the results inspector is
					// currently the one being shown.
					if (dock.getCurrentInspectorComponent() == dock.getStoredResultInspector() ) {
						// if the result inspector is currently being displayed, 
						// we need to update its name field with the new name
						dock.getStoredResultInspector().setResultName(newName);
					}
				}
			}
			else{
				// The name is not valid
				if(this.getText().trim().equals("")){
					// cannot have an empty name
					VmStoredResultInspector.emptyNameErrorDialog.showDialog();
					
				}
				else{
					// duplicate name
					VmStoredResultInspector.duplicateNameErrorDialog.showDialog();
				}
			}
		}
	}
}
