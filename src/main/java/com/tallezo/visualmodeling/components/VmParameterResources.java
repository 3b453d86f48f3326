package com.tallezo.visualmodeling.components;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.kernelresult.KernelErrorResult;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmSyntaxTools;
import com.tallezo.visualmodeling.connection.simulation.VmSimulationPrepKernelAdapter;
import com.tallezo.visualmodeling.io.VmModelicaLibrary;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * <p>This class is responsible for providing the necessary resources for a VM component.
 * This class defines resource constants, such as physical units, possibly read in from a file,
 * and provides methods that will support graphical presentations of such resources.
 */
public class VmParameterResources {

    public final static String REPORT_UNIT_CONVERT_ERROR_SETTING = System.getProperty("enableErrorLogging");
    private final static boolean VERBOSE_LOGGING = false;

    public final static boolean SHOW_UNIT_CONVERT_ERRORS =
            REPORT_UNIT_CONVERT_ERROR_SETTING != null && Boolean.getBoolean(REPORT_UNIT_CONVERT_ERROR_SETTING);

    public final static String RESOURCE_DIR = "com.tallezo.visualmodeling.components.resources";

    private static WmiResourcePackage _quantityResources;
    private static Map<String, List<ModelicaUnit>> _unitMap;

    // The _augmentUnitMap provides suggested unit definitions for
    // the units provided in the Quantity.properties file.
    private static Map<String, String> _augmentUnitMap;

    static {
        _unitMap = new HashMap<String, List<ModelicaUnit>>();
        _quantityResources = WmiResourcePackage.getResourcePackage(RESOURCE_DIR + ".Quantity");
        _augmentUnitMap = new HashMap<String, String>();
        // In Modelica Hz = 2*pi*rad/s. In order to be consistent with the other
        // units in Quantity.properties, we add this definition to the Modelica unit conversion table
        // whenever processing units for a parameter
        String hertz = "Units[AddUnit]('hertz', 'context' = 'SI', 'conversion' = 2*Pi*'rad'/'s', 'check' = false);";
        _augmentUnitMap.put("Hz", hertz);
    }

    private VmParameterResources() {
    }

    /**
     * <p>Returns the display name for this parameter object.</p>
     * Default value is this object's name.
     *
     * @return String ... display name for this parameter object
     */
    public static String getParameterName(String className, VmSubmodel.VmModelProperty property) {
        if (property == null) {
            return null;
        }

        // Set a default value
        String name = property.getName();
        int index = name.lastIndexOf(".");
        // index > 0 keeps a name whose only dot is its first character unchanged.
        if (index > 0) {
            name = name.substring(index + 1);
        }

        // found is never set, so a displayName on the property always overrides the library name.
        boolean found = false;

        VmModelicaLibrary lib = VmModelicaLibrary.findLibrary(className);
        if (name != null && className != null) {

            String key = className + "." + name;
            if (lib != null) {
                String tmp = lib.getParameterName(key);
                if (tmp != null) {
                    name = tmp;
                }
            }
        }

        // a display name stored on the property takes precedence
        if (!found) {
            Dag displayNameDag = property.get("displayName");
            if (displayNameDag != null) {
                String tmp = displayNameDag.getData();
                if (tmp != null) {
                    name = tmp;
                }
            }
        }

        return name;
    }

    /**
     * <p>This method provides a presentation version of the name of a variable.
     * A trailing ".start" and any prefix up to the last dot are removed, a library
     * display name is used if one is found, and a name that is not already MathML
     * is presented with subscript 0.</p>
     *
     * @param className ... the name of the model class
     * @param property ... the variable property
     * @return <code>String</code> ... the presentation version of the element name.
     */
    public static String getVariableDisplayName(String className, VmSubmodel.VmModelProperty property) {
        String result = property != null ? property.getName() : null;

        if (result != null && result.endsWith(".start")) {
            result = result.substring(0, result.length() - ".start".length());
        }

        VmModelicaLibrary lib = VmModelicaLibrary.findLibrary(className);

        // look for name in internal library...
        if (result != null && className != null) {

            int dot = result.lastIndexOf(".");
            if (dot > 0) {
                result = result.substring(dot + 1);
            }

            String key = className + "." + result;
            if (lib != null) {
                String tmp = lib.getParameterName(key);
                if (tmp != null) {
                    result = tmp;
                }
            }
        }

        // if we have a result, and its not MathML, we'd better turn this into some.
        if (result != null && !result.startsWith("<math>")) {
            // The capacity is an estimate; StringBuffer grows as needed.
            int baseLength = "<math>".length() + "</math>".length();
            StringBuffer buffer = new StringBuffer(baseLength + result.length() * 2);
            buffer.append("<math>");
            buffer.append("<msub><mi>");
            buffer.append(result);
            buffer.append("</mi><mn>0</mn></msub>");
            buffer.append("</math>");
            result = buffer.toString();
        }

        return result;
    }

    /**
     * <p>This method accepts the name of a quantity property and returns a user friendly
     * name for it.</p>
     * <p><b>NOTE:</b> Only names that have been defined in Quantity.properties will
     * be changed. Undefined names will be returned as given. As is.</p>
     *
     * @param quantityName ... a non-null <code>String</code> object - the name of a quantity.
     * @return <code>String</code> ... a non-null <code>String</code> object - the user-friendly aliased name.
     */
    public static String getQuantityName(String quantityName) {
        String result = quantityName;
        // quantityName must be non-null; a null argument throws here.
        final int index = quantityName.lastIndexOf('.');
        if (index > 0) {
            result = result.substring(index + 1);
        }
        String key = result + ".name";
        String tmp = _quantityResources.getStringForKey(key);
        if (tmp != null) {
            result = tmp;
        }
        return result;
    }

    /**
     * <p>This method returns a list of dimensions that the converter block can convert
     * to and from.</p>
     * <p/>
     * The list will contain strings, and might look like "Acceleration, Area, Force, Mass, Mass flow rate".
     *
     * @return <code>List</code> ... a non-null object - list of dimension names.
     */
    public static List<String> getDimensions() {
        List<String> list = new ArrayList<String>();
        String text = _quantityResources.getStringForKey("UnitConverterBlock.Dimensions");
        // Property values are split on whitespace, so each dimension name is one token.
        StringTokenizer t = new StringTokenizer(text);
        while (t.hasMoreTokens()) {
            String tmp = t.nextToken();
            list.add(tmp);
        }
        return list;
    }

    /**
     * <p>This method returns a list of units associated with the specified quantity name.</p>
     *
     * @param quantityName ... the quantity name; if null, "Real" is used.
     * @return <code>List</code> ... a non-null object - list of units.
     */
    public static List<ModelicaUnit> getUnits(String quantityName) {
        if (quantityName == null) {
            quantityName = "Real";
        }
        List<ModelicaUnit> units = _unitMap.get(quantityName);
        if (units == null) {
            units = new ArrayList<ModelicaUnit>();

            String key = quantityName + ".unit";

            String list = _quantityResources.getStringForKey(key);

            // If the list was null AND the quantityName does not fit
            // the patter pkg.Type then try assuming pkg = Modelica.SIunits..
            // This is causes by other important variables like Anigle(displayUnit= X) being
            // set without their pkg.
            if (list == null && quantityName.indexOf(".") < 0) {
                String prefix = "Modelica.SIunits.";
                String fullName = prefix + quantityName;
                key = fullName + ".unit";
                list = _quantityResources.getStringForKey(key);
                if (list != null) {
                    quantityName = fullName;
                }
            }

            if (list != null) {
                StringTokenizer tokenizer = new StringTokenizer(list);
                List<String> tmpList = new ArrayList<String>();
                while (tokenizer.hasMoreTokens()) {
                    tmpList.add(tokenizer.nextToken());
                }

                int len = tmpList.size();
                for (int i = 0; i < len; ++i) {
                    // Every unit for a quantity uses the first unit listed in the properties entry
                    // as its base unit.
                    units.add(new ModelicaUnit(quantityName, tmpList.get(i), tmpList.get(0)));
                }
            }

            // The list is cached even when empty, so unknown quantities are not looked up again.
            // When the Modelica.SIunits fallback matched, it is cached under the full name only,
            // so a later call with the short name repeats the lookup.
            _unitMap.put(quantityName, units);

        }
        return units;
    }

    public static String formatComponentName(String in) {
        String result;

        String name = in;
        int dot = name.lastIndexOf('.');

        // strip out any class name, leaving just the component data
        if (dot > 0) {
            name = name.substring(dot + 1);
        }

        int len = name.length();
        char c;
        int start = len;
        int skip = 0;

        // An underscore takes precedence: "R_12" gives R subscript 12. Without one, trailing
        // digits form the subscript, "C12" gives C subscript 12. The first character is never
        // taken as a digit subscript.
        int underscore = name.lastIndexOf("_");
        if (underscore > 0) {
            start = underscore;
            skip = 1;
        } else {
            // Look for trailing integers.
            for (int i = len - 1; i > 0; --i) {
                c = name.charAt(i);
                if (c >= '0' && c <= '9') {
                    start = i;
                }
                else {
                    break;
                }
            }
        }

        // otherwise, retains original string.
        String prefix = name.substring(0, start);
        if (start < len) {
            String postfix = name.substring(start + skip);
            result = "<math>" + "<msub><mi>" + prefix + "</mi><mn>" + postfix + "</mn></msub>" + "</math>";
        } else {
            result = "<math>" + "<mi>" + prefix + "</mi>" + "</math>";
        }

        return result;
    }

    //////////////////////////////////////////
    // Unit presentation support
    //////////////////////////////////////////

    /**
     * <p>This method returns a MathML version of the unit associated with this
     * parameter.</p>
     * <p>If the parameter has no display unit but a type is defined, the unit
     * is taken from the "unit" parameter of the type's submodel. If that submodel
     * is missing and the document is write locked, it is inserted from its library.</p>
     *
     * @param document  ... the document holding the type submodels
     * @param parameter ... the parameter whose unit is presented
     * @return <code>String</code> ... MathML unit encoding, or null if no unit is found
     */
    public static String getUnitMathML(VmDocumentModel document, VmSubmodel.VmModelProperty parameter) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        String result = null;
        String type = parameter.getType();
        Dag unitDag = parameter.getDisplayUnit();


        if (unitDag == null && type != null) {
            // see if we've got the library entry for this object
            VmSubmodel submodel = document.getSubmodel(type);


            // A missing type submodel is only inserted while this thread holds the write lock;
            // otherwise no unit is found.
            if (submodel == null && WmiModelLock.ownsWriteLock(document)) {

                // A library model might not be inserted.
                VmModelicaLibrary library = VmModelicaLibrary.findLibrary(type);

                if (library != null) {
                    try {
                        // Insert the model if allowable, by root pkg name
                        submodel = library.insertLibraryModel(document, type, false);
                    } catch (IOException ioe) {
                        WmiErrorLog.log(ioe);
                    }
                }
            }

            if (submodel != null) {
                WmiAttributeSet set = submodel.getAttributesForRead();

                if (set instanceof VmSubmodel.VmSubmodelAttributeSet) {
                    VmSubmodel.VmSubmodelAttributeSet subattribset = (VmSubmodel.VmSubmodelAttributeSet) set;
                    List<VmSubmodel.VmModelParameter> params = subattribset.getParameters();
                    if (params != null) {
                        for (VmSubmodel.VmModelParameter param : params) {
                            // All parameters are scanned, so if several are named unit the last
                            // one wins.
                            if (param.getName().equals("unit")) {
                                unitDag = param.getValue();
                            }
                        }
                    }
                }
            }
        }

        if (unitDag != null) {
            result = modelicaUnitToMathML(unitDag, false);
        }

        return result;
    }

    /**
     * <p>This method converts the given Modelica unit to a MathML representation.</p>
     *
     * @param unitDag                ... a non-null object (param 1) - the Modelica unit.
     * @param insertBracketDelimiter ... if true, surround the unit with bracket delimiters.
     * @return String MathML unit
     */
    public static String modelicaUnitToMathML(Dag unitDag, boolean insertBracketDelimiter) {

        String unit = unitDag.getData();
        return modelicaUnitToMathML(unit, insertBracketDelimiter);
    }

    private static String modelicaUnitToMathML(String unit, boolean insertBracketDelimiter) {

        if (unit != null) {
            int size = unit.length();
            if (size > 0) {
                StringBuffer nominator = new StringBuffer();
                StringBuffer denominator = new StringBuffer();

                StringBuffer target = nominator;
                StringBuffer term = new StringBuffer();
                StringBuffer exp = new StringBuffer();
                char c;
                for (int i = 0; i < size; ++i) {
                    c = unit.charAt(i);
                    // Letters build a unit symbol, digits 1-9 and '-' build its exponent, '/'
                    // switches output to the denominator, and '.' or '*' end a term; other
                    // characters, including 0, are dropped. "m.s-2" becomes m over nothing with s
                    // to the power -2 in the numerator.
                    if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {

                        // a letter means start a new symbol - not necessarily a new term
                        if (exp.length() > 0) {
                            appendTerm(term, exp, target);
                        }
                        term.append(c);
                    } else if (c == '-' || (c >= '1' && c <= '9')) {
                        exp.append(c);
                    } else if (c == '/') {
                        appendTerm(term, exp, target);
                        target = denominator;
                    } else if (c == '.' || c == '*') {
                        appendTerm(term, exp, target);
                    }
                }

                appendTerm(term, exp, target);

                String intermediate;
                if (denominator.length() > 0) {
                    // A unit such as "/s" with an empty numerator shows 1 over s.
                    if (nominator.length() == 0) {
                        nominator.append("<mn>1</mn>");
                    }
                    intermediate = "<mfrac><mrow>" + nominator + "</mrow><mrow>" + denominator + "</mrow></mfrac>";
                }
                else {
                    intermediate = "<mrow>" + nominator + "</mrow>";
                }

                if (insertBracketDelimiter) {
                    intermediate = "<mrow><mo>&lobrk;</mo>" + intermediate + "<mo>&robrk;</mo></mrow>";
                }

                unit = "<math>" + intermediate + "</math>";
            }
        }

        return unit;
    }

    private static void appendTerm(StringBuffer term, StringBuffer exp, StringBuffer target) {
        if (term.length() > 0) {
            // Adjacent factors in the same numerator or denominator are separated by a half-em
            // space.
            if (target.length() > 0) {
                target.append("<mspace width = \"0.5em\"/>");
            }
            String formalName = null;

            String key = term + ".display";
            String converted = _quantityResources.getStringForKey(key);
            if (converted != null) {
                formalName = converted;
            }

            if (formalName == null) {
                StringBuffer buffer = new StringBuffer();
                buffer.append("<mi>");
                buffer.append(term);
                buffer.append("</mi>");
                formalName = buffer.toString();
            }

            if (exp.length() > 0) {
                target.append("<msup>");
                target.append(formalName);
                target.append("<mn>");
                target.append(exp);
                target.append("</mn></msup>");
            } else {
                target.append(formalName);
            }
        }
        // The term and exponent buffers are always cleared, even when the term is empty, so a
        // stray exponent is dropped instead of carried into the next symbol.
        term.setLength(0);
        exp.setLength(0);
    }

    //////////////////////////////////////////
    // Unit conversion support
    //////////////////////////////////////////

    private static class UnitConversionListener extends VmSimulationPrepKernelAdapter {

        boolean _evaluationComplete;
        boolean _inProgress;

        Dag _result;

        public UnitConversionListener() {
            super(null);
            _evaluationComplete = false;
            _inProgress = false;
            _result = null;
        }

        public void updateNotify() {
            // Runs under the listener's monitor so that the thread blocked in
            // computeUnitConversion, which waits on this same object, is woken by notifyAll.
            synchronized (this) {
                _evaluationComplete = true;
                _inProgress = false;
                super.setComputationDone(true);
                notifyAll();
            }
        }

        //////////////////////////////////////////
        // Kernel result processor methods
        //////////////////////////////////////////

        public boolean processRealMath(KernelEvent event) {
            _result = event.getDag();
            _result = DagUtil.unwrapExpSeq(_result);

            _result = DagUtil.getSemanticDataFromPrintslash(_result);

            if (_result != null && _result.getType() == 18) {
                String name = _result.getChild(0).getData();
                if (name != null && name.equals("Typesetting:-mparsed")) {
                    Dag presentationDag = _result.getChild(1);
                    if (presentationDag.getLength() > 1) {
                        _result = presentationDag.getChild(1);
                        _result = DagBuilder.normalize(_result);
                    } else {
                        _result = null;
                    }
                }
            }

            return true;
        }

        public boolean processText(KernelEvent event) {
            return true;
        }

        public boolean processComputationStateChange(KernelEvent event) {
            String cmd = event.getStreamName();

            if (cmd != null) {
                // Stream names are compared by identity, so this relies on the event supplying the
                // same interned string constants; an equal but distinct string is not matched.
                if (cmd == "INTERRUPT" || cmd == "EVALEND") {
                    // EVALEND or INTERRUPT only completes the wait after an EVALSTART was seen, so
                    // a stray end event from an earlier evaluation does not release the waiting
                    // thread early.
                    if (_inProgress) {
                        updateNotify();
                    }
                } else if (cmd == "EVALSTART") {
                    _inProgress = true;
                }
            }

            return true;
        }

        public boolean processError(KernelEvent event) {
            KernelErrorResult.parseErrorMessage(event).getText();

            return true;
        }

        public boolean evaluationComplete() {
            return _evaluationComplete;
        }

        public Dag getResult() {
            return _result;
        }
    }

    public static class ModelicaUnit {
        private String _type;
        private String _key;
        private String _baseKey;
        private String _mathML;

        protected Dag _scale;
        protected Dag _shift;

        private boolean _init;

        protected ModelicaUnit(String type, String key, String baseKey) {
            _type = type;
            _key = key;
            _baseKey = baseKey;

            // Start with some default values.
            _scale = DagConstants.ONE;
            _shift = DagConstants.ZERO;

            // The base unit converts to itself, so it starts initialised and never contacts the
            // kernel.
            _init = _key.equals(_baseKey);
        }

        public synchronized double fromBaseUnit(double d) {
            if (!_init) {
                computeUnitConversion();
            }
            return VmSyntaxTools.evalf(_scale) * d + VmSyntaxTools.evalf(_shift);
        }

        public synchronized Dag fromBaseUnit(Dag dag) {
            if (!_init) {
                computeUnitConversion();
            }
            Dag result = dag;
            // Identity comparison against the shared constants skips building a product or sum
            // when the default scale or shift is unchanged.
            if (_scale != DagConstants.ONE) {
                result = Dag.createDag(14, new Dag[]{_scale, DagConstants.ONE, dag, DagConstants.ONE}, null, false);
            }
            if (_shift != DagConstants.ZERO) {
                result = Dag.createDag(16, new Dag[]{result, DagConstants.ONE, _shift, DagConstants.ONE}, null, false);
            }
            return result;
        }

        public synchronized double toBaseUnit(double d) {
            if (!_init) {
                computeUnitConversion();
            }
            double v = VmSyntaxTools.evalf(_scale);
            return (d - VmSyntaxTools.evalf(_shift)) / v;
        }

        public synchronized Dag toBaseUnit(Dag dag) {
            if (!_init) {
                computeUnitConversion();
            }
            Dag result = dag;
            // toBaseUnit inverts fromBaseUnit: shift is subtracted first, then the result is
            // divided by scale, the reverse order of fromBaseUnit.
            if (_shift != DagConstants.ZERO) {
                result = Dag.createDag(16, new Dag[]{result, DagConstants.ONE, _shift, DagConstants.MINUS_ONE}, null, false);
            }
            if (_scale != DagConstants.ONE) {
                result = Dag.createDag(14, new Dag[]{_scale, DagConstants.MINUS_ONE, result, DagConstants.ONE}, null, false);
            }
            return result;
        }

        public boolean computeUnitConversion() {

            boolean couldConvert = false;
            Dag dag = null;
            // Temperature units need an offset as well as a factor, so they are handled by the
            // fixed tables below rather than by converting the value 1 in the kernel, which only
            // gives a scale.
            if (!_type.equals("Modelica.SIunits.Temperature") && !_type.equals("Modelica.SIunits.ThermodynamicTemperature") && !_type.equals("Modelica.SIunits.CelciusTemperature")) {

                UnitConversionListener listener = new UnitConversionListener();

                // Converting the value 1 from the base unit to this unit yields the scale factor;
                // for a base key m and key cm the kernel returns 100.
                String kernelCommand = "convert(1, 'units'," + keyToUnit(_baseKey) + "," + keyToUnit(_key) + ");";
                
                // Units such as Hz whose kernel definition differs from the Modelica one get a
                // definition command prepended to the same command string.
                if (_augmentUnitMap.containsKey(_baseKey)) {
                    String extendUnits = _augmentUnitMap.get(_baseKey);
                    kernelCommand = extendUnits + kernelCommand;
                }
                
                VmMathEngine.VmEngineConnection engine = VmMathEngine.getConnection();
                // The command is sent while holding the listener's monitor, so a completion
                // notification cannot arrive between sending and waiting; wait releases the
                // monitor until updateNotify runs.
                synchronized (listener) {
                    engine.sendCommand(kernelCommand, listener);

                    // Looping guards against spurious wakeups; an interrupt is swallowed and the
                    // wait resumes, so this blocks until the kernel reports completion.
                    while (!listener.isComplete()) {
                        try {
                            listener.wait();
                        } catch (InterruptedException ex) {
                            // ignore this
                        }
                    }
                    dag = listener.getResult();
                    engine.release();
                }

                if (dag != null) {
                    _scale = VmSyntaxTools.refineSyntax(DagBuilder.normalize(dag));
                    couldConvert = true;
                }

                if (!couldConvert && SHOW_UNIT_CONVERT_ERRORS) {
                    System.err.println("unable to convert from " + _baseKey + " to " + _key);
                }
                // Marked initialised even when conversion fails, so a failing unit is not sent to
                // the kernel again and keeps scale one and shift zero.
                _init = true;

            } else if (_baseKey.equals("degC")) {
                if (_key.equals("K")) {
                    _shift = DagUtil.createFloatDag(273.15F);
                } else if (_key.equals("degF")) {
                    _scale = DagUtil.createFloatDag(1.8F);
                    _shift = DagUtil.createFloatDag(32.0F);
                } else if (_key.equals("degRk")) {
                    _scale = DagUtil.createFloatDag(1.8F);
                    _shift = DagUtil.createFloatDag(491.67F);
                }
            } else if (_key.equals("degC")) {
                _shift = DagUtil.createFloatDag(-273.15F);
            } else if (_key.equals("degF")) {
                _scale = DagUtil.createFloatDag(1.8F);
                _shift = DagUtil.createFloatDag(-459.67F);
            } else if (_key.equals("degRk")) {
                _scale = DagUtil.createFloatDag(1.8F);
            }


            return couldConvert;
        }

        public String keyToMathML() {
            String result = _mathML;
            if (_mathML == null) {
                // The MathML is built on first use and cached.
                _mathML = VmParameterResources.modelicaUnitToMathML(_key, false);
                result = _mathML;
            }
            return result;
        }

        public String getKey() {
            return _key;
        }

        private String keyToUnit(String key) {
            int len = key.length();
            StringBuffer buf = new StringBuffer();
            int skip = 0;

            // Each step advances by the length of the trimmed token, so spaces around a token
            // would shorten the step and re-read characters.
            for (int i = 0; i < len; i += skip) {
                String token = extractNextToken(key, i);
                skip = token.length();
                String name = mapToken(token);
                // A mapped name starting with a letter is quoted again here, so mapToken results
                // that are already quoted are not double quoted since they begin with a quote.
                if (name.length() > 0 && Character.isLetter(name.charAt(0))) {
                    name = "'" + name + "'";
                }
                buf.append(name);
            }

            return buf.toString();
        }

        private String extractNextToken(String in, int off) {
            String result = null;
            int start = off;
            int len = in.length();
            char c;
            int i = off;
            for (; i < len; ++i) {
                c = in.charAt(i);
                if (c == '*' || c == '^' || c == '/' || c == '(' || c == ')' || c == '-') {
                    break;
                }
            }
            // An operator character at the start forms a token of its own, so "kg*m/s" splits into
            // kg, *, m, / and s.
            int end = i != start ? i : start + 1;
            result = in.substring(start, end);
            result = result.trim();
            return result;
        }

        private String mapToken(String token) {
            String result;
            // A quantity-specific mapping is tried before a generic one; unmapped tokens starting
            // with a letter are quoted as kernel unit names.
            String key = _type + "." + token;

            result = _quantityResources.getStringForKey(key);

            if (result == null) {
                result = _quantityResources.getStringForKey(token);
            }

            if (result == null) {
                result = token;
                if (token.length() > 0) {
                    char c = token.charAt(0);
                    if (c >= 'a' && c <= 'z') {
                        result = "'" + token + "'";
                    } else if (c >= 'A' && c <= 'Z') {
                        result = "'" + token + "'";
                    }
                }
            }
            return result;
        }
    }
}
