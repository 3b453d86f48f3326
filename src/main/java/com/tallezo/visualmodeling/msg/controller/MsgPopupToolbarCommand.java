package com.tallezo.visualmodeling.msg.controller;

import com.tallezo.mathdoc.components.WmiToolBarButton;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.msg.components.MsgCanvasToolbar;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.JPopupMenu;

/**
 * Command that toggles a popup toolbar under the toolbar button that triggered it, choosing the
 * construct or playback toolbar from the active document's view mode.
 */
public class MsgPopupToolbarCommand extends MsgAbstractCommand {
    private static final long serialVersionUID = 1946763686666270410L;

    public static final String NAME = "PopupToolbar";
    public static final String RESOURCES = "com/tallezo/visualmodeling/msg/controller/resources/Toolbar";

    // The popup toolbar that is currently being displayed
    private static JPopupMenu _currentToolbarPopup = null;
    // there's a toolbar for each mode
    private static JPopupMenu _constructToolbarPopup;
    /**
     * Both popups stay null when no frame window exists, so every use must tolerate null.
     */
    private static JPopupMenu _playbackToolbarPopup;
    private static PopupToolbar _constructToolbar;
    private static PopupToolbar _playbackToolbar;

    // The button that caused the popup toolbar to be revealed
    private static WmiToolBarButton _button;

    // initialize the static portions of the class
    static {
        // initialize the toolbars (in headless mode the main frame won't be available so we won't have any toolbars)
        if (VisualModelerFrameWindow.getInstance() != null) {
            // construction mode
            _constructToolbarPopup = new JPopupMenu();
            _constructToolbar = new PopupToolbar("ConstructPopup");
            _constructToolbarPopup.add(_constructToolbar, BorderLayout.CENTER);

            // playback mode
            _playbackToolbarPopup = new JPopupMenu();
            _playbackToolbar = new PopupToolbar("PlaybackPopup");
            _playbackToolbarPopup.add(_playbackToolbar, BorderLayout.CENTER);
        }
    }

    /**
     * Hide the popup toolbar if it's visible
     */
    public static void hideToolbar() {
        if (_currentToolbarPopup != null) {
            _currentToolbarPopup.setVisible(false);
        }
    }

    /**
     * Set the button that caused the popup toolbar to be displayed
     * 
     * @param button
     */
    public static void setButton(WmiToolBarButton button) {
        _button = button;
    }

    /**
     * Default constructor
     */
    public MsgPopupToolbarCommand() {
        this(NAME);
    }

    /**
     * Creates a new command
     * @param name the name of the command
     */
    public MsgPopupToolbarCommand(final String name) {
        super(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void doCommand(final ActionEvent event) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        VmDocumentView document = VisualModelerFrameWindow.getActiveDocument();

        if (document != null) {
            // get the toolbar for the current mode
            _currentToolbarPopup = document.getViewMode() == VmDocumentView.ViewMode3D.CONSTRUCT ? _constructToolbarPopup : _playbackToolbarPopup;
            // Must use the same mode test as the line above so the toolbar matches the popup it
            // sits in.
            PopupToolbar toolbar = document.getViewMode() == VmDocumentView.ViewMode3D.CONSTRUCT ? _constructToolbar : _playbackToolbar;

            // only execute the command if a toolbar is available for the current mode
            if (_currentToolbarPopup != null && toolbar != null) {
                // Toggle popups
                if (!_currentToolbarPopup.isVisible()) {
                    // reset all the tools
                    toolbar.resetTools();
                    // position right under the button that triggered the popup
                    int x = _button.getPreferredSize().width / 2;
                    // Offset relative to the button: horizontally centred, vertically just below
                    // its bottom edge. A 40x24 button gives (20, 24).
                    int y = _button.getPreferredSize().height;
                    // Pack before showing so the popup is sized to the toolbar's current preferred
                    // size.
                    _currentToolbarPopup.pack();
                    _currentToolbarPopup.setVisible(true);
                    // Requires setButton to have been called first; a null button fails here.
                    _currentToolbarPopup.show(_button, x, y);
                } else {
                    // A second invocation while visible closes the popup, which makes the command
                    // a toggle.
                    _currentToolbarPopup.setVisible(false);
                }
            }
        }
    }


    protected String getResourcePath() {
        return RESOURCES;
    }

    /**
     * A custom toolbar for the popup toolbar
     *
     */
    private static class PopupToolbar extends MsgCanvasToolbar {
        private static final long serialVersionUID = -5764475388074771554L;

        /**
         * Create a new toolbar using the given spec
         * 
         * @param spec
         */
        public PopupToolbar(String spec) {
            // The toolbar is built from the given spec; each token it reads is renamed by
            // getNextToken below.
            super(2, spec, false, false);

            // kind of ugly but works fine (cause JToolBar to be opaque so that it'll compute its size correctly when
            // setting the popup's size)
            toolBarPnl.setOpaque(true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected String getNextToken(StringTokenizer tokenizer) {
            // remember to append _Popup to the token or it'll be hard to differentiate between the popup commands and
            // the per-view mode commands
            return (tokenizer.nextToken() + "_Popup");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected WmiCommand getCommand(String componentName, WmiMathDocumentView document) {
            // remove the _Popup extension before trying to find the command, otherwise we won't be able to find the
            // command at all!
            int index = componentName.indexOf("_Popup");
            // Only the part before the first "_Popup" is kept, so a name without the suffix is
            // looked up unchanged.
            if (index > -1) {
                componentName = componentName.substring(0, index);
            }
            return super.getCommand(componentName, document);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Component createComponent(String componentName) {
            Component component = super.createComponent(componentName);
            if (component instanceof WmiToolBarButton) {
                final WmiToolBarButton button = (WmiToolBarButton) component;
                // Every button in the popup also closes it, in addition to running its own
                // command.
                button.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // just hide the toolbar and do nothing else
                        hideToolbar();
                    }
                });
            }
            return component;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Insets getInsets() {
            // remove most of the empty space appearing above and below the toolbar
            return new Insets(2, 0, 1, 0);
        }
    }
}
