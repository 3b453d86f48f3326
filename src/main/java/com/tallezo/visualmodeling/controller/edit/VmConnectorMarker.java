package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.components.VisualModelerFrameWindow;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.model.VmIconModel;
import com.tallezo.visualmodeling.view.VmIconView;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Helper class for highlighting a connector with a marker dot and tooltip.
 * 
 */
public class VmConnectorMarker implements WmiHighlightPainter 
{
	protected static final double    MIN_DOT_SIZE = 8.0; // minimum of 8 pixels
	protected static final double OVERSIZE_MARGIN = 2.0; // added around the connector size
	
	private static WmiResourcePackage _resourcePkg = WmiResourcePackage.getResourcePackage("com.tallezo.visualmodeling.components.resources.Model_Description");
	
    protected Rectangle _bounds = null;
    protected WmiMathDocumentView _docView = null;
    protected VmIconView.VmConnectorPlaceholder _connector;
    
	private static final Color HIGHLIGHT = Color.green.darker();
    
    
    /**
     * Creates a graphical connection marker for a highlighted connector connection
     */
    public void setMarker(WmiMathDocumentView docView, VmIconView.VmConnectorPlaceholder connector, Point2D anchor)
    {
        // Registers as a painter only once per marker. Later calls reuse the first docView even if
        // a different one is passed.
        if (_docView == null) {
            // if this is the first time a marker has been seen for this docView
            _docView = docView;
            // add it to the list of painters
            _docView.addHighlightPainter(this);
        }
        
        _connector = connector;
        
        Rectangle2D connectorBounds = connector.getBounds2D();
        
        // request a repaint over the old location
        repaint();
        
        // create a dot based on the size of the connector, or a predetermined minimum size
        double size = 0.5 * Math.max(connectorBounds.getWidth(), connectorBounds.getHeight()) + OVERSIZE_MARGIN;
        if (size < MIN_DOT_SIZE) 
        {
            size = MIN_DOT_SIZE;
        }
        
        _bounds = new Rectangle(
        		(int) (anchor.getX() - size),
        		(int) (anchor.getY() - size),
        		(int) (size * 2.0),
        		(int) (size * 2.0));		
        
        String toolTip2 = connector.getConnectorName();
		if (toolTip2 != null)
		{
			// if the full name is more than just the local name
			int dotIndex = toolTip2.lastIndexOf(".");
			// A dot at index 0 is left in place, so only a name with a prefix is shortened.
			// "a.b.c" becomes "c".
			if (dotIndex > 0)
			{
				toolTip2 = toolTip2.substring(dotIndex + 1);
			}
			
			toolTip2  = "<b>" + toolTip2 + "</b>";
			 
			
			// Add a description if we can find one
			VmIconView sourceIcon = connector.getSourceIcon();
			if (sourceIcon != null)
			{
				VmIconModel sourceModel = (VmIconModel)sourceIcon.getModel();
				VmDocumentModel doc = (sourceModel != null ? 
						(VmDocumentModel)sourceModel.getDocument() : 
				    	 null);
				
				if (doc != null)
				{
					// The model name is read under the document read lock. The unlock in finally
					// always runs, even if reading fails.
					WmiModelLock.readLock(doc, true);
					try
					{
						String desc = sourceModel.getModelName();
						if (desc != null)
						{
							desc = _resourcePkg.getStringForKey(desc);
							if (desc != null)
							{
								toolTip2 = toolTip2 + ": " + desc;
							}
						}
					}
					catch (WmiNoReadAccessException ex)
					{
						WmiErrorLog.log(ex);
					}
					finally
					{
						WmiModelLock.readUnlock(doc);
					}
				}
			}
			
			toolTip2 = "<html>" + toolTip2 + "</html>";
		}
		
        // A null connector name clears any earlier tooltip.
        _docView.setToolTipText(toolTip2);
        
        // request repaint of the new area, filling it in
        repaint();
    }

    public void repaint()
    {
        if (_bounds != null)
        {
        	float z = 0.01f * _docView.getZoomFactor();
        	// _bounds is in unzoomed document units. A zoom factor of 150 scales by 1.5, so the
        	// marker and its repaint area scale with the view.
        	AffineTransform at = AffineTransform.getScaleInstance(z, z);

        	Point2D min = new Point2D.Double(_bounds.getMinX(), _bounds.getMinY());
        	Point2D max = new Point2D.Double(_bounds.getMaxX(), _bounds.getMaxY());
        	
        	at.transform(min, min);
        	at.transform(max, max);
        	
            // Widens the area by one pixel on each side so that truncating to int never leaves an
            // unrepainted edge of the oval.
            int x = (int)min.getX() - 1;
            int y = (int)min.getY() - 1;
            int width = (int)(max.getX() - min.getX() + 2.0);
            int height = (int)(max.getY() - min.getY() + 2.0);
            
            _docView.repaint(x, y, width, height);
        }
    }
    
    /**
     * Release any reference to the document view. This allows the view
     * to be GC'ed.
     */
    public void release()
    {
    	// Clears the tooltip and painter, then repaints, while _docView is still set. repaint
    	// needs _docView, so it must run before the reference is dropped.
    	if (_docView != null)
    	{
    		_docView.setToolTipText(null);
    		_docView.removeHighlightPainter(this);
    		repaint();
    		_docView = null;
    	}
    }

    /**
     * Paint the highlight marker. Make sure that the coordinate system
     * is set so that the marker is painted in the correct location.
     * 
     * Transparency is applied unless running on the Mac outside of the
     * VisualModelerFrameWindow.DisplayMode.Display2D display mode.
     * 
     */
    public void paint(Graphics g)
    {
        if (_bounds != null) 
        {
            Graphics2D g2 = null;
            if (g instanceof Graphics2D)
            {
            	g2 = (Graphics2D)g;
            }
            Composite composite = null;
            AffineTransform at = null;
            
            if (g2 != null)
            {
            	composite = g2.getComposite();
        		at = g2.getTransform();
            	
            	int zoom = _docView.getZoomFactor();
            	// Scales to match the zoom so the unzoomed _bounds land in place.
            	if (zoom != 100)
            	{
	            	float z = 0.01f * zoom;
	            	g2.transform(AffineTransform.getScaleInstance(z, z));
            	}
            	
            	if (!RuntimePlatform.isMac() || VisualModelerFrameWindow.getDisplayMode() == VisualModelerFrameWindow.DisplayMode.Display2D)
            	{
            		g2.setComposite(
                            AlphaComposite.getInstance(
                                    AlphaComposite.SRC_ATOP, .5f));
            	}
            }
            
            Color color = g.getColor();
            g.setColor(getHighlightColor());
            if (_bounds != null)
            {
                g.fillOval(_bounds.x, _bounds.y, _bounds.width, _bounds.height);
            }
            g.setColor(color);
            
            // Restores the caller's composite and transform, so later painting on g is not left
            // half transparent or scaled.
            if (g2 != null)
            {
            	g2.setComposite(composite);
            	g2.setTransform(at);
            }
        }
    }
    
    protected Color getHighlightColor()
    {
    	return HIGHLIGHT;
    }
    
    public int getLeftBoundary(int flags) 
    {
        return 0;
    }

    public int getRightBoundary(int flags) 
    {
        return 0;
    }

    public int getTopBoundary(int flags) 
    {
        return 0;
    }

    public int getBottomBoundary(int flags) 
    {
        return 0;
    }

    public Rectangle getBounds() 
    {
        return _bounds;
    }

    public Rectangle[] intersect(int x, int y, int w, int h) 
    {
        // nothing to uncover
        return null;
    }

    public boolean isInsideHighlight(Point point) 
    {
        // Throws NullPointerException if no marker has been set yet, because _bounds is still
        // null.
        return _bounds.contains(point);
    }
    
    /**
     * @return the drawing layer of this highlight.
     */
    public int getDrawingLayer()
    {
        return 1;
    }
    
    /**
     * @return true.
     */
    public boolean shouldDrawAsHighlighted(WmiView view)
    {
    	return true;
    }
    
}
