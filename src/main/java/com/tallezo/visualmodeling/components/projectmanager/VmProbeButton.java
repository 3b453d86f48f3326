package com.tallezo.visualmodeling.components.projectmanager;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.VmButton;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmProbeModel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Button of the probes palette for one probe. It is labelled with the probe name and the
 * subsystem the probe is in (the root label for the top level).
 */
public class VmProbeButton extends VmProjectManagerPaletteButton {

    private static final long serialVersionUID = 1L;
    private static final String RESOURCE_USER_POPUP_KEY = "Probes-Palette-Popup";

    private VmProbeModel _probe;
    private boolean _reversed;

    public VmProbeButton(VmProbeModel probe, VmDockPanel dockPanel, String rootLabel) throws WmiNoReadAccessException {
        // The button takes its text from the probe name and no library, icon or key.
        super((VmModelicaLibrary) null, probe.getProbeName(), null, null);
        _probe = probe;
        _inspector = dockPanel.getProbeInspector();
        String context = probe.getContext();
        // A probe with no subsystem gets the root label as its tooltip.
        if (context == null || context.length() == 0) {
            context = rootLabel;
        }
        ProbeInfo info = probe.getProbeInfo();
        // A probe without probe info counts as not reversed.
        _reversed = (info != null) && info.isReversed();
        initializeButton(probe.getProbeName(), dockPanel);
        setToolTipText(context);
    }

    public VmProbeModel getProbe() {
        return _probe;
    }

    public boolean isReversed() {
        return _reversed;
    }

    /**
     * Records that the probe's direction was reversed, so the button shows the new state.
     */
    public void setReversed(boolean reversed) {
        _reversed = reversed;
        repaint();
    }

    @Override
    public PaletteButtonUI createButtonUI() {
        // The UI is created once and reused on later calls.
        if (customButtonUI == null) {
            customButtonUI = new ProbeButtonUI();
        }
        return customButtonUI;
    }

    @Override
    protected void configureButton(BufferedImage icon) {
        addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                selectButtonInPalette(VmProbeButton.this, evt, false);
            }
        });
    }

    /**
     * Called when the button is clicked. Does nothing when invoked for a context menu popup on an
     * already selected button, so the popup acts on the current selection.
     */
    @Override
    protected void selectButtonInPalette(VmProjectManagerPaletteButton button, ActionEvent e, boolean popup) {
        // A right-click on a selected button leaves the selection alone, so the menu acts on all
        // selected probes.
        if (popup && VmProbesPalette.isButtonSelected(button)) {
            return;
        }
        VmProbesPalette palette = getProbesPalette();
        int index = (palette != null) ? palette.getButtonIndex(((VmProbeButton) button).getProbe()) : -1;

        // Saving first applies a pending name edit of the probe shown before, before the inspector
        // is refilled.
        if (_dockPanel.getCurrentInspectorComponent() == _dockPanel.getProbeInspector()) {
            _dockPanel.getProbeInspector().saveProbe();
        } else {
            _dockPanel.showInspector("Probe");
        }
        if (palette != null && index >= 0) {
            // The toggle modifier is Meta on macOS and Ctrl elsewhere; Shift extends the range on
            // every platform.
            int modifyingKey = RuntimePlatform.isMac() ? InputEvent.META_MASK : InputEvent.CTRL_MASK;
            palette.selectProbe(index, (e.getModifiers() & modifyingKey) > 0, (e.getModifiers() & InputEvent.SHIFT_MASK) > 0);
            palette.repaint();
        }
        ((VmProbeInspector) _inspector).populateInspector(_probe);
    }

    @Override
    protected void popupContextMenu(java.awt.event.MouseEvent e) {
        List<VmProbeButton> selected = VmProbesPalette.getSelectedButtons();
        // The popup selects the clicked button only when at most one probe is selected. The
        // synthetic event has no modifiers, so it acts as a plain click.
        if (com.tallezo.mathdoc.controller.WmiMouseInputAdapter.isPopupTrigger(e) && selected.size() <= 1) {
            selectButtonInPalette(this, new ActionEvent(this, 0, ""), true);
        }
        super.popupContextMenu(e);
    }

    private static VmProbesPalette getProbesPalette() {
        VmProjectManagerPaletteStackPanel panel = _dockPanel.getProjectPaletteStackPanel();
        VmProbesPalette palette = null;
        if (panel != null) {
            palette = (VmProbesPalette) panel.getPaletteOfType(VmProbesPalette.class);
        }
        return palette;
    }

    @Override
    protected String getPopupKey() {
        return RESOURCE_USER_POPUP_KEY;
    }

    public static class ProbeButtonUI extends VmProjectManagerPaletteButton.PaletteButtonUI {
        @Override
        public boolean highlight(VmButton button) {
            boolean highlight = false;
            // Nothing is highlighted when the probes palette is not in the dock panel.
            if (getProbesPalette() != null) {
                highlight = VmProbesPalette.isButtonSelected((VmProjectManagerPaletteButton) button);
            }
            return highlight;
        }
    }
}
