/*
 * Exposes the component path selected in a MapleSimECModel as a string property, resolving each
 * path against the simulation document's submodel tree from the submodel named Main. setProperty
 * and getProperty both call the recursive findSubmodel under a read lock on the simulation
 * document, released in a finally block. A path that does not resolve is refused when set and
 * reported as an empty string when read. Reset is not supported and reports no change.
 */
package com.tallezo.visualmodeling.model.embeddedcomponents;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiBadPropertyValueException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiPropertyException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiPropertyManager;
import com.tallezo.visualmodeling.connection.simulation.VmUnicodeEscapeEncoder;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

public class VmActiveComponentPropertyManager implements WmiPropertyManager {

	private MapleSimECModel _model;

	
	public VmActiveComponentPropertyManager(MapleSimECModel model) {
		this._model = model;
	}
	
	
	public boolean setProperty(Object value) throws WmiBadPropertyValueException, WmiNoReadAccessException, WmiNoWriteAccessException {
        boolean didChange = false;
        
        String componentName = null;
        if (value instanceof Dag) {
            Dag dag = (Dag) value;
            // The Dag is not checked for being a string here; its data is used as the component
            // name.
            componentName = dag.getData();
        }
        
        // An empty or missing name clears both the component path and its subsystem path and
        // counts as a change.
        if (componentName == null || componentName.length() == 0) {
            _model.setComponentPath("", "");
            didChange = true;
        } else {
            VmSubmodel submodel;
            VmDocumentModel simulationModel = _model.getSimulationModel();
            if (simulationModel != null) {
                WmiModelLock.readLock(simulationModel, true);
                try {
                    submodel = findSubmodel(componentName, simulationModel.getSubmodel("Main"));
                    
                    if (submodel != null) {
                        String subsystemPath = submodel.getModelName();
                        // Stores the requested path together with the model name of the submodel
                        // it resolved to.
                        _model.setComponentPath(componentName, subsystemPath);
                        didChange = true;
                    }
                } finally {
                    WmiModelLock.readUnlock(simulationModel);
                }
            }
        }
        
        return didChange;        
	}
	

	/**
	 * Resolves a path one segment per call. It splits off the leftmost name, finds icons on the
	 * current diagram whose component name (after any last dot) equals it, and recurses into each
	 * match's submodel with the rest; an empty query returns current. Example: "A::B.C" gives key
	 * A with remainder "B.C", then B with "C", then C with "", which returns the submodel reached.
	 */
	public static VmSubmodel findSubmodel(String query, VmSubmodel current) throws WmiNoReadAccessException {

		// A path wrapped in single quotes, such as 'A.B', is searched without the quotes.
		if (query.startsWith("'") && query.endsWith("'")) {
			query = query.substring(1, query.length() - 1);
		}
		
        // break the component query into leftmost subsystem name and the remaining
        // path to be queried in the next call.  The dot separator is used to find
        // component from within the generated code while the double-colon is
        // used to find components from within Yalps.
		int dotIndex = query.indexOf(".");
		int doubleColonIndex = query.indexOf("::");
		
		String key = query;
		String remainder = "";
		// Only separators after the first character count; the earlier of the two ends the key,
		// and the remainder starts after the separator's one or two characters.
		if (dotIndex > 0 || doubleColonIndex > 0) {
			int keyLength;
			
			if (dotIndex > 0 && doubleColonIndex > 0) {
				if (dotIndex < doubleColonIndex) {
					keyLength = dotIndex;
				}
				else {
					keyLength = doubleColonIndex;
				}				
			}		
			else if (dotIndex > 0) {
				keyLength = dotIndex;
			}
			else {
				keyLength = doubleColonIndex;
			}
						
			key = query.substring(0, keyLength);
			
			int separatorLength = (keyLength == doubleColonIndex ? 2 : 1);
			remainder = query.substring(keyLength + separatorLength);
		}
		

        /*
         * We search the current model's immediate subsystems (aka component
         * or icon) for a subsystem with the specified name and continue
         * the search for the remaining path inside each one that matches.
         */
		VmSubmodel result = null;
		if (key.length() > 0) {
			VmDiagramModel diagram = current.getDiagramCanvas();
			for (int i = 0, end = diagram.getChildCount(); i < end; ++i) {
				WmiModel child = diagram.getChild(i);
				if (child instanceof VmIconModel) {
					VmIconModel icon = (VmIconModel)child;

					String name = icon.getComponentName();
					int dotPos = name.lastIndexOf(".");
					if (dotPos > 0) {
						// An icon whose component name is Lib.Motor matches the key Motor.
						name = name.substring(dotPos + 1);
					}
					
					if (key.equals(name)) {
						String modelName = icon.getModelName();
						VmDocumentModel parentModel = (VmDocumentModel)icon.getDocument();
						VmSubmodel submodel = parentModel.getSubmodel(modelName);
						// If several icons match, the result of the last one is kept, even when
						// that search returns null.
						result = findSubmodel(remainder, submodel);
					}
				}
			}
		}
		else {
			result = current;
		}
		
		return result;
	}


    
    public boolean resetProperty() throws WmiPropertyException, WmiNoReadAccessException, WmiNoWriteAccessException {
        return false;
    }
	
	
    public Object getProperty() throws WmiPropertyException, WmiNoReadAccessException {
        String name = _model.getComponentPath();
        
        // We ensure that the query present in the model is valid.
        boolean valid = false;
        // The stored path is revalidated on each read; if the simulation model is missing or the
        // path no longer resolves, an empty string is returned instead.
        if (name != null) {
        	
            // Ensure that the name still exists.
            VmDocumentModel simulationModel = _model.getSimulationModel();
            if (simulationModel != null) {
                WmiModelLock.readLock(simulationModel, true);
                try {
                	VmSubmodel mainSubmodel = simulationModel.getSubmodel("Main");
                	VmSubmodel submodel = findSubmodel(name, mainSubmodel);
                	
                	if (submodel != null) {
                		valid = true;
                	}
                	else {
                		valid = false;
                	}
                } finally {
                    WmiModelLock.readUnlock(simulationModel);
                }
            }
            
    		if (!valid) {
    			name = null;
    		}
        }
        
        if (name == null) {
            name = "";
        }
        
        return VmUnicodeEscapeEncoder.escapeUnicode(DagUtil.createStringDag(name)); 
    }
}
