// Stand-in for the engine connection: an error result of an evaluation, as message text and a
// warning level (0 when the message gives no position).
package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;

public class KernelErrorResult {

    public interface FormattedErrorMessage {

        String getText();

        int getWarningLevel();
    }

    /** The parsed result, usable both as a KernelErrorResult and as a FormattedErrorMessage. */
    public static class Formatted extends KernelErrorResult implements FormattedErrorMessage {

        Formatted(String text, int warningLevel) {
            super(text, warningLevel);
        }
    }

    private final String _text;
    private final int _warningLevel;

    KernelErrorResult(String text, int warningLevel) {
        _text = text;
        _warningLevel = warningLevel;
    }

    public static Formatted parseErrorMessage(KernelEvent event) {
        String text = event.getText();
        if (text == null && event.getDag() != null) {
            WmiLPrintOptions options = new WmiLPrintOptions();
            options.setDropStringQuotes(true);
            text = DagBuilder.lPrint(event.getDag(), options);
        }
        return new Formatted(text == null ? "" : text, 0);
    }

    public String getText() {
        return _text;
    }

    public int getWarningLevel() {
        return _warningLevel;
    }
}
