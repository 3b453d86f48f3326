/*
 * Shows each open Visual Modeling document as a tab whose scroll pane holds one document view, and
 * keeps the rest of the application pointed at whichever view is active. openNewDocument builds
 * and prepares a view but adds no tab. The tab is created when setActiveDocument first activates
 * that view with tab updates on, and the view is then recorded in _scrollers, the view-to-tab map
 * that lookups, title updates and closing all walk. Activation, title refresh and closing all run
 * on the event dispatch thread, and they share the static _docView. Save-state events from
 * documents opened here feed back into the tab and window titles.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.maplesim.plugin.MapleSimPluginFactory;
import com.tallezo.maplesim.plugin.event.MapleSimSelectionEvent;
import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.projectmanager.MsgVisualizationSettingsInspector;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.components.projectmanager.VmSubsystemPalette;
import com.tallezo.visualmodeling.controller.file.diagnostics.VmDiagnosticHighlighter;
import com.tallezo.visualmodeling.controller.palettes.VmEditClass;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteManager;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.components.WmiTabDropDownPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;

/**
 * VmDocumentPanel manages the users open Visual Modeling documents.
 */
public class VmDocumentPanel extends WmiTabDropDownPanel implements VmDocumentModel.VmDocumentSaveStateListener {
     private static final long serialVersionUID = 263478325994127640L;

     /**
      * Static, so the active view is shared by every instance of this panel. It is read by lookups
      * and title updates and written only inside the activation runnable.
      */
     private static VmDocumentView _docView = null;
     /**
      * Holds one entry per open tab, including class editor views that share their parent's model.
      * Entries are added in createNewTab and removed in closeView.
      */
     private HashMap<VmDocumentView, VmTabScrollPane> _scrollers = new HashMap<VmDocumentView, VmTabScrollPane>();
     /**
      * Created on the first activation, while the tool panel exists, and reused after that for
      * every later document.
      */
     private VmCompositeContextToolBar ctxToolbar;
     private VmModelTray _modelTray;
     private VmPaletteManager _paletteManager;
     /**
      * Set when an activation starts and cleared in the runnable's finally block. Any activation
      * requested while one is pending or running returns without doing anything.
      */
     private boolean updateInProgress = false;

     /**
      * Leaves the model tray and palette manager null, so activation and closing, which call
      * through them, need the two-argument constructor.
      */
     public VmDocumentPanel() {
         super(null, null, null);
     }

     public VmDocumentPanel(VmModelTray modelTray, VmPaletteManager paletteManager)
     {
          super(null, null, null);
          _modelTray = modelTray;
          _paletteManager = paletteManager;
          setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

          // Darkens the tool panel to 90% of each background channel. For example, a red channel
          // of 200 becomes (int)(0.9*200) = 180.
          Color bgColor = getBackground();
          int r = bgColor.getRed();
          int g = bgColor.getGreen();
          int b = bgColor.getBlue();

          JPanel topPanel = getToolPanel();
          topPanel.setLayout(new BorderLayout());
          topPanel.setBackground(new Color((int)((0.9d)*r), (int)(0.9d*g), (int)(0.9d*b)));
          topPanel.setBorder(null);
     }

    /**
     * Re-applies the display mode after a tab is added, because the tab count has changed.
     */
    public int addTab(String title, String tip, Component comp) {
        int index = super.addTab(title, tip, comp);

        resetDisplayMode();

        return index;
    }

    public void removeTab(int index) {
        super.removeTab(index);

        resetDisplayMode();
    }

    /**
     * Invalidates the navigation toolbar now, then validates the panel and sets the current
     * display mode again on a later event. Setting the same mode again makes the frame lay itself
     * out with the new tab set.
     */
    private void resetDisplayMode() {
        VmNavigationToolbar navbar = getNavigationToolbar();
        if (navbar != null) {
            navbar.invalidate();
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                validate();

                VisualModelerFrameWindow.DisplayMode displayMode = VisualModelerFrameWindow.getDisplayMode();
                VisualModelerFrameWindow.setDisplayMode(displayMode);
            }
        });
    }

    /**
     * Factory hook that subclasses can override. It is called at most once per panel, on the first
     * activation.
     */
    protected VmCompositeContextToolBar createToolbar(VmDocumentView docView)
    {
        return new VmCompositeContextToolBar(docView);
    }

    /**
     * Simple wrapper method to get a reference to the VmModelTray.
     */
    public VmModelTray getModelTray()
    {
        return _modelTray;
    }

     public VmDocumentView getDocumentView() {
         return _docView;
     }
     public VmCompositeContextToolBar getContextToolbar() {
          return ctxToolbar;
     }
    
     public VmNavigationToolbar getNavigationToolbar() {
         return ( ctxToolbar != null ) ? ctxToolbar.getNavigationToolbar() : null;
     }

     /**
      * Adds the navigation toolbar's height to the y offset of the toolbar and of each of its
      * parents, up to but not including this panel. For example, a height of 30 inside a parent at
      * y=5, itself at y=4 in the tool panel, gives 30+0+5+4 when the toolbar's own y is 0. The
      * result is 0 when there is no context toolbar yet.
      */
     public int getMinimumPanelHeight() {
          int minHeight = 0;

          VmNavigationToolbar navbar = getNavigationToolbar();
          if (navbar != null) {
               minHeight = navbar.getBounds().height;
               for ( Component component = navbar; component != null && component != this; component = component.getParent() ) {
                    minHeight += component.getBounds().y;
               }
          }
          
          return minHeight;
     }

     protected HashMap<VmDocumentView, VmTabScrollPane> getScrollers() {
          return _scrollers;
     }

     /**
      * Returns all the open VmDocuments by querying the internal model documents.
      */
     public Iterator<VmDocumentModel> getOpenDocuments()
     {
          Set keys = _scrollers.keySet();
          Set<VmDocumentModel> ret = new HashSet<VmDocumentModel>();
          for(VmDocumentView doc : (Set<VmDocumentView>)keys)
          {
               ret.add((VmDocumentModel)doc.getModel());
          }
          return ret.iterator();
     }

     /**
      * Returns the document view associated with the given model
      */
     public VmDocumentView getDocumentView(VmDocumentModel model)
     {
         VmDocumentView ret = null;
         Set docs = _scrollers.keySet();
         for(Iterator it = docs.iterator();it.hasNext();)
         {
             VmDocumentView doc = (VmDocumentView)it.next();
             if(doc.getModel() == model && !(doc instanceof VmEditClass.VmClassEditorView))
             {
                 ret = doc;
                 break;
             }
         }

         return ret;
     }

     /**
      * Builds a view for the given model, or for a new empty one when model is null, and registers
      * this panel for save-state changes. The grid is shown and the model marked dirty and
      * updated, all under the write lock, which the finally block always releases. Access errors
      * are logged rather than thrown. No tab is added here. The caller must pass the view to
      * setActiveDocument to get one.
      */
     public VmDocumentView openNewDocument(VmDocumentModel model)
     {
          VmDocumentView  docView = model != null ? new VmDocumentView(model) : new VmDocumentView();
          VmDocumentModel docModel = (VmDocumentModel)docView.getModel();
          docModel.addSaveStateChangeListener(this);
          WmiModelLock.writeLock(docModel, true);
          try {
               docModel.showGrid(true, 0);
               docModel.markDirty(docModel);
               docModel.update(null);
          } catch (WmiNoReadAccessException err) {
               WmiErrorLog.log(err);
          } catch (WmiNoWriteAccessException err) {
               WmiErrorLog.log(err);
          } catch (WmiNoUpdateAccessException err) {
               WmiErrorLog.log(err);
          } finally {
               WmiModelLock.writeUnlock(docModel);
          }
          docView.setSelection(null);
         
          
          return docView;
     }

     /**
      * Listeners go on the viewport before the view is added, so the resulting componentAdded
      * event already lays the document out to the viewport size. addTab also resets the display
      * mode. Only after that is the view put into _scrollers.
      */
     private VmTabScrollPane createNewTab(final VmDocumentView docView)
     {
          VmDocumentModel  docModel = (VmDocumentModel)docView.getModel();
          String          docLabel  = docModel.getModelName();
          VmTabScrollPane tab      = new VmTabScrollPane();

          /**
           * Hide the tab button for this document.
           */
          tab.showTabButton(false);
 
          /**
           * Attach a component listener to the viewport so that
           * it can reset the document view size whenever the
           * viewport size changes (this is to drive the document
           * to be the size of the viewport).
           */
          JViewport viewPort = tab.getViewport();
          DocLayout layout = new DocLayout(docView);
          viewPort.addContainerListener(layout);
          viewPort.addComponentListener(layout);
          viewPort.add(docView);

          addTab(docLabel, docLabel, tab);
          _scrollers.put(docView, tab);
          return tab;
     }

    /**
     * Returns the VmDocumentView associated with
     * the file located at <code>path</code>
     *
     * @param path - the path to the file in question
     *
     * @return - the opened VmDocumentView associated
     * with <code>path</code>'s file or <code>null</code>
     * if no such doc is found.
     */
    public VmDocumentView getDocumentView(String path)
    {
        VmDocumentView doc = null;
        Iterator it = getOpenDocuments();
        if(it != null)
        {
            File f = new File(path);

            VmDocumentModel model;
            while(doc == null && it.hasNext())
            {
                model = (VmDocumentModel)it.next();
                if(model != null)
                {
                    if(model.getSavePath() != null)
                    {
                        File f2 = new File(model.getSavePath());
                        if(f2.equals(f))
                        {
                            doc = getDocumentView(model);
                            break;
                        }
                    }
                }
            }
        }

        return doc;
    }

     /**
      * Runs the whole switch at once when already on the event thread, otherwise queues it. The
      * guard flag is set before queuing, so a second request made before the first has run is
      * dropped.
      */
     private void setActiveDocument(final VmDocumentView docView, boolean updateTabs)
     {
         if(updateInProgress)
         {
             return;
         }
         else
         {
             updateInProgress = true;
         }
         
         final Runnable updateRunnable =
         new Runnable()         
         {
             public void run()
             {
                try
                {
                    // True when a view was already active and tab updates were asked for. It stays
                    // true only if the branch below does not refresh or create a tab itself, for
                    // example when the same view is activated again.
                    boolean resetSelectedTabTitle = (_docView != null && updateTabs);
                        
                    // Rebinds the palette manager, the shared math document view and the context
                    // toolbar only when the view actually changes. The dock panels and tray
                    // further down are refreshed on every run.
                    if (docView != _docView) {
                         VmDocumentView oldView = _docView;
                         
                         _docView = docView;
                         _paletteManager.setActiveDocumentView(_docView);
                         WmiMathDocumentView.setActiveDocumentView(_docView);

                         JPanel topPanel = getToolPanel();
                         if ( topPanel != null ) {
                              if (ctxToolbar == null) {
                                   ctxToolbar = createToolbar(_docView);
                                   WmiTaskMonitor.getInstance().addStatusListener(ctxToolbar);
                                   topPanel.add(ctxToolbar, BorderLayout.CENTER);
                              }
                              ctxToolbar.setActiveDocumentView(_docView);
                         }

                         if (_docView != null) {
                            _docView.getContextManager().notifyWorksheetChange(_docView);
                            _docView.grabFocus();
                         }
                    
                         // With updateTabs true, a view that has no tab yet gets one here. This is
                         // how views from openNewDocument appear. Callers that pass false only
                         // move focus to views that already have tabs.
                         if(updateTabs && _docView != null && oldView != _docView)
                         {
                              VmTabScrollPane tabPane = _scrollers.get(_docView);
                              if(tabPane != null)
                              {
                                   resetSelectedTabTitle = false;
                                   tabPane.updateTabButtonForView(_docView);
                              }
                              else
                              {
                                   tabPane = createNewTab(_docView);
                                   resetSelectedTabTitle = false;
                              }
                              // Selecting the tab may lead back into setActiveDocument. That call
                              // returns early because updateInProgress is still true.
                              setIndex(tabPane);
                         }
 
                         updateActiveDocumentTitle();
                    }
                        
                    if(resetSelectedTabTitle)
                    {
                         VmTabScrollPane tabPane = _scrollers.get(_docView);
                         if(tabPane != null)
                         {
                              tabPane.updateTabButtonForView(_docView);
                         }
                    }

                    VmSubsystemPalette sp = VmSubsystemPalette.getInstance();
                    if(sp != null)
                    {
                        sp.setActiveDocumentView(docView);
                    }

                    VmDockPanel dp = VisualModelerFrameWindow.getDockPanel();
                    if (dp != null)
                    {
                         VmProjectManagerPaletteStackPanel projectPanel = dp.getProjectPaletteStackPanel();
                         if (projectPanel != null)
                         {
                             projectPanel.setActiveDocumentView(_docView);
                         }

                         VmParameterInspector pi = dp.getParameterInspector();
                         if ( pi != null )
                         {
                             pi.setActiveDocument(_docView);
                         }

                         VmSettingsInspector si = dp.getSettingsInspector();
                         if ( si != null )
                         {
                              si.setActiveDocument(_docView);
                         }

                         MsgVisualizationSettingsInspector vi = dp.getVizSettingsInspector();
                         if ( vi != null )
                         {
                             vi.setActiveDocument(_docView);
                         }

                         // The dock panel is added as a selection listener on each activation of a
                         // non-null view.
                         if(_docView != null)
                         {
                             _docView.addSelectionChangeListener(dp);
                         }
                    }
                        
                    VmToolBar applicationToolBar = VisualModelerFrameWindow.getApplicationToolBar();
                    if (applicationToolBar != null)
                    {
                         applicationToolBar.setActiveDocument(_docView);
                    }

                    MapleSimPluginFactory.selectionNotification(new MapleSimSelectionEvent(MapleSimSelectionEvent.EventType.DocumentChange));

                    if(VisualModelerFrameWindow.getCanvasPanel() != null)
                    {
                        VisualModelerFrameWindow.getCanvasPanel().setActiveDocument(docView);
                    }

                    VisualModelerFrameWindow.updatePreviewButton();

                    VmModelTray tray = getModelTray();
                    if ( tray != null )
                    {
                        VmDiagnosticsPanel diagnosticsPanel = tray.getDiagnosticsPanel();
                        if ( diagnosticsPanel != null )
                        {
                            // A null model is passed when no document is active, so the
                            // diagnostics panel is rebuilt empty.
                            VmDocumentModel model = _docView != null ? (VmDocumentModel)_docView.getModel() : null;
                            diagnosticsPanel.rebuild(model);
                        }
                    }
                }
                catch(Exception e) { }
                finally
                {
                    // Cleared even when a step throws, so later activations are not blocked.
                    updateInProgress = false;
                }
             }
         };
         
         if (EventQueue.isDispatchThread())
         {
        	 updateRunnable.run();
         }
         else
         {
        	 SwingUtilities.invokeLater(updateRunnable);
         }
     }

     /**
      * Title changes touch Swing components, so calls from other threads are queued onto the event
      * thread.
      */
     public void updateActiveDocumentTitle()
     {
         if(SwingUtilities.isEventDispatchThread())
         {
             doTitleUpdate();
         }
         else
         {
             Runnable updateOnDispatchThread = new Runnable()
             {
                 public void run()
                 {
                     doTitleUpdate();
                 }
             };

             SwingUtilities.invokeLater(updateOnDispatchThread);
         }
     }

     private void doTitleUpdate()
     {
         doTitleUpdate(_docView, true);
     }

     /**
      * Builds the display name from the model name, adds the class editor's submodel name and
      * prefixes "*" when the model changed since its last save. For example, model Pendulum with
      * submodel Arm, unsaved, gives "*Pendulum [Arm]". With resetMainWindow true, the selected tab
      * is retitled, then every other view of the same model, and then the frame title. With false,
      * only this view's own tab is retitled.
      */
     private void doTitleUpdate(VmDocumentView docView, boolean resetMainWindow)
     {
         VmDocumentModel docModel = docView != null ? (VmDocumentModel)docView.getModel() : null;

         String modelName = null;
         String savePath  = null;

         if (docModel != null)
         {
             boolean docSaved = !docModel.documentHasChangedSinceSave();

             modelName       =  docModel.getModelName();
             savePath        =  docModel.getSavePath();
             
             if(docView instanceof VmEditClass.VmClassEditorView)
             {
                 // The submodel name is read from the model, so a read lock is taken and always
                 // released in finally.
                 WmiModelLock.readLock(docModel, true);
                 try
                 {
                     String name = ((VmEditClass.VmClassEditorView)docView).getActiveSubmodelName();
                     if(name != null)
                     {
                         modelName += " ["+name+"]";
                     }
                 }
                 catch(WmiNoReadAccessException nrae)
                 {
                     WmiErrorLog.log(nrae);
                 }
                 finally
                 {
                     WmiModelLock.readUnlock(docModel);
                 }
             }

             if (!docSaved)
             {
                 modelName = "*" + modelName;
                 if (savePath != null)
                 {
                     savePath = "*" + savePath;
                 }
             }

              if (modelName != null)
              {
                   VmTabScrollPane tab = (_scrollers.get(docView));

                   int tabIndex;
                   // The call for the active view targets the selected tab. The calls for sibling
                   // views look up their own tab, since it is not selected.
                   if(resetMainWindow)
                   {
                       tabIndex = getSelectedIndex();
                   }
                   else
                   {
                       tabIndex = getTabIndex(tab);
                   }
                   if (tabIndex >= 0) {
                       setTitleAt(tabIndex, modelName, modelName);                    
                   }
              }
         }
         
         if(resetMainWindow)
         {
             // Other views of the same model, such as class editors, are gathered first and then
             // retitled with resetMainWindow false. This means the recursion goes only one level
             // deep and leaves the frame title alone.
             Set openViews = _scrollers.keySet();
          
             List<VmDocumentView> matches = new ArrayList<VmDocumentView>();
          
             for(VmDocumentView doc : (Set<VmDocumentView>)openViews)
             {
                 if(doc != docView)
                 {
                     if(doc.getModel() == docModel)
                     {
                         matches.add(doc);
                     }
                 }
             }
          
             for(VmDocumentView doc : matches)
             {
                 doTitleUpdate(doc, false);
             }
         }

         if(resetMainWindow)
         {
             // The frame title prefers the save path over the model name, both carrying any "*"
             // prefix. With neither, as when no document is active, it is just the base window
             // title.
             VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();
             if (frame != null)
             {
                 String windowTitle = frame.getWindowTitle();
                 String title = windowTitle;
                 if (savePath != null)
                 {
                     title = windowTitle + " -  " + savePath;
                 }
                 else if (modelName != null)
                 {
                     title =  windowTitle + " -  " + modelName;
                 }

                 frame.setTitle(title);
             }
         }
     }

     /*
      * Set's the active document. If docView == null, all panes that can handle
      * displaying null do such. The application title bar is also cleared of any file
      * association when docView == null.
      */
     public void setActiveDocument(VmDocumentView docView)
     {
         // Activating the already active view is a no-op here. The private overload would
         // otherwise still refresh every panel.
         if (docView == _docView)
         {
             return;
         }
         setActiveDocument(docView, true);
     }

     protected boolean isContextToolbarVisible()
     {
          return true;
     }

     /**
      * Closing a tab from the tab strip closes the whole document.
      */
     protected void closeView(int index) {
        closeView(index, true);
    }

    protected void closeDocument(VmDocumentView view) {
        VisualModelerFrameWindow.closeDocument(view);
    }

    protected VmTabScrollPane getScrollPane(int tabIndex) {
        return (VmTabScrollPane) getTabComponent(tabIndex);
    }

    /**
     * A class editor view is always closed on its own. Otherwise, closeAll hands the document to
     * the frame window. When closeAll is false, any class editors of the same model are closed
     * first, then the tray releases the view, and the tab, the map entry and the diagnostic
     * highlights are removed.
     */
    protected void closeView(int index, boolean closeAll) {
        // get the doc view for this tab
        VmTabScrollPane scrollPane = getScrollPane(index);
        // Each tab's viewport holds the document view as its only child, as set up in
        // createNewTab.
        VmDocumentView docView = (VmDocumentView) scrollPane.getViewport().getComponent(0);
        
        if(docView instanceof VmEditClass.VmClassEditorView)
        {
            closeAll = false;
        }
        
        if(closeAll)
        {
            closeDocument(docView);
        }
        else
        {
            if(!(docView instanceof VmEditClass.VmClassEditorView))
            {
                // close all class editors for this parent model
                List<VmDocumentView> subsystems = new ArrayList<VmDocumentView>();
                VmDocumentModel parentModel = (VmDocumentModel)docView.getModel();
                
                // Matching editors are collected first and closed afterwards. Closing removes
                // entries from _scrollers, and doing that while iterating its key set would throw
                // ConcurrentModificationException.
                Set openViews = _scrollers.keySet();
                for(Iterator it = openViews.iterator();it.hasNext();)
                {
                    VmDocumentView iview = (VmDocumentView)it.next();
                    if(iview instanceof VmEditClass.VmClassEditorView)
                    {
                        VmDocumentModel childModel = (VmDocumentModel)iview.getModel();
                        if(childModel == parentModel)
                        {
                            subsystems.add(iview);
                        }
                    }
                }
                
                for(int i=(subsystems.size()-1);i>=0;i--)
                {
                    VmDocumentView subSystemView = subsystems.get(i);
                    closeDocument(subSystemView, false);
                }
            }
            
            // ask the model tray to release the doc model
            if (docView != null) {
                 _modelTray.releaseDocument(docView);
            }

            //remove the tab for this scroller from the document tray
            removeTab(index);
            _scrollers.remove(docView);
            VmDiagnosticHighlighter.releaseHighlights(docView);
        }
     }

     /**
      * Closes the given document's view.
      *
      * @param docView - the document to close
      * @param closeCompletely - if true, the document and all its views are closed; if false,
      * only the single view is closed
      *
      * @return next available document view. Returns
      * null if no more documents are available.
      */
    public VmDocumentView closeDocument(VmDocumentView docView, boolean closeCompletely)
    {
        VmTabScrollPane tab = _scrollers.get(docView);
        closeView(getTabIndex(tab), closeCompletely);
        
        VmDocumentView activeDoc = null;
        VmTabScrollPane pane = (VmTabScrollPane)getActiveDisplay();
        if(pane != null)
        {
            activeDoc = (VmDocumentView)pane.getViewport().getComponent(0);
        }

        setActiveDocument(activeDoc, false);
        
        return activeDoc;
    }

    /**
     * Re-syncs the active document with the tab currently shown, without closing anything. It
     * returns null when no tab is shown.
     */
    public VmDocumentView resetActiveDocument()
    {
        VmDocumentView activeDoc = null;
        
        VmTabScrollPane pane = (VmTabScrollPane)getActiveDisplay();
        if(pane != null)
        {
            activeDoc = (VmDocumentView)pane.getViewport().getComponent(0);
        }

        setActiveDocument(activeDoc, false);

        return activeDoc;
    }

     /**
      * Runs after the base class changes the selected tab. It activates the view in the newly
      * shown tab, or null if that display is not a document scroll pane, and then passes the same
      * view to the model tray.
      */
     protected void setIndex(int index, boolean increment, boolean ensureComponentGainingFocusIsVisible)
     {
         super.setIndex(index, increment, ensureComponentGainingFocusIsVisible);

         VmDocumentView docView = null;

         if (getActiveDisplay() instanceof VmTabScrollPane) {
             // Get the next document's view. We need to use this so we can update the title bar.
             VmTabScrollPane scrollPane = (VmTabScrollPane) getActiveDisplay();
             if (scrollPane != null)
             {
                 docView = (VmDocumentView) scrollPane.getViewport().getComponent(0);
             }
         }
         setActiveDocument(docView);

         updateModelTray(index);
     }

     /**
      * Reads the view from the currently active display, not from the given index, and hands it to
      * the model tray. It does nothing when no display is active.
      */
     protected void updateModelTray(int ndx)
     {
          VmTabScrollPane scrollPane = (VmTabScrollPane)getActiveDisplay();
          if (scrollPane != null)
          {
              VmDocumentView docView = (VmDocumentView)scrollPane.getViewport().getComponent(0);
              _modelTray.setActiveDocument(docView);
          }
     }

     /**
      * Called for models opened through openNewDocument, which registered this panel. Titles are
      * recomputed so the "*" unsaved marker appears or disappears.
      */
     public void notifyDocumentSaveStateChange(VmDocumentModel model)
     {
          updateActiveDocumentTitle();
     }

     // used to manage document layout to ensure that document
     // and current interactive components fit the view.
     private static class DocLayout extends ComponentAdapter implements ContainerListener 
     {
          /**
           * The one view this listener sizes. Each tab's viewport gets its own DocLayout.
           */
          private VmDocumentView view;

          public DocLayout(VmDocumentView view) {
               this.view = view;
          }

          public void componentAdded(ContainerEvent e) {
               layoutDocument();
          }

          public void componentRemoved(ContainerEvent e) {
               layoutDocument();
          }

          public void componentResized(ComponentEvent e) {
               layoutDocument();
          }

          /**
           * Invalidates the view, its diagram and its direct children, then lays the view out
           * again. When the write lock is already owned, no read lock is taken or released around
           * either step. A read-access failure while invalidating the diagram is logged, and the
           * layout still runs.
           */
          private void layoutDocument() {
               if (view != null) {
                    boolean lockOwned;


                    // Invalidate the layout for the document level
                    view.invalidate(1);
                    
                    // Invalidate the diagram graph
                    WmiMathDocumentModel docModel = (WmiMathDocumentModel)view.getDocumentView().getModel();
                    lockOwned = WmiModelLock.ownsWriteLock(docModel);
                    if(!lockOwned)
                    {
                        WmiModelLock.readLock(docModel, true);
                    }
                    try
                    {
                        view.invalidate(VmModelTag.VM_DIAGRAM_TAG);
                    } catch (WmiNoReadAccessException err) {
                            WmiErrorLog.log(err);                        
                    } finally {
                        if(!lockOwned)
                        {
                            WmiModelLock.readUnlock(docModel);
                        }
                    }

                    for ( int i = 0; i < view.getChildCount(); i++ ) {
                         WmiView child = view.getChild(i);
                         if ( child != null ) {
                              child.invalidate(1);
                         }
                    }

                    if(!lockOwned)
                    {
                        WmiModelLock.readLock(view.getModel(), true);
                    }
                    try
                    {
                        view.layoutView();
                    } finally {
                        if(!lockOwned)
                        {
                            WmiModelLock.readUnlock(docModel);
                        }
                    }
               }
          }
     }
}
