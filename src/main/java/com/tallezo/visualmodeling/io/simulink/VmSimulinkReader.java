package com.tallezo.visualmodeling.io.simulink;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class VmSimulinkReader {
	/**
	 * Static so that a System reader can reach the parameters of the enclosing elements; index 0
	 * holds the outermost element's parameters.
	 */
	protected static Stack<HashMap<String, String>> _simulinkParams = new Stack<HashMap<String, String>>();

	// Each subclass of VmSimulinkReader must specify how the open and close strings are
	// constructed out of Simulink parameters.
	protected abstract void writeOpenString(String indent, Stack<StringBuffer> writeStream);
	protected abstract void writeCloseString(String indent, Stack<StringBuffer> writeStream);

	/**
	 * One entry per element being read; the top is the scan position within the current element's
	 * contents.
	 */
	protected Stack<Integer> _index = new Stack<Integer>();	// Specifies the position in a string.

	/**
	 * Parameters are pushed before and popped after processing so that nested readers see them on
	 * the stack in order; the open string is written before the children and the close string
	 * after.
	 */
	public void readElement(String elementContents, String indent, Stack<StringBuffer> writeStream) throws IOException {
		HashMap<String, String> params = parseParameters(elementContents);

		_simulinkParams.push(params);

		if (_index != null) {
			_index.push(new Integer(0));
			writeOpenString(indent, writeStream);
			processElement(elementContents, indent, writeStream);
			writeCloseString(indent, writeStream);
			_index.pop();
		}
		else 
			WmiErrorLog.log(new Exception("Invalid stack of input string indices."));
		
		_simulinkParams.pop();
	}

	public String formatString(String unformattedString, String indent) {
		StringBuffer formattedString = new StringBuffer();

		for (String component : unformattedString.split(VmExportConstants.NEWLINE))
			formattedString.append(indent + component + VmExportConstants.NEWLINE);

		return formattedString.toString();
	}

	// Assumes that the contents provided have been stripped of their outermost {} pair.
	// This will mean that any remaining element is a sub-element.
	public void processElement(String elementContents, String indent, Stack<StringBuffer> writeStream) throws IOException {		
		String element = getNextElement(elementContents);					
			
		while ((element != null) && !(element.trim().equals(""))) {
			// Determine the type of data, and call the appropriate reader function.
			String elementType = element.substring(0, element.indexOf("{"));
			
			if (elementType != null) {
				VmSimulinkReader elementReader = VmSimulinkImporter.getElementReader(elementType.trim());

				if (elementReader != null) 
					elementReader.readElement(stripOuterElement(element), indent, writeStream);

				// Fetched again from the same contents; the advanced position on the index stack
				// ensures the next element is returned.
				element = getNextElement(elementContents);
			}
		}			
	}


	// Returns the next Simulink element found within the string contents.
	// The input string should be stripped of its first "framing" set of curly braces {}.
	// The return string will have the length of the element + the filler curly braces.
	// If no element is found, it will return an empty string, and the current position
	// in the input is left unchanged.
	public String getNextElement(String input) throws IOException {
		int position;
		StringBuffer sBuf = new StringBuffer();
		
		try {
			position = _index.peek().intValue();

			Matcher m = VmSimulinkImporter.OPEN_ELEMENT_PATTERN.matcher(input);

			if (m.find(position)) {
				sBuf.append(m.group());
				
				position = m.end();
			
				StringReader readStream = new StringReader(input.substring(position));
				BufferedReader bufferedStream = new BufferedReader(readStream);
				String buffer = bufferedStream.readLine();
				int bracketCounter = 1;

				while ((buffer != null) && (bracketCounter > 0)) {
					if (buffer.contains("{") && !buffer.contains("}"))
						bracketCounter++;
					else if (buffer.contains("}") && !buffer.contains("{"))
						bracketCounter--;
					sBuf.append(buffer + VmExportConstants.NEWLINE);
					// Keeps position aligned with the input only if every line ended in NEWLINE,
					// as load guarantees.
					position += buffer.length() + VmExportConstants.NEWLINE.length();
						
					buffer = bufferedStream.readLine();
				} 
			}

			_index.pop();
			_index.push(new Integer(position));
		}
		catch (EmptyStackException e) {
			WmiErrorLog.log(new Exception("Invalid stack of input string indices."));
		}

		return sBuf.toString();
	}

	/**
	 * Removes everything up to the first opening brace and from the last closing brace; input with
	 * no brace pair comes back unchanged.
	 */
	public String stripOuterElement(String input) {
		StringBuffer sBuf = new StringBuffer();
		int openBracketPos = input.indexOf("{");
		int closeBracketPos = input.lastIndexOf("}");

		if ((openBracketPos > -1) && (closeBracketPos > -1))
			sBuf.append(input.substring(openBracketPos + 1, closeBracketPos));
		else
			sBuf.append(input);

		return sBuf.toString();
	}

	public HashMap<String, String> parseParameters(String input) throws IOException {
		HashMap<String, String> params = new HashMap<String, String>();

		ArrayList<String> paramStrings = new ArrayList<String>();
		StringReader readStream = new StringReader(input); 

		if (readStream != null) {
			BufferedReader bufferedStream = new BufferedReader(readStream);

			if (bufferedStream != null) {
				String buffer;

				buffer = bufferedStream.readLine();
	
				// The first line is skipped, because it is the element's header line.
				if (buffer != null) 
					buffer = bufferedStream.readLine();
					
				if (buffer != null) {
					Matcher m = VmSimulinkImporter.OPEN_ELEMENT_PATTERN.matcher(buffer);

					// Parameters are only the lines before the first nested element starts.
					while ((buffer != null) && !(m.matches())) {
						paramStrings.add(buffer);

						buffer = bufferedStream.readLine();

						if (buffer != null)
							m = VmSimulinkImporter.OPEN_ELEMENT_PATTERN.matcher(buffer);
					}
				}
			}
		}

		// Split the parameters into parameter-value pairs.
		Pattern p = Pattern.compile("^\\s*([a-zA-Z]+)\\s+(.*)");

		for (String paramString : paramStrings) {
			Matcher m = p.matcher(paramString);

			if (m.matches())  // Parse the field
				params.put(m.group(1).trim(), m.group(2).trim());
		}

		return params;
	}

	private static String QUOTE_STRING = "\"";

	/**
	 * Only removes a quote at both ends; null or a string without quotes is returned as is.
	 */
	public static String stripQuotes(String quotedString) {
		String strippedString = quotedString;
		
		if ((quotedString != null) && (quotedString.startsWith(QUOTE_STRING) && (quotedString.endsWith(QUOTE_STRING))))
			strippedString = quotedString.substring(1, quotedString.length() - 1);

		return strippedString;
	}
}
