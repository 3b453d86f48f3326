package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Reads parameter lists into VmModelParameter objects for submodels and icons.
 */
public class VmParametersReader extends VmDagReader {
   
    // if there is no 'name = value' style, then the entries are stored
    // positionally as name, type, value and comment, in that order
    static String[] DEFAULT_ENTRY = new String[] { "name",
                                                   "type",
                                                   "value",
                                                   "comment",
    };

    /**
     * A parameter entry may mix positional and name = value items; a positional item at index j
     * takes the name DEFAULT_ENTRY[j].
     */
    @Override
    public WmiModel load(String source, Dag dag, WmiModel parent) 
                                 throws WmiNoReadAccessException,
                                        WmiNoWriteAccessException, IOException {

        List paramList = null; 
        if (parent instanceof VmSubmodel || parent instanceof VmIconModel) {
            // the child of the parameter group is a list.
            // The list is of parameter sets
            int len = dag.getLength();
            // If the list is empty or not type 30, paramList stays null and storeParameters leaves
            // the parent unchanged.
            if ( (len > 0) && (dag.getType() == 30) ) {

                // we have a list of params.  Each param is itself a list:
                // [name, type, value, comment, <extra fields>]
                paramList = new ArrayList();

                // Parameters are specified as lists of parameter entries
                for (int i = 0; i < len; i++) {
                    Dag paramEntry = dag.getChild(i);
                    // We now know that we have a parameter entry.  We must basically
                    // be able to identify unique entry names:
                    // name, units, initialCondition
                    // should cover all the cases we encounter during testing
                    if (paramEntry.getType() == 30) {

                        // this is the set of param defs (f=m*a, f=-1, ...)'
                        int nParamEntries = paramEntry.getLength();
                        Map entryMap = new HashMap();
                        // The key names are kept in a list in entry order, so the extra fields are
                        // added in the order they appear; a repeated key is listed twice.
                        List paramKeys = new ArrayList(); 
                        for (int j = 0; j < nParamEntries; j++) {
                            // Positional items past the fourth get no default name and are
                            // dropped.
                            extractParameterEntry(paramEntry, j,
                                    (j < DEFAULT_ENTRY.length ? DEFAULT_ENTRY[j] : null),
                                    entryMap, paramKeys);
                        }
                        // pull out each parameter into the model
                        VmSubmodel.VmModelParameter modelParam = new VmSubmodel.VmModelParameter(getStringValue(entryMap, "name"), getStringValue(entryMap, "type"), (Dag)entryMap.get("value"), getStringValue(entryMap, "comment"));

                        // get the initial as well, if present
                        Dag initial = (Dag) entryMap.get("initial");
                        // Initial is added here and again in the loop below, because it is not
                        // among the four keys removed from paramKeys.
                        if (initial != null) {
                            modelParam.addExtraField("initial", initial);
                        }
                        
                        // remove the required fields
                        paramKeys.remove("name");
                        paramKeys.remove("type");
                        paramKeys.remove("value");
                        paramKeys.remove("comment");

                        // stash any remaining fields
                        for (Iterator iter = paramKeys.iterator(); iter.hasNext(); ) {
                            String field = (String)iter.next();
                            Dag value = (Dag) entryMap.get(field); 
                            if (value != null) {    
                                modelParam.addExtraField(field, value);
                            }
                        }

                        
                        // store the parameter
                        paramList.add(modelParam);
                    } // if (paramEntry.getType() == 30)
    
                } // for (int i = 0 ...)

            } // if ( (len > 0) && (dag.getType() == 30) )
            // Runs even when paramList is null; storeParameters ignores a null list.
            storeParameters(parent, paramList);
        } // if (parent instanceof VmSubmodel || parent instanceof VmIconModel)

        return parent;
    }   

    /**
     * Submodels keep parameters as the "parameters" attribute, while icons get them through
     * setParameters.
     */
    protected void storeParameters(WmiModel parent, List<VmSubmodel.VmModelParameter> paramList) 
                                    throws WmiNoWriteAccessException,
                                           WmiNoReadAccessException {
        if (paramList != null) {
            // now make the parameters available for presentation
            if (parent instanceof VmSubmodel) {
                parent.addAttribute("parameters", paramList);
            } else if (parent instanceof VmIconModel) {
                ((VmIconModel)parent).setParameters(paramList);
            }
        }                           
    }                     
    
    /**
     * For name = value items, the name is the key, and a quoted (type-19) name is unwrapped first.
     * Other items are stored under the positional default, if there is one.
     */
    public void extractParameterEntry(Dag parent, int index,
                                      String defaultPropertyType, 
                                      Map<String, Dag> entryMap, List<String> entryNameList) {
        Dag property = parent.getChild(index);
        // property may be either an explicit entity 'key'='value'
        // for type=PROPERTY, or a raw entry 'string'
        String propStr = null;
        if (property.getType() == 20) {
            boolean isNumeric = false;
            Dag name = property.getChild(0);
            if (name.getType() == 19) {
                name = name.getChild(0);
            }
            Dag value = property.getChild(1);

            propStr = name.getData();

            // isNumeric is never set to true, so the name is never quoted here.
            if (isNumeric) {
                propStr = '\'' + propStr + '\'';
            }
            if (name != null) {
                entryMap.put(propStr, value);
                entryNameList.add(propStr);
            }
        } else if (defaultPropertyType != null) {
            entryMap.put(defaultPropertyType, property);
            entryNameList.add(defaultPropertyType);
        }
    }

    /**
     * Returns "" for a missing key. A type-19 value is returned as its child's data in single
     * quotes.
     */
    public String getStringValue(Map<String, Dag> entryMap, String key) {
        String stringValue = null;
        
        Dag value = entryMap.get(key);
        if (value != null) {
            stringValue = value.getData();
            if (value.getType() == 19) {
                Dag child = value.getChild(0);
                stringValue = '\'' + child.getData() + '\'';
            }
        }

        return stringValue == null ? "" : stringValue;
     }
    
    
}
