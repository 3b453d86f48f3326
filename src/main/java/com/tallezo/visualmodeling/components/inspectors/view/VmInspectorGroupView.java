package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorEditFieldModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorGroupModel.VmInspectorGroupAttributeSet;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class provides the view layout and painting for inspector groups. 
 */
public class VmInspectorGroupView extends WmiArrayCompositeView { 
	
	/** The default horizontal corner diameter for panel rectangles. */
	protected static final int ROUNDNESS = 8; 
	
	
	/** The default horizontal gap between columns (when arranged horizontally). */
    private static final int DEFAULT_COLUMN_GAP = 5;
    /**
     * Width and height of the collapse triangle; layoutView also shifts the first child right by
     * this amount to make room for it.
     */
    public static final int ICON_SIZE = 12;
    
    
    /** The top margin. */
	private int _topMargin; // inset from the top
	
	/** The left margin. */
	private int _leftMargin; // inset from the left
	
	/** The right margin. */
	private int _rightMargin;
	
	/** The bottom margin. */
	private int _bottomMargin;
	
	/** The gap between items (when aligned horizontally, see _orientation). */
	private int _gap;
	
	/** The group's orientation (see VmInspectorGroupModel). */
	private int _orientation;
	
	/** The 'justification' (see VmInspectorGroupModel). */
	private int _justification; 
	
	/** Whether or not this is the active group. */
	private boolean _highlight;
	
	/* The background color for the group. */
	private Color _background;
	
	/** Set to true if the group's 'description' (Infoview tooltip) should be 
	 * rendered inline when the group is active. */
	private boolean _renderInlineComment;
	
	/** Collapsed state for trees. */
	private boolean _collapsed;
    
    /** Whether or not the expansion button should be rendered. */
    private boolean _collapseable;
    
    /** Whether or not to draw the tree lines. */
    private boolean _drawLines;

	/** The comment (tooltip) view for the group. */
	private VmInspectorEditFieldView _commentView = null; 
	
	/** A reference to the current (active) group view. */
    private static VmInspectorGroupView _activeGroup = null; 
	
	public VmInspectorGroupView(WmiModel model, WmiMathDocumentView documentView) {
		super(model, documentView);
	}

	/**
	 * Inline descriptions default to on except on Linux, and a stored property value of "false"
	 * turns them off on every platform. Any other stored value leaves the platform default in
	 * place.
	 */
	public static boolean areInlineDescriptionsEnabled() {
		boolean enabled = !RuntimePlatform.isLinux();
		String value = VmProperties.getProperty("palette", "ShowParameterDescriptions");
		if (value != null) {
			if (value.equals("false")) {
				enabled = false;
			}
		}
		return enabled;
	}

	/**
	 * The setting is persisted as the strings "true" or "false", which
	 * areInlineDescriptionsEnabled reads back.
	 */
	public static void setInlineDescriptionsEnabled(boolean enabled) {
		VmProperties.setProperty("palette", "ShowParameterDescriptions", enabled ? "true" : "false");
		// If inline descriptions have been disabled and we have an active group, 
		// invalidate it and relayout the document.
		if (!enabled && _activeGroup != null) {
			// The document view is fetched before invalidating so the relayout and repaint can run
			// on it afterwards.
			WmiMathDocumentView docView = _activeGroup.getDocumentView();
			_activeGroup.invalidate(1);
			if (docView != null) {
				docView.layoutView();
				docView.repaint();
			}
		}
	}

	/**
	 * Returns true if the group's GUI view endows it with
	 * collapseablity, false otherwise.
	 * 
	 * @return	True if the group's GUI view endows it with
	 * 			collapseablity, false otherwise.
	 */
	public boolean isCollapseable() {
		return _collapseable;
	}

	/**
	 * Lays this view out, setting the group's layout based on
	 * its properties.
	 */
    public void layoutView() throws WmiNoReadAccessException {
        // All of the work below happens only when layout is invalid, so a repeated call on a valid
        // view does nothing.
        if (!isLayoutValid()) {
            _topMargin = 0;
            _leftMargin = 0;
            _orientation = VmInspectorGroupAttributeSet.VERTICAL_ALIGNMENT;
            
            WmiModel model = getModel();
            WmiAttributeSet attr = model.getAttributesForRead();
            // If the attributes are not a group attribute set, the margins and flags keep their
            // previous values, except top and left margins and orientation, which were reset to 0
            // just above.
            if (attr instanceof VmInspectorGroupModel.VmInspectorGroupAttributeSet) {
                VmInspectorGroupModel.VmInspectorGroupAttributeSet groupAttr = ((VmInspectorGroupModel.VmInspectorGroupAttributeSet) attr);
                // Margin indices differ from the field order: 0 is top, 1 is left, 2 is bottom, 3
                // is right and 4 is the inter-item gap.
                _leftMargin = groupAttr.getMargin(VmInspectorGroupAttributeSet.LEFT_INDEX);
                _topMargin = groupAttr.getMargin(VmInspectorGroupAttributeSet.TOP_INDEX);
                _rightMargin = groupAttr.getMargin(VmInspectorGroupAttributeSet.RIGHT_INDEX);
                _bottomMargin = groupAttr.getMargin(VmInspectorGroupAttributeSet.BOTTOM_INDEX);
                _gap = groupAttr.getMargin(VmInspectorGroupAttributeSet.GAP_INDEX);
                // Highlighting depends on the static active group, so setActiveGroup must
                // invalidate this view for the change to be seen here.
                _highlight = this == _activeGroup;
                _orientation = groupAttr.getOrientation();
                _justification = groupAttr.getJustification();
                _renderInlineComment = areInlineDescriptionsEnabled() && _highlight;
                int background = groupAttr.getBackground();
                // TRANSPARENT_BACKGROUND is 0x1000000, one past the largest 24-bit RGB value, and it
                // means no background. A null background skips the fill in draw.
                _background = ((background == VmInspectorGroupAttributeSet.TRANSPARENT_BACKGROUND) ? null
                                                        : new Color(background));
                _collapsed = groupAttr.isCollapsed();
                _collapseable = groupAttr.isCollapseable();
                _drawLines = groupAttr.drawLines();
            }
            
            // If any positioned child has an invalid layout, every positioned child is invalidated
            // so that all of them are laid out again together.
            boolean invalidateChildren = false;
            WmiView child;
            for (int i = 0; i < length; ++i) {
                child = getChild(i);
                if (child instanceof WmiPositionedView) {
                    if (!((WmiPositionedView) child).isLayoutValid()) {
                        invalidateChildren = true;
                        break;
                    }
                }
            }
            
            if (invalidateChildren) {
                for (int i = 0; i < length; ++i) {
                    child = getChild(i);
                    if (child instanceof WmiPositionedView) {
                        ((WmiPositionedView) child).invalidate(1);
                    }
                }
            }
            
            validateChildren();
            
            // Justification 2 or 3 aligns columns across nested horizontal groups. This must come
            // after validateChildren because it reads the children's laid-out widths.
            if (_justification == VmInspectorGroupAttributeSet.JUSTIFICATION_COLUMNS
                    || _justification == VmInspectorGroupAttributeSet.JUSTIFICATION_BOTH) {
                alignChildColumns();
            }
            
            VmInspectorEditFieldModel comment = ((VmInspectorGroupModel)model).getTooltip();
            if (comment != null) {
            	// The comment view is reused while the tooltip model stays the same. It is
            	// released and rebuilt when the model changes, and released when the tooltip goes
            	// away.
            	if (_commentView == null) {
            		_commentView = new VmInspectorEditFieldView(comment, getDocumentView());
            	} else {
            		if (_commentView.getModel() != comment) {
            			_commentView.release(true);
            			if (comment != null) {
            				_commentView = new VmInspectorEditFieldView(comment, getDocumentView());
            			}
            		}
            	}
            } else if (_commentView != null) {
        		_commentView.release(true);
            	_commentView = null;
            }
            // If there's a comment view, lay it out...
            if (_commentView != null) {
            	_commentView.updateView();
            	_commentView.layoutView(); 
            	// ...and position it.
            	_commentView.setHorizontalOffset(_leftMargin);
            	_commentView.setVerticalOffset(_topMargin);
            }
            
            // The size is captured before laying out so a change can trigger a repaint afterwards.
            checkRepaint();
            
            int h = this.height;
            int w = this.width;
            
            if (_orientation == VmInspectorGroupAttributeSet.VERTICAL_ALIGNMENT) {
                layoutVertical();
            } else {
                layoutHorizontal();
            }
            
            // move child view to the right if is collapseable.
            if (_collapseable) {
            	// This assumes a collapseable group has at least one child. The baseline follows
            	// that shifted first child, which is the row holding the triangle.
            	WmiPositionedView child0 = (WmiPositionedView) getChild(0);
            	child0.setHorizontalOffset(child0.getHorizontalOffset() + VmInspectorGroupView.ICON_SIZE);
            	setBaseline(child0.getVerticalOffset() + child0.getBaseline());
            }
            
            super.layoutView();
            if (this.height != h || this.width != w) {
            	forceRepaint();
            }
        }
    }
    
    public VmInspectorEditFieldView getTooltip() {
    	return _commentView;
    }
    
    public int getOrientation() {
    	return _orientation;
    }
    
    public static void setActiveGroup(VmInspectorGroupView groupView) {
		// Both the old and the new active group are invalidated so that each recomputes _highlight
		// and the inline comment. The document view is taken from whichever group is not null.
		if (_activeGroup != groupView) {
			WmiMathDocumentView docView = null;
			if (groupView != null) {
				docView = groupView.getDocumentView();
			} else if (_activeGroup != null) {
				docView = _activeGroup.getDocumentView();
			}
			if (_activeGroup != null) {
				_activeGroup.invalidate(1);
			}
			_activeGroup = groupView;
			if (groupView != null) {
				groupView.invalidate(1);
			}
			if (docView != null) {
				docView.layoutView();
				docView.repaint();
			}
    	}
    }
    
    
    
    /**
     * This function adjusts the horizontal component of
     * child widths within the group in order to attempt
     * to position the vertical components of the group's 
     * children in the same place. This is accomplished
     * by first tallying the widths of each horizontal
     * sub-group based on the width of the widest
     * component in each column, then assigning the 
     * resulting widths to the horizontal groups that
     * have the number of columns equal to the widest
     * horizontal groups.
     */
    private void alignChildColumns() {
    	Map<Integer, List<Integer>> colWidthsMap = new HashMap<Integer, List<Integer>>();
    	tallyColumnWidths(colWidthsMap);
    	adjustColumnWidths(colWidthsMap);
    	alignColumnWidths(colWidthsMap);
    }

    /**
     * This function tallies the widths of the columns and stores
     * the result in the provided map keyed by the number of columns.
     * @param map
     */
	private void tallyColumnWidths(Map<Integer, List<Integer>> map) {
		// This recurses through vertical subgroups and merges every horizontal subgroup into map,
		// keyed by its column count. Each list holds the widest child per column. For example,
		// rows of widths [40,60] and [50,30] give 2 -> [50,60].
		int children = getChildCount();
    	for (int i = 0; i < children; i++) {
    		WmiView child = getChild(i);
    		if (!(child instanceof VmInspectorGroupView)) {
    			continue;
    		}
    		VmInspectorGroupView groupView = (VmInspectorGroupView) child;
    		if (groupView.getOrientation() == VmInspectorGroupAttributeSet.VERTICAL_ALIGNMENT) {
    			groupView.tallyColumnWidths(map);
    		} else {
    			int columns = groupView.getChildCount();
    			List<Integer> widths = map.get(columns);
    			if (widths == null) {
    				// No widths match this horizontal group's number
    				// of columns, so make a new set based on this
    				// horizontal group. 
    				widths = new ArrayList<Integer>(columns);
    				for (int j = 0; j < columns; j++) {
    					WmiView child2 = groupView.getChild(j);
    					widths.add(child2 != null ? ((WmiPositionedView)child2).getWidth() : 0);
    				}
    				map.put(columns, widths);
    			} else {
    				// Adapt the widths of the present horizontal groups to
    				// this one, so such as each entry will represent the
    				// widest element in each column.
    				for (int j = 0; j < columns; j++) {
    					// Groups with the same key have the same column count, so index j is
    					// always within the list.
    					int width = widths.get(j);
    					int width2 = 0;
    					WmiView child2 = groupView.getChild(j);
    					if (child2 != null) {
    						width2 = ((WmiPositionedView)child2).getWidth();
    					}
    					if (width2 > width) {
    						widths.set(j, width2);
    					}
    				}
    			}
    		}
    	}
	}

    /**
     * Given a tally of column widths, this function attempts to
     * adjust widths of horizontal groups to make the columns of
     * horizontal groups with less columns consistent with those
     * with higher numbers of columns.
     * 
     * @param map
     */
	private void adjustColumnWidths(Map<Integer, List<Integer>> map) {
		Set<Integer> keys = map.keySet();
    	int minColumns = -1;
    	int maxColumns = -1;
    	for (int i : keys) {
    		if (minColumns < 0 || i < minColumns) {
    			minColumns = i;
    		}
    		if (i > maxColumns) {
    			maxColumns = i;
    		}
    	}
    	// This runs only when at least two different column counts exist.
    	if (minColumns > 0 && minColumns != maxColumns) {
    		int[] widest = new int[maxColumns];
    		List<Integer> widths = map.get(maxColumns);
    		for (int i = 0; i < maxColumns; i++) {
    			widest[i] = widths.get(i);
    		}
    		// When the counts differ by one, the last column of the narrower layout spans the last
    		// two columns of the wider one plus the gap. For example, min last = 100 with max last
    		// two = 40 and 30 gives 100 > 75, so the max last column becomes 100 - 40 - 5 = 55.
    		// Otherwise the min last column grows to 75. minColumns is then decremented so that
    		// spanning column is not equalised below.
    		if (maxColumns - minColumns == 1) {
    			// Special case... If the maximum columns doesn't have the last 2 columns properly
    			// spaced out, push them out.
    			List<Integer> minWidths = map.get(minColumns);
    			int minValue = minWidths.get(minColumns - 1);
    			
    			List<Integer> maxWidths = map.get(maxColumns);
    			int maxMinus1 = maxWidths.get(maxColumns - 1);
    			int maxMinus2 = maxWidths.get(maxColumns - 2);
    			
    			if (minValue > maxMinus1 + maxMinus2 + VmInspectorGroupView.DEFAULT_COLUMN_GAP) {
    				// This part keeps the widest column but compacts it...
    				maxWidths.set(maxColumns - 1, minValue - maxMinus2 - VmInspectorGroupView.DEFAULT_COLUMN_GAP);
    			} else {
    				// This part keeps it on the left so that it remains the same width...
    				minWidths.set(minColumns - 1, maxMinus2 + maxMinus1 + VmInspectorGroupView.DEFAULT_COLUMN_GAP);
    			}
				minColumns--;
    		}
    		Iterator<Integer> iter = keys.iterator();
    		while (iter.hasNext()) {
    			int i = iter.next();
    			widths = map.get(i);
    			// Only the first minColumns columns, which every layout shares, are unified to the
    			// widest value across all layouts.
    			for (int j = 0; j < minColumns; j++) {
    				int width = widths.get(j);
    				if (widest[j] < width) {
    					widest[j] = width;
    				}
    			}
    		}

    		iter = keys.iterator();
    		while (iter.hasNext()) {
    			int i = iter.next();
    			widths = map.get(i);
    			for (int j = 0; j < minColumns; j++) {
    				widths.set(j, widest[j]);
    			} 
    		}
    		
    		// Leftover width constraint is given to the second-to-last column of both the
    		// max-column and the (max-1)-column layouts. The (max-1)-column layout is adjusted
    		// only when such a layout exists.
    		if (maxColumns > 1) {
    			widths = map.get(maxColumns);
    			int largestWidth = 0;
    			for (int k = 0; k < maxColumns; k++) {
    				largestWidth += widths.get(k);
    			}
    			largestWidth += ((maxColumns - 1) * DEFAULT_COLUMN_GAP) + this.getMaximumChildIndent(); 
    			int widthConstraint = getWidthConstraint(false);
    			if (widthConstraint > largestWidth) {
    				int extraSpace = widthConstraint - largestWidth;
    				widths.set(maxColumns - 2, extraSpace + widths.get(maxColumns - 2));
    				widths = map.get(maxColumns - 1);
    				if (widths != null) {
    					widths.set(maxColumns - 2, extraSpace + widths.get(maxColumns - 2));
    				}
    			}
    		}
    	}
	}

	/**
	 * The left margin is summed down the nesting chain. A horizontal group considers only its
	 * first child, and a vertical group takes the deepest indent of all its children.
	 */
	private int getMaximumChildIndent() {
		int indent = _leftMargin;
		if (getChildCount() > 0) {
			int children = 1;
			if (getOrientation() == VmInspectorGroupAttributeSet.VERTICAL_ALIGNMENT) {
				children = getChildCount();
			}	
			int childIndent = 0;
			for (int i = 0; i < children; i++) {
				WmiView child = getChild(i);
				if (child instanceof VmInspectorGroupView) {
					int childIndent2 = ((VmInspectorGroupView)child).getMaximumChildIndent();
					if (childIndent2 > childIndent) {
						childIndent = childIndent2;
					}
				}
			}
			indent += childIndent;
		}
		return indent;
	}
	
	/**
	 * Tallied widths are applied only by widening children, never shrinking them. A horizontal
	 * subgroup is relaid out only if some child grew. Vertical subgroups are always relaid out.
	 */
	private void alignColumnWidths(Map<Integer, List<Integer>> map) {
		int children = getChildCount();
    	for (int i = 0; i < children; i++) {
    		WmiView child = getChild(i);
    		if (!(child instanceof VmInspectorGroupView)) {
    			continue;
    		}
    		VmInspectorGroupView groupView = (VmInspectorGroupView) child;
    		if (groupView.getOrientation() == VmInspectorGroupAttributeSet.VERTICAL_ALIGNMENT) {
    			groupView.alignColumnWidths(map);
    			groupView.layoutVertical();
    		} else {
    			int childCount = groupView.getChildCount();
    			List<Integer> widths = map.get(childCount);
    			if (widths != null) {
    				boolean needsRelayout = false;
    				for (int j = 0; j < childCount; j++) {
    					int width = widths.get(j);
    					WmiView child2 = groupView.getChild(j);
    					if (child2 != null) {
    						if (width > ((WmiPositionedView)child2).getWidth()) {
	    						((WmiPositionedView)child2).setWidth(width);
	    						needsRelayout = true;
	    					}
    					}
    				}
    				if (needsRelayout) {
				    	groupView.layoutHorizontal(); // relayout horizontal subgroup
				    }
    			}
    		}
    	}
	}

	/**
     * Paints the group, if the current render context says to draw.
     */
    public void draw(Graphics g, WmiRenderContext viewContext, Rectangle clipRectangle) {
        // check current render context for layer ID
        if (viewContext.isLayerActive(1)) {
            // draw the background
        	if (_collapseable) {
        		int hOffset = viewContext.getHorizontalOffset();
                int vOffset = viewContext.getVerticalOffset();
                
                WmiPositionedView child0 = (WmiPositionedView) getChild(0);
                if (child0 != null) {
	                int top = child0.getVerticalOffset() + child0.getBaseline();
	                drawSectionDecorator(g, hOffset, vOffset, top);
                }
        	}
        	// The gradient and outline replace the plain background when the active group shows
        	// its inline comment.
        	if (_highlight && _commentView != null && _renderInlineComment) { // draw a gradient for the inline tooltip group.
        		Color originalColor = g.getColor();
        		Graphics2D g2d = (Graphics2D) g;
                Paint originalPaint = g2d.getPaint();
                
        		Color beginColor = VmInspectorColorTools.brighter(this);
            	Color endColor   = VmInspectorColorTools.getBackground(this);

                int x = viewContext.getHorizontalOffset() + this.getHorizontalOffset();
                int y = viewContext.getVerticalOffset()   + this.getVerticalOffset();
                GradientPaint paint = new GradientPaint(x, y, beginColor, x + this.getWidth(), y, endColor);
                
            	g2d.setPaint(paint);
                g.fillRoundRect(x, y, getWidth(), getHeight(), VmInspectorGroupView.ROUNDNESS, VmInspectorGroupView.ROUNDNESS);
                g2d.setPaint(originalPaint);
                
                g.setColor(Color.LIGHT_GRAY);
                g.drawRoundRect(x, y, getWidth(), getHeight(), VmInspectorGroupView.ROUNDNESS, VmInspectorGroupView.ROUNDNESS);
                g.setColor(originalColor);
                
        	} else if (_background != null) {
        		Color oldBg = g.getColor();
        		g.setColor(_background);
        		g.fillRect(viewContext.getHorizontalOffset() + this.getHorizontalOffset(), 
        				   viewContext.getVerticalOffset() + this.getVerticalOffset(), 
        				   this.getWidth(), this.getHeight());
        		g.setColor(oldBg);
        	}
        }
        
        // draw the inline comment, if it exists
        if (_commentView != null && _renderInlineComment) {
        	viewContext.push(this.getHorizontalOffset(), this.getVerticalOffset());
        	_commentView.draw(g, viewContext, clipRectangle);
        	viewContext.pop();
        }
        
        // A collapsed group draws only its first child, which is its header row.
        if (_collapsed) {
        	viewContext.push(this.getHorizontalOffset(), this.getVerticalOffset());
        	((WmiPositionedView) getChild(0)).draw(g, viewContext, clipRectangle);
        	viewContext.pop();
        } else {
        	super.draw(g, viewContext, clipRectangle);
        }
    }
    
    private void drawSectionDecorator(Graphics g, int hOffset, int vOffset, int top) {
		Color oldColor = g.getColor();
		
		Graphics2D g2d = (Graphics2D) g;
        Object antialiasing = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
	    g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
	    boolean myParentIsCollapseable = false;
	    WmiCompositeView parent = this.getParentView();
	    if (parent instanceof VmInspectorGroupView) {
	    	VmInspectorGroupView parentGroup = (VmInspectorGroupView) parent;
	    	if (parentGroup.isCollapseable()) {
	    		myParentIsCollapseable = true;
	    	}
	    }
            
        int[] xPoints = new int[3];
		int[] yPoints = new int[3];
		// Collapsed draws a right-pointing triangle and expanded draws a down-pointing one. Both
		// have their tip or base at top, the first child's baseline.
		if (_collapsed) {
			xPoints[0] = hOffset + this.x;
			yPoints[0] = vOffset + this.y + top;
	            
			xPoints[1] = hOffset + this.x;
			yPoints[1] = vOffset + this.y + top - VmInspectorGroupView.ICON_SIZE;
	            
			xPoints[2] = hOffset + this.x + VmInspectorGroupView.ICON_SIZE;
			yPoints[2] = vOffset + this.y + top - VmInspectorGroupView.ICON_SIZE/2;
		} else {
			xPoints[0] = hOffset + this.x + VmInspectorGroupView.ICON_SIZE/2;
			yPoints[0] = vOffset + this.y + top;
	            
			xPoints[1] = hOffset + this.x;
			yPoints[1] = vOffset + this.y + top - VmInspectorGroupView.ICON_SIZE;
	            
			xPoints[2] = hOffset + this.x + VmInspectorGroupView.ICON_SIZE;
			yPoints[2] = vOffset + this.y + top - VmInspectorGroupView.ICON_SIZE;
		}
            
		if (myParentIsCollapseable) {
			g.setColor(Color.LIGHT_GRAY);
			g.fillPolygon(xPoints, yPoints, 3);
			g.setColor(Color.DARK_GRAY);
			g.drawPolygon(xPoints, yPoints, 3);
		} else {
			g.setColor(Color.DARK_GRAY);
			g.fillPolygon(xPoints, yPoints, 3);
		}
		
		int maxY = 0;
		if (_drawLines && !_collapsed) {
			g.setColor(Color.LIGHT_GRAY);
			int lastChildHFooffset = hOffset + this.x + VmInspectorGroupView.ICON_SIZE / 2;
			int lastChildVFOffset = vOffset + this.y;
			
			int children = getChildCount();
			// This starts at 1 because child 0 is the header. maxY ends up as the y of the last
			// line drawn, so the vertical connector stops at the last child.
			for (int i = 1; i < children; i++) {
				WmiPositionedView child = (WmiPositionedView) getChild(i);
				maxY = drawHorizontalTreeLines(g, child, lastChildHFooffset, lastChildVFOffset, 0, 0);
			}
			
			g.drawLine(lastChildHFooffset, vOffset + this.y + top, lastChildHFooffset, maxY);
		}
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antialiasing);
        g.setColor(oldColor);
	}
    
    /**
     * Draws the horizontal lines on the tree.
     * 
     * @param g The graphic object.
     * @param child2 The child making a request.
     * @param lastChildHFooffset The offset from the left of the last child.
     * @param lastChildVFOffset The offset from the top of the last child.
     * @param parentHFoffset The horizontal offset for the parent.
     * @param parentVFoffset Vertical offset for the parent.
     * 
     * @return The yCord of the last drawn line.
     */
    private int drawHorizontalTreeLines(
    		Graphics g, 
    		WmiPositionedView child2, 
    		int lastChildHFooffset, 
    		int lastChildVFOffset,
    		int parentHFoffset,
    		int parentVFoffset
    ) {
    	int yCord = 0;
    	    	
    	boolean processed = false;
    	if (child2 instanceof VmInspectorGroupView) {
    		VmInspectorGroupView subGroup = (VmInspectorGroupView) child2;
    		// Non-collapseable vertical subgroups are flattened so that each of their children
    		// gets its own branch line. Their offsets accumulate through parentHFoffset and
    		// parentVFoffset.
    		if (subGroup._orientation == VmInspectorGroupAttributeSet.VERTICAL_ALIGNMENT && !subGroup._collapseable) {
    			// A non-collapseable vertical sub-group: draw the lines for its children instead.
    			processed = true;
    			parentHFoffset += subGroup.getHorizontalOffset();
    			parentVFoffset += subGroup.getVerticalOffset();
    			
    			int c = subGroup.getChildCount();
    			for (int i = 0; i < c; i++) {
    				WmiPositionedView aChild = (WmiPositionedView) subGroup.getChild(i);
    				yCord = drawHorizontalTreeLines(g, aChild, lastChildHFooffset, lastChildVFOffset, parentHFoffset, parentVFoffset);
    			}
    		}
    	}
    	
    	if (!processed) {
    		int xCord = parentHFoffset + child2.getHorizontalOffset();
    		yCord = parentVFoffset + child2.getVerticalOffset() + child2.getBaseline();
    		
    		// The line sits 2px above the child's baseline, or 6px above for a collapseable child
    		// so it meets that child's triangle. Non-collapseable children also have the line
    		// shortened by ICON_SIZE - 2.
    		int subStract = 2;
    		
    		boolean childIsGroupAndIsCollapsable = false;
    		if (child2 instanceof VmInspectorGroupView) {
    			VmInspectorGroupView childGroup = (VmInspectorGroupView) child2;
    			if (childGroup._collapseable) {
    				childIsGroupAndIsCollapsable = true;
    			}
    		}
    		
    		if (childIsGroupAndIsCollapsable) {
    			subStract += 4;
    		}
    		    		
    		yCord -= subStract;
    		if (!childIsGroupAndIsCollapsable) {
    			xCord -= VmInspectorGroupView.ICON_SIZE - 2;
    		}
    		yCord += lastChildVFOffset;
			g.drawLine(lastChildHFooffset, yCord, lastChildHFooffset + xCord, yCord);
    	}
    	
    	return yCord;
    }

    /**
     * Returns true if the inspector group is the active group, false otherwise.
     *  
     * @return True if the inspector group is the active group, false otherwise.
     */
	public boolean isHighlighted() {
		return _highlight;
	}
	
	/**
     * Lays this composite view out vertically.
     */
    private void layoutVertical() {
        this.width = 0;
        this.height = _topMargin;
        if (_commentView != null && _renderInlineComment) {
        	height += _commentView.getHeight() + _gap; // push items down to make room for the comment
        }
        boolean updated = false;
        // A collapsed group lays out only its first child.
        int count = _collapsed ? 1 : this.length;
        for (int i = 0; i < count; ++i) {
            WmiPositionedView child = (WmiPositionedView) children[i];
            if (child != null) {
                int previousY = child.getVerticalOffset();
                int previousX = child.getHorizontalOffset();
                child.setVerticalOffset(this.height);
                child.setHorizontalOffset(_leftMargin);
                int width = child.getWidth();
                if (width > this.width) {
                    this.width = width;
                }
                
                // Once one child has moved vertically, every later child is repainted too, since
                // they all shift down together.
                if (updated || (previousX != child.getHorizontalOffset())) {
                	child.forceRepaint();
                } else if (this.height != previousY) {
                    child.forceRepaint();
                    updated = true;
                }
                this.height += child.getHeight();
            }
        }
        this.width += _leftMargin + _rightMargin;
        this.height += _bottomMargin;
        if (this.length > 0) {
            WmiPositionedView child = (WmiPositionedView) children[0];
            this.baseline = child.getVerticalOffset() + child.getBaseline();
        }
        
        this.addNavigationLinks();
        this.forceRepaint();
    }
	
	/**
     * This function positions child items in the line in
     * a horizontal fashion.
     */
    private void layoutHorizontal() {
        this.width = _leftMargin;
        this.height = _topMargin;
        int topOffset = _topMargin;
        int oldWidth = this.width;
        int baseline = 0;
        int descent = 0;
        int maxH = 0;
        
        if (_commentView != null && _renderInlineComment) {
        	topOffset += _commentView.getHeight() + _gap; // keep items below the inline comment
            oldWidth = _leftMargin + _commentView.getWidth();
        }

        // The first pass finds the largest ascent and descent so that the second pass can align
        // all children on a common baseline.
        for (int i = 0; i < this.length; i++) {
            WmiPositionedView child = (WmiPositionedView) children[i];
            if (child != null) {
                
                int lineDifference = child.getBaseline();
                if (lineDifference > baseline) {
                	baseline = lineDifference;
                }
                
                lineDifference = child.getHeight() - child.getBaseline();
                if (lineDifference > descent) {
                	descent = lineDifference;
                }
            }
        }

        for (int i = 0; i < this.length; i++) {
            WmiPositionedView child = (WmiPositionedView) children[i];
            if (child != null) {
                child.setVerticalOffset(topOffset + baseline - child.getBaseline());
                child.setHorizontalOffset(this.width);
                this.width += child.getWidth();
                // No gap is added after the last child.
                if (i < (this.length - 1)) {
                	this.width += _gap;
                }
                if (child.getVerticalOffset() + child.getHeight() > this.height) {
                	this.height = child.getVerticalOffset() + child.getHeight();
                }
            }
        }
        
        // For justification 1 or 3, edit fields and lists are stretched to the full row height.
        if (_justification == VmInspectorGroupAttributeSet.JUSTIFICATION_INLINE
            || _justification == VmInspectorGroupAttributeSet.JUSTIFICATION_BOTH) {
            maxH = topOffset + baseline + descent;
            for (int i = 0; i < this.length; i++) {
            	WmiPositionedView child = (WmiPositionedView) children[i];
	            if (child instanceof VmInspectorEditFieldView
            		|| child instanceof VmInspectorListView) {
	            	child.setBaseline(baseline);
	            	child.setHeight(maxH - topOffset);
	            	child.setVerticalOffset(topOffset);
	            }
            }
            this.height = maxH; 
        } else {
            // adjusts the vertical position of edit fields according to
            // their 'vertical align' attribute
            for (int i = 0; i < this.length; i++) {
	            WmiPositionedView child = (WmiPositionedView) children[i];
	            if (child instanceof VmInspectorEditFieldView) {
	            	String valign = "";
	            	try {
	            		valign = ((VmInspectorEditFieldModel.VmInspectorEditFieldAttributeSet) ((VmInspectorEditFieldModel)child.getModel()).getAttributesForRead()).getVerticalAlignment();
	            	} catch (WmiNoReadAccessException nrae) {
	            		// something went wrong, log the error
	            		WmiErrorLog.log(nrae);
	            	}
	            	// These offsets ignore topOffset, so "top" places the field at 0, above the
	            	// margin and any inline comment.
	            	if (valign.equals("centered")) {
	            		child.setVerticalOffset((height - child.getHeight()) / 2);
	            	} else if (valign.equals("top")) {
	            		child.setVerticalOffset(0);
	            	} else if (valign.equals("bottom")) {
	            		child.setVerticalOffset(height - child.getHeight());
	            	}
	            }
            }
        }
        
        // make room for the inline comment if it is wider than the children
        if (this.width < oldWidth) {
        	this.width = oldWidth;
        }
        
        this.width += _rightMargin;
        this.height += _bottomMargin;
        
        this.baseline = baseline;
        
        this.addNavigationLinks();
    }
    
    /**
     * Sets the navigation links between components
     */
    public void addNavigationLinks() {
        int numChildren = this.getChildCount();
        
        for (int i = 0; i < numChildren; i++) {
            WmiPositionedView child = (WmiPositionedView)this.getChild(i);
            
            if (i < numChildren - 1) {
                WmiPositionedView next = (WmiPositionedView)this.getChild(i + 1);
                child.setNextView(next, 1);
                child.setNextView(next, 3);
            }
            
            if (i > 0) {
                WmiPositionedView prev = (WmiPositionedView)this.getChild(i - 1);
                child.setNextView(prev, 0);
                child.setNextView(prev, 2);
            }
            
            // This runs on every iteration, but it only clears the outer links of the first and
            // last children.
            if (numChildren > 0) {
                WmiPositionedView first = (WmiPositionedView)this.getChild(0);
                first.setNextView(null, 0);
                first.setNextView(null, 2);
                WmiPositionedView last = (WmiPositionedView)this.getChild(numChildren - 1);
                last.setNextView(null, 1);
                last.setNextView(null, 3);
            }
        }
    }

	/**
	 * The parent's constraint is reduced by the side margins and clamped at 0. A negative value,
	 * meaning no constraint, is passed through unchanged.
	 */
	public int getWidthConstraint(boolean adjustContentArea) {
		int wc = super.getWidthConstraint(adjustContentArea);
		if (wc >= 0) {
			wc = wc - _leftMargin - _rightMargin;
			if (wc < 0) {
				wc = 0;
			}
		}
		return wc;
	}
	
	public int getTopMargin() {
		return _topMargin;
	}
}
