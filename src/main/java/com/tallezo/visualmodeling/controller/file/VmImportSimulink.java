/*
 * Runs the Simulink import command. The user picks a .mdl file; the Simulink importer reads it
 * into a list, and the model reader turns that list into a document model. The result is named
 * after the file, marked as saved at that path and handed to the same post-load step that file
 * open uses. When the active document is a replaceable document model, it is reused as the target;
 * otherwise the reader gets null. The chosen file's path is remembered for the next import.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmFileChooser;
import com.tallezo.visualmodeling.io.reader.VmSimulinkModelReader;
import com.tallezo.visualmodeling.io.simulink.VmSimulinkImporter;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.view.MsgConstructDocView;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class VmImportSimulink extends VmFileCommand
{

	private static final long serialVersionUID = 6921730617245813201L;

	private static final String COMMAND = "File.ImportSimulink";
    
    public VmImportSimulink() {
        super(COMMAND);

    }

    public boolean isEnabled(WmiView view) {
        return true;
    }


    @Override
	public void doCommand(ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException 
	{
		// Null on cancel; the existence check also skips a typed path that does not exist.
		String filename = VmImportSimulink.getLoadFilename();

		if (filename!= null && new File(filename).exists() ) 
		{
	    	try 
	    	{
				VmSimulinkImporter importer = new VmSimulinkImporter();
				List graph = importer.load( filename );
				VmSimulinkModelReader reader = new VmSimulinkModelReader();
            	WmiMathDocumentView docView = VisualModelerFrameWindow.getActiveDocument();
            	WmiModel model = docView != null ? docView.getModel() : null;
            	VmDocumentModel docModel = null;
            	if (model instanceof VmDocumentModel && ((VmDocumentModel)model).isReplaceable())
            	{
            		docModel = (VmDocumentModel) model;
            	}
            	VmViewState viewState = null;
            	File modelFile = new File( filename );
            	// Update the offsets of the construct views before the model is loaded into them
        		WmiModelObserver observer = (docModel == null) ? null : docModel.getObserver();
        		while (observer != null)
        		{
        			if (observer instanceof MsgConstructDocView)
        			{
        				((MsgConstructDocView)observer).updateOffsetAfterLayout();        
        			}
        			observer = observer.getNextObserver();
        		}
            	VmDocumentModel vmDoc = reader.load( graph, docModel );
            	// A null result from the reader ends the command with no further steps.
            	if ( vmDoc != null )
            	{
            		VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
            		if ( dockPanel != null )
            		{
            			dockPanel.invalidateInspector();
            		}
            		vmDoc.setReplaceable( false );

		    		// The model name is the file name without its last extension, e.g.
		    		// "plant.v2.mdl" gives "plant.v2"; a name whose only dot is at index 0 is kept
		    		// whole.
		    		String fileName = modelFile.getName();
            		int index = fileName.lastIndexOf( '.' );
            		if ( index > 0 )
            		{
            			fileName = fileName.substring( 0, index );
            		}
              		vmDoc.setModelName( fileName );
            		vmDoc.setSavePath( filename );
            		// We setup save path and modelName, but we still need to hit documentsaved
            		vmDoc.documentSaved();
            		vmDoc.setReplaceable( false );
            		

            		// The post-load step runs at once on the event dispatch thread and is queued
            		// onto it from any other thread.
            		VmFileOpen.VmPostLoadSync sync = new VmFileOpen.VmPostLoadSync(vmDoc, filename);
            		if (SwingUtilities.isEventDispatchThread())
            		{
            			sync.run();
            		}
            		else
            		{
            			SwingUtilities.invokeLater(sync);
            		}
            	}
			} catch (FileNotFoundException e) {
				// Load failures are logged and the command ends without further steps.
				WmiErrorLog.log(e);
			} catch (IOException e) {
				WmiErrorLog.log(e);
			}

		}

	}
	/**
	 * The chooser starts with the last chosen path preselected; that path is the previously
	 * selected file or directory, not only its folder. Returns the new absolute path and stores
	 * it, or returns null when the dialog is not approved.
	 */
	private static String getLoadFilename()
    {
        String lastFolder = VmProperties.getProperty("Simulink import data", "lastImportSimulinkFolder" );
        String filename = null;
        
        JFileChooser chooser = new VmFileChooser();
        chooser.setFileFilter( new SimulinkFileFilter() );
        chooser.setAcceptAllFileFilterUsed( false );
        chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
        if (lastFolder != null && lastFolder.trim() != "" )
        {
            File folder = new File( lastFolder );
            if (folder.exists() )
            {
                chooser.setSelectedFile( folder );
            }
        }
        int returnVal = chooser.showOpenDialog(VisualModelerFrameWindow.getInstance());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File file = chooser.getSelectedFile();
            filename =  file.getAbsolutePath();
            VmProperties.setProperty("Simulink import data", "lastImportSimulinkFolder", file.getAbsolutePath());
        }
        return filename;
    }
	
	/**
	 * Accepts directories and any name that ends in "mdl".
	 */
	private static class SimulinkFileFilter extends FileFilter
	{
        public boolean accept(File f)
        {
            return f.getName().endsWith( "mdl" ) || f.isDirectory();
        }

        public String getDescription()
        {
            return "*.mdl Simulink models";
        }

	}
}
