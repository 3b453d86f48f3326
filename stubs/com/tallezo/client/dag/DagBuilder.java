// Stand-in for the framework's expression tree reader and writer: the one-line text form
// (lPrint) and a stored form of this stand-in's own plain design (createDotm / create).
package com.tallezo.client.dag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

/**
 * Stored form: each node is written as "type,childCount,dataLength,hasAttributes;" followed by
 * dataLength characters of data (dataLength -1 for no data), then its attributes node when
 * hasAttributes is 1, then its children.
 */
public class DagBuilder {

    private static final WmiLPrintOptions DEFAULT_OPTIONS = new WmiLPrintOptions();

    // ---------------------------------------------------------------- stored form

    public static String createDotm(Dag dag) {
        StringBuffer buffer = new StringBuffer();
        writeDotm(buffer, dag);
        return buffer.toString();
    }

    public static void writeDotm(StringBuffer buffer, Dag dag) {
        String data = dag.getData();
        Dag attributes = dag.getAttributes();
        buffer.append(dag.getType()).append(',').append(dag.getLength()).append(',')
                .append(data == null ? -1 : data.length()).append(',').append(attributes != null ? 1 : 0).append(';');
        if (data != null) {
            buffer.append(data);
        }
        if (attributes != null) {
            writeDotm(buffer, attributes);
        }
        for (int i = 0; i < dag.getLength(); i++) {
            writeDotm(buffer, dag.getChild(i));
        }
    }

    public static Dag create(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] block = new byte[8192];
        int count;
        while ((count = input.read(block)) > 0) {
            bytes.write(block, 0, count);
        }
        return createDag(bytes.toByteArray());
    }

    public static Dag createDag(byte[] content) throws IOException {
        return createDag(new String(content, StandardCharsets.UTF_8));
    }

    public static Dag createDag(String text) throws IOException {
        int[] position = new int[] { 0 };
        Dag result = read(text, position);
        if (!text.substring(position[0]).trim().isEmpty()) {
            throw new IOException("unexpected text after the expression at " + position[0]);
        }
        return result;
    }

    /** Reading keeps no state from one tree to the next, so there is nothing to clear. */
    public static void reset() {
    }

    private static Dag read(String text, int[] position) throws IOException {
        try {
            int end = text.indexOf(';', position[0]);
            if (end < 0) {
                throw new IOException("truncated expression at " + position[0]);
            }
            String[] header = text.substring(position[0], end).trim().split(",");
            int type = Integer.parseInt(header[0]);
            int length = Integer.parseInt(header[1]);
            int dataLength = Integer.parseInt(header[2]);
            boolean hasAttributes = "1".equals(header[3]);
            position[0] = end + 1;
            String data = null;
            if (dataLength >= 0) {
                data = text.substring(position[0], position[0] + dataLength);
                position[0] += dataLength;
            }
            Dag attributes = hasAttributes ? read(text, position) : null;
            Dag[] children = new Dag[length];
            for (int i = 0; i < length; i++) {
                children[i] = read(text, position);
            }
            Dag result = Dag.createDag(type, children, data, false);
            if (attributes != null) {
                ((BranchDag) result).setAttributes(attributes);
            }
            return result;
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            throw new IOException("malformed expression at " + position[0], e);
        }
    }

    // ---------------------------------------------------------------- normal form

    /** A copy in which hardware floats are turned into decimal floats. */
    public static Dag normalize(Dag dag) {
        if (dag == null) {
            return null;
        }
        if (dag.getType() == 5) {
            double value = DagUtil.parseDouble(dag);
            return Double.isNaN(value) ? dag : DagUtil.createDoubleDag(value);
        }
        if (dag.getLength() == 0) {
            return dag;
        }
        Dag[] children = dag.getChildrenAsArray();
        boolean changed = false;
        for (int i = 0; i < children.length; i++) {
            Dag child = normalize(children[i]);
            changed |= child != children[i];
            children[i] = child;
        }
        if (!changed) {
            return dag;
        }
        Dag result = Dag.createDag(dag.getType(), children, dag.getData(), false);
        if (dag.getAttributes() != null) {
            ((BranchDag) result).setAttributes(dag.getAttributes());
        }
        return result;
    }

    // ---------------------------------------------------------------- one-line text form

    public static String lPrint(Dag dag) {
        return lPrint(dag, DEFAULT_OPTIONS);
    }

    public static String lPrint(Dag dag, WmiLPrintOptions options) {
        StringBuilder out = new StringBuilder();
        print(dag, options == null ? DEFAULT_OPTIONS : options, 0, out);
        return out.toString();
    }

    private static final int P_SEQ = 0, P_REL = 1, P_OR = 2, P_AND = 3, P_NOT = 4, P_RANGE = 5,
            P_SUM = 6, P_PROD = 7, P_POW = 8, P_ATOM = 9;

    private static int precedence(Dag dag) {
        switch (dag.getType()) {
            case 1:
            case 3:
                return P_SUM;
            case 4:
                return DagUtil.isNegative(dag) ? P_SUM : P_ATOM;
            case 13:
                return P_POW;
            case 14:
                return P_PROD;
            case 16:
                return P_SUM;
            case 20:
            case 21:
            case 22:
            case 23:
                return P_REL;
            case 24:
                return P_AND;
            case 25:
                return P_NOT;
            case 26:
                return P_OR;
            case 29:
                return P_SEQ;
            case 35:
                return P_RANGE;
            default:
                return P_ATOM;
        }
    }

    private static void print(Dag dag, WmiLPrintOptions options, int context, StringBuilder out) {
        if (dag == null) {
            return;
        }
        boolean parens = precedence(dag) < context || (context > P_SEQ && dag.getType() == 29);
        if (parens) {
            out.append('(');
        }
        switch (dag.getType()) {
            case 1:
            case 2:
            case 5:
                out.append(dag.getData());
                break;
            case 3:
                print(dag.getChild(0), options, P_POW, out);
                out.append('/');
                print(dag.getChild(1), options, P_POW, out);
                break;
            case 4:
                printFloat(dag, options, out);
                break;
            case 7:
                printString(dag.getData(), options, out);
                break;
            case 8:
                printName(dag.getData(), out);
                break;
            case 9:
                printJoined(dag, ":-", P_ATOM, options, out);
                break;
            case 10:
                print(dag.getChild(0), options, P_ATOM, out);
                out.append('[');
                print(dag.getChild(1), options, P_SEQ, out);
                out.append(']');
                break;
            case 13:
                print(dag.getChild(0), options, P_ATOM, out);
                out.append('^');
                print(dag.getChild(1), options, P_ATOM, out);
                break;
            case 14:
                printProduct(dag, options, out);
                break;
            case 16:
                printSum(dag, options, out);
                break;
            case 18:
                print(dag.getChild(0), options, P_ATOM, out);
                out.append('(');
                print(dag.getChild(1), options, P_SEQ, out);
                out.append(')');
                break;
            case 19:
                out.append('\'');
                print(dag.getChild(0), options, P_SEQ, out);
                out.append('\'');
                break;
            case 20:
                printJoined(dag, " = ", P_REL + 1, options, out);
                break;
            case 21:
                printJoined(dag, " <> ", P_REL + 1, options, out);
                break;
            case 22:
                printJoined(dag, " <= ", P_REL + 1, options, out);
                break;
            case 23:
                printJoined(dag, " < ", P_REL + 1, options, out);
                break;
            case 24:
                printJoined(dag, " and ", P_AND + 1, options, out);
                break;
            case 25:
                out.append("not ");
                print(dag.getChild(0), options, P_NOT, out);
                break;
            case 26:
                printJoined(dag, " or ", P_OR + 1, options, out);
                break;
            case 29:
                printJoined(dag, ", ", P_SEQ + 1, options, out);
                break;
            case 30:
                out.append('[');
                printJoined(dag, ", ", P_SEQ + 1, options, out);
                out.append(']');
                break;
            case 35:
                printJoined(dag, " .. ", P_RANGE + 1, options, out);
                break;
            case 36:
                out.append('{');
                printJoined(dag, ", ", P_SEQ + 1, options, out);
                out.append('}');
                break;
            case 38:
                printRtable((RtableDag) dag, options, out);
                break;
            case 61:
                out.append("table([");
                for (int i = 0; i + 1 < dag.getLength(); i += 3) {
                    if (i > 0) {
                        out.append(", ");
                    }
                    print(dag.getChild(i), options, P_REL + 1, out);
                    out.append(" = ");
                    print(dag.getChild(i + 1), options, P_REL + 1, out);
                }
                out.append("])");
                break;
            default:
                out.append("DAG").append(dag.getType()).append('(');
                if (dag.getData() != null) {
                    printString(dag.getData(), options, out);
                    if (dag.getLength() > 0) {
                        out.append(", ");
                    }
                }
                printJoined(dag, ", ", P_SEQ + 1, options, out);
                out.append(')');
                break;
        }
        if (parens) {
            out.append(')');
        }
    }

    private static void printJoined(Dag dag, String separator, int context, WmiLPrintOptions options, StringBuilder out) {
        for (int i = 0; i < dag.getLength(); i++) {
            if (i > 0) {
                out.append(separator);
            }
            print(dag.getChild(i), options, context, out);
        }
    }

    private static void printFloat(Dag dag, WmiLPrintOptions options, StringBuilder out) {
        Dag mantissa = dag.getChild(0);
        Dag exponent = dag.getChild(1);
        if (!DagUtil.isInt(mantissa) || !DagUtil.isInt(exponent)) {
            out.append("Float(");
            printJoined(dag, ", ", P_SEQ + 1, options, out);
            out.append(')');
            return;
        }
        BigDecimal value = new BigDecimal(new BigInteger(mantissa.getData()), -DagUtil.parseInt(exponent));
        int magnitude = value.precision() - value.scale() - 1;
        String text;
        if (magnitude < -5 || magnitude > 15) {
            String digits = value.stripTrailingZeros().unscaledValue().abs().toString();
            text = (value.signum() < 0 ? "-" : "") + digits.charAt(0) + "."
                    + (digits.length() > 1 ? digits.substring(1) : "0") + "e" + magnitude;
        } else {
            text = value.toPlainString();
            if (text.indexOf('.') < 0) {
                text = text + ".";
            }
        }
        out.append(text);
    }

    private static void printString(String text, WmiLPrintOptions options, StringBuilder out) {
        if (text == null) {
            text = "";
        }
        if (options.getDropStringQuotes()) {
            out.append(text);
            return;
        }
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (options.getEscapeResult() && c == '\n') {
                out.append("\\n");
            } else if (options.getEscapeResult() && c == '\t') {
                out.append("\\t");
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }

    private static void printName(String name, StringBuilder out) {
        if (name == null) {
            name = "";
        }
        boolean plain = name.length() > 0 && (Character.isLetter(name.charAt(0)) || name.charAt(0) == '_');
        for (int i = 0; plain && i < name.length(); i++) {
            char c = name.charAt(i);
            plain = Character.isLetterOrDigit(c) || c == '_' || c == '~';
        }
        if (plain) {
            out.append(name);
        } else {
            out.append('`').append(name.replace("`", "``")).append('`');
        }
    }

    private static void printSum(Dag dag, WmiLPrintOptions options, StringBuilder out) {
        for (int i = 0; i + 1 < dag.getLength(); i += 2) {
            Dag term = dag.getChild(i);
            Dag coefficient = dag.getChild(i + 1);
            boolean negative = DagUtil.isNegative(coefficient);
            if (i > 0) {
                out.append(negative ? " - " : " + ");
            } else if (negative) {
                out.append('-');
            }
            Dag magnitude = negative ? negate(coefficient) : coefficient;
            if (DagUtil.isOne(term)) {
                print(magnitude, options, P_PROD, out);
            } else {
                if (!DagUtil.isOne(magnitude)) {
                    print(magnitude, options, P_PROD + 1, out);
                    out.append('*');
                }
                print(term, options, P_SUM + 1, out);
            }
        }
    }

    private static void printProduct(Dag dag, WmiLPrintOptions options, StringBuilder out) {
        boolean first = true;
        for (int i = 0; i + 1 < dag.getLength(); i += 2) {
            Dag factor = dag.getChild(i);
            Dag exponent = dag.getChild(i + 1);
            boolean divide = DagUtil.isNegative(exponent);
            if (first) {
                if (divide) {
                    out.append("1/");
                }
            } else {
                out.append(divide ? "/" : "*");
            }
            first = false;
            Dag power = divide ? negate(exponent) : exponent;
            print(factor, options, DagUtil.isOne(power) ? P_PROD + 1 : P_ATOM, out);
            if (!DagUtil.isOne(power)) {
                out.append('^');
                print(power, options, P_ATOM, out);
            }
        }
    }

    private static Dag negate(Dag number) {
        if (DagUtil.isInt(number)) {
            return DagUtil.createIntDag(-DagUtil.parseLong(number));
        }
        if (DagUtil.isRational(number)) {
            return DagUtil.createRationalDag(negate(number.getChild(0)), number.getChild(1));
        }
        if (number.getType() == 4) {
            return Dag.createDag(4, new Dag[] { negate(number.getChild(0)), number.getChild(1) }, null, false);
        }
        return DagUtil.createDoubleDag(-DagUtil.parseDouble(number));
    }

    private static void printRtable(RtableDag table, WmiLPrintOptions options, StringBuilder out) {
        RtableData data = table.getTableData();
        int[] dimensions = data.getDimensions();
        if (dimensions.length == 2) {
            out.append("Matrix([");
            for (int row = 0; row < dimensions[0]; row++) {
                out.append(row > 0 ? ", [" : "[");
                for (int column = 0; column < dimensions[1]; column++) {
                    if (column > 0) {
                        out.append(", ");
                    }
                    print(data.getDagAt(row, column), options, P_SEQ + 1, out);
                }
                out.append(']');
            }
            out.append("])");
        } else {
            int count = 1;
            for (int dimension : dimensions) {
                count *= dimension;
            }
            out.append("Array([");
            for (int i = 0; i < count; i++) {
                if (i > 0) {
                    out.append(", ");
                }
                print(data.getDagAt(i), options, P_SEQ + 1, out);
            }
            out.append("])");
        }
    }
}
