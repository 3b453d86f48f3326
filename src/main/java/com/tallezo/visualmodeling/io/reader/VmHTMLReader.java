package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeComparator;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiGenericAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathAlignGroupModel;
import com.tallezo.mathdoc.model.math.WmiMathAlignMarkModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;
import com.tallezo.mathdoc.model.math.WmiMathStyleModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiMathTextModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.model.math.WmiOverModel;
import com.tallezo.mathdoc.model.math.WmiRootModel;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;
import com.tallezo.util.WmiConsoleLog;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A utility for reading XHTML, which may contain MathML, in a form that can
 * be used by a Visual Modeling specification DAG node.
 */
public class VmHTMLReader {

	private static final boolean DEBUG_HTML_READER = false;
	private static final Map<String, String> TAG_MAP;
	private static Map<String, MathBuilder> BUILDER_MAP;
	
	private static final String HTML_START_DELIMITER = "<html>";
	private static final String HTML_END_DELIMITER = "</html>";
	
	public VmHTMLReader() {
		
	}
	
	/**
	 * Parses the given string of MathML, and returns a corresponding Wmi model.
	 * Note that this is to parse a single MathML item.  If the string contains
	 * multiple MathML items, only the first one will be parsed.
	 */
	public static WmiMathWrapperModel loadMath(String mathContent, WmiMathDocumentModel mathDoc) 
	throws WmiNoWriteAccessException, WmiNoReadAccessException {
		WmiMathWrapperModel mathModel = null;
		
		try {
			// read the MathML in a paragraph, so it can be extracted
			WmiFontAttributeSet fontAttributes = new WmiFontAttributeSet();
			WmiParagraphModel paragraph = new WmiParagraphModel(mathDoc);
			loadMath(mathContent, paragraph, fontAttributes);

			// extract the resulting math content
			if (paragraph.getChildCount() > 0) {
				WmiModel child = (WmiModel)paragraph.getChild(0);
				if (child instanceof WmiMathWrapperModel) {
					mathModel = (WmiMathWrapperModel)child;
				}
			}
		} catch (Exception e) {
			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmHTMLReader.class, "Unable to parse " +mathContent);
		}
		return mathModel;
	}
	
	/**
	 * Appends the model representation of the Dag's contents to the given model 
	 * using the given attributes.
	 */
	public static void loadContent(Dag nodeContents, WmiCompositeModel parent, WmiAttributeSet textAttributes, 
		WmiAttributeSet paragraphAttributes) 
	throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Create a paragraph to use as a container for the Spec content.
		WmiMathDocumentModel mathDoc = parent.getDocument();		
		WmiParagraphModel paragraph = new WmiParagraphModel(mathDoc);
		if (paragraphAttributes != null) {
			paragraph.addAttributes(paragraphAttributes);
		}
		parent.appendChild(paragraph);
		
		String nodeString = nodeContents.getData();
		// Content is parsed as markup only when it is wrapped in "<html>…</html>". Any other
		// string becomes a single plain text run.
		if (nodeString.startsWith(HTML_START_DELIMITER) && nodeString.endsWith(HTML_END_DELIMITER)) {
			nodeString = nodeString.substring(HTML_START_DELIMITER.length(), 
				nodeString.length() - HTML_END_DELIMITER.length());
			// The new paragraph is passed in so the first "p" block reuses it while it is still
			// empty.
			loadContent(nodeString, parent, paragraph, textAttributes, paragraphAttributes);
		} else {
			WmiTextModel textModel = new WmiTextModel(mathDoc, nodeString);
			textModel.addAttributes(textAttributes);
			paragraph.appendChild(textModel);
		}
		
	}
	
	/**
	 * Appends the model representation of the given string to the given parent 
	 * model, using the model of the given parent paragraph when possible.
	 * <p>
	 * @param content
	 * @param parent
	 * @param parentParagraph
	 * @param attributes
	 * @param paragraphAttributes 
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	public static void loadContent(String content, WmiCompositeModel parent, WmiParagraphModel parentParagraph, 
		WmiAttributeSet attributes, WmiAttributeSet paragraphAttributes) 
	throws WmiNoReadAccessException, WmiNoWriteAccessException {
		WmiCompositeModel contentModel = parent;
		WmiParagraphModel paragraph = parentParagraph;
		
		WmiMathDocumentModel mathDoc = parent.getDocument();		
		int pos = 0;
		int length = content.length();
		String tag = getTag(content, pos);
		while (pos < length) {
			
			if (paragraph == null && (tag == null || tag.equals("font") || tag.equals("math"))) {
				// text or math after a closed paragraph block goes into a new paragraph
				paragraph = new WmiParagraphModel(mathDoc);
				contentModel.appendChild(paragraph);
			}
			
			if (tag == null) {
				// no HTML tag was found...this means pos is at the start of 
				// plain text. Add the text up to the next HTML tag 
				int startTagStart = content.indexOf('<', pos + 1);
				String textContent = null;
				if (startTagStart < 0) {
					textContent = content.substring(pos);
					pos = length;
				} else {
					textContent = content.substring(pos, startTagStart);
					pos = startTagStart;
				}
				
				// strip any XML encoding for special characters, and append 
				// the text to the model
				textContent = convertFromXMLSafeString(textContent);
				WmiTextModel textModel = new WmiTextModel(mathDoc, textContent);
				textModel.addAttributes(attributes);
				paragraph.appendChild(textModel);
				
			} else if (tag.equals("p")) {

				// start paragraph.  Process the contents immediately, so the 
				// resulting model can be added as the child of the new paragraph
				int endTagStart = findEndDelimiter(content, tag, pos);
				loadParagraph(content.substring(pos, endTagStart), contentModel, paragraph, attributes, paragraphAttributes);
				// After a paragraph block the current paragraph is cleared, so the next "p" tag
				// always starts a new paragraph.
				paragraph = null;
				pos = endTagStart;
				
			} else if (tag.equals("font")) {
				// font tag
				int endTagStart = findEndDelimiter(content, tag, pos);
				loadText(content.substring(pos, endTagStart), paragraph, attributes);
				pos = endTagStart;	
				
			} else if (tag.equals("math")) {
				
				// math tag
				int endTagStart = findEndDelimiter(content, tag, pos);
				loadMath(content.substring(pos, endTagStart), paragraph, attributes);
				pos = endTagStart;	
				
			} else if (tag.equals("html")) {
				
				// html tag
				int endTagStart = findEndDelimiter(content, tag, pos);
				// The substring drops the "<html>" and "</html>" delimiters. This assumes the html
				// start tag has no attributes.
				loadContent(content.substring(pos + HTML_START_DELIMITER.length(), 
					endTagStart - HTML_END_DELIMITER.length()), parent, 
					paragraph, attributes, paragraphAttributes);
				pos = endTagStart;	
				
			} else {
				
				// unexpected tag...skip content until the end tag
				WmiErrorLog.log(new Exception("unexpected html tag; " +tag));
				// This skips the whole unknown element, including its children, so nothing inside
				// it is added to the model.
				int endTagStart = findEndDelimiter(content, tag, pos);
				if (endTagStart < 0) {
					// an element with no close tag, such as a line break, has only its start tag skipped
					endTagStart = content.indexOf('>', pos) + 1;
				}
				pos = (endTagStart > 0) ? endTagStart : length;
				
			}
			
			// get the next tag if there is any content left
			if (pos < length) {
				tag = getTag(content, pos);
			}
			
		}
	}

	/**
	 * Returns the name of the tag starting at the given position, or null if
	 * there is no tag at that position.
	 * 
	 * @param text
	 * @param pos
	 * @return The tag name, or null.
	 */
	private static String getTag(String text, int pos) {
		String tag = null;
		// A '<' in the final position is not treated as a tag, because no name could follow it.
		if (pos < text.length() - 1 && text.charAt(pos) == '<') {
			// skip over the first brace
			pos++;
			tag = extractToken(text, pos);
		} 
		
		return tag;
	}
	
	/**
	 * Search through the given text, starting at the given position in the string,
	 * and extract a block.  A block starts at the first non-whitespace character 
	 * and is followed by whitespace, an equals sign, a slash or an end brace. A 
	 * block will include whitespace between double quotes.  If no block can be
	 * found before the end of the string, a null is returned.
	 * <p>
	 * @param text
	 * @param pos
	 * @return
	 */
	private static String extractToken(String text, int pos) {
		String token = null;		
		int length = text.length();
		
		// skip over leading whitespace
		int i;
		for (i=pos; i<length; i++) {
			char ch = text.charAt(i);
			if (!Character.isWhitespace(ch)) {
				break;
			}
		}

		int tokenStart = i;
		boolean isEscapeChar = false;
		boolean withinQuotes = false;
		for (i=tokenStart; i<length; i++) {
			char ch = text.charAt(i);
		
			if (ch == '\\') {
				isEscapeChar = true;			
			} else {
				boolean done = false;
				if (!isEscapeChar) {
					if (ch == '"') {
						withinQuotes = !withinQuotes;					
					} else if (!withinQuotes) {
						// An '=' in the first position becomes a one-character token of its own,
						// so extractAttribute reads "=" as a separate token; later in a token a
						// '/' or '=' ends it.
						if (Character.isWhitespace(ch) || ch == '>' || (ch == '/' && i > tokenStart) || (ch == '=' && i > tokenStart)) {
							done = true;
						} else if (ch == '=') {
							i++;
							done = true;
						}
					}
				}
				
				if (done) {
					break;
				}
				isEscapeChar = false;
			}
		}
		
		// A token is only returned when at least one character was consumed. An empty or
		// all-whitespace tail gives null. Inside double quotes, whitespace, '>', '/' and '=' do
		// not end the token, and a preceding backslash stops a quote from toggling.
		if (i <= length && i > tokenStart) {		
			token = text.substring(tokenStart, i);
		}
		return token;		
	}
	
	/**
	 * Search through the given text, starting at the given position in the string,
	 * and returns the index just past the delimiter indicating the end of the block
	 * for the given tag.  If no such delimiter can be found before the end of the text,
	 * an index of -1 is returned;
	 * <p>
	 * @param text
	 * @param tag
	 * @param pos
	 * @return
	 */
	private static int findEndDelimiter(String text, String tag, int pos) {
		String endDelimiter = "</" +tag +">";		
		String startDelimiter = "<" +tag;
		
		int secondOpenTagCount = 0;
		int secondCloseTagCount = 0;
		int endTagIndex = text.indexOf(endDelimiter, pos);
		// Searches start at pos + 1 so the opening tag at pos is not counted as a nested
		// occurrence of the same tag. A prefix match also counts, so "<mo" also matches "<mover".
		int beginningTagIndex = text.indexOf(startDelimiter, pos + 1);
		int immediateCloseDelimeter = text.indexOf("/>", pos);
		int nextOpenDelimeter = text.indexOf("<", pos + 1);
		
		int delimiterIndex;
		// A "/>" that comes before the next '<' means the tag closes itself. The index is then
		// just past "/>". The test needs a value above 0, so a "/>" at index 0 is ignored.
		if (immediateCloseDelimeter > 0 && (immediateCloseDelimeter < nextOpenDelimeter || nextOpenDelimeter < 0)) {
			delimiterIndex = immediateCloseDelimeter + 2;
		} else {
		
			// the tag contains other blocks of the same type.  Skip to the last close tag of this block. 
			while (beginningTagIndex > 0 && beginningTagIndex < endTagIndex) {
	
				//  the second open tag before the second close tag indicates that the tag
				// contains other blocks of the same type.
				while (beginningTagIndex > 0 && beginningTagIndex < endTagIndex) {
					secondOpenTagCount++;
					beginningTagIndex = text.indexOf(startDelimiter, beginningTagIndex + 1);
				}
	
				// Skip over all the inner closing tags until we reach the close 
				// tag for the inner block
				while (secondCloseTagCount < secondOpenTagCount) {
					endTagIndex = text.indexOf(endDelimiter, endTagIndex + 1);
					secondCloseTagCount++;
					if (endTagIndex < 0) {
						break;
					}
				}
			}
			// This is -1 when no matching close tag exists. Otherwise it is the index just past
			// "</tag>". For example, with "<p>a</p>" and pos 0 the close tag is at 4, so the
			// result is 4 + 4 = 8.
			delimiterIndex = endTagIndex;
			if (delimiterIndex >= 0) {
				delimiterIndex += endDelimiter.length();
			}
		}
		
		return delimiterIndex;
	}

	
	/**
	 * Appends a model representation of the given Paragraph to the given model.
	 * <p>
	 * @param content
	 * @param parentContent
	 * @param paragraph
	 * @param attributes 
	 * @param paragraphAttributes 
	 * @throws WmiNoReadAccessException
	 * @throws WmiNoWriteAccessException
	 */
	private static void loadParagraph(String content, WmiCompositeModel parentContent, 
		WmiParagraphModel paragraph, WmiAttributeSet attributes, WmiAttributeSet paragraphAttributes) 
	throws WmiNoReadAccessException, WmiNoWriteAccessException {

		WmiMathDocumentModel mathDoc = parentContent.getDocument();
		// The given paragraph is reused only when it exists and is still empty. Otherwise a new
		// paragraph is appended, so earlier content is not merged into it.
		if (paragraph == null || !paragraph.isEmpty()) {
			// create a fresh paragraph
			paragraph = new WmiParagraphModel(mathDoc);
			parentContent.appendChild(paragraph);
		}
		
		// add the paragraph content; a self-closing "<p/>" has none and leaves the paragraph empty
		if (content.startsWith("<p") || content.endsWith("</p>")) {
			int startTagEnd = content.indexOf(">");
			if (startTagEnd > 0 && content.endsWith("</p>")) {			
				content = content.substring(startTagEnd + 1, content.length() - "</p>".length());
				// The nested content is loaded with parentContent as the parent, so any nested "p"
				// blocks become siblings of this paragraph, not children of it.
				loadContent(content, parentContent, paragraph, attributes, paragraphAttributes);
			}
		}
		
	}

	/**
	 * Replaces the XML entity references for special characters in the given
	 * content with the characters themselves and returns the result.
	 * <p>
	 * @param textContent
	 * @return
	 */
	private static String convertFromXMLSafeString(String textContent) {
		String text = textContent;
		// "&amp;" is replaced last so that an encoded entity such as "&amp;lt;" becomes "&lt;" and
		// is not decoded a second time into "<".
		if (text.indexOf("&") >= 0) {
			text = text.replaceAll("&lt;", "<");
			text = text.replaceAll("&gt;", ">");
			text = text.replaceAll("&quot;", "\"");
			text = text.replaceAll("&amp;", "&");
		}
		return text;
	}

	/**
	 * Appends a model representation of the given string to the given model.
	 * 
	 * @param text
	 * @param paragraph
	 * @param attributes 
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoReadAccessException
	 */
	private static void loadText(String text, WmiParagraphModel paragraph, WmiAttributeSet attributes) 
	throws WmiNoWriteAccessException, WmiNoReadAccessException {

		if (text.startsWith("<font") && text.endsWith("</font>")) {
			// The font text keeps its start tag here. Only the closing "</font>" is removed, so
			// the index of '>' below marks the end of the start tag.
			String content = text.substring(0, text.length() - "</font>".length());

			int startTagEnd = content.indexOf('>');
			if (startTagEnd > 0) {
	
				// extract the text attributes
				WmiAttributeSet textAttributes = new WmiGenericAttributeSet();
				textAttributes.addAttributes(attributes);
				// The attribute text runs from just after "<font" up to the '>'. The loop stops
				// when extractAttribute returns -1, or 0 for an empty result.
				String attributeString = text.substring("<font".length(), startTagEnd);
				int attributeIndex = extractAttribute(textAttributes, attributeString, 0);
				while(attributeIndex > 0) {
					attributeIndex = extractAttribute(textAttributes, attributeString, attributeIndex);
				}
				
				
				// extract the font content
				content = content.substring(startTagEnd + 1);
				int pos = 0;
				while(pos < content.length()) {
					String textContent = content.substring(pos);
	
					// first, check for math content.  Only text up to 
					// the next math tag can be extracted
					int mathStartTag = textContent.indexOf("<math");
					if (mathStartTag >= 0) {
						textContent = textContent.substring(0, mathStartTag);
					}
					
					// read the next block of text from this position in the string, 
					if (textContent.length() > 0) {
						textContent = convertFromXMLSafeString(textContent);
						WmiModel textModel = new WmiTextModel(paragraph.getDocument(), textContent);
						textModel.addAttributes(textAttributes);
						paragraph.appendChild(textModel);					
					}
					
					// skip over the math part, and continue adding text 
					// and math
					if (mathStartTag < 0) {
						return;
					}
	
					// read the math content
					int mathEndTag = content.indexOf("</math>", pos + mathStartTag);
					if (mathEndTag > 0) {
						int mathEnd = mathEndTag + "</math>".length();
						textContent = content.substring(pos + mathStartTag, mathEnd);
						loadMath(textContent, paragraph, textAttributes);
						pos = mathEnd;
					} else {
						return;
					}
				} 
			}
		}		
	}

	/**
	 * Appends a model representation of the given math content to the given model, 
	 * using the given attributes.
	 * <p>
	 * @param content
	 * @param paragraph
	 * @param attributes
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoReadAccessException
	 */
	private static void loadMath(String content, WmiParagraphModel paragraph, WmiAttributeSet attributes) 
	throws WmiNoWriteAccessException, WmiNoReadAccessException{
		// Only attributes that differ from a default font attribute set are carried into the math.
		// A null result means there is nothing to add.
		WmiAttributeSet mathAttributes = WmiAttributeComparator.subtract(attributes, new WmiFontAttributeSet());
		if (mathAttributes != null) {
			// create an empty mstyle, and add the subset of attributes to its set
			WmiMathStyleModel styleModel = new WmiMathStyleModel(paragraph.getDocument());
			Enumeration names = mathAttributes.getAttributeNames();
			while (names.hasMoreElements()) {
				Object attr = names.nextElement();
				styleModel.addAttribute(attr, mathAttributes.getAttribute(attr));
			}
		}
		
		// build the math model and append it to the parent model
		WmiModel model = loadMath(paragraph.getDocument(), content, mathAttributes);
		// The cast assumes the builder returned a composite model and not null. This holds for a
		// root "math" tag parsed by MathWrapperBuilder.
		paragraph.appendChild((WmiCompositeModel)model);		
	}

	/**
	 * Returns a MathBuilder appropriate for processing the given tag.
	 */
	private static MathBuilder getBuilder(String tag) {
		// Builders are created on first use and then cached, so each tag shares one stateless
		// builder instance. The map is static and is not synchronized.
		MathBuilder builder = BUILDER_MAP.get(tag);
		
		// lazily add builders to the map.  If they are used, they should remain
		// in the map.
		if (builder == null) {
			String builderClass = TAG_MAP.get(tag);

			if (builderClass != null) {
				// The builder class is an inner class of this reader, named with the '$' form that
				// Class.forName expects. A builder renamed without updating TAG_MAP is only logged
				// and returns null.
				builderClass = "com.tallezo.visualmodeling.io.reader.VmHTMLReader$" +builderClass;
				
				try {
					builder = (MathBuilder)Class.forName(builderClass).newInstance();
				} catch (ClassNotFoundException e) {		
					WmiErrorLog.log(e);
				} catch (SecurityException e) {
					WmiErrorLog.log(e);
				} catch (IllegalArgumentException e) {
					WmiErrorLog.log(e);
				} catch (InstantiationException e) {
					WmiErrorLog.log(e);
				} catch (IllegalAccessException e) {
					WmiErrorLog.log(e);
				}
				
				if (builder != null) {
					BUILDER_MAP.put(tag, builder);
				}
			} 
		} 
		return builder;
	}
	
	/**
	 * Returns a WmiModel representation of the given HTML, using the given
	 * attributes and document.
	 * @param mathDoc
	 * @param content
	 * @param attributes
	 */
	private static WmiModel loadMath(WmiMathDocumentModel mathDoc, String content, WmiAttributeSet attributes) 
	throws WmiNoWriteAccessException, WmiNoReadAccessException {
		
		WmiModel model = null;
		String tag = getTag(content, 0);
		if (tag != null) {
			MathBuilder builder = getBuilder(tag);
			
			if (builder != null) {
				int startTagEnd = content.indexOf(">");
				int endTagStart = findEndDelimiter(content, tag, 0);
				
				// The element needs a real start tag end ('>' past index 0), and that must come
				// before the end of the element. Otherwise null is returned.
				if (endTagStart > startTagEnd && startTagEnd > 0) {				
					// extract and process the math attributes
					WmiAttributeSet mathAttributes = builder.createAttributeSet();
					if (attributes != null) {
						mathAttributes.addAttributes(attributes);
					}
	
					// The attribute text starts after '<' and the tag name. A trailing '/' from a
					// self-closing tag is removed so that it is not read as an attribute.
					String attributeString = content.substring(1 + tag.length(), startTagEnd);
					if (attributeString.endsWith("/")) {
						attributeString = attributeString.substring(0, attributeString.length() - 1);
					}
					int attributeIndex = extractAttribute(mathAttributes, attributeString, 0);
					while(attributeIndex > 0) {
						attributeIndex = extractAttribute(mathAttributes, attributeString, attributeIndex);
					}
					
					String mathContent = null;
					// mathContent stays null for a self-closing tag. Otherwise the end of the
					// content is endTagStart minus the length of "</tag>", which is the tag length
					// + 3.
					if (endTagStart - startTagEnd > 1) {
						// For example, "<mi>x</mi>" gives startTagEnd 3 and endTagStart 10, so the
						// content is substring(4, 10 - 2 - 3 = 5), which is "x".
						mathContent = content.substring(startTagEnd + 1, endTagStart - tag.length() - 3);
					}

					model = builder.createModel(mathDoc, mathContent, mathAttributes);
				}
			}
		}
		
		return model;
	}

	/**
	 * Extracts the math content for the children of the given math tag, and returns
	 * the corresponding Wmi models.
	 * <p>
	 * @param mathDoc
	 * @param content
	 * @param attributes
	 * @return
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoReadAccessException
	 */
	private static WmiModel[] loadMathChildren(WmiMathDocumentModel mathDoc, String content, WmiAttributeSet attributes) 
	throws WmiNoWriteAccessException, WmiNoReadAccessException {
		WmiModel[] children = null;
		List childList = new ArrayList();
		
		int pos = 0;
		int length = content.length();
		String tag = getTag(content, pos);
		while (pos < length) {
				
			WmiModel child = null;
			if (tag != null) {
				String childClassName = TAG_MAP.get(tag);
				
				// The first child tag not listed in TAG_MAP stops parsing for the rest of the
				// content, not just that one element. childClassName is built but never used.
				if (childClassName == null) {
					break;
				}
				
				childClassName = "com.tallezo.mathdoc.model.math." +childClassName;
				int endTagStart = findEndDelimiter(content, tag, pos);
				
				if (endTagStart > 0) {
					String mathContent = content.substring(pos, endTagStart);
					child = loadMath(mathDoc, mathContent, attributes);
					if (child != null) {
						childList.add(child); 
					}
					
					pos = endTagStart;
				} else {
					// the math is incorrectly formed, so skip the remaining 
					// portion of the string
					pos = length;
				}
			} else {
				// unexpected text, such as the whitespace of indented markup, skip it up to the next tag
				int endTagStart = content.indexOf('<', pos + 1);
				if (endTagStart > 0) {
					pos = endTagStart;
				} else {
					pos = length;
				}
			}
			
			if (pos < length) {
				tag = getTag(content, pos);
			}
		}
		
		// This returns null, not an empty array, when there are no children. Builders that read
		// children.length or children[0] will then fail.
		if (childList.size() > 0) {
			children = new WmiModel[childList.size()];
			childList.toArray(children);
		}
		return children;
	}
	
	/**
	 * Extracts the attribute contained in the given text, starting at the given
	 * position, and appends them to the attribute set.  If no attribute can be
	 * extracted, starting at the given position, a -1 is return, otherwise a 
	 * non-negative result is returned indicating the position in the text where
	 * the next attribute, if any, exists.
	 * <p>
	 * @param attributes
	 * @param text
	 * @param pos
	 * @return
	 */
	private static int extractAttribute(WmiAttributeSet attributes, String text, int pos) {
		int offset = -1;
		String token = extractToken(text, pos);
		if (token != null) {
			// The position is found again with indexOf. If the same text appears earlier in the
			// substring, the offset points there instead.
			int tokenStart = text.indexOf(token, pos);
			int keyEnd = tokenStart + token.length();
			String key = token;
			token = extractToken(text, keyEnd);
			// Only the form key=value is accepted. A bare key with no "=" returns -1 and ends
			// attribute parsing for the whole tag.
			if (token != null && token.equals("=")) {
				
				tokenStart = text.indexOf(token, keyEnd);
				int valueStart = tokenStart + token.length();
				token = extractToken(text, valueStart);
				if (token != null) {
					tokenStart = text.indexOf(token, valueStart);
					// The returned offset is just past the value, so the next call resumes after
					// it. For example, in ' a="1" b="2"' the first call returns 6.
					offset = tokenStart + token.length();
			
					// ensure string attributes do not contain leading or trailing quotes
					Object value = token;
					if (value instanceof String) {
						String text2 = (String)value;
						// The length check keeps a single '"' from being taken as both the opening
						// and closing quote.
						if (text2.startsWith("\"") && text2.endsWith("\"") && text2.length() > 1) {
							value = text2.substring(1, text2.length() - 1);
						}
					}
					attributes.addAttribute(key, value);
				}
			}
		}
		
		return offset;
	}

	// dynamically creates an appropriate WmiModel type 
	protected interface MathBuilder {
		
		WmiModel createModel(WmiMathDocumentModel document, String content, WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException;

		WmiAttributeSet createAttributeSet();
	}

	protected static class MathIdentifierBuilder extends TextBuilder implements MathBuilder {

		public MathIdentifierBuilder() {
			super();
		}

		public WmiModel createModel(WmiMathDocumentModel document, String content, WmiAttributeSet attributes) {
			return new WmiIdentifierModel(document, content, content, createContext(attributes), false);
		}	
	}

	protected static class MathOperatorBuilder extends TextBuilder implements MathBuilder {

		public MathOperatorBuilder() {
			super();
		}

		public WmiModel createModel(WmiMathDocumentModel document, String content, WmiAttributeSet attributes) {
			return new WmiMathOperatorModel(document, content, content, createContext(attributes));
		}	
	}

	protected static class MathNumericBuilder extends TextBuilder implements MathBuilder {

		public MathNumericBuilder() {
			super();
		}

		public WmiModel createModel(WmiMathDocumentModel document, String content, WmiAttributeSet attributes) {
			return new WmiNumericModel(document, content, content, createContext(attributes));
		}	
	}

	protected static class MathStringBuilder extends TextBuilder implements MathBuilder {

		public MathStringBuilder() {
			super();
		}

		public WmiModel createModel(WmiMathDocumentModel document, String content, WmiAttributeSet attributes) {
			return new WmiMathStringModel(document, content, createContext(attributes));
		}	
	}

	protected static class MathTextBuilder extends TextBuilder implements MathBuilder {

		public MathTextBuilder() {
			super();
		}

		public WmiModel createModel(WmiMathDocumentModel document, String content, WmiAttributeSet attributes) {
			return new WmiMathTextModel(document, content, createContext(attributes));
		}	
	}

	protected static class MathSpaceBuilder implements MathBuilder {

		public MathSpaceBuilder() {
			super();
		}

		public WmiModel createModel(WmiMathDocumentModel document, String content, WmiAttributeSet attributes) {
			// An mspace has no children. Its attributes are copied into the model's own attribute
			// set type.
			WmiMathSpaceModel.WmiMathSpaceAttributeSet mathSpaceAttributes = new   WmiMathSpaceModel.WmiMathSpaceAttributeSet();
			mathSpaceAttributes.addAttributes(attributes);
			return new WmiMathSpaceModel(document, content, mathSpaceAttributes);
		}	
		
		public WmiAttributeSet createAttributeSet() {
			return new WmiGenericAttributeSet();
		}
	}
	
	protected abstract static class MathCompositeBuilder extends TextBuilder implements MathBuilder {

		public MathCompositeBuilder() {
			super();
		}

		/**
		 * Constructs a model, of the appropriate subtype, with the given document,
		 * given children, and given attributes
		 * @param document
		 * @param children
		 * @param attributes
		 * @return
		 * @throws WmiNoWriteAccessException 
		 * @throws WmiNoReadAccessException 
		 */
		protected abstract WmiModel constructModel(WmiMathDocumentModel document, 
			WmiModel[] children, WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException;

		public WmiModel createModel(WmiMathDocumentModel document, String content, WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			WmiModel[] children = loadMathChildren(document, content, attributes);
			return constructModel(document, children, attributes);
		}
	}

	protected static class MathTableBuilder extends MathCompositeBuilder {

		public MathTableBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			WmiMathTableModel model = null;
			try {
				model = new WmiMathTableModel(document, children);
				model.setAttributes(attributes);
			} catch (WmiInvalidModelInitializationException e) {
				WmiErrorLog.log(e);
			}
			return model;
		}
		
		public WmiAttributeSet createAttributeSet() {
			return new WmiMathTableModel.WmiMathTableAttributeSet();
		}

	}

	protected static class MathTableRowBuilder extends MathCompositeBuilder {

		public MathTableRowBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			WmiMathTableModel.WmiMathTableRowModel model = null;
			try {
				model = new WmiMathTableModel.WmiMathTableRowModel(document, children);
			} catch (WmiInvalidModelInitializationException e) {
				WmiErrorLog.log(e);
			}
			return model;
		}
		
		public WmiAttributeSet createAttributeSet() {
			return new WmiMathTableModel.WmiMathTableRowModel.WmiMathTableRowAttributeSet();
		}

	}
	
	protected static class MathTableLabeledRowBuilder extends MathCompositeBuilder {

		public MathTableLabeledRowBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			WmiMathTableModel.WmiMathTableLabeledRowModel model = null;
			try {
				model = new WmiMathTableModel.WmiMathTableLabeledRowModel(document, children);
			} catch (WmiInvalidModelInitializationException e) {
				WmiErrorLog.log(e);
			}
			return model;
		}
		
	}
	
	protected static class MathTableCellBuilder extends MathCompositeBuilder {

		public MathTableCellBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			return new WmiMathTableModel.WmiMathTableDataModel(document, children);
		}
		
		public WmiAttributeSet createAttributeSet() {
			return new WmiMathTableModel.WmiMathTableDataModel.WmiMathTableDataAttributeSet();
		}

	}

	protected static class MathStyleBuilder extends MathCompositeBuilder {

		public MathStyleBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			WmiModel model = null;
			// A single child is returned directly and the mstyle attributes are dropped. Several
			// children are wrapped in a style model that carries no attributes.
			if (children.length == 1) {
				model = children[0];
			} else {
				WmiMathStyleModel style = new WmiMathStyleModel(document);
				style.appendChildren(children);
				model = style;
			}
			return model;
		}

	}

	protected static class MathFencedBuilder extends MathCompositeBuilder {

		public MathFencedBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			WmiModel model = null;
			try {
				model = new WmiMathFencedModel(document, children, createContext(attributes));
				model.setAttributes(attributes);
			} catch (WmiInvalidModelInitializationException e) {
				WmiErrorLog.log(e);
			}
			return model;
		}
	
		public WmiAttributeSet createAttributeSet() {
			return new WmiMathFencedModel.WmiFencedAttributeSet();
		}
	}

	protected static class MathRowBuilder extends MathCompositeBuilder {

		public MathRowBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			WmiInlineMathModel output = new WmiInlineMathModel(document);
			output.appendChildren(children);
			return output;
		}
	
	}

	protected static class MathWrapperBuilder extends MathCompositeBuilder {

		public MathWrapperBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			WmiMathWrapperModel output = new WmiMathWrapperModel(document);
			output.appendChildren(children);
			return output;
		}
	
	}

	protected static class MathFractionBuilder extends MathCompositeBuilder {

		public MathFractionBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			// MathML mfrac, msub, msup, munder and mover need exactly two children, in order. A
			// missing child throws ArrayIndexOutOfBoundsException.
			return new WmiFractionModel(document, children[0], children[1], createContext(attributes));
		}
	
	}

	protected static class MathSubscriptBuilder extends MathCompositeBuilder {

		public MathSubscriptBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			return new WmiSubscriptModel(document, children[0], children[1], createContext(attributes));
		}
	
	}

	protected static class MathSuperscriptBuilder extends MathCompositeBuilder {

		public MathSuperscriptBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			return new WmiSuperscriptModel(document, children[0], children[1], createContext(attributes));
		}
	}

	protected static class MathUnderBuilder extends MathCompositeBuilder {

		public MathUnderBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			return new WmiUnderModel(document, children[0], children[1], createContext(attributes));
		}
	}

	protected static class MathOverBuilder extends MathCompositeBuilder {

		public MathOverBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			return new WmiOverModel(document, children[0], children[1], createContext(attributes));
		}
	}

	protected static class MathSubSupBuilder extends MathCompositeBuilder {

		public MathSubSupBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			// Three children are needed: the base, then the lower script, then the upper script.
			return new WmiSubSupModel(document, children[0], children[1], children[2], createContext(attributes));
		}
	}

	protected static class MathUnderOverBuilder extends MathCompositeBuilder {

		public MathUnderOverBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			return new WmiUnderOverModel(document, children[0], children[1], children[2], createContext(attributes));
		}
	}

	protected static class MathRootBuilder extends MathCompositeBuilder {

		public MathRootBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			// mroot has the base and then the index. With one child it builds a root with no index.
			WmiModel base = children[0];
			WmiModel index = children.length > 1 ? children[1] : null;
			return new WmiRootModel(document, base, index, createContext(attributes));
		}
	}

	protected static class MathSquareRootBuilder extends MathRowBuilder {

		public MathSquareRootBuilder() {
			super();
		}

		protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children,
			WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			// The children of msqrt are an inferred row, all of it under the root sign.
			WmiModel base = children.length == 1 ? children[0] : super.constructModel(document, children, attributes);
			return new WmiRootModel(document, base, null, createContext(attributes));
		}
	}

	protected static class MathAlignmentGroupBuilder extends MathCompositeBuilder {

		public MathAlignmentGroupBuilder() {
			super();
		}

		@Override
        protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children, WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			// Children are ignored. The model is built from the attributes alone.
			return new WmiMathAlignGroupModel(document, attributes);
		}

		@Override
        public WmiAttributeSet createAttributeSet() {
			return new WmiMathAlignGroupModel.WmiMathAlignGroupAttributeSet();
		}
	}

	protected static class MathAlignmentMarkBuilder extends MathCompositeBuilder {

		public MathAlignmentMarkBuilder() {
			super();
		}

		@Override
        protected WmiModel constructModel(WmiMathDocumentModel document, WmiModel[] children, WmiAttributeSet attributes) 
		throws WmiNoWriteAccessException, WmiNoReadAccessException {
			return new WmiMathAlignMarkModel(document, attributes);
		}
		
		@Override
        public WmiAttributeSet createAttributeSet() {
			return new WmiMathAlignMarkModel.WmiMathAlignMarkAttributeSet();
		}

	}

	protected static class TextBuilder {
		
		public TextBuilder() {		
		}
		
		/**
		 * Font-related attributes are copied into a math context, so text-like models pick up the
		 * surrounding style.
		 */
		WmiMathContext createContext(WmiAttributeSet attributes) {
			WmiFontAttributeSet fontAttributes = new WmiFontAttributeSet();
			fontAttributes.addAttributes(attributes);
			return new WmiMathContext(fontAttributes);
		}

		/**
		 * This is the default attribute set for builders that do not override it.
		 * MathTableLabeledRowBuilder and MathRowBuilder rely on it.
		 */
		public WmiAttributeSet createAttributeSet() {
			return new WmiMathAttributeSet();
		}
	}

	static {
	    BUILDER_MAP = new HashMap<String, MathBuilder>();
		TAG_MAP = new HashMap<String, String>();
		TAG_MAP.put("mi", "MathIdentifierBuilder");
		TAG_MAP.put("mn", "MathNumericBuilder");
		TAG_MAP.put("mo", "MathOperatorBuilder");
		TAG_MAP.put("mtext", "MathTextBuilder");
		TAG_MAP.put("ms", "MathStringBuilder");
		TAG_MAP.put("mspace", "MathSpaceBuilder");
		TAG_MAP.put("mfrac", "MathFractionBuilder");
		TAG_MAP.put("msub", "MathSubscriptBuilder");
		TAG_MAP.put("msup", "MathSuperscriptBuilder");
		TAG_MAP.put("mover", "MathOverBuilder");
		TAG_MAP.put("munder", "MathUnderBuilder");
		TAG_MAP.put("munderover", "MathUnderOverBuilder");
		TAG_MAP.put("msubsup", "MathSubSupBuilder");
		TAG_MAP.put("mroot", "MathRootBuilder");
		TAG_MAP.put("msqrt", "MathSquareRootBuilder");
		// "math" is the root element. It produces a wrapper that loadMath(String,
		// WmiMathDocumentModel) looks for as the first child of the paragraph.
		TAG_MAP.put("math", "MathWrapperBuilder");
		TAG_MAP.put("mrow", "MathRowBuilder");
		TAG_MAP.put("mstyle", "MathStyleBuilder");
		TAG_MAP.put("mfenced", "MathFencedBuilder");
		TAG_MAP.put("mtable", "MathTableBuilder");
		TAG_MAP.put("mtr", "MathTableRowBuilder");
		TAG_MAP.put("mlabeledtr", "MathTableLabeledRowBuilder");
		TAG_MAP.put("mtd", "MathTableCellBuilder");
		TAG_MAP.put("maligngroup", "MathAlignmentGroupBuilder");
		TAG_MAP.put("malignmark", "MathAlignmentMarkBuilder");
	}
	
}
