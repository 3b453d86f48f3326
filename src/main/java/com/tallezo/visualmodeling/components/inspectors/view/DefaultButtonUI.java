package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Provides the basic "default" drawing behaviour of buttons in the inspectors.
 * This may be overridden as needed to provide button specific behaviour.
 * 
 */
public class DefaultButtonUI {
	/**
	 * Color to use when highlighting rollover buttons
	 */
	private static final Color ROLLOVER = Color.lightGray;
	
	/**
	 * Color to use when drawing disabled buttons
	 */
	protected static final Color DISABLED = Color.lightGray.brighter();
	
	/**
	 * Gets the color used when highlighting rollovers
	 *  
	 * @return <code>Color</code> to use when drawing rollovers
	 */
	public Color getRolloverColor() {
		return ROLLOVER;
	}
	
	/**
	 * Paints a button in different states, depending on the view model. 
	 * This will check for the pressed, rollover and disabled states and then
	 * call the corresponding paint routines to actually draw the button.
	 * <p>
	 * First the pressed button style is painted if the button is armed and
	 * pressed. Then if the button is enabled and in the rollover state, the rollover
	 * style is used to paint the button. The result is that the rollover is superimposed
	 * on the pressed style if both are true. Finally, a disabled button is
	 * covered with the disabled style.
	 * 
	 * @param view The view of the buttons, which contains the model and layout information
	 * @param g The graphics context to draw the components in
	 * @param rc The render context
	 */
	public void paint(VmInspectorButtonView view, Graphics g, WmiRenderContext rc){
		// Order matters: the pressed bevel is drawn first, rollover is laid over it, and the
		// disabled wash goes last so it dims everything beneath.
		VmInspectorButtonModel model = (VmInspectorButtonModel)view.getModel();
		boolean armed = model.getArmed();
		boolean pressed = model.getPressed();
		boolean rollover = model.getRollover();
		boolean enabled = model.getEnabled();
		
		if(armed && pressed){
			paintPressed(view, g, rc);
		}
		
		if(rollover && enabled){
			paintRollover(view, g, rc);
		}
		
		if(!enabled){
			paintDisabled(view, g, rc);
		}
	}
	
	/**
	 * Paints the button in the <i>rollover</i> state. This is shown in the
	 * default renedering as a translucent light gray area on the button
	 * 
	 * @param view The view of the buttons, which contains the model and layout information
	 * @param g The graphics context to draw the components in
	 * @param rc The render context
	 */
	protected void paintRollover(VmInspectorButtonView view, Graphics g, WmiRenderContext rc){
		Graphics2D g2 = (Graphics2D)g;
		int xOffset = rc.getHorizontalOffset();
		int yOffset = rc.getVerticalOffset();
		Rectangle bounds = view.getBounds();
		// The render context offsets move the view's bounds into drawing coordinates before the
		// fill.
		bounds.translate(xOffset, yOffset);
		Color saveColor = g2.getColor();
		g2.setColor(Color.lightGray);
		
		Composite saveComposite = g2.getComposite();
		// SRC_ATOP at 0.4 blends the gray only where the destination already has pixels and keeps
		// the destination's alpha, so transparent areas stay clear.
		int alphaMode = AlphaComposite.SRC_ATOP;
		float alpha = 0.4f;
		g2.setComposite(AlphaComposite.getInstance(alphaMode, alpha));
		
		drawRolloverRectangle(bounds, g2);
		
		// The composite and colour are restored because the same context is used for later
		// drawing, which would otherwise stay translucent gray.
		g2.setComposite(saveComposite);
		
		g2.setColor(saveColor);
	}
	
	/**
	 * Convenience routine to draw the actual rectangular fill area for the rollover
	 * state
	 *  
	 * @param bounds Bounds of the rollover area
	 * @param g The graphics context to draw the components in
	 */
	protected void drawRolloverRectangle(Rectangle bounds, Graphics g){
		g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
	}
	
	/**
	 * Paints the button in the <i>pressed state</i>. This is drawn as a sunken
	 * bevel: dark lines on the top and left edges and lighter lines on the
	 * bottom and right edges of the button
	 * 
	 * @param view The view of the buttons, which contains the model and layout information
	 * @param g The graphics context to draw the components in
	 * @param rc The render context
	 */
	protected void paintPressed(VmInspectorButtonView view, Graphics g, WmiRenderContext rc){
		int xOffset = rc.getHorizontalOffset();
		int yOffset = rc.getVerticalOffset();
		// The view's bounds is the interior of the currently drawn area,
		// not including margins and borders
		Rectangle bounds = view.getBounds();
		
		Color saveColor = g.getColor();
		g.setColor(Color.black);
		
		// Black top and left edges with lighter bottom and right edges make the sunken look. The
		// right and bottom lines sit at x + width and y + height.
		g.drawLine(xOffset + bounds.x, yOffset + bounds.y, xOffset + bounds.x, yOffset + bounds.y + bounds.height);
		g.drawLine(xOffset + bounds.x, yOffset + bounds.y, xOffset + bounds.x + bounds.width, yOffset + bounds.y);
		g.setColor(Color.white.darker());
		g.drawLine(xOffset + bounds.x + bounds.width, yOffset + bounds.y + bounds.height, xOffset + bounds.x, yOffset + bounds.y + bounds.height);
		g.drawLine(xOffset + bounds.x + bounds.width, yOffset + bounds.y + bounds.height, xOffset + bounds.x + bounds.width, yOffset + bounds.y);
		
		g.setColor(saveColor);
	}
	
	/**
	 * Paints the <i>disabled</i> state of the button. The result of this 
	 * routine should be grey out the button
	 * 
	 * @param view The view of the buttons, which contains the model and layout information
	 * @param g The graphics context to draw the components in
	 * @param rc The render context
	 */
	protected void paintDisabled(VmInspectorButtonView view, Graphics g, WmiRenderContext rc){
		Graphics2D g2 = (Graphics2D)g;
		Composite saveComposite = g2.getComposite();
		// SRC_OVER at 0.5 lays a half-transparent pale wash over whatever is already drawn, which
		// greys the button out.
		int alphaMode = AlphaComposite.SRC_OVER;
		float alpha = 0.5f;
		g2.setComposite(AlphaComposite.getInstance(alphaMode, alpha));
		
		Color saveColor = g2.getColor();
		g2.setColor(DISABLED);
		Rectangle bounds = view.getBounds();
		// Example: bounds (10, 10, 40, 20) with zero offsets fill (8, 8) with size 44 x 24, two
		// pixels past each edge.
		int fudge = 2; // Extend slightly beyond the button bounds
		int fudgeX = rc.getHorizontalOffset() - fudge;
		int fudgeY = rc.getVerticalOffset() - fudge;
		g2.fillRect(bounds.x + fudgeX, bounds.y + fudgeY, bounds.width + 2*fudge, bounds.height + 2*fudge);
		
		// The colour and composite are restored so that later drawing is neither pale nor half
		// transparent.
		g2.setColor(saveColor);
		g2.setComposite(saveComposite);
	}
}
