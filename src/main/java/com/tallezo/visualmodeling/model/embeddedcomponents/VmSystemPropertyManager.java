/*
 * Exposes the whole simulation document as Modelica code and lets new code be written back.
 * getProperty exports the document into a string DAG under the read lock with console logging off,
 * returning null if there is no document or the export fails. setProperty accepts a String or a
 * string DAG, resets the component's simulation model on the calling thread, then starts a
 * separate thread that stores the code, clears the file name and updates the document under write
 * and update locks. setProperty returns true as soon as the code is accepted, before that thread
 * has run.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.components.VmConsolePanel;
import com.tallezo.visualmodeling.controller.file.VmExportModelica;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.worksheet.model.embeddedcomponents.MapleSimECAttributeSet;

import java.io.IOException;
import java.io.StringWriter;

public class VmSystemPropertyManager implements WmiPropertyManager {

    /**
     * Component whose simulation document is exported and whose attributes receive new code;
     * assigned once in the constructor.
     */
    private MapleSimECModel _model;

    public VmSystemPropertyManager(MapleSimECModel model) {
        this._model = model;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
     */
    public Object getProperty() throws WmiPropertyException, WmiNoReadAccessException {
        Dag dag = null;
        VmDocumentModel docModel = this._model.getSimulationModel();
        
        if (docModel != null) {
            WmiModelLock.readLock(docModel, true);
            try {
                StringWriter writer = new StringWriter();
                
                // get Modelica code for document
                VmConsolePanel.turnLoggingOff();
                // Exports the whole document under its own model name into the in-memory writer;
                // the string is built only after the export returns.
                VmExportModelica.saveMODocument(docModel, docModel.getModelName(), writer, true, false);
                String modelicaCode = writer.toString();
                
                dag = DagUtil.createStringDag(modelicaCode);
                
                
            } catch (IOException e) {
                // Logged and swallowed, so getProperty returns null instead of throwing.
                WmiErrorLog.log(e);
            } finally {
                // Runs on every path so a failed export cannot leave console logging off.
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
        boolean isOK = false;
        
        String modelicaCode = null;
        
        // A String is used as is; a Dag only if it passes the type check below; null or any other
        // type leaves modelicaCode null and returns false.
        if (value instanceof String) {
            modelicaCode = (String) value;
        } else if (value instanceof Dag) {
            Dag dag = (Dag) value;
            
            // string dag (type 7)
            if (dag.getType() == 7) {
                modelicaCode = dag.getData();
            }
        }
        
        if (modelicaCode != null) {
            isOK = true;
            // Runs synchronously before the worker starts, so the old simulation model is dropped
            // even if storing the code later fails.
            _model.resetSimulationModel();
            // Final copies are needed because the anonymous Runnable can capture only final
            // locals.
            final MapleSimECModel thisModel = _model;
            final String modelicaCodeFinal = modelicaCode;
            Runnable task = new Runnable() {
                public void run() {
                    // The cast requires the component to also be a WmiModel; otherwise
                    // ClassCastException is thrown on the worker thread, not to the caller.
                    WmiModel model = (WmiModel)thisModel;
                    // Write then update lock are taken before any attribute changes and released
                    // in reverse order in finally.
                    WmiModelLock.writeLock(model, true);
                    WmiModelLock.updateLock(model, true);
                    try {
                        model.addAttribute(MapleSimECAttributeSet.MODELICA_KEY, modelicaCodeFinal);
                        model.addAttribute(MapleSimECAttributeSet.FILENAME_KEY, null);
                        
                        // update the document with the changes
                        model.getDocument().update(null);

                    } catch (WmiNoUpdateAccessException e) {
                        // Lock failures are only logged on the worker thread; the caller has
                        // already been told true.
                        WmiErrorLog.log(e);
                    } catch (WmiNoWriteAccessException e) {
                        WmiErrorLog.log(e);
                    } finally {
                        WmiModelLock.updateUnlock(model);
                        WmiModelLock.writeUnlock(model);
                    }
                }
            }; 

            // setProperty does not wait for this thread, so a read right after may run before the
            // new code is stored.
            new Thread(task, "Flatten Modelica").start();
        }
        
        return isOK;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
     */
    public boolean resetProperty() throws WmiPropertyException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }

}
