package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.controller.edit.VmEditConvertToSharedSubsystem;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.event.ActionEvent;

/**
 * VmGroupToSharedFix provides a fix for @see VmDuplicateModelTest.
 * 
 * 
 * Reassign icons so the source subsystem becomes a target for this subsystem.
 */

public class VmGroupToSharedFix extends VmDiagnosticFix {

	private static final long serialVersionUID = -1651989686296951935L;

	private VmSubmodel _sourceSubsytem;
	private VmSubmodel _targetSubsystem;

	/**
	 * Create this fix.
	 * 
	 * @param origSM
	 *            the subsystem with the icons.
	 * @param newSM
	 *            the subsystem to fob off the icons to.
	 * @param icoName
	 *            the icon name.
	 * 
	 * @throws WmiNoReadAccessException
	 */
	public VmGroupToSharedFix(VmSubmodel origSM, VmSubmodel newSM, String icoName) throws WmiNoReadAccessException {
		super("Group_to_shared_message", new String[] { icoName, newSM.getModelName() });
		_sourceSubsytem = origSM;
		_targetSubsystem = newSM;
	}

	/**
	 * Apply the fix.
	 * 
	 * @param evt
	 *            the action event to deal with.
	 */
	public void actionPerformed(ActionEvent evt) {
		// The source subsystem's document is locked and updated, so source and target are taken to
		// share it.
		VmDocumentModel doc = (VmDocumentModel) _sourceSubsytem.getDocument();
		WmiModelLock.writeLock(doc, true);
		try {
			// Only the first icon naming the source is retargeted; other icons using it are
			// unchanged.
			VmIconModel temp = findIcon(doc, _sourceSubsytem.getModelName());
			if (temp != null) {
				temp.setModelName(_targetSubsystem.getModelName());
			}
			// clean up component groups that no longer have subsystems
			VmEditConvertToSharedSubsystem.removeOrphanedComponentGroups(doc);

			doc.update(getResource("Group_to_shared_undo"));

			// Rerun after the update so the message list reflects the new structure.
			VmDiagnosticsTest.runDiagnostics(doc);
		}
		catch (WmiNoReadAccessException e1) {
			WmiErrorLog.log(e1);
		}
		catch (WmiNoWriteAccessException e2) {
			WmiErrorLog.log(e2);
		}
		catch (WmiNoUpdateAccessException e3) {
			WmiErrorLog.log(e3);
		}
		finally {
			// Unlocks on every path, including logged access failures.
			WmiModelLock.writeUnlock(doc);
		}
	}

	/**
	 * Find an icon within the given MapleModel doc. with the given name.
	 * 
	 * @param doc
	 *            the document to look within.
	 * @param name
	 *            the name of the icon desired.
	 * 
	 * @return the found VmIconModel or null if not found.
	 * 
	 * @throws WmiNoReadAccessException
	 *             thrown if diagram cannot be read (sanity check).
	 */
	public static VmIconModel findIcon(VmDocumentModel doc, String name) throws WmiNoReadAccessException {
		// Searches subsystems in child order and returns the first match; only direct diagram
		// children are examined.
		VmIconModel result = null;
		int count = doc.getChildCount();
		for (int i = 0; i < count; i++) {
			WmiModel current = doc.getChild(i);
			if (current instanceof VmSubmodel) {
				VmSubmodel vmSubmodel = (VmSubmodel) current;
				result = findIcon(vmSubmodel.getDiagramCanvas(), name);
				if (result != null)
					return result;
			}
		}

		return result;
	}

	/**
	 * Find an icon directly within the given diagram with the given name.
	 * 
	 * @param diagram
	 *            the diagram to look within.
	 * @param name
	 *            the name of the icon desired.
	 * @return the found VmIconModel or null if not found.
	 * @throws WmiNoReadAccessException
	 *             thrown if diagram cannot be read.
	 */
	private static VmIconModel findIcon(VmDiagramModel diagram, String name) throws WmiNoReadAccessException {
		VmIconModel result = null;
		int count = diagram.getChildCount();
		VmIconModel temp;
		for (int j = 0; j < count; j++) {
			WmiModel current = diagram.getChild(j);
			if (current instanceof VmIconModel) {
				temp = (VmIconModel) current;
				if (name.equals(temp.getModelName())) {
					return temp;
				}
			}
		}

		return result;
	}
}
