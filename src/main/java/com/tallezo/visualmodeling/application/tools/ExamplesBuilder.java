/*
 * Builds one .msimlib zip library from a manifest of "name = value" lines. The constructor
 * registers three Modelica libraries and takes a locale suffix from the manifest file name.
 * buildExamples indexes every .mvm/.msim file under the manifest's directory and loads each listed
 * model into one shared VmDocumentModel while holding its write lock. After each load it strips
 * from that document the new submodels, attachments, canvas and 3-D settings, results, plot
 * windows and probes, and keeps them in maps keyed by manifest name. Once all lines are read, it
 * writes the collected pieces as zip entries, re-adding probes to the document only while their
 * main submodel is written.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.visualmodeling.connection.simulation.VmUnicodeEscapeEncoder;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.io.writer.VmDagWriter;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.io.writer.VmModelWriter;
import com.tallezo.visualmodeling.io.writer.ZipWriter;
import com.tallezo.visualmodeling.model.MsgMultibodyAttribute;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmConnectionModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmProbeModel;
import com.tallezo.visualmodeling.model.VmResultModel;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.msg.io.MsgFormatter;
import com.tallezo.visualmodeling.plot.WindowConfig;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.filechooser.FileSystemView;

public class ExamplesBuilder {

    /**
     * Joins a manifest model name to an attachment or result id, e.g. "Pendulum" and "notes" give
     * "Pendulum__notes", so ids from different examples do not collide in one library.
     */
    public static final String SCOPING_PREFIX = "__";
    private static final boolean DEBUG_BUILDER = false;
    private static final String NEWLINE = System.getProperty("line.separator");

    /**
     * Stays null unless the manifest name has a locale part; when set it is inserted into the
     * output library name.
     */
    private String _localeSuffix = null;
    private String _manifestFilename;
    private String _outputFilename;
    /**
     * The constructor reads this before setVerbosity can be called, so the manifest-file message
     * is always printed.
     */
    private ExamplesBuilder.Verbosity _verbosity = ExamplesBuilder.Verbosity.Verbose;


    /**
     * Quiet hides status lines on standard output, Normal prints only model names while writing,
     * and Verbose adds the search directory and "adding"/"writing" lines; the "writing to library"
     * line and all error lines print at every level.
     */
    public enum Verbosity {
        Quiet,
        Normal,
        Verbose
        }


    public ExamplesBuilder(String manifestFile,
                           String outputFile) {
        VmModelicaLibrary.createLibrary("library", "Modelica");
        VmModelicaLibrary.createLibrary("library", "Tire");
        VmModelicaLibrary.createLibrary("library", "Driveline");
        _manifestFilename = manifestFile;
        // With no output argument, the library base name defaults to "MapleSimExamples".
        _outputFilename = outputFile != null ? outputFile : "MapleSimExamples";
        int lindex = manifestFile.lastIndexOf("_"); // identify a locale suffix
        int dotindex = manifestFile.lastIndexOf(".");
        // The suffix is taken only when exactly two characters sit between the last underscore and
        // the last dot: "examples_fr.txt" has lindex 8 and dotindex 11, so 8 == 11 - 3 and the
        // suffix is "fr"; "examples.txt" and "ex_abc.txt" get none.
        if (lindex > 0 && lindex == dotindex -3) {
            _localeSuffix = manifestFile.substring(lindex+1, dotindex);
        }
        if (_verbosity != ExamplesBuilder.Verbosity.Quiet) {
            System.out.println("Manifest file = " + manifestFile);
        }
    }


    /**
     * If set to quiet; do not print status messages
     * @param verbosity
     */
    public void setVerbosity(ExamplesBuilder.Verbosity verbosity) {
        this._verbosity = verbosity;
    }


    /**
     * Loads every model listed in the manifest file and writes the models, together with
     * their attachments, images, results, display settings and 3-D view settings,
     * into a .msimlib library.
     */
    public void buildExamples() {
        // Endpoint validation is switched off globally for the whole build and is not switched
        // back on here.
        VmConnectionModel.enableEndPointValidation(false);
        // Maps a file's base name without its extension to the file, as filled by registerFiles.
        Map filemap = new HashMap();
        List manifestEntries = new ArrayList();
        // Keyed by the first submodel each load adds; at write time a submodel counts as the main
        // one exactly when it has a key here.
        Map probesinfo = new HashMap();
        // Filled with image name to G2DPaintValue by catalogueImageFills as submodels are written.
        Map images = new HashMap();

        File manifest =  new File(_manifestFilename);
        File dir = manifest.getParentFile();
        if (dir == null) {
            dir = new File(".");
        }
        if (_verbosity == ExamplesBuilder.Verbosity.Verbose) {
            System.out.println("searching for files in " + dir.getAbsolutePath());
        }

        // These maps are all keyed by the manifest model name and are filled during loading, then
        // drained into zip entries after the manifest is read.
        Map submodels = new HashMap();
        Map results = new HashMap();
        Map windowConfigs = new HashMap();

        Map attachments = new HashMap();
        Map constructInfos = new HashMap();
        Map playbackInfos = new HashMap();
        Map objects3D = new HashMap();
        Map frameCaches = new HashMap();

        // A base name that occurs twice keeps whichever file is registered last.
        registerFiles(dir, filemap);

        VmDocumentModel vmdm = new VmDocumentModel();
        VmModelReader reader = new VmModelReader();
        // The lock covers all loading and writing and is released in the finally block even on
        // failure.
        WmiModelLock.writeLock(vmdm, true);
        try {
            FileInputStream fis = new FileInputStream(manifest);
            InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
            BufferedReader br  = new BufferedReader(isr);
            String line = br.readLine();
            while (line != null) {
                line = line.trim();
                // Lines are trimmed first, so indented "#" lines are also skipped; lines without
                // "=" are ignored.
                if (!line.startsWith("#")) { // skip comment lines
                    int ind = line.indexOf("=");
                    if (ind >= 0) {
                        String modelName = line.substring(0, ind).trim();
                        String value = line.substring(ind+1);
                        // A "__title" line goes into the manifest entry unchanged and loads no
                        // model.
                        if (modelName.equals("__title")) {
                            manifestEntries.add(modelName + " = " + value);
                            // The read has to happen before continue, or the loop would process
                            // the same line forever.
                            line = br.readLine();
                            continue;
                        }
                        File file = (File)filemap.get(modelName);
                        if (file != null) {
                            // The children added by this load occupy positions mstart to mend-1,
                            // which is what later steps collect and remove.
                            int mstart = vmdm.getChildCount();
                            if (_verbosity == ExamplesBuilder.Verbosity.Verbose) {
                                System.out.println("adding " + file);
                            }
                            reader.load(file.getAbsolutePath(), vmdm,true);
                            // If the load adds no children, the line stays out of the manifest
                            // entry and nothing is collected for that name.
                            if (vmdm.getChildCount() > mstart) {
                                // keep track of first model constructed, used to record probes later
                                VmSubmodel main = (VmSubmodel)vmdm.getChild(mstart);

                                manifestEntries.add(modelName + " = " + value);

                                List smlist = new ArrayList();
                                int mend = vmdm.getChildCount();
                                for (int ii = mstart; ii < mend; ii++) {
                                    WmiModel child = (WmiModel)vmdm.getChild(ii);
                                    // Library submodels are dropped, so only non-library submodels
                                    // are renamed and written to the library.
                                    if (child instanceof VmSubmodel) {
                                        boolean skip = false;
                                        VmSubmodel submodel = (VmSubmodel)child;
                                        WmiAttributeSet attrset = submodel.getAttributesForRead();
                                        if (attrset instanceof VmSubmodel.VmSubmodelAttributeSet) {
                                            skip = ((VmSubmodel.VmSubmodelAttributeSet)attrset).isLibrary();
                                        }
                                        if (!skip) {
                                            smlist.add(submodel);
                                        }
                                    }
                                }
                                // Renaming also retargets icons that refer to the renamed
                                // submodels, so in-model references stay consistent.
                                renameModels(smlist, modelName);
                                submodels.put(modelName, smlist);
                                try {
                                    // Every loaded child is removed, library ones included, so the
                                    // document holds none of this model when the next line loads.
                                    vmdm.removeChildren(mstart, mend - mstart);
                                } catch (WmiModelIndexOutOfBoundsException me) {
                                    WmiErrorLog.log(me);
                                }
                                int numatt = vmdm.numAttachments();
                                if (numatt > 0) {
                                    List alist = new ArrayList();
                                    for (int ii = 0; ii < numatt; ii++) {
                                        // Index 0 is read on every pass because each pass removes
                                        // the first attachment, so numatt passes drain all of
                                        // them.
                                        VmAttachment att = vmdm.getAttachment(0);
                                        String name = att.getName();
                                        att.setName(modelName + SCOPING_PREFIX + name);
                                        alist.add(att);
                                        vmdm.removeAttachment(0);
                                    }
                                    attachments.put(modelName, alist);
                                }

                                MsgCanvasInfo constructInfo = vmdm.getConstructInfo();
                                MsgCanvasInfo playbackInfo = vmdm.getPlaybackInfo();
                                Map frameCache = vmdm.getFrameCache();
                                MsgMultibodyAttribute objects3DAttr = ((VmDocumentAttributeSet)vmdm
                                        .getAttributes()).getMultibodyAttribute();

                                if (constructInfo != null) {
                                    constructInfos.put(modelName, constructInfo);
                                }
                                if (playbackInfo != null) {
                                    playbackInfos.put(modelName, playbackInfo);
                                }
                                if (frameCache != null) {
                                    frameCaches.put(modelName, frameCache);
                                }

                                // A clone is stored because the document's own attribute is
                                // cleared on the next lines and then reused for the next model.
                                objects3D.put(modelName, objects3DAttr.clone());

                                // Resetting here keeps one example's canvas and 3-D settings from
                                // being captured again under the next manifest name.
                                vmdm.resetCanvasInfo();
                                objects3DAttr.clear();

                                List resultlist = vmdm.getResults();
                                // The copy keeps this model's results after the document's list is
                                // cleared below; the same pattern is used for the plot window
                                // configs.
                                List keptresults = new ArrayList(); // copy list
                                keptresults.addAll(resultlist);
                                results.put(modelName, keptresults);
                                resultlist.clear();

                                List winconfig = vmdm.getPlotWindowConfig();
                                List keptconfigs = new ArrayList();
                                keptconfigs.addAll(winconfig);
                                windowConfigs.put(modelName, keptconfigs);
                                winconfig.clear();

                                // Probes are copied out first so that removing them does not
                                // change the collection being iterated.
                                Iterator iter = vmdm.getProbes();
                                List probes = new ArrayList();
                                while (iter.hasNext()) {
                                    probes.add((VmProbeModel)iter.next());
                                }
                                Iterator exiter = probes.iterator();
                                while (exiter.hasNext()) {
                                    VmProbeModel probe = (VmProbeModel)exiter.next();
                                    String context = probe.getContext();
                                    vmdm.removeProbe(context, probe);
                                    // A context containing "::" is also removed under its dotted
                                    // form, e.g. "Arm::Joint" as "Arm.Joint"; a context that
                                    // starts with "::" gives index 0 and is not retried.
                                    if (context.indexOf("::") > 0) {
                                        vmdm.removeProbe(context.replaceAll("::", "."), probe);
                                    }
                                }
                                Iterator check = vmdm.getProbes();
                                // Probes that remain are only reported on standard error; they
                                // stay in the document and are not stored with this model.
                                if (check.hasNext()) {
                                    while (check.hasNext()) {
                                        VmProbeModel probe = (VmProbeModel)check.next();
                                        System.err.println("failed to remove " + probe.getProbeName()
                                                           + " in " + probe.getContext());
                                    }
                                }

                                // An empty probe list still records a key, so this submodel is
                                // still treated as main at write time.
                                probesinfo.put(main, probes);
                            }
                        } else {
                            System.err.println("could not find file for " + modelName);
                        }
                    }
                }
                line = br.readLine();
            }
            try {
                // The document is updated once, after every manifest line has been loaded and
                // stripped.
                vmdm.update(null);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            }

            // For example, base name "MapleSimExamples" with suffix "fr" gives
            // "MapleSimExamples_fr.msimlib".
            String filename = _localeSuffix!=null
                ? _outputFilename + "_" + _localeSuffix + ".msimlib"
                : _outputFilename + ".msimlib";
            System.out.println("writing to library " + filename);
            ZipWriter zw = new ZipWriter(filename);
            Set usedModelNames = new HashSet();
            // Models are written in HashMap order, not in manifest order.
            Iterator iter = submodels.keySet().iterator();
            while (iter.hasNext()) {
                List models = (List)submodels.get((String)iter.next());
                Iterator itsubs = models.iterator();
                while (itsubs.hasNext()) {
                    VmSubmodel submodel = (VmSubmodel)itsubs.next();
                    List probes = (List)probesinfo.get(submodel);
                    // Probes go back into the document just for this submodel's write and are
                    // removed again at the end of the pass, so other submodels are written without
                    // them.
                    if (probes != null) { // Add back the probes
                        Iterator pi = probes.iterator();
                        while (pi.hasNext()) {
                            VmProbeModel probe = (VmProbeModel)pi.next();
                            vmdm.addProbe(probe.getContext(), probe);
                        }
                    }
                    boolean ismain = probes != null ? true : false;
                    // The writer's main submodel is set on every pass, and cleared to null for
                    // submodels that are not main.
                    VmModelWriter.setMain(ismain ? submodel : null);
                    String modelname = submodel.getModelName();
                    if (_verbosity == ExamplesBuilder.Verbosity.Normal) {
                        System.out.println(modelname);
                    } else if (_verbosity != ExamplesBuilder.Verbosity.Quiet) {
                        System.out.println("writing " + modelname);
                    }
                    // Prefixed model names are written once, the first time they occur; a later
                    // duplicate only has its probes added and removed.
                    if (!usedModelNames.contains(modelname)) {
                        usedModelNames.add(modelname);
                        // Images are collected only from submodels that are written, which is what
                        // later fills the image entries.
                        VmModelFormatter.catalogueImageFills(submodel, images);
                        zw.createEntry(modelname, "m");
                            // The model entry stores the submodel converted to a Dag, with Unicode
                            // escaped, in DagBuilder's dotm text form.
                            zw.write(DagBuilder.createDotm(VmUnicodeEscapeEncoder.escapeUnicode(VmDagWriter.createDag(submodel))));
                        zw.closeEntry();
                        String modsrc = ((VmSubmodel.VmSubmodelAttributeSet)submodel.getAttributesForRead()).getModelica();
                        if (modsrc != null) {
                            // The finally block closes the Modelica entry even if writing the
                            // source throws.
                            try {
                                zw.createEntry(modelname, "mo");
                                zw.write(modsrc);
                            } finally {
                                zw.closeEntry();
                            }
                        }
                    }
                    if (probes != null) {
                        Iterator pi = probes.iterator();
                        while (pi.hasNext()) {
                            VmProbeModel probe = (VmProbeModel)pi.next();
                            vmdm.removeProbe(probe.getContext(), probe);
                        }
                    }
                }
            }
            iter = attachments.keySet().iterator();
            while (iter.hasNext()) {
                List atts = (List)attachments.get((String)iter.next());
                Iterator itatts = atts.iterator();
                while (itatts.hasNext()) {
                    VmAttachment att = (VmAttachment)itatts.next();
                    // The attachment name already carries the model scope from loading, and its
                    // extension gets a "meta-" prefix.
                    zw.createEntry(att.getName(), "meta-" + att.getExtension());
                    zw.writeBinary(att.getData());
                    zw.closeEntry();
                }
            }
            if (images.size() > 0) {
                iter = images.keySet().iterator();
                while (iter.hasNext()) {
                    String imagename = (String)iter.next();
                    G2DPaintValue pv = (G2DPaintValue)images.get(imagename);
                    byte[] bytes = pv.getImageData();
                    // Images that return no data get no entry.
                    if (bytes != null) {
                        zw.createEntry(imagename, "image");
                        zw.writeBinary(bytes);
                        zw.closeEntry();
                    }
                }
            }

            // Lists the loaded models and any title lines in manifest order, one per line, in the
            // form "name = value".
            zw.createEntry("Palette", "manifest");
            iter = manifestEntries.iterator();
            while (iter.hasNext()) {
                String lin = (String)iter.next();
                zw.write(lin);
                zw.write(NEWLINE);
            }
            zw.closeEntry();

            iter = results.keySet().iterator();
            while (iter.hasNext()) {
                String modelname = (String)iter.next();
                List resultlist = (List)results.get(modelname);
                // Models with no results get no results entry.
                if (resultlist != null && resultlist.size() > 0) {
                    zw.createEntry(modelname + "_results", "txt");
                    Iterator iterres = resultlist.iterator();
                    while (iterres.hasNext()) {
                        VmResultModel result = (VmResultModel)iterres.next();
                        String id = result.getName();
                        String displayName = result.getDisplayName();
                        zw.write(modelname);
                        // Each line reads "<model>__<id> <displayName>", e.g. "Pendulum__r1 Run
                        // 1".
                        zw.write("__"); // for global scoping
                        zw.write(id);
                        zw.write(" ");
                        zw.write(displayName);
                        zw.write(NEWLINE);
                    }
                    zw.closeEntry();
                }
            }

            iter = windowConfigs.keySet().iterator();
            while (iter.hasNext()) {
                String modelname = (String)iter.next();
                List configlist = (List)windowConfigs.get(modelname);
                if (configlist != null && configlist.size() > 0) {
                    List<WindowConfig> writtenConfigs = new ArrayList<WindowConfig>();
                    // Defaults to showing the default window; if a model has several default
                    // configs, the last one decides.
                    boolean defaultDisplay = true;
                    Iterator itconfigs = configlist.iterator();
                    while (itconfigs.hasNext()) {
                        WindowConfig config = (WindowConfig) itconfigs.next();
                        if (config instanceof WindowConfig.DefaultWindowConfig) {
                            defaultDisplay = ((WindowConfig.DefaultWindowConfig)config).getDisplayWindowState();
                        }else {
                            writtenConfigs.add(config);
                        }
                    }
                    // The display entry is written whenever the list is non-empty, so a model with
                    // only a default config gets an empty displays element.
                    zw.createEntry(modelname + "_display", "xml");
                    zw.write("<displays showDefaultWindow=\"" + defaultDisplay + "\" >");

                    if (writtenConfigs.size() > 0) {
                        itconfigs = writtenConfigs.iterator();
                        while (itconfigs.hasNext()) {
                            WindowConfig config = (WindowConfig)itconfigs.next();
                            zw.write(config.createXml());
                        }
                    }
                    zw.write("</displays>");
                    zw.closeEntry();
                }
            }

            // The union exports models that have only construct or only playback info, and the
            // missing one is passed as null.
            Set frames = new HashSet();
            frames.addAll(constructInfos.keySet());
            frames.addAll(playbackInfos.keySet());
            iter = frames.iterator();
            while (iter.hasNext()) {
                String modelname = (String)iter.next();
                MsgCanvasInfo constructInfo = (MsgCanvasInfo)constructInfos.get(modelname);
                MsgCanvasInfo playbackInfo = (MsgCanvasInfo)playbackInfos.get(modelname);
                Map frameCache = (Map)frameCaches.get(modelname);
                MsgMultibodyAttribute objects3DAttr = (MsgMultibodyAttribute)objects3D.get(modelname);

                // The shared document carries one model's saved canvas info, frame cache and 3-D
                // table at a time, because the exporter reads them from the document.
                vmdm.resetCanvasInfo(constructInfo, playbackInfo, frameCache);
                vmdm.addAttribute("multibodyTable", objects3DAttr);
                MsgFormatter.exportMsgCanvas(modelname + "_" + "3DViewSettings.xml", vmdm, zw);
            }
            zw.closeWriter();
        } catch (FileNotFoundException e) {
            System.err.println("file not found");
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("IO exception");
            e.printStackTrace();
        } catch (WmiNoReadAccessException e) {
            System.err.println("No read access exception");
            e.printStackTrace();
        } catch (WmiNoWriteAccessException e) {
            // This failure prints no stack trace.
            System.err.println("No write access exception");
        } finally {
            WmiModelLock.writeUnlock(vmdm);
        }
    }


    // prefix all toplevel submodels with libraryname plus separator
    private void renameModels(List submodels, String libraryName) throws WmiNoReadAccessException,
                                                                        WmiNoWriteAccessException {
        // Maps each original name to libraryName plus "." plus that name, e.g. "Arm" in "Robot"
        // becomes "Robot.Arm"; a second pass then retargets icons on each submodel's top canvas
        // that refer to an original name. Only icons that are direct children of the canvas are
        // checked, and icons for models outside the list keep their names.
        Map prefixedNames = new HashMap();
        // rename models
        Iterator iter = submodels.iterator();
        while (iter.hasNext()) {
            VmSubmodel submodel = (VmSubmodel)iter.next();
            String name = submodel.getModelName();
            String prefixedName = libraryName + "."+ name;
            prefixedNames.put(name, prefixedName);
            submodel.setModelName(prefixedName);
        }
        // rename icons
        iter = submodels.iterator();
        while (iter.hasNext()) { // for each top submodel
            VmSubmodel submodel = (VmSubmodel)iter.next();
            VmDiagramModel canvas = submodel.getDiagramCanvas();
            int icontotal = canvas.getChildCount();
            for (int ii = 0; ii < icontotal; ii++) {
                WmiModel child = canvas.getChild(ii);
                if (child instanceof VmIconModel) {
                    VmIconModel icon = (VmIconModel)child;
                    String name = icon.getModelName();
                    String renamed = (String)prefixedNames.get(name);
                    // A null lookup means the icon refers to a model outside this load, so its
                    // name stays unchanged.
                    if (renamed != null) {
                        icon.setModelName(renamed);
                    }
                }
            }
        }
    }


    /**
     * Recursively maps the name (without extension) of every .mvm and .msim file
     * below the directory to that file; the names have to be unique
     * @param base
     * @param filemap
     */
    private void registerFiles(File base, Map filemap) {
        if (base == null) {
            System.err.println("null directory");
        }
        // An unreadable directory is only reported; its files stay unregistered and the build
        // continues.
        if (!base.canRead()) {
            System.err.println(base + " is inaccessible");
        } else {
            // Passing true hides files that the file system view treats as hidden, so they are
            // never registered.
            File[ ] subfiles = FileSystemView.getFileSystemView().getFiles(base, true);
            for (int ii = 0; ii < subfiles.length; ii++) {
                if (subfiles[ii].isDirectory()) {
                    registerFiles(subfiles[ii], filemap);
                } else {
                    String name = subfiles[ii].getName();
                    int index = name.lastIndexOf(".");
                    // index > 0 rejects names beginning with the dot, so a file named just ".msim"
                    // is not registered.
                    if (index > 0) {
                        String extension = name.substring(index +1);
                        if (extension.equals("mvm")
                              || extension.equals("msim")) {
                            // The mapping has no duplicate check, so with the same base name a
                            // later file overwrites an earlier one.
                            filemap.put(name.substring(0, index), subfiles[ii]);
                        }
                    }
                }
            }
        }
    }


    public static void main(String[] args) {
        // At least the manifest path is required; the output name is optional and defaults in the
        // constructor.
        if ( args.length == 0) {
            System.out.println("Usage:  ExamplesBuilder manifestfile outputfile");
            return;
        }
        String manifest = args.length > 0 ? args[0] : null;
        String output = args.length > 1 ? args[1] : null;
        (new ExamplesBuilder(manifest, output)).buildExamples();
    }
}
