package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.event.ActionEvent;

/**
 * VmIgnoreSubsystemWarning
 * 
 * Change a subsystem to be ignored for duplication tests.
 */

public class VmIgnoreSubsystemWarning extends VmDiagnosticFix {
	private VmSubmodel _sm;

	private static final long serialVersionUID = -3493752656390818079L;

	/**
	 * Create this fix.
	 * 
	 * @param subsystem
	 *            the subsystem.
	 * @param subName
	 *            the name of the subsystem as known by the duplication test
	 *            (breadcrumbed).
	 */
	public VmIgnoreSubsystemWarning(VmSubmodel subsystem, String subName) {
		super("Ignore_Subsystem_Duplication_Warning_Message", subName);
		_sm = subsystem;
	}

	/**
	 * Apply the fix.
	 * 
	 * @param evt
	 *            the action event to deal with.
	 */
	public void actionPerformed(ActionEvent evt) {
		VmDocumentModel doc = (VmDocumentModel) _sm.getDocument();
		WmiModelLock.writeLock(doc, true);
		try {
			VmSubmodel.VmSubmodelAttributeSet atts;
			// Attributes are changed and written back inside the write lock, so the update records
			// the change.
			atts = (VmSubmodel.VmSubmodelAttributeSet) _sm.getAttributes();
			// runSubsystemTest checks this flag, so the subsystem leaves the duplicate test from
			// now on.
			atts.setSkipDiagnostics(true);
			_sm.setAttributes(atts);

			doc.update(getResource("Ignore_warning_undo"));

			// Rerun so the dismissed warning disappears at once.
			VmDiagnosticsTest.runDiagnostics(doc);
		}
		catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		}
		catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		}
		catch (WmiNoUpdateAccessException e) {
			WmiErrorLog.log(e);
		}
		finally {
			WmiModelLock.writeUnlock(doc);
		}
	}
}
