/*
 * Renames a component by editing its node in place in the model tree palette, then applies the new
 * name to the document model. The action makes the tree editable, attaches a
 * ModelTreeCellEditorListener for the selected node and starts editing; the static _isEditing
 * flag, set afterwards, tells the listener an edit is pending so a stop is processed once. On
 * stop, the listener builds the qualified name under the icon's read lock, then under the
 * document's write lock validates the typed name, swaps the registered names, renames the icon and
 * refreshes the navigation toolbar and parameter inspector; a rejected name restores the node's
 * display name.
 */
package com.tallezo.visualmodeling.controller.palettes;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.components.projectmanager.VmModelTreePalette;
import com.tallezo.visualmodeling.components.projectmanager.VmProjectManagerPaletteStackPanel;
import com.tallezo.visualmodeling.controller.VmNameValidator;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.event.ActionEvent;

import javax.swing.JTree;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreePath;

public class VmRenameComponent extends VmPaletteActionListener
{
    public static final String RESOURCE_DIR = "com.tallezo.visualmodeling.components.resources";
    /**
     * Loaded once when the class initialises; supplies the label passed to document.update after a
     * rename.
     */
    private static WmiResourcePackage _InspectorPkg = WmiResourcePackage.getResourcePackage(RESOURCE_DIR + ".Inspector");
    /**
     * Shared by every instance and listener: true from the start of an edit until the first stop
     * or cancel clears it.
     */
    private static boolean _isEditing = false;

    /**
     * The constructor.
     */
    public VmRenameComponent(VmDockPanel dockPanel)
    {
        super(dockPanel);
    }

    /**
     * Make the selected component editable.
     */
    public void actionPerformed(ActionEvent ae)
    {
        // Uses the dock panel handed to the constructor; any missing palette, tree or selection
        // ends the action without editing.
        VmProjectManagerPaletteStackPanel paletteStackPanel = _dockPanel.getProjectPaletteStackPanel();
        if (paletteStackPanel != null) {
            VmModelTreePalette palette = (VmModelTreePalette)paletteStackPanel.getPaletteOfType(VmModelTreePalette.class);
            if (palette != null) {
                JTree tree = palette.getTreeComponent();
                if (tree != null) {
                    TreePath path = tree.getSelectionPath();
                    if (path != null) {
                        // JTree only starts editing a path when the tree is editable, so this must
                        // come before startEditingAtPath.
                        tree.setEditable(true);
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                        if (node != null) {
                            // The cast assumes each node of this tree holds a
                            // VmModelTreeUserObject.
                            VmModelTreePalette.VmModelTreeUserObject treeUserObject = (VmModelTreePalette.VmModelTreeUserObject)node.getUserObject();
                            TreeCellEditor editor = tree.getCellEditor();
                            if (treeUserObject != null && editor != null) {
                                // The listener records the node's display name now, before the
                                // edit changes it, so the original name is still known when
                                // editing stops.
                                editor.addCellEditorListener(new ModelTreeCellEditorListener(tree, treeUserObject));
                            }
                            tree.startEditingAtPath(path);
                            // Set after editing starts; until then editingStopped ignores stop
                            // events.
                            _isEditing = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * This class listens for stop-editing events from the JTree and uses the new string value to rename the specified
     * component.
     */
    private class ModelTreeCellEditorListener implements CellEditorListener
    {
        private JTree _tree;
        private VmModelTreePalette.VmModelTreeUserObject _object;
        /**
         * Display name before the edit; used to unregister the old name, match it in the
         * navigation path and restore it when the new name is rejected.
         */
        private String _originalName;

        public ModelTreeCellEditorListener(JTree tree, VmModelTreePalette.VmModelTreeUserObject object)
        {
            super();
            this._tree = tree;
            this._object = object;
            this._originalName = object.getDisplayName();
        }

        public void editingCanceled(ChangeEvent e)
        {
            // A cancelled edit only makes the tree read-only again and clears the flag; no name
            // changes.
            _tree.setEditable(false);
            _isEditing = false;
        }

        public void editingStopped(ChangeEvent e)
        {
            // Avoid processing the same edit twice.
            if (_isEditing) {
                _tree.setEditable(false);
                _isEditing = false;
                TreeCellEditor editor = _tree.getCellEditor();
                if (editor != null) {
                    // The cast assumes the tree's editor yields a String.
                    String stringValue = (String)editor.getCellEditorValue();
                    String qualifiedName = stringValue;

                    // if the current name is qualified with '.' characters then keep its prefix
                    VmIconModel iconModel = _object.getIcon();
                    VmDocumentModel document = null;
                    // If the read lock cannot be taken, document stays null and the rename is
                    // skipped.
                    if (WmiModelLock.readLock(iconModel, true)) {
                        try {
                            String componentName = iconModel.getComponentName();
                            int lastDotIndex = componentName.lastIndexOf('.');
                            // Keeps everything up to the last dot: component "a.b.old" with typed
                            // "new" gives "a.b.new". With no dot, or a dot as the last character
                            // as in "old.", the typed text is used unchanged.
                            if ((lastDotIndex > -1) && lastDotIndex < (componentName.length() - 1)) {
                                qualifiedName = componentName.substring(0, lastDotIndex + 1) + stringValue;
                            }
                            // The document is found through the icon's submodel while the read
                            // lock is held; an exception here leaves it null.
                            document = (VmDocumentModel)iconModel.getSubmodel().getDocument();
                        } catch (Exception ex) {
                            WmiErrorLog.log(ex);
                        } finally {
                            WmiModelLock.readUnlock(iconModel);
                        }
                    }

                    // The write lock covers validation, registration, renaming and the update, and
                    // is released in the finally block.
                    if (document != null && WmiModelLock.writeLock(document, true)) {
                        try {
                            // Refresh the registered name set to make sure it's up-to-date.
                            document.refreshReservedNames();

                            // If the new name is acceptable, register it and rename the component
                            if (VmNameValidator.acceptComponentName(stringValue, iconModel, true)) {
                                // Validation and registration use the bare typed name, while the
                                // icon receives the qualified name.
                                document.registerComponentName(stringValue);
                                if (iconModel != null) {
                                    iconModel.setComponentName(qualifiedName);

                                    // Remove the old name from the registered names and update the document
                                    document.unregisterComponentName(_originalName);
                                    // The label passed to update comes from the Inspector resource
                                    // package.
                                    document.update(_InspectorPkg.getStringForKey("VmInspector.UpdateComponentName.menuitem"));

                                    // If the subsystem name was changed while it's current view is active, then
                                    // the navigation toolbar should reflect the change.
                                    VmNavigationToolbar navBar = VisualModelerFrameWindow.getNavigationToolbar();
                                    if (navBar != null) {
                                        String navCompName = navBar.getActiveComponentPath();
                                        int lastDotIndex = navCompName.lastIndexOf(".");
                                        // Only paths with a dot after the first character count as
                                        // qualified: "Top.Sub.old" with original "old" and typed
                                        // "new" becomes "Top.Sub.new"; an unqualified path equal
                                        // to the original is replaced outright.
                                        if (lastDotIndex > 0) {
                                            // The component name is qualified with '.' characters - must get the trailing component
                                            String partialName = navCompName.substring(lastDotIndex + 1);
                                            if (partialName.equals(_originalName)) {
                                                String newPartialName = navCompName.substring(0, lastDotIndex + 1) + stringValue;
                                                navBar.setComponent(newPartialName);
                                            }
                                        } else if (navCompName.equals(_originalName)) {
                                            navBar.setComponent(stringValue);
                                        }
                                    }

                                    // finally - update the parameter inspector of the active document view,
                                    // which may display the 'component name' parameter
                                    VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
                                    WmiMathDocumentView documentView = WmiMathDocumentView.getActiveDocumentView();

                                    // Only a VmDocumentView gets its parameter inspector
                                    // refreshed; other active views are left alone.
                                    if (documentView instanceof VmDocumentView) {
                                        dockPanel.notifyParameterInspector((VmDocumentView)documentView, iconModel);
                                    }
                                }
                            } else {
                                // Something was wrong with the string input. Reset the name to be the original.
                                TreePath path = _tree.getSelectionPath();
                                // The current tree selection decides which node is reverted.
                                DefaultMutableTreeNode node = (DefaultMutableTreeNode)path.getLastPathComponent();
                                if (node != null) {
                                    // Revert to the original name
                                    VmModelTreePalette.VmModelTreeUserObject nodeObject = (VmModelTreePalette.VmModelTreeUserObject)node.getUserObject();
                                    // Only the node's display name is restored; the icon model and
                                    // the registered names stay as they were.
                                    nodeObject.setDisplayName(_originalName);
                                }
                            }
                        } catch (WmiNoReadAccessException ex) {
                            // Access exceptions are logged; the finally block still releases the
                            // write lock.
                            WmiErrorLog.log(ex);
                        } catch (WmiNoWriteAccessException ex) {
                            WmiErrorLog.log(ex);
                        } catch (WmiNoUpdateAccessException ex) {
                            WmiErrorLog.log(ex);
                        } finally {
                            WmiModelLock.writeUnlock(document);
                        }
                    }
                }
            }
        }
    }
}
