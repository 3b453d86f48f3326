/*
 * Base class for buttons in the project manager palettes. Subclasses supply the click wiring, the
 * popup resource key, the selection handling and the button UI. This class adds the shared context
 * menu handling and a sizing policy that stretches each button to its container's width. A
 * subclass constructor sets its own fields and then calls initializeButton. That call sets the
 * text, records the dock panel in a static field shared by every instance, builds the popup
 * through the overridable createPopupMenu, and registers the button as its own mouse listener.
 * setUI and updateUI ensure that only a PaletteButtonUI is ever installed.
 */
package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.components.dockingtools.WmiDockingPanel;
import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmExampleButton;
import com.tallezo.visualmodeling.controller.VmPalettePopupMenu;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.plaf.ButtonUI;

public abstract class VmProjectManagerPaletteButton extends VmButton implements MouseListener {

	private static final long serialVersionUID = -9207250421450331856L;

	/**
	 * Subtracted from the parent's width when sizing. For example, a 200-pixel-wide parent gives a
	 * preferred width of at least 190.
	 */
	protected static final int BUTTON_BORDER = 10;
	protected static final String USER_POPUP_RESOURCES = "com/tallezo/visualmodeling/controller/palettes/resources/Palette-Popup";
	protected PaletteButtonUI customButtonUI = null;
	/**
	 * Static and shared by all palette buttons; subclasses also use it to look up menu item labels
	 * by resource key.
	 */
	public static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(USER_POPUP_RESOURCES);
	/**
	 * Static, so every palette button reads the same dock panel. initializeButton sets it only
	 * while it is still null.
	 */
	protected static VmDockPanel _dockPanel;
	
	/**
	 * Left unset here; subclasses assign the inspector they populate on selection.
	 */
	protected WmiDockingPanel _inspector;

	/**
	 * Null until initializeButton runs, which is why popupContextMenu checks it before showing.
	 */
	protected JPopupMenu menu;

	public VmProjectManagerPaletteButton(VmModelicaLibrary library, String label, BufferedImage image, VmDockPanel dockPanel){
		super(library, label, image, dockPanel);
	}

	public VmProjectManagerPaletteButton(VmSubmodel submodel, String label, BufferedImage image, VmDockPanel dockPanel){
		super(submodel, label, image, dockPanel);
	}

	public VmProjectManagerPaletteButton(VmButton button){
		super(button);
	}

	@Override
	protected abstract void configureButton(BufferedImage image);

	protected abstract void selectButtonInPalette(VmProjectManagerPaletteButton button, ActionEvent e, boolean transferring);

	/**
	 * Must be called after the subclass has stored any state that its createPopupMenu override
	 * reads, because the menu is built inside this method.
	 */
	protected void initializeButton(String displayName, VmDockPanel dockPanel){
		setText(displayName);
		// Set only by the first call that finds the field null; later calls with a different dock
		// panel leave it unchanged.
		if(_dockPanel == null){
			_dockPanel = dockPanel;
		}
		this.menu = createPopupMenu();
		addMouseListener(this);
	}

	protected abstract String getPopupKey();

	@Override
	protected JPopupMenu createPopupMenu() {
		// Default menu is keyed by the subclass's getPopupKey() within the shared palette popup
		// resources.
		return new VmPalettePopupMenu(_dockPanel, getPopupKey(), USER_POPUP_RESOURCES);
	}

	public JPopupMenu getPopupMenu(){
		return this.menu;
	}

	protected abstract PaletteButtonUI createButtonUI();

	@Override
	public void updateUI() {
		// Replaces the UI only when the current one is not a PaletteButtonUI, so a look-and-feel
		// refresh keeps the palette UI.
		if(!(this.getUI() instanceof PaletteButtonUI)){
			super.setUI(this.createButtonUI());
		}
	}

	@Override
	public void setUI(ButtonUI ui) {
		// Any other UI passed in is swapped for the subclass's palette UI, so the custom
		// highlighting and font always stay in effect.
		if(ui instanceof PaletteButtonUI){
			super.setUI(ui);
		}
		else{
			super.setUI(this.createButtonUI());
		}
	}

	@Override
	public Dimension getPreferredSize() {
		// We're going to make the buttons the width of the container
		// NOTE: the parent of the button is a container in the panel
		//       this isn't the viewport, it is the JPanel holding the palette
		Dimension preferredSize = super.getPreferredSize();
		// Needs a parent; the width comes from the container holding the palette rows, less
		// BUTTON_BORDER.
		int parentWidth = this.getParent().getWidth() - BUTTON_BORDER;
		// Only ever widens: a label wider than the parent keeps its natural width.
		if (parentWidth > preferredSize.width) {
			preferredSize.width = parentWidth;
		}
		return preferredSize;
	}

	@Override
	public Dimension getMinimumSize() {
		// Minimum equals preferred, so layouts cannot shrink the button below its container-wide
		// size.
		return this.getPreferredSize();
	}

	@Override
	public Dimension getMaximumSize() {
		// make sure that we have a sensible default for maximum
		Dimension pref = this.getPreferredSize();
		Dimension max = super.getMaximumSize();
		// Raises the superclass maximum to at least the preferred size in each dimension, so max
		// is never smaller than pref.
		if (max.width < pref.width) {
			max.width = pref.width;
		}
		if (max.height < pref.height) {
			max.height = pref.height;
		}
		return max;
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		// Checked on both press and release, because the popup trigger arrives on press on some
		// platforms and on release on others.
		popupContextMenu(e);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent event) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent event) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent event) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		popupContextMenu(e);
	}

	protected void popupContextMenu(MouseEvent e) {
		// Shows the menu at the click point in this button's coordinates, and only when the event
		// counts as a popup trigger.
		if (WmiMouseInputAdapter.isPopupTrigger(e)){
			if(this.menu != null){
				this.menu.show(this, e.getX(), e.getY());
			}
		}
	}

	/**
	 * Installs a small Dialog font, delegates highlighting to the abstract highlight method, and
	 * forces left-aligned text on every paint.
	 */
	public abstract static class PaletteButtonUI extends VmExampleButton.ExampleButtonUI {
		@Override
		public void installUI(JComponent c) {
			super.installUI(c);
			// use a smaller font size on OS X
			AbstractButton ab = (AbstractButton) c;
			// 11-point text, or 10-point when running on a Mac.
			int fontSize = 11;
			if (RuntimePlatform.isMac()) {
				fontSize = 10;
			}
			ab.setFont(new Font("Dialog", Font.PLAIN, fontSize));
		}

		@Override
		protected boolean shouldHighlight(VmButton b) {
			return highlight(b);
		}

		public abstract boolean highlight(VmButton b);

		@Override
		public void paint(Graphics g, JComponent c) {
			// Left justify the text in the button
			AbstractButton b = (AbstractButton) c;
			// Applied on each paint, so alignment stays left even if something else resets it.
			b.setHorizontalAlignment(SwingConstants.LEFT);
			super.paint(g, c);
		}
	}
}
