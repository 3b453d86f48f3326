// Stand-in for the worksheet's file opening: reads a worksheet file (the form written by
// WmiWorksheetFormatter) into a new worksheet and shows it in a window of its own.
package com.tallezo.worksheet.controller.file;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.exception.WmiParseException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.worksheet.controller.WmiWorksheetViewFactory;
import com.tallezo.worksheet.io.standard.WmiWorksheetParser;
import com.tallezo.worksheet.model.WmiWorksheetModel;
import com.tallezo.worksheet.view.WmiWorksheetView;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

public class WmiWorksheetFileOpen {
    /** The styles every new worksheet starts with. */
    private static final String STANDARD_STYLES =
        "<Worksheet><Styles>"
        + "<Font style=\"Normal\" family=\"Times New Roman\" size=\"12\"/>"
        + "<Font style=\"Text\" family=\"Times New Roman\" size=\"12\"/>"
        + "<Font style=\"Hyperlink\" family=\"Times New Roman\" size=\"12\" underline=\"true\" foreground=\"[0,0,255]\"/>"
        + "<Font style=\"Heading 1\" family=\"Times New Roman\" size=\"18\" bold=\"true\"/>"
        + "<Font style=\"Heading 2\" family=\"Times New Roman\" size=\"16\" bold=\"true\"/>"
        + "<Font style=\"Heading 3\" family=\"Times New Roman\" size=\"14\" bold=\"true\" italic=\"true\"/>"
        + "<Layout style=\"Normal\" alignment=\"left\" spacebelow=\"0\"/>"
        + "<Layout style=\"Heading 1\" alignment=\"left\" spaceabove=\"8\" spacebelow=\"4\"/>"
        + "<Layout style=\"Heading 2\" alignment=\"left\" spaceabove=\"8\" spacebelow=\"2\"/>"
        + "<Layout style=\"Heading 3\" alignment=\"left\" spaceabove=\"0\" spacebelow=\"0\"/>"
        + "</Styles></Worksheet>";

    /** Reads the standard styles into the worksheet through the parser. */
    public static void loadStyleDefinitions(WmiImportParser parser, WmiWorksheetModel model)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {
        try {
            parser.parse(new StringReader(STANDARD_STYLES), model, 0);
        } catch (WmiParseException | WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }
    }

    /** Opens the file in a new worksheet window; returns the worksheet's view, or null. */
    public static WmiMathDocumentView loadFile(File file) {
        try {
            WmiWorksheetModel model = new WmiWorksheetModel();
            WmiModelLock.writeLock(model, true);
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                WmiWorksheetParser parser = new WmiWorksheetParser();
                loadStyleDefinitions(parser, model);
                parser.parse(reader, model, 0);
                model.update(null);
            } catch (IOException | WmiParseException | WmiModelIndexOutOfBoundsException
                    | WmiNoReadAccessException | WmiNoWriteAccessException | WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
                return null;
            } finally {
                WmiModelLock.writeUnlock(model);
            }
            WmiWorksheetView view = new WmiWorksheetView(model, new WmiWorksheetViewFactory());
            JFrame frame = new JFrame(file.getName());
            frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            frame.getContentPane().add(new JScrollPane(view));
            frame.setSize(800, 600);
            frame.setVisible(true);
            return view;
        } finally {
            WmiWorksheetFileLoader.setLoading(false);
        }
    }
}
