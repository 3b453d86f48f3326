package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.io.IOException;

/**
 * Class for reading of the dag for a icon.  In the case of a
 * subclass returning a canvas as the target for reading into
 * then an icon model needs to be created and added as the
 * read target.
 *
 */
public class VmComponentReader extends VmDagReader {
    
    /**
     * Constructor.
     */
    public VmComponentReader() {
        super();
    }

    /* (non-Javadoc)
     * @see com.tallezo.visualmodeling.io.reader.VmDagReader#load(java.lang.String, com.tallezo.client.dag.Dag, com.tallezo.mathdoc.model.WmiModel)
     */
    protected WmiModel load(String propertyName, Dag element, WmiModel modelToDecorate) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        
        // /
        // a diagram model means we are at the canvas level so we
        // will create an icon and attach it 
        // //
        if (modelToDecorate instanceof VmDiagramModel) {
            
            // At diagram level a fresh icon is created and appended, and the icon is returned so
            // that later readers fill it in. This is the only place here where the structure
            // grows.
            VmIconModel icon = createIconModel(modelToDecorate.getDocument());            
            VmDiagramModel dia = (VmDiagramModel) modelToDecorate;
            
            dia.appendChild(icon);
            modelToDecorate = icon;
        }
        
        // //
        // if we get a VmIconModel then we set its component
        // name and return it.
        // //
        else if (modelToDecorate instanceof VmIconModel) {
            
            VmIconModel icon = (VmIconModel) modelToDecorate;
            
            
            // A component name that is not a string (type 7) is ignored without an error.
            if (element.getType() == 7) {
                icon.setComponentName(element.getData());
            }
        }

        return modelToDecorate;
    }
    
    /**
     * Create the icon model to contain the icon canvas from the 
     * specified dag reader.
     * 
     * @param doc
     * @return
     */
    protected VmIconModel createIconModel(WmiMathDocumentModel doc) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Subclasses override this to supply a different kind of icon model.
        return new VmIconModel(doc);
    }

}
