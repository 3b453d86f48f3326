package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.WmiCommandProxy;
import com.tallezo.mathdoc.controller.WmiMouseInputAdapter;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.controller.help.VmHelpLauncher;
import com.tallezo.worksheet.help.WmiHelpManager;
import com.tallezo.worksheet.help.database.WmiHelpDatabase;
import com.tallezo.worksheet.help.database.WmiHelpSearchResult;
import com.tallezo.worksheet.help.database.WmiHelpSearchResultSet;
import com.tallezo.worksheet.util.WmiWorksheetUrlBrowser;
import com.tallezo.worksheet.view.WmiBookmarkManager;
import com.tallezo.worksheet.view.WmiWorksheetView;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class VmHelpPanel extends JPanel implements HyperlinkListener {

	private final static String HTML_HELP = "HTML Help";
	private final static String WKS_HELP = "WKS Help";
	
	private static final long serialVersionUID = 176025178579792978L;

	private static final String DEFAULT_HELP_TOPIC = "tasks,usingHelp,helpPane";
	
	private static VmHelpPanel instance = null;
	
	/**
	 * Bookmarks are tried in this order; the first one present in the topic is the one scrolled
	 * to.
	 */
	private static String[] BOOKMARKS_TO_TRY = { 
		"__Description",
		"__Connections",
		"__Variables",
		"__Parameters",
		"__Constants"
	};
	
	/**
	 * Static, so the one-time layout of the help view happens once per application, not once per
	 * pane.
	 */
	private static boolean _isInitialized = false;
	
	/**
	 * A helper class that is used to extract the help worksheet view
	 * and layout that view, once the scroll panel is sized correctly.
	 * 
	 *
	 */
	private static class HelpScrollPane extends JScrollPane {

		private static final long serialVersionUID = -5703065708358639419L;

		/**
		 * Creates a new JScrollPane with the given values for the vertical
		 * and horizontal scroll bar policies
		 * 
		 * @param vPolicy The vertical scroll bar policy
		 * @param hPolicy The horizontal scroll bar policy
		 */
		public HelpScrollPane(int vPolicy, int hPolicy) {
			super(vPolicy, hPolicy);
			
		}

		@Override
		public void doLayout() {
			super.doLayout();
			// The help view is laid out only on the first layout pass, when the scroll pane has
			// its real size.
			if (!_isInitialized) {
				JViewport viewport = this.getViewport();
				if (viewport != null) {
					if (viewport.getComponentCount() > 0) {
						Component c = viewport.getComponent(0);
						if (c instanceof HelpPanelWorksheetView) {
							((HelpPanelWorksheetView)c).layoutView();
						}
					}
				}
				_isInitialized = true;
			}
		}
		
	}
	
	/**
	 * A helper class that is used to disable the key listener
	 * in the help worksheet view.
	 * 
	 *
	 */
	private static class HelpPanelWorksheetView extends WmiWorksheetView {

		private static final long serialVersionUID = -5246954616835107622L;

		/**
		 * Constructor that sets the KeyListener to null.  That's all.
		 */
		public HelpPanelWorksheetView() {
			super();
			
			// Removing the key listener stops keystrokes from acting on the help content.
			this.replaceKeyListener(null);
		}
		
	}
	
	private HelpPanelWorksheetView helpView = null;
	private JScrollPane scroller;
	boolean defaultHelpLoadRequired = true;
	
	private boolean helpInitializationRequired = true;
	
	private String pendingHelpTopic = null;
	private JEditorPane htmlPane;
	
    /**
     * Lazily created singleton with no synchronization; it is meant to be called from the event
     * thread.
     */
    public static VmHelpPanel getInstance() {
    	if (instance == null) {
    		instance = new VmHelpPanel();
    	}
    	return instance;
    }
    
    private VmHelpPanel() {
    	super();
    	
    	JPanel wmiHelpPanel = new JPanel();
    	wmiHelpPanel.setLayout(new BorderLayout());
    	
		this.helpView = new HelpPanelWorksheetView();
		this.helpView.addMouseListener(new WmiMouseInputAdapter() {
			public void mousePressed(MouseEvent e) {
				helpView.requestFocus();
				// Make the help view the active document view
				WmiMathDocumentView.setActiveDocumentView(helpView);
			}
		});
		
    	this.scroller = new HelpScrollPane(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);    

		// Set the VmScrollBarUIs
		scroller.setViewportView(this.helpView);
		scroller.getHorizontalScrollBar().setUI(new VmScrollBarUI());
		scroller.getVerticalScrollBar().setUI(new VmScrollBarUI());		
    	
		wmiHelpPanel.add(this.scroller);		
		
    	JPanel htmlPanel = new JPanel();
    	htmlPanel.setLayout(new BorderLayout());
    	
		htmlPane = new JEditorPane();
		htmlPane.setEditable(false);
		htmlPane.setContentType("text/html");
		htmlPane.addHyperlinkListener(this);
		JScrollPane jsp = new JScrollPane(htmlPane);
		jsp.getHorizontalScrollBar().setUI(new VmScrollBarUI());
		jsp.getVerticalScrollBar().setUI(new VmScrollBarUI());		
    	htmlPanel.add(jsp, BorderLayout.CENTER);
    	
    	this.setLayout(new CardLayout());
    	this.add(wmiHelpPanel, WKS_HELP);
    	this.add(htmlPanel, HTML_HELP);
	}
    
    private void setupHelpHyperlinkLauncher() {
		//
		// If necessary, setup the link from the help system to our own launch mechanism
		//
		if(helpInitializationRequired) {
			WmiCommandProxy commandProxy = WmiCommand.getCommandProxy("Help.Launch");
			if(commandProxy != null) {
				WmiCommand commandInst = commandProxy.getInstance();
				if(commandInst != null && commandInst instanceof VmHelpLauncher) {
					VmHelpLauncher vmHelpLauncher = (VmHelpLauncher)commandInst;
					WmiHelpManager helpManager = WmiHelpManager.getInstance();
					if(helpManager != null) {
						helpManager.setHelpWindowBuilder(vmHelpLauncher);
						helpInitializationRequired = false;
					}
				}
			}
		}    	
    }
    
    public void setHelp(String topic){
    	// While hidden, only the newest topic is kept and is loaded when the panel becomes
    	// visible.
    	if (this.isVisible()) {
	    	if (topic != null) {
				if (this.loadHelpTopicIntoHelpView(topic)) {    	
					//
					// Show the worksheet help card
					//
					CardLayout layout = (CardLayout) VmHelpPanel.this.getLayout();
					layout.show(VmHelpPanel.this, WKS_HELP);
	
					//
					// The request was succesfully processed, do any needed
					// setup and house cleaning
					//
					defaultHelpLoadRequired = false;
	
					//
					// If necessary, setup the link from the help system to our own launch mechanism
					//
					this.setupHelpHyperlinkLauncher();
	
					//
					// Look for the "first" interesting bookmark, and scroll to it if it is found
					//
					this.jumpToBookmark();
				}
	    	}
    	} else {
    		this.pendingHelpTopic = topic;
    	}
    }
    
    public static String createURIFromModelName(String modelName) {
    	String modelURI = null;
    	
		// A value already starting with "file:" is passed through unchanged, which is also how
		// pending HTML topics are told apart in setVisible.
		if (modelName != null && modelName.startsWith("file:")) {
			modelURI = modelName;
		} else {
			// Resolve the file name against the document location
			if (modelName != null) {
				// A dotted model name maps to a path, for example A.B.C becomes A/B/C.html under
				// the documentation folder.
				File modelFile = new File(VmProperties.getModelicaDocumentationLocation(),
						                  modelName.replace('.', File.separator.charAt(0)) +
						                  ".html");
				// Returns null when no documentation file exists, and loadHTMLHelpTopic then
				// reports failure.
				if (modelFile.exists()) {
					try {
						URI uri = new URI("file", VmSyntaxTools.normalizePathname(modelFile.getAbsolutePath()), null);
						modelURI = uri.toASCIIString();
					} catch (URISyntaxException e) {
						WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmHelpPanel.class, e.getMessage());
					}
				}
			}        							
		}
		
		return modelURI;
    }
    public void setHTMLHelp(String modelName) {
    	if (this.isVisible()) {
			if (this.loadHTMLHelpTopic(createURIFromModelName(modelName))) {
				CardLayout layout = (CardLayout)this.getLayout();
				layout.show(this, HTML_HELP);
			}
    	} else {
    		// A null result here clears any pending worksheet topic as well.
    		pendingHelpTopic = createURIFromModelName(modelName);
    	}
    }
    
    private boolean loadHTMLHelpTopic(String topic) {
    	try {
        	if (topic == null) {
    			return false;
    		}
    		// A null context means topic must be an absolute URL.
    		URL url = new URL(null, topic);
    		htmlPane.setPage(url);
    		return true;
    	} catch (MalformedURLException mule) {
    		WmiErrorLog.log(mule);
    		return false;
    	} catch (IOException ioe) {
    		WmiErrorLog.log(ioe);
    		return false;
    	}

    }
    
    
    /*
     * (non-Javadoc)
     * @see javax.swing.JComponent#setVisible(boolean)
     */
    public void setVisible(boolean val) {
    	super.setVisible(val); 
    	if(val && (pendingHelpTopic != null)) {
    		// Only process the last request received.
    		javax.swing.SwingUtilities.invokeLater(new Runnable() {
    			public void run() {
    				if(pendingHelpTopic != null) {
    					// The "file:" prefix is what tells an HTML request from a worksheet topic.
    					if(pendingHelpTopic.startsWith("file:")) {
    						setHTMLHelp(pendingHelpTopic);
    					} else {
        					setHelp(pendingHelpTopic);    						
    					}
    					// Cleared only after loading; if setHelp finds the panel hidden again, it
    					// sets the topic again and this line clears it.
    					pendingHelpTopic  = null;
    				}
    			}
    		});
    	}
    }
    
    /**
     * Loads the given string help topic into the help view panel.
     * 
     * @param topic The topic to be loaded
     * 
     * @return <code>true</code> if the help topic was loaded into the
     *         view, otherwise <code>false</code>
     */
    private boolean loadHelpTopicIntoHelpView(String topic) {
    	if (topic != null) {
    		WmiHelpManager helpManager = WmiHelpManager.getInstance();
    		WmiHelpDatabase helpDatabase = WmiHelpDatabase.getInstance();

    		// Make sure we have a valid help manager
    		if (helpManager != null && helpDatabase != null) {

    			// Make the help query, and get the results
    			WmiHelpSearchResultSet results = 
    				helpDatabase.topicQuery(topic);

    			// If we have some search results, get the best match,
    			// and load it into the helpView
    			WmiHelpSearchResult result = null;
    			if (results != null) {
    				result = results.getBestMatch();
    			}

    			if (result != null) {
    				// Now investigate those contents, and place the content into
    				// the view
    				helpManager.loadContentsIntoView(result.getContents(),
    						helpView);
    				
    				return true;
    			}
    		}
    	}
		return false;
    }
    
    /**
     * Looks through our array of "interesting" bookmarks, and takes us to
     * the first one that exists in the current help topic.
     */
    private void jumpToBookmark() {
		// Check to see if we have a valid document present in this
		// view before attempting to place the caret
		WmiModel document = this.helpView.getModel();

		// Attempt to get the lock before we do anything
		boolean hasLock = document != null && WmiModelLock.writeLock(document, true);
		if (hasLock) {

			try {
				// Loop through the list of interesting bookmarks
				HashMap bookmarkMap = new HashMap();
				WmiBookmarkManager.parseBookmarks(document, bookmarkMap);

				for (String bookmarkClass : BOOKMARKS_TO_TRY) {
					if (bookmarkMap.containsKey(bookmarkClass)) {

						// We found the first active bookmark, so go to it,
						// and return
						WmiBookmarkManager.goToBookmark(helpView, bookmarkClass);
						return;
					}
				}
			} catch (WmiNoReadAccessException e) {
				WmiErrorLog.log(e);
			} catch (WmiNoWriteAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				// Unlocks the view's current model, which is taken to be the same document that
				// was locked above.
				WmiModelLock.writeUnlock(helpView.getModel());
			}
		}
    }

	public void ensureMinimalHelpContent() {

    	// Loads the default topic only if no topic has been shown yet; the flag is cleared even if
    	// that load fails.
    	if(defaultHelpLoadRequired){

    		//
    		// Load the default topic so that the help view has some content.
    		//
			this.loadHelpTopicIntoHelpView(DEFAULT_HELP_TOPIC);
			
    		defaultHelpLoadRequired = false;
			this.setupHelpHyperlinkLauncher();    		
    	}		
	}
	
	public void hyperlinkUpdate(HyperlinkEvent he) {
		// Only link clicks are handled; hover enter and exit events are ignored.
		if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			WmiWorksheetUrlBrowser browser = new WmiWorksheetUrlBrowser();
			browser.launchBrowser(he.getDescription());
		}		
	}

}
