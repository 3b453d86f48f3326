/*
 * Holds the console, help and diagnostics panels as cards in a CardLayout and starts on the
 * console. Each show method flips to its card and then asks the frame window to reveal the tray.
 * The background is darkened to 90% of the panel's default colour.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Panel that switches between the console, help and diagnostics pages.
 */
public class VmModelTray extends JPanel {

    private static final long serialVersionUID = -8391366999253086786L;
    public static final int PREFERRED_TRAY_HEIGHT = 180;

    private static final String CONSOLE_PAGE = "Console";
    private static final String HELP_PAGE = "Help";
    private static final String DIAGNOSTICS_PAGE = "Diagnostics";
    public static final String RESOURCES = "com/tallezo/visualmodeling/components/resources/Components";
    
    private VmConsolePanel _consolePanel;
    private VmHelpPanel _helpPanel;
    private VmDiagnosticsPanel _diagnosticsPanel;
    private CardLayout _layoutManager;

    public VmModelTray() {
        super();
        Color color = this.getBackground();

        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();
        // Each channel is scaled and truncated; for example a red of 238 becomes (int)214.2 = 214.
        this.setBackground(
                        new Color((int)(.9 * r), (int)(.9 * g), (int) (.9 * b)) );
        
        this.configureTray();
        // A zero minimum size lets an enclosing layout shrink the tray all the way down.
        this.setMinimumSize(new Dimension(0,0));
    }

    protected void configureTray() {
        _layoutManager = new CardLayout();
        this.setLayout(_layoutManager);
        
        _consolePanel = new VmConsolePanel();
        this.add(_consolePanel, CONSOLE_PAGE);
        
        // The help panel comes from the shared getInstance() instead of being created per tray.
        _helpPanel = VmHelpPanel.getInstance();
        this.add(_helpPanel, HELP_PAGE);
        
        _diagnosticsPanel = new VmDiagnosticsPanel();
        this.add(_diagnosticsPanel, DIAGNOSTICS_PAGE);
        _layoutManager.show(this, CONSOLE_PAGE);
    }
    
    public VmConsolePanel getConsolePanel() {
        return _consolePanel;
    }    
    
    public VmDiagnosticsPanel getDiagnosticsPanel() {
        return _diagnosticsPanel;
    }
    
    public void releaseDocument(VmDocumentView document) {
    }
    
    public void setActiveDocument(VmDocumentView document) {
    }
    
    /**
     * Always returns null, so callers must cope with there being no active button.
     */
    public TrayButton getActiveButton() {
        return null;
    }
    
    /**
     * The card is switched before the tray is revealed, so the tray opens on the requested page.
     */
    public void showConsole() {
        _layoutManager.show(this, CONSOLE_PAGE);
        VisualModelerFrameWindow.showModelTray();
    }
    
    public void showHelp(){
        _layoutManager.show(this, HELP_PAGE);
        VisualModelerFrameWindow.showModelTray();
    }
    
    public void showDiagnostics(){
        _layoutManager.show(this, DIAGNOSTICS_PAGE);
        VisualModelerFrameWindow.showModelTray();
    }
    
}
