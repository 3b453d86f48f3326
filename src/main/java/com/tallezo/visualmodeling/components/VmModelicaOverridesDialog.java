/*
 * Builds a dialog that shows the Modelica parameter or state-variable overrides of one diagram
 * icon or of a whole submodel, as nested groups with value fields and unit lists. The inner
 * document first walks the submodel's diagram depth-first and records each component and property
 * under its dotted full name in a parent-to-children map. It then prunes branches that lead to no
 * property of the chosen category and turns the surviving tree into inspector group, field and
 * list models. Existing overrides are read from the icon and applied to copies of the properties,
 * and fields that still show defaults are colored with DEFAULTS_COLOR. When the dialog is opened
 * for an icon, its lifetime is bracketed by an undoable edit that dispose() closes.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListProxyModel;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorDocumentView;
import com.tallezo.visualmodeling.components.inspectors.view.VmInspectorEditFieldView;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * Holds either an icon or a submodel, one per constructor, with the other field left null; most of
 * the code checks _icon first and falls back to _submodel.
 */
public class VmModelicaOverridesDialog extends VmDialog {

    private static final long serialVersionUID = -7053426544493668705L;
    /**
     * Preferred size of the scroll pane that holds the overrides document; the dialog is packed
     * around it and cannot be resized.
     */
    private static final Dimension PREFERRED_TREE_SIZE = new Dimension(600, 400);
    /**
     * Color for value fields and unit entries that show inherited defaults rather than an override
     * on this component.
     */
    private static final Color DEFAULTS_COLOR = Color.BLUE;
    /**
     * Label of the undoable edit opened by the icon constructor, read once from the parameter
     * inspector's resources.
     */
    private static final String undoName;
    /**
     * Loaded lazily from the Components resources on first use and then shared by every dialog
     * instance.
     */
    private static String NO_OVERRIDES_MESSAGE = null; 
    
    static {
        undoName = VmParameterInspector.getResources().getStringForKey("undo_apply_override");
    }
    
    /**
     * Cache from a property type string to its units, shared by all dialogs and never cleared; a
     * type with no units maps to an empty list, so its lookup is not repeated.
     */
    private static Map<String, List<VmParameterResources.ModelicaUnit>> _unitMap = new HashMap<String, List<VmParameterResources.ModelicaUnit>>();
    
    /**
     * Component whose overrides are shown; null when the dialog was opened on a submodel.
     */
    private VmIconModel _icon;
    private VmSubmodel _submodel;
    /**
     * Chooses between parameters and state variables during tree building, pruning, label lookup
     * and field creation.
     */
    private Category _category;
    /**
     * Existing overrides on the icon, keyed by each override's own name; filled in buildTreeModel
     * and looked up in createGroups by full dotted key, with .start appended for state variables.
     */
    private Map<String, VmSubmodel.VmModelProperty> _overridesMap;
    private VmOverridesDocument _docView;
    private JScrollPane _treeScrollPane;
    /**
     * Stateless test shared by all instances and passed to VmModelOverrideTools.hasDisplayContent
     * when parameters are filtered.
     */
    private static FilteringContentVisitor VISITOR = new FilteringContentVisitor();
    
    public enum Category { Parameter, Variable, Defunct };
    
    /**
     * Construct the dialog.
     */
    public VmModelicaOverridesDialog(VmIconModel model, Category category) {
        super(VisualModelerFrameWindow.getInstance());
        _icon = model;
        // Opens a named undoable edit that dispose() ends, so the whole time this dialog is open
        // falls inside that one edit.
        _icon.getDocument().startUndoableEdit(undoName);
        _category = category;
        _overridesMap = new HashMap<String, VmSubmodel.VmModelProperty>();
        // _icon, _category and _overridesMap are assigned before layoutDialog() because the
        // overrides document reads them as soon as it is constructed.
        layoutDialog();
    }
    
    /**
     * Keeps the dialog at the size pack() gives it around the fixed-size scroll pane.
     */
    protected boolean makeResizable() {
        return false;
    }

    /**
     * Construct the dialog.
     */
    public VmModelicaOverridesDialog(VmSubmodel submodel, Category category) {
        super(VisualModelerFrameWindow.getInstance());
        _submodel = submodel;
        _category = category;
        _overridesMap = new HashMap<String, VmSubmodel.VmModelProperty>();
        layoutDialog();
    }

    /**
     * Resource bundle path given to VmDialog; addNoOverridesFoundMessage loads the same bundle by
     * name.
     */
    protected String getResourcePath() {
        return "com.tallezo.visualmodeling.components.resources.Components";
    }

    /**
     * Constructing VmOverridesDocument builds its whole tree at once, so the dialog's icon or
     * submodel, category and overrides map must already be set when this runs.
     */
    protected void addComponents() {
        setLayout(new BorderLayout());
        Container contentPane = getContentPane();
        
        JPanel tableScrollPanel = new JPanel();
        _docView = new VmOverridesDocument();
        _treeScrollPane = createScrollPane(_docView);
        
        tableScrollPanel.add(_treeScrollPane);
        contentPane.add(tableScrollPanel, BorderLayout.CENTER);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(createOKButton());
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        pack();
    }
    
    /**
     * The viewport is painted white and opaque, so the area around the document matches a white
     * background instead of the default panel color.
     */
    private JScrollPane createScrollPane(Component component) {
        JScrollPane scrollPane = new JScrollPane(component);
        scrollPane.setPreferredSize(PREFERRED_TREE_SIZE);
        JViewport viewPort = scrollPane.getViewport();
        viewPort.setBackground(Color.WHITE);
        viewPort.setOpaque(true);
        return scrollPane;
    }
    
    @Override
    protected void okAction() {
        // Clears the active edit field document before the dialog closes, so no field of this
        // document stays registered as active.
        VmInspectorEditFieldView.resetActiveDocument();
        super.okAction();
        
        // The dock panel is refreshed after closing so its inspector reflects overrides changed in
        // this dialog; nothing happens when there is no dock panel.
        VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
        if (dockPanel != null) {
            dockPanel.invalidateInspector();
            dockPanel.notifyParameterInspector(VisualModelerFrameWindow.getActiveDocument(), _icon);
        }
        
    }
    
    @Override
    public void dispose() {
        // Only the icon constructor starts an undoable edit
        if (_icon != null) {
            _icon.getDocument().endUndoableEdit();
        }
        super.dispose();
    }
    
    
    /**
     * Treats a non-null icon as having display content only when isSubsysOrDfp is false for it; a
     * null icon never has display content.
     */
    private static class FilteringContentVisitor implements VmModelOverrideTools.VmIconContentVisitor {

        public boolean hasDisplayContent(VmIconModel icon) throws WmiNoReadAccessException {
            boolean result = false;
            if (icon != null) {
                result = !VmModelOverrideTools.isSubsysOrDfp(icon);
            }
            return result;
        }        
    }
    
    
    /**
     * Inspector document that builds all of its content once, in the constructor, from the
     * enclosing dialog's icon or submodel and category.
     */
    protected class VmOverridesDocument extends VmInspectorDocumentView {

        private static final long serialVersionUID = -8889767284503910418L;
        /**
         * Memo of resolveClass results keyed by dotted component name; the empty string records a
         * name that could not be resolved.
         */
        private Map<String, String> _classNameMap = new HashMap<String, String>();
        
        protected VmOverridesDocument() {
            super();
            buildTreeModel();
        }

        /**
         * Runs in three phases: gather the raw component tree under a read lock on the source
         * document, prune it to branches that end in a property of the chosen category, then build
         * the display models under a write lock on this document.
         */
        private void buildTreeModel() {
            
            // With neither an icon nor a submodel there is nothing to gather, and the document
            // stays empty without even the no-overrides message.
            if (_icon == null && _submodel == null) {
                return;
            }
            
            // Tree children are stored in a map of name->list<String> i.e. parentName -> childrenNames (up to a full,
            // qualified node name).
            Map<String, List<String>> tree = new TreeMap<String, List<String>>();
            
            // These maps are keyed on a fully qualify model/submodel name, and no relative names.  Needed for building
            // the actual fields.
            Map<String, VmSubmodel.VmModelParameter> parameterNodes = new HashMap<String, VmSubmodel.VmModelParameter>();
            Map<String, VmSubmodel.VmModelStateVariable> stateNodes = new HashMap<String, VmSubmodel.VmModelStateVariable>();   
            
            // use document of the Icon, or of the aggregating submodel if this tree is related to a submodel
            VmDocumentModel document = _icon != null ? (VmDocumentModel)_icon.getDocument() :
                (VmDocumentModel)_submodel.getDocument();
            // Only when the read lock is granted is the tree gathered; otherwise the maps stay
            // empty, the root list is pruned away, and the no-overrides message is shown.
            if (WmiModelLock.readLock(document, true)) {
                try {
                    VmSubmodel submodel = null;
                    
                    if (_icon != null) {
                        if (!VmModelOverrideTools.isSubsysOrDfp(_icon)) {  // Calculate overrides for a solver component
                            // The Parameter category reads parameter overrides and any other
                            // category reads variable overrides; a later entry with the same name
                            // replaces an earlier one in the map.
                            List<VmSubmodel.VmModelProperty> overrides = (_category == Category.Parameter)
                                ? VmModelOverrideTools.extractParameterOverrides(_icon)
                                : VmModelOverrideTools.extractVariableOverrides(_icon);
                            if (overrides != null) {
                                for (VmSubmodel.VmModelProperty property : overrides) {
                                    String name = property.getName();
                                    _overridesMap.put(name, property);
                                }
                            }
                        }
                        
                        // Even for an icon where isSubsysOrDfp is true, whose overrides are not
                        // collected, the tree is still built from the submodel named by the icon's
                        // model name.
                        submodel = document.getSubmodel(_icon.getModelName());
                    }
                    else {
                        submodel = _submodel;
                    }
                    
                    if (submodel != null) {
                        // The root key is the empty string, and filtering on display content is
                        // turned on only for the Parameter category.
                        addTreeNodes(tree, parameterNodes, stateNodes, "", submodel, _category == Category.Parameter);
                    }
                    
                } catch (WmiNoReadAccessException wmiNoRead) {
                    WmiErrorLog.log(wmiNoRead);
                } finally {
                    WmiModelLock.readUnlock(document);
                }
            }
            
            Set<String> parameterKeys = parameterNodes.keySet();
            Set<String> stateKeys = stateNodes.keySet();

            // Valid fields during tree creation
            Set<String> desiredNodes = new HashSet<String>();
            // pruneTree adds every node it removes to this set, so a parent can drop those names
            // from its own child list.
            HashSet<String> deletedNodes = new HashSet<String>();
            // Only property nodes of the shown category are desired; a component node survives
            // only if some descendant is desired.
            if (_category == Category.Variable) {
                desiredNodes.addAll(stateKeys);
            } else {
                desiredNodes.addAll(parameterKeys);
            }
            
            // Remove entries that do not lead to a desired node
            pruneTree(tree, desiredNodes, deletedNodes, "");
            
            
            // The group models go into this document's own model, which is separate from the
            // source document locked above.
            WmiMathDocumentModel docModel = (WmiMathDocumentModel)getModel();
            WmiModelLock.writeLock(docModel, true);
            try {
                // Pruning removes the root key when nothing desired is left below it, so a null or
                // empty root list means there is nothing of this category to show.
                List<String> rootNodes = tree.get("");
                if (rootNodes != null && rootNodes.size() > 0) {
                    // The property map for the shown category is passed so createGroups can tell
                    // property keys from component keys.
                    createGroups(tree, (_category == Category.Variable ? stateNodes : parameterNodes), rootNodes, docModel);
                    // For every group that was created, were any rows actually created?
                    removeEmptyGroups(docModel);
                } else {
                    // Report that no overrides were found
                    addNoOverridesFoundMessage(docModel);
                }
                // update(null) runs once, after every group, field or message has been added or
                // removed.
                docModel.update(null);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(docModel);
            }
        }

        /**
         * Adds a text element indicating to the user that no overrides were found.
         */
        private void addNoOverridesFoundMessage(WmiMathDocumentModel docModel) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            // A null document is ignored and nothing is added.
            if (docModel != null) {
                // The message text is loaded on first use and reused by later dialogs through the
                // static field.
                if (NO_OVERRIDES_MESSAGE == null) {
                    WmiResourcePackage resources = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.components.resources.Components");
                    NO_OVERRIDES_MESSAGE = resources.getStringForKey("No_Overrides_Found_Label");
                }
                WmiTextModel text = new WmiTextModel(docModel, NO_OVERRIDES_MESSAGE);
                WmiFontAttributeSet attributeSet = (WmiFontAttributeSet)text.getAttributes();
                // The font size is applied by reading the text's attribute set, changing it and
                // setting it back on the text.
                attributeSet.setSize(18);
                text.setAttributes(attributeSet);
                docModel.appendChild(text);
            }
        }

        /**
         * Post-order pruning: a node is removed and recorded in deletedNodes when it is not
         * desired and, after its children are pruned, has none left; desired children are not
         * descended into, so anything below them is kept. Example: with {'' -> [A], A -> [A.x,
         * A.B], A.B -> [A.B.y]} and desired {A.x}, A.B.y has no entry and is deleted, then A.B is
         * emptied and deleted, and A keeps [A.x].
         */
        private void pruneTree(Map<String, List<String>> tree, Set<String> desiredNodes, Set<String> deletedNodes, String node) {
            List<String> children = tree.get(node);
            if (children != null) {
                // Iterate backwards so removals do not shift unvisited entries
                for (int i = children.size() - 1 ; i >= 0; i--) {
                    String child = children.get(i);
                    
                    // Prune all deleted nodes and decide if it itself is to be deleted.
                    if (!desiredNodes.contains(child)) {
                        pruneTree(tree, desiredNodes, deletedNodes, child);
                    }
                    // deletedNodes is the only signal back from the recursion, so the child's
                    // entry is removed from this list here rather than inside the recursive call.
                    if (deletedNodes.contains(child)) {
                        children.remove(i);
                    }
                }
                // This also removes the root key when nothing remains below it, which
                // buildTreeModel reads as no overrides found.
                if (children.size() == 0 && !desiredNodes.contains(node)) {
                    tree.remove(node);
                    deletedNodes.add(node);
                }
            } else if (!desiredNodes.contains(node)) {
                // This node has no children and it isn't a desired node.  Remove.
                tree.remove(node);
                deletedNodes.add(node);
            }
        }

        /**
         * Removes childless composite models bottom-up, scanning from the last child so removals
         * do not shift children still to be visited. Property sections whose rows went into a
         * shared flat group in createGroups end up empty and are removed here; a childless
         * composite with no parent, such as the top document, stays.
         */
        private void removeEmptyGroups(WmiCompositeModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException {
            
            // depth first traversal
            for (int i = parent.getChildCount() - 1; i >= 0; i--) {
                WmiModel child = parent.getChild(i);
                if (child instanceof WmiCompositeModel) {
                    removeEmptyGroups((WmiCompositeModel)child);
                }
            }
            
            if (parent.getChildCount() == 0) {
                WmiCompositeModel model = parent.getParent();
                if (model != null) {
                    try {
                        model.removeChild(parent);
                    } catch (WmiModelIndexOutOfBoundsException e) {
                        WmiErrorLog.log(e);
                    }
                }
            }
        }
        
        /**
         * Turns one child list of the pruned tree into models under parent: component keys become
         * collapsible, indented sections with a read-only label, and property keys become
         * horizontal rows of label, value field and optional units field. Consecutive property
         * siblings share one flat group that sits inside the first one's section, and the sections
         * of the others are left empty for removeEmptyGroups.
         */
        private void createGroups(Map<String, List<String>> tree,
                Map<String, ? extends VmSubmodel.VmModelProperty> parameterNodes,
                Collection<String> rootNodes, WmiCompositeModel parent)
                throws WmiNoWriteAccessException, WmiNoReadAccessException {
            // Source document used only to resolve display labels; the models created below belong
            // to the parent's document.
            VmDocumentModel document = (VmDocumentModel)(_icon != null ? _icon.getDocument() : _submodel.getDocument());
            VmInspectorGroupModel groupForFlatFields = null;
            if (rootNodes != null) {
                WmiMathDocumentModel docModel = parent.getDocument();
                for (String key : rootNodes) {
                    // Groups are used for hierarchical display.  Sub groups are needed for both displaying name and units as
                    // well as name only.  These are contained by a big area group that vertically layouts out the grid and sub-group
                    // elements.
                    VmInspectorGroupModel sectionGroup = new VmInspectorGroupModel(docModel);
                    if (!parameterNodes.containsKey(key)) {
                        sectionGroup.addAttribute("collapseable", true);
                        sectionGroup.addAttribute("drawlines", true);
                        sectionGroup.addAttribute("collapsed", true);
                        sectionGroup.addAttribute("left", 15);
                        // Resetting here makes properties that follow a component start a new flat
                        // group placed after that component's section, so the display order
                        // follows the tree order.
                        groupForFlatFields = null;
                    }
                    parent.appendChild(sectionGroup);

                    String componentLabel = getDisplayLabel(document, key);

                    VmInspectorEditFieldModel labelField = new VmInspectorEditFieldModel(docModel);
                    labelField.setValue(componentLabel);
                    labelField.addAttribute("editable", false);                    
                    if (parameterNodes.containsKey(key)) {
                        labelField.addAttribute("width", 100);
                        
                        // The flat group is appended to this section before any row exists; this
                        // property's row and the rows of later siblings in the same run are added
                        // to it at the end of this branch.
                        if (groupForFlatFields == null) {
                            groupForFlatFields = new VmInspectorGroupModel(docModel);
                            sectionGroup.appendChild(groupForFlatFields);                            
                        }
                        VmInspectorGroupModel linearGroup = new VmInspectorGroupModel(docModel);
                        linearGroup.addAttribute("orientation", "horizontal");
                        linearGroup.addAttribute("Justification", "inline");
                        linearGroup.addAttribute("left", 5);
                        linearGroup.addAttribute("gap", 5);
                        linearGroup.appendChild(labelField);
                        
                        VmSubmodel.VmModelProperty prop = parameterNodes.get(key);
                        
                        String overrideKey = key;
                        if (_category == Category.Variable) {
                            // State overrides are keyed on the start attribute
                            overrideKey += ".start";
                        }
                        VmSubmodel.VmModelProperty override = _overridesMap.get(overrideKey);
                        // valueDag and unitsDag stay null when the property has no override, and
                        // only a VmModelOverride entry can supply units.
                        Dag valueDag = override != null ? override.getValue() : null;
                        Dag unitsDag = (override instanceof VmSubmodel.VmModelOverride) ? ((VmSubmodel.VmModelOverride)override).getUnits() : null;
                        
                        if (prop != null) {
                            // Read the default value out of the entry and add a widget
                            // Add an edit field, or combo box
                            WmiModel model = (_icon != null) ? _icon : _submodel;
                            VmDocumentModel model_document = (VmDocumentModel)model.getDocument();
                            WmiModel field_model = null;
                            WmiModelLock.readLock(model_document, true);
                            try {
                                VmModelOverrideUpdateListener listener = new VmModelOverrideUpdateListener(model, key, "value", null, null, _category);
                                // Parameter and state-variable properties are replaced by their
                                // createCopy() result before setName, setValue and the units are
                                // applied; any other property type is changed in place.
                                if (prop instanceof VmSubmodel.VmModelParameter) {
                                    VmSubmodel.VmModelParameter copy = ((VmSubmodel.VmModelParameter)prop).createCopy();
                                    prop = copy; 
                                } else if (prop instanceof VmSubmodel.VmModelStateVariable) {
                                    VmSubmodel.VmModelStateVariable copy = ((VmSubmodel.VmModelStateVariable)prop).createCopy();
                                    prop = copy;
                                }
                                // The full dotted key becomes the name, so a parameter k under
                                // component a.b is named a.b.k.
                                prop.setName(key); // will replace the short, cryptic name
                                
                                // Add overrides to property copy
                                if (valueDag != null) {
                                    prop.setValue(valueDag);
                                }
                                if (unitsDag != null) {
                                    // State variables take the display unit through
                                    // setDisplayUnit, and other properties take it through the
                                    // generic displayunit entry.
                                    if (prop instanceof VmSubmodel.VmModelStateVariable) {
                                        ((VmSubmodel.VmModelStateVariable)prop).setDisplayUnit(unitsDag);
                                    } else {
                                        prop.set("displayunit", unitsDag);
                                    }
                                }
                                // The field is created from the modified copy, so it starts from
                                // the override value and units where these exist, and the listener
                                // built for this key and its value is attached.
                                field_model = VmComponentBuilder.createEditField(docModel, model_document, prop, null, listener);
                            } finally {
                                WmiModelLock.readUnlock(model_document);
                            }
                            
                            // field_model may be an edit field or a list.
                            // Will be set to a default color if there was no override for this property.
                            if (field_model != null) {
                                // Default coloring applies only when there is no value override,
                                // so a units-only override still leaves the value field colored;
                                // for a list only the selected item is colored, and nothing is
                                // colored when the selected index is negative.
                                if (valueDag == null) {
                                    if (field_model instanceof VmInspectorEditFieldModel) {
                                        VmComponentBuilder.setColor(field_model, DEFAULTS_COLOR);
                                    } else if (field_model instanceof VmInspectorListModel) {
                                        VmInspectorListModel listField = (VmInspectorListModel)field_model;
                                        int index = listField.getSelectedIndex();
                                        if (index >= 0) {
                                            VmComponentBuilder.setColor(listField.getChild(index), DEFAULTS_COLOR);
                                        }
                                    }
                                }
                                // Fixed widths of 100 for the label, 180 for the value and 80 for
                                // the units give every row the same columns.
                                field_model.addAttribute("width", 180);
                                linearGroup.appendChild(field_model);
                            }

                            // A units field is tried only when the property reports a type, and
                            // createUnitsField may still return null when no units are known for
                            // it.
                            String parameterType = prop.getType();
                            if (parameterType != null) {
                                // Either a value override or a units override keeps the selected
                                // units entry out of the default color.
                                boolean valueOverridden = valueDag != null || unitsDag != null;
                                WmiModel unitsList = createUnitsField(docModel, prop, valueOverridden);
                                
                                if (unitsList != null) {
                                    // Only a list gets the units listener, since a single-unit
                                    // field offers no choice to report.
                                    VmModelOverrideUpdateListener listener = new VmModelOverrideUpdateListener(model, key, "units", null, null, _category);
                                    if (unitsList instanceof VmInspectorListModel) {
                                        ((VmInspectorListModel)unitsList).addUpdateListener(listener);
                                    }
                                    
                                    // These values are somewhat hard coded here, and up a bit in createUnitsField
                                    unitsList.addAttribute("width", 80);
                                    unitsList.addAttribute("editable", false);
                                    unitsList.addAttribute("linebreak", "strict");
                                    linearGroup.appendChild(unitsList);
                                }
                            }
                        }
                        groupForFlatFields.appendChild(linearGroup);
                    } else {
                        sectionGroup.appendChild(labelField);
                    }
                    // Recurses into this key's own child list; when the key has no entry in the
                    // tree, tree.get returns null and the call does nothing.
                    createGroups(tree, parameterNodes, tree.get(key), sectionGroup);
                }
            }
        }
        

        /**
         * Builds the label for a tree key. A key that resolves to a component class is shown by
         * its formatted last segment; otherwise it is treated as a property of the component named
         * before the last dot. Example: for a.b.k, where a.b resolves to class C and C has
         * parameter k, the label comes from getParameterName(C, k). When neither path gives a
         * name, the raw last segment is used.
         */
        private String getDisplayLabel(VmDocumentModel document, String key) {
            String displayName = null;
            WmiModelLock.readLock(document, true);
            try {
                String className = resolveClass(document, key);
                if (className.equals("")) {
                    // An empty string means we don't recognize this child name.  Attempt to resolve as a property of a submodel.
                    int separatorIndex = key.lastIndexOf(".");
                    // Requiring separatorIndex > 0 excludes keys without a dot and keys whose only
                    // dot is the first character; these fall through to the raw-name fallback.
                    if (separatorIndex > 0) {
                        String qualifyingName = key.substring(0, separatorIndex);
                        className = resolveClass(document, qualifyingName);
                        String propertyName = key.substring(separatorIndex + 1);
                        VmSubmodel subModel = document.getSubmodel(className);
                        if (subModel != null) {
                            VmSubmodel.VmModelProperty prop = null;
                            String formattedName = null;
                            if (_category == Category.Parameter) {
                                prop = subModel.getParameter(propertyName);                                
                                if (prop != null) {
                                    formattedName = VmParameterResources.getParameterName(className, (VmSubmodel.VmModelParameter)prop);
                                }
                            } else if (_category == Category.Variable) {
                                prop = subModel.getState(propertyName);
                                if (prop != null) {
                                    formattedName = VmParameterResources.getVariableDisplayName(className, (VmSubmodel.VmModelStateVariable)prop);
                                }
                            }

                            if (formattedName != null) {
                                displayName = formattedName;
                            }
                        }
                    }
                } else {
                    int separatorIndex = key.lastIndexOf(".");
                    // For example, the key a.motor is formatted from motor, and a key without a
                    // dot is formatted whole.
                    String compName = separatorIndex > 0 ? key.substring(separatorIndex + 1) : key;
                    displayName = VmParameterResources.formatComponentName(compName);
                }

            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(document);
            }

            // Reached when the property or its submodel is not found, a formatter returns null, or
            // read access failed; for a.b.k this falls back to k.
            if (displayName == null) {
                displayName = key;
                int separatorIndex = displayName.lastIndexOf(".");
                if (separatorIndex > 0) {
                    displayName = displayName.substring(separatorIndex + 1);
                }
            }

            return displayName;
        }        

        /**
         * Looks up the class to which a name refers.
         * @param key the name to attempt to resolve into a class name
         * @return a class name or an empty string for those properties requiring a two element address (such as simple property on a submodel)
         */
        private String resolveClass(VmDocumentModel document, String key) throws WmiNoReadAccessException {
            // Results are memoized, with failures stored as the empty string, so each dotted name
            // is resolved at most once for this document view.
            String className = _classNameMap.get(key);
            if (className == null) {
                String fallbackModelName = null;
                int separatorIndex = key.lastIndexOf(".");
                String componentName = key;  // by default, they are the same
                // A dotted name is resolved relative to its parent's class, recursively: for
                // motor.shaft, motor is found in the top model's diagram, which gives its class,
                // and shaft is then found in that class's diagram.
                if (separatorIndex > 0) {
                    String parentKey = key.substring(0, separatorIndex);
                    fallbackModelName = resolveClass(document, parentKey);
                    componentName = key.substring(separatorIndex + 1);
                } else if (_icon != null) {
                    fallbackModelName = _icon.getModelName();
                } else if (_submodel != null) {
                    fallbackModelName = _submodel.getModelName();
                }
                
                if (fallbackModelName != null) {
                    VmSubmodel subModel = document.getSubmodel(fallbackModelName);
                    if (subModel != null) {
                        // The found icon supplies the class through its model name; only
                        // successful lookups are cached at this point.
                        VmIconModel icon = subModel.getDiagramCanvas().findComponent(componentName);
                        if (icon != null) {
                            className = icon.getModelName();
                            _classNameMap.put(key, className);
                        }
                    }
                }                
            }
            
            if (className == null) {
                // The empty string keeps us from having to repeatedly decode to determine the name does not exist
                _classNameMap.put(key, "");
                className = "";
            }
            return className;
        }
        
        /**
         * Depth-first walk over the icons on a submodel's diagram; other diagram children are
         * ignored. Each icon that passes the checks becomes a node under parentName, its own
         * parameters or state variables are added below it, and the submodel named by its model
         * name is then walked with the icon's full name as the new parent.
         */
        private void addTreeNodes(Map<String, List<String>> treeModel,
                Map<String, VmSubmodel.VmModelParameter> parameterNodes,
                Map<String, VmSubmodel.VmModelStateVariable> stateNodes, String parentName,
                VmSubmodel submodel, boolean filterOnDisplayableContent) throws WmiNoReadAccessException {
            
            VmDocumentModel document = (VmDocumentModel)submodel.getDocument();
            VmDiagramModel diagram = submodel.getDiagramCanvas();
            int childCount = diagram.getChildCount();
            
            for (int i = 0; i < childCount; i++) {
                WmiModel diagramChild = diagram.getChild(i);
                
                if (diagramChild instanceof VmIconModel) {
                    VmIconModel icon = (VmIconModel)diagramChild;                
                    String componentName = icon.getComponentName();
                    if (componentName != null) {
                        // Only the text after the last dot of the component name is kept, because
                        // the node's full name is rebuilt from parentName.
                        int separatorIndex = componentName.lastIndexOf('.');
                        if (separatorIndex > -1 && separatorIndex < componentName.length()) {
                            componentName = componentName.substring(separatorIndex + 1);
                        }
                    }
                    String modelName = icon.getModelName();
                    
                    // Scan displayable icons
                    boolean isDisplayableIcon = (_category == Category.Variable || !icon.isConnector());
                    // With filtering on, an icon for which hasDisplayContent returns false is
                    // skipped along with its whole subtree.
                    if (isDisplayableIcon && (!filterOnDisplayableContent || VmModelOverrideTools.hasDisplayContent(icon, VISITOR))) {
                        // The component node is added before its properties so it always appears
                        // in its parent's list; pruneTree removes it later if nothing desired lies
                        // below it.
                        addNode(treeModel, parentName, componentName);
                        String nodeName = (parentName.length() > 0) ? ( parentName + '.' + componentName) : componentName; 
                        // With filtering on, an icon where isSubsysOrDfp is true still gets a node
                        // and its model is still walked, but its own properties are not added.
                        if (!filterOnDisplayableContent || !VmModelOverrideTools.isSubsysOrDfp(icon)) {
                            // Scan for parameters and state variables defined directly on this icon
                            addTreeNodes(treeModel, parameterNodes, stateNodes, nodeName, icon);
                        }
                        
                        VmSubmodel child = (modelName != null) ? document.getSubmodel(modelName) : null;
                        if (child != null) {
                            // Depth-first traversal
                            addTreeNodes(treeModel, parameterNodes, stateNodes, nodeName, child, filterOnDisplayableContent);
                        }
                    }
                }
            }
        }
        
        /**
         * Adds the icon's parameters for the Parameter category, or the state variables from its
         * attribute set for any other category, as children of parentName, and records each one by
         * full name in the matching property map.
         */
        private void addTreeNodes(Map<String, List<String>> treeModel,
                Map<String, VmSubmodel.VmModelParameter> parameterNodes,
                Map<String, VmSubmodel.VmModelStateVariable> stateNodes, String parentName, VmIconModel icon)
                throws WmiNoReadAccessException {

            if (_category == Category.Parameter) {
                List<VmSubmodel.VmModelParameter> parameters = icon.getParameters();
                if (parameters != null) {
                    // for each parameter, add a tree node
                    for (VmSubmodel.VmModelParameter parameter : parameters) {
                        addNode(treeModel, parameterNodes, parentName, parameter);
                    }
                }
            } else {
                VmIconModel.VmIconAttributeSet attrs = (VmIconModel.VmIconAttributeSet) icon.getAttributesForRead();
                List<VmSubmodel.VmModelStateVariable> states = attrs.getState();
                if (states != null) {
                    for (VmSubmodel.VmModelStateVariable stateVariable : states) {
                        addNode(treeModel, stateNodes, parentName, stateVariable);
                    }
                }
            }
        }

        /**
         * For children maps, only records the full name.
         * @return full name of the added child
         */
        private String addNode(Map<String, List<String>> treeModel,
                String parentName, String nodeName) {
            
            // The parent's child list is created on first use, with the root list keyed by the
            // empty string. Example: parent a.b and name k give a.b.k, and parent '' with name
            // motor gives motor; a name added twice appears twice in the list.
            List<String> parentNode = treeModel.get(parentName);
            if (parentNode == null) {
                parentNode = new ArrayList<String>();
                treeModel.put(parentName, parentNode);
            }
            String fullName = (parentName.length() > 0) ? parentName + '.' + nodeName : nodeName;
            parentNode.add(fullName);
            return fullName;
        }
        
        /**
         * Adds a property node to the tree and records the property under its full name; with a
         * null table only the tree entry is made, and a second property with the same full name
         * replaces the first in the table.
         */
        private <T extends VmSubmodel.VmModelProperty> void addNode(
                Map<String, List<String>> treeModel,
                Map<String, T> propertyTable,
                String parentName, T property) {
            String fullName = addNode(treeModel, parentName, property.getName());
            if (propertyTable != null) {
                propertyTable.put(fullName, property);
            }
        }

        /**
         * Returns a read-only field for a type with exactly one unit, a proxy list with one entry
         * per unit for a type with several, or null for a type with none or when model access
         * fails; hadSpecificOverrides only decides whether the selected list entry gets the
         * default color.
         */
        private WmiModel createUnitsField(WmiMathDocumentModel docModel, VmSubmodel.VmModelProperty property, boolean hadSpecificOverrides) {
            WmiModel result = null;
            // This document is write-locked because the new field and list models are created in
            // it.
            WmiModelLock.writeLock(docModel, true);            
            try {
                // A temporary parameter is created so the type is converted on its own.
                String type = property.getType();
                // The cache key is the unconverted type string, while the units lookup below uses
                // the converted type.
                List<VmParameterResources.ModelicaUnit> unitsList = _unitMap.get(type);
                if (unitsList == null) {
                    List<VmParameterResources.ModelicaUnit> units = VmParameterResources.getUnits(new VmSubmodel.VmModelParameter("", type, null, "").getType());
                    unitsList = new ArrayList<VmParameterResources.ModelicaUnit>();
                    // The list is cached before it is filled and stays empty when getUnits returns
                    // null, so a type without units is looked up only once.
                    _unitMap.put(type, unitsList);  // Hard baked caching.
                    if (units != null) {
                        for (int i = 0; i < units.size(); i++) {
                            unitsList.add(units.get(i));
                        }
                    }
                }
                
                Dag displayUnit = property.getDisplayUnit();
                String selection = null;
                // The current display unit, if any, is compared by equals to each unit key to
                // choose the selected list entry.
                if (displayUnit != null) {
                    selection = displayUnit.getData();
                }
                
                // at least one units entry for this type
                if (unitsList != null && unitsList.size() > 0) {
                    if (unitsList.size() == 1) {
                        // A single units entry for this type
                        VmInspectorEditFieldModel unitField = new VmInspectorEditFieldModel(docModel);
                        // With a single unit, the display unit is not consulted and the one unit's
                        // MathML text is shown.
                        VmParameterResources.ModelicaUnit displayUnit2 = unitsList.get(0);
                        String displayName = displayUnit2.keyToMathML();
                        unitField.setValue(displayName);
                        // CAUTION: Will be styled by caller to an exact size and made uneditable
                        result = unitField;
                    } else {
                        // Multiple units for this type (most common case).
                        VmInspectorListProxyModel unitsCombo = new VmInspectorListProxyModel<Dag>(docModel);
                        // selectedIndex stays 0 when there is no display unit or it matches no
                        // key, so the first unit is selected. Example: keys m, cm and mm with
                        // display unit cm select index 1.
                        int selectedIndex = 0;
                        for (int i = 0; i < unitsList.size(); i++) {
                            VmInspectorEditFieldModel field = new VmInspectorEditFieldModel(docModel);
                            VmParameterResources.ModelicaUnit displayUnit2 = unitsList.get(i);
                            String displayName2 = displayUnit2.keyToMathML();
                            field.setValue(displayName2);
                            // CAUTION: Will be styled by caller to an exact width preference and made uneditable
                            field.addAttribute("editable", false);
                            field.addAttribute("linebreak", "newline");
                            unitsCombo.appendChild(field);
                            // Each entry shows the unit's keyToMathML text, while the value stored
                            // for it is a string Dag of the unit key.
                            unitsCombo.setValue(field, DagUtil.createStringDag(displayUnit2.getKey()));
                            if (selection != null && selection.equals(displayUnit2.getKey())) {
                                selectedIndex = i;
                            }
                        }
                        if (!hadSpecificOverrides) {
                            VmComponentBuilder.setColor(unitsCombo.getChild(selectedIndex), DEFAULTS_COLOR);
                        }
                        // The chosen position is given to the list through its index attribute.
                        unitsCombo.addAttribute("index", selectedIndex);
                        // CAUTION: Client responsible for width preference, and for handling the update listener as needed.
                        result = unitsCombo;
                    }
                }
            } catch (WmiNoReadAccessException wmiNoRead) {
                WmiErrorLog.log(wmiNoRead);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(docModel);
            }
            
            return result;
        }
    }
}
