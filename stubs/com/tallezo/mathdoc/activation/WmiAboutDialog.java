// Stand-in for the framework's About box: lays out the product's icon, name, version, build and
// licence lines, toolbox versions and trademark text that the subclass supplies.
package com.tallezo.mathdoc.activation;

import com.tallezo.mathdoc.components.WmiComponentUtil;
import com.tallezo.mathdoc.dialog.WmiDialog;
import com.tallezo.mathdoc.dialog.WmiDialogLabel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class WmiAboutDialog extends WmiDialog {

    private static final long serialVersionUID = 1L;

    private static boolean _dialogVisible = false;

    protected WmiDialogLabel license0Label;
    protected WmiDialogLabel license2Label;

    public WmiAboutDialog(Frame parent) {
        super(parent, false);
        addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                setIsDialogVisible(false);
            }
        });
        setTitle(getProductName());
        layoutDialog();
    }

    public static synchronized boolean isDialogVisible() {
        return _dialogVisible;
    }

    public static synchronized void setIsDialogVisible(boolean visible) {
        _dialogVisible = visible;
    }

    protected abstract String getProductName();

    protected abstract String getIconPath();

    protected abstract int getMajorVersionNumber();

    protected abstract String getTitleVersionNumber();

    protected abstract String getFullVersionNumber();

    protected abstract String getDateString();

    protected abstract int getKernelID();

    /** Adds the versions of the installed toolboxes to the panel. */
    protected abstract void addToolboxVersion(JPanel mainPanel);

    /** Sets license0Label and license2Label from the licence information. */
    protected abstract void processMaplesys();

    protected abstract JLabel getTradmarkLabel();

    /** Labels shown before the licence lines, such as the build number. */
    protected abstract List<WmiDialogLabel> prependAdditionalBuildLabels();

    protected void addComponents() {
        JComponent content = (JComponent) getContentPane();
        content.setLayout(new BorderLayout(12, 12));
        content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        Icon icon = WmiComponentUtil.getImageIcon(getIconPath());
        if (icon != null) {
            content.add(new JLabel(icon), BorderLayout.WEST);
        }

        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        WmiDialogLabel title = createLabel(getProductName() + " " + getTitleVersionNumber());
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() + 4f));
        mainPanel.add(title);
        mainPanel.add(createLabel(getFullVersionNumber() + ", " + getDateString()));

        List<WmiDialogLabel> buildLabels = prependAdditionalBuildLabels();
        if (buildLabels != null) {
            for (WmiDialogLabel label : buildLabels) {
                mainPanel.add(label);
            }
        }
        processMaplesys();
        if (license0Label != null) {
            mainPanel.add(license0Label);
        }
        if (license2Label != null) {
            mainPanel.add(license2Label);
        }
        addToolboxVersion(mainPanel);
        JLabel trademark = getTradmarkLabel();
        if (trademark != null) {
            mainPanel.add(trademark);
        }
        content.add(mainPanel, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(createOKButton());
        content.add(buttons, BorderLayout.SOUTH);
    }
}
