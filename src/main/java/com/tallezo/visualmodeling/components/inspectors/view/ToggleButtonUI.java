package com.tallezo.visualmodeling.components.inspectors.view;

import com.tallezo.mathdoc.view.WmiRenderContext;
import com.tallezo.visualmodeling.components.inspectors.model.VmInspectorButtonModel;

import java.awt.Graphics;

/**
 * Routines for rendering the toggle buttons in the various possible
 * states
 * 
 */
public class ToggleButtonUI extends DefaultButtonUI{
	/**
	 * Paints the button in the various states. The difference to the
	 * <code>DefaultButtonUI</code> is that the toggle button must be drawn
	 * in a pressed style when it is <i>selected</i>. Regular buttons do not have a 
	 * selected state.
	 * 
	 * @see DefaultButtonUI
	 */
	public void paint(VmInspectorButtonView view, Graphics g, WmiRenderContext rc){
		// A null view draws nothing here; the base paint has no such guard.
		if(view == null){
			return;
		}
		VmInspectorButtonModel model = ((VmInspectorButtonModel)view.getModel());
		boolean pressed = model.getPressed();
		boolean armed = model.getArmed();
		boolean selected = model.getSelected();
		boolean rollover = model.getRollover();
		boolean enabled = model.getEnabled();
		
		if(pressed && armed){ // This state combination is true when the button is clicked
			paintPressed(view, g, rc);
		}
		
		// A selected toggle keeps the bevel while it is up. If it is also pressed and armed, the
		// same lines are simply drawn twice.
		if(selected){
			// Since this is a toggle button, we need a fixed visual indicator
			// to distinguish the pressed (click/hold) behaviour from the toggle behaviour
			paintPressed(view, g, rc);
		}
		
		// As in the base class, rollover is drawn over any bevel, and the disabled wash goes on
		// last.
		if(enabled && rollover){
			paintRollover(view, g, rc);
		}
		
		if(!enabled){
			paintDisabled(view, g, rc);
		}
	}
	
}
