package com.tallezo.visualmodeling.msg.graphics;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.scene.Node;
import com.jme.scene.Spatial;

import java.util.List;

/**
 * MsgGraphicsUtil provides a common set of static helper methods
 * 
 */
public class MsgGraphicsUtil
{

	/**
	 * Returns a half-turn (pi) about the midpoint of the two vectors. For unit vectors, that
	 * half-turn carries first onto second. Example: (1,0,0) and (0,1,0) give the axis (0.5,0.5,0),
	 * and the half-turn swaps them.
	 */
	public static Quaternion rotateVectors(Vector3f first, Vector3f second)
	{
		Vector3f axis = new Vector3f((first.x + second.x) / 2, (first.y + second.y) / 2, (first.z + second.z) / 2);
		Quaternion rotation = new Quaternion();
		rotation.fromAngleAxis((float) Math.PI, axis);

		return rotation;
	}

	/**
	 * Searches through all children of given Node (and their children recursively) for Spatial with given name;
	 * 
	 * @param targetName
	 *               The name of the Spatial we are looking for.
	 * @param node
	 *               The Node withinwhich we are to search.
	 * @return the found Spatial, or null if none
	 * 
	 */
	public static Spatial findChildOfName(String targetName, Node node)
	{
		if (node == null || node.getChildren() == null)
		{
			return null;
		}

		// Depth-first, in child order: the first match wins, and a node's own name is tested
		// before its subtree is searched.
		for (Spatial spatial : node.getChildren())
		{
			if (spatial == null)
			{
				continue;
			}

			// A child with a null name throws here. A node whose own name matches is returned
			// without searching below it.
			if (spatial.getName().equals(targetName))
			{
				return spatial;
			}
			else if (spatial instanceof Node)
			{
				Spatial target = findChildOfName(targetName, (Node) spatial);
				if (target != null)
				{
					return target;
				}
			}
		}

		return null;
	}

	/**
	 * Recursively go through the scene looking for MsgSimulationElement spatials and build their controller
	 * 
	 * @param node
	 * @param scene
	 */
	public static void makeControllers(Node node, Node scene)
	{
		if (node == null)
		{
			return;
		}
		if (node instanceof MsgSimulationElement)
		{
			((MsgSimulationElement) node).buildController();
			// The whole scene's geometric state is refreshed after each controller is built, so a
			// later build sees updated world transforms.
			scene.updateGeometricState(0, true);
		}
		List children = node.getChildren();
		if (children != null && children.size() > 0)
		{
			// The size is read once. Children added during a build are not visited.
			int i, size = children.size();
			for (i = 0; i < size; i++)
			{
				Spatial child = node.getChild(i);
				if (child instanceof Node)
				{
					makeControllers((Node) node.getChild(i), scene);
				}
			}
		}
	}

	public static void setBallRadii(Node node, float radius)
	{
		// The node itself is handled first, then each Node child recursively. Non-Node spatials
		// are skipped.
		setBallRadiiSpatial(node, radius);
		if (node.getChildren() != null)
		{
			for (int i = 0; i < node.getChildren().size(); i++)
			{
				Spatial child = node.getChild(i);
				if (child instanceof Node)
				{
					setBallRadii((Node) node.getChild(i), radius);
				}
			}
		}
	}

	public static void setBallRadiiSpatial(Spatial spatial, float radius)
	{
		if (spatial instanceof MsgSimulationElement)
		{
			((MsgSimulationElement) spatial).setBallRadius(radius);
		}
	}

}
