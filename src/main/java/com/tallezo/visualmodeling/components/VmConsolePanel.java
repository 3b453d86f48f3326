/*
 * Shows a scrolling console of styled text messages inside a fixed 500 by 300 panel. Callers queue
 * Dag messages with addInfoMessage. The first call starts a background updater thread that renders
 * each message as text, splits off an uppercase prefix to pick font and layout overrides, and
 * appends one paragraph per message while holding the document write lock. It then posts a
 * document update and scroll-to-bottom to the Swing event thread. Text carrying a "ProgressUpdate:
 * " marker goes to the frame's progress display instead. Prefix styles and the logging flag are
 * static, so every panel shares them; copying and Ctrl+A select-all produce plain text.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.edit.WmiTransfer;
import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingContext;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.model.WmiContainerParagraphModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelPath;
import com.tallezo.mathdoc.model.WmiModelPathInterval;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiTextContainingModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiInteractiveDocumentView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiSelectionBuilder;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.util.ResourceLoader;
import com.tallezo.worksheet.controller.format.WmiStyleSetParser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class VmConsolePanel extends JPanel {

	private static final long serialVersionUID = -6172602239258184666L;

	/**
	 * Base path to the resources for this application
	 */
	public static final String RESOURCES = "com/tallezo/visualmodeling/components/resources/Components";

	/**
	 * Base path to the icons for this application
	 */
	public static final String ICON_PATH = "/com/tallezo/visualmodeling/components/resources/";

	/* The localized resources for the application */
	private static WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCES);

	/**
	 * Stylesheet document parsed into the console's own document in the constructor, so that named
	 * styles such as "Line Printed Output" are available.
	 */
	private static final String STYLES_TEMPLATE = "com/tallezo/visualmodeling/application/resources/StylesTemplate.mw";

	/* Default resource keys for the processing messages */
	private static final String DEFAULT_PROCESSING_START = "Simulation_Begin";
	private static final String DEFAULT_PROCESSING_END = "Simulation_End";
	private static final String DEFAULT_PROCESSING_ERROR = "Simulation_Error";

	/**
	 * Regular expression used to separate out the message prefix (if there
	 * is one) from the text contained in the message
	 */
	private static final Pattern PREFIX_REGEX = Pattern.compile("^(\\w+:,? +)?((([A-Z]+):?) +(.*))$");
	/**
	 * Relevant group positions in the matcher for the prefix regular expression
	 */
	private static int PREFIX_GROUP = 4;
	/**
	 * Group 2 is the uppercase word plus the rest of the line, group 5 is the rest only, and group
	 * 4 is the uppercase word alone. An optional leading "word:" is matched first and discarded:
	 * for "Sim: ERROR bad value" group 4 is "ERROR", group 2 is "ERROR bad value" and group 5 is
	 * "bad value".
	 */
	private static int MESSAGE_WITH_PREFIX_GROUP = 2;
	private static int MESSAGE_NO_PREFIX_GROUP = 5;

	/**
	 * Picks which regex group extractMessagePrefix returns as the message: true keeps the prefix
	 * in the printed text, false strips it.
	 */
	private boolean _displayPrefixes = true;

	/**
	 * Static, so it switches queueing on or off for every console panel at once; it is consulted
	 * only when a message is queued.
	 */
	private static boolean _loggingEnabled = true;

	/**
	 * Shared print options used by processMessages to turn each Dag into one line of text.
	 */
	private static WmiLPrintOptions LP_OPTS = new WmiLPrintOptions();

	static {
		// Set once in the static initializer, before any panel renders a message.
		LP_OPTS.setDropStringQuotes(true);
		LP_OPTS.setEscapeResult(true);
		LP_OPTS.setInLineIfPossible(true);
	}

	/**
	 * Font attributes for a message prefix. Can only be set with
	 * synchronized addFontForPrefix
	 */
	private static Map<String, WmiFontAttributeSet> messagePrefixToFont = new HashMap<String, WmiFontAttributeSet>();
	/**
	 * Layout attributes for a message prefix. Can only be set with
	 * synchronized addLayoutForPrefix
	 */
	private static Map<String, WmiLayoutAttributeSet> messagePrefixToLayout = new HashMap<String, WmiLayoutAttributeSet>();
	/**
	 * A set of user added summary filter prefixes.
	 * Can only be set through synchronized addSummaryFilterPrefix
	 */
	private static Set<String> summaryPrefixFilters = new HashSet<String>();

	/**
	 * Maximum time in milliseconds spent on one batch of queued messages,
	 * also the wait interval of the updater thread
	 */
	private static final long THRESHHOLD = 50L;

	/**
	 * Keyed by the prefix that extractMessagePrefix captures, for example "ERROR"; a later call
	 * for the same prefix replaces the earlier font.
	 */
	public static synchronized void addFontForPrefix(String messagePrefix, WmiFontAttributeSet font) {
		messagePrefixToFont.put(messagePrefix, font);
	}

	/**
	 * Layout attributes go on the paragraph rather than the text model, so they affect the whole
	 * line of a message with this prefix.
	 */
	public static synchronized void addLayoutForPrefix(String messagePrefix, WmiLayoutAttributeSet layout) {
		messagePrefixToLayout.put(messagePrefix, layout);
	}

	/**
	 * Stored in a set, so adding the same prefix twice has no further effect.
	 */
	public static synchronized void addSummaryFilterPrefix(String messagePrefix) {
		summaryPrefixFilters.add(messagePrefix);
	}

	/**
	 * Only messages queued after this call are kept; messages already dropped while logging was
	 * off are not restored.
	 */
	public static void turnLoggingOn() {
		_loggingEnabled = true;
	}

	public static void turnLoggingOff() {
		_loggingEnabled = false;
	}

	/**
	 * Stays null until the first addInfoMessage, which creates it and starts the updater thread.
	 * It then serves as the monitor the updater waits on and is notified through.
	 */
	private Object _lock;

	{
		// Instance initializer; runs before the constructor body.
		_lock = null;
	}

	/**
	 * Document View for the contents of this console
	 */
	private WmiMathDocumentView _docView;

	/**
	 * Resource keys read by beginTask and endTask; they default to the simulation message keys.
	 */
	private String processingStartKey = DEFAULT_PROCESSING_START;

	private String processingEndKey = DEFAULT_PROCESSING_END;

	private String processingErrorKey = DEFAULT_PROCESSING_ERROR;

	private JScrollPane _scroller;
	private JPanel _scrollerPanel;

	/**
	 * Pending messages. Producers add at the head and the updater removes from the tail, giving
	 * first-in first-out order. Every access synchronizes on the list itself.
	 */
	private LinkedList<Dag> _infoMessages = new LinkedList<Dag>();

	/**
	 * Written by beginTask and read by endTask to measure elapsed time.
	 */
	private long _starttime;

	/**
	 * The document view must exist before the stylesheet is parsed into its document, and the
	 * scroll pane must exist before setLineBreakWidth, which does nothing while _scroller is null.
	 */
	public VmConsolePanel() {

		this.setBackground(Color.white);
		setLayout(new BorderLayout());

		// Create the output console document and view
		_docView = new VmConsoleDocumentView();

		// Initialize the Document's style sheet
		WmiMathDocumentModel document = _docView.getModel().getDocument();

		WmiStyleSetParser parser = new WmiStyleSetParser();

		// Get the stylesheet template.
		InputStream is = ResourceLoader.getResourceAsStream(VmConsolePanel.STYLES_TEMPLATE);
		// When the template resource is missing, parsing is skipped and the document keeps its
		// default styles.
		if (is != null) {
			InputStreamReader reader = new InputStreamReader(is);

			// The parse modifies the document, so it runs under the write lock. The finally block
			// releases the lock even when a parse error is logged rather than thrown.
			WmiModelLock.writeLock(document, true);
			try {
				parser.parse(reader, document, 0);

			}catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			}catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			}catch (WmiModelIndexOutOfBoundsException e) {
				WmiErrorLog.log(e);
			}catch (WmiParseException e) {
				WmiErrorLog.log(e);
			}finally {
				WmiModelLock.writeUnlock(document);
			}
		}

		// The vertical bar is always shown, so its width can be subtracted when the wrap width is
		// computed below.
		_scroller = new JScrollPane(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		_scroller.getViewport().setBackground(Color.white);

		_scroller.setViewportView(_docView);

		_scroller.getHorizontalScrollBar().setUI(new VmScrollBarUI());
		_scroller.getVerticalScrollBar().setUI(new VmScrollBarUI());

		_scrollerPanel = new JPanel(new BorderLayout());
		_scrollerPanel.add(_scroller, BorderLayout.CENTER);
		// Bounds, maximum and preferred size all pin the scrolling area to 500 by 300.
		_scrollerPanel.setBounds(0, 0, 500, 300);
		Dimension imageSize = new Dimension(500, 300);
		_scrollerPanel.setMaximumSize(imageSize);
		_scrollerPanel.setPreferredSize(imageSize);
		add(_scrollerPanel, BorderLayout.CENTER);
		// Wrap width is the viewport width minus the vertical scrollbar width, so lines break
		// inside the visible area.
		setLineBreakWidth(_scroller.getViewport().getWidth()
				- _scroller.getVerticalScrollBar().getWidth());
		_docView.invalidate(1);
		_docView.layoutView();
		
	}

	public String mapResourceKey(String key) {
		return _resources.getStringForKey(key);
	}

	/**
	 * Dispatches on the runtime type of args: a String or String[] is passed through, any other
	 * non-null object is passed as its toString (Integer 5 becomes "5"), and null looks up the key
	 * with no arguments.
	 */
	public String mapResourceKey(String key, Object args) {
		String result = null;
		if (args instanceof String) {
			result = _resources.getStringForKey(key, (String) args);
		} else if (args instanceof String[]) {
			result = _resources.getStringForKey(key, (String[]) args);
		} else if (args != null) {
			result = _resources.getStringForKey(key, args.toString());
		} else {
			result = _resources.getStringForKey(key);
		}

		return result;
	}

	public WmiMathDocumentView getDocumentView() {
		return _docView;
	}

	/**
	 * Walks the document under its read lock and returns the collected text; if the read fails the
	 * error is logged and "" is returned.
	 */
	public String getContents() {

		String data = "";

		WmiMathDocumentModel document = (WmiMathDocumentModel)_docView.getModel().getDocument();

		WmiModelLock.readLock(document, true);
		try {
		    WmiModelPath startPath = new WmiModelPath(document);
		    WmiModelPath endPath = new WmiModelPath(document);

		    WmiModelPathInterval interval = new WmiModelPathInterval(startPath, endPath);

		    TextCollector walker = new TextCollector();
		    interval.walkInterval(document, walker);

		    data = walker.toString();
		}catch (WmiNoReadAccessException e) {

			WmiErrorLog.log(e);
		}finally {
			WmiModelLock.readUnlock(document);
		}

	    return data;

	}

	/**
	 * Paragraph models add a newline and text-containing models add all their text. The before
	 * flag is not consulted, so the output depends on how walkInterval visits each model.
	 */
	private static class TextCollector implements WmiModelPathInterval.WmiModelPathWalker {

	    private StringBuffer _sb;

	    public TextCollector() {
	        _sb = new StringBuffer();
	    }

	    public void visitModel(WmiModel model, boolean before) {

	        if (model instanceof WmiParagraphModel) {
	            _sb.append("\n");
	        }else if (model instanceof WmiTextContainingModel) {

	        	// When the caller already holds a lock on the model, it is neither locked again
	        	// nor released here; only a lock taken in this method is released. If readLock
	        	// returns false, that model's text is skipped.
	        	boolean alreadyLocked = WmiModelLock.hasLock(model, 0);
	        	if (alreadyLocked || WmiModelLock.readLock(model, true)) {
		            try {
		                WmiTextContainingModel t = (WmiTextContainingModel)model;
		                t.getAllText(_sb);
		            }catch (WmiNoReadAccessException e) {
		            	WmiErrorLog.log(e);
		            }finally {
		            	if (!alreadyLocked) {
		            		WmiModelLock.readUnlock(model);
		            	}
		            }
	        	}
	        }
	    }


	    public String toString() {
	        return _sb.toString();
	    }
	}

	/**
	 * Separates the message prefix from the text of a message.
	 * @param text
	 * @return The prefix and message pair, or null if the text does not match
	 */
	private PrefixMessagePair extractMessagePrefix(String text) {
		Matcher matcher = PREFIX_REGEX.matcher(text);
		if (matcher.matches()) {
			// The message group either keeps or drops the prefix
			int messageGroup = _displayPrefixes ? MESSAGE_WITH_PREFIX_GROUP : MESSAGE_NO_PREFIX_GROUP;
			// Group 4 is required for a match, so the prefix is never null. With prefixes shown,
			// "INFO: model loaded" gives ("INFO", "INFO: model loaded"); hidden, it gives ("INFO",
			// "model loaded"). Text such as "hello world" has no uppercase word and yields null.
			return new PrefixMessagePair(matcher.group(PREFIX_GROUP), matcher.group(messageGroup));
		} else {
			return null;
		}
	}

	/**
	 * Wrapper class for a prefix and a message parsed from that message
	 */
	protected class PrefixMessagePair {
		
		protected PrefixMessagePair(String prefix, String message) {
			this.prefix = prefix;
			this.message = message;
		}
		
		private String prefix = null;
		private String message = null;

		protected String getPrefix() {
			return prefix;
		}

		protected String getMessage() {
			return message;
		}
	}
	
	/**
	 * Insert the text from a prefix,message pair, applying any needed style
	 * modifications.
	 * 
	 * @param text
	 * @param model
	 * @throws WmiNoWriteAccessException
	 * @throws WmiNoReadAccessException
	 */
	public static void insertText(String text, VmConsolePanel.PrefixMessagePair prefixMessagePair, WmiMathDocumentModel model)
			throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// When the pair is null the raw text is inserted unstyled. A prefix with no registered
		// font or layout also gets null from the map and falls back to the default style.
		WmiFontAttributeSet font = null;
		WmiLayoutAttributeSet layout = null;
		if (prefixMessagePair != null) {
			if (!prefixMessagePair.getPrefix().equals("")) {
				font = messagePrefixToFont.get(prefixMessagePair.getPrefix());
				layout = messagePrefixToLayout.get(prefixMessagePair.getPrefix());
			}
			insertText(prefixMessagePair.getMessage(), model, font, layout);
		} else {
			insertText(text, model, font, layout);
		}

	}

	/**
	 * Appends exactly one new paragraph with one text model at the end of the document.
	 * processMessages calls it while holding the document write lock.
	 */
	public static void insertText(String contents, WmiMathDocumentModel model,
			WmiFontAttributeSet fontattributes, WmiLayoutAttributeSet layoutAttributes)
			throws WmiNoReadAccessException, WmiNoWriteAccessException {
		WmiTextModel textModel = new WmiTextModel(model, contents);

		WmiContainerParagraphModel paraModel = new WmiContainerParagraphModel(model);

		// Base style is applied first, so the explicit font attributes set below override it.
		textModel.updateFontStyle("Line Printed Output");
		textModel.updateFontStyle("Line Printed Output");

		if (fontattributes != null) {
			textModel.setAttributes(fontattributes);
		}
		if (layoutAttributes != null) {
			paraModel.setAttributes(layoutAttributes);
		}

		paraModel.appendChild(textModel);
		model.appendChild(paraModel);
	}

	/**
	 * Start time is recorded before the message is queued, so endTask measures from this call.
	 */
	public void beginTask() {
		String msg = _resources.getStringForKey(processingStartKey);
		_starttime = System.currentTimeMillis();
		addInfoMessage(DagUtil.createStringDag(msg));
	}

	/**
	 * Elapsed time is formatted by range: 4500 ms gives "4500ms", 42000 ms gives "42s", and 400000
	 * ms gives 400 s, integer-divided by 60 to "6min". The error message carries no duration.
	 */
	public void endTask(boolean error) {
		long stoptime = System.currentTimeMillis();
		long duration = stoptime - _starttime;
		String timestr = "";
		if (duration < 10 * 1000) {
			timestr = duration + "ms";
		} else if (duration < 5 * 60 * 1000) {
			timestr = (duration / 1000L) + "s";
		} else {
			duration = (duration / 1000L) / 60L;
			timestr = duration + "min";
		}
		String msg = "";
		if (error) {
			msg = _resources.getStringForKey(processingErrorKey);
		} else {
			msg = _resources.getStringForKey(processingEndKey);
			msg += " (" + timestr + ")";
		}
		addInfoMessage(DagUtil.createStringDag(msg));
	}

	/**
	 * Removes every child under the write lock and refreshes the document only when something was
	 * removed. It then revalidates the Swing layout in either case.
	 */
	public void resetWindowContents() {

		if (_docView != null) {
			WmiMathDocumentModel document = _docView.getModel().getDocument();
			WmiModelLock.writeLock(document, true);
			try {
				int childCount = document.getChildCount();
				if (childCount > 0) {
					document.removeChildren(0, childCount);
					// The update lock is taken while the write lock is still held and released
					// first, matching the nesting used in processMessages.
					WmiModelLock.updateLock(document, true);
					try {
						document.update(null);
					}catch (WmiNoUpdateAccessException e) {
						WmiErrorLog.log(e);	
					}finally {
						WmiModelLock.updateUnlock(document);
					}
				}
			}catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			}catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			}catch (WmiModelIndexOutOfBoundsException e) {
				WmiErrorLog.log(e);
			}finally {
				WmiModelLock.writeUnlock(document);
			}
		}
		invalidate();
		validate();
	}

	/**
	 * Messages are dropped while logging is off, but the updater is still created or woken. Later
	 * calls notify the monitor so a waiting updater runs before its 50 ms timeout expires.
	 */
	public void addInfoMessage(Dag msgNode) {
		synchronized (_infoMessages) {
			if (_loggingEnabled) {
				_infoMessages.addFirst(msgNode);
			}
		}
		if (_lock == null) {
			_lock = new Object();
			new Thread(new DialogUpdater(), "Info Dialog Updater").start();
		} else {
			synchronized (_lock) {
				_lock.notify();
			}
		}
	}

	/**
	 * Collects text containers under the read lock. For each one it finds the paragraph view
	 * observing it and sets its wrap width, then relays out the whole view.
	 */
	private void setLineBreakWidth(int width) {
		if (_scroller != null) {
			WmiMathDocumentModel document = _docView.getModel().getDocument();
			WmiModelLock.readLock(document, true);
			ArrayList descendants = null;
			try {
				descendants = WmiModelSearcher.collectDescendants(document,
						WmiModelSearcher.matchModelTag(WmiModelTag.TEXT_CONTAINER));
			}catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			}finally {
				WmiModelLock.readUnlock(document);
			}

			if (descendants != null) {
				WmiParagraphView paraView = null;
				for (Object descendant : descendants) {
					WmiModel model = (WmiModel) descendant;
					WmiModelObserver observer = model.getObserver();
					// follow the observer chain until a paragraph view is found
					do {
						// Walks the observer chain until the first paragraph view or the end of
						// the chain; a model with no paragraph view in its chain is skipped.
						if (observer instanceof WmiParagraphView) {
							paraView = (WmiParagraphView) observer;
						} else if (observer != null) {
							observer = observer.getNextObserver();
						}
					} while (paraView == null && observer != null);

					if (paraView != null) {
						paraView.setLinebreakWidth(width);
						paraView.invalidate(1);
						// Reset so the next descendant searches its own chain; otherwise the loop
						// condition would stop at once and reuse the previous view.
						paraView = null;
					}
				}
			}
			_docView.invalidate(1);
			_docView.layoutView();
		}
	}

	/**
	 * Runs on its own thread and holds _lock throughout, except inside wait, which releases the
	 * monitor so addInfoMessage can notify it.
	 */
	private class DialogUpdater implements Runnable {

		/**
		 * Takes from the tail, the oldest entry because producers add at the head; returns null
		 * when the queue is empty.
		 */
		private Dag getNextDag() {

			Dag msgNode = null;
			synchronized (_infoMessages) {
				if (_infoMessages.size() > 0) {
					msgNode = _infoMessages.removeLast();
				}
			}
			return msgNode;
		}

		private boolean hasMore() {

			int count = 0;
			synchronized (_infoMessages) {
				count = _infoMessages.size();
			}

			return (count > 0);
		}

		/**
		 * Checks the queue, drains a batch, then waits up to THRESHHOLD ms or until notified. An
		 * interrupt is logged and the loop carries on.
		 */
		public void run() {

			synchronized (_lock) {
				while (true) {

					if (hasMore()) {
						processMessages();
					}

					try {
						_lock.wait(THRESHHOLD);
					}catch (InterruptedException e) {
						WmiErrorLog.log(e);
					}
				}
			}
		}

		/**
		 * Drains messages under a single write lock until the queue is empty or THRESHHOLD ms have
		 * passed; anything left is handled on the next loop pass. The view refresh is then posted
		 * to the event thread.
		 */
		private void processMessages() {

			long startTime = System.currentTimeMillis();
			long time = 0;

			final WmiMathDocumentModel doc = (WmiMathDocumentModel)_docView.getModel().getDocument();

			WmiModelLock.writeLock(doc, true);
			try {
				while (true) {
					Dag msgNode = getNextDag();
					if (msgNode != null) {
						String text;
						// multi-part messages print each child separated by a space
						if (msgNode.getType() == 29) {
							// Children are printed separately and joined by single spaces, so
							// children printing as x and 3 give "x 3".
							StringBuffer sb = new StringBuffer();
							for (int i = 0; i < msgNode.getLength(); i++) {
								if (i > 0) {
									sb.append(" ");
								}
								sb.append(DagBuilder.lPrint(msgNode.getChild(i), LP_OPTS));
							}
							text = sb.toString();
						}else {
							text = DagBuilder.lPrint(msgNode, LP_OPTS);
						}
						
						
						// Progress text is not inserted. "ProgressUpdate: 42.6 done" extracts
						// "42.6", which rounds to 43 for the frame; text that does not parse as a
						// number is logged and skipped.
						int pos = text.indexOf("ProgressUpdate: ");
						
						if(pos >= 0){
							
							String progress = text.substring(pos+"ProgressUpdate: ".length());
							int pos2 = progress.indexOf(' ');
							
							if(pos2 >= 0){
								progress = progress.substring(0, pos2);
							}
							try {
							double progressValue = Double.valueOf(progress).doubleValue();
							
							VisualModelerFrameWindow.setSimulationProgress((int)Math.round(progressValue));
							} catch (NumberFormatException e) {
								WmiErrorLog.log(e);
							}
						}else{
							// Styled by prefix when the regex matches, otherwise inserted as plain
							// text.
							insertText(text, extractMessagePrefix(text), doc);
						}
	
					}
					long curTime = System.currentTimeMillis();
					time = curTime - startTime;
					// The time budget is counted from the start of the batch, so a slow batch
					// yields after one message once 50 ms have passed.
					if (msgNode == null || time >= THRESHHOLD) {
						break;
					}
				}
			}catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			}catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.writeUnlock(doc);
			}

			// Document update and scrolling touch Swing components, so they run on the event
			// thread after the drain lock is released.
			SwingUtilities.invokeLater(new Runnable() {

				public void run() {
					// Update lock nested inside the write lock, released in reverse order, as in
					// resetWindowContents.
					WmiModelLock.writeLock(doc, true);
					WmiModelLock.updateLock(doc, true);
					try {
						doc.update(null);
					}catch (WmiNoUpdateAccessException e) {
						WmiErrorLog.log(e);
					} finally {
						WmiModelLock.updateUnlock(doc);
						WmiModelLock.writeUnlock(doc);
					}

					if (_scroller != null) {
						JViewport vp = _scroller.getViewport();
						Component comp = vp.getView();
						Rectangle r = new Rectangle();
						r.x = 0;
						// A rectangle starting at the content height lies just below the last
						// line, so scrollRectToVisible moves the viewport to the bottom.
						r.y = comp.getHeight();
						r.height = comp.getHeight();
						r.width = comp.getWidth();

						vp.scrollRectToVisible(r);
					}
					repaint();
				}
			});
		}

	}

	/**
	 * Builds a clipboard transfer carrying only the plain string flavor of the selected console
	 * text.
	 */
	private static class VmConsoleTransfer extends WmiTransfer {
		private static class StringTransfer extends WmiTransfer {
			public StringTransfer(String text) {
				this.addDataFlavor(DataFlavor.stringFlavor, text);
			}
		}

		/**
		 * Clips the first selected model at the start offset and the last at the end offset. If
		 * both are the same model holding "Simulation" with offsets 3 and 7, it yields "ulat".
		 */
		private static class TextCollector implements WmiModelPathInterval.WmiModelPathWalker {

			private StringBuffer _sb;
			private WmiSelection _selection;

			public TextCollector(WmiSelection selection) {
				_sb = new StringBuffer();
				_selection = selection;
			}

			public void visitModel(WmiModel model, boolean before) {

				if (model instanceof WmiParagraphModel) {
					_sb.append("\n");
				}else if (model instanceof WmiTextContainingModel) {

					boolean alreadyLocked = WmiModelLock.hasLock(model, 0);
					if (alreadyLocked || WmiModelLock.readLock(model, true)) {
						try {
							WmiTextContainingModel t = (WmiTextContainingModel)model;
							int start = 0;
							int end = t.getLength();

							if (model == _selection.getIntervalStart().getModel()) {
								start = _selection.getIntervalStart().getOffset();
							}
							if (model == _selection.getIntervalEnd().getModel()) {
								end = _selection.getIntervalEnd().getOffset();
							}

							_sb.append(t.getAllText().substring(start, end));
						}catch (WmiNoReadAccessException e) {
							WmiErrorLog.log(e);
						}finally {
							if (!alreadyLocked) {
								WmiModelLock.readUnlock(model);
							}
						}
					}
				}
			}

			public String toString() {
				return _sb.toString();
			}
		}

		/**
		 * Walks from the selection's start model to its end model under the document read lock;
		 * returns null if the read fails.
		 */
		public static WmiTransfer createTransferable(WmiSelection selection, boolean noACLabellingSelection) {
			StringTransfer transfer = null;

			WmiMathDocumentModel doc = (WmiMathDocumentModel)selection.getSourceDocument().getModel().getDocument();

			WmiModelLock.readLock(doc, true);

			try {
				WmiModelPath start = new WmiModelPath(doc, selection.getIntervalStart().getModel());
				WmiModelPath end = new WmiModelPath(doc, selection.getIntervalEnd().getModel());

				WmiModelPathInterval interval = new WmiModelPathInterval(start, end);

				TextCollector walker = new TextCollector(selection);
				interval.walkInterval(doc, walker);

				transfer = new StringTransfer(walker.toString());
			}catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			}finally {
				WmiModelLock.readUnlock(doc);
			}

			return transfer;
		}
	}

	/**
	 * Makes copy operations in the console use the plain-text transfer.
	 */
	private static class VmConsoleClipboardManager extends WmiClipboardManager {

		public VmConsoleClipboardManager(WmiMathDocumentView targetView) {
			super(targetView);
		}

		/**
		 * A null selection yields a null transferable.
		 */
		protected Transferable createTransferable(WmiSelection selection, WmiPositionMarker dropPosition,
				boolean allowChildCopyInside) {

			WmiTransfer transfer = null;

			if (selection != null) {
				transfer = VmConsoleTransfer.createTransferable(selection, allowChildCopyInside);
			}

			return transfer;
		}
	}

	/**
	 * Listens to its own mouse and key events, so clicks focus it and Ctrl+A selects all its
	 * content.
	 */
	public static class VmConsoleDocumentView extends WmiInteractiveDocumentView implements MouseListener, KeyListener{

		private static final long serialVersionUID = -5367254932180366466L;

		public VmConsoleDocumentView() {
			
			super(null, null, null, true);

			addMouseListener(this);
			addKeyListener(this);
		}

		/**
		 * Created on first request and reused afterwards.
		 */
		public WmiClipboardManager getClipboardManager() {
			if (clipboardManager == null) {
				clipboardManager = new VmConsoleClipboardManager(this);
			}
			return clipboardManager;
		}

		public G2DDrawingContext getDrawingContext() {
			return null;
		}

		/**
		 * Makes this view the active and focused document view, so copy and keyboard actions apply
		 * to the console.
		 */
		public void mouseClicked(MouseEvent e) {

			WmiMathDocumentView.setActiveDocumentView(this);
			setFocusedView(this);
		}

		public void mouseEntered(MouseEvent e) {

		}

		public void mouseExited(MouseEvent e) {

		}

		public void mousePressed(MouseEvent e) {

			WmiMathDocumentView.setActiveDocumentView(this);
			setFocusedView(this);
		}

		public void mouseReleased(MouseEvent e) {

		}

		/**
		 * Only Ctrl together with A is handled; all other keys are left to the base view.
		 */
		public void keyPressed(KeyEvent e) {

			int code = e.getKeyCode();
			if (((e.getModifiers() & KeyEvent.CTRL_MASK) != 0) && (code == KeyEvent.VK_A)) {
				selectAll();
			}
		}

		/**
		 * Under the read lock, selects from offset 0 of the first child to the last child. An
		 * empty document gets no selection but still becomes active; focus then moves to the first
		 * text view if there is one.
		 */
		public void selectAll() {

			WmiMathDocumentModel doc = (WmiMathDocumentModel)this.getModel();
			if (WmiModelLock.readLock(doc, true)) {
				try {
					WmiSelectionBuilder selBuilder = new WmiSelectionBuilder(this);
					// see if there is any content, otherwise don't bother
					int count = doc.getChildCount();
					if (count > 0) {
						selBuilder.createSelection(
							doc.getChild(0), 0, doc.getChild(count-1), -1);
					}

					// need to set this view as the active view (and focus owner)

					WmiMathDocumentView.setActiveDocumentView(this);

					WmiTextView focusView = (WmiTextView) WmiViewSearcher.
						findFirstDescendantForward(this, WmiViewSearcher.matchViewClass(WmiTextView.class ));

					if (focusView != null) {
						setFocusedView(focusView);
					}
				}catch (WmiNoReadAccessException e) {
					WmiErrorLog.log(e);
				}finally {
					WmiModelLock.readUnlock(doc);
				}
			}
		}

		public void keyReleased(KeyEvent e) {

		}

		public void keyTyped(KeyEvent e) {

		}
	}
}
