package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.client.KernelAdapter;
import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelInterfaceProperties;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetButton;
import com.tallezo.visualmodeling.components.projectmanager.VmParameterSetsPalette;
import com.tallezo.visualmodeling.connection.VmKernelAdapter;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * This class performs the action when the "Use Parameter Set" button
 * is toggled.
 */
public class VmUseParameterSet extends VmPaletteActionListener
{
    /**
     * Both dialogs return this same bundle path from getResourcePath, so every key used in this
     * class must exist in this one bundle.
     */
    private static final String RESOURCES = "com.tallezo.visualmodeling.controller.view.resources.View";
    
    protected static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
    
    /** The most recently parsed expression. */
    private Dag _parsed;
    protected KernelInterfaceProperties _kernelProperties;
    protected KernelConnection _connection;
    protected int _kernelId = -999;
    /** Set once the kernel has answered the pending command. */
    private boolean _computationDone = false;
    /** The error returned by the kernel, if any. */
    private Dag _computationerror = null;
    
    /**
     * Constructs a new instance of the Use Parameter Set command
     * 
     * @param dock
     *            The view to which this command is associated
     */
    public VmUseParameterSet(VmDockPanel dock) {
        super(dock);
    }
    
    /**
     * Executes the use parameter set command. This method retrieves
     * the currently selected parameter set and attaches it to the 
     * active document.
     * 
     * 
     * @param ev The action event.
     */
    public void actionPerformed(ActionEvent ev) {
        VmDocumentView activeDoc = VisualModelerFrameWindow.getActiveDocument();
        // Nothing happens unless both the frame and an active document exist.
        if ((VisualModelerFrameWindow.getInstance() != null) && (activeDoc != null)) {
                
            VmDocumentModel model = (VmDocumentModel) activeDoc.getModel();
            VmParameterSetButton button;
            // Only the first selected button is acted on; any other selected buttons are ignored.
            if (VmParameterSetsPalette.getSelectedButtons().size() > 0) {
                //Something is selected in the palette
                button = VmParameterSetsPalette.getSelectedButtons().get(0);
                VmAttachment attachment = button.getParameterSet();
                if (attachment != null) {
                    // Turning a set off needs no confirmation. Turning one on marks the button
                    // only when setParameterSetInUse returns true, that is, when the user
                    // confirmed.
                    if (button.isInUse()) {
                        //Already in use, make this change in the attachment button
                        setParameterSetInUse(model, attachment, false);
                        button.setInUse(model, false);
                    }
                    else {
                        //Not in use, set it to be used
                        //Set the remaining attachment buttons to not in use
                        if (setParameterSetInUse(model, attachment, true)) {
                            button.setInUse(model, true);
                        }
                    }
                    
                }
            }
        }
    }

    /**
     * Attempts to set a parameter set as "in use". If successful, the document
     * parameters are changed.
     * @param model The document model.
     * @param attachment The attachment attempting to be used.
     * @param inUse The in use flag.
     * @return False if the user cancelled the confirmation, true otherwise.
     */
    public boolean setParameterSetInUse(final VmDocumentModel model, final VmAttachment attachment, boolean inUse) {
        // The write lock is held for the whole method, including the modal confirm dialog and
        // every kernel round trip in readParameters. The finally block releases it, also on the
        // early return after a cancel.
        WmiModelLock.writeLock(model, true);
        try {
            List parameters = null;
            // The caller must ensure a button is selected, because get(0) on an empty selection
            // throws IndexOutOfBoundsException.
            VmParameterSetButton button = VmParameterSetsPalette.getSelectedButtons().get(0);
            if (inUse) {
                
                if (attachment != null) {
                
                    VisualModelerFrameWindow top = VisualModelerFrameWindow.getInstance();
                    
                    ConfirmDialog confirmDialog = new ConfirmDialog(top);
                    // setVisible must block until the dialog closes (the dialog constructor passes
                    // true to its parent), because isConfirmed is read right after it.
                    confirmDialog.setVisible(true);
                    
                    // A cancel returns false before the model or any button is changed.
                    if (!confirmDialog.isConfirmed()) {
                        return false;
                    }
                    
                    //Make the change to the world state                
                    parameters = readParameters(model, attachment);
                    
                    // Every button is cleared before the selected one is marked, so at most one
                    // parameter set shows as in use.
                    List<VmParameterSetButton> buttons = VmParameterSetsPalette.getButtons();
                    Iterator<VmParameterSetButton> it = buttons.iterator();
                    while (it.hasNext()) {
                        VmParameterSetButton currentButton = it.next();
                        currentButton.setInUse(model, false);                    
                    }
                     button.setInUse(model, true);
                    
                }
            } 
            else {
                // An index of -1 clears the in-use parameter set. The model's own parameters are
                // then passed back through setParameters.
                model.setUseParameterSetIndex(-1);
                parameters = model.getParameters();
            }
            // A true result triggers the mismatch warning, which is shown only after the model has
            // been updated.
            boolean paramsWereMismatched = model.setParameters(parameters);
            
            // The update is recorded under the UNDO_USEPARAMSET resource string.
            model.update(_resources.getStringForKey("UNDO_USEPARAMSET"));
            VisualModelerFrameWindow.getDockPanel().getParameterSetInspector().populateInspector(attachment.getName());
            model.setDocumentChanged();
            button.repaint();
            
            if (paramsWereMismatched) {
                VisualModelerFrameWindow instance = VisualModelerFrameWindow.getInstance();
                WarningDialog warningDialog = new WarningDialog(instance);
                warningDialog.setVisible(true);
            }
        }catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        }finally {
            WmiModelLock.writeUnlock(model);	
        }
        
        // Only a cancelled confirmation yields false. A logged access exception still counts as
        // success.
        return true;
    }
    
    
    /**
     * Reads the specified attachment for parameter and value definitions. The parsed parameters
     * are returned.
     * @param model The document model.
     * @param attachment The attachment to read.
     * @return A list of VmModelParameters parsed from the attachment.
     */
    protected List<VmSubmodel.VmModelParameter> readParameters(VmDocumentModel model, VmAttachment attachment) {
        //Read each line from the attachment
        BufferedReader br = new BufferedReader( new InputStreamReader(new ByteArrayInputStream(attachment.getData())));
        // Each line should read name,expression, optionally followed by ", !!units-description!!".
        // The bytes are decoded with the platform default charset, because the reader is given no
        // charset.
        List list = new ArrayList();
        
        try {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                //Parse the line to look for name,expression
                line = line.trim();
                
                int commaPointer = line.indexOf(",");
                // Lines with no comma, or with a comma as the first character, are skipped.
                if (commaPointer > 0) {
                    
                    
                    String parameterString = line.substring(0, commaPointer).trim();  
                    String expressionString="";  
                    String unitsString = "";
                    String descriptionString = "";
                    Dag unitsDescriptionDag = null;
                    if (parameterString.length() > 0) {
                        // At most one leading and one trailing double quote are removed, so "k"
                        // becomes k. The length check stops a name that was a single quote from
                        // being indexed after the first strip.
                        if (parameterString.charAt(0) == '"') parameterString = parameterString.substring(1);
                        if (parameterString.length() > 0 && parameterString.charAt(parameterString.length()-1) == '"') parameterString = parameterString.substring(0, parameterString.length() - 1);
                        // Example: k,3.5, !!units!! gives name k, expression "3.5" and unit
                        // description "units". The last two characters are dropped without
                        // checking that they are "!!".
                        int nextcomma = line.indexOf(", !!", commaPointer + 1);
                            if (nextcomma >0) {
                                expressionString = line.substring(commaPointer + 1, nextcomma);
                                String unitDescription = line.substring(nextcomma + ", !!".length(), line.length() - "!!".length());
                                unitsDescriptionDag = this.stringToDag(model, unitDescription);
                            } else {
                                expressionString = line.substring(commaPointer + 1);}                                                            
                        // A line with a name but a blank expression adds no parameter.
                        if (expressionString.trim().equals("")) continue;
                        // Each expression costs one blocking kernel round trip. A kernel error
                        // escapes as an Error, because only IOException is caught here.
                        Dag parsed = stringToDag(model, expressionString);           
                        
                        Dag normalizedValue = DagBuilder.normalize(parsed);
                        
                        VmSubmodel.VmModelParameter mParameter = new VmSubmodel.VmModelParameter(parameterString, "", normalizedValue, "");
                        
                        // Only children of type 20 become extra fields. Each one's first child's
                        // data is the key and its second child is the value.
                        if (unitsDescriptionDag != null) {
                            for (int i=0; i<unitsDescriptionDag.getLength(); i++) {
                                Dag child = unitsDescriptionDag.getChild(i);
                                if (child != null) {
                                    if (child.getType() == 20) {
                                        Dag param = unitsDescriptionDag.getChild(i);
                                        mParameter.addExtraField(param.getChild(0).getData(), param.getChild(1));
                                    }
                                }
                            }
                        }                        
                        list.add(mParameter);
                    }
                    
                }
            }
            
        } catch (IOException e) {
            WmiErrorLog.log(e);
        }
        
        
        // After an IOException, the parameters read before the failure are still returned.
        return list;
    }
    
    /**
     * stringToDag - convert a string to a dag by evaluating it in the kernel
     *
     */
    private Dag stringToDag (VmDocumentModel model, String expression)
    {
        // An empty string is never sent to the kernel; an empty expression sequence is returned in
        // its place.
        if (expression.length() == 0) {
            return DagUtil.createExpSeqDag(new Dag[0]);
        }
        // Both flags are reset before sending, so the loop below cannot end on the result or error
        // of an earlier call.
        setComputationDone(false);
        setComputationError(null);
        
        
        // The expression is sent terminated by ';'.
        sendCommand(model, expression + ";" , new VmKernelAdapter() {
                
            // Setting the done flag here lets the wait loop end on an error as well as on a
            // result.
            public boolean processError (KernelEvent ev)
            {
                VmUseParameterSet.this.setComputationDone(true);
                VmUseParameterSet.this.setComputationError(ev.getDag());
                return true;
            }
            
            // Math results are handled the same way as text results.
            public boolean processRealMath(KernelEvent e)
            {
                return processText(e);
            }
            
            public boolean processComputationStateChange (KernelEvent ev)
            {
                return true;
            }
            
            // Get requests arriving during the evaluation are answered through _kernelProperties.
            public boolean processGet (KernelEvent ev)
            {
                VmUseParameterSet.this._kernelProperties.createGetReply(ev.getDag(), ev);
                return true;
            }
            
            public boolean processText (KernelEvent ev)
            {
                // The expression is stored before the done flag is set, so the loop never returns
                // before the result is in place.
                VmUseParameterSet.this.setExpression(ev.getDag());
                VmUseParameterSet.this.setComputationDone(true);
                return true;
            }
        });
        
        // Wait for the kernel to answer
        while (_computationDone == false) {
            try {
                // Polls every 10 ms with no timeout, so it returns only after an adapter callback
                // sets the done flag. An interrupt does not end the wait.
                Thread.sleep(10);
            }
            catch (InterruptedException ex) {
            }
        }
        
        
        if (_computationerror != null) 
        {
            // The kernel error is rethrown as java.lang.Error carrying the printed error DAG.
            throw new Error (DagBuilder.lPrint(_computationerror));
        }
        
        return _parsed;
    }
    
    /**
     * Stores the parsed expression.
     * 
     * @param text The text DAG to set.
     */
    private void setExpression (Dag text)
    {
        _parsed = text;
    }
    
    /**
     * Sets the flag indicating that the computation has been completed.
     * 
     * @param done 
     *            Whether the computation has been completed.
     */
    public void setComputationDone(boolean done) {
        _computationDone = done;
    }
    
    /**
     * Sets any computation errors that occurred.
     * 
     * @param errorDag 
     *            The error returned by the kernel, or null.
     */
    public void setComputationError(Dag errorDag) {
        _computationerror = errorDag;
    }       
    
    /**
     * Sends a command to the math engine.
     * 
     * @param model 
     * @param exec The command to send.
     * @param adapter The adapter receiving the kernel events.
     */
    public void sendCommand (VmDocumentModel model, String exec, KernelAdapter adapter)
    {
        VmMathEngine.sendCommand(exec , adapter);
    }
    
    /**
     * Dialog warning that the parameters did not match.
     */
    private class WarningDialog extends VmDialog {
        private static final long serialVersionUID = 3430084870207792358L;

        /**
         * @param parent
         */
        public WarningDialog(JFrame parent) {
            super(parent, true);
            this.setTitle(mapResourceKey("PARAMSET_MISMATCH_TITLE"));
            layoutDialog();
        }
        
        /* (non-Javadoc)
         * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
         */
        protected String getResourcePath() {
            return RESOURCES;
        }

        /* (non-Javadoc)
         * @see com.tallezo.visualmodeling.components.VmDialog#okAction()
         */
        protected void okAction() {
           super.okAction();
        }

        /* (non-Javadoc)
         * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
         */
        protected void addComponents() {
            getContentPane().setLayout(new GridLayout(2,1));
            getContentPane().add(createLabel("PARAMSET_MISMATCH_MESSAGE"));
            WmiDialogButton ok = createOKButton();
            JPanel buttonPanel = new JPanel(new BorderLayout());
            buttonPanel.add(ok, BorderLayout.EAST);
            getContentPane().add(buttonPanel);  
        }
    }
    
    /**
     * Dialog asking the user to confirm using the parameter set.
     */
    private class ConfirmDialog extends VmDialog {
        private static final long serialVersionUID = 8860690542303106089L;
        /**
         * Stays false unless OK is pressed; cancelling or closing the dialog leaves it false.
         */
        private boolean _confirmed=false;
        
        /**
         * @param parent
         */
        public ConfirmDialog(JFrame parent) {
            super(parent, true);
            this.setTitle(mapResourceKey("CONFIRM_PARAMSET"));
            layoutDialog();
        }
        
        /* (non-Javadoc)
         * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
         */
        protected String getResourcePath() {
            return RESOURCES;
        }

        /* (non-Javadoc)
         * @see com.tallezo.visualmodeling.components.VmDialog#okAction()
         */
        protected void okAction() {
            // The flag is set before super.okAction, which may close the dialog and release the
            // blocked setVisible call.
            _confirmed = true;
            super.okAction();            
        }
        
        
        public boolean isConfirmed() {
            return _confirmed;
        }
        

        /* (non-Javadoc)
         * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
         */
        protected void addComponents() {
            getContentPane().setLayout(new GridLayout(2,1));
            getContentPane().add(createLabel("CONFIRM_PARAMSET_LABEL"));
            getContentPane().add(createDefaultButtonsPanel());
            
        }
    }
        
    
}
