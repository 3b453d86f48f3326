package com.tallezo.visualmodeling.io.simulink;

import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

/**
 * Turns each Annotation element (a note placed on an imported block diagram) into a text entry of the
 * enclosing System's graphics.
 */
public class VmSimulinkAnnotationReader extends VmSimulinkReader {

	private static String OPEN_STRING = "text(";
	private static String CLOSE_STRING = "),";

	public VmSimulinkAnnotationReader() {
		super();
	}

	@Override
	public void processElement(String elementContents, String indent, Stack<StringBuffer> writeStream) throws IOException {
		StringBuffer writeBuffer = writeStream.peek();

		// A null buffer on top means no graphics are being written here, so the annotation is
		// dropped.
		if (writeBuffer != null) {
			HashMap<String, String> parameters = parseParameters(elementContents);
			String text = stripQuotes(parameters.get("Name"));
			// An annotation without a name has no text to show and produces no entry.
			if (text == null || text.length() == 0) {
				return;
			}
			// Line breaks in annotations are written as "\n"
			text = text.replace("\\n", " ");

			// Twelve extra spaces nest the entry inside the graphics list of the enclosing System,
			// matching the block entries.
			String itemIndent = indent + "            ";
			writeBuffer.append(formatString(OPEN_STRING, itemIndent));
			writeBuffer.append(itemIndent + "    bounds = " + VmSimulinkBlockReader.getBounds(parameters.get("Position")) + ","
					+ VmExportConstants.NEWLINE);
			writeBuffer.append(itemIndent + "    text = " + VmSimulinkBlockReader.quote(text) + VmExportConstants.NEWLINE);
			writeBuffer.append(formatString(CLOSE_STRING, itemIndent));
		}
	}

	/**
	 * Annotations have no wrapper of their own, since processElement writes each entry whole.
	 */
	@Override
	protected void writeOpenString(String indent, Stack<StringBuffer> writeStream) {
		// Do nothing
	}

	@Override
	protected void writeCloseString(String indent, Stack<StringBuffer> writeStream) {
		// Do nothing
	}
}
