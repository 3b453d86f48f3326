package com.tallezo.maplesim.plugin;

import com.tallezo.mathdoc.platform.WmiToolBarButtonUIFactory;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.plaf.ButtonUI;

/**
 * Button class to embed in a toolbar to execute a MapleSim command.
 */
public class MapleSimToolbarButton extends JButton implements ActionListener {

	private static final long serialVersionUID = -2802818642221280423L;
	
	private ButtonUI _customUI = null;
	private MapleSimCommand _command = null;

	/**
	 * Constructor.
	 * @param command The command represented by the button.
	 */
	public MapleSimToolbarButton(MapleSimCommand command) {
		_command = command;
		Icon icon = command.getIcon();
		this.setIcon(icon);
		this.setToolTipText(command.getTooltip());
		this.addActionListener(this);
	}
	
	/**
	 * Install a custom button UI.
	 * @param ui The ui.
	 */
	public void installCustomUI(ButtonUI ui) {
		_customUI = ui;
		updateUI();
	}
	
	/**
	 * updateUI method.
	 */
	public void updateUI() {
		// A fresh factory UI is created only once and then reused across look-and-feel changes.
		if(_customUI == null){
			_customUI = WmiToolBarButtonUIFactory.createUI();
		}
		super.setUI(_customUI);
	}
	
	/**
	 * setUI method.
	 * @param ui The ui.
	 */
	public void setUI(ButtonUI ui) {
		// Any UI passed in is ignored, so look-and-feel changes cannot replace the custom UI.
		updateUI();
	}
    	
	/**
	 * ActionPerformed method.
	 * @param e The callback event.
	 */
	public final void actionPerformed(ActionEvent e) {
		// Unlike the menu items there is no null check; the constructor already fails on a null
		// command.
		_command.actionPerformed(e);
	}	
}
