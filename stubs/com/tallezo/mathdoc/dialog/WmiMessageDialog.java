// Stand-in for the framework's message box: shows a message (text from a resource bundle) with
// an icon for its type and a row of buttons for its option type, and returns the button chosen.
package com.tallezo.mathdoc.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.View;

public class WmiMessageDialog extends WmiDialog {

    private static final long serialVersionUID = 1L;

    // Answers returned by showDialog.
    private static final int OK = 0;
    private static final int CANCEL = 1;
    private static final int YES = 2;
    private static final int NO = 3;

    // Message types, which choose the icon.
    private static final int ERROR_MESSAGE = 102;
    private static final int INFORMATION_MESSAGE = 103;
    private static final int QUESTION_MESSAGE = 104;
    private static final int WARNING_MESSAGE = 105;

    // Option types, which choose the buttons: 0 OK, 1 OK/Cancel, 2 Yes/No, 3 and 5 Yes/No/Cancel.
    private static final int OK_CANCEL_OPTION = 1;
    private static final int YES_NO_OPTION = 2;
    private static final int YES_NO_CANCEL_OPTION = 3;
    private static final int SAVE_CHANGES_OPTION = 5;

    protected String message = "";
    protected int messageType = INFORMATION_MESSAGE;
    protected int optionType = 0;
    protected boolean buttonHotKeys = true;
    protected int returnValue = CANCEL;

    private final String _resourcePath;
    private JComponent _supplementaryPanel;
    private boolean _laidOut = false;

    public WmiMessageDialog(String resourcePath, JFrame parent) {
        super(parent, true);
        _resourcePath = resourcePath;
    }

    public WmiMessageDialog(String resourcePath, JDialog parent) {
        super(parent, true);
        _resourcePath = resourcePath;
    }

    protected String getResourcePath() {
        return _resourcePath;
    }

    public void setMessage(String key) {
        message = mapResourceKey(key);
    }

    public void setMessage(String key, Object arg) {
        message = mapResourceKey(key, arg);
    }

    public void setTitle(String key, Object arg) {
        super.setTitle(mapResourceKey(key, arg));
    }

    public void setMessageType(int type) {
        messageType = type;
    }

    public void setOptionType(int type) {
        optionType = type;
    }

    public void setSupplimentaryPanel(JComponent panel) {
        _supplementaryPanel = panel;
    }

    /**
     * Shows the dialog (built anew from its current message) and, once it is closed, returns
     * 0 (OK), 1 (Cancel or closed), 2 (Yes) or 3 (No).
     */
    public int showDialog() {
        returnValue = CANCEL;
        layoutDialog();
        setVisible(true);
        return returnValue;
    }

    public void layoutDialog() {
        _laidOut = true;
        super.layoutDialog();
    }

    @Deprecated
    public void show() {
        if (!_laidOut) {
            layoutDialog();
        }
        super.show();
    }

    protected void addComponents() {
        JComponent content = (JComponent) getContentPane();
        content.setLayout(new BorderLayout(12, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        Icon icon = getMessageIcon();
        if (icon != null) {
            JLabel iconLabel = new JLabel(icon);
            iconLabel.setVerticalAlignment(SwingConstants.TOP);
            content.add(iconLabel, BorderLayout.WEST);
        }

        JPanel center = new JPanel(new BorderLayout(0, 8));
        center.add(createMessage(), BorderLayout.CENTER);
        if (_supplementaryPanel != null) {
            center.add(_supplementaryPanel, BorderLayout.SOUTH);
        }
        content.add(center, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        Component[] components = initializeButtons();
        if (components != null) {
            for (Component component : components) {
                if (component != null) {
                    buttons.add(component);
                }
            }
        }
        content.add(buttons, BorderLayout.SOUTH);
    }

    private Icon getMessageIcon() {
        switch (messageType) {
        case ERROR_MESSAGE:
            return UIManager.getIcon("OptionPane.errorIcon");
        case INFORMATION_MESSAGE:
            return UIManager.getIcon("OptionPane.informationIcon");
        case QUESTION_MESSAGE:
            return UIManager.getIcon("OptionPane.questionIcon");
        case WARNING_MESSAGE:
            return UIManager.getIcon("OptionPane.warningIcon");
        default:
            return null;
        }
    }

    /** The message part of the dialog: the message text as a label, wrapped to a sensible width. */
    protected JComponent createMessage() {
        StringBuffer text = new StringBuffer(message != null ? message : "");
        addHTMLMarkup(text);
        JLabel label = new JLabel(text.toString());
        label.setVerticalAlignment(SwingConstants.TOP);
        applyTextSizeConstraint(label, 250, 450);
        return label;
    }

    /** The buttons for the option type, in display order. */
    protected Component[] initializeButtons() {
        WmiDialogButton[] buttons;
        switch (optionType) {
        case OK_CANCEL_OPTION:
            buttons = new WmiDialogButton[] { createOKButton(), createCancelButton() };
            break;
        case YES_NO_OPTION:
            buttons = new WmiDialogButton[] { createAnswerButton("YES", YES), createAnswerButton("NO", NO) };
            break;
        case YES_NO_CANCEL_OPTION:
        case SAVE_CHANGES_OPTION:
            buttons = new WmiDialogButton[] { createAnswerButton("YES", YES), createAnswerButton("NO", NO),
                    createCancelButton() };
            break;
        default:
            buttons = new WmiDialogButton[] { createOKButton() };
            break;
        }
        if (buttonHotKeys) {
            for (WmiDialogButton button : buttons) {
                String text = button.getText();
                if (text != null && text.length() > 0 && !text.startsWith("<")) {
                    button.setMnemonic(text.charAt(0));
                }
            }
        }
        if (buttons.length > 0) {
            getRootPane().setDefaultButton(buttons[0]);
        }
        return buttons;
    }

    private WmiDialogButton createAnswerButton(String key, final int answer) {
        WmiDialogButton button = createButton(key);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                returnValue = answer;
                setVisible(false);
                dispose();
            }
        });
        return button;
    }

    protected WmiDialogButton createOKButton(String labelKey) {
        WmiDialogButton button = createButton(labelKey);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                okAction();
            }
        });
        okButton = button;
        return button;
    }

    protected WmiDialogButton createCancelButton(String labelKey) {
        WmiDialogButton button = createButton(labelKey);
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                cancelAction();
            }
        });
        cancelButton = button;
        return button;
    }

    protected JRadioButton createRadioButton(String key, Object arg) {
        return new JRadioButton(mapResourceKey(key, arg));
    }

    protected void okAction() {
        returnValue = OK;
        super.okAction();
    }

    protected void cancelAction() {
        returnValue = CANCEL;
        super.cancelAction();
    }

    /** Turns the text into HTML (line breaks become breaks) so that a label wraps it. */
    protected void addHTMLMarkup(StringBuffer text) {
        if (text.length() >= 6 && text.substring(0, 6).equalsIgnoreCase("<html>")) {
            return;
        }
        for (int i = text.indexOf("\n"); i >= 0; i = text.indexOf("\n", i)) {
            text.replace(i, i + 1, "<br>");
        }
        text.insert(0, "<html>").append("</html>");
    }

    /**
     * Keeps an HTML label between the two widths: a wider text is wrapped at the larger width
     * and the label made tall enough for the wrapped lines.
     */
    protected void applyTextSizeConstraint(JLabel label, int width1, int width2) {
        int minWidth = Math.min(width1, width2);
        int maxWidth = Math.max(width1, width2);
        Dimension size = label.getPreferredSize();
        int width = Math.max(minWidth, Math.min(maxWidth, size.width));
        int height = size.height;
        View view = (View) label.getClientProperty(BasicHTML.propertyKey);
        if (view != null && size.width > maxWidth) {
            view.setSize(width, 0);
            height = (int) Math.ceil(view.getPreferredSpan(View.Y_AXIS));
        }
        label.setPreferredSize(new Dimension(width, height));
    }
}
