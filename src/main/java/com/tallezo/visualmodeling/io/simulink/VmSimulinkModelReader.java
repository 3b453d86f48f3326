/*
 * Handles the outermost Model element: it strips the file's outer braces before walking the
 * top-level elements, writes no text itself, and only puts its parameters on the shared parameter
 * stack.
 */
package com.tallezo.visualmodeling.io.simulink;

import java.io.IOException;
import java.util.Stack;

public class VmSimulinkModelReader extends VmSimulinkReader {
	public VmSimulinkModelReader() {
		super();
	}
	
	@Override
	public void processElement(String elementContents, String indent, Stack<StringBuffer> writeStream) throws IOException {
		super.processElement(stripOuterElement(elementContents), indent, writeStream);
	}

	protected void writeOpenString(String indent, Stack<StringBuffer> writeStream) {
		// Do nothing
	}

	protected void writeCloseString(String indent, Stack<StringBuffer> writeStream) {
		// Do nothing
	}
}
