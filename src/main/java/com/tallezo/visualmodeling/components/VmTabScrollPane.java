package com.tallezo.visualmodeling.components;

import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.view.VmDocumentView;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JScrollPane;

/**
 * Scroll pane for one document tab. Its horizontal scroll bar (drawn by VmScrollBarUI) carries a
 * tab button at its left end that names the document shown in the pane.
 */
public class VmTabScrollPane extends JScrollPane {

    private static final long serialVersionUID = 1L;

    private AbstractButton _tabButton;
    private boolean _showTabButton = true;

    public VmTabScrollPane() {
        super();
        _tabButton = new JButton();
        _tabButton.setFocusable(false);
        // The scroll bar UI picks the tab button up from this pane, so it is installed once the
        // bars have this pane as their parent.
        getHorizontalScrollBar().setUI(new VmScrollBarUI());
        getVerticalScrollBar().setUI(new VmScrollBarUI());
    }

    /**
     * The tab button, or null while it is hidden.
     */
    public AbstractButton getTabButton() {
        return _showTabButton ? _tabButton : null;
    }

    public void showTabButton(boolean show) {
        if (_showTabButton != show) {
            _showTabButton = show;
            _tabButton.setVisible(show);
            // Reinstall the scroll bar UI so the button is added to or left off the bar.
            getHorizontalScrollBar().setUI(new VmScrollBarUI());
            revalidate();
            repaint();
        }
    }

    /**
     * Labels the tab button with the name of the document shown by the view.
     */
    public void updateTabButtonForView(VmDocumentView view) {
        String label = "";
        if (view != null && view.getModel() instanceof VmDocumentModel) {
            String name = ((VmDocumentModel) view.getModel()).getModelName();
            if (name != null) {
                label = name;
            }
        }
        _tabButton.setText(label);
        _tabButton.setToolTipText(label);
        getHorizontalScrollBar().revalidate();
        getHorizontalScrollBar().repaint();
    }
}
