/*
 * Draws a parameter set (a VmAttachment) as a palette button, labelled with its short name. A
 * click, or a popup trigger while at most one button is selected, either saves the parameter set
 * inspector if it is showing or switches to it. It then reapplies the palette's earlier selection,
 * selects this set by its index in the palette and fills the inspector with the set's name.
 * setInUse stores this button's index in the model as the parameter set in use and sets a tooltip.
 * The custom UI highlights buttons the palette reports as selected and draws a checkmark only on
 * the one in use.
 */
package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class VmParameterSetButton extends VmProjectManagerPaletteButton implements MouseListener {

	private static final long serialVersionUID = -6342959824858792045L;

	private static final String RESOURCE_USER_POPUP_KEY = "Parameter-Sets-Button-Popup";
	private static final String ICON_PATH = "/com/tallezo/visualmodeling/components/resources/";
	private static final String CHECKMARK_ICON_NAME = "checkmark.png";

	private VmAttachment _parameterSet;
	/**
	 * Set only through setInUse; the UI reads it to decide whether to draw the checkmark.
	 */
	private boolean _isInUse;

	/**
	 * Static and reloaded by every constructor, so all buttons share the most recently created
	 * icon.
	 */
	private static URL checkmarkURL;
	private static ImageIcon checkmarkIcon;
	
	public VmParameterSetButton(VmAttachment parameterSet, VmDockPanel dockPanel) {
		// Passes null library and dock panel up; the dock panel is supplied afterwards through
		// initializeButton.
		super((VmModelicaLibrary) null, parameterSet.getShortName(), null, null);
		_parameterSet = parameterSet;
		_inspector = dockPanel.getParameterSetInspector();
		initializeButton(parameterSet.getShortName(), dockPanel);
		addMouseListener(this);

		// The path starts with a slash, so it is resolved from the classpath root, not from this
		// class's package.
		checkmarkURL = this.getClass().getResource(ICON_PATH + CHECKMARK_ICON_NAME);
		checkmarkIcon = new ImageIcon(checkmarkURL);
		setIcon(checkmarkIcon);

	}

	public void setInUse(VmDocumentModel model, boolean isInUse) {
		VmParameterSetsPalette paramSetsPalette = getParameterSetsPalette();
		if (isInUse) {
			// set the active parameter set in the model
			if (paramSetsPalette.indexOfButton(this) != -1) {
				model.setUseParameterSetIndex(paramSetsPalette.indexOfButton(this));
			}

			setToolTipText(_resources.getStringForKey("ParameterSet_In_Use_Tooltip"));
		}
		else {
			setToolTipText(null);
		}
		_isInUse = isInUse;
	}

	public boolean isInUse() {
		return _isInUse;
	}

	public VmAttachment getParameterSet() {
		return _parameterSet;
	}
	
	/**
	 * Returns null when the button has no parameter set.
	 */
	public String getParameterSetName() {
		String setName = null;
		if (_parameterSet != null) {
			setName = _parameterSet.getShortName();
		}
		return setName;
	}

	public PaletteButtonUI createButtonUI() {
		// Created lazily on first use and then reused for later calls.
		if (customButtonUI == null) {
			customButtonUI = new ParameterSetButtonUI();
		}
		return customButtonUI;
	}

	@Override
	protected void configureButton(BufferedImage icon) {
		
		addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				selectButtonInPalette(VmParameterSetButton.this, e, false);
			}
		});
	}

    /*
     * Called when the button is clicked or a context menu popup selects it. Does nothing when cmdKeyButtonDown is true.
     */
    protected void selectButtonInPalette(VmProjectManagerPaletteButton button, ActionEvent e, boolean cmdKeyButtonDown) {
		// A call passing true is ignored here, so it never changes the
		// selection or the inspector.
		if (!cmdKeyButtonDown) {
			// Stays -1 when the palette is missing or the name is not in its list, in which case
			// no set is selected below.
			int index = -1;	
			String candidateSetName = null;
			VmParameterSetsPalette paramSetsPalette = getParameterSetsPalette();
			
			if (paramSetsPalette != null) {
				List<String> paramSets = paramSetsPalette.getParameterSets();
				candidateSetName = ((VmParameterSetButton) button).getParameterSetName();
				// The lookup is by name, so with duplicate names the first match wins.
				index = paramSets.indexOf(candidateSetName);
			}
			
			// These indices are read before the save or inspector switch and written back after
			// it, so the selection passed to selectParameterSet is the one from before that step.
			int[] selectedButtonIndices = VmParameterSetsPalette.getSelectedButtonIndices();
			
			// make sure we're on the Parameter Set inspector, or move to that view
			if (_dockPanel.getCurrentInspectorComponent() == _dockPanel.getParameterSetInspector()) {
				_dockPanel.getParameterSetInspector().saveParameterSet();
			}
			else {
				_dockPanel.showInspector("ParameterSet");
			}
			
			VmParameterSetsPalette.setSelectedButtons(selectedButtonIndices);
			if (paramSetsPalette != null && index >= 0) {
				// Meta on macOS, Ctrl elsewhere; each modifier is tested with a bitwise mask and
				// passed on as a flag.
				int selectParameterKey = RuntimePlatform.isMac() ? ActionEvent.META_MASK : ActionEvent.CTRL_MASK;
				paramSetsPalette.selectParameterSet(index, (e.getModifiers() & selectParameterKey) > 0, (e.getModifiers() & ActionEvent.SHIFT_MASK) > 0);
				paramSetsPalette.repaint();
			}
			VmParameterSetInspector paramInsp = (VmParameterSetInspector)_inspector;
			// candidateSetName is null here if the palette was not found.
			paramInsp.populateInspector(candidateSetName);
		}
	}

	@Override
	protected String getPopupKey() {
		return RESOURCE_USER_POPUP_KEY;
    }

	protected void popupContextMenu(MouseEvent e) {
		// Only popup-trigger events act here; with several buttons selected the multi-selection is
		// kept and the menu applies to it.
		if (WmiMouseInputAdapter.isPopupTrigger(e)) {
			if (VmParameterSetsPalette.getSelectedButtons().size() <= 1) {
				// The synthetic event carries no modifiers, so it makes a plain single selection
				// of this button.
				selectButtonInPalette(this, new ActionEvent(this, 0, ""), false);
			}
			super.popupContextMenu(e);
		}
	}

    /*
     * Search through the components to find the parameter sets palette
     */
    private static VmParameterSetsPalette getParameterSetsPalette() {
    	 VmParameterSetsPalette palette = null;
    	 VmProjectManagerPaletteStackPanel paletteStack = _dockPanel.getProjectPaletteStackPanel();
    	if (paletteStack != null) {
    		palette = (VmParameterSetsPalette) paletteStack.getPaletteOfType(VmParameterSetsPalette.class);
    	}
		return palette;
    }

    public static class ParameterSetButtonUI extends VmProjectManagerPaletteButton.PaletteButtonUI {

		@Override
		public boolean highlight(VmButton button) {
		
			
			boolean isSelected = false;
			// With no parameter sets palette found, nothing is highlighted.
			if (getParameterSetsPalette() != null) {
				isSelected =  VmParameterSetsPalette.isButtonSelected((VmProjectManagerPaletteButton) button);
			}
			
		return isSelected;
		}
		
		@Override
		public void paint(Graphics g, JComponent jcomponent) {
			// white text on a highlighted background when selected, dark text when not selected
			VmParameterSetButton myButton = (VmParameterSetButton) jcomponent;

			// highlight for selected button
			if (highlight(myButton)) {
				g.setColor(new Color(149,163,185));
				// Rounded corners with 20-pixel arcs, inset one pixel at the right and bottom
				// edges.
				g.fillRoundRect(0,0,myButton.getWidth()-1, myButton.getHeight()-1, 20,20);
			}
			
			if (highlight(myButton)) {
				g.setColor(Color.WHITE);
			}
			
			// enable button
			else if (myButton.isEnabled()){
				g.setColor(new Color(66,66,66));
			}
			
			// disabled button
			else {
				g.setColor(new Color(172,175,181));
			}
			
			// The text starts 18 pixels in, leaving room for the 16-pixel checkmark drawn at the
			// left; the -5 shifts it upward.
			Rectangle rect = new Rectangle(18, -5, myButton.getWidth()-18, myButton.getHeight());
			paintText(g, myButton, rect, myButton.getText());
   			// Only the button in use gets the checkmark.
   			if (myButton.isInUse()){
				rect = new Rectangle(0, 0, 16, 16);
 		        paintIcon(g, jcomponent, rect);
			}
		}
   		
   		
   		protected void layoutTextAndIcon(AbstractButton button, Rectangle viewRect, Rectangle iconRect, Rectangle textRect) {
   			FontMetrics fm = button.getFontMetrics(button.getFont());
			String text = button.getText();
			// The icon is passed as null, so the layout positions the text without reserving icon
			// space; the gap is also zero when there is no text.
			Icon icon = null;
			int verticalAlignment = button.getVerticalAlignment();
			int horizontalAlignment = button.getHorizontalAlignment();
			int verticalTextPosition = button.getVerticalTextPosition();
			int horizontalTextPosition = button.getHorizontalTextPosition();
			int iconTextGap = (text == null) ? 0 : button.getIconTextGap();
   			SwingUtilities.layoutCompoundLabel(button, fm, text, icon, verticalAlignment,
				horizontalAlignment, verticalTextPosition,
				horizontalTextPosition, viewRect, iconRect, textRect,
				iconTextGap);
   		}
	}
}
