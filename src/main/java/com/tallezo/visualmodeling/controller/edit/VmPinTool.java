package com.tallezo.visualmodeling.controller.edit;

import com.tallezo.mathdoc.components.WmiToolBarButton;
import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.graphics2d.G2DPinTool;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractCanvasView;
import com.tallezo.visualmodeling.application.VmProperties;
import com.tallezo.visualmodeling.controller.edit.VmLineSegment.LineStyle;
import com.tallezo.visualmodeling.view.VmDocumentView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * <p>
 * VmPinTool implements a button command that controls how the pin tool will 
 * behave.  Snap-to-grid is already a feature of G2D canvas drawings, but 
 * snap-to-connector is a more specific property associated with Vm. 
 * <p>
 * Overall, the pin command can take properties of both the base class and gain
 * enhanced ability once the button is clicked. When snap-to-connector is 
 * activated via a pull-down menu, the user is essentially super-imposing a 
 * drawing state that responds to hovering the mouse over a connector.
 */
public class VmPinTool extends WmiCommand {

	/**
	 * The serial version ID tag for serialization.
	 */
	private static final long serialVersionUID = 1239321755823137384L;

	/**
	 * Menu items are built from the static settings at construction time, so each popup reflects
	 * the current state.
	 */
	private class PinMenu extends JMenu {

		/**
		 * The serial version ID tag for serialization.
		 */
		private static final long serialVersionUID = 1312432654245106438L;

		protected PinMenu() {
			// Add a toggle for Grid-Snap and Connect-Snap
			JMenuItem snapToGrid = createCheckoxMenuItem("SNAP_TO_GRID", _snapToGrid);
			snapToGrid.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					VmPinTool.toggleSnapToGrid();
				}
			});
			this.add(snapToGrid);

			JMenuItem snapToConnector = createCheckoxMenuItem("PIN_TO_CONNECTOR", _snapToConnector);
			snapToConnector.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					VmPinTool.toggleSnapToConnector();
				}
			});
			this.add(snapToConnector);

			// Add radio buttons for Linestyle
			this.addSeparator();

			// The group makes the line style items mutually exclusive. The NAUTO and DIRECT styles
			// are not offered here.
			ButtonGroup group = new ButtonGroup();
			createRadioButtonMenuItem("LINE_AUTO", LineStyle.AUTO, group);
			createRadioButtonMenuItem("LINE_GAMMA", LineStyle.GAMMA, group);
			createRadioButtonMenuItem("LINE_ZED", LineStyle.ZED, group);
		}

		private JCheckBoxMenuItem createCheckoxMenuItem(
				String menuID,
				boolean checkState) {
			String text = getResource(menuID + ".menuitem");
			return new JCheckBoxMenuItem(text, checkState);
		}

		private void createRadioButtonMenuItem(
				String menuID,
				final LineStyle style,
				ButtonGroup buttonGroup) {
			String text = getResource(menuID + ".menuitem");
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(
					text,
					style == _lineStyle);
			item.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					VmPinTool.setLineStyle(style);
				}
			});
			buttonGroup.add(item);
			this.add(item);
		}

		/**
		 * Display the popup menu.
		 *
		 * @param c The button represented when clicking on this pin tool type.
		 */
		public void displayPopup(Component c) {
			JPopupMenu popup = this.getPopupMenu();
			popup.setInvoker(c);
			Dimension buttonSize = c.getPreferredSize();
			// The popup opens just below the invoking button; the button must be showing on
			// screen.
			Point p = c.getLocationOnScreen();
			this.setMenuLocation(p.x, p.y + buttonSize.height);
			popup.setInvoker(c);
			popup.setVisible(true);
			this.setPopupMenuVisible(true);
		}
	}

	private static final String EXT_RESOURCE_PATH = "com/tallezo/visualmodeling/controller/edit/resources/Edit";
	private static final String CONNECTOR_STYLE_KEY = "ConnectionStyle";
	
	/**
	 * These settings are static, so they are shared by all pin tools and views.
	 */
	private static boolean _snapToGrid = true;
	private static boolean _snapToConnector = true;

	private static LineStyle _lineStyle = LineStyle.AUTO;

	public VmPinTool() {
		super("VmEdit.Pin");
		// A missing or unknown ConnectionStyle value is replaced by AutoConnector and written
		// back.
		String property = VmProperties.getProperty("diagram", "ConnectionStyle");
                boolean wasSet = false;//connection style existence in configuration file
		if(property != null) {
                        wasSet = true;
			if(property.equals("AutoConnector")) {
				_lineStyle = LineStyle.AUTO;
			}else if(property.equals("GammaConnector")) {
				_lineStyle = LineStyle.GAMMA;
			}else if(property.equals("ZedConnector")) {
				_lineStyle = LineStyle.ZED;
			}else{
                                //refurbish a bogus entry with the default style...
                                wasSet = false;
                        }
		}
                if (!wasSet) {
                        _lineStyle = LineStyle.AUTO;
                        VmProperties.setProperty("diagram", "ConnectionStyle", "AutoConnector");
                }
		property = VmProperties.getProperty("diagram", "SnapToGrid");
		// Any value but "off" turns snapping on. A missing value defaults to on and is saved.
		_snapToGrid = (property == null) ? true : !property.equals("off");
		if(property == null) {//instantiate with default
			VmProperties.setProperty("diagram", "SnapToGrid", (_snapToGrid==true)?"on":"off");
		}
	}

	/* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.WmiCommand#setUI(javax.swing.AbstractButton)
	 */
	@Override
	protected void setUI(AbstractButton button) {
		G2DPinTool.PinButtonUI ui = new G2DPinTool.PinButtonUI();

		if (button instanceof WmiToolBarButton) {
			((WmiToolBarButton) button).installCustomUI(ui);
		} else {
			// just set the UI
			button.setUI(ui);
		}
	}

	@Override
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		VmDocumentView view = null;
		Component source = null;

		Object eventSource = e.getSource();
		// The event source must be a list whose first item is the button and whose second is the
		// document view; otherwise nothing is shown.
		if (eventSource instanceof ArrayList<?>) {
			ArrayList<?> commandArgs = (ArrayList<?>) eventSource;
			if (commandArgs.size() > 1) {
				Object obj = commandArgs.get(0);
				if (obj instanceof Component) {
					source = (Component) obj;
				}

				obj = commandArgs.get(1);
				if (obj instanceof VmDocumentView) {
					view = (VmDocumentView) obj;
				}
			}
		}

		if (view != null && source != null) {
			// Construct the popup menu
			PinMenu popup = new PinMenu();
                        popup.displayPopup(source);
		}
	}

	@Override
	public boolean mapEventSourceToDocument() {
		// Returning false keeps the event source as the argument list instead of mapping it to a
		// document.
		return false;
	}

	@Override
	public boolean isEnabled(WmiView view) {
		return true;
	}

	@Override
	public AbstractButton createButton(int size, int type) {
		AbstractButton button = super.createButton(size, type);
		this.setUI(button);
		button.setSize(button.getPreferredSize());
		button.setRolloverEnabled(true);
		return button;
	}

	/**
	 * Allow other tools/controls to query whether the snap-to-grid
	 * tool is active.
	 * @param view
	 * @return 
	 */
	public static boolean isSnapToGridEnabled(WmiMathDocumentView view) {
		// Snapping also needs a grid with non-zero spacing in both directions; any failure to read
		// the grid turns it off.
		boolean result = _snapToGrid;
		if (result && view != null) {
			try {
				G2DAbstractCanvasView.GridProperties props = view.getGridProperties();
				int horizontalSpacing = props.getHorizontalSpacing();
				int verticalSpacing = props.getVerticalSpacing();
				result = (horizontalSpacing != 0 && verticalSpacing != 0);
			} catch (Exception e) {
				result = false;
			}
		}
		return result;
	}

	public static void toggleSnapToGrid() {
		_snapToGrid = !_snapToGrid;
		// The grid toggle is saved, but the connector toggle below is kept only for this session.
		VmProperties.setProperty("diagram", "SnapToGrid", (_snapToGrid==true)?"on":"off");
	}

	public static void toggleSnapToConnector() {
		_snapToConnector = !_snapToConnector;
	}

	@Override
	protected String getResourcePath() {
		return EXT_RESOURCE_PATH;
	}

	/**
	 * Allow other tools/controls to query whether the connection-pin
	 * tool is active.
	 * @return 
	 */
	public static boolean isConnectorPinEnabled() {
		return _snapToConnector;
	}
	
	public static LineStyle getConnectionStyle() {
		return _lineStyle;
	}

	public static void setLineStyle(LineStyle style) {
		_lineStyle = style;
		String property = null;
		switch(style) {
			case GAMMA: property = "GammaConnector"; break;
			case ZED: property = "ZedConnector"; break;
			// Any style other than GAMMA or ZED is saved as AutoConnector, and the constructor
			// then reads it back as AUTO.
			default: property = "AutoConnector"; break;
		}
		VmProperties.setProperty("diagram", "ConnectionStyle", property);
	}
}
