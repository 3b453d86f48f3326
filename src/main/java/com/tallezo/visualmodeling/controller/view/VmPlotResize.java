/*
 * Lets the user pick one width and height, applies it to every 2-D plot in the document model,
 * then widens the tables that hold them. doCommand takes the document view from the event source.
 * doResize finds the enclosing Frame, shows VmPlotResizeDialog and reads its width and height once
 * setVisible returns. When both are positive it edits the model under a write lock in two
 * depth-first passes, one over plots and table columns and one over tables, then finishes with a
 * model update.
 */
package com.tallezo.visualmodeling.controller.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearch;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.util.Iterator;

/**
 * Resizes all 2-D plots in the document to a uniform size
 */
public class VmPlotResize extends VmViewCommand {

    private static final long serialVersionUID = 2617453011629475590L;

    /**
     * Plots and table columns are matched together so that a single depth-first pass can both
     * resize plots and sum column widths.
     */
    private static final WmiModelTag[] TARGET_TAGS = new WmiModelTag[] {
            PlotModelTag.PLOT_2D,
            WmiModelTag.TABLE_COLUMN,
    };
    
    public VmPlotResize() {
        super("View.PlotResize");
    }

    /**
     * Sources that are not a WmiView are ignored, and no dialog is shown.
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Object source = evt.getSource();
        WmiView view;
        if (source instanceof WmiView) {
            view = (WmiView) source;
            doResize(view.getDocumentView());
        }
    }

    public boolean isEnabled(WmiView view) {
        return true;
    }

    /**
     * Do the Resizing
     * 
     * @param view
     *                The view being operated on
     */
    private void doResize(WmiMathDocumentView view) {        
        Frame owner = null;
        Container parent = view;
        
        // Walks up the AWT container chain so the dialog gets the nearest Frame as its owner;
        // owner stays null when the view has no Frame ancestor.
        while( parent != null ) {
            if ( parent instanceof Frame ) {
                owner = (Frame) parent;
                break;
            }
            
            parent = parent.getParent();
        }
        
        VmPlotResizeDialog dialog = new VmPlotResizeDialog(owner, view);
        dialog.setVisible(true);
        
        int plotHeight = dialog.getPlotHeight();
        int plotWidth = dialog.getPlotWidth();
        
        final int SPACING = 10;
        
        // Cancel, unparsable input, and zero or negative values all fail this test, so the
        // document is left untouched.
        if ( plotHeight > 0 && plotWidth > 0 ) {
            WmiMathDocumentModel documentModel = (WmiMathDocumentModel) view.getModel();
            
            // The lock is released in the finally block below, so an access exception cannot leave
            // the model locked.
            WmiModelLock.writeLock(documentModel, true);
            
            try {
                WmiModelSearch search = WmiModelSearcher.searchDepthFirstForward(documentModel, 
                        WmiModelSearcher.matchAnyModelTag(TARGET_TAGS));
                
                int totalWidth = 0;
                
                for(Iterator iter = search.iterator(); iter.hasNext(); ) {
                    WmiModel target = (WmiModel) iter.next();
                    
                    if ( target.getTag() == PlotModelTag.PLOT_2D ) {
                        target.addAttribute("height", plotHeight);
                        target.addAttribute("width", plotWidth);
                    } else if ( target.getTag() == WmiModelTag.TABLE_COLUMN ) {
                        target.addAttribute("weight", 100);
                        // Every table column adds one plot width plus spacing, whether or not it
                        // holds a plot; for example, three columns at width 300 give 930.
                        totalWidth += plotWidth + SPACING;
                    }
                }
                // Divides the sum by the font DPI scale factor; with a factor of 1.25 the 930
                // above becomes 744, and the int cast truncates toward zero.
                totalWidth = (int) (1.0F / WmiFontResolver.DPI_SCALE_FACTOR * totalWidth);

                search = WmiModelSearcher.searchDepthFirstForward(documentModel, 
                        WmiModelSearcher.matchModelTag(WmiModelTag.TABLE));

                for(Iterator iter = search.iterator(); iter.hasNext(); ) {
                    WmiModel target = (WmiModel) iter.next();
                    
                    // Every table in the document gets the same width, stored as a string, while
                    // plot sizes are stored as ints.
                    target.addAttribute("width", Integer.toString(totalWidth));
                }
                
                // Applies the attribute changes while the write lock is still held.
                documentModel.update(null);
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoWriteAccessException e) {
                WmiErrorLog.log(e);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                WmiModelLock.writeUnlock(documentModel);
            }
        }
    }
}
