package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.worksheet.components.dockingtools.WmiWorksheetPaletteStackPanel;
import com.tallezo.worksheet.controller.view.palettes.WmiViewPalettesCommand;
import com.tallezo.worksheet.controller.view.palettes.WmiWorksheetPalette;

import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;

import javax.swing.SwingUtilities;

/**
 * Visual Modeler's implementation of the view palettes command. The component
 * that deployed the context menu is kept as the invoker, from which the active
 * palette stack panel is found. The command itself is always disabled.
 */
public class VmViewPalettesCommand extends WmiViewPalettesCommand {
	
	/**
	 * The reference is weak so that the component that showed the context menu can still be
	 * garbage-collected. The getter then returns null.
	 */
	private static WeakReference invoker = null;

	/**
	 * @param commandKey The command key.
	 */
	public VmViewPalettesCommand(String commandKey) {
		super(commandKey);
	}
	
	/**
	 * Used to set the invoker responsible for executing this command.  The invoker
	 * is the component that deployed the context menu.
	 * @param contextMenuInvoker The object container the ContextMenu.
	 */
	public static void setContextMenuInvoker(Object contextMenuInvoker) {
		// Passing null clears any earlier invoker.
		if (contextMenuInvoker != null) {
			invoker = new WeakReference(contextMenuInvoker);
		} else {
			invoker = null;
		}
	}
	
	/**
	 * Retrieves the object responsible for invoking the context menu of this 
	 * command. This value is set in the VmViewPalettesCommand.setContextMenuInvoker() 
	 * method.
	 * 
	 * @return The object responsible for invoking the command.
	 */
	protected static Object getContextMenuInvoker() {
		// Null when no invoker was set or when it has been collected.
		return (invoker != null ? invoker.get() : null);
	}

	/**
	 * Returns the active WmiWorksheetPaletteStackPanel.  This method checks the
	 * command invoker (parent component) would have deployed the context menu.
	 * 
	 * @return The active stack panel, or null if none is found.
	 */
	protected static WmiWorksheetPaletteStackPanel getActiveStackPanel() {
		WmiWorksheetPaletteStackPanel activeStackPanel = null;
		Object invoker = getContextMenuInvoker();
		// A palette invoker is mapped to its enclosing stack panel, which is null if it has none.
		// Any other invoker type also gives null.
		if (invoker instanceof WmiWorksheetPalette) {
			activeStackPanel = (WmiWorksheetPaletteStackPanel) SwingUtilities.getAncestorOfClass(WmiWorksheetPaletteStackPanel.class, (WmiWorksheetPalette) invoker);
		} else if (invoker instanceof WmiWorksheetPaletteStackPanel) {
			activeStackPanel = (WmiWorksheetPaletteStackPanel) invoker;
		}
		
		return activeStackPanel;
	}

	private static final long serialVersionUID = -8718699136146051807L;
	
	/**
	 * The doCommand method does nothing.
	 * 
	 * @param arg0 The action event. 
	 */
	public void doCommand(ActionEvent arg0) throws WmiNoReadAccessException, WmiNoWriteAccessException {
	}

	/**
	 * The command is never enabled.
	 */
	public boolean isEnabled(WmiView view) {
		// Returns false for every view, whatever the invoker.
		return false;
	}

}
