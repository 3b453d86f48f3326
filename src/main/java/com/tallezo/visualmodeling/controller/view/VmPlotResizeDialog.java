/*
 * Shows a dialog with width and height fields, pre-filled with the size of the first 2-D plot as
 * drawn in the given document view, plus a button that fills in a size that fits a grid of plots
 * into the visible region. The constructor measures the document first: initPlotCalculations
 * counts table columns and rows and reads the plot size under a read lock, and then the layout is
 * built. okAction parses the fields into _width and _height, and cancelAction zeroes them. A
 * caller reading getPlotWidth and getPlotHeight after the dialog closes therefore sees zero for
 * anything but a successful parse.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.model.WmiModelSearch;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.visualmodeling.components.VmDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialog for choosing a uniform plot width and height
 */
public class VmPlotResizeDialog extends VmDialog {
    private static final long serialVersionUID = -1384869352866914744L;
    private static final WmiModelTag[] TARGET_TAGS = new WmiModelTag[] {
            WmiModelTag.TABLE_COLUMN, WmiModelTag.TABLE_ROW, 
    };
    
    /**
     * Pixels taken off each side of the visible region before that region is split among the
     * plots.
     */
    private static final int WINDOW_SIZE_PADDING = 32;
    
    /**
     * Result size read by the caller, where zero means no resize; it holds the measured plot size
     * until okAction or cancelAction overwrites it.
     */
    private int _width;
    private int _height;
    /**
     * Visible region size minus padding, used only by doScale.
     */
    private int _wndWidth;
    private int _wndHeight;
    /**
     * Counts of all table columns and rows in the whole document, not per table.
     */
    private int _plotCols;
    private int _plotRows;
    
    private JTextField _widthField;
    private JTextField _heightField;

    /**
     * Constructor for the plot resize dialog
     * 
     * @param parent
     *                The parent for the dialog
     * @param view
     *                The document view whose plots are resized
     */
    public VmPlotResizeDialog(Frame parent, WmiMathDocumentView view) {
        super(parent, true);
        
        _width = 0;
        _height = 0;
        
        setTitle("RESIZE_PLOTS_TITLE");
        
        initPlotCalculations(view);
        layoutDialog();
    }

    protected String getResourcePath() {
        return "com.tallezo.visualmodeling.controller.view.resources.View";
    }

    public int getPlotHeight() {
        return _height;
    }
    
    public int getPlotWidth() {
        return _width;
    }
    
    /**
     * Only writes the text fields; _width and _height change only in okAction, cancelAction or
     * initPlotCalculations.
     */
    private void setPlotSize(int width, int height) {
        _widthField.setText(Integer.toString(width));
        _heightField.setText(Integer.toString(height));
    }
    
    private void initPlotCalculations(WmiMathDocumentView view) {
        WmiMathDocumentModel documentModel = (WmiMathDocumentModel)view.getModel();
        
        // Held only for the model search; the unlock in finally runs even if the search throws.
        WmiModelLock.readLock(documentModel, true);
        
        try {
            WmiModelSearch search = WmiModelSearcher.searchDepthFirstForward(
                    documentModel, WmiModelSearcher.matchAnyModelTag(TARGET_TAGS));
            
            _plotRows = 0;
            _plotCols = 0;
            
            for(Iterator i = search.iterator(); i.hasNext(); ) {
                WmiModel elem = (WmiModel) i.next();
                if ( elem.getTag() == WmiModelTag.TABLE_COLUMN ) {
                    _plotCols++;
                } else if ( elem.getTag() == WmiModelTag.TABLE_ROW ) {
                    _plotRows++;
                }
            }
            
            // Only the first 2-D plot in document order is measured; if there is none, or none of
            // its observers is a positioned view of this document view, the fields start at 0.
            WmiModel plot = WmiModelSearcher.findFirstDescendantForward(documentModel, 
                    WmiModelSearcher.matchModelTag(PlotModelTag.PLOT_2D));
            
            if ( plot != null ) {
                // A model can have several views chained as observers, and only the one belonging
                // to this document view gives the size shown on screen.
                for(WmiModelObserver observer = plot.getObserver(); observer != null; observer = observer.getNextObserver()) {
                    if ( observer instanceof WmiPositionedView ) {
                        WmiPositionedView plotView = (WmiPositionedView) observer;
                        
                        if ( plotView.getDocumentView() == view ) {
                            _height = plotView.getHeight();
                            _width = plotView.getWidth();
                            break;
                        }
                    }
                }
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
            WmiModelLock.readUnlock(documentModel);
        }
        
        // Read after the lock is released; a visible region smaller than 32 pixels gives a
        // negative size here.
        Rectangle bounds = view.getVisibleRegion();
        
        _wndHeight = bounds.height - WINDOW_SIZE_PADDING;
        _wndWidth = bounds.width - WINDOW_SIZE_PADDING;
    }
    
    /**
     * Method to register the components with the dialog
     */
    protected void addComponents() {
        Container contentPane = getContentPane();
        contentPane.setLayout(new java.awt.BorderLayout());
        JPanel plotPanel = new JPanel();
        plotPanel.setLayout(new GridBagLayout());
        
        GridBagConstraints gbc = new GridBagConstraints();
        
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        
        gbc.gridx = 0;
        gbc.gridy = 0;
        
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.insets = new Insets(5,5,5,5);
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.EAST;
        
        plotPanel.add(createLabel("PLOT_WIDTH_LABEL"), gbc);
        
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        
        _widthField = new JTextField(20);
        plotPanel.add(_widthField, gbc);
        
        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.anchor = GridBagConstraints.EAST;
        
        plotPanel.add(createLabel("PLOT_HEIGHT_LABEL"), gbc);
        
        gbc.gridx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        
        _heightField = new JTextField(20);
        plotPanel.add(_heightField, gbc);
        
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        gbc.gridy = 2;
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.insets = new Insets(5,5,10,5);
        
        JButton button = createButton("PLOT_SCALE_FIT_LABEL");
        
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                doScale();
            }
        });
        
        plotPanel.add(button, gbc);
        
        contentPane.add(plotPanel, java.awt.BorderLayout.CENTER);
        contentPane.add(createDefaultButtonsPanel(), java.awt.BorderLayout.SOUTH);
        
        // Pre-fills the fields from _width and _height, so initPlotCalculations must have run
        // first, as the constructor ensures.
        setPlotSize(_width, _height);
    }

    /**
     * Splits the padded visible region evenly by the document's row and column counts; for
     * example, a region of 832 by 632 becomes 800 by 600, and with 2 rows and 4 columns the fields
     * become 200 wide and 300 high. A count of zero leaves that side at full size rather than
     * dividing by zero.
     */
    private void doScale() {
        int height = _wndHeight;
        int width = _wndWidth;
        
        if ( _plotRows != 0 ) height /= _plotRows;
        if ( _plotCols != 0 ) width /= _plotCols;
        
        setPlotSize(width, height);
    }

    /**
     * Called when the ok button is hit. Reads the plot width and height from the text fields; invalid numbers
     * reset both to zero.
     */
    protected void okAction() {
        // If the width parses but the height does not, the catch below resets both, so the caller
        // never sees a half-valid size; negative numbers parse and are passed on.
        try {
            _width = Integer.parseInt(_widthField.getText());
            _height = Integer.parseInt(_heightField.getText());
        } catch (NumberFormatException e) {
            _width = _height = 0;
        }

        super.okAction();
    }

    /**
     * Called in the action of the "Cancel" button being pressed. Resets the plot width and height to zero.
     */
    protected void cancelAction() {
        // Zero tells VmPlotResize to make no change.
        _width = _height = 0;
        
        super.cancelAction();
    }
}
