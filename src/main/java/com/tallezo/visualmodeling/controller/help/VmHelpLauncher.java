/*
 * Opens the in-application help window, but defers the first request until the worksheet subsystem
 * is set up. Before initialization, displayHelpWindow only schedules delayedLaunch on the event
 * thread and returns false. delayedLaunch initializes the worksheet once, sets
 * _worksheetInitialized, and then schedules DelayedLauncher to run the named command again. Later
 * calls reuse the single WmiHelpWindow held in _window, recreating it when its active view has no
 * model, and then ask WmiHelpManager to show the topic. Subclasses pass their own command name and
 * override getTopic to choose the page.
 */
package com.tallezo.visualmodeling.controller.help;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.worksheet.application.WmiWorksheet;
import com.tallezo.worksheet.application.WmiWorksheetGeometryManager;
import com.tallezo.worksheet.controller.view.WmiWorksheetSectionToggleCommand;
import com.tallezo.worksheet.help.WmiHelpLauncher;
import com.tallezo.worksheet.help.WmiHelpManager;
import com.tallezo.worksheet.help.WmiHelpWindow;
import com.tallezo.worksheet.help.WmiHelpWorksheetView;
import com.tallezo.worksheet.help.database.WmiHelpDatabase;
import com.tallezo.worksheet.view.WmiWorksheetView;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class VmHelpLauncher extends VmHelpCommand implements WmiHelpLauncher {

    /**
     * Runnable queued after initialization. It asks WmiCommand to run the command stored under the
     * given name, then closes the outer class's _progressDialog if one was shown.
     */
    private class DelayedLauncher implements Runnable {

        private String _commandName;

        private DelayedLauncher(String name) {
            _commandName = name;
        }

        public void run() {
            WmiCommand.invokeCommand(_commandName);

            if (_progressDialog != null) {
                _progressDialog.dispose();
            }
        }
    }

    /**
     * Borderless, non-modal popup holding a single bold message label. It is created only when
     * DISPLAY_INITIALIZATION_STATUS is true, and DelayedLauncher disposes of it.
     */
    private static class InitializationNotice extends VmDialog {

        private static final long serialVersionUID = -3046676623076475414L;

        public InitializationNotice() {
            super(VisualModelerFrameWindow.getInstance());
            setUndecorated(true);
            layoutDialog();
        }

        protected void addComponents() {
            JLabel panelLabel = createLabel("Help.Initialize.Message");
            panelLabel.setFont(new Font("Dialog", Font.BOLD, 18));
            JPanel labelPanel = new JPanel();
            labelPanel.setOpaque(false);
            labelPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            labelPanel.add(panelLabel);

            getContentPane().add(labelPanel);
            getRootPane().setBorder(BorderFactory.createLineBorder(Color.BLACK));
            // Non-modal so that setVisible(true) in delayedLaunch returns at once and worksheet
            // initialization can continue behind the notice.
            setModal(false);
        }

        protected String getResourcePath() {
            return "com.tallezo.visualmodeling.controller.help.resources.Help";
        }
    }

    private static final long serialVersionUID = -8648400283218492797L;

    /**
     * Topic shown by the plain launch command, written as a comma-separated key path.
     */
    private static final String STARTING_PAGE = "tasks,usingHelp,helpOverview";
    public static final String COMMAND_NAME = "Help.Launch";

    /**
     * While this is false, delayedLaunch skips the initialization notice and _progressDialog stays
     * null.
     */
    private static boolean DISPLAY_INITIALIZATION_STATUS = false;

    /**
     * The one help window reused across calls; it stays null until the first launch after
     * initialization.
     */
    private WmiHelpWindow _window = null;
    /**
     * Set only by delayedLaunch; until it is true, displayHelpWindow defers instead of opening a
     * window.
     */
    protected boolean _worksheetInitialized = false;
    private JDialog _progressDialog = null;

    public VmHelpLauncher() {
        super(COMMAND_NAME);
    }

    /**
     * Lets subclasses register under another command name while sharing the launch logic.
     */
    protected VmHelpLauncher(String commandName) {
        super(commandName);
    }

    public boolean isEnabled(WmiView view) {
        return true;
    }

    /**
     * Uses getTopic so a subclass can substitute the page, and passes the command name on so the
     * deferred path can rerun this same command.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        final String commandName = this.getName();
        displayHelpWindow(e, getTopic(), commandName);
    }

    protected String getTopic() {
        return STARTING_PAGE;
    }

    public boolean displayHelpWindow(final WmiMathDocumentModel docModel, String topic, final String commandName) {
        // Both toggle commands are registered up front when missing, because createHelpWindow,
        // which also registers them, is not reached on every call.
        if (WmiCommand.getCommandInstance("View.ExpandSection") == null) {
            // Make sure the section expand command exists.
            new WmiWorksheetSectionToggleCommand.WmiExpandCommand();
        }
        if (WmiCommand.getCommandInstance("View.CollapseSection") == null) {
            // Make sure the section collapse command exists.
            new WmiWorksheetSectionToggleCommand.WmiCollapseCommand();
        }

        // First call: the request is deferred to a later event-thread turn, and false tells
        // callers that nothing was shown yet.
        if (!_worksheetInitialized) {
            if (!VisualModelerFrameWindow.isConnected()) {
                // Queue a garbage collection command to be executed by the
                // engine.
                VmMathEngine.sendCommand("gc();");
            }

            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    VmHelpLauncher.this.delayedLaunch(commandName);
                }
            });
            return false;
        }

        // check to see if the window already exists, if it does bring it to the front
        if (_window == null) {
            _window = createHelpWindow();
        } else {
            WmiView view = _window.getActiveView();
            Object model = view != null ? view.getModel() : null;
            // A window whose active view is gone or has no model is treated as stale and replaced
            // rather than brought forward.
            if (model == null) {
                // no model behind the window, create a new one
                _window = createHelpWindow();
            } else {
                // the window exists, bring it to the front
                JFrame frame = _window.getFrameWindow();
                // Restores a minimized frame first, because toFront alone would leave it
                // iconified.
                if (frame.getState() == JFrame.ICONIFIED) {
                    frame.setState(JFrame.NORMAL);
                }
                frame.setVisible(true);
                frame.toFront();
            }
        }

        // Loads the topic into the window through the help manager. When the result is a help
        // worksheet view, keyboard focus moves to its search field.
        WmiWorksheetView helpView = WmiHelpManager.getInstance().processHelpPage(_window, topic, false, 7, true, null, false);

        if ((Object) helpView instanceof WmiHelpWorksheetView) {
            ((WmiHelpWorksheetView) (Object) helpView).getHelpWindow().focusOnSearch();
        }

        return true;
    }

    public boolean displayHelpWindow(ActionEvent e, String topic, final String commandName) {
        // Only a view source leads to the help window. Any other source just queues the engine's
        // gc command and reports true without opening anything.
        Object source = e.getSource();
        if (source instanceof WmiView) {
            return displayHelpWindow(((WmiView) source).getModel().getDocument(), topic, commandName);
        } else {
            VmMathEngine.sendCommand("gc();");
        }
        return true;
    }

    private WmiHelpWindow createHelpWindow() {
        WmiHelpDatabase db = WmiHelpDatabase.getInstance();

        Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();
        // The window covers 60% of the screen width and 80% of its height, flush with the right
        // edge and the top. On a 1920x1080 screen that is 1152x864 at x=768, y=0.
        int windowWidth = (int) (screenDim.width * 0.6d);
        int windowHeight = (int) (screenDim.height * 0.8d);
        Rectangle bounds = new Rectangle((screenDim.width - windowWidth), 0, windowWidth, windowHeight);

        WmiHelpWorksheetView worksheetHelpView = new WmiHelpWorksheetView(false);
        WmiHelpWindow helpWindow = new VmHelpWindow(bounds, worksheetHelpView, db);
        // Registers the new window as the manager's single help window.
        WmiHelpManager.getInstance().setSingleWindow(helpWindow);

        // Register the section expand and collapse commands.
        new WmiWorksheetSectionToggleCommand.WmiExpandCommand();
        new WmiWorksheetSectionToggleCommand.WmiCollapseCommand();

        return helpWindow;
    }

    /**
     * Runs on the event thread. The flag check keeps worksheet initialization to one pass even if
     * several deferred launches were queued. The command is retried through another invokeLater,
     * so it runs after the events queued so far, with the flag already set so it takes the normal
     * path.
     */
    private void delayedLaunch(String commandName) {
        if (!_worksheetInitialized) {
            if (DISPLAY_INITIALIZATION_STATUS) {
                _progressDialog = new InitializationNotice();
                _progressDialog.setVisible(true);
            }

            WmiWorksheet.getInstance().initialize(new WmiWorksheetGeometryManager());

            _worksheetInitialized = true;
        }

        SwingUtilities.invokeLater(new DelayedLauncher(commandName));
    }

    /**
     * Entry point for the help-launcher interface; a null topic does nothing. When the first
     * attempt returns false, a retry is queued behind the delayedLaunch already scheduled, so it
     * runs once the flag is set. Any exception is logged, not thrown.
     */
    public void launchHelp(final String topic, final WmiMathDocumentModel docModel) {
        try {
            if ((topic != null) && !displayHelpWindow(docModel, topic, COMMAND_NAME)) {
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        displayHelpWindow(docModel, topic, COMMAND_NAME);
                    }
                });

            }
        } catch (Exception e) {
            WmiErrorLog.log(e);
        }
    }
}
