/*
 * Applies a transformer chosen by a simulation graph component's class name to that component and
 * its document model.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.visualmodeling.connection.simulation.VmGraphComponent;
import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.util.HashMap;
import java.util.Map;

public class VmOverride
{
    private static Map<String, Transformer> _transformers;
    
    /**
     * The map is built on the first call to transform and registers one class name.
     */
    private static void init()
    {
        _transformers = new HashMap<String, Transformer>();
        _transformers.put( "Tallezo.LookupTable2D", new TransformerLookup2D() );
    }
    
    public static void transform(VmGraphComponent component, VmDocumentModel model)
    {
        if (_transformers == null) {
            init();
        }
        // An unregistered class name gives null, and the component is then left untouched.
        Transformer t = _transformers.get( component.getClassName() );
        if (t != null) {
            t.transform( component, model );
        }
    }
}
