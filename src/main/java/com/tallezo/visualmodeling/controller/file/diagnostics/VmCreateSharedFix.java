package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.controller.edit.VmEditConvertToSharedSubsystem;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.event.ActionEvent;

/**
 * Diagnostic fix for creating a shared subsystem from two matching groups.
 * <p>
 * The first group is converted to a shared subsystem using
 * <code>VmEditConvertToSharedSubsystem</code>.  The icon displaying the second group
 * is then renamed to the name of the first group, orphaned component groups are
 * removed and the diagnostics are run again.
 */
public class VmCreateSharedFix extends VmDiagnosticFix {

	
	private static final long serialVersionUID = 5348983423904017805L;
	
	private VmSubmodel _group1;
	private VmSubmodel _group2;
	
    /**
     * Creates a new diagnostic fix for creating a shared subsystem.  The 
     * arguments <code>name1</code> and <code>name2</code> are substituted
     * into the message resource.
     * @param group1 the group converted to the shared subsystem
     * @param group2 the group whose icon is renamed to the shared subsystem
     * @param name1 first message argument
     * @param name2 second message argument
     */
	protected VmCreateSharedFix(VmSubmodel group1, VmSubmodel group2, String name1, String name2) {
        super("Create_shared_message", new String[]{name1, name2});
        
        _group1 = group1;
        _group2 = group2;
    }

    public void actionPerformed(ActionEvent e) {
    	
  	  // _group1 must still belong to a document; that document is write-locked for all the changes
  	  // below and unlocked in finally.
  	  VmDocumentModel document = (VmDocumentModel)_group1.getDocument();
      WmiModelLock.writeLock(document, true);
      try { 
          // convert the first group to a shared subsystem
          VmSubmodel clone = VmEditConvertToSharedSubsystem.convertToShared(_group1);
          // A null clone means the conversion did not happen, so the document is neither changed
          // nor updated.
          if (clone != null){
              clone.setShared(true);
              String copyName = _group1.getModelName();
              
              // find the icon that displays the second group
              VmIconModel iconModel = VmGroupToSharedFix.findIcon(document, _group2.getModelName());
              
              // rename the icon to match the first group
              if (iconModel != null){
                  iconModel.setModelName(copyName);
              }
              
              // Orphaned groups are removed only after the rename, so the second group's old
              // definition is no longer referenced and can be removed.
              VmEditConvertToSharedSubsystem.removeOrphanedComponentGroups(document);
              // The update is one undoable step named by the resource, and it comes before
              // diagnostics are run again on the changed model.
              document.update(getResource("Create_shared_undo"));
              
              VmDiagnosticsTest.runDiagnostics(document);
          }
      
      } catch (WmiNoReadAccessException wre) {
          WmiErrorLog.log(wre);
      } catch (WmiNoWriteAccessException e1) {
          WmiErrorLog.log(e1);
      } catch (WmiNoUpdateAccessException e2) {
            WmiErrorLog.log(e2);
      } finally {
          WmiModelLock.writeUnlock(document);
      }
    }    
}
