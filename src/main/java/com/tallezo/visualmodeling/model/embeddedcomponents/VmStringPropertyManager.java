package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiAttributeKey;

/**
 * Manages access to a String property of an {@link MapleSimECModel}.
 * 
 */
public class VmStringPropertyManager extends VmMapleSimPropertyManager {

    /**
     * Constructor.
     * 
     * @param model model whose property should be retrieved
     * @param key attribute to be managed
     */
    public VmStringPropertyManager(MapleSimECModel model, WmiAttributeKey key) {
        super(model, key);
    }

    /**
     * Extracts a String value out of the given DAG.
     * 
     * @param dag dag (simple) to extract String value from
     * @return String represented by dag, or null if dag is not a simple (string) dag.
     */
    @Override
    protected Object getValueFromDag(Dag dag) {
        String value = null;
        
        //just handle a simple string (dag type 7)
        if (dag != null && dag.getType() == 7) {
            value = dag.getDataOnly();
        }
        
        return value;
    }
    
    /**
     * Creates a simple (String) DAG from the given value.
     * 
     * @param value string to make dag from
     * @return a simple string dag or null if value is not a string.
     */
    @Override
    protected Dag getDagForValue(Object value) {
        Dag dag = null;
        
        // Non-string values, including null, produce a null DAG rather than a conversion.
        if (value instanceof String) {
            
            dag = DagUtil.createStringDag(value.toString());
        }
        
        return dag;
    }
}
