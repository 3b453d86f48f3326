/*
 * Saves a VmDocumentModel's view settings as a small XML document, either into a named ZipWriter
 * entry or to any Writer. exportMsgCanvas opens the entry, hands off to writeMsgCanvas and closes
 * the entry afterwards. writeMsgCanvas writes a GraphicsSettings root holding a ConstructMode
 * block and a PlaybackMode block, each built by writeMsgCanvasInfo from one MsgCanvasInfo, and
 * then an optional MultibodyAttributes block. Tags are emitted directly as text by the start, end,
 * leaf and attribute helpers, so every start must be paired with its end in call order.
 * MsgImportParser reads the value attribute of this format back in.
 */
package com.tallezo.visualmodeling.msg.io;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.io.writer.ZipWriter;
import com.tallezo.visualmodeling.model.MsgMultibodyAttribute;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.components.MsgCamera;
import com.tallezo.visualmodeling.msg.controller.player.MsgAnimationController;
import com.tallezo.visualmodeling.view.MsgCanvasInfo;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MsgFormatter {

    /**
     * Each leaf stores its payload in this attribute, and MsgImportParser reads it by the same
     * constant when restoring persisted fields.
     */
    public static final String VALUE_ATTRIBUTE = "value";
    public static final String GRAPHICS_SETTINGS = "GraphicsSettings";
    public static final String CONSTRUCT_SETTINGS = "ConstructMode";
    public static final String PLAYBACK_SETTINGS = "PlaybackMode";
    /**
     * Entry name used by the two-argument exportMsgCanvas.
     */
    public static final String MSG_FILE = "3DViewSettings.xml";

    public static final String MSG_FILE_V3 = "MsgSettings.xml";

    public static final String CAMERAS = "Cameras";
    public static final String PERSISTED = "Persisted";
    public static final String MULTIBODY_ATTRIBUTES = "MultibodyAttributes";
    public static final String POSITION_MAP = "Positions";
    public static final String ASSEMBLED_MAP = "Assembled";

    /* Animation player controller */
    public static final String ANIMATION_CONTROLLER = "Animation";
    public static final String ANIMATION_INTERPOLATING = "interpolating";

    /**
     * Writes to the default MSG_FILE entry through the three-argument overload.
     */
    public static void exportMsgCanvas(VmDocumentModel vmDocument, ZipWriter writer) throws WmiNoReadAccessException,
            IOException {
        exportMsgCanvas(MSG_FILE, vmDocument, writer);
    }

    public static void exportMsgCanvas(String filename, VmDocumentModel vmDocument, ZipWriter writer) throws WmiNoReadAccessException,
            IOException {
        // The entry is opened before any XML is written and closed in the finally block, so a
        // failure while writing still closes the entry.
        writer.createEntry(filename);
        try {
            writeMsgCanvas(vmDocument, writer);
        } catch (Throwable t) {
            WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, MsgFormatter.class, t.getStackTrace()
                    .toString());
        } finally {
            writer.closeEntry();
        }
    }

    /**
     * The construct block is always written before the playback block. getAttributesForRead may
     * throw WmiNoReadAccessException, after both mode blocks have already been written.
     */
    public static void writeMsgCanvas(VmDocumentModel vmDocument, Writer writer) throws IOException, WmiNoReadAccessException {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        startElement(writer, GRAPHICS_SETTINGS);
        startElement(writer, CONSTRUCT_SETTINGS);
        writeMsgCanvasInfo(vmDocument.getConstructInfo(), writer);
        endElement(writer, CONSTRUCT_SETTINGS);
        startElement(writer, PLAYBACK_SETTINGS);

        writeMsgCanvasInfo(vmDocument.getPlaybackInfo(), writer);

        endElement(writer, PLAYBACK_SETTINGS);

        WmiAttributeSet atts = vmDocument.getAttributesForRead();
        // The multibody block is written only when the attribute set is a VmDocumentAttributeSet
        // with a non-null MsgMultibodyAttribute; otherwise no empty tags appear.
        if (atts instanceof VmDocumentAttributeSet) {
            MsgMultibodyAttribute multibodyAtts = ((VmDocumentAttributeSet) atts).getMultibodyAttribute();
            if (multibodyAtts != null) {
                startElement(writer, MULTIBODY_ATTRIBUTES);
                writeMsgMultibodyAttributes(writer, multibodyAtts);
                endElement(writer, MULTIBODY_ATTRIBUTES);
            }
        }

        endElement(writer, GRAPHICS_SETTINGS);
    }

    private static void writeMsgCanvasInfo(MsgCanvasInfo mci, Writer writer) throws IOException {
        //Write out the cameras
        startElement(writer, CAMERAS);
        MsgCamera[] cameras = mci.getCameras().toArray(new MsgCamera[0]);
        // Null camera entries are skipped. Each camera writes its own element through writeToFile.
        for (MsgCamera cam : cameras) {
            if (cam != null) {
                cam.writeToFile(writer);
            }
        }
        endElement(writer, CAMERAS);

        //Write out the persisted values
        startElement(writer, PERSISTED);
        // Each persisted entry becomes one self-closing leaf named by its key, in the order the
        // key set iterates.
        Map<String, Object> persistedMap = mci.getPersistedMap();
        Set<String> keys = persistedMap.keySet();
        Iterator<String> it = keys.iterator();
        while (it.hasNext()) {
            String key = it.next();
            createLeaf(writer, key, persistedMap.get(key));
        }
        endElement(writer, PERSISTED);

        //Write out the animation controller state
        writeAnimationController(mci.getAnimationController(), writer);
    }

    /**
     * Writes one element on a single line with no trailing newline, e.g. <Animation
     * interpolating="true"/>. Nothing is written when the controller or the writer is null.
     */
    private static void writeAnimationController(MsgAnimationController ac, Writer writer) throws IOException {
        if (ac != null && writer != null) {
            writer.write("<");
            writer.write(ANIMATION_CONTROLLER);
            writeAttribute(writer, ANIMATION_INTERPOLATING, Boolean.toString(ac.isInterpolating()));
            writer.write("/>");
        }

    }

    /**
     * Both maps are keyed by multibody name: positions come first, then assembled flags.
     */
    private static void writeMsgMultibodyAttributes(Writer writer, MsgMultibodyAttribute tmcv) throws IOException {
        startElement(writer, POSITION_MAP);
        writeMsgMultibodyPositionMap(writer, tmcv);
        endElement(writer, POSITION_MAP);
        startElement(writer, ASSEMBLED_MAP);
        writeMsgMultibodyAssembledMap(writer, tmcv);
        endElement(writer, ASSEMBLED_MAP);
    }

    /**
     * Writes out the current position and orientation of all multibodies that
     * have been inserted into the VisualModelingDocument
     *
     * @param writer
     * @param tmcv
     * @throws IOException
     */
    private static void writeMsgMultibodyPositionMap(Writer writer, MsgMultibodyAttribute tmcv) throws IOException {
        Iterable<String> names = tmcv.getPositionNames();
        for (String name : names) {
            float[] mbPositionArray = tmcv.getPosition(name);
            // The float array becomes a comma-joined value, e.g. {1.0, 2.5, 0.0} gives
            // value="1.0,2.5,0.0".
            createFloatArrayLeaf(writer, name, mbPositionArray);
        }

    }

    /**
     * Writes to the viewer file a key value pair of the format <key name> =
     * <is assembled>
     *
     * @param writer
     * @param tmcv
     * @throws IOException
     */
    private static void writeMsgMultibodyAssembledMap(Writer writer, MsgMultibodyAttribute tmcv) throws IOException {
        Iterable<String> names = tmcv.getAssembledNames();
        for (String name : names) {
            boolean isAssembledFlag = tmcv.isAssembled(name);
            // The boolean is autoboxed, so createLeaf writes it as "true" or "false".
            createLeaf(writer, name, isAssembledFlag);
        }
    }

    private static void createLeaf(Writer writer, String name, Object value) throws IOException {
        writer.write("<");
        // Spaces become hyphens so the key forms a single tag name, e.g. "left arm" gives
        // <left-arm value="..."/>. The value must be non-null because toString is called on it.
        String nameWithoutSpaces = name.replace(' ', '-');
        writer.write(nameWithoutSpaces);
        writeAttribute(writer, VALUE_ATTRIBUTE, value.toString());
        writer.write("/>");
        writer.write("\n");
    }

    private static void createFloatArrayLeaf(Writer writer, String name, float[] value) throws IOException {
        writer.write("<");
        String nameWithoutSpaces = name.replace(' ', '-');
        writer.write(nameWithoutSpaces);
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < value.length; ++i) {
            buf.append(value[i]);
            // A comma goes only between elements, never after the last one, and an empty array
            // yields value="".
            buf.append(i < value.length - 1 ? "," : "");
        }
        writeAttribute(writer, VALUE_ATTRIBUTE, buf.toString());
        writer.write("/>");
        writer.write("\n");
    }

    private static void endElement(Writer writer, String name) throws IOException {
        writer.write("</");
        writer.write(name);
        writer.write(">");
        writer.write("\n");
    }

    /**
     * Must be called while a tag is still open, before its closing "/>" or ">". It writes a
     * leading space and then name="value", with the value written exactly as given.
     */
    public static void writeAttribute(Writer writer, String attributeName, String attributeValue) throws IOException {
        writer.write(" ");
        writer.write(attributeName);
        writer.write("=\"");
        writer.write(attributeValue);
        writer.write("\"");
    }

    /**
     * Both start and end tags are followed by a newline.
     */
    private static void startElement(Writer writer, String name) throws IOException {
        writer.write("<");
        writer.write(name);
        writer.write(">");
        writer.write("\n");
    }
}
