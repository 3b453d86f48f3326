package com.tallezo.visualmodeling.connection;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;

/**
 * Handles parsing parameter values. This means handling symbolic expressions and matrices/vector parsing.
 */
public class VmParameterParse {
    /**
     * Collects one kernel reply; callers wait on its monitor until updateNotify has run.
     */
    private static class ParameterListener extends VmKernelAdapter {
        boolean _evaluationComplete = false;

        Dag _result = null;

        public ParameterListener() {
        }

        public synchronized void updateNotify() {
            _evaluationComplete = true;
            notifyAll();
        }

        /**
         * Catches the result from the parse math.
         */
        @Override
        public boolean processRealMath(KernelEvent evt) {
            _result = evt.getDag();
            // Unwraps the result from its expression sequence and printslash wrappers before the
            // mparsed check.
            _result = DagUtil.unwrapExpSeq(_result);
            _result = DagUtil.getSemanticDataFromPrintslash(_result);
            if (_result != null && _result.getType() == 18) {
                Dag procName = _result.getChild(0);
                String proc = procName.getData();
                if (proc != null && proc.equals("Typesetting:-mparsed")) {
                    // extract the parameters
                    Dag params = _result.getChild(1);
                    // mparsed needs at least two arguments; the second one is the parsed value,
                    // and otherwise the result is null.
                    if (params.getLength() > 1) {
                        _result = params.getChild(1);
                        _result = inlineOperators(_result);
                        _result = DagBuilder.normalize(_result);
                    } else {
                        _result = null;
                    }
                }
            }
            // Must always run, even for an unexpected result, or the waiting caller blocks for
            // ever.
            updateNotify();
            return true;
        }

        /**
         * Signals completion when an error occurs.
         */
        @Override
        public boolean processError(KernelEvent evt) {
            // An error leaves _result as it was, normally null, so callers get null.
            updateNotify();
            return true;
        }

        public boolean evaluationComplete() {
            return _evaluationComplete;
        }

        /**
         * Fetches the result.
         */
        public Dag getResult() {
            return _result;
        }

        /**
         * Converts an operator node into a function node, if needed.
         */
        private Dag inlineOperators(Dag in) {
            if (in.getType() == 18) {
                Dag fun = in.getChild(0);
                Dag args = in.getChild(1);
                String name = fun.getData();
                if (name != null) {
                    if (name.equals("^")) {
                        if (in.getLength() == 2) {
                            in = Dag.createDag(13, args.getChildrenAsArray(), null, false);
                        }
                    } else if (name.equals("+")) {
                        int nargs = args.getLength();
                        if (nargs > 0) {
                            // Example: +(a,b) becomes the children a,1,b,1.
                            Dag[] plus = new Dag[2 * nargs];
                            for (int i = 0; i < nargs; i++) {
                                plus[2 * i] = args.getChild(i);
                                plus[2 * i + 1] = DagConstants.ONE;
                            }
                            in = Dag.createDag(16, plus, null, false);
                        }
                    } else if (name.equals("*")) {
                        int nargs = args.getLength();
                        if (nargs > 0) {
                            Dag[] mult = new Dag[2 * nargs];
                            for (int i = 0; i < nargs; i++) {
                                mult[2 * i] = args.getChild(i);
                                mult[2 * i + 1] = DagConstants.ONE;
                            }
                            in = Dag.createDag(14, mult, null, false);
                        }
                    }
                }
            }
            int nkids = in.getLength();
            // Children are rewritten after their parent, so a rebuilt node is traversed too;
            // changed children are set on the node itself.
            for (int i = 0; i < nkids; i++) {
                Dag arg = in.getChild(i);
                Dag val = inlineOperators(arg);
                if (val != arg) {
                    Dag[] children = in.getChildrenAsArray();
                    children[i] = val;
                    in.setChildren(children);
                }
            }
            return in;
        }
    }

    private enum ResultType {
        MatrixRTable,
        ColumnVectorRTable,
        RowVectorRTable,
        Other;
    }

    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }

    /**
     * Parses a string for use as a parameter value.
     * 
     * @param str
     *          Raw string to be parsed, should be Maple code.
     * @return Resulting Dag structure with the parsed value in it.
     */
    public static Dag parseText(String str) {
        Dag result = null;
        ParameterListener listener = new ParameterListener();
        // The engine command must end with ";".
        if (!str.endsWith(";")) {
            str = str + ";";
        }
        VmMathEngine.VmEngineConnection con = VmMathEngine.getConnection();
        try {
            synchronized (listener) {
                con.sendCommand(str, listener);
                // The loop guards against spurious wake-ups; an interrupt is only logged and the
                // wait goes on.
                while (!listener.evaluationComplete()) {
                    try {
                        listener.wait();
                    } catch (InterruptedException ie) {
                        WmiErrorLog.log(ie);
                    }
                }

                result = listener.getResult();
            }

            result = normalizeResult(result, con);
        } finally {
            // The connection is released even when sending or waiting throws.
            con.release();
        }
        return result;
    }

    /**
     * Parses a math model for use as a parameter value.
     * 
     * @param model
     *          Math model to be parsed.
     * @return Resulting Dag structure with the parsed value in it.
     */
    public static Dag parseMath(WmiMathWrapperModel model) {
        Dag result = null;
        VisualModelerFrameWindow vmfw = VisualModelerFrameWindow.getInstance();
        ParameterListener listener = new ParameterListener();
        VmMathEngine.VmEngineConnection con = VmMathEngine.getConnection();

        try {
            synchronized (listener) {
                // A null model sends nothing and yields null while the connection is still
                // released.
                if (model != null) {
                    vmfw.parseMath(model, listener, con);
                    while (!listener.evaluationComplete()) {
                        try {
                            listener.wait();
                        } catch (InterruptedException ie) {
                            WmiErrorLog.log(ie);
                        }
                    }
                    result = listener.getResult();
                }
            }

            result = normalizeResult(result, con);
        } finally {
            con.release();
        }
        return result;
    }

    /**
     * Parses a math model and prints the parsed value as text.
     * 
     * @param model
     *          Math model to be parsed.
     * @return The printed parsed value, or null if nothing was parsed.
     */
    public static String parseMathToText(WmiMathWrapperModel model) {
        String result = null;
        Dag dag = parseMath(model);
        if (dag != null) {
            result = DagBuilder.lPrint(dag, PRINT_OPTIONS);
        }
        return result;
    }

    /**
     * Evaluates an expression in the math engine and handles the re-formatting of any Tables.
     * 
     * @param dag
     *          Dag representing the expression to be evaluated.
     * @return Resulting Dag structure.
     */
    public static Dag evaluate(Dag dag) {
        Dag result = null;
        ParameterListener listener = new ParameterListener();
        VmMathEngine.VmEngineConnection con = VmMathEngine.getConnection();
        try {
            synchronized (listener) {
                String str = DagBuilder.lPrint(dag, PRINT_OPTIONS) + ";";
                con.sendCommand(str, listener);
                while (!listener.evaluationComplete()) {
                    try {
                        listener.wait();
                    } catch (InterruptedException ie) {
                        WmiErrorLog.log(ie);
                    }
                }
                result = listener.getResult();
            }

            // Returns null when the engine gave no usable result or reported an error.
            if (result != null) {
                result = normalizeResult(result, con);
            }
        } finally {
            con.release();
        }
        return result;
    }

    /**
     * This normalizes the result of a expression evaluation, especially doing some tweaking and processing with regards to
     * Tables.
     * 
     * @param result
     *          The current result dag to operate on
     * @param con
     *          The engine connection used for the conversion
     * @return Either the processed dag or the result parameter (no changes).
     */
    private static Dag normalizeResult(Dag result, VmMathEngine.VmEngineConnection con) {
        if (result == null) {
            return null;
        }

        result = DagBuilder.normalize(result);
        result = VmSyntaxTools.refineSyntax(result);
        ResultType type = getResultType(result);
        // Matrices and row or column Vectors are turned into list of lists by a second engine call
        // on the same connection.
        if (type != ResultType.Other) {
            // we have a parameter that is a table, convert it to a list of lists
            WmiLPrintOptions lprintOpt = new WmiLPrintOptions();
            lprintOpt.setEscapeResult(true);
            lprintOpt.setInLineIfPossible(true);
            String resultText = DagBuilder.lPrint(result, lprintOpt);
            String conversionCmd;
            if (type == ResultType.MatrixRTable) {
                conversionCmd = "convert(" + resultText + ",listlist);";
            } else {
                // Vectors are first turned into a matrix so that listlist conversion gives a
                // nested list.
                conversionCmd = "convert(convert(" + resultText + ",matrix),listlist);";
            }

            ParameterListener listener = new ParameterListener();
            synchronized (listener) {
                con.sendCommand(conversionCmd, listener);
                while (!listener.evaluationComplete()) {
                    try {
                        listener.wait();
                    } catch (InterruptedException ie) {
                        WmiErrorLog.log(ie);
                    }
                }

                // Assumes the conversion succeeds; on an engine error the result is null and
                // normalize gets null.
                result = listener.getResult();
                result = DagBuilder.normalize(result);
                result = VmSyntaxTools.refineSyntax(result);
            }
        }
        return result;

    }

    /**
     * Matrix is detected by a name head; Vector by an indexed head, Vector[row] or Vector[column],
     * with a single-element sequence index unwrapped.
     */
    private static ResultType getResultType(Dag result) {
        ResultType type = ResultType.Other;
        if (result.getType() == 18) {
            Dag tableType = result.getChild(0);
            String tableTypeName = tableType.getData();
            if (tableTypeName != null && tableTypeName.equals("Matrix")) {
                type = ResultType.MatrixRTable;
            } else if (tableType.getType() == 10) {
                Dag vecDag = tableType.getChild(0);
                Dag orientation = tableType.getChild(1);
                if (orientation.getType() == 29) {
                    if (orientation.getLength() == 1) {
                        orientation = orientation.getChild(0);
                    }
                }
                String vecName = vecDag.getData();
                String orient = orientation.getData();
                if (vecName != null && orient != null && vecName.equals("Vector")) {
                    if (orient.equals("column")) {
                        type = ResultType.ColumnVectorRTable;
                    } else if (orient.equals("row")) {
                        type = ResultType.RowVectorRTable;
                    }
                }
            }
        }
        return type;
    }
}
