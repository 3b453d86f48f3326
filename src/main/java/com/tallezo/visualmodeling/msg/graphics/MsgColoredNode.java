package com.tallezo.visualmodeling.msg.graphics;

import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;

import java.awt.Color;

/**
 * Generic jme space to facilitate a coloured RGB value for drawing.
 */
public abstract class MsgColoredNode extends MsgSimulationElement
{
    private static final long serialVersionUID = -3650666724576643985L;
    /**
     * Packed 0xRRGGBB value passed straight to java.awt.Color, not an index into a palette.
     */
    protected int _colorIndex;

    /**
     * Constructor.
     * 
     * @param name
     *            name of this node.
     */
    protected MsgColoredNode(String name)
    {
        super(name);
    }

    /**
     * Apply the current color and return the renderStates list.
     * 
     * @return An array of jme RenderState objects.
     */
    @Override
    public RenderState[] getRenderStates()
    {
        // Changes the render states held in renderStateList as a side effect each time it is
        // called.
        MsgMaterials.setColor(this, new Color(_colorIndex, false));
        return renderStateList;
    }

    /**
     * Sets the object's color index and triggers a {@link #getRenderStates()} if the color index has changed.
     * 
     * @param colorIndex
     */
    public void setColorIndex(int colorIndex)
    {
        // Skips the material update when the value is unchanged.
        if (colorIndex != this._colorIndex) {
            this._colorIndex = colorIndex;
            getRenderStates();
        }
    }

    /**
     * @return The object's color index.
     */
    public int getColorIndex()
    {
        return this._colorIndex;
    }

    /**
     * @return The colour as a java.awt.Color.
     */
    @Override
    public Color getColor()
    {
        return new Color(_colorIndex, false);
    }
}
