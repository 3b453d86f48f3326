package com.tallezo.visualmodeling.components;

import static org.junit.Assert.assertEquals;

import com.tallezo.client.dag.DagUtil;

import org.junit.Test;

/**
 * Marking the MathML entities of a string dag writes each character that has an entity name as
 * that name in braces.
 */
public class VmFrameWindowTest {

    @Test
    public void everyEntityCharacterOfAStringIsMarked() {
        VmFrameWindow window = new VmFrameWindow() {
            public String getWindowTitle() {
                return "test";
            }
        };
        try {
            assertEquals("{alpha}+{beta}*{infin}", window.markEntities(DagUtil.createStringDag("\u03B1+\u03B2*\u221E")).getData());
        } finally {
            window.dispose();
        }
    }
}
