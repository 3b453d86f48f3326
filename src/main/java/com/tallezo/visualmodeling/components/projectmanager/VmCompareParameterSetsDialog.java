package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.controller.WmiSelectionManager;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTableColumnModel;
import com.tallezo.mathdoc.model.WmiTableRowModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiInteractiveDocumentView;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmParameterInspector;
import com.tallezo.visualmodeling.components.VmParameterResources;
import com.tallezo.visualmodeling.components.VmScrollBarUI;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.io.reader.VmTextReader;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelProperty;
import com.tallezo.worksheet.controller.WmiWorksheetViewFactory;
import com.tallezo.worksheet.model.WmiWorksheetTableCellModel;
import com.tallezo.worksheet.model.WmiWorksheetTableModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;

/**
 * The dialog used to compare two sets of parameters.
 */
public class VmCompareParameterSetsDialog extends VmDialog{

    private static final long serialVersionUID = 5318689761436986266L;
    private static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
    private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);
    private static final Dimension DEFAULT_DIMENSIONS = new Dimension(500, 400);
    private static final Dimension MIN_DIMENSIONS = new Dimension(170, 120);
    public static final Color LAYOUT_BACKGROUND_COLOUR = new Color(0xE9E9E9);
    public static final Color HIGHLIGHT_BACKGROUND_COLOUR = new Color(0xB5D5FF);
    private static final int FONT_SIZE = VmInspectorEditFieldModel.DEFAULT_FONT_SIZE;
    private static double EPSILON = Math.pow(10, -15);
    private WmiParagraphModel _layoutModel;
    private List<VmModelParameter> _set1;
    private List<VmModelParameter> _set2;
    private HashMap<String, ParameterTreeSet<VmModelParameter>> _parameterMap1;
    private HashMap<String, ParameterTreeSet<VmModelParameter>> _parameterMap2;
    private List<String> _columnTitles;
    private boolean _compareToCurrent;
    private VmDocumentModel _docModel;

    /**
     *  Constructs the comparison dialog for the specified parameter sets.
     *  
     * @param owner Parent frame.
     * @param docModel Document model used to render the comparison.
     * @param compareToCurrent Whether the comparing to current values.
     * @param col3Title Name of the first parameter set.
     * @param parameterSet1 The first set of parameters.
     * @param col4Title Name of the second parameters set.
     * @param parameterSet2 The second set of parameters.
     */
    public VmCompareParameterSetsDialog(Frame owner, VmDocumentModel docModel, boolean compareToCurrent, String col3Title, List<VmModelParameter> parameterSet1, String col4Title, List<VmModelParameter> parameterSet2) {
        super(owner);
        _docModel = docModel;
        _compareToCurrent = compareToCurrent;
        _set1 = parameterSet1;
        _set2 = parameterSet2;
        _parameterMap1 = new HashMap<String, ParameterTreeSet<VmModelParameter>>();
        _parameterMap2 = new HashMap<String, ParameterTreeSet<VmModelParameter>>();
        createParameterMap(_set1, _parameterMap1);
        createParameterMap(_set2, _parameterMap2);
        this._columnTitles = new ArrayList<String>();
        _columnTitles.add(_resources.getStringForKey("COMPONENT_TITLE_KEY"));
        _columnTitles.add(_resources.getStringForKey("PARAMETER_TITLE_KEY"));
        _columnTitles.add(col3Title);
        _columnTitles.add(col4Title);

        setModal(true);
        setResizable(true);
        setTitle(_resources.getStringForKey("COMPARE_PARAMETERS_TITLE_KEY")); //$NON-NLS-1$
        layoutDialog();
    }

    /**
     * Creates a map of the parameters, grouped by the component they belong to.
     * 
     * @param parameterSet A list of parameters to add to the map.
     * @param map The map where the parameters are saved. 
     */
    private void createParameterMap(List<VmModelParameter> parameterSet, HashMap<String, ParameterTreeSet<VmModelParameter>> map) {
        // Parameters are grouped by the text before the first dot; a name with no dot goes under
        // the "Main" group. For example "spring1.k" is stored as "k" under "spring1".
        for (VmModelParameter p : parameterSet) {
            String key = p.getName();
            int index = key.indexOf(".");
            boolean isMain = index == -1;
            // A parameter really named "Main.x" would fall into the same "Main" group as the
            // undotted names.
            key = isMain ? "Main" : key.substring(0, index);
            ParameterTreeSet<VmModelParameter> sortedTreeSet = map.get(key);
            if (sortedTreeSet == null) {
                sortedTreeSet = new ParameterTreeSet<VmModelParameter>();
            }
            Dag exp = p.getValue();
            // 29 and 30 are the Dag types of a function call and a list
            boolean isSerializedList = isMain && exp.getType() == 29 && exp.getChild(0).getType() == 30;
            // When comparing against current values, a Main list arrives bare (not wrapped in a
            // call), so it is unpacked directly.
            boolean parseCurrentList = isMain && _compareToCurrent && exp.getType() == 30;
            if (isSerializedList || parseCurrentList) {
                Dag rangeList = parseCurrentList ? exp : exp.getChild(0);
                for (int i = 0; i < rangeList.getLength(); i++) {
                    Dag range = rangeList.getChild(i);
                    // Each list entry needs at least a name child and a value child; shorter
                    // entries are skipped silently.
                    if (range.getLength() >= 2) {
                        VmModelParameter newparam = new VmModelParameter();
                        // The entry's first child is printed to text and used as the row name, so
                        // ordering and matching use that printed form.
                        newparam.setName(DagBuilder.lPrint(range.getChild(0)));
                        newparam.setValue(range.getChild(1));
                        sortedTreeSet.add(newparam);
                    }
                }
            } else {
                // A copy is stored so that renaming it to the short name leaves the caller's
                // parameter untouched.
                VmModelParameter newparam = p.createCopy();
                if (index > -1) {
                    newparam.setName(p.getName().substring(index + 1));
                }
                sortedTreeSet.add(newparam);
            }
            // The set is put back on every pass, which also registers a set created on this pass.
            map.put(key, sortedTreeSet);
        }
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.components.VmDialog#addComponents()
     */
    protected void addComponents() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        // create an interactive document view
        JScrollPane scrollPane = new JScrollPane();
        scrollPane.getHorizontalScrollBar().setUI(new VmScrollBarUI());
        scrollPane.getVerticalScrollBar().setUI(new VmScrollBarUI());
        JViewport viewport = scrollPane.getViewport();
        WmiMathDocumentModel docModel = new WmiMathDocumentModel();
        VmCompareParameterSetDocumentView compareParamSetDocumentView = null;
        // Both the write and the update lock are needed before appending and updating; if either
        // fails, no view is built and the viewport gets a null view.
        if (WmiModelLock.writeLock(docModel, true) && WmiModelLock.updateLock(docModel, true)) {
            try {
                _layoutModel = createParameterTableModel(docModel);
                docModel.appendChild(_layoutModel);
                compareParamSetDocumentView = new VmCompareParameterSetDocumentView(docModel, new WmiWorksheetViewFactory(), null, true);
                docModel.addModelListener(compareParamSetDocumentView.getLayoutController());
                docModel.markDirty(_layoutModel);
                docModel.update(null);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(docModel);
                WmiModelLock.updateUnlock(docModel);
            }
        }
        // The listener re-lays out the document whenever the viewport is resized, so the table
        // follows the dialog width.
        viewport.addComponentListener(new VmDocumentLayout(compareParamSetDocumentView));
        viewport.add(compareParamSetDocumentView);
        // add the panel to the frame
        contentPane.add(scrollPane, BorderLayout.CENTER);

        // create the south panel
        JPanel southPanel = new JPanel();
        southPanel.setLayout(new BoxLayout(southPanel, BoxLayout.Y_AXIS));
        // create the button panel
        southPanel.add(Box.createVerticalStrut(20));
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(createOKButton());
        buttonPanel.add(Box.createHorizontalGlue());
        southPanel.add(buttonPanel);
        // add the south panel
        contentPane.add(southPanel, BorderLayout.SOUTH);
        this.setPreferredSize(DEFAULT_DIMENSIONS);
        this.setMinimumSize(MIN_DIMENSIONS);
        this.setResizable(true);
        this.pack();

    }

    /**
     * Creates the inline parameter table model.
     * 
     * @param docModel The math document model that the table belongs to.
     * @return A paragraph model representing the inline table model.
     */
    protected WmiParagraphModel createParameterTableModel(WmiMathDocumentModel docModel) {
        WmiParagraphModel model = null;
        // The locks are requested again while addComponents may already hold them; this relies on
        // the lock allowing the same caller to take it again.
        if (WmiModelLock.writeLock(docModel, true) && WmiModelLock.updateLock(docModel, true)) {
            try {
                model = new WmiParagraphModel(docModel);
                WmiWorksheetTableModel table = createTableModel(docModel);
                model.appendChild(table);
                docModel.markDirty(table);
                docModel.update(null);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(docModel);
                WmiModelLock.updateUnlock(docModel);
            }
        }
        return model;
    }

    /**
     * Creates the table model for the selected parameter sets. 
     * 
     * @param docModel The math document model that the table belongs to.
     * @return A worksheet table model with comparison data.
     * @throws WmiNoReadAccessException
     */
    public WmiWorksheetTableModel createTableModel(WmiMathDocumentModel docModel) throws WmiNoReadAccessException {
        WmiWorksheetTableModel tableModel = new WmiWorksheetTableModel(docModel);
        try {
            tableModel.setParent(docModel);
            // The table always has four columns: component, parameter, and the two compared sets,
            // in the order of _columnTitles.
            for (int i = 0; i < 4; i++) {
                tableModel.appendChild(new WmiTableColumnModel(docModel));
            }
            WmiTableRowModel tableRowModel = new WmiTableRowModel(docModel);
            tableModel.appendChild(tableRowModel);
            // The first row is the bold header row built from the four column titles.
            for (int i = 0; i < 4; i++) {
                WmiWorksheetTableCellModel cellModel = new WmiWorksheetTableCellModel(docModel);
                WmiTextModel textModel = new WmiTextModel(docModel, _columnTitles.get(i));
                WmiFontAttributeSet attrSet = new WmiFontAttributeSet();
                attrSet.setFamily("Arial");
                attrSet.addAttribute("bold", true);
                attrSet.addAttribute("italic", false);
                attrSet.setSize(12);
                textModel.setAttributes(attrSet);
                cellModel.appendChild(textModel);
                tableRowModel.appendChild(cellModel);
            }

            // Rows for components in the first set come first. Within each component, parameters
            // are sorted by name because of ParameterTreeSet.
            for (String component : _parameterMap1.keySet()) {
                ParameterTreeSet<VmModelParameter> parameterSet1 = _parameterMap1.get(component);
                ParameterTreeSet<VmModelParameter> parameterSet2 = _parameterMap2.get(component);
                int i = 0;
                for (VmModelParameter param : parameterSet1) {
                    // Parameters hidden in the inspector are skipped, and they do not advance i,
                    // so the component name still lands on the first visible row.
                    if (!VmParameterInspector.isParameterVisible(param, _set1)) {
                        continue;
                    }
                    tableRowModel = new WmiTableRowModel(docModel);
                    addCell(docModel, tableRowModel, i == 0 ? component : "");
                    // Assumes the first child of the visual document is a submodel; a component
                    // with no icon falls back to "Main" for the name lookup.
                    VmIconModel component2Icon = ((VmSubmodel)_docModel.getChild(0)).getDiagramCanvas().getIcon(component);
                    String modelName = component2Icon != null ? component2Icon.getModelName() : "Main";
                    addCell(docModel, tableRowModel, param.getName(), modelName, param);
                    Dag value1 = param.getValue();
                    if (DagUtil.isExpSeq(value1)) {
                        value1 = DagUtil.unwrapExpSeq(value1);
                    }
                    if (value1 != null) {
                        value1 = DagBuilder.normalize(value1);
                    }
                    Dag value2 = null;
                    if (parameterSet2 != null) {
                        value2 = getValueOf(param.getName(), parameterSet2);
                        if (DagUtil.isExpSeq(value2)) {
                            value2 = DagUtil.unwrapExpSeq(value2);
                        }
                        if (value2 != null) {
                            value2 = DagBuilder.normalize(value2);
                        }
                    }
                    // A null first value matches only a null second value.
                    boolean isMatch = value1 == null ? value2 == null : value1.equals(value2);
                    if (!isMatch && value1 != null) {
                        // Exact equality is tried first; otherwise values that differ by less than
                        // EPSILON (1e-15) after evaluating to floats count as equal.
                        isMatch = compareFloatDags(value1, value2);
                    }
                    // Lists of equal length are compared element by element with the same
                    // exact-then-float test; the first mismatching element stops the loop.
                    if (!isMatch && DagUtil.isList(value1) && DagUtil.isList(value2) && value1.getLength() == value2.getLength()) {
                        for (int k = 0; k < value1.getLength(); k++) {
                            Dag child1 = value1.getChild(k);
                            Dag child2 = value2.getChild(k);
                            isMatch = child1.equals(child2);
                            if (!isMatch) {
                                isMatch = compareFloatDags(child1, child2);
                            }
                            if (!isMatch) {
                                break;
                            }
                        }
                    }
                    if (!isMatch && value1 != null && value2 != null) {
                        // As a last resort, both values are evaluated in Maple and the results
                        // compared. For example, 2*3 and 6 can match here even though they differ
                        // as expressions.
                        isMatch = VmSyntaxTools.mapleEval(value1).equals(VmSyntaxTools.mapleEval(value2)); 
                    }
                    // Both value cells share one flag, so a mismatch highlights both sides
                    // together.
                    addCell(docModel, tableRowModel, value1, !isMatch);
                    addCell(docModel, tableRowModel, value2, !isMatch);
                    tableModel.appendChild(tableRowModel);
                    i += 1;
                }
                if (parameterSet2 != null) {
                    // Parameters that exist only in the second set get an empty first value and
                    // are never highlighted.
                    for (VmModelParameter param : parameterSet2) {
                        // Matching is by exact short name within the same component.
                        if (getValueOf(param.getName(), parameterSet1) != null) {
                            continue;
                        }
                        tableRowModel = new WmiTableRowModel(docModel);
                        addCell(docModel, tableRowModel, i == 0 ? component : "");
                        addCell(docModel, tableRowModel, param.getName());
                        addCell(docModel, tableRowModel, "");
                        addCell(docModel, tableRowModel, param.getValue(), false);
                        tableModel.appendChild(tableRowModel);
                        i += 1;
                    }
                }
            }

            // Components present only in the second set are listed last, each with an empty
            // first-value column.
            for (String component : _parameterMap2.keySet()) {
                int i = 0;
                if (_parameterMap1.get(component) == null) {
                    ParameterTreeSet<VmModelParameter> parameterSet = _parameterMap2.get(component);
                    for (VmModelParameter param : parameterSet) {
                        tableRowModel = new WmiTableRowModel(docModel);
                        addCell(docModel, tableRowModel, i == 0 ? component : "");
                        addCell(docModel, tableRowModel, param.getName());
                        addCell(docModel, tableRowModel, "");
                        addCell(docModel, tableRowModel, param.getValue(), false);
                        tableModel.appendChild(tableRowModel);
                        i += 1;
                    }
                }
            }
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
        return tableModel;
    }

    /**
     * Compares the two given Dag expressions.
     * Uses the Absolute value of (a - b) < Epsilon to compare.
     * 
     * @param a First expression.
     * @param b Second expression.
     * @return Whether the two expressions are insignificantly different.
     */
    private boolean compareFloatDags(Dag a, Dag b) {
        // An operand that cannot be evaluated to a number decides the result only through what
        // evalf returns.
        return Math.abs(VmSyntaxTools.evalf(a) - VmSyntaxTools.evalf(b)) < EPSILON;
    }

    /**
     * Helper method to add a text cell to a comparison row.
     * 
     * @param docModel The math document model that the table belongs to.
     * @param tableRowModel The parent row to add this cell to.  
     * @param cellValue The value of the cell, stored as text.
     */
    private void addCell(WmiMathDocumentModel docModel, WmiTableRowModel tableRowModel, String cellValue) {
        WmiModelLock.writeLock(docModel, true);
        try {
            WmiWorksheetTableCellModel cellModel = new WmiWorksheetTableCellModel(docModel);
            WmiTextModel textModel = new WmiTextModel(docModel, cellValue);
            WmiFontAttributeSet attrSet = (WmiFontAttributeSet) textModel.getAttributes();
            attrSet.addAttribute("size", FONT_SIZE);
            attrSet.addAttribute("family", VmInspectorEditFieldModel.SANS_SERIF_FONT_FAMILY);
            textModel.setAttributes(attrSet);
            cellModel.appendChild(textModel);
            tableRowModel.appendChild(cellModel);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(docModel);
        }
    }

    /**
     * Helper method to add a text cell and it's equivalent MathML string to a comparison row.
     * 
     * @param docModel The math document model that the table belongs to.
     * @param tableRowModel  The parent row to add this cell to. 
     * @param cellValue The value of the cell, before conversion, stored as text.
     * @param modelName The name of the component the parameter belongs to.  
     * @param parameterModel The parameter that owns the cell.
     */
    private void addCell(WmiMathDocumentModel docModel, WmiTableRowModel tableRowModel, String cellValue, String modelName, VmModelProperty parameterModel) {
        WmiModelLock.writeLock(docModel, true);
        try {
            WmiWorksheetTableCellModel cellModel = new WmiWorksheetTableCellModel(docModel);
            String mathml = VmParameterResources.getParameterName(modelName, parameterModel);
            WmiMathModel mathModel = null;
            // MathML is used only when it is non-blank and differs from the plain name; otherwise
            // the cell falls back to plain text.
            if (!mathml.trim().equals("") && !mathml.equals(cellValue)) { //$NON-NLS-1$
                mathModel = VmTextReader.convertMathML(mathml, docModel);
            }
            if (mathModel != null) {
                WmiFontAttributeSet attrSet = (WmiFontAttributeSet) mathModel.getAttributes();
                attrSet.addAttribute("size", FONT_SIZE);
                attrSet.addAttribute("family", VmInspectorEditFieldModel.SANS_SERIF_FONT_FAMILY);
                mathModel.setAttributes(attrSet);
                cellModel.appendChild(mathModel);
            } else {
                WmiTextModel textModel = new WmiTextModel(docModel, cellValue);
                WmiFontAttributeSet attrSet = (WmiFontAttributeSet) textModel.getAttributes();
                attrSet.addAttribute("size", FONT_SIZE);
                attrSet.addAttribute("family", VmInspectorEditFieldModel.SANS_SERIF_FONT_FAMILY);
                textModel.setAttributes(attrSet);
                cellModel.appendChild(textModel);
            }
            tableRowModel.appendChild(cellModel);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(docModel);
        }
    }    
    
    /**
     * Helper method to add a value cell to a comparison row. 
     * Highlights the cell if it's value is different from the compared parameter's value.
     * Contains a math inline that will represent the parameter's value.
     * 
     * @param docModel The math document model that the table belongs to.
     * @param tableRowModel The parent row to add this cell to.  
     * @param expression The value of the cell, as an expression.
     * @param isDifferent Whether the cell is different from the compared parameter's value.  
     *      If true, highlights the cell in a different colour.
     */
    private void addCell(WmiMathDocumentModel docModel, WmiTableRowModel tableRowModel, Dag expression, boolean isDifferent) {
        WmiModelLock.writeLock(docModel, true);
        try {
            WmiWorksheetTableCellModel cellModel = new WmiWorksheetTableCellModel(docModel);
            if (isDifferent) {
                cellModel.addAttribute("backgroundstyle", new Integer(1)); //$NON-NLS-1$
                cellModel.addAttribute("fillcolor", HIGHLIGHT_BACKGROUND_COLOUR); //$NON-NLS-1$
            }
            if (expression != null) {
                Dag[] expressions = new Dag[1];
                boolean withUnits = false;
                // A WithUnits call is split into its arguments: the first is shown as math, the
                // second as a unit, and any further arguments are dropped.
                if (DagUtil.isFunctionNamed(expression, "WithUnits")) {
                    withUnits = true;
                    expressions = DagUtil.getFunctionArguments(expression);
                } else {
                    expressions[0] = expression;
                }
                WmiInlineMathModel inlineMath = new WmiInlineMathModel(docModel);
                for(int i = 0; i < expressions.length; i++) {
                    if (i != 0 && withUnits) {
                        if (i == 1 && withUnits) {
                            String mathml = VmParameterResources.modelicaUnitToMathML(expressions[i], false);
                            if(!mathml.trim().equals("")) { //$NON-NLS-1$
                                // The unit MathML is converted and its attributes are read without
                                // a null check, unlike in the name cell.
                                WmiMathModel mathModel = VmTextReader.convertMathML(mathml, docModel);
                                WmiFontAttributeSet attrSet = (WmiFontAttributeSet) mathModel.getAttributes();
                                attrSet.addAttribute("size", FONT_SIZE);
                                attrSet.addAttribute("family", VmInspectorEditFieldModel.SANS_SERIF_FONT_FAMILY);
                                mathModel.setAttributes(attrSet);
                                inlineMath.appendChild(mathModel);
                            }
                        }
                    } else {
                        WmiMathModel mathModel = WmiMathFactory.createMath(docModel, expressions[i], ""); //$NON-NLS-1$
                        WmiFontAttributeSet attrSet = (WmiFontAttributeSet) mathModel.getAttributes();
                        attrSet.addAttribute("size", FONT_SIZE);
                        attrSet.addAttribute("family", VmInspectorEditFieldModel.SANS_SERIF_FONT_FAMILY);
                        mathModel.setAttributes(attrSet);
                        inlineMath.appendChild(mathModel);
                    }
                }
                cellModel.appendChild(inlineMath);
            } else {
                // A missing value still gets an empty text cell, so every row keeps four cells.
                cellModel.appendChild(new WmiTextModel(docModel, "")); //$NON-NLS-1$
            }
            tableRowModel.appendChild(cellModel);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(docModel);
        }
    }

    /**
     * Gets the value of the specified parameter. 
     * Searches through the specified parameter set to locate the parameter of this name.
     * 
     * @param paramName The name of the parameter to search for.
     * @param paramSet The parameter set to search through.
     * @return The value of the specified parameter or null if no parameter with this name was found.
     */
    private Dag getValueOf(String paramName, ParameterTreeSet<VmModelParameter> paramSet) {
        Dag value = null;
        // A linear scan by name; in a name-sorted set each name occurs at most once, so the first
        // hit is the only one.
        for (VmModelParameter param : paramSet) {
            if (param.getName().equals(paramName)) {
                value = param.getValue();
                break;
            }
        }
        return value;
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.components.VmDialog#getResourcePath()
     */
    protected String getResourcePath() {
        return RESOURCES;
    }

    /**
     * A tree set of parameters whose comparator orders them by name.
     */
    private class ParameterTreeSet<T> extends TreeSet<T> {
        
        private static final long serialVersionUID = -2949608397026353976L;

        /**
         * TreeSet's constructor does not consult this override, so the set's real ordering comes
         * from the natural ordering of its elements, not from this comparator.
         */
        @Override
        public Comparator<T> comparator() {
            return new ParameterComparator<T>();
        }
    
        private class ParameterComparator<TYPE> implements Comparator<T> {
    
            public int compare(T arg0, T arg1) {
                if (arg0 instanceof VmModelParameter && arg1 instanceof VmModelParameter) {
                    return ((VmModelParameter) arg0).getName().compareTo(((VmModelParameter) arg1).getName());
                }
                // Objects that are not VmModelParameter compare as equal, which would make a
                // sorted set treat them as duplicates.
                return 0;        
            }
            
        }
    }
    
    /**
     * Reimplementation of a interactive document view.
     * Sets the zoom factor to 100%, ignoring user modified zoom factors.
     */
    private class VmCompareParameterSetDocumentView extends WmiInteractiveDocumentView {
        
        private static final long serialVersionUID = 4476787277611625149L;
        private static final int FIXED_ZOOM = 100;
    
        public VmCompareParameterSetDocumentView(WmiMathDocumentModel model, WmiViewFactory vf, WmiSelectionManager selMgr, boolean ww) {
            super(model, vf, selMgr, ww);
        }
    
        /*
         * (non-Javadoc)
         * 
         * @see com.tallezo.mathdoc.view.WmiMathDocumentView#getZoomFactor()
         */
        // Always returns a zoom factor of 100%.
        public int getZoomFactor() {
            return FIXED_ZOOM;
        }
    }
}
