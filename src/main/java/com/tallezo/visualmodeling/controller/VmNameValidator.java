package com.tallezo.visualmodeling.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.Set;

public class VmNameValidator {

	/**
	 * Modelica built-in type names and their Type variants; these are rejected regardless of
	 * context.
	 */
	private static final Set<String> _reservedNames;

	static {
		//Add some names to the reserved list
		_reservedNames = new HashSet<String>();
		_reservedNames.add("Real"); 
		_reservedNames.add("Integer"); 
		_reservedNames.add("String"); 
		_reservedNames.add("Boolean"); 
		
		_reservedNames.add("RealType"); 
		_reservedNames.add("IntegerType"); 
		_reservedNames.add("StringType"); 
		_reservedNames.add("BooleanType"); 
	}

	/**
	 * Characters rejected in any name and also blocked while typing by VmInputListener.
	 */
	private static final String INVALID_CHARACTERS = ".,[]{}()\\/\"'`@;:*+-!?=!@#$%^&*";

    private static final WmiResourcePackage RESOURCES = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.controller.edit.resources.Edit");

    
	private VmNameValidator() {}

	public static enum NameType {
		Parameter,
		Component,
		Subsystem
	};

	/**
	 * Validates the proposed parameter name against all the language requirements and previously used names.
	 * If the name fails, a dialog will be presented to the user indicating the reason for the failure.
	 * 
	 * @param docModel The document model (this is used for the subsystem check)
	 * @param subsystemModel The subsystem model
	 * @param type The name type
	 * @param proposedName The proposed new parameter name
	 * @param originalName The original name (or null if there isn't one)
	 * @param displayDialog true if a message dialog should be presented, otherwise false
	 * @return True if the name is acceptable
	 * @throws WmiNoReadAccessException if the model is not readable
	 */
	public static boolean acceptName(VmDocumentModel docModel, VmSubmodel subsystemModel, NameType type, String proposedName, String originalName, boolean displayDialog) throws WmiNoReadAccessException {
		
		VmDiagramModel diagram = (subsystemModel != null) ? subsystemModel.getDiagramCanvas() : null;
		// Without a subsystem or diagram there is no in-use check for components and parameters.
		Set reservedNames = (diagram != null) ? diagram.getReservedNames() : null;

		boolean isValid = true;
		if(proposedName == null) {
			// This is just in case something changes with the name.  
			// We generate the generic name failure dialog since
			// we don't really know what the original intention
			// was.
			isValid = false;
			if(displayDialog) {
				displayNameRejectDialog(type, "name_invalid_generic_message", null);
			}
		} else if(originalName == null || !proposedName.equals(originalName)) {
			if( _reservedNames.contains(proposedName)) {
				isValid = false;
				if(displayDialog) {
					displayNameRejectDialog(type, "name_reserved_message", proposedName);
				}
				
			} else if(type == NameType.Subsystem && docModel != null && docModel.getSubmodel(proposedName) != null) {
				// Check that the there are no other subsystems with the same name in the simulation
				isValid = false;
				if(displayDialog) {
					displayNameRejectDialog(type, "name_in_use_message", proposedName);
				}
			} else if((type == NameType.Component || type == NameType.Parameter ) &&
					  reservedNames != null && reservedNames.contains(proposedName)) {
				isValid = false;
				if(displayDialog) {
					displayNameRejectDialog(type, "name_in_use_message", proposedName);
				}
			} else {
				// Check that the name does not contain any of the generally prohibited characters
				for(int i = 0; i < proposedName.length(); i++) {						
					if(INVALID_CHARACTERS.indexOf(proposedName.charAt(i)) >= 0) {
						isValid = false;
						if(displayDialog) {
							displayNameRejectDialog(type, "name_invalid_character_message", proposedName);
						}
						break;
					}
				}		
			}
		}
		// Only reached with a non-null name, since a null name always leaves isValid false.
		if(isValid) {
			// Test for base things
			String trimName = proposedName.trim();
			if(trimName.length() == 0) {
				isValid = false;
				if(displayDialog) {
					displayNameRejectDialog(type, "empty_name_message", trimName);
				}
			} else if(Character.isDigit(trimName.charAt(0))) {
				isValid = false;
				if(displayDialog) {
					displayNameRejectDialog(type, "name_leading_digit_message", trimName);
				}
			}
		}
		return isValid;
	}



	public static boolean acceptComponentName(String proposedName, VmIconModel icon, boolean displayDialog)
		throws WmiNoReadAccessException {
	
		boolean isValid = false;
	
		String oldName = icon.getComponentName();
		
		// look up parent subsystem for this component
		VmSubmodel subsystem = (VmSubmodel)WmiModelSearcher.findFirstAncestor(icon, WmiModelSearcher.matchModelTag(VmModelTag.VM_LAYERED_TAG));
		
		if (subsystem != null){
			// Components are validated as Parameter names, so they share the parameter dialog text
			// and in-use check; with no enclosing subsystem the name is rejected without any
			// dialog.
			isValid = acceptName((VmDocumentModel)subsystem.getDocument(), subsystem, NameType.Parameter, proposedName, oldName, displayDialog);
		}
		
		return isValid;
	}
	
    /**
	 * Displays a dialog indicating a name has been rejected.  The error message used is
	 * determined by the argument passed.
	 * 
	 * @param type The allowable names for the dialog are "Parameter", "Component" or "Subsystem"
	 * @param displayError An indication of which error message should be used in the dialog.
	 * @param value A name to be inserted into a name rejection message. 
	 */
	public static void displayNameRejectDialog(NameType type, String displayError, String value) {
		String nameTypeValue = null;
		switch( type ){
		case Parameter:
			nameTypeValue = RESOURCES.getStringForKey("parameter_name");
			break;
		case Component:
			nameTypeValue = RESOURCES.getStringForKey("component_name");
			break;
		case Subsystem:
			nameTypeValue = RESOURCES.getStringForKey("subsystem_name");
			break;
		}
		// The first argument is the localized kind of name, the second the rejected name, which
		// may be null for the generic message.
		String[] messageArgs = {nameTypeValue, value};
		VmMessageDialog dialog = new VmMessageDialog("com.tallezo.visualmodeling.controller.edit.resources.Edit");
		dialog.setMessage(displayError, messageArgs);
		dialog.setMessageType(102);
		dialog.setOptionType(0);
        dialog.setTitle("name_invalid_title", nameTypeValue);
		Toolkit.getDefaultToolkit().beep();
		dialog.showDialog();
	}

	/**
	 * This method is intended for use when the accept name method isn't used (such as keystroke restriction), 
	 * but the validated name is already present.  This method maintains this check independently of completing
	 * validation to provide timely feedback when appropriate.
	 * 
	 * @param proposedName The name to check
	 * @return True if the trimmed name is a reserved name
	 */
	public static boolean isReservedName(String proposedName) {
		
		boolean isReservedName = false;
		if (proposedName != null) {
			String trimName = proposedName.trim();
			if (_reservedNames.contains(trimName)){
					isReservedName = true;
			}
		}
		
		return isReservedName;
	}
	
	public static String getInvalidCharacters() {
		return INVALID_CHARACTERS;
	}
	
	public static class VmInputListener extends KeyAdapter {
		
		public void keyTyped(KeyEvent e) {
			if(INVALID_CHARACTERS.indexOf(e.getKeyChar()) >= 0) {
				// Just consume the key
				Toolkit.getDefaultToolkit().beep();
				// Consuming the event stops the character from reaching the text field.
				e.consume();
			}
		}
	}


	
}
