package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmProbeButton;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Toggles the reversed flag of the probe whose button opened the popup menu.
 */
public class VmReverseProbe extends VmPaletteActionListener {

	// Component resources
	public static final String COMPONENT_RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
	private static WmiResourcePackage _componentResources = WmiResourcePackage
			.getResourcePackage(COMPONENT_RESOURCES);

	/**
	 * Constructor
	 * 
	 * @param dockPanel
	 *            the dock panel this object works on
	 */
	public VmReverseProbe(VmDockPanel dockPanel) {
		super(dockPanel);
	}

	public void actionPerformed(ActionEvent e) {
		// get the probe which is currently selected
		// JMenuItem -> JPopupMenu -> VmProbeButton
		JMenuItem menuItem = (JMenuItem) e.getSource();
		// This assumes the menu item sits directly in a JPopupMenu invoked by a VmProbeButton. Any
		// other hierarchy fails the cast.
		JPopupMenu menu = (JPopupMenu) menuItem.getParent();
		VmProbeButton probeButton = (VmProbeButton) menu.getInvoker();
		if (probeButton != null) {
			VmProbeModel probe = probeButton.getProbe();
			// Every change to the probe, its document and the inspector happens under the probe's
			// write lock. The finally block releases it even when an access exception is logged.
			if (WmiModelLock.writeLock(probe, true)) {
				try {
					// get the probe info, and setup the new reversed state
					ProbeInfo info = probe.getProbeInfo().copy();
					// The info is copied before editing, then set back on the probe, so the
					// probe's current instance is never mutated in place.
					boolean newReversed = !info.isReversed();
					info.setReversed(newReversed);
					// set the new info
					probe.setProbeInfo(info);
					
					// Update the ProbeButton
					probeButton.setReversed(newReversed);

					// set the document changed, but need a localized name
					probe.getDocument().update(
							_componentResources.getStringForKey("REVERSE_PROBE"));

					// the inspector needs to reflect the newly reversed probe.
					_dockPanel.getProbeInspector().populateInspector(probe);
				} catch (WmiNoReadAccessException ex) {
					WmiErrorLog.log(ex);
				} catch (WmiNoWriteAccessException ex) {
					WmiErrorLog.log(ex);
				} catch (WmiNoUpdateAccessException ex) {
					WmiErrorLog.log(ex);
				} finally {
					WmiModelLock.writeUnlock(probe);
				}
			}
		}
	}

}
