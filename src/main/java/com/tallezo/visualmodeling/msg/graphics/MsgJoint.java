package com.tallezo.visualmodeling.msg.graphics;

import com.jme.math.Vector3f;
import com.jme.scene.state.RenderState;
import com.tallezo.visualmodeling.model.VmIconModel;

import java.util.HashSet;
import java.util.Set;

/**
 * MsgJoint is the base class for all MSG joint types
 *
 */
public abstract class MsgJoint extends MsgSimulationElement
{
	private static final long serialVersionUID = -2254412620829486028L;
	
	/**
	 * A HashSet, so adding the same DOF control twice keeps one entry, and the iteration order is
	 * unspecified.
	 */
	protected Set<MsgDOFcontrol> DOFcontrols = new HashSet<MsgDOFcontrol>();
	protected MsgJointTarget targetBall;
	protected VmIconModel model;
	
    /**
     * The negative axis codes pair with positive ones so that X+NX, Y+NY and Z+NZ all equal 5.
     * MsgPlanarJoint relies on that sum to spot opposite axes.
     */
    public static final int X = 0;
    public static final int Y = 1;
    public static final int Z = 2;
    public static final int NX = 5;
    public static final int NY = 4;
    public static final int NZ = 3;

	
	protected MsgJoint(String name, VmIconModel model)
	{
		super(name);
		this.model = model;
	}

	/**
	 * Adds the DOFcontrol to the set of DOFcontrols belonging to this joint
	 * 
	 * @param dof
	 */
	public void addDOF(MsgDOFcontrol dof)
	{
		DOFcontrols.add(dof);
	}

	/**
	 * Queries all DOFcontrol children of the joint to see if any is being dragged
	 * 
	 * @return <code>true</code> if any is being dragged, <code>false</code> otherwise
	 */
    public boolean anyDraggingDOF()
    {
        if (DOFcontrols.size() > 0)
        {
            for (MsgDOFcontrol dof : DOFcontrols)

            {
                if (dof.isDragging())
                {
                    return true;
                }
            }
        }
        return false;
    }

	@Override
	public RenderState[] getRenderStates()
	{
		return renderStateList;
	}

	@Override
	public String getVisibilityAttribute()
	{
		return null;
	}

	/**
	 * Moves one component of vec in place by inc, signed by the axis code. Any unknown type leaves
	 * vec unchanged.
	 */
	public static void addInitPos(Vector3f vec, int type, float inc)
	{
		if (type == X)
		{
			vec.x += inc;

		}
		else if (type == NX)
		{
			vec.x -= inc;
		}
		else if (type == Y)
		{
			vec.y += inc;
		}
		else if (type == NY)
		{
			vec.y -= inc;
		}
		else if (type == Z)
		{
			vec.z += inc;
		}
		else if (type == NZ)
		{
			vec.z -= inc;
		}
	}
	
	public abstract void unselectAll();
	public abstract void selectAll();

}
