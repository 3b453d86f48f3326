package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.util.ArrayList;
import java.util.List;

/**
 * VmEngineDiagnosticsMessage
 * 
 * Diagnostic messages that come from the engine (specifically, from
 * user.info messages where the user.info documentation has been enhanced to
 * provide additional information that is available for VM diagnostics).
 * 
 * These messages will have more flexibility in the fixes that can be applied.
 * However, the source information may be more dificult.
 */

public class VmEngineDiagnosticsMessage extends VmDiagnosticsMessage {

	/**
	 * Child positions in the user.info Dag: 1 is the message text, 2 its argument list, options
	 * start at 3.
	 */
	private static final int BASE_MESSAGE_INDEX = 1;
	/**
	 * Fewer than five children means no room for the fixed parts plus options, so the message is
	 * dropped.
	 */
	private static final int MINIMUM_USER_INFO_LENGTH = 5;
	private static final int MESSAGE_ARGUMENT_INDEX = 2;
	private static final int OPTIONS_INDEX = 3;

	/**
	 * LEVEL values up to 2 give a warning, higher values an error; a LEVEL that fails to parse
	 * counts as 0.
	 */
	private static final int WARNING_THRESHOLD = 2;

	private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();

	static {
		// Shared by every lPrint call here; these settings yield unquoted one-line text for
		// messages and source names.
		PRINT_OPTIONS.setInLineIfPossible(true);
		PRINT_OPTIONS.setEscapeResult(false);
		PRINT_OPTIONS.setDropStringQuotes(true);
	}

	private String _category;

	/**
	 * Create a new VmEngineDiagnoticsMessage with the given description.
	 * 
	 * @param category
	 *            the message's category.
	 * @param description
	 *            the description to use.
	 * 
	 * @param tool
	 *            the 'tool' information (i.e. location/category).
	 * @param sev
	 *            the severity to use.
	 */
	protected VmEngineDiagnosticsMessage(String category, String description, String tool, Severity sev) {
		super(description, tool);
		_category = category;
		setSeverity(sev);
	}

	/**
	 * @see container method.
	 */
	public boolean isEngineDiagnostics() {
		return true;
	}

	/**
	 * @see container method.
	 */
	public String getMessageCategory() {
		return _category;
	}

	/**
	 * Add an engine message.
	 * 
	 * @param doc
	 *            the document to add the item to.
	 * @param category
	 *            the message's category.
	 * @param desc
	 *            the description of the warning.
	 * @param sources
	 *            the sources of the warning.
	 * @param sev
	 *            the severity to use.
	 * 
	 * @return the new message.
	 */
	private static VmDiagnosticsMessage addEngineMessage(VmDocumentModel doc, String category, String desc, String[] sources, Severity sev) {
		// Adds to the shared per-document list, creating it on the first engine message for that
		// document.
		List list = (List) _messages.get(doc);
		if (list == null) {
			list = new ArrayList();
			_messages.put(doc, list);
		}

		String tool = VmDiagnosticTools.getLocation(doc, sources); // this gets the location/tool information.

		VmDiagnosticsMessage temp = new VmEngineDiagnosticsMessage(category, desc, tool, sev);
		temp.setSources(sources);
		list.add(temp);

		return temp;
	}

	/**
	 * Process a user.info message.
	 * 
	 * @param expr
	 *            the user.info expression for processing.
	 */
	public static void processUserInfo(Dag expr) {
		int len = expr.getLength();
		if (len < MINIMUM_USER_INFO_LENGTH)
			return; // too short

		String raw = expr.getChild(BASE_MESSAGE_INDEX).getData();

		String msg = substituteLabels(raw, expr);

		String category = null;
		String[] sources = null;
		Severity sev = Severity.Warning;

		for (int i = OPTIONS_INDEX; i < len; i++) {
			Dag current = expr.getChild(i);
			// Type 20 is treated as a name = value pair; any other child is skipped.
			if (current.getType() != 20) {
				continue; // not a name = value option
			}

			Dag nameDag = current.getChild(0);
			Dag valueDag = current.getChild(1);

			if (DagUtil.isNameNamed(nameDag, "CATEGORY")) {
				category = valueDag.getData();
			}
			else if (DagUtil.isNameNamed(nameDag, "LEVEL")) {
				int temp = 0;
				try {
					temp = DagUtil.parseInt(valueDag);
				}
				catch (NumberFormatException nfe) {
					WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmEngineDiagnosticsMessage.class, nfe.getMessage());
				}
				sev = (temp <= VmEngineDiagnosticsMessage.WARNING_THRESHOLD) ? Severity.Warning : Severity.Error;
			}
			else if (DagUtil.isNameNamed(nameDag, "SOURCES")) {
				// lots of work to do
				int count = valueDag.getLength();
				sources = new String[count];
				for (int j = 0; j < count; j++) {
					Dag source = valueDag.getChild(j);
					source = VmSyntaxTools.refineSyntax(source);
					sources[j] = normalizeSource(DagBuilder.lPrint(source, PRINT_OPTIONS));
				}
			}
		}

		// Without both CATEGORY and SOURCES no message is posted.
		if (category != null && sources != null) {
			VmEngineDiagnosticsMessage.postDiagnosticWarning(category, sev, msg, sources);
		}
	}

	/**
	 * Substitute labels in the message.
	 * 
	 * @param raw
	 *            the raw message descriptor.
	 * @param expr
	 *            the full Dag expression.
	 * 
	 * @return the substituted message (assumes the substitution is valie)
	 */
	private static String substituteLabels(String raw, Dag expr) {
		String result = raw;

		Dag args = expr.getChild(MESSAGE_ARGUMENT_INDEX);

		int len = args.getLength();
		String formattedArg;
		for (int i = 0; i < len; i++) {
			formattedArg = DagBuilder.lPrint(args.getChild(i), PRINT_OPTIONS);
			// replace inserts the argument text literally. "%1" also matches the start of "%10", so
			// with ten or more arguments "%10" becomes argument 1 followed by "0".
			result = result.replace("%" + Integer.toString(i + 1), formattedArg);
		}

		// now search for '%-'
		int loc = result.indexOf("%-");
		int index;
		while (loc >= 0) {
			index = loc + 2;
			while (index < result.length() && Character.isDigit(result.charAt(index)))
				index++;
			String numString;
			numString = null;
			try {
				numString = result.substring(loc + 2, index);
				// Cleared first so any failure below ends the loop; it only continues once a "%-n"
				// was replaced.
				loc = -1;
				int num = Integer.parseInt(numString);
				// Example: "%-2" with argument 2 printing "3" becomes "3rd". Out of range or
				// non-integer leaves the text and stops further "%-" scanning.
				if (num > 0 && num <= len) {
					formattedArg = DagBuilder.lPrint(args.getChild(num - 1), PRINT_OPTIONS);

					try {
						int dummy = Integer.parseInt(formattedArg);
						formattedArg = createOrdinal(formattedArg);

						result = result.replaceAll("%-" + numString, formattedArg);
						loc = result.indexOf("%-");
					}
					catch (NumberFormatException nfe) {
						// if the format can't be parsed as an integer, then it
						// is
						// not a valid ordinal. Leave the text as it is.
					}
				}
			}
			catch (NumberFormatException nfe) {
				// do nothing
			}
		}

		return result;
	}

	/**
	 * Create an ordinal from the numeric string.
	 * 
	 * @param string
	 *            the numeric string.
	 * 
	 * @return the created ordinal or null if could not be created.
	 */
	private static String createOrdinal(String string) {
		String formattedArg = null;
		try {
			int dummy = Integer.parseInt(string);

			// Checks teens first so 11, 12 and 13 get "th" and not "st", "nd" or "rd".
			if (string.endsWith("11") || string.endsWith("12") || string.endsWith("13")) {
				formattedArg = string + "th";
			}
			else if (string.endsWith("3")) {
				formattedArg = string + "rd";
			}
			else if (string.endsWith("2")) {
				formattedArg = string + "nd";
			}
			else if (string.endsWith("1")) {
				formattedArg = string + "st";
			}
			else {
				formattedArg = string + "th";
			}
		}
		catch (Exception e) {
		} // not relevant
		// Null only if the input is not an int; the one caller parses first.
		return formattedArg;
	}

	/**
	 * Normalize a source string to the 'standard' nomeclature.
	 * 
	 * @param string
	 *            the string representation of the source.
	 * 
	 * @return the normalized string.
	 */
	private static String normalizeSource(String string) {
		// need to strip double-quotes
		if (string.length() > 1 && string.startsWith("\"") && string.endsWith("\"")) {
			string = string.substring(1, string.length() - 1);
		}

		// we need to strip off '(0)' from the values
		if (string.endsWith("(0)")) {
			string = string.substring(0, string.length() - 3);
		}

		// also need to strip off the "D(" and ")".
		if (string.startsWith("D(") && string.endsWith(")")) {
			string = string.substring(2, string.length() - 1);
		}

		// also swap the "::" case with "."
		int loc = string.indexOf("::");
		String before, after;
		// Uses > 0, so a "::" at the very start is left unchanged.
		while (loc > 0) {
			before = string.substring(0, loc);
			after = string.substring(loc + 2);
			string = before + "." + after;
			loc = string.indexOf("::");
		}

		// ok, now strip off the quotes and save the string pieces!
		string = string.replaceAll("'", "");

		// Finally, a reference that references data labels must
		// be 're-referenced'.
		// So, the part after the DFPSubsys reference is rewritten as a dotted path.
		int loc2 = string.indexOf("DFPSubsys");
		String reference;
		// Only text after the first "." following DFPSubsys is rewritten; the prefix is dropped.
		if (loc2 >= 0) { // a DFPSubsys reference was found!
			int loc3 = string.indexOf(".", loc2); // look for the end of the
			// reference ('.' after
			// DFPSubsys)

			if (loc3 > 0) {
				reference = string.substring(loc3 + 1);
				reference = normalizeDfpReference(reference);
				if (reference != null)
					string = reference;
			}
		}

		return string;
	}

	/**
	 * Normalize a DFPSUbsys reference to a dotted path: the underscore
	 * separated pieces after the first, followed by the first piece.
	 * 
	 * @param ref
	 *            the string representation of the source reference.
	 * 
	 * @return the normalized string.
	 */
	private static String normalizeDfpReference(String ref) {
		// Example: "v_a_b" becomes "a.b.v"; "a" with no underscore becomes "a".
		String temp;

		StringBuffer result = new StringBuffer();
		String varName = "";

		int loc = ref.indexOf("_");
		if (loc > 0)
			varName = ref.substring(0, loc);
		// With no underscore, loc is -1, so this searches from 0 and the whole string is appended
		// later as one piece.
		int loc2 = ref.indexOf("_", loc + 1);
		while (loc2 > 0) {
			if (result.length() > 0)
				result.append(".");
			temp = ref.substring(loc + 1, loc2);
			result.append(temp);
			loc = loc2;
			loc2 = ref.indexOf("_", loc + 1);
		}

		// ok - append the remaining pieces now
		if (loc < ref.length() - 1) {
			if (result.length() > 0)
				result.append(".");
			temp = ref.substring(loc + 1);
			result.append(temp);
		}

		// did we ever find the base?
		if (varName.length() > 0) {
			if (result.length() > 0)
				result.append(".");
			result.append(varName);
		}

		return result.toString();
	}

	/**
	 * Posts to the active document only; with no frame or no active view the message is discarded.
	 */
	protected static void postDiagnosticWarning(String category, Severity sev, String msg, String[] sources) {
		VisualModelerFrameWindow instance = VisualModelerFrameWindow.getInstance();
		if (instance != null) {
			VmDocumentView docView = VisualModelerFrameWindow.getActiveDocument();
			if (docView != null) {
				VmDocumentModel doc = (VmDocumentModel) docView.getModel();
				addEngineMessage(doc, category, msg, sources, sev);
			}
		}
	}

}
