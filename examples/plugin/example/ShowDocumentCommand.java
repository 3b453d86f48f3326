package example;

import com.tallezo.maplesim.plugin.MapleSimCommand;
import com.tallezo.maplesim.plugin.element.MapleSimDocumentHandle;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

/**
 * The example command, in the Tools menu and on the diagram tool bar: it reads the active
 * document's name and its subsystems through the handles API and shows them.
 */
public class ShowDocumentCommand extends MapleSimCommand {

    public void actionPerformed(ActionEvent e) {
        MapleSimDocumentHandle document = MapleSimDocumentHandle.getActiveDocument();
        String text = document == null ? "No document is open."
                : "Document: " + document.getModelName() + "\nSubsystems: " + document.getSubsystemNames();
        JOptionPane.showMessageDialog(null, text, getName(), JOptionPane.INFORMATION_MESSAGE);
    }
}
