package com.tallezo.visualmodeling.plot;

import com.tallezo.visualmodeling.model.VmDocumentModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Configuration of one plot window shown after a simulation: a named grid of plots, held row by
 * row, and whether the window is displayed.
 */
public class WindowConfig implements Iterable<PlotConfig> {

    protected VmDocumentModel _document;
    protected List<List<PlotConfig>> _rows = new ArrayList<List<PlotConfig>>();
    private String _windowName = "";
    private boolean _displayWindow = true;

    public WindowConfig(VmDocumentModel document) {
        _document = document;
    }

    public VmDocumentModel getDocument() {
        return _document;
    }

    public String getWindowName() {
        return _windowName;
    }

    public void setWindowName(String name) {
        // A null name is stored as "", so createXml always writes a name attribute and never the
        // text "null".
        _windowName = (name == null) ? "" : name;
    }

    public boolean getDisplayWindowState() {
        return _displayWindow;
    }

    public void setDisplayWindowState(boolean display) {
        _displayWindow = display;
    }

    /**
     * Fills the grid before it is shown; a plain window's grid is already complete.
     */
    public void populateLists() {
    }

    public int getRowCount() {
        return _rows.size();
    }

    /**
     * The width of the widest row.
     */
    public int getColCount() {
        int count = 0;
        for (List<PlotConfig> row : _rows) {
            // Rows may differ in length, so the widest row sets the count; null padding cells
            // count towards width.
            count = Math.max(count, row.size());
        }
        return count;
    }

    public List<PlotConfig> getRow(int index) {
        return _rows.get(index);
    }

    public void insertRow(List<PlotConfig> row, int index) {
        _rows.add(index, row);
    }

    /**
     * The plot at the cell, or null if the row is shorter. Rows up to the given one are created
     * (empty) when missing.
     */
    public PlotConfig get(int row, int col) {
        // Even a read grows the grid: get(3, 0) on an empty grid adds four empty rows, and they
        // stay, changing getRowCount.
        while (_rows.size() <= row) {
            _rows.add(new ArrayList<PlotConfig>());
        }
        List<PlotConfig> cells = _rows.get(row);
        // A column past the row's end returns null without lengthening the row.
        return (col < cells.size()) ? cells.get(col) : null;
    }

    /**
     * Puts the plot into the cell, growing the grid as needed.
     */
    public void setPlot(PlotConfig plot, int row, int col) {
        get(row, col);
        List<PlotConfig> cells = _rows.get(row);
        // Gaps are padded with null: placing a plot at column 3 of an empty row gives [null, null,
        // null, plot]. Counting, iteration, display and XML all skip null cells.
        while (cells.size() <= col) {
            cells.add(null);
        }
        cells.set(col, plot);
    }

    /**
     * Replaces the whole grid.
     */
    public void setConfig(List<List<PlotConfig>> rows) {
        // The caller's list is kept as the grid itself, so the caller's later edits to it show up
        // here.
        _rows = (rows == null) ? new ArrayList<List<PlotConfig>>() : rows;
    }

    /**
     * Removes the plot from the grid; rows left empty are dropped.
     */
    public void removeConfig(PlotConfig plot) {
        for (Iterator<List<PlotConfig>> it = _rows.iterator(); it.hasNext();) {
            List<PlotConfig> row = it.next();
            // Only rows emptied by this removal are dropped; rows that were already empty stay.
            // Only the first equal plot in each row is removed.
            if (row.remove(plot) && row.isEmpty()) {
                // Removing through the iterator keeps the row loop valid while it runs.
                it.remove();
            }
        }
    }

    /**
     * The number of plots in the grid.
     */
    public int getConfigCount() {
        int count = 0;
        for (List<PlotConfig> row : _rows) {
            for (PlotConfig plot : row) {
                if (plot != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Iterates over a snapshot of the plots, row by row, so plots may be removed meanwhile.
     */
    public Iterator<PlotConfig> iterator() {
        List<PlotConfig> plots = new ArrayList<PlotConfig>();
        for (List<PlotConfig> row : _rows) {
            for (PlotConfig plot : row) {
                if (plot != null) {
                    plots.add(plot);
                }
            }
        }
        return plots.iterator();
    }

    /**
     * The window as a list of rows of plot commands, e.g. "[[p11, p12], [p21]]", or null when
     * no plot has a command.
     */
    public String getDisplayCommand() {
        StringBuffer buffer = new StringBuffer("[");
        boolean anyPlot = false;
        boolean firstRow = true;
        for (List<PlotConfig> row : _rows) {
            StringBuffer rowBuffer = new StringBuffer();
            for (PlotConfig plot : row) {
                String command = (plot != null) ? plot.getDisplayCommand() : null;
                if (command != null) {
                    if (rowBuffer.length() > 0) {
                        rowBuffer.append(", ");
                    }
                    rowBuffer.append(command);
                }
            }
            // Rows with no command are left out entirely: [[p11, null], [q]] where q has no
            // command gives "[[p11]]".
            if (rowBuffer.length() > 0) {
                if (!firstRow) {
                    buffer.append(", ");
                }
                buffer.append("[").append(rowBuffer).append("]");
                firstRow = false;
                anyPlot = true;
            }
        }
        buffer.append("]");
        // Null rather than "[]" when no row produced output.
        return anyPlot ? buffer.toString() : null;
    }

    /**
     * The "window" element of the display configuration, as read by VmConfigHandler.
     */
    public String createXml() {
        StringBuffer xml = new StringBuffer();
        xml.append("<window name=\"").append(toXMLSafe(_windowName)).append("\" visible=\"")
            .append(_displayWindow).append("\">");
        // Every row is written, even one with no plots left, so row positions survive.
        for (List<PlotConfig> row : _rows) {
            xml.append("<row>");
            for (PlotConfig plot : row) {
                if (plot != null && !plot.isEmpty()) {
                    xml.append(plot.createXML());
                }
            }
            xml.append("</row>");
        }
        xml.append("</window>");
        return xml.toString();
    }

    private static String toXMLSafe(String text) {
        // The ampersand is replaced first; otherwise the ampersands of the entities added
        // afterwards would be escaped again.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The window of the document's probed variables: one plot per variable, laid out over a
     * number of columns. Its grid is rebuilt by populateLists.
     */
    public static class DefaultWindowConfig extends WindowConfig {

        private int _columnCount = 2;

        public DefaultWindowConfig(VmDocumentModel document) {
            super(document);
            // Without loaded resources the name stays "".
            if (ConfigUtils.getResources() != null) {
                setWindowName(ConfigUtils.getResource("Default_Window_Name"));
            }
        }

        public void setColumnCount(int count) {
            // Values below 1 become 1. With 0, every variable would start its own row while
            // getColCount reported 0.
            _columnCount = Math.max(1, count);
        }

        @Override
        public int getColCount() {
            // Reports the configured width rather than the widest row: three variables over two
            // columns still give 2.
            return _columnCount;
        }

        /**
         * The variables that get a plot.
         */
        protected List<String> getVariableList() {
            // Without a document the list is empty, and so is the grid.
            return (_document != null) ? ConfigUtils.extractProbedVariables(_document) : new ArrayList<String>();
        }

        @Override
        public void populateLists() {
            List<List<PlotConfig>> rows = new ArrayList<List<PlotConfig>>();
            List<String> variables = getVariableList();
            List<PlotConfig> row = null;
            if (variables != null) {
                for (String variable : variables) {
                    // A new row starts when the current one is full: five variables over two
                    // columns give rows of 2, 2 and 1.
                    if (row == null || row.size() >= _columnCount) {
                        row = new ArrayList<PlotConfig>();
                        rows.add(row);
                    }
                    List<String> y1 = new ArrayList<String>();
                    y1.add(variable);
                    PlotConfig plot = new PlotConfig(":-t", y1, new ArrayList<String>(), true, new ArrayList<String>());
                    plot.setTitle(variable);
                    row.add(plot);
                }
            }
            // The previous grid is discarded, including any plots placed with setPlot.
            setConfig(rows);
        }
    }
}
