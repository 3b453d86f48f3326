package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmPackageButton;
import com.tallezo.visualmodeling.controller.VmPalettePopupMenu;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteButtonDnDManager;
import com.tallezo.visualmodeling.controller.palettes.VmPaletteManager;
import com.tallezo.visualmodeling.io.VmBitmapExporter;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmModelFactory;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmCanvasView;
import com.tallezo.visualmodeling.view.VmRenderable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JPopupMenu;

public class VmSubsystemPaletteGroup extends VmPackageButton {

    private static final long serialVersionUID = -6904448152459579825L;
    private final static int USER_ICON_SIZE = 40;
    private static final Dimension TARGET_ICON_SIZE = new Dimension(60, 60);
    public static final String RESOURCE_USER_POPUP_KEY = "User-Palette-Button-Popup";
    protected static final String USER_POPUP_RESOURCES = "com/tallezo/visualmodeling/controller/palettes/resources/Palette-Popup";

    /**
     * TreeMap keeps the buttons sorted by name; both the display order and getButtonList follow
     * that order.
     */
    private Map<String, VmButton> _buttonMap;
    /**
     * Dirty flag turned around: false means the panel needs a rebuild from _buttonMap, and true
     * makes populateButtonPanel do nothing.
     */
    private boolean _initialized;
    private WmiMathDocumentModel _docModel;
    private VmSubsystemPalette _parent;
    
    /**
     * Constructs a new <code>VmSubsystemPaletteGroup</code>
     */
    public VmSubsystemPaletteGroup(VmSubsystemPalette parent, String labelKey) {
        super(null, labelKey, null, null, null);
        this._buttonMap = new TreeMap<String, VmButton>();
        this._initialized = false;
        this._docModel = null;
        this._parent = parent;
    }

    @Override
    public Dimension getPreferredSize() {
        // Starts from the group's own preferred size and grows each dimension to the largest
        // child; the two dimensions are widened separately, so they may come from different
        // children.
        double width = super.getPreferredSize().getWidth(), height = super.getPreferredSize().getHeight();
        Component c;
        final int count = this.getComponentCount();

        // scan through the components and check if their preferred size is larger
        // than the size found so far.  If so, then grab their size.
        for (int i = 0; i < count; i++) {
            c = this.getComponent(i);
            width = (c.getPreferredSize().getWidth() > width) ? c.getPreferredSize().getWidth() : width;
            height = (c.getPreferredSize().getHeight() > height) ? c.getPreferredSize().getHeight() : height;
        }
        return new Dimension((int) width, (int) height);
    }

    public Collection<VmButton> getButtonList() {
        return this._buttonMap.values();
    }

    @Override
    protected void populateButtonPanel() {
        // Skips the lock and the rebuild when nothing changed since the last one.
        if (this._initialized){
            return;
        }

        this.removeAllButtons();
        // Names of every submodel in the document, including child 0, which the palette's scan
        // does not look at.
        Set<String> contents = new HashSet<String>();

        if (this._docModel != null) {
            
            boolean ownsWriteLock = WmiModelLock.ownsWriteLock(this._docModel);
            // When the lock can't be had, the map is left unread but the panel is still emptied
            // and marked initialized, so it stays empty until a later change.
            if (ownsWriteLock || WmiModelLock.readLock(this._docModel, true)) {
                try {
                    for (int i = 0, count = this._docModel.getChildCount(); i < count; i++) {
                        final WmiModel child = this._docModel.getChild(i);
                        if (child instanceof VmSubmodel) {
                            VmSubmodel submodel = (VmSubmodel)child;
                            contents.add(submodel.getModelName());
                        }
                    }
                    // now, re-add the buttons whose submodel is still in the document
                    String buttonKey;
                    for (Iterator<String> keyItr = this._buttonMap.keySet().iterator(); keyItr.hasNext(); ){
                        buttonKey = keyItr.next();
                        VmButton button = this._buttonMap.get(buttonKey);
                        // Buttons whose submodel is gone stay in the map but are not shown; they
                        // come back if a submodel of that name appears again.
                        if (contents.contains(buttonKey)){
                            this.addButton(button);
                        }
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    if (!ownsWriteLock) {
                        WmiModelLock.readUnlock(this._docModel);
                    }
                }
            }
        }

        this.revalidate();
        this.repaint();
        // Set after removeAllButtons even when there is no document, so an empty panel isn't
        // rebuilt on every call.
        this._initialized = true;
    }

    /**
     * Generates a new <code>VmButton</code> with the libraries bitmap and name.  These changes are then reflected in
     * the actual <code>VmPackageButton</code> object.
     * @param libraryName The name of the library to add as a button
     */
    public void addLibraryButton(WmiMathDocumentModel docModel, String libraryName) {
        
        // temporary library models are skipped
        if (libraryName == null || libraryName.indexOf("Temp") >= 0) {
            return;
        }
        
        if (this._dockPanel == null) {
            this._dockPanel = VisualModelerFrameWindow.getDockPanel();
        }
        
        VmButton button;
        VmModelicaLibrary library;
        BufferedImage icon;

        // This null check always passes by now; the earlier return already handled null names.
        if (libraryName != null && !this._buttonMap.containsKey(libraryName)) {
            if (this.hasContent(docModel, libraryName)){
                library = VmModelicaLibrary.findLibrary(libraryName);
                icon = (library != null) ? library.getIconImage(libraryName) : null;

                // Libraries without an icon image get no button.
                if (icon != null) {
                    button = new VmButton(library, libraryName, icon, this._dockPanel);
                    this.configureButton(button, false);
                }
            }
        }
    }

    /**
     * Determines if the model specified by <code>modelName</code> within <code>docModel</code> has content that can be
     * iconified or not.  If there is no content, adding an icon to a palette is meaningless.
     * @param docModel The document the model belongs to
     * @param modelName The name of the model to check for content
     * @return <code>true</code> if the model has content, <code>false</code> otherwise.
     */
    private boolean hasContent(WmiMathDocumentModel docModel, String modelName) {
        boolean result = false;

        if (docModel instanceof VmDocumentModel) {
            // The read lock is taken unless this thread holds the write lock, and released in
            // finally only when it was taken here.
            boolean ownsWriteLock = WmiModelLock.ownsWriteLock(docModel);
            if (!ownsWriteLock && !WmiModelLock.readLock(docModel, true)) {
                return result;
            }
            try {
                VmSubmodel submodel = ((VmDocumentModel)docModel).getSubmodel(modelName);
                if (submodel != null) {
                    final WmiAttributeSet attrSet = submodel.getAttributesForRead();
                    if (attrSet instanceof VmSubmodel.VmSubmodelAttributeSet) {
                        switch (((VmSubmodel.VmSubmodelAttributeSet)attrSet).getType()){
                            // Only submodels of types 0, 2 and 3 with at least one diagram child
                            // count as having content; other types are always false.
                            case VmSubmodel.MODEL_TYPE_INDEX:
                            case VmSubmodel.BLOCK_TYPE_INDEX:
                            case VmSubmodel.CONNECTOR_TYPE_INDEX:
                                if (submodel.getDiagramCanvas().getChildCount() > 0){
                                    result = true;
                                }
                                break;
                        }
                    }
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                if (!ownsWriteLock) {
                    WmiModelLock.readUnlock(docModel);
                }
            }
        }
        return result;
    }

    /**
     * Draws the actual icon for the submodel into an image which is used as the button-graphic.
     * @param docModel The document model this group is being updated from.
     * @param modelName The name of the <code>VmSubmodel</code> to add as a button
     */
    public void addUserButton(WmiMathDocumentModel docModel, String modelName) {
        // make sure we have a dock panel to work with
        if (this._dockPanel == null) {
            this._dockPanel = VisualModelerFrameWindow.getDockPanel();
        }
        
        VmCanvasView canvas;
        Rectangle2D iconWindowBounds;
        VmSubmodel submodel;
        VmRenderable rend;
        Iterator<VmRenderable> itr;
        List<VmRenderable> contentList;
        AffineTransform transform;
        BufferedImage userImage;
        Rectangle drawnBounds;
        List<VmRenderable> toRemove;
        double scaleFactor;
        int targetXPos, targetYPos, drawnWidth, drawnHeight;
        UserPaletteButton userButton;
        
        // A name that already has a button is skipped, so updateUserButtonIcon must take it out of
        // the map before calling here.
        if (modelName != null && !this._buttonMap.containsKey(modelName)) {
            
            // Assumes docModel is a VmDocumentModel; another type throws ClassCastException before
            // any lock is taken.
            final VmDocumentModel viewModel = (VmDocumentModel)docModel;
            boolean ownsWriteLock = WmiModelLock.ownsWriteLock(viewModel);
            if (!ownsWriteLock) {
                if (!WmiModelLock.readLock(viewModel, true)) {
                    return;
                }
            }

            try {
                canvas = VmCanvasView.getSubmodelCanvas(viewModel, modelName, 1, null);
                submodel = viewModel.getSubmodel(modelName);
                if (canvas != null) {
                    // make sure the canvas is updated and laid out before generating the image
                    if (!canvas.isContentValid()){
                        canvas.updateView();
                    }
                    if (!canvas.isLayoutValid()){
                        canvas.layoutView();
                    }
                    // get the bounds of the model, so we can properly scale it to fit in the button
                    iconWindowBounds = ((VmCanvasModel)canvas.getModel()).getBounds2D();
                    // get the scale factor of the model, either x or y, depending on which size is larger
                    // we want to scale the model so that it takes up as much space as possible without
                    // going outside the boundary of the user icon
                    scaleFactor = (iconWindowBounds.getWidth() > iconWindowBounds.getHeight()) ?
                        iconWindowBounds.getWidth() : iconWindowBounds.getHeight();
                    // The larger side is kept at 40 at least, so small diagrams aren't enlarged. A
                    // 200x100 diagram gets factor 0.2 and draws as 40x20 at (10, 20) in the 60x60
                    // image; a 20x10 one keeps factor 1 and draws as 20x10 at (20, 25).
                    scaleFactor = (scaleFactor < VmSubsystemPaletteGroup.USER_ICON_SIZE) ? VmSubsystemPaletteGroup.USER_ICON_SIZE : scaleFactor;
                    scaleFactor = VmSubsystemPaletteGroup.USER_ICON_SIZE / scaleFactor;
                    // A zero-width or zero-height diagram still gets factor 1 and draws with that
                    // size as zero.
                    drawnWidth = (int)(scaleFactor * iconWindowBounds.getWidth());
                    drawnHeight = (int)(scaleFactor * iconWindowBounds.getHeight());
                    targetXPos = (VmSubsystemPaletteGroup.TARGET_ICON_SIZE.width - drawnWidth) / 2;
                    targetYPos = (VmSubsystemPaletteGroup.TARGET_ICON_SIZE.height - drawnHeight) / 2;
                    drawnBounds = new Rectangle(targetXPos, targetYPos, drawnWidth, drawnHeight);
                    // get the transform to fit the exported model into the icon size
                    transform = VmModelFactory.getTransform(iconWindowBounds, drawnBounds).getTransform();
                    // now, collect the icons and lines to draw, in one image
                    contentList = new ArrayList<VmRenderable>();
                    canvas.collectContents(contentList);
                    // leave out the renderables that contain macros
                    toRemove = new ArrayList<VmRenderable>();
                    for (itr = contentList.iterator(); itr.hasNext(); ) {
                        rend = itr.next();
                        if (rend.containsMacro()){
                            toRemove.add(rend);
                        }
                    }
                    for (itr = toRemove.iterator(); itr.hasNext(); ){
                        rend = itr.next();
                       contentList.remove(rend);
                    }
                    // and draw the image
                    userImage = VmBitmapExporter.drawViewToImage(contentList, transform, TARGET_ICON_SIZE.width, TARGET_ICON_SIZE.height);
                    userButton = new UserPaletteButton(submodel, this._parent, modelName, userImage, this._dockPanel);
                    this.configureButton(userButton, true);
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                if (!ownsWriteLock) {
                    WmiModelLock.readUnlock(viewModel);
                }
            }
        }
    }

    /**
     * Updates the icon for the given sub-system name, if we have a button for it.
     * @param docModel The document the model resides in
     * @param name The name of the sub-system
     */
    public void updateUserButtonIcon(WmiMathDocumentModel docModel, String name){
        if (name == null){
            return;
        }
        VmButton button = this._buttonMap.get(name);
        if (button != null){
            // Removed first so addUserButton's duplicate check doesn't skip the rebuild; if the
            // canvas can't be found again, the button is simply lost.
            this._buttonMap.remove(name);
            this.addUserButton(docModel, name);
            // Also reset when addUserButton added nothing, so the panel is rebuilt without the
            // removed button.
            this._initialized = false;
        }
    }

    /**
     * Configures a new button in the palette to be properly displayed on the screen.
     * @param newButton The button to configure
     * @param userButton Boolean indicating if this is a user button to add or a library icon
     */
    private void configureButton(VmButton newButton, boolean userButton) {
        // Make sure we're not duplicating
        if (newButton != null && !this.isDuplicateSubmodel(newButton)) {
            // allow drag-and-drop to engage for this button
            if (this._dockPanel != null) {
                final VmPaletteManager paletteManager = this._dockPanel.getPaletteManager();
                if (paletteManager != null) {
                    final VmPaletteButtonDnDManager dndManager = paletteManager.getDndManager();
                    if (dndManager != null) {
                        dndManager.installDragGestureListener(newButton);
                    }
                }
            }
            // Keyed by the full button name; a second button with the same name and a different
            // submodel replaces the first.
            this._buttonMap.put(newButton.getButtonName(), newButton);
            this._initialized = false;
        }
    }

    private boolean isDuplicateSubmodel(VmButton button){
        boolean result = false;

        String name = button.getButtonName();
        VmButton checkButton = this._buttonMap.get(name);
        if (checkButton == null){
            // also check the name without its package prefix, so the same
            // subsystem coming from a different library is not duplicated
            int index = name.lastIndexOf(".");
            if (index > -1){
                String subsystemName = name.substring(index+1);
                checkButton = this._buttonMap.get(subsystemName);
            }
        }
        if (checkButton != null){
            VmSubmodel newVal = button.getSubmodel();
            VmSubmodel curVal = checkButton.getSubmodel();
            // A name match alone is not a duplicate; both buttons must carry submodels that are
            // equal, so library buttons without a submodel are never treated as duplicates.
            if (newVal != null && curVal != null && newVal.equals(curVal)){
                result = true;
            }
        }

        return result;
    }

    /**
     * Removes the named button from the subsystem group
     * @param buttonKey The name of the button to remove
     */
    public void removeButton(String buttonKey){
        if (this._buttonMap.containsKey(buttonKey)){
            this._buttonMap.remove(buttonKey);
            this._initialized = false;
        }
    }

     /**
     * Retrieves the registered button for the specified key.
     * @param key The button to retrieve
     * @return The button specified, or <code>null</code> if no such button exists
     */
    public VmButton getButton(String key){
        return this._buttonMap != null ? this._buttonMap.get(key) : null;
    }

    
    /**
     * Updates each of the elements in the palette.
     *
     * @param docModel The document model this group is being updated from.
     */
    public void updateNotify(WmiMathDocumentModel docModel) {
        // Changing documents drops every button, so buttons from one document never show for
        // another; the same document keeps its map.
        if(docModel != this._docModel){
            this._docModel = docModel;
            this._buttonMap.clear();
            this._initialized = false;
        }
        // clear the buttons when there is no document
        if (docModel == null) {
            // Only here is the panel emptied at once; after a change of document the rebuild waits
            // for populateButtonPanel.
            this.removeAllButtons();
        }
    }
    
    /**
     * Forces the reinitialization of the palette regardless of any other conditions.  This will
     * regenerate all buttons inside the palette.
     * @param docModel The document model to update the palette from
     */
    public void forcedReinit(WmiMathDocumentModel docModel){
        // Set before updateNotify so the rebuild happens even when the document has not changed,
        // though the button map is cleared only for a different document.
        this._initialized = false;
        this.updateNotify(docModel);
    }

    /**
     * This class maintains it's own state as to which submodel it was constructed for.  This is important for the
     * palette popup menu, which requires the canvas icon concerned with the button it comes from.
     */
    public class UserPaletteButton extends VmButton {

        private static final long serialVersionUID = -7392513923010565988L;
        private VmSubsystemPalette _palette;

        /**
         * Constructor method for this object.
         *
         * @param submodel The icon that this button is tied to
         * @param palette The palette this button belongs to
         * @param name The name to display on the button
         * @param icon The <code>BufferedImage</code> to use as the graphical appearance of the button
         * @param dockPanel The docking panel for the VisualModeler
         */
        public UserPaletteButton(VmSubmodel submodel, VmSubsystemPalette palette, String name, BufferedImage icon, VmDockPanel dockPanel) {
            super(submodel, name, icon, dockPanel);
            this._palette = palette;
        }

        /**
         * Retrieves the <code>VmSubsystemPalette</code> this button belongs to.
         * @return The palette this button belongs to.
         */
        public VmSubsystemPalette getSubsystemPalette(){
            return this._palette;
        }
        
        /**
         * Creates the popup menu for the user palette button
         *
         * {@inheritDoc}
         */
        @Override
        protected JPopupMenu createPopupMenu() {
            // Every user button gets a fresh menu from the same resource key, with no state from
            // the button passed in.
            return new VmPalettePopupMenu(this._dockPanel, VmSubsystemPaletteGroup.RESOURCE_USER_POPUP_KEY, VmSubsystemPaletteGroup.USER_POPUP_RESOURCES);
        }
    }

}
