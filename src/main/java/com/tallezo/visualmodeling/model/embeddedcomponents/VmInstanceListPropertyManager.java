package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class encapsulates the property manager for getting component instances in the current
 * simulation model.
 * 
 */
public class VmInstanceListPropertyManager implements WmiPropertyManager {
    
    // Constants to fields in the DAG
    private static final Dag SUBSYSTEM_NAME = MapleSimECModel.createFieldNameDag("class");
    /**
     * Field keys of each record: the class name and the sorted instance names of that class.
     */
    private static final Dag COMPONENT_NAMES = MapleSimECModel.createFieldNameDag("instances");
    private static final Dag RECORD_CONSTRUCTOR = DagUtil.createNameDag("Record");
    
    // the maplesim model that this property manager belongs to
    private MapleSimECModel _model;
    
    public VmInstanceListPropertyManager(MapleSimECModel sim) {
        super();
        _model = sim;
    }
    
    /*
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#getProperty()
     */
    public Object getProperty() throws WmiNoReadAccessException {
        // A TreeMap keeps class names sorted, so the output order is stable.
        Map shortNames = new TreeMap();
        // Build up a list of names of components keyed by class names.
        if(_model != null && _model.getSimulationModel() != null){
            VmDocumentModel document = _model.getSimulationModel();
            WmiModelLock.readLock(document, true);
            try {
                // The walk starts at the "Main" submodel with an empty prefix, so top-level
                // instances have unqualified names.
                loadContents(document.getSubmodel("Main"), "", shortNames);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.readUnlock(document);
            }
        }

        // Create the return DAGs
        Dag[] records = new Dag[shortNames.size()];
        Set keySet = shortNames.keySet();
        int i = 0;
        for (Iterator iter = keySet.iterator(); iter.hasNext();) {
            String className = (String) iter.next();
            List shortNamesList = (List) shortNames.get(className);
            String[] strs = new String[shortNamesList.size()];
            shortNamesList.toArray(strs);
            
            // sort the names
            Arrays.sort(strs);
            
            // Put the Strings in a dag
            Dag[] stringDags = new Dag[strs.length];
            for (int index = 0; index < stringDags.length; index++) {
                String instanceName = strs[index];
                stringDags[index] = DagUtil.createStringDag(instanceName);
                
            }
            // Create the list of strings.
            Dag names = DagUtil.createListDag(stringDags);
            Dag equation1 = DagUtil.createEquationDag(SUBSYSTEM_NAME, DagUtil.createStringDag(className));
            Dag equation2 = DagUtil.createEquationDag(COMPONENT_NAMES, names);
            // expression sequence of the two equations
            Dag exprSeqns = Dag.createDag(29, new Dag[]{
                    equation1, 
                    equation2}, null, false);
            // build a record out of the set of equations
            records[i++] = Dag.createDag(18, new Dag[]{
                    RECORD_CONSTRUCTOR, 
                    exprSeqns}, null, false);
        }
        
        return DagUtil.createListDag(records);
    }

    
    /**
     * Retrieves the contents of the specified submodel, recursing into nested submodels.
     * 
     * @param submodel The submodel whose contents to retrieve.
     * @param prefix The qualified name of the enclosing component, empty at the top level.
     * @param shortNames The map, keyed by class name, to whose lists new names should be added.
     * 
     */
    
    private void loadContents(VmSubmodel submodel, String prefix, Map shortNames) throws WmiNoReadAccessException {
        // Get the components and connections presently in the submodel.
        VmDiagramModel canvas = submodel.getDiagramCanvas();
        int sibCount = canvas.getChildCount();
        for (int count = 0; count < sibCount; count++) {
            WmiModel sib = canvas.getChild(count);
            if(sib instanceof VmIconModel){
                VmIconModel child = (VmIconModel)sib;
                
                String shortName = child.getComponentName();
                String className = child.getModelName();
                
                // Add the short name to the list of names.
                List names = (List)shortNames.get(className);
                if(names == null){
                    names = new ArrayList();
                    shortNames.put(className, names);
                }

                // Nested names are joined with dots, for example "sub1.mass1" for mass1 inside
                // sub1.
                String comString = prefix.length() > 0 ? prefix + "." + shortName : shortName;
                
                names.add(comString);
                
                // Go deeper
                VmSubmodel subSubModel = ((VmDocumentModel)submodel.getDocument()).getSubmodel(className);
                if(subSubModel != null){
                    loadContents(subSubModel, comString, shortNames);
                }
                
            }

        }
    }
    
    /*
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#resetProperty()
     */
    public boolean resetProperty() throws WmiPropertyException,
            WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }
    
    /*
     * @see com.tallezo.mathdoc.model.WmiPropertyManager#setProperty(java.lang.Object)
     */
    public boolean setProperty(Object data) throws WmiBadPropertyValueException,
    WmiNoReadAccessException, WmiNoWriteAccessException {
        // not writable
        return false;
    } 
}
