/*
 * Shows a message dialog with an extra panel underneath. The panel holds a don't-bug-me toggle and
 * a width-limited label, and the toggle is wired to a VmDontBugMeDelegate for the given tag.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.worksheet.dialog.WmiDontBugMeDelegate;
import com.tallezo.worksheet.dialog.WmiDontBugMeDialog;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class VmDontBugMeDialog extends WmiDontBugMeDialog
{
    private static final long serialVersionUID = 578694480349313371L;

    public VmDontBugMeDialog(String aTag, String aMessage, JFrame frame)
    {
        super(aMessage,frame);
        // The delegate must be set before the panel is built, because createDontBugMePanel passes
        // the toggle to it.
        delegate = new VmDontBugMeDelegate(aTag);
        setSupplimentaryPanel(createDontBugMePanel());
    }


    protected JPanel createDontBugMePanel()
    {
        JPanel subPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        // The delegate receives the toggle so it can read the user's choice from it.
        AbstractButton toggle = WmiDontBugMeDelegate.createDontBugMeButton();
        delegate.setToggleButton(toggle);
        subPanel.add(toggle, gbc);
        gbc.gridy += 1;
        // The label goes in the second row, 4 pixels below the toggle and indented 25 pixels so it
        // lines up under the toggle's text.
        gbc.insets = new Insets(4, 25, 0, 0);
        JLabel dontPromptYouAgainLabel = new JLabel();
        
        // Keeps the label's width between 290 and 300 pixels.
        applyTextSizeConstraint(dontPromptYouAgainLabel,
            300, //max width for the label
            290); //min width for the label
        subPanel.add(dontPromptYouAgainLabel, gbc);
        return subPanel;
    }
}
