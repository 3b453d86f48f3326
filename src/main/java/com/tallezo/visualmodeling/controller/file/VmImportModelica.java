/*
 * Runs the Modelica import command. A choice dialog picks whether to import a library folder, a
 * set of model files or a guessed mix. File choosers then gather the input, the parser turns it
 * into a library file, and that file is extracted and loaded into the component browser palette.
 * The import type is held in the importType field: the dialog's radio buttons and its saved
 * setting write it, and doCommand reads it after the dialog returns, so the dialog must be built
 * before the type is used. The last folder and last confirmed import type are kept in VmProperties
 * so the next import starts from them.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.LibraryLoader;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmFileChooser;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.io.modelica.VmExtractModelicaClass;
import com.tallezo.visualmodeling.io.modelica.VmModelicaParser;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class VmImportModelica extends VmFileCommand
{

	private static final long serialVersionUID = 5940765619362856488L;

	private static final String COMMAND = "File.ImportModelica";
	
    /**
     * Written when the choice dialog builds its panel and whenever a radio button is pressed; read
     * by doCommand once the dialog returns. It is null until the first dialog is created.
     */
    private VmModelicaParser.ImportType importType;

    /**
     * Resource bundle that supplies the radio button labels.
     */
    private static WmiResourcePackage RESOURCES = WmiResourcePackage.getResourcePackage( "com.tallezo.visualmodeling.controller.file.resources.File" );
 
    public VmImportModelica()
	{
		super( VmImportModelica.COMMAND );

	}

    public boolean isEnabled( WmiView view )
    {
        return true;
    }


    @Override
    public void doCommand( ActionEvent e ) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
    	// Building the dialog sets importType to the saved type, or to LIBRARY when none is saved
    	// or the saved name is not recognised, so importType is not null after this line.
    	ImportModelicaChoice chooser = new ImportModelicaChoice();
    	int choice = chooser.showDialog();
    	// Only dialog return codes 0 and 2 lead to an import; any other code ends the command with
    	// nothing done.
    	if ( choice == 0 || choice == 2 )
    	{
        	// Stays null if the user cancels a chooser, and the null is then handed to
        	// importer.parse unchanged.
        	Set filenames = null;
        	if ( this.importType == VmModelicaParser.ImportType.LIBRARY )
        	{
            	// For a library only one folder is passed on: the parent of the picked file,
            	// wrapped in a one-element set.
            	File folder = getLoadFolder();
            	if ( folder != null )
            	{
                	filenames = new TreeSet();
                	filenames.add( folder );
            	}
        	}
        	else if ( this.importType == VmModelicaParser.ImportType.MODEL || this.importType == VmModelicaParser.ImportType.MAPLE_SIM_GUESS)
        	{
        		filenames = getLoadFilenames();
        	}
            
            // Compliance tracking is reset and strict checking switched on before each parse.
            VmExtractModelicaClass.resetComplianceCheck();
            VmExtractModelicaClass.enforeStrictCompliance( true );
        	VmModelicaParser importer = new VmModelicaParser();
            // Auto-resolve on icon models is switched off while parsing and the earlier setting is
            // put back right after parse returns.
            boolean isSet = VmIconModel.isAutoResolveSet(); 
            VmIconModel.setAutoResolve( false );
        	String parsedModelicaFilename = importer.parse( this.importType, filenames);
            VmIconModel.setAutoResolve( isSet );
        	// Only a non-null file name returned by the parser leads to loading a library.
        	if ( parsedModelicaFilename != null )
        	{
                // Reset the parser before loading the new library
                VmModelicaParser.reset( false );
        		loadNewLibrary( parsedModelicaFilename);
        	}
    	}
    }
	
    /**
     * Load the new Modelica library in the component browser
     * @param parsedModelicaFilename
     */
    private static void loadNewLibrary( String parsedModelicaFilename )
    {

        // Extract the contents of the parsed library file
        File libraryFolder = new File( parsedModelicaFilename );
        // The parsed library's contents are extracted first, so the palette built below has them
        // to work from.
        VmModelicaParser.extractModelicaLibContents( libraryFolder );

        // The library name is the file name up to its first dot, e.g. "MyLib.mo.zip" gives
        // "MyLib"; a name with no dot, or one whose first dot is at index 0, is kept whole.
        String shortName = libraryFolder.getName();
        int index = shortName.indexOf( "." );
        if ( index > 0 )
        {
        	shortName = shortName.substring( 0, index );
        }
        
        // Stores the parsed file's full path under the short name in the "Modelica import library"
        // group.
        VmProperties.setProperty( "Modelica import library", shortName, parsedModelicaFilename );
        final VmDockPanel panel = VisualModelerFrameWindow.getDockPanel();
        if ( panel != null )
        {
        	// Both palette arguments receive the same short name.
        	final String fullNameToLoad = shortName;
        	final String shortNameToLoad = shortName;
        	Runnable loader = new Runnable()
        	{
            	public void run()
            	{
                    LibraryLoader.loadModelicaImportPalette( panel, fullNameToLoad, shortNameToLoad );
            	}
        	};
        	// Palette loading works on Swing components, so it runs at once on the event dispatch
        	// thread and is queued onto it from any other thread.
        	if ( SwingUtilities.isEventDispatchThread() )
        	{
        		loader.run();
        	}
        	else
        	{
        		SwingUtilities.invokeLater( loader );
        	}
        }
    	
    }


    /**
     * Shows only names ending in ".mo", checked case-sensitively, plus directories so the user can
     * move between folders.
     */
    private static FileFilter createModelicaFileFilter()
    {
        FileFilter filter = new FileFilter()
        {
            public String getDescription()
            {
                return "Modelica Files";
            }


            public boolean accept( File f )
            {
                return f.getName().endsWith( ".mo" ) || f.isDirectory();
            }
        };

        return filter;
    }

    /**
     * Both load paths use this chooser. It selects files only, drops the all-files filter, and
     * opens in the last remembered import folder when that folder still exists.
     */
    private static JFileChooser createChooser()
    {
        JFileChooser chooser = new VmFileChooser();
        chooser.setAcceptAllFileFilterUsed( false );
        chooser.setFileSelectionMode( JFileChooser.FILES_ONLY );
        chooser.setFileFilter( createModelicaFileFilter() );

        // Set the dlg to point to the last directory viewed
        String path = VmProperties.getProperty("Modelica import data", "lastImportFolder" );
        if ( path != null && path.trim() != "" )
        {
        	File dir = new File( path );
        	if ( dir.exists() )
        	{
              chooser.setCurrentDirectory( dir );
        	}
        }
        return chooser;
    }

    /**
     * Returns the parent folder of the selected file, not the file itself, and remembers that
     * folder as the last import folder; returns null when the dialog is not approved.
     */
    private static File getLoadFolder()
    {
    	File selectedDir = null;
        JFileChooser chooser = createChooser();
        chooser.setDialogTitle( "Load Modelica Component Library" );

        int returnVal = chooser.showOpenDialog( VisualModelerFrameWindow.getInstance() );
        if ( returnVal == JFileChooser.APPROVE_OPTION )
        {
            File file = chooser.getSelectedFile();
            if ( file != null )
            {
            	selectedDir = file.getParentFile();
                VmProperties.setProperty("Modelica import data", "lastImportFolder", selectedDir.getAbsolutePath() );
            }
        }
        return selectedDir;
    }

    /**
     * Returns the selected files that exist, can be read and are regular files, sorted and without
     * duplicates through the TreeSet. Returns null when the dialog is not approved, and an empty
     * set when no selected file passes the checks.
     */
    private static Set<File> getLoadFilenames()
    {
        JFileChooser chooser = createChooser();
        chooser.setMultiSelectionEnabled( true );
        chooser.setDialogTitle( "Load Modelica Models" );

        int returnVal = chooser.showOpenDialog( VisualModelerFrameWindow.getInstance() );
        if ( returnVal == JFileChooser.APPROVE_OPTION )
        {
            File[] files = chooser.getSelectedFiles();
        	if ( files.length > 0 )
        	{
            	// The folder of the first selected file becomes the remembered import folder.
            	VmProperties.setProperty("Modelica import data", "lastImportFolder", files[0].getParentFile().getAbsolutePath() );
        	}
        	
        	// Only return readable files that exist
        	Set<File> uniqueFiles = new TreeSet<File>();
            for ( int i = 0; i < files.length; i++ )
            {
            	if ( files[i].exists() && files[i].canRead() && files[i].isFile() )
            	{
            		uniqueFiles.add( files[i] );
            	}
            }
            return uniqueFiles;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Inner dialog class, so its radio buttons and okAction can read and write the outer command's
     * importType directly.
     */
    private class ImportModelicaChoice extends VmMessageDialog
    {
        private static final long serialVersionUID = -441855877006282881L;

    	private JTextArea choiceTip = new JTextArea();

    	public ImportModelicaChoice()
    	{
    		super( "com.tallezo.visualmodeling.controller.file.resources.File", VisualModelerFrameWindow.getInstance() );
    		setMessage( "Import_How" );
    		setTitle( "Import_HowTitle" );
    		// The radio panel is built first and then wrapped with the tip area; building it also
    		// sets importType.
    		setSupplimentaryPanel( attachChoiceTip( createRadioPanel() ) );
    		setOptionType( 1 );
    		setMessageType( 104 );
    	}
    	
    	private JPanel createRadioPanel()
    	{
            // Create a panel with radio buttons for:
            // Attempt to resolve
            // Treat as a model
            // Treat as a library
    		JPanel dlgPanel = new JPanel();
    		dlgPanel.setLayout( new BoxLayout(dlgPanel, BoxLayout.X_AXIS) );
    		String iconFileName = "/com/tallezo/visualmodeling/application/resources/AppIconLarge.png";
    		ImageIcon icon = WmiComponentUtil.getImageIcon( iconFileName );
    	    JLabel label = new JLabel( icon );
    		dlgPanel.add( label );
    		
    		JPanel radioButtonPanel = new JPanel();
    		radioButtonPanel.setLayout( new BoxLayout(radioButtonPanel, BoxLayout.Y_AXIS) );
    		
    		JRadioButton guessButton = new JRadioButton( VmImportModelica.RESOURCES.getStringForKey("Import_GuessOption") );
    		guessButton.addActionListener( new ActionListener()
    		{
				public void actionPerformed(ActionEvent e)
				{
					VmImportModelica.this.importType = VmModelicaParser.ImportType.MAPLE_SIM_GUESS;
					updateTip( true );
				}
    		} );
    		
    		JRadioButton libraryButton = new JRadioButton( VmImportModelica.RESOURCES.getStringForKey("Import_LibraryOption") );
    		libraryButton.addActionListener( new ActionListener()
    		{
				public void actionPerformed(ActionEvent e)
				{
					VmImportModelica.this.importType = VmModelicaParser.ImportType.LIBRARY;
					updateTip( true );
				}
    		} );
			// LIBRARY starts selected; a valid saved type below moves the selection to its own
			// button.
			libraryButton.setSelected( true );
			
    		JRadioButton filesButton = new JRadioButton( VmImportModelica.RESOURCES.getStringForKey("Import_ModelOption") );
    		filesButton.addActionListener( new ActionListener()
    		{
				public void actionPerformed(ActionEvent e)
				{
					VmImportModelica.this.importType = VmModelicaParser.ImportType.MODEL;
					updateTip( true );
				}
    		} );
    		
    		radioButtonPanel.add( libraryButton );
    		radioButtonPanel.add( filesButton );
    		radioButtonPanel.add( guessButton );
    		
    		// The group keeps exactly one of the three buttons selected; adding them in a
    		// different order from the panel does not change how they display.
    		ButtonGroup radioGroup = new ButtonGroup();
    		radioGroup.add( guessButton );
    		radioGroup.add( libraryButton );
    		radioGroup.add( filesButton );
    		
    		// Restores the import type that okAction saved last time; LIBRARY stays the fallback
    		// when nothing is stored.
    		String oldImportType = VmProperties.getProperty("Modelica import data", "Last_Modelca_Import_Type" );
    		VmImportModelica.this.importType = VmModelicaParser.ImportType.LIBRARY;
    		if ( oldImportType != null)
    		{
    			try
    			{
        			// valueOf only accepts a name that exactly matches an enum constant; if it
        			// throws, the field keeps the LIBRARY value assigned above.
        			VmImportModelica.this.importType = VmModelicaParser.ImportType.valueOf( oldImportType);
        			switch (VmImportModelica.this.importType)
        			{
        			case LIBRARY:
        				libraryButton.setSelected( true );
        				break;
        			case MODEL:
        				filesButton.setSelected( true );
        				break;
        			case MAPLE_SIM_GUESS:
        				guessButton.setSelected( true );
        				break;
        			default:
        				break;
        			}
    			}
    			catch (IllegalArgumentException e)
    			{
    				// We should never get an exception here
    				assert false;
    			}
    		}
    		// Fills in the tip without repacking, because the dialog has not been laid out yet.
    		updateTip( false );
    		dlgPanel.add( Box.createHorizontalStrut( 15 ) );
    		dlgPanel.add( radioButtonPanel );
    		
    		return dlgPanel;
    	}
    	
    	/**
    	 * Places the radio panel in the centre and a read-only, line-wrapping tip below it. The
    	 * tip is transparent, padded and framed in a darker shade of the dialog background, and it
    	 * uses a 12 point plain sans-serif font.
    	 */
    	private JPanel attachChoiceTip( JPanel dlgPanel )
    	{
    		dlgPanel.setBorder( BorderFactory.createEmptyBorder( 0,0,0,10 ) );
    		JPanel newPanel = new JPanel();
    		newPanel.setLayout( new BorderLayout() );
    		newPanel.add( dlgPanel, BorderLayout.CENTER );
    		JPanel tipPanel = new JPanel();
    		tipPanel.setBorder( BorderFactory.createLineBorder( this.getBackground().darker() ) );
    		tipPanel.setLayout( new BorderLayout() );
    		tipPanel.add( choiceTip, BorderLayout.CENTER );
    		newPanel.add(  tipPanel, BorderLayout.SOUTH );
    		choiceTip.setEditable( false );
    		choiceTip.setOpaque( false );
    		choiceTip.setWrapStyleWord( true );
    		choiceTip.setLineWrap( true );
    		
    		// Use the default sans serif font for the tip
            choiceTip.setBorder( BorderFactory.createEmptyBorder( 5,5,5,5 ) );
    		String defaultFontFamily = WmiFontResolver.getDefaultSansSerifFontFamily();
            Font defaultFont = new Font( defaultFontFamily, Font.PLAIN, 12 );
            choiceTip.setFont( defaultFont );
    		return newPanel;
    	}
    	
    	/**
    	 * Saves the import type only on the OK path, after the base class has handled the
    	 * confirmation.
    	 */
    	protected void okAction()
    	{
    		super.okAction();
    		VmProperties.setProperty( "Modelica import data", "Last_Modelca_Import_Type", VmImportModelica.this.importType.toString() );
    	}
    	
    	/**
    	 * Chooses the tip text resource for the current importType and sizes the tip area to 10
    	 * rows by 40 columns. When repack is true the dialog is invalidated and packed so it fits
    	 * the new text. All of this runs while holding the AWT tree lock.
    	 */
    	private void updateTip( boolean repack )
    	{
    		synchronized ( this.getTreeLock() )
    		{
        		String tipResource = null;
        		switch ( VmImportModelica.this.importType )
        		{
        			case MODEL:
        				tipResource = "Import_Models_Tip";
        				break;
        			case LIBRARY:
        				tipResource = "Import_Library_Tip";
        				break;
        			case MAPLE_SIM_GUESS:
        				tipResource = "Import_Auto_tip";
        				break;
        		}
        		if ( tipResource != null )
        		{
            		synchronized ( this.getTreeLock() )
            		{
                		choiceTip.setText( VmImportModelica.this.getResource( tipResource ) );
                        choiceTip.setRows( 10 );
                        choiceTip.setColumns( 40 );
                        if ( repack )
                        {
                            this.invalidate();   
                            this.pack();        
                        }
            		}
        		}
    		}
    	}
    }
}
