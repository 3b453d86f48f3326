// Stand-in for the framework's XML export formatter: writes each model as an element named by its
// tag with its attributes, text as escaped character data.
package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTextContainingModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;

import java.io.IOException;
import java.util.Enumeration;

public class WmiXMLExportFormatter extends WmiExportFormatter {

    public WmiXMLExportFormatter() {
    }

    /**
     * The text with the characters XML gives a meaning escaped (and other control characters
     * written as character references).
     */
    public static String convertToXMLSafe(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                if (c < 0x20 && c != '\n' && c != '\r' && c != '\t') {
                    sb.append("&#").append((int) c).append(';');
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    protected void writeModel(WmiModel model) throws WmiNoReadAccessException, IOException {
        if (model instanceof WmiTextModel || model instanceof WmiMathModel || !(model instanceof WmiCompositeModel)) {
            writeElement(model);
        } else {
            String tag = String.valueOf(model.getTag());
            writeBinary("<" + tag);
            writeAttributes(model.getAttributesForRead());
            writeBinary(">");
            writeChildren((WmiCompositeModel) model);
            writeBinary("</" + tag + ">");
        }
    }

    private void writeElement(WmiModel model) throws WmiNoReadAccessException, IOException {
        String tag = String.valueOf(model.getTag());
        writeBinary("<" + tag);
        writeAttributes(model.getAttributesForRead());
        writeBinary(">");
        if (model instanceof WmiTextModel) {
            writeTextModel((WmiTextModel) model);
        } else if (model instanceof WmiMathModel) {
            writeMathModel((WmiMathModel) model);
        }
        writeBinary("</" + tag + ">");
    }

    private void writeAttributes(WmiAttributeSet attributes) throws IOException {
        if (attributes == null) {
            return;
        }
        for (Enumeration<?> names = attributes.getAttributeNames(); names.hasMoreElements();) {
            Object key = names.nextElement();
            Object value = attributes.getAttribute(key);
            if (value != null) {
                writeAttribute(key, value);
            }
        }
    }

    public void writeTextModel(WmiTextModel model) throws WmiNoReadAccessException, IOException {
        writeBinary(convertToXMLSafe(model.getAllText()));
    }

    public void writeMathModel(WmiMathModel model) throws WmiNoReadAccessException, IOException {
        if (model instanceof WmiTextContainingModel) {
            writeBinary(convertToXMLSafe(((WmiTextContainingModel) model).getAllText()));
        } else if (model instanceof WmiCompositeModel) {
            writeChildren((WmiCompositeModel) model);
        }
    }

    public void writeAttribute(Object key, Object value) throws IOException {
        writeBinary(" " + key + "=\"" + convertToXMLSafe(String.valueOf(value)) + "\"");
    }
}
