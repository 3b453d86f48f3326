package com.tallezo.visualmodeling.msg.components;

/**
 * An enum for the various ways of filtering what gets picked in the scene graph
 * on the current display canvas.
 *
 */
public enum PickFilter {
	/**
	 * Chooses which objects a pick on the display canvas may return.
	 */
	PICK_FILTER_ANYTHING				// pick everything
	,PICK_FILTER_ONLY_MOVABLE_THINGS	// pick only movable things
}
