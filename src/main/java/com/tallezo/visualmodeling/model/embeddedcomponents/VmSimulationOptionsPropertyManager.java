package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSimulationOptions;

/**
 * Manages access to the SimulationOptions property of an {@link MapleSimECModel}.
 * 
 */
public class VmSimulationOptionsPropertyManager implements WmiPropertyManager {

    private MapleSimECModel _model;
    
    /**
     * Constructor.
     * 
     * @param model model to managed simulation options property for
     */
    public VmSimulationOptionsPropertyManager(MapleSimECModel model) {
        _model = model;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
     */
    public boolean setProperty(Object value) throws WmiBadPropertyValueException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }

    /**
     * Gets model's simulation parameter string.  zero or more option = value pairs of the form
     * option1 = value1, option2 = value2, etc..
     *
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
     */
    public Object getProperty() throws WmiPropertyException, WmiNoReadAccessException {        
        // Null when there is no simulation model; the lock is always released in finally.
        Dag dag = null;
        VmDocumentModel docModel = this._model.getSimulationModel();
        if (docModel != null) {
            WmiModelLock.readLock(docModel, true);
            try {
                VmSimulationOptions options = docModel.getSimulationParameters();
                String optionString = options.getOptionString();
                // Wrapping in brackets turns "a = 1, b = 2" into "[a = 1, b = 2]", and zero
                // options into "[]".
                optionString = "[" + optionString + "]";
                dag = DagUtil.createStringDag(optionString);
            } finally {
                WmiModelLock.readUnlock(docModel);
            }
        }
        
        return dag;
    }

    /**
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
     */
    public boolean resetProperty() throws WmiPropertyException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }

}
