/*
 * Gives Swing scroll bars a gradient look: a rounded thumb and track, and arrow buttons that use
 * the same gradients. On a horizontal bar inside a VmTabScrollPane it also adds a tab button to
 * the left of the decrement button. installComponents attaches that tab before the base class adds
 * its arrows. getPreferredSize makes the bar thick enough for the tab, layoutHScrollbar reserves
 * room for it, and paint draws it after the base painting. Every colour is static and is chosen
 * once, when the class loads, from the platform. On Windows several colours come from the
 * look-and-feel's panel background.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.components.WmiDropDownButton;
import com.tallezo.util.RuntimePlatform;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicButtonUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

import sun.swing.DefaultLookup;

public class VmScrollBarUI extends BasicScrollBarUI {  
   
    /**
     * Palette shared by every instance and by both nested UIs. The static block below fills it
     * once, so a look-and-feel change made after class loading does not reach it.
     */
    private static Color TRACK_LIGHT;
    private static Color TRACK_DARK;
    private static Color TRACK_OUTLINE;
    private static Color THUMB_LIGHT;
    private static Color THUMB_DARK;
    private static Color THUMB_OUTLINE;
    private static Color ARROW_LIGHT;
    private static Color ARROW_DARK;
    private static Color EDGE_COLOR;
    private static Color SEPARATOR_COLOR;
    
    static { 
	// Non-Windows platforms get fixed colours; Windows derives the track colours from
	// Panel.background and the thumb colours from a fixed grey.
	if (!RuntimePlatform.isWindows()) {  
	    TRACK_LIGHT = new Color(237, 237, 237);
	    TRACK_DARK = Color.LIGHT_GRAY;
	    TRACK_OUTLINE = new Color(204, 204, 204);
	    THUMB_LIGHT = new Color(215, 220, 229); 
	    THUMB_DARK = new Color(123, 135, 153);
	    THUMB_OUTLINE = new Color(108, 120, 138);
	    ARROW_LIGHT = new Color(248, 248, 248);
	    ARROW_DARK = new Color(214, 214, 214); 
	    EDGE_COLOR = new Color(169, 169, 169); 
	    SEPARATOR_COLOR = new Color(169, 169, 169); 
	} else { 
	    Color panelColor = UIManager.getColor("Panel.background");
	    Color thumbColor = new Color(200, 200, 200);
	    
	    int panelR = panelColor.getRed();
	    int panelG = panelColor.getGreen();
	    int panelB = panelColor.getBlue();
	    
	    // Each channel moves 70% of the way from the panel colour toward white, and TRACK_DARK
	    // takes 90% of the panel colour. For a channel of 240: 255 - 15*0.3 = 250.5, truncated to
	    // 250, and 0.9*240 = 216.
	    TRACK_LIGHT = new Color((int)(255 - (255 - panelR)*0.3), (int)(255 - (255 - panelG)*0.3), (int)(255 - (255 - panelB)*0.3));
	    TRACK_DARK = new Color((int)(0.9 * panelR), (int)(0.9 * panelG), (int)(0.9 * panelB));
	    TRACK_OUTLINE = new Color(204, 204, 204);
	    int thumbR = thumbColor.getRed();
	    int thumbG = thumbColor.getGreen();
	    int thumbB = thumbColor.getBlue();
	    THUMB_LIGHT = thumbColor;
	    // For the grey of 200 this gives 180 on every channel.
	    THUMB_DARK = new Color((int)(0.9 * thumbR), (int)(0.9 * thumbG), (int)(0.9 * thumbB));
	    THUMB_OUTLINE = new Color(108, 120, 138);
	    ARROW_LIGHT = new Color(248, 248, 248);
	    ARROW_DARK = new Color(214, 214, 214); 
	    // On Windows the edge lines use the light end of the arrow gradient, so they blend into
	    // the buttons instead of standing out.
	    EDGE_COLOR = ARROW_LIGHT; 
	    SEPARATOR_COLOR = new Color(169, 169, 169); 
	}
    }
    
    /**
     * Length in pixels of the strip at each end of the track that paintTrack fills with the
     * arrow-button paint, so each button seems to run into the track.
     */
    private static final int BUTTON_JOIN_BORDER = 30; 
    private static final int ARC_WIDTH = 20;
    private static final int ARC_HEIGHT = 15;
    /**
     * Size across the bar used by getPreferredSize, unless the tab button is taller.
     */
    private static final int SCROLL_BAR_THICKNESS = 14;
    /**
     * Extra width added to the tab's preferred size. It is also the right margin for the drop-down
     * icon, and a separator is drawn at half this distance from the tab's right edge.
     */
    private static final int BUTTON_BORDER = 8;
    /**
     * Gap added to the tab width next to the drop-down icon.
     */
    private static final int BUTTON_XPAD = 3;
    
    /**
     * Non-null only for a horizontal bar whose parent was a VmTabScrollPane when the UI was
     * installed. When set, it is a child of the scroll bar, and this UI lays it out and paints it.
     */
    private AbstractButton _tabButton = null;
    
    @Override
    protected void installComponents(){
	// The parent is read only at install time, so a scroll bar placed into a VmTabScrollPane later
	// gets no tab.
	Container parent = this.scrollbar.getParent();
	
	if(parent instanceof VmTabScrollPane){	    
	    _tabButton = (this.scrollbar.getOrientation() == JScrollBar.HORIZONTAL ? ((VmTabScrollPane)parent).getTabButton() : null);
	    if(_tabButton != null){
		// The tab takes VmScrollTabUI so that it paints with the same gradients as the arrow
		// buttons.
		_tabButton.setUI(new VmScrollTabUI());
		this.scrollbar.add(_tabButton);
	    }
	}
	
	// The tab is added before the base class creates and adds the arrow buttons.
	super.installComponents();
    }
    
    /**
     * Create a super cool arrow button.
     */
    @Override
    protected JButton createDecreaseButton(int orientation) {
        return new ArrowButton(orientation);
    }
    
    /**
     * Create a super cool arrow button.
     */
    @Override
    protected JButton createIncreaseButton(int orientation) {
        return new ArrowButton(orientation);
    }
    
    /**
     * Does nothing.
     */
    @Override
    protected void paintDecreaseHighlight(Graphics g) {}
    
    /**
     * Does nothing.
     */
    @Override
    protected void paintIncreaseHighlight(Graphics g) {}
    
    /**
     * Paints the thumb with a gradient and an outline.
     */
    @Override
    protected void paintThumb(Graphics g, JComponent c, Rectangle thumbBounds) {  
        // The thumb is inset one pixel on each side and is one pixel shorter than its bounds, so
        // the outline drawn over it stays inside the thumb rectangle.
        Graphics2D g2 = (Graphics2D)g;
        g2.setRenderingHint(
	    RenderingHints.KEY_ANTIALIASING,
	    RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setPaint(getThumbBackground(c));
        g.fillRoundRect(thumbBounds.x + 1, thumbBounds.y, 
		    thumbBounds.width - 2, thumbBounds.height - 1,
                			ARC_WIDTH, ARC_HEIGHT);
        g.setColor(THUMB_OUTLINE);
        g.drawRoundRect(thumbBounds.x + 1, thumbBounds.y, 
		    thumbBounds.width - 2, thumbBounds.height - 1,
		    ARC_WIDTH, ARC_HEIGHT);  
    }

    /**
     * Paints the track (the background) with a soft gradient, blending its ends
     * into the arrow buttons.
     */
    @Override
    protected void paintTrack(Graphics g, JComponent c, Rectangle trackBounds) {
        Graphics2D g2 = (Graphics2D)g;
        // Orientation is taken from the component's shape rather than from the scroll bar's
        // orientation, so a square bar counts as horizontal.
        boolean vertical = c.getHeight() > c.getWidth();
        
        // Paint the areas joining the unit increment buttons
        g2.setPaint(decrButton.getModel().isArmed() ? getThumbBackground(c) : getArrowBackground(c));
        if (vertical) {
            g2.fillRect(0, trackBounds.y, trackBounds.width, BUTTON_JOIN_BORDER);
        } else {
            g2.fillRect(trackBounds.x, 0, BUTTON_JOIN_BORDER, trackBounds.height);
        }
        g2.setPaint(incrButton.getModel().isArmed() ? getThumbBackground(c) : getArrowBackground(c)); 
        if (vertical) {
            g2.fillRect(0, trackBounds.y + trackBounds.height - BUTTON_JOIN_BORDER,
                   trackBounds.width, BUTTON_JOIN_BORDER);   
        } else {
            g2.fillRect(trackBounds.x + trackBounds.width - BUTTON_JOIN_BORDER, 0,
                   BUTTON_JOIN_BORDER, trackBounds.height);   
        }
        
        g2.setRenderingHint(
	    RenderingHints.KEY_ANTIALIASING,
	    RenderingHints.VALUE_ANTIALIAS_ON);
        // The strips are painted first, and the rounded track covers them everywhere except its
        // corners, so the button colour shows through there. The gradient runs across the bar from
        // TRACK_DARK at the edge to TRACK_LIGHT at the middle and holds TRACK_LIGHT beyond that.
        // For a width of 14, the track is fully light from x = 7 on.
        if (vertical) {
            g2.setPaint(new GradientPaint(0, 0, TRACK_DARK, 
					  trackBounds.width / 2, 0, TRACK_LIGHT));
            g.fillRoundRect(trackBounds.x + 1, trackBounds.y, 
			    trackBounds.width - 2, trackBounds.height - 1,
		    			    ARC_WIDTH, ARC_HEIGHT);
        } else {
            g2.setPaint(new GradientPaint(0, 0, TRACK_DARK,
                    					  0, trackBounds.height / 2, TRACK_LIGHT));    			
            g.fillRoundRect(trackBounds.x, trackBounds.y, trackBounds.width - 1, 
		    			    trackBounds.height - 1, ARC_WIDTH, ARC_HEIGHT);
        }
        g2.setColor(TRACK_OUTLINE);
        Stroke s = g2.getStroke();
        // Both outlines use a 2-pixel stroke, and the previous stroke is restored afterwards. The
        // EDGE_COLOR outline is drawn last, one pixel higher and one pixel taller, so it partly
        // covers TRACK_OUTLINE.
        g2.setStroke(new BasicStroke(2));
        g2.drawRoundRect(trackBounds.x + 1, trackBounds.y + 2, 
			 trackBounds.width - 3, trackBounds.height - 4, ARC_WIDTH, ARC_HEIGHT);
        g2.setColor(EDGE_COLOR); 
        g2.drawRoundRect(trackBounds.x + 1, trackBounds.y + 1, trackBounds.width - 2, 
			 trackBounds.height - 3, ARC_WIDTH, ARC_HEIGHT);
        g2.setStroke(s);  
        
        // A one-pixel EDGE_COLOR line runs along the leading edge: the left side of a vertical
        // bar, or the top of a horizontal one starting at the bar's x = 0.
        if (vertical) {
            g2.drawLine(trackBounds.x, trackBounds.y, trackBounds.x, 
			trackBounds.y + trackBounds.height - 1); 
        } else {
            g2.drawLine(0, trackBounds.y, trackBounds.x + trackBounds.width - 1, 
			trackBounds.y); 
        }
    }
    
    /*
     * Return a gradient paint used to fill arrow buttons appropriately.
     */
    private static GradientPaint getArrowBackground(JComponent c) {
	return getArrowBackground(c.getWidth(), c.getHeight());
    }
    
    /**
     * The gradient runs across the short axis: left to right when the component is taller than
     * wide, otherwise top to bottom.
     */
    private static GradientPaint getArrowBackground(int w, int h) {
        return h > w ? new GradientPaint(0, 0, ARROW_LIGHT, w, 0, ARROW_DARK) :
    	               new GradientPaint(0, 0, ARROW_LIGHT, 0, h, ARROW_DARK);
    }
    
    /*
     * Return a gradient used to fill the thumb and arm the buttons.
     */
    private static GradientPaint getThumbBackground(JComponent c) {
	return getThumbBackground(c.getWidth(), c.getHeight());
    }
    
    /**
     * Here a square component counts as vertical and gets a left-to-right gradient, while
     * getArrowBackground gives it a top-to-bottom one.
     */
    private static GradientPaint getThumbBackground(int w, int h) {
	boolean vertical = !(w > h); 
	return (vertical == true ? 
	           new GradientPaint(0, 0, THUMB_LIGHT, w, 0, THUMB_DARK) :
	           new GradientPaint(0, 0, THUMB_LIGHT, 0, h, THUMB_DARK));	    	         
    }
    
    /**
     * If a tab pane is attached the minimum height of the horizontal scrollbar will be
     * set to the height of that tab pane.
     */
    @Override
    public Dimension getPreferredSize(JComponent c) {
	// Only the size across the bar is replaced; the length along it keeps the base class value.
	// For example, a tab with a preferred height of 22 raises a horizontal bar's height from 14 to
	// 22.
	Dimension size = super.getPreferredSize(c);
	
	int tabHeight = 0;
	Container parent = c.getParent();
	if(parent instanceof VmTabScrollPane){
	    // The pane is asked directly rather than reading _tabButton, so a vertical bar in the same
	    // pane also widens to the tab's height.
	    JComponent button = ((VmTabScrollPane)parent).getTabButton();
	    if(button != null){
		tabHeight = button.getPreferredSize().height;
	    }
	}
	
	if (scrollbar.getOrientation() == JScrollBar.VERTICAL) {  
	    size.width = SCROLL_BAR_THICKNESS;
	    if(size.width < tabHeight){
		size.width = tabHeight;
	    }
	}  else {
	    size.height = SCROLL_BAR_THICKNESS;
	    if(size.height < tabHeight){
		size.height = tabHeight;
	    }
	}
	
	return size;
    }
    
    @Override
    public void paint(Graphics gg, JComponent c){
	// The base class paints the track, thumb and arrows; the tab is painted afterwards with the
	// same Graphics.
	super.paint(gg, c);
	
	// Paint the tab button, if installed.
	if(_tabButton != null){
	    _tabButton.paint(gg);
	}
    }
    
    @Override
    protected void layoutHScrollbar(JScrollBar sb) {
        // From left to right the layout is: left inset, tab, decrement button, track, increment
        // button, right inset.
        Dimension sbSize = sb.getSize();
        Insets sbInsets = sb.getInsets();

        int itemHeight = sbSize.height - (sbInsets.top + sbInsets.bottom);
        int itemTop = sbInsets.top;
        // the tab button, if installed, sits left of the decrement button
        int tabWidth = this._tabButton != null ? this._tabButton.getPreferredSize().width : 0;
        
        // With the look-and-feel default "ScrollBar.squareButtons", each button is as wide as the
        // bar is tall.
        boolean squareButtons =
            DefaultLookup.getBoolean(scrollbar, this, "ScrollBar.squareButtons", false);
        int decrButtonWidth = squareButtons ? itemHeight : decrButton.getPreferredSize().width;
        int incrButtonWidth = squareButtons ? itemHeight : incrButton.getPreferredSize().width;
        int decrButtonX = sbInsets.left + tabWidth;
        int incrButtonX = sbSize.width - (sbInsets.right + incrButtonWidth);

        /*
         * Resize thumbRect
         * Width based on number of visible pixels (rangeSize).
         */
        int insetsWidth = sbInsets.left + sbInsets.right;
        int buttonsWidth = decrButtonWidth + incrButtonWidth;
        // Pixels available for the thumb to travel. For example, a width of 200, no insets,
        // 16-pixel buttons and a 60-pixel tab leave 200 - (32 + 60) = 108.
        int rangeSize = sbSize.width - (insetsWidth + buttonsWidth + tabWidth);      
        float minValue = sb.getMinimum();
        float maxValue = sb.getMaximum();
        float visibleValue = sb.getVisibleAmount();
        float totalRange = maxValue - minValue;
        float currentValue = sb.getValue();

        // The thumb size is proportional to the visible fraction, then clamped between the minimum
        // and maximum thumb sizes; an empty or negative range uses the maximum. With 108 pixels, a
        // visible amount of 10 and a range of 100, the result is 10 pixels before clamping.
        int computedThumbSize = ((totalRange <= 0) ?
                  					   (getMaximumThumbSize().width) :
                  					   (int)(rangeSize * (visibleValue / totalRange)));

        int thumbSize = Math.min(Math.max(computedThumbSize, getMinimumThumbSize().width), 
        			 getMaximumThumbSize().width);
        
        // The default position is flush against the increment button, which is used when the value
        // is already at its end.
        int thumbX = incrButtonX - thumbSize;      
        // Otherwise the offset is proportional. With a 20-pixel thumb, usedSpace is 88; with a
        // range of 90 and a value of 45, the ratio is 0.5, so the offset is (int)(0.5 + 44) = 44
        // past the decrement button.
        if(currentValue < maxValue - sb.getVisibleAmount()) {  
            int usedSpace = rangeSize - thumbSize;
            float range = totalRange - visibleValue;
            float valueMinusMin = currentValue - minValue;
            float thumbRatioToRange = valueMinusMin / range;
            int extraThumbOffset = (int)(.5f + usedSpace * thumbRatioToRange);
            thumbX = extraThumbOffset + (decrButtonX + decrButtonWidth);
        }

        // If the buttons don't fit, split the available width between them
        int availableWidth = sbSize.width - insetsWidth;
        // availableWidth ignores the tab. When the buttons do not fit, each gets half: an
        // availableWidth of 20 against 32 gives 10 each. decrButtonX still includes the tab
        // offset.
        if(availableWidth < buttonsWidth){
            incrButtonWidth = decrButtonWidth = availableWidth / 2;
            incrButtonX = sbSize.width - (sbInsets.right + incrButtonWidth);
        }

        if (this._tabButton != null) {
            // The tab's width works out to tabWidth, since decrButtonX was built as sbInsets.left
            // + tabWidth.
            this._tabButton.setBounds(sbInsets.left, itemTop, decrButtonX - sbInsets.left, itemHeight);
        }
        decrButton.setBounds(decrButtonX, itemTop, decrButtonWidth, itemHeight);
        incrButton.setBounds(incrButtonX, itemTop, incrButtonWidth, itemHeight);
        int trackX = decrButtonX + decrButtonWidth;
        trackRect.setBounds(trackX, itemTop, incrButtonX - trackX, itemHeight);

        // A thumb at least as large as its travel range is hidden by giving it empty bounds.
        if (thumbSize >= rangeSize) {
            setThumbBounds(0, 0, 0, 0);
        } else {
            // The thumb is clamped into the track. The left clamp places it one pixel right of the
            // decrement button.
            if (thumbX + thumbSize > incrButtonX) {
                thumbX = incrButtonX - thumbSize;
            }
            if (thumbX < decrButtonX + decrButtonWidth) {
                thumbX = decrButtonX + decrButtonWidth + 1;
            }
            setThumbBounds(thumbX, itemTop, thumbSize, itemHeight);
        }
    }
       
    /**
     * Class VmScrollTabUI - provides a little UI for the scroll tab.
     */
    private static class VmScrollTabUI extends BasicButtonUI{
	
	@Override
	public void paint(Graphics gg, JComponent c) {
	    // The tab is filled with its parent's gradient, not its own. The gradient switches to the
	    // thumb gradient while the tab is armed, matching the arrow buttons.
	    Graphics2D g = (Graphics2D)gg;
	    g.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
	    
	    int width = c.getWidth();
	    int height = c.getHeight();
	    
	    JComponent parent = (JComponent)c.getParent();
	    boolean armed = ((AbstractButton)c).getModel().isArmed();
	    GradientPaint paint = (armed ? 
			        getThumbBackground(parent) : getArrowBackground(parent));
	    Color color = g.getColor();
	    
	    // Fill tab with background color.
	    g.setPaint(paint);
	    g.fillRect(0, 0, width, height); 
	    
	    // Paint component
	    super.paint( gg, c );
	    
	    // Paint the dropdown arrow if needed
	    if(c instanceof WmiDropDownButton){
		paintDropDownArrow(gg, (WmiDropDownButton)c); 
	    }
	    
            // Draws a top edge line, a separator on the right edge, and a second vertical line
            // BUTTON_BORDER / 2 = 4 pixels in from that edge.
            g.setColor(EDGE_COLOR);
            g.drawLine(0, 0, c.getWidth() - 1, 0);
            g.setColor(SEPARATOR_COLOR);
            g.drawLine(c.getWidth() - 1, 0, c.getWidth() - 1, c.getHeight() - 1);
            g.drawLine(c.getWidth() - BUTTON_BORDER / 2, 0, c.getWidth() - BUTTON_BORDER / 2, 
            		    						c.getHeight() - 1);
	    
	    // The caller's colour is restored, since the Graphics comes from the scroll bar's
	    // painting.
	    g.setColor(color);
	}
	
	/**
	 * If the button is a drop down button, paint the drop down arrow.
	 */
	void paintDropDownArrow(Graphics gg, WmiDropDownButton dropDownButton){	    
	    Icon icon = dropDownButton.getDropDownIcon();
	    	
	    if(icon != null){
	        // The icon sits BUTTON_BORDER pixels from the right edge and is centred vertically,
	        // then moved 2 pixels down. A 60x22 tab with an 8x8 icon places it at (44, 9).
	        icon.paintIcon(dropDownButton, gg, 
	    				dropDownButton.getWidth() - icon.getIconWidth() - BUTTON_BORDER, 
	    				(dropDownButton.getHeight() - icon.getIconHeight()) / 2 + 2);
	    }
	}
	
	@Override
	public Dimension getMaximumSize(JComponent c) {
	    // Both the minimum and the maximum return BasicButtonUI's preferred size, without the
	    // extra width that getPreferredSize below adds.
	    return super.getPreferredSize(c);
	}
	
	@Override
	public Dimension getMinimumSize(JComponent c) {
	    return super.getPreferredSize(c);
	}
	
	@Override
	public Dimension getPreferredSize(JComponent c) {
	    // A drop-down tab grows by the icon width plus BUTTON_XPAD, and every tab grows by
	    // BUTTON_BORDER. A base width of 40 with an 8-pixel icon gives 40 + 8 + 3 + 8 = 59.
	    Dimension size = super.getPreferredSize(c);
	    
	    
	    if(c instanceof WmiDropDownButton){
		Icon ico = ((WmiDropDownButton)c).getDropDownIcon();
		
		size.width += ico.getIconWidth() + BUTTON_XPAD;
	    }

	    size.width += BUTTON_BORDER;
	    
	    return size;
	}
	
    }
    
    /**
     * Class ArrowButton - attempts to provide a reasonable sunken effect when clicked.
     */
    private static class ArrowButton extends BasicArrowButton {
	private static final long serialVersionUID = -4546833372728806601L;
	
	public ArrowButton(int direction) {
	    super(direction);
	    
	    // The parent is repainted on press and release so that paintTrack redraws the end strip
	    // beside this button in its armed or normal paint.
	    addMouseListener(new MouseAdapter(){
		
		@Override
		public void mousePressed(MouseEvent e) {
		    getParent().repaint();
		}
		
		@Override
		public void mouseReleased(MouseEvent e) {
		    getParent().repaint();
		}
	    });
	    
	}
	
	
	@Override
	public void paint(Graphics gg) {

	    Graphics2D g = (Graphics2D)gg;
	    
	    g.setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON);
	    
	    int width = getWidth();
	    int height = getHeight();
	    JComponent parent = (JComponent)getParent();
	    // An armed button is filled with the thumb gradient instead of the arrow gradient, which
	    // gives the sunken effect. Both gradients are sized from the scroll bar, not from the
	    // button.
	    boolean armed = (getModel().isArmed());
	    g.setPaint(armed ? 
		       getThumbBackground(parent) : getArrowBackground(parent));
	    g.fillRect(0, 0, getWidth() , getHeight()); 
	    
	    // Size the arrow to fit within the button, at least 2 units.
	    int triangleSize = ((height - 4) / 3);
	    int widthSize = ((width - 4) / 3); 	    
	    triangleSize = Math.min(triangleSize, widthSize);
	    triangleSize = Math.max(triangleSize, 2);
	    g.setColor(Color.GRAY);
	    paintTriangle( g, (width - triangleSize) / 2 + 1, (height - triangleSize) / 2, triangleSize, 
			   direction, isEnabled());
            g.setColor(EDGE_COLOR);
            
        // The edge line faces the same way as paintTrack's: the left side on a vertical bar and
        // the top on a horizontal one.
        if ( parent.getHeight() > parent.getWidth() ) {
            g.drawLine(0, 0, 0, getHeight() - 1 );
        } else {
            g.drawLine( 0, 0, getWidth() - 1 , 0);
        }        
	}
	
	/**
	 * Paint a triangle <code>size</code> units wide. 
	 */
	@Override
	public void paintTriangle(Graphics g, int x, int y, int size, 
			int direction, boolean isEnabled) {
	    int w = 0;
	    int size2 = Math.max( size, 2 );
	    // The apex is centred on mid; for a size of 4, mid is 1.
	    int mid = (size2 / 2) - 1;

	    g.translate( x, y );
	    if (isEnabled) {
	 	g.setColor(Color.DARK_GRAY);
	    } else {
		g.setColor(Color.LIGHT_GRAY);
	    }

	    switch (direction) {
	        // Each row j spans mid-j to mid+j and widens downward. A size of 3 gives mid 0 and row
	        // widths of 1, 3 and 5 pixels.
	        case NORTH: {
		    int j;
		    for (j = 0; j < size2; j++) {
		        g.drawLine(mid - j, j, mid + j, j);
		    }
		    // When disabled, one more row is drawn at j = size2, just below the base, starting 2
		    // pixels right of where a full row would start.
		    if (!isEnabled) {
		    	g.drawLine(mid - j + 2, j, mid + j, j);
		    }
		    break;
	        }
	        case EAST:
	    	    // When disabled, a copy shifted by (1, 1) is drawn first as a shadow. The widest
	    	    // column is at w = 0, and the columns narrow toward the point on the right.
	    	    if (!isEnabled) {
	    	        g.translate(1,1);
	    	        w = 0;
		        for (int j = size2 - 1; j >= 0; j--) {
		    	    g.drawLine(w, mid - j, w, mid + j);
		    	    w++;
		        }
		        g.translate(-1,-1);
	    	    }
	    	    w = 0;
		    for (int j = size2 - 1; j >= 0; j--) {
		        g.drawLine(w, mid - j, w, mid + j);
		        w++;
		    }
		    break;
	        // The same shadow logic as EAST, but with rows: the widest row is at the top, and the
	        // rows narrow downward.
	        case SOUTH:
 	    	    if (!isEnabled) {
	    	        g.translate(1,1);
	    	        w = 0;
		        for (int j = size2 - 1; j >= 0; j--) {
		    	   g.drawLine(mid - j, w, mid + j, w);
		    	   w++;
		        }
		        g.translate(-1,-1);
	    	    }
	    	    w = 0;
		    for (int j = size2 - 1; j >= 0; j--) {
		        g.drawLine(mid - j, w, mid + j, w);
		        w++;
		    }
		    break;
	        // The mirror of NORTH: column j spans mid-j to mid+j, widening to the right.
	        case WEST: {
		    int j;
		    for (j = 0; j < size2; j++) {
		        g.drawLine(j, mid - j, j, mid + j);
		    }
		    if (!isEnabled) {
		        g.drawLine(j, mid - j + 2, j, mid + j);
		    }
		    break;
	        }
	    }

	    // The translation is undone so that the caller's Graphics origin is left as it was.
	    g.translate( -x, -y );
        }
    }
}
