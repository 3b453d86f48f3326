package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.worksheet.controller.drawing.WmiDrawingToolSelectionCommand;

/**
 * Selects the parameter block drawing tool.
 */
public class VmToolbarParameterBlockCommand extends WmiDrawingToolSelectionCommand {

	/**
     * A version number for this class so that it can be serialized.
     */
	private static final long serialVersionUID = -999090236363208726L;

	public static final String NAME = "ToolbarParameterBlock"; //$NON-NLS-1$

    private static final String RESOURCE_PATH = "com/tallezo/visualmodeling/controller/edit/resources/Edit"; //$NON-NLS-1$

	public VmToolbarParameterBlockCommand() {
		super(NAME);
	}

	protected String getResourcePath() {
		return RESOURCE_PATH;
	}

    /**
     * Identifies the parameter block tool to the drawing tool selection superclass.
     */
    protected int getToolIdentifier() {
        return 11;
    }

    /**
     * Marks this as a tool that writes to the document.
     */
    protected boolean isWriteTool() {
    	return true;
    }
}
