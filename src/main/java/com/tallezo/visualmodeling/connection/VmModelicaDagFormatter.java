/*
 * Turns an expression tree into Modelica text. postfixUpdate first applies the superclass
 * adjustment, then replaces 'in', reduce, piecewise and '.' function calls with verbatim nodes
 * that hold ready-made Modelica strings. print runs the inherited update on a tree, prints the
 * result and splices each verbatim string's contents back into the text. An 'in' call on a dotted
 * variable stores a pending rename in two instance fields. The next reduce that is rewritten
 * applies that rename and clears it, so the 'in' must be processed before its reduce.
 */
package com.tallezo.visualmodeling.connection;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;

public class VmModelicaDagFormatter extends VmTableRefAdjustor {

    private boolean _isDimension;

    /**
     * With isDimension true, nodes of type 30 keep the superclass result instead of being rebuilt
     * as type 36.
     */
    public VmModelicaDagFormatter(boolean isDimension) {
        _isDimension = isDimension;
    }

    @Override
    protected Dag postfixUpdate(Dag tree) {
        Dag adjustedTree = super.postfixUpdate(tree);
        // The rebuild takes its children from the unadjusted tree, so the superclass result is
        // discarded for type-30 nodes. The function-name checks below also test the original tree,
        // not adjustedTree.
        if (!_isDimension && tree.getType() == 30) {
            adjustedTree = Dag.createDag(36, tree.getChildrenAsArray(), null, false);
        }
        if (tree.getType() == 18) {
            if (DagUtil.isFunctionNamed(tree, "'in'")) {
                Dag inParams = tree.getChild(1);
                Dag variable = inParams.getChild(0);
                Dag range = inParams.getChild(1);
                String convertName = DagBuilder.lPrint(variable, PRINT_OPTIONS);
                // A dot at position 0 gives no rename, so the check needs an index above 0.
                // Example: "`a.b`" finds the dot at 2, strips the backquotes to "a.b", and the
                // index drops to 1, giving from "a.b" and to "b". Without backquotes, "x.y.z"
                // gives from "x.y.z" and to "y.z".
                int replaceIndex = convertName.indexOf(".");
                if (replaceIndex > 0) {
                    // The 'in' variable is a dotted name, remember it so the following reduce can rename it
                    if (convertName.charAt(0) == '`' && convertName.charAt(convertName.length() - 1) == '`') {
                        // strip the surrounding backquotes
                        convertName = convertName.substring(1, convertName.length() - 1);
                        replaceIndex--;
                    }
                    _varRenameFrom = convertName;
                    // keep only the part after the first dot
                    convertName = convertName.substring(replaceIndex + 1);
                    _varRenameTo = convertName;
                }
                String vrange = null;
                // Example: range(1, n) prints as "1:n", so the clause becomes " for i in 1:n". Any
                // other range expression is printed unchanged.
                if (DagUtil.isFunctionNamed(range, "range")) {
                    // print the range bounds separated by ':'
                    Dag rangeDag = range.getChild(1);
                    int rangeParams = rangeDag.getLength();
                    StringBuffer buf = new StringBuffer();
                    for (int i = 0; i < rangeParams; i++) {
                        if (i > 0) {
                            buf.append(":");
                        }
                        buf.append(DagBuilder.lPrint(rangeDag.getChild(i), PRINT_OPTIONS));
                    }
                    vrange = buf.toString();
                } else {
                    vrange = DagBuilder.lPrint(range, PRINT_OPTIONS);
                }
                // build the Modelica iterator clause
                String val = " for " + convertName + " in " + vrange;
                adjustedTree = DagUtil.createFunctionDag("verbatim", new Dag[] { DagUtil.createStringDag(val) });
            } else if (DagUtil.isFunctionNamed(tree, "reduce")) {
                // we have a reduce statement, get its params
                // first part is usually the expression
                Dag reduceParams = tree.getChild(1);
                Dag expression = reduceParams.getChild(0);
                String expressionStr = null;
                // If child 0 is an 'in' that was already rewritten, this yields its " for ..."
                // clause, and it ends up after the printed second child. For example, "x[i]" plus
                // " for i in 1:n" gives "{x[i] for i in 1:n}".
                if (DagUtil.isFunctionNamed(expression, "verbatim")) {
                    // this expression has already been adjusted
                    expressionStr = extractVerbatimValue(expression);
                } else {
                    expressionStr = DagBuilder.lPrint(expression, PRINT_OPTIONS);
                }
                // second part is the name and variable dag
                Dag nameVariableDag = reduceParams.getChild(1);
                // The pending rename is applied and cleared even when the "{}" test below fails
                // and the node is left unreplaced.
                if (_varRenameFrom != null) {
                    // perform a DFS search looking for the name and replacing it
                    nameVariableDag = applyRename(nameVariableDag, _varRenameFrom, _varRenameTo);
                    // the rename has been used so reset the state variables
                    _varRenameTo = _varRenameFrom = null;
                }
                String renameVar = DagBuilder.lPrint(nameVariableDag, PRINT_OPTIONS);
                Dag leftBracket = reduceParams.getChild(2);
                // Only a reduce whose third child prints as "{}" is turned into a braced verbatim
                // string. Any other reduce keeps the superclass result.
                if (DagBuilder.lPrint(leftBracket, PRINT_OPTIONS).equals("{}")) {
                    String reduce = "{" + renameVar + expressionStr + "}";
                    adjustedTree = DagUtil.createFunctionDag("verbatim", new Dag[] { DagUtil.createStringDag(reduce) });
                }
            } else if (DagUtil.isFunctionNamed(tree, "piecewise")) {
                /*
                 * We have a ternary expression (piecewise in Maple). In Modelica
                 * piecewise( condition1, cd1, condition2, cd2, . . . . cdn) turns into
                 * if condition1 then cd1 elseif condition2 then cd2 . . . else cdn
                 */
                Dag piecewiseParams = tree.getChild(1);
                // An odd number of arguments leaves the piecewise call as the superclass produced
                // it.
                if (piecewiseParams.getLength() % 2 == 0) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("(");
                    // Example: six arguments (c1, v1, c2, v2, c3, v3) give three pairs and print
                    // "(if c1 then v1 elseif c2 then v2 else v3)". Two pairs give "(if c1 then v1
                    // else v2)", and a single pair gives "(v1)".
                    int numConditions = piecewiseParams.getLength() / 2;
                    for (int i = 0; i < numConditions; i++) {
                        Dag condition = piecewiseParams.getChild(2 * i);
                        Dag value = piecewiseParams.getChild((2 * i) + 1);
                        // Every "=" not preceded by "<" or ">" is doubled, so "<=" and ">=" in a
                        // condition stay as they are.
                        String conlPrint = DagBuilder.lPrint(condition, PRINT_OPTIONS).replaceAll("(?<![<>])=", "==");
                        String valuelPrint = DagBuilder.lPrint(value, PRINT_OPTIONS);
                        // With exactly one pair, only its value is printed.
                        if (numConditions == 1) {
                            // the single value stands alone
                        } else if (i == 0) {
                            buf.append("if ");
                        } else if (i == (numConditions - 1)) {
                            buf.append(" else ");
                        } else {
                            buf.append(" elseif ");
                        }
                        // the last value is printed without its condition
                        if (i < (numConditions - 1)) {
                            buf.append(conlPrint);
                            buf.append(" then ");
                        }
                        buf.append(valuelPrint);
                    }
                    buf.append(")");
                    adjustedTree = DagUtil.createFunctionDag("verbatim", new Dag[] { DagUtil.createStringDag(buf.toString()) });
                }
            } else if (DagUtil.isFunctionNamed(tree, ".")) {
                // Joins the call's arguments with dots, so a '.' call on a and b becomes the
                // verbatim text "a.b".
                StringBuffer buf = new StringBuffer();
                Dag indexParams = tree.getChild(1);
                int nparams = indexParams.getLength();
                for (int i = 0; i < nparams; i++) {
                    if (i > 0) {
                        buf.append(".");
                    }
                    buf.append(DagBuilder.lPrint(indexParams.getChild(i), PRINT_OPTIONS));
                }
                adjustedTree = DagUtil.createFunctionDag("verbatim", new Dag[] { DagUtil.createStringDag(buf.toString()) });
            }
        }
        return adjustedTree;
    }

    /**
     * Returns "" unless val is a verbatim call with exactly one argument of type 7. In that case
     * it returns that argument's data.
     */
    private String extractVerbatimValue(Dag val) {
        String adjusted = "";
        if (DagUtil.isFunctionNamed(val, "verbatim")) {
            Dag adjusts = val.getChild(1);
            if (adjusts.getLength() == 1) {
                Dag adjustParam = adjusts.getChild(0);
                if (adjustParam.getType() == 7) {
                    adjusted = adjustParam.getData();
                }
            }
        }
        return adjusted;
    }

    /**
     * Depth-first search that replaces every name node equal to from with a new name node to. A
     * subtree with no match is returned as the same instance. This lets the identity check below
     * detect changes, and the children array is copied only on the first changed child.
     */
    private Dag applyRename(Dag tree, String from, String to) {
        Dag adj = tree;
        if (DagUtil.isNameNamed(tree, from)) {
            adj = DagUtil.createNameDag(to);
        } else {
            Dag[] children = null;
            int len = tree.getLength();
            for (int i = 0; i < len; i++) {
                Dag kid = tree.getChild(i);
                Dag newKid = applyRename(kid, from, to);
                if (newKid != kid) {
                    if (children == null) {
                        children = new Dag[len];
                        for (int j = 0; j < len; j++) {
                            children[j] = tree.getChild(j);
                        }
                    }
                    children[i] = newKid;
                }
            }
            if (children != null) {
                // The rebuilt node keeps the original type and the unchanged children, with the
                // renamed ones swapped in.
                adj = Dag.createDag(tree.getType(), children, null, false);
            }
        }
        return adj;
    }

    public void print(Dag text, StringBuffer buf) {
        Dag retrieved = update(text);
        String printAdjusted = DagBuilder.lPrint(retrieved, PRINT_OPTIONS);

        // These replacements run before verbatim unwrapping, so they apply to verbatim string
        // contents as well. They replace every occurrence of "unknown", backquote, ".." and "'in'"
        // anywhere in the printed text.
        printAdjusted = printAdjusted.replaceAll("unknown", ":");
        printAdjusted = printAdjusted.replaceAll("`", "");
        String RANGE_OF = "\\.\\.";
        printAdjusted = printAdjusted.replaceAll(RANGE_OF, ":");
        printAdjusted = printAdjusted.replaceAll("'in'", "in");
        // replace each verbatim("...") call by its unescaped string contents
        final String VERBATIME_DAG = "verbatim(";
        // Each pass removes one verbatim( call, from its first letter through its closing quote
        // and parenthesis, so the search restarts from the start of the new text. Example:
        // verbatim(" for i in 1:n") becomes " for i in 1:n".
        int index = printAdjusted.indexOf(VERBATIME_DAG);
        while (index >= 0) {
            int first = printAdjusted.indexOf("\"", index + VERBATIME_DAG.length());
            int last = printAdjusted.indexOf("\"", first + 1);
            // A quote with a backslash just before it belongs to the string, so the search moves
            // on to the next quote.
            while (printAdjusted.charAt(last - 1) == '\\') // skip escaped quotes inside the string
            {
                last = printAdjusted.indexOf("\"", last + 1);
            }
            String newString = printAdjusted.substring(first + 1, last);
            int index2 = newString.indexOf("\\\"");
            while (index2 >= 0) {
                // Only the backslash in front of each escaped quote is dropped. Other backslash
                // sequences are kept as printed.
                newString = newString.substring(0, index2) + newString.substring(index2 + 1);
                index2 = newString.indexOf("\\\"");
            }
            // last + 2 skips the closing quote and the ")" that follows it.
            printAdjusted = printAdjusted.substring(0, index) + newString + printAdjusted.substring(last + 2);
            index = printAdjusted.indexOf(VERBATIME_DAG);
        }
        buf.append(printAdjusted);
    }

    /**
     * One static options object is shared by every print in this class, including the printing
     * done inside postfixUpdate.
     */
    private static final WmiLPrintOptions PRINT_OPTIONS = new WmiLPrintOptions();
    static {
        PRINT_OPTIONS.setInLineIfPossible(true);
        PRINT_OPTIONS.setEscapeResult(true);
    }

    /**
     * These fields carry state between postfixUpdate calls on the same instance. A rename set by
     * an 'in' with no later reduce stays pending for later calls, including later print calls.
     */
    private String _varRenameFrom = null;
    private String _varRenameTo = null;

}
