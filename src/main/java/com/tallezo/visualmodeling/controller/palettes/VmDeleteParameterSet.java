/*
 * Asks the user to confirm, then removes each parameter set selected in the parameter sets palette
 * from the active document's attachments, and resets the in-use index when the set in use is among
 * them. The removed attachments are passed to a DeleteParameterSetEdit registered with the
 * document's undo manager, whose undo attaches them again and whose redo removes them again.
 * Afterwards the document is marked changed, the attachments tree and the parameter set list are
 * refreshed, and the inspector is switched to "Empty". ConfirmDialog only records whether its OK
 * action ran.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.model.WmiCompositeUndoableEdit;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmAttachmentsPalette;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetButton;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetsPalette;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;

/**
 * Removes the selected parameter sets from the list of attachments associated with
 * the current document.       
 * 
 *
 */
public class VmDeleteParameterSet extends VmPaletteActionListener
{
	/**
	 * Constructs a delete parameter set action listener.
	 * @param aDockPanel The dock panel.
	 */
	public VmDeleteParameterSet(VmDockPanel aDockPanel)
	{
		super(aDockPanel);
	}
	
	/**
	 * Action routine invoked when actionPerformed is requested.
	 * @param e Object describing the event that invoked the actioPerformed routine.
	 */
	public void actionPerformed(ActionEvent e)
	{
		deleteParameterSet();
	}
	
    /**
     * Public so it can run without an event; without a frame or an active document it does
     * nothing, not even show the dialog.
     */
    public void deleteParameterSet()
	{
        VisualModelerFrameWindow topFrame = VisualModelerFrameWindow.getInstance();
        VmDocumentView document = VisualModelerFrameWindow.getActiveDocument();
        
        if ( topFrame != null && document != null )
        {
            VmDocumentModel docModel = (VmDocumentModel)document.getModel();
            ConfirmDialog dialog = new ConfirmDialog( topFrame );
            dialog.setVisible( true );
            // Read right after setVisible returns, so it depends on the dialog blocking until
            // closed; any close other than OK removes nothing.
            if ( dialog.isConfirmed() )
            {

                // With an empty selection the loop does nothing, but an edit with an empty list is
                // still registered and the document is still marked changed.
                List buttons = VmParameterSetsPalette.getSelectedButtons();
                List attachmentList = new ArrayList();
                VmParameterSetButton button;
                VmAttachment attachment;
                for(Iterator it = buttons.iterator(); it.hasNext(); )
                {
                    button = (VmParameterSetButton)it.next();
                    attachment = button.getParameterSet();
                    attachmentList.add( attachment );
                    // The removal takes effect here, before the edit is registered; the edit only
                    // replays it for undo and redo.
                    docModel.removeAttachment( attachment ); 
                    
                    if (button.isInUse())
                    {
                        // the removed parameter set was the one in use
                        docModel.setUseParameterSetIndex(-1);
                    }
                }
                
                // The same localized label names both the edit and the undo step.
                DeleteParameterSetEdit deleteEdit = new DeleteParameterSetEdit(_resources.getStringForKey("Parameter_Sets_Delete_Undo_Label"), docModel, attachmentList);
                WmiUndoManager undoMgr = docModel.getUndoManager();
                // Nothing runs between beginEdit and endEdit, so the removals already made are
                // recorded as one undoable step.
                undoMgr.beginEdit(_resources.getStringForKey("Parameter_Sets_Delete_Undo_Label"), deleteEdit);
                undoMgr.endEdit();
                docModel.setDocumentChanged();
                VmAttachmentsPalette.refreshTreeContents(); 
                VmParameterSetsPalette.refreshParameterSets();
                
                VmDockPanel panel = VisualModelerFrameWindow.getDockPanel();
                
                if(panel != null)
                {
                    panel.showInspector("Empty");
                }
            }
        }		
	}
	
    /**
     * Holds the very attachment objects that were removed, so undo restores those instances rather
     * than copies read from disk.
     */
    private class DeleteParameterSetEdit extends WmiCompositeUndoableEdit
    {
        private VmDocumentModel _docModel;
        private List<VmAttachment> _list;
        
        public DeleteParameterSetEdit(String editName, VmDocumentModel docModel, List<VmAttachment> list)
        {
            super(editName);
            _docModel = docModel;
            _list = list;
        }
        
        public void undo() throws WmiNoUpdateAccessException
        {
        	// Re-attaches in list order through the overload taking a VmAttachment, not the
        	// path-based one used when attaching a file.
        	for (VmAttachment a : _list)
        	    _docModel.attachDocument(a);
        }
        
        public void redo() throws WmiNoUpdateAccessException
        {
        	for (VmAttachment a : _list)
                _docModel.removeAttachment(a);
        }
    }

	private class ConfirmDialog extends VmDialog
	{
		private static final long serialVersionUID = -2512005366928147857L;
		/**
		 * Stays false unless okAction runs, so closing the dialog any other way counts as a
		 * refusal.
		 */
		private boolean _confirmed = false;
		
		public ConfirmDialog( JFrame parent )
		{
			super( parent, true );
			setTitle( mapResourceKey("CONFIRM_REMOVAL") );
			layoutDialog();
		}
		protected String getResourcePath()
		{
			// Same bundle name as VmAttachFile.RESOURCES, where the CONFIRM_REMOVAL keys are
			// looked up.
			return "com.tallezo.visualmodeling.controller.view.resources.View";
		}
		@Override
		protected void okAction()
		{
			// Set before super.okAction so the flag is already true when the caller reads it.
			_confirmed = true;
			super.okAction();
		}
		public boolean isConfirmed()
		{
			return _confirmed;
		}
		protected void addComponents()
		{
			// Two rows: the confirmation label on top and the default buttons below it.
			getContentPane().setLayout(new GridLayout( 2, 1 ) );
			getContentPane().add(createLabel("CONFIRM_REMOVAL_LABEL"));
			getContentPane().add(createDefaultButtonsPanel());
		}
	}
}
