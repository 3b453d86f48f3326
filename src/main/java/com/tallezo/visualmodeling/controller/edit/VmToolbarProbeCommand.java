package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.worksheet.controller.drawing.WmiDrawingToolSelectionCommand;

public class VmToolbarProbeCommand extends WmiDrawingToolSelectionCommand {

    /**
     * The name by which this command is referenced.
     */
    public static final String NAME = "ToolbarProbe";

    /**
     * The root directory, relative to the classpath, where this class locates
     * its localization resources.
     */
    private static final String RESOURCE_PATH = "com/tallezo/visualmodeling/controller/edit/resources/Edit";

    /**
     * Creates a new <code>VmToolbarProbeCommand</code>. The name of this
     * command is "ToolbarProbe".
     */
    public VmToolbarProbeCommand() {
        // Registering under NAME lets other code look this command up by the string
        // "ToolbarProbe".
        super(VmToolbarProbeCommand.NAME);
    }

    /**
     * Gets the resource path for this command.
     * 
     * @return the resource path
     */
    protected String getResourcePath() {
        return VmToolbarProbeCommand.RESOURCE_PATH;
    }

    /**
     * Gets the tool associated with this command.
     * 
     * @see WmiDrawingToolSelectionCommand#getToolIdentifier()
     */
    protected int getToolIdentifier() {
        // The value 10 identifies the probe tool among the drawing tools. It must match the
        // identifier the tool factory maps to VmToolbarProbeTool, or selecting this command
        // activates a different tool.
        return 10;
    }

    /**
     * Determines whether this command requires an editable
     * <code>WmiMathDocumentView</code> to perform its action. This method
     * always returns <code>true</code>.
     */
    protected boolean isWriteTool() {
        return true;
    }
}
