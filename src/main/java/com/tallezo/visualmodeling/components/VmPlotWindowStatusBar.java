/*
 * Builds the plot window's status strip, which holds a single check box that keeps the window
 * above other windows. The constructor loads the resource package once per class, labels the box
 * from it or from an English fallback, and seeds the box from the window's current state. It then
 * listens to the box so each click is copied back through setAlwaysOnTop.
 */
package com.tallezo.visualmodeling.components;

import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.util.RuntimePlatform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class VmPlotWindowStatusBar extends JPanel implements ActionListener {

	public static final String RESOURCES = "com.tallezo.visualmodeling.components.resources.Components";
	private static WmiResourcePackage _resources = null;
	
	private VmPlotWindow _myWindow = null;
	private JCheckBox _alwaysOnTopBox = null;
	
	public VmPlotWindowStatusBar(VmPlotWindow window) {
		if (_resources == null) {
			_resources = WmiResourcePackage.getResourcePackage(RESOURCES);
		}
		
		setLayout(new BorderLayout());
		_myWindow = window;
		int height = 0;
		String txt = (_resources != null) ? _resources.getStringForKey("AlwaysOnTop") : "Keep this window on top of others";
		_alwaysOnTopBox = new JCheckBox(txt);
		_alwaysOnTopBox.setSelected( (_myWindow != null) ? _myWindow.isAlwaysOnTop() : false);
		if (RuntimePlatform.hasCustomAppleControlStyles()) {
			_alwaysOnTopBox.putClientProperty("JComponent.sizeVariant" , "small");
		}
		height = Math.max(height, _alwaysOnTopBox.getPreferredSize().height);
		_alwaysOnTopBox.addActionListener(this);
		add(_alwaysOnTopBox, BorderLayout.WEST);
		
		// Only the check box's height matters here, because the window adds this strip to its
		// SOUTH slot, which stretches the width.
		setPreferredSize(new Dimension(10, height));
		setBackground(SystemColor.control);
	}
	
	public void actionPerformed(ActionEvent e) {
		if (_myWindow != null) {
			_myWindow.setAlwaysOnTop(_alwaysOnTopBox.isSelected());
		}
	}
}
