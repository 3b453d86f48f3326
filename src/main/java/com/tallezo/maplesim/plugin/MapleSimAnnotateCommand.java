package com.tallezo.maplesim.plugin;

import com.tallezo.maplesim.plugin.element.MapleSimElement;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A toggle command that, while on, draws a plug-in's annotations over the diagram, its
 * components and its connections. The plug-in implements paintAnnotation.
 */
public abstract class MapleSimAnnotateCommand extends MapleSimCommand {

	private static final List<MapleSimAnnotateCommand> _active = new CopyOnWriteArrayList<MapleSimAnnotateCommand>();

	private boolean _selected = false;

	/**
	 * Draw this command's annotation of one element.
	 * @param g The graphics of the view, in diagram coordinates.
	 * @param bounds The outline of the element (the bounds of a component, the path of a
	 * connection), or null for the diagram itself.
	 * @param element The handle of the component, connection or subsystem.
	 */
	protected abstract void paintAnnotation(Graphics2D g, Shape bounds, MapleSimElement element);

	/**
	 * Turn the annotations on or off.
	 */
	public void actionPerformed(ActionEvent e) {
		setSelected(!_selected);
	}

	public boolean isToggle() {
		return true;
	}

	public boolean isSelected() {
		return _selected;
	}

	public void setSelected(boolean selected) {
		if (selected != _selected) {
			_selected = selected;
			if (selected) {
				_active.add(this);
			} else {
				_active.remove(this);
			}
			for (Window window : Window.getWindows()) {
				window.repaint();
			}
		}
	}

	/**
	 * Let every annotate command that is on draw its annotation of an element.
	 * @param g The graphics of the view.
	 * @param bounds The outline of the element, or null for the diagram.
	 * @param element The element's handle.
	 */
	public static void paintAnnotations(Graphics2D g, Shape bounds, MapleSimElement element) {
		for (MapleSimAnnotateCommand command : _active) {
			Graphics2D g2 = (Graphics2D) g.create();
			try {
				command.paintAnnotation(g2, bounds, element);
			} catch (Exception e) {
				MapleSimPluginFactory.handleException(e);
			} finally {
				g2.dispose();
			}
		}
	}
}
