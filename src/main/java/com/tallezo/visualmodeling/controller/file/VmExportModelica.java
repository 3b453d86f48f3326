package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmMessageDialog;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;
import com.tallezo.visualmodeling.connection.simulation.VmGraphComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeComponent;
import com.tallezo.visualmodeling.controller.view.probes.ProbeInfo;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.embeddedcomponents.VmModelicaPropertyManager;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

public class VmExportModelica extends VmAbstractTextExport
{
    private static final long serialVersionUID = -735990944114100138L;
    private static boolean DEBUG_PROBE_NAMES = false;
    private static final boolean flatten = true;



    /**
     * Constructor 
     */
    public VmExportModelica()
    {
        super("File.ExportModelica");
    }

    /**
     * Get the appropriate file extension for an export Modelica file.
     * 
     * @return The appropriate file extension for an export Modelica file.
     */
    protected String getFileExtension()
    {
        return "mo";
    }


    /**
     * Get a format description, suitable for file dialog file type.
     * 
     * This would typically be a copy of the extension, followed by "files" (for example,
     * "txt files")
     * 
     * @return The format description
     */
    protected String getFormatDescription()
    {
        return "Modelica (MO) files";
    }


    /**
     * Get the saved text flavor (should be the same as the extension for files)
     * 
     * @return The text flavor we need to save, if necessary
     */
    protected String getTextFlavor()
    {
        return getFileExtension();
    }

    /**
     * Save the document. This typically brings up a dialog, asking for the file name. From
     * there, we can export the document correctly.
     * 
     * @param doc The document we want to save, no file given.
     */
    public boolean saveDocument(VmDocumentModel doc)
    throws WmiNoReadAccessException
    {
        boolean success = true;
        
        // Armed before the save dialog opens, so it takes effect even when the user cancels and
        // nothing is written.
        VmMathEngine.armPendingRestart();

        String fileName = getSaveFilename(doc != null ? doc.getModelName() : null);
        if (fileName != null) {
            String actualFileName = fileName;
            // Any dot counts as an extension, so "a.b" is kept as is and never gets ".mo" added.
            int index = actualFileName.indexOf('.');
            if (index < 0) {
                actualFileName = actualFileName + "." + getFileExtension();
            }
            
            StringWriter stringWriter = null;
            Writer writer = null;
            String modelica = null;
            // The document stays write-locked only while the raw Modelica text is generated;
            // flattening and file output run after the unlock.
            WmiModelLock.writeLock(doc, true);
            try {
                stringWriter = new StringWriter();
                writer = stringWriter;

                
                if (writer != null) {
                    //save to a string buffer first.
                    success = saveTextDocument(doc, actualFileName, writer, true, false);

                    modelica = stringWriter.toString();
                    writer.close();
                } else {
                    success = false;
                }
            } catch(IOException e) {
                success = false;
            } finally {
                WmiModelLock.writeUnlock(doc);
            }

            if (modelica != null) {
                // call modelica:-printmodel( modelica:-flatten( rawText ) );
                String rawText = VmModelicaPropertyManager.commandSetupPrefix() +
                        "MapleSim:-Modelica:-PrintModel(" +
                        "MapleSim:-Modelica:-Flatten( \"" + 
                        VmModelicaPropertyManager.escapeQuotes(modelica) +
                        "\", \"Main\", is_immediate = true, for_export = true ));";
                
                // One-element array used as an out parameter; the evaluator stores its error text
                // in slot 0.
                String[] error = new String[1];
                Dag flattenedDag = VmModelicaPropertyManager.evaluate(rawText, error);
                
                if (error[0] != null) {
                    String message = error[0];
                    // check for number in parentheses
                    if (message.startsWith("(in ")) {
                        int index1 = message.indexOf(")");
                        if (index1 > 0) {
                            message = message.substring(index1+1).trim();
                        }
                    }
                
                    // show error message
                    VisualModelerFrameWindow window = VisualModelerFrameWindow.getInstance();
                    VmMessageDialog dialog = new VmMessageDialog("com.tallezo.visualmodeling.components.resources.Components", window);
                    dialog.setMessageType(102);
                    dialog.setOptionType(0);
                    dialog.setMessage(message);
                    dialog.setTitle("Error.Dialog.Title");
                    dialog.showDialog();                        
                }
            
                // a string result holds the flattened model
                if (flattenedDag != null && flattenedDag.getType() == 7) {
                    String flattenedModel = wrapFlattenedModel(doc, actualFileName,
                                                               flattenedDag.getData());
                    
                    try {
                        // Open the output stream
                        FileOutputStream out = new FileOutputStream(actualFileName);
    
                        PrintWriter pw = new PrintWriter(out);
                        pw.write(flattenedModel);
                        pw.close();
    
                        // Close our output stream
                        out.close();
    
                    } catch(FileNotFoundException fnfe) {
                        // Flag the exception and continue
                        success = false;
                    } catch(IOException e) {
                        // Flag the exception and continue
                        success = false;
                    }      
                }
            }
            
        }

        return success;
    }

    /**
     * Get the appropriate save filename to be written to. The model name of the
     * document (if it exists) is used to provide a reasonable default.
     * 
     * @param modelName the name of the diagram
     * @return A file name to save to, or null if no selection was made.
     */
    public String getSaveFilename(String modelName) {
        // A model name that is not a valid Modelica identifier is dropped, so the dialog gets no
        // default name rather than an invalid one.
        if (modelName != null && !acceptFilename(modelName)) {
            modelName = null;
        }

        String name = super.getSaveFilename(modelName);
        // Keeps asking until the user picks an acceptable name or cancels, which returns null.
        while(name != null && !acceptFilename(name)) {
            // Tell user that they need to use a better file name
            VmMessageDialog dlg = new VmMessageDialog("com.tallezo.visualmodeling.controller.file.resources.File", VisualModelerFrameWindow.getInstance());
            dlg.setMessageType(105);
            dlg.setOptionType(0);
            dlg.setTitle("Export_Modelica_Name_Title");
            dlg.setMessage("Export_Modelica_Name_Message");
            dlg.setVisible(true);
            
            // Give user another chance
            name = getSaveFilename();
        }

        return name;
    }


    /**
     * Accept a filesystem name if we like it.
     * 
     * @param fileName The file we need to check the name of
     * @return Accept or reject the name
     */
    private boolean acceptFilename(String fileName) {
        if (fileName == null) {
            return false;
        }

        File file = new File(fileName);
        String name = file.getName();

        // Lose the .mo if that's part of the filename
        if (name.toLowerCase().endsWith(".mo")) {
            // Removes a trailing ".mo" in any letter case, so "Pump.MO" is checked as "Pump".
            name = name.substring(0, name.length() - 3);
        }
        int nameLen = name.length();

        // An empty base name is rejected. Otherwise the name must be letters, underscores and
        // digits, with no digit first: "_x1" passes, while "1x" and "my-model" fail.
        boolean result = (nameLen > 0);
        for (int idx = 0; idx < nameLen; idx++) {
            char ch = name.charAt(idx);
            if ((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') ||
                ((idx > 0 && ch >= '0' && ch <= '9')) || ch == '_') {
                continue;
            }
            result = false;
            break;
        }

        return result;
    }

    /**
     * Make a modelica method that wraps a flattened model with annotations for MapleSim. 
     */
    private String wrapFlattenedModel(VmDocumentModel doc, String fileName, String flattenedModelObj)
    throws WmiNoReadAccessException
    {
        // Annotations in the flattened text are stripped first, so the only annotations in the
        // output are the ones added below.
        String flattenedModel = stripAnnotations(flattenedModelObj);
        
        // Figure out what the main class name is
        File file = new File(fileName);
        String className = file.getName();
        // The class name is the file name up to its first dot, so "Car.v2.mo" gives class "Car".
        int index = className.indexOf(".");
        if (index > 0) {
            className = className.substring(0, index);
        }
        
        // construct the main component
        VmSimulationGraph root = new VmSimulationGraph(className);
        
        // add global parameters to the root component
        VmSubmodel main = doc.getSubmodel("Main");
        VmSubmodel.VmSubmodelAttributeSet mainAttr = 
                (VmSubmodel.VmSubmodelAttributeSet) main.getAttributesForRead();
        if (mainAttr != null) {
            List parameters = mainAttr.getParameters();
            if (parameters != null) {
                int numParams = parameters.size();
                List paramList = new ArrayList();
                for (int index1 = 0; index1 < numParams; index1++) {
                    VmSubmodel.VmModelParameter param = 
                            (VmSubmodel.VmModelParameter) parameters.get(index1);

                    // remove any parameters that are not global parameters
                    String type = param.getType();
                    // Only parameters of type "MapleSim.Simulation" are copied into the root
                    // class. Each is copied before its value is changed, so the document's own
                    // parameter is left as it was.
                    if (type != null && type.equals("MapleSim.Simulation")) {
                        param = param.createCopy();
                        
                        // update component names in parameter values
                        Dag valueExpr = param.getValue();
                        Dag newValueExpr = _nameAdjustor.update(valueExpr);
                        // setValue is called only when the name adjustor returned a different
                        // object.
                        if (valueExpr != newValueExpr) {
                            param.setValue(newValueExpr);
                        }
                        
                        paramList.add(param);
                    }
                }
                root.addParameters(paramList);
            }
        }
        
        // add an instance of the flattened model to the root component
        VmSimulationGraph main1 = new VmSimulationGraph("Main");
        main1.setModelica(flattenedModel);
        root.addSubsystem(main1);
        
        // create the node for the main component
        VmGraphComponent mainNode = new VmGraphComponent("Main", "main");
        // Places the main block as a 40x40 box centred on the origin.
        Rectangle mainBounds =  new Rectangle(-20, -20, 40, 40);
        mainNode.addAnnotation("annotation(Placement(transformation( " +
                toModelicaExtents(mainBounds) + ", rotation=0)))");
                                                                                      
        root.addNode(mainNode);
        
        // Add a readout for each probed variable on the diagram, and line it up on after the main node.
        
        // list of all the probed component names
        List probeCompNames = new ArrayList(); 
        
        // list of normalized probe names that are not standard ASCII
        Set generatedNames = new HashSet(); 
        
        // iterate over all probes looking for probed components
        Iterator probeModels = doc.getProbes();
        List outputs = new ArrayList();
        if (probeModels != null) {
            while(probeModels.hasNext()) {
                VmProbeModel probeModel = (VmProbeModel) probeModels.next();
                List probedComponents = null;
                ProbeInfo probeInfo = probeModel.getProbeInfo();
                String probeName = probeModel.getProbeName();
                if (probeInfo != null) {
                    probedComponents = probeInfo.getProbedComponents();
                }
                if (probedComponents != null) {
                    // iterate over components in this probe
                    Iterator compIter = probedComponents.iterator();
                    while (compIter.hasNext()) {
                        ProbeComponent probeComp = (ProbeComponent) compIter.next();
                        String compName;
                        String displayName = probeComp.getDisplayName();
                        // A component with no display name is named "value", so it becomes
                        // "probe.value".
                        if (displayName == null || displayName.length() == 0) {
                            displayName = "value";
                        }
                        compName = normalizeProbeName(probeName + "." + displayName, generatedNames);
                        int[] dimensions = probeComp.getDimensions();
                        if (dimensions != null && dimensions.length != 0) {
                            // handle arrays by appending _N_ to the name for each element
                            for (int index1 = 0; index1 < dimensions[0]; index1++) {
                                if (probeComp.isProbed(index1)) {
                                    probeCompNames.add(compName + "_" + (index1+1) + "_");
                                }
                            }
                        } else {
                            probeCompNames.add(compName);
                        }
                    }
                }
            }
        
            // create nodes for each imported component

            int probeIndex = 0;
            String componentName;
            String associatedVar;
        
            // Iterate through each probed component so that we generate a block for each one
            Iterator pmIter = probeCompNames.iterator();
            String name;
            while (pmIter.hasNext()) {
                name = (String) pmIter.next();

                // Figure out if we need a special name
                if (generatedNames.size() == 0) {
                    // use the display name of the link as the component name
                    componentName = name;
                } else {
                    // generate names for any components with foreign characters in their names
                    // (we need ASCII only names in the flattened model)
                    componentName = "Out" + ++probeIndex;
                }
                // Each output is bound to the matching variable inside the "main" instance.
                associatedVar = "main." + name;
            
            
                VmGraphComponent node = new VmGraphComponent("Modelica.Blocks.Interfaces.RealOutput", componentName);
            
                outputs.add(node);
                node.addParameter(new VmSubmodel.VmModelParameter("value", "Real", DagUtil.createNameDag(associatedVar), ""));
                root.addNode(node);
            
            }
        }

        // layout output nodes in a column centered on main
        int numNodes = probeCompNames.size();
        // Each output takes 100 units of height, with a minimum of 200. The width grows from 200
        // to 300 once there are more than two outputs.
        int boxHeight = 100 * numNodes;
        boxHeight = (boxHeight > 200 ? boxHeight : 200);
        int boxWidth = (boxHeight > 200 ? 300 : 200);
        int boxLeft = -boxWidth/2;
        int boxTop = boxHeight/2 - 60;
        // Example: 3 outputs gives tops at 90, -10 and -110, so the middle one sits level with
        // main. With 2 outputs, boxTop is 200/2-60=40, giving tops at 40 and -60.
        if (numNodes % 2 == 1) {
            // if odd, start with node at 0
            boxTop = (numNodes/2)*100 - 10;
        }

        Iterator nodeIter = outputs.iterator();
        while (nodeIter.hasNext()) {
            VmGraphComponent node = (VmGraphComponent)nodeIter.next();
            // Outputs share one column at the right edge of the box, x = boxWidth/2, and each is
            // 20x20.
            Rectangle bounds =  new Rectangle(boxWidth/2, boxTop, 20, 20);
            node.addAnnotation("annotation(Placement(transformation( " +
                               toModelicaExtents(bounds) + ", rotation=0)))");
            boxTop -= 100;
        }

        // add the diagram annotations which define the top level diagram extents
        Rectangle rect = new Rectangle(boxLeft, -boxHeight/2, boxWidth, boxHeight);
        
        root.addAnnotation("Diagram(coordinateSystem(");
        root.addAnnotation("    preserveAspectRatio=true,");
        root.addAnnotation("    " + toModelicaExtents(rect) + ")),");

        root.addAnnotation("Icon(coordinateSystem(");
        root.addAnnotation("    preserveAspectRatio=true,");
        root.addAnnotation("    " + toModelicaExtents(rect) + "),");
        root.addAnnotation("    graphics={");
        root.addAnnotation("        Bitmap(" + toModelicaExtents(new Rectangle(-100,-100,200,200))+ ", imageSource=\"iVBORw0KGgoAAAANSUhEUgAAACgAAAAoCAMAAAC7IEhfAAAABGdBTUEAANbY1E9YMgAAABl0RVh0U29mdHdhcmUAQW"
                + "RvYmUgSW1hZ2VSZWFkeXHJZTwAAAGAUExURfHx8qK/1vX4+trl7uHh4uHq8cja58PExmtrbpm50cfZ5nulxHWhwIGpx/n7/Nzd3nV1dsv"
                + "b6NDR0qOkppy60/L2+fT3+qTB1s7Q0Zydnr6+wb/T47XN3qnD2Za20PT19fr6+unw9YiuytHh6tbW17W3uc3O0MnJylqSs5290uzs7MnLz"
                + "I2OkP39/SQgIe3y99/q8WJhYsTX5LTL3q/I27S1toqyyaqqq+7v7+fu9Obm5uTl5dfk7ePj5N/g4d7f4HGfvtLT1cbHya6trkOEqEqHq2+"
                + "dvVCLrrDI3F2RtFaOsWKVt4+yzWiZurjN4Pj4+enp6nx+gb7T4autr+zt7dXV1dTV1sDBwq+ws9vc3b7R4mudu2ycu9fY2pG2zNPU1c/Oz/"
                + "D0+PP09GlmZ2lnaGabuff6/OTs86vG2K7H24+zy7rQ36iqrayrq5KRkYSGidXi7Nra27jP39rb3LzR4b3S4cjHx77R4ejv9bq5udzn7/f3+"
                + "ISsx+jo6Y+0y////6uMVZEAAACAdFJOU/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////8AOAVLZwAAAex"
                + "JREFUeNrklFdTwkAQgAlFQ4jUqIiCoMTeEVAEKWrEjoq9Y++9l/vrLkmO5BRnHF/Nw+1m7ru9radBv/w0/wW8Y4W5oqDeXkuAlaxQUxTMtbZ"
                + "LiikSHCsYi4IRpyQNxwZRmljhRFTqCVBjca6IylPaTTGA3wCY6NGCC8Nq0OmI8RFRKw+4KS5N1ZUBODUxdmQaUYPZywzic/LVAHomMTg+SoCO"
                + "eZTxsfUSEayrPO19+wbSi6ghhUFfHuw5yKvRBIBNCuinLTNnG/jUPYBXsq5lCYstdHB+uTQr74GPq4VsdJFXN/KZpD6vVOy8MACWK+ndVED/9"
                + "sJ1PPae1by265jqachjr6oOjAIOVYWDrpT9dqDPK4M1KrCeuBqhGXE9tH0DGQJ0zerxRqcNfDQrYDNZmVnF9g6AtsKftomMug2WQbkfAxTH+T"
                + "AYUqfHHq5yIG+yVfITRSHhHp1k7wMqs1+IunuBLoW+dUrHzAGx1sb7lxJqXV3rWEcE0RbotLgc5k/dY91FehrkUotUM0gP9+jBYJkSTMc5ckA"
                + "sXv5VSmXa7e5HBzZjvsObo8i3VgAfct1hPxpwyU1hqBaz2G/CUxjC4B5ttS6iLdcgOdemr3P9fBFZggHsi395AN5YQferlwLmuvP/vY9/Az8FG"
                + "ABvIZDG0eN+8QAAAABJRU5ErkJggg==\"),");
        root.addAnnotation("        Rectangle(" + toModelicaExtents(rect) + ", lineColor={0,0,0})})");
        
        
        // convert the resulting component tree into a string
        return root.toString("mo", false);
    }
    
    /**
     * Normalize a probe name for use in flattened modelica. Names need to follow Modelica
     * conventions known to flatten. So any non-alpha numerics are converted to an underscore.
     * 
     * @param probeName the original probe name
     * @param generatedNames a set that is given the resulting normalized, unless the probe name was
     *            simple ASCII
     * @return the normalized string unless error.
     */
    private String normalizeProbeName(String probeName, Set generatedNames) {
        boolean isSimple = true;
        int length = probeName.length();
        for (int index = 0; index < length; index++) {
            char ch = probeName.charAt(index);
            // Any character above 0x7F marks the name as non-ASCII.
            if (ch > 0x7f) {
                isSimple = false;
            }
        }
        String formatted = VmModelicaNameFormatter.formatName(probeName);
        int formattedLength = formatted.length();
        StringBuffer buffer = new StringBuffer(formattedLength);
        for (int index = 0; index < formattedLength; index++) {
            char ch = formatted.charAt(index);
            if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') ||
                (ch >= '0' && ch <= '9') || ch == '_') {
                buffer.append(ch);
            } else {
                // TODO: no catch for numbers at start or duplicate names
                // in text from diff locales
                buffer.append('_');
            }
        }
        String normName = buffer.toString();
        if (!isSimple) {
            // remember names that were not ASCII to track names used
            // and consequently know if we have a valid display name
            generatedNames.add(normName);
        }
        return normName;
    }
    
    /**
     * Convert a java rectangle into the extent coordinate string required by modelica (e.g.
     * <code>extent={{-100,50},{30,100}}</code>
     * 
     * @param bounds the bounds to convert
     * @return the modelica extent string
     */
    private String toModelicaExtents(Rectangle bounds) {
        // Converts x,y,width,height into corner points, e.g. (-20,-20,40,40) gives
        // extent={{-20,-20},{20,20}}.
        return "extent={{"  + bounds.x + "," + bounds.y + "},{" +
            (bounds.x + bounds.width) + "," + (bounds.y + bounds.height) + "}}";
    }
    
    private List extractProbeNames(String modelicaStr) {
        List names = new ArrayList();
        // A match at index 0 is ignored. The names are the comma-separated text between the first
        // '{' and '}' after the marker, with no trimming.
        int index = modelicaStr.indexOf("__Tallezo_probes");
        if (index > 0) {
            int start = modelicaStr.indexOf("{", index);
            int end = modelicaStr.indexOf("}", start);
            if (start > 0 && end > 0) {
                String listStr = modelicaStr.substring(start+1, end);
                StringTokenizer tok = new StringTokenizer(listStr, ",");
                while (tok.hasMoreTokens()) {
                    names.add(tok.nextToken());
                }
            }
        }
        return names;
    }
    
    /**
     * Each "annotation" clause is removed together with the whitespace before it, up to but not
     * including the next ';' outside a string. The ';' stays, so a statement such as "Real x
     * annotation(...);" becomes "Real x;".
     */
    private String stripAnnotations(String model) {
        String theModel = model;
        int index = theModel.indexOf("annotation");
        while(index >= 0) {
            int start = index - 1;
            while(start > 0 && Character.isWhitespace(theModel.charAt(start))) {
                start--;
            }
            start++;
            int end = index + 1;
            int len = theModel.length();
            boolean inString = false;
            while(end < len) {
                char ch = theModel.charAt(end);
                // A backslash skips the next character, so \" inside a string does not toggle
                // inString.
                if (ch == '\\') {
                    end += 2;
                } else {
                    if (ch == '"') {
                        inString = !inString;
                    } else if(ch == ';' && !inString) {
                        break;
                    }
                    end++;
                }
            }
            // If no ';' follows, end is len or len+1. len+1 would make substring throw, which can
            // happen when a trailing backslash sits at the end of the text.
            theModel = theModel.substring(0, start) + theModel.substring(end);
            index = theModel.indexOf("annotation");
        }
        return theModel;
    }
    
    /**
     * Save document to a modelica file.  
     *
     * @param doc
     * @param filename
     * @param writer
     * @param resetHistory
     * @param continueParsing	if "true" continue parsing after a render error
     * @return
     * @throws WmiNoReadAccessException
     * @throws IOException
     */
    public static boolean saveMODocument(VmDocumentModel doc, String filename, Writer writer, boolean resetHistory, boolean continueParsing) throws WmiNoReadAccessException, IOException
    {
    	return saveMODocument(doc, filename, writer, resetHistory, continueParsing, -1, null, null);
    }

    
    /**
     * Save document to a modelica file.  
     *
     * @param doc
     * @param filename
     * @param writer
     * @param resetHistory
     * @param continueParsing	if "true" continue parsing after a render error
     * @param mergeCount
     * @param exportAsSymbolMarker
     * @param originalFilePath
     * @return
     * @throws WmiNoReadAccessException
     * @throws IOException
     */
    public static boolean saveMODocument(VmDocumentModel doc, String filename, Writer writer, boolean resetHistory, boolean continueParsing, int mergeCount, VmIconModel exportAsSymbolMarker, String originalFilePath) throws WmiNoReadAccessException, IOException
    {
        boolean returnVal = false;
        WmiCommand command = WmiCommand.getCommandInstance("File.ExportModelica");
        if (command == null)
        {
            // Falls back to a new instance when no "File.ExportModelica" command is registered.
            command = new VmExportModelica();
        }
        if (command != null)
        {
            // Call the WmiCommand's worker method.
            returnVal = ((VmExportModelica)command).saveTextDocument(doc, filename, writer, resetHistory, continueParsing, mergeCount, exportAsSymbolMarker, originalFilePath);
        }
        return returnVal;
    }

    /**
     * Save document to a modelica file.  
     *
     * @param doc
     * @param filename
     * @param writer
     * @param resetHistory
     * @return
     * @throws WmiNoReadAccessException
     * @throws IOException
     */
    public static boolean saveMODocument(VmDocumentModel doc, String filename, Writer writer, boolean resetHistory) throws WmiNoReadAccessException, IOException
    {
    	return saveMODocument(doc, filename, writer, resetHistory, true);    
    }
    

    /**
     * Save a Modelica document with the given filename.
     * <b>Note:</b> invoking this method will simply save the document to the given file path.
     * If any modification dialogs are needed, the client should provide the necessary 
     * logic in its own code.
     *
     * @param doc the Modelica document to be saved.
     * @param filename the name of the file the document is to be saved to.
     * @return <code>true</code> if the save operation was successful.
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public static synchronized boolean saveMODocument(VmDocumentModel doc, String filename) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Initialize the success flag.
        boolean success = false;

        try {
            // Get the writer.
            Writer writer = createWriter(filename);

            // Get the name of the file.
            File file = new File(filename);
            String fileName = file.getName();

            // Now write the document to the MO file.
            int dotIndex = fileName.indexOf('.');
            success = saveMODocument(doc, dotIndex >= 0 ? fileName.substring(0, dotIndex) : fileName, writer, true, false);

            // Flush and close the writer.
            writer.close();

        } catch (IOException ioe) {
            // Log the error.
            WmiErrorLog.log(ioe);

        }

        return success;
    }
}
