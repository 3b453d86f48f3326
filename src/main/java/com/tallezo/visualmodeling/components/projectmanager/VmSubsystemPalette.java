package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelListener;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiUndoableEdit;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Palette listing the shared user subsystems and components of the active document.
 */
public class VmSubsystemPalette extends VmProjectManagerPalette implements WmiModelListener, VmDocumentModel.SubsystemRemovalListener {

    private static final long serialVersionUID = -8011861351917269727L;
    public static final String PROJECT_MANAGER_SUBSYSTEM_LIBRARY_KEY = "Subsystem_Library_Label";

    private static final String RESOURCES = "com/tallezo/visualmodeling/components/resources/VmContext";
    private static final WmiResourcePackage RESOURCE_PKG = WmiResourcePackage.getResourcePackage(VmSubsystemPalette.RESOURCES);
    private static final int MINIMUM_PALETTE_HEIGHT = 120;

    /**
     * Lazily filled by create(); stays null until then, so callers of getInstance() must handle a
     * null palette.
     */
    private static VmSubsystemPalette _instance = null;
    private VmSubsystemPaletteGroup _subsystemGroup;
    private VmSubsystemPaletteGroup _componentGroup;
    /**
     * Canvas or diagram models touched by updateNotify, queued until updateCompleteNotify rebuilds
     * their button icons; null until populateButtonPanel runs, and both notify paths check for
     * that.
     */
    private Set<WmiModel> _dirtyIcons; 

    /**
     * Creates the singleton instance of VmSubsystemPalette in <code>_instance</code>.
     * @param dock The <code>VmDockPanel</code> this palette is attached to.
     */
    public static void create(VmDockPanel dock) {
        // Only the first call builds the palette; later calls with a different dock are ignored.
        if (_instance == null) {
            final String label = VmSubsystemPalette._resources.getStringForKey(PROJECT_MANAGER_SUBSYSTEM_LIBRARY_KEY);
            _instance = new VmSubsystemPalette(label, label, dock);
        }
    }

    /**
     * @return The <code>VmSubsystemPalette</code> singleton instance.
     */
    public static VmSubsystemPalette getInstance() {
        return _instance;
    }

    /**
     * Prevent creation of multiple instances of VmSubsystemPalette.
     * @param name The name of the palette
     * @param keyName The key for palette resources
     * @param dock The dock panel the palette is attached to
     */
    private VmSubsystemPalette(String name, String keyName, VmDockPanel dock) {
        super(name, keyName, null, dock);
        // Registered once, and the constructor only ever runs once, so the listener is never added
        // twice.
        VmDocumentModel.addSubsystemRemovalListener(this);
        // The groups and _dirtyIcons are created when populateButtonPanel runs, so every method
        // using them checks for null first.
        this.lazyInitialize();
    }

    /**
     * @return The name of the group displayed in the list.
     */
    @Override
    public String getPropertyKey() {
        return PROJECT_MANAGER_SUBSYSTEM_LIBRARY_KEY;
    }

    @Override
    public int getMinimumPaletteHeight() {
        return VmSubsystemPalette.MINIMUM_PALETTE_HEIGHT;
    }
    
    /**
     * Nothing to do here.
     *
     * {@inheritDoc}
     */
    @Override
    public void updateActiveComponent(String activeModelName){
        //Viewing these don't need to activate any icons
    }

    /**
     * Creates the scroller and buttons panel.  Buttons are populated when a document view is set.
     *
     * {@inheritDoc}
     */
    @Override
    protected void populateButtonPanel(){
        JScrollPane scroller;
        final JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.setOpaque(false);

        this._subsystemGroup = new VmSubsystemPaletteGroup(this, VmSubsystemPalette.RESOURCE_PKG.getStringForKey("User_Subsystems"));
        this._componentGroup = new VmSubsystemPaletteGroup(this, VmSubsystemPalette.RESOURCE_PKG.getStringForKey("User_Components"));
        // Created here rather than as a field initializer, so model notifications that come in
        // before the panel exists see null and are dropped.
        this._dirtyIcons = new HashSet<WmiModel>();

        panel.add(this._subsystemGroup);
        panel.add(this._componentGroup);
        
        scroller = new JScrollPane(panel);
        scroller.getHorizontalScrollBar().setUI(new VmScrollBarUI());
        scroller.getVerticalScrollBar().setUI(new VmScrollBarUI());
        this.setContent(scroller);
    }
    
    /**
     * Updates the content of this palette when the active document in the VisualModeler frame
     * changes.  If the named document model is different than the currently displayed model,
     * an update will be set into motion.
     */
    public void resetPalette(WmiMathDocumentModel model){
        if (this._subsystemGroup == null || this._componentGroup == null){
            return;
        }
        // clear the changed disconnected models
        this._subsystemGroup.updateNotify(model);
        this._componentGroup.updateNotify(model);
        // add the new models
        this.updatePalettes(model);
    }

    /**
     * Forcefully reinitializes the palette with the specified model.
     */
    public void forcedReinit(WmiMathDocumentModel model){
        if (this._subsystemGroup == null || this._componentGroup == null){
            return;
        }
        this._subsystemGroup.forcedReinit(model);
        this._componentGroup.forcedReinit(model);
    }

    /**
     * Registers the newly activated document view model for listening in the repopulation of this
     * palette.
     *
     * @param activeView The view that is newly activated in the main visual modeler window.
     */
    @Override
    public void setActiveDocumentView(VmDocumentView activeView) {
        VmDocumentModel model;

        if (activeView != null) {
            // Assumes every active view's model is a VmDocumentModel; another model type would
            // throw ClassCastException here.
            model = (VmDocumentModel)activeView.getModel();
            // Called on each activation with no matching removal here, so repeat activations rely
            // on addModelListener tolerating a listener it already holds.
            model.addModelListener(this);
            this.resetPalette(model);
        } else {
            this.resetPalette(null);
        }

    }

    /**
     * Updates each of the subpalettes with any changes in the document's contents.
     * @param docModel The document model this group is being updated from.
     */
    private void updatePalettes(WmiMathDocumentModel docModel) {
        VmDocumentView activeView;
        WmiMathDocumentModel activeModel;
        
        // if we initiated a change notification for a model that is different from
        // the one currently active, there is no reason to update this group.
        activeView = VisualModelerFrameWindow.getActiveDocument();
        activeModel = docModel;
        if (activeView != null) {
            activeModel = (WmiMathDocumentModel) activeView.getModel();
        }
        if (docModel == null || docModel != activeModel || this._subsystemGroup == null || this._componentGroup == null) {
            return;
        }

        // A thread that already holds the write lock must not take or release a read lock, so the
        // unlock in finally follows this flag.
        boolean ownsWriteLock = WmiModelLock.ownsWriteLock(docModel);
        if (!ownsWriteLock) {
            // we need to lock the model before using it.
            if (!WmiModelLock.readLock(docModel, true)) {
                return;
            }
        }
        try {
            // Starts at 1, so child 0 of the document is never listed; only later children are
            // checked as submodels.
            for (int i = 1, count = docModel.getChildCount(); i < count; i++) {
                final WmiModel child = docModel.getChild(i);
                if (child instanceof VmSubmodel) {
                    final VmSubmodel submodel = (VmSubmodel) child;
                    final VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet) submodel.getAttributesForRead();
                    // Only shared, non-library submodels get buttons; library ones are left out of
                    // both groups.
                    if (!attrs.isLibrary() && attrs.isShared()) {
                        if (this.isCompositeSubsystem(submodel)) {
                            this._subsystemGroup.addUserButton(docModel, attrs.getName());
                        } else {
                            this._componentGroup.addUserButton(docModel, attrs.getName());
                        }
                    }
                }
            }
            // Each group's populateButtonPanel returns at once unless a button was added or
            // removed since its last rebuild.
            this._subsystemGroup.populateButtonPanel();
            this._componentGroup.populateButtonPanel();
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            if (!ownsWriteLock) {
                WmiModelLock.readUnlock(docModel);
            }
        }
    }

    /**
     * Checks if this VisualModeler subsystem is actually a composite subsystem and if it is not, then it must be a
     * component.
     *
     * @param subsystem <code>subsystem</code> can be a composite subsystem or a component
     * @return <code>true</code> when <code>subsystem</code> has a non-connector icon in its diagram canvas,
     * <code>false</code> otherwise.
     * @throws WmiNoReadAccessException
     */
    private boolean isCompositeSubsystem(final VmSubmodel subsystem) throws WmiNoReadAccessException {

        boolean result = false;

        final VmDiagramModel diagramCanvas = subsystem.getDiagramCanvas();
        final int count = diagramCanvas.getChildCount();
        for (int i = 0; i < count; i++) {

            // if any icon in the diagram canvas is NOT a connector, then we have ourselves a composite subsystem
            final WmiModel child = diagramCanvas.getChild(i);
            // Connectors do not count; an empty canvas or one with only connectors makes the
            // submodel a component.
            if (child instanceof VmIconModel && !((VmIconModel)child).isConnector()) {
                result = true;
                break;
            }

        }

        return result;
    }

    public void makeUserGroupVisible() {
        // Runs on the Swing event thread, since it shows, expands and scrolls components.
        SwingUtilities.invokeLater(new Runnable(){
            public void run() {
                VisualModelerFrameWindow.getDockPanel().showProjectPalette();
                VmSubsystemPalette.this.setExpanded(true);
                // Only the component group is expanded and scrolled; the newest entry is taken to
                // be the last one in the map.
                VmSubsystemPalette.this._componentGroup.setExpanded(true, false);
                Collection<VmButton> buttonList = VmSubsystemPalette.this._componentGroup.getButtonList();
                VmButton[] buttonArray = new VmButton[buttonList.size()];
                // The map is a TreeMap, so the last element is the last name in sort order, not
                // the last button added.
                buttonList.toArray(buttonArray);
                if (buttonArray != null && buttonArray.length > 0) {
                    VmButton button = buttonArray[buttonArray.length-1];
                    button.scrollRectToVisible(button.getBounds());
                }
            }
        });
    }

    public VmButton getUserButton(String componentName){
        // The subsystem group is searched first; if both groups hold the name, its button wins.
        VmButton toReturn = this._subsystemGroup.getButton(componentName);
        if (toReturn == null){
            toReturn = this._componentGroup.getButton(componentName);
        }
        return toReturn;
    }

    @Override
    public void undoAction(WmiMathDocumentModel undoneModel) {
        // Undo and redo can change submodels in ways that single notifications don't show, so all
        // buttons are rebuilt.
        this.forcedReinit(undoneModel);
    }

    @Override
    public void redoAction(WmiMathDocumentModel redoneModel) {
        this.forcedReinit(redoneModel);
    }

    public void updateCompleteNotify(final WmiModel model) {
        final WmiMathDocumentModel docModel = model.getDocument();
        // Deferred to the event thread; updateNotify fills _dirtyIcons on the notifying thread
        // while this task copies and clears it, both under the set's own lock.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {

                if (VmSubsystemPalette.this._subsystemGroup == null || VmSubsystemPalette.this._componentGroup == null || VmSubsystemPalette.this._dirtyIcons == null) {
                    return;
                }
                // Taken and cleared at once, so each edit leads to one icon refresh per diagram.
                final Set<WmiModel> dirtyIcons;
                synchronized (VmSubsystemPalette.this._dirtyIcons) {
                    dirtyIcons = new HashSet<WmiModel>(VmSubsystemPalette.this._dirtyIcons);
                    VmSubsystemPalette.this._dirtyIcons.clear();
                }
                // refresh the user button icons of the submodels holding dirty diagrams
                for (WmiModel dirtyModel : dirtyIcons) {

                    final WmiMathDocumentModel doc = dirtyModel.getDocument();
                    // A thread that already holds the write lock must not take or release a read
                    // lock, so the unlock in finally follows this flag.
                    final boolean ownsWriteLock = WmiModelLock.ownsWriteLock(doc);
                    if (!ownsWriteLock && !WmiModelLock.readLock(doc, true)) {
                        continue;
                    }
                    try {
                        final WmiCompositeModel parent = dirtyModel.getParent();
                        if (parent instanceof VmSubmodel){
                            VmSubmodel sub = (VmSubmodel)parent;
                            String name = sub.getModelName();
                            // Only the subsystem group gets icon refreshes; component buttons keep
                            // their first image until that group is rebuilt.
                            VmSubsystemPalette.this._subsystemGroup.updateUserButtonIcon(docModel, name); 
                        }
                    } catch (WmiNoReadAccessException e) {
                        WmiErrorLog.log(e);
                    } finally {
                        if (!ownsWriteLock) {
                            WmiModelLock.readUnlock(doc);
                        }
                    }
                }
                VmSubsystemPalette.this._subsystemGroup.updateNotify(docModel);
                VmSubsystemPalette.this._componentGroup.updateNotify(docModel);
                // add the new models
                VmSubsystemPalette.this.updatePalettes(docModel);
            }
        });
    }

    public void positionUpdateNotify(final WmiModel model, int index, boolean forTree) throws WmiNoReadAccessException { }

    public void createNotify(final WmiModel model) throws WmiNoReadAccessException { }

    public void updateNotify(final WmiModel model) throws WmiNoReadAccessException {
        WmiModel parent = model;
        WmiModelTag tag = null;
        // Walks up from the changed model to the first canvas or diagram ancestor; a change
        // outside any diagram marks nothing.
        while (parent != null) {
            // check to see if this is a diagram model.  If so, this updated
            // model lies on a diagram, and may be a library icon, or a subsystem
            // icon that could affect the composition of a composite subsystem
            tag = parent.getTag();
            if(tag == VmModelTag.VM_CANVAS_TAG || tag == VmModelTag.VM_DIAGRAM_TAG){
                if (this._dirtyIcons != null){
                    // Stored in a set, so repeated edits to the same diagram in one batch are
                    // queued once.
                    synchronized (this._dirtyIcons) {
                        this._dirtyIcons.add(parent);
                    }
                }
                break;
            }
            parent = parent.getParent();
        }
    }

    public void updateBeginNotify(final WmiModel model) { }

    public void destroyNotify(final WmiModel model) { }

    public void removeNotify(final WmiModel model) { }

    public void createEditNotify(WmiUndoableEdit edit) { }

    public void releaseEditNotify(WmiUndoableEdit edit) { }

    public void endEditNotify(WmiUndoableEdit edit) { }

    public void undoNotify(WmiUndoableEdit edit) { }

    public void redoNotify(WmiUndoableEdit edit) { }

    public void removeSubsystemNotification(VmDocumentModel dm, String subsystemName) { }
    
}
