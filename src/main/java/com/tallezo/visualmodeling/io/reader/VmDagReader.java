package com.tallezo.visualmodeling.io.reader;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is the base class for the VmDag readers. The class maintains the
 * map between the attribute names and the VmDagReader which should be used
 * to parse that attribute.
 * 
 */
public abstract class VmDagReader {

    /**
     * This is the map which maintains the link between the attribute names and the
     * specific VmDagReader. 
     */
    protected static Map<String, VmDagReader> _readerMap = new HashMap<String, VmDagReader>();
    /**
     * Attribute names in this set have no reader but are skipped without reporting a load error.
     */
    private static Set<String> _ignore = new HashSet<String>();
    
    /**
     * _loadErrors is a map which maintains the list of errors encountered
     * during file import for a particular document
     */
    private static Map<WmiMathDocumentModel, List<String>> _loadErrors = new HashMap<WmiMathDocumentModel, List<String>>();

    static {
        // Several names share one reader class. Each addMapping call creates its own instance, and
        // a later mapping for the same name would replace an earlier one.
        addMapping("active", new VmActiveReader());
        addMapping("all", new VmListReader());
        addMapping("probed", new VmListReader());
        addMapping("odims", new VmListReader());
        addMapping("pin1", new VmNameReader());
        addMapping("pin2", new VmNameReader());
        addMapping("reversed", new VmNameReader());
        addMapping("block", new VmSubmodelReader("block"));
        addMapping("bounds", new VmBoundsReader());
        addMapping("canvas", new VmCanvasReader());
        addMapping("connectionName", new VmNameReader());
        addMapping("connector", new VmSubmodelReader("connector"));
        addMapping("constants", new VmConstantsReader());
        addMapping("contents", new VmSubmodelReader());
        addMapping("context", new VmContextReader());
        addMapping("class", new VmClassReader());
        addMapping("color", new VmColorReader());
        addMapping("component", new VmComponentReader());
        addMapping("connection", new VmConnectionReader());
        addMapping("defaultComponentName", new VmDefaultComponentNameReader());
        addMapping("defaultComponentPrefixes", new VmDefaultComponentPrefixesReader());
        addMapping("description", new VmDescriptionReader());
        addMapping("diagram", new VmDiagramReader());
        addMapping("diamond", new VmDiamondReader());
        addMapping("dims", new VmDimensionsReader());
        addMapping("encapsulated", new VmEncapsulatedReader());
        addMapping("end", new VmEndPinReader());
        addMapping("endAngle", new VmEndAngleReader());
        addMapping("endarrow", new VmEndArrowReader());
        addMapping("enumeration", new VmEnumerationReader());
        addMapping("equations", new VmEquationsReader());
        addMapping("extends", new VmExtendsReader());
        addMapping("fill", new VmFillReader());
        addMapping("function", new VmSubmodelReader("function"));
        addMapping("graphics", new VmGraphicsReader());
        addMapping("hflip", new VmHorizontalFlipReader());
        addMapping("icon", new VmIconReader());
        addMapping("imports", new VmImportsReader());
        addMapping("infoclass", new VmInfoclassReader());
        addMapping("line", new VmLineReader());
        addMapping("linestyle", new VmLinestyleReader());
        addMapping("model", new VmSubmodelReader());
        addMapping("name", new VmNameReader());
        addMapping("oval", new VmOvalReader());
        addMapping("overrides", new VmOverridesReader());
        addMapping("package", new VmSubmodelReader("package"));
        addMapping("parameters", new VmParametersReader());
        addMapping("partial", new VmPartialReader());
        addMapping("points", new VmPointsReader());
        addMapping("polygon", new VmPolygonReader());
        addMapping("probe", new VmProbeReader());
        addMapping("probes", new VmProbeReader());
        addMapping(VmProbeModel.PROBE_NAME_KEY.getAttributeName(), new VmProbeNameReader());
        addMapping("protected", new VmProtectedReader());
        addMapping("record", new VmSubmodelReader("record"));
        addMapping("rectangle", new VmRectangleReader());        
        addMapping("rotation", new VmRotationReader());
        addMapping("shared", new VmSharedReader());
        addMapping("showPortLabels", new VmShowPortLabelsReader());
        addMapping("skipDiagnostics", new VmSkipDiagnosticsReader());
        addMapping("smooth", new VmSmoothReader());
        addMapping("start", new VmStartPinReader());
        addMapping("startAngle", new VmStartAngleReader());
        addMapping("startarrow", new VmStartArrowReader());
        addMapping("state", new VmStateReader());
        addMapping("text", new VmTextReader());
        addMapping("thickness", new VmThicknessReader());
        addMapping("type", new VmTypeReader());
        addMapping("variable", new VmVariableReader());
        addMapping("vflip", new VmVerticalFlipReader());
        addMapping("visible", new VmVisibleReader());
        addMapping("textBox", new VmTextBoxReader());
        _ignore.add("textContents");
        _ignore.add("fgcolor");
        _ignore.add("bgcolor");
        _ignore.add("origin");
        _ignore.add("width");
        _ignore.add("valign");
        _ignore.add("halign");
        _ignore.add("fontfamily");
        _ignore.add("fontsize");
        _ignore.add("linebreak");
        _ignore.add("bold");
        _ignore.add("italic");
        _ignore.add("underline");
    }
    
    /**
     * Helper function which adds a new attribute name to VmDagReader
     * mapping.
     * 
     * @param attrName  the attribute name whose value requires parsing
     * @param reader    the VmDagReader used for parsing
     */
    protected static void addMapping(String attrName, VmDagReader reader) {
        // A second mapping for the same attribute name overwrites the first, because HashMap.put
        // keeps only one value per key.
        _readerMap.put(attrName, reader);
    }

    /**
     * Walks an imported Dag recursively and routes each tagged entry to the reader registered for
     * its name. Type 18 and type 20 nodes are name/value pairs, and types 29 and 30 are containers
     * whose children are each loaded against the same parent.
     */
    public static void loadModel(Dag importDag, WmiModel parent) throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException {
        // Needs at least two children, because child 0 supplies the name and child 1 the value.
        if (importDag.getType() == 18 && importDag.getLength() > 1) {
            Dag nameDag = importDag.getChild(0);
            Dag valueDag = importDag.getChild(1);
            String name = nameDag.getData();
            // Unknown names that are not in the ignore set are recorded as load errors rather than
            // thrown, so one bad tag does not abort the whole import.
            VmDagReader reader = _readerMap.get(name);
            if (reader == null) {
                if (!_ignore.contains(name)) {
                    addError(parent, "Unexpected tag encounter during load: %1", new String[] { name });
                }
                // tags without a reader are skipped entirely
                return;
            } else {
                // For type 18 the reader gets the whole node. The value child is then loaded
                // recursively beneath whatever model the reader returned.
                WmiModel model = reader.load(name, importDag, parent);
                loadModel(valueDag, model);
                // The reassignment makes the parameter expansion below apply to the model just
                // created, not to the caller's parent.
                parent = model;
            }

        } else if (importDag.getType() == 29) {
            // Each child is loaded against the same parent, so the siblings attach to one model in
            // order.
            int childCount = importDag.getLength();
            for (int i = 0; i < childCount; i++) {
                Dag nextChild = importDag.getChild(i);
                loadModel(nextChild, parent);
            }
        } else if (importDag.getType() == 30) {
                int childCount = importDag.getLength();
                for (int i = 0; i < childCount; i++) {
                    Dag nextChild = importDag.getChild(i);
                    loadModel(nextChild, parent);
                }
     
        } else if (importDag.getType() == 20) {
            // Nested type 19 wrappers are unwrapped through child 0 until the underlying name node
            // is reached.
            Dag nameDag = importDag.getChild(0);
            while (nameDag.getType() == 19) {
                nameDag = nameDag.getChild(0);
            }

            String name = nameDag.getData();
            VmDagReader reader = _readerMap.get(name);
            if (reader == null) {
                if (!_ignore.contains(name)) {
                    addError(parent, "Unexpected tag encounter during load: %1", new String[] { name });
                }
                return;
            } else {
                // Unlike type 18, only the value child is passed, and nothing is loaded
                // recursively beneath the returned model.
                WmiModel model = reader.load(name, importDag.getChild(1), parent);
                parent = model;
            }
        }else {
            // Any other node type is reported against the parent and nothing is attached.
            addError(parent, "Invalid file format", null);
        }
        
        // This runs after every load. Parameters read so far are expanded each time the current
        // model is a VmSubmodel, so expansion can happen more than once for the same submodel.
        if (parent instanceof VmSubmodel) {
            List<VmModelParameter> params = ((VmSubmodelAttributeSet)((VmSubmodel)parent).getAttributesForRead()).getParameters();
            if (params != null) {
                expandParameters(params);
            }
        }
    }
    
    /**
     * This method is responsible for reading the supplied Dag and returning 
     * an appropriate model for further processing. If the reading process
     * encounters an error, the method should throw an IOException. 
     * 
     * @param name      the name of the attribute to be read
     * @param data      the VmDag used to for the importing
     * @param parent    the parent model in the model heirarchy
     * @return  a new WmiModel object
     */
    protected abstract WmiModel load(String name, com.tallezo.client.dag.Dag data, WmiModel parent)
        throws WmiNoReadAccessException, WmiNoWriteAccessException, IOException;
    
    
    /**
     * This method adds an error to a map maintained by the VmDagReader
     * class. It is used to list all the errors which were encountered 
     * during file import so that they may be reported to the user.
     * @param   parent   the parent model for which the error was encountered
     * @param   error    the error message to be stored
     * @param   replacements  the values substituted for %1, %2, ... in the message, or null
     */
    protected static void addError(WmiModel parent, String error, String[] replacements) {
        // Errors are kept per document. If the model has no document, the error is dropped.
        WmiMathDocumentModel doc = parent.getDocument();
        if (doc != null) {
            List<String> errors = _loadErrors.get(doc);
            if (errors == null) {
                errors = new ArrayList<String>();
                // The list is created lazily, so getLoadErrors returns null until the first error
                // is recorded.
                _loadErrors.put(doc, errors);
            }
            if (replacements != null) {
                for (int i=0; i<replacements.length; i++) {
                    // The placeholder is used as a regular expression and the replacement text as
                    // a replacement string. With ten or more replacements, "%1" would also match
                    // the start of "%10".
                    error = error.replaceAll("%"+(i+1), replacements[i]);
                }
            }
            errors.add(error);
        }
    }
    
    
    /**
     * This function removes all load errors for a particular doc.
     * @param doc   the doc whose errors need to be removed
     */
    public static void resetLoadErrors(WmiMathDocumentModel doc) {
        // This should be called before each import, because the static map otherwise keeps errors,
        // and a reference to the document, from earlier loads.
        _loadErrors.remove(doc);
    }
    
    
    /**
     * This method returns the load errors for a particular doc.
     * If no load errors were encountered, the return value is 
     * null
     * @param   doc   the doc whose load errors need to be returned
     * @return  the load errors encountered while importing the doc
     */
    public static List<String> getLoadErrors(WmiMathDocumentModel doc) {
        List<String> errors = null;
        if (doc != null) {
            errors  = _loadErrors.get(doc);
        }
        return errors;
    }
    
    
    /**
     *  This method expands all the parameter values in the given list
     *  using the parameters which are treated as constants, i.e. those
     *  which are invisible, protected or final.
     *  IMPORTANT: THIS METHOD MAY ONLY BE CALLED ONCE ALL THE PARAMETERS
     *  HAVE BEEN READ (NOT PRIOR)
     *  
     *  @param   params   the list of parameters to expand
     */
    private static void expandParameters(List<VmModelParameter> params) {
        // First pass: parameters that are hidden (visible=false), protected or final are collected
        // as constants, keyed by name. A later parameter with the same name replaces an earlier
        // one.
        Map<String, Dag> constants = new HashMap<String, Dag>();
        for (VmModelParameter param : params) {
            Map extraFields = param.getExtraFields();
            if (extraFields != null) {
                // Parameters without extra fields are never treated as constants.
                boolean canExpand = true;
                Dag visibleDag = (Dag) extraFields.get("visible");
                if ((visibleDag != null) && DagUtil.isNameNamed(visibleDag, "false")) {
                    canExpand = false;
                }
                canExpand &= !VmSyntaxTools.valueOf((Dag) extraFields.get("protected"), false);
                canExpand &= !VmSyntaxTools.valueOf((Dag) extraFields.get("final"), false);
                if (!canExpand) {
                    constants.put(param.getName(), param.getValue());
                }
            }
        }

        // Second pass: every non-null value is expanded against the constants. The value is
        // replaced only when expansion returns a different Dag instance.
        for (VmModelParameter param : params) {
            String name = param.getName();
            Dag value = param.getValue();
            Dag expandedDag = null;
            if(value!=null){
           expandedDag = VmSyntaxTools.expandParameters(name,
                value, constants);
            }
            // A null value leaves expandedDag null. It then equals value, so the parameter is left
            // unchanged.
            if (expandedDag != value) {
                param.setValue(expandedDag);
            }
        }
    }
}
