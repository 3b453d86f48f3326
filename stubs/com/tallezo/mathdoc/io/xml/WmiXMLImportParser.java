// Stand-in for the framework's XML import parser: reads XML with the JDK's SAX parser and runs
// the import action mapped to each element name at its start and end; text goes to
// defineTextContent.
package com.tallezo.mathdoc.io.xml;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiImportAction;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public abstract class WmiXMLImportParser implements WmiImportParser {

    private final Map<String, WmiImportAction> _actions = new HashMap<String, WmiImportAction>();
    private boolean _actionsHashed = false;

    public WmiXMLImportParser() {
    }

    /**
     * Registers the actions of the parser with addAction; called once, before the first parse.
     */
    protected abstract void hashActions();

    public void addAction(String elementName, WmiImportAction action) {
        _actions.put(elementName, action);
    }

    /**
     * The action for an element name, or null.
     */
    public WmiImportAction getParseAction(String elementName) {
        ensureActions();
        return _actions.get(elementName);
    }

    private void ensureActions() {
        if (!_actionsHashed) {
            _actionsHashed = true;
            hashActions();
        }
    }

    /**
     * Receives the text of the document between elements (whitespace-only runs are skipped).
     */
    public abstract void defineTextContent(String text) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * Called when the document has been read.
     */
    public abstract void flush();

    public boolean parse(Reader source, WmiCompositeModel model, int index)
            throws WmiParseException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        return parse(new InputSource(source), model, index);
    }

    public boolean parse(InputStream source, WmiCompositeModel model, int index)
            throws WmiParseException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        return parse(new InputSource(source), model, index);
    }

    private boolean parse(InputSource source, WmiCompositeModel model, int index)
            throws WmiParseException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        ensureActions();
        Handler handler = new Handler();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            factory.setValidating(false);
            // A document type declaration is not fetched: the parts are read offline.
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.newSAXParser().parse(source, handler);
        } catch (ActionException e) {
            Exception cause = e.getException();
            if (cause instanceof WmiNoReadAccessException) {
                throw (WmiNoReadAccessException) cause;
            }
            if (cause instanceof WmiNoWriteAccessException) {
                throw (WmiNoWriteAccessException) cause;
            }
            throw new WmiParseException(String.valueOf(cause));
        } catch (SAXException | ParserConfigurationException | IOException e) {
            throw new WmiParseException(e.getMessage());
        }
        return true;
    }

    /** Carries an exception of an import action through the SAX parser. */
    private static class ActionException extends SAXException {
        private static final long serialVersionUID = 1L;

        ActionException(Exception cause) {
            super(cause);
        }
    }

    private class Handler extends DefaultHandler {

        private final Deque<WmiImportAction> _openActions = new ArrayDeque<WmiImportAction>();
        private final Deque<Attributes> _openAttributes = new ArrayDeque<Attributes>();
        private final StringBuilder _text = new StringBuilder();
        private final WmiImportAction _none = new com.tallezo.mathdoc.io.WmiImportActionProxy();

        private void flushText() throws SAXException {
            if (_text.length() == 0) {
                return;
            }
            String text = _text.toString();
            _text.setLength(0);
            if (text.trim().length() == 0) {
                return;
            }
            try {
                defineTextContent(text);
            } catch (WmiNoReadAccessException | WmiNoWriteAccessException e) {
                throw new ActionException(e);
            }
        }

        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            flushText();
            String name = qName != null && qName.length() > 0 ? qName : localName;
            WmiImportAction action = getParseAction(name);
            Attributes copy = new AttributesImpl(attributes);
            _openActions.push(action != null ? action : _none);
            _openAttributes.push(copy);
            if (action != null) {
                try {
                    action.beginAction(WmiXMLImportParser.this, copy);
                } catch (WmiNoReadAccessException | WmiNoWriteAccessException | RuntimeException e) {
                    throw new ActionException(e);
                }
            }
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            flushText();
            WmiImportAction action = _openActions.isEmpty() ? null : _openActions.pop();
            Attributes attributes = _openAttributes.isEmpty() ? null : _openAttributes.pop();
            if (action != null && action != _none) {
                try {
                    action.endAction(WmiXMLImportParser.this, attributes);
                } catch (WmiNoReadAccessException | WmiNoWriteAccessException | RuntimeException e) {
                    throw new ActionException(e);
                }
            }
        }

        public void characters(char[] ch, int start, int length) {
            _text.append(ch, start, length);
        }

        public void endDocument() throws SAXException {
            flushText();
            flush();
        }
    }
}
