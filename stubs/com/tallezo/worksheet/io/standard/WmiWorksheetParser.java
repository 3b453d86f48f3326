// Stand-in for the worksheet's file reader: reads the XML written by WmiWorksheetFormatter into
// a document, making one model per element from its tag; named styles go to the document's
// styles. Elements of unknown tags are left out, their content kept.
package com.tallezo.worksheet.io.standard;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiLayoutAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.WmiStyleAttributeSet;
import com.tallezo.mathdoc.model.WmiTableColumnModel;
import com.tallezo.mathdoc.model.WmiTableRowModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.worksheet.model.WmiHyperlinkTextModel;
import com.tallezo.worksheet.model.WmiHyperlinkWrapperModel;
import com.tallezo.worksheet.model.WmiImageModel;
import com.tallezo.worksheet.model.WmiSectionModel;
import com.tallezo.worksheet.model.WmiTextFieldModel;
import com.tallezo.worksheet.model.WmiWorksheetModel;
import com.tallezo.worksheet.model.WmiWorksheetTableCellModel;
import com.tallezo.worksheet.model.WmiWorksheetTableModel;
import com.tallezo.worksheet.model.WmiWorksheetTag;
import com.tallezo.worksheet.model.drawing.WmiDrawingContainerModel;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class WmiWorksheetParser implements WmiImportParser {

    public WmiWorksheetParser() {
    }

    /** Whether the content (not only the styles) is read. */
    protected boolean readsContent() {
        return true;
    }

    /** Reads the worksheet into the target, putting its top-level models from the child index on. */
    public boolean parse(Reader reader, WmiCompositeModel target, int index)
            throws WmiParseException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        Handler handler = new Handler(target, index);
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.newSAXParser().parse(new InputSource(reader), handler);
        } catch (SAXException e) {
            if (e.getException() instanceof WmiNoWriteAccessException) {
                throw (WmiNoWriteAccessException) e.getException();
            }
            if (e.getException() instanceof WmiNoReadAccessException) {
                throw (WmiNoReadAccessException) e.getException();
            }
            if (e.getException() instanceof WmiModelIndexOutOfBoundsException) {
                throw (WmiModelIndexOutOfBoundsException) e.getException();
            }
            throw new WmiParseException(e.getMessage());
        } catch (IOException | ParserConfigurationException e) {
            throw new WmiParseException(e.getMessage());
        }
        return true;
    }

    /** The model for an element, or null for a tag this reader does not know. */
    protected WmiModel createModel(String tag, WmiMathDocumentModel doc) {
        WmiModelTag modelTag = WmiModelTag.getTag(tag);
        if (modelTag == WmiWorksheetTag.SECTION) {
            return new WmiSectionModel(doc);
        } else if (modelTag == WmiWorksheetTag.TEXT_FIELD) {
            return new WmiTextFieldModel(doc);
        } else if (modelTag == WmiModelTag.PARAGRAPH) {
            return new WmiParagraphModel(doc);
        } else if (modelTag == WmiWorksheetTag.HYPERLINK) {
            return new WmiHyperlinkWrapperModel(doc);
        } else if (modelTag == WmiWorksheetTag.IMAGE) {
            return new WmiImageModel(doc);
        } else if (modelTag == WmiWorksheetTag.TABLE) {
            return new WmiWorksheetTableModel(doc);
        } else if (modelTag == WmiModelTag.TABLE_COLUMN) {
            return new WmiTableColumnModel(doc);
        } else if (modelTag == WmiModelTag.TABLE_ROW) {
            return new WmiTableRowModel(doc);
        } else if (modelTag == WmiModelTag.TABLE_CELL) {
            return new WmiWorksheetTableCellModel(doc);
        } else if (modelTag == WmiWorksheetTag.DRAWING_CONTAINER) {
            return new WmiDrawingContainerModel(doc);
        }
        return null;
    }

    private static boolean isText(String tag) {
        WmiModelTag modelTag = WmiModelTag.getTag(tag);
        return modelTag == WmiModelTag.TEXT || modelTag == WmiWorksheetTag.HYPERLINK_TEXT;
    }

    private class Handler extends DefaultHandler {
        private final WmiCompositeModel target;
        private final WmiMathDocumentModel doc;
        /** One entry per open element: its model, or null for an element that makes none. */
        private final List<WmiModel> open = new ArrayList<WmiModel>();
        private final StringBuilder text = new StringBuilder();
        private Attributes textAttributes;
        private boolean inStyles;
        private int insertAt;

        Handler(WmiCompositeModel target, int index) {
            this.target = target;
            this.insertAt = Math.max(0, index);
            this.doc = target.getDocument() != null ? target.getDocument() : (WmiMathDocumentModel) target;
        }

        private WmiModel parent() {
            for (int i = open.size() - 1; i >= 0; i--) {
                if (open.get(i) != null) {
                    return open.get(i);
                }
            }
            return target;
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            WmiModel model = null;
            try {
                if (open.isEmpty()) {
                    model = target;
                    if (readsContent() && target == doc) {
                        addAttributes(doc, attributes);
                    }
                } else if (WmiWorksheetFormatter.STYLES_ELEMENT.equals(qName)) {
                    inStyles = true;
                } else if (inStyles) {
                    readStyle(qName, attributes);
                } else if (readsContent() && isText(qName)) {
                    text.setLength(0);
                    textAttributes = attributes;
                } else if (readsContent()) {
                    model = createModel(qName, doc);
                    if (model != null) {
                        addAttributes(model, attributes);
                    }
                }
            } catch (WmiNoWriteAccessException e) {
                throw new SAXException(e);
            }
            open.add(model);
        }

        public void characters(char[] ch, int start, int length) {
            if (textAttributes != null) {
                text.append(ch, start, length);
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            WmiModel model = open.remove(open.size() - 1);
            try {
                if (WmiWorksheetFormatter.STYLES_ELEMENT.equals(qName)) {
                    inStyles = false;
                } else if (textAttributes != null && isText(qName)) {
                    WmiModel textModel = WmiModelTag.getTag(qName) == WmiWorksheetTag.HYPERLINK_TEXT
                            ? new WmiHyperlinkTextModel(doc, text.toString()) : new WmiTextModel(doc, text.toString());
                    addAttributes(textModel, textAttributes);
                    textAttributes = null;
                    append(parent(), textModel);
                } else if (model != null && model != target) {
                    append(parent(), model);
                }
            } catch (WmiNoWriteAccessException | WmiNoReadAccessException | WmiModelIndexOutOfBoundsException e) {
                throw new SAXException(e);
            }
        }

        private void append(WmiModel parent, WmiModel child) throws WmiNoWriteAccessException, WmiNoReadAccessException, WmiModelIndexOutOfBoundsException {
            if (parent == target) {
                target.addChild(child, insertAt++);
            } else if (parent instanceof WmiCompositeModel) {
                ((WmiCompositeModel) parent).appendChild(child);
            }
        }

        private void readStyle(String element, Attributes attributes) {
            String name = attributes.getValue(WmiWorksheetFormatter.STYLE_NAME_ATTRIBUTE);
            if (name == null || !(doc instanceof WmiWorksheetModel)) {
                return;
            }
            boolean layout = WmiWorksheetFormatter.LAYOUT_STYLE_ELEMENT.equals(element);
            WmiAttributeSet style = layout ? new WmiLayoutAttributeSet() : new WmiStyleAttributeSet();
            for (int i = 0; i < attributes.getLength(); i++) {
                if (!WmiWorksheetFormatter.STYLE_NAME_ATTRIBUTE.equals(attributes.getQName(i))) {
                    style.addAttribute(attributes.getQName(i), attributes.getValue(i));
                }
            }
            ((WmiWorksheetModel) doc).addStyle(layout ? WmiWorksheetModel.LAYOUT_STYLE : WmiWorksheetModel.CHARACTER_STYLE, name, style);
        }

        private void addAttributes(WmiModel model, Attributes attributes) throws WmiNoWriteAccessException {
            for (int i = 0; i < attributes.getLength(); i++) {
                model.addAttribute(attributes.getQName(i), attributes.getValue(i));
            }
        }
    }
}
