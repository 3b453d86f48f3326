package com.tallezo.visualmodeling.components;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane that reports the start and end of divider drags to its listeners, and whose
 * divider dragging can be switched off.
 */
public class VmSplitPane extends JSplitPane {

    private static final long serialVersionUID = 1L;

    private List<DividerListener> _dividerListeners = new ArrayList<DividerListener>();
    private boolean _dragEnabled = true;

    public VmSplitPane(int orientation, boolean continuousLayout) {
        super(orientation, continuousLayout);
        setUI(new VmSplitPaneUI());
    }

    @Override
    public void updateUI() {
        // Keep the drag-reporting UI when the look and feel changes.
        if (getUI() instanceof VmSplitPaneUI) {
            setUI(new VmSplitPaneUI());
        } else {
            super.updateUI();
        }
    }

    public void addDividerListener(DividerListener listener) {
        _dividerListeners.add(listener);
    }

    /**
     * When disabled the divider cannot be dragged; setDividerLocation still moves it.
     */
    public void setDragEnabled(boolean enabled) {
        _dragEnabled = enabled;
    }

    @Override
    public JComponent getRightComponent() {
        Component right = super.getRightComponent();
        return (right instanceof JComponent) ? (JComponent) right : null;
    }

    private void fireDragStarted() {
        for (DividerListener listener : new ArrayList<DividerListener>(_dividerListeners)) {
            listener.dragStarted();
        }
    }

    private void fireDragComplete() {
        for (DividerListener listener : new ArrayList<DividerListener>(_dividerListeners)) {
            listener.dragComplete();
        }
    }

    /**
     * Notified when the user starts and finishes dragging the divider.
     */
    public interface DividerListener {
        void dragStarted();

        void dragComplete();
    }

    private class VmSplitPaneUI extends BasicSplitPaneUI {
        @Override
        protected void startDragging() {
            if (_dragEnabled) {
                super.startDragging();
                fireDragStarted();
            }
        }

        @Override
        protected void dragDividerTo(int location) {
            if (_dragEnabled) {
                super.dragDividerTo(location);
            }
        }

        @Override
        protected void finishDraggingTo(int location) {
            if (_dragEnabled) {
                super.finishDraggingTo(location);
                fireDragComplete();
            }
        }
    }
}
