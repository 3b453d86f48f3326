/*
 * Models one axis-aligned line segment that the connection router must not cross. The position is
 * the fixed coordinate (y for Horizontal, x for Vertical), and min..max is the span along the
 * other axis. Each obstacle carries a type, an optional owner name and an enabled flag that starts
 * true. The owner name lets an object's own edges be skipped or toggled as a group.
 * debugObstacleDump draws the segment into a diagram as a coloured line so obstacles can be
 * inspected visually.
 */
package com.tallezo.visualmodeling.controller.edit.routing;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DDefaultAttributeSet;
import com.tallezo.mathdoc.model.graphics2d.G2DPaintValue;
import com.tallezo.visualmodeling.model.VmDiagramModel;
import com.tallezo.visualmodeling.model.VmLineModel;

public class VmLayoutObstacle
{
	/**
	 * Horizontal segments run along x at a fixed y; Vertical ones run along y at a fixed x.
	 */
	public enum Orientation
	{
		Horizontal, Vertical
	}

	/**
	 * In VmObstacleField, icon edges and the outer frame are Module, and segments of existing
	 * routes are Net.
	 */
	public enum ObstacleType
	{
		Module, Net, ActiveA, ActiveB
	}


	/**
	 * Fixed coordinate of the segment; which axis it lies on depends on _orientation.
	 */
	private int _position;
	/**
	 * Span ends along the other axis; VmObstacleField passes min <= max and treats the span as
	 * inclusive when testing overlap.
	 */
	private int _min;
	private int _max;
	private ObstacleType _type;
	private Orientation _orientation;
	private String _name;
	/**
	 * Disabled obstacles are skipped by VmObstacleField.findNearestObstruction.
	 */
	private boolean _enabled;

	public VmLayoutObstacle(int position, int min, int max, ObstacleType type, Orientation orientation)
	{
		super();
		this._position = position;
		this._min = min;
		this._max = max;
		this._type = type;
		this._orientation = orientation;
		this._name = null;
		this._enabled = true; // all obstacles are enabled unless forced otherwise
	}

	/**
	 * The name is compared with equals, both to skip an object's own obstacles and to toggle
	 * groups through VmObstacleField.enable.
	 */
	public VmLayoutObstacle(int position, int min, int max, ObstacleType type, Orientation orientation,
			String name)
	{
		this(position, min, max, type, orientation);
		this._name = name;
	}

	public int getPosition()
	{
		return this._position;
	}

	public int getMin()
	{
		return this._min;
	}

	public int getMax()
	{
		return this._max;
	}

	public ObstacleType getType()
	{
		return this._type;
	}

	public Orientation getOrientation()
	{
		return this._orientation;
	}

	public String getName()
	{
		return this._name;
	}
	public void setName(String name)
	{
		this._name = name;
	}

	public void setEnabled(boolean enabled)
	{
		this._enabled = enabled;
	}

	public boolean isEnabled()
	{
		return this._enabled;
	}

	/**
	 * Builds a two-point polyline from the segment and appends it to the diagram as a child. For
	 * example, a Horizontal obstacle with position 40, min 10 and max 90 becomes the line
	 * (10,40)-(90,40).
	 */
	public void debugObstacleDump(VmDiagramModel diagram)
			throws WmiNoReadAccessException, WmiNoWriteAccessException
	{
		GfxMutableArray data = GfxArrayFactory.createEmptySingleStructureArrayF();
		if (this._orientation == Orientation.Horizontal) {
			data.appendValue2F(this._min, this._position);
			data.appendValue2F(this._max, this._position);
		} else {
			data.appendValue2F(this._position, this._min);
			data.appendValue2F(this._position, this._max);
		}

		VmLineModel line = new VmLineModel(diagram.getDocument(), data);

		// Black stays only if the type matches no case; each listed type otherwise maps to its own
		// colour.
		int color = 0x000000;
		switch (this._type) {
			case Module:
				color = 0xa0a000;
				break;
			case Net:
				color = 0x008000;
				break;
			case ActiveA:
				color = 0xff0000;
				break;
			case ActiveB:
				color = 0x0000ff;
				break;
			default:
		}
		G2DPaintValue paint = G2DPaintValue.createFlatColorPaintValue(color);
		WmiAttributeSet attributes = line.getAttributes();
		// Outline and thickness are set only when the line's attributes are the 2D default kind;
		// otherwise the line is appended with its existing attributes.
		if (attributes instanceof G2DDefaultAttributeSet) {
			((G2DDefaultAttributeSet)attributes).setOutline(paint);
			((G2DDefaultAttributeSet)attributes).setLineThickness(2);
			line.setAttributes(attributes);
		}

		diagram.appendChild(line);
	}
}
