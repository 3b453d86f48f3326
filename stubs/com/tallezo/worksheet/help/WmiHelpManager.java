// Stand-in for the worksheet's help manager: finds help topics in the help database, shows them
// in the help window (or in a given worksheet view) and keeps the history of shown topics.
package com.tallezo.worksheet.help;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.worksheet.help.database.WmiHelpDatabase;
import com.tallezo.worksheet.help.database.WmiHelpSearchResult;
import com.tallezo.worksheet.help.database.WmiHelpSearchResultSet;
import com.tallezo.worksheet.view.WmiWorksheetView;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class WmiHelpManager {
    private static final String NO_MATCH_MESSAGE = "No help page matches the topic ";

    private static WmiHelpManager instance;

    private WmiHelpWindow singleWindow;
    private WmiHelpLauncher windowBuilder;
    private final List<String> history = new ArrayList<String>();
    private int historyIndex = -1;

    public static synchronized WmiHelpManager getInstance() {
        if (instance == null) {
            instance = new WmiHelpManager();
        }
        return instance;
    }

    /** The window every help page is shown in. */
    public void setSingleWindow(WmiHelpWindow window) {
        singleWindow = window;
    }

    public WmiHelpWindow getSingleWindow() {
        return singleWindow;
    }

    /** What opens a help window when a topic is asked for and none is open. */
    public void setHelpWindowBuilder(WmiHelpLauncher builder) {
        windowBuilder = builder;
    }

    /** Shows the topic named in a help request from the engine (the first string in it). */
    public void processHelp(KernelEvent event) {
        Dag dag = event != null ? event.getDag() : null;
        final String topic = findTopic(dag);
        if (topic == null) {
            return;
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                processHelpPage(null, topic, false, WmiHelpSearchResultSet.EXACT_MATCH, true, null, false);
            }
        });
    }

    private static String findTopic(Dag dag) {
        if (dag == null) {
            return null;
        }
        if (DagUtil.isString(dag)) {
            return dag.getData();
        }
        for (int i = 0; i < dag.getLength(); i++) {
            String topic = findTopic(dag.getChild(i));
            if (topic != null) {
                return topic;
            }
        }
        return null;
    }

    /**
     * Shows the topic in the help window (the given one, else the single window, else one the
     * builder opens) and returns the view showing it, or null when nothing was shown. With
     * exactOnly only an exact topic match is shown.
     */
    public WmiWorksheetView processHelpPage(WmiHelpWindow window, String topic, boolean newWindow, int queryKind,
            boolean addToHistory, WmiMathDocumentModel docModel, boolean exactOnly) {
        WmiHelpWindow target = window != null ? window : singleWindow;
        if (target == null || newWindow) {
            if (windowBuilder != null) {
                windowBuilder.launchHelp(topic, docModel);
            }
            return null;
        }
        WmiView active = target.getActiveView();
        if (!(active instanceof WmiWorksheetView)) {
            return null;
        }
        WmiWorksheetView view = (WmiWorksheetView) active;
        JFrame frame = target.getFrameWindow();
        if (frame != null && view.getParent() == null) {
            frame.getContentPane().add(new JScrollPane(view), BorderLayout.CENTER);
            frame.validate();
        }
        WmiHelpSearchResult result = find(topic, exactOnly);
        if (result != null) {
            loadContentsIntoView(result.getContents(), view);
            if (addToHistory) {
                addToHistory(result.getTopicName());
            }
        } else {
            view.showPage("<html><body><p>" + NO_MATCH_MESSAGE + escape(topic) + "</p></body></html>");
        }
        if (frame != null) {
            frame.setVisible(true);
            frame.toFront();
        }
        return result != null ? view : null;
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static WmiHelpSearchResult find(String topic, boolean exactOnly) {
        WmiHelpSearchResultSet results = topic != null ? WmiHelpDatabase.getInstance().topicQuery(topic) : null;
        if (results == null || (exactOnly && results.getSearchResultCase() != WmiHelpSearchResultSet.EXACT_MATCH)) {
            return null;
        }
        return results.getBestMatch();
    }

    /** Shows help page contents (HTML text) in the view. */
    public void loadContentsIntoView(Object contents, WmiWorksheetView view) {
        if (contents != null && view != null) {
            view.showPage(contents.toString());
        }
    }

    /** Shows the best match of the topic in the view and adds it to the history. */
    public boolean loadTopicIntoView(String topic, WmiWorksheetView view) {
        WmiHelpSearchResult result = find(topic, false);
        if (result == null) {
            return false;
        }
        loadContentsIntoView(result.getContents(), view);
        addToHistory(result.getTopicName());
        return true;
    }

    private void addToHistory(String topic) {
        while (history.size() > historyIndex + 1) {
            history.remove(history.size() - 1);
        }
        history.add(topic);
        historyIndex = history.size() - 1;
    }

    public List<String> getHistory() {
        return new ArrayList<String>(history);
    }

    public boolean canGoBack() {
        return historyIndex > 0;
    }

    public boolean canGoForward() {
        return historyIndex < history.size() - 1;
    }

    /** Shows the topic at a place of the history in the window, without changing the history. */
    public void showHistoryEntry(WmiHelpWindow window, int index) {
        if (index < 0 || index >= history.size()) {
            return;
        }
        historyIndex = index;
        processHelpPage(window, history.get(index), false, WmiHelpSearchResultSet.EXACT_MATCH, false, null, false);
    }

    public void back(WmiHelpWindow window) {
        showHistoryEntry(window, historyIndex - 1);
    }

    public void forward(WmiHelpWindow window) {
        showHistoryEntry(window, historyIndex + 1);
    }
}
