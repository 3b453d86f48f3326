/*
 * Edits an embedded component's file name through a text field with a select button beside it.
 * Pressing the button opens a file chooser that shows only directories and ".msim" files. An
 * approved pick writes its absolute path into both the field and the attribute set. The chooser is
 * static, so one instance with its filter is built on the first press and shared by every editor.
 * getEditorComponent must run before actionPerformed, because actionPerformed writes to nameField
 * and uses myComponent as the dialog's parent.
 */
package com.tallezo.visualmodeling.controller.embeddedcomponents;

import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.MapleFileChooser;
import com.tallezo.worksheet.controller.embeddedcomponents.WmiECPropertiesDialog;
import com.tallezo.worksheet.model.embeddedcomponents.MapleSimECAttributeSet;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

public class FileNameAttributeEditor extends WmiECPropertiesDialog.AbstractAttributeEditor implements ActionListener {
    /**
     * Shared by all editor instances and created lazily in actionPerformed, so its filter and last
     * directory carry over between editors.
     */
    private static JFileChooser chooser;
    private static final String RESOURCE_FILE = "com.tallezo.visualmodeling.controller.embeddedcomponents.resources.VmComponents";
    private static final String SELECT_FILE = "Select_File";
    private static final String FILE_DESCRIPTION = "File_Description";
    
    private static final WmiResourcePackage _resources = WmiResourcePackage.getResourcePackage(RESOURCE_FILE);
    
    /**
     * Assigned only when getEditorComponent first builds the box; it is null before then.
     */
    private JTextField nameField;

    public FileNameAttributeEditor(WmiAttributeSet attributeSet, WmiAttributeKey attribute) {
        super(attributeSet, attribute);
    }

    public JComponent getEditorComponent() {
        // The box is built once, and later calls return the same component with the same field.
        if (myComponent == null) {
            myComponent = Box.createHorizontalBox();
            String fname = ((MapleSimECAttributeSet) mySet).getFileName();
            // A missing file name is shown as an empty field rather than passed as null.
            if (fname == null) {
                fname = "";
            }
            nameField = new JTextField(fname);

            // need a select file button
            JButton selectFile = new JButton(_resources.getStringForKey(SELECT_FILE));
            selectFile.addActionListener(this);

            myComponent.add(nameField);
            myComponent.add(selectFile);
        }

        return myComponent;
    }

    public void actionPerformed(ActionEvent ae) {
        if (chooser == null) {
            chooser = new MapleFileChooser();
            // Turning off the accept-all filter leaves the .msim filter as the only choice in the
            // dialog.
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setFileFilter(new FileFilter() {
            	
            	private final String _description = _resources.getStringForKey(FILE_DESCRIPTION);
            	
                public String getDescription() {
                    return _description;
                }

                public boolean accept(File f) {
                    boolean accepted = false;
                    if (f != null) {
                        // Directories are accepted so the user can navigate into them; files must
                        // match by suffix, and the check is case-sensitive, so "model.MSIM" is
                        // hidden.
                        if (f.isDirectory()) {
                            accepted = true;
                        } else {
                            accepted = f.getAbsolutePath().endsWith(".msim");
                        }
                    }

                    return accepted;
                }
            });
        }

        MapleSimECAttributeSet attribs = (MapleSimECAttributeSet) mySet;
        String fname = attribs.getFileName();
        if (fname != null) {
            // Preselects the currently stored file so the dialog opens at it.
            chooser.setSelectedFile(new File(fname));
        }
        int result = chooser.showOpenDialog(myComponent);
        // The selected file is used only when the dialog was approved.
        File f = chooser.getSelectedFile();
        // On cancel, or with no selection, both the field and the attribute stay unchanged.
        if (result == JFileChooser.APPROVE_OPTION && f != null) {
            String path = f.getAbsolutePath();
            nameField.setText(path);
            attribs.setFileName(path);
        }

    }

}
