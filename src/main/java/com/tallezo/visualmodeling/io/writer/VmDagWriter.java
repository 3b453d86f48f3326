package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.visualmodeling.model.VmModelTag;
import com.tallezo.worksheet.model.WmiWorksheetTag;
import com.tallezo.worksheet.model.drawing.dagwriter.WmiDrawingDagWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class serializes Visual Modelling models into dags.  Each model
 * tag is mapped to a dag name and a writer that creates the arguments.
 * 
 */
public abstract class VmDagWriter {
    /**
     * Static and shared by all writers; the static block fills both maps, and addMapping can add
     * or replace entries later.
     */
    protected static Map<WmiModelTag, String> tagToDagName = new HashMap<WmiModelTag, String>();
    protected static Map<WmiModelTag, VmDagWriter> tagToWriter = new HashMap<WmiModelTag, VmDagWriter>();

    static {
        // Layers
        VmDagWriter.addMapping(VmModelTag.VM_LAYERED_TAG, "model", new VmModelWriter()); //$NON-NLS-1$
        // One tag maps to one writer instance; writer instances are reused for every model of that
        // tag, so writers must keep no per-model state.
        VmDagWriter.addMapping(VmModelTag.VM_CANVAS_TAG, "icon", new VmCanvasWriter()); //$NON-NLS-1$
        VmDagWriter.addMapping(VmModelTag.VM_DIAGRAM_TAG, "diagram", new VmCanvasWriter()); //$NON-NLS-1$
        
        // Connection models
        VmDagWriter.addMapping(VmModelTag.VM_PROBE_TAG, "probe", new VmProbeWriter()); //$NON-NLS-1$
        VmDagWriter.addMapping(VmModelTag.VM_LINE_TAG, "line", new VmLineWriter()); //$NON-NLS-1$
        VmDagWriter.addMapping(VmModelTag.VM_CONNECTION_TAG, "connection", new VmConnectionWriter()); //$NON-NLS-1$
        
        // G2D Models
        VmDagWriter.addMapping(VmModelTag.VM_POLYGON_TAG, "polygon", new VmLineWriter()); //$NON-NLS-1$
        VmDagWriter.addMapping(VmModelTag.VM_RECTANGLE_TAG, "rectangle", new VmRectangleWriter()); //$NON-NLS-1$
        VmDagWriter.addMapping(VmModelTag.VM_OVAL_TAG, "oval", new VmRectangleWriter()); //$NON-NLS-1$
        VmDagWriter.addMapping(VmModelTag.VM_TEXT_TAG, "text", new VmTextWriter()); //$NON-NLS-1$
        
        // Components
        VmDagWriter.addMapping(VmModelTag.VM_ICON_TAG, "component", new VmIconWriter()); //$NON-NLS-1$
        
        // Utility Models
        VmDagWriter.addMapping(WmiWorksheetTag.DRAWING_CONTAINER, "textBox", new VmTextBoxWriter()); //$NON-NLS-1$
    }
    
    /**
     * Adds the specified mapping to a dag name/writer class.  
     * 
     * @param tag The tag to map a name and writer to.
     * @param dagName The name of the dag for the model object.
     * @param writer An instance of the writer class that will generate the dag.
     */
    protected static void addMapping(WmiModelTag tag, String dagName, VmDagWriter writer) {
        // Mapping a tag twice replaces both its name and its writer.
        tagToDagName.put(tag, dagName);
        tagToWriter.put(tag, writer);
    }
    
    /**
     * Creates the unevaluated function dag for the model, or null if the
     * model has no tag or no writer is mapped to its tag.
     */
    public static Dag createDag(WmiModel model) throws WmiNoReadAccessException {
        Dag result = null;
        // A null model or a model without a tag gives a null result instead of an exception.
        WmiModelTag tag = (model != null ? model.getTag() : null);
        
        if (tag != null) {
            VmDagWriter writer = tagToWriter.get(tag);
            if (writer != null) {
                // create the argument list
                List<Dag> argsList = new ArrayList<Dag>();
                // The writer fills the list in order; that order becomes the argument order of the
                // function dag.
                writer.writeArguments(model, argsList);
                
                // create the function call
                Dag[] arguments = new Dag[argsList.size()];
                argsList.toArray(arguments);
                // The function name comes from the tag, so two tags sharing one writer class still
                // get different names, as with "icon" and "diagram".
                result = WmiDrawingDagWriter.createUnevalFunctionDag(writer.getName(model), arguments);
            }
        }
        
        return result;
    }
    
    /**
     * Creates the option keyName = value.
     */
    public static Dag createFloatDag(String keyName, float value) {
        Dag option = null;
        
        Dag key = DagUtil.createNameDag(keyName);
        // The float widens to double exactly, so 0.1f is written as the double closest to that
        // float, not as 0.1.
        Dag doubleDag = DagUtil.createDoubleDag(value);
        option = Dag.createDag(20, new Dag[]{key, doubleDag}, null, false);
        
        return option;
    }
    
    /**
     * Creates the option keyName = color, or null if the paint is null
     * or has no dag.
     */
    public static Dag createColorDag(String keyName, G2DPaintValue paint) {
        Dag result = null;
        
        if (paint != null) {
            // A paint that yields no dag gives a null option; callers must check before adding it
            // to an argument list.
            Dag colorDag = paint.createMEDag();
            if (colorDag != null) {
                Dag key = DagUtil.createNameDag(keyName);
                result = Dag.createDag(20, new Dag[]{key, colorDag}, null, false);
            }
        }
        
        return result;
    }
    
    /**
     * Gets the dag name mapped to the tag of the model, or null if there is none.
     * 
     */
    protected String getName(WmiModel model) throws WmiNoReadAccessException {
        WmiModelTag tag = model.getTag();
        // Returns null for a tag with no mapping; createDag only calls this after it has found a
        // writer for the tag.
        return tagToDagName.get(tag);
    }
    
    protected abstract void writeArguments(WmiModel model, List<Dag> args) throws WmiNoReadAccessException;
    
}
