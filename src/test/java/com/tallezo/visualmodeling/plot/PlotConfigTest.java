package com.tallezo.visualmodeling.plot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A plot title is shown on its Plot inspector button through PlotConfig.toUnicode: character
 * references are decoded, and one left without its closing semicolon at the end is shown as typed.
 */
public class PlotConfigTest {

    /**
     * The timeout turns a hang on the unterminated reference into a failure.
     */
    @Test(timeout = 10000)
    public void aReferenceWithoutSemicolonAtTheEndOfATitleIsKeptAsTyped() {
        // "&#952;" becomes theta. "&#176" at the end has no semicolon, so it stays as typed.
        assertEquals("\u03b8 in &#176", PlotConfig.toUnicode("&#952; in &#176"));
    }
}
