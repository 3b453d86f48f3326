/*
 * A diagnostics message with text, a location path, optional source paths, a severity and a list
 * of fix actions shown in a popup menu. Messages are kept per document in a static map: addMessage
 * appends, getMessages returns the stored list, and cleanMessages removes one kind of message and
 * drops the document's entry once it is empty. revalidateDiagnosticsPanel rebuilds the diagnostics
 * panel from the document and may open it.
 */
package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDiagnosticsPanel;
import com.tallezo.visualmodeling.components.VmDocumentPanel;
import com.tallezo.visualmodeling.components.VmMainViewDisplayControl;
import com.tallezo.visualmodeling.components.VmModelTray;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenu;
import javax.swing.JPopupMenu;

public class VmDiagnosticsMessage {

    private static final String DEFAULT_CATEGORY = "Model_Construction";
    
    /**
     * Lists keyed by document; cleanMessages removes a key as soon as its list becomes empty.
     */
    protected static Map<VmDocumentModel, List<VmDiagnosticsMessage>> _messages = new HashMap<VmDocumentModel, List<VmDiagnosticsMessage>>();
    
    public static enum Severity {Info, Warning, Error};

    private String _message;
    private String _location;
    private Severity _severity;

    private String[] _sources;
    private List<VmDiagnosticFix> _fixes;
    
    /**
     * A new message starts as a Warning with a copy fix built from its text already attached, so
     * createPopup has at least that entry.
     */
    protected VmDiagnosticsMessage(String message, String location) {
        _message = message;
        _location = location;
        _fixes = null;
        _severity = Severity.Warning;
        
        addFix(new VmCopyDiagnosticsMessageFix(_message));
    }

    public String toString() {
        return getMessage();
    }

    public String getMessage() {
        return _message;
    }

    public String getLocation() {
        return _location;
    }

    public String[] getSources() {
        return _sources;
    }

    protected void setSources(String[] sources) {
        _sources = sources;
    }

    public Severity getSeverity() {
        return _severity;
    }
    
    public void setSeverity(Severity severity) {
        _severity = severity;
    }
    
    /**
     * Here always false; cleanMessages compares this flag, so a clean with engineDiagnostics false
     * removes messages of this class.
     */
    public boolean isEngineDiagnostics() {
        return false;
    }
    
    public String getMessageCategory() {
        return DEFAULT_CATEGORY;
    }
    
    public void addFix(VmDiagnosticFix fix) {
        if( fix != null ) {
            if( _fixes == null ) {
                _fixes = new ArrayList<VmDiagnosticFix>();
            }
            _fixes.add(fix);
        }
    }
    
    /**
     * Each fix becomes an entry in a JMenu whose popup menu is returned; null is returned when
     * there are no fixes.
     */
    public JPopupMenu createPopup() {
        JPopupMenu popup = null;
        if( (_fixes != null) && (_fixes.size() > 0) ) {
            JMenu menu = new JMenu();
            for (VmDiagnosticFix fix : _fixes) {
                menu.add(fix);
            }
            popup = menu.getPopupMenu();
        }
        
        return popup;
    }

    public static void cleanMessages(VmDocumentModel document, boolean engineDiagnostics) {
        List<VmDiagnosticsMessage> messages = _messages.get(document);
        if( messages != null ) {
            // Iterates backwards so remove(i) does not shift entries still to be visited.
            for( int i=messages.size()-1; i>=0; i-- ) {
                VmDiagnosticsMessage message = messages.get(i);
                if( message.isEngineDiagnostics() == engineDiagnostics ) {
                    messages.remove(i);
                }
            }
            if( messages.size() == 0 ) {
                _messages.remove(document);
            }
        }

    }

    /**
     * Creates the document's list on first use. Duplicate text is not checked, so each call adds a
     * new message; it is returned so the caller can set its sources, severity and fixes.
     */
    public static VmDiagnosticsMessage addMessage(VmDocumentModel document, String message, String location) {
        List<VmDiagnosticsMessage> messages = _messages.get(document);
        if( messages == null ) {
            messages = new ArrayList<VmDiagnosticsMessage>();
            _messages.put(document, messages);
        }
        VmDiagnosticsMessage diagnostic = new VmDiagnosticsMessage(message, location);
        messages.add(diagnostic);
        
        return diagnostic;
    }

    /**
     * Null for a null document or one with no messages; the list returned is the one in the map,
     * so changes to it change the stored messages.
     */
    public static List<VmDiagnosticsMessage> getMessages(VmDocumentModel document) {
        List<VmDiagnosticsMessage> retVal = null;
        
        if( document != null ) {
            retVal = _messages.get(document);
        }
    
        return retVal;
    }
    
    public static void revalidateDiagnosticsPanel(VmDocumentModel document) {
        revalidateDiagnosticsPanel(document, true);
    }
    
    /**
     * With showIssues true the panel is opened for warnings or errors; with false only errors open
     * it. Nothing happens when the diagnostics panel cannot be reached.
     */
    public static void revalidateDiagnosticsPanel(VmDocumentModel document, boolean showIssues) {
        VmDiagnosticsPanel diagnosticsPanel = getDiagnosticsPanel();
        if( diagnosticsPanel != null ) {
            diagnosticsPanel.rebuild(document);
            
            VmMainViewDisplayControl controlPanel = VisualModelerFrameWindow.getControlAndStatusPanel();
            if (controlPanel != null) {
                if (showIssues) {
                    if  (controlPanel.hasDiagnosticWarnings() || controlPanel.hasDiagnosticErrors()) {
                        // open error panel
                        controlPanel.showDiagnostics();
                    }
                } else if (controlPanel.hasDiagnosticErrors()) {
                    // open error panel
                    controlPanel.showDiagnostics();
                }
            }
                
        }
    }

    /**
     * Null when the document panel or its model tray is not available.
     */
    protected static VmDiagnosticsPanel getDiagnosticsPanel() {
        VmDiagnosticsPanel diagnosticsPanel = null;
        
        VmDocumentPanel documentPanel = VisualModelerFrameWindow.getDocumentPanel();
        if( documentPanel != null ) {
            VmModelTray modelTray = documentPanel.getModelTray();
            if( modelTray != null ) {
                diagnosticsPanel = modelTray.getDiagnosticsPanel();
            } 
        }
        return diagnosticsPanel;
    }
}
