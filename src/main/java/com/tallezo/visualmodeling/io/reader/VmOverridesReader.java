package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads model overrides for icons and submodels.
 */
public class VmOverridesReader extends VmDagReader {

    /**
     * Only icon and submodel parents are touched; any other parent, and any dag that is not a
     * non-empty type-30 list, comes back unchanged with no overrides set.
     */
    @Override
    protected WmiModel load(String source, Dag dag, WmiModel parent)
            throws WmiNoReadAccessException, WmiNoWriteAccessException,
            IOException {
        // we only store overrides on submodels and icons
        if (parent instanceof VmIconModel ||
            parent instanceof VmSubmodel) {
            List overrideList = null;
            // the child of the override group is a list.  The list is of override sets
            int len = dag.getLength();
            if (len > 0 && dag.getType() == 30) {
                // we have a list of overrides.  Each override is itself a list:
                // [nameStr = value, initStr = cond, typeStr = value, unitsStr = value]
                overrideList = new ArrayList();

                // overrides are specified as lists of overrides
                for (int i = 0; i < len; i++) {
                    Dag overrideSet = dag.getChild(i);
                    // Entries that are not type-30 lists are skipped silently, so the stored list
                    // can be shorter than the dag.
                    if (overrideSet.getType() == 30) {
                        // add the override to a list so that
                        // it can be processed as a set
                        int n = overrideSet.getLength();
                        // Each override set gets a fresh map, so a key repeated inside one set
                        // keeps only its last value.
                        Map entryMap = new HashMap();
                        for (int j = 0; j < n; j++) {
                            extractEntry(overrideSet, j, entryMap);
                        }
                        // pull out each override into the model
                        VmSubmodel.VmModelOverride override = new VmSubmodel.VmModelOverride(getStringValue(entryMap, "name"), (Dag)entryMap.get("value"));
                        String type = getStringValue(entryMap, "type");
                        // getStringValue returns "" rather than null for a missing key, so this
                        // check always passes and a missing type is stored as "".
                        if (type != null) {
                            override.setType(type);
                        }
                        Dag units = (Dag)entryMap.get("units");
                        if (units != null) {
                            override.setUnits(units);
                        }
                        // A missing initialCondition comes back as "", which the length check
                        // below skips.
                        String initCond = getStringValue(entryMap, "initialCondition");

                        if (initCond != null && initCond.length() > 0) {
                            // Starts as NA so that a string valueOf rejects still leaves a defined
                            // type on the override.
                            VmSubmodel.VmModelOverride.InitialConditionType ICType = VmSubmodel.VmModelOverride.InitialConditionType.NA;
                            try {
                                ICType = VmSubmodel.VmModelOverride.InitialConditionType.valueOf(initCond);
                            } catch (IllegalArgumentException e) {
                                // this should not be reachable if the rest of the system is
                                // behaving properly
                                String cName = "?";
                                // Only icons have a component name to report; submodels are logged
                                // as "?".
                                if (parent instanceof VmIconModel) {
                                    cName = ((VmIconModel)parent).getComponentName();
                                }
                                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmOverridesReader.class, "Unexpected IC type: \"" + initCond + "\" in " + cName);
                            }

                            override.setInitialConditionType(ICType);
                        }
                        // store the override
                        overrideList.add(override);
                    }
                }
                // now make the overrides available for presentation
                WmiAttributeSet attributes = parent.getAttributes();
                // The attribute set is fetched, changed and written back, so the overrides reach
                // the model through setAttributes.
                if (attributes instanceof VmIconModel.VmIconAttributeSet) {
                    ((VmIconModel.VmIconAttributeSet)attributes).setOverrides(overrideList);
                } else if (attributes instanceof VmSubmodel.VmSubmodelAttributeSet) {
                    ((VmSubmodel.VmSubmodelAttributeSet)attributes).setOverrides(overrideList);
                }

                parent.setAttributes(attributes);
            }
        }

        return parent;
    }

    /**
     * Only type-20 entries (name = value) are read; any other entry is dropped. A type-19 name is
     * unwrapped to its child so the key is the bare string.
     */
    private void extractEntry(Dag parent, int index, Map entryMap) {
        Dag property = parent.getChild(index);
        if (property.getType() == 20) {
            String propStr = null;
            Dag name = property.getChild(0);
            if (name.getType() == 19) {
                name = name.getChild(0);
            }
            Dag value = property.getChild(1);
            propStr = name.getData();

            if (name != null) {
                entryMap.put(propStr, value);
            }
        }
    }

    /**
     * Returns the string value from the param_list if the key exists, else an empty string
     */
    private String getStringValue(Map entryMap, String key) {
       String stringValue = null;

       Dag value = (Dag) entryMap.get(key);
       if (value != null) {
           stringValue = value.getData();
           // A type-19 value becomes its child's data in single quotes, so for a child "x" the
           // result is 'x'.
           if (value.getType() == 19) {
               Dag child = value.getChild(0);
               stringValue = '\'' + child.getData() + '\'';
           }
       }

       return stringValue == null ? "" : stringValue;
    }
}
