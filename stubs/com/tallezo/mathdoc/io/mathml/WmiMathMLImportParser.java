// Stand-in for the framework's MathML reader: builds math models from presentation MathML (token
// elements, rows, fractions, roots, scripts, fences and tables) and adds them to the model.
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiImportAction;
import com.tallezo.mathdoc.io.WmiImportActionProxy;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.io.xml.WmiXMLImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiMathCompositeModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;
import com.tallezo.mathdoc.model.math.WmiMathTableModel;
import com.tallezo.mathdoc.model.math.WmiMathTextModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.model.math.WmiOverModel;
import com.tallezo.mathdoc.model.math.WmiRootModel;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;

import java.io.Reader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class WmiMathMLImportParser extends WmiXMLImportParser {

    private final WmiImportAction _elementAction = new ElementAction();
    private final Deque<Element> _open = new ArrayDeque<Element>();
    private final List<WmiModel> _top = new ArrayList<WmiModel>();
    private WmiMathDocumentModel _document;
    private WmiMathContext _context;
    private Exception _failure;
    private String _elementName;

    public WmiMathMLImportParser() {
    }

    protected void hashActions() {
    }

    /**
     * Every element is handled by the one element action (which is told the element's name).
     */
    public WmiImportAction getParseAction(String elementName) {
        _elementName = elementName;
        return _elementAction;
    }

    public void defineTextContent(String text) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (!_open.isEmpty()) {
            _open.peek().text.append(text);
        }
    }

    public void flush() {
    }

    public boolean parse(Reader source, WmiCompositeModel model, int index)
            throws WmiParseException, WmiNoReadAccessException, WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException {
        _open.clear();
        _top.clear();
        _failure = null;
        _document = model != null ? model.getDocument() : null;
        _context = new WmiMathContext(new WmiFontAttributeSet());
        boolean read = super.parse(source, model, index);
        if (_failure != null) {
            throw new WmiParseException(_failure.getMessage());
        }
        if (!_top.isEmpty() && model != null) {
            model.addChildren(_top.toArray(new WmiModel[_top.size()]), Math.max(0, Math.min(index, model.getChildCount())));
        }
        return read;
    }

    private static class Element {
        final String name;
        final StringBuilder text = new StringBuilder();
        final List<WmiModel> children = new ArrayList<WmiModel>();

        Element(String name) {
            this.name = name;
        }

        WmiModel child(int i) {
            return i < children.size() ? children.get(i) : null;
        }
    }

    /** A row of math (mrow and the elements read as rows). */
    private static class RowModel extends WmiMathCompositeModel {
        RowModel(WmiMathDocumentModel document, List<WmiModel> children, WmiMathContext context) {
            super(document, WmiModelTag.MATH_ROW, children.toArray(new WmiModel[children.size()]), context);
        }
    }

    // One model for the element's children: the child itself when there is one, else a row.
    private WmiModel inferredRow(List<WmiModel> children) {
        return children.size() == 1 ? children.get(0) : new RowModel(_document, children, _context);
    }

    private WmiModel build(Element e) throws WmiInvalidModelInitializationException {
        String name = e.name;
        int colon = name.indexOf(':');
        if (colon >= 0) {
            name = name.substring(colon + 1);
        }
        String text = e.text.toString().trim();
        if (name.equals("mi")) {
            return new WmiIdentifierModel(_document, text, null, _context, false);
        } else if (name.equals("mn")) {
            return new WmiNumericModel(_document, text, null, _context);
        } else if (name.equals("mo")) {
            return new WmiMathOperatorModel(_document, text, null, _context);
        } else if (name.equals("mtext")) {
            return new WmiMathTextModel(_document, e.text.toString(), _context);
        } else if (name.equals("ms")) {
            return new WmiMathStringModel(_document, text, _context);
        } else if (name.equals("mspace")) {
            return new WmiMathSpaceModel(_document, "", new WmiMathSpaceModel.WmiMathSpaceAttributeSet());
        } else if (name.equals("mfrac")) {
            return new WmiFractionModel(_document, e.child(0), e.child(1), _context);
        } else if (name.equals("msqrt")) {
            return new WmiRootModel(_document, inferredRow(e.children), null, _context);
        } else if (name.equals("mroot")) {
            return new WmiRootModel(_document, e.child(0), e.child(1), _context);
        } else if (name.equals("msub")) {
            return new WmiSubscriptModel(_document, e.child(0), e.child(1), _context);
        } else if (name.equals("msup")) {
            return new WmiSuperscriptModel(_document, e.child(0), e.child(1), _context);
        } else if (name.equals("msubsup")) {
            return new WmiSubSupModel(_document, e.child(0), e.child(1), e.child(2), _context);
        } else if (name.equals("munder")) {
            return new WmiUnderModel(_document, e.child(0), e.child(1), _context);
        } else if (name.equals("mover")) {
            return new WmiOverModel(_document, e.child(0), e.child(1), _context);
        } else if (name.equals("munderover")) {
            return new WmiUnderOverModel(_document, e.child(0), e.child(1), e.child(2), _context);
        } else if (name.equals("mfenced")) {
            return new WmiMathFencedModel(_document, e.children.toArray(new WmiModel[e.children.size()]), _context);
        } else if (name.equals("mtd")) {
            return new WmiMathTableModel.WmiMathTableDataModel(_document, e.children.toArray(new WmiModel[e.children.size()]));
        } else if (name.equals("mtr")) {
            return new WmiMathTableModel.WmiMathTableRowModel(_document, e.children.toArray(new WmiModel[e.children.size()]));
        } else if (name.equals("mtable")) {
            return new WmiMathTableModel(_document, e.children.toArray(new WmiModel[e.children.size()]));
        } else if (e.children.isEmpty() && text.length() > 0) {
            return new WmiMathTextModel(_document, text, _context);
        }
        return e.children.isEmpty() ? null : new RowModel(_document, e.children, _context);
    }

    private class ElementAction extends WmiImportActionProxy {

        public void beginAction(WmiImportParser parser, Object data) {
            _open.push(new Element(_elementName));
        }

        public void endAction(WmiImportParser parser, Object data) {
            Element e = _open.pop();
            String name = e.name.substring(e.name.indexOf(':') + 1);
            if (name.equals("math")) {
                _top.addAll(e.children);
                return;
            }
            WmiModel model = null;
            try {
                model = build(e);
            } catch (WmiInvalidModelInitializationException ex) {
                _failure = ex;
            }
            if (model != null) {
                if (_open.isEmpty()) {
                    _top.add(model);
                } else {
                    _open.peek().children.add(model);
                }
            }
        }
    }
}
