// Stand-in for the framework's composite drop-down button: shows one of several tool buttons;
// clicking it runs that button, and its menu lets the user pick (and run) another one.
package com.tallezo.mathdoc.components;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;

public class WmiCompositeDropDownButton extends WmiDropDownButton {

    private static final long serialVersionUID = 1L;

    private AbstractButton _current;

    public WmiCompositeDropDownButton(AbstractButton[] buttons) {
        for (final AbstractButton button : buttons) {
            JMenuItem item = new JMenuItem(button.getText(), button.getIcon());
            item.setToolTipText(button.getToolTipText());
            item.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setCurrent(button);
                    button.doClick(0);
                }
            });
            getDropDownMenu().add(item);
        }
        if (buttons.length > 0) {
            setCurrent(buttons[0]);
        } else {
            setEnabled(false);
        }
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (_current != null) {
                    _current.doClick(0);
                }
            }
        });
    }

    private void setCurrent(AbstractButton button) {
        _current = button;
        setIcon(button.getIcon());
        setText(button.getIcon() == null ? button.getText() : null);
        setToolTipText(button.getToolTipText());
    }
}
