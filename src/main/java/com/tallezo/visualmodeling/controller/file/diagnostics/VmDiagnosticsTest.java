/*
 * Base class and shared registry for diagnostic checks run over a whole document. Checks register
 * into static lists, and the overridable hooks do nothing by default. runDiagnostics resets the
 * subsystem checks, clears non-engine messages, visits every non-library submodel together with
 * each icon and connection on its canvas, then lets the subsystem checks report findings that span
 * several objects and finally refreshes the diagnostics panel.
 */
package com.tallezo.visualmodeling.controller.file.diagnostics;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.List;

public class VmDiagnosticsTest {

    private static final String RESOURCES = "com.tallezo.visualmodeling.controller.file.diagnostics.resources.Diagnostics";
    /**
     * Loaded on the first getResource call and reused afterwards.
     */
    private static WmiResourcePackage resourcePkg = null;
    
    private static List<VmDiagnosticsTest> _subsystemTests = new ArrayList<VmDiagnosticsTest>();
    private static List<VmDiagnosticsTest> _componentTests = new ArrayList<VmDiagnosticsTest>();
    private static List<VmDiagnosticsTest> _connectorTests = new ArrayList<VmDiagnosticsTest>();
    
    /**
     * While false, runDiagnostics activates the three built-in checks before running.
     */
    private static boolean _init = false;
    
    protected void runSubsystemTest(VmSubmodel subsystem) throws WmiNoReadAccessException {
        // subclasses should implement this to report unique issues and mark the effected components
    }
    
    protected void runComponentTest(VmIconModel component) throws WmiNoReadAccessException {
        // subclasses should implement this to report unique issues and mark the effected components
    }
    
    protected void runConnectionTest(VmConnectionModel connection) throws WmiNoReadAccessException {
        // subclasses should implement this to report unique issues and mark the effected connections
    }

    protected void processResults(VmDocumentModel document) throws WmiNoReadAccessException {
        // subclasses should implement this to report issues that are found across multiple objects together
    }
    
    /**
     * Called on each subsystem check at the start of every full run, before any submodel is
     * visited.
     */
    protected void reinitialize(VmDocumentModel document) throws WmiNoReadAccessException {
        // subclasses can implement this to reset cached values
    }
    
    /**
     * Falls back to the key itself when the resource package has no string for it, so a label is
     * never null; args are passed along with the key.
     */
    public static String getResource(String key, String[] args) {
        if( resourcePkg == null ) {
            resourcePkg = WmiResourcePackage.getResourcePackage(RESOURCES);
        }
        String label = resourcePkg.getStringForKey(key, args);
        if( label == null ) {
            label = key;
        }
        return label;
    }
    
    /**
     * Synchronized on the class, so two runs cannot interleave over the shared check lists and
     * message map. Order matters: checks are reset and old non-engine messages removed before the
     * new findings are reported.
     */
    public synchronized static void runDiagnostics(VmDocumentModel docModel) throws WmiNoReadAccessException {
        if( !_init ) {
            // make sure we have registered the main published tests
            VmDuplicateModelTest.activateTest();
            VmDanglingConnectionTest.activateTest();
            VmInvalidOverrideTest.activateTest();
        }

        for (VmDiagnosticsTest test : _subsystemTests) {
            test.reinitialize(docModel);
        }
        
        // Passing false removes only non-engine messages; engine messages survive the run.
        VmDiagnosticsMessage.cleanMessages(docModel, false);
        
        int childCount = docModel.getChildCount();
        for( int i=0; i<childCount; i++ ) {
            WmiModel child = docModel.getChild(i);
            if( child instanceof VmSubmodel ) {
                VmSubmodel submodel = (VmSubmodel) child;
                // Library submodels are skipped; every other submodel is visited separately, so
                // nested subsystems are reached through this loop rather than by descent.
                if( !submodel.isLibrary() ) {
                    runDiagnostics(submodel);
                }
            }
        }
        
        // Runs only after every submodel has been visited, so a check can report findings that
        // need the whole document.
        for (VmDiagnosticsTest test : _subsystemTests) {
            test.processResults(docModel);
        }

        // update the diagnostics pane
        VmDiagnosticsMessage.revalidateDiagnosticsPanel(docModel);

    }
    
    /**
     * Subsystem checks see the submodel first, then each direct child of its canvas is handed to
     * the checks; children that are neither icons nor connections are ignored.
     */
    protected static void runDiagnostics(VmSubmodel subsystem) throws WmiNoReadAccessException {
        for (VmDiagnosticsTest test : _subsystemTests) {
            test.runSubsystemTest(subsystem);
        }

        VmDiagramModel canvas = subsystem.getDiagramCanvas();
        
        int childCount = canvas.getChildCount();
        for( int i=0; i<childCount; i++ ) {
            WmiModel child = canvas.getChild(i);
            if( child instanceof VmIconModel ) {
                VmIconModel component = (VmIconModel) child;
                for (VmDiagnosticsTest test : _componentTests) {
                    test.runComponentTest(component);
                }
            } else if( child instanceof VmConnectionModel ) {
                VmConnectionModel connection = (VmConnectionModel) child;
                for (VmDiagnosticsTest test : _componentTests) {
                    test.runConnectionTest(connection);
                }
            }
        }
    }
    
    /**
     * Registration only appends, so a test added twice runs twice per visit.
     */
    protected static void addSubsystemTest(VmDiagnosticsTest test) {
        _subsystemTests.add(test);
    }
    
    protected static void addComponentTest(VmDiagnosticsTest test) {
        _componentTests.add(test);
    }
    
    protected static void addConnectorTest(VmDiagnosticsTest test) {
        _connectorTests.add(test);
    }

}
