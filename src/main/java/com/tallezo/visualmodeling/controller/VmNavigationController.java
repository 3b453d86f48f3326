package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import javax.swing.SwingUtilities;

/**
 * The navigation controller is responsible for controlling the active document
 * view. It is called upon when the tree navigation panel requests an active
 * document update.
 */

public class VmNavigationController {

    /*
     * The VmDocumentView instance to control navigation on.
     */
    private VmDocumentView _docView = null;

    /**
     * The active component's full path
     */
    private String _activeComponent = null;

    /**
     * Create a new instance of VmNavigationController for the specified
     * document view
     * 
     * @param docView
     *            The document view to control navigation for
     */
    public VmNavigationController(VmDocumentView docView) {
        _docView = docView;
    }

    public void setActiveDocumentView(VmDocumentView docView) {
        _docView = docView;
    }

    /**
     * Updates the current active component
     * 
     * @param componentPath
     *            The path to the component to set as active
     * 
     * @return true if the active component was found, otherwise false
     */
    public boolean updateActiveComponent(String componentPath) {
        boolean success = false;

        if (_docView != null) {
            VmDocumentModel docModel = (VmDocumentModel)_docView.getModel();
            if (docModel != null) {
                // we may have to update the selection in the model browser
                // requiring a write lock.
                WmiModelLock.writeLock(docModel, true);
                try {
                    VmSubmodel subModel = findSubmodel(componentPath);

                    if (subModel != null) {
                        success = true;
                        // Get the index of the document corresponding to this submodel.  This is the tab index that needs to be selected
                        int index = docModel.indexOf(subModel);
                        // The view is switched only when the submodel is a tab and not already
                        // active, which avoids redundant layer resets.
                        if (index >= 0 && _docView.getActiveModel() != subModel) {
                            _docView.setActiveModel(index);
                            // Records open on layer 2, everything else on layer 0.
                            if (subModel.isRecord()) {
                                _docView.setActiveLayer(2);
                            } else {
                                _docView.setActiveLayer(0);
                            }
                        }
                    }
                } catch (WmiNoReadAccessException nrae) {
                    WmiErrorLog.log(nrae);
                } catch (WmiNoWriteAccessException nwae) {
                    WmiErrorLog.log(nwae);
                } finally {
                    WmiModelLock.writeUnlock(docModel);
                }
            }
        }

        // The project palette is updated only for views inside the main frame window, and even
        // when no submodel was found.
        if (_docView != null && SwingUtilities.getWindowAncestor(_docView) == VisualModelerFrameWindow.getInstance()) {
            VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
            if (dockPanel != null) {
                VmProjectManagerPaletteStackPanel projPanel = dockPanel.getProjectPaletteStackPanel();
                if (projPanel != null) {
                    projPanel.updateActiveComponent(componentPath);
                }
            }
        }

        return success;
    }

    /**
     * Retrieves the submodel that the specified path corresponds to if one is
     * available.
     * 
     * @param componentPath
     *            The full component path to get the submodel for
     * 
     * @return The VmSubmodel instance for the specified path, if one exists,
     *         otherwise null
     */
    public VmSubmodel findSubmodel(String componentPath) {
        VmSubmodel submodel = null;
        if (_docView != null) {
            // find the appropriate model and submodel that corresponds with
            // provided full name
            VmDocumentModel docModel = (VmDocumentModel)_docView.getModel();

            WmiModelLock.readLock(docModel, true);
            try {
                // Initially the model will be the root model. 
                submodel = docModel.getSubmodel(VmNavigationToolbar.getMain(_docView));
                if (submodel != null) {
                    // A null path falls back to the stored active component and then to the root
                    // submodel.
                    String cpath = componentPath != null ? componentPath : _activeComponent;
                    if (cpath == null) {
                        cpath = "";
                    }

                    // parse the components list from the provided path so 
                    // iterate until the submodel corresponding to whole path
                    // is found
                    int dotIndex = cpath.indexOf(".");
                    // Each dotted segment names a component whose model is the next submodel. For
                    // "a.b.c", "a" and "b" are walked here and "c" is resolved below. A leading
                    // '.' gives dotIndex 0 and skips the walk.
                    while (dotIndex > 0) {
                        VmIconModel icon = getComponent(submodel, cpath.substring(0, dotIndex));
                        String modelName = icon != null ? icon.getModelName() : null;
                        // A missing icon or model name turns the result null, which is what the
                        // caller gets.
                        submodel = modelName != null ? docModel.getSubmodel(modelName) : null;
                        if (submodel != null) {
                            cpath = cpath.substring(dotIndex + 1);
                            dotIndex = cpath.indexOf(".");
                        } else {
                            // nothing to do here, we couldn't find the parent
                            // submodel which has to exist at this point
                            break;
                        }
                    }
                    // When the walk broke early, submodel is null here and getComponent returns
                    // null, so the result stays null.
                    if (cpath.length() > 0) {
                        VmIconModel icon = getComponent(submodel, cpath);
                        String modelName = icon != null ? icon.getModelName() : null;
                        submodel = modelName != null ? docModel.getSubmodel(modelName) : null;
                    }
                }
            } catch (WmiNoReadAccessException nrae) {
                WmiErrorLog.log(nrae);
            } finally {
                WmiModelLock.readUnlock(docModel);
            }
        }

        return submodel;
    }

    private VmIconModel getComponent(VmSubmodel model, String componentName) throws WmiNoReadAccessException {
        VmIconModel icon = null;
        if (model == null) {
            return icon;
        }

        VmDiagramModel diagramModel = model.getDiagramCanvas();
        int childCount = diagramModel.getChildCount();

        for (int i = 0; i < childCount; i++) {
            WmiModel child = diagramModel.getChild(i);
            if (child instanceof VmIconModel) {
                icon = (VmIconModel)child;
                String name = icon.getComponentName();
                // Only the part after the last dot of a component name is compared, so path
                // segments match short names.
                int index = name.lastIndexOf(".");
                if (index > 0) {
                    name = name.substring(index + 1);
                }
                if (componentName.equals(name)) {
                    return icon;
                }
            }
        }
        return null;
    }
}
