package com.tallezo.visualmodeling.msg.controller.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.event.ActionEvent;

/**
 * Registered under its name, but running it changes nothing.
 */
public class MsgViewIdObjectCommand extends MsgViewCommand {

	// serial version UID
	private static final long serialVersionUID = -1786954770774242151L;
	
	/** The command name */
	public static final String NAME = "View.IdentifyObject";
	
	/**
	 * Generates an instance of this command.
	 */
	public MsgViewIdObjectCommand() {
		this(MsgViewIdObjectCommand.NAME);
	}

	/**
	 * Generates an instance of this command.
	 */
	public MsgViewIdObjectCommand(String name) {
		super(name);
	}

	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
	}
}
