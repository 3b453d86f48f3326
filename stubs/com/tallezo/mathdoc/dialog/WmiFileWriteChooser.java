// Stand-in for the framework's save-file chooser: a JFileChooser whose title comes from a
// resource bundle and which asks before a chosen file is overwritten.
package com.tallezo.mathdoc.dialog;

import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JFrame;

public class WmiFileWriteChooser extends JFileChooser {

    private static final long serialVersionUID = 1L;

    protected JFrame parentFrame;

    public WmiFileWriteChooser(String dialogTitleKey) {
        this(dialogTitleKey, null);
    }

    public WmiFileWriteChooser(String dialogTitleKey, JFrame parent) {
        parentFrame = parent;
        setDialogType(SAVE_DIALOG);
        setDialogTitle(mapResourceKey(dialogTitleKey));
    }

    public String getResourcePath() {
        return null;
    }

    public String mapResourceKey(String key) {
        return WmiDialog.mapResource(WmiResourcePackage.getResourcePackage(getResourcePath()), key);
    }

    /** The file with ".extension" added when its name does not already end so. */
    protected File appendExtension(File file, String extension) {
        if (file == null || extension == null || extension.length() == 0) {
            return file;
        }
        String suffix = "." + extension;
        if (file.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
            return file;
        }
        return new File(file.getParentFile(), file.getName() + suffix);
    }

    /** Whether the chosen file may be written: true unless it exists and the user declines to replace it. */
    protected boolean processApprovedFile(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        WmiMessageDialog dialog = new WmiMessageDialog(getResourcePath(), parentFrame);
        dialog.setTitle(getDialogTitle());
        dialog.setMessage(file.getAbsolutePath() + " already exists. Replace it?");
        dialog.setMessageType(105);
        dialog.setOptionType(2);
        return dialog.showDialog() == 2;
    }

    public void approveSelection() {
        if (processApprovedFile(getSelectedFile())) {
            super.approveSelection();
        }
    }
}
