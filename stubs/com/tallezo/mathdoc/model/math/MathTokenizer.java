// Stand-in for the framework's reading of typed text as math: numbers, identifiers and operators.
package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

import java.util.ArrayList;
import java.util.List;

public class MathTokenizer {
    /** A math wrapper holding one token model per token of the text. */
    public static WmiModel tokenize(WmiMathDocumentModel document, WmiMathContext context, String text) {
        List<WmiModel> tokens = new ArrayList<WmiModel>();
        int i = 0;
        int n = text != null ? text.length() : 0;
        while (i < n) {
            char c = text.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i = j;
                continue;
            }
            if (Character.isDigit(c) || (c == '.' && j < n && Character.isDigit(text.charAt(j)))) {
                while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.')) {
                    j++;
                }
                if (j + 1 < n && (text.charAt(j) == 'e' || text.charAt(j) == 'E')
                        && (Character.isDigit(text.charAt(j + 1)) || text.charAt(j + 1) == '-' || text.charAt(j + 1) == '+')) {
                    j += 2;
                    while (j < n && Character.isDigit(text.charAt(j))) {
                        j++;
                    }
                }
                String t = text.substring(i, j);
                tokens.add(new WmiNumericModel(document, t, t, context));
            } else if (Character.isLetter(c) || c == '_') {
                while (j < n && (Character.isLetterOrDigit(text.charAt(j)) || text.charAt(j) == '_')) {
                    j++;
                }
                String t = text.substring(i, j);
                tokens.add(new WmiIdentifierModel(document, t, t, context, j < n && text.charAt(j) == '('));
            } else {
                String t = String.valueOf(c);
                tokens.add(new WmiMathOperatorModel(document, t, t, context));
            }
            i = j;
        }
        WmiMathWrapperModel wrapper = new WmiMathWrapperModel(document);
        wrapper.setChildren(tokens.toArray(new WmiModel[0]));
        return wrapper;
    }
}
