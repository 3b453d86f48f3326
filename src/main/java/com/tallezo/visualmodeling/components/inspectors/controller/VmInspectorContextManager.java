/*
 * Uses the inherited context menu handling but adds no common menu elements, whatever the slider
 * flag.
 */
package com.tallezo.visualmodeling.components.inspectors.controller;

import com.tallezo.visualmodeling.controller.VmContextManager;

import javax.swing.JMenu;

public class VmInspectorContextManager extends VmContextManager {

	@Override
	protected void addCommonMenuElements(JMenu contextMenu, boolean isSlider) {
	}
}
