package com.tallezo.visualmodeling.msg.controller.help;

import com.tallezo.visualmodeling.controller.help.VmHelpLauncher;

/**
 * Opens the help browser on a fixed topic instead of a per-document one.
 */
public class MsgHelpCommand extends VmHelpLauncher {
    
    /**
     * Comma-separated topic path handed to the help launcher through getTopic.
     */
    private static final String TOPIC_NAME = "tasks,visualization,overview";

    /**
     * RESOURCES - The path to the resouce bundle for the a specific version
     * of the help commands.
     */
    public static final String RESOURCES = "com.tallezo.visualmodeling.msg.controller.help.resources.Help";
    
	private static final long serialVersionUID = 8602718878970698487L;

	/**
	 * Not final, so the name passed to the superclass is whatever this holds when the command is
	 * built.
	 */
	public static String COMMAND_NAME = "Help.MsgHelp";
    
    
    public MsgHelpCommand() {
        super(COMMAND_NAME);
    }
    
    /**
     * getTopic() - Gets the topic name, which allows this class to jump to
     * the proper page in the help browser.
     * 
     * @return The topic name.
     */
    @Override
    protected String getTopic() {
        return TOPIC_NAME;
    }
    
    /**
     * getResourcePath() - Gets the path to the resource package being used by
     * this class.
     * 
     * @return The resource path.
     */
    @Override
    protected String getResourcePath() {
        return RESOURCES;
    }
}
