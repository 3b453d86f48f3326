/*
 * Builds a docked inspector for one stored simulation result and carries out the actions offered
 * on it. populateInspector rebuilds the inspector's document model under a write lock: a name
 * field, a timestamp, a size and a row of buttons, with each button's listener bound to the result
 * and its owning document model. Saving checks the entered name before marking the result to keep,
 * and deleting waits for a modal confirmation. Viewing and exporting run on new threads that take
 * an engine connection, load the result's attachments into the engine, send plot or export
 * commands and release the connection before finishing. Extracting parameters turns a stored
 * parameters attachment into a parameter set.
 */
package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.KernelProxy;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.components.dockingtools.WmiDockingPanel;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.Slashifier;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmDocumentPanel;
import com.tallezo.visualmodeling.components.VmFileChooser;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.components.VmPlotInspector;
import com.tallezo.visualmodeling.components.VmResultsManagement;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonAttributeSet;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorLabelModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmProjectManagerButtonModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;
import com.tallezo.visualmodeling.connection.simulation.VmRegenerateSimulation;
import com.tallezo.visualmodeling.connection.simulation.VmSimulation;
import com.tallezo.visualmodeling.controller.palettes.VmStoreCurrentParameterSet;
import com.tallezo.visualmodeling.controller.view.docfolder.VmDocFolderDialog;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.io.reader.VmParametersReader;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.graphics.MsgGraphicsFactory;
import com.tallezo.visualmodeling.util.VmExcelUtils;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

/**
 * Displays a summary of the selected stored result.
 * 
 */
public class VmStoredResultInspector extends WmiDockingPanel {

    private static final long serialVersionUID = 97716173746814730L;
   
    /**
     * Platform line separator, used between the two lines of the generated extended plot command.
     */
    private static final String NEWLINE = System.getProperty("line.separator");
    public static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
    
	/**
	 * Static fields are initialised in textual order, so this bundle must be declared before the
	 * strings and dialogs below that read from it.
	 */
	private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(VmStoredResultInspector.RESOURCES);

	/**
	 * Text of the default result name; the save paths compare the name field against it to decide
	 * whether to ask for a name or skip saving.
	 */
	public static String DEFAULT_RESULT_NAME = _resources.getStringForKey(VmResultsManagement.LAST_RUN_KEY);
	/**
	 * Appended to plot titles in the extended view for probe variables that were not in the
	 * original plot.
	 */
	public static String ESTIMATED_VALUE_LABEL = _resources.getStringForKey("UNPROBED_ESTIMATED_VALUE_LABEL");
	
	/**
	 * Size unit suffixes: populateInspector uses the KB suffix below 1000 and divides by 1000 for
	 * the MB suffix.
	 */
	private static String KBString = _resources.getStringForKey("KILOBYTE");
	private static String MBString = _resources.getStringForKey("MEGABYTE");

	private JScrollPane _scroller = null;
    private VmInspectorDocumentView _docView;
    private VmDocumentModel _docModel;
    /**
     * Static, so each new inspector overwrites it; selectResult always goes through the dock panel
     * of the most recently constructed inspector.
     */
    private static VmDockPanel _dockPanel;
    /**
     * Replaced on every populateInspector call and null before the first one; setResultName and
     * saveResult act on the field of the latest rebuild.
     */
    private VmInspectorEditFieldModel _nameField;
    /**
     * Set only in populateInspector, so saveResult has no listener to delegate to until the
     * inspector has been populated once.
     */
    private NameFieldUpdateListener _nameFieldListener;
    
    
    /**
     * Shared by every save path for rejected names; built once in the static block below and
     * reused rather than recreated per click.
     */
    public static VmMessageDialog duplicateNameErrorDialog;
    public static VmMessageDialog emptyNameErrorDialog;
    
    static {
        // Both dialogs read their text from the component resource bundle; the message is a
        // resource key, and the message type and option type values are passed as the dialog class
        // expects them.
        VmStoredResultInspector.duplicateNameErrorDialog = new VmMessageDialog(VmStoredResultInspector.RESOURCES);
        VmStoredResultInspector.duplicateNameErrorDialog.setMessageType(102);
        VmStoredResultInspector.duplicateNameErrorDialog.setOptionType(0);
        VmStoredResultInspector.duplicateNameErrorDialog.setMessage("DUPLICATE_RESULT_NAME_MESSAGE");
                
        VmStoredResultInspector.emptyNameErrorDialog = new VmMessageDialog(VmStoredResultInspector.RESOURCES);
        VmStoredResultInspector.emptyNameErrorDialog.setMessageType(102);
        VmStoredResultInspector.emptyNameErrorDialog.setOptionType(0);
        VmStoredResultInspector.emptyNameErrorDialog.setMessage("EMPTY_RESULT_NAME_MESSAGE");
    }
    
    
    /**
     * Creates a stored results inspector.  This inspector displays information about
     * the stored result and also provides buttons for various actions on the stored results.
     * 
     * @param dockPanel dock panel to which this inspector belongs
     */
    public VmStoredResultInspector(VmDockPanel dockPanel) {

    	// Stored in a static field, so selectResult uses the dock panel passed to the most recent
    	// constructor, not necessarily this instance's.
    	VmStoredResultInspector._dockPanel = dockPanel;
        setLayout( new BorderLayout() );
        
        // Both scroll bars get the application's own scroll bar UI so the inspector matches the
        // other docked panels.
        _scroller = new JScrollPane();     
        _scroller.getHorizontalScrollBar().setUI(new VmScrollBarUI());
        _scroller.getVerticalScrollBar().setUI(new VmScrollBarUI());
        JViewport scrollableViewport = _scroller.getViewport();
        
        // The document view starts with no content; populateInspector fills its model later, and
        // its background is copied from this panel so the two blend.
        _docView = new VmInspectorDocumentView();       
        add(_scroller, BorderLayout.CENTER);
        
        scrollableViewport.setView( _docView );
        _docView.setBackground(getBackground());
    }

    
    /**
     * Returns the panel holding this inspector.
     * 
     * @return panel holding this inspector.
     */
    public JPanel getContentPanel() {
        // The inspector is itself the panel, so the dock framework receives this object directly.
        return this;
    }
    
    
    /**
     * Handles the case where a new document view becomes active (this could well
     * be a blank document view).
     * 
     * @param activeDocumentView document view that is now active
     */
    public void setActiveDocumentView(VmDocumentView activeDocumentView) {

        // A null view leaves the previous document model in place, so listeners built by a later
        // populateInspector still refer to the last non-null document.
        if (activeDocumentView != null) {
            // Update the document model for the active document
            _docModel = (VmDocumentModel) activeDocumentView.getModel();
        }
    }
    
    
    /*
     * Set the default text in the results name field
     */
    public void setResultName(String name) {
        
        // Does nothing before the first populateInspector, when no name field exists, or when the
        // write lock is not granted; update(null) pushes the new value to the view and the lock is
        // always released in finally.
        WmiMathDocumentModel inspectorDocModel = (WmiMathDocumentModel) _docView.getModel();

        if(inspectorDocModel != null  && _nameField != null && WmiModelLock.writeLock(inspectorDocModel, true)){
        	try {
        		_nameField.setValue(name);
        		inspectorDocModel.update(null);
        	}
        	catch(WmiNoReadAccessException e) {
        		WmiErrorLog.log(e);
        	}
        	catch(WmiNoWriteAccessException e) {
        		WmiErrorLog.log(e);
        	}
        	catch(WmiNoUpdateAccessException e) {
        		WmiErrorLog.log(e);
        	}
        	finally {
                WmiModelLock.writeUnlock(inspectorDocModel);
            }
        }		
        
    }
    
    
    /**
     * Fills in the information regarding the selected stored result
     * 
     * @param activeResult stored result
     */
    public void populateInspector(VmResultModel activeResult) {
       
        // The whole rebuild happens under one write lock; if the lock is refused the inspector
        // keeps its previous contents.
        WmiMathDocumentModel inspectorDocModel = (WmiMathDocumentModel) _docView.getModel();

        if(inspectorDocModel != null && WmiModelLock.writeLock(inspectorDocModel, true)) {

            try {
                // Clean the document model
                inspectorDocModel.removeChildren(0, inspectorDocModel.getChildCount());
                
                // Horizontal top-level group holding the title label, a read-only empty field and,
                // later, the button row; the editable name details go in a second top-level group
                // appended after it.
                VmInspectorGroupModel mainGroup = new VmInspectorGroupModel(inspectorDocModel);
                mainGroup.addAttribute("left", 5);
                mainGroup.addAttribute("top", 3);
                mainGroup.addAttribute("bottom", 6);
                mainGroup.addAttribute("right", 6);
                mainGroup.addAttribute("orientation", "horizontal");
                inspectorDocModel.appendChild(mainGroup);
                
                String resultTitleLabel = VmStoredResultInspector._resources.getStringForKey("Result_Title_Label");
                VmInspectorLabelModel headerLabel = new VmInspectorLabelModel(inspectorDocModel, resultTitleLabel);
                mainGroup.appendChild(headerLabel);
               
    			// Read-only and left empty; it only sits beside the header label in the horizontal
    			// group.
    			VmInspectorEditFieldModel resultNameField = new VmInspectorEditFieldModel(inspectorDocModel);
    			resultNameField.addAttribute("editable", false);
    			resultNameField.addAttribute("minwidth", 80);
    			resultNameField.setValue("");
    			mainGroup.appendChild(resultNameField);

                VmInspectorGroupModel nameGroup = new VmInspectorGroupModel(inspectorDocModel);
                nameGroup.addAttribute("left", 5);
                nameGroup.addAttribute("top", 3);
                nameGroup.addAttribute("bottom", 6);
                nameGroup.addAttribute("right", 6);
                inspectorDocModel.appendChild(nameGroup);
                
               
    			// Editable field showing the result's current display name; every save path reads
    			// the entered name from this field.
    			_nameField = new VmInspectorEditFieldModel(inspectorDocModel);
    			_nameField.addAttribute("editable", true);
    			_nameField.addAttribute("minwidth", 200);
    			_nameField.setValue(activeResult.getDisplayName());
    			nameGroup.appendChild(_nameField);
                                
                // The listener captures the document model set by setActiveDocumentView, so that
                // must have run with a non-null view before a result is inspected.
                _nameFieldListener = new NameFieldUpdateListener(_docModel, inspectorDocModel, activeResult);
        		_nameField.addUpdateListener(_nameFieldListener);
                
        		VmInspectorEditFieldModel startTimeStamp = new VmInspectorEditFieldModel(inspectorDocModel);
        		startTimeStamp.addAttribute("editable", false);
                Locale displayLocale = RuntimeLocale.getDisplayLocale();
    			// Japanese display locales get the FULL date style, all others MEDIUM; time is
    			// always MEDIUM, and a result without a timestamp leaves this field with no value
    			// set.
    			int dateType  = RuntimeLocale.isJapanese() ? DateFormat.FULL : DateFormat.MEDIUM;
                int timeType  = DateFormat.MEDIUM;
                DateFormat dateFormat = DateFormat.getDateInstance(dateType, displayLocale);
                DateFormat timeFormat = DateFormat.getTimeInstance(timeType, displayLocale);
                
                if (activeResult.getTimestamp() != null) {
                    String dateString = dateFormat.format(activeResult.getTimestamp());
                    String timeString = timeFormat.format(activeResult.getTimestamp());
                	startTimeStamp.setValue(dateString + " " + timeString);
                } 
                nameGroup.appendChild(startTimeStamp);
                
            	VmInspectorEditFieldModel fileSizeField = new VmInspectorEditFieldModel(inspectorDocModel);
            	fileSizeField.addAttribute("editable", false);            	
            	// Pattern gives exactly one fractional digit and no grouping: 512.34 shows as
            	// "512.3" with the KB suffix, 2500 becomes 2500/1000 = "2.5" with the MB suffix,
            	// and 0.5 shows as ".5" since no integer digit is required.
            	DecimalFormat df = new DecimalFormat("#####.0");
            	if (activeResult.getFilesize() < 1000.0f) {
            		fileSizeField.setValue(df.format(activeResult.getFilesize()) + " " + KBString);
            	} else {
            		fileSizeField.setValue(df.format(activeResult.getFilesize() / 1000.0f) + " " + MBString);                		
            	}
            	nameGroup.appendChild(fileSizeField);

            	
            	// Row of action buttons nested inside the main horizontal group, with a gap of 10
            	// between buttons.
            	VmInspectorGroupModel buttonGroup = new VmInspectorGroupModel(inspectorDocModel);
            	buttonGroup.addAttribute("left", 5);
            	buttonGroup.addAttribute("top", 3);
            	buttonGroup.addAttribute("bottom", 3);
            	buttonGroup.addAttribute("right", 3);
            	buttonGroup.addAttribute("gap", 10);            	
            	buttonGroup.addAttribute("orientation", "horizontal");
            	mainGroup.appendChild(buttonGroup);

            	// Kept results get a delete button and unkept results a save button, so the two
            	// never appear together.
            	if (activeResult.isMarkedToKeep()) {
                	// If the result is currently marked to keep, show the 'Delete Result' button
                    VmProjectManagerButtonModel deleteResultButton 
                    		= new VmProjectManagerButtonModel(inspectorDocModel, 
                    										  VmStoredResultInspector._resources.getStringForKey("Delete_Icon"), 
                    										  VmStoredResultInspector._resources.getStringForKey("Delete_Result_ToolTip"), 
                    										  VmInspectorButtonModel.ButtonType.Plain);
                    deleteResultButton.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16);
                    deleteResultButton.addButtonListener(new VmDeleteButtonListener(activeResult, _docModel));
                    
                    buttonGroup.appendChild(deleteResultButton);
                }
            	else {
                	
	            	// Create 'Save Result' button.  This button can be used to 'name' the result and 
	            	// mark it to keep
            		VmProjectManagerButtonModel saveResultButton 
            				= new VmProjectManagerButtonModel(
            						inspectorDocModel, 
            						VmStoredResultInspector._resources.getStringForKey("Save_Icon"), 
            						VmStoredResultInspector._resources.getStringForKey("Save_Result_ToolTip"), 
            						VmInspectorButtonModel.ButtonType.Plain);
            	
            		saveResultButton.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16);

            		// The save listener needs the name field and the inspector model so it can
            		// read the entered name under a read lock.
            		saveResultButton.addButtonListener(new VmSaveButtonListener(activeResult, _docModel, _nameField, inspectorDocModel));            	
               	
            		buttonGroup.appendChild(saveResultButton);
            	}
            	
            	VmProjectManagerButtonModel viewButton 
            	= new VmProjectManagerButtonModel(inspectorDocModel, 
            									  VmStoredResultInspector._resources.getStringForKey("View_Icon"), 
            									  VmStoredResultInspector._resources.getStringForKey("View_Result_ToolTip"), 
            									  VmInspectorButtonModel.ButtonType.Plain);            	
            	viewButton.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16);
            			// View and extended-view listeners capture the console panel at build
            			// time; it is cleared each time a view starts.
            			viewButton.addButtonListener(
            					new VmViewButtonListener(
            								activeResult, 
            								VisualModelerFrameWindow.getConsolePanel()));
            	// Enable the view button 
            	buttonGroup.appendChild(viewButton);
                
            	
            	VmProjectManagerButtonModel viewExtendedResultButton 
            			= new VmProjectManagerButtonModel(
        						inspectorDocModel, 
        						VmStoredResultInspector._resources.getStringForKey("View_Extended_Icon"), 
        						VmStoredResultInspector._resources.getStringForKey("View_Extended_Result_ToolTip"), 
        						VmInspectorButtonModel.ButtonType.Plain);
        				
        		viewExtendedResultButton.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16);
        		viewExtendedResultButton.addButtonListener(
        				new VmViewExtendedButtonListener(
        						activeResult, 
        						VisualModelerFrameWindow.getConsolePanel()));            	
            	// Enable the extended view button 
        		buttonGroup.appendChild(viewExtendedResultButton);
            	
                VmProjectManagerButtonModel exportDataButton 
                		= new VmProjectManagerButtonModel(inspectorDocModel, 
                				VmStoredResultInspector._resources.getStringForKey("Export_Icon"), 
                				VmStoredResultInspector._resources.getStringForKey("Export_Result_ToolTip"), 
                				VmInspectorButtonModel.ButtonType.Plain);
                exportDataButton.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16);
                // Export runs on its own thread when clicked, so the button handler returns at
                // once.
                exportDataButton.addButtonListener(new VmExportButtonListener(activeResult));
                // Enable the export button 
                buttonGroup.appendChild(exportDataButton);

                // The extract button appears only when the result names a non-empty parameters
                // attachment.
                String parametersAttachmentName = activeResult.getParametersAttachmentName();

                if (parametersAttachmentName != null && !parametersAttachmentName.equals("")) {
                    VmProjectManagerButtonModel extractParametersButton 
                    		= new VmProjectManagerButtonModel(inspectorDocModel, 
                    				VmStoredResultInspector._resources.getStringForKey("Extract_Parameters_Icon"), 
                    				VmStoredResultInspector._resources.getStringForKey("Extract_Parameters_ToolTip"),
                    				VmInspectorButtonModel.ButtonType.Plain);
                    
                    extractParametersButton.addAttribute(VmInspectorButtonAttributeSet.MINIMUM_WIDTH_KEY, 16);
                    extractParametersButton.addButtonListener(new VmExtractParametersButtonListener(activeResult));

                    buttonGroup.appendChild(extractParametersButton);
  
                }


                
            	// One update after all children are appended, so the view refreshes once for the
            	// whole rebuild.
            	inspectorDocModel.update(null);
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
            catch (WmiModelIndexOutOfBoundsException imobe) {
                WmiErrorLog.log(imobe);
            }
            finally {
                WmiModelLock.writeUnlock(inspectorDocModel);
            }
        }
    }
    
    /**
     * Finds the stored-results palette through the static dock panel and selects the given result
     * there; the palette is assumed to be present.
     */
    private static void selectResult(VmResultModel _result) {
    	VmProjectManagerPaletteStackPanel projPalette = _dockPanel.getProjectPaletteStackPanel();
    	VmStoredResultsPalette resultsPalette = (VmStoredResultsPalette)projPalette.getPaletteOfType(VmStoredResultsPalette.class);
    	
    	resultsPalette.selectResult(_result);
    }
    
    
    /**
     * Applies the same name checks as an edit of the name field, using the field and listener from
     * the latest rebuild.
     */
    public void saveResult() {
    	_nameFieldListener.saveResult(_nameField);
    }
    
    
    /**
     * Listens for the Save button in the Stored Results Inspector
     */
    private static class VmSaveButtonListener implements VmInspectorButtonModel.VmInspectorButtonListener {

    	
    	/**
    	 * Result model that is being inspected
    	 */
    	private VmResultModel _result;
    	
    	/**
    	 * Parent document model that owns the stored result
    	 */
    	private VmDocumentModel _docModel;

        /**
         * Field that displays the name of the result
         */
    	private VmInspectorEditFieldModel _resultNameField;

        /**
         * Result inspector document model
         */
        private WmiMathDocumentModel _inspectorDocModel;
        

    	
    	/**
    	 * Creates a listener for the Save button, with the supplied result model
    	 * 
    	 * @param result result model being inspected
    	 */
    	public VmSaveButtonListener(VmResultModel result, VmDocumentModel docModel, VmInspectorEditFieldModel nameField, WmiMathDocumentModel inspectorDocModel) {
    		// All four references are fixed at construction; a later rebuild creates a new
    		// listener rather than updating this one.
    		_result = result;
    		_docModel = docModel;
    		_resultNameField = nameField;
            _inspectorDocModel = inspectorDocModel;
            
    	}
    	
    	/*
    	 * Handler for the button click action.  Asks for a name if the result currently has the default name,
    	 * otherwise keeps the result under the entered name.
    	 */
    	public void actionPerformed(VmInspectorButtonModel button) {
            // Checks run in order under a read lock: the default name opens the rename dialog; a
            // name accepted by isValidName is stored and kept; otherwise a blank name shows the
            // empty-name dialog and anything else the duplicate-name dialog.
            if(WmiModelLock.readLock(_inspectorDocModel, true)) {

        		try {
                	String currentResultName = _resultNameField.getAllText();
                	
                	if (currentResultName.equals(DEFAULT_RESULT_NAME)) {
                		// The dialog is modal, so setVisible blocks until it closes; its OK action
                		// calls updateResultName with the typed text.
                		RenameResultDialog dialog = new RenameResultDialog(VisualModelerFrameWindow.getInstance());
                		dialog.setVisible(true);
                	}
                	else if(_result.isValidName(currentResultName)) {
                		_result.setDisplayName(currentResultName);
                		_result.markToKeep(true);
                		_docModel.updateResults();
                	}
                	else if (currentResultName.trim().equals("")){

                        emptyNameErrorDialog.showDialog();
                	}
                	else{
                		// name is taken
                        duplicateNameErrorDialog.showDialog();                	}
        		}
                catch(WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }            
                finally {
                	WmiModelLock.readUnlock(_inspectorDocModel);
                }

                // Runs after the lock is released and on every branch, so the result is reselected
                // in the stored-results palette even when the name was rejected.
                VmStoredResultInspector.selectResult(_result);

        	}
    	}
    	
        public void stateChanged() {
            // We don't care about this, ignore.
        }

    	
    	/*
    	 * Updates the result name after the user defines a name for the result.
    	 */
    	private void updateResultName(String newName) {
            // Takes a write lock because, besides storing the name on the result, it also writes
            // the new name into the inspector's field.
            if(WmiModelLock.writeLock(_inspectorDocModel, true)) {

	            	try {
	                	
	                	if (_result.isValidName(newName)) {
	                		_result.setDisplayName(newName);
	                		// Keeps the inspector field in step with the name just stored on the
	                		// result before the owning document refreshes its results.
	                		_resultNameField.setValue(newName);
	                		_result.markToKeep(true);
	                		_docModel.updateResults();
	                	}
	                	else if (newName.trim().equals("")){
	
	                        emptyNameErrorDialog.showDialog();
	                	}
	                	else{
	                		duplicateNameErrorDialog.showDialog();
	                	}
	            	}   
	                catch(WmiNoReadAccessException e) {
	                    WmiErrorLog.log(e);
	                }
	            	catch(WmiNoWriteAccessException e) {
	                    WmiErrorLog.log(e);
	            	}
	            	finally {
	                    WmiModelLock.writeUnlock(_inspectorDocModel);
	                }
        	}    		
    	}
    	
    	/**
    	 * Non-static inner class so okAction can call the enclosing listener's updateResultName.
    	 */
    	final class RenameResultDialog extends VmDialog {

			private static final long serialVersionUID = 0l;
			
			/**
			 * Field for the new name of the result
			 */
			private JTextField _nameField;
			
			
			/**
			 * Creates the rename dialog.
			 * 
			 * @param frame parent window for this dialog
			 */
			public RenameResultDialog(JFrame frame) {
				// Modal, which makes setVisible in actionPerformed wait for the user.
				super(frame, true);
				setTitle(mapResourceKey("RENAME_RESULT_DIALOG_TITLE"));
				layoutDialog();
			}

			@Override
			protected String getResourcePath() {
				return RESOURCES;
			}

			@Override
			protected void okAction() {
				// The name is applied before super.okAction closes the dialog, using whatever text
				// is in the field, even empty text, which then fails validation.
				updateResultName(_nameField.getText());
				
				super.okAction();
			}
			

			@Override
			protected void addComponents() {
	            // Two rows in one column: the label with its text field, then the standard button
	            // panel.
	            final int gridRows = 2;
	            final int gridColumns = 1;
	             
	            getContentPane().setLayout(new GridLayout(gridRows, gridColumns));
	            
				JPanel labelPanel = new JPanel();
				labelPanel.add(createLabel("RENAME_RESULT_DIALOG_LABEL"));
				 
				// 40 columns wide and empty at first; okAction reads it when OK is pressed.
				_nameField = new JTextField(40);
				labelPanel.add(_nameField);
				
	            getContentPane().add(labelPanel);		
	            getContentPane().add(createDefaultButtonsPanel());    		
			}
    	}       
    }
    
    /**
     * Listens for the Delete button in the Stored Results Inspector
     */
    public static class VmDeleteButtonListener implements VmInspectorButtonModel.VmInspectorButtonListener {

    	
    	/**
    	 * Result model that is being inspected
    	 */
    	private VmResultModel _result;
    	
    	/**
    	 * Whether the user has confirmed that they want to delete a result
    	 */
    	private boolean _confirmed;
    	
    	/**
    	 * Parent document model that owns the stored result
    	 */
    	private VmDocumentModel _docModel;

    	
    	/**
    	 * Creates a listener for the Delete button, with the supplied result model
    	 * 
    	 * @param result result model being inspected
    	 */
    	public VmDeleteButtonListener(VmResultModel result, VmDocumentModel docModel) {
    		// The result is removed from this document model once deletion is confirmed.
    		_result = result;
    		_docModel = docModel;
    		
    	}
    	
    	/**
    	 * Leaves the result null; deleteResults takes its results as an argument and never reads
    	 * it.
    	 */
    	public VmDeleteButtonListener(VmDocumentModel docModel) {
    		_docModel = docModel;
    	}
    	
        public void actionPerformed(VmInspectorButtonModel button) {
           deleteResult();
        }
 
        public void deleteResult() {
        	// Reset on each call so a confirmation from an earlier dialog does not carry over; the
        	// modal dialog's OK action sets it before setVisible returns.
        	_confirmed = false;
        	// Pop up the delete confirmation dialog
        	DeleteConfirmDialog dialog = new DeleteConfirmDialog(VisualModelerFrameWindow.getInstance());
        	dialog.setVisible(true);
        	
        	// Remove the result once the user has confirmed
        	if (_confirmed && _docModel != null) {
        		// Nothing is removed when the dialog was cancelled or when no document model was
        		// supplied.
        		_docModel.removeResult(_result);
        	}           	
        }
        
        /**
         * One confirmation covers the whole list, and each result is removed in list order; an
         * empty list still shows the dialog but removes nothing.
         */
        public void deleteResults(List<VmResultModel> results) {
        	_confirmed = false;
        	// Pop up the delete confirmation dialog
        	DeleteConfirmDialog dialog = new DeleteConfirmDialog(VisualModelerFrameWindow.getInstance());
        	dialog.setVisible(true);
        	
        	// Remove the results once the user has confirmed
        	if (_confirmed && _docModel != null) {
        		for(VmResultModel result: results) {
        			_docModel.removeResult(result);
        		}
        	}           	
        }

        /**
         * This is a dialog that is presented to the user when they attempt to delete a result.  The result
         * is not actually deleted unless the user explicitly chooses the OK button on the dialog.  
         */
        final class DeleteConfirmDialog extends VmDialog {

			private static final long serialVersionUID = 0l;

			/**
             * Creates the delete confirmation dialog.
             * 
             * @param frame parent window for this dialog
             */
            public DeleteConfirmDialog(JFrame frame) {
                super(frame, true);
                setTitle(mapResourceKey("DELETE_RESULTS_DIALOG_TITLE"));
                layoutDialog();
            }

            @Override
            protected String getResourcePath() {
                return VmStoredResultInspector.RESOURCES;
            }

            @Override
            protected void okAction() {
            	// The flag is set before the dialog closes, so it is already true when setVisible
            	// returns in the caller.
            	setConfirmed();
                super.okAction();
            }
            
            @Override
            protected void addComponents() {
                final int gridRows = 2;
                final int gridColumns = 1;
                 
                getContentPane().setLayout(new GridLayout(gridRows, gridColumns));
                 
                // Two rows: the confirmation message and the standard button panel.
                getContentPane().add(createLabel("DELETE_RESULTS_DIALOG_MESSAGE"));
                getContentPane().add(createDefaultButtonsPanel());    		
            }
        }
        
        private void setConfirmed() {
        	_confirmed = true;
        }
        
        public void stateChanged() {
            // We don't care about this method.
        }
    }
    
    /**
     * Listens for the View button in the Stored Results Inspector
     */
    public static class VmViewButtonListener implements VmInspectorButtonModel.VmInspectorButtonListener {

    	
    	/**
    	 * Result model that is being inspected
    	 */
    	protected VmResultModel _result;
    	
    	/**
    	 * Cleared at the start of each view run, before the result's log is written into it.
    	 */
    	protected VmConsolePanel _console;
    	
    	
    	/**
    	 * Creates a listener for the View button, with the supplied result model
    	 * 
    	 * @param result result model being inspected
    	 */
    	public VmViewButtonListener(VmResultModel result, VmConsolePanel consolePanel) {
    		_result = result;
    		_console = consolePanel;
    		
    	}
    	
        public void actionPerformed(VmInspectorButtonModel button) {
            viewResult();
        }
 
        /**
         * Each click starts a new thread named "Results", so engine work and locking happen off
         * the caller's thread.
         */
        public void viewResult() {
        	DisplayResults dr = new DisplayResults();
           	Thread t = new Thread(dr, "Results");
           	t.start();

        }
        
        /**
         * Same threading as viewResult, but the runnable builds its plot command from the plot
         * inspector instead of the stored attachment.
         */
        public void viewExtendedResult() {
        	DisplayExtendedResults der = new DisplayExtendedResults();
           	Thread t = new Thread(der, "ExtendedResults");
           	t.start();

        }
        
        
    	/**
    	 * Yields 0 or 1 only; DisplayResults sends the visualization command only when this is
    	 * exactly 1.
    	 */
    	private int getVisualizationCount(VmResultModel result) {
    		int visualizationCount = 0;
    		
            if (result.getVisualizationCommandAttachmentName() != null) {
            	visualizationCount++;
            }
            
            return visualizationCount;
    	}  	
        
        
        /**
         * Get the serialized data from the stored result.  This is the data that will be read into the SimDataRecord
         * in the Maple kernel.
         */
        private boolean loadStateDataFromAttachment(VmDocumentModel docModel, VmKernelAdapter kernelAdapter, int kernelID, VmResultModel result) throws IOException {
        	// Returns true only when the state attachment exists and has a file on disk and the
        	// read command was sent; a missing attachment name or attachment shows a dialog, while
        	// a missing file returns false silently.
        	boolean status = false;
        	
        	String attachmentName = result.getStateDataAttachmentName();
        	
        	if(attachmentName != null) {
	            VmAttachment attachment = result.getModel().getAttachment(attachmentName);	           
	            if(attachment != null) {
	            	
	                File stateFile = VmDocFolderDialog.getFileOnDisk(attachment);
	                
	                if (stateFile != null) {
	                	// Clear the existing SimDataRecord in the Maple kernel and read the stored one
	                	KernelProxy.getInstance().evaluate(kernelID, kernelAdapter, "unassign('__MapleSimDataRecord'); read(\"" + Slashifier.slashify(stateFile.getAbsolutePath()) + "\");");
	                	status = true;
	                }
	            }
	            else {
	            	VmResultsManagement.VmMissingAttachmentDialog  dialog = new VmResultsManagement.VmMissingAttachmentDialog(RESOURCES, "MISSING_STATE_ATTACHMENT_MESSAGE", result.getDisplayName());
	            	dialog.show();
	            }
        	}
        	else {
            	VmResultsManagement.VmMissingAttachmentDialog  dialog = new VmResultsManagement.VmMissingAttachmentDialog(RESOURCES, "MISSING_STATE_ATTACHMENT_MESSAGE", result.getDisplayName());
            	dialog.show();
        	}
        	
        	return status;
        }
       
        
        /**
         * Returns true only when all four maps were read and set on the simulation; a null
         * attachment name returns false with no dialog, and a class error is logged and also
         * returns false.
         */
        private boolean loadMappingFromAttachment(VmResultModel result, VmSimulation simulation) throws IOException {
        	boolean retrieved = false;
   
        	ObjectInputStream ois = null;
        	
        	try {
            	String attachmentName = result.getPortMappingAttachmentName();
            	if(attachmentName != null) {
    	            VmAttachment attachment = result.getModel().getAttachment(attachmentName);          	           
    	            
    	            if(attachment != null) {
    	            	ByteArrayInputStream bais = new ByteArrayInputStream(attachment.getData());
    	            	
    	            	// A class the filter rejects makes readObject throw an
    	            	// InvalidClassException, which is an IOException and so propagates to the
    	            	// caller.
    	            	ois = new ObjectInputStream(bais);
    	            	// Only what VmResultsManagement.createMappingAttachment writes is read back:
    	            	// HashMaps of String keys to String or Integer values.
    	            	ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.HashMap;java.util.Map$Entry;java.lang.String;java.lang.Integer;java.lang.Number;!*"));
    	            	
    	            	// The four maps must be read in exactly the order they were written:
    	            	// record ports, port alias, component type mapping, visualization
    	            	// parameters.
    	            	Map recordPorts = (Map)ois.readObject();
    	            	Map portAlias = (Map)ois.readObject();
    	            	Map componentTypeMapping = (Map)ois.readObject();
    	                Map visualizationParameters = (Map)ois.readObject();
   	                	
   	                	simulation.setRecordPorts(recordPorts);
            	    	simulation.setPortAlias(portAlias);	            	    	
            	    	simulation.setComponentTypeMapping(componentTypeMapping);
   	                	simulation.setVisualzationParameters(visualizationParameters);
   	                	
   	                	retrieved = true;
    	            }
    	            else {    	            	
    	            	VmResultsManagement.VmMissingAttachmentDialog  dialog = new VmResultsManagement.VmMissingAttachmentDialog(RESOURCES, "MISSING_PORT_ATTACHMENT_MESSAGE", result.getDisplayName());
    	            	dialog.show();
    	            }
            	}       	
        	}
        	catch (ClassNotFoundException cnfe) {
        		WmiErrorLog.log(cnfe);
        	}

        	return retrieved;
        }
              

        /**
         * The attachment is looked up on the calling thread, while all console writes happen on
         * the event thread via invokeLater.
         */
        private void displayLog(final VmResultModel result) {
        	 
        	final VmAttachment logAttachment = result.getModel().getAttachment(result.getLogAttachmentName());

        	SwingUtilities.invokeLater(
        			new Runnable() {
        			public void run() {
        				if(logAttachment != null) {
            				String logString = new String(logAttachment.getData());                			
                			final WmiMathDocumentView docView = VisualModelerFrameWindow.getConsolePanel().getDocumentView();
                			WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
              				// Needs both the write lock and the update lock; if only the write
              				// lock is granted it is released alone, and when both are held they
              				// are released in reverse order.
              				boolean isWriteLocked = WmiModelLock.writeLock(docModel, true);
              				if(isWriteLocked && WmiModelLock.updateLock(docModel, true)) {
               					try {
               						WmiFontAttributeSet inlineTextAttrs = new WmiFontAttributeSet();
               						// The result's name is written in orange line-printed style,
               						// followed by the log text in default style.
               						inlineTextAttrs.setNamedFontStyle("Line Printed Output", docModel);
               						inlineTextAttrs.setColor(Color.ORANGE.getRGB(), 0, false);
               						VmConsolePanel.insertText(result.getDisplayName(), docModel, inlineTextAttrs, null);
               						VmConsolePanel.insertText(logString, null, docModel);           						
                    				docModel.update(null);
                    			}
               					catch(WmiNoReadAccessException e) {
                    				WmiErrorLog.log(e);
                    			}
                    			catch(WmiNoWriteAccessException e) {
                    				WmiErrorLog.log(e);
                    			}
                    			catch(WmiNoUpdateAccessException e) {
                    				WmiErrorLog.log(e);
                    			}
                    			finally {
               						WmiModelLock.updateUnlock(docModel);
               						WmiModelLock.writeUnlock(docModel);
               					}                				
                			}
              				else if(isWriteLocked) {
              					WmiModelLock.writeUnlock(docModel);
              				}
              				// Revalidated whether or not the locks were obtained.
              				docView.invalidate();
                			docView.validate();
        				}
        				else {
        					VmResultsManagement.VmMissingAttachmentDialog  dialog = new VmResultsManagement.VmMissingAttachmentDialog(RESOURCES, "MISSING_LOG_ATTACHMENT_MESSAGE", result.getDisplayName());
        					dialog.show();
        				}
        			}
        			}
        			);
        	            	
        }
   
        
        
        public void stateChanged() {
            // We don't care about this method.
        }
        
        /**
         * Base runnable for viewing; the extended subclass overrides isExtendedResult,
         * getPlotCommand, createSimulation and setSimulationVariables to change what is plotted.
         */
        private class DisplayResults implements Runnable {
        	
        	
        	public boolean isExtendedResult() {
        		
        		return false;
        	}

        	public void run() {
        		int kernelID = -1;
             	// The connection is released on the early return and at the end of run, including
             	// when the read lock is refused.
             	VmMathEngine.VmEngineConnection conn = VmMathEngine.getConnection();
            	kernelID = conn.getKernelID();
            	_console.resetWindowContents();

            	int visualizationCount = getVisualizationCount(_result);
                VmKernelAdapter kernelAdapter = new VmKernelAdapter();

            	VmDocumentModel docModel = _result.getModel();
              		
            	// A refused read lock skips all loading and plotting and goes straight to
            	// releasing the connection.
            	if(WmiModelLock.readLock(docModel, true)) {

		            try {
		            	boolean allPlotsVisible = false;
		            	boolean noVisualization = false;
			            
		            	// If the user has clicked the view result button on a result which is already being 
		            	// viewed and displayed, we just bring the plot windows to the front and don't rerun the plot command
		            	if (_result.isBeingViewed() && !isExtendedResult()) {
		                	if (_result.getListener() != null) {
		                		// Bring the plot windows to the front and return
		                		_result.getListener().bringPlotWindowsToFront(_result);
		                	}
		                	
		                	allPlotsVisible = true;
		                	// Only set here; when the result is not already being viewed it stays
		                	// false, so the visualization check below depends only on the
		                	// attachment and the count.
		                	noVisualization = (_result.getVisualizationCommandAttachmentName() == null);
		                	
		                	if (allPlotsVisible && noVisualization) {
		                		conn.release();
		                		return;
		                	}
			            }
		            	
		                // Created through an overridable hook so the extended view can substitute
		                // its own simulation type.
		                VmSimulation sim = createSimulation(docModel, conn, kernelAdapter);
	                 
		            	// Both loads always run, but nothing is plotted and no log is shown unless
		            	// both succeed.
		            	boolean stateDataRetrieved = loadStateDataFromAttachment(docModel, kernelAdapter, kernelID, _result);
	                	boolean portMappingRetrieved = loadMappingFromAttachment(_result, sim);
	                	
	                	if (stateDataRetrieved && portMappingRetrieved){                		
	                		sim.restoreGraphics();
	                		
	                		String visual = null;	    		
	    		    		
	    		    		// The flag is true only for a non-blank visualization attachment name;
	    		    		// getPlotCommand must run before setSimulationVariables because the
	    		    		// extended view fills its variable lists there.
	    		    		String commandString = getPlotCommand(docModel, docModel.getAttachment(_result.getPlotCommandAttachmentName()), 
	    		    				(_result.getVisualizationCommandAttachmentName() != null && 
	    		    						!_result.getVisualizationCommandAttachmentName().trim().equals(""))? true: false, sim);
		                							
	    		    		setSimulationVariables(sim);
	    		    		
	    		    		if(_result.getVisualizationCommandAttachmentName() != null) {
		    	        		VmAttachment vizAttachment = docModel.getAttachment(_result.getVisualizationCommandAttachmentName());
		    	        		if(vizAttachment != null && vizAttachment.getData() != null) {
		    	        			visual = new String(vizAttachment.getData());                			
		    	        		}
	    		    		}
	    		    		
		    		    	// The visualization command is sent only when its text was read, the
		    		    	// count is exactly one, and noVisualization is false.
		    		    	if(visual != null && visualizationCount == 1 && noVisualization == false) {  
		    		    		
		    		    		VmResultModel existingResult = MsgGraphicsFactory.getResult();

		    		    		// The previously shown result's camera is saved as an attachment
		    		    		// before the graphics factory switches to this result.
		    		    		if (existingResult != null) {
		    		    			// Create the camera attachment for the previously shown result
		    		    			VmResultsManagement.createCameraAttachment(existingResult.getModel(), existingResult);
		    		    		}
		    		    		
		    		    	   	// Make this result the graphics factory's current result
		    		    		MsgGraphicsFactory.setResult(_result);

		    		    		// Activate the document for this result
		    		    		VmDocumentPanel documentPanel = VisualModelerFrameWindow.getDocumentPanel();
		    		    		if ( documentPanel != null ) {
		    		    			documentPanel.setActiveDocument(documentPanel.getDocumentView(_result.getModel()));
		    		    		}
		            			
		    		    		conn.sendCommand(visual, sim.getListener());
		    		    	}
	    		    		    		    		
	    		    		// The plot is sent only for a non-blank command on a result not
	    		    		// already on screen; the result is marked as viewed and linked to this
	    		    		// adapter first, so later clicks take the bring-to-front path.
	    		    		if (commandString != null && !commandString.trim().equals("") && allPlotsVisible == false) {
	    		    			// Plot the results

		                    	_result.setBeingViewed(true);
		                		_result.setListener(kernelAdapter);
		                		kernelAdapter.setResultForView(_result);

		                		conn.sendCommand(commandString, sim.getListener());
	    		    		}

	    		    		// Engine variables are unassigned after the commands are sent, and
	    		    		// then the stored log is written to the console.
	    		    		VmResultsManagement.unassignVariables(docModel, sim);	    		    		
	                		
	    		    		// Display the log contents
	    		    		displayLog(_result);
	                	}	            		
		            }
		            catch (IOException ioe) {
		           		WmiErrorLog.log(ioe);
		           	}
		            catch(WmiNoReadAccessException e) {
					
		           		WmiErrorLog.log(e);

				    }
		            finally {
		           		WmiModelLock.readUnlock(docModel);
		            }
            	}
            	
		     	conn.release();           		           		
           	}	
        	
        	/**
        	 * Returns the plot command stored in the plot command attachment.  Subclasses may
        	 * override this method to build a different plot command.
        	 */
        	protected String getPlotCommand(VmDocumentModel docModel, VmAttachment plotCommandAttachment, boolean visualTable, VmSimulation sim) {
        		
        		// A null attachment returns null with no dialog; an attachment with no data shows
        		// the missing-attachment dialog and also returns null.
        		String commandString = null;
        		if(plotCommandAttachment != null) {
            		if(plotCommandAttachment.getData() != null) {
            			String value = new String(plotCommandAttachment.getData());
            			// The count runs from the end of PLOT_COUNT_KEY to the first space: for
            			// the key followed by "3 plotcmd", the count becomes 3 and the command
            			// "plotcmd". A space must follow the count.
            			if (value.startsWith(VmResultsManagement.PLOT_COUNT_KEY)) {
            				// If the plot attribute set/plot command attachment contains the number of plots,
            				// parse this value and remove it from the command string
            				String plotCount = value.substring(VmResultsManagement.PLOT_COUNT_KEY.length(), value.indexOf(" "));
            				_result.setPlotCount(Integer.parseInt(plotCount));
            				commandString = value.substring(value.indexOf(" ") + 1);
            			}
            			else {
            				// No plot count stored, use the command as is
            				commandString = value;
            			}
            		}
            		else {
                		VmResultsManagement.VmMissingAttachmentDialog  dialog = new VmResultsManagement.VmMissingAttachmentDialog(RESOURCES, "MISSING_PLOT_ATTACHMENT_MESSAGE", _result.getDisplayName());
    	            	dialog.show();
            		}
        		}
        		
        		return commandString;
        	}
        	
        	/**
        	 * Hook called after getPlotCommand; the base view has nothing to set.
        	 */
        	protected void setSimulationVariables(VmSimulation sim) {
        		// there are no relevant variables to set, this should
        		// be handled by the sub class
        	}
        	
        	/**
        	 * Hook used by run; the extended view returns a VmRegenerateSimulation instead, which
        	 * its setSimulationVariables casts to.
        	 */
        	protected VmSimulation createSimulation(VmDocumentModel docModel, VmMathEngine.VmEngineConnection conn,
        					KernelListener listener) {
        		
        		return new VmSimulation(docModel, conn, listener);
        	}

        	
        } // END DisplayResults
         
        
    	/**
    	 * The two lists are filled in getPlotCommand and handed to the simulation in
    	 * setSimulationVariables, which run calls afterwards.
    	 */
    	private class DisplayExtendedResults extends DisplayResults {

    		/**
    		 * Variables named in the stored plot attachment; probe variables found here are left
    		 * unchanged in the new command.
    		 */
    		private List<String> _originalVarList; 
    		private List<String> _varList;
    				    
        	/**
        	 * Returning true means run never takes the bring-to-front shortcut, so an extended
        	 * view always re-plots.
        	 */
        	public boolean isExtendedResult() {
        		
        		return true;
        	}
             	 
    		/**
    		 * Only reads the stored attachment to collect the original variables; the command
    		 * itself comes from the plot inspector, and without a frame, dock panel or plot
    		 * inspector an empty string is returned, which run then does not send.
    		 */
    		protected String getPlotCommand(VmDocumentModel docModel, VmAttachment plotCommandAttachment, boolean visualTable, VmSimulation sim) {
    			
    			_originalVarList = getOriginalVariables(plotCommandAttachment);
    			
        		String value = null;
        		StringBuffer plotBuffer = new StringBuffer();
        		
        		if (VisualModelerFrameWindow.getInstance() != null) {
        			VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        			if (dockPanel != null) {
        				VmPlotInspector plotInspector = dockPanel.getPlotInspector();
        				if (plotInspector != null) {
		        			            			
        					_varList = plotInspector.getVariableList();
        					value = plotInspector.getDisplayCommand();
        					
		        			// If the document's read lock is refused, the inspector's display
		        			// command is used without probe rewriting.
		        			if(WmiModelLock.readLock(docModel, true)) {
		       				   
		                    	try { 
		        					Map<VmProbeModel, List<String>> probeVariableMap = createProbeVariableMap(docModel.getProbes());
		        					value = generatePlotCommandBuffer(value, probeVariableMap, sim).toString();
		        				}						       					
		        				catch (WmiNoReadAccessException e) {
		        					WmiErrorLog.log(e);
		        				}
		        				finally {
		        					WmiModelLock.readUnlock(docModel);
		        				}
		        	   		}
		        			
		        			// An empty list "[]" yields an empty command; otherwise a progress
		        			// message line is followed by a Plot call on the data record with the
		        			// rewritten list as its argument.
		        			if (!value.trim().equals("[]")) {
		        				// The first line prints a message to the console while the plot data is generated.
		        	        	plotBuffer.append("userinfo(1, {MapleSim}, 'NoName', nprintf(\"Generating plot data...\"));");
		        	        	plotBuffer.append(NEWLINE);
		        				plotBuffer.append("MapleSim:-EvalDataRecord:-Plot(__MapleSimDataRecord, ");
		        				plotBuffer.append(value);
		        				plotBuffer.append(");");
		        				plotBuffer.append(NEWLINE);
		        			}
        				}
        			}
        		}
        		
    			return plotBuffer.toString();
    		}
    		
    		/**
    		 * Rewrites probe variable names in the command: each probe's voltage keys are walked
    		 * alongside its probed components by index. Any variable already in the original list
    		 * is skipped, and every other one is replaced with an engine variable name and gets an
    		 * estimated-value title plus axis labels.
    		 */
    		private StringBuffer generatePlotCommandBuffer(String command, Map<VmProbeModel, List<String>> probeVariableMap, VmSimulation sim) throws WmiNoReadAccessException {
    			
    			Set<VmProbeModel> keySet = probeVariableMap.keySet();
				StringBuffer buffer = new StringBuffer(command);
				Map<String, String> portAlias = sim.getPortAlias();
				
				for(VmProbeModel probeModel : keySet) {
					// Every probe variable in the plot command is expected to start with this
					// prefix.
					String context = "Main.";
					String probeName = VmModelicaNameFormatter.formatName(probeModel.getProbeName());
					List<String> probedVoltages = probeVariableMap.get(probeModel);
					int currentProbeComponent = 0;
					
					List<ProbeComponent> probeComponents = probeModel.getProbeInfo().getProbedComponents();

					for(String probedVoltage : probedVoltages) {
						int position = -1;
						int position2 = -1;
						// Relies on the probe having at least as many probed components as voltage
						// keys, which createProbeVariableMap gives by building one key per
						// component for non-tap probes.
						ProbeComponent probedComponent = probeComponents.get(currentProbeComponent); 
						
						String componentName = "";
						String componentRawName = "";
						
						if (probedComponent != null) {
							componentName = VmModelicaNameFormatter.formatName(probedComponent.getDisplayName());
							componentRawName = VmModelicaNameFormatter.formatName(probedComponent.getName());
						}
						
						int[] dimensions = probedComponent.getDimensions();
						
						// Array components loop over the first dimension only, one element per
						// probed index.
						if (dimensions != null) {
							for (int i = 0; i < dimensions[0]; i++) {
								// The alias is tried as given, then with dots as "::", then as the
								// subsystem prefix plus the last segment: "A.B.c" tries "A.B.c",
								// "A::B::c", then "Main.DFPSubsys1inst.c".
								String key = portAlias.get(probedVoltage);
								if (key == null) {
									key = portAlias.get(probedVoltage.replaceAll("\\x2e", "::"));
								}
								
								if (key == null) {
									
									String objectName = probedVoltage.substring(probedVoltage.lastIndexOf(".") + 1);
									key = portAlias.get("Main.DFPSubsys1inst." + objectName);
								}
								String dfpComponentName = componentName;
								if (key != null) {
									String dfpName = sim.getDFPName(key);
									if (dfpName != null) {
										dfpComponentName = dfpName + "." + dfpComponentName;
										
										// A raw name of "r_0" under an alias outside the subsystem
										// prefix is renamed to "r" on that alias.
										if (componentRawName.equals("r_0") &&
												!dfpName.startsWith("Main.DFPSubsys1inst.")) {
											dfpComponentName = dfpName + "." + "r";											
										}
									}
								}
								
								String probeVarName = context + probeName + "." + componentName;
								if (probedComponent.isProbed(i)) {
									// Indices are written 1-based: element i = 0 of component "v"
									// becomes "v[1]" on both the search name and the replacement.
									String dymolaVarName = dfpComponentName + "[" + (i + 1) + "]"; 
									
									probeVarName = probeVarName + "[" + (i + 1) + "]";
									
									if (!_originalVarList.contains(probeVarName)) {
										
										// Each search starts one past the previous match, so
										// repeated names are replaced in order of appearance.
										position = buffer.indexOf(probeVarName, position + 1);
										buffer.replace(position, position + probeVarName.length(), dymolaVarName);
										int nextIndex = buffer.indexOf(probeName, position + 1);
										// The first quote after the probe name is where the label
										// goes; for a title "P1.v" the result is "P1.v <label>"
										// followed, after the closing quote, by the labels and
										// axesfont options.
										int firstIndex = buffer.indexOf("\"", nextIndex + 1);
										buffer.insert(firstIndex, " " + ESTIMATED_VALUE_LABEL);
										buffer.insert(firstIndex + (" " + ESTIMATED_VALUE_LABEL).length() + 1, 
												", labels=[\"t\", \"" + probeName + "." + componentName + "\"], axesfont = [\"Helvetica\", \"Roman\", 10]");
										position = nextIndex + (", labels=[\"t\", \"" + probeName + "." + componentName + "\"], axesfont = [\"Helvetica\", \"Roman\", 10]").length();										
									}
								}
							}
						}
						else {
							// Scalar case: "Main.<probe>.<component>" is replaced by "Main." plus
							// the voltage key plus the raw component name.
							String probeVarName = context + probeName + "." + componentName;
							
							if (!_originalVarList.contains(probeVarName)) {
							
								position = buffer.indexOf(probeVarName, position + 1);									
								buffer.replace(position, position + probeVarName.length(), 
										context + probedVoltage + "." + componentRawName);
								int nextIndex = position;
								int nextIndex2 = buffer.indexOf(probeName, nextIndex + 1);
								
								// A quoted probe name that is not found is searched again without
								// its quotes, and that unquoted form is also used in the inserted
								// labels.
								if (nextIndex2 == -1 && probeName.startsWith("'") && probeName.endsWith("'")) {
									probeName = probeName.substring(1, probeName.length() - 1);
									nextIndex2 = buffer.indexOf(probeName, nextIndex + 1);
								}
								
								int firstIndex = buffer.indexOf("\"", nextIndex2 + 1);
								buffer.insert(firstIndex, " " + ESTIMATED_VALUE_LABEL);
								buffer.insert(firstIndex + (" " + ESTIMATED_VALUE_LABEL).length() + 1, 
										", labels=[\"t\", \"" + probeName + "." + componentName + "\"], axesfont = [\"Helvetica\", \"Roman\", 10]");
								nextIndex = nextIndex2 + (", labels=[\"t\", \"" + probeName + "." + componentName + "\"], axesfont = [\"Helvetica\", \"Roman\", 10]").length();
							}
						}							
						// Advances in step with the voltage list so the next key is paired with
						// the next component.
						currentProbeComponent++;
					}
				}									
    			
    			return buffer;
    		}
    		
    		
    		/**
    		 * Port-tap probes map to one key, the context prefix plus the connection name; other
    		 * probes map to one key per probed component, and probes without probe info are left
    		 * out.
    		 */
    		private Map<VmProbeModel, List<String>> createProbeVariableMap(Iterator<VmProbeModel> probeModels) throws WmiNoReadAccessException {
    			Map<VmProbeModel, List<String>> map = new HashMap<VmProbeModel, List<String>>();
    			
    			while(probeModels.hasNext()) {
    				VmProbeModel probeModel = probeModels.next();
    				
    				VmProbeModel.ProbeAttributeSet attrs = (VmProbeModel.ProbeAttributeSet)probeModel.getAttributesForRead();
        			String context = attrs.getContext();
        			// A blank context gives no prefix; context "Sub1" and pin "p" give "Sub1.p".
        			String prefix = context + (context.trim().equals("") ? "" : ".");
        			if (attrs.getType() == VmProbeModel.ProbeType.PortTap) {
        					String variableKey = prefix + attrs.getConnectionName();
        					List<String> voltageList = new ArrayList<String>();
        					voltageList.add(variableKey);
        					map.put(probeModel, voltageList);
        			}
        			else {
        				ProbeInfo info = probeModel.getProbeInfo();
        				if (info != null) {
            				List<ProbeComponent> components = info.getProbedComponents();			        				
            				List<String> voltageList = new ArrayList<String>();
            				
            				for (ProbeComponent component : components) {
            					VmConnectionModel connectionModel = probeModel.getConnectionModel();			       					
            					// A flow component on a non-reversed probe uses the start pin;
            					// every other case, including any reversed probe, uses the end
            					// pin.
            					String variableKey = ((info.isReversed() == false && component.isFlow()) ? 
            												(prefix + connectionModel.getStartPinName()) : 
            													(prefix + connectionModel.getEndPinName()));
            			        	voltageList.add(variableKey); 
            				}    				
            				
            				map.put(probeModel, voltageList);
        				}
        			}
    			}
    					
				// A HashMap, so the rewrite loop visits probes in no particular order.
				return map;
    		}
    		
    		/*
    		 * Attempts to pull out the variables being plotted in the current attachment.
    		 */
    		private List<String> getOriginalVariables(VmAttachment plotCommandAttachment) {
    			List<String> variableList = new ArrayList<String>();
    			
    			if (plotCommandAttachment != null && plotCommandAttachment.getData() != null) {
    				String command = new String(plotCommandAttachment.getData());    				
    				
    				String marker = "MapleSim:-Plot:-CreatePlotAttribute([[`";
    				int position = command.indexOf(marker);
    				int nextIndex;
    				
    				while (position > -1) {
    					nextIndex = command.indexOf("`", position + marker.length() + 1);
    					variableList.add(command.substring(position + marker.length(), nextIndex));
    					// Searching again from position + 1 finds the next marker, so every
    					// occurrence adds one name.
    					position = command.indexOf(marker, position + 1);
    				}
    				
    			}
    			
    			return variableList;
    		}
        	
    		/**
    		 * The simulation type that setSimulationVariables casts to, so both overrides must
    		 * change together.
    		 */
    		protected VmSimulation createSimulation(VmDocumentModel docModel, VmMathEngine.VmEngineConnection conn,
    					KernelListener listener) {
    			
    			return new VmRegenerateSimulation(docModel, conn, listener);
    		}
    		
    		/**
    		 * Hands over the variable lists built in getPlotCommand; both are null if that method
    		 * returned before filling them.
    		 */
    		protected void setSimulationVariables(VmSimulation sim) {
    			((VmRegenerateSimulation)sim).setVariableList(_varList);
    			((VmRegenerateSimulation)sim).setOriginalVariableList(_originalVarList);
    		}

    	}
    
    }
    
    /**
     * Listens for the View Extended button in the Stored Results Inspector
     */
    public static class VmViewExtendedButtonListener extends VmViewButtonListener {
    	
    	
    	/**
    	 * Creates a listener for the View Extended button, with the supplied result model
    	 * 
    	 * @param result result model being inspected
    	 */
    	public VmViewExtendedButtonListener(VmResultModel result, VmConsolePanel consolePanel) {
    		// Shares the result and console with the plain view listener; only the click action
    		// differs.
    		super(result, consolePanel);   		
    	}
    	
        @Override
		public void actionPerformed(VmInspectorButtonModel button) {
            // Starts the extended-results thread instead of the plain view.
            viewExtendedResult();
        }
        
    } // VmViewExtendedButtonListener
     
    /**
     * Listens for the Export Data button in the Stored Results Inspector
     */
    public static class VmExportButtonListener extends VmInspectorButtonModel.VmInspectorButtonAdapter {

    	
    	/**
    	 * Result model that is being inspected
    	 */
    	private VmResultModel _result;
    	
    	/**
    	 * Selects between exporting plot data and visualization data in exportResult, including
    	 * the dialog title and the "_2D" or "_3D" file name suffix.
    	 */
    	private static int EXPORT_2D = 0;
    	private static int EXPORT_3D = 1; 
    	
    	/**
    	 * Creates a listener for the Export Data button, with the supplied result model
    	 * 
    	 * @param result result model being inspected
    	 */
    	public VmExportButtonListener(VmResultModel result) {
    		_result = result; 		
    	}
    	
    	
        public void actionPerformed(VmInspectorButtonModel button) {
            exportResult();
        }
 

        /**
         * Each click starts a thread named "ExportResults", so the file dialogs and engine calls
         * run off the caller's thread.
         */
        public void exportResult() {
        	ExportResults er = new ExportResults();
           	Thread t = new Thread(er, "ExportResults");
           	t.start();

        }
        
        
        /**
         * Uses the table id held by the simulation's listener.
         */
        public static void unassignVariables(VmSimulation sim) {
        	long tableID = sim.getListener().getTableID();
        	
        	unassignVariables(sim.getConnection(), tableID);

        }
        
        
        /**
         * Unassigns the data record variables and the exported table in the engine.  
         */
        private static void unassignVariables(VmMathEngine.VmEngineConnection conn, long tableID) {

        	// Clears the data record and visualization parameters; the table entry is unassigned
        	// only for a nonzero id (42 adds "unassign('_rtable[42]');"), and gc() runs last.
        	StringBuffer command = new StringBuffer();
                    
            command.append("unassign('__MapleSimDataRecord'); ");
            command.append("unassign('__vizParams');");
           
    	    if (tableID != 0) {
                command.append("unassign('_rtable[" + tableID + "]');");
            }
    	    
    	    command.append("gc();");
    	    
            conn.sendCommand(command.toString());
        }
        
        
        private class ExportResults implements Runnable {
        	
        	public void run() {
        		// The accept-all filter is removed so the chosen filter's description decides the
        		// output format in exportResult.
        		VmFileChooser fileChooser = new VmFileChooser();
        		fileChooser.setAcceptAllFileFilterUsed(false);
        		
        		// Starts in the directory saved after the last successful export, when one is
        		// stored.
        		String currentDir = VmProperties.getProperty(getSaveLocationPropertyGroupName(), getSaveLocationPropertyName());
        		if (currentDir != null) {
        			fileChooser.setCurrentDirectory(new File(currentDir));
        		}
        		
        		// On macOS a single filter accepts both extensions; elsewhere the user picks one
        		// of two separate filters.
        		if (RuntimePlatform.isMac()) {
        			fileChooser.setFileFilter(new FileFilter() {
        				public String getDescription() {
        					return "*.xls, *.csv";
        				}

        				public boolean accept(File f) {
        					return (f.isDirectory() || f.getName().endsWith(".xls") || f.getName().endsWith(".csv"));
        				}
        			});
        		}
        		else {
            		fileChooser.addChoosableFileFilter(new FileFilter() {
            			public boolean accept(File f) {
            				return (f.isDirectory() || f.getName().endsWith(".xls"));
            			}
            			
            			public String getDescription() {
            				return "*.xls";
            			}
            		});

            		fileChooser.addChoosableFileFilter(new FileFilter() {
            			public boolean accept(File f) {
            				return (f.isDirectory() || f.getName().endsWith(".csv"));
            			}
            			
            			public String getDescription() {
            				return "*.csv";
            			}
            		});
        			
        		}
        		
        	    // The plot data export runs when a plot attachment is named; the visualization
        	    // export also needs the system property exportViz set to true. When both run, each
        	    // shows its own save dialog with the same chooser.
        	    if(_result.getPlotCommandAttachmentName() != null && 
        	    		!_result.getPlotCommandAttachmentName().equals("")) {	 
                    exportResult(EXPORT_2D, fileChooser, _result);
        	    }
        	    
        	    String appProperty = System.getProperty("exportViz");
        	    if (appProperty != null && Boolean.parseBoolean(appProperty) == true &&
        	    		_result.getVisualizationCommandAttachmentName() != null && 
        	    		!_result.getVisualizationCommandAttachmentName().equals("")) {
        	    	
                    exportResult(EXPORT_3D, fileChooser, _result);
        	    }
        	}
        	
        	
        	/**
        	 * Shows a save dialog, prepares the target file, loads the result's state into the
        	 * engine, queries the requested variables into an engine table and writes it to the
        	 * file; the connection is released on every path out.
        	 */
        	private void exportResult(int exportType, VmFileChooser fileChooser, VmResultModel result){
        		// Get the engine connection so we can write to it directly.
        		VmMathEngine.VmEngineConnection conn = VmMathEngine.getConnection();
        		int kernelID = conn.getKernelID();
        		
        		// Kernel listener used to manage IO
    	    	VmKernelAdapter kernelAdapter = VmMathEngine.getDefaultKernelListener();

    	    	
        	    String exportFileName = null;

        	    if (exportType == EXPORT_2D) {
        	        fileChooser.setDialogTitle(_resources.getStringForKey("EXPORT_PLOT_DATA"));	        	    	
        	        fileChooser.setSelectedFile(new File(result.getDisplayName() + "_2D"));
        	    }
        	    else {
        	        fileChooser.setDialogTitle(_resources.getStringForKey("EXPORT_VIZ_DATA"));	        	    	
        	    	fileChooser.setSelectedFile(new File(result.getDisplayName() + "_3D"));
        	    }
                	    
        	    int retVal = fileChooser.showSaveDialog(VisualModelerFrameWindow.getInstance());
        	    // Any return value other than cancel carries on, including an error return.
        	    if(retVal != JFileChooser.CANCEL_OPTION){
        		    File selectedFile = fileChooser.getSelectedFile();
        		    if(selectedFile != null){
        			    exportFileName = selectedFile.getName();
        			    String exportFilePath = selectedFile.getAbsolutePath();
        			    String extension = null;
        			    
        			    FileFilter currentFileFilter = fileChooser.getFileFilter();
        			    if (currentFileFilter != null) {
        			    	extension = currentFileFilter.getDescription();
        			    }
        			    
        			    // The format follows the filter description, not the typed name: only a
        			    // description of exactly "*.xls" produces a spreadsheet file, and any
        			    // other description, or none, appends ".csv" unless the path already ends
        			    // with it.
        			    if (extension == null) {
        			    	extension = "*.csv";
        			    }
        			    
        			    if(extension.equals("*.xls")) {
        			    	if(exportFilePath.endsWith(".xls") == false) {
        			    		exportFilePath += ".xls";
        			    		exportFileName += ".xls";
        			    	}
        			    }
        			    else {
        			    	if(exportFilePath.endsWith(".csv") == false) {
        			    		exportFilePath += ".csv";
        			    		exportFileName += ".csv";
        			    	}
        			    }
        			    
        			    File exportFile = new File(exportFilePath);
        			    
        			    // A missing file is created first, failure to create is reported and ends
        			    // the export, an existing read-only file is reported, and an existing
        			    // writable file needs an overwrite answer, where a response of 3 ends the
        			    // export.
        			    if(exportFile.exists() == false) {
        			    	try {
								if(exportFile.createNewFile() == false) {
			        			    displayFileErrorDialog(exportFile);
			        			    conn.release();
			        			    return;
			        			}
							}
        			    	catch (IOException ioe) {
		        			    displayFileErrorDialog(exportFile);
		        			    conn.release();
		        			    return;
        			    	}
        			    }
        			    else if(exportFile.canWrite() == false) {
        			    	displayFileErrorDialog(exportFile);
        			    	conn.release();
    				    	return;
        			    }
        			    else {
   				       		
        			    	VmMessageDialog dialog = new VmMessageDialog(RESOURCES);
        			    	dialog.setMessageType(105);
        			    	dialog.setOptionType(2);
        			    	dialog.setMessage("OVERWRITE_EXPORT_FILE_MESSAGE", exportFileName);
        			    	
        			    	int response = dialog.showDialog();
        			    	
        			    	if (response == 3) {
        			    		conn.release();
        			    		return;
        			    	}
        			    }
        			    
        			    // Without a state attachment nothing is exported, though the connection is
        			    // still released below.
        			    VmAttachment stateAttachment = result.getModel().getAttachment(result.getStateDataAttachmentName());

        			    if (stateAttachment != null) {
        			    	
        			    	try {
        			    		File stateFile = VmDocFolderDialog.getFileOnDisk(stateAttachment);
	        			    	
	        			    	if (stateFile != null) {
			        	       	    // The extracted state file is marked for deletion when the JVM
			        	       	    // exits.
			        	       	    stateFile.deleteOnExit();
	
			        			    
			        				// Created before the read command is sent, so its blocking
			        				// evaluation queries the record that the read loads.
			        				DataExporter dataExporter = new DataExporter(conn, kernelAdapter);
			        				conn.sendCommand("read(\"" + Slashifier.slashify(stateFile.getAbsolutePath()) + "\");");
			
			        	           	if (exportType == EXPORT_2D) {
			        	        		VmAttachment plotAttachment = result.getModel().getAttachment(result.getPlotCommandAttachmentName());
			        	        		if(plotAttachment != null) {
			                        	    String command = new String(plotAttachment.getData());			        	        	    
			                        	    // Query names and column titles come from the same
			                        	    // stored plot command, in the same order, so columns
			                        	    // line up with the exported table.
			                        	    List<String> variables = extractPlotQueryNames(command);
			        	        	    	List<String> columnNames = extractPlotColumnTitles(command);
			        	        	    	
			        	        	    	dataExporter.setQueryNames(variables);
			        	        	    	dataExporter.process();
			
			        	        	    	long tableID = dataExporter.getTableID();
			        	        	    	
			        	        	    	// A table id of -1 means the exporter did not get an
			        	        	    	// address back, so an error dialog is shown instead of
			        	        	    	// writing.
			        	        	    	if (tableID > -1) {
			        	        	    		writeFile(dataExporter.getBlockingListener(), kernelID, exportFilePath, tableID, columnNames);
					        	        	}
					        	        	else {
					        	        		displayExportErrorDialog();
					        	        	}
			                            }
			        	        	}
			        	        	else {
			        	        		VmAttachment vizAttachment = result.getModel().getAttachment(result.getVisualizationCommandAttachmentName());
			        	        		if(vizAttachment != null) {
			        	        			
			        	        			List<String> variables = extractVizQueryNames(new String(vizAttachment.getData()));
			        	        			List<String> columnNames = extractVizColumnTitles(variables);
			        	        			dataExporter.setQueryNames(variables);
			        	        	    	dataExporter.process();
			                				
			        	        	    	long tableID = dataExporter.getTableID();
			        	        	    	
			        	        	    	if (tableID > -1) {
			        	        	        	writeFile(dataExporter.getBlockingListener(), kernelID, exportFilePath, tableID, columnNames);
					        	        	}
					        	        	else {
					        	        		displayExportErrorDialog();
					        	        	}
			        	        			
			        	        			// Only the visualization path unassigns the engine
			        	        			// variables after writing.
			        	        			unassignVariables(conn, tableID);
			        	        		}
			        	           	}
			        	           	
				                	// The directory is remembered only after the state file was
				                	// found and the export commands ran.
				                	String lastDir = selectedFile.getParentFile().getAbsolutePath();
				                	VmProperties.setProperty(getSaveLocationPropertyGroupName(), getSaveLocationPropertyName(), lastDir);			        	           	
			        			}
			        	    }
        			    	catch (FileNotFoundException fnfe) {
        			    		WmiErrorLog.log(fnfe);
        			    	}
		        	    	catch (IOException ioe) {
		        	    		WmiErrorLog.log(ioe);
		        	    	}
        			    }	   
        		}
        	} // done exporting results
        	   	
    		conn.release();    		
        	}
        	
        	/**
        	 * Shows the message on the event thread; without a frame window the failure is only
        	 * logged.
        	 */
        	private void displayFileErrorDialog(final File exportFile) {
        		final VisualModelerFrameWindow wnd = VisualModelerFrameWindow.getInstance();    		
        		
        		final String filename = exportFile.getAbsolutePath();
        
        		if (wnd != null){
        			SwingUtilities.invokeLater(new Runnable() {
        				public void run() {
        					WmiMessageDialog errDialog = 
        						new WmiMessageDialog(RESOURCES, 
        								wnd);
        					errDialog.setMessageType(64);
        					errDialog.setTitle("VisualModeler.Title");
        					errDialog.setMessage("COULD_NOT_SAVE", Slashifier.slashify(filename));
        					errDialog.show();
        				}});
        		} else {
        			WmiErrorLog.log(new Exception("unable to write file " + Slashifier.slashify(filename)));
        		}    		
        	}
        	   
    	    /**
    	     * Unlike the file error, this dialog is shown directly on the calling thread; without
    	     * a frame window the error is only logged.
    	     */
    	    private void displayExportErrorDialog() {

    				final VisualModelerFrameWindow wnd = VisualModelerFrameWindow.getInstance();    		
    				
    	    		if (wnd != null){
    	    			WmiMessageDialog errDialog = 
    						new WmiMessageDialog(RESOURCES, wnd);
    					errDialog.setMessageType(64);
    					errDialog.setTitle("VisualModeler.Title");
    					errDialog.setMessage("COULD_NOT_EXPORT");
    					errDialog.show();    	    		} 	    		
    	    		else {
    	    			WmiErrorLog.log(new Exception("Error during result export"));
    	    		}
    	    	}    	   

        	private void writeFile(KernelAdapter kernelAdapter, int kernelID, String filename, 
        			final long tableID, List<String> columnNames) {
        		
        		StringBuffer command = new StringBuffer();
        			        		
        		if (filename != null) {
        			
        			// Spreadsheet export writes the column titles first and then the table
        			// starting at cell A2, so row 1 holds the titles.
        			if (filename.endsWith(".xls")) {
		        		VmExcelUtils.exportColumnTitles(filename, columnNames);
		        		command.append("ExcelTools:-Export( ");
		        		command.append("pointto(" + tableID + ")");
		        		command.append(",\"" + filename + "\", 1, \"A2\");");	        		
        			}
        			else {
	        			// Each title is followed by a comma, with commas inside titles changed to
	        			// semicolons: columns "t" and "a,b" give the header "t,a;b,".
	        			for (String column : columnNames) {
	        				command.append("fprintf( \"" + filename + "\",\"" + column.replaceAll(",", ";") + ",\");");
	        			}
	        			// The Java "\n" puts a real line break into the engine string literal,
	        			// ending the header row.
	        			command.append("fprintf( "
	    	            	+ "\"" + filename + "\", \"\n\");");
	        			
	                	command.append("fprintf( ");
	                    command.append("\"" + filename + "\", ");
	                    // Writes the table in comma-separated rows, then closes the file.
	                    command.append("\"%{xc,}f\", ");
	                    command.append("pointto(" + tableID + ")");
	                    command.append(");");
	                    command.append("fclose( \"" + filename + "\");");
        			}
                    
        			// Show the wait cursor while the command runs in the engine.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                        	VisualModelerFrameWindow wnd = VisualModelerFrameWindow.getInstance();	                       
                    		if(wnd != null)
	                        	wnd.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));		
                        }});
	                
	                // The whole command is slashified before evaluation; process blocks this
	                // thread until the engine finishes.
	                new FileWriterEvaluation(Slashifier.slashify(command.toString()), kernelID, kernelAdapter).process();
	                
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                    		VisualModelerFrameWindow wnd = VisualModelerFrameWindow.getInstance(); 
                    		if(wnd != null) 
                    			wnd.setCursor(Cursor.getDefaultCursor());	
                        }});

        		}
        	}
        	
           	/**
           	 * Every "[[`" must be followed later by "`(t)": "[[`Main.x`(t)" gives "`Main.x`", with
           	 * backticks kept for the engine query.
           	 */
           	private List<String> extractPlotQueryNames(String command) {
        		List<String> variables = new ArrayList<String>();
        		int position = command.indexOf("[[`");
        		int nextIndex;
    	    	
        		while (position > -1) {
        			int index = position + "[[`".length();
        			nextIndex = command.indexOf("`(t)", index);
        			variables.add("`" + command.substring(index, nextIndex) + "`");
        			position = command.indexOf("[[`", nextIndex + 1);
        		}
        		
        		return variables;
        	}
        	
        	/**
        	 * "t" always comes first, then each title value; the +1 skips the opening quote, so
        	 * title="Speed" gives "Speed".
        	 */
        	private List<String> extractPlotColumnTitles(String command) {
        		List<String> columns = new ArrayList<String>();
        		columns.add("t");
        		int position = command.indexOf("title=");
    			
        		while (position > -1) {
        			int index = position + "title=".length() + 1;
        			int nextIndex = command.indexOf('"', index);
        			columns.add(command.substring(index, nextIndex));
        			position = command.indexOf("title=", nextIndex + 1);
        		}

        		return columns;
        	}
        	
        	/**
        	 * Scans from the first backtick after the data record name and takes every backtick
        	 * name ending in "(t)"; if that name is absent, String.indexOf treats the negative
        	 * start as 0.
        	 */
        	private List<String> extractVizQueryNames(String command) {
        		List<String> variables = new ArrayList<String>();
        		int position = command.indexOf("`", command.indexOf("__MapleSimDataRecord"));
        		int nextIndex;
    			
        		while (position > -1) {
        			int index = position + 1;
        			nextIndex = command.indexOf("`(t)", index);
        			variables.add("`" + command.substring(index, nextIndex) + "`");  
        			position = command.indexOf("`", nextIndex + 1);
        		}
        		
        		return variables;
        	}
        	
        	/**
        	 * "t" first, then each query name with its surrounding backticks removed, matching the
        	 * table's column order.
        	 */
        	private List<String> extractVizColumnTitles(List<String> queryNames) {
        		List<String> columns = new ArrayList<String>();
        		columns.add("t");
        		for (String queryName : queryNames) {
        			columns.add(queryName.substring(1, queryName.length() - 1)); 
        		}
        		return columns;
        	}

            
            /**
             * Runs a fixed command as a blocking evaluation and ignores its result.
             */
            private class FileWriterEvaluation extends BlockingEvaluation {
            	
            	private String _command;
            	
                public FileWriterEvaluation(String commandString, int kernelID, KernelListener adapter) {
                	super(kernelID, adapter);
                	_command = commandString;
                }
                
                protected String getCommand() {                	
                	return _command;
                }
                
                protected void update() {
                    // do nothing
                }
            }

        	/**
        	 * Property group and name under which the last export directory is stored and read
        	 * back.
        	 */
        	protected String getSaveLocationPropertyGroupName() {
        		return "file";
        	}
        	
        	protected String getSaveLocationPropertyName() {
        		return "currentdir";
        	}
   
    	} // END ExportResults
     
    	
    	/**
    	 * Blocking evaluation that asks the engine for the requested variables against t from the
    	 * loaded data record and keeps the address of the resulting table.
    	 */
    	private static class DataExporter extends BlockingEvaluation {
    		
    		protected List<String> _queryNames;
        	/**
        	 * Stays -1 unless update recognises the engine's reply.
        	 */
        	protected long _tableID = -1;
        	protected VmMathEngine.VmEngineConnection _conn;
        	protected KernelAdapter _kernelAdapter;
        	protected BlockingListener _blockingListener;
    		

    		public DataExporter(VmMathEngine.VmEngineConnection conn, KernelListener listener) {
    			super(conn.getKernelID(), listener);
    			_conn = conn;
    			// Get and set events during the evaluation are forwarded to the connection's
    			// status listener.
    			_kernelAdapter = conn.getStatusListener();
    			_blockingListener = new ExportBlockingListener(this);
    		}
    		
            protected BlockingListener getBlockingListener() {
            	return _blockingListener;
            }
    		
    		public void setQueryNames(List<String> names) {
    			_queryNames = names;
    		}
    		
            protected String getCommand() {
            	StringBuffer commandBuffer = new StringBuffer();
            	commandBuffer.append("eval(__MapleSimDataRecord); ");
            	commandBuffer.append("addressof( MapleSim:-EvalDataRecord:-GetData(__MapleSimDataRecord, [:-t, ");
                
            	for (String queryName : _queryNames) {
                	commandBuffer.append(queryName + "(t), "); 	
            	}
            	
            	// Removes the trailing ", " after the last query; with no queries it removes the
            	// one after ":-t", giving "[:-t] ))".
            	commandBuffer.delete(commandBuffer.length() - 2, commandBuffer.length());
                commandBuffer.append("] ));");
                
                return commandBuffer.toString();
            	
            }

            /**
             * The id is parsed only from a reply of DAG type 29 whose first child is of type 2;
             * any other reply leaves the id at -1.
             */
            protected void update() {
            	Object result = getResult();
                
            	if (result instanceof Dag) {
	    			Dag dag = (Dag)result;
	    			if (dag.getType() == 29) {        
	    				Dag arg = dag.getChild(0);
	    				
	    				if (arg.getType() == 2) {	    					
	    			
	    					_tableID = DagUtil.parseLong(arg);
	    				}
	    	   		}
            	}    	
            }
            
            public long getTableID() {
            	return _tableID;
            }
            
            
            /**
             * Passes get and set events through to the connection's status listener so the
             * engine's I/O requests are answered during the blocking call.
             */
            public class ExportBlockingListener extends BlockingListener {
                public ExportBlockingListener(BlockingEvaluation ev) {
                    super(ev);
                }
                
                public boolean processGet(KernelEvent event) {                	
                    return _kernelAdapter.processGet(event);
                }
                
                public boolean processSet(KernelEvent event) {
                    return _kernelAdapter.processSet(event);
                }
            }
            
    	} // END DataExporter
    
    } // END VmExportButtonListener 

        

    /**
     * Turns the result's stored parameters into a new parameter set in the active document.
     */
    public static class VmExtractParametersButtonListener implements VmInspectorButtonModel.VmInspectorButtonListener {

    	
    	/**
    	 * Result model that is being inspected
    	 */
    	protected VmResultModel _result;
    	
    	
    	
    	/**
    	 * Creates a listener for the Extract Parameters button, with the supplied result model
    	 * 
    	 * @param result result model being inspected
    	 */
    	public VmExtractParametersButtonListener(VmResultModel result) {
    		_result = result;  		
    	}
    	
    	
        public void actionPerformed(VmInspectorButtonModel button) {
            extractParameters();
        }
 

        /**
         * Parses the attachment text into a DAG, loads it into a scratch submodel of the active
         * document and stores its parameters as a set named after the result; "Run 1" gives "Run
         * 1.params".
         */
        public void extractParameters() {
        	
        	try {
        		
	        	String attachmentName = _result.getParametersAttachmentName();
	
	        	// A null attachment name does nothing; a missing attachment or no active document
	        	// shows the missing-attachment dialog.
	        	if (attachmentName != null) {
	        		VmAttachment parametersAttachment = _result.getModel().getAttachment(attachmentName);
	        		
		        	VmDocumentView view = VisualModelerFrameWindow.getActiveDocument();
	
	        		if (parametersAttachment != null && view != null) {
	
		        		byte[] parametersData = parametersAttachment.getData();
		        		
		        		Dag paramsDag = DagBuilder.createDag(new String(parametersData));
		        			        		
		        		VmParametersReader reader = new VmParametersReader();
		        			        		
		        		VmDocumentModel docModel = (VmDocumentModel)view.getModel();
		
		        		VmSubmodel model = new VmSubmodel(docModel);
		
		        		// The submodel is new and unshared; its lock is released in finally
		        		// whatever the reader does.
		        		WmiModelLock.writeLock(model, true);
		
		        		try {
		        			reader.load("", paramsDag, model);

		        			VmSubmodel.VmSubmodelAttributeSet modelAttrs = (VmSubmodel.VmSubmodelAttributeSet)model.getAttributesForRead();
		        			List parameters = modelAttrs.getParameters(); 
	
		        			// Save the parameters from the result into a parameter set in the Parameter Sets palette
		        			VmStoreCurrentParameterSet command = new VmStoreCurrentParameterSet(VisualModelerFrameWindow.getDockPanel());
		        			command.storeParameters(parameters, _result.getDisplayName() + ".params");
		        		} 
		        		catch (WmiNoReadAccessException e) {
		        			WmiErrorLog.log(e);
		        		} 
		        		catch (WmiNoWriteAccessException nwae) {
		        			WmiErrorLog.log(nwae);

		        		}
		        		finally {
		        			WmiModelLock.writeUnlock(model);
		        		}

		        		// Force the Parameter Sets palette open, to show the new parameters
		        		VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
		        			
		        		if (dockPanel != null) {
		        			VmProjectManagerPaletteStackPanel projectPalette = dockPanel.getProjectPaletteStackPanel();
		
		        			if (projectPalette != null) {
		        				VmParameterSetsPalette parametersPalette = (VmParameterSetsPalette)projectPalette.getPaletteOfType(VmParameterSetsPalette.class);
		        					
		        				if(parametersPalette != null) {
		        					// The Parameter Sets palette is expanded after the set is
		        					// stored so the new set is in view.
		        					parametersPalette.setExpanded(true, true);
		        				}
		        			}
		        		}
		        		
	        		} else {
	        			VmResultsManagement.VmMissingAttachmentDialog  dialog = new VmResultsManagement.VmMissingAttachmentDialog(RESOURCES, "MISSING_PARAMETERS_ATTACHMENT_MESSAGE", _result.getDisplayName());
	    	            dialog.show();
	        		}
        		}
        		
        	}
        	catch (IOException e) {
        		WmiErrorLog.log(e);
        	}
        }
    	
        public void stateChanged() {
            // We don't care about this method.
        }
        

    }

    /**
     * Non-static inner class; it saves the entered name whenever the edit field reports an update.
     */
    private class NameFieldUpdateListener implements VmInspectorEditFieldModel.EditFieldUpdateListener {
    	
    	/**
    	 * Parent document model that owns the stored result
    	 */
    	private VmDocumentModel _docModel;

        /**
         * Result inspector document model
         */
        private WmiMathDocumentModel _inspectorDocModel;

    	/**
    	 * Result model being inspected
    	 */
    	private VmResultModel _result;

		public NameFieldUpdateListener(VmDocumentModel docModel, WmiMathDocumentModel inspectorDocModel, VmResultModel result) {
			_docModel = docModel;
			_inspectorDocModel = inspectorDocModel;
			_result = result;
		}
		
		/**
		 * Text equal to the default name is skipped silently, with no dialog; otherwise the same
		 * valid, blank and duplicate checks as the save button run under a read lock.
		 */
		public void saveResult(VmInspectorEditFieldModel field) {
        	if(WmiModelLock.readLock(_inspectorDocModel, true)) {
           		try {
               		if (!field.getAllText().equals(DEFAULT_RESULT_NAME)) {
                       	String currentResultName = field.getAllText();
                       	if(_result.isValidName(currentResultName)) {
                       		_result.setDisplayName(currentResultName);
                       		_result.markToKeep(true);
                       		_docModel.updateResults();
                       	}
                       	else if (currentResultName.trim().equals("")){
   
                            emptyNameErrorDialog.showDialog();
                       	}
                       	else{
                       		// name is taken
                            duplicateNameErrorDialog.showDialog();                	
                        }
               		}
        		}
                catch(WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }            
                finally {
                	WmiModelLock.readUnlock(_inspectorDocModel);
                }
			
        	}
		}

		/**
		 * Every update from the edit field saves at once, so confirming an edit is enough to keep
		 * the result under the new name.
		 */
		public void notifyUpdate(VmInspectorEditFieldModel editField) {
			saveResult(editField);
		}
    	
    } 
    
}
