/*
 * Selects the connect drawing tool, reporting identifier 9 to the drawing framework and reading
 * its text from the edit commands' shared resource bundle.
 */
package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.worksheet.controller.drawing.WmiDrawingToolSelectionCommand;

/**
 * @invisible
 *
 *
 */
public class VmEditConnectToolSelector extends WmiDrawingToolSelectionCommand
{
    private static final long serialVersionUID = 7712961245623469222L;

    public VmEditConnectToolSelector()
    {
        super("Edit.ConnectTool");
    }
    
    protected int getToolIdentifier()
    {
        return 9;
    }

    protected String getResourcePath()
    {
        return VmEditCommand.RESOURCES;
    }

}
