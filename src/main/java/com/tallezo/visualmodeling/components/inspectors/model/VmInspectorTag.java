/*
 * Defines the tag constants that identify each kind of inspector model; each model's getTag
 * returns one of them, as the list model returns VM_LIST_FIELD_TAG and the toggle button returns
 * VM_TOGGLE_BUTTON_TAG.
 */
package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.mathdoc.model.WmiModelTag;

public class VmInspectorTag extends WmiModelTag
{

    /**
     * Protected, so new tags beyond these constants can be made only within this package or by
     * subclasses.
     */
    protected VmInspectorTag(String name)
    {
        super(name);
    }
    

	/**
	 * Tag representing a Button
	 */
	public static final VmInspectorTag VM_BUTTON_TAG = new VmInspectorTag("button");
	public static final VmInspectorTag VM_PROJECTMANAGER_BUTTON_TAG = new VmInspectorTag("projectmanager-button");
	/**
	 * Tag representing a Label View
	 */
	public static final VmInspectorTag VM_LABEL_TAG = new VmInspectorTag("label");
	
	
	public static final VmInspectorTag VM_EDIT_FIELD_TAG = new VmInspectorTag("field");
	public static final VmInspectorTag VM_LIST_FIELD_TAG= new VmInspectorTag("list");
	public static final VmInspectorTag VM_GROUP_TAG = new VmInspectorTag("group");
	public static final VmInspectorTag VM_INSPECTOR_DOC = new VmInspectorTag("doc");

    public static final VmInspectorTag VM_TOGGLE_BUTTON_TAG = new VmInspectorTag("toggle-button");

}
