/*
 * Answers reads of a subsystem property in one of two modes, both under the document's read lock.
 * With no active subsystem name it returns a list DAG of the subsystem names the component
 * reports. With one, it scans the document's children from index 1 for the first submodel that did
 * not come from the library and whose model name equals that name, collects its unprotected
 * connector icons as name pairs, exports Modelica code for that child with console logging
 * switched off, and returns both as a two-element list. Console logging is switched back on and
 * the lock released in finally on every path.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.controller.file.VmExportModelica;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Manages access to the Subsystem property of an {@link MapleSimECModel}.
 * 
 */
public class VmSubsystemPropertyManager implements WmiPropertyManager {

    /**
     * Component that supplies the simulation document, the active subsystem name and the subsystem
     * names; assigned once in the constructor.
     */
    private MapleSimECModel _model;

    /**
     * Constructor.
     * 
     * @param model model whose subsystem property should be managed
     */
    public VmSubsystemPropertyManager(MapleSimECModel model) {
        this._model = model;
    }

    private static final boolean ENABLE_DEBUG_PRINT = false;

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
     */
    public Object getProperty() throws WmiPropertyException, WmiNoReadAccessException {
        // Stays null when there is no document, when no child matches the active name, or when the
        // export fails.
        Dag dag = null;
        VmDocumentModel docModel = this._model.getSimulationModel();
        
        if (docModel != null) {
            WmiModelLock.readLock(docModel, true);
            try {
                String fullName = _model.getActiveSubsystem();
                
                // A null or empty active name selects the names mode; anything else must match a
                // submodel's model name exactly.
                if (fullName == null || fullName.length() == 0) {
                    
                    // Elements are cast to String below, so the list must hold only strings; an
                    // empty list gives an empty list DAG, not null.
                    List subsystemModelNames = _model.getSubsystemNames(docModel);
                    
                    Dag nameDags[] = new Dag[subsystemModelNames.size()];
                    for (int i = 0; i < nameDags.length; i++) {
                        String name = (String) subsystemModelNames.get(i);
                        nameDags[i] = DagUtil.createStringDag(name);
                    }
                    
                    // if no subsystem is active, just return top-level subsystem
                    // names.
                    dag = DagUtil.createListDag(nameDags);
                } else {
                    
                    // Starts at index 1, so child 0 is never examined; the index i of the match is
                    // later handed to the exporter.
                    for (int i = 1; i < docModel.getChildCount(); i++) {
                        
                        WmiModel child = docModel.getChild(i);
                        
                        if (child instanceof VmSubmodel) {
                            
                            VmSubmodel submodelModel = (VmSubmodel) child;
                            WmiAttributeSet atts = submodelModel.getAttributesForRead();
                            
                            // Library-sourced submodels are skipped even when their name matches,
                            // so only submodels of this document can be exported.
                            if (atts instanceof VmSubmodel.VmSubmodelAttributeSet) {
                                if (((VmSubmodel.VmSubmodelAttributeSet) atts).isLibrary()) {
                                    // if this model came from the library, don't use
                                    // it here.
                                    continue;
                                }
                            }
                            
                            // Exact, case-sensitive match; with the break at the end of the loop
                            // body, only the first matching child is used.
                            if (!submodelModel.getModelName().equals(fullName)) {
                                continue;
                            }
                            
                            // first get the input/output variable information:
                            
                            List iodata = new ArrayList();
                            
                            VmDiagramModel diagramModel = submodelModel.getDiagramCanvas();
                            
                            for (int j = 0; j < diagramModel.getChildCount(); j++) {
                                WmiModel diagramChild = diagramModel.getChild(j);
                                
                                if (diagramChild instanceof VmIconModel) {
                                    VmIconModel iconModel = (VmIconModel) diagramChild;
                                    // The cast assumes every icon's attribute set is a
                                    // VmIconAttributeSet; any other set would throw
                                    // ClassCastException.
                                    VmIconModel.VmIconAttributeSet iatts = (VmIconModel.VmIconAttributeSet) iconModel.getAttributesForRead();
                                    
                                    // Only connector icons that are not protected are listed, each
                                    // as [component name, model name of the icon's submodel], in
                                    // diagram child order.
                                    if (!iatts.isProtected() && iconModel.isConnector()) {
                                        String name = iconModel.getComponentName();
                                        String subsystemName = iconModel.getSubmodel().getModelName();
                                        
                                        Dag nameDag = DagUtil.createStringDag(name);
                                        Dag subsystemNameDag = DagUtil.createStringDag(subsystemName);
                                        
                                        Dag tupleDag = DagUtil.createListDag(new Dag[] { nameDag, subsystemNameDag });
                                        
                                        iodata.add(tupleDag);
                                    }
                                }
                            }
                            
                            // Copies the pairs in collection order into the array the list DAG
                            // needs.
                            Dag[] ioarray = new Dag[iodata.size()];
                            
                            for (int j = 0; j < ioarray.length; j++) {
                                ioarray[j] = (Dag) iodata.get(j);
                            }
                            
                            Dag ioDag = DagUtil.createListDag(ioarray);
                            
                            StringWriter writer = new StringWriter();
                            // Logging stays off until the finally block turns it back on, which
                            // also happens in the names mode where it was never turned off.
                            VmConsolePanel.turnLoggingOff();
                            // Passes the child index i found by the scan so the export is tied to
                            // the matched child.
                            VmExportModelica.saveMODocument(docModel, docModel.getModelName(), writer, true, true, i,
                                                            null, null);
                            String modelicaCode = writer.toString();
                            Dag codeDag = DagUtil.createStringDag(modelicaCode);
    
                            // Result shape: [[[name, subsystem], ...], code], where the first list
                            // is empty when the submodel has no qualifying connectors.
                            dag = DagUtil.createListDag(new Dag[] { ioDag, codeDag });
                            break;
                        }
                    }
                }
            } catch (IOException e) {
                // The failure is only printed; dag is still null because it is assigned after the
                // export succeeds.
                e.printStackTrace();
            } finally {
                VmConsolePanel.turnLoggingOn();
                WmiModelLock.readUnlock(docModel);
            }
        }
        
        return dag;

    }
    
    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
     */
    public boolean setProperty(Object value) throws WmiBadPropertyValueException, WmiNoReadAccessException, WmiNoWriteAccessException {
        
        return true;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
     */
    public boolean resetProperty() throws WmiPropertyException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }

}
