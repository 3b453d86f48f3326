/*
 * Writes a modeling document into a zip archive through a ZipWriter, which beginFormat captures
 * and every other write goes through, so beginFormat must run before format. format walks the
 * root's children and, for each submodel it keeps, writes its graph as DAG text plus its
 * getModelica text, while collecting image fills and, for library saves, palette lines. For a
 * document root it then writes attachments, a category map, parameter sets, manifest, file
 * properties, display settings, version, kept results and frames. It ends with image data, the
 * palette, metadata, extra files and registered content writers, then closes the writer and clears
 * the image names it assigned.
 */
package com.tallezo.visualmodeling.io.writer;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.graphics2d.G2DAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.util.StringTools;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VmResultsManagement;
import com.tallezo.visualmodeling.connection.simulation.VmUnicodeEscapeEncoder;
import com.tallezo.visualmodeling.io.VmMapleSimVersionInfo;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.io.MsgFormatter;
import com.tallezo.visualmodeling.plot.WindowConfig;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

public class VmModelFormatter extends WmiExportFormatter
{
    /**
     * Null when the debugFile system property is unset; DEBUG_FORMAT is then false, and it is true
     * only when the value equals "true" ignoring case, e.g. "TRUE".
     */
    private final static String DEBUG_PROPERTY = System.getProperty("debugFile");
    private final static boolean DEBUG_FORMAT = (DEBUG_PROPERTY != null) ? (DEBUG_PROPERTY.compareToIgnoreCase("true") == 0) : false;
    
    /**
     * Null until beginFormat assigns it; every entry is opened with createEntry and must be paired
     * with closeEntry before the next one starts.
     */
    protected ZipWriter zipWriter;
    /**
     * Selects which submodels format writes: library models when true, non-library models when
     * false. When true it also produces the palette manifest.
     */
    protected boolean _librarySave = false;

    /**
     * Maps an archive folder path to the files to copy into it. The HashSet drops a file added
     * twice to the same folder; exportExtraFiles writes them near the end of format.
     */
    private Map<String, HashSet<File>> _extraFiles = new HashMap<String, HashSet<File>>();

    /**
     * Fixed lprint options, shared by every instance, used by writeDag when it generates the debug
     * lprint text.
     */
    private final static WmiLPrintOptions PRINT_OPTIONS;
    
    /**
     * Created on the first addContentWriter call and never cleared, so registered writers run on
     * every later format call.
     */
    private List<ZipContentWriter> _writers = null;

    static {
        PRINT_OPTIONS = new WmiLPrintOptions();
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }
    
    /**
     * Calls the base setup first and then rejects any destination that is not a ZipWriter. Because
     * of this, the other methods can assume zipWriter is set once formatting starts.
     */
    @Override
    protected void beginFormat(Writer destination, WmiModel model)
            throws WmiFormatException, WmiNoReadAccessException
    {
        super.beginFormat(destination, model);

        if (destination instanceof ZipWriter) {
            this.zipWriter = (ZipWriter) destination;
        } else {
            throw new WmiFormatException("VmModelFormatter expects a ZipWriter", destination);
        }
    }

    /**
     * Must be set before format runs, since it decides which submodels are written and whether the
     * palette manifest is created.
     */
    public void setLibrarySave(boolean librarySave)
    {
        this._librarySave = librarySave;
    }

    /**
     * Returns whether the .mpl component should be included in the
     * zip file archive.
     */
    protected boolean includeMplEntry()
    {
        // True only when the debugFile property is "true"; subclasses can override this to force
        // the lprint entries on or off.
        return DEBUG_FORMAT;
    }
    
    /**
     * Always returns false.
     */
    public boolean canSetEncoder()
    {
        return false;
    }

    /**
     * Silently ignores a null, missing or unreadable file, and treats a null folder as the archive
     * root "". For a directory, its own name is not used: e.g. addExtraFile("res", dir) with
     * dir/x.png and dir/a/y.txt files x.png under "res" and y.txt under "res/a".
     */
    public void addExtraFile(String folder, File m) {
        if (m != null && m.exists() && m.canRead()) {
            
            if (folder == null) {
                folder = "";
            }
            
            if (m.isDirectory()) {
                addFilesRecursive(_extraFiles, folder, m);
            } else {
                addFile(_extraFiles, folder, m);
            }
        }
    }
    
    /**
     * Walks the directory depth-first. Plain files go into the current folder, and each
     * subdirectory recurses with its name appended to the folder path.
     */
    private static void addFilesRecursive(Map<String, HashSet<File>> extraFiles, String folder, File m) {
        File[] files = m.listFiles();
        
        for( int i = 0; i < files.length; i++ ) {
            if (files[i].isFile()) {
                addFile( extraFiles, folder, files[i]);
            } else {
                // avoid doubling the separator when the folder already ends with one
                String separator = folder.endsWith("/")? "": "/";
                
                addFilesRecursive(extraFiles, folder + separator + files[i].getName(), files[i]);
            }
        }
    }
    
    /**
     * Creates the folder's set on first use; adding the same File twice to one folder keeps a
     * single copy.
     */
    private static void addFile(Map<String, HashSet<File>> extraFiles, String folder, File m) {
        if (!extraFiles.containsKey(folder)) {
            extraFiles.put(folder, new HashSet<File>());
        }
        extraFiles.get(folder).add(m);
    }

    /**
     * Returns 0 on success and -1 if any submodel's main "m" entry fails or an IOException reaches
     * the outer handler. Failures in the mpl, mo, attachment, manifest, display, version and image
     * entries are only logged and leave the status unchanged.
     */
    @Override
    protected int format() throws WmiFormatException, WmiNoReadAccessException
    {
        // The root must be a composite model; the cast has no fallback.
        WmiCompositeModel rootModel = (WmiCompositeModel) this.getRootModel();
        int status = 0;

        reportFormatBegin();
        int childCount;
        
        // Collects one line per qualified library model. It is written as the Palette manifest
        // only when _librarySave is set.
        StringBuffer paletteExport = new StringBuffer();
        // Filled by catalogueImageFills with generated name → fill. The image bytes are written
        // after the document-level entries.
        Map<String, G2DPaintValue> imageFills = new HashMap<String, G2DPaintValue>();
        try {
            childCount = rootModel.getChildCount();

            // Guards against repeated model names: only the first child with a given name is
            // written, and later ones are skipped without a log message.
            Set<String> names = new HashSet<String>();
            for (int i = 0; i < childCount; i++) {
                WmiModel child = rootModel.getChild(i);

                // shouldSaveSubmodel is a hook that returns true here, so subclasses can drop
                // individual submodels.
                if(child instanceof VmSubmodel &&
                   this.shouldSaveSubmodel((VmSubmodel)child)){
                    VmSubmodel submodel = (VmSubmodel) child;

                    WmiAttributeSet attributes = submodel.getAttributesForRead();
                    if (attributes instanceof VmSubmodel.VmSubmodelAttributeSet) {
                        VmSubmodel.VmSubmodelAttributeSet modelAttributes = (VmSubmodel.VmSubmodelAttributeSet) attributes;
    
                        boolean partOfStandardLibrary = modelAttributes.isLibrary();
    
                        // A library save writes only library models; any other
                        // save writes only non-library models.
                        String modelName = null;
                        if (partOfStandardLibrary == this._librarySave) {
                            modelName = ((VmSubmodel) child).getModelName();
                            // The base-name fallback applies only to the first child, and only in
                            // a non-library save. In every other case a null name means the child
                            // is skipped.
                            if (modelName == null && i == 0 && !this._librarySave) {
                                // If the model name is not set, assume this is the
                                // first
                                // model, and use the base name for the model
                                modelName = this.zipWriter.getBaseName();
                            }
                        }
    
                        // modelName stays null when the library flag does not match _librarySave,
                        // so such children produce no entries at all.
                        if (modelName != null && !names.contains(modelName)) {
                            names.add(modelName);
                            try {
                                // catalogueImageFills runs before exportGraphics so the fills
                                // carry their generated names when the DAG is built. Any failure
                                // here marks the whole save with status -1.
                                this.zipWriter.createEntry(modelName, "m");
                                catalogueImageFills(submodel, imageFills);
                                exportGraphics(submodel, false);
                            } catch (Exception e) {
                                WmiErrorLog.log(e);
                                status = -1;
                            } finally {
                                // Closing in finally keeps entries paired even after a failure, so
                                // the next createEntry starts from a closed state.
                                this.zipWriter.closeEntry();
                            }
    
                            // The lprint form is a debug extra; its failures are logged but do not
                            // affect the returned status.
                            if (this.includeMplEntry()) {
                                try {
                                    this.zipWriter.createEntry(modelName, "mpl");
                                    exportGraphics(submodel, true);
                                } catch (Exception e) {
                                    WmiErrorLog.log(e);
                                } finally {
                                    this.zipWriter.closeEntry();
                                }
                            }
    
                            // Written only when the submodel's attribute set has this text; a null
                            // value means no "mo" entry.
                            String modelicaStr = modelAttributes.getModelica();
                            if(modelicaStr != null){
                                try {
                                    this.zipWriter.createEntry(modelName, "mo");
                                    this.zipWriter.write(modelicaStr);
                                } catch (Exception e) {
                                    WmiErrorLog.log(e);
                                } finally {
                                    this.zipWriter.closeEntry();
                                }
                            }
    
                            if (this._librarySave && partOfStandardLibrary) {
                                // This component is part of a library.
                                // Build the corresponding manifest entry, if the name is a
                                // qualified name.
                                if (modelName.indexOf('.') > 0) {
                                    // The palette line is built only for names whose first '.' is
                                    // past position 0. Example: a partial model named "Lib.Motor"
                                    // gives the type string, then " partial Lib.Motor", then
                                    // NEWLINE; a name without a dot gets no line.
                                    paletteExport.append(VmSubmodel.typeIndexToString(modelAttributes.getType()));
                                    paletteExport.append(" ");
                                    if (modelAttributes.isPartial()) {
                                        paletteExport.append("partial ");
                                    }
                                    if (modelAttributes.isEncapsulated()) {
                                        paletteExport.append("encapsulated ");
                                    }
                                    if (modelAttributes.isInfoOnly()) {
                                        paletteExport.append("info ");
                                    }
                                    paletteExport.append(modelName);
    
                                    paletteExport.append(NEWLINE);
                                }
                            }
                        }
                    }
                }
            }

            // Every document-level entry below is written only when the root is a VmDocumentModel;
            // other roots skip straight to the image data.
            if (rootModel instanceof VmDocumentModel) {
                // Maps each attachment category to the "name.extension" strings written for it. It
                // feeds writeAttachmentCategoryMap.
                HashMap<Integer, List<String>> attachmentCategoryMap = new HashMap<Integer, List<String>>();
                VmDocumentModel doc = (VmDocumentModel) rootModel;
                // Compile the list of media elements in the document, and write them to file
                
                MsgFormatter.exportMsgCanvas(doc, this.zipWriter);
                
                // Deduplicates by "name.extension". Only attachments marked to keep are written,
                // and a repeated full name is logged as an error and not written again.
                Set<String> writtenNames = new HashSet<String>();
                for (int i = 0; i < doc.numAttachments(); i++) {
                    VmAttachment attachment = doc.getAttachment(i);
                    if (attachment.keepResult()) {
                        String name = attachment.getName();
                        String extension = attachment.getExtension();
                        String fullName = name + "." + extension;

                        if (!writtenNames.contains(fullName)) {
                            writtenNames.add(fullName);
                            writeAttachment(attachment);
                            
                            // The list is created on first use and put back every time. Example:
                            // two kept attachments in category 2, "a.csv" and "b.png", give 2 →
                            // [a.csv, b.png].
                            List<String> category = attachmentCategoryMap.get(attachment.getCategory());
                            if (category == null) {
                                category = new ArrayList<String>();
                            }

                            category.add(attachment.getName() + "." + attachment.getExtension());
                            attachmentCategoryMap.put(attachment.getCategory(), category);
                            
                        } else {
                            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, VmModelFormatter.class, "attempt to write a duplicate attachment -- " + fullName);
                        }
                    }
                }

                // Called even when no attachment was kept, which yields an empty
                // AttachmentCategories entry.
                writeAttachmentCategoryMap(attachmentCategoryMap);

                // The parameter-set entry is written for every document root, with useIndex -1
                // when no attributes are available.
                writeParameterSetInfo(doc);

                // The manifest and file-properties attachments are copied byte for byte under
                // their own name and extension, without the "meta-" prefix used for ordinary
                // attachments.
                VmAttachment manifest = doc.getManifestFile();
                if (manifest != null) {
                    try {
                        this.zipWriter.createEntry(manifest.getName(), manifest.getExtension());

                        byte[] data = manifest.getData();
                        this.zipWriter.writeBinary(data);
                    } catch (Exception e) {
                        WmiErrorLog.log(e);
                    } finally {
                        this.zipWriter.closeEntry();
                    }
                }
                
                VmAttachment fileProperties = doc.getFilePropertiesAttachment();
                if (fileProperties != null){
                    try {
                        this.zipWriter.createEntry(fileProperties.getName(), fileProperties.getExtension());

                        byte[] data = fileProperties.getData();
                        this.zipWriter.writeBinary(data);
                    } catch (Exception e) {
                        WmiErrorLog.log(e);
                    } finally {
                        this.zipWriter.closeEntry();
                    }
                    
                }
                
                // display.xml is written only when the document has at least one window
                // configuration.
                List<WindowConfig> displayWindowConfig = doc.getPlotWindowConfig();
                if(displayWindowConfig != null && !displayWindowConfig.isEmpty()){

                    // display.xml specifies the state of the plot windows
                    List<WindowConfig> plotWindows = new ArrayList<WindowConfig>();
                    // These defaults stand when the list has no default-window config. If several
                    // are present, the last one wins.
                    boolean showDefaultWindow = true;
                    int defaultColumns = 2;
                    
                    for(WindowConfig config: displayWindowConfig){
                        if(config instanceof WindowConfig.DefaultWindowConfig){
                            showDefaultWindow = config.getDisplayWindowState();
                            defaultColumns = config.getColCount();
                        }else{
                            plotWindows.add(config);
                        }
                    }
                    
                    try {
                        this.zipWriter.createEntry("display", "xml");
                        // Example opening tag with the defaults: <displays
                        // showDefaultWindow="true" defaultColumns="2" >. Each non-default window's
                        // createXml text follows it, in list order.
                        this.zipWriter.write("<displays "+
                                         "showDefaultWindow="+"\""+showDefaultWindow+"\""+" "+
                                         "defaultColumns="+"\""+defaultColumns+"\""+" "+">");
                            if(plotWindows.size() > 0){
                                for(WindowConfig plotWindow: plotWindows){
                                    String plotData = plotWindow.createXml();
                                    this.zipWriter.write(plotData);
                                }
                            }
                        this.zipWriter.write("</displays>");
                    } catch (Exception e) {
                        WmiErrorLog.log(e);
                    } finally {
                        this.zipWriter.closeEntry();
                    }
                }
                
                // Skipped when no current version info is available; otherwise its toString text
                // becomes the version manifest entry.
                VmMapleSimVersionInfo version = VmMapleSimVersionInfo.getCurrentVersion();
                if(version != null){
                    try {
                        this.zipWriter.createEntry("MapleSimVersion.manifest");
                        this.zipWriter.write(version.toString());
                    } catch (Exception e) {
                        WmiErrorLog.log(e);
                    } finally {
                        this.zipWriter.closeEntry();
                    }
                }
                
                // Writes the kept-results list only when at least one result is marked to keep.
                this.writeResults(zipWriter, doc);

                // This entry has no local try/finally. An IOException from writeFrames goes to the
                // outer handler, which sets status -1 and skips every remaining step, including
                // closeWriter.
                this.zipWriter.createEntry("visData", "csv");
                doc.writeFrames(this.zipWriter);
                this.zipWriter.closeEntry();
            }

            // Write the binary data for each image
            if(imageFills.size() > 0){
                // Each catalogued fill with non-null image data gets its own entry under its
                // generated name with the "image" type. Fills without data are left out.
                Set<String> entries = imageFills.keySet();
                for (String entry : entries) {
                    byte[] imageData = imageFills.get(entry).getImageData();
                    
                    if(imageData != null){
                        try {
                            this.zipWriter.createEntry(entry, "image");
                            this.zipWriter.writeBinary(imageData);
                        } catch (Exception e) {
                            WmiErrorLog.log(e);
                        } finally {
                            this.zipWriter.closeEntry();
                        }
                    }
                }
            }
            
            // Write the manifest file if we are saving a library
            if (this._librarySave) {
                // The palette text is appended straight to the writer's buffer between createEntry
                // and closeEntry. No entry is made when the buffer is null or no qualified library
                // models were seen.
                StringBuffer manifestStream = null;

                manifestStream = zipWriter.getBuffer();

                String manifest = null;

                if (paletteExport != null) {
                    manifest = paletteExport.toString();
                }

                if (manifestStream != null && manifest != null && manifest.length() > 0) {
                    try {
                        this.zipWriter.createEntry("Palette", "manifest");
                        manifestStream.append(manifest);
                    } catch (Exception e) {
                        WmiErrorLog.log(e);
                    } finally {
                        this.zipWriter.closeEntry();
                    }
                }
            }

            // Metadata, extra files and registered content writers all run after the model entries
            // and before closeWriter, in that order.
            exportMetaData();
            exportExtraFiles();
           
            if( _writers != null ) {
                for( ZipContentWriter writer: _writers) {
                    writer.save(zipWriter);
                }
            }
            
            this.zipWriter.closeWriter();
        } catch (IOException e) {
            WmiErrorLog.log(e);
            status = -1;
        }

        // Clears the names catalogueImageFills assigned, so the in-memory fills do not keep the
        // save-time names.
        this.resetImageCache(rootModel);

        reportFormatEnd();
        return status;
    }

    /**
     * Copies each file into an entry named folder + separator + file name. Examples: "res" and
     * "x.png" give "res/x.png", "res/" gives the same, and the root folder "" gives "/x.png".
     * Bytes are copied in 1024-byte chunks until read returns -1. An IOException propagates to
     * format.
     */
    private void exportExtraFiles() throws IOException {
        
        for( String key: _extraFiles.keySet()) {
            for( File file: _extraFiles.get(key) ) {
                // avoid doubling the separator when the folder already ends with one
                String separator = key.endsWith("/")? "": "/";
                
                zipWriter.createEntry(key+separator+file.getName());
                FileInputStream is = new FileInputStream(file);
                
                BufferedInputStream bis = new BufferedInputStream(is);
                
                try {
                    int b = 1024;
                    byte[] buffer = new byte[b];
                    int len = -1;
                    
                    while( (len = bis.read(buffer) ) > 0 ) {
                        zipWriter.writeBinary(buffer, 0, len);
                    }
                } finally {
                    // The stream is closed even when a write fails; closeEntry is reached only on
                    // success.
                    bis.close();
                }
                zipWriter.closeEntry();
            }
        }
    }

    /**
     * Write the parameterset.xml entry, which contains the index of the parameter
     * set in use and the descriptions of each of the parameter sets.
     * 
     * Format of file:
     *  <parameterset useIndex="index" >
     *  	<description name="description"/>
     * </parameterset>
     * 
     * @param document
     * @throws WmiNoReadAccessException
     * @throws IOException
     */
    private void writeParameterSetInfo(VmDocumentModel document) throws WmiNoReadAccessException, IOException {
        // A ClassCastException from the attribute cast, or any write error, is logged rather than
        // thrown, and the entry is always closed in finally.
        try{
            VmDocumentAttributeSet docAttrib = (VmDocumentAttributeSet) document.getAttributesForRead();
            int useIndex = -1;
            if(docAttrib != null){
                useIndex  = docAttrib.getUseParameterSetIndex();
            }
            
            this.zipWriter.createEntry("parameterset", "xml");
            this.zipWriter.write("<parameterset"+" "+"useIndex"+"="+"\""+useIndex+"\""+" "+">"+"\n");
            
            for (int i = 0; i < document.numAttachments(); i++) {
                VmAttachment attachment = document.getAttachment(i);
                // Only attachments with the exact extension "params" and a non-null description
                // are listed. Example: attachment "set1" described as "Fast" gives <description
                // set1="Fast"/>.
                if (attachment.getExtension().equals("params") && attachment.getDescription() != null) {
                    String paramFile = attachment.getName();
                    String desc = attachment.getDescription();
                    this.zipWriter.write("<description "+paramFile+"="+"\""+desc+"\""+"/>"+"\n");
                }
            }
            this.zipWriter.write("</parameterset>");
        } catch (Exception e) {
            WmiErrorLog.log(e);
        } finally {
            this.zipWriter.closeEntry();
        }
    }

    /**
     * Hook for subclasses; this version keeps every submodel.
     */
    protected boolean shouldSaveSubmodel(VmSubmodel mmlModel) throws WmiNoReadAccessException{
        return true;
    }
    
    /**
     * Writes one "name displayName" line per result marked to keep, e.g. "r1 Run 1". The _results
     * entry is created only when at least one line exists. Each element of the raw list is cast to
     * VmResultModel.
     */
    private void writeResults(ZipWriter z, VmDocumentModel doc) throws IOException {
        List results = doc.getResults();
        
        if( results.size() > 0 ) {
            StringBuffer sbuf = new StringBuffer();
            
            for( Object obj: results ) {
                VmResultModel result = (VmResultModel )obj;
                
                if( result.isMarkedToKeep() == true ) {
                    sbuf.append( result.getName() + " " + result.getDisplayName() + '\n');
                }
            }

            if( sbuf.length() > 0 ) {
                try {
                    z.createEntry("_results", "txt");
                    z.getBuffer().append(sbuf); 
                } catch (Exception e) {
                    WmiErrorLog.log(e);
                } finally {
                    z.closeEntry();
                }
            }
        }
    }

    /**
     * Walks the model tree depth-first and clears the image name on every image fill. The fill is
     * set back on the attribute set so the change is applied to the model.
     */
    protected void resetImageCache(WmiModel model) throws WmiNoReadAccessException
    {
        WmiAttributeSet attributes = model.getAttributesForRead();
        if (attributes instanceof G2DAttributeSet) {
            G2DPaintValue fill = ((G2DAttributeSet) attributes).getFill();
            // type 3 is an image fill
            if (fill != null && fill.getType() == 3) {
                G2DPaintValue.setImageName(fill, null);
                ((G2DAttributeSet) attributes).setFill(fill);
            }
        }
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            int childCount = composite.getChildCount();
            for (int iChild = 0; iChild < childCount; iChild++) {
                WmiModel child = composite.getChild(iChild);
                this.resetImageCache(child);
            }
        }
    }

    /**
     * @param model
     * @param catalog
     */
    public static void catalogueImageFills(WmiModel model, Map<String, G2DPaintValue> catalog)
            throws WmiNoReadAccessException
    {
        // Walks the model tree depth-first and names each image fill "__" plus its identity hash,
        // e.g. hash 12345 gives "__12345". Reaching the same fill object twice gives the same key,
        // so the catalog keeps one entry for it.
        WmiAttributeSet attributes = model.getAttributesForRead();
        if (attributes instanceof G2DAttributeSet) {
            G2DPaintValue fill = ((G2DAttributeSet) attributes).getFill();
            // type 3 is an image fill
            if (fill != null && fill.getType() == 3) {
                String imageName = "__" + Integer.toString(System.identityHashCode(fill));

                G2DPaintValue.setImageName(fill, imageName);

                // The fill needs to be cached, so write it out
                catalog.put(imageName, fill);

                ((G2DAttributeSet) attributes).setFill(fill);
            }
        }
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            int childCount = composite.getChildCount();
            for (int iChild = 0; iChild < childCount; iChild++) {
                WmiModel child = composite.getChild(iChild);
                catalogueImageFills(child, catalog);
            }
        }
    }

    /**
     * @param child
     * @throws IOException
     */
    protected void exportGraphics(WmiModel child, boolean generateLprint) throws WmiNoReadAccessException, IOException
    {
        // Unicode escaping is applied only to the dotm form. The lprint debug text is left
        // unescaped.
        Dag dag = VmDagWriter.createDag(child);
        if (!generateLprint) {
            dag = VmUnicodeEscapeEncoder.escapeUnicode(dag);
        }
        this.writeDag(dag, generateLprint);
    }

    /**
     * @param dag
     * @throws IOException
     */
    public void writeDag(Dag dag, boolean generateLprint) throws IOException
    {
        // IOExceptions are logged and rethrown unchanged. Any other exception is logged and
        // wrapped in an IOException, so callers only ever see IOException.
        try {
            dag = this.sanitizeDag(dag);
            String text;
            if (generateLprint) {

                text = DagBuilder.lPrint(dag, PRINT_OPTIONS);
                text = linebreak(text);

            } else {
                text = DagBuilder.createDotm(dag);
            }
            this.writeBinary(text);
        } catch(IOException e) {
            WmiErrorLog.log(e);
            throw e;
        } catch(Exception e) {
            WmiErrorLog.log(e);
            throw new IOException(e);
        }
    }

    /**
     * Works copy-on-write, so unchanged subtrees come back as the same object and the identity
     * test below detects changes. A new children array, copied from the originals, is allocated
     * only on the first changed child. A node is rebuilt with the same type and null data. A
     * childless node of type 8 or 7 with null data is replaced by one whose data is "".
     */
    private Dag sanitizeDag(Dag dag)
    {
        Dag resultDag = dag;
        int childCount = dag.getLength();
        if (dag.getLength() > 0) {
            Dag[] children = null;

            for (int iChild = 0; iChild < childCount; iChild++) {
                Dag child = dag.getChild(iChild);
                Dag sanitizedChild = this.sanitizeDag(child);

                if (sanitizedChild != child) {
                    if (children == null) {
                        children = new Dag[childCount];
                        System.arraycopy(dag.getChildrenAsArray(), 0, children, 0, childCount);
                    }

                    children[iChild] = sanitizedChild;
                }
            }

            if (children != null) {
                resultDag = Dag.createDag(dag.getType(), children, null, false);
            }
        } else if ((dag.getType() == 8 || dag.getType() == 7) && dag.getData() == null) {
            // An unnamed leaf of type 8 or 7 is given an empty name
            resultDag = Dag.createDag(dag.getType(), null, "", false);
        }

        return resultDag;
    }
    
    /**
     * The platform line separator, used for palette lines, category lines and every break that
     * linebreak inserts.
     */
    private final static String NEWLINE = System.getProperty("line.separator");
    
    /**
     * Number of spaces per indent level, so level 2 gives 4 spaces.
     */
    private final static int INDENT_WIDTH = 2;
    
    /**
     * Names whose parenthesised argument lists linebreak spreads one argument per line. A name is
     * matched against the token directly before "(", as returned by previousToken.
     */
    private final static Set<String> LINE_BROKEN_FUNCTIONS = new HashSet<String>();
    static
    {
        LINE_BROKEN_FUNCTIONS.add("diagram");
        LINE_BROKEN_FUNCTIONS.add("icon");
        LINE_BROKEN_FUNCTIONS.add("rectangle");
        LINE_BROKEN_FUNCTIONS.add("text");
        LINE_BROKEN_FUNCTIONS.add("textBox");
        LINE_BROKEN_FUNCTIONS.add("polygon");
        LINE_BROKEN_FUNCTIONS.add("line");
        LINE_BROKEN_FUNCTIONS.add("connection");
        LINE_BROKEN_FUNCTIONS.add("component");
        LINE_BROKEN_FUNCTIONS.add("oval");
        
        // Components
        LINE_BROKEN_FUNCTIONS.add("model");
        LINE_BROKEN_FUNCTIONS.add("package");
        LINE_BROKEN_FUNCTIONS.add("record");
        LINE_BROKEN_FUNCTIONS.add("type");
        LINE_BROKEN_FUNCTIONS.add("block");
        LINE_BROKEN_FUNCTIONS.add("connector");
        LINE_BROKEN_FUNCTIONS.add("class");
        LINE_BROKEN_FUNCTIONS.add("enumeration");
        
        // Others
        LINE_BROKEN_FUNCTIONS.add("probe");
        
        // Function declaration
        LINE_BROKEN_FUNCTIONS.add("function");
    }
    
    /**
     * Makes lprint text readable by putting arguments of selected calls and lists on their own
     * lines. Whitespace is dropped until the first visible character, and again after each
     * inserted break. Example: "diagram(a, b)" becomes "diagram(" NEWLINE "  a," NEWLINE "  b)".
     * breakStack records, for each open "(" or "[", whether it breaks, so each closer restores the
     * indent.
     */
    public static String linebreak(String lprintOutput)
    {
        StringBuffer formattedBuff = new StringBuffer();
        
        Stack<Boolean> breakStack = new Stack<Boolean>();
        
        boolean inString = false;
        boolean inBackslash = false;
        int indentLevel = 0;
        int nonSpaceCount = 0;
        final int length = lprintOutput.length();
        for (int i = 0; i < length; i++) {
            final char current = lprintOutput.charAt(i);
            
            if (!Character.isWhitespace(current)) {
                nonSpaceCount++;
                formattedBuff.append(current);
            } else if (nonSpaceCount > 0) {
                formattedBuff.append(current);
            }
            
            // Inside a string, the character after a backslash is skipped, so an escaped quote
            // does not end the string.
            if (inBackslash) {
                inBackslash = false;
            } else {
                if (current == '\\' && inString) {
                    inBackslash = true;
                } else {
                    if (current == '"') {
                        inString = !inString;
                    } 

                    if (!inString) {
                        if (current == '(') {
                            // THIS DOES NOT handle qualified function names!
                            if (LINE_BROKEN_FUNCTIONS.contains(previousToken(lprintOutput, i))) {
                                // The break is added only if something besides the "(" itself was
                                // written since the last break. A "(" that is the first visible
                                // character after a break does not get a second newline.
                                indentLevel++;
                                
                                if (nonSpaceCount > 1) {
                                    addIndent(indentLevel, formattedBuff);
                                    nonSpaceCount = 0;
                                }
                                
                                breakStack.push(Boolean.TRUE);
                            } else {
                                breakStack.push(Boolean.FALSE);
                            }
                        } else if (current == '[') {
                            // Scans ahead from the "[". The list breaks if an "=" appears before
                            // the first "," or before its matching "]". Example: "[a = 1, b = 2]"
                            // breaks, while "[1, 2]" does not.
                            boolean doBreak = false;
                            int indent = 1;
                            for (int j = i + 1; j < length; j++) {
                                char peek = lprintOutput.charAt(j);
                                
                                if (peek == '[') {
                                    indent++;
                                } else if (peek == ']') {
                                    indent--;
                                    
                                    if (indent == 0) {
                                        break;
                                    }
                                } else if (peek == ',') {
                                    break;
                                } else if (peek == '=') {
                                    doBreak = true;
                                    break;
                                }
                            }
                            
                            // A list that directly follows "equations = " is broken
                            // even if no '=' was found before its first element ends.
                            if (!doBreak) {
                                if (lprintOutput.substring(0, i).endsWith("equations = ")) {
                                    doBreak = true;
                                }
                            }
                            
                            if (doBreak) {
                                indentLevel++;
                                if (nonSpaceCount > 1) {
                                    addIndent(indentLevel, formattedBuff);
                                    nonSpaceCount = 0;
                                }
                            }
                            
                            breakStack.push(doBreak);
                        } else if (current == ')' || current == ']'){    
                            // A closer with an empty stack is ignored, and only a breaking group
                            // lowers the indent.
                            if (!breakStack.isEmpty()) {
                                boolean doBreak = breakStack.pop().booleanValue();
                                
                                if (doBreak) {
                                    indentLevel--;
                                }
                            }
                        } else if (current == ',' && !breakStack.isEmpty() && breakStack.peek() == Boolean.TRUE) {
                            // The comma is already in the buffer, so the break goes after it, at
                            // the current group's indent.
                            addIndent(indentLevel, formattedBuff);
                            nonSpaceCount = 0;
                        }
                    }
                }
            }
        }
        
        return formattedBuff.toString();
    }
    
    /**
     * Scans backward from just before "(" to the character after the nearest word delimiter, and
     * returns the text up to "(". Returns null when "(" is at index 0 or directly follows a
     * delimiter, so such openers never match.
     */
    private static String previousToken(String lprintOutput, int i)
    {
        String function = null;
        
        final int endToken = i;
        int startToken = i - 1;
        while (startToken > 0) {
            if (StringTools.isWordDelimiter(lprintOutput.charAt(startToken))) {
                startToken++;
                break;
            }
            startToken--;
        }
        
        if (startToken >= 0 && startToken < endToken) {
            function = lprintOutput.substring(startToken, endToken);
        }
        return function;
    }
    
    /**
     * Starts a new line and indents it. Example: level 2 appends NEWLINE and 4 spaces.
     */
    private static void addIndent(int indentLevel, StringBuffer buffer)
    {
        buffer.append(NEWLINE);
        
        int indent = indentLevel * INDENT_WIDTH;
        for (int i = 0; i < indent; i++) {
            buffer.append(' ');
        }
    }
    
    @Override
    protected boolean ignoreHiddenModels()
    {
        return false;
    }

    /**
     * Math, text and attribute callbacks from the base formatter write nothing here; all output
     * goes through the zip entries that format creates.
     */
    @Override
    @SuppressWarnings("unused")
    public void writeMathModel(WmiMathModel model) throws WmiNoReadAccessException, IOException
    {
        // Do nothing
    }

    @Override
    @SuppressWarnings("unused")
    public void writeTextModel(WmiTextModel model) throws WmiNoReadAccessException, IOException
    {
        // Do nothing
    }

    @Override
    @SuppressWarnings("unused")
    public void writeAttribute(Object key, Object value) throws IOException
    {
        // Do nothing
    }

    /**
     * @param attachment
     */
    protected void writeAttachment(VmAttachment attachment) throws IOException
    {
        // shouldClose is true only when an entry was actually opened. This keeps data writes and
        // closeEntry from running without an entry, and errors are logged, not rethrown.
        boolean shouldClose = false;
        
        try {
            String attachmentName = attachment.getName();
            if (attachmentName == null || attachmentName.startsWith(VmResultsManagement.RESULT_FILE_PREFIX)) {
                // this file is associated with a result model, so try to retrieve the result
                // timestamp as well

                shouldClose = this.writeResultAttachment(attachment);
            } else {
                // Ordinary attachments are stored under their name with a "meta-" type, e.g.
                // "notes" with extension "txt" gives createEntry("notes", "meta-txt").
                this.zipWriter.createEntry(attachmentName, "meta-" + attachment.getExtension());
                shouldClose = true;
            }

            if (shouldClose) {
                byte[] data = attachment.getData();
                this.zipWriter.writeBinary(data);
            }
        } catch (Exception e) {
            WmiErrorLog.log(e);
        } finally {
            if (shouldClose) {
                this.zipWriter.closeEntry();
            }
        }
    }
    
    /**
     * Writes one line per category: the key, a space, and its file names joined by commas, e.g. "2
     * a.csv,b.png". The delete removes the trailing comma. Lines follow HashMap order, which is
     * not fixed.
     */
    protected void writeAttachmentCategoryMap(HashMap<Integer, List<String>> categoryMap) throws IOException {
        StringBuffer categoryBuffer = new StringBuffer();
        
        Set<Integer> keys = categoryMap.keySet();
        for(Integer key : keys){
            categoryBuffer.append(key + " ");
            List<String> attachmentFileNames = categoryMap.get(key);
            for(String attachmentFileName : attachmentFileNames){
                categoryBuffer.append(attachmentFileName + ",");
            }
            categoryBuffer.delete(categoryBuffer.length()-1, categoryBuffer.length());
            categoryBuffer.append(NEWLINE);
        }
        
        try {
            this.zipWriter.createEntry("AttachmentCategories","txt");
            this.zipWriter.write(categoryBuffer.toString());
        } catch (Exception e) {
            WmiErrorLog.log(e);
        } finally {
            this.zipWriter.closeEntry();
        }
        
    }

    /**
     * @param attachment
     * @throws IOException
     */
    private boolean writeResultAttachment(VmAttachment attachment) throws IOException
    {
        // Returns false, opening no entry, when the root is not a document, the name is null, or
        // no '_' appears after the first character. The id is the text before the first '_' at
        // index 1 or later, e.g. "abc_def" gives "abc".
        boolean shouldClose = false;

        WmiCompositeModel rootModel = (WmiCompositeModel) this.getRootModel();
        if (rootModel instanceof VmDocumentModel) {
            String attachmentName = attachment.getName();
            String extension = attachment.getExtension();

            if (attachmentName != null) {
                int startDateIndex = attachmentName.indexOf('_', 1);
                if (startDateIndex > -1) {
                    // get the result identifier and use it to retrieve the result model. From that we should be able to get
                    // the timestamp for the files that are going to be written.
                    String id = attachmentName.substring(0, startDateIndex);
                    VmResultModel result = ((VmDocumentModel) rootModel).getResult(id);
                    if (result != null) {
                        Date timestamp = result.getTimestamp();
                        if (timestamp != null) {
                            long time = timestamp.getTime();
                            // The result's timestamp in milliseconds is passed as the entry time.
                            // Without a result or timestamp, the same entry is made without a
                            // time.
                            this.zipWriter.createEntry(attachmentName + "." + extension, "meta-" + extension, time);
                            shouldClose = true;
                        
                        } else {
                            this.zipWriter.createEntry(attachmentName + "." + extension, "meta-" + extension);
                            shouldClose = true;
                            
                        }
                    } else {
                        // No result model found, so write the entry without a timestamp.
                        this.zipWriter.createEntry(attachmentName + "." + extension, "meta-" + extension);
                        shouldClose = true;
                    } 
                }
            }
        }
        
        return shouldClose;
    }

    private void exportMetaData() throws WmiNoReadAccessException {
        // Delegates to VmMetaDataWriter with the root model's document and the current zip writer.
        VmMetaDataWriter.format(this.getRootModel().getDocument(), this.zipWriter);
    }

    /**
     * Writers run in registration order. The same writer can be added more than once and then runs
     * once per registration.
     */
    public void addContentWriter(ZipContentWriter writer)
    {
        if( _writers == null ) {
            _writers = new ArrayList<ZipContentWriter>();
        }
        _writers.add(writer);
    }
    
    /**
     * Callback for extra archive content. save is called during format after the extra files and
     * before the writer is closed, so implementations can still create entries.
     */
    public interface ZipContentWriter
    {
        public void save(ZipWriter zipWriter);
    }
}
