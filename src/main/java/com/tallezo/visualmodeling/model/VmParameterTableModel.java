/*
 * Builds and maintains an inspector table that lists a submodel's parameters and, below them, the
 * parameters of each component placed on its diagram. rebuild drives construction: it clears the
 * reference state, finds the icons in other submodels that instantiate this one, gathers the
 * selectable data types, and then emits rows through addParameter. The result is a header group, a
 * parameter group whose last row is a blank entry row, and one group per component. Each row's
 * cells carry three inner listener classes. They share one ParameterNameUpdateListener per row, so
 * every cell resolves the same parameter by its current name. Edits push copies of the changed
 * parameter into the referencing icons through resyncIcons and refresh the document, always while
 * holding the document write lock.
 */
package com.tallezo.visualmodeling.model;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmComponentBuilder;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.components.VmParameterResources;
import com.tallezo.visualmodeling.components.VmParameterUpdateListener;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListProxyModel;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * VmParameterTableModel is a specialized model subclass used to represent parameter tables
 * associated with diagram icons and submodels in a sub-system.
 */
public class VmParameterTableModel extends VmInspectorGroupModel
{
    // resources
    private static final String[] SUBSYSTEM_COLUMN_HEADERS = {"Parameter_Name_Label", "Data_Type_Label", "Default_Value_Label", "Default_Units_Label", "Description_Label"};
    /**
     * Component groups use these labels; only the value and unit captions differ from the
     * subsystem headers. Both arrays have five entries, matching COLUMN_WIDTHS and the *_INDEX
     * column positions.
     */
    private static final String[] COMPONENT_COLUMN_HEADERS = {"Parameter_Name_Label", "Data_Type_Label", "Value_Label", "Units_Label", "Description_Label"};

    private static final boolean DEBUG_REPORTING = false;

    /**
     * Label that is preselected in every type list, and the type used when the blank row receives
     * its first name before a matching parameter can be found.
     */
    private static final String DEFAULT_DATATYPE = "Real";

    // layout constants
    private static final int TITLEBAR_COLOR_INDEX = 0xBFCFED;
    /**
     * Passed as the "background" attribute of each parameter row group; TITLEBAR_COLOR_INDEX plays
     * the same role for the column title rows.
     */
    private static final int PARAMETER_TABLE_COLOR_INDEX = 0xE1E9EF;
    /**
     * Widths of the name, type and unit columns; COLUMN_WIDTHS below also gives the value and
     * description columns a larger width.
     */
    private static final int COLUMN_WIDTH_DEFAULT = 130;
    public static final int ROW_HEIGHT_DEFAULT = 25;
    /**
     * Positions of the cells inside a row; the name cell is at 0. Rows and title bars are filled
     * in this order, so these indices line up with COLUMN_WIDTHS and the header labels.
     */
    private static final int TYPE_INDEX = 1;
    private static final int VALUE_INDEX = 2;
    private static final int UNIT_INDEX = 3;
    private static final int DESCRIPTION_INDEX = 4;
    /**
     * Horizontal gap between the cells of one row, set by createInlineGroup on header and
     * parameter rows alike so that their columns line up.
     */
    private static final int COLUMN_GAP = 8;
    /**
     * Subtracted from the row width, together with every column width except the last, before the
     * description column is sized in getDescriptionColumnWidth.
     */
    private static final int COLUMN_BORDER_SUM = 74;
    /**
     * One width per column, indexed like the row cells. The last entry is also the minimum width
     * of the description column.
     */
    private static final int COLUMN_WIDTHS[] = { COLUMN_WIDTH_DEFAULT, COLUMN_WIDTH_DEFAULT, 195, COLUMN_WIDTH_DEFAULT, 195};

    // special parameter name placeholder
    private static WmiResourcePackage RESOURCES = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.model.resources.Model");
    /**
     * Resolved once, when the class is loaded. RESOURCES is declared above it, so Java's textual
     * order of static initialisation ensures the package is available here.
     */
    private static final String EMPTY_PARAMETER_LABEL = mapResource("EMPTY_PARAMETER_LABEL");
    /**
     * Placeholder shown in the name cell of the trailing blank row. The name listener writes it
     * back when the name of the last row is cleared.
     */
    private final static String EMPTY_PARAMETER_MATH = "<math><mrow><maction actiontype=\"selection-placeholder\"><mi mathcolor=\"dimgray\">" + EMPTY_PARAMETER_LABEL + "</mi></maction></mrow></math>";

    /**
     * Owning submodel. It is assigned in rebuild only when the parent is a VmSubmodel; the
     * listeners and resyncIcons read it afterwards.
     */
    private VmSubmodel _submodel;
    /**
     * Child index at which the component groups begin. The parameter group sits at the index just
     * before it, which is where the name listener appends new blank rows.
     */
    private int _componentGroupStartIndex = 0;
    /**
     * Maps a display label to a fully qualified type name. A TreeMap keeps the type lists sorted
     * by label. collectDataTypes replaces the map with a new one on each rebuild.
     */
    private Map<String, String> _paramTypes = new TreeMap<String, String>();
    /**
     * Row width passed to rebuild; it is used to size the description column of every title bar
     * and row.
     */
    private int _width = 0;
    /**
     * Icons in other top-level submodels whose model name equals this submodel's, filled by
     * rebuildReferenceList; resyncIcons edits their parameter lists.
     */
    private List<VmIconModel> _referenceList = new ArrayList<VmIconModel>();
    /**
     * Parameter names as they stood at the last rebuild. A name missing from this set is treated
     * as newly created and forces icon resynchronisation.
     */
    private Set<String> _paramNames = new HashSet<String>();
    /**
     * Maps a submodel parameter name to the component value fields whose expressions mention that
     * name. addParameter registers the keys for submodel rows, and collectSymbolicReferences fills
     * the lists from component rows. The type listener re-notifies these fields when a type
     * changes.
     */
    private Map<String, List<VmInspectorEditFieldModel>> _referenceMapping = new HashMap<String, List<VmInspectorEditFieldModel>>();

    /**
     * Shortcut for resolving resource requests.
     */
    private static String mapResource(String id)
    {
        return RESOURCES.getStringForKey(id);
    }

    /**
     * Creates an empty table. rebuild reads getParent(), so it must run after this model is
     * attached under its owner submodel; without an owner only a read-only header is built.
     */
    public VmParameterTableModel(WmiMathDocumentModel document)
    {
        super(document);
    }

    /**
     * Initializes this parameter table model contents for the owner submodel.
     *
     * @param width the width of the row, used to size the description column
     */
    public void rebuild(int width) throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        // set the row width. We need to take it into consideration
        // with every cell we draw
        _width = width;

        // reset our maps
        _referenceMapping.clear();

        // grab the parent model document, and initialize some containers
        VmDocumentModel document = (VmDocumentModel)getDocument();
        // Defaults that hold when the parent is not a submodel: no title and a view-only table. A
        // library submodel is also shown read-only.
        String model = null;
        VmSubmodel.VmSubmodelAttributeSet submodelAttributeSet = null;
        boolean forReadOnly = true;
        WmiCompositeModel owner = getParent();

        // get the parameters and initalize
        if (owner instanceof VmSubmodel)
        {
            // Cached for the listeners, which need the submodel's model name and shared state
            // after rebuild returns.
            _submodel = (VmSubmodel)owner;
            submodelAttributeSet = (VmSubmodel.VmSubmodelAttributeSet)_submodel.getAttributesForRead();
            forReadOnly = submodelAttributeSet.isLibrary();
            model = submodelAttributeSet.getName();
        }

        // remove and rebuild the content
        try {
            // Clears all previous content, so repeated rebuilds do not stack groups. An index
            // failure is logged and construction continues.
            removeChildren(0, getChildCount());
        } catch (WmiModelIndexOutOfBoundsException ex) {
            WmiErrorLog.log(ex);
        }

        // rebuild reference map, using the selection reference symbol name
        rebuildReferenceList();

        // set the margins of the table
        addAttribute("top", 0);
        addAttribute("bottom", 0);
        addAttribute("right", 5);
        addAttribute("left", 5);
        addAttribute("gap", 0);

        // create the column header group
        VmInspectorGroupModel header = new VmInspectorGroupModel(document);
        // The header holds the optional title line and the subsystem column titles; it ends up as
        // child 0 of this table.
        header.addAttribute("top", 15);
        header.addAttribute("bottom", 0);
        header.addAttribute("right", 0);
        header.addAttribute("left", 0);

        // Create leading row to display the name of the model
        if (model != null) {
            VmInspectorEditFieldModel title = new VmInspectorEditFieldModel(document);
            // Keeps only the last segment of a qualified name, so "Lib.Drives.Motor" becomes
            // "Motor". The test is index > 0, so a name whose only dot is at position 0 is kept
            // whole.
            int index = model.lastIndexOf('.');
            if (index > 0) {
                model = model.substring(index+1);
            }
            // Substitutes the short model name into the first "%1" of the localised title
            // resource.
            title.setValue(mapResource("Subsystem_Title").replaceFirst("%1", model));
            title.addAttribute("editable", false);
            title.addAttribute("linebreak", "newline");
            header.appendChild(title);
        }

        // The header row uses the subsystem labels, with default value and default unit captions.
        addColumnTitles(header, SUBSYSTEM_COLUMN_HEADERS);

        // create the parameter group
        VmInspectorGroupModel group = new VmInspectorGroupModel(document);
        group.addAttribute("top", 0);
        group.addAttribute("bottom", 0);
        group.addAttribute("right", 0);
        group.addAttribute("left", 0);
        group.addAttribute("background", PARAMETER_TABLE_COLOR_INDEX);

        // The header and the parameter group are appended in this order, so after the clear above
        // they become children 0 and 1, and the start index recorded next is 2.
        appendChild(header);
        appendChild(group);

        // record where the component groups start, so the composition header
        // can be inserted there and the parameter group found right before it
        _componentGroupStartIndex = getChildCount();

        if (_submodel != null) {
            // model is reassigned from the short title name to the full model name. addParameter
            // uses it as the key for document.getSubmodel and for formatting parameter names.
            model = _submodel.getModelName();
            VmSubmodel submodel = null;
            // Each listed parameter becomes an editable or read-only row, depending on
            // forReadOnly.
            List params = submodelAttributeSet.getParameters();
            if (params != null) {
                for (Iterator iter = params.iterator(); iter.hasNext();) {
                    VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)iter.next();
                    boolean addParameter = true;
                    String type = param.getType();
                    Dag value = param.getValue();

                    // we suppress creating parameter rows for subsystem submodels that
                    // do not have any default values associated with it. Subassemblies
                    // should have their parameters listed in the final model with their
                    // various instance names.
                    submodel = document.getSubmodel(type);
                    // A parameter whose type names a record submodel is listed only when it has a
                    // value whose Dag type is not 30. With a null value it is skipped. Parameters
                    // of any other type, or of a type that is not a submodel, are always listed.
                    if (submodel != null) {
                        VmSubmodel.VmSubmodelAttributeSet subAttributeSet = (VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributesForRead();
                        int submodelType = subAttributeSet.getType();
                        addParameter = ((submodelType != VmSubmodel.RECORD_TYPE_INDEX) || (value != null && value.getType() != 30));
                    }
                    if (addParameter) {
                        // A null icon marks a submodel row: it may be edited, its origin is the
                        // submodel, and its name is registered in _referenceMapping.
                        addParameter(group, model, param, forReadOnly, null);
                    }
                }
            }

            // add the addition row for creating a new parameter
            addParameter(group, model, null, forReadOnly, null);

            // grab the appropriate canvas to start collecting diagram icons and units
            VmDiagramModel canvas = _submodel.getDiagramCanvas();
            // For record submodels, the types come instead from the canvas that holds the active
            // component, found by walking the navigation path down from the submodel named Main.
            if (submodelAttributeSet.getType() == VmSubmodel.RECORD_TYPE_INDEX) {
                // grab the active canvas
                VmNavigationToolbar toolbar = VisualModelerFrameWindow.getNavigationToolbar();
                if (toolbar != null) {
                    // Drops the last path segment: "a.b.c" becomes "a.b", and a path with no dot
                    // after its first character becomes "".
                    String path = toolbar.getActiveComponentPath();
                    int index = path.lastIndexOf(".");
                    if (index > 0) {
                        path = path.substring(0, index);
                    } else {
                        path = "";
                    }
                    submodel = document.getSubmodel("Main");
                    canvas = submodel.getDiagramCanvas();
                    // compute the parent of the active submodel
                    while (path != null) {
                        String component = path;
                        index = path.indexOf(".");
                        if (index > 0) {
                            path = path.substring(index+1);
                            component = component.substring(0, index);
                        } else {
                            path = null;
                        }
                        VmIconModel icon = canvas.findComponent(component);
                        if (icon == null) {
                            break;
                        }
                        submodel = document.getSubmodel(icon.getModelName());
                        if (submodel != null) {
                            canvas = submodel.getDiagramCanvas();
                        } else {
                            break;
                        }
                    }
                }

            }

            // Rebuilds _paramTypes. Type lists created from here on, such as when the blank row
            // receives a name, read this map.
            collectDataTypes(canvas);

            // Switches back to this submodel's own diagram, because the record walk above may have
            // moved canvas elsewhere.
            canvas = _submodel.getDiagramCanvas();

            // now we add the component rows
            VmIconModel icon;
            // Set once any component group is added, so the composition title is inserted only
            // when at least one component has parameters.
            boolean updated = false;
            WmiModel item;
            VmDiagramModel diagram = canvas;
            // Only direct children of the diagram are listed; components inside nested submodels
            // do not get groups here.
            for (int index = 0, childCount = diagram.getChildCount(); index < childCount; index++) {
                item = diagram.getChild(index);
                // process only the icons
                if (item instanceof VmIconModel) {
                    icon = (VmIconModel)item;
                    // skip connectors
                    if (!icon.isConnector()) {
                        // Returns null for icons with no parameters, and those icons are skipped.
                        VmInspectorGroupModel componentGroup = createComponentGroup(document, icon, forReadOnly);
                        if (componentGroup != null) {
                            updated = true;
                            appendChild(componentGroup);
                        }
                    }
                }
            }

            if (updated) {
                // add the title bar for the component listing
                String subsystemCompositionHeader = mapResource("Subsystem_Composition");
                // group for holding composition header label for sub-assemblies
                VmInspectorGroupModel headerGroup = new VmInspectorGroupModel(document);
                headerGroup.addAttribute("top", 15);
                headerGroup.addAttribute("bottom", 5);
                headerGroup.addAttribute("right", 0);
                headerGroup.addAttribute("left", 0);
                // add subassembly composition header label
                VmInspectorEditFieldModel editField = new VmInspectorEditFieldModel(document);
                editField.setValue(subsystemCompositionHeader);
                // The composition title spans the whole row width rather than the computed
                // description width.
                editField.addAttribute("width", width);
                editField.addAttribute("alignment", "centred");
                editField.addAttribute("editable", Boolean.FALSE);
                headerGroup.appendChild(editField);
                // insert the header in front of the component groups
                try {
                    // Inserted at the recorded index, ahead of the component groups appended
                    // above. The parameter group therefore stays at _componentGroupStartIndex - 1.
                    addChild(headerGroup, _componentGroupStartIndex);
                } catch (WmiModelIndexOutOfBoundsException ex) {
                    WmiErrorLog.log(ex);
                }
            }
        }
        try {
            // Refreshes the document once after the whole table is built; an update-access failure
            // is only logged.
            document.update(null);
        } catch (WmiNoUpdateAccessException ex) {
            WmiErrorLog.log(ex);
        }
    }

    /**
     * Records the current parameter names. It then collects every icon, in any other top-level
     * submodel of the document, that instantiates this submodel, so that parameter edits can be
     * copied to those instances. When there is no owner submodel, both collections stay empty.
     */
    private void rebuildReferenceList() throws WmiNoReadAccessException
    {
        // Both collections are cleared first, so entries from an earlier rebuild do not linger.
        _referenceList.clear();
        _paramNames.clear();
        if (_submodel != null) {
            VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet)_submodel.getAttributesForRead();
            List params = attrs.getParameters();
            if (params != null) {
                for (Iterator iter = params.iterator(); iter.hasNext();) {
                    VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)iter.next();
                    String name = param.getName();
                    _paramNames.add(name);
                }
            }

            String idName = _submodel.getModelName();
            VmDocumentModel doc = (VmDocumentModel) _submodel.getDocument();
            WmiModel item;
            VmSubmodel submodel;
            // Only direct children of the document are scanned, and only VmSubmodel children
            // contribute icons.
            for (int index = 0, len = doc.getChildCount(); index < len; index++) {
                item = doc.getChild(index);
                // The owner's own diagram is skipped; only instances placed in other submodels are
                // tracked.
                if (item != _submodel) {
                    if (item instanceof VmSubmodel) {
                        submodel = (VmSubmodel)item;
                        rebuildReferenceList(submodel.getDiagramCanvas(), idName);
                    }
                }
            }
        }
    }

    /**
     * Scans the direct children of one diagram and keeps the icons whose model name equals idName.
     * It does not descend into nested submodels.
     */
    private void rebuildReferenceList(VmDiagramModel diagram, String idName) throws WmiNoReadAccessException
    {
        WmiModel icon;
        for (int index = 0, len = diagram.getChildCount(); index < len; index++) {
            icon = diagram.getChild(index);
            if (icon instanceof VmIconModel) {
                VmIconModel component = (VmIconModel)icon;
                if (idName.equals(component.getModelName())) {
                    _referenceList.add(component);
                }
            }
        }
    }

    /**
     * Copies the submodel parameter named newName into each referencing icon, replacing every
     * entry named oldName or appending a copy when none matches. It does work only when updateName
     * ends up true. For example, renaming "k" to "gain" turns each icon's "k" entry into a copy of
     * "gain". When no parameter is named newName, for instance after a name is cleared, nothing is
     * replaced or appended, but each icon still has its attributes written back.
     */
    private void resyncIcons(String oldName, String newName, boolean updateName) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // A name not seen at the last rebuild, or any name in an unshared submodel, forces the
        // update whatever the caller passed.
        if (!_paramNames.contains(oldName)) {
            // the param isn't listed in the current param names set
            // which means its newly created, so we need to refresh
            // the icon parameter lists
            updateName = true;
        }

        // icons of an unshared submodel are always refreshed
        if (!_submodel.isShared()) {
            updateName = true;
        }

        if (updateName) {

            // Finds the first submodel parameter named newName; a null newName never matches.
            VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet)_submodel.getAttributesForRead();
            List params = attrs.getParameters();
            VmSubmodel.VmModelParameter refParam = null;
            if (params != null) {
                for (Iterator iter = params.iterator(); iter.hasNext();) {
                    VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)iter.next();
                    String name = param.getName();
                    if (name != null && name.equals(newName)) {
                        refParam = param;
                        break;
                    }
                }
            }

            VmIconModel icon;
            List iconParams;
            String name;
            VmSubmodel.VmModelParameter param;
            for (Iterator iter = _referenceList.iterator(); iter.hasNext(); ) {
                icon = (VmIconModel)iter.next();
                VmIconModel.VmIconAttributeSet iconAttr = (VmIconModel.VmIconAttributeSet)icon.getAttributes();
                iconParams = iconAttr.getParameters();
                boolean found = false;
                // An icon without a parameter list gets an empty one attached, so that an appended
                // copy has somewhere to go.
                if (iconParams == null) {
                    iconParams = new ArrayList();
                    iconAttr.setParameters(iconParams);
                }
                // The loop does not stop at the first match: every entry named oldName is
                // replaced, each by its own createCopy result.
                for (int index = 0, iconParamLen = iconParams.size(); index < iconParamLen; index++) {
                    param = (VmSubmodel.VmModelParameter)iconParams.get(index);
                    name = param.getName();
                    if (name != null && name.equals(oldName)) {
                        found = true;
                        if (refParam != null) {
                            VmSubmodel.VmModelParameter iconParam = refParam.createCopy();
                            iconParams.set(index, iconParam);
                        }
                    }
                }
                if (!found) {
                    if (refParam != null) {
                        iconParams.add(refParam.createCopy());
                    }
                }
                // Writes the attribute set back so the icon picks up the edited list, even when
                // nothing in it changed.
                icon.setAttributes(iconAttr);
            }
        }
    }

    /**
     * Appends one horizontal title bar with a non-editable label per column title, sized from
     * COLUMN_WIDTHS. The description label is widened to fill the row. columnTitles must have a
     * label at DESCRIPTION_INDEX and no more entries than COLUMN_WIDTHS, which both header arrays
     * satisfy with five entries.
     */
    private void addColumnTitles(VmInspectorGroupModel header, String[] columnTitles) throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        // get a reference to the document
        WmiMathDocumentModel document = header.getDocument();
        // group for holding parameter column headers
        VmInspectorGroupModel headerColumns = createInlineGroup(document);
        headerColumns.addAttribute("background", TITLEBAR_COLOR_INDEX);

        // compute the size of the description column
        int descriptionColumnWidth = getDescriptionColumnWidth(_width, columnTitles.length);

        String title;
        int len = columnTitles.length;
        VmInspectorEditFieldModel[] headerLabels = new VmInspectorEditFieldModel[len];
        // append the header strings
        for (int index = 0; index < len; index++) {
            // Each entry is a resource key, resolved to its localised caption.
            title = mapResource(columnTitles[index]);
            headerLabels[index] = new VmInspectorEditFieldModel(document);
            headerLabels[index].addAttribute("width", COLUMN_WIDTHS[index]);
            headerLabels[index].addAttribute("editable", false);
            headerLabels[index].setValue(title);
            // Every caption except the description is centred.
            if (index != DESCRIPTION_INDEX) {
                headerLabels[index].addAttribute("alignment", "centred");
            }
            headerColumns.appendChild(headerLabels[index]);
        }

        // now we adjust the widths of the cells to fill the boundaries of the row.
        if (descriptionColumnWidth > COLUMN_WIDTHS[DESCRIPTION_INDEX]) {
            // update the width on the description header label
            headerLabels[DESCRIPTION_INDEX].addAttribute("width", descriptionColumnWidth);
        }

        header.appendChild(headerColumns);
    }

    /**
     * Creates the horizontal group used for both title bars and parameter rows. The shared gap and
     * padding keep the cells of headers and rows aligned.
     */
    private VmInspectorGroupModel createInlineGroup(WmiMathDocumentModel document) throws WmiNoWriteAccessException
    {
        // horizontal group holding the cells of a single row
        VmInspectorGroupModel headerColumns = new VmInspectorGroupModel(document);
        headerColumns.addAttribute("orientation", "horizontal");
        headerColumns.addAttribute("gap", COLUMN_GAP);
        headerColumns.addAttribute("top", 3);
        headerColumns.addAttribute("bottom", 3);
        headerColumns.addAttribute("right", 5);
        headerColumns.addAttribute("left", 5);
        return headerColumns;
    }

    /**
     * Gives the description column what is left of the row after the border allowance and the
     * other columns, but never less than that column's default. With width 1000 and five columns:
     * 1000 - 74 = 926, minus 130+130+195+130 = 585, gives 341. With width 800 the result is 141,
     * which is raised to 195.
     */
    private int getDescriptionColumnWidth(int width, int numberOfColumns)
    {
        int descriptionColumnWidth = width - COLUMN_BORDER_SUM;
        for (int index = 0; index < numberOfColumns-1; index++) {
            descriptionColumnWidth -= COLUMN_WIDTHS[index];
        }

        // ensure the description column does not get too small
        if (descriptionColumnWidth < COLUMN_WIDTHS[numberOfColumns-1]) {
            descriptionColumnWidth = COLUMN_WIDTHS[numberOfColumns-1];
        }
        return descriptionColumnWidth;
    }

    /**
     * Adds a single parameter definition row to the table. This is called with a parameter definition
     * for existing parameters, while null is passed in to create the blank trailing row.
     * 
     * @param group       the group receiving the row
     * @param model       the name of the model owning the parameter
     * @param parameter   the parameter definition to add.
     * @param forReadOnly true if the table is view-only
     * @param icon        the component icon owning the parameter, or null for submodel parameters
     */
    private void addParameter(VmInspectorGroupModel group, String model, VmSubmodel.VmModelParameter parameter, boolean forReadOnly, VmIconModel icon) throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        // get a reference to the document
        WmiMathDocumentModel document = group.getDocument();
        // create a new row group
        VmInspectorGroupModel row = createInlineGroup(document);
        row.addAttribute("Justification", "inline");
        int length = COLUMN_WIDTHS.length;
        // Computed once per row from the width stored by rebuild.
        int descriptionColumnWidth = getDescriptionColumnWidth(_width, length);
        // Cells are collected first and appended after their widths and flags are set. column
        // counts up from 0 (name) through 4 (description).
        WmiModel[] columns = new WmiModel[length];
        int column = 0;

        VmDocumentModel documentModel = (VmDocumentModel) getDocument();
        // The model whose parameter list the row's listeners edit: the icon for component rows,
        // otherwise the submodel found by model name.
        WmiAbstractArrayCompositeModel origin = icon != null ? icon : documentModel.getSubmodel(model);

        // for parameter name
        VmInspectorEditFieldModel editField = new VmInspectorEditFieldModel(document, false);
        if (parameter != null) {
            // display the formatted parameter name
            editField.setValue(VmParameterResources.getParameterName(model, parameter));
        } else {
            // Only the blank row of an editable submodel table shows the placeholder; otherwise a
            // null parameter leaves the name cell empty.
            if (!forReadOnly && icon == null) {
                editField.setValue(EMPTY_PARAMETER_MATH);
            }
        }
        
        // One name listener per row. Every other listener of the row takes it as its reference, so
        // they follow renames. For the blank row it starts with a null name.
        ParameterNameUpdateListener updateListener = new ParameterNameUpdateListener(origin, parameter != null ? parameter.getName() : null);
        editField.addUpdateListener(updateListener);
        columns[column++] = editField;

        // Registers each submodel parameter name with an empty list. Submodel rows are built
        // before any component group, so these keys exist by the time component values are
        // scanned.
        if (icon == null && parameter != null && parameter.getName() != null) {
            _referenceMapping.put(parameter.getName(), new ArrayList<VmInspectorEditFieldModel>());
        }

        // for data type
        WmiModel dataField = null;
        if (parameter != null) {
            String quantity = null;
            quantity = VmParameterResources.getQuantityName(parameter.getType());

            // Read-only tables and component rows show the type as plain text, with camel case
            // split, so "AngularVelocity" becomes "Angular Velocity". A "Temp" quantity shows
            // nothing.
            if (forReadOnly || icon != null) {
                dataField = new VmInspectorEditFieldModel(document);
                if (quantity != null && !quantity.equals("Temp")) {
                    ((VmInspectorEditFieldModel)dataField).setValue(convertFromCamelCase(quantity));
                }
            } else {
                // create a list of datatypes and values
                dataField = createTypeList(parameter.getType());
                // add a callback handler for checking updates in the type list and
                // updating the corresponding unit and value fields.
                ((VmInspectorListModel)dataField).addUpdateListener(new ParameterTypeUpdateListener(origin, updateListener));
            }
        }

        // The blank row, and any row without a type widget, gets an empty field, so the value cell
        // still lands at VALUE_INDEX.
        if (dataField == null) {
            dataField = new VmInspectorEditFieldModel(document);
        }

        columns[column++] = dataField;

        // for data value
        WmiModel valueField = null;
        if (parameter != null) {
            // The builder chooses the editor for the value. Its listener writes the "value" field
            // of the parameter resolved through the row's name listener.
            valueField = VmComponentBuilder.createEditField(document, documentModel, parameter, null, new ParameterFieldUpdateListener(origin, updateListener, "value"));
            // record the value fields of components that refer to the submodel parameters
            if (valueField instanceof VmInspectorEditFieldModel && icon != null && parameter.getValue() != null) {
                collectSymbolicReferences((VmInspectorEditFieldModel)valueField, parameter.getValue());
            }
        } else {
            // The blank row's value cell gets a listener only in an editable submodel table.
            valueField = new VmInspectorEditFieldModel(document);
            if (!forReadOnly && icon == null) {
                ParameterFieldUpdateListener listener = new ParameterFieldUpdateListener(origin, updateListener, "value");
                ((VmInspectorEditFieldModel)valueField).addUpdateListener(listener);
            }
        }
        columns[column++] = valueField;

        // for unit list
        VmDocumentModel modelDoc = (VmDocumentModel)getDocument();
        WmiModel unitField = null;
        if (parameter != null) {
            // Without an owner submodel, or for a library submodel, the unit is fixed MathML text;
            // otherwise the builder may return a selectable unit list.
            if (_submodel == null || _submodel.isLibrary()) {
                String unitExpression = VmParameterResources.getUnitMathML(modelDoc, parameter);
                if (unitExpression != null) {
                    unitField = new VmInspectorEditFieldModel(document);
                    ((VmInspectorEditFieldModel)unitField).setValue(unitExpression);
                }
            } else {
                unitField = VmComponentBuilder.createUnitField(modelDoc, modelDoc, parameter, new ParameterFieldUpdateListener(origin, updateListener, "unit"));
                // @HACK: if the model is part of a connected sub-system, then we test to
                // see whether the parameter is dimensionless so that we can disable the
                // unit selection field as needed.
                if (unitField instanceof VmInspectorListModel && icon != null) {
                    VmNavigationToolbar toolbar = VisualModelerFrameWindow.getNavigationToolbar();
                    boolean unitless = false;
                    if (toolbar != null && document instanceof VmDocumentModel) {
                        // we have a navigation toolbar, so we use it to find the base path for
                        // the component and use that to test for connectivity
                        String path = toolbar.getActiveComponentPath() + "." + icon.getComponentName();
                        // The component path is the active navigation path plus the icon's
                        // component name, for example "Main.sys" + "." + "R1" gives "Main.sys.R1".
                        unitless = VmSyntaxTools.isUnitless((VmDocumentModel)document, parameter.getValue(), path, parameter.getName());
                        if (!unitless) {
                            unitField = ((VmInspectorListModel)unitField).getChild(0);
                        }
                    }
                }
            }
        }
        // Rows with no unit get an empty MathML field, so the description still lands at
        // DESCRIPTION_INDEX.
        if (unitField == null) {
            unitField = new VmInspectorEditFieldModel(document);
            ((VmInspectorEditFieldModel)unitField).setValue("<math><mi></mi></math>");
        }
        // Every unit cell that is a plain field is disabled; only unit lists stay interactive.
        if (unitField instanceof VmInspectorEditFieldModel) {
            unitField.addAttribute("enabled", false);
        }
        columns[column++] = unitField;

        // for description
        editField = new VmInspectorEditFieldModel(document, true);
        if (parameter != null) {
            String comment = parameter.getComment();
            if (comment != null) {
                editField.setValue(comment);
            } else {
                // A missing comment is shown as an empty string rather than left unset.
                editField.setValue("");
            }
        }
        // The description listener is attached to every row, including read-only ones; the
        // editable flag set below is what keeps those cells locked.
        editField.addUpdateListener(new ParameterFieldUpdateListener(origin, updateListener, "comment"));

        columns[column++] = editField;

        // now we add the components into the group,
        // setting the widths of the cells to fill the boundaries of the row.
        for (int index = 0; index < length; index++) {
            if (columns[index] instanceof VmInspectorEditFieldModel) {
                editField = (VmInspectorEditFieldModel)columns[index];
                editField.addAttribute("width", COLUMN_WIDTHS[index]);
                if (forReadOnly || icon != null) {
                    editField.addAttribute("editable", false);
                    if (index != COLUMN_WIDTHS.length-1) {
                        editField.addAttribute("alignment", "centred");
                    }
                }
            } else if (columns[index] instanceof VmInspectorListModel) {
                VmInspectorListModel listField = (VmInspectorListModel)columns[index];
                listField.addAttribute("width", COLUMN_WIDTHS[index]);
                // In read-only tables, a list with a selected entry is replaced by that entry as
                // fixed centred text. With no selection (idx < 0), the list itself is kept.
                if (forReadOnly) {
                    int idx = listField.getSelectedIndex();
                    if (idx >= 0) {
                        WmiModel child = listField.getChild(idx);
                        if (child instanceof VmInspectorEditFieldModel) {
                            columns[index] = child;
                            child.addAttribute("width", COLUMN_WIDTHS[index]);
                            child.addAttribute("editable", false);
                            child.addAttribute("alignment", "centred");
                        }
                    }
                }
            }
            row.appendChild(columns[index]);
        }

        // Widens whatever ended up in the description slot, so that it matches the header label
        // widened in addColumnTitles.
        if (descriptionColumnWidth > COLUMN_WIDTHS[length-1]) {
            // update the width on the description header label to match the components.
            // this ensures the cells line up properly.
            columns[length-1].addAttribute("width", descriptionColumnWidth);
        }

        // This runs after the loop, so in an editable table it reopens the value cell of component
        // rows, while their other cells stay locked.
        if (parameter != null) {
            if (!forReadOnly) {
                // make the value cell editable
                valueField.addAttribute("editable", true);
                valueField.addAttribute("alignment", "left");
            }
        } else {
            // The blank row's type, value, unit and description cells stay disabled until a name
            // is entered; the name listener then enables them.
            if (!forReadOnly && icon == null) {
                // disable editing on the parts of the parameter table that aren't needed until
                // a parameter has a value.
                for (int index = 1; index < columns.length; index++) {
                    columns[index].addAttribute("enabled", false);
                }
            }
        }

        group.appendChild(row);
    }

    /**
     * Builds a titled group for one component: a title naming the component, the component column
     * titles, and one row per icon parameter. It returns null when the icon's parameter list is
     * null or empty, which rebuild uses to skip that icon.
     */
    private VmInspectorGroupModel createComponentGroup(WmiMathDocumentModel document, VmIconModel icon, boolean forReadOnly) throws WmiNoWriteAccessException, WmiNoReadAccessException
    {
        VmInspectorGroupModel componentGroup = null;
        List parameters = icon.getParameters();
        if (parameters != null && parameters.size() > 0) {
            String model = icon.getModelName();
            String name = icon.getComponentName();
            String componentTitle = mapResource("Component_Title");

            // group for holding component titlebar with parameter column headers
            // added to outer group to add a titlebar to separate the components
            componentGroup = new VmInspectorGroupModel(document);

            componentGroup.addAttribute("gap", 5);
            componentGroup.addAttribute("top", 15);
            componentGroup.addAttribute("bottom", 3);
            componentGroup.addAttribute("right", 0);
            componentGroup.addAttribute("left", 0);

            VmInspectorEditFieldModel editField = new VmInspectorEditFieldModel(document);
            // The component name is formatted and then substituted into the first "%1" of the
            // title resource.
            name = VmParameterResources.formatComponentName(name);
            editField.setValue(componentTitle.replaceFirst("%1", name));
            editField.addAttribute("editable", Boolean.FALSE);
            componentGroup.appendChild(editField);

            addColumnTitles(componentGroup, COMPONENT_COLUMN_HEADERS);

            VmInspectorGroupModel group = new VmInspectorGroupModel(document);
            group.addAttribute("background", PARAMETER_TABLE_COLOR_INDEX);
            group.addAttribute("top", 0);
            group.addAttribute("bottom", 0);
            group.addAttribute("right", 0);
            group.addAttribute("left", 0);
            componentGroup.appendChild(group);

            // now we add the component rows
            for (Iterator iter = parameters.iterator(); iter.hasNext();) {
                VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)iter.next();
                // Passing the icon makes these component rows: the icon is their origin, they are
                // locked except for the value, and their values are scanned for references.
                addParameter(group, model, param, forReadOnly, icon);
            }
        }
        return componentGroup;
    }

    /**
     * Replaces _paramTypes with a new map. It collects types found under the given canvas, then
     * adds the owner submodel's own parameter types except those carrying the two excluded
     * prefixes. Finally it adds Real and Integer.
     */
    private void collectDataTypes(VmDiagramModel canvas) throws WmiNoReadAccessException
    {
        // A fresh map is built, so types from an earlier rebuild do not carry over.
        _paramTypes = new TreeMap<String, String>();
        collectDataTypes(canvas, _paramTypes);
        WmiCompositeModel parent = getParent();
        if (parent instanceof VmSubmodel) {
            VmSubmodel.VmSubmodelAttributeSet submodelAttributeSet = (VmSubmodel.VmSubmodelAttributeSet)parent.getAttributesForRead();
            List params = submodelAttributeSet.getParameters();
            if (params != null) {
                for (Iterator iter = params.iterator(); iter.hasNext();) {
                    VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)iter.next();
                    String type = param.getType();
                    if (!type.startsWith("MapleSim") && !type.startsWith("DFP")) {
                        addDataType(type, _paramTypes);
                    }
                }
            }
        }
        // Real and Integer map to themselves and are added last, so the default label "Real"
        // exists for preselection even when no submodel defines it.
        _paramTypes.put("Real", "Real");
        _paramTypes.put("Integer", "Integer");
    }

    /**
     * Walks the canvas depth first. For each non-connector icon it adds the icon's parameter and
     * state types, then recurses into the diagram of the submodel the icon instantiates. The map
     * parameter shadows the field, so every write goes to the map passed in.
     */
    private void collectDataTypes(VmDiagramModel canvas, Map<String, String> _paramTypes) throws WmiNoReadAccessException
    {
        VmDocumentModel doc = (VmDocumentModel)canvas.getDocument();
        WmiModel item;
        VmIconModel component;
        VmSubmodel submodel;
        for (int index = 0, len = canvas.getChildCount(); index < len; index++) {
            item = canvas.getChild(index);
            if (item instanceof VmIconModel) {
                component = (VmIconModel)item;
                if (!component.isConnector()) {
                    // Adds this icon's own parameter types, plus the state types of the submodel
                    // it instantiates, before descending into that submodel.
                    colletDataTypes(component, _paramTypes);

                    submodel = doc.getSubmodel(component.getModelName());
                    if (submodel != null) {
                        collectDataTypes(submodel.getDiagramCanvas(), _paramTypes);
                    }
                }
            }
        }
    }

    /**
     * Adds the type of each parameter on the icon, then the type of each state variable declared
     * by the submodel the icon instantiates, when that submodel exists in the document.
     */
    private void colletDataTypes(VmIconModel component, Map<String, String> _paramTypes) throws WmiNoReadAccessException
    {
        List extendsParams = component.getParameters();
        if (extendsParams != null) {
            for (Iterator iter = extendsParams.iterator(); iter.hasNext();) {
                VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)iter.next();
                addDataType(param.getType(), _paramTypes);
            }
        }

        // collect the state types as well
        VmDocumentModel doc = (VmDocumentModel)component.getDocument();
        VmSubmodel submodel = doc.getSubmodel(component.getModelName());
        
        if (submodel != null) {
            VmSubmodel.VmSubmodelAttributeSet submodelAttributeSet = (VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributesForRead();
            List states = submodelAttributeSet.getState();
            if (states != null) {
                for (Iterator iter = states.iterator(); iter.hasNext();) {
                    VmSubmodel.VmModelStateVariable state = (VmSubmodel.VmModelStateVariable)iter.next();
                    addDataType(state.getType(), _paramTypes);
                }
            }
        }
    }

    /**
     * Adds a type defined within a diagram component.
     */
    private void addDataType(String type, Map<String, String> _paramTypes) throws WmiNoReadAccessException
    {
        // Temporary types and the unit conversion type are never offered as choices.
        if (type.endsWith(".Temp") || type.equals("MapleSim.UnitConversion")) {
            return;
        }
        // Duplicates are detected by qualified type, the map's values, because the same label can
        // stand for different types.
        if (!_paramTypes.containsValue(type)) {
            // The label comes from the last segment: "Units.AngularVelocity" gives "Angular
            // Velocity". A type with no dot gives index -1, so the whole string is used.
            int index = type.lastIndexOf(".");
            String name = convertFromCamelCase(type.substring(index+1));
            VmDocumentModel doc = (VmDocumentModel)getDocument();
            VmSubmodel submodel = doc.getSubmodel(type);
            // Only types that name a submodel in the document are added; any other type is
            // ignored.
            if (submodel != null) {
                // lookup the units
                VmSubmodel.VmModelParameter param = submodel.getParameter("unit");
                if (param != null) {
                    String unit = VmParameterResources.modelicaUnitToMathML(param.getValue(), true);
                    if (unit != null && unit.length() > 0) {
                        name += " " + unit;
                    }
                }
                // A later type whose label matches an earlier one replaces it in the map.
                _paramTypes.put(name, type);
            }
        }
    }

    /**
     * Inserts a space before each uppercase letter that follows a character which is neither
     * uppercase nor whitespace. "AngularVelocity" becomes "Angular Velocity" and "x2Y" becomes "x2
     * Y". "DCMotor" stays unchanged, because each capital follows another capital.
     */
    private static String convertFromCamelCase(String type)
    {
        char ch;
        StringBuffer buf = new StringBuffer();
        boolean prevCharIsName = false;
        int len = type.length();
        for (int index = 0; index < len; index++) {
            ch = type.charAt(index);
            if (Character.isUpperCase(ch)) {
                if (prevCharIsName) {
                    buf.append(' ');
                }
                prevCharIsName = false;
            } else if (Character.isWhitespace(ch)) {
                prevCharIsName = false;
            } else {
                prevCharIsName = true;
            }
            buf.append(ch);
        }
        return buf.toString();
    }

    /**
     * Builds a non-editable list with one item per _paramTypes entry, in label order. Each item is
     * tied to its qualified type through setValue. The index of the "Real" label becomes the
     * list's "index" attribute; with labels Angular Velocity, Integer and Real, that index is 2.
     */
    private VmInspectorListProxyModel<String> createParameterTypeSelection() throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // create the selection list model - no duplicates
        int index;
        WmiMathDocumentModel document = getDocument();
        VmInspectorListProxyModel<String> unitList = new VmInspectorListProxyModel<String>(document);
        index = 0;
        // now add the data types into the selection list
        for (Map.Entry<String, String> displayUnit : _paramTypes.entrySet()) {
            String label;

            VmInspectorEditFieldModel item = new VmInspectorEditFieldModel(document, false);
            item.addAttribute("editable", false);
            item.addAttribute("linebreak", "newline");
            label = displayUnit.getKey();
            String unit = displayUnit.getValue();
            item.setValue(label);
            unitList.appendChild(item);
            unitList.setValue(item, unit);

            if (label.equals(DEFAULT_DATATYPE)) {
                // When no entry carries the default label, no "index" attribute is set.
                unitList.addAttribute("index", index);
            }

            index++;
        }
        return unitList;
    }

    /**
     * Builds a fresh type list and selects the entry whose qualified type equals selectedId. When
     * none matches, only the default "index" attribute set during construction remains.
     */
    private WmiModel createTypeList(String selectedId) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        VmInspectorListProxyModel typeList = createParameterTypeSelection();

        // search the type list for the value corresponding to selectedId
        int len = typeList.getChildCount();
        for (int index = 0; index < len; index++) {
            // The cast holds because createParameterTypeSelection appends only edit fields.
            VmInspectorEditFieldModel child = (VmInspectorEditFieldModel)typeList.getChild(index);

            // read and synchronize the value
            String value = (String)typeList.getValue(child);

            // if we have a matching proxy value, then record and save the selection index
            if (value != null && value.equals(selectedId)) {
                typeList.setSelectedIndex(index);
                break;
            }
        }
        return typeList;
    }

    /**
     * Walks a value expression recursively. A node of Dag type 8 is treated as a leaf whose data
     * string is looked up; any other node recurses into its children. Only names that are already
     * keys are recorded, and each field is listed once per name, so "k*k" records the field under
     * "k" a single time.
     */
    private void collectSymbolicReferences(VmInspectorEditFieldModel editField, Dag value)
    {
        // walk through the parameter value expresssion looking for names that match the
        // defined parameters in the current submodel, and record the field against each match.
        if (value.getType() == 8) {
            String reference = value.getData();
            if (reference != null) {
                List<VmInspectorEditFieldModel> list = _referenceMapping.get(reference);
                if (list != null && !list.contains(editField)) {
                    list.add(editField);
                }
            }
        } else {
            int len = value.getLength();
            Dag child;
            for (int index = 0; index < len; index++) {
                child = value.getChild(index);
                collectSymbolicReferences(editField, child);
            }
        }
    }

    /**
     * Handles the set of updates performed on a parameter definition row which
     * regard the data type for the parameter.
     */
    private class ParameterTypeUpdateListener extends ParameterFieldUpdateListener
    {

        /**
         * Edits the parameter's "type" field, resolved through the row's name listener.
         */
        public ParameterTypeUpdateListener(WmiModel source, ParameterNameUpdateListener reference)
        {
            super(source, reference, "type");
        }

        /**
         * After the base update stores the new type, the listener runs under the write lock. It
         * coerces the value to suit that type and rebuilds the value cell if the value changed. It
         * then notifies the component value fields that reference this parameter, refreshes the
         * unit cell, pushes the parameter to the referencing icons, and refreshes the document.
         */
        protected void performUpdate(WmiModel model)
        {
            // Runs first, so the getType call below reads the newly selected type.
            super.performUpdate(model);
            VmDocumentModel document = (VmDocumentModel)model.getDocument();
            // Held until the finally block, so the several row and parameter edits below happen
            // under one lock.
            WmiModelLock.writeLock(document, true);
            try {
                VmSubmodel.VmModelParameter param = getParameter();
                Dag value = param.getValue();
                String type = param.getType();
                String name = param.getName();
                // Coercion applies only when the type names a submodel; otherwise the unit cell
                // and the icons are still refreshed below.
                VmSubmodel submodel = document.getSubmodel(type);
                WmiModel valueField;
                if (submodel != null) {
                    boolean valueChanged = false;
                    // Enumeration types start with an empty value.
                    if (((VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributesForRead()).getType() == VmSubmodel.ENUMERATION_TYPE_INDEX) {
                        param.setValue(DagConstants.EMPTY);
                        valueChanged = true;
                    } else {

                        // For other types, the type of the "value" state decides the check.
                        // Booleans become false unless already the name true or false. An
                        // unparsable integer becomes one. A real that is null or of Dag type 7, or
                        // that sits in a value cell holding a list, becomes one. A string that is
                        // null or not of Dag type 7 becomes an empty string.
                        VmSubmodel.VmModelStateVariable state = submodel.getState("value");
                        if (state != null) {
                            String stateType = state.getType();
                            if (stateType.equals("BooleanType")) {
                                // check for a valid boolean value
                                if (!DagUtil.isNameNamed(value, "true") && !DagUtil.isNameNamed(value, "false")) {
                                    param.setValue(DagUtil.createNameDag("false"));
                                    valueChanged = true;
                                }
                            } else if (stateType.equals("IntegerType")) {
                                try {
                                    DagUtil.parseInt(value);
                                } catch (NumberFormatException ex) {
                                    param.setValue(DagConstants.ONE);
                                    valueChanged = true;
                                }
                            } else if (stateType.equals("RealType")) {
                                if (value == null || value.getType() == 7) {
                                    param.setValue(DagConstants.ONE);
                                    valueChanged = true;
                                } else {
                                    // model's parent is the row, and its child at VALUE_INDEX is
                                    // the value cell.
                                    if (model.getParent().getChild(VALUE_INDEX) instanceof VmInspectorListModel) {
                                        // force an invalid value
                                        param.setValue(DagConstants.ONE);
                                        valueChanged = true;
                                    }
                                }
                            } else if (stateType.equals("StringType")) {
                                if (value == null || value.getType() != 7) {
                                    param.setValue(DagUtil.createStringDag(""));
                                    valueChanged = true;
                                }
                            }
                        }
                    }

                    // A changed value needs a new editor. It is built from the updated parameter
                    // with a listener sharing the same source and name listener, placed at
                    // VALUE_INDEX, and given its column width again.
                    if (valueChanged) {
                        valueField = VmComponentBuilder.createEditField(document, (VmDocumentModel)VmParameterTableModel.this.getDocument(), param, null, new ParameterFieldUpdateListener(getSource(), getReference(), "value"));
                        model.getParent().replaceChild(valueField, VALUE_INDEX);
                        valueField.addAttribute("width", COLUMN_WIDTHS[VALUE_INDEX]);
                    }

                    // now notify all the listeners of a value change too since
                    // a change in the data type might impact the rest of the
                    // model (for instance the type is boolean or string, which
                    // doesn't support units, etc.).
                    List<VmInspectorEditFieldModel> list2 = _referenceMapping.get(param.getName());
                    if (list2 != null) {
                        for (VmInspectorEditFieldModel p : list2) {
                            p.notifyUpdate();
                        }
                    }

                }

                // initialize is true, so the stored display unit is checked against the units of
                // the new type and reset when it is no longer valid.
                updateUnitField(model, param, true);

                // revalidate all the icons to see if we need to change any
                // parameter information there
                resyncIcons(name, name, true);

                document.update(null);

            } catch (WmiNoReadAccessException ex) {
                WmiErrorLog.log(ex);
            } catch (WmiNoWriteAccessException ex) {
                WmiErrorLog.log(ex);
            } catch (WmiModelIndexOutOfBoundsException ex) {
                WmiErrorLog.log(ex);
            } catch (WmiNoUpdateAccessException ex) {
                WmiErrorLog.log(ex);
            } finally {
                WmiModelLock.writeUnlock(document);
            }
        }
    }

    /**
     * Updates a parameter row editor field with new content.
     */
    private class ParameterFieldUpdateListener extends VmParameterUpdateListener
    {
        /**
         * The row's name listener; it supplies the current parameter name and performs the lookup
         * for every cell of the row.
         */
        private ParameterNameUpdateListener _reference;

        /**
         * Starts from the name listener's current name and list synchronizer. propertyName selects
         * which parameter field this cell writes, for example "value", "unit", "comment" or
         * "type".
         */
        public ParameterFieldUpdateListener(WmiModel source, ParameterNameUpdateListener reference, String propertyName)
        {
            super(source, reference.getPropertyName(), propertyName, reference.getListSynchronizer());
            this._reference = reference;
        }

        /**
         * Called before each update, because a row's name can change after this listener was
         * created, for example when the blank row gets its first name.
         */
        protected void syncParameterName()
        {
            updatePropertyName(_reference.getPropertyName());
        }

        /**
         * Delegates to the name listener, so all cells of a row resolve the same parameter.
         */
        protected VmSubmodel.VmModelParameter getParameter() throws WmiNoReadAccessException
        {
            return _reference.getParameter();
        }

        /**
         * Steps, in order: pick up the current name; let the base class apply the edit; for edit
         * fields, adjust the unit cell after a value change and trim trailing empty text; finally
         * resync the icons for names added since the last rebuild.
         */
        protected void performUpdate(WmiModel model)
        {
            syncParameterName();
            super.performUpdate(model);
            if (model instanceof VmInspectorEditFieldModel) {
                // @HACK: force a unit editor update if we modified
                // the value cell.
                WmiMathDocumentModel document = model.getDocument();
                // _propertyFieldName comes from the base class; only value cells can switch the
                // unit cell between list and fixed text.
                if (_propertyFieldName.equals("value")) {
                    WmiModelLock.writeLock(document, true);
                    try {
                        enableUnitSelection(model, hasUnitlessValue());
                    } catch (WmiNoReadAccessException ex) {
                        WmiErrorLog.log(ex);
                    } catch (WmiNoWriteAccessException ex) {
                        WmiErrorLog.log(ex);
                    } finally {
                        WmiModelLock.writeUnlock(document);
                    }
                }

                WmiModelLock.writeLock(document, true);
                try {
                    // strip trailing empty text children from the field
                    VmInspectorEditFieldModel editField = (VmInspectorEditFieldModel)model;
                    WmiModel child;
                    // Scans backwards and removes empty text children until it meets non-empty
                    // text or a non-text child. Children [math, "", ""] become [math]. Counting
                    // down keeps the remaining indices valid after each removal.
                    for (int index = editField.getChildCount()-1; index >= 0; index--) {
                        child = editField.getChild(index);
                        if (child instanceof WmiTextModel) {
                            if (((WmiTextModel)child).getAllText().equals("")) {
                                editField.removeChild(child);
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    document.update(null);
                } catch (WmiNoReadAccessException ex) {
                    WmiErrorLog.log(ex);
                } catch (WmiNoWriteAccessException ex) {
                    WmiErrorLog.log(ex);
                } catch (WmiNoUpdateAccessException ex) {
                    WmiErrorLog.log(ex);
                } catch (WmiModelIndexOutOfBoundsException ex) {
                    WmiErrorLog.log(ex);
                } finally {
                    WmiModelLock.writeUnlock(document);
                }
            }

            // now notify all the listener callbacks of potential updates
            String name = this._reference.getPropertyName();
            // A name absent from _paramNames makes resyncIcons force the update itself, so passing
            // false here still refreshes the icons.
            if (!_paramNames.contains(name)) {
                // the name source is also disconnected, so we need to
                // refresh all the attached icons
                WmiMathDocumentModel document = model.getDocument();
                WmiModelLock.writeLock(document, true);
                try {
                    resyncIcons(name, name, false);
                    document.update(null);
                } catch (WmiNoReadAccessException ex) {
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

        protected ParameterNameUpdateListener getReference()
        {
            return _reference;
        }

        /**
         * Reports whether the parameter's value counts as unitless at its position in the model.
         * With no navigation toolbar, or a document that is not a VmDocumentModel, it answers
         * true. For icon sources the component name is appended to the active path; submodel rows
         * use the active path alone.
         */
        protected boolean hasUnitlessValue() throws WmiNoReadAccessException
        {
            boolean unitless = true;
            WmiMathDocumentModel document = VmParameterTableModel.this.getDocument();
            VmSubmodel.VmModelParameter param = getParameter();
            Dag value = param.getValue();

            VmNavigationToolbar toolbar = VisualModelerFrameWindow.getNavigationToolbar();

            if (toolbar != null && document instanceof VmDocumentModel) {
                // we have a navigation toolbar, so we use it to find the base path for
                // the component and use that to test for connectivity
                String path = toolbar.getActiveComponentPath();
                WmiModel source = getSource();
                if (source instanceof VmIconModel) {
                    // append the icon suffix...
                    path += "." + ((VmIconModel)source).getComponentName();
                }
                unitless = VmSyntaxTools.isUnitless((VmDocumentModel)document, value, path, param.getName());
            }
            return unitless;
        }
        
        /**
         * Swaps the unit cell, the row's child at UNIT_INDEX, only when it disagrees with the
         * value. A unitless value without a list gets a freshly initialised list. A value with
         * units that still shows a list gets the fixed first-unit form.
         */
        protected void enableUnitSelection(WmiModel valueEditor, boolean unitless) throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            WmiCompositeModel parent = valueEditor.getParent();
            VmSubmodel.VmModelParameter param = getParameter();
            if (param != null) {
                WmiModel unitEditor = parent.getChild(UNIT_INDEX);
                if (unitless) {
                    // unitless values get a unit selection list
                    if (!(unitEditor instanceof VmInspectorListModel)) {
                        updateUnitField(valueEditor, param, true);
                    }
                } else {
                    if (unitEditor instanceof VmInspectorListModel) {
                        updateUnitField(valueEditor, param, false);
                    }
                }
            }
        }

        /**
         * Builds a new unit cell for the parameter and places it at UNIT_INDEX in reference's row.
         * With no unit field available, it uses an empty list and drops the stored unit keys. With
         * initialize, it keeps the list and validates the stored display unit. Otherwise it
         * collapses a list to its first entry and stores that unit.
         */
        protected void updateUnitField(WmiModel reference, VmSubmodel.VmModelParameter param, boolean initialize) throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            WmiMathDocumentModel document = reference.getDocument();

            // Only the visual modeling document supports unit fields; in any other document the
            // row is left untouched.
            if (!(document instanceof VmDocumentModel)) {
                return;
            }

            // The new cell gets its own "unit" listener, sharing the source and the name listener.
            ParameterFieldUpdateListener listener = new ParameterFieldUpdateListener(getSource(), getReference(), "unit");

            WmiModel field = VmComponentBuilder.createUnitField(document, (VmDocumentModel)document, param, listener);
            if (field == null) {
                field = new VmInspectorListModel(document);
                // make sure there is no unit entry stored with the object
                Map expressions = param.getExtraFields();
                if (expressions != null) {
                    expressions.remove("displayunit");
                    expressions.remove("unit");
                }
            } else if (initialize) {
                // check the parameter for an existing unit
                String unit = null;
                boolean foundMatchingUnit = false;
                // Units [m, cm, mm] with display unit "mm" match, so nothing changes. Display unit
                // "rpm" does not match, so "m", the first entry, is stored. Without a display
                // unit, unit stays null and the stored keys are removed.
                Dag display = param.get("displayunit");
                if (display != null) {
                    String current = display.getData();
                    // check to see if the unit still appears in the list of units
                    // by looking through the units for a match
                    List units = VmParameterResources.getUnits(param.getType());
                    if (units != null && units.size() > 0) {
                        // reset the default unit
                        unit = ((VmParameterResources.ModelicaUnit)units.get(0)).getKey();
                        for (VmParameterResources.ModelicaUnit v : (List<VmParameterResources.ModelicaUnit>)units) {
                            if (v.getKey().equals(current)) {
                                foundMatchingUnit = true;
                            }
                        }
                    }
                }

                // unit is not supported, so reset it to the first valid entry or to unitless
                // if we have don't have a corresponding unit field.
                if (!foundMatchingUnit) {
                    if (unit == null) {
                        // @HACK: clear the any display unit
                        Map map = param.getExtraFields();
                        if (map != null) {
                            map.remove("displayunit");
                            map.remove("unit");
                        }
                    } else {
                        param.set("displayunit", DagUtil.createNameDag(unit));
                        param.set("unit", DagUtil.createNameDag(unit));
                    }
                }

            } else if (field instanceof VmInspectorListModel) {
                // only one unit option is used, so the first entry replaces the list
                VmInspectorListModel list = (VmInspectorListModel)field;
                // An empty list is kept as is, and no unit is stored.
                if (list.getChildCount() > 0) {
                    field = list.getChild(0);
                    // store the initial value in the parameter too
                    List units = VmParameterResources.getUnits(param.getType());
                    if (units != null && units.size() > 0) {
                        // reset the default unit
                        String unit = ((VmParameterResources.ModelicaUnit)units.get(0)).getKey();
                        param.set("displayunit", DagUtil.createNameDag(unit));
                        param.set("unit", DagUtil.createNameDag(unit));
                    }
                }
            }

            // The width is applied before the replacement, so the new cell lines up with the unit
            // column.
            field.addAttribute("width", COLUMN_WIDTHS[UNIT_INDEX]);
            WmiCompositeModel parent = reference.getParent();
            try {
                parent.replaceChild(field, UNIT_INDEX);
            } catch (WmiModelIndexOutOfBoundsException ex) {
                WmiErrorLog.log(ex);
            }
        }
    }

    /**
     * Updates the name string in a parameter row editor field. Follow-up fields in the
     * row are only enabled once a name has been entered.
     */
    private class ParameterNameUpdateListener extends VmParameterUpdateListener
    {

        /**
         * Starts with the row's current name; the blank row passes null. It edits the parameter's
         * "name" field and has no list synchronizer.
         */
        public ParameterNameUpdateListener(WmiModel source, String propertyName) throws WmiNoReadAccessException
        {
            super(source, propertyName, "name", null);
        }

        /**
         * Overridden to trigger changes on the name field. This includes the following:
         * <ul><li>Enabling the rest of the row and adding a new blank row when a name
         *         is first entered.</li>
         *     <li>Restoring the placeholder in the last row, or removing any other row,
         *         when the name is cleared.</li>
         *     <li>Resynchronizing the parameters of the referencing icons.</li>
         * </ul>
         */
        public void notifyUpdate(VmInspectorEditFieldModel model)
        {
            // Captured before the base update applies the edit. A null previous name identifies
            // the blank row receiving its first name.
            String value = getPropertyName();
            String previousValue = value;

            super.notifyUpdate(model);

            WmiMathDocumentModel document = model.getDocument();
            // Re-read after the base update, so value is the newly entered name.
            value = getPropertyName();
            
            // A cleared name either restores the placeholder or removes the row.
            if (value == null || value.equals("")) {
                WmiModelLock.writeLock(document, true);
                try {
                    WmiCompositeModel parent = model.getParent();
                    WmiCompositeModel grandparent = parent.getParent();

                    // the last row keeps the placeholder, any other row is removed
                    WmiModel lastRow = grandparent.getChild(grandparent.getChildCount()-1);
                    if (lastRow == parent) {
                        model.setValue(EMPTY_PARAMETER_MATH);
                    } else {
                        try {
                            grandparent.removeChild(parent);
                        } catch (WmiModelIndexOutOfBoundsException ex) {
                            WmiErrorLog.log(ex);
                        }
                    }

                    // The update flag is true when the name is null or differs from the previous
                    // one, so clearing "k" to "" asks for a resync. No parameter is named "", so
                    // the icons' "k" entries are left as they were.
                    resyncIcons(previousValue, value, value == null || !value.equals(previousValue));

                    document.update(null);
                } catch (WmiNoReadAccessException ex) {
                    WmiErrorLog.log(ex);
                } catch (WmiNoWriteAccessException ex) {
                    WmiErrorLog.log(ex);
                } catch (WmiNoUpdateAccessException ex) {
                    WmiErrorLog.log(ex);
                } finally {
                    WmiModelLock.writeUnlock(document);
                }

            } else if (previousValue == null) {
                WmiModelLock.writeLock(document, true);
                try {
                    WmiCompositeModel parent = model.getParent();
                    VmSubmodel.VmModelParameter param = getParameter();

                    // Falls back to the default type when no parameter with the new name exists
                    // yet.
                    String type = param != null ? param.getType() : DEFAULT_DATATYPE;
                    // The new type list reports to a type listener that uses this listener as its
                    // reference, like the lists built in addParameter.
                    WmiModel field = createTypeList(type);
                    if (field instanceof VmInspectorListModel) {
                        ((VmInspectorListModel)field).addUpdateListener(new ParameterTypeUpdateListener(getSource(), this));
                    }

                    // add a default unit selection editor
                    VmInspectorListModel dataField = new VmInspectorListModel(document);

                    // set the columns widths into the primary components
                    field.addAttribute("width", COLUMN_WIDTHS[TYPE_INDEX]);
                    dataField.addAttribute("width", COLUMN_WIDTHS[UNIT_INDEX]);
                    try {
                        // Both replacements rely on the row keeping five cells in column order.
                        parent.replaceChild(field, TYPE_INDEX);
                        parent.replaceChild(dataField, UNIT_INDEX);
                    } catch (WmiModelIndexOutOfBoundsException ex) {
                        WmiErrorLog.log(ex);
                    }

                    // add a default value for the field in case there is no
                    // default from the data type widget selection
                    WmiModel child = parent.getChild(VALUE_INDEX);
                    if (child instanceof VmInspectorEditFieldModel) {
                        VmInspectorEditFieldModel valueField = (VmInspectorEditFieldModel)child;
                        if (valueField.isEmpty()) {
                            valueField.setValue("<math><mn>1</mn></math>");
                        }
                    }

                    // Enables every edit-field cell except the unit cell. The new type list is a
                    // list model, so this loop leaves it alone.
                    int len = parent.getChildCount();
                    for (int index = 0; index < len; index++) {
                        if (index != UNIT_INDEX) {
                            child = parent.getChild(index);
                            if (child instanceof VmInspectorEditFieldModel) {
                                ((VmInspectorEditFieldModel)child).addAttribute("enabled", true);
                                ((VmInspectorEditFieldModel)child).addAttribute("editable", true);
                            }
                        }
                    }

                    // add a new blank row to the submodel parameter group
                    if (_componentGroupStartIndex > 0) {
                        WmiModel parameterGroup = VmParameterTableModel.this.getChild(_componentGroupStartIndex-1);
                        if (parameterGroup instanceof VmInspectorGroupModel) {
                            VmParameterTableModel.this.addParameter((VmInspectorGroupModel)parameterGroup, _submodel.getModelName(), null, false, null);
                        }
                    }

                    // Forced update, so each referencing icon gains a copy of the new parameter.
                    resyncIcons(previousValue, value, true);

                    document.update(null);

                } catch (WmiNoReadAccessException ex) {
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

        /**
         * Finds the first parameter whose name equals the current property name. It searches the
         * icon's list for icon sources, and the table parent's submodel parameters otherwise. It
         * returns null when the list is missing or no name matches, including when the name is
         * still null.
         */
        protected VmSubmodel.VmModelParameter getParameter() throws WmiNoReadAccessException
        {
            VmSubmodel.VmModelParameter searchParameter = null;
            WmiModel source = getSource();
            List list = null;

            if (source instanceof VmIconModel) {
                // diagram icon
                list = ((VmIconModel)source).getParameters();
            } else {
                // submodel parent
                WmiCompositeModel parent = VmParameterTableModel.this.getParent();
                if (parent instanceof VmSubmodel) {
                    VmSubmodel.VmSubmodelAttributeSet submodelAttributeSet = (VmSubmodel.VmSubmodelAttributeSet)((VmSubmodel)parent).getAttributesForRead();
                    list = submodelAttributeSet.getParameters();
                }
            }
            if (list != null) {
                String name = getPropertyName();
                for (Iterator iter = list.iterator(); iter.hasNext();) {
                    VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter)iter.next();
                    String pname = param.getName();
                    if (pname != null && pname.equals(name)) {
                        searchParameter = param;
                        break;
                    }
                }
            }
            return searchParameter;
        }
    }

}
