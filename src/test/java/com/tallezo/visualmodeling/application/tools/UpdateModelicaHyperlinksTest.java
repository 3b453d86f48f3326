package com.tallezo.visualmodeling.application.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Only files ending in .mw are rewritten, at any depth under the root given to main.
 */
public class UpdateModelicaHyperlinksTest {

    /**
     * The braced placeholder is plain text and must come through the rewrite unchanged.
     */
    private static final String OLD = "file://{MAPLE_INSTALL_DIR}/toolbox/MapleSim3/help/Modelica/Modelica.html";
    private static final String NEW = "file://{MAPLE_INSTALL_DIR}/toolbox/MapleSim/help/Modelica2.2.1/Modelica.html";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(String path, String text) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void rewritesOldLinksInWorksheetsOnly() throws Exception {
        // Every occurrence in a file is replaced, not just the first.
        File top = write("Help.mw", "<a href=\"" + OLD + "\">x</a> <a href=\"" + OLD + "\">y</a>");
        // Non-ASCII text around the link must keep its UTF-8 bytes.
        File nested = write("sub/deeper/Page.mw", "<p>\u00c9t\u00e9 " + OLD + "</p>");
        File other = write("sub/notes.txt", "<p>" + OLD + "</p>");

        UpdateModelicaHyperlinks.main(new String[] { folder.getRoot().getPath() });

        assertEquals("<a href=\"" + NEW + "\">x</a> <a href=\"" + NEW + "\">y</a>", read(top));
        assertEquals("<p>\u00c9t\u00e9 " + NEW + "</p>", read(nested));
        assertEquals("<p>" + OLD + "</p>", read(other));
    }
}
