/*
 * Wraps one Simulink System's graphics entries in model(...) text. writeOpenString pushes a
 * buffer, child readers append to it, and writeCloseString closes the wrapper. It then pops the
 * buffer and hands it to addMapleSimString, so each system becomes its own list entry rather than
 * text in an enclosing buffer.
 */
package com.tallezo.visualmodeling.io.simulink;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;

import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

public class VmSimulinkSystemReader extends VmSimulinkReader {
	private static String FIRST_OPEN_STRING = 
			  "model(" + VmExportConstants.NEWLINE
			+ "    partial = false," + VmExportConstants.NEWLINE;

	private static String SECOND_OPEN_STRING = 
			  "    contents = [" + VmExportConstants.NEWLINE
			+ "        diagram(" + VmExportConstants.NEWLINE
			+ "          graphics = [\n";

	private static String CLOSE_STRING = 
			  "          ]\n"
			+ "        )\n"
			+ "    ]\n"
			+ ")\n";
	
	public VmSimulinkSystemReader() {
		super();
	}
	
	@Override
	public void processElement(String elementContents, String indent, Stack<StringBuffer> writeStream) throws IOException {
		StringBuffer writeBuffer = writeStream.peek();

		// Delete the final comma of the element string.
		boolean commaSubString = true;
		
		// Afterwards, the character just before the final NEWLINE is deleted, which assumes the
		// last child entry ended in a comma and NEWLINE.
		super.processElement(elementContents, indent, writeStream);
		
		// Removes the trailing comma of the last graphics entry; entries end in a comma and a
		// newline.
		if (commaSubString)
			writeBuffer.deleteCharAt(writeBuffer.length() - 1 - VmExportConstants.NEWLINE.length());
	}
	
	protected void writeOpenString(String indent, Stack<StringBuffer> writeStream) {
		if (writeStream != null) {
			// An empty stack means no enclosing system is open. Only then are the parameters at
			// the bottom of the shared stack written, one name = value per line, with the last
			// comma removed.
			if (writeStream.size() == 0) {
				StringBuffer openString = new StringBuffer(FIRST_OPEN_STRING);

				HashMap<String, String> params = _simulinkParams.get(0);			

				openString.append("    parameters = [" + VmExportConstants.NEWLINE);

				for (String key : params.keySet())
					openString.append("        " + key + " = " + params.get(key) + "," + VmExportConstants.NEWLINE);

				if (params.size() > 0)
					openString.deleteCharAt(openString.length() - 1 - VmExportConstants.NEWLINE.length());

				openString.append("    ]," + VmExportConstants.NEWLINE);
				openString.append(SECOND_OPEN_STRING);
				writeStream.push(new StringBuffer(formatString(openString.toString(), indent)));
			}
			else {
				String formattedString = formatString(FIRST_OPEN_STRING + SECOND_OPEN_STRING, indent);
				writeStream.push(new StringBuffer(formattedString)); 
			}
		}
		else 
			WmiErrorLog.log(new Exception("Invalid stack of output strings."));
	}

	protected void writeCloseString(String indent, Stack<StringBuffer> writeStream) {
		if ((writeStream != null) && (writeStream.size() > 0)) {
			StringBuffer writeBuffer = writeStream.peek();

			if (writeBuffer != null)
				writeBuffer.append(formatString(CLOSE_STRING, indent));

			HashMap<String, String> params = _simulinkParams.peek();
			// The name is Main when the parameter stack holds one entry, otherwise this system's
			// Name. If it contains any quote, the first and last characters are dropped, so "Sub1"
			// becomes Sub1.
			String modelName = (_simulinkParams.size() == 1) ? "Main" : params.get("Name");
			
			if (modelName.indexOf("\"") > -1)
				modelName = modelName.substring(1, modelName.length() - 1);
			
			// Popping puts any enclosing system's buffer back on top.
			VmSimulinkImporter.addMapleSimString(modelName, writeStream.pop());
		}
		else 
			WmiErrorLog.log(new Exception("Invalid stack of output strings."));
	}	
}
