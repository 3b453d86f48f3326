// Stand-in for the worksheet's font combo box renderer: shows each font family in its own font.
package com.tallezo.worksheet.controller.format;

import java.awt.Component;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class WmiFontComboBoxRenderer extends DefaultListCellRenderer {
    private static final long serialVersionUID = 1L;
    private static Set<String> families;

    public WmiFontComboBoxRenderer() {
    }

    private static synchronized Set<String> families() {
        if (families == null) {
            families = new HashSet<String>(Arrays.asList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()));
        }
        return families;
    }

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        Font base = list.getFont();
        if (value != null && families().contains(value.toString())) {
            c.setFont(new Font(value.toString(), Font.PLAIN, base.getSize()));
        } else {
            c.setFont(base);
        }
        return c;
    }
}
