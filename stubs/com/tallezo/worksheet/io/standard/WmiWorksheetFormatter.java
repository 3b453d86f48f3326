// Stand-in for the worksheet's file writer: writes a document as XML, one element per model
// (named by the model's tag, with its attributes), text as element content, and the document's
// named styles first. WmiWorksheetParser reads this form back.
package com.tallezo.worksheet.io.standard;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.RtableDag;
import com.tallezo.mathdoc.exception.WmiFormatException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.worksheet.model.WmiWorksheetModel;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class WmiWorksheetFormatter {
    public static final String ROOT_ELEMENT = "Worksheet";
    public static final String STYLES_ELEMENT = "Styles";
    public static final String FONT_STYLE_ELEMENT = "Font";
    public static final String LAYOUT_STYLE_ELEMENT = "Layout";
    public static final String STYLE_NAME_ATTRIBUTE = "style";

    private boolean saveRTables;

    public WmiWorksheetFormatter() {
    }

    /** Non-zero writes attributes holding matrices (rtables) too; zero leaves them out. */
    public void enableRTableSave(int enable) {
        saveRTables = enable != 0;
    }

    /** Writes the document; returns 0 when written. */
    public int format(Writer writer, WmiMathDocumentModel doc) throws WmiFormatException, WmiNoReadAccessException {
        try {
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
            writer.write("<" + ROOT_ELEMENT);
            writeAttributes(writer, doc.getAttributesForRead());
            writer.write(">\n");
            if (doc instanceof WmiWorksheetModel) {
                writeStyles(writer, (WmiWorksheetModel) doc);
            }
            for (int i = 0; i < doc.getChildCount(); i++) {
                writeModel(writer, doc.getChild(i), 1);
            }
            writer.write("</" + ROOT_ELEMENT + ">\n");
            writer.flush();
            return 0;
        } catch (IOException e) {
            throw new WmiFormatException(e.getMessage(), doc);
        }
    }

    private void writeStyles(Writer writer, WmiWorksheetModel doc) throws IOException {
        Map<String, WmiAttributeSet> fonts = doc.getStyles(WmiWorksheetModel.CHARACTER_STYLE);
        Map<String, WmiAttributeSet> layouts = doc.getStyles(WmiWorksheetModel.LAYOUT_STYLE);
        if (fonts.isEmpty() && layouts.isEmpty()) {
            return;
        }
        writer.write("  <" + STYLES_ELEMENT + ">\n");
        writeStyleGroup(writer, FONT_STYLE_ELEMENT, fonts);
        writeStyleGroup(writer, LAYOUT_STYLE_ELEMENT, layouts);
        writer.write("  </" + STYLES_ELEMENT + ">\n");
    }

    private void writeStyleGroup(Writer writer, String element, Map<String, WmiAttributeSet> styles) throws IOException {
        List<String> names = new ArrayList<String>(styles.keySet());
        Collections.sort(names);
        for (String name : names) {
            writer.write("    <" + element + " " + STYLE_NAME_ATTRIBUTE + "=\"" + escape(name) + "\"");
            writeAttributes(writer, styles.get(name));
            writer.write("/>\n");
        }
    }

    private void writeModel(Writer writer, WmiModel model, int depth) throws IOException, WmiNoReadAccessException {
        String indent = "  ".repeat(depth);
        String name = model.getTag() != null ? model.getTag().toString() : "Model";
        writer.write(indent + "<" + name);
        writeAttributes(writer, model.getAttributesForRead());
        if (model instanceof WmiTextModel) {
            writer.write(">" + escape(String.valueOf(((WmiTextModel) model).getText())) + "</" + name + ">\n");
        } else if (model instanceof WmiCompositeModel && ((WmiCompositeModel) model).getChildCount() > 0) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            writer.write(">\n");
            for (int i = 0; i < composite.getChildCount(); i++) {
                writeModel(writer, composite.getChild(i), depth + 1);
            }
            writer.write(indent + "</" + name + ">\n");
        } else {
            writer.write("/>\n");
        }
    }

    private void writeAttributes(Writer writer, WmiAttributeSet attributes) throws IOException {
        if (attributes == null) {
            return;
        }
        List<String> names = new ArrayList<String>();
        for (Enumeration<?> e = attributes.getAttributeNames(); e.hasMoreElements();) {
            names.add(String.valueOf(e.nextElement()));
        }
        Collections.sort(names);
        for (String name : names) {
            Object value = attributes.getAttribute(name);
            if (value == null || (value instanceof RtableDag && !saveRTables)) {
                continue;
            }
            String text = value instanceof Dag ? DagBuilder.lPrint((Dag) value) : value.toString();
            writer.write(" " + name + "=\"" + escape(text) + "\"");
        }
    }

    static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\n': sb.append("&#10;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
