package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.KernelProxy;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorDocumentModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

/**
 * This class provides the File.Sendmail menu item.
 */
public class VmFileSendmail extends VmFileCommand
{

    private static final long serialVersionUID = 0L;

    /**
     * Construct a command object for the send mail command.
     */
    public VmFileSendmail()
    {
        super( "File.Sendmail" );
    }


    /**
     * Send an email with the active document as an attachment.
     *
     * If the model is unsaved or has changed since it was saved, a temporary copy
     * is saved and attached; otherwise the saved file is attached.
     *
     * @param event - the ActionEvent
     * @throws WmiNoReadAccessException
     */
	@Override
	public void doCommand( ActionEvent event ) throws WmiNoReadAccessException
    {
		/*
		 * When the inspector is active, the canvas document is sent instead.
		 */
		WmiMathDocumentView activeDocView = this.getDocumentView( event );
		// The caller's model arrives read-locked; when it is the inspector, that lock is traded
		// for one on the canvas model and restored before returning.
		WmiMathDocumentModel activeDocModel = (WmiMathDocumentModel) activeDocView.getModel();

		if ( activeDocModel instanceof VmInspectorDocumentModel )
		{
			WmiMathDocumentModel inspectorModel = activeDocModel;
			// The inspector's read lock is dropped before the canvas model is locked, so this
			// thread never holds both at once.
			WmiModelLock.readUnlock( inspectorModel );
			VmInspectorEditFieldView.resetActiveDocument();

			activeDocView = VisualModelerFrameWindow.getActiveDocument();
			activeDocModel = (WmiMathDocumentModel) activeDocView.getModel();
			WmiModelLock.readLock( activeDocModel, true );
			try
			{
				// The finally block releases the canvas lock even if sending throws, so the
				// inspector lock can still be re-taken below.
				sendEmail( (VmDocumentModel) activeDocView.getModel().getDocument(), null, null );

			}
			finally
			{
				WmiModelLock.readUnlock( activeDocModel );
				// Re-takes the inspector lock the caller expects to still hold when doCommand returns.
				WmiModelLock.readLock( inspectorModel, true );
			}
		}
		else if ( activeDocView != null )
		{
			sendEmail( (VmDocumentModel) activeDocView.getModel().getDocument(), null, null );
		}
		
    }

    
    
    /**
     * Opens the system mail client through the kernel with the document attached.
     * The recipient and subject are only filled in if both are provided.
     * 
     * @param vmDocModel the model to send
     * @param subject the mail subject, or null
     * @param recipient the mail recipient, or null
     */
    public static void sendEmail(VmDocumentModel vmDocModel, String subject, String recipient) throws WmiNoReadAccessException
    {
    	
        String path = vmDocModel.getSavePath();
        // A document with no save path, or edits since the last save, is written to a temporary
        // file so the attachment matches what is on screen.
        if( path == null || vmDocModel.documentHasChangedSinceSave() )
        {
            // If a model is unsaved or has changed since saved
            // we will create a temp file that will be attached. 
            try {
                // The model name becomes the temp file prefix, padded to the three characters
                // File.createTempFile needs.
                String prefix = vmDocModel.getModelName();
                File tempFile = File.createTempFile(prefix.length() < 3 ? prefix + "___" : prefix, ".msim");
                path = tempFile.getAbsolutePath();
                VmFileSave.saveMVMDocument(vmDocModel, path, false);
            } catch (IOException e) {
                // Any failure to create or write the temp file ends the command with no mail sent.
                WmiErrorLog.log(e);
                return;
            }
        }

    	// Only Windows builds the kernel call; on other platforms this method does nothing.
    	if ( RuntimePlatform.isWindows() && path!= null )
        {
            // Backslashes become forward slashes so the path can go into a Maple string without
            // escaping, e.g. C:\tmp\a.msim becomes C:/tmp/a.msim.
            String execString = path.replace( "\\", "/" );
            StringBuffer buffer = new StringBuffer();
            buffer.append(
                    "_UIUtils:-_Windows:-_sendMail( \"" );
            buffer.append( execString );
            buffer.append("\"");

            // Passing only one of subject or recipient adds neither.
            if( subject!= null && recipient!= null ) {

                buffer.append( ", recipient=\"" + escapeMapleString( recipient ) + "\", subject=\"" + escapeMapleString( subject ) + "\"" );

            }
            buffer.append( ");" );

            VmMathEngine.VmEngineConnection connection = VmMathEngine.getConnection();
            // The kernel ID is read from the connection borrowed here, and the connection is
            // handed back after the evaluation is queued.
            int kernelId = connection.getKernelID();
            KernelProxy kernel = KernelProxy.getInstance();
            kernel.internalEvaluate( kernelId, new VmKernelAdapter(), buffer.toString() );
            connection.release();
        }
    }

    /**
     * Escapes backslashes and quotes so the value stays inside a Maple string literal.
     */
    private static String escapeMapleString( String value )
    {
        // Backslashes are doubled before quotes are escaped; in the reverse order the backslash
        // added before each quote would itself be doubled.
        return value.replace( "\\", "\\\\" ).replace( "\"", "\\\"" );
    }

    /**
     * This command is only enabled on the windows platform.
     * 
     * @param activeView the WmiView in which the command will execute
     * @return <code>true</code> if there is a view and this is the windows platform, <code>false</code> if not.
     */
	public boolean isEnabled( WmiView activeView )
	{
	    // The Windows check matches sendEmail, which only sends mail on Windows.
	    return ( activeView != null && RuntimePlatform.isWindows() );
	}
}
