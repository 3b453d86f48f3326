/*
 * Button for one stored result in the stored results palette. The constructor passes nulls to the
 * superclass, keeps the result, takes the result inspector from the dock panel, and then runs
 * initializeButton. That builds this class's popup, which omits the extract-parameters item when
 * the result has no parameters attachment. The action listener added in configureButton calls
 * selectButtonInPalette. That method updates the palette's shared selection from the Ctrl/Meta and
 * Shift modifiers, saves or shows the results inspector, fills the inspector with this result,
 * raises its plot windows when it is being viewed, and refreshes the application toolbar.
 */
package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.controller.VmPalettePopupMenu;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmResultModel;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.MenuElement;

public class VmStoredResultButton extends VmProjectManagerPaletteButton {

	private static final long serialVersionUID = -5930342141276681903L;
	private static final String RESOURCE_USER_POPUP_KEY = "Results-Palette-Popup";

	
	private VmResultModel _result;
	
	public VmStoredResultButton(VmResultModel result, VmDockPanel dockPanel){
		// The cast selects the library overload. The result name is only a placeholder label,
		// because initializeButton later sets the display name.
		super((VmModelicaLibrary)null, result.getName(), null, null);
		this._result = result;
		// dockPanel must be non-null here, although the superclass receives null.
		this._inspector = dockPanel.getStoredResultInspector();
		String storedResultLabel = this._result.getDisplayName();
		
		// Runs after _result is assigned, because the createPopupMenu override reads it.
		this.initializeButton(storedResultLabel, dockPanel);
		// A result still carrying the inspector's default name is shown in italics.
		if(storedResultLabel.equals(VmStoredResultInspector.DEFAULT_RESULT_NAME)){
			this.setFont(this.getFont().deriveFont(Font.ITALIC));
		}
	}

	@Override
	protected JPopupMenu createPopupMenu(){
		VmPalettePopupMenu popupMenu = new VmPalettePopupMenu(_dockPanel, getPopupKey(), USER_POPUP_RESOURCES);
		// A null or empty attachment name removes the extract-parameters item, which is found by
		// comparing its text with the localized label.
		if(this._result.getParametersAttachmentName() == null || this._result.getParametersAttachmentName().equals("")){
				// remove menu item...
				MenuElement[] elements = popupMenu.getSubElements();
				JMenuItem extractMI = null;
				for(MenuElement element : elements){
					if(element instanceof JMenuItem){
						JMenuItem mi = (JMenuItem)element;
						if(mi.getText().equals(_resources.getStringForKey(RESOURCE_USER_POPUP_KEY + ".ExtractParameters.menuitem"))){
							extractMI = mi;
						}
					}
				}
				if(extractMI!= null){
						popupMenu.remove(extractMI);
				}
		}
		return popupMenu;
	}

	@Override
	public PaletteButtonUI createButtonUI() {
		// Created once per button and reused, so repeated setUI or updateUI calls install the same
		// instance.
		if (this.customButtonUI == null) {
			this.customButtonUI = new ResultButtonUI();
		}
		return this.customButtonUI;
	}

	public VmResultModel getResult(){
		return this._result;
	}

	@Override
	protected void configureButton(BufferedImage icon) {
		this.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt){
				selectButtonInPalette(VmStoredResultButton.this, evt, false);
			}
		});
	}

	@Override
	protected void selectButtonInPalette(VmProjectManagerPaletteButton button, ActionEvent e, boolean transferring) {
		// If shift key was pressed, we will be selecting several buttons...
		int index = -1;
		VmResultModel result = null;
		VmStoredResultsPalette palette = getStoredResultsPalette();
		if(palette != null){
			List<VmResultModel> results = palette.getResults();
			result = ((VmStoredResultButton)button).getResult();
			index = results.indexOf(result);
		}
		// If the results inspector is already showing, its current contents are saved first,
		// unless this is a transfer. Otherwise the "Results" inspector is brought up.
		if(_dockPanel.getCurrentInspectorComponent() == _dockPanel.getStoredResultInspector()){
			if (transferring == false){
				_dockPanel.getStoredResultInspector().saveResult();
			}
		}
		else{
			_dockPanel.showInspector("Results");
		}
		if(palette != null && index >= 0){
			// Now we need to check if the correct modifiers are held down
			int modifyingKey = InputEvent.CTRL_MASK; // Defaults to Ctrl for non-mac users
			if (RuntimePlatform.isMac()) {
				// otherwise the default is meta for mac users
				modifyingKey = InputEvent.META_MASK;
			}
			boolean addToSelect = false;
			// For example, Ctrl-click on Windows or Cmd-click on a Mac sets addToSelect and
			// toggles this row, while Shift-click extends a range from the last selected row.
			if ((e.getModifiers() & modifyingKey) > 0) {
				// a 'modifying' key was pressed, so we're in a special 'add' mode
				addToSelect = true;
			}
			boolean extendSelect = false;
			if((e.getModifiers() & InputEvent.SHIFT_MASK) > 0){
				extendSelect = true;
			}
			palette.selectResult(index, addToSelect, extendSelect);
			
			palette.repaint();
		}
		// Transfers skip both saving and repopulating the inspector.
		if (transferring == false) {
			((VmStoredResultInspector)this._inspector).populateInspector(this._result);
		}
		// result is null when no palette was found, so plot windows are raised only when a palette
		// exists and the result is being viewed.
		if(result != null && result.isBeingViewed() == true){
			if(this._result.getListener() != null){
				this._result.getListener().bringPlotWindowsToFront(this._result);
			}
		}
		VisualModelerFrameWindow.getApplicationToolBar().updateToolBar();
	}

	/**
	 * Static so the nested UI class can call it. It returns null when there is no project stack
	 * panel or it holds no stored results palette.
	 */
	private static VmStoredResultsPalette getStoredResultsPalette(){
		VmProjectManagerPaletteStackPanel panel = _dockPanel.getProjectPaletteStackPanel();
		VmStoredResultsPalette palette = null;
		if(panel != null){
			palette = (VmStoredResultsPalette)panel.getPaletteOfType(VmStoredResultsPalette.class);
		}
		return palette;
	}

	@Override
	protected String getPopupKey() {
		return RESOURCE_USER_POPUP_KEY;
	}

	public static class ResultButtonUI extends VmProjectManagerPaletteButton.PaletteButtonUI {
		@Override
		public boolean highlight(VmButton button) {
			boolean highlight = false;
			// A button is highlighted only while it is in the palette's static selection list.
			if(getStoredResultsPalette() != null){
				highlight = VmStoredResultsPalette.isButtonSelected((VmProjectManagerPaletteButton)button);
			}
			return highlight;
		}
	}
}
