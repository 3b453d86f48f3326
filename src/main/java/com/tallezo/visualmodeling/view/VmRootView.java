/*
 * Shows a single child view, the view of the active model picked from the navigation toolbar and
 * the document's active layer, scaled by the document zoom and drawn over a watermark that names
 * the library, subsystem or class being edited. updateView finds the active model under a read
 * lock and then walks that model's observers for a positioned view of this document; on layer 2 it
 * also queues a parameter table rebuild on the Swing event thread. layoutView then copies the
 * active view's size and sets the zoom, watermark and immutable flag, so it depends on updateView
 * having run first. Hit testing returns the active view for any point, and when there is no active
 * view, layout and drawing queue event-thread tasks that reset the toolbar's component path.
 */
package com.tallezo.visualmodeling.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiTextLayout;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.WmiConsoleLog;
import com.tallezo.visualmodeling.components.VmNavigationToolbar;
import com.tallezo.visualmodeling.controller.palettes.VmEditClass;
import com.tallezo.visualmodeling.model.VmCanvasModel;
import com.tallezo.visualmodeling.model.VmParameterTableModel;
import com.tallezo.visualmodeling.model.VmSubmodel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import javax.swing.SwingUtilities;

/**
 * Root view that displays the contents of the active submodel
 * for the active layer, together with a watermark.
 */

public class VmRootView extends WmiArrayCompositeView {

	private static final boolean DEBUG_ROOT_LAYOUT = false;
	/**
	 * Pixel gap between the watermark and the top-left corner of the visible area, added to both
	 * the x position and the y position.
	 */
	private static final int WATERMARK_OFFSET = 10;
	private static final Font WATERMARK_FONT = new Font(Font.DIALOG, Font.PLAIN, 28);
	private static final Color WATERMARK_COLOR = new Color(160, 160, 160);

	/**
	 * Text drawn under the active view; null means no watermark is drawn. Only layoutView sets it.
	 */
	private WmiTextLayout watermarkText = null;

    // The view of the active model; all hit testing and drawing is delegated to it.
    protected WmiPositionedView _activeView = null;
    
    /**
     * Zoom percentage copied from the document view during layout; 100 skips scaling, and 50 draws
     * everything at half size.
     */
    private int _zoom = 100;
    
    /**
     * True only when the last layout with an active view found a canvas whose parent submodel is a
     * library; reset to false at the start of each such layout.
     */
    private boolean _isImmutable = false;
    
    /**
     * layoutView gets the library watermark through this method rather than building it inline, so
     * a subclass can return a different layout.
     */
    protected WmiTextLayout getLibraryWaterMarkText(VmDocumentView docView) {
    	return WmiTextLayout.createTextLayout("Library", WATERMARK_FONT, docView, false, 0);
    }

    protected WmiTextLayout getUserLibraryWaterMarkText(VmDocumentView docView) {
    	return WmiTextLayout.createTextLayout("User Library", WATERMARK_FONT, docView, false, 0);
    }

    /**
     * Constructs a view of a particular model.
     *
     * @param model The model that will be used to create a sequence of child views
     * @param documentView The document view that owns this container
     */
    public VmRootView(WmiModel model, WmiMathDocumentView documentView) {
        super(model, documentView);
    }

    @Override
    public void layoutView() throws WmiNoReadAccessException {
    	// The superclass lays out the children first; the loop below deals with any child that is
    	// still invalid afterwards.
    	super.layoutView();
    	
    	// Force any child that is still invalid after layout to revalidate.
    	int count = getChildCount();
    	// Each still-invalid child is logged and, if it is positioned, laid out once more
    	// directly; if it is still invalid after that, it is marked valid anyway, so no child
    	// leaves this method invalid.
    	for (int i = 0; i < count; i++) {
    		WmiView child = getChild(i);
    		if (!child.isLayoutValid()) {
    			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING,
    					VmRootView.class,
    					"Detected a child of VmRootView that remains invalid after layout.");
    			if (child instanceof WmiPositionedView) {
    				WmiPositionedView pChild = (WmiPositionedView) child;
    				pChild.layoutView();
    				if (!child.isLayoutValid()) {
    	    			WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING,
    	    					VmRootView.class,
    	    					"A child of VmRootView failed to revalidate its layout.");
    				}
    			}
    		}
    		if (!child.isLayoutValid()) { // last resort
    			child.markValid(1);
    		}
    	}

    	// Keep track of our zoom factor
    	VmDocumentView dv = (VmDocumentView) getDocumentView();
    	// Without a document view the zoom falls back to 100, meaning no scaling.
    	if (dv != null) {
    		_zoom = dv.getZoomFactor();
    	} else {
    		_zoom = 100;
    	}
    	// With no active view, the parent of the toolbar's active path is computed by dropping the
    	// last dotted segment, e.g. "a.b.c" gives "a.b"; a path with no dot, or whose only dot is
    	// at index 0 such as ".x", gives "".
    	if (_activeView == null) {
    		final String oldPath;
    		String tmp = null;
    		// Try and locate the old path
        	VmNavigationToolbar tb = dv.getNavigationToolbar();
        	if (tb != null) {
        		String path = tb.getActiveComponentPath();
        		if (path != null && path.length() > 0) {
        			int len = path.lastIndexOf(".");
        			if (len > 0) {
        				tmp = path.substring(0, len);
        			}
        		}
        		if (tmp == null) {
        			tmp = "";
        		}
        		oldPath = tmp;
        		final VmNavigationToolbar toolbar = tb;
        		// The toolbar is sent back to the parent path later on the event thread; the null
        		// check is repeated there because an updateView run in between may already have
        		// found a model.
        		SwingUtilities.invokeLater(new Runnable()  {
        			public void run() {
        				if (_activeView == null) { // Don't recover if a new model was found
        					toolbar.updatePath(oldPath);
        				}
        			}
        		});
        	}
    	}
    	if (_activeView != null) {
        	// We want our size to match the active view
        	// for mouse hit collision detection purposes
        	this.width = _activeView.getWidth();
        	this.height  = _activeView.getHeight();
        	
        	_isImmutable = false;
            WmiModel diagramModel = _activeView.getModel();
            // Only canvas models get a watermark and immutability check; any other active model,
            // such as the parameter table, clears the watermark.
            if (diagramModel instanceof VmCanvasModel) {
                WmiModel submodel = diagramModel.getParent();
                WmiAttributeSet attrs = submodel != null ?
                        submodel.getAttributesForRead() : null;
                // Library submodels get the "Library" watermark and make the view immutable.
                // Otherwise the toolbar's active class gives "Subsystem T [i]", or "User
                // subsystem" when there is no instance. If the attributes are not submodel
                // attributes, the watermark from the previous layout is kept.
                if (attrs instanceof VmSubmodel.VmSubmodelAttributeSet) {
                	boolean isLibrary = ((VmSubmodel.VmSubmodelAttributeSet)attrs).isLibrary();
                	watermarkText = null;
                	if (isLibrary) {                		
                		watermarkText = this.getLibraryWaterMarkText(dv);
                		_isImmutable = true;
                	} else {
                		VmNavigationToolbar toolbar = dv.getNavigationToolbar();
                    	if (toolbar != null) {
                    		String type = toolbar.getActiveClass();
                    		if (type != null) {
                    			String s = "User subsystem";
                    			String instance = toolbar.getActiveClassInstance();
                    			if (type != null && instance != null) {
                    				s = "Subsystem " + type + " [" + instance + "]";
                    			}
                        		watermarkText = WmiTextLayout.createTextLayout(s, WATERMARK_FONT, dv, false, 0);
                    		}
                    	}
                	}
                	// Fallback for class editor documents when no other label applied, e.g. "Class
                	// Editor: [Name]".
                	if (watermarkText == null && dv instanceof VmEditClass.VmClassEditorView) {
                		VmEditClass.VmClassEditorView ce = (VmEditClass.VmClassEditorView) dv;
                		String s = "Class Editor: " + "[" + ce.getActiveSubmodelName() + "]";
                		watermarkText = WmiTextLayout.createTextLayout(s, WATERMARK_FONT, dv, false, 0);
                	}
                }
            } else {
            	watermarkText = null;
            }
        } else {
        	// With no active view the root takes no space.
        	this.height = 0;
        	this.width = 0;
        }       
    }
    
    public boolean isImmutable() {
    	return _isImmutable;
    }

    /**
     * Draws the watermark and the active view, scaling the graphics
     * context by the zoom factor.
     */
    @Override
    public void draw(Graphics g, WmiRenderContext context, Rectangle clip) {
        Graphics2D g2 = (Graphics2D) g;
        // The transform and clip are saved because the zoom scale is applied to g2 itself; both
        // are restored at the end.
        AffineTransform af = g2.getTransform();
        Rectangle originalClip = g2.getClipBounds();

        // A zoom of 50 gives a scale of 0.5. Below 1 the caller's clip rectangle is enlarged in
        // place so that it covers the same screen area in scaled coordinates, e.g. width 300
        // becomes 600. Zooms above 100 leave the clip unchanged.
        if (_zoom != 100) {
            float scale = 0.01f*_zoom;
            g2.transform(AffineTransform.getScaleInstance(scale, scale));
            if (scale < 1.0f) {
                clip.width =(int)(clip.width / scale + 0.5);
 	            clip.height =(int)(clip.height / scale + 0.5);
            }
        }
		if (watermarkText != null) {
			// The watermark is anchored at the top-left of the visible area: y is moved down by
			// the text height plus the offset, and x is adjusted by the layout's pre-kern amount.
			// The previous colour is restored after drawing.
			int y = context.getVerticalOffset() + watermarkText.getHeight() + WATERMARK_OFFSET;
			int x = context.getHorizontalOffset() + WATERMARK_OFFSET + watermarkText.computePreKernAdjustment();
			Color c = g.getColor();
			g.setColor(WATERMARK_COLOR);
			watermarkText.draw(g, context, x, y, 0);
			g.setColor(c);
		}
		if (_activeView != null) {
			_activeView.draw(g, context, clip);
		} else {
			// There is no active view to draw; resynchronize the component path
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (_activeView == null) { // Don't recover if a new model was found
						VmDocumentView dv = (VmDocumentView) getDocumentView();
	    				VmNavigationToolbar toolBar = dv.getNavigationToolbar();
	    				if (toolBar != null) {
	    					if (toolBar.getActiveDocument() != dv) {
	    						toolBar.setActiveDocumentView(dv);
	    					}
	    		        	WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.WARNING,
	    		        			VmRootView.class,
	    		        	"Pointing to a dead view.  Resetting the component path"); 
	    					String path = toolBar.getActiveComponentPath();
	    					if (path != null) {
	    						toolBar.updatePath(null);
	    						toolBar.updatePath(path);
	    					} else {
	    						toolBar.updatePath("");
	    					}
	    				}
					}
				}
			});
		}

		// Undo the zoom transform and the clip changes so that later drawing with g2 is
		// unaffected.
		g2.setTransform(af);
		g2.setClip(originalClip);

    }

    /**
     * Updates the view of any changes to the model: rebuilds the
     * parameter table when layer 2 is active and caches the view
     * of the active model.
     */
    @Override
    public void updateView() throws WmiNoReadAccessException {
        // The superclass updates the children first; the active model is then chosen from the
        // toolbar and the active layer.
        super.updateView();
        WmiModel activeModel = getActiveModel();
        if (activeModel != null) {
        	VmDocumentView documentView = (VmDocumentView) this.getDocumentView();
	        int layer = documentView.getActiveLayer();
	
	        // Layer 2's model is handled as a parameter table; buildTable casts it to
	        // VmParameterTableModel.
	        if (layer == 2) {
	        	buildTable(activeModel);
	        }
	        setActiveView(activeModel);
        } else {
        	// Without an active model the next layout shrinks the root to zero size.
        	_activeView = null;
        }
    }

    /**
     * The rebuild is skipped if the active view already shows this model; otherwise it is deferred
     * to the event thread, where DelayedTableRebuild takes the write lock.
     */
    protected void buildTable(WmiModel activeModel) {
        // Rebuild the parameter table later unless it is already the active view.
        if (_activeView == null || _activeView.getModel() != activeModel) {
            SwingUtilities.invokeLater(new DelayedTableRebuild((VmParameterTableModel) activeModel));
        }
    }
    
    /**
     * Returns the child of the active submodel for layers 0 to 2,
     * or the active submodel itself for any other layer.
     */
    protected WmiModel getActiveModel() {
		WmiModel activeChild = null;
		VmDocumentView documentView = (VmDocumentView) this.getDocumentView();
        WmiMathDocumentModel mathDocumentModel = (WmiMathDocumentModel) documentView.getModel();
        
		// The read lock is taken only when the caller does not already hold the write lock, and it
		// is released in finally under the same condition, so a lock the caller holds is never
		// released here.
		boolean alreadyLocked = WmiModelLock.ownsWriteLock(mathDocumentModel);
        if (!alreadyLocked) {
        	WmiModelLock.readLock(mathDocumentModel, true);
        }
        try {
        	VmSubmodel activeModel = null;
	    	int activeLayer = documentView.getActiveLayer();
        	// Attempt to grab the active submodel
	    	VmNavigationToolbar navigationToolbar = documentView.getNavigationToolbar();
	    	if (navigationToolbar != null) {
	    		activeModel = navigationToolbar.getActiveSubmodel();
	    		// The toolbar's submodel is discarded if the document model no longer lists it
	    		// (indexOf < 0), and the document view's own active model is used instead.
	    		if (activeModel != null && mathDocumentModel.indexOf(activeModel) < 0) {
	    			activeModel = null;
	    		}
	    	}
	    	if (activeModel == null) {
	    		activeModel = documentView.getActiveModel();
	    	}
	    	if (activeModel != null) {
	    		// Layers 0 to 2 select the submodel's child with that index, e.g. layer 2 selects
	    		// child 2; any other layer uses the submodel itself. On a read failure the error
	    		// is logged and null is returned.
	    		switch(activeLayer) {
	    	    case 0:
		        case 1:
		        case 2:
		        	activeChild = activeModel.getChild(activeLayer);
		        	break;
		        default:
		        	activeChild = activeModel;
		        }	        
	    	}
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        } finally {
        	if (!alreadyLocked) {
        		WmiModelLock.readUnlock(mathDocumentModel);
        	}
        }
        return activeChild;
	}

    /**
     * Sets the active view to the first positioned view of the given
     * model that belongs to our document view.
     *
     * @param activeChild the active model
     */
    protected void setActiveView(WmiModel activeChild) {
        // A model can be observed by views of several documents. The first positioned observer
        // that belongs to this document becomes active; if there is none, the active view stays
        // null.
        _activeView = null;
        WmiModelObserver activeObserver = activeChild.getObserver();
        while (activeObserver != null) {
            if (activeObserver instanceof WmiPositionedView) {
                WmiPositionedView candidate = (WmiPositionedView) activeObserver;
                if (candidate.getDocumentView() == getDocumentView()) {
                    _activeView = candidate;
                    break;
                }
            }
            activeObserver = activeObserver.getNextObserver();
        }
    }

    /**
     * The distance is ignored: every point lookup below returns the active view regardless of the
     * point, or null when there is none.
     */
    protected WmiPositionedView getNearestChildView(Point point, int maxDistance) {
        return getNearestChildView(point);
    }

    public WmiPositionedView getActiveView() {
        return _activeView;
    }

    public WmiPositionedView getNearestChildView(Point p) {
        return _activeView;
    }

    public WmiPositionedView getChildView(Point p) {
        return _activeView;
    }

    /**
     * Runs on the event thread under the write lock. It rebuilds the table at the current break
     * width, and only if layer 2 is still active does it make the table the active view,
     * invalidate and relayout. If that layout changed the break width, it rebuilds once more at
     * the new width, then repaints and resets the cursor. The lock is released in finally.
     */
    private class DelayedTableRebuild implements Runnable {
        private VmParameterTableModel _table;

        private DelayedTableRebuild(VmParameterTableModel table) {
            this._table = table;
        }

        public void run() {
        	WmiMathDocumentView docView = VmRootView.this.getDocumentView();
            WmiMathDocumentModel model = (WmiMathDocumentModel) docView.getModel();
            WmiModelLock.writeLock(model, true);
            try {
            	// Try and rebuild with this width
            	int width = docView.getBreakWidth();
            	_table.rebuild(width);
            	
                int layer = ((VmDocumentView) docView).getActiveLayer();
                if (layer == 2) {
                    VmRootView.this.setActiveView(_table);
                    
                    VmRootView.this.invalidate(1);
                    
                    docView.layoutView();

                    // The layout may have changed the break width; rebuild once more if so
                    int newWidth = docView.getBreakWidth();
                    if (newWidth != width) {
                    	_table.rebuild(newWidth);
                    	VmRootView.this.invalidate(1);
                    	docView.layoutView();
                    }
                    
                    docView.repaint();
                    docView.setCursor(Cursor.getDefaultCursor());
                }
            } catch (WmiNoReadAccessException nra) {
                WmiErrorLog.log(nra);
            } catch (WmiNoWriteAccessException we) {
            	WmiErrorLog.log(we);               
            } finally {
                WmiModelLock.writeUnlock(model);
            }
        }
    }

}
