package com.tallezo.visualmodeling.io.reader;

import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.plot.PlotConfig;
import com.tallezo.visualmodeling.plot.WindowConfig;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sax handler for reading "display" configuration information. This is needed
 * separately from the other readers because "display" resides on the "model"
 * dag. Display configures GUI windows which display results of a simulation.
 * There may be 0 to many display windows, each having one to many rows, having
 * one to many plots.
 * 
 */
public class VmConfigHandler extends DefaultHandler {

    // //
    // results of reading config
    // //
    private ArrayList<WindowConfig> configs;

    // //
    // config state
    // //
    private boolean showDefaultConfig = true;
    /**
     * Two columns are used when the attribute is absent or cannot be parsed.
     */
    private int defaultColumns = 2;

    private VmDocumentModel document;

    public VmConfigHandler(VmDocumentModel document) {
        configs = new ArrayList<WindowConfig>();
        this.document = document;
    }

    /**
     * Get whether configuration information specifies that the GUI should
     * display the default config.
     * 
     * @return True if the default config should be shown.
     */
    public boolean getShowDefaultConfig() {
        return showDefaultConfig;
    }

    /**
     * Get the number of columns the GUI should use to show the window
     * config.
     * 
     * @return Number of columns in the GUI.
     */
    public int getDefaultColumns() {
        return defaultColumns;
    }

    /**
     * Get any window configurations found in the config.
     * 
     * @return The list of window configuration objects.
     */
    public List<WindowConfig> getConfigs() {
        return configs;
    }

    /**
     * Parse errors are swallowed, so malformed input leaves only the configs read before the
     * error.
     */
    @Override
    public void error(SAXParseException e) throws SAXException {
        // ignore errors
    }

    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        // ignore errors
    }

    /**
     * Build up a window, and add to it.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
        // Elements are expected nested as displays, window, row, plot. Rows and plots attach to
        // the most recent window and row.
        if (qName.equals("displays")) {
            String showDefault = atts.getValue("showDefaultWindow");
            if (showDefault != null) {
                showDefaultConfig = Boolean.parseBoolean(showDefault);
            }
            String columns = atts.getValue("defaultColumns");
            if (columns != null) {
                try {
                    defaultColumns = Integer.parseInt(columns);
                } catch (NumberFormatException nfe) {
                    // A non-numeric column count falls back to 2 and is logged rather than
                    // stopping the parse.
                    defaultColumns = 2;
                    WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR,
                            VmConfigHandler.class, nfe.getMessage());
                }
            }
        } else if (qName.equals("window")) {
            String title = atts.getValue("name");
            if (title == null) {
                title = "";
            }
            WindowConfig config = new WindowConfig(document);
            String visible = atts.getValue("visible");
            if (visible != null) {
                config.setDisplayWindowState(Boolean.parseBoolean(visible));
            }
            config.setWindowName(title);
            configs.add(config);
        } else if (qName.equals("row")) {
            // A row before any window makes get(-1) throw IndexOutOfBoundsException.
            WindowConfig config = configs.get(configs.size() - 1);
            // The new row is inserted at the current row count, so it is appended at the end.
            config.insertRow(new ArrayList<PlotConfig>(), config.getRowCount());
        } else if (qName.equals("plot")) {
            String x = atts.getValue("x");
            String y1 = atts.getValue("y1");
            String y2 = atts.getValue("y2");
            String showgrid = atts.getValue("showgrid");
            String extras = atts.getValue("extras");
            // A plot without an x attribute is dropped.
            if (x != null) {
                List<String> y1List = splitList(y1);
                List<String> y2List = splitList(y2);
                List<String> extrasList = splitList(extras);
                // Only the exact lowercase "true" turns the grid on, unlike the case-insensitive
                // Boolean.parseBoolean used for window flags.
                boolean grid = "true".equals(showgrid);
                PlotConfig plot = new PlotConfig(x, y1List, y2List, grid, extrasList);
                String title = atts.getValue("title");
                if (title == null) {
                    title = "";
                }
                plot.setTitle(title);
                WindowConfig config = configs.get(configs.size() - 1);
                // A plot with no open row fails here, since the row index would be -1.
                config.getRow(config.getRowCount() - 1).add(plot);
            }
        } // ignore unknown element
    }

    /**
     * Given a line of variable names separated by commas, split it into a list
     * of variable names.
     * 
     * @param commaSeparatedList
     *        The comma separated list.
     * @return A list of the individual variable names.
     */
    private List<String> splitList(String commaSeparatedList) {
        ArrayList<String> list = new ArrayList<String>();
        if (commaSeparatedList != null) {
            // Empty entries are skipped, so "a,,b" yields [a,b] and null or empty input yields an
            // empty list. No whitespace is trimmed.
            String[] vars = commaSeparatedList.split(",");
            for (String var : vars) {
                if (var != null && var.length() > 0) {
                    list.add(var);
                }
            }
        }
        return list;
    }
}
