package com.tallezo.visualmodeling.controller.view.docfolder;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmFileChooser;
import com.tallezo.visualmodeling.components.VmFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.util.VmAttachmentUtil;

import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * Base for launchers that open an attachment's file in an external program and copy the file's
 * bytes back into the attachment when that program exits. Subclasses supply the default arguments
 * through getCommandArguments.
 */
abstract class WindowsLauncher extends ExternalLauncher
{
    // the file to be launched
    private File _file;

    // the attachment which owns the file
    private VmAttachment _attachment;

    // is the file being opened with a different application than
    // the default
    private boolean _chooseApplication;

    // the actual executable to run (e.g. winword.exe)
    private String _command;

    // arguments to the command
    private String[] _args;

    public WindowsLauncher()
    {

    }

    /**
     * Sets the file that is to be opened.
     * 
     * @param file
     *            java.io.File
     */
    public void setFile( File file )
    {
        _file = file;
    }

    /**
     * @return File
     */
    protected File getFile()
    {
        return _file;
    }

    /**
     * Sets the attachment object in the model that corresponds to the file This
     * is necessary to have the data in the attachment in that model updated
     * when the file is changed
     * 
     * @param attachment
     *            VmAttachment
     */
    public void setAttachment( VmAttachment attachment )
    {
        _attachment = attachment;
    }

    /**
     * @return java.lang.String
     */
    protected String getCommand()
    {
        return _command;
    }

    /**
     * @param command
     *            java.lang.String
     */
    public void setCommand( String command )
    {
        _command = command;
    }

    /**
     * @return java.lang.String[]
     */
    protected abstract String[] getCommandArguments();

    /**
     * Launches the file using the command that is associated with opening files
     * of this type.
     * 
     * @param file
     *            java.io.File
     * @param attachment
     *            VmAttachment
     */
    public void launch( File file, VmAttachment attachment )
    {
        launch( file, attachment, false );
    }

    /**
     * Launches the file, optionally letting the user choose the application
     * to open it with.
     * 
     * @param file
     *            java.io.File
     * @param attachment
     *            VmAttachment
     * @param chooseApplication
     *            true to let the user pick the application
     */
    public void launch( File file, VmAttachment attachment, boolean chooseApplication )
    {
        _file = file;
        _attachment = attachment;
        _chooseApplication = chooseApplication;

        // A per-extension command saved in the "system" properties takes priority. When one exists
        // it runs with no extra arguments, and getCommandArguments is not consulted.
        String command = VmProperties.getProperty( "system", "ext-" + attachment.getExtension() );

        _args = new String[0];

        if ( command == null )
        {
            command = getCommand();

            // When the user is going to pick a program, the default arguments are left off because
            // they belong to the default command, not to the chosen one.
            if ( !_chooseApplication )
            {
                _args = getCommandArguments();
            }
        }
       _command = command;

        File commandFile = null;
        if(_command != null) {
            commandFile = new File( _command );
        }

        // either the command file can't be found or the user
        // has specifically asked to choose a different application
        if ( commandFile == null||!commandFile.canRead() || chooseApplication)
        {
            VmFileChooser fileChooser = new VmFileChooser();
            fileChooser.setApproveButtonText( _resources.getStringForKey( "ATTACHMENT_VIEWER_OPEN_BUTTON" ) );
            fileChooser.setDialogTitle( _resources.getStringForKey( "ATTACHMENT_VIEWER_TITLE" ) );

            int returnVal = fileChooser.showOpenDialog( VisualModelerFrameWindow.getInstance() );
            if ( returnVal != JFileChooser.APPROVE_OPTION )
                return;

            // The chosen program is saved for this extension only if it is readable, so later
            // launches skip the chooser and use it directly.
            _command = fileChooser.getSelectedFile().getAbsolutePath();
            commandFile = new File( _command );

            if(commandFile.canRead())
                VmProperties.setProperty( "system", "ext-" + attachment.getExtension(), _command );
        }

        // A chosen path that still cannot be read ends with the error dialog rather than a start
        // attempt.
        if ( commandFile != null && commandFile.canRead() )
        {
            start();
        }
        else
        {
            VmMessageDialog msgDialog = new VmMessageDialog( "" );
            msgDialog.setMessage( _resources.getStringForKey( "ATTACHMENT_VIEWER_ERROR_MESSAGE" ) );
            msgDialog.setMessageType( 102 );
            msgDialog.setVisible( true );
        }

    }

    /**
     * Builds the exec array as command, arguments in order, then the file path last. With no
     * arguments the array is two entries long. For example, two arguments give a length of 4, with
     * the file at index 3.
     */
    protected String[] generateCommandArray()
    {
        String[] command = null;

        if ( _args == null || _args.length == 0 )
        {
            command = new String[] {_command, _file.getAbsolutePath()};
        }
        else
        {
            try
            {
                //other arguments (if any) to the command
                command = new String[2 + _args.length];

                command[0] = _command;

                // the args are executed in the order in which they appear
                for ( int i = 0; i < _args.length; i++ )
                {
                    command[i+1] = _args[i];
                }

                // the file must be appended as the last argument
                command[command.length - 1] = _file.getAbsolutePath();
            }
            catch (IndexOutOfBoundsException ex)
            {
                WmiErrorLog.log(ex);
            }
        }

        return command;
    }

    /**
     * Note that when the thread is stopped the data of the
     * attachment is updated, in this manner the changes
     * done in the file opened with the external application are
     * conveyed back to the model.
     */
    public void run()
    {
        // Runs on the launcher's own thread. It blocks until the external process exits, then
        // reloads the file into the attachment.
        Process process = null;

        DocumentMonitor monitor = new DocumentMonitor( _attachment, _file );

        try
        {
            // The monitor starts only after exec succeeds. It is also registered so the frame
            // window can stop it.
            process = Runtime.getRuntime().exec( generateCommandArray() );
            monitor.start();
            VmFrameWindow.addDocumentMonitorToStop( monitor );
            try
            {
                process.waitFor();
            } catch (InterruptedException ex) {
                // ignore
            }
        } catch (IOException ex) {
            // ignore
        } finally {
            // The reload runs even if exec failed or the wait was interrupted. Any edits saved so
            // far reach the model either way, and a failed read leaves the attachment's data
            // unchanged.
            try
            {
                byte[] data = VmAttachmentUtil.readData( _file );
                _attachment.setData( data );
            } catch (IOException exf) {
                // ignore
            }

        }

    }
}
