/*
 * Converts a Simulink text model file into a list of system definition strings. load reads the
 * file into one string and passes it to the reader registered for Model. Readers then look up
 * other readers by tag through getElementReader and recurse into nested elements. Each System
 * reader passes its finished text to addMapleSimString, which appends it to a static list that
 * load clears first and returns.
 */
package com.tallezo.visualmodeling.io.simulink;

import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

public class VmSimulinkImporter {
	public static String SIMULINK_MODEL_TAG = "Model";
	public static String SIMULINK_ARRAY_TAG = "Array";
	public static String SIMULINK_CONFIGSET_TAG = "Simulink.ConfigSet";
	public static String SIMULINK_BLOCKDEFAULTS_TAG = "BlockDefaults";
	public static String SIMULINK_BLOCKPARAMETERDEFAULTS_TAG = "BlockParameterDefaults";
	public static String SIMULINK_ANNOTATIONDEFAULTS_TAG = "AnnotationDefaults";
	public static String SIMULINK_LINEDEFAULTS_TAG = "LineDefaults";
	public static String SIMULINK_SYSTEM_TAG = "System";
	public static String SIMULINK_BLOCK_TAG = "Block";
	public static String SIMULINK_LINE_TAG = "Line";
	public static String SIMULINK_BRANCH_TAG = "Branch";
	public static String SIMULINK_ANNOTATION_TAG = "Annotation";

	/**
	 * Matches optional whitespace, one known tag, optional whitespace and an opening brace. Tags
	 * with no reader are still matched so that getNextElement can pass over their whole body.
	 */
	public static Pattern OPEN_ELEMENT_PATTERN =
			Pattern.compile("\\s*((" + SIMULINK_MODEL_TAG + ")|(" + SIMULINK_ARRAY_TAG + ")|("
											+ SIMULINK_CONFIGSET_TAG + ")|(" + SIMULINK_BLOCKDEFAULTS_TAG + ")|("
											+ SIMULINK_BLOCKPARAMETERDEFAULTS_TAG + ")|(" + SIMULINK_ANNOTATIONDEFAULTS_TAG
											+ ")|(" + SIMULINK_LINEDEFAULTS_TAG + ")|(" + SIMULINK_SYSTEM_TAG + ")|("
											+ SIMULINK_BLOCK_TAG + ")|(" + SIMULINK_LINE_TAG + ")|(" + SIMULINK_BRANCH_TAG
											+ ")|(" + SIMULINK_ANNOTATION_TAG + "))\\s*\\{", Pattern.DOTALL);

	/**
	 * Holds one shared reader instance per tag. Tags missing here, such as Array, ConfigSet, the
	 * defaults tags and Branch, give null from getElementReader, so their elements are skipped
	 * without output.
	 */
	private static HashMap<String, VmSimulinkReader> readerMap = new HashMap<String, VmSimulinkReader>();

	static {	// Initializer
		readerMap.put(SIMULINK_MODEL_TAG, new VmSimulinkModelReader());
		readerMap.put(SIMULINK_SYSTEM_TAG, new VmSimulinkSystemReader() );
		readerMap.put(SIMULINK_BLOCK_TAG, new VmSimulinkBlockReader());
		readerMap.put(SIMULINK_LINE_TAG, new VmSimulinkLineReader());
		readerMap.put(SIMULINK_ANNOTATION_TAG, new VmSimulinkAnnotationReader());
	}

	public static VmSimulinkReader getElementReader(String key) {
		return (readerMap != null) ? readerMap.get(key) : null;
	}

	private String _modelContents; 

	// Each HashMap contains a key, value pair consisting of the system name and its definition string.
	private static List<HashMap<String, String>> _mapleSimStrings = new ArrayList<HashMap<String, String>>();

	/**
	 * Each definition goes into its own single-entry map with a semicolon appended. Entries
	 * therefore keep the order in which systems close, and two systems with the same name are both
	 * kept.
	 */
	public static void addMapleSimString(String name, StringBuffer definitionString) {
		if (_mapleSimStrings != null) {
			HashMap<String, String> stringMap = new HashMap<String, String>();
			stringMap.put(name, definitionString.toString() + ";");
			_mapleSimStrings.add(stringMap);
		}
	}

	/**
	 * Returns the static list itself, so a later load clears the list that an earlier call handed
	 * out.
	 */
	public List<HashMap<String, String>> load(String fileName) throws FileNotFoundException, IOException {
		if (_mapleSimStrings != null)
			_mapleSimStrings.clear();
		
		Stack<StringBuffer> outputStrings = new Stack<StringBuffer>();

		FileReader readStream = new FileReader(fileName); 
		BufferedReader bufferedStream = new BufferedReader(readStream);
		String buffer = null;

		StringBuffer contentsBuf = new StringBuffer();
		
		// Load the model into a single string.
		if (bufferedStream != null) {
			buffer = bufferedStream.readLine();

			while(buffer != null) {
				// readLine drops line terminators, so each line is rejoined with NEWLINE;
				// getNextElement's position count adds each line's length plus NEWLINE's length
				// and relies on this.
				contentsBuf.append(buffer + VmExportConstants.NEWLINE);
				buffer = bufferedStream.readLine();
			}
			_modelContents = contentsBuf.toString();
		}
		
		// Start parsing
		VmSimulinkReader elementReader = readerMap.get(SIMULINK_MODEL_TAG);
		if (elementReader != null) {
			// Parsing starts on the whole file at empty indent with an empty output stack, which
			// the System reader treats as the top level.
			elementReader.readElement(_modelContents, "", outputStrings);
		}
		
		return _mapleSimStrings;
	}	
}
