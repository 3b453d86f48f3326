package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.visualmodeling.components.inspectors.model.ButtonGroupListener;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorDocumentModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListProxyModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorTag;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.controller.file.VmSimulationGraph;
import com.tallezo.visualmodeling.controller.palettes.VmRenameSubsystem;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.plot.ConfigUtils;
import com.tallezo.visualmodeling.plot.PlotConfig;
import com.tallezo.visualmodeling.plot.WindowConfig;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Color;
import java.awt.Toolkit;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * The Plot inspector that displays information for the actions required
 * to setup and modify the way in which plots are generated for the
 * plot window.
 * 
 */
public class VmPlotInspector implements WmiModelListener, VmInspectorListModel.VmListUpdateListener, ButtonGroupListener {

    private static final String ADD_WINDOW_LABEL_KEY = "Add_Window_Key"; //$NON-NLS-1$
    
    public static final int INSPECTOR_POINT_SIZE = VmParameterInspector.INSPECTOR_POINT_SIZE;
    
    public static final Set<WmiModelTag> RESIZE_EXCLUSION_LIST = new HashSet<WmiModelTag>();
    
    static {
        RESIZE_EXCLUSION_LIST.add(VmInspectorTag.VM_BUTTON_TAG);
    }
    
    private VmDocumentView _sourceView;
    private VmInspectorDocumentView _docView;
    private JScrollPane _scroller;
    private VmInspectorGroupModel _windowGroup;
    private VmInspectorGroupModel _plotGroup;
    private List<WindowConfig> _windows;
    private Map<String, VmProbeModel> _currentProbes;
    private List<String> _probeNames;
    private WindowConfig _activeConfig;
    private VmInspectorListProxyModel<WindowConfig> windowList;
    private List<String> _saveList;
    
    /**
     * Constructor 
     */
    public VmPlotInspector() {
        _sourceView = null;
        _windows = new ArrayList<WindowConfig>();
        _currentProbes = new HashMap<String, VmProbeModel>();
        _probeNames = new ArrayList<String>();
        _activeConfig = null;
        _docView = new VmInspectorDocumentView();
        _scroller = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        _scroller.setViewportView(_docView);
        
        //the viewport background is made opaque and white
        JViewport vp = _scroller.getViewport();
        vp.setOpaque(true);
        vp.setBackground(Color.WHITE);
        
        _scroller.getVerticalScrollBar().setUI(new VmScrollBarUI());
        _scroller.getHorizontalScrollBar().setUI(new VmScrollBarUI());
        
        initializeInspector();
    }
    
    /**
     * get the document model for this plot inspector.
     */
    public VmInspectorDocumentModel getInspectorDocument() {
        return (VmInspectorDocumentModel) _docView.getModel();
    }
    
    /**
     * return the Swing component that allows modification of the parameters
     */
    public JComponent getJComponent() {
        return _scroller;
    }
    
    /**
     * get list Of VM probe data FOR the FROM FIELD in the plot dialog, null if
     * no document exists with associated probes.
     */
    public Iterator<VmProbeModel> getProbeList() {
        Iterator<VmProbeModel> l = null;
        if(_sourceView != null) {
            l = ((VmDocumentModel)_sourceView.getModel()).getProbes();
        }
        return l;
    }
    
    /**
     * Listener method that expects the
     * assoicated value within the button model to be a PlotConfig object,
     * and will atempt to set the plot parameters displayed within the
     * inspector accordingly
     */
    public void activeButtonUpdate(VmInspectorButtonModel model) {
        Object object = model.getAssociatedValue();
        if(object instanceof PlotConfig) {
            PlotConfig config = (PlotConfig)object;
            setActivePlotConfig(config);
        }
    }
    
    /*
     * set the displayed plot configuration parts to that of the config object
     * passed in.
     */
    private void setActivePlotConfig(PlotConfig config) {
        VmInspectorDocumentModel model = (VmInspectorDocumentModel)_docView.getModel();
        // If the caller already owns the write lock it is reused and not released here, so this
        // method can run inside another locked update.
        boolean hasLock = WmiModelLock.ownsWriteLock(model);
        if (hasLock || WmiModelLock.writeLock(model, true)) {
            try {
                VmInspectorGroupModel gm = ConfigUtils.createPlotConfigInspector(this, config);
                if(_plotGroup != null) {
                    // An index below zero means the old plot group is no longer in the document,
                    // so the new group is appended instead of replacing it.
                    int index = model.indexOf(_plotGroup);
                    if(index >= 0) {
                        model.replaceChild(gm, index);
                    }
                    else {
                        model.appendChild(gm);
                    }
                }
                else {
                    model.appendChild(gm);
                }
                _plotGroup = gm;
                model.update(null);
            }
            catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            }
            finally {
                if (!hasLock) {
                    WmiModelLock.writeUnlock(model);
                }
            }
        }
        
    }
    
    /**
     * return a list of strings that represent the probed variables currently
     * configured for the source document.
     */
    public List<String> getVariableList() {
        return ConfigUtils.extractProbedVariables(getActiveDocument());
    }
    
    /**
     * return a string containing the display command that represents all of the
     * currently configured PlotWindows for the source document
     */
    public String getDisplayCommand() {
        return generatePlotCommand(_windows);
    }
    
    /**
     * build a list command from the display commands of the given windows,
     * null if none of them has a display command
     */
    public static String generatePlotCommand(List<WindowConfig> windows) {
        // Null is returned for a null or empty list and also when every window command is null or
        // blank, never the string "[]".
        String command = null;
        if(windows != null && windows.size() > 0) {
            StringBuffer buff = new StringBuffer("["); //$NON-NLS-1$
            boolean needsComma = false;
            boolean isEmpty = true;
            // For example, commands "a" and " b " give "[a, b]"; blank commands are skipped
            // without adding a comma.
            for(int i = 0; i < windows.size(); i++) {
                WindowConfig w = windows.get(i);
                String val = w.getDisplayCommand();
                if(val != null) {
                    val = val.trim();
                    if(val.length() > 0) {
                        if(needsComma) {
                            buff.append(", "); //$NON-NLS-1$
                        }
                        else {
                            needsComma = true;
                        }
                        buff.append(val);
                        isEmpty = false;
                    }
                }
            }
            buff.append("]"); //$NON-NLS-1$
            if(!isEmpty) {
                command = buff.toString();
            }
        }
        return command;
    }
    
    /*
     * get a name for a window configuration
     * 
     * @return string that represents the name requested, null if the operation was cancelled
     */
    private String getWindowName(String title) {
        String name = null;
        VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
        VmRenameSubsystem.VmInputDialog inputDialog = new VmRenameSubsystem.VmInputDialog(
                        "com.tallezo.visualmodeling.plot.resources.Plot", frame); //$NON-NLS-1$
        inputDialog.setOptionType(1);
        inputDialog.setMessageType(104);
        inputDialog.setTitle(title);
        inputDialog.setMessage("Plot_Window_Create_Message"); //$NON-NLS-1$
        // A dialog result of 0 is taken as confirmation; any other result leaves the name null.
        if(inputDialog.showDialog() == 0) {
            name = inputDialog.getInput();
        }
        return name;
    }
    
    /**
     * Set the window group model that will be used when being generated,
     * - mostly used during scenarios where the component needs to be recreated.
     *  
     * @param group
     */
    public void setReplacementWindowGroup(VmInspectorGroupModel group) {
        _windowGroup = group;
    }
    
    /**
     * Force the rebuild of the window group after a change that has occurred,
     * e.g column or row has be adjusted by the user in the plot window
     */
    public void rebuildWindowGroup() {
        if(_activeConfig != null) {
            VmInspectorDocumentModel doc = getInspectorDocument();
            VmInspectorGroupModel gm = ConfigUtils.createPlotWindowInspector(this, _activeConfig);
            // The write lock is always released in finally, unlike the owns-lock pattern used
            // elsewhere in this class.
            WmiModelLock.writeLock(doc, true);
            try {
                // _windowGroup must already be a child of the document for this index to be valid.
                doc.replaceChild(gm, doc.indexOf(_windowGroup));
                doc.update(null);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(doc);
            }
            _windowGroup = gm;
        }
    }
    
    /*
     * Initialize the inspector with an empty document model
     */
    private void initializeInspector() {
        final VmInspectorDocumentModel doc = (VmInspectorDocumentModel)_docView.getModel();
        // The document is cleared and rebuilt while the write lock is held, so no reader sees a
        // partly built inspector.
        WmiModelLock.writeLock(doc, true);
        try {
            _windowGroup = null;
            _plotGroup = null;
            
            //remove all children from this document and start our re-creating
            //new model data.
            int kids = doc.getChildCount();
            if(kids > 0) {
                doc.removeChildren(0, kids);
            }
            
            //if there's a source document, insure that there is a corresponding
            //_windows list associated with the document
            VmDocumentModel d = null;
            if(_sourceView != null) {
                d = (VmDocumentModel)_sourceView.getModel();
            }
            
            if(d != null && d.getPlotWindowConfig() != null) {
                _windows = d.getPlotWindowConfig();
                
                boolean hasDefault = false;
                for(WindowConfig config : _windows) {
                    if(config instanceof WindowConfig.DefaultWindowConfig) {
                        hasDefault = true;
                    }
                }
                
                //always insure that their is a default configuration loaded into the
                //window configuration list
                if(!hasDefault) {
                    // The default configuration is put at index 0 because the inspector always
                    // shows _windows.get(0) first and disables rename and delete only when the
                    // first entry is the default.
                    _windows.add(0, new WindowConfig.DefaultWindowConfig(d));
                }
            }
            
            // With no source view, _windows may stay empty, and then no window list, rename or
            // delete buttons are built.
            if(_windows.size() < 1 && _sourceView != null) {
                //we have no configs loaded for this document, so
                //add the default one.
                _windows.add(new WindowConfig.DefaultWindowConfig(d));
            }
            
            VmInspectorGroupModel topgroup = new VmInspectorGroupModel(doc);
            topgroup.addAttribute("orientation", "vertical"); //$NON-NLS-1$ //$NON-NLS-2$
            topgroup.addAttribute("gap", 10); //$NON-NLS-1$
            topgroup.addAttribute("top", 10); //$NON-NLS-1$
            topgroup.addAttribute("bottom", 10); //$NON-NLS-1$
            
            if(_windows.size() > 0) {
                _windowGroup = ConfigUtils.createPlotWindowInspector(
                                this, _windows.get(0));
                //populate window options buttons for plot windows
                VmInspectorGroupModel buttongroup = new VmInspectorGroupModel(doc);
                String rename = ConfigUtils.getResource("Plot_Window_Rename_Label"); //$NON-NLS-1$
                VmInspectorButtonModel renameButton = new VmInspectorButtonModel(doc, rename);
                String delete = ConfigUtils.getResource("Plot_Window_Delete_Label"); //$NON-NLS-1$
                VmInspectorButtonModel delButton = new VmInspectorButtonModel(doc, delete);
                
                buttongroup.addAttribute("orientation", "horizontal"); //$NON-NLS-1$ //$NON-NLS-2$
                buttongroup.addAttribute("gap", 5); //$NON-NLS-1$
                buttongroup.appendChild(renameButton);
                buttongroup.appendChild(delButton);
                
                //live window that displays list of windows currently available
                //in the plot displays
                windowList = new VmInspectorListProxyModel<WindowConfig>(doc);
                
                //lock type 1: write lock
                delButton.addButtonListener(new ButtonListener(1){
                    protected void doAction(VmInspectorButtonModel button)
                        throws WmiNoReadAccessException, WmiNoWriteAccessException {
                        //bring up a confirmation dialog, if ok proceeds,
                        //else cancel operation
                        WindowConfig selected = windowList.getSelectedValue();
                        String windowName = selected.getWindowName();
                        
                        VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
                        VmMessageDialog dlog = new VmMessageDialog("com.tallezo.visualmodeling.plot.resources.Plot", frame); //$NON-NLS-1$
                        dlog.setMessageType(104);
                        dlog.setMessage("Confirm_Delete_Message", windowName); //$NON-NLS-1$
                        dlog.setOptionType(2);
                        
                        int result = dlog.showDialog();
                        
                        if(result == 2) {
                            try {
                                // The list field is removed before the config, and the selection
                                // moves to entry 0, which is the default window and cannot itself
                                // be deleted.
                                windowList.removeChild(windowList.getSelectedIndex());
                                windowList.setSelectedIndex(0);
                                _windows.remove(selected);
                                button.getDocument().update(null);
                                windowList.notifyUpdate();
                            } catch (WmiModelIndexOutOfBoundsException e) {
                                WmiErrorLog.log(e);
                            } catch (WmiNoUpdateAccessException e) {
                                WmiErrorLog.log(e);
                            }
                        }
                        else {
                            Toolkit.getDefaultToolkit().beep();
                        }
                    }
                });
                
                //associate listener action with window-rename button
                renameButton.addButtonListener(new ButtonListener(1) {
                    public void doAction(VmInspectorButtonModel button) 
                        throws WmiNoReadAccessException, WmiNoWriteAccessException 
                    {
                        String name = getWindowName("Plot_Rename_Window"); //$NON-NLS-1$
                        if(name != null && name.length() > 0) {
                            int sel = windowList.getSelectedIndex();
                            // Only an edit field child is renamed; the list field text is changed
                            // first and the config name after, so the inspector shows the new name
                            // on update.
                            WmiModel m = windowList.getChild(sel);
                            if(m instanceof VmInspectorEditFieldModel) {
                                VmInspectorEditFieldModel e = (VmInspectorEditFieldModel)m;
                                try {
                                    e.setValue(name);
                                    button.getDocument().update(null);
                                    WindowConfig conf = windowList.getSelectedValue();
                                    conf.setWindowName(name);
                                } catch (WmiNoUpdateAccessException e1) {
                                    WmiErrorLog.log(e1);
                                }
                            }
                        }
                    }
                });
                
                //associate listener with window-list
                VmInspectorListModel.VmListUpdateListener l = new WindowListUpdateListener(renameButton, delButton);
                windowList.addUpdateListener(l);
                
                topgroup.appendChild(windowList);
                
                //add all existing windows in the _windows collection to
                //the windows list
                boolean needToDisable = true;
                for(WindowConfig window : _windows) {
                    String name = window.getWindowName();
                    // Only the first window is tested, since needToDisable is cleared after the
                    // first pass; this matches the initial selection of entry 0 in the window
                    // list.
                    if(needToDisable && (window instanceof WindowConfig.DefaultWindowConfig)) {
                        delButton.setEnabled(false);
                        renameButton.setEnabled(false);
                    }
                    needToDisable = false;
                    
                    VmInspectorEditFieldModel field = new VmInspectorEditFieldModel(doc);
                    windowList.setValue(field, window);
                    field.addAttribute("editable", "false"); //$NON-NLS-1$ //$NON-NLS-2$
                    field.addAttribute("linebreak", "newline");
                    field.setValue(name);
                    windowList.appendChild(field); 
                }
                //add the 'item' that will allow the user to add another window
                VmInspectorEditFieldModel field = new VmInspectorEditFieldModel(doc);
                field.setValue(ConfigUtils.getResources().getStringForKey(ADD_WINDOW_LABEL_KEY));
                field.addAttribute("editable", "false"); //$NON-NLS-1$ //$NON-NLS-2$
                field.addAttribute("linebreak", "newline");
                windowList.setValue(field, null);
                windowList.appendChild(field);
                topgroup.appendChild(buttongroup);
            }
            
            // The top group always comes first and the window group second; when there is no
            // source document and _windows is empty, _windowGroup is still null here.
            doc.replaceChildren(new WmiModel[] {topgroup, _windowGroup});
            doc.update(null);
        
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }
        finally {
            WmiModelLock.writeUnlock(doc);
        }
    }
    
    /**
     * reset the inspector contents to the default values and update the view
     */
    public void resetInspector() {
        initializeInspector();
        populateInspector();
    }
    
    /**
     * add a window configuration for the source document
     * 
     * @param windowConfig
     */
    public void addWindowConfig(WindowConfig windowConfig) {
        _windows.add(windowConfig);
        
        if(_sourceView != null) {
            _sourceView.getModel().getDocument().setDocumentChanged();
            _sourceView.repaint();
        }
    }
    
    /**
     * set the source document that iass to be used as a source of information for
     * the contents of this inspector document.
     * - probe variables
     * - plot configurations
     * 
     * @param docView
     */
    public synchronized void updateActiveDocument(VmDocumentView docView) {
        // Nothing happens when the same view is set again, so repeated calls do not rebuild the
        // inspector.
        if(docView != _sourceView) {
            if(_sourceView != null) {
                //remove document-model listeners from current source document view
                ((VmDocumentModel)_sourceView.getModel()).removeModelListener(this);
            }
            _sourceView = docView;
            
            if(_sourceView != null) {
                
                VmDocumentModel d = (VmDocumentModel)_sourceView.getModel();
                
                //reattach listeners associated with the current source document
                d.addModelListener(this);
                
                // The list stored on the document is shared with _windows, so additions made here
                // and later are kept with the document.
                List<WindowConfig> configs = d.getPlotWindowConfig();
                if(configs == null) {
                    configs = new ArrayList<WindowConfig>();
                    d.setPlotWindowConfig(configs);
                }
                
                //insure that a default configuration is available
                if(!hasDefaultConfig(configs)) {
                    configs.add(new WindowConfig.DefaultWindowConfig(d));
                }
                _windows = configs;
            }
            initializeInspector();
            populateInspector();
        }
    }
    
    public VmDocumentModel getActiveDocument() {
        VmDocumentModel ret = null;
        if(_sourceView != null) {
            ret = (VmDocumentModel)_sourceView.getModel();
        }
        return ret;
    }
    
    /*
     * Check if provided collection contains the default window configuration
     */
    private boolean hasDefaultConfig(List<WindowConfig> configurations) {
        boolean hasDefault = false;
        for(WindowConfig config : configurations) {
            if(config instanceof WindowConfig.DefaultWindowConfig) {
                hasDefault = true;
                break;
            }
        }
        return hasDefault;
    }
    
    /*
     * Populate the document model for the disply compent with the
     * current probe list.
     */
    private void populateInspector() {
        VmInspectorDocumentModel model = (VmInspectorDocumentModel)_docView.getModel();
        boolean hasLock = WmiModelLock.ownsWriteLock(model);
        if (hasLock || WmiModelLock.writeLock(model, true)) {
            try {
               populateProbeList(model);
               // This must follow populateProbeList, because deleted names are found by comparing
               // the saved names with the freshly read _probeNames.
               removeDeletedProbeVariables();
               
               // The old window group is removed and the first window's group is appended, so it
               // follows any other children of the document.
               if(_windowGroup != null) {
                   int index = model.indexOf(_windowGroup);
                   if(index >= 0) {
                       model.removeChild(index);
                   }
               }
               if(_windows.size() > 0) {
                   VmInspectorGroupModel windowGroup = ConfigUtils.createPlotWindowInspector(
                                   this, _windows.get(0));
                   model.appendChild(windowGroup);
                   _windowGroup = windowGroup;
               }
               else {
                   _windowGroup = null;
               }
               model.update(null);
                
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
            finally {
                if (!hasLock) {
                    WmiModelLock.writeUnlock(model);
                }
            }
        }
        
        
    }
    
    /**
     * return the window configurations whose display state is set
     */
    public List<WindowConfig> getDisplayedWindows() {
        List<WindowConfig> displayed = new ArrayList<WindowConfig>();
        for(WindowConfig config : _windows) {
            if(config.getDisplayWindowState()) {
                displayed.add(config);
            }
        }
        return displayed;
    }
    
    
    /*
     * Extract the names of the probes currently available in the source document,
     * sorted, along with a name-to-probe map. Takes a read lock on the source
     * document if it does not already hold one.
     */
    private void populateProbeList(VmInspectorDocumentModel doc) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if(_sourceView == null) {
            //can't do anything - no source document to examine
            return;
        }
        
        _currentProbes.clear();
        _probeNames.clear();

        VmDocumentModel d = (VmDocumentModel)_sourceView.getModel();
        
        Iterator<VmProbeModel> probes = d.getProbes();
        
        // Lock type 0 is tested here; the read lock is released only if this method took it.
        boolean hasLock = WmiModelLock.hasLock(d, 0);
        if(hasLock || WmiModelLock.readLock(d, true)) {
            try {
                while(probes.hasNext()) {
                    VmProbeModel probe = probes.next();
                    String name = probe.getProbeName();
                    if(name != null) {
                        // A probe with an empty name is listed under its context, while a probe
                        // with a null name is skipped.
                        if(name.length() == 0) {
                            name = probe.getContext();
                        }
                        _probeNames.add(name);
                        // Two probes with the same name share one map entry and the later one
                        // wins, while the name list keeps both.
                        _currentProbes.put(name, probe);
                    }
                }
                // The list is sorted only when it holds two or more names.
                if(_probeNames.size() > 1) {
                    VmSimulationGraph.ProbeNameComparitor comparator = new VmSimulationGraph.ProbeNameComparitor();
                    Collections.sort(_probeNames, comparator);
                }
            }
            catch(WmiNoReadAccessException rae) {
                WmiErrorLog.log(rae);
            }
            finally {
                if(!hasLock) {
                    WmiModelLock.readUnlock(d);
                }
            }
        }
    }
    
    /**
     * update the plot configs to include the new variable name in place of the
     * old name
     * 
     * @param oldname
     * @param newname
     */
    public void updatePlotConfigs(String oldname, String newname) {
        for(WindowConfig w : _windows) {
            int rowCount = w.getRowCount();
            int colCount = w.getColCount();
            
            for(int row = 0; row < rowCount; row++) {
                for(int col = 0; col < colCount; col++) {
                    PlotConfig c = w.get(row, col);
                    if(c != null) {
                        String v = c.getXExpression();
                        
                        if(v != null && v.contains(oldname)) {
                            c.setXExpression(v.replace(oldname, newname));
                        }
                        List<String> l = c.getY1Vars();
                        if(l != null && l.size() > 0) {
                            updateVarList(oldname, newname, l);
                        }
                        l = c.getY2Vars();
                        if(l != null && l.size() > 0) {
                            updateVarList(oldname, newname, l);
                        }
                    }
                }
            }
            
        }
    }
    
    private void updateVarList(String oldname, String newvar, List<String> list) {
        for(String var : list) {
            if(var != null && var.contains(oldname)) {
                // The list is changed in place through indexOf, which replaces the first equal
                // entry; the list size does not change during the loop.
                list.set(list.indexOf(var), var.replace(oldname, newvar));
            }
        }
    }

    public void notifyUpdate(VmInspectorListModel list) {
        _docView.repaint();
    }

    public void updateNotify(WmiModel source) throws WmiNoReadAccessException {
    }
    
    /*
     * Listen for notifications of changes to the source document.  As such
     * we need to re-populate the contents of the inspector to insure that the
     * information is displayed and accurate
     */
    public void updateCompleteNotify(WmiModel source) {
        // Only updates from the current source document rebuild the inspector; the write lock is
        // reused if already owned.
        if(_sourceView != null && _sourceView.getModel() == source.getDocument()) {
            //set all of the window configuratons available
            //ensure that the document reflects the proper
            //probe Names
            VmInspectorDocumentModel doc = (VmInspectorDocumentModel)_docView.getModel();
            boolean hasLock = WmiModelLock.ownsWriteLock(doc);
            if(hasLock || WmiModelLock.writeLock(doc, true)) {
                try {
                    resetInspector();
                    doc.update(null);
                    
                } catch (WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                }
                finally {
                    if(!hasLock) {
                        WmiModelLock.writeUnlock(doc);
                    }
                }
            }
            
        }
    }
    
    private void removeDeletedProbeVariables() {
        //if there are assoicated plot windows, check the list of window and axis
        //configurations, removing any references to names that arent' being probed
        
        List<String> deletedprobes = new ArrayList<String>();
        // _saveList holds the probe names captured at the start of the update; names absent from
        // the current probe list count as deleted.
        if(_saveList != null) {
            for(String origname : _saveList) {
                if(_probeNames.contains(origname)) {
                    continue;
                }
                deletedprobes.add(origname);
            }
        }
        //need to set this to null to clear the reference, so that we'll pick up
        //the next change to the document
        _saveList = null;
        
        if(deletedprobes.size() > 0) {
            for(String deletedname : deletedprobes) {
                List<WindowConfig> deletedConfigs = new ArrayList<WindowConfig>();
                for(WindowConfig config : _windows) {
                    //remove any references to the deleted name from its optins, if
                    //that removal results in the window no-longer having any configuration
                    //options specified, remove the window too
                    if(config instanceof WindowConfig.DefaultWindowConfig) {
                        continue;
                    }
                    
                    for(PlotConfig pc : config) {
                        removeVarsNamed(deletedname, pc.getY1Vars());
                        removeVarsNamed(deletedname, pc.getY2Vars());
                        
                        // A plot with no y1 or y2 variables left is removed, and a window with no
                        // plots left is removed from _windows and from the list.
                        if(pc.getY1Vars().size() == 0 && pc.getY2Vars().size() == 0) {
                            config.removeConfig(pc);
                        }
                    }
                    
                    if(config.getConfigCount() == 0) {
                        deletedConfigs.add(config);
                    }
                }
                
                //do we have configs that need to be removed...
                for(WindowConfig deletedconfig : deletedConfigs) {
                    //remove the config from window list
                    _windows.remove(deletedconfig);
                    //iterate through the fields in the list model and
                    //try to find the matching field to be removed from the model
                    Iterator<VmInspectorEditFieldModel> fields = windowList.getFields();
                    List<VmInspectorEditFieldModel> toRemove = new ArrayList<VmInspectorEditFieldModel>();
                    while(fields.hasNext()) {
                        VmInspectorEditFieldModel field = fields.next();
                        WindowConfig testconfig = windowList.getValue(field);
                        // Fields with a null value, such as the add-window entry, are never
                        // matched.
                        if(testconfig != null && testconfig.equals(deletedconfig)) {
                            toRemove.add(field);
                        }
                    }
                    
                    for(VmInspectorEditFieldModel f : toRemove) {
                        windowList.remove(f);
                    }
                }
                // The inspector is rebuilt once for each deleted name.
                resetInspector();
            }
        }
    }
    
    private void removeVarsNamed(String name, List<String> varlist) {
        if(varlist == null || varlist.size() == 0) {
            return;
        }
        for(int i = 0; i < varlist.size(); i++) {
            String var = varlist.get(i);
            if(var != null) {
                if(var.startsWith("Main." + name + ".")) {
                    // Only the variables of the named probe ("Main.<probe>.<quantity>") are
                    // removed; for example deleting "x" keeps "Main.x2.v".
                    varlist.remove(i);
                    //the next entry has shifted into this index
                    i--;
                }
            }
        }
    }

    public void removeNotify(WmiModel source) {
    }

    public void createNotify(WmiModel source) throws WmiNoReadAccessException {
    }

    public void destroyNotify(WmiModel source) {
    }

    public void updateBeginNotify(WmiModel source) {
        // A null _sourceView here would throw; the probe names are copied so later changes to
        // _probeNames do not alter the snapshot.
        if(source != null && source.getDocument() == _sourceView.getModel()) {
            _saveList = new ArrayList<String>();
            _saveList.addAll(_probeNames);  
        }
    }

    public void createEditNotify(WmiUndoableEdit edit) {
    }

    public void endEditNotify(WmiUndoableEdit edit) {
    }

    public void positionUpdateNotify(WmiModel model, int positionIndex, boolean onAlHandles) throws WmiNoReadAccessException {
    }

    public void redoNotify(WmiUndoableEdit edit) {
    }

    public void releaseEditNotify(WmiUndoableEdit edit) {
    }

    public void undoNotify(WmiUndoableEdit edit) {
    }
    
    /**
     * load the given .msim file and return its default display command
     */
    public static String getDisplayCommand(String msimFileName) {
        VmDocumentModel doc = new VmDocumentModel();
        
        MyFileReader reader = new MyFileReader();
        reader.load(msimFileName, doc);
        return getDisplayCommand(doc);
    }
    
    /**
     * return the default display command for the given document
     */
    public static String getDisplayCommand(VmDocumentModel doc) {
        // The document is given to this subclass instead of the default config, and populateLists
        // runs before the command is read.
        WindowConfig.DefaultWindowConfig config = new MyDefaultWindowConfig(doc);
        config.populateLists();
        return config.getDisplayCommand();
    }
    
    /**
     * main method that can be used to test and debug the generation of
     * a display-command based upon a VmModelDocument
     * @param args
     */
    public static void main(String[] args) {
        // A frame window is created if none exists, since the reader may need one.
        if(VisualModelerFrameWindow.getInstance() == null) {
            VisualModelerFrameWindow.createInstance();
        }
        
        for(String f : args) {
            File file = new File(f);
            if(!file.exists()) {
                continue;
            }
            if(file.isFile() && file.getName().endsWith(".msim")) { //$NON-NLS-1$
                System.out.println(VmPlotInspector.getDisplayCommand(f));
            }
            else if(file.isDirectory()){
                String[] children;
                FilenameFilter filter = 
                    new FilenameFilter() {
                        public boolean accept(File dir, String name) {
                            return (name != null && name.endsWith(".msim")); //$NON-NLS-1$
                        }
                    };
                // Only .msim entries in the directory are kept, as absolute paths, and main
                // recurses once on them; list returns null if the directory cannot be read.
                children = file.list(filter);
                for(int i = 0; i < children.length; i++) {
                    File file2 = new File(file, children[i]);
                    children[i] = file2.getAbsolutePath();
                }
                VmPlotInspector.main(children);
            }
        }
    }
    
    /*
     * FileRead sub-class for use in generating display command from file;
     * errors are printed instead of shown in a dialog.
     */
    private static class MyFileReader extends VmModelReader {
        
        protected void displayErrorDialog(String error) {
            System.err.println(error);
        }
        
    }
    
    /*
     * Specialization of DefaultWindowConfig that takes its variable names
     * from the probed variables of a given document.
     */
    private static class MyDefaultWindowConfig extends WindowConfig.DefaultWindowConfig {
        
        private VmDocumentModel _doc;
        
        public MyDefaultWindowConfig(VmDocumentModel doc) {
            super(null);
            _doc = doc;
        }
        
        protected List<String> getVariableList() {
            return ConfigUtils.extractProbedVariables(_doc);
        }
    }
    
    /*
     * private class for creating simple and consistent lock-based button events
     * (lock type 0: read lock, 1: write lock)
     */
    private abstract class ButtonListener implements VmInspectorButtonModel.VmInspectorButtonListener {
        private final int _lock;
        
        public ButtonListener(int lock) {
            _lock = lock;
        }
        
        /**
         * doAction runs only if the lock is granted, and the same kind of lock is always released
         * afterwards; an unknown lock type never acquires one, so doAction never runs.
         */
        public void actionPerformed(VmInspectorButtonModel button) {
            if(getLock(button)) {
                try {
                    doAction(button);
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    releaseLock(button);
                }
            }
        }
        
        public void stateChanged() {
            //default to doing nothing
        }
        
        protected abstract void doAction(VmInspectorButtonModel button) 
            throws WmiNoReadAccessException, WmiNoWriteAccessException;
        
        private void releaseLock(WmiModel model) {
            switch(_lock) {
            case 0:
                WmiModelLock.readUnlock(model);
                break;
            case 1:
                WmiModelLock.writeUnlock(model);
                break;
            default:
                break;
            }
        }
        
        private boolean getLock(WmiModel model) {
            boolean hasLock = false;
            switch(_lock) {
            case 0:
                hasLock = WmiModelLock.readLock(model, true);
                break;
            case 1:
                hasLock = WmiModelLock.writeLock(model, true);
                break;
            default:
                break;
            }
            return hasLock;
        }
    }
    
    /*
     * listener that is associated with the window list model, responsible for
     * updating the buttons associated with the selected window.
     */
    private class WindowListUpdateListener implements VmInspectorListModel.VmListUpdateListener {
        
        private VmInspectorButtonModel _delete;
        private VmInspectorButtonModel _rename;
        
        public WindowListUpdateListener(VmInspectorButtonModel re, VmInspectorButtonModel del) {
            _delete = del;
            _rename = re;
        }
        
        public void notifyUpdate(VmInspectorListModel list) {
            
            if(list instanceof VmInspectorListProxyModel ) {
                VmInspectorListProxyModel ml = (VmInspectorListProxyModel)list;
                VmInspectorDocumentModel doc = VmPlotInspector.this.getInspectorDocument();
                boolean hasLock = WmiModelLock.ownsWriteLock(doc);
                if(hasLock || WmiModelLock.writeLock(doc, true)) {
                    try {
                        
                        WindowConfig selected = (WindowConfig)ml.getSelectedValue();
                        setButtonsEnabled(selected);
                        // A null selection means the add-window entry was picked.
                        if(selected == null) {
                            //the 'add window' entry is selected: get the name
                            //of the window and create a new entry
                            String windowName = getWindowName("Plot_Window_Create_Title"); //$NON-NLS-1$
                            // A cancelled or blank name moves the selection back to entry 0 and
                            // leaves the window list unchanged.
                            if(windowName == null || windowName.trim().equals("")) { //$NON-NLS-1$
                                //no name given, so reset the selection to the first entry
                                list.addAttribute("index", 0); //$NON-NLS-1$
                                selected = (WindowConfig)ml.getSelectedValue();
                                setButtonsEnabled(selected);
                            }
                            else {
                                //have a name, so create a new configure with that name
                                selected = new WindowConfig(VmPlotInspector.this.getActiveDocument());
                                // A new window starts with one empty plot at row 0, column 0.
                                selected.setPlot(PlotConfig.createEmptyConfig(), 0, 0);
                                selected.setWindowName(windowName);
                                //add config to list of windows
                                VmPlotInspector.this.addWindowConfig(selected);
                                //add field to the inspector model
                                int index = list.getSelectedIndex();
                                VmInspectorEditFieldModel f = new VmInspectorEditFieldModel(doc);
                                f.setValue(windowName);
                                f.addAttribute("editable", false); //$NON-NLS-1$
                                f.addAttribute("linebreak", "newline");
                                // The new field is inserted at the index of the add-window entry,
                                // which pushes that entry to the end.
                                list.addChild(f, index);
                                ((VmInspectorListProxyModel)list).setValue(f, selected);
                            }
                        }
                        else {
                            selected.populateLists();
                        }
                        if(selected != null) {
                            
                            _activeConfig = selected;
                            
                            VmInspectorGroupModel windowInspector = ConfigUtils.createPlotWindowInspector(
                                            VmPlotInspector.this, selected);
                            
                            // The window inspector for the selection replaces the current window
                            // group, and any plot group is removed so a stale plot is not shown.
                            doc.replaceChild(
                                    windowInspector, 
                                    doc.indexOf(_windowGroup));
                            
                            _windowGroup = windowInspector;
                            //remove the plot inspector
                            
                            if(_plotGroup != null) {
                                doc.removeChild(_plotGroup);
                            }
                        }
                    
                        
                        doc.update(null);
                    } catch (WmiNoReadAccessException e) {
                        WmiErrorLog.log(e);
                    } catch (WmiNoWriteAccessException e) {
                        WmiErrorLog.log(e);
                    } catch (WmiModelIndexOutOfBoundsException e) {
                        WmiErrorLog.log(e);
                    } catch (WmiNoUpdateAccessException e) {
                        WmiErrorLog.log(e);
                    } finally {
                        if(!hasLock) {
                            WmiModelLock.writeUnlock(doc);
                        }
                    }
                }
            }
        }
        
        private void setButtonsEnabled(WindowConfig config) {
            // Rename and delete are disabled only for the default window; a null selection enables
            // both.
            boolean isdefault = (config instanceof WindowConfig.DefaultWindowConfig);
            if(_delete != null) {
                _delete.setEnabled(!isdefault);
            }
            if(_rename != null) {
                _rename.setEnabled(!isdefault);
            }
        }
        
    }


}
