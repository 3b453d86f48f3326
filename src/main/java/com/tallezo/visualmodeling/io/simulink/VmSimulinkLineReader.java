/*
 * Turns one Simulink Line element into connection entries in the enclosing system's buffer. The
 * source block and port come from the line's own parameters. Each Branch sub-element then yields
 * one connection, or, if there are none, the line's own destination does. No buffer is pushed, so
 * the buffer on top of the stack is the surrounding system's.
 */
package com.tallezo.visualmodeling.io.simulink;

import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VmSimulinkLineReader extends VmSimulinkReader {

	/**
	 * This counter is private and only ever incremented, so names stay unique across all loads in
	 * one run; for example, the third connection written is connection2.
	 */
	private static int nextConnectionIndex = 0;

	private static String OPEN_STRING = "connection(";
	private static String CLOSE_STRING = "),";

	private static String CONNECTION_NAME = "connection";

	@Override
	public void processElement(String elementContents, String indent, Stack<StringBuffer> writeStream) throws IOException {
		StringBuffer writeBuffer = writeStream.peek();

		if (writeBuffer != null) {
			HashMap<String, String> parameters = parseParameters(elementContents);
			// stripQuotes passes null through, so a missing SrcBlock or SrcPort appears as the
			// text null.
			String start = stripQuotes(parameters.get("SrcBlock")) + "." + stripQuotes(parameters.get("SrcPort"));
			List<HashMap<String, String>> branchParameters = getBranchParameters(elementContents);
	
			if (branchParameters.size() > 0) {
				for (HashMap<String, String> branch : branchParameters)
					writeLineString(indent, writeBuffer, start, stripQuotes(branch.get("DstBlock")) + "." + stripQuotes(branch.get("DstPort")));
			}
			else  // No branches
				writeLineString(indent, writeBuffer, start, stripQuotes(parameters.get("DstBlock")) + "." + stripQuotes(parameters.get("DstPort")));
		}
	}	

	/**
	 * Writes one entry twelve spaces deeper than indent. CLOSE_STRING ends the entry in a comma,
	 * and the System reader deletes that comma from the last entry. Color, thickness and the zero
	 * points are fixed and not taken from the input.
	 */
	private void writeLineString(String indent, StringBuffer writeBuffer, String start, String end) {
		String name = CONNECTION_NAME + nextConnectionIndex;
		nextConnectionIndex++;
		
		String itemIndent = indent + "            ";
		
		writeBuffer.append(formatString(OPEN_STRING, itemIndent));
		writeBuffer.append(itemIndent + "    name = \"" + name + "\"," + VmExportConstants.NEWLINE);
		writeBuffer.append(itemIndent + "    start = \"" + start + "\"," + VmExportConstants.NEWLINE);
		writeBuffer.append(itemIndent + "    `end` = \"" + end + "\"," + VmExportConstants.NEWLINE);
		writeBuffer.append(itemIndent + "    color = [0, 0, 127]," + VmExportConstants.NEWLINE);
		writeBuffer.append(itemIndent + "    thickness = 1.0," + VmExportConstants.NEWLINE);
		writeBuffer.append(itemIndent + "    points = [[0.0, 0.0], [0.0, 0.0]]" + VmExportConstants.NEWLINE);
		writeBuffer.append(formatString(CLOSE_STRING, itemIndent));
	}

	/**
	 * Writes no wrapper and pushes no buffer, which keeps the system's buffer on top of the stack
	 * for processElement.
	 */
	@Override
	protected void writeOpenString(String indent, Stack<StringBuffer> writeStream) {
		// Do nothing
	}

	@Override
	protected void writeCloseString(String indent, Stack<StringBuffer> writeStream) {
		// Do nothing.
	}

	/**
	 * Loops on getNextElement, which advances this reader's _index position, until it returns an
	 * empty string. Each branch is stripped of its braces, and its non-blank lines are split into
	 * a name and the rest of the line. Non-matching lines are dropped, and a later duplicate name
	 * overwrites an earlier one.
	 */
	private List<HashMap<String, String>> getBranchParameters(String input) throws IOException {
		List<HashMap<String, String>> bParams = new ArrayList<HashMap<String, String>>();
		String element = getNextElement(input);

		while ((element != null) && !(element.trim().equals(""))) {
			HashMap<String, String> subsystemParams = new HashMap<String, String>();			
			ArrayList<String> valueStrings = new ArrayList<String>();
			element = stripOuterElement(element);
			StringReader readStream = new StringReader(element); 

			if (readStream != null) {
				BufferedReader bufferedStream = new BufferedReader(readStream);

				if (bufferedStream != null) {
					String buffer;

					buffer = bufferedStream.readLine();

					while (buffer != null) {
						if (!buffer.trim().equals(""))
							valueStrings.add(buffer);

						buffer = bufferedStream.readLine();						
					}
				}
			}

			// Split the parameters into parameter-value pairs.
			Pattern p = Pattern.compile("^\\s*([a-zA-Z]+)\\s+(.*)");

			for (String valueString : valueStrings) {
				Matcher m = p.matcher(valueString);
				
				if (m.matches()) 
					subsystemParams.put(m.group(1).trim(), m.group(2).trim());
			}
			
			bParams.add(subsystemParams);		
			element = getNextElement(input);
		}

		return bParams;
	}
}
