package com.tallezo.visualmodeling.plot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A plot title is shown on its Plot inspector button through PlotConfig.toUnicode: character
 * references are decoded, and one left without its closing semicolon at the end is shown as typed.
 * A difference plot's display command plots the first variable less the second.
 */
public class PlotConfigTest {

    @Test(timeout = 10000)
    public void aReferenceWithoutSemicolonAtTheEndOfATitleIsKeptAsTyped() {
        assertEquals("\u03b8 in &#176", PlotConfig.toUnicode("&#952; in &#176"));
    }

    @Test(timeout = 10000)
    public void aDifferencePlotCommandSubtractsTheSecondVariableFromTheFirst() {
        assertEquals("MapleSim:-Plot:-CreatePlotAttribute([[`Main.R1.v`(t)-`Main.R2.v`(t)]] , :-t)",
                new PlotConfig.DifferencePlot("Main.R1.v", "Main.R2.v", true).getDisplayCommand());
    }
}
