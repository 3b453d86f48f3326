/*
 * Lists Modelica library models that have a connector on their diagram canvas but are not named on
 * any palette menu. Palette names are first gathered recursively from the Palettes resource bundle
 * into a shared static set. Then main inserts each non-example library model into a write-locked
 * document, filters it, and checks its model name against that set. The sorted leftovers go to
 * standard output.
 */
package com.tallezo.visualmodeling.application.tools;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class PaletteCheck
{

    private final static String RESOURCE_LKOCATION = "com.tallezo.visualmodeling.components.resources.Palettes";
    private static final WmiResourcePackage resoources = WmiResourcePackage.getResourcePackage(RESOURCE_LKOCATION);
    /**
     * Shared by every recursive call of loadFromLibrary and read by main; it is never cleared, so
     * entries accumulate if loading runs more than once.
     */
    private static HashSet<String> _paletteEntries = new HashSet<String>();

    public static void loadFromLibrary(String palette)
    {
        // A palette menu is a whitespace-separated token list stored under the palette name plus
        // ".menu"; a missing key simply ends this branch of the recursion.
        String paletteEntry = resoources.getStringForKey(palette + ".menu");
        if (paletteEntry != null) {
            StringTokenizer st = new StringTokenizer(paletteEntry);
            while (st.hasMoreTokens()) {
                String str = st.nextToken();
                if (str.startsWith("#")) {
                    int startIndex = 1;
                    // deal with magical # characters
                    if (str.charAt(startIndex) == '*') {
                        startIndex++;
                    }
                    // recurse into this model
                    String newPalette = str.substring(startIndex);
                    // Sub-palette keys are dotted paths below Main: from Main, "#Electrical" loads
                    // "Electrical", and from there "#*Analog" loads "Electrical.Analog".
                    loadFromLibrary((palette.equals("Main")) ? newPalette : palette + "." + newPalette);
                } else {
                    // Any other token is taken as the name of a model already on a palette.
                    _paletteEntries.add(str);
                }
            }
        }
    }

    public static void main(String[] args)
    {
        // A TreeSet keeps the report sorted and free of duplicates.
        TreeSet<String> extraModels = new TreeSet<String>();

        // load all the existing palette entries
        loadFromLibrary("Main");

        // load all of the Modelica models
        VmModelicaLibrary library = VmModelicaLibrary.createLibrary("library", "Modelica");
        VmDocumentModel document = new VmDocumentModel();
        // All insertions happen under this write lock, and the finally block releases it even when
        // an exception is logged.
        WmiModelLock.writeLock(document, true);
        try {
            if (library != null) {
                Iterator<String> iter = library.getNames();
                while (iter.hasNext()) {
                    String name = iter.next();
                    if (!name.endsWith(".m")) {
                        // we only want the models, not the Resources
                        continue;
                    } else {
                        // remove the .m
                        name = name.substring(0, name.length() - 2);
                        // For example, "Modelica.Blocks.Math.Gain.m" becomes
                        // "Modelica.Blocks.Math.Gain" above; any name containing "Examples"
                        // anywhere, including in a package segment, is skipped.
                        if (name.indexOf("Examples") >= 0) {
                            // Don't bother worry about the examples
                            continue;
                        }
                        VmSubmodel newModel = library.insertLibraryModel(document, name, false);
                        // A model that fails to insert comes back null and is left out without a
                        // message.
                        if (newModel != null) {
                            VmSubmodel.VmSubmodelAttributeSet attributes = (VmSubmodel.VmSubmodelAttributeSet)newModel.getAttributesForRead();
                            // ignore packages (type 3) and partial models
                            if (!attributes.isPartial() &&
                                (attributes.getType() != 3)) {
                                // does this model have a connector on its canvas?
                                VmDiagramModel canvas = newModel.getDiagramCanvas();
                                boolean connectorFound = false;
                                int childCount = canvas.getChildCount();
                                for (int i = 0; i < childCount; i++) {
                                    WmiModel child = canvas.getChild(i);
                                    if (child instanceof VmIconModel) {
                                        if (((VmIconModel)child).isConnector()) {
                                            // The scan does not stop at the first match; one
                                            // connector icon among the canvas children is enough.
                                            connectorFound = true;
                                        }
                                    }
                                }
                                if (connectorFound) {
                                    // check to see if we're already on the palette
                                    String modelName = newModel.getModelName();
                                    // The name reported by the inserted submodel must match a
                                    // palette token exactly.
                                    if (!_paletteEntries.contains(modelName)) {
                                        extraModels.add(modelName);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Printing happens while the lock is still held; if the library could not be created,
            // nothing is printed.
            Iterator<String> iter = extraModels.iterator();
            while (iter.hasNext()) {
                System.out.println(iter.next());
            }
        } catch (Exception e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.writeUnlock(document);
        }
    }
}
