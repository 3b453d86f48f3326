// Stand-in for the framework's command base class: a named action registered by name, with its
// label, tooltip, icon and accelerator read from the command's resource bundle.
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.components.WmiComboBox;
import com.tallezo.mathdoc.components.WmiToolBarButton;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public abstract class WmiCommand implements ActionListener, Serializable {

    private static final long serialVersionUID = 1L;

    // Indices of getResource(int) and setResource(int, String).
    protected static final int MENU_ITEM = 0;
    protected static final int TOOLTIP = 1;
    protected static final int ICON = 2;
    protected static final int ACCELERATOR = 3;
    protected static final int MNEMONIC = 4;
    protected static final int UNDO = 5;
    private static final String[] RESOURCE_SUFFIXES = { ".menuitem", ".tooltip", ".icon", ".accelerator", ".mnemonic", ".undo" };

    private static final Map<String, WmiCommand> _commands = new HashMap<String, WmiCommand>();

    private final String _name;
    private WmiResourcePackage _resources;
    private boolean _resourcesLoaded;
    private final String[] _overrides = new String[RESOURCE_SUFFIXES.length];
    private final List<KeyStroke> _keyBindings = new ArrayList<KeyStroke>();
    private final List<String> _keyBindingTypes = new ArrayList<String>();
    private boolean _enabled = true;

    protected WmiCommand(String name) {
        this(name, false, false, null);
    }

    protected WmiCommand(String name, boolean makesModifications) {
        this(name, makesModifications, false, null);
    }

    protected WmiCommand(String name, boolean makesModifications, boolean affectsViewSelection) {
        this(name, makesModifications, affectsViewSelection, null);
    }

    protected WmiCommand(String name, boolean makesModifications, boolean affectsViewSelection, WmiResourcePackage resources) {
        _name = name;
        if (resources != null) {
            _resources = resources;
            _resourcesLoaded = true;
        }
        register(this);
    }

    private static void register(WmiCommand command) {
        String name = command.getName();
        if (name == null || name.length() == 0 || command instanceof WmiCommandProxy) {
            return;
        }
        synchronized (_commands) {
            _commands.put(name, command);
            String tag = command.getDocumentTypeTag();
            if (tag != null) {
                _commands.put(tag + "." + name, command);
            }
        }
    }

    /**
     * The registered command of that name, or null.
     */
    public static WmiCommand getCommandInstance(String name) {
        synchronized (_commands) {
            return name != null ? _commands.get(name) : null;
        }
    }

    /**
     * A proxy for the command of that name, or null when no such command is registered.
     */
    public static WmiCommandProxy getCommandProxy(String name) {
        return getCommandProxy(name, null);
    }

    /**
     * A proxy that finds the command of that name for the document type of the given view
     * ("type.name" along the type chain, then the plain name); null when there is none.
     */
    public static WmiCommandProxy getCommandProxy(String name, WmiMathDocumentView view) {
        WmiCommandProxy proxy = new WmiCommandProxy(name, view);
        return proxy.getInstance() != null ? proxy : null;
    }

    /**
     * Runs the registered command of that name against the active document.
     */
    public static void invokeCommand(String name) {
        WmiCommand command = getCommandInstance(name);
        if (command != null) {
            WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();
            Object source = view != null ? view : command;
            WmiTaskMonitor.getInstance().executeCommand(command, new ActionEvent(source, ActionEvent.ACTION_PERFORMED, name));
        }
    }

    public String getName() {
        return _name;
    }

    /**
     * The document type this command is registered for besides its plain name, or null.
     */
    public String getDocumentTypeTag() {
        return null;
    }

    /**
     * The path of the bundle holding this command's strings.
     */
    protected abstract String getResourcePath();

    private WmiResourcePackage resourcePackage() {
        if (!_resourcesLoaded) {
            _resourcesLoaded = true;
            String path = getResourcePath();
            _resources = (path != null && path.length() > 0) ? WmiResourcePackage.getResourcePackage(path) : null;
        }
        return _resources;
    }

    /**
     * The folder (slash separated, ending in '/') of this command's bundle, where its icons are.
     */
    public String getResourceDirectory() {
        String path = getResourcePath();
        if (path == null) {
            return "";
        }
        path = path.replace('\\', '/');
        if (path.indexOf('/') < 0) {
            path = path.replace('.', '/');
        }
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(0, slash + 1) : "";
    }

    /**
     * The string for a key of this command's bundle, or null when it has none.
     */
    public String getResource(String key) {
        WmiResourcePackage res = resourcePackage();
        return res != null ? res.getStringForKey(key) : null;
    }

    /**
     * One of this command's own strings (MENU_ITEM, TOOLTIP, ICON, ACCELERATOR, MNEMONIC, UNDO),
     * read from the key "name.suffix" unless set with setResource.
     */
    public String getResource(int index) {
        if (index < 0 || index >= RESOURCE_SUFFIXES.length) {
            return null;
        }
        if (_overrides[index] != null) {
            return _overrides[index];
        }
        return getResource(_name + RESOURCE_SUFFIXES[index]);
    }

    public void setResource(int index, String value) {
        if (index >= 0 && index < RESOURCE_SUFFIXES.length) {
            _overrides[index] = value;
        }
    }

    /**
     * 0 for a plain command, 1 for a toggle, 2 for a combo box, 3 for a command that builds its
     * own button.
     */
    public int getType() {
        return 0;
    }

    /**
     * Binds a further shortcut to the command in documents of the given type (any when null).
     */
    public void registerKeyBinding(String documentType, WmiShortcutCombination shortcut) {
        if (shortcut != null) {
            _keyBindings.add(shortcut.getKeyStroke());
            _keyBindingTypes.add(documentType);
        }
    }

    // The accelerator of the bundle, in KeyStroke form ("ctrl shift S"); "menu" stands for the
    // platform's menu shortcut key.
    private KeyStroke getAccelerator() {
        String accelerator = getResource(ACCELERATOR);
        if (accelerator == null) {
            return null;
        }
        String menuKey = System.getProperty("os.name", "").toLowerCase().startsWith("mac") ? "meta" : "ctrl";
        return KeyStroke.getKeyStroke(accelerator.trim().replaceAll("\\bmenu\\b", menuKey));
    }

    /**
     * The accelerator from the bundle followed by the registered bindings, or null when none.
     */
    public KeyStroke[] getKeyBindings() {
        List<KeyStroke> strokes = new ArrayList<KeyStroke>();
        KeyStroke accelerator = getAccelerator();
        if (accelerator != null) {
            strokes.add(accelerator);
        }
        strokes.addAll(_keyBindings);
        return strokes.isEmpty() ? null : strokes.toArray(new KeyStroke[strokes.size()]);
    }

    // Whether the command is bound to the stroke in a document of the view's type chain.
    private boolean isBoundTo(KeyStroke stroke, WmiMathDocumentView view) {
        if (stroke.equals(getAccelerator())) {
            return true;
        }
        for (int i = 0; i < _keyBindings.size(); i++) {
            String type = _keyBindingTypes.get(i);
            if (_keyBindings.get(i).equals(stroke) && (type == null || isOfType(view, type))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOfType(WmiMathDocumentView view, String type) {
        WmiDocumentType docType = view != null ? view.getDocumentType() : null;
        String tag = docType != null ? docType.getDocumentType() : null;
        for (int guard = 0; tag != null && guard < 16; guard++) {
            if (tag.equals(type)) {
                return true;
            }
            tag = docType.getDocumentTagAfter(tag);
        }
        return false;
    }

    /**
     * The registered command bound to the key of the event in the given document, or null.
     */
    static WmiCommand findCommandForKey(KeyEvent e, WmiMathDocumentView view) {
        KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
        List<WmiCommand> commands;
        synchronized (_commands) {
            commands = new ArrayList<WmiCommand>(_commands.values());
        }
        for (WmiCommand command : commands) {
            if (command.isBoundTo(stroke, view)) {
                return command;
            }
        }
        return null;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    /**
     * Whether the command can run for the given view.
     */
    public boolean isEnabled(WmiView view) {
        return true;
    }

    public boolean isSelected() {
        return false;
    }

    public boolean isSelected(WmiMathDocumentView view) {
        return isSelected();
    }

    /**
     * Whether the source of an event that is not a view (a menu item, or the list [button,
     * document view] of a tool bar button) is replaced by the document view before doCommand.
     */
    public boolean mapEventSourceToDocument() {
        return true;
    }

    public abstract void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * Runs the command through the task monitor, so status listeners hear of it.
     */
    public void actionPerformed(ActionEvent e) {
        WmiTaskMonitor.getInstance().executeCommand(this, e);
    }

    void runCommand(ActionEvent e) {
        if (!_enabled) {
            return;
        }
        ActionEvent event = e;
        if (mapEventSourceToDocument() && e != null && !(e.getSource() instanceof WmiView)) {
            WmiMathDocumentView view = null;
            if (e.getSource() instanceof List) {
                for (Object o : (List<?>) e.getSource()) {
                    if (o instanceof WmiMathDocumentView) {
                        view = (WmiMathDocumentView) o;
                    }
                }
            }
            if (view == null) {
                view = WmiMathDocumentView.getActiveDocumentView();
            }
            if (view != null) {
                event = e instanceof WmiDataActionEvent
                        ? new WmiDataActionEvent(view, e.getID(), e.getActionCommand(), ((WmiDataActionEvent) e).getDataObject())
                        : new ActionEvent(view, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers());
            }
        }
        // The command runs while the lock of the document it acts on is held for it.
        WmiMathDocumentView docView = getDocumentView(event);
        WmiModel doc = docView != null ? docView.getModel() : null;
        boolean locked = WmiModelLock.writeLock(doc, true);
        try {
            doCommand(event);
        } catch (WmiNoReadAccessException | WmiNoWriteAccessException ex) {
            com.tallezo.mathdoc.exception.WmiErrorLog.log(ex);
        } finally {
            if (locked) {
                WmiModelLock.writeUnlock(doc);
            }
        }
    }

    /**
     * The view an event came from: its source if that is a view, a view in a source list, or the
     * active document view.
     */
    public static WmiView getView(ActionEvent e) {
        Object source = e != null ? e.getSource() : null;
        if (source instanceof WmiView) {
            return (WmiView) source;
        }
        if (source instanceof List) {
            for (Object o : (List<?>) source) {
                if (o instanceof WmiView) {
                    return (WmiView) o;
                }
            }
        }
        return WmiMathDocumentView.getActiveDocumentView();
    }

    public static WmiMathDocumentView getDocumentView(ActionEvent e) {
        WmiView view = getView(e);
        WmiMathDocumentView docView = view != null ? view.getDocumentView() : null;
        return docView != null ? docView : WmiMathDocumentView.getActiveDocumentView();
    }

    private String getLabel() {
        String label = getResource(MENU_ITEM);
        return label != null ? label : _name;
    }

    public JMenuItem createMenuItem() {
        String label = getLabel();
        int tilde = label.indexOf('~');
        char mnemonic = 0;
        if (tilde >= 0 && tilde + 1 < label.length()) {
            mnemonic = label.charAt(tilde + 1);
        }
        label = label.replace("~", "");
        JMenuItem item = getType() == 1 ? new JCheckBoxMenuItem(label, isSelected()) : new JMenuItem(label);
        String mnemonicString = getResource(MNEMONIC);
        if (mnemonicString != null && mnemonicString.length() > 0) {
            mnemonic = mnemonicString.charAt(0);
        }
        if (mnemonic != 0) {
            item.setMnemonic(mnemonic);
        }
        KeyStroke[] keys = getKeyBindings();
        if (keys != null) {
            item.setAccelerator(keys[0]);
        }
        String tip = getResource(TOOLTIP);
        if (tip != null) {
            item.setToolTipText(tip);
        }
        item.setActionCommand(_name);
        item.addActionListener(this);
        return item;
    }

    /**
     * Creates a menu item and inserts it in the menu at the index (appends when out of range).
     */
    public JMenuItem createMenuItem(JMenu menu, int index) {
        JMenuItem item = createMenuItem();
        if (index >= 0 && index <= menu.getMenuComponentCount()) {
            menu.insert(item, index);
        } else {
            menu.add(item);
        }
        addMenuListeners(menu, item);
        return item;
    }

    /**
     * Keeps the item's enabled and selected state up to date each time the menu opens.
     */
    public void addMenuListeners(JMenu menu, final JMenuItem item) {
        menu.addMenuListener(new MenuListener() {
            public void menuSelected(MenuEvent e) {
                WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();
                item.setEnabled(_enabled && isEnabled(view));
                if (getType() == 1) {
                    item.setSelected(isSelected(view));
                }
            }

            public void menuDeselected(MenuEvent e) {
            }

            public void menuCanceled(MenuEvent e) {
            }
        });
    }

    /**
     * Creates a tool bar button showing the command's icon (size 1 small, 2 large) scaled to
     * preferredSize pixels when that is positive; its action runs the command with the list
     * [button, active document view] as the event source.
     */
    public AbstractButton createButton(int size, int preferredSize) {
        final WmiToolBarButton button = new WmiToolBarButton();
        String iconKey = getResource(ICON);
        String dir = getResourceDirectory();
        ImageIcon icon = WmiToolBarButton.getImageIcon(dir, WmiToolBarButton.getIconName(iconKey, size, preferredSize, true), preferredSize);
        if (icon != null) {
            button.setIcon(icon);
            ImageIcon disabled = WmiToolBarButton.getImageIcon(dir, WmiToolBarButton.getIconName(iconKey, size, preferredSize, false), preferredSize);
            if (disabled != null) {
                button.setDisabledIcon(disabled);
            }
            ImageIcon rollover = WmiToolBarButton.getImageIcon(dir, WmiToolBarButton.getIconName(iconKey, size, preferredSize, true, true), preferredSize);
            if (rollover != null) {
                button.setRolloverIcon(rollover);
            }
        } else {
            button.setText(getLabel().replace("~", ""));
        }
        String tip = getResource(TOOLTIP);
        button.setToolTipText(tip != null ? tip : getLabel().replace("~", ""));
        button.setActionCommand(_name);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                ArrayList<Object> source = new ArrayList<Object>();
                source.add(button);
                source.add(WmiMathDocumentView.getActiveDocumentView());
                WmiCommand.this.actionPerformed(new ActionEvent(source, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
            }
        });
        setUI(button);
        return button;
    }

    /**
     * Hook for a command that gives its buttons their own look.
     */
    protected void setUI(AbstractButton button) {
    }

    /**
     * Creates a combo box whose items the command loads and whose choice runs the command with a
     * WmiDataActionEvent carrying the chosen item, then gives the active document the focus back.
     */
    public WmiComboBox createComboBox() {
        final WmiComboBox comboBox = new WmiComboBox();
        comboBoxItemLoader(comboBox, null);
        String tip = getResource(TOOLTIP);
        if (tip != null) {
            comboBox.setToolTipText(tip);
        }
        comboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (comboBox.isIgnoreSelectionChange()) {
                    return;
                }
                Object item = comboBox.getSelectedItem();
                WmiMathDocumentView view = WmiMathDocumentView.getActiveDocumentView();
                WmiCommand.this.actionPerformed(new WmiDataActionEvent(view != null ? view : comboBox,
                        ActionEvent.ACTION_PERFORMED, _name, item != null ? item.toString() : null));
                if (view != null) {
                    view.requestFocusInWindow();
                }
            }
        });
        return comboBox;
    }

    /**
     * Fills a combo box created by createComboBox.
     */
    public void comboBoxItemLoader(WmiComboBox comboBox, WmiModel caretModel) {
    }

    /**
     * Shows in the combo box the value found at the caret.
     */
    public void updateComboBoxSelection(WmiComboBox comboBox, WmiModel caretModel) {
    }

    /**
     * A keyboard shortcut: a typed character (or CHAR_UNDEFINED) or a key code, with modifiers.
     */
    public static class WmiShortcutCombination {
        private final char _keyChar;
        private final int _keyCode;
        private final int _modifiers;

        public WmiShortcutCombination(char keyChar, int keyCode, int modifiers) {
            _keyChar = keyChar;
            _keyCode = keyCode;
            _modifiers = modifiers;
        }

        public KeyStroke getKeyStroke() {
            if (_keyChar != KeyEvent.CHAR_UNDEFINED) {
                return KeyStroke.getKeyStroke(Character.valueOf(_keyChar), _modifiers);
            }
            return KeyStroke.getKeyStroke(_keyCode, _modifiers);
        }
    }
}
