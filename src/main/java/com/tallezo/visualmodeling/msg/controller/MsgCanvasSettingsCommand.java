/*
 * Opens the construction section of the dock panel's settings inspector and shows the model
 * settings and the parameter inspector. The command is enabled only when the view's document model
 * has a submodel named "Main" holding a parameter named "world", which is looked up under a model
 * read lock.
 */
package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmSettingsInspector;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

public class MsgCanvasSettingsCommand extends MsgAbstractCommand
{
    private static final long serialVersionUID = 6761281029651697820L;
    
    public static final String NAME = "ChangeCanvasSettings";
    public static final String RESOURCES = "com.tallezo.visualmodeling.msg.controller.resources.Toolbar";
    
    public MsgCanvasSettingsCommand()
    {
        this(NAME);
    }
    
    public MsgCanvasSettingsCommand(String name)
    {
        super(name);
    }
    
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        // Stays null when there is no dock panel, so the block below runs only when both the dock
        // panel and its settings inspector exist.
        VmSettingsInspector si = null;
        if(dockPanel != null)
            si = dockPanel.getSettingsInspector();
        
        if(si != null)
        {
            si.expandSettingsSection("construction");
            dockPanel.showModelSettings();
            dockPanel.showParameterInspector(true);
        }
    }
    
    /**
     * Returns the resource path.
     *
     * @return the resourcePath attribute of the MsgCanvasSettingsCommand object
     */
    protected String getResourcePath()
    {
        return MsgCanvasSettingsCommand.RESOURCES;
    }
    
    public boolean isEnabled(WmiView view)
    {
        boolean enabled = false;

        if(view != null)
        {
            WmiMathDocumentView docView = view.getDocumentView();
            if(docView instanceof VmDocumentView)
            {
                // The cast relies on a VmDocumentView's model being a VmDocumentModel.
                VmDocumentModel model = (VmDocumentModel)docView.getModel();
                if(model != null)
                {
                    // The lock is taken before the try so that the finally block releases it on
                    // every exit, including when the lookup throws.
                    WmiModelLock.readLock(model, true);
                    try
                    {
                        VmSubmodel main = model.getSubmodel("Main");
                        if(main != null)
                        {
                            enabled = main.getParameter("world") != null;
                        }
                    }
                    catch(WmiNoReadAccessException e)
                    {
                        // A read-access failure is logged and leaves the command disabled.
                        WmiErrorLog.log(e);
                    }
                    finally
                    {
                        WmiModelLock.readUnlock(model);
                    }
                }
            }
        }
        // False for a null view, a document view of another type, a null model, or a missing
        // "Main" submodel or "world" parameter.
        return enabled;
    }
}
