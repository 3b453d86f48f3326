// Stand-in for the worksheet's progress dialog: a non-modal message with a progress bar and a
// button that sends it to the background; hide(true) shows the "done" message before closing.
package com.tallezo.worksheet.dialog;

import com.tallezo.mathdoc.dialog.WmiMessageDialog;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class WmiProgressDialog extends WmiMessageDialog {

    private static final long serialVersionUID = 1L;

    private static final int DONE_MESSAGE_MILLIS = 1500;

    private final String _doneMessageKey;
    private JLabel _messageLabel;
    private JProgressBar _progressBar;

    public WmiProgressDialog(String resourcePath, String titleKey, String messageKey, String doneMessageKey) {
        super(resourcePath, (JFrame) null);
        _doneMessageKey = doneMessageKey;
        setTitle(titleKey);
        setMessage(messageKey);
    }

    protected boolean makeModal() {
        return false;
    }

    protected JProgressBar createProgressBar() {
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        return bar;
    }

    protected JComponent createMessage() {
        JComponent message = super.createMessage();
        if (message instanceof JLabel) {
            _messageLabel = (JLabel) message;
        }
        _progressBar = createProgressBar();
        JPanel panel = new JPanel(new BorderLayout(0, 8));
        panel.add(message, BorderLayout.CENTER);
        panel.add(_progressBar, BorderLayout.SOUTH);
        return panel;
    }

    protected Component[] initializeButtons() {
        return new Component[] { createOKButton() };
    }

    /**
     * Closes the dialog (on the event thread); when the work is finished and the dialog is
     * showing, it first shows the "done" message for a moment.
     */
    public void hide(final boolean finished) {
        SwingUtilities.invokeLater(() -> {
            if (!finished || !isVisible() || _messageLabel == null) {
                setVisible(false);
                dispose();
                return;
            }
            StringBuffer text = new StringBuffer(mapResourceKey(_doneMessageKey));
            addHTMLMarkup(text);
            _messageLabel.setText(text.toString());
            _progressBar.setIndeterminate(false);
            _progressBar.setValue(_progressBar.getMaximum());
            Timer timer = new Timer(DONE_MESSAGE_MILLIS, e -> {
                setVisible(false);
                dispose();
            });
            timer.setRepeats(false);
            timer.start();
        });
    }
}
