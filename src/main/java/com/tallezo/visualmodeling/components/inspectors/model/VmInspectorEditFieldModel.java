package com.tallezo.visualmodeling.components.inspectors.model;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiAttributeKey;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiBooleanAttributeKey;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiIntAttributeKey;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiStringAttributeKey;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.visualmodeling.connection.VmModelicaNameFormatter;
import com.tallezo.visualmodeling.connection.VmParameterParse;
import com.tallezo.visualmodeling.io.reader.VmHTMLReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Model of an edit field of an inspector. The field holds either plain text or a single piece of
 * math (given as MathML or as a dag); its listeners are told when an edit of the field is done.
 */
public class VmInspectorEditFieldModel extends WmiAbstractArrayCompositeModel {

    public static final int DEFAULT_FONT_SIZE = 12;
    public static final String SANS_SERIF_FONT_FAMILY = "SansSerif";

    private static final String MATHML_START = "<math";

    private static final String[] GREEK_NAMES = {
        "alpha", "beta", "gamma", "delta", "epsilon", "zeta", "eta", "theta", "iota", "kappa",
        "lambda", "mu", "nu", "xi", "omicron", "pi", "rho", "varsigma", "sigma", "tau", "upsilon",
        "phi", "chi", "psi", "omega"
    };

    /**
     * Whether text typed into the field is read as math; otherwise it is taken as a string.
     */
    private boolean _mathInput;
    private List<EditFieldUpdateListener> _listeners = new ArrayList<EditFieldUpdateListener>();

    public VmInspectorEditFieldModel(WmiMathDocumentModel document) {
        this(document, true);
    }

    public VmInspectorEditFieldModel(WmiMathDocumentModel document, boolean mathInput) {
        super(document);
        _mathInput = mathInput;
        try {
            addAttribute("family", SANS_SERIF_FONT_FAMILY);
            addAttribute("size", Integer.valueOf(DEFAULT_FONT_SIZE));
        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
    }

    public WmiModelTag getTag() {
        return VmInspectorTag.VM_EDIT_FIELD_TAG;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new VmInspectorEditFieldAttributeSet();
    }

    /**
     * Replaces the contents with the text. Text starting with "&lt;math" is read as MathML.
     */
    public void setValue(String value) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentModel document = getDocument();
        clearContents();
        if (value == null) {
            value = "";
        }
        WmiModel content = null;
        if (value.trim().startsWith(MATHML_START)) {
            content = VmHTMLReader.loadMath(value.trim(), document);
            if (content == null) {
                // unreadable MathML is shown as its text
                value = resolveMathMLEntities(value.replaceAll("<[^>]*>", ""));
            }
        }
        if (content == null) {
            content = new WmiTextModel(document, value);
        }
        appendChild(content);
    }

    /**
     * Replaces the contents with the typeset form of the dag.
     */
    public void setValue(Dag value) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        if (value == null) {
            setValue("");
            return;
        }
        if (value.getType() == 7) {
            setValue(value.getData());
            return;
        }
        WmiMathDocumentModel document = getDocument();
        clearContents();
        WmiMathModel math = WmiMathFactory.createMath(document, value, new WmiMathContext(new WmiFontAttributeSet()));
        WmiMathWrapperModel wrapper;
        if (math instanceof WmiMathWrapperModel) {
            wrapper = (WmiMathWrapperModel) math;
        } else {
            wrapper = new WmiMathWrapperModel(document);
            wrapper.appendChild(math);
        }
        appendChild(wrapper);
    }

    private void clearContents() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        try {
            removeChildren(0, getChildCount());
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }
    }

    /**
     * The contents as linear text; math is written in its one-line input form.
     */
    public String getAllText() throws WmiNoReadAccessException {
        StringBuffer buffer = new StringBuffer();
        appendText(this, buffer);
        return buffer.toString();
    }

    private static void appendText(WmiModel model, StringBuffer buffer) throws WmiNoReadAccessException {
        if (model instanceof WmiMathWrapperModel) {
            String text = VmParameterParse.parseMathToText((WmiMathWrapperModel) model);
            if (text != null) {
                buffer.append(text);
            }
        } else if (model instanceof WmiTextModel) {
            buffer.append(((WmiTextModel) model).getText());
        } else if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            int count = composite.getChildCount();
            for (int i = 0; i < count; i++) {
                appendText(composite.getChild(i), buffer);
            }
        }
    }

    public boolean isEmpty() throws WmiNoReadAccessException {
        return getAllText().trim().length() == 0;
    }

    /**
     * The name as the user sees it, with MathML entities resolved.
     */
    public String getDisplayName() throws WmiNoReadAccessException {
        return resolveMathMLEntities(getAllText().trim());
    }

    public String getModelicaName() throws WmiNoReadAccessException {
        return getModelicaName(true);
    }

    /**
     * The name entered in the field as a Modelica name; when quote is true, parts that are not
     * plain identifiers are quoted.
     */
    public String getModelicaName(boolean quote) throws WmiNoReadAccessException {
        String name = getDisplayName();
        return quote ? VmModelicaNameFormatter.formatName(name) : name;
    }

    /**
     * The value entered in the field as a dag, or null when the field is empty or cannot be
     * parsed.
     */
    public Dag parseParameterValue() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Dag result = null;
        if (getChildCount() == 1 && getChild(0) instanceof WmiMathWrapperModel) {
            result = VmParameterParse.parseMath((WmiMathWrapperModel) getChild(0));
        }
        if (result == null) {
            String text = getAllText().trim();
            if (text.length() > 0) {
                result = _mathInput ? VmParameterParse.parseText(text) : DagUtil.createStringDag(text);
            }
        }
        return result;
    }

    public boolean isAmbiguous() throws WmiNoReadAccessException {
        return findAmbiguous(this) != null;
    }

    private static WmiModel findAmbiguous(WmiModel model) throws WmiNoReadAccessException {
        if (model.getTag() == WmiModelTag.MATH_AMBIGUOUS) {
            return model;
        }
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            int count = composite.getChildCount();
            for (int i = 0; i < count; i++) {
                WmiModel found = findAmbiguous(composite.getChild(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Replaces every ambiguity marker by its contents.
     */
    public void removeAmbigousMarkers() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiModel marker = findAmbiguous(this);
        while (marker != null && marker != this) {
            WmiCompositeModel parent = marker.getParent();
            int index = parent.indexOf(marker);
            WmiModel[] contents = new WmiModel[0];
            if (marker instanceof WmiCompositeModel) {
                WmiCompositeModel composite = (WmiCompositeModel) marker;
                contents = new WmiModel[composite.getChildCount()];
                for (int i = 0; i < contents.length; i++) {
                    contents[i] = composite.getChild(i);
                }
            }
            try {
                parent.removeChild(marker);
                if (contents.length > 0) {
                    parent.addChildren(contents, index);
                }
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
                break;
            }
            marker = findAmbiguous(this);
        }
    }

    public void addUpdateListener(EditFieldUpdateListener listener) {
        if (listener != null && !_listeners.contains(listener)) {
            _listeners.add(listener);
        }
    }

    /**
     * Tells the listeners that an edit of the field is finished.
     */
    public void notifyUpdate() {
        for (EditFieldUpdateListener listener : new ArrayList<EditFieldUpdateListener>(_listeners)) {
            listener.notifyUpdate(this);
        }
    }

    /**
     * Replaces MathML character entities in a name: Greek letters become their names (so
     * "&amp;pi;" and "&amp;#960;" give "pi"), other numeric entities become the character.
     */
    public static String resolveMathMLEntities(String text) {
        if (text == null || text.indexOf('&') < 0) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        int pos = 0;
        while (pos < text.length()) {
            int amp = text.indexOf('&', pos);
            int semi = (amp >= 0) ? text.indexOf(';', amp) : -1;
            if (amp < 0 || semi < 0) {
                result.append(text.substring(pos));
                break;
            }
            result.append(text, pos, amp);
            String entity = text.substring(amp + 1, semi);
            result.append(resolveEntity(entity, text.substring(amp, semi + 1)));
            pos = semi + 1;
        }
        return result.toString();
    }

    private static String resolveEntity(String entity, String original) {
        if (entity.startsWith("#")) {
            int code;
            try {
                code = (entity.startsWith("#x") || entity.startsWith("#X"))
                        ? Integer.parseInt(entity.substring(2), 16)
                        : Integer.parseInt(entity.substring(1));
            } catch (NumberFormatException e) {
                return original;
            }
            if (code >= 0x3B1 && code <= 0x3C9) {
                return GREEK_NAMES[code - 0x3B1];
            }
            if (code >= 0x391 && code <= 0x3A9 && code != 0x3A2) {
                String name = GREEK_NAMES[code - 0x391];
                return Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
            return new String(Character.toChars(code));
        }
        for (String greek : GREEK_NAMES) {
            if (greek.equalsIgnoreCase(entity)) {
                return entity;
            }
        }
        if (entity.equals("amp")) {
            return "&";
        } else if (entity.equals("lt")) {
            return "<";
        } else if (entity.equals("gt")) {
            return ">";
        }
        return entity;
    }

    /**
     * Told when an edit of a field is finished.
     */
    public interface EditFieldUpdateListener {
        void notifyUpdate(VmInspectorEditFieldModel fieldModel);
    }

    /**
     * Font attributes of a field plus its layout: widths, height, vertical alignment, and whether
     * it can be edited and is enabled.
     */
    public static class VmInspectorEditFieldAttributeSet extends WmiFontAttributeSet {

        public static final String EDITABLE = "editable";
        public static final String ENABLED = "enabled";
        public static final String WIDTH = "width";
        public static final String MIN_WIDTH = "minwidth";
        public static final String MAX_WIDTH = "maxWidth";
        public static final String PREFERRED_WIDTH = "preferredWidth";
        public static final String HEIGHT = "height";
        public static final String VALIGN = "valign";
        public static final String LINEBREAK = "linebreak";
        public static final String ALIGNMENT = "alignment";

        private static HashMap<String, WmiAttributeKey> keyMap = null;
        private static WmiAttributeKey[] KEYS = null;

        private boolean _editable = true;
        private boolean _enabled = true;
        private int _fixedWidth = 0;
        private int _minWidth = 0;
        private int _maxWidth = 0;
        private int _preferredWidth = 0;
        private int _height = 0;
        private String _verticalAlignment = "";
        private String _linebreak = null;
        private String _alignment = null;

        public VmInspectorEditFieldAttributeSet() {
            super();
        }

        public HashMap<WmiAttributeSet, WmiAttributeSet> getCache() {
            return null;
        }

        protected HashMap<String, WmiAttributeKey> getKeyMap() {
            return keyMap;
        }

        protected void setKeyMap(HashMap<String, WmiAttributeKey> map) {
            keyMap = map;
        }

        public WmiAttributeKey[] getKeys() {
            if (KEYS == null) {
                KEYS = createExtendedKeySet(super.getKeys(), new WmiAttributeKey[] {
                        new FlagKey(EDITABLE), new FlagKey(ENABLED),
                        new SizeKey(WIDTH), new SizeKey(MIN_WIDTH), new SizeKey(MAX_WIDTH),
                        new SizeKey(PREFERRED_WIDTH), new SizeKey(HEIGHT),
                        new TextKey(VALIGN), new TextKey(LINEBREAK), new TextKey(ALIGNMENT) });
            }
            return KEYS;
        }

        public boolean isEditable() {
            return _editable;
        }

        public boolean isEnabled() {
            return _enabled;
        }

        public int getFixedWidth() {
            return _fixedWidth;
        }

        public int getMinWidth() {
            return _minWidth;
        }

        public int getMaxWidth() {
            return _maxWidth;
        }

        public int getPreferredWidth() {
            return _preferredWidth;
        }

        public int getHeight() {
            return _height;
        }

        public String getVerticalAlignment() {
            return _verticalAlignment == null ? "" : _verticalAlignment;
        }

        public void addAttributes(WmiAttributeSet set) {
            super.addAttributes(set);
            if (set instanceof VmInspectorEditFieldAttributeSet) {
                VmInspectorEditFieldAttributeSet other = (VmInspectorEditFieldAttributeSet) set;
                _editable = other._editable;
                _enabled = other._enabled;
                _fixedWidth = other._fixedWidth;
                _minWidth = other._minWidth;
                _maxWidth = other._maxWidth;
                _preferredWidth = other._preferredWidth;
                _height = other._height;
                _verticalAlignment = other._verticalAlignment;
                _linebreak = other._linebreak;
                _alignment = other._alignment;
            }
        }

        private static class FlagKey extends WmiBooleanAttributeKey {
            private String _name;

            FlagKey(String name) {
                super(name, true);
                _name = name;
            }

            public boolean getBooleanValue(WmiAttributeSet set) {
                if (set instanceof VmInspectorEditFieldAttributeSet) {
                    VmInspectorEditFieldAttributeSet fieldSet = (VmInspectorEditFieldAttributeSet) set;
                    return EDITABLE.equals(_name) ? fieldSet._editable : fieldSet._enabled;
                }
                return true;
            }

            public void setBooleanValue(WmiAttributeSet set, boolean value) {
                if (set instanceof VmInspectorEditFieldAttributeSet) {
                    VmInspectorEditFieldAttributeSet fieldSet = (VmInspectorEditFieldAttributeSet) set;
                    if (EDITABLE.equals(_name)) {
                        fieldSet._editable = value;
                    } else {
                        fieldSet._enabled = value;
                    }
                }
            }
        }

        private static class SizeKey extends WmiIntAttributeKey {
            private String _name;

            SizeKey(String name) {
                super(name, 0);
                _name = name;
            }

            public int getIntValue(WmiAttributeSet set) {
                if (set instanceof VmInspectorEditFieldAttributeSet) {
                    VmInspectorEditFieldAttributeSet fieldSet = (VmInspectorEditFieldAttributeSet) set;
                    if (WIDTH.equals(_name)) {
                        return fieldSet._fixedWidth;
                    } else if (MIN_WIDTH.equals(_name)) {
                        return fieldSet._minWidth;
                    } else if (MAX_WIDTH.equals(_name)) {
                        return fieldSet._maxWidth;
                    } else if (PREFERRED_WIDTH.equals(_name)) {
                        return fieldSet._preferredWidth;
                    }
                    return fieldSet._height;
                }
                return 0;
            }

            public void setIntValue(WmiAttributeSet set, int value) {
                if (set instanceof VmInspectorEditFieldAttributeSet) {
                    VmInspectorEditFieldAttributeSet fieldSet = (VmInspectorEditFieldAttributeSet) set;
                    if (WIDTH.equals(_name)) {
                        fieldSet._fixedWidth = value;
                    } else if (MIN_WIDTH.equals(_name)) {
                        fieldSet._minWidth = value;
                    } else if (MAX_WIDTH.equals(_name)) {
                        fieldSet._maxWidth = value;
                    } else if (PREFERRED_WIDTH.equals(_name)) {
                        fieldSet._preferredWidth = value;
                    } else {
                        fieldSet._height = value;
                    }
                }
            }
        }

        private static class TextKey extends WmiStringAttributeKey {
            private String _name;

            TextKey(String name) {
                super(name, null);
                _name = name;
            }

            public String getStringValue(WmiAttributeSet set) {
                if (set instanceof VmInspectorEditFieldAttributeSet) {
                    VmInspectorEditFieldAttributeSet fieldSet = (VmInspectorEditFieldAttributeSet) set;
                    if (VALIGN.equals(_name)) {
                        return fieldSet._verticalAlignment;
                    } else if (LINEBREAK.equals(_name)) {
                        return fieldSet._linebreak;
                    }
                    return fieldSet._alignment;
                }
                return null;
            }

            public void setStringValue(WmiAttributeSet set, String value) {
                if (set instanceof VmInspectorEditFieldAttributeSet) {
                    VmInspectorEditFieldAttributeSet fieldSet = (VmInspectorEditFieldAttributeSet) set;
                    if (VALIGN.equals(_name)) {
                        fieldSet._verticalAlignment = value;
                    } else if (LINEBREAK.equals(_name)) {
                        fieldSet._linebreak = value;
                    } else {
                        fieldSet._alignment = value;
                    }
                }
            }
        }
    }
}
