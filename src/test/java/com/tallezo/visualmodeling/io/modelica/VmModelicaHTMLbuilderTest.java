package com.tallezo.visualmodeling.io.modelica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Rewriting the links of imported Modelica documentation: links to local files are cut down to
 * the file name, external links are kept.
 */
public class VmModelicaHTMLbuilderTest {

    @Test
    public void secureWebAndFtpLinksAreKept() {
        Map<String, Map<String, String>> mappings = new HashMap<String, Map<String, String>>();
        String html = "<p>See <a href=\"https://www.example.org/docs/guide.html\">the guide</a>"
                + " and <a href=\"ftp://ftp.example.org/pub/data.txt\">the data</a>.</p>";
        assertEquals(html, VmModelicaHTMLbuilder.updateHyperlinks("Lib.Model", html, mappings));
        assertTrue(mappings.isEmpty());
    }

    @Test(timeout = 10000)
    public void valuelessHrefAtTheEndOfATagIsPassedOver() {
        Map<String, Map<String, String>> mappings = new HashMap<String, Map<String, String>>();
        String html = "<p><a name=\"top\" href>Top</a> <img src=\"images/pump.png\"></p>";
        assertEquals("<p><a name=\"top\" href>Top</a> <img src=\"pump.png\"></p>",
                VmModelicaHTMLbuilder.updateHyperlinks("Lib.Model", html, mappings));
    }
}
