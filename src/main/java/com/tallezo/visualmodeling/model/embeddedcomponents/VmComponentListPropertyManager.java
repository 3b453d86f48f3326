/*
 * Exposes the components of the linked simulation model as a read-only property: a list Dag of
 * strings. getProperty holds the document's read lock while it copies the strings returned by
 * MapleSimECUtils.getComponents into the list, and releases the lock in a finally block;
 * setProperty and resetProperty change nothing and return false.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.connection.MapleSimECUtils;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.util.Iterator;
import java.util.Set;

/**
 * This class encapsulates the property manager for getting components out of the current
 * simulation model.
 * 
 */
public class VmComponentListPropertyManager implements WmiPropertyManager {
    
    // the maplesim model that this property manager belongs to
    private MapleSimECModel _model;
    
    public VmComponentListPropertyManager(MapleSimECModel sim) {
        super();
        _model = sim;
    }
    
    /*
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
     */
    public Object getProperty() throws WmiNoReadAccessException {
        // Stays null, and is returned as null, when there is no simulation model, when the
        // component set is null or empty, or when read access fails.
        Dag dag = null;
        VmDocumentModel document = _model.getSimulationModel();
        if (document == null) {
            return dag;
        }
        // Locking before the try means the finally block's readUnlock runs only once this lock has
        // been taken.
        WmiModelLock.readLock(document, true);
        try {
            Set components = MapleSimECUtils.getComponents(document);
            if (components != null && components.size() > 0){
                // The array is sized from the set, and i follows the set's iteration order, so a
                // set of three strings yields a three-element list in that order.
                Dag[] functions = new Dag[components.size()];
                int i = 0;
                for (Iterator iter = components.iterator(); iter.hasNext();) {
                    String component = (String) iter.next();
                    functions[i++] = DagUtil.createStringDag(component);
                }
                dag = DagUtil.createListDag(functions);
            }
        } catch (WmiNoReadAccessException e) {
            // A read failure is only logged, so the caller receives null rather than an exception.
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.readUnlock(document);
        }
        
        return dag;
    }
    
    /*
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
     */
    public boolean resetProperty() throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        return false;
    }
    
    /*
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
     */
    public boolean setProperty(Object data) throws WmiNoReadAccessException,
    WmiNoWriteAccessException {
        // Not writable
        return false;
    }
}
