/*
 * Decides, from resource bundles keyed by class name, which submodel parameters go into generated
 * Modelica, which get replacement expressions or override types, and which initial-condition
 * parameters are added. Ignore lists are parsed per class on first use and kept in _paramCache,
 * while the initial-condition table is parsed once into _icMap on the first addInitialConditions
 * call. Both maps are static and shared by all callers. Replacement strings and simplified
 * expressions become Dag objects by sending a command to the math engine through ParseCallback and
 * then releasing the connection.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.BlockingEvaluation;
import com.tallezo.client.BlockingEvaluation.BlockingListener;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.visualmodeling.connection.VmMathEngine;
import com.tallezo.visualmodeling.connection.VmMathEngine.VmEngineConnection;
import com.tallezo.visualmodeling.model.VmSubmodel;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelParameter;
import com.tallezo.visualmodeling.model.VmSubmodel.VmModelStateVariable;
import com.tallezo.visualmodeling.model.VmSubmodel.VmSubmodelAttributeSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * 
 * Validates parameters for Modelica generation.  Need to ensure
 * that initial conditions and parameter names are generated 
 * properly in Modelica.
 *
 */
public class VmParameterValidator {

    /**
     * Print options used only by simplify, which turns a Dag into one line of text before sending
     * it to the engine for reparsing.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();

    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }

    public static final String RESOURCE_DIR = "com.tallezo.visualmodeling.io.modelica.resources"; //$NON-NLS-1$

    /**
     * Maps a class name to a whitespace-separated list of short parameter names that
     * acceptParameter rejects.
     */
    private static WmiResourcePackage _paramIgnorePkg;

    /**
     * Holds keys of the form "Class.param" for replacement expressions and "Class.param.type" for
     * override types.
     */
    private static WmiResourcePackage _paramReplacePkg;

    /**
     * Read once by initICmapping; keys are "Class.param" and values are a state name, optionally
     * followed by a quoted comment.
     */
    private static ResourceBundle _initialConditionPkg;

    // Mapping of Model names to list of ICs for the model
    private static Map<String, List<ICinfo>> _icMap;

    /**
     * Class name to list of names of parameters to ignore
     */
    private static Map<String, Collection<String>> _paramCache;

    static {
        _paramIgnorePkg = WmiResourcePackage.getResourcePackage(RESOURCE_DIR + ".ParameterIgnoreList"); //$NON-NLS-1$
        _paramReplacePkg = WmiResourcePackage.getResourcePackage(RESOURCE_DIR + ".ParameterReplaceList"); //$NON-NLS-1$

        _initialConditionPkg = ResourceBundle.getBundle(RESOURCE_DIR + ".InitialConditionParameters"); //$NON-NLS-1$
        _icMap = null;
        _paramCache = new HashMap<String, Collection<String>>();
    }

    /**
     * Returns false only when the short parameter name is in the class's ignore list. For example,
     * "a.b.k" is reduced to "k" first. A class with no ignore entry caches an empty list and
     * accepts every name, so the bundle is looked up at most once per class name.
     */
    public static boolean acceptParameter(String className, String paramName) {
        boolean accept = true;
        // get the last part of paramName
        int idx = paramName.lastIndexOf("."); //$NON-NLS-1$
        // A dot at index 0 is not stripped, so ".k" is compared as it stands.
        if (idx > 0) {
            paramName = paramName.substring(idx + 1);
        }
        Collection<String> paramList = _paramCache.get(className);
        if (paramList == null) {
            // must load cache
            String value = _paramIgnorePkg.getStringForKey(className);
            if (value != null) {
                StringTokenizer toks = new StringTokenizer(value);
                paramList = new HashSet<String>();
                while (toks.hasMoreTokens()) {
                    paramList.add(toks.nextToken());
                }
                _paramCache.put(className, paramList);
                accept = !paramList.contains(paramName);
            } else {
                // cache empty set
                _paramCache.put(className, new LinkedList<String>());
            }
        } else {
            accept = !paramList.contains(paramName);
        }
        return accept;
    }

    /**
     * Looks up "Class.shortName" in the replace list and parses the value through the engine;
     * returns null when no entry exists.
     */
    public static Dag getRepalcement(String className, String paramName) {
        Dag result = null;
        // get the last part of paramName
        int idx = paramName.lastIndexOf("."); //$NON-NLS-1$
        if (idx > 0) {
            paramName = paramName.substring(idx + 1);
        }
        String key = className + "." + paramName; //$NON-NLS-1$
        String value = _paramReplacePkg.getStringForKey(key);
        if (value != null) {
            result = parse(value);
        }
        return result;
    }

    /**
     * Returns the raw "Class.shortName.type" entry from the replace list, or null when there is
     * none; no engine call is made.
     */
    public static String getOverrideType(String className, String paramName) {
        String result = null;
        // get the last part of paramName
        int idx = paramName.lastIndexOf("."); //$NON-NLS-1$
        if (idx > 0) {
            paramName = paramName.substring(idx + 1);
        }
        String key = className + "." + paramName + ".type"; //$NON-NLS-1$ //$NON-NLS-2$
        return _paramReplacePkg.getStringForKey(key);
    }

    /**
     * Appends one parameter per initial-condition entry of the submodel's class to the submodel's
     * own parameter list. The list is changed in place, and nothing is added when the class has no
     * entries or the submodel has no parameter list.
     */
    public static void addInitialConditions(VmSubmodel subModel) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        // The initial-condition table is built on first use and then reused for every later
        // submodel.
        if (_icMap == null) {
            initICmapping();
        }
        VmSubmodelAttributeSet subModelAttr = (VmSubmodelAttributeSet) subModel.getAttributesForRead();
        String className = subModelAttr.getName();

        List<ICinfo> initList = _icMap.get(className);
        if (initList != null) {
            List<VmModelParameter> params = subModelAttr.getParameters();
            List<VmModelStateVariable> states = subModelAttr.getState();

            if (params != null) {
                for (ICinfo ic : initList) {
                    // The parameter's type is copied from the state variable it initialises.
                    String type = getType(ic._state, states);
                    if (type == null) {
                        // no type available, ignore
                        continue;
                    }

                    VmModelParameter param = new VmModelParameter(ic._param, type, DagConstants.EMPTY, ic._comment);
                    // The "initial" field names the state, so the new parameter is tied to that
                    // state's start value.
                    param.addExtraField("initial", DagUtil.createNameDag(ic._state)); //$NON-NLS-1$
                    params.add(param);
                }

            }
        }
    }
    
    /**
     * Returns the type of the first state variable whose name matches. It returns the empty
     * string, not null, when the list is null or no name matches.
     */
    private static String getType(String stateName, List<VmModelStateVariable> states) {
        String result = ""; //$NON-NLS-1$
        if (states != null) {
            for (VmModelStateVariable var : states) {
                if (var.getName().equals(stateName)) {
                    result = var.getType();
                    break;
                }
            }
        }
        return result;
    }

    /**
     * One initial-condition entry: the parameter name to create, the state it initialises, and the
     * comment text, which includes its quotes.
     */
    private static class ICinfo {
        private String _param;

        private String _state;

        private String _comment;

        private ICinfo(String param, String state, String comment) {
            _param = param;
            _state = state;
            _comment = comment;
        }
    }

    /**
     * Splits each key at its last dot into class and parameter name. Keys with no dot, or with a
     * dot only at index 0, are skipped. For example, key "M.p0" with value "x \"start\"" gives
     * class "M", parameter "p0", state "x" and comment "\"start\"". A quote at index 0 fails the
     * idx2 > 0 test, so the whole value becomes the state and the comment stays empty.
     */
    private static void initICmapping() {
        _icMap = new HashMap<String, List<ICinfo>>();

        Enumeration<?> keys = _initialConditionPkg.getKeys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = _initialConditionPkg.getString(key);
            String comment = ""; //$NON-NLS-1$
            int idx = key.lastIndexOf("."); //$NON-NLS-1$
            if (idx > 0) {
                String class_name = key.substring(0, idx);
                String param = key.substring(idx + 1);
                int idx2 = value.indexOf("\""); //$NON-NLS-1$
                if (idx2 > 0) {
                    comment = value.substring(idx2);
                    value = value.substring(0, idx2).trim();
                }
                List<ICinfo> list = _icMap.get(class_name);
                if (list == null) {
                    list = new ArrayList<ICinfo>();
                    _icMap.put(class_name, list);
                }
                list.add(new ICinfo(param, value, comment));
            }
        }
    }

    private static class ParseListener extends BlockingListener {
        protected ParseListener(BlockingEvaluation evaluation) {
            super(evaluation);
        }
    }

    /**
     * Blocking evaluation that sends a fixed command to the kernel of the given connection and
     * keeps the last Dag result it receives.
     */
    private static class ParseCallback extends BlockingEvaluation {
        private String _command;

        private Dag _result;

        private ParseListener _listener;

        private ParseCallback(VmEngineConnection engConn, String command) {
            super(engConn.getKernelID(), null);
            _command = command;
            _listener = new ParseListener(this);
        }

        protected BlockingListener getBlockingListener() {
            return _listener;
        }

        protected String getCommand() {
            return _command;
        }

        /**
         * Stores the pending result when it is a Dag. A non-Dag pending result leaves the stored
         * result unchanged.
         */
        protected void update() {
            Object obj = getPendingResult();
            if (obj instanceof Dag) {
                _result = (Dag) obj;
            } else if (obj == null) {
                obj = this.getResult();
                if (obj instanceof Dag) {
                    _result = (Dag) obj;
                }
            }
        }

        @Override
        public Dag getResult() {
            return _result;
        }
    }
    
    /**
     * The semicolon ends the statement for the engine. The connection is released only after
     * process returns, and the result is read from the callback after release.
     */
    private static Dag parse(String dagString) {
        VmEngineConnection engConn = VmMathEngine.getConnection();
        ParseCallback cb = new ParseCallback(engConn, dagString + ";"); //$NON-NLS-1$
        cb.process();
        engConn.release();
        return cb.getResult();

    }

    /**
     * Prints the Dag, asks the engine to parse the printed text back, and returns the engine's
     * result. When no result comes back, or the text contains a quote, the input Dag is returned
     * unchanged.
     */
    public static Dag simplify(Dag dag) {
        Dag result = dag;

        String dagString = DagBuilder.lPrint(dag, PRINT_OPTIONS);
        dagString = dagString + ';';
        
        // don't try the conversion if the dag String includes quotes
        if (dagString.indexOf("\"") < 0) { //$NON-NLS-1$
            // For a Dag printed as "a+b", the command sent is parse("a+b;");; because a semicolon
            // is added both to the text and to the command.
            String command = "parse(\"" + dagString + "\");"; //$NON-NLS-1$ //$NON-NLS-2$
            VmEngineConnection engConn = VmMathEngine.getConnection();
            ParseCallback cb = new ParseCallback(engConn, command + ';');
            cb.process();
            engConn.release();
            Dag resultDag = cb.getResult();
            if (resultDag != null) {
                result = resultDag;
                // unwrap a single-element sequence
                if (result.getType() == 29 && result.getLength() == 1) {
                    result = result.getChild(0);
                }
            }            
        }
        
        return result;
    }

}
