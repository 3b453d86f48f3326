// Stand-in for the framework's dialog base class: a JDialog that builds its content in
// addComponents, maps resource keys to text and offers the usual OK/Cancel buttons.
package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

public class WmiDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    protected WmiDialogButton okButton;
    protected WmiDialogButton cancelButton;

    public WmiDialog(Frame owner) {
        this(owner, true);
    }

    public WmiDialog(Frame owner, boolean modal) {
        super(owner, modal);
        initialize();
    }

    public WmiDialog(Dialog owner) {
        this(owner, true);
    }

    public WmiDialog(Dialog owner, boolean modal) {
        super(owner, modal);
        initialize();
    }

    private void initialize() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                cancelAction();
            }
        });
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "wmiDialogCancel");
        getRootPane().getActionMap().put("wmiDialogCancel", new AbstractAction() {
            private static final long serialVersionUID = 1L;

            public void actionPerformed(ActionEvent e) {
                cancelAction();
            }
        });
    }

    /** The resource bundle the dialog's keys are looked up in; null means keys are shown as they are. */
    protected String getResourcePath() {
        return null;
    }

    protected boolean makeModal() {
        return isModal();
    }

    protected boolean makeResizable() {
        return false;
    }

    /** Fills the content pane; called by layoutDialog. */
    protected void addComponents() {
    }

    /** Rebuilds the content, applies modality and resizability, sizes the dialog and centres it on its owner. */
    public void layoutDialog() {
        getContentPane().removeAll();
        addComponents();
        setModal(makeModal());
        setResizable(makeResizable());
        pack();
        setLocationRelativeTo(getOwner());
    }

    protected void okAction() {
        setVisible(false);
        dispose();
    }

    protected void cancelAction() {
        setVisible(false);
        dispose();
    }

    /** The title is a resource key of the dialog's bundle, or plain text when the bundle has no such key. */
    public void setTitle(String title) {
        super.setTitle(mapResourceKey(title));
    }

    public String mapResourceKey(String key) {
        return mapResource(WmiResourcePackage.getResourcePackage(getResourcePath()), key, null);
    }

    public String mapResourceKey(String key, Object arg) {
        return mapResource(WmiResourcePackage.getResourcePackage(getResourcePath()), key, toArgs(arg));
    }

    public static String mapResource(WmiResourcePackage resources, String key) {
        return mapResource(resources, key, null);
    }

    /**
     * The text of a key in the bundle with {0}, {1}... replaced by the arguments; when the bundle
     * (which may be null) has no such key, the standard button texts for OK, Cancel, Yes and No,
     * else the key itself (followed by the arguments when it has no {0} for them).
     */
    public static String mapResource(WmiResourcePackage resources, String key, String[] args) {
        if (key == null) {
            return null;
        }
        String text = resources != null ? resources.getStringForKey(key, args) : null;
        if (text == null) {
            text = defaultText(key);
        }
        if (text == null) {
            text = key;
            if (args != null && args.length > 0) {
                if (text.indexOf('{') >= 0) {
                    try {
                        text = java.text.MessageFormat.format(text, (Object[]) args);
                    } catch (IllegalArgumentException e) {
                        // shown unformatted
                    }
                } else {
                    text = text + ": " + String.join(", ", args);
                }
            }
        }
        return text;
    }

    static String[] toArgs(Object arg) {
        if (arg == null) {
            return null;
        }
        if (arg instanceof Object[]) {
            Object[] objects = (Object[]) arg;
            String[] args = new String[objects.length];
            for (int i = 0; i < objects.length; i++) {
                args[i] = String.valueOf(objects[i]);
            }
            return args;
        }
        return new String[] { String.valueOf(arg) };
    }

    // Texts of the standard buttons, from the look and feel, when a bundle does not name them.
    private static String defaultText(String key) {
        String uiKey = null;
        if (key.equalsIgnoreCase("OK")) {
            uiKey = "OptionPane.okButtonText";
        } else if (key.equalsIgnoreCase("CANCEL")) {
            uiKey = "OptionPane.cancelButtonText";
        } else if (key.equalsIgnoreCase("YES")) {
            uiKey = "OptionPane.yesButtonText";
        } else if (key.equalsIgnoreCase("NO")) {
            uiKey = "OptionPane.noButtonText";
        }
        return uiKey != null ? UIManager.getString(uiKey) : null;
    }

    protected WmiDialogButton createButton(String key) {
        return new WmiDialogButton(mapResourceKey(key));
    }

    protected WmiDialogButton createOKButton() {
        okButton = createButton("OK");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okAction();
            }
        });
        getRootPane().setDefaultButton(okButton);
        return okButton;
    }

    protected WmiDialogButton createCancelButton() {
        cancelButton = createButton("CANCEL");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelAction();
            }
        });
        return cancelButton;
    }

    /** A right-aligned row holding a new OK and a new Cancel button. */
    protected JPanel createDefaultButtonsPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(createOKButton());
        panel.add(createCancelButton());
        return panel;
    }

    protected WmiDialogLabel createLabel(String key) {
        return new WmiDialogLabel(mapResourceKey(key));
    }

    protected WmiDialogLabel createLabel(String key, Object arg) {
        return new WmiDialogLabel(mapResourceKey(key, arg));
    }

    protected JRadioButton createRadioButton(String key) {
        return new JRadioButton(mapResourceKey(key));
    }
}
