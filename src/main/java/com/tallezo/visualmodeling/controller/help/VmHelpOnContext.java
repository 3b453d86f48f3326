/*
 * Context help command: finds the library model behind the single selected diagram icon, or behind
 * the palette button that opened a popup menu, and shows its help. The model name is mapped to a
 * help topic through a static table built once from every library's palette resources; when no
 * topic exists, a documentation URI is used instead. File URIs open in a browser, and other topics
 * go through the shared VmHelpLauncher instance. The pending topic stays in _activeTopic until a
 * launch succeeds, so a deferred launch can reuse it. The custom menu item relabels itself from
 * the current selection.
 */
package com.tallezo.visualmodeling.controller.help;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.StringTools;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmHelpPanel;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.view.VmIconView;
import com.tallezo.worksheet.util.WmiWorksheetUrlBrowser;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class VmHelpOnContext extends VmHelpLauncher {

    /**
     * Menu item whose label is computed on every getText call rather than stored, so it tracks the
     * current selection.
     */
    private class VmHelpOnContextMenuItem extends JMenuItem {

        private static final long serialVersionUID = -8126326225702816257L;

        private String _defaultText;
        private String _activeText;

        private VmHelpOnContextMenuItem(String defaultText, String activeText) {
            _activeText = activeText;
            _defaultText = defaultText;
        }

        public String getText() {
            WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();
            // Uses the same chain as isEnabled: a single selected library icon in the active
            // document view gives the active label, anything else gives the default label.
            VmIconView icon = view != null ? VmHelpOnContext.this.getSelectedIcon(view) : null;
            String className = icon != null ? getLibraryClassName(icon) : null;
            String text;

            if ((className != null) && (className.length() != 0)) {
                // Replaces the full class name with the library's short model name when the
                // library supplies one.
                VmModelicaLibrary library = VmModelicaLibrary.findLibrary(className);
                if (library != null) {
                    String shortClassName = library.getModelName(className);
                    if (shortClassName != null) {
                        className = shortClassName;
                    }
                }

                // A null text passed to the constructor is looked up lazily here; if the resource
                // is still null, the bare class name becomes the label.
                if (_activeText == null) {
                    _activeText = getResource(this.getName() + ".activeText");
                }

                if (_activeText != null) {
                    // The "%1" placeholder in the resource text receives the class name; for
                    // example, "Help on %1" with "Resistor" gives "Help on Resistor".
                    className = _activeText.replaceAll("%1", className);
                }
                text = className;
            } else {
                if (_defaultText == null) {
                    _defaultText = getResource(this.getName() + ".menuitem");
                }
                text = _defaultText;
            }

            return text;
        }
    }

    private static final long serialVersionUID = 6425281437884597983L;

    /**
     * Maps palette topic keys to help topic paths. It is null until first use, then loaded once
     * and shared.
     */
    private static Map<String, String> _helpTopics = null;
    public static final String TOPIC_PREFIX = "componentLibrary,";
    /**
     * Topic waiting to be shown. It survives a launch that returned false and is cleared on
     * success, on a browser launch or on an exception.
     */
    private String _activeTopic = null;

    public static final String COMMAND_NAME = "Help.Context";

    public VmHelpOnContext() {
        super(COMMAND_NAME);
    }

    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        // A topic left pending from an earlier deferred attempt is reused instead of reading the
        // selection again.
        if (_activeTopic == null) {
            String modelName = null;
            Object source = e.getSource();
            if (source instanceof WmiView) {
                WmiMathDocumentView docView = ((WmiView) source).getDocumentView();
                if (docView != null) {
                    VmIconView icon = getSelectedIcon(docView);
                    if (icon != null) {
                        modelName = getLibraryClassName(icon);
                    }
                }
            } else if (source instanceof JMenuItem) {
                // A menu-item source is assumed to sit in a popup menu whose invoker is a
                // VmButton; any other arrangement fails with a ClassCastException.
                modelName = ((VmButton) ((JPopupMenu) ((JMenuItem) source).getParent()).getInvoker()).getModelName();
            }

            if (modelName != null) {
                // If neither the topic table nor the URI builder gives a value, _activeTopic stays
                // null and the command does nothing.
                _activeTopic = getHelpTopicFromModelName(modelName);
                if (_activeTopic == null) {
                    // Fall back to a documentation URI for the model.
                    _activeTopic = VmHelpPanel.createURIFromModelName(modelName);
                }
            }
        }

        if (_activeTopic != null) {

            // If the URI is a documentation file, then launch the file via
            // a web browser.
            if (_activeTopic.startsWith("file:")) {
                // Browser launches need no worksheet, so the topic is cleared at once.
                new WmiWorksheetUrlBrowser().launchBrowser(_activeTopic);
                _activeTopic = null;
            } else {
                // Otherwise, launch an in-application help window
                VmHelpLauncher helpLauncher = (VmHelpLauncher) WmiCommand.getCommandProxy(VmHelpLauncher.COMMAND_NAME).getInstance();

                try {
                    // Passes this command's name so that a deferred launch after initialization
                    // asks for this command again, which then finds the retained topic.
                    if (helpLauncher.displayHelpWindow((WmiMathDocumentModel) VisualModelerFrameWindow.getActiveDocument().getModel(), _activeTopic, getName())) {
                        _activeTopic = null;
                    }
                } catch (Exception exception) {
                    // If any exceptions occur when launching help, clear the topic
                    _activeTopic = null;
                }
            }
        }
    }

    /**
     * Loads the table lazily on the first lookup and returns null for a name with no topic.
     */
    public static String getHelpTopicFromModelName(String modelName) {
        if (_helpTopics == null) {
            loadHelpTopics();
        }
        return _helpTopics.get(modelName);
    }

    /**
     * Returns the pending topic if there is one, otherwise the launcher's starting page.
     */
    public String getTopic() {
        return (_activeTopic != null) ? _activeTopic : super.getTopic();
    }

    /**
     * Enabled while a topic is pending, or when exactly one library icon is selected and it has a
     * table topic or a documentation URI.
     */
    public boolean isEnabled(WmiView view) {
        boolean doEnable = false;
        if (_activeTopic != null) {
            // always return true if the topic has been set
            doEnable = true;
        } else {
            if (view != null) {
                VmIconView icon = getSelectedIcon(view.getDocumentView());
                if (icon != null) {
                    String className = getLibraryClassName(icon);
                    if (className != null) {
                        if (_helpTopics == null) {
                            loadHelpTopics();
                        }
                        if (_helpTopics.get(className) != null) {
                            doEnable = true;
                        } else {
                            // Ensure that a documentation file can be associated with the library
                            // class name.
                            String helpLocationURI = VmHelpPanel.createURIFromModelName(className);
                            if (helpLocationURI != null) {
                                doEnable = true;
                            }
                        }
                    }
                }
            }
        }

        return doEnable;
    }

    /**
     * Returns the icon's model name only when the document has a submodel of that name flagged as
     * a library; non-library or unknown submodels give null. The read lock is held across both
     * lookups and released in finally.
     */
    private String getLibraryClassName(VmIconView icon) {
        String className = null;

        VmIconModel iconModel = ((VmIconModel) icon.getModel());
        VmDocumentModel docModel = (VmDocumentModel) iconModel.getDocument();
        WmiModelLock.readLock(docModel, true);
        try {
            className = iconModel.getModelName();
            VmSubmodel submodel = docModel.getSubmodel(className);
            if (submodel != null) {
                VmSubmodel.VmSubmodelAttributeSet submodelAtts = (VmSubmodel.VmSubmodelAttributeSet) submodel.getAttributesForRead();
                if (!submodelAtts.isLibrary()) {
                    className = null;
                }
            } else {
                className = null;
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.readUnlock(docModel);
        }
        return className;
    }

    /**
     * Returns an icon only for an aggregate selection holding exactly one view that is a
     * VmIconView. Empty, multiple or other selections give null.
     */
    private VmIconView getSelectedIcon(WmiMathDocumentView docView) {
        WmiSelection selection = docView.getSelection();
        VmIconView icon = null;
        if (selection instanceof WmiAggregateSelection) {
            // find the single selected icon view
            WmiAggregateSelection agSelection = (WmiAggregateSelection) selection;
            if (agSelection.getViewCount() == 1) {
                WmiView view = (WmiView) agSelection.getViewIterator().next();
                if (view instanceof VmIconView) {
                    icon = (VmIconView) view;
                }
            }
        }

        return icon;
    }

    /**
     * Builds the item from resources. The tilde mnemonic marker is stripped from the label, and
     * the mnemonic is used only when it is one character. The first key binding becomes the
     * accelerator, and the item's actions come back to this command.
     */
    public JMenuItem createMenuItem() {

        String menuString = getResource(this.getName() + ".menuitem");
        String activeResourceString = getResource(this.getName() + ".activeText");
        String mnemonicString = WmiComponentUtil.getMnemonic(menuString);
        menuString = StringTools.removeTilde(menuString);
        JMenuItem menuItem = new VmHelpOnContextMenuItem(menuString, activeResourceString);
        KeyStroke keyStrokes[] = getKeyBindings();

        if (keyStrokes != null) {
            menuItem.setAccelerator(keyStrokes[0]);
        }
        if (mnemonicString != null && mnemonicString.length() == 1) {
            menuItem.setMnemonic(mnemonicString.charAt(0));
        }

        String tipText = this.getResource(1);
        if (tipText != null) {
            menuItem.setToolTipText(tipText);
        }
        menuItem.addActionListener(this);

        return menuItem;
    }

    /**
     * Walks the library chain from the first library, letting each add its topics. A topic key
     * found in two libraries keeps the later library's value.
     */
    private static void loadHelpTopics() {
        _helpTopics = new HashMap<String, String>();

        VmModelicaLibrary library = VmModelicaLibrary.getFirstLibrary();
        while (library != null) {
            VmHelpOnContext.addTopics(library);
            library = library.getNextLibrary();
        }
    }

    private static void addTopics(VmModelicaLibrary library) {

        String topicPrefix = null;

        String key = library.getKey();
        // Only the library keyed "Modelica", in any case, gets the componentLibrary prefix.
        if (key != null && key.equalsIgnoreCase("Modelica")) {
            topicPrefix = TOPIC_PREFIX;
        }

        Iterator components = library.getPaletteResources();
        while (components.hasNext()) {
            String key2 = (String) components.next();
            if (key2.endsWith(".topic")) {
                // Strips the 6-character ".topic" suffix, and turns the dots in the palette value
                // into commas ("\\x2e" is the regex escape for '.'). For the Modelica library, key
                // "A.B.topic" with value "x.y" maps "A.B" to "componentLibrary,x,y".
                String topic = key2.substring(0, key2.length() - 6);
                String helpKey = library.getPaletteEntry(key2);
                if (helpKey != null) {
                    helpKey = (topicPrefix != null) ? topicPrefix + helpKey.replaceAll("\\x2e", ",") : helpKey.replaceAll("\\x2e", ",");
                    _helpTopics.put(topic, helpKey);
                } else {
                    // Missing values are logged to the console and the topic is skipped.
                    WmiConsoleLog.logMessage(VmHelpOnContext.class, "helpKey is null");
                }
            }
        }
    }

}
