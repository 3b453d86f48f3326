package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;

/**
 * Class for reading of the class name for a submodel.  Applies to
 * icons and submodels.
 *
 */
public class VmClassReader extends VmDagReader {

    private VmDagReader _classSubmodelReader;
    
    /**
     * Constructor.
     */
    public VmClassReader() {
        super();
        // Class entries that belong to a submodel are handed to a separate reader keyed on
        // "class".
        _classSubmodelReader = new VmSubmodelReader("class");
    }
    
    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.io.reader.VmDagReader#load(java.lang.String, com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiModel)
     */
    protected WmiModel load(String propertyName, Dag element, WmiModel modelToDecorate) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        if (modelToDecorate instanceof VmIconModel) {
            VmIconModel icon = (VmIconModel) modelToDecorate;
            
            // Only a type 7 (string) dag is accepted as a class name for an icon.
            if (element.getType() != 7) {
                throw new IOException("expecting a string classname");
            }
            
            String className = element.getData(); 
            
            // //
            // set the name of the class that holds the model
            // //
            icon.setModelName(className);
            // /
            // see if a library model exists for the classname
            // //
            VmModelicaLibrary modelicaLib = VmModelicaLibrary.findLibrary(className);
            // The library model mapped to the class name is inserted when one exists. Without one,
            // the "MapleSim.Unknown" placeholder is used, unless Simulink import is on.
            if (modelicaLib != null) {
                // // 
                // load the library file mapped to this class name
                // //
                modelicaLib.insertLibraryModel((VmDocumentModel) icon.getDocument(), className, false);
            } else if (!VmSimulinkModelReader.IMPORT_SIMULINK) {
                // /
                // see if a library model exists for unknown MapleSim classes
                // //
                modelicaLib = VmModelicaLibrary.findLibrary("MapleSim.Unknown");
                if (modelicaLib != null) {
                    // // 
                    // load the placeholder model for unknown classes
                    // //
                    modelicaLib.insertLibraryModel((VmDocumentModel) icon.getDocument(), "MapleSim.Unknown", false);
                }
            } else {
                // //
                // set the model name of the submodel
                // //
                VmDocumentModel doc = (VmDocumentModel) modelToDecorate.getDocument();
                // When Simulink import is on, an empty submodel with this class name is appended
                // to the document, so the icon's model name still points to something that exists.
                VmSubmodel submodel = new VmSubmodel(doc);
                submodel.setModelName(className);
                
                doc.appendChild(submodel);
                icon.setModelName(className);
            }
        }
        
        // //
        // if it is a submodel, delegate to the submodel class reader
        // //
        else if (modelToDecorate instanceof VmSubmodel) {
            // The delegate's return value replaces the target, so later readers decorate whatever
            // it hands back.
            modelToDecorate = _classSubmodelReader.load(propertyName, element, modelToDecorate);
        }
        
        return modelToDecorate; 
    }    
}
