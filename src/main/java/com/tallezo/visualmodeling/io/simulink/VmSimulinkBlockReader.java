package com.tallezo.visualmodeling.io.simulink;

import com.tallezo.visualmodeling.connection.simulation.VmExportConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Turns each Block element into a component entry of the enclosing System's graphics. The block
 * type becomes the component's class (a subsystem's class is its own name, its System is read
 * as a model of its own), and the remaining block settings become parameters that the mapping
 * rules translate later.
 */
public class VmSimulinkBlockReader extends VmSimulinkReader {

	private static String OPEN_STRING = "component(";
	private static String CLOSE_STRING = "),";

	private static final String SUBSYSTEM_TYPE = "SubSystem";

	/**
	 * Settings that describe the block's placement or identity rather than its behaviour.
	 */
	private static final Set<String> LAYOUT_PARAMETERS = new HashSet<String>(Arrays.asList(
			"BlockType", "Name", "Position", "Orientation", "BlockMirror", "BlockRotation", "SID",
			"Ports", "ZOrder", "NamePlacement", "ShowName", "FontName", "FontSize", "ForegroundColor",
			"BackgroundColor", "DropShadow", "LibraryVersion", "SourceBlock", "SourceType"));

	public VmSimulinkBlockReader() {
		super();
	}

	@Override
	public void processElement(String elementContents, String indent, Stack<StringBuffer> writeStream) throws IOException {
		// Taken before the super call, so the entry goes to the buffer that was on top when this
		// block began.
		StringBuffer writeBuffer = writeStream.peek();

		// A subsystem's System element is read first; it stores its own model.
		super.processElement(elementContents, indent, writeStream);

		if (writeBuffer != null) {
			HashMap<String, String> parameters = parseParameters(elementContents);
			String name = stripQuotes(parameters.get("Name"));
			String blockType = parameters.get("BlockType");
			// A block without a name or type cannot be referred to. It is skipped, but only after
			// its nested content has been read.
			if (name == null || blockType == null) {
				return;
			}
			// Other blocks keep the raw block type as the class, and that type is the key the
			// mapping rules are looked up by.
			String className = blockType.equals(SUBSYSTEM_TYPE) ? name : blockType;

			String itemIndent = indent + "            ";
			writeBuffer.append(formatString(OPEN_STRING, itemIndent));
			writeBuffer.append(itemIndent + "    class = " + quote(className) + "," + VmExportConstants.NEWLINE);
			writeBuffer.append(itemIndent + "    component = " + quote(name) + "," + VmExportConstants.NEWLINE);

			// A right orientation, a missing one or an unknown one gives 0, and then no rotation
			// entry is written.
			int rotation = getRotation(parameters.get("Orientation"));
			if (rotation != 0) {
				writeBuffer.append(itemIndent + "    rotation = " + rotation + "," + VmExportConstants.NEWLINE);
			}
			if ("on".equals(parameters.get("BlockMirror"))) {
				writeBuffer.append(itemIndent + "    hflip = true," + VmExportConstants.NEWLINE);
			}

			StringBuffer params = new StringBuffer();
			// The order comes from the HashMap, so parameters are not written in the order they
			// appear in the file.
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				if (!LAYOUT_PARAMETERS.contains(entry.getKey())) {
					if (params.length() > 0) {
						params.append("," + VmExportConstants.NEWLINE);
					}
					// The name is written unquoted. The value has its source quotes removed and is
					// quoted again with escapes.
					params.append(itemIndent + "        [name = " + entry.getKey() + ", value = "
							+ quote(stripQuotes(entry.getValue())) + "]");
				}
			}
			if (params.length() > 0) {
				writeBuffer.append(itemIndent + "    parameters = [" + VmExportConstants.NEWLINE);
				writeBuffer.append(params.toString() + VmExportConstants.NEWLINE);
				writeBuffer.append(itemIndent + "    ]," + VmExportConstants.NEWLINE);
			}

			// "Position [left, top, right, bottom]" becomes bounds = [x, y, width, height]
			writeBuffer.append(itemIndent + "    bounds = " + getBounds(parameters.get("Position")) + VmExportConstants.NEWLINE);
			writeBuffer.append(formatString(CLOSE_STRING, itemIndent));
		}
	}

	/**
	 * Left gives 180, up gives 270 and down gives 90 degrees. Right, null or any other value gives
	 * 0.
	 */
	private static int getRotation(String orientation) {
		int rotation = 0;
		if ("left".equals(orientation)) {
			rotation = 180;
		} else if ("up".equals(orientation)) {
			rotation = 270;
		} else if ("down".equals(orientation)) {
			rotation = 90;
		}
		return rotation;
	}

	/**
	 * Gives "[x, y, width, height]". For example, "[100, 50, 130, 80]" gives "[100.0, 50.0, 30.0,
	 * 30.0]". A null or unparseable position gives [0.0, 0.0, 30.0, 30.0]. Two numbers set only
	 * the position and keep the 30 by 30 size.
	 */
	static String getBounds(String position) {
		double[] values = new double[] { 0, 0, 30, 30 };
		if (position != null) {
			String[] parts = position.replace("[", "").replace("]", "").split(",");
			try {
				if (parts.length >= 4) {
					double left = Double.parseDouble(parts[0].trim());
					double top = Double.parseDouble(parts[1].trim());
					// Built only after all four numbers parse, so a bad number leaves the default
					// placement whole.
					values = new double[] { left, top,
							Double.parseDouble(parts[2].trim()) - left, Double.parseDouble(parts[3].trim()) - top };
				} else if (parts.length >= 2) {
					values[0] = Double.parseDouble(parts[0].trim());
					values[1] = Double.parseDouble(parts[1].trim());
				}
			} catch (NumberFormatException e) {
				// the default placement is used
			}
		}
		return "[" + values[0] + ", " + values[1] + ", " + values[2] + ", " + values[3] + "]";
	}

	/**
	 * Null becomes an empty string. Backslashes are escaped before quotes, so the backslash added
	 * for a quote is not doubled. For example, a"b\c becomes "a\"b\\c".
	 */
	static String quote(String value) {
		String text = (value == null) ? "" : value;
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * Block entries are written whole by processElement, so there is no wrapper to open or close.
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
