// Stand-in for the framework's expression tree helpers: node factories, type predicates and
// number parsing.
package com.tallezo.client.dag;

import java.math.BigDecimal;
import java.math.BigInteger;

public class DagUtil {

    static final String PRINTSLASH = "PRINTSLASH";

    public static Dag createIntDag(long value) {
        return Dag.createDag(value < 0 ? 1 : 2, null, Long.toString(value), false);
    }

    public static Dag createFloatDag(float value) {
        return createFloat(Float.isNaN(value) || Float.isInfinite(value) ? null : Float.toString(value), value);
    }

    public static Dag createDoubleDag(double value) {
        return createFloat(Double.isNaN(value) || Double.isInfinite(value) ? null : Double.toString(value), value);
    }

    private static Dag createFloat(String text, double value) {
        if (text == null) {
            if (Double.isNaN(value)) {
                return Dag.createDag(4, new Dag[] { DagConstants.ONE, createNameDag("undefined") }, null, false);
            }
            return Dag.createDag(4, new Dag[] { value > 0 ? DagConstants.ONE : DagConstants.MINUS_ONE,
                    createNameDag("infinity") }, null, false);
        }
        BigDecimal decimal = new BigDecimal(text);
        return Dag.createDag(4, new Dag[] { createIntDag(decimal.unscaledValue().longValue()),
                createIntDag(-decimal.scale()) }, null, false);
    }

    public static Dag createRationalDag(Dag numerator, Dag denominator) {
        return Dag.createDag(3, new Dag[] { numerator, denominator }, null, false);
    }

    public static Dag createStringDag(String text) {
        return Dag.createDag(7, null, text, false);
    }

    public static Dag createNameDag(String name) {
        return Dag.createDag(8, null, name, false);
    }

    public static Dag createEquationDag(Dag[] sides) {
        return Dag.createDag(20, sides, null, false);
    }

    public static Dag createEquationDag(Dag left, Dag right) {
        return Dag.createDag(20, new Dag[] { left, right }, null, false);
    }

    public static Dag createExpSeqDag(Dag[] children) {
        return Dag.createDag(29, children, null, false);
    }

    public static Dag createListDag() {
        return Dag.createDag(30, null, null, false);
    }

    public static Dag createListDag(Dag[] children) {
        return Dag.createDag(30, children, null, false);
    }

    public static Dag createFunctionDag(String name, Dag[] arguments) {
        return Dag.createDag(18, new Dag[] { createNameDag(name), createExpSeqDag(arguments) }, null, false);
    }

    public static Dag createTableRefDag(Dag table, Dag index) {
        Dag indices = isExpSeq(index) ? index : createExpSeqDag(new Dag[] { index });
        return Dag.createDag(10, new Dag[] { table, indices }, null, false);
    }

    public static Dag[] getFunctionArguments(Dag function) {
        if (isFunction(function) && function.getChild(1) != null) {
            Dag arguments = function.getChild(1);
            return isExpSeq(arguments) ? arguments.getChildrenAsArray() : new Dag[] { arguments };
        }
        return new Dag[0];
    }

    public static Dag unwrapExpSeq(Dag dag) {
        return isExpSeq(dag) && dag.getLength() == 1 ? dag.getChild(0) : dag;
    }

    public static Dag getDisplayDataFromPrintslash(Dag dag) {
        return isFunctionNamed(dag, PRINTSLASH) ? getFunctionArguments(dag)[0] : dag;
    }

    public static Dag getSemanticDataFromPrintslash(Dag dag) {
        if (isFunctionNamed(dag, PRINTSLASH)) {
            Dag[] arguments = getFunctionArguments(dag);
            return arguments[arguments.length > 1 ? 1 : 0];
        }
        return dag;
    }

    private static boolean isType(Dag dag, int type) {
        return dag != null && dag.getType() == type;
    }

    public static boolean isBranchDag(Dag dag) {
        return dag instanceof BranchDag && dag.getLength() > 0;
    }

    public static boolean isInt(Dag dag) {
        return isType(dag, 1) || isType(dag, 2);
    }

    public static boolean isPosInt(Dag dag) {
        return isType(dag, 2) && parseDouble(dag) > 0;
    }

    public static boolean isRational(Dag dag) {
        return isType(dag, 3);
    }

    public static boolean isFloat(Dag dag) {
        return isType(dag, 4) || isType(dag, 5);
    }

    public static boolean isString(Dag dag) {
        return isType(dag, 7);
    }

    public static boolean isName(Dag dag) {
        return isType(dag, 8);
    }

    public static boolean isText(Dag dag) {
        return isString(dag) || isName(dag);
    }

    public static boolean isProd(Dag dag) {
        return isType(dag, 14);
    }

    public static boolean isSum(Dag dag) {
        return isType(dag, 16);
    }

    public static boolean isFunction(Dag dag) {
        return isType(dag, 18);
    }

    public static boolean isEquation(Dag dag) {
        return isType(dag, 20);
    }

    public static boolean isExpSeq(Dag dag) {
        return isType(dag, 29);
    }

    public static boolean isList(Dag dag) {
        return isType(dag, 30);
    }

    public static boolean isNull(Dag dag) {
        return isExpSeq(dag) && dag.getLength() == 0;
    }

    public static boolean isTrue(Dag dag) {
        return isNameNamed(dag, "true");
    }

    public static boolean isNameNamed(Dag dag, String name) {
        return isName(dag) && name != null && name.equals(dag.getData());
    }

    public static boolean isFunctionNamed(Dag dag, String name) {
        return isFunction(dag) && isNameNamed(dag.getChild(0), name);
    }

    public static boolean isNumber(Dag dag) {
        return isInt(dag) || isRational(dag) || (isFloat(dag) && !Double.isNaN(parseDouble(dag)));
    }

    public static boolean isNumeric(Dag dag) {
        return !Double.isNaN(parseDouble(dag));
    }

    public static boolean isNegative(Dag dag) {
        return isNumber(dag) && parseDouble(dag) < 0;
    }

    public static boolean isPositive(Dag dag) {
        return isNumber(dag) && parseDouble(dag) > 0;
    }

    public static boolean isOne(Dag dag) {
        return isNumber(dag) && parseDouble(dag) == 1.0;
    }

    public static boolean isMinusOne(Dag dag) {
        return isNumber(dag) && parseDouble(dag) == -1.0;
    }

    public static int parseInt(Dag dag) {
        return (int) parseLong(dag);
    }

    public static long parseLong(Dag dag) {
        Dag value = unwrapExpSeq(dag);
        if (!isInt(value)) {
            throw new NumberFormatException(value == null ? "null" : DagBuilder.lPrint(value));
        }
        return Long.parseLong(value.getData());
    }

    public static float parseFloat(Dag dag) {
        return (float) parseDouble(dag);
    }

    public static double parseDouble(Dag dag) {
        return parseDouble(dag, false);
    }

    /**
     * The value of a number node, of a Float(m, e) call, of a negated or scaled number, and,
     * when ignoreUnits is set, of the value inside a WithUnits(value, unit) call; NaN otherwise.
     */
    public static double parseDouble(Dag dag, boolean ignoreUnits) {
        Dag value = unwrapExpSeq(dag);
        if (value == null) {
            return Double.NaN;
        }
        switch (value.getType()) {
            case 1:
            case 2:
            case 5:
                try {
                    return value.getData() == null ? Double.NaN : Double.parseDouble(value.getData());
                } catch (NumberFormatException e) {
                    return Double.NaN;
                }
            case 3:
                return parseDouble(value.getChild(0), ignoreUnits) / parseDouble(value.getChild(1), ignoreUnits);
            case 4:
                return parseFloatParts(value.getChild(0), value.getChild(1));
            case 14:
            case 16: {
                if (value.getLength() != 2) {
                    return Double.NaN;
                }
                double base = parseDouble(value.getChild(0), ignoreUnits);
                double factor = parseDouble(value.getChild(1), ignoreUnits);
                return value.getType() == 16 ? base * factor : Math.pow(base, factor);
            }
            case 18: {
                Dag[] arguments = getFunctionArguments(value);
                if (isFunctionNamed(value, "Float") && arguments.length == 2) {
                    return parseFloatParts(arguments[0], arguments[1]);
                }
                if (ignoreUnits && isFunctionNamed(value, "WithUnits") && arguments.length > 0) {
                    return parseDouble(arguments[0], true);
                }
                return Double.NaN;
            }
            default:
                return Double.NaN;
        }
    }

    private static double parseFloatParts(Dag mantissa, Dag exponent) {
        double sign = parseDouble(mantissa);
        if (isNameNamed(exponent, "infinity")) {
            return sign > 0 ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY;
        }
        if (!isInt(mantissa) || !isInt(exponent)) {
            return Double.NaN;
        }
        return new BigDecimal(new BigInteger(mantissa.getData()), -parseInt(exponent)).doubleValue();
    }
}
