/*
 * Builds a user library archive from chosen submodels and attachments of an open document, and
 * provides the dialogs that drive it. doCommand asks for a target path and closes any open user
 * library that uses that path. It then shows CreateLibraryDialog so the user can tick shared
 * subsystems and attachments, and calls doSave under the document's read lock; append takes the
 * same route for one submodel plus everything it depends on. doSave prefixes submodel names with
 * the library name and, when given an existing library, asks LibraryUpdateDialog how to settle
 * each entry whose content differs. It writes every entry into a temporary zip beside the target,
 * swaps that zip in behind a numbered backup, then registers the path and reloads palettes.
 */
package com.tallezo.visualmodeling.controller.file;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.dialog.WmiDialogButton;
import com.tallezo.mathdoc.dialog.WmiMessageDialog;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.Slashifier;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.LibraryLoader;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.components.VmDialog;
import com.tallezo.visualmodeling.components.VmDockPanel;
import com.tallezo.visualmodeling.components.VmResultsManagement;
import com.tallezo.visualmodeling.components.VmUserPalette;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.io.reader.VmModelReader;
import com.tallezo.visualmodeling.io.writer.VmDagWriter;
import com.tallezo.visualmodeling.io.writer.VmModelFormatter;
import com.tallezo.visualmodeling.io.writer.ZipWriter;
import com.tallezo.visualmodeling.model.VmAttachment;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The Create Library command is used to save a given submodel (and its
 * sub-submodels, if applicable) to a file for re-use in other models.
 */
public class VmCreateLibrary extends VmFileSave
{
    private static final long serialVersionUID = -3962872568237793202L;

    private static final boolean CREATE_LIBRARY_DEBUG = false;

    /**
     * Number of checkbox rows a candidate list shows before it scrolls; addComponents halves the
     * resulting pixel height when the document has attachments, so that both lists fit.
     */
    private static final int VISIBLE_ROWS = 12;

    /**
     * 'File | Create Library' command constructor
     */
    public VmCreateLibrary()
    {
        // The key is handed to VmFileSave; getSaveFilename and NEWLINE, used below, are inherited
        // through it.
        super("File.CreateLibrary");
    }

    /**
     * Executes the Create Library command.  A file chooser dialog is displayed allowing
     * the user to specify the path of the new library.  If a file with the specified
     * path exists already, it is overwritten.
     *
     * @param e The action event.  If its source is a view, that view is used to get
     * the VmDocumentModel.
     */
    public void doCommand(ActionEvent e)
    {
        // proceed turns false only when the selection dialog is cancelled; with no view source or
        // no candidates, a library is still written that holds only an empty palette manifest.
        boolean proceed = true;
        VmDocumentModel model = null;
        VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();

        // Only a WmiView source yields a document; any other source leaves model null, so no
        // selection dialog appears and submodels and attachments stay null.
        Object activeObject = e.getSource();
        if (activeObject instanceof WmiView)
        {
            model = (VmDocumentModel) ((WmiView)activeObject).getModel().getDocument();
        }

        // A null name means the user dismissed the file chooser; nothing is closed or written in
        // that case.
        String filename = getSaveFilename();
        if (filename == null)
        {
            return;
        }

        // When the target already exists, the library chain from getFirstLibrary is walked and the
        // first library that has a user palette and whose "user library" property names the same
        // file is closed, so the open library no longer refers to the file doSave is about to
        // replace.
        File testFile = new File(filename);
        if (testFile.exists())
        {
            VmModelicaLibrary lib = VmModelicaLibrary.getFirstLibrary();
            while (lib != null)
            {
                if (lib.getUserPalette() != null)
                {
                    String libName = lib.getKey();
                    String libFileName = VmProperties.getProperty("user library", libName);
                    if (libFileName != null)
                    {
                        File libFile = new File(libFileName);
                        // Both sides go through getAbsolutePath, so a relative and an absolute
                        // spelling of the same location compare equal.
                        String testName = testFile.getAbsolutePath();
                        String libName2 = libFile.getAbsolutePath();
                        if (testName.equals(libName2))
                        {
                            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.INFO,
                                    VmCreateLibrary.class, "Closing library " + libName + " associated with file " + libName2);
                            lib.closeLibrary();
                            // Only the first matching library is closed; the loop stops here.
                            break;
                        }
                    }
                }
                lib = lib.getNextLibrary();
            }
        }

        List submodels = null;
        List attachments = null;
        if (filename != null)
        {
            // A path with no dot anywhere gets the library extension, e.g. "/tmp/MyLib" becomes
            // "/tmp/MyLib.msimlib"; a path that contains any dot is kept as typed.
            if (filename.indexOf('.') < 0)
            {
                filename += "." + getFileExtension();
            }
            if (model != null)
            {
                CreateLibraryDialog chooser = new CreateLibraryDialog(model, frame);
                // With no candidate checkboxes the dialog is never shown, submodels and
                // attachments stay null, and doSave writes an archive holding only an empty
                // palette manifest.
                if (chooser.getSubmodelCount() <= 0)
                {
                    // if this document doesn't have any submodels then just create
                    // an empty library with a palette definition but no boxes
                }
                else
                {
                    // isCancelled is read as soon as setVisible returns; cancelAction sets it when
                    // the user cancels, and then nothing is saved.
                    chooser.setVisible(true);
                    proceed = !chooser.isCancelled();
                    if (proceed)
                    {
                        // The read lock holds the document still while checkbox names are resolved
                        // to submodels and attachments; readUnlock in finally releases it even
                        // when reading fails, and whatever lists were collected before the failure
                        // are passed on to doSave.
                        WmiModelLock.readLock(model, true);
                        try
                        {
                            submodels = chooser.collectSubmodels();
                            // Attachments are collected after the submodels because
                            // collectAttachments also adds the "Custom:" attachment of every
                            // collected submodel, including the dependencies that
                            // collectStandaloneDependencies pulled in.
                            attachments = chooser.collectAttachments(submodels);
                        }
                        catch (WmiNoReadAccessException err)
                        {
                            WmiErrorLog.log(err);
                        }
                        finally
                        {
                            WmiModelLock.readUnlock(model);
                        }
                    }
                }
            }
            if (proceed)
            {
                // oldLib is passed as null, so no comparison or conflict prompt takes place; an
                // existing file is moved to a backup and replaced by the new archive.
                doSave(filename, null, submodels, attachments, true);
            }
        }
    }

    /**
     * Returns whether the command is enabled.
     *
     * @param view Not used.
     * @return Always true.
     */
    public boolean isEnabled(WmiView view)
    {
        // The command stays enabled without a view; doCommand then writes a library without
        // showing the selection dialog.
        return true;
    }

    /**
     * Returns a description of the library file format.
     *
     * @return The format description String.
     */
    protected String getFormatDescription()
    {
        return "MapleSim Library (MSimLib) files";
    }

    /**
     * Returns the file extension used for saving library files.
     *
     * @return The library file extension.
     */
    protected String getFileExtension()
    {
        return "msimlib";
    }

    /**
     * Convenience overload that always reloads every user palette after saving.
     */
    public static void doSave(String filename, VmModelicaLibrary oldLib, List<VmSubmodel> submodels, List<VmAttachment> attachments)
    {
        doSave(filename, oldLib, submodels, attachments, true);
    }

    /**
     * Saves the specified models and attachments to the specified file.
     * The models and attachments must belong to the same document.
     *
     * @param filename The absolute path of the file to save in.
     * @param oldLib Not null if the file exists and is already open as a user library.
     * @param submodels A List of VmSubmodel instances corresponding to the models
     * to be saved to the library.
     * @param attachments A List of VmAttachment instances corresponding to file
     * attachments to be saved to the library.
     * @param updateGui true to reload all user palettes, false to load only the palette
     * of this library.
     */
    public static void doSave(String filename, VmModelicaLibrary oldLib, List<VmSubmodel> submodels, List<VmAttachment> attachments, boolean updateGui)
    {
        // Work happens in passes: collect names and DAGs, settle conflicts with an existing
        // library through dialogs, write a temporary zip, swap it in with a backup, then update
        // the properties and palettes. All prompts come before the temporary file is created, so
        // Cancel leaves no file behind.
        Dag dag;
        WmiMathDocumentModel doc = null;
        // The lock target comes from the first submodel only, which is why every submodel must
        // belong to that one document; with no submodels no lock is taken at all.
        if (submodels != null && submodels.size() > 0)
        {
            VmSubmodel submodel = submodels.get(0);
            doc = submodel.getDocument();
        }
        
        // make sure the model isn't editable while we're accessing it
        if (doc != null)
        {
            WmiModelLock.readLock(doc, true);
        }
        
        try
        {
            // The library name is the file name before its last dot: "/libs/Motors.msimlib" gives
            // libName "Motors" and prefix "Motors."; a name with no dot, or with its only dot at
            // index 0, is used whole.
            File libFile = new File(filename);
            String libName = libFile.getName();
            int index = libName.lastIndexOf(".");
            if (index > 0)
            {
                libName = libName.substring(0, index);
            }
            String prefix = libName + ".";
            String subPrefix;
            // libNames holds names already in oldLib, with ".m" stripped from model entries and
            // attachment entries kept as stored; names maps document names to library names; dots
            // holds one DAG per submodel; skip, replace and renames hold the user's answers keyed
            // by library entry name; libToWriteNames gathers manifest lines.
            Set libNames = new HashSet();   // contains library entry names
            String rename;
            String libEntry;
            Map names = new HashMap();      // model names and rename map
            Map dots = new HashMap();       // DAGs for dotm format
            Set skip = new HashSet();
            Set replace = new HashSet();
            Map renames = new HashMap();
            List libToWriteNames = new ArrayList();
            Map imageFills = new HashMap();

            // prepend each model name with the name of the library
            if (submodels != null)
            {
                Iterator it = submodels.iterator();
                while (it.hasNext())
                {
                    VmSubmodel submodel = (VmSubmodel) it.next();
                    String name = submodel.getModelName();
                    // Image fills of every submodel are gathered into imageFills keyed by fill
                    // key, so each key is written once as an "image" entry; the same map goes to
                    // restoreImages after the archive is closed.
                    VmModelFormatter.catalogueImageFills(submodel, imageFills);

                    subPrefix = name;
                    // A name that already carries the prefix is not prefixed twice: in library
                    // "Motors", both "Motors.Gear" and "Gear" map to "Motors.Gear".
                    if (subPrefix.startsWith(prefix))
                    {
                        subPrefix = name.substring(prefix.length());
                    }
    
                    rename = libName + "." + subPrefix;
    
                    // This DAG serves only the conflict comparison below; the entry that is
                    // actually written is rebuilt from the submodel in the write pass.
                    dag = VmDagWriter.createDag(submodel);
    
                    names.put(name, rename);
                    dots.put(name, dag);
                }

                if (oldLib != null)
                {
                    // Model entries of the old archive end in ".m"; stripping that suffix gives
                    // names comparable with the prefixed names, e.g. "Motors.Gear.m" becomes
                    // "Motors.Gear".
                    it = oldLib.getNames();
                    while (it.hasNext())
                    {
                        libEntry = (String) it.next();
                        if (libEntry.endsWith(".m"))
                        {
                            libNames.add(libEntry.substring(0, libEntry.length() - 2));
                        }
                    }
                    it = oldLib.getAttachmentEntries();
                    while (it.hasNext())
                    {
                        libEntry = (String) it.next();
                        oldLib.getAttachmentData(libEntry);
                        libNames.add(libEntry);
                    }
                }
                // Each DAG first has its class names rewritten to library names, so it matches the
                // form of the old entry with the same library name before the two are compared.
                it = submodels.iterator();
                while (it.hasNext())
                {
                    VmSubmodel submodel = (VmSubmodel) it.next();
                    String name = submodel.getModelName();
                    dag = (Dag)dots.get(name);

                    // renames are already stored in names, just need to rename using the map.
                    updateModelNames(dag, names);

                    // compare dag to same name dag in existing lib with same name.
                    // if different, prompt for skip, replace, rename or cancel
                    
                    if (oldLib != null)
                    {
                        libEntry = (String)names.get(name);
                        // When the old library yields no model for this name there is nothing to
                        // clash with, and the new model is written later without a prompt.
                        Dag oldDag = oldLib.getModel(libEntry);
                        if (oldDag != null)
                        {
                            // Models are compared by their dotm text; identical text counts as
                            // unchanged and the new copy is skipped.
                            String oldDagDotm = DagBuilder.createDotm(oldDag);
                            String dagDotm = DagBuilder.createDotm(dag);
                            if (!dagDotm.equals(oldDagDotm))
                            {
                                // The suggested name is the first variant not already in libNames:
                                // if "Motors.Gear" is taken the candidates are "Motors.Gear2",
                                // then "Motors.Gear3"; the text up to the first dot is then cut,
                                // so the dialog offers "Gear2".
                                rename = libEntry;
                                while (libNames.contains(rename))
                                {
                                    rename = getNextCandidateName(rename);
                                }
                                int i = rename.indexOf(".");
                                if (i > 0)
                                {
                                    rename = rename.substring(i+1);
                                }
    
                                // Skip keeps the old entry and writes no new one; Replace drops
                                // the old entry and writes the new model; Rename keeps the old
                                // entry and writes the new model as prefix plus the suggestion,
                                // which also retargets references in the other new models; Cancel
                                // returns, and finally still releases the lock.
                                LibraryUpdateDialog dlg = new LibraryUpdateDialog(VisualModelerFrameWindow.getInstance(), name, rename, true);
                                dlg.setVisible(true);
                                switch (dlg.getOperation())
                                {
                                case Skip:
                                    skip.add(libEntry);
                                    break;
                                case Replace:
                                    replace.add(libEntry);
                                    break;
                                case Rename:
                                    renames.put(libEntry, prefix + rename);
                                    break;
                                case Cancel:
                                    return;
                                }
                            }
                            else
                            {
                                // models are the same. skip them.
                                skip.add(libEntry);
                            }
                        }
                    }
                }
            }
            if (oldLib != null)
            {
                // read each existing attachment entry
                Iterator it = oldLib.getAttachmentEntries();
                while (it.hasNext())
                {
                    String attachEntryName = (String) it.next();
                    oldLib.getAttachmentData(attachEntryName);
                }
            }
            if (attachments != null)
            {
                Iterator iter = attachments.iterator();
                while (iter.hasNext())
                {
                    VmAttachment attachment = (VmAttachment) iter.next();
                    // Conflicts are checked only against an old library. Attachments are stored as
                    // "name.meta-ext", e.g. attachment "table" with extension "csv" becomes
                    // "table.meta-csv"; data that is byte-for-byte equal to the old entry is
                    // skipped without a prompt.
                    if (oldLib != null)
                    {
                        String libEntryName = attachment.getName();
                        String extension = attachment.getExtension();
                        String libEntryName2 = libEntryName + ".meta-" + extension;
                        byte [] bytes = oldLib.getAttachmentData(libEntryName2);
                        if (bytes != null)
                        {
                            byte [] bytes2 = attachment.getData();
                            if (Arrays.equals(bytes, bytes2))
                            {
                                skip.add(libEntryName2);
                            }
                            else
                            {
    
                                // The free-name search for attachments keeps the extension:
                                // "table.meta-csv" gives "table2.meta-csv". A renamed attachment
                                // is stored under that name as is, with no library prefix.
                                rename = libEntryName2;
                                while (libNames.contains(rename))
                                {
                                    rename = getNextAttachmentCandidateName(rename);
                                }
    
                                // prompt to deal with name collision with dialog
                                LibraryUpdateDialog dlg = new LibraryUpdateDialog(VisualModelerFrameWindow.getInstance(), libEntryName2, rename, false);
                                dlg.setVisible(true);
                                switch (dlg.getOperation())
                                {
                                case Skip:
                                    skip.add(libEntryName2);
                                    break;
                                case Replace:
                                    replace.add(libEntryName2);
                                    break;
                                case Rename:
                                    renames.put(libEntryName2, rename);
                                    break;
                                case Cancel:
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // write to a temporary file in the same directory as the library
            File parentDir = libFile.getParentFile();
            // The archive is written first to a temporary file in the target directory, so a
            // failure while writing leaves the existing library file as it was; filename needs a
            // parent directory, because getParentFile is dereferenced here.
            File tempFile = File.createTempFile(libFile.getName(), "temp", parentDir.getAbsoluteFile());
            ZipWriter zip = new ZipWriter(tempFile.getAbsolutePath());
            // Entry order in the archive is: kept old models, kept old attachments, new models
            // with their Modelica text, image fills, new attachments, and last the palette
            // manifest.
            if (oldLib != null)
            {
                // Kept old models are re-serialised by inserting each one into a scratch document
                // under that document's write lock; this also feeds their image fills into
                // imageFills, so those images are written again.
                VmDocumentModel tmpDoc = new VmDocumentModel();
                Iterator it = oldLib.getNames();
                while (it.hasNext())
                {
                    libEntry = (String) it.next();
                    if (libEntry.endsWith(".m"))
                    {
                        subPrefix = libEntry.substring(0, libEntry.length()-2);
                        // Entries the user chose to Replace are left out here, and their new
                        // version is written in the submodel pass. A WmiNoWriteAccessException
                        // inside the block is logged and drops only that one old model from the
                        // archive.
                        if (!replace.contains(subPrefix))
                        {
                            WmiModelLock.writeLock(tmpDoc, true);
                            try
                            {
                                VmSubmodel submodel = oldLib.insertLibraryModel(tmpDoc, subPrefix, true);
                                VmModelFormatter.catalogueImageFills(submodel, imageFills);

                                dag = VmDagWriter.createDag(submodel);
                                rename = subPrefix;
                                zip.createEntry(rename, "m");
                                zip.write(DagBuilder.createDotm(dag));
                                zip.closeEntry();
                                // Kept old models appear in the manifest under their full entry
                                // name, e.g. "Motors.Gear".
                                libToWriteNames.add(rename);
                            }
                            catch (WmiNoWriteAccessException err)
                            {
                                WmiErrorLog.log(err);
                            }
                            finally
                            {
                                WmiModelLock.writeUnlock(tmpDoc);
                            }
                        }
                    }
                }
            }
            if (oldLib != null)
            {
                Iterator it = oldLib.getAttachmentEntries();
                while (it.hasNext())
                {
                    String attachEntryName = (String) it.next();
                    // Old attachments are copied byte for byte unless replaced; the entry name is
                    // split at its last dot into base and extension, and a name with no dot after
                    // index 0 is not copied.
                    if (!replace.contains(attachEntryName))
                    {
                        byte [] bytes = oldLib.getAttachmentData(attachEntryName);
                        if (bytes != null)
                        {
                            int j = attachEntryName.lastIndexOf(".");
                            if (j > 0)
                            {
                                String extA = attachEntryName.substring(j + 1);
                                zip.createEntry(attachEntryName.substring(0, j), extA);
                                zip.writeBinary(bytes);
                                zip.closeEntry();
                            }
                        }
                    }
                }
            }
            // Final library names for all submodels are settled before any model is written, so
            // cross-references are rewritten to the names the entries will really carry, including
            // Rename choices.
            if (submodels != null)
            {
                Iterator iter = submodels.iterator();
                while (iter.hasNext())
                {
                    VmSubmodel submodel = (VmSubmodel)iter.next();
                    String subModelName = submodel.getModelName();

                    // getLibName prefixes only names that do not already start with libName, so
                    // the key matches the one used in the skip, replace and renames sets.
                    rename = getLibName(libName, subModelName);
                    if (renames.containsKey(rename))
                    {
                        rename = (String)renames.get(rename);
                    }
                    names.put(subModelName, rename);
                }

                iter = submodels.iterator();
                while (iter.hasNext())
                {
                    VmSubmodel sub = (VmSubmodel)iter.next();
                    String subModelName = sub.getModelName();
                    String dotmName = getLibName(libName, subModelName);
                    // Skipped names keep their old entry; a written model's manifest line is its
                    // document name, not its library entry name.
                    if (!skip.contains(dotmName))
                    {
                        zip.createEntry((String)names.get(subModelName), "m");
                        dag = VmDagWriter.createDag(sub);
                        updateModelNames(dag, names);
                        zip.write(DagBuilder.createDotm(dag));
                        zip.closeEntry();
                        libToWriteNames.add(subModelName);

                        // When the submodel has Modelica text, it is stored as an ".mo" entry with
                        // the same base name as the ".m" entry.
                        VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet)sub.getAttributesForRead();
                        String modelicaString = attrs.getModelica();
                        if (modelicaString != null)
                        {
                            zip.createEntry((String)names.get(subModelName), "mo");
                            zip.write(modelicaString);
                            zip.closeEntry();
                        }

                    }
                }
            }
            // Each collected fill that has image data becomes an "image" entry named by its key;
            // fills without data are left out.
            if (imageFills.size() > 0)
            {
                Iterator it = imageFills.keySet().iterator();
                while (it.hasNext())
                {
                    String fillKey = (String)it.next();
                    G2DPaintValue paint = (G2DPaintValue)imageFills.get(fillKey);
                    byte [] imageBytes = paint.getImageData();
                    if (imageBytes != null)
                    {
                        zip.createEntry(fillKey, "image");
                        zip.writeBinary(imageBytes);
                        zip.closeEntry();
                    }
                }
            }

            // save the attachment files with the model library
            if (attachments != null)
            {
                Iterator iter = attachments.iterator();
                while (iter.hasNext())
                {
                    VmAttachment attachment = (VmAttachment)iter.next();
                    String attachName = attachment.getName();
                    String extension = attachment.getExtension();
                    String libEntryName2 = attachName + ".meta-" + extension;
                    // Renamed attachments are copied into names so that the write loop below uses
                    // the new entry name.
                    if (renames.containsKey(libEntryName2))
                    {
                        names.put(libEntryName2, (String)renames.get(libEntryName2));
                    }
                }
    
                iter = attachments.iterator();
                while (iter.hasNext())
                {
                    VmAttachment att = (VmAttachment)iter.next();
                    String attName = att.getName();
                    String extension = "meta-" + att.getExtension();
                    String libEntryName = attName + "." + extension;
                    if (!skip.contains(libEntryName))
                    {
                        if (names.containsKey(libEntryName))
                        {
                            libEntryName = (String)names.get(libEntryName);
                        }
                        // The final name is split at its last dot, e.g. "table2.meta-csv" gives
                        // base "table2" and extension "meta-csv".
                        int i = libEntryName.lastIndexOf(".");
                        zip.createEntry(libEntryName.substring(0, i), libEntryName.substring(i + 1));
                        zip.writeBinary(att.getData());
                        zip.closeEntry();
                    }
                }
            }
            
            // create the user palette
            zip.createEntry("palette", "manifest");
            // The manifest holds one name per line, in the order the entries were written: kept
            // old models first, then new submodels.
            Iterator iter = libToWriteNames.iterator();
            while (iter.hasNext())
            {
                String submodelName = (String) iter.next();
                zip.write(submodelName);
                zip.write(NEWLINE);
            }
            zip.closeEntry();   // palette definition

            // The writer is closed before the temporary file is renamed into place.
            zip.closeWriter();

            if (submodels != null)
            {
                Iterator it = submodels.iterator();
                while (it.hasNext())
                {
                    VmSubmodel submodel = (VmSubmodel) it.next();
                    // restoreImages receives the same imageFills map for each submodel; an
                    // IOException earlier jumps to the catch and this step does not run.
                    VmModelReader.restoreImages(submodel, imageFills);
                }
            }

            // An existing file is first renamed to the first free "<filename><i>.bak" with i
            // counting from 1: "/libs/Motors.msimlib" becomes "/libs/Motors.msimlib1.bak", or
            // "...msimlib2.bak" if that one exists. oldLib is closed before the rename.
            File backup = null;
            if (libFile.exists())
            {
                int i = 0;
                while (backup == null || backup.exists())
                {
                    i++;
                    backup = new File(filename+i+".bak");
                }
                if (oldLib != null)
                {
                    oldLib.closeLibrary();
                }
                if (!libFile.renameTo(backup))
                {
                    WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR,
                            VmCreateLibrary.class, "Unable to rename " + filename
                                    + " to " + backup.getName());
                }
            }
            // On success the backup is deleted; if moving the temporary file fails, the error is
            // logged, the backup is kept, and the property and palette steps below still run.
            if (!tempFile.renameTo(libFile))
            {
                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR,
                        VmCreateLibrary.class, "Unable to rename " + tempFile.getName() + " to " + filename);
            }
            else
            {
                if (backup != null && backup.exists())
                {
                    backup.delete();
                }
            }
            
            // Records filename under libName in the "user library" properties; the full reload
            // below rebuilds its palette list from these entries.
            VmProperties.setProperty("user library", libName, filename);
            // With updateGui every user palette is unloaded and then reloaded in sorted name
            // order; without it only this library's palette is loaded.
            if (updateGui)
            {
                VmDockPanel dockPanel = VisualModelerFrameWindow.getDockPanel();
                LibraryLoader.unloadUserPalettes(dockPanel);
                Iterator optionsIt = VmProperties.getOptions("user library");
                List paletteNames = new ArrayList();
                while (optionsIt != null && optionsIt.hasNext())
                {
                    paletteNames.add(optionsIt.next());
                }
                String [] palettes = (String[])paletteNames.toArray(new String[paletteNames.size()]);
                Arrays.sort(palettes);
                for (int i = 0; i < palettes.length; i++)
                {
                    String palette = palettes[i];
                    LibraryLoader.loadUserPalette(dockPanel, palette, palette, true);
                }
            }
            else
            {
                LibraryLoader.loadUserPalette(VisualModelerFrameWindow.getDockPanel(), libName, libName);
            }
            // The saved library's palette is expanded; when no old library was passed, it is
            // looked up by libName.
            VmModelicaLibrary lib = oldLib;
            if (lib == null)
            {
                lib = VmModelicaLibrary.getLibrary(libName);

            }
            VmUserPalette palette = (lib != null) ? lib.getUserPalette() : null;
            if (palette != null)
            {
                palette.setExpanded(true, true);
            }
        }
        catch (FileNotFoundException err)
        {
            // A missing file only shows the dialog; other IO errors are also logged; a read-access
            // failure is logged with no dialog.
            displayFileErrorDialog(filename);
        }
        catch (IOException err)
        {
            WmiErrorLog.log(err);
            displayFileErrorDialog(filename);
        }
        catch (WmiNoReadAccessException err)
        {
            WmiErrorLog.log(err);
        }
        finally
        {
            // Runs on every exit path, including Cancel and caught errors, and releases the lock
            // taken at the start.
            if (doc != null)
            {
                WmiModelLock.readUnlock(doc);
            }
        }
    } // end doSave

    // Display an error dialog stating the filename of interest if the save fails.
    private static void displayFileErrorDialog(String filename)
    {
        // Get the WMI frame window
        VisualModelerFrameWindow frame = VisualModelerFrameWindow.getInstance();

        // Without a frame the failure goes to the error log instead of a dialog.
        if (frame != null)
        {
            // Show the error message
            WmiMessageDialog messageDialog = new WmiMessageDialog(
                                                                  "com.tallezo.visualmodeling.controller.file.resources.File", frame);
            messageDialog.setMessageType(64);

            messageDialog.setTitle("MapleSim_Title");
            messageDialog.setMessage("COULD_NOT_SAVE", Slashifier.slashify(filename));

            messageDialog.show();
        }
        else
        {
            WmiErrorLog.log(new Exception("unable to write file " + Slashifier.slashify(filename)));
        }
    }

    /**
     * Returns dotmName unchanged when it starts with libName, and otherwise libName + "." +
     * dotmName; the test has no dot, so "MotorsX" in library "Motors" is kept as it is.
     */
    private static String getLibName(String libName, String dotmName)
    {
        String ret = dotmName;
        if (!dotmName.startsWith(libName))
        {
            ret = libName + "." + dotmName;
        }
        return ret;
    }

    /**
     * Bumps a trailing number or appends "2": "Gear" gives "Gear2", "Gear9" gives "Gear10",
     * "Gear007" gives "Gear8", and "" gives "2". A digit run too long for an int makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static String getNextCandidateName(String candidateName)
    {
        String ret = null;
        int nonDigitIndex = candidateName.length();
        while (nonDigitIndex > 0 && Character.isDigit(candidateName.charAt(nonDigitIndex - 1)))
        {
            nonDigitIndex--;
        }
        if (nonDigitIndex < candidateName.length())
        {
            int num = Integer.parseInt(candidateName.substring(nonDigitIndex));
            num++;
            ret = candidateName.substring(0, nonDigitIndex)+num;
        }
        else
        {
            ret = candidateName+"2";
        }
        return ret;
    }

    /**
     * Like getNextCandidateName, but the part after the last dot is set aside first and appended
     * back: "table.meta-csv" gives "table2.meta-csv". A dot at index 0 is not treated as a
     * separator, so ".cfg" gives ".cfg2".
     */
    public static String getNextAttachmentCandidateName(String candidateName)
    {
        String ret = null;
        int nonDigitIndex = candidateName.lastIndexOf(".");
        String ext = null;
        if (nonDigitIndex > 0)
        {
            ext = candidateName.substring(nonDigitIndex+1);
            candidateName = candidateName.substring(0, nonDigitIndex);
        }
        nonDigitIndex = candidateName.length();
        while (nonDigitIndex > 0 && Character.isDigit(candidateName.charAt(nonDigitIndex - 1)))
        {
            nonDigitIndex--;
        }
        if (nonDigitIndex < candidateName.length())
        {
            int num = Integer.parseInt(candidateName.substring(nonDigitIndex));
            num++;
            ret = candidateName.substring(0, nonDigitIndex)+num;
        }
        else
        {
            ret = candidateName+"2";
        }
        if (ext != null)
        {
            ret += "."+ext;
        }
        return ret;
    }

    /**
     * Adds a single VmSubmodel and its submodels to a library at the specified location.
     *
     * @param filename The path of the library.
     * @param oldLib The library already open for this file, or null.
     * @param submodel The submodel to add to the library.
     */
    public static void append(String filename, VmModelicaLibrary oldLib, VmSubmodel submodel)
    {
        // The read lock spans the dependency scan and the save, so the set of submodels cannot
        // change between being chosen and being written.
        VmDocumentModel doc = (VmDocumentModel)submodel.getDocument();
        WmiModelLock.readLock(doc, true);
        try
        {
            String name = submodel.getModelName();
            // The map lists, for each reachable submodel, the non-library submodels placed on its
            // diagram; addDependencies flattens it depth-first starting with the submodel itself:
            // A using B and C, with B using C, gives [A, B, C].
            Map<String, List<String>> submodelDependencyMap = new HashMap<String, List<String>>();
            updateDependencyMap(doc, name, submodelDependencyMap);
            List submodels = new ArrayList();
            addDependencies(doc, name, submodelDependencyMap, submodels);
            List attachments = new ArrayList();
            Iterator submodelIter = submodels.iterator();
            while (submodelIter.hasNext())
            {
                VmSubmodel submodelTmp = (VmSubmodel)submodelIter.next();
                String submodelName = submodelTmp.getModelName();
                addAttachmentDependencies(doc, submodelName, attachments);
            }
            // The four-argument doSave reloads all palettes; passing oldLib lets doSave compare
            // against the existing library and keep its entries.
            doSave(filename, oldLib, submodels, attachments);
        }
        catch (WmiNoReadAccessException err)
        {
            WmiErrorLog.log(err);
        }
        finally
        {
            WmiModelLock.readUnlock(doc);
        }
    }

    /**
     * The contains check comes before the recursion, so a submodel reached through several paths,
     * or through a cycle, is added once.
     */
    private static void addDependencies(VmDocumentModel document, String submodelName, Map<String, List<String>> submodelDependencyMap, List submodels) throws WmiNoReadAccessException
    {
        VmSubmodel submodel = document.getSubmodel(submodelName);
        if (!submodels.contains(submodel))
        {
            submodels.add(submodel);
            List dependencies = (List) submodelDependencyMap.get(submodelName);
            if (dependencies != null)
            {
                Iterator it = dependencies.iterator();
                while (it.hasNext())
                {
                    String submodelName2 = (String) it.next();
                    addDependencies(document, submodelName2, submodelDependencyMap, submodels);
                }
            }
        }
    }

    /**
     * Scans for attachments that this component requires.
     *  
     * @param document - model document
     * @param submodelName - the submodel
     * @param attachments - list of attachments that needs to be updated
     * @throws WmiNoReadAccessException
     */
    private static void addAttachmentDependencies(VmDocumentModel document, String submodelName, List attachments) throws WmiNoReadAccessException
    {
    	// Only two kinds of attachment count: a "Custom:" attachment whose suffix equals the
    	// submodel name exactly, and an xls or xlsx attachment whose "name.ext" equals a type 7 or
    	// 8 parameter of a top-level icon in the submodel's diagram. No other attachment is ever
    	// included.
    	List attachmentList = new ArrayList();
    	VmSubmodel submodel = document.getSubmodel(submodelName);
    	int numAttachments = document.numAttachments();
    	for (int a = 0; a < numAttachments; a++)
    	{
    		VmAttachment att = document.getAttachment(a);
    		String attName = att.getName();
    		String extension = att.getExtension();
    		if (attName.startsWith("Custom:"))
    		{
        		if (submodelName.equals(attName.substring("Custom:".length())))
        		{
	    			attachmentList.add(att);
        		}
    		}
    		else if (extension.equals("xls")||extension.equals("xlsx"))
    		{
    			VmDiagramModel diagramModel = submodel.getDiagramCanvas();
    			attName += ("." + extension);
    			List models = new ArrayList();
    			scanForReferences(diagramModel, submodelName, attName, models);
    			if (models.isEmpty() == false)
    			{
	    			attachmentList.add(att);
    			}
    		}
    	}
    	if (attachmentList.isEmpty() == false)
    	{
    		attachments.addAll(attachmentList);
        }
    }

    /**
     * Scan the diagram model for references to a document of a given type 
     * @param diagramModel the diagram model to scan
     * @param submodelName the name of the submodel being scanned
     * @param str the string to search for
     * @param models the list that receives the submodel name if a reference is found
     * @throws WmiNoReadAccessException
     */
    private static void scanForReferences(VmDiagramModel diagramModel, String submodelName, String str, List models) throws WmiNoReadAccessException
    {
    	// Only direct children of the diagram are checked, not nested diagrams; done stops the
    	// scan at the first match, so submodelName is added at most once per call.
    	int numChildren = diagramModel.getChildCount();
    	boolean done = false;
    	for (int i = 0; i < numChildren && !done; i++)
    	{
    		WmiModel childModel = diagramModel.getChild(i);
    		if (childModel instanceof VmIconModel)
    		{
    			VmIconModel iconModel = (VmIconModel)childModel;
    			List params = iconModel.getParameters();
    			if (params != null)
				{
					Iterator iter = params.iterator();
					while (iter.hasNext())
					{
						VmSubmodel.VmModelParameter vmParam = (VmSubmodel.VmModelParameter)iter.next();
						Dag param = vmParam.getValue();
						int type = param.getType();
						// string or name parameter values
						if (type == 7 || type == 8)
						{
							if (str.equals(param.getData()))
							{
				                models.add(submodelName);
				                done = true;
				                break;
							}
						}
					}
				}
    		}
    	}
    }
    /**
     * Scans for submodels that "this" component depends on.
     * @param document
     * @param submodelName
     * @param submodelDependencyMap
     * @throws WmiNoReadAccessException
     */
    private static void updateDependencyMap(VmDocumentModel document, String submodelName, Map<String, List<String>> submodelDependencyMap) throws WmiNoReadAccessException
    {
        // The key is inserted before recursing, so a submodel reached again, even through a cycle,
        // is not scanned twice; library submodels are neither listed nor descended into.
        if (!submodelDependencyMap.containsKey(submodelName))
        {
            List submodels = new ArrayList();
            submodelDependencyMap.put(submodelName, submodels);
            VmSubmodel submodel = document.getSubmodel(submodelName);
            VmCanvasModel diagramModel = submodel.getDiagramCanvas();
            int numChildren = diagramModel.getChildCount();
            for (int i = 0; i < numChildren; i++)
            {
            	WmiModel childModel = diagramModel.getChild(i);
                if (childModel instanceof VmIconModel)
                {
                	VmIconModel vim = (VmIconModel)childModel;
                    String subSubmodelName = vim.getModelName();
                    VmSubmodel submodel2 = document.getSubmodel(subSubmodelName);
                    VmSubmodel.VmSubmodelAttributeSet attrs = (VmSubmodel.VmSubmodelAttributeSet)submodel2.getAttributesForRead();
                    boolean isLibrary = attrs.isLibrary();
                    if (!isLibrary)
                    {
                        submodels.add(subSubmodelName);
                        updateDependencyMap(document, subSubmodelName, submodelDependencyMap);
                    }
                }
            }
        }
    }

    // renames class names in the DAG according to the given map
    private static void updateModelNames(Dag dag, Map names)
    {
        // Walks the whole DAG; a node of type 20 whose first child reads "class" has its second
        // child replaced when that name is in the map, e.g. with {"Gear" → "Motors.Gear"} the name
        // "Gear" becomes a string DAG "Motors.Gear".
        if (dag.getType() == 20)
        {
            Dag nameDag = dag.getChild(0);
            String name = nameDag.getData();
            if (name != null && name.equals("class"))
            {
                nameDag = dag.getChild(1);
                name = nameDag.getData();
                if (name != null && names.containsKey(name))
                {
                    nameDag = DagUtil.createStringDag((String)names.get(name));
                    dag.setChild(1, nameDag);
                }
            }
        }
        // Every child is visited, including a child that was just replaced, so class references
        // anywhere in the tree are renamed.
        int numChildren = dag.getLength();
        for (int i = 0; i < numChildren; i++)
        {
            updateModelNames(dag.getChild(i), names);
        }
    }

    /**
     * Modal chooser with a subsystem checkbox list and, when the document has attachments, an
     * attachment list. Ticking a subsystem forces its dependencies on in the subsystem list, and
     * it soft-selects the attachments those subsystems use; collectSubmodels and
     * collectAttachments turn the final state into the lists doSave takes.
     */
    private static class CreateLibraryDialog extends VmDialog
    {
        private static final long serialVersionUID = 8749598679961939015L;

        // variables
        private VmDocumentModel _docModel;
        private CandidateList _candidateList;

        /**
         * Null when the document has no attachments; each method that uses it checks for that.
         */
        private AttachmentCandidateList _attachmentList;

        /**
         * Set only by cancelAction; doCommand skips the save when it is true.
         */
        private boolean _cancelled = false;
        // constructors
        public CreateLibraryDialog(VmDocumentModel docModel, Frame parent)
        {
            super(parent, true);
            _docModel = docModel;
            setTitle("Add_to_User_Library");
            layoutDialog();
        }
        // queries
        protected int getSubmodelCount()
        {
            // _candidateList is created in addComponents and holds one checkbox per offered
            // subsystem, so this is the number of shared, non-library submodels.
            return _candidateList.getComponentCount();
        }

        protected String getResourcePath()
        {
            return "com.tallezo.visualmodeling.controller.file.resources.File";
        }

        public boolean isCancelled()
        {
            return _cancelled;
        }
        
        protected void addComponents()
        {
            Container cp = getContentPane();
            cp.setLayout(new BorderLayout());
            JPanel componentPanel = new JPanel();
            componentPanel.setLayout(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            // limit the height of the submodel list to about 12 checkboxes.  add a
            // scroll bar if more submodels are in the diagram.
            // the height of a dummy JCheckbox is used as the row height
            int limitHeight = new JCheckBox("XXX").getPreferredSize().height * VISIBLE_ROWS;
            // if we have attachments, the lists will be half the size
            boolean hasAttachments = (_docModel.numAttachments() > 0);
            // With a 23-pixel checkbox the limit is 23 × 12 = 276 pixels, or 138 when both lists
            // are shown.
            if (hasAttachments)
            {
                limitHeight = limitHeight / 2;
            }
            // updateList fills the list before its scroll pane's preferred size is read; the pane
            // is clamped only when its content is taller than the limit.
            _candidateList = new CandidateList(_docModel);
            JScrollPane scrollPane = new JScrollPane(_candidateList);
            updateList();
            Dimension d = scrollPane.getPreferredSize();
            if (d.height > limitHeight)
            {
                d.height = limitHeight;
                scrollPane.setPreferredSize(d);
                scrollPane.setMaximumSize(d);
            }
            constraints.weighty = 1;
            constraints.weightx = 1;
            constraints.gridwidth = 1;
            constraints.gridy = 0;
            constraints.gridx = 0;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.anchor = GridBagConstraints.CENTER;
            // The subsystem pane spans rows 0–2 with attachments, where column 1 holds a label and
            // two buttons, or rows 0–1 without, where it holds the two buttons.
            constraints.gridheight = hasAttachments ? 3: 2;
            constraints.insets = new Insets(5, 5, 5, 5);
            componentPanel.add(scrollPane, constraints);

            if (hasAttachments)
            {
                _attachmentList = new AttachmentCandidateList(_docModel);
                // Checkboxes keep a reference to the subsystem list's listener list, so boxes that
                // updateList already created also report to the attachment list registered here.
                _candidateList.addCandidateUpdateListener(_attachmentList);

                JScrollPane scrollPaneAtt = new JScrollPane(_attachmentList);
                updateAttachments();
                Dimension da = scrollPaneAtt.getPreferredSize();
                if (da.height > limitHeight)
                {
                    da.height = limitHeight;
                    scrollPaneAtt.setPreferredSize(da);
                    scrollPaneAtt.setMaximumSize(da);
                }
                constraints.gridy = 3;
                componentPanel.add(scrollPaneAtt, constraints);
            }
            else
            {
                _attachmentList = null;
            }
            constraints.gridx = 1;
            constraints.gridy = 0;
            constraints.weighty = 0;
            constraints.fill = GridBagConstraints.HORIZONTAL;
            constraints.anchor = GridBagConstraints.NORTH;
            constraints.gridheight = 1;
            if (hasAttachments)
            {
                JLabel subsystemLabel = createLabel("Subsystems_Label");
                Font labelFont = subsystemLabel.getFont();
                subsystemLabel.setFont(labelFont.deriveFont(Font.BOLD));
                componentPanel.add(subsystemLabel, constraints);
                constraints.gridy++;
            }
            JButton selectAllSubsystems = createButton("Select_All_Subsystems");
            selectAllSubsystems.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    selectSubsystems(true);
                }
            });
            componentPanel.add(selectAllSubsystems, constraints);
            constraints.gridy++;
            JButton selectNoSubsystems = createButton("Select_No_Subsystems");
            selectNoSubsystems.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e)
                {
                    selectSubsystems(false);
                }
            });
            componentPanel.add(selectNoSubsystems, constraints);

            // Attachment controls sit in column 1, rows 3–5, next to the attachment pane at row 3;
            // the two buttons reuse the subsystem button resource keys for their labels.
            if (_docModel.numAttachments() > 0)
            {
                constraints.gridx = 1;
                constraints.gridy = 3;
                constraints.fill = GridBagConstraints.HORIZONTAL;
                constraints.anchor = GridBagConstraints.NORTH;

                JLabel attachmentLabel = createLabel("Attachments_Label");
                Font labelFont = attachmentLabel.getFont();
                attachmentLabel.setFont(labelFont.deriveFont(Font.BOLD));
                componentPanel.add(attachmentLabel, constraints);
                constraints.gridy++;

                JButton selectAllAttachments = createButton("Select_All_Subsystems");
                selectAllAttachments.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        selectAttachments(true);
                    }
                });
                componentPanel.add(selectAllAttachments, constraints);
                constraints.gridy++;
                JButton selectNoAttachments = createButton("Select_No_Subsystems");
                selectNoAttachments.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        selectAttachments(false);
                    }
                });
                componentPanel.add(selectNoAttachments, constraints);
            }
            
            JPanel bannerPanel = new JPanel();
            bannerPanel.setLayout(new BoxLayout(bannerPanel, BoxLayout.Y_AXIS));
            bannerPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            String selectInstructions = mapResourceKey("Select_Instructions");
            // The instructions text is split at newlines, with one label per line, stacked in the
            // top banner.
            StringTokenizer tokens = new StringTokenizer(selectInstructions, "\n", false);
            while (tokens.hasMoreElements())
            {
                bannerPanel.add(new JLabel(tokens.nextToken()));
            }
            cp.add(componentPanel, BorderLayout.CENTER);
            cp.add(createDefaultButtonsPanel(), BorderLayout.SOUTH);
            cp.add(bannerPanel, BorderLayout.NORTH);
        }
        
        // override to detect cancellation
        protected void cancelAction()
        {
            // The flag is set before delegating; doCommand reads it after the dialog closes.
            _cancelled = true;
            super.cancelAction();
        }
        
        /**
         * Soft-selected boxes are disabled but still selected, so forced dependencies are
         * included. Returns null when nothing is ticked; names that resolve to no submodel are
         * dropped.
         */
        private List<VmSubmodel> collectSubmodels() throws WmiNoReadAccessException
        {
            List ret = null;
            int num = _candidateList.getComponentCount();
            for (int i = 0; i < num; i++)
            {
                Component comp = _candidateList.getComponent(i);
                if (comp instanceof CandidateListCheckBox)
                {
                	CandidateListCheckBox one = (CandidateListCheckBox)comp;
                    if (one.isSelected())
                    {
                        String name = one.getText();
                        VmSubmodel submodel = _docModel.getSubmodel(name);
                        if (ret == null)
                        {
                            ret = new ArrayList();
                        }
                        if (submodel != null && !ret.contains(submodel))
                        {
                            ret.add(submodel);
                        }
                    }
                }
            }
            if (ret != null)
            {
                collectStandaloneDependencies(ret);
            }
            return ret;
        }
        
        // Collects the non-library, non-shared submodels used by the given submodels
        private void collectStandaloneDependencies(Collection<VmSubmodel> submodels) throws WmiNoReadAccessException
        {
            // Each call adds one level of non-library, non-shared icon submodels and recurses on
            // the newly found set before appending it. Shared submodels are not added here; in the
            // dialog they are candidates and become soft-selected when a ticked subsystem uses
            // them.
            Set<VmSubmodel> additionalSubmodels = null;
            Iterator<VmSubmodel> it = submodels.iterator();
            while (it.hasNext())
            {
                VmSubmodel submodel = it.next();
                VmDiagramModel diagramCanvas = submodel.getDiagramCanvas();
                VmDocumentModel doc = (VmDocumentModel)diagramCanvas.getDocument();
                int numChildren = diagramCanvas.getChildCount(); 
                for (int i = 0; i < numChildren; ++i)
                {
                    WmiModel child = diagramCanvas.getChild(i);
                    if (child instanceof VmIconModel)
                    {
                        VmIconModel iconModel = (VmIconModel)child;
                        VmSubmodel iconSubmodel = doc.getSubmodel(iconModel.getModelName());
                        if (iconSubmodel != null && !iconSubmodel.isLibrary() && !iconSubmodel.isShared())
                        {
                            if (additionalSubmodels == null)
                            {
                                additionalSubmodels = new HashSet<VmSubmodel>();
                            }
                            additionalSubmodels.add(iconSubmodel);
                        }
                    }
                }
            }
            if (additionalSubmodels != null)
            {
                collectStandaloneDependencies(additionalSubmodels);
                submodels.addAll(additionalSubmodels);
            }
        }

        private List<VmAttachment> collectAttachments(List<VmSubmodel> submodels) throws WmiNoReadAccessException
        {
            // Null is returned when no attachment box is ticked and no collected submodel has a
            // "Custom:" attachment.
            List ret = null;
            if (_attachmentList != null)
            {
                int num = _attachmentList.getComponentCount();
                for (int i = 0; i < num; i++)
                {
                    Component comp = _attachmentList.getComponent(i);
                    if (comp instanceof CandidateListCheckBox)
                    {
                    	CandidateListCheckBox one = (CandidateListCheckBox)comp;
                        if (one.isSelected())
                        {
                            String name = one.getText();
                            VmAttachment attachment = _docModel.getAttachment(name);
                            if (ret == null)
                            {
                                ret = new ArrayList();
                            }
                            if (attachment != null && !ret.contains(attachment))
                            {
                                ret.add(attachment);
                            }
                        }
                    }
                }
            }
            // at this point, ret is the list of user selected attachments
            // now add the attachments of custom components
            if (submodels != null)
            {
            	Iterator iter = submodels.iterator();
            	while (iter.hasNext())
            	{
            		VmSubmodel temp = (VmSubmodel)iter.next();
                	String subModelName = temp.getModelName();
        			String customComp = "Custom:" + subModelName;
	            	VmAttachment attachment = _docModel.getAttachment(customComp);
	            	if (attachment != null)
	            	{
	            		// A submodel's "Custom:" attachment is added even when its box was
	            		// cleared, as long as its submodel was collected.
	            		if (ret == null || !ret.contains(attachment))
	            		{
	            			if (ret == null)
	            			{
	            				ret = new ArrayList();
	            			}
		            		ret.add(attachment);
	            		}
	            	}
            	}
            }
            return ret;
        }

        private void selectSubsystems(boolean selected)
        {
            // forceSelect records the choice as the box's own state, so updateCheckboxEnable
            // afterwards derives soft selections from it; a disabled box also gets its saved state
            // replaced.
            int num = _candidateList.getComponentCount();
            for (int i = 0; i < num; i++)
            {
                Component comp = _candidateList.getComponent(i);
                if (comp instanceof CandidateListCheckBox)
                {
                    CandidateListCheckBox one = (CandidateListCheckBox)comp;
                    one.forceSelect(selected);
                }
            }
            // now update dependencies of subsystems
            _candidateList.updateCheckboxEnable();
        }

        private void selectAttachments(boolean selected)
        {
            // Same as selectSubsystems for attachments; with no attachment list it does nothing.
            if (_attachmentList != null)
            {
                int num = _attachmentList.getComponentCount();
                for (int i = 0; i < num; i++)
                {
                    Component comp = _attachmentList.getComponent(i);
                    if (comp instanceof CandidateListCheckBox)
                    {
                        CandidateListCheckBox one = (CandidateListCheckBox)comp;
                        one.forceSelect(selected);
                    }
                }
                _attachmentList.updateCheckboxEnable();
            }
        }

        // replace the submodel list with subsystems in the current document model
        private void updateList()
        {
            // Child 0 of the document is skipped; only shared, non-library submodels are offered
            // as candidates.
            _candidateList.resetCandidates();
            WmiModelLock.readLock(_docModel, true);
            try
            {
                int numChildren = _docModel.getChildCount();
                // skip the first child
                for (int i = 1; i < numChildren; i++)
                {
                    WmiModel child = _docModel.getChild(i);
                    WmiAttributeSet attrs = child.getAttributesForRead();
                    if (attrs instanceof VmSubmodel.VmSubmodelAttributeSet)
                    {
                        VmSubmodel.VmSubmodelAttributeSet subAttrs = (VmSubmodel.VmSubmodelAttributeSet)attrs;
                        if (!subAttrs.isLibrary() && subAttrs.isShared())
                        {
                            String candidateName = subAttrs.getName();
                            _candidateList.addCandidate(candidateName);
                        }
                    }
                }
            }
            catch (WmiNoReadAccessException err)
            {
                WmiErrorLog.log(err);
            }
            finally
            {
                WmiModelLock.readUnlock(_docModel);
            }
        }

        // replace the attachment list with the attachments in the current document model
        private void updateAttachments()
        {
            if (_attachmentList != null)
            {
                _attachmentList.resetCandidates();
                WmiModelLock.readLock(_docModel, true);
                try
                {
                    int numAttachments = _docModel.numAttachments();
                    for (int i = 0; i < numAttachments; i++)
                    {
                        VmAttachment att = _docModel.getAttachment(i);
                        String name = att.getName();
                        if (name != null)
                        {
                            // ".params" attachments are never offered; result-file names are
                            // filtered again in AttachmentCandidateList.addCandidate.
                            if (name.endsWith(".params"))
                                continue;
                            _attachmentList.addCandidate(name);
                        }
                    }
                }
                catch (WmiNoReadAccessException err)
                {
                    WmiErrorLog.log(err);
                }
                finally
                {
                    WmiModelLock.readUnlock(_docModel);
                }
            }
        }
        // nested types

        private static class CandidateList extends JPanel implements CandidateListListener
        {
        	private static final long serialVersionUID = 2073674832419418518L;
            protected VmDocumentModel _docModel;
            // stores the closure of subsystem dependencies for each candidate
            protected Map<String, List<String>> _subsystemDependencies = new HashMap<String, List<String>>();
            // list of any listeners that adust their state based on user event handling
            private List<CandidateListListener> _listeners;

            /**
             * Vertical list of CandidateListCheckBox rows. Each name maps to the names it directly
             * depends on, and updateCheckboxEnable works out the transitive closure from those
             * direct links.
             */
            public CandidateList(VmDocumentModel docModel)
            {
                _listeners = new ArrayList<CandidateListListener>();
                _docModel = docModel;
                setBackground(Color.WHITE);
                setOpaque(true);
                setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            }

            /**
             * The listener list is shared by reference with every checkbox this list creates,
             * whether it was created before or after registration.
             */
            public void addCandidateUpdateListener(CandidateListListener listener)
            {
                _listeners.add(listener);
            }
            /**
             * Sub-classes should return 'false' if this is a list where candidates can be either required
             * (one might enforce selection of another) or optional (and dependencies not need to be met).<br>
             * The base implementation returns 'true' maintaining the 'selection enforced' functionality.
             * @return true
             */
            protected boolean doSelectEnforce()
            {
            	// With enforcement on, a soft-selected box is disabled, so the user cannot untick
            	// a dependency that is still required.
            	return true;
            }
            public void addCandidate(String candidateName) throws WmiNoReadAccessException
            {
                // Each box gets an action listener that recomputes the soft selections of the
                // whole list after a user toggle; the dependency map is filled after the box is
                // added.
                JCheckBox addCheck = new CandidateListCheckBox(candidateName, doSelectEnforce(), _listeners);
                addCheck.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e)
                    {
                        Object source = e.getSource();
                        if (source instanceof JCheckBox)
                        {
                            updateCheckboxEnable();
                        }
                    }
                });
                addCheck.setOpaque(false);
                add(addCheck);
                // now adds all of the dependencies to the map
                updateDependencyMap(candidateName);
            }
            
            /**
             * Update 'soft states' of all candidates based on the current selections in this list
             */
            public void updateCheckboxEnable()
            {
                // First pass: the dependencies of each hard-selected box are marked transitively.
                // Second pass: marked boxes are soft-selected and all others are released.
                // Example: with A using B and B using C, ticking A soft-selects B and C; unticking
                // A releases both and restores their saved states.
                int compCount = getComponentCount();
                Set<String> softSelects = new HashSet<String>();
                // find all required subsystems
                for (int i = 0; i < compCount; i++)
                {
                    Component comp = getComponent(i);
                    if (comp instanceof CandidateListCheckBox)
                    {
                        if (((CandidateListCheckBox)comp).isHardSelected())
                        {
                            markDependencies(((CandidateListCheckBox)comp).getText(), softSelects);
                        }
                    }
                }
                
                // enable or disable all components accordingly
                for (int i = 0; i < compCount; i++)
                {
                    Component comp = getComponent(i);
                    if (comp instanceof CandidateListCheckBox)
                    {
                    	CandidateListCheckBox one = (CandidateListCheckBox)comp;
                        if (softSelects.contains(one.getText()))
                        {
                            // soft selected
                            one.setSoftSelected(true);
                        }
                        else
                        {
                            // hard selected, or not selected at all
                            one.setSoftSelected(false);
                        }
                    }
                }
            }

            /**
             * Mark all candidates that may need to be softselected (based on the current state selected) for later posting
             * @param candidateName
             * @param softSelects
             */
            protected void markDependencies(String candidateName, Set<String> softSelects)
            {
                // A name is added to the set before recursing, so shared dependencies and cycles
                // end the recursion.
                List dependencies = _subsystemDependencies.get(candidateName);
                if (dependencies != null)
                {
                    Iterator it = dependencies.iterator();
                    while (it.hasNext())
                    {
                        String subsystemName = (String)it.next();
                        if (!softSelects.contains(subsystemName))
                        {
                            softSelects.add(subsystemName);
                            markDependencies(subsystemName, softSelects);
                        }
                    }
                }
            }

            public void resetCandidates()
            {
                // Only the checkboxes are removed; _subsystemDependencies is kept, so addCandidate
                // does not rescan a name it has already seen.
                removeAll();
            }
            protected void updateDependencyMap(String candidateName) throws WmiNoReadAccessException
            {
                // Every icon's model name is recorded, library submodels included; soft selection
                // only affects names that also have a checkbox.
                if (!_subsystemDependencies.containsKey(candidateName))
                {
                    List submodels = new ArrayList();
                    _subsystemDependencies.put(candidateName, submodels);
                    VmSubmodel submodel = _docModel.getSubmodel(candidateName);
                    VmCanvasModel diagramModel = submodel.getDiagramCanvas();
                    int numChildren = diagramModel.getChildCount();
                    for (int i = 0; i < numChildren; i++)
                    {
                    	WmiModel childModel = diagramModel.getChild(i);
                        if (childModel instanceof VmIconModel)
                        {
                        	VmIconModel vim = (VmIconModel)childModel;
                            String subSubmodelName = vim.getModelName();
                            submodels.add(subSubmodelName);
                            updateDependencyMap(subSubmodelName);
                        }
                    }
                }
            }

            /**
             * The base list ignores notifications; its own boxes trigger updateCheckboxEnable
             * through their action listeners.
             */
            public void notifyUpdate(CandidateListCheckBox check)
            {
            }
        } // end class CandidateList
        
        /**
         * Intrest in state updates for CandidateListCheckBox.
         */
        protected interface CandidateListListener
		{
        	/**
        	 * Called with the box whose selection may have changed, both after programmatic
        	 * setSelected and after a mouse release.
        	 */
        	public void notifyUpdate(CandidateListCheckBox check);
		}

		/**
		 * Checkbox with a user-chosen ("hard") state and a derived ("soft") state. With
		 * enforcement it shows soft selection by disabling itself while checked; without it, it
		 * stays enabled and turns blue, and in both modes it restores the user's own choice on
		 * release.
		 */
		private static class CandidateListCheckBox extends JCheckBox implements MouseListener
		{
            private static final long serialVersionUID = 1187769473007587071L;

			/**
			 * Holds the user's own choice while the box is soft-selected; release and
			 * isHardSelected read it.
			 */
			private boolean _saveSelectState = false;
            private List<CandidateListListener> _listeners;
			private boolean _selectEnforce;

			private CandidateListCheckBox(String name, boolean selectEnforce, List<CandidateListListener> listeners) {
	            super(name);
	            _listeners = listeners;
				_selectEnforce = selectEnforce;
	            this.addMouseListener(this);
			}

            /**
             * Softly select this checkbox if this candidate's selection is required by another selected subsystem
             * @param shouldSelect
             */
            protected void setSoftSelected(boolean shouldSelect)
            {
            	if (_selectEnforce)
            	{
	                if (shouldSelect)
	                {
	                    // Only an enabled box is taken over, so a repeated soft selection does not
	                    // overwrite the saved user state with the forced true.
	                    if (isEnabled())
	                    {
	                        _saveSelectState = isSelected();
	                        setEnabled(false);
	                        setSelected(true);
	                    }
	                }
	                else
	                {
	                    // Only a disabled box, that is one under soft selection, is released; a
	                    // box the user controls is left as it is.
	                    if (!isEnabled())
	                    {
	                        setEnabled(true);
	                        setSelected(_saveSelectState);
	                    }
	                }
            	}
            	else
            	{
            		// Without enforcement the foreground colour carries the mode: the box is
            		// soft-selected only while it is black, and released only while it is blue, so
            		// a user setting made while black is never undone.
            		Color col = getForeground();
	                if (shouldSelect)
	                {
		                    if (col.equals(Color.BLACK))
		                    {
	                            _saveSelectState = isSelected();
		                        setSelected(true);
		                        setForeground(Color.BLUE);
		                    }
	                }
	                // revert the setting
	                else
	                {
	                    // only revert previously set states.  we don't want to undo an original setting by the user
	                    if (col.equals(Color.BLUE))
	                    {
	                    	setForeground(Color.BLACK);
	                        setSelected(_saveSelectState);
	                    }
	                }
            	}
            }
            
            /**
             * Sets the selection state and notifies the listeners.
             */
            public void setSelected(boolean b)
            {
            	// Every call notifies all listeners, including calls made by setSoftSelected and
            	// forceSelect, so the attachment list follows soft-selected subsystems too.
            	super.setSelected(b);
            	for (CandidateListListener listener : _listeners)
                {
                    listener.notifyUpdate(this);
                }
            }
            
            /**
             * Get the actual state disregarding the soft selection state of this checkbox
             * @return
             */
            private boolean isHardSelected()
            {
                // While soft-selected with enforcement the box is disabled and always checked, so
                // the saved state gives the user's real choice; otherwise isSelected is used.
                return isEnabled() ? isSelected() : _saveSelectState;
            }
            
            /**
             * Force the selection of this checkbox.
             * @param isSelected
             */
            private void forceSelect(boolean isSelected)
            {
                // Setting the saved state first means a later release restores this forced value
                // rather than an older user choice.
                _saveSelectState = isSelected;
                setSelected(isSelected);
            }

			/* (non-Javadoc)
			 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
			 */
			public void mouseClicked(MouseEvent e)
			{
			}

			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {}

			/* (non-Javadoc)
			 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
			 */
			public void mouseReleased(MouseEvent e)
			{
				// A mouse click toggles the button model without going through the overridden
				// setSelected, so listeners are told here; invokeLater runs the notice after the
				// current event, once the toggle has been applied.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
			            for (CandidateListListener listener : _listeners)
			            {
			                listener.notifyUpdate(CandidateListCheckBox.this);
			            }
						
					}});
			}
		} // end class CandidateListCheckBox

        /**
         * Attachment list whose dependencies are subsystem names rather than other attachments. It
         * listens to the subsystem list, tracks which subsystems are selected, and soft-selects,
         * without enforcement, each attachment used by a selected subsystem.
         */
        private static class AttachmentCandidateList extends CandidateList
        {
        	private static final long serialVersionUID = 1392696687645580853L;
			
        	/**
        	 * Same prefix that collectAttachments and addAttachmentDependencies use to tie an
        	 * attachment to a submodel.
        	 */
        	private final static String CUSTOM_COMPONENT_ATTATCH_PREFIX = "Custom:";

			// keep a set of the subsystems that are currently selected
            private Set<String> _selectedSubsystems = new HashSet<String>();
            
            public AttachmentCandidateList(VmDocumentModel docModel)
            {
                super(docModel);
            }
            
            public void addCandidate(String name) throws WmiNoReadAccessException
            {
            	// result files are not offered as candidates
            	if (!name.startsWith(VmResultsManagement.RESULT_FILE_PREFIX))
            	{
            		super.addCandidate(name);
            	}
            }


            /**
             * "Custom:X" depends on X alone; an xls or xlsx name depends on every submodel child
             * of the document whose diagram has an icon parameter equal to the name. Other
             * attachments get no entry, so they are never soft-selected.
             */
            protected void updateDependencyMap(String attachmentName) throws WmiNoReadAccessException
            {
                if (attachmentName != null)
                {
                	if (attachmentName.startsWith(CUSTOM_COMPONENT_ATTATCH_PREFIX))
                	{
                		List submodels = new ArrayList();
                		submodels.add(attachmentName.substring(CUSTOM_COMPONENT_ATTATCH_PREFIX.length()));
                        _subsystemDependencies.put(attachmentName, submodels);
                	}
                	else if (attachmentName.endsWith("xls")||attachmentName.endsWith("xlsx"))
                	{
                		List nameList = new ArrayList();
                		int numChildren = _docModel.getChildCount();
                		for (int i = 0; i < numChildren; i++)
                		{
                			WmiModel child = _docModel.getChild(i);
                			if (child instanceof VmSubmodel)
                			{
                				VmSubmodel submodel = (VmSubmodel)child;
                				String name = submodel.getModelName();
                				scanForReferences(submodel.getDiagramCanvas(), name, attachmentName, nameList);
                			}
                		}
                        _subsystemDependencies.put(attachmentName, nameList);
                	}
                }
            }
            
            /**
             * Called for subsystem boxes; a soft-selected subsystem reports as selected, so
             * attachments of forced dependencies are soft-selected as well.
             */
            public void notifyUpdate(CandidateListCheckBox check)
            {
                String name = check.getText();
                if (check.isSelected())
                {
                    _selectedSubsystems.add(name);
                }
                else
                {
                    _selectedSubsystems.remove(name);
                }
                updateCheckboxEnable();
            }

            protected boolean doSelectEnforce()
            {
            	// Attachments are optional: soft selection only turns the box blue, and the user
            	// may still untick it.
            	return false;
            }

            /**
             * Replaces the transitive marking of the base class: an attachment is soft-selected
             * when at least one of its subsystems is in _selectedSubsystems, and released
             * otherwise.
             */
            public void updateCheckboxEnable()
            {
                int compCount = getComponentCount();
                // We want to enable an attachment if any of its bound
                // icons are in the selected elements.
                Set<String> selected = new HashSet<String>();
                // The inner break stops after the first selected dependency, since a single one is
                // enough.
                for (int i = 0; i < compCount; i++)
                {
                    Component comp = getComponent(i);
                    if (comp instanceof CandidateListCheckBox)
                    {
                        String attName = ((CandidateListCheckBox)comp).getText();
                        List dependencies = _subsystemDependencies.get(attName);
                        if (dependencies != null)
                        {
                            Iterator it = dependencies.iterator();
                            while (it.hasNext())
                            {
                                String depName = (String)it.next();
                                if (_selectedSubsystems.contains(depName))
                                {
                                    selected.add(attName);
                                    break;
                                }
                            }
                        }
                    }
                }
                // Now select the enabled attachments
                for (int i = 0; i < compCount; i++)
                {
                    Component comp = getComponent(i);
                    if (comp instanceof CandidateListCheckBox)
                    {
                    	CandidateListCheckBox one = (CandidateListCheckBox)comp;
                        if (selected.contains(one.getText()))
                        {
                            // soft select it
                            one.setSoftSelected(true);
                        }
                        else
                        {
                            one.setSoftSelected(false);
                        }
                    }
                }
            }
        } // end CandidateList subclass
    } // end CreateLibraryDialog
    
    /**
     * Asks how to settle one name clash: the message names the entry, the suggested rename and
     * whether it is a subsystem or an attachment, and four buttons set the operation that doSave
     * reads after setVisible returns.
     */
    private static class LibraryUpdateDialog extends VmDialog
    {
        private static final long serialVersionUID = 3994144512376712611L;

        public enum DialogOperation { Skip, Replace, Rename, Cancel };

        private String _libEntryName;
        private String _libEntryRename;
        private boolean _isSubsystem;
        /**
         * Stays Cancel unless a button sets it, so a dialog closed another way cancels the save.
         */
        private DialogOperation _op = DialogOperation.Cancel;

        public LibraryUpdateDialog(Frame frame, String libEntryName, String libEntryRename, boolean isSubsystem)
        {
            super(frame);
            setTitle("Update_User_Library");

            _libEntryName = libEntryName;
            _libEntryRename = libEntryRename;
            _isSubsystem = isSubsystem;
            layoutDialog();
        }

        public DialogOperation getOperation()
        {
            return _op;
        }

        protected String getResourcePath()
        {
            return "com.tallezo.visualmodeling.controller.file.resources.File";
        }

        protected void addComponents()
        {
            JPanel main = new JPanel();
            main.setLayout(new BorderLayout());

            JPanel banner = new JPanel();
            banner.setLayout(new BoxLayout(banner, BoxLayout.Y_AXIS));
            banner.setBorder(BorderFactory.createEmptyBorder(5, 5, 15, 5));

            // In each line %1 becomes the entry name, %2 the suggested rename and %3 the subsystem
            // or attachment label; empty lines are added as blank labels without substitution.
            String bsub = mapResourceKey("User_Library_Update_Instructions");
            String s1 = mapResourceKey("Library_update_subsystem_label");
            String s2 = mapResourceKey("Library_update_attachment_label");

            StringTokenizer tok = new StringTokenizer(bsub, "\n", false);
            while (tok.hasMoreElements())
            {
                String text = tok.nextToken();
                if (text.length() > 0)
                {
                    text = text.replaceAll("%1", _libEntryName);
                    text = text.replaceAll("%2", _libEntryRename);
                    text = text.replaceAll("%3", _isSubsystem ? s1 : s2);
                }
                JLabel label = new JLabel(text);
                label.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
                banner.add(label);
            }
            main.add(banner, BorderLayout.CENTER);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setLayout(new FlowLayout());

            WmiDialogButton skipButton = createButton("Skip_button_label");
            WmiDialogButton replaceButton = createButton("Replace_button_label");
            WmiDialogButton renameButton = createButton("Rename_button_label");
            WmiDialogButton cancelButton = createButton("Cancel_button_label");

            addListener(skipButton, DialogOperation.Skip);
            addListener(replaceButton, DialogOperation.Replace);
            addListener(renameButton, DialogOperation.Rename);
            addListener(cancelButton, DialogOperation.Cancel);

            buttonPanel.add(skipButton);
            buttonPanel.add(replaceButton);
            buttonPanel.add(renameButton);
            buttonPanel.add(cancelButton);

            main.add(buttonPanel, BorderLayout.SOUTH);

            getContentPane().add(main);
        }

        /**
         * Each button gets its own listener that carries the operation it stands for.
         */
        private void addListener(JButton button, DialogOperation op)
        {
            button.addActionListener(new LibraryUpdateDialogListener(op));
        }

        private class LibraryUpdateDialogListener implements ActionListener
        {
            private DialogOperation _op;

            private LibraryUpdateDialogListener(DialogOperation op)
            {
                _op = op;
            }

            public void actionPerformed(ActionEvent e)
            {
                // The chosen operation is stored on the dialog before it is hidden and disposed,
                // so getOperation returns it afterwards.
                LibraryUpdateDialog.this._op = _op;
                setVisible(false);
                dispose();
            }
        }
    }
}
