// Stand-in for the framework's options of the one-line text form printer.
package com.tallezo.client.dag;

public class WmiLPrintOptions {

    private boolean _dropStringQuotes = false;
    private boolean _escapeResult = false;

    public WmiLPrintOptions() {
    }

    public void setDropStringQuotes(boolean drop) {
        _dropStringQuotes = drop;
    }

    public void setEscapeResult(boolean escape) {
        _escapeResult = escape;
    }

    /** The text form printed here is always one line. */
    public void setInLineIfPossible(boolean inLine) {
    }

    boolean getDropStringQuotes() {
        return _dropStringQuotes;
    }

    boolean getEscapeResult() {
        return _escapeResult;
    }
}
