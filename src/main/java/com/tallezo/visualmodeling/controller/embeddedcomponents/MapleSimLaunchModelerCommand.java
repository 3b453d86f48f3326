/*
 * Opens the modeling window for the selected embedded component. doCommand write-locks the
 * component's simulation document and marks each diagram in it dirty. It then creates the frame
 * window if none exists, schedules showing it on the event thread, and opens the component's
 * stored file when one is set. isEnabled turns the command on only when a read lock on the
 * component model is granted and its attribute set holds a non-null file name. The lock is
 * released in a finally block on both paths, including when an exception is logged.
 */
package com.tallezo.visualmodeling.controller.embeddedcomponents;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.controller.file.VmFileOpen;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.embeddedcomponents.MapleSimECModel;
import com.tallezo.worksheet.controller.edit.WmiWorksheetEditCommand;
import com.tallezo.worksheet.controller.edit.WmiWorksheetEditComponentProperties;
import com.tallezo.worksheet.model.embeddedcomponents.MapleSimECAttributeSet;
import com.tallezo.worksheet.view.embeddedcomponents.WmiEmbeddedComponentView;

import java.awt.event.ActionEvent;
import java.util.Iterator;

import javax.swing.SwingUtilities;

public class MapleSimLaunchModelerCommand extends WmiWorksheetEditCommand {

	private static final long serialVersionUID = -5559225029133896541L;
	private static final String RESOURCE_PATH = "com.tallezo.visualmodeling.controller.embeddedcomponents.resources.VmComponents";

	/**
	 * Construct this command.
	 */
	public MapleSimLaunchModelerCommand() {
		super("LaunchMapleSim");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallezo.worksheet.controller.edit.WmiWorksheetEditCommand#doCommand
	 * (java.awt.event.ActionEvent)
	 */
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException,
			WmiNoWriteAccessException {
		// The returned instance is discarded here.
		VisualModelerFrameWindow.getInstance();
		WmiMathDocumentView doc = this.getDocumentView(e);
		if (doc != null) {
			WmiEmbeddedComponentView embeddedComponentView = WmiWorksheetEditComponentProperties
					.getSelectedComponent(doc);
			if (embeddedComponentView != null) {
				if (embeddedComponentView.getModel() instanceof MapleSimECModel) {
					MapleSimECModel mapleSimECModel = (MapleSimECModel) embeddedComponentView
							.getModel();
					VmDocumentModel simulationModel = mapleSimECModel.getSimulationModel();
					if (simulationModel != null) {
						// The write lock covers the dirty marking, the window creation and the
						// file open, and the finally block below always releases it.
						WmiModelLock.writeLock(simulationModel, true);
						try {
							WmiModel wmodel;
							// Collects every descendant tagged as a diagram so each one is marked
							// dirty before the window shows it.
							Iterator iter = WmiModelSearcher.collectDescendants(
									simulationModel, WmiModelSearcher.matchModelTag(VmModelTag.VM_DIAGRAM_TAG))
									.iterator();
							while (iter.hasNext()) {
								wmodel = (WmiModel) iter.next();
								simulationModel.markDirty(wmodel);
							}
							// The window must exist before the scheduled runnable calls
							// getInstance on it.
							if (VisualModelerFrameWindow.getInstance() == null) {
								VisualModelerFrameWindow.createInstance();
							}
							// by doing this we ensure making the window visible
							// occurs on the AWT thread
							SwingUtilities.invokeLater(new Runnable() {
								// Runs later on the event thread, possibly after the write lock
								// has been released.
								public void run() {
									VisualModelerFrameWindow.getInstance()
											.setVisible(true);
								}
							});
							// open the content in the MapleSim window.
							String fname = ((MapleSimECAttributeSet) mapleSimECModel
									.getAttributesForRead()).getFileName();
							// With no file name, the window is shown but no file is opened.
							if (fname != null) {
								VmFileOpen.openFile(fname);
							}
						} catch (WmiNoReadAccessException readException) {
							// A read failure is logged as an error; a write-access failure is not
							// caught and propagates to the caller after the unlock.
							WmiConsoleLog.logMessage(
									WmiConsoleLog.WmiMessageSeverity.ERROR, this,
									readException.getLocalizedMessage());
						} finally {
							WmiModelLock.writeUnlock(simulationModel);
						}

					}
				}

			}
		}

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.tallezo.worksheet.controller.edit.WmiWorksheetEditCommand#getResourcePath
	 * ()
	 */
	protected String getResourcePath() {
		return RESOURCE_PATH;
	}

	/**
	 * Only enable the command if the filename attribute is set.
	 */
	@Override
	public boolean isEnabled(WmiView wmiView) {
		// Stays false unless every check below succeeds.
		boolean retVal = false;

		// Double null check needed, as getDocumentView can legitimately return
		// null.
		if (wmiView != null && wmiView.getDocumentView() != null) {
			// get the selected embedded component
			WmiEmbeddedComponentView embeddedComponentView = WmiWorksheetEditComponentProperties
					.getSelectedComponent(wmiView.getDocumentView());

			if (embeddedComponentView != null) {
				// if the model is a MapleSim model, check the filename
				// attribute
				if (embeddedComponentView.getModel() instanceof MapleSimECModel) {
					MapleSimECModel mapleSimECModel = (MapleSimECModel) embeddedComponentView
							.getModel();
					if (WmiModelLock.readLock(mapleSimECModel, false)) {
						try {
							MapleSimECAttributeSet attrSet = (MapleSimECAttributeSet) mapleSimECModel
									.getAttributesForRead();
							// Any non-null name enables the command, including an empty string.
							retVal = (attrSet != null && attrSet.getFileName() != null);
						} catch (WmiNoReadAccessException e) {
							// A read failure is logged at info level, and the command stays
							// disabled.
							WmiConsoleLog.logMessage(
									WmiConsoleLog.WmiMessageSeverity.INFO, this, e
											.getLocalizedMessage());
						} finally {
							WmiModelLock.readUnlock(mapleSimECModel);
						}
					} else {
						// When the lock is not granted, the command is disabled for this check
						// only; the next call tries again.
						WmiConsoleLog
								.logMessage(
										WmiConsoleLog.WmiMessageSeverity.INFO,
										this,
										"Could not get read lock to check filename attribute. Disabling command, this time");
					}
				}
			}
		}
		return retVal;
	}

}
