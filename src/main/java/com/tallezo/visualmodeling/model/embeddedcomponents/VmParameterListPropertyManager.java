/*
 * Answers reads of a parameter-list property by turning the parameter names of the component's
 * simulation document into a list DAG of string DAGs; set and reset return false. getProperty
 * returns null without locking when there is no document. Otherwise it holds the document's read
 * lock while the parameter set is copied, in the set's iteration order, into the list.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.connection.MapleSimECUtils;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.util.Iterator;
import java.util.Set;

public class VmParameterListPropertyManager implements WmiPropertyManager {

    /**
     * Component whose simulation document supplies the parameters; assigned once in the
     * constructor.
     */
    private MapleSimECModel _model;

    public VmParameterListPropertyManager(MapleSimECModel model) {
        this._model = model;
    }

    /**
     * Retrieves parameter list from the model containing this component
     * 
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
     */
    public Object getProperty() throws WmiPropertyException, WmiNoReadAccessException {
        Dag dag = null;
        VmDocumentModel docModel = this._model.getSimulationModel();
        
        // As in the other managers the document model is checked for null before locking.
        // The lock is released in finally on every path.
        if (docModel == null) {
            return dag;
        }
        WmiModelLock.readLock(docModel, true);
        try {
            Set parameterSet = MapleSimECUtils.getParameters(this._model.getSimulationModel());
            // A null or empty set leaves dag null, so callers get null and never an empty list
            // DAG.
            if(parameterSet != null && parameterSet.size() > 0) {
                // The array is sized from the set and filled by a running index, so each set
                // element takes exactly one slot.
                Dag parameters[] = new Dag[parameterSet.size()];
                Iterator iter = parameterSet.iterator();
                int index = 0;
                
                while (iter.hasNext()) {
                    // Each element is cast to String; any element of another type would throw
                    // ClassCastException, which the catch below does not handle.
                    String parameterString = (String)iter.next();
                    parameters[index++] = DagUtil.createStringDag(parameterString);
                }
                dag = DagUtil.createListDag(parameters);
            }
        } catch (WmiNoReadAccessException e) {
            // The read-access failure is logged and swallowed; because the list DAG is built only
            // as the last step, dag is still null here.
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.readUnlock(docModel);
        }      
        
        return dag;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
     */
    public boolean setProperty(Object value) throws WmiBadPropertyValueException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
     */
    public boolean resetProperty() throws WmiPropertyException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }
}
