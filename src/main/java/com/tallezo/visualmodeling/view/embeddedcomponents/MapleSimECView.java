package com.tallezo.visualmodeling.view.embeddedcomponents;

import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.controller.embeddedcomponents.FileNameAttributeEditor;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.embeddedcomponents.MapleSimECModel;
import com.tallezo.visualmodeling.view.VmDocumentView;
import com.tallezo.worksheet.controller.embeddedcomponents.WmiECPropertiesDialog;
import com.tallezo.worksheet.controller.file.WmiPrinterView;
import com.tallezo.worksheet.model.embeddedcomponents.MapleSimECAttributeSet;
import com.tallezo.worksheet.model.embeddedcomponents.WmiEmbeddedComponentAttributeSet;
import com.tallezo.worksheet.view.embeddedcomponents.WmiEmbeddedComponentView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * A view for the MapleSim Embedded Component
 */
public class MapleSimECView extends WmiEmbeddedComponentView implements VmDocumentView.ActiveModelChangeListener {
    static {
        // Registered once when the class loads, so the properties dialog uses the file name editor
        // for the file name attribute of every instance of this component.
        WmiECPropertiesDialog.addCustomEditor(MapleSimECAttributeSet.FILENAME_KEY, FileNameAttributeEditor.class);
    }

    private JPanel panel = null;
    private VmMapleSimECNavigator navigator = null;
    private JScrollPane scroller = null;
    /**
     * Created on first use and shared by every simulation document view this component shows; it
     * has to be detached from the old view before a new one replaces it.
     */
    private RedirectMouseListener redirect;
    /**
     * The simulation document view now shown in the scroll pane; null until updateComponent has
     * run once.
     */
    private VmDocumentView currentDoc = null;

    public MapleSimECView(WmiModel model, WmiMathDocumentView documentView, WmiCompositeView compositeView) {
        super(model, documentView, compositeView);
    }

    /**
     * constructs a new MapleSim Embedded Component View
     *
     * @param model        MapleSim Embedded Component Model
     * @param documentView View of the document containing this component
     */
    public MapleSimECView(WmiModel model, WmiMathDocumentView documentView) {
        super(model, documentView);
    }

    /**
     * creates the component holding the navigation toolbar and the simulation document
     *
     * @param attributes the attributes for the new view
     */
    @Override
    protected JComponent createViewComponent(WmiEmbeddedComponentAttributeSet attributes) {
        panel = new JPanel();
        panel.setLayout(new BorderLayout());
        navigator = new VmMapleSimECNavigator(this);
        scroller = new JScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
        // forces the top component in the EC to be made active on user input.
        scroller.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent ev) {
                WmiMathDocumentView view = getDocumentView();
                WmiMathDocumentView.setActiveDocumentView(view);
            }
        });


        panel.add(navigator, BorderLayout.NORTH);
        panel.add(scroller, BorderLayout.CENTER);

        panel.setBorder(BorderFactory.createLineBorder(Color.BLACK));

        return panel;
    }


    public VmDocumentView getSimulationDocumentView() {
        return this.currentDoc;
    }

    /**
     * Assumes currentDoc is already set. The read lock is taken only when the caller does not
     * already hold the write lock on the simulation document. Without that check, the write-locked
     * path from updateComponent would try to lock again.
     */
    private void resyncNavigatorToDocument() throws WmiNoReadAccessException {
        MapleSimECModel model = (MapleSimECModel) this.getModel();
        VmDocumentModel modelDoc = model.getSimulationModel();
        if (modelDoc != null) {
            boolean holdLock = WmiModelLock.ownsWriteLock(modelDoc);
            if (holdLock || WmiModelLock.readLock(modelDoc, true)) {
                try {
                    // Set the active model in the document view to be the active model in the
                    // MapleSim EC model, and sync up the navigation toolbar.
                    int activeModelIndex = model.getActiveSubsystemIndex();
                    this.currentDoc.setActiveModel(activeModelIndex);
                    // We would like the nav toolbar in the SubControlModel to point to the component
                    // that is the active model in the outer document. So to determine that, we search
                    //for the path to the first instance of the active model.
                    String componentPath = model.getComponentPath();
                    if (componentPath == null) {
                        // The path may be null if either the active model is the main model, or it
                        // does not exist in the MapleSim document. In the case we have the main model active,
                        // we set the component location to the empty string. Otherwise, we perform a search to
                        // find the path to it.
                        componentPath = findPathToFirstInstance();
                        if (componentPath == null) {
                            // We could not find an instance of the active model.
                            // We need to reset the path to empty string, and set the main model as active.
                            componentPath = "";
                            // No instance of the active subsystem was found, so the main model is
                            // shown and the path stays empty, keeping the two consistent.
                            this.currentDoc.setActiveModel(0);
                        }
                    }
                    if (this.navigator != null) {
                        // Since we're not sure who the active model is, clear the toolbar
                        // and let it repopulate.
                        this.currentDoc.setNavigationToolbar(this.navigator);
                        // Again, since we may create a new toolbar, we have to update the blank
                        // path string to the right location
                        this.navigator.setComponent(componentPath);
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    if (!holdLock) {
                        WmiModelLock.readUnlock(modelDoc);
                    }
                }
                // Layout and repaint run whenever the lock was available, even if reading the
                // model failed and was logged.
                this.currentDoc.invalidate(1);
                this.currentDoc.layoutView();
                this.currentDoc.repaint();

                // The navigator has to resync after everything else is laid out.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        navigator.resync();
                    }
                });
            }
        }
    }

    /**
     * updates the view of the MapleSim component
     */
    @Override
    protected void updateComponent() throws WmiNoReadAccessException {
        VmDocumentView doc;
        /*
         * we need to store the current model name in case we end up loading
         * a new model from file if it existed carry it on over to the newly loaded
         * model, otherwise we'll generate the model name from the file name
         */
        String modelName = null;

        MapleSimECModel model = (MapleSimECModel) this.getModel();
        VmDocumentModel modelDoc = model.getSimulationModel();

        // The placeholder created here is built with a null model, so the view makes its own
        // document; modelName stays null and is taken from the file name below.
        if (modelDoc == null) {
            // there is no simulation model yet, so a placeholder document is created
            doc = openNewDocument(modelDoc);
            modelDoc = (VmDocumentModel)doc.getModel();
        } else {
            modelName = modelDoc.getModelName();
            /* If we've already opened this document, then resync the navigation
             * and bail.
             */
            if (this.currentDoc != null && this.currentDoc.getModel() == modelDoc) {
                this.resyncNavigatorToDocument();
                return;
            }

            // A separate print view is used when rendering to a printer, so the original transform
            // can come from the printer view.
            doc = (Object) getDocumentView() instanceof WmiPrinterView
                    ? new ECPrintView(modelDoc, (WmiPrinterView) (Object) this.getDocumentView())
                    : new VmDocumentView(modelDoc, false);
        }

        // A non-blocking attempt; if the lock is not free, the active subsystem is not set here
        // and resyncNavigatorToDocument sets it later.
        if (WmiModelLock.readLock(doc.getModel(), false)) {
            try {
                doc.setActiveModel(model.getActiveSubsystemIndex());
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(doc.getModel());
            }
        }

        // build the newly selected document and remove the old

        if (this.currentDoc != null) {
            // The old view is detached from the shared redirect listener before it is released, so
            // events no longer reach a discarded view.
            if (redirect != null) {
                this.currentDoc.removeMouseListener(redirect);
                this.currentDoc.removeMouseMotionListener(redirect);
                this.currentDoc.removeMouseWheelListener(redirect);
            }
            this.currentDoc.release();
        }

        this.currentDoc = doc;
        this.currentDoc.setNavigationToolbar(this.navigator);
        this.addRedirecter(currentDoc);
        this.currentDoc.invalidate();
        this.currentDoc.invalidate(1);
        this.currentDoc.invalidate(VmModelTag.VM_CANVAS_TAG);
        this.scroller.setViewportView(this.currentDoc);
        this.scroller.setMinimumSize(this.scroller.getPreferredSize());
        this.scroller.invalidate();

        // Holds the write lock while the name is set and the layer chosen.
        // resyncNavigatorToDocument runs after the lock is released and takes its own read lock.
        WmiModelLock.writeLock(modelDoc, true);
        try {
            if (modelName == null) {
                String fullPathToExternalModel = ((MapleSimECAttributeSet) getModel().getAttributesForRead()).getFileName();
                if (fullPathToExternalModel != null) {
                    // derive the model name from the file name, without directory or extension
                    int startIndex = fullPathToExternalModel.lastIndexOf('/');
                    int endIndex = fullPathToExternalModel.lastIndexOf('.');
                    if (endIndex <= startIndex) {
                        // the file name has no extension
                        endIndex = fullPathToExternalModel.length();
                    }
                    modelName = fullPathToExternalModel.substring(startIndex + 1, endIndex);
                    if (modelName != null) {
                        modelDoc.setModelName(modelName);
                    }
                }
            }
            doc.setActiveLayer(0);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(modelDoc);
        }

        currentDoc.layoutView();
        // forces the top component in the EC to be made active on user input.
        currentDoc.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Deferred until the current press has been handled, so the containing document
                // becomes active afterwards.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        WmiMathDocumentView view = getDocumentView();
                        WmiMathDocumentView.setActiveDocumentView(view);
                    }
                });
            }
        });
        // Lets changes to the active subsystem in the view be written back to the component model
        // through activeModelChanged.
        currentDoc.addActiveModelUpdateListener((VmDocumentView.ActiveModelChangeListener) this);
        resyncNavigatorToDocument();

        // Deferred so the scroll pane and the outer component validate after the new viewport
        // content has been installed.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                scroller.validate();
                getViewComponent().validate();
                getViewComponent().doLayout();
            }
        });
    }


    /**
     * Search the currently active scope in the view for the first instance of the
     * active scope. If the active scope is the main model, the path is the empty string.
     *
     * @return the path to the first instance, or null if none was found
     */
    private String findPathToFirstInstance() throws WmiNoReadAccessException {
        String path = null;
        if (this.currentDoc != null) {
            int activeModelIndex = this.currentDoc.getActiveModelIndex();
            // Index 0 is the main model, whose path is the empty string.
            if (activeModelIndex == 0) {
                // the main model is active
                path = "";
            } else {
                VmDocumentModel currentDoc = (VmDocumentModel) this.currentDoc.getModel();
                WmiModel activeModel = currentDoc.getChild(activeModelIndex);
                WmiAttributeSet attributes = activeModel.getAttributesForRead();
                if (attributes instanceof VmSubmodel.VmSubmodelAttributeSet) {
                    String modelName = ((VmSubmodel.VmSubmodelAttributeSet) attributes).getName();
                    // The search starts at the submodel named "Main". A path found this way is
                    // relative to it, with dot-separated component names.
                    VmSubmodel mainModel = currentDoc.getSubmodel("Main");
                    // we start with the main model, and imagine that there can only be one instance of it
                    path = findPathToFirstInstance(modelName, "", mainModel);
                }
            }
        }
        return path;
    }

    /**
     * Search the submodel tree within the model document for an instance of the given subsystem title
     * If one is found, return the path to it
     * @param targetSubmodelTile the model name to search for
     * @param currentPath the path to the submodel being searched
     * @param currentModel the submodel being searched
     * @return the path to the first instance, or null if none was found
     * @throws WmiNoReadAccessException
     */
    private String findPathToFirstInstance(String targetSubmodelTile, String currentPath, VmSubmodel currentModel) throws WmiNoReadAccessException {
        String path = null;
        if (currentModel != null) {
            // first, check if we have this model as a direct child
            VmDiagramModel diagram = currentModel.getDiagramCanvas();
            int size = diagram.getChildCount();

            // if we have the active model here, we have found the path, otherwise if we have children
            // we have to recurse and try again
            int i;
            for (i = 0; i < size; i++) {
                WmiModel child = diagram.getChild(i);
                if (child instanceof VmIconModel) {
                    VmIconModel childIcon = (VmIconModel) child;
                    if (targetSubmodelTile.equals(childIcon.getModelName())) {
                        // we found it let's stop
                        path = currentPath.length() == 0 ? childIcon.getComponentName() : currentPath + '.' + childIcon.getComponentName();
                        break;
                    }
                }
            }
            if (path == null) {
                VmDocumentModel doc = (VmDocumentModel) currentModel.getDocument();
                for (i = 0; i < size; i++) {
                    WmiModel child = diagram.getChild(i);
                    if (child instanceof VmIconModel) {
                        VmIconModel childIcon = (VmIconModel) child;
                        String componentName = childIcon.getComponentName();
                        String submodelTitle = childIcon.getModelName();
                        String newPath = currentPath.length() == 0 ? componentName : currentPath + '.' + componentName;
                        VmSubmodel newModel = doc.getSubmodel(submodelTitle);
                        if (newModel != null) {
                            // recurse down and try again, but stop if we find it
                            path = findPathToFirstInstance(targetSubmodelTile, newPath, newModel);
                            if (path != null) {
                                return path;
                            }
                        }
                    }
                }
            }
        }

        // if we get here it means that we searched through all the submodels and didn't find it
        // therefore there is no path
        return path;
    }

    /**
     * Creates the shared listener once, tied to the containing document view, then attaches it to
     * each simulation view that is passed in.
     */
    private void addRedirecter(VmDocumentView docView) {
        if (redirect == null) {
            redirect = new RedirectMouseListener(getDocumentView());
        }

        docView.addMouseListener(redirect);
        docView.addMouseMotionListener(redirect);
        docView.addMouseWheelListener(redirect);
    }

    /**
     * builds a new document view from a document model
     *
     * @param model model to build the document view with
     * @return the document view built
     */
    public VmDocumentView openNewDocument(VmDocumentModel model) {
        VmDocumentView doc;
        if (model != null) {
            doc = new VmDocumentView(model, false);
        } else {
            doc = new VmDocumentView(false);
        }
        doc.setNavigationToolbar(this.navigator);

        VmDocumentModel document = (VmDocumentModel) doc.getModel();
        WmiModelLock.writeLock(document, true);
        try {
            document.showGrid(true, 0);
            VmSubmodel subModel = new VmSubmodel(document);
            document.appendChild(subModel);
            subModel.setParent(document);
            document.markDirty(document);
            document.update(null);
            doc.setActiveLayer(0);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoUpdateAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(document);
        }
        return doc;
    }

    protected int getBaselineOffset() {
        return 0;
    }

    protected boolean usePixelDimensions() {
        return true;
    }

    /**
     * lays out the component view, re-laying out the simulation document
     * if the view size has changed
     *
     * @throws com.tallezo.mathdoc.exception.WmiNoReadAccessException
     */
    protected void layoutComponentView() throws WmiNoReadAccessException {
        // The size from before the layout pass is kept so a nested relayout only happens when the
        // size actually changed.
        final int currWidth = this.width;
        final int currHeight = this.height;
        super.layoutComponentView();
        final JComponent component = this.getComponent();
        if (this.width != currWidth || this.height != currHeight) {
            if (scroller != null) {
                // need to make sure the scroller properly displays the
                // component view
                scroller.invalidate();
            }
            component.invalidate();
            component.validate();
            SwingUtilities.invokeLater(new DoLayout());
        }
        // The component is added to or removed from the document view's hierarchy to match its
        // visibility, so a hidden component takes no events.
        boolean visible = this.isComponentVisible();
        component.setVisible(visible);
        if (visible) {
            this.getDocumentView().add(component);
        } else {
            this.getDocumentView().remove(component);
        }
    }

    /**
     * Called by the simulation document view; stores the newly active index in the component model
     * so it is restored on the next rebuild.
     */
    public void activeModelChanged(VmDocumentView activeDocument) {
        int activeModel = activeDocument.getActiveModelIndex();
        ((MapleSimECModel) this.getModel()).setActiveModelIndex(activeModel);
    }


    private class DoLayout implements Runnable {

        public void run() {
            if (currentDoc != null) {
                currentDoc.invalidate(1);
                WmiModel model = currentDoc.getModel();
                WmiModelLock.readLock(model, true);
                try {
                    currentDoc.invalidate(VmModelTag.VM_DIAGRAM_TAG);
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.readUnlock(model);
                }
                currentDoc.layoutView();
            }
        }

    }

    private class RedirectMouseListener extends WmiMouseInputAdapter
            implements MouseWheelListener {
        private WmiMathDocumentView docView;

        public RedirectMouseListener(WmiMathDocumentView docView) {
            this.docView = docView;
        }

        /**
         * Moves the event into the coordinates of the containing document view before passing it
         * on. Example: parents at (10,20) and (5,5) with scroll values (3,7) give an offset of
         * (12,18). The offset is undone afterwards so the original event's own handlers still see
         * their own coordinates.
         */
        private void handleEvent(MouseEvent e) {
            Container parent = ((JComponent) e.getSource()).getParent();
            Point p = new Point();
            // sum all the offsets to translate the point to the viewport,
            // stopping when we hit the document
            while (parent != null && parent != this.docView) {
                Point loc = parent.getLocation();
                p.translate(loc.x, loc.y);
                parent = parent.getParent();
            }

            // take into account the location of the viewport
            p.translate(-scroller.getHorizontalScrollBar().getModel().getValue(),
                    -scroller.getVerticalScrollBar().getModel().getValue());
            e.translatePoint(p.x, p.y);
            this.docView.dispatchEvent(e);
            e.translatePoint(-p.x, -p.y);
        }

        public void mousePressed(MouseEvent e) {
            // Resets the position marker before the press is forwarded to the containing document.
            setPositionMarker(0);
            handleEvent(e);
        }

        public void mouseClicked(MouseEvent e) {
            handleEvent(e);
        }

        public void mouseDragged(MouseEvent e) {
            handleEvent(e);
        }

        public void mouseEntered(MouseEvent e) {
            handleEvent(e);
        }

        public void mouseExited(MouseEvent e) {
            handleEvent(e);
        }

        public void mouseMoved(MouseEvent e) {
            handleEvent(e);
        }

        public void mouseReleased(MouseEvent e) {
            handleEvent(e);
        }

        public void mouseWheelMoved(MouseWheelEvent e) {
            handleEvent(e);
        }


    }

    /**
     * A Document View for embedded MapleSim components on Printers
     */
    public class ECPrintView extends VmDocumentView {

        private static final long serialVersionUID = 8206531976925778280L;
        private WmiPrinterView printView;

        public ECPrintView(VmDocumentModel model, WmiPrinterView printView) {
            super(model);
            this.printView = printView;
        }

        /**
         * Printing uses the printer view's transform instead of the transform of this view.
         */
        public AffineTransform getOriginalTransform() {
            return this.printView.getOriginalTransform();
        }
    }


}
