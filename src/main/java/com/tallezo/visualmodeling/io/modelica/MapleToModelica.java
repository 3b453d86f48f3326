/*
 * Renders a Dag expression tree as Modelica source text by a recursive walk that appends to one
 * StringBuffer. Function nodes are dispatched on their head name. The msim/ names become Modelica
 * operators, statements and constructs, and other calls print as name(args) after a few renamings.
 * Non-function nodes are handled by DagUtil type checks, with lPrint as the fallback. Each
 * recursive call carries the precedence of its surrounding context, and each operator compares
 * that with its own level through precedence() to decide whether open() and close() wrap it in
 * parentheses.
 */
package com.tallezo.visualmodeling.io.modelica;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.WmiLPrintOptions;

import java.util.HashMap;
import java.util.Map;

/**
 * Convert a Dag to Modelica text.
 */
public class MapleToModelica {
    /**
     * Maple function names that differ from Modelica only in name. The generic call branch swaps
     * the head name through this map, and names absent from it print unchanged.
     */
    private static Map<String, String> _straightMapping = new HashMap<String, String>();

    static {
        _straightMapping.put("signum", "sign");
        _straightMapping.put("arcsin", "asin");
        _straightMapping.put("arccos", "acos");
        _straightMapping.put("arctan", "atan");
        _straightMapping.put("arctan2", "atan2");
        _straightMapping.put("ln", "log");
    }

    /**
     * Binding strengths from loosest to tightest. A node is printed with its parent's level and
     * parenthesizes itself when that level is above its own, so only the ordering of these values
     * matters.
     */
    private static final int PREC_COMMA = 2;  // lowest
    private static final int PREC_OR    = 18;
    private static final int PREC_AND   = 19;
    private static final int PREC_NOT   = 20;
    private static final int PREC_EQ    = 30;
    private static final int PREC_LESS  = 40;
    private static final int PREC_SUM   = 50;
    private static final int PREC_PROD  = 100;
    private static final int PREC_POW   = 200;
    private static final int PREC_ATOMIC= 1000; //highest

    /**
     * Output accumulates here and is never cleared, so one instance converts one tree; toString
     * returns everything appended so far.
     */
    private StringBuffer _sb = new StringBuffer();
    /**
     * Options for the lPrint fallback used for negatives, rationals and unhandled node types; the
     * constructor asks for inline output.
     */
    private WmiLPrintOptions _lpoptions = new WmiLPrintOptions();

    public MapleToModelica() {
        _lpoptions.setInLineIfPossible(true);
    }

    /**
     * Starts at precedence 0, the loosest context, so no branch wraps the outermost expression in
     * parentheses.
     */
    public static String printModelica(Dag dag) {
        MapleToModelica m2m = new MapleToModelica();
        m2m.printModelica(dag, 0);
        return m2m.toString();
    }

    @Override
    public String toString() {
        return _sb.toString();
    }

    /**
     * Appends the Modelica text for d to _sb. prec is the binding strength of the surrounding
     * context, and each branch passes its children the level they need so that looser
     * subexpressions get parenthesized.
     */
    private void printModelica(Dag d, int prec) {
        if (DagUtil.isFunction(d)) {
            Dag first = d.getChild(0);
            String name = first.getData();

            // A head without name data is printed by a separate converter, and that text is used
            // as the name in the comparisons below.
            if (name == null) {
                // Use a substitute name for printing
                name = printModelica(first);
            }

            if (name.equals("msim/NAME") || name.equals("msim/RNAME") || name.equals("msim/NAMED")) {
                // dotted name: msim/NAME(a, b) -> a.b
                Dag[] args = DagUtil.getFunctionArguments(d);
                // Arguments are joined with dots at PREC_ATOMIC, so any operator argument would be
                // parenthesized; NAME(a, b, c) gives a.b.c.
                for (int i=0; i<args.length; ++i) {
                    if (i > 0) {
                        _sb.append(".");
                    }
                    printModelica(args[i], PREC_ATOMIC);
                }
            } else if (name.equals("msim/AND")) {
                boolean paren = precedence(prec, PREC_AND);
                open(paren);
                Dag[] args = DagUtil.getFunctionArguments(d);
                // Operands share the operator's own level, so nested and-terms stay flat while an
                // or inside an and (18 under 19) is wrapped: AND(OR(a, b), c) prints (a or b) and
                // c.
                for (int i=0; i<args.length; ++i) {
                    if (i > 0) {
                        _sb.append(" and ");
                    }
                    printModelica(args[i], PREC_AND);
                }
                close(paren);
            } else if (name.equals("msim/OR")) {
                boolean paren = precedence(prec, PREC_OR);
                open(paren);
                Dag[] args = DagUtil.getFunctionArguments(d);
                // An and inside an or needs no parentheses, because 19 is not below 18.
                for (int i=0; i<args.length; ++i) {
                    if (i > 0) {
                        _sb.append(" or ");
                    }
                    printModelica(args[i], PREC_OR);
                }
                close(paren);
            } else if (name.equals("msim/NOT")) {
                boolean paren = precedence(prec, PREC_NOT);
                open(paren);
                Dag[] args = DagUtil.getFunctionArguments(d);
                _sb.append(" not ");
                printModelica(args[0], PREC_NOT);
                close(paren);
            } else if (name.equals("msim/MUL")) {
                boolean paren = precedence(prec, PREC_PROD);
                open(paren);
                Dag[] args = DagUtil.getFunctionArguments(d);
                int i = 0;

                // The first argument is rendered by a separate converter only to test whether it
                // is -1. When it is, it is replaced by a leading minus and skipped, so MUL(-1, x,
                // y) prints -x*y at top level.
                if (args.length > 1 && printModelica(args[0]).equals("-1")) {
                    // A leading minus binds like a sum, so under a sum, product or power context
                    // (prec at or above PREC_SUM) the term must be parenthesized even when the
                    // product alone would not need it.
                    if (!paren && precedence(prec, PREC_SUM, false)) {
                        paren = true;
                        open(paren);
                    }
                    _sb.append("-");
                    i++;
                }

                // start marks the first factor actually printed, so no '*' follows the minus sign.
                int start = i;
                for (; i<args.length; ++i) {
                    if (i > start) {
                        _sb.append("*");
                    }
                    // Factors at PREC_PROD keep nested products flat but wrap sums: MUL(ADD(a, b),
                    // c) prints (a+b)*c.
                    printModelica(args[i], PREC_PROD);
                }
                close(paren);
            } else if (name.equals("msim/ADD")) {
                boolean paren = precedence(prec, PREC_SUM);
                open(paren);
                Dag[] args = DagUtil.getFunctionArguments(d);
                int i = 0;
                for (; i<args.length; ++i) {
                    if (i > 0) {
                        _sb.append("+");
                    }
                    // Terms at PREC_SUM leave nested sums unparenthesized, while products and
                    // powers bind tighter and print bare.
                    printModelica(args[i], PREC_SUM);
                }
                close(paren);
            } else if (name.equals("msim/==")) {
                // precedence is kind of fuzzy for an equation
                Dag[] args = DagUtil.getFunctionArguments(d);
                for (int i=0; i<args.length; ++i) {
                    if (i > 0) {
                        _sb.append("==");
                    }
                    // Both sides print at PREC_ATOMIC, so any operator on either side is
                    // parenthesized, and the equation itself never is.
                    printModelica(args[i], PREC_ATOMIC);
                }
            } else if (name.equals("msim/SUB")) {
                boolean paren = precedence(prec, PREC_SUM);
                open(paren);

                Dag[] args = DagUtil.getFunctionArguments(d);

                for (int i=0; i<args.length; ++i) {
                    if (i>0) {
                        _sb.append("-");
                    }
                    // The left operand gets PREC_SUM and right operands get PREC_PROD, so
                    // SUB(a, ADD(b, c)) prints "a-(b+c)". DIV likewise raises its divisors to
                    // PREC_POW.
                    printModelica(args[i], i>0 ? PREC_PROD : PREC_SUM);
                }

                close(paren);
            } else if (name.equals("msim/DIV") ||
                       name.equals("msim/DIVIDE")) {
                boolean paren = precedence(prec, PREC_PROD);
                open(paren);

                Dag[] args = DagUtil.getFunctionArguments(d);

                for (int i=0; i<args.length; ++i) {
                    if (i>0) {
                        _sb.append("/");
                    }
                    // The dividend prints at PREC_PROD and divisors at PREC_POW: DIV(a, MUL(b, c))
                    // prints a/(b*c), while DIV(MUL(a, b), c) prints a*b/c.
                    printModelica(args[i], i>0 ? PREC_POW : PREC_PROD);
                }

                close(paren);
            } else if (name.equals("msim/POW")) {
                // includeEqual is false, so a power used as an operand of another power is
                // parenthesized: POW(POW(u, 3), x) prints (u^3)^x.
                boolean paren = precedence(prec, PREC_POW, false);
                open(paren);

                Dag[] args = DagUtil.getFunctionArguments(d);

                for (int i=0; i<args.length; ++i) {
                    if (i>0) {
                        _sb.append("^");
                    }
                    printModelica(args[i],PREC_POW);
                }

                close(paren);
            } else if (name.equals("msim/PIECEWISE_UNEVAL")) {
                // Level 0 means any nonzero context, such as an msim/ADD operand, wraps the whole
                // if-expression.
                boolean paren = precedence(prec, 0);
                open(paren);

                Dag[] args = DagUtil.getFunctionArguments(d);

                // Arguments are read as condition/value pairs. As an expression, the result
                // carries no end keyword, unlike the IF_UNEVAL statement below.
                for (int i=0; i<args.length; i+=2) {
                    Dag cond = args[i];
                    Dag val  = args[i+1];

                    if (i==0) {
                        _sb.append("if ");
                        printModelica(cond, 0);
                        _sb.append(" then ");
                        printModelica(val, 0);
                    } else if (DagUtil.isNameNamed(cond, "true")) {
                        // this is the "else" case
                        _sb.append(" else ");
                        printModelica(val, 0);
                    } else {
                        // this is elseif
                        _sb.append(" else if ");
                        printModelica(cond, 0);
                        _sb.append(" then ");
                        printModelica(val, 0);
                    }
                }

                close(paren);
            } else if (name.equals("msim/IF_UNEVAL")) {
                // an if statement (not an if expression)
                Dag[] args = DagUtil.getFunctionArguments(d);

                // Uses the same pairing as the piecewise branch, but as a statement it is never
                // parenthesized and is closed with end if.
                for (int i=0; i<args.length; i+=2) {
                    Dag cond = args[i];
                    Dag val  = args[i+1];

                    if (i==0) {
                        _sb.append("if ");
                        printModelica(cond, 0);
                        _sb.append(" then ");
                        printModelica(val, 0);
                    } else if (DagUtil.isNameNamed(cond, "true")) {
                        // this is the "else" case
                        _sb.append(" else ");
                        printModelica(val, 0);
                    } else {
                        // this is elseif
                        _sb.append(" else if ");
                        printModelica(cond, 0);
                        _sb.append(" then ");
                        printModelica(val, 0);
                    }
                }
                _sb.append(" end if");
            } else if (name.equals("msim/CONCAT1") || name.equals("msim/CONCAT1_UNEVAL")) {
                // CONCAT1 joins rows with '; ' inside brackets, while CONCAT2 only joins with ',
                // ', so CONCAT1(CONCAT2(a, b), CONCAT2(c, d)) prints [a, b; c, d].
                _sb.append("[");

                Dag[] args = DagUtil.getFunctionArguments(d);

                for (int i=0; i<args.length; ++i) {
                    if (i!=0) {
                        _sb.append("; ");
                    }
                    printModelica(args[i],0);
                }

                _sb.append("]");
            } else if (name.equals("msim/CONCAT2") || name.equals("msim/CONCAT2_UNEVAL")) {
                Dag[] args = DagUtil.getFunctionArguments(d);

                for (int i=0; i<args.length; ++i) {
                    if (i!=0) {
                        _sb.append(", ");
                    }
                    printModelica(args[i],0);
                }
            } else if (name.equals("msim/REDUCE")) {
                _sb.append("reduce(");

                Dag[] args = DagUtil.getFunctionArguments(d);

                for (int i=0; i<args.length; ++i) {
                    if (i!=0) {
                        _sb.append(", ");
                    }
                    // Arguments print at level 0 because the commas and the closing parenthesis
                    // already delimit them.
                    printModelica(args[i],0);
                }

                _sb.append(")");
            } else if (name.equals("array")) {
                // array(...) becomes a Modelica brace array. It is matched here before the generic
                // call branch would print it as array(...).
                _sb.append("{");

                Dag[] args = DagUtil.getFunctionArguments(d);

                for (int i=0; i<args.length; ++i) {
                    if (i!=0) {
                        _sb.append(", ");
                    }
                    printModelica(args[i],0);
                }

                _sb.append("}");
            } else if (name.equals("msim/WHEN")) {
                _sb.append("when ");

                Dag[] args = DagUtil.getFunctionArguments(d);

                // args[0] is the condition and args[1] the body.
                Dag cond = args[0];
                Dag body = args[1];

                printModelica(cond,0);
                _sb.append(" then \n");
                printModelica(body,0);
                // A SEQ body already ends each statement with ';', so only a single-statement body
                // gets one here.
                if (!DagUtil.isFunctionNamed(body, "msim/SEQ")) {
                    _sb.append(";");
                }
                _sb.append(" end when");
            } else if (name.equals("msim/SEQ")) {
                Dag[] args = DagUtil.getFunctionArguments(d);

                for (int i=0; i<args.length; ++i) {
                    printModelica(args[i],0);
                    // Every statement, the last included, is followed by ';' and a newline.
                    _sb.append(";\n");
                }
            } else if (name.equals("msim/ASSIGN")) {
                Dag[] args = DagUtil.getFunctionArguments(d);

                Dag lhs = args[0];
                Dag rhs = args[1];

                printModelica(lhs,0);
                _sb.append(":=");
                printModelica(rhs,0);
            } else if (name.equals("msim/IN")) {
                Dag[] args = DagUtil.getFunctionArguments(d);

                Dag lhs = args[0];
                Dag rhs = args[1];

                printModelica(lhs,0);
                _sb.append(" in ");
                printModelica(rhs,0);
            } else if (name.equals("msim/RANGE")) {
                Dag[] args = DagUtil.getFunctionArguments(d);

                Dag lhs = args[0];
                Dag rhs = args[1];

                printModelica(lhs,0);
                _sb.append(":");
                printModelica(rhs,0);
            } else if (name.equals("msim/FOR")) {
                Dag[] args = DagUtil.getFunctionArguments(d);

                Dag range = args[0];
                Dag body = args[1];

                _sb.append("for ");
                printModelica(range,0);
                _sb.append(" loop ");
                printModelica(body,0);
                // Same terminator rule as WHEN; args[1] is the body.
                if (!DagUtil.isFunctionNamed(args[1], "msim/SEQ")) {
                    _sb.append(";");
                }
                _sb.append(" end for");
            } else if (name.equals("msim/ALGORITHM")) {
                // algorithm sections are not printed
            } else if (name.equals("msim/CONNECT")) {
                _sb.append("connect(");
                Dag[] args = DagUtil.getFunctionArguments(d);
                for (int i=0; i<args.length; ++i) {
                    if (i>0) {
                        _sb.append(", ");
                    }
                    // Connector arguments print at PREC_PROD, so a sum inside a connect argument
                    // gets parentheses.
                    printModelica(args[i], PREC_PROD);
                }
                _sb.append(")");
            } else {
                Dag funcDag = d.getChild(0);
                // Only a plain name head can be renamed; other heads print as they are.
                if (DagUtil.isName(funcDag)) {
                    String funcName = funcDag.getData();
                    // Maple's two-argument arctan corresponds to atan2, so it is rewritten before
                    // the lookup: arctan(y, x) prints atan2(y,x).
                    if (funcName.equals("arctan") &&
                        DagUtil.getFunctionArguments(d).length > 1) {
                        funcName = "arctan2";
                    }
                    String nname = _straightMapping.get(funcName);
                    if (nname != null) {
                        // The mapped name replaces the head for printing only; d itself is not
                        // changed.
                        funcDag = DagUtil.createNameDag(nname);
                    }
                }
                Dag[] args = DagUtil.getFunctionArguments(d);

                // when calling a function where args are separated by commas
                // we need to give the args to that function a precedence
                // high enough that the sub-expressions which need to be
                // parenthesized (like sums) actually are.
                int argp = PREC_COMMA;

                if (args.length == 0) {
                    // function does not take any args
                    argp = PREC_ATOMIC;
                }

                // The head prints at PREC_ATOMIC, so a head that is an operator expression is
                // parenthesized.
                printModelica(funcDag, PREC_ATOMIC);

                _sb.append("(");
                for (int i=0; i<args.length; ++i) {
                    if (i>0) {
                        _sb.append(",");
                    }
                    printModelica(args[i], argp);
                }
                _sb.append(")");
            }
        } else if (d.getType() == 10) {
            // arrayindex
            printModelica(d.getChild(0), PREC_PROD);
            // The base prints at PREC_PROD, which wraps sums, and the index at PREC_ATOMIC, which
            // wraps any operator: base a+b with index i+1 prints (a+b)[(i+1)].
            _sb.append("[");
            printModelica(d.getChild(1), PREC_ATOMIC);
            _sb.append("]");
        } else if (DagUtil.isName(d)) {
            String name = d.getData();

            String prefix = "_msim_";

            // _msim_x prints as x; other names print unchanged.
            if (name.startsWith(prefix)) {
                // drop the _msim_ prefix
                name = name.substring(prefix.length());
            }

            _sb.append(name);
        } else if (DagUtil.isEquation(d)) {
            // precedence is a bit fuzzy here
            boolean paren = precedence(prec, PREC_EQ);
            // Both sides use PREC_EQ, and the whole equation is wrapped only when the context is
            // above 30, such as an operand of a relation or a sum.
            Dag lhs = d.getChild(0);
            Dag rhs = d.getChild(1);
            open(paren);
            printModelica(lhs, PREC_EQ);
            _sb.append("=");
            printModelica(rhs, PREC_EQ);
            close(paren);
        } else if (d.getType() == 23 ||
                   d.getType() == 22 ||
                   d.getType() == 21) {
            // relations
            boolean paren = precedence(prec, PREC_LESS);
            // Operands at PREC_LESS print arithmetic bare but wrap an equation or a boolean
            // and/or, so a+b<c stays as it is.
            Dag lop = d.getChild(0);
            Dag rop = d.getChild(1);
            open(paren);
            printModelica(lop, PREC_LESS);
            if (d.getType() == 23) {
                _sb.append("<");
            } else if (d.getType() == 22) {
                _sb.append("<=");
            } else if (d.getType() == 21) {
                _sb.append("<>");
            }
            printModelica(rop, PREC_LESS);
            close(paren);
        } else if (DagUtil.isSum(d)) {
            boolean paren = precedence(prec, PREC_SUM);
            open(paren);
            // Children alternate term and coefficient, so index i is a term and i+1 is its
            // coefficient.
            for (int i=0; i<d.getLength(); i+=2) {
                Dag coefficientDag = d.getChild(i+1);
                boolean positive = DagUtil.isPositive(coefficientDag);
                boolean one = DagUtil.isOne(coefficientDag);
                boolean minusOne = DagUtil.isMinusOne(coefficientDag);
                Dag term = d.getChild(i);

                // '+' is written only between terms with a positive coefficient and a term that is
                // not negative. Otherwise the separator comes from the '-' or the lPrint text that
                // follows.
                if (i>0 && DagUtil.isPositive(coefficientDag) && !DagUtil.isNegative(term)) {
                    _sb.append("+");
                }

                // A coefficient of 1 prints nothing, and -1 prints only '-'. Any other coefficient
                // is printed with '*': coefficient 3 on x gives 3*x, and -1 on x gives -x.
                if ( (positive && !one) || (!positive && !minusOne) ) {
                    printModelica(coefficientDag, 0);
                    _sb.append("*");
                } else if (minusOne) {
                    _sb.append("-");
                }

                if (DagUtil.isNegative(term) ) {
                    // negative terms are printed with lPrint
                    _sb.append(DagBuilder.lPrint(term, _lpoptions));
                } else {
                    // With coefficient 1 the term sits directly in the sum and needs only
                    // PREC_SUM. After a coefficient and '*' it is a factor, so a sum term with
                    // coefficient 3 prints 3*(a+b).
                    printModelica(term, one ? PREC_SUM : PREC_PROD);
                }
            }
            close(paren);
        } else if (DagUtil.isProd(d)) {
            boolean paren = precedence(prec, PREC_PROD);
            open(paren);
            // Children alternate base and exponent, with '*' between factors.
            for (int i=0; i<d.getLength(); i+=2) {
                if (i>0) {
                    _sb.append("*");
                }
                Dag exponentDag = d.getChild(i+1);
                boolean positive = DagUtil.isPositive(exponentDag);
                boolean one = DagUtil.isOne(exponentDag);
                Dag expression = d.getChild(i);
                // Bases print at PREC_POW, so a sum base becomes (a+b)^2 and a negative number
                // base is wrapped too.
                printModelica(expression, PREC_POW);
                // Exponent 1 prints the base alone, and a positive exponent follows ^ directly. A
                // non-positive one is wrapped: x with exponent -2 gives x^(-2).
                if ( positive && !one ) {
                    // x^2
                    _sb.append("^");
                    printModelica(exponentDag, PREC_ATOMIC);
                } else if ( !positive ) {
                    // x^(-2)
                    _sb.append("^(");
                    printModelica(exponentDag, 0);
                    _sb.append(")");
                }
            }
            close(paren);
        } else if (d.getType() == 13) {
            // Children are joined by ^, each at PREC_ATOMIC so any operator operand is
            // parenthesized. The whole chain is wrapped when the context is above PREC_POW.
            boolean paren = precedence(prec, PREC_POW);
            open(paren);
            for (int i=0; i<d.getLength(); ++i) {
                if (i>0) {
                    _sb.append("^");
                }
                Dag e = d.getChild(i);
                printModelica(e, PREC_ATOMIC);
            }
            close(paren);
        } else if (DagUtil.isNegative(d)) {
            // Any context above 0 wraps a negative value, such as an msim/ADD operand or a power
            // base.
            boolean paren = precedence(prec, 0);
            open(paren);
            _sb.append(DagBuilder.lPrint(d, _lpoptions));
            close(paren);
        } else if (DagUtil.isRational(d)) {
            // A rational is wrapped only above PREC_PROD, for instance as a power base or as a
            // divisor.
            boolean paren = precedence(prec, PREC_PROD);
            open(paren);
            _sb.append(DagBuilder.lPrint(d, _lpoptions));
            close(paren);
        } else if (d.getType() == 29 || d.getType() == 30) {
            boolean paren = false;
            // Type 30 is wrapped in any context above 0, while type 29 never is; both print their
            // children comma-separated at level 0.
            if (d.getType() == 30) {
                paren = precedence(prec, 0);
            }
            open(paren);
            for (int i=0; i<d.getLength(); ++i) {
                if (i != 0) {
                    _sb.append(", ");
                }
                printModelica(d.getChild(i),0);
            }
            close(paren);
        } else {
            // Node kinds not handled above fall back to lPrint text.
            _sb.append(DagBuilder.lPrint(d, _lpoptions));
        }
    }

    /**
     * Returns true when parentheses are needed: when the context binds tighter than op or, with
     * includeEqual false, also when it binds equally. With top 100 and op 50 it gives true; with
     * top 50 and op 50, only the false form gives true.
     */
    private boolean precedence(int top, int op, boolean includeEqual) {
        if (top > op) {
            return true;
        } else if (!includeEqual && top == op) {
            return true;
        }
        return false;
    }

    /**
     * Include parens if the top precedence level is higher than the operator.
     */
    private boolean precedence(int top, int op) {
        return precedence(top, op, true);
    }

    /**
     * open and close must get the same flag so that parentheses stay balanced; the MUL minus case
     * sets paren and calls open again before close.
     */
    private void open(boolean paren) {
        if (paren) {
            _sb.append("(");
        }
    }

    private void close(boolean paren) {
        if (paren) {
            _sb.append(")");
        }
    }

    public static void main(String[] args) {
    }
}
