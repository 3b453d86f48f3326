package com.tallezo.visualmodeling.msg.controller.file;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.msg.controller.MsgAbstractCommand;

/**
 * Base for file menu commands; every subclass resolves its strings from the shared File resource
 * bundle unless a resource package is passed in.
 */
public abstract class MsgFileCommand extends MsgAbstractCommand {
    
	private static final long serialVersionUID = 6426096366122400332L;
	
	/**
	 * RESOURCES - The path to the file that has the resource bundle for
	 * the various file menu command options.
	 */
	public static final String RESOURCES = "com/tallezo/visualmodeling/msg/controller/file/resources/File";
	
	
	/**
	 * Creates a new command that is associated with the given resource bundle.
	 * 
	 * @param resourcePackage The resource bundle associated with this command.
	 * @param name The name of this command.
	 * @param undoable Specifies whether this comman can be undone.
	 * @param stateful This specifies whether this command has a state. 
	 */
	public MsgFileCommand(String name, boolean undoable, boolean stateful, WmiResourcePackage resourcePackage) {
		super(name, undoable, stateful, resourcePackage);
	}
	
	public MsgFileCommand(String name, boolean undoable, boolean stateful) {
		super(name,undoable,stateful);
	}
	
	public MsgFileCommand(String name, boolean undoable) {
		super(name,undoable);
	}

	/**
	 * Shorter constructors leave undoable, stateful and the resource package to the superclass
	 * defaults.
	 */
	public MsgFileCommand(String name) {
		super(name);
	}
	
	/**
	 * getResourcePath() - Gets the path to the resources for a particular
	 * command in the msg.controller.file package.
	 * 
	 * @return The full path to the resource folder.
	 */
	public String getResourcePath()
	{
		// Fixed for every subclass, so all file commands share one bundle; a command needing its
		// own bundle must override this.
		return RESOURCES;
	}
	
}
