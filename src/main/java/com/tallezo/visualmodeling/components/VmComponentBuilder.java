/*
 * Builds the editor models shown in the inspector for one model property and keeps them wired back
 * to the document. createEditField chooses an editor in a fixed order: explicit choices,
 * derived-class choices, Boolean, color, attachment, dimension, unit, string, enumeration,
 * constant list, and finally a plain edit field. Most builders return a list proxy whose children
 * are read-only text entries, each mapped to the Dag reported when it is selected; the "index"
 * attribute marks the current entry. The supplied update listener is attached to the returned
 * model. Color properties instead get a button whose nested listener opens a color picker and
 * writes the chosen index into the target's parameters or overrides under a document write lock.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.controller.graphics2d.G2DColorPicker;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonAttributeSet;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorListProxyModel;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * Factory class that can create the various types of editor
 * components used on the VisualModelingInspector.
 * This class should contain only static methods.
 */
public class VmComponentBuilder {

    /**
     * Private so the class is never instantiated; everything outside the nested listener class is
     * static.
     */
    private VmComponentBuilder() {
    }

    /**
     * Foreground color that createEditField gives a plain edit field when the shown value came
     * from the property's "start" entry because the property had no display value of its own.
     */
    public static final Color VALUE_FROM_START_COLOR = new Color(120, 134, 235);

    /**
     * Extensions, compared case-insensitively, that the data-attachment type passes to
     * createAttachmentSelectionField when the property gives no "ext" list of its own.
     */
    public static final String[] ATTACHMENT_EXTENSIONS_DATA = { "csv", "xls", "xlsx", "txt", "data", "mpld" };

    /**
     * Base resource path; the enumeration label overrides are loaded from the ".Enumerations"
     * package beneath it.
     */
    public static final String RESOURCE_DIR = "com.tallezo.visualmodeling.components.resources";
    /**
     * Loaded once, when the class initializes, and consulted by key in createEnumerationEditField
     * to replace an enumeration's own display label.
     */
    private static WmiResourcePackage _typeEnumerations =
            WmiResourcePackage.getResourcePackage(RESOURCE_DIR + ".Enumerations");

    /**
     * Returns null when the property has no unit MathML, so callers must allow for no field. With
     * two or more known units for the property's type, it returns a list with one read-only entry
     * per unit, showing that unit's MathML and reporting the unit key as a string Dag. With fewer
     * units it returns a single read-only field that shows the current MathML. The listener is
     * attached only in the list case.
     */
    public static WmiModel createUnitField(WmiMathDocumentModel document,
            VmDocumentModel vmDocument, VmSubmodel.VmModelProperty input,
            VmModelPropertyUpdateListener listener) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        String initial = VmParameterResources.getUnitMathML(vmDocument, input);
        List units = VmParameterResources.getUnits(input.getType());
        WmiModel field = null;
        // A null or empty initial MathML skips every branch below and leaves the result null.
        if (initial != null && initial.length() > 0) {
            // A single known unit leaves nothing to choose, so it gets the plain display field,
            // just as an unknown type with no unit list does.
            if (units != null && units.size() > 1) {
                VmInspectorListProxyModel proxy = new VmInspectorListProxyModel(document);
                for (int i = 0; i < units.size(); i++) {
                    VmInspectorEditFieldModel mathField = new VmInspectorEditFieldModel(document, false);
                    VmParameterResources.ModelicaUnit unit = (VmParameterResources.ModelicaUnit) units.get(i);
                    String mathml = unit.keyToMathML();
                    mathField.setValue(mathml);
                    mathField.addAttribute("editable", false);
                    mathField.addAttribute("linebreak", "newline");
                    proxy.appendChild(mathField);
                    // The selection is found by comparing MathML strings, so the initial value
                    // must be in the same form that keyToMathML produces; with no match no "index"
                    // is set, and if several units match, the last one wins.
                    if (mathml.equals(initial)) {
                        proxy.addAttribute("index", i);
                    }
                    // Each entry reports the unit's key rather than its MathML, so the listener
                    // receives a key such as the one that getUnits listed.
                    proxy.setValue(mathField, DagUtil.createStringDag(unit.getKey()));
                }
                proxy.addUpdateListener(listener);
                field = proxy;
            } else {
                field = new VmInspectorEditFieldModel(document, false);
                ((VmInspectorEditFieldModel) field).setValue(initial);
            }
            // Both the list and the single field are sized to 80 and marked not editable; only the
            // list entries themselves also get "linebreak".
            if (field != null) {
                field.addAttribute("width", 80);
                field.addAttribute("editable", false);
            }
        }
        return field;
    }

    /**
     * Picks one editor by the first rule that matches, in the order of the branches below, and
     * falls back to an editable plain field showing the value. Any field built from a "start"
     * value is then recolored. The listener's source model, when there is a listener, is passed on
     * to the Boolean and color builders as the model they act on.
     */
    public static WmiModel createEditField(WmiMathDocumentModel document, VmDocumentModel vmDocument,
            VmSubmodel.VmModelProperty input, VmSubmodel.VmModelParameter definition,
            VmModelPropertyUpdateListener listener)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiModel field = null;
        // The display value is what is normally shown; when it is a null Dag the property's
        // "start" entry, if any, stands in for it.
        Dag value = input.getDisplayValue();

        String fieldType = input.getType();
        boolean valueIsStart = false;
        // For example, a property with no display value but start = 1 shows 1, and if it ends up
        // in a plain edit field that 1 is drawn in VALUE_FROM_START_COLOR.
        if (DagUtil.isNull(value)) {
            Dag startDag = input.get("start");
            if (startDag != null) {
                value = startDag;
                valueIsStart = true;
            }
        }

        boolean useChoicesAllMatching = false;
        Dag choicesAllMatching = input.get("choicesAllMatching");
        // Only a "choicesAllMatching" entry that is the name true turns on the derived-class list;
        // any other value, or none, leaves it off.
        if (choicesAllMatching != null && DagUtil.isNameNamed(choicesAllMatching, "true")) {
            useChoicesAllMatching = true;
        }

        Dag dims = input.get("dims");
        // Only the presence of "dims" counts; its content is not read. It keeps array-valued
        // String properties away from the single string editor.
        boolean isArray = (dims != null);

        // A missing type is logged and then treated as "Real", which matches none of the named
        // branches and so reaches the submodel and constant lookups and usually the default field.
        if (fieldType == null) {
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmComponentBuilder.class,
                    "missing type for " + input.getName());
            fieldType = "Real";
        }

        // The listener's source is the model being edited; with no listener the Boolean builder
        // offers only true and false and the color button is built without a known target.
        WmiModel target = null;
        if (listener != null) {
            target = listener.getSource();
        }

        Dag choices = input.get("choices");
        // Explicit, non-empty choices win over every other rule, including the property's type; a
        // choices entry equal to DagConstants.EMPTY is treated as no choices.
        if (choices != null && !choices.equals(DagConstants.EMPTY)) {
            field = createChoicesEditField(document, input, choices, listener);
        } else if (useChoicesAllMatching) {
            field = createChoicesAllMatchingEditField(document, input, listener);
        } else if (fieldType.equals("Boolean")) {
            field = createBooleanEditField(document, target, input, listener);
        } else if (fieldType.equals("MapleSimColor")) {
            field = createColorButton(document, target, input, listener);
        } else if (fieldType.equals("MapleSimAttachment") || fieldType.equals("MapleSim.Attachment")) {
            field = createAttachmentSelectionField(document, vmDocument, input, null, listener);
        } else if (fieldType.equals("MapleSimDataAttachment")) {
            field =
                    createAttachmentSelectionField(document, vmDocument, input, ATTACHMENT_EXTENSIONS_DATA, listener);
        } else if (fieldType.equals("MapleSim.Dimension")) {
            field = VmUnitParameterTools.createDimensionSelectionField(document, input, listener);
        } else if (fieldType.equals("MapleSim.Unit")) {
            field = VmUnitParameterTools.createUnitSelectionField(document, input, definition, listener);
        } else if (fieldType.equals("String") && !isArray) {
            field = createStringEditField(document, input, listener);
        } else if (vmDocument instanceof VmDocumentModel) {
            // The type name is looked up as a submodel of the document; when that submodel
            // declares enumerations, they become the list entries.
            VmSubmodel submodel = vmDocument.getSubmodel(fieldType);
            if (submodel != null) {
                WmiAttributeSet as = submodel.getAttributesForRead();
                if (as instanceof VmSubmodel.VmSubmodelAttributeSet) {
                    VmSubmodel.VmSubmodelAttributeSet vmsas = (VmSubmodel.VmSubmodelAttributeSet) as;
                    List enumerations = vmsas.getEnumerations();
                    if (enumerations != null) {
                        field = createEnumerationEditField(document, input, enumerations, listener);
                    }
                }
            }
            // Example: a value with identifier "A.B.c" gives lastIndexOf('.') = 3 and package name
            // "A.B", whose constants, if any, are offered. Identifiers with no dot or only a
            // leading dot have index <= 0 and are skipped, as is the "Modelica.Constants" package.
            if (field == null && value != null && value.getType() == 8) {
                // the value is a qualified identifier: look up the enclosing class
                // and offer its constants as choices
                String identifier = value.getData();
                if (identifier != null) {
                    int index = identifier.lastIndexOf('.');
                    if (index > 0) {
                        String packageName = identifier.substring(0, index);
                        if (!packageName.equals("Modelica.Constants")) {
                            submodel = vmDocument.getSubmodel(packageName);
                            if (submodel != null) {
                                WmiAttributeSet as = submodel.getAttributesForRead();
                                if (as instanceof VmSubmodel.VmSubmodelAttributeSet) {
                                    VmSubmodel.VmSubmodelAttributeSet vmsas =
                                            (VmSubmodel.VmSubmodelAttributeSet) as;
                                    List definitions = vmsas.getConstants();
                                    if (definitions != null) {
                                        field =
                                                createConstantIndexedEditField(document, input, definitions,
                                                        listener);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Fallback for every case that built nothing: an editable field showing the value, which
        // may be the start value or null, with the listener attached.
        if (field == null) {
            VmInspectorEditFieldModel defaultEdit = new VmInspectorEditFieldModel(document, false);
            defaultEdit.setValue(value);
            defaultEdit.addUpdateListener(listener);
            field = defaultEdit;
        }

        // Only plain edit fields are recolored; a list built by another branch keeps its default
        // colors even when the value came from "start".
        if (valueIsStart && field instanceof VmInspectorEditFieldModel) {
            setColor(field, VALUE_FROM_START_COLOR);
        }

        return field;
    }

    /**
     * Offers true and false, then, when the target is an icon placed on a diagram inside a
     * submodel, every Boolean parameter of that submodel by name, so the property can also be
     * bound to a parameter. Finally the entry matching the property's current value is selected,
     * or that value is appended as an extra selected entry.
     */
    private static WmiModel createBooleanEditField(WmiMathDocumentModel document, WmiModel target,
            VmSubmodel.VmModelProperty input, VmModelPropertyUpdateListener listener) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        VmInspectorListProxyModel proxy = new VmInspectorListProxyModel(document);

        // Entries are shown as plain text but report name Dags, so selecting "true" yields the
        // name true rather than the string "true".
        VmInspectorEditFieldModel trueField = new VmInspectorEditFieldModel(document, false);
        trueField.setValue("true");
        trueField.addAttribute("editable", false);
        trueField.addAttribute("linebreak", "newline");
        proxy.appendChild(trueField);
        proxy.setValue(trueField, DagUtil.createNameDag("true"));

        VmInspectorEditFieldModel falseField = new VmInspectorEditFieldModel(document, false);
        falseField.setValue("false");
        falseField.addAttribute("editable", false);
        falseField.addAttribute("linebreak", "newline");
        proxy.appendChild(falseField);
        proxy.setValue(falseField, DagUtil.createNameDag("false"));

        VmSubmodel submodel = null;
        // Walks icon to diagram to submodel; a target of any other shape leaves submodel null and
        // only the two literals are offered.
        if (target instanceof VmIconModel) {
            WmiCompositeModel parent = target.getParent();
            if (parent instanceof VmDiagramModel) {
                parent = parent.getParent();
                if (parent instanceof VmSubmodel) {
                    submodel = (VmSubmodel) parent;
                }
            }
        }
        if (submodel != null) {
            WmiAttributeSet attributeSet = submodel.getAttributesForRead();
            if (attributeSet instanceof VmSubmodel.VmSubmodelAttributeSet) {
                List parameters =
                        ((VmSubmodel.VmSubmodelAttributeSet) attributeSet).getParameters();
                if (parameters != null) {
                    Iterator iter = parameters.iterator();
                    while (iter.hasNext()) {
                        VmSubmodel.VmModelParameter param = (VmSubmodel.VmModelParameter) iter.next();
                        String type = param.getType();
                        if (type != null) {
                            if (type.equals("Boolean")) {
                                String key = param.getName();
                                VmInspectorEditFieldModel field = new VmInspectorEditFieldModel(document, false);

                                // The label comes from the parameter resources when available and
                                // falls back to the raw parameter name; either way the entry
                                // reports the raw name as a name Dag.
                                String label = VmParameterResources.getParameterName(submodel.getModelName(), param);
                                if (label != null) {
                                    field.setValue(label);
                                } else {
                                    field.setValue(key);
                                }
                                field.addAttribute("editable", false);
                                field.addAttribute("linebreak", "newline");
                                proxy.appendChild(field);
                                proxy.setValue(field, DagUtil.createNameDag(key));
                            }
                        }
                    }
                }
            }
        }
        // Matching is on getData of the stored Dags against getData of the current value; for
        // example a current value of true selects index 0, and a current value naming a listed
        // Boolean parameter selects that parameter's entry.
        if (input != null) {
            // add the current value, in case it doesn't match one of the options
            Dag dag = input.getValue();
            String currentValue = null;
            if (dag != null) {
                currentValue = dag.getData();
            }
            boolean found = false;
            if (currentValue != null) {
                int count = proxy.getChildCount();
                for (int i = 0; i < count; i++) {
                    WmiModel child = proxy.getChild(i);
                    if (child instanceof VmInspectorEditFieldModel) {
                        Dag fieldValue = (Dag) proxy.getValue((VmInspectorEditFieldModel) child);
                        String fieldData = null;
                        if (fieldValue != null) {
                            fieldData = fieldValue.getData();
                        }
                        if (fieldData != null && fieldData.equals(currentValue)) {
                            proxy.addAttribute("index", i);
                            found = true;
                            break;
                        }
                    }
                }
                // A current value that matches nothing, such as an expression, is appended as its
                // own entry and selected, so the list always shows what the property holds.
                if (!found && dag != null) {
                    VmInspectorEditFieldModel lField = new VmInspectorEditFieldModel(document, false);
                    lField.setValue(dag);
                    lField.addAttribute("editable", false);
                    lField.addAttribute("linebreak", "newline");
                    proxy.appendChild(lField);
                    proxy.addAttribute("index", proxy.indexOf(lField));
                    proxy.setValue(lField, dag);
                }
            }
        }

        // With a null listener the list is returned without update notifications.
        if (listener != null) {
            proxy.addUpdateListener(listener);
        }
        return proxy;
    }

    /**
     * Builds an editable field (no "editable" false attribute is added) showing the raw text of
     * the property's value, or an empty string when the property has no value Dag.
     */
    private static WmiModel createStringEditField(WmiMathDocumentModel document, VmSubmodel.VmModelProperty input,
            VmModelPropertyUpdateListener updateListener) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmInspectorEditFieldModel edit = new VmInspectorEditFieldModel(document, false);
        Dag dag = input.getValue();
        String value;
        if (dag != null) {
            value = dag.getData();
        } else {
            value = "";
        }
        edit.setValue(value);
        if (updateListener != null) {
            edit.addUpdateListener(updateListener);
        }
        return edit;
    }

    /**
     * Builds a button with an empty label whose background is the color index parsed from the
     * property's value text. The value Dag itself must not be null, since its data is read
     * directly. A value that does not parse as an integer leaves a button with no background,
     * width or listener.
     */
    private static WmiModel createColorButton(WmiMathDocumentModel document, WmiModel target,
            VmSubmodel.VmModelProperty input, VmModelPropertyUpdateListener updateListener)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmInspectorButtonModel button = new VmInspectorButtonModel(document, "");
        String value = input.getValue().getData();
        if (value != null) {
            try {
                // For example "7" gives background index 7; text such as "red" throws
                // NumberFormatException, which the empty catch below absorbs.
                int colorIndex = Integer.parseInt(value);

                WmiAttributeSet as = button.getAttributes();
                if (as instanceof VmInspectorButtonAttributeSet) {
                    VmInspectorButtonAttributeSet vmas = (VmInspectorButtonAttributeSet) as;
                    vmas.setBackground(colorIndex);
                    vmas.setMinimumWidth(30);
                    button.setAttributes(vmas);
                    // The click listener is added only for parameters; other property kinds get a
                    // colored button that opens no picker.
                    if (input instanceof VmSubmodel.VmModelParameter) {
                        button.addButtonListener(new VmColorButtonUpdateListener(target, input));
                    }
                    // The listener fires on mouse press rather than on release.
                    button.setFireOnMousePressed(true);
                }
            } catch (NumberFormatException e) {
                // unparseable color value...
            }
        }

        return button;
    }

    /**
     * Creates a list of the document's attachments. If the property specifies
     * extensions, attachments with one of those extensions (and, if categories
     * are given, one of those categories) are listed. Otherwise, if extensions
     * is not null, attachments with one of those extensions and one of the
     * specified categories are listed. Otherwise all attachments are listed.
     */
    private static WmiModel createAttachmentSelectionField(WmiMathDocumentModel document,
            VmDocumentModel vmDocument, VmSubmodel.VmModelProperty input, String[] extensions,
            VmModelPropertyUpdateListener updateListener) throws WmiNoWriteAccessException,
            WmiNoReadAccessException {
        WmiModel field;
        VmInspectorListProxyModel proxy;
        Dag dag;
        // "fileBrowse" is read with Boolean.parseBoolean, so only text equal to "true" ignoring
        // case, and not null data, turns on the trailing new-attachment entry.
        Dag fileBrowse = input.get("fileBrowse");
        Dag ext = input.get("ext");
        String extensionList = null;
        if (ext != null) {
            extensionList = ext.getData();
        }

        // Without a "categories" entry the category list stays empty, which means any category in
        // the "ext" branch but no category at all in the built-in extensions branch.
        Dag categories = input.get("categories");
        List categoryList = new ArrayList();
        if (categories != null) {
            categoryList = parseCategories(categories);
        }

        boolean allowNew = false;
        if (fileBrowse != null) {
            allowNew = Boolean.parseBoolean(fileBrowse.getData());
        }

        boolean addedNoneAttachment = false;
        // The current attachment is resolved from the value's key and later compared by reference,
        // so it is selected only when getAttachment(key) returns the same object that
        // getAttachment(i) yields.
        dag = input.getValue();
        String key = "";
        VmAttachment currentValue = null;
        if (dag != null) {
            key = dag.getData();
            if (key != null) {
                currentValue = vmDocument.getAttachment(key);
            }
        }

        proxy = new VmInspectorListProxyModel(document);

        List allowedExtensions = new ArrayList();
        if (extensionList != null) {
            // The "ext" text is split on whitespace, so "csv txt" allows the two extensions csv
            // and txt.
            StringTokenizer st = new StringTokenizer(extensionList);
            while (st.hasMoreTokens()) {
                allowedExtensions.add(st.nextToken());
            }
        }

        // Counts the children appended so far, including the leading empty entry, so it always
        // equals the proxy index the next attachment will get.
        int currentIndex = 0;

        for (int i = 0; i < vmDocument.numAttachments(); i++) {
            // check whether this attachment passes the extension and category filters
            VmAttachment attachment = vmDocument.getAttachment(i);
            String attachmentExt = attachment.getExtension();

            boolean includeInList = false;
            // First branch: an "ext" list from the property takes precedence over the extensions
            // argument, and an empty category list here accepts every category.
            if (allowedExtensions.size() > 0) {
                boolean contains = false;
                for (Iterator itExt = allowedExtensions.iterator(); itExt.hasNext();) {

                    String ext2 = (String) itExt.next();
                    if (ext2 == null) {
                        if (attachmentExt == null) {
                            contains = true;
                            break;
                        }
                    } else {
                        if (ext2.equalsIgnoreCase(attachmentExt)) {
                            contains = true;
                            break;
                        }
                    }
                }
                if (contains) {
                    // now, check category?
                    if (categoryList.isEmpty() || categoryList.contains(attachment.getCategory())) {
                        includeInList = true;
                    }
                }
            } else if (extensions != null) {
                // first check if we have a matching extension
                boolean containsExtension = false;
                // Second branch: the built-in extensions apply only when the property gives no
                // "ext"; here the attachment's category must also be in the list, so with no
                // "categories" nothing is listed.
                for (int j = 0; j < extensions.length; j++) {
                    if (extensions[j].equalsIgnoreCase(attachmentExt)) {
                        containsExtension = true;
                        break;
                    }
                }
                if (containsExtension) {
                    // next check if we have a matching category
                    if (categoryList.contains(attachment.getCategory())) {
                        includeInList = true;
                    }
                }
            } else {
                // no extension or category restrictions
                includeInList = true;
            }

            if (includeInList) {
                // add an empty entry ahead of the first attachment
                if (!addedNoneAttachment) {
                    // The empty entry is added once, just before the first attachment that passes,
                    // so it always sits at index 0 when any attachment is listed.
                    addedNoneAttachment = true;
                    addEmptyListEntry(document, proxy);
                    currentIndex++;
                }

                // add the attachment option
                VmInspectorEditFieldModel attachmentItem = new VmInspectorEditFieldModel(document, false);
                // The entry shows name.extension and reports the same text as a string Dag, so the
                // listener receives the display text rather than the attachment object.
                attachmentItem.setValue(attachment.getName() + "." + attachment.getExtension());
                attachmentItem.addAttribute("editable", false);
                attachmentItem.addAttribute("linebreak", "newline");
                // Example: with attachments a.csv (excluded) and b.csv (included and current), the
                // empty entry takes index 0 and b.csv gets index 1.
                if (attachment == currentValue) {
                    // set selection index
                    proxy.addAttribute("index", currentIndex);
                }
                proxy.appendChild(attachmentItem);
                proxy.setValue(attachmentItem,
                        DagUtil.createStringDag(attachment.getName() + "." + attachment.getExtension()));
                currentIndex++;

            }
        }

        // If no attachments were added to the list
        if (proxy.getChildCount() == 0) {
            // With no passing attachments, the list holds just one empty entry and no "index" is
            // set.
            addEmptyListEntry(document, proxy);
        }
        // If the value of this attachment selection is null or "none selected", select the
        // first item in the list of attachments.
        else if (dag == null || (key != null && key.equals("none selected"))) {
            // the first entry is always the empty entry
            proxy.setSelectedIndex(0);
            // When the property has no value or holds "none selected", the empty entry is selected
            // and its string Dag is written back into the property, so building the field can
            // change the property itself; this is skipped when the list was empty.
            input.setValue((Dag) proxy.getSelectedValue());
        }
        // The new-attachment entry always goes last, after the empty entry and the attachments, so
        // it never shifts their indices.
        if (allowNew) {
            // entry for adding a new attachment
            VmInspectorEditFieldModel attachmentItem = new VmInspectorEditFieldModel(document, false);
            attachmentItem.setValue("new attachment");
            attachmentItem.addAttribute("editable", false);
            attachmentItem.addAttribute("linebreak", "newline");
            proxy.appendChild(attachmentItem);
            // Its reported value is DagConstants.EMPTY, which is how a listener can tell this
            // entry from the empty string of the blank entry.
            proxy.setValue(attachmentItem, DagConstants.EMPTY);
        }
        field = proxy;

        // The listener is attached unconditionally here, unlike in the builders that check for
        // null.
        proxy.addUpdateListener(updateListener);
        return field;
    }

    /**
     * Splits the category text on spaces and commas, lowercases each token and maps each known
     * word to an integer code, ignoring unknown words and keeping duplicates. For example
     * "Datasets, other" gives [2, 5]. A null Dag gives an empty list.
     */
    public static List<Integer> parseCategories(Dag categories) {
        List categoryList = new ArrayList();
        String data;

        if (categories != null) {
            data = categories.getData();
            // Both a space and a comma act as delimiters, so "documents,datasets" and "documents
            // datasets" give the same result.
            StringTokenizer st = new StringTokenizer(data, " ,");
            while (st.hasMoreTokens()) {
                String token = st.nextToken().toLowerCase();
                if (token.equals("documents")) {
                    categoryList.add(Integer.valueOf(0));
                } else if (token.equals("datasets")) {
                    categoryList.add(Integer.valueOf(2));
                } else if (token.equals("cadimages")) {
                    categoryList.add(Integer.valueOf(3));
                } else if (token.equals("intenal")) {
                    // The token must match this spelling exactly, after lowercasing, to yield code
                    // 4.
                    categoryList.add(Integer.valueOf(4));
                } else if (token.equals("other")) {
                    categoryList.add(Integer.valueOf(5));
                }
            }
        }

        return categoryList;
    }

    /**
     * Appends a blank entry that both shows and reports an empty string Dag; callers decide where
     * in the list it lands by when they call this.
     */
    private static void addEmptyListEntry(WmiMathDocumentModel document, VmInspectorListProxyModel proxy)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmInspectorEditFieldModel attachmentItem;
        attachmentItem = new VmInspectorEditFieldModel(document, false);
        // The blank entry's displayed value and its reported value are separate string Dags, both
        // empty.
        attachmentItem.setValue(DagUtil.createStringDag(""));
        attachmentItem.addAttribute("editable", false);
        attachmentItem.addAttribute("linebreak", "newline");
        proxy.appendChild(attachmentItem);
        proxy.setValue(attachmentItem, DagUtil.createStringDag(""));
    }

    /*
     * Creates a list field with one entry per enumeration value.
     */
    private static WmiModel createEnumerationEditField(WmiMathDocumentModel document,
            VmSubmodel.VmModelProperty input, List<VmSubmodel.VmValueEnumeration> enumerations,
            VmModelPropertyUpdateListener listener)
            throws WmiNoWriteAccessException, WmiNoReadAccessException {
        WmiModel field;
        Dag dag;
        VmInspectorListProxyModel proxy;

        // The value Dag is dereferenced directly, so the property must have a value; its text is
        // compared against each enumeration key to choose the selection.
        dag = input.getValue();
        String value = dag.getData();

        proxy = new VmInspectorListProxyModel(document);
        int count = enumerations.size();
        String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            VmSubmodel.VmValueEnumeration enumeration = enumerations.get(i);
            String key = enumeration.getKey();
            values[i] = key;
            String label = enumeration.getDislayValue();

            // check if there is a local override available
            String localLabel = _typeEnumerations.getStringForKey(key);
            // A resource entry keyed by the enumeration key replaces the enumeration's own display
            // label; the reported value remains the key.
            if (localLabel != null) {
                label = localLabel;
            }

            VmInspectorEditFieldModel choice = new VmInspectorEditFieldModel(document, false);
            choice.setValue(label);
            choice.addAttribute("editable", false);
            choice.addAttribute("linebreak", "newline");
            proxy.appendChild(choice);
            // The entry reports the key as a name Dag, not as a string.
            proxy.setValue(choice, DagUtil.createNameDag(key));
            // Every enumeration adds exactly one child, so i is also the child's position in the
            // list.
            if (key.equals(value)) {
                proxy.addAttribute("index", i);
            }
        }
        // The enumeration list is 100 wide, like the choices list.
        proxy.addAttribute("width", 100);
        field = proxy;
        if (listener != null) {
            proxy.addUpdateListener(listener);
        }
        return field;
    }

    /**
     * Collects every class derived from the property's type as {choice=label, value=classname}
     * entries, adds an entry for an empty current value, and sorts them by label. When the active
     * submodel's diagram holds icons whose class is one of those classes, or directly extends one,
     * their component names are put first, followed by a separator. The combined list is handed to
     * createChoicesEditField.
     */
    private static WmiModel createChoicesAllMatchingEditField(WmiMathDocumentModel document,
            VmSubmodel.VmModelProperty input, VmModelPropertyUpdateListener modelPropertyUpdateListener)
            throws WmiNoWriteAccessException, WmiNoReadAccessException {

        // Offer all classes derived from the property's type as choices.
        Iterator itClasses = VmModelicaLibrary.findAllDerivedClasses(input.getType());
        // Holds every derived class name, including the '*'-prefixed ones with the prefix removed,
        // and is used only to match icons on the diagram.
        Set derivedClasses = new HashSet();
        List choicesList = new ArrayList();
        // The lhs names that createChoicesEditField looks for when it reads each entry.
        Dag choice = DagUtil.createNameDag("choice");
        Dag valueID = DagUtil.createNameDag("value");

        Dag value = input.getValue();
        // An entry for the current value is added only when that value is null or
        // DagConstants.EMPTY; any other value is expected among the derived classes.
        boolean addValue = (value == null || value.equals(DagConstants.EMPTY));

        while (itClasses.hasNext()) {
            String classname = (String) itClasses.next();
            // For example "*Base" records "Base" for diagram matching but adds no choice.
            if (classname.startsWith("*")) {
                // entries prefixed with '*' are only recorded for matching, not offered as choices
                derivedClasses.add(classname.substring("*".length()));
            } else {
                // Only entries without the prefix become choices, labeled by the library's model
                // name when a library and name are found, otherwise by the class name.
                derivedClasses.add(classname);

                String label = classname;
                VmModelicaLibrary library = VmModelicaLibrary.findLibrary(classname);
                String displayName = null;
                if (library != null) {
                    displayName = library.getModelName(classname);
                    label = displayName != null ? displayName : classname;
                }
                // The label is stored as a name Dag, and createChoicesEditField reads its text
                // with getData.
                Dag choiceLabel = DagUtil.createEquationDag(choice, DagUtil.createNameDag(label));

                // The reported value is the fully qualified class name, so selecting an entry
                // yields the class name even when the label differs.
                Dag enumerationValue = DagUtil.createEquationDag(valueID, DagUtil.createNameDag(classname));
                Dag keyValueList = DagUtil.createListDag(new Dag[] { choiceLabel, enumerationValue });
                choicesList.add(keyValueList);
            }
        }

        if (addValue) {
            // add the empty value as a choice
            String label = DagBuilder.lPrint(value);
            // This label is a string Dag of the printed value, and the reported value is the value
            // itself, so an EMPTY current value finds an equal entry and is selected.
            Dag choiceLabel = DagUtil.createEquationDag(choice, DagUtil.createStringDag(label));
            Dag enumerationValue = DagUtil.createEquationDag(valueID, value);
            Dag keyValueList = DagUtil.createListDag(new Dag[] { choiceLabel, enumerationValue });
            choicesList.add(keyValueList);
        }

        // sort the list alphabetically so entries are easy to find
        Dag[] choices = new Dag[choicesList.size()];
        // toArray fills the array sized to the list, so its order is the order of insertion until
        // the sort runs.
        choicesList.toArray(choices);
        // Sorts by the text of the first child's rhs, ignoring case; entries whose first child is
        // not of type 20 or has no text compare equal to everything. Example: "abc" sorts before
        // "Def".
        Arrays.sort(choices, new Comparator<Dag>() {
            public int compare(Dag o1, Dag o2) {
                Dag d1 = o1 != null ? (Dag) o1.getChild(0) : null;
                Dag d2 = o2 != null ? (Dag) o2.getChild(0) : null;

                Dag nameDag = null;
                if (d1 != null && d1.getType() == 20) {
                    nameDag = d1.getChild(1);
                }

                String s1 = null;
                if (nameDag != null) {
                    s1 = nameDag.getData();
                }

                nameDag = null;
                if (d2 != null && d2.getType() == 20) {
                    nameDag = d2.getChild(1);
                }

                String s2 = null;
                if (nameDag != null) {
                    s2 = nameDag.getData();
                }

                // labels are compared ignoring case
                return s1 != null && s2 != null ? s1.compareToIgnoreCase(s2) : 0;
            }
        });


        // With no navigation toolbar or no active submodel, the sorted list is used as is and no
        // diagram components are added.
        VmNavigationToolbar toolbar = VisualModelerFrameWindow.getNavigationToolbar();
        if (toolbar != null) {
            VmSubmodel activeSubmodel = toolbar.getActiveSubmodel();

            if (activeSubmodel != null) {
                // check if any of the classes in the derivedClasses set
                // appear on the current diagram. if so, add them at the
                // start of the list
                Set classes = new TreeSet();
                // The TreeSet gathers component names in sorted order and drops duplicates.
                VmDiagramModel diagramModel = activeSubmodel.getDiagramCanvas();

                // Only direct children of the diagram are examined, and only icons among them.
                int n = diagramModel.getChildCount();
                for (int i = 0; i < n; i++) {
                    WmiModel child = diagramModel.getChild(i);
                    if (child instanceof VmIconModel) {
                        // check if the classname matches
                        boolean matches = false;
                        String modelName = ((VmIconModel) child).getModelName();
                        // An icon whose class is itself a derived class matches at once; otherwise
                        // its submodel's extends list is checked.
                        if (derivedClasses.contains(modelName)) {
                            matches = true;
                        } else {
                            // check if it derives from a class in the derivedClasses list
                            // Only direct extends of the icon's submodel are checked, so a class
                            // derived through a further level does not match.
                            VmSubmodel subModel =
                                    ((VmDocumentModel) diagramModel.getDocument()).getSubmodel(modelName);
                            if (subModel != null) {
                                VmSubmodel.VmSubmodelAttributeSet as =
                                        (VmSubmodel.VmSubmodelAttributeSet) subModel.getAttributesForRead();
                                // The attribute set is cast without a check, so a submodel found
                                // here is expected to carry a VmSubmodelAttributeSet.
                                List extendsList = as.getExtends();
                                if (extendsList != null) {
                                    Iterator itExtends = extendsList.iterator();
                                    while (itExtends.hasNext()) {
                                        String name = (String) itExtends.next();
                                        if (derivedClasses.contains(name)) {
                                            matches = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // The component's instance name, not its class name, is both the label and
                        // the reported value of the added entry.
                        if (matches) {
                            classes.add(((VmIconModel) child).getComponentName());
                        }
                    }
                }
                if (classes.size() > 0) {
                    // we have some classes from the current submodel, add them to
                    // the list
                    Dag[] result = new Dag[choices.length + classes.size() + 1];

                    // The new array holds the component entries, one separator, then all sorted
                    // choices, in that order.
                    int count = 0;
                    Iterator itClass = classes.iterator();
                    while (itClass.hasNext()) {
                        String classname = (String) itClass.next();
                        Dag id = DagUtil.createNameDag(classname);
                        Dag choiceNameDag = DagUtil.createEquationDag(choice, id);
                        Dag valueIDDag = DagUtil.createEquationDag(valueID, DagUtil.createNameDag(classname));
                        result[count++] = DagUtil.createListDag(new Dag[] { choiceNameDag, valueIDDag });
                    }
                    // The separator reports DagConstants.EMPTY, so with an EMPTY current value
                    // both it and the empty-value entry match and createChoicesEditField keeps the
                    // later index.
                    Dag choiceNameDag = DagUtil.createEquationDag(choice, DagUtil.createNameDag("--------"));
                    Dag valueIDDag = DagUtil.createEquationDag(valueID, DagConstants.EMPTY);

                    result[count++] = DagUtil.createListDag(new Dag[] { choiceNameDag, valueIDDag });

                    // Copies the sorted choices after the components and separator; count is the
                    // number of entries written before them.
                    System.arraycopy(choices, 0, result, count, choices.length);
                    choices = result;
                }
            }
        }
        // The array becomes a list Dag in the same {choice=..., value=...} form that explicit
        // "choices" use, so one builder handles both.
        value = DagUtil.createListDag(choices);
        return createChoicesEditField(document, input, value, modelPropertyUpdateListener);
    }

    private static WmiModel createChoicesEditField(WmiMathDocumentModel document, VmSubmodel.VmModelProperty input,
            Dag value, VmModelPropertyUpdateListener listener)
            throws WmiNoWriteAccessException, WmiNoReadAccessException {
        // value is a list of instantiated equations, the lhs is the label
        // to be displayed and the rhs is the value which we actually
        // care about. the lhs is used to be friendly to the user. the
        // rhs is more likely to be usable in the actual modelica simulation.
        // value = Dag of expression of the form:
        // { {choice=label, value=value}, ... }
        // malformed entries are skipped.

        Dag curValue = input.getValue();
        WmiModel field;

        Dag choice;
        VmInspectorListProxyModel proxy;
        proxy = new VmInspectorListProxyModel(document);
        // Walks the top-level entries; only entries of type 30 are read, and inside them only
        // arguments of type 20.
        int count = value.getLength();
        for (int i = 0; i < count; i++) {
            choice = value.getChild(i);
            if (choice.getType() == 30) {
                int argCount = choice.getLength();
                String label = null;
                Dag code = null;
                // If an entry repeats "choice" or "value", the last one read wins.
                for (int j = 0; j < argCount; j++) {
                    Dag arg = choice.getChild(j);
                    if (arg.getType() == 20) {
                        Dag lhs = arg.getChild(0);
                        Dag rhs = arg.getChild(1);
                        if (DagUtil.isNameNamed(lhs, "choice")) {
                            label = rhs.getData();
                        } else if (DagUtil.isNameNamed(lhs, "value")) {
                            code = rhs;
                        }
                    }
                }
                // Entries lacking either a label or a value add no child, so later children sit at
                // lower positions than their entry index i.
                if (label != null && code != null) {
                    VmInspectorEditFieldModel lField = new VmInspectorEditFieldModel(document, false);
                    lField.setValue(label);
                    lField.addAttribute("editable", false);
                    lField.addAttribute("linebreak", "newline");
                    proxy.appendChild(lField);
                    proxy.setValue(lField, code);
                    // The "index" attribute is set to the entry's position i in the value list,
                    // which equals the child position only when no earlier entry was skipped; when
                    // several entries equal the current value, the last one wins.
                    if (curValue != null && curValue.equals(code)) {
                        proxy.addAttribute("index", i);
                    }
                }
            }
        }
        // Same width as the enumeration list.
        proxy.addAttribute("width", 100);
        field = proxy;
        if (listener != null) {
            proxy.addUpdateListener(listener);
        }
        return field;
    }

    /**
     * Lists the constants of the package found in createEditField, using each constant's comment
     * as its label and reporting the property's type plus "." plus the constant name as a name
     * Dag. The property's value must not be null. Constants without a comment are left out.
     */
    private static WmiModel createConstantIndexedEditField(WmiMathDocumentModel document,
            VmSubmodel.VmModelProperty input, List<VmSubmodel.VmModelParameter> definitions,
            VmModelPropertyUpdateListener listener)
            throws WmiNoWriteAccessException, WmiNoReadAccessException {
        VmInspectorListProxyModel proxy;
        VmSubmodel.VmModelParameter definition;
        String key;
        Dag dag;

        Dag curValue = input.getValue();
        String type = input.getType();
        // The current value's text is compared against each built code; for example type "P.Logic"
        // and constant "U" give code "P.Logic.U".
        String currentCode = curValue.getData();

        proxy = new VmInspectorListProxyModel(document);
        int count = definitions.size();
        // index tracks the child position: it is decremented for each skipped constant, so with
        // constants a (commented), b (no comment), c (commented), c ends up at child index 1.
        for (int i = 0, index = 0; i < count; i++, index++) {
            definition = definitions.get(i);
            key = definition.getName();
            String code = null;
            // A constant with no name keeps its own value Dag as the reported value and can never
            // be selected.
            dag = definition.getValue();
            if (key != null) {
                code = type + "." + key;
                // Only when the current library version string equals this one is the package
                // segment in the code renamed before comparing and storing.
                if (VmModelicaLibrary.CURRENT_MODELICA_VERSION.equals("Modelica 2.2.1")) {
                    code =
                            code.replace("Modelica.Electrical.Digital.Interfaces.Logic.",
                                    "Modelica.Electrical.Digital.Interfaces.LogicValue.");
                }
                dag = DagUtil.createNameDag(code);
            }
            String comment = definition.getComment();
            if (comment != null && comment.length() > 0) {
                VmInspectorEditFieldModel lField = new VmInspectorEditFieldModel(document, false);
                lField.setValue(comment);
                lField.addAttribute("editable", false);
                lField.addAttribute("linebreak", "newline");
                proxy.appendChild(lField);
                if (code != null) {
                    if (code.equals(currentCode)) {
                        proxy.addAttribute("index", index);
                    }
                }
                // The reported value is the name Dag of the built code, or the constant's own
                // value when it has no name.
                proxy.setValue(lField, dag);
            } else {
                // constants without a comment get no entry
                index--;
            }
        }
        if (listener != null) {
            proxy.addUpdateListener(listener);
        }
        return proxy;
    }


    /**
     * Recurses into composite models and sets the foreground of every text model found to the
     * color's RGB value; models that are neither are left unchanged.
     */
    public static void setColor(WmiModel field, Color color) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        if (field instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) field;
            final int count = composite.getChildCount();
            for (int i = 0; i < count; i++) {
                setColor(composite.getChild(i), color);
            }
        } else if (field instanceof WmiTextModel) {
            field.addAttribute("foreground", color.getRGB());
        }
    }

    //
    // INNER CLASS
    //
    protected static class VmColorButtonUpdateListener implements VmInspectorButtonModel.VmInspectorButtonListener,
            G2DColorPicker.ColorPickerSource {

        /**
         * The model whose parameter list or overrides receive the chosen color index.
         */
        private WmiModel _target;
        /**
         * The property whose name locates the parameter or override to change.
         */
        private VmSubmodel.VmModelProperty _property;
        /**
         * The color index shown to the picker; -1 resets the button to its default background.
         */
        private int _background = 0;
        /**
         * Set on the first click; until then setColorIndex updates only the parameter and no
         * button.
         */
        private VmInspectorButtonModel _source = null;
        /**
         * A new picker is created on each click.
         */
        private G2DColorPicker _colorPicker = null;

        /**
         * Keeps the target and property; nothing is read from them until the user picks a color.
         */
        protected VmColorButtonUpdateListener(WmiModel target, VmSubmodel.VmModelProperty property) {
            super();

            this._target = target;
            this._property = property;
        }

        /**
         * Displays the color picker when the button is clicked
         * 
         * @param source the clicked button
         */
        public void actionPerformed(VmInspectorButtonModel source) {
            // Reads the button's background under a read lock, then opens a picker just below the
            // button's view; the lock is always released in the finally block.
            _source = source;
            WmiModelLock.readLock(_source, true);
            try {
                WmiAttributeSet attributeSet = _source.getAttributesForRead();
                if (attributeSet instanceof VmInspectorButtonAttributeSet) {
                    _background = ((VmInspectorButtonAttributeSet) attributeSet).getBackground();
                    _colorPicker = new G2DColorPicker(this, false, false, false);
                    // display the picker just below the button's view
                    WmiModelObserver o = _source.getObserver();
                    if (o instanceof WmiPositionedView) {
                        WmiPositionedView colorPickerAnchor = (WmiPositionedView) o;
                        // The view's offset within the document view plus the document view's
                        // screen location gives a screen point; adding the view's height places
                        // the popup under it. Example: offset (10, 30), screen (100, 200), height
                        // 20 gives (110, 250).
                        Point pt1 = WmiViewUtil.getAbsoluteOffset(colorPickerAnchor);
                        Point pt2 = colorPickerAnchor.getDocumentView().getLocationOnScreen();
                        Point pt = new Point(pt2.x + pt1.x, pt2.y + pt1.y + colorPickerAnchor.getHeight());
                        // If the button has no positioned view, the picker is created but never
                        // shown.
                        _colorPicker.displayPopup(null, pt, colorPickerAnchor.getDocumentView());
                    }
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(_source);
            }

        }

        /**
         * No work is needed when the picker's state changes; only a final index matters.
         */
        public void stateChanged() {
        }

        /**
         * Gives the picker the background index read at click time.
         */
        public int getColorIndex() {
            return _background;
        }

        /**
         * No component is supplied.
         */
        public Component getComponent() {
            return null;
        }

        /**
         * Records the picked index, writes it into the target first, then repaints the button
         * under its own write lock.
         */
        public void setColorIndex(int colorIndex) {
            _background = colorIndex;
            updateParameter(colorIndex);
            if (_source != null) {
                // update the button's background color
                WmiMathDocumentModel document = _source.getDocument();
                // The lock is taken on the button's document and released in the finally block,
                // even when an access exception is logged.
                WmiModelLock.writeLock(document, true);
                try {
                    WmiAttributeSet as;
                    as = _source.getAttributes();
                    if (as instanceof VmInspectorButtonAttributeSet) {
                        VmInspectorButtonAttributeSet vias = (VmInspectorButtonAttributeSet) as;
                        // An index of -1 clears the background instead of setting it.
                        if (_background != -1) {
                            vias.setBackground(_background);
                        } else {
                            vias.resetBackground();
                        }
                        _source.setAttributes(vias);
                        // Pushes the attribute change out so the button shows the new color.
                        document.update(null);
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoWriteAccessException e) {
                    WmiErrorLog.log(e);
                } catch (WmiNoUpdateAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    WmiModelLock.writeUnlock(document);
                }

            }
        }

        private void updateParameter(int colorIndex) {
            // update the target component (or whatever is managing the list
            // of parameters) so it has the current value
            WmiMathDocumentModel document = _target.getDocument();
            // All reads and writes of the target happen under one write lock on its document,
            // released in the finally block.
            WmiModelLock.writeLock(document, true);
            try {
                List parameters = null;
                // Submodels keep parameters in their attribute set and icons expose them directly;
                // any other target yields null and nothing is changed or updated.
                if (_target instanceof VmSubmodel) {
                    WmiAttributeSet atts = _target.getAttributesForRead();
                    if (atts instanceof VmSubmodel.VmSubmodelAttributeSet) {
                        parameters = ((VmSubmodel.VmSubmodelAttributeSet) atts).getParameters();
                    }
                } else if (_target instanceof VmIconModel) {
                    parameters = ((VmIconModel) _target).getParameters();
                }
                if (parameters != null) {
                    // The parameter is found by exact name; the first match is the one changed.
                    String key = _property.getName();
                    int index = -1;
                    int count = parameters.size();
                    for (int i = 0; i < count; i++) {
                        VmSubmodel.VmModelParameter parameter = (VmSubmodel.VmModelParameter) parameters.get(i);
                        if (key.equals(parameter.getName())) {
                            index = i;
                            break;
                        }
                    }
                    // Every parameter is copied and the new list replaces the old one, so the
                    // existing parameter objects are left as they were and only the copy at the
                    // found position gets the new index.
                    if (index >= 0) {
                        final List newList = new ArrayList();
                        final Iterator it = parameters.iterator();
                        while (it.hasNext()) {
                            VmSubmodel.VmModelParameter parameter = (VmSubmodel.VmModelParameter) it.next();
                            newList.add(parameter.createCopy());
                        }
                        VmSubmodel.VmModelParameter parameter = (VmSubmodel.VmModelParameter) newList.get(index);
                        // The color is stored as an integer Dag.
                        parameter.setValue(DagUtil.createIntDag(colorIndex));
                        if (_target instanceof VmSubmodel) {
                            WmiAttributeSet atts = _target.getAttributes();
                            if (atts instanceof VmSubmodel.VmSubmodelAttributeSet) {
                                ((VmSubmodel.VmSubmodelAttributeSet) atts).setParameters(newList);
                                _target.setAttributes(atts);
                            }
                        } else if (_target instanceof VmIconModel) {
                            ((VmIconModel) _target).setParameters(newList);
                        }
                    } else {
                        // When no parameter has this name, the color goes into an override on an
                        // icon target; a target whose attribute set is not an icon set is left
                        // unchanged.
                        WmiAttributeSet atts = _target.getAttributes();
                        if (atts instanceof VmIconModel.VmIconAttributeSet) {
                            // try to find an override
                            List overrides = ((VmIconModel.VmIconAttributeSet) atts).getOverrides();
                            List newList = new ArrayList();
                            if (overrides != null) {
                                for (Iterator itOverrides = overrides.iterator(); itOverrides.hasNext();) {
                                    newList.add(((VmSubmodel.VmModelOverride) itOverrides.next()).createCopy());
                                }
                            }

                            String key2 = _property.getName();
                            // Overrides are copied first, then an existing override for the
                            // property is reused or a new one of the color type is appended before
                            // its value is set.
                            VmSubmodel.VmModelOverride override = VmModelOverrideTools.findOverride(newList, key2);
                            if (override == null) {
                                override = new VmSubmodel.VmModelOverride(key2, null);
                                override.setType("MapleSimColor");
                                newList.add(override);
                            }
                            override.setValue(DagUtil.createIntDag(colorIndex));

                            ((VmIconModel.VmIconAttributeSet) atts).setOverrides(newList);
                            _target.setAttributes(atts);
                        }

                    }
                    // One document update after either path publishes the change; it is skipped
                    // only when there is no parameter list.
                    document.update(null);
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(document);
            }
        }
    }
}
