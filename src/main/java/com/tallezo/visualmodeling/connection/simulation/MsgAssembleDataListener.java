/*
 * Writes the results of an assembly simulation back into the document model: the position and
 * orientation the simulation reports for each port become stored multibody positions, and the
 * matching rigid-body and flexible-beam views are moved to match. The constructor decides which
 * frame ports the simulation must report, based on each component's type. notifyDataReady then
 * runs under the model's write lock. It updates the attribute set once per valid port, refreshes
 * component offsets in every construct document view, and commits everything as one model update
 * named by UNDO_NAME.
 */
package com.tallezo.visualmodeling.connection.simulation;

import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.visualmodeling.model.MsgMultibodyAttribute;
import com.tallezo.visualmodeling.model.VmDocumentAttributeSet;
import com.tallezo.visualmodeling.model.VmDocumentModel;
import com.tallezo.visualmodeling.msg.view.MsgConstructDocView;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.view.MsgFlexibleBeamView;
import com.tallezo.visualmodeling.msg.view.MsgPathToGroundUtil;
import com.tallezo.visualmodeling.msg.view.MsgPositionedView;
import com.tallezo.visualmodeling.msg.view.MsgRigidBodyView;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MsgAssembleDataListener implements VmDataListener {
	public static final String UNDO_NAME = "Assemble";
	
	/**
	 * Port names such as "B1.frame_a", each mapped to the data it needs; every entry added here is
	 * POSITION_AND_ORIENTATION.
	 */
	private Map<String,RequiredData> ports;
	private VmDocumentModel model;
	
	/**
	 * For each component name in types, adds the frame ports its type needs. A RigidBody named
	 * "B1" adds only "B1.frame_a", a FixedFrame adds only frame_b, and a CAD adds only frame_a;
	 * the other listed types add both frames, and unlisted types add nothing.
	 */
	public MsgAssembleDataListener(Map<String, String> types, VmSimulation simulation, VmDocumentModel model) {
		this.model = model;
		ports = new HashMap<String, VmDataListener.RequiredData>();
		for (String port : types.keySet()) {
			String type = types.get(port);
			if ("DFP.Mech.Bodies.RigidBody".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Bodies.RigidBodyFrame".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Bodies.FixedFrame".equals(type)) {
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			}  else if ("DFP.Mech.Bodies.FlexibleBeam".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Visualization.CAD".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Joints.Cylindrical".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Joints.Revolute".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Joints.Prismatic".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Joints.FreeMotion".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Joints.Planar".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Joints.Spherical".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Joints.Universal".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Joints.XYZTranslational".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			} else if ("DFP.Mech.Joints.PrescribedRotation".equals(type) || "DFP.Mech.Joints.PrescribedTranslation".equals(type)) {
				ports.put(port+".frame_a", RequiredData.POSITION_AND_ORIENTATION);
				ports.put(port+".frame_b", RequiredData.POSITION_AND_ORIENTATION);
			}
		}
	}
	
	@Override
	public void notifyDataReady(VmSimulation simulation) {
		// If the lock is not obtained, the method returns before the try, so the finally block
		// never unlocks a lock it does not hold.
		if (!WmiModelLock.writeLock(model, true)) {
			return;
		}
		try {		
			// Walks the simulation's port aliases rather than the ports map built in the
			// constructor, so every port the simulation reports is considered.
			Iterator<String> iterator = simulation.getPortAlias().keySet().iterator();
			while (iterator.hasNext()) {
				String port = iterator.next();
				float[][] v = simulation.getPosition(port);
				float[][] r = simulation.getRotation(port);
				if (v == null || r == null) {
					continue;
				}
				
				// Only the first row of each result is checked; one NaN in either the position or
				// the rotation rejects the whole port.
				boolean valid = true;
				for (float x : v[0]) {
					if (Float.isNaN(x)) {
						valid = false;
					}
				}
				for (float x : r[0]) {
					if (Float.isNaN(x)) {
						valid = false;
					}
				}
				if (valid) {
					// process data
					VmDocumentAttributeSet oldAttributes = (VmDocumentAttributeSet)model.getAttributes();
					// The attribute set is cloned, changed and replaced once per port, so each
					// port's change builds on the set left by the port before it.
					MsgMultibodyAttribute multibody = oldAttributes.getMultibodyAttribute().clone();
					VmDocumentAttributeSet newAttributes = (VmDocumentAttributeSet)oldAttributes.copyAttributes();
					Quaternion result = new Quaternion();
					// The first nine rotation values are passed in order as the 3x3 matrix entries
					// from which the quaternion is built.
					result.fromRotationMatrix(r[0][0], r[0][1], r[0][2], r[0][3], r[0][4], r[0][5], r[0][6], r[0][7], r[0][8]);
					
					// The stored layout is seven floats: x, y, z, then the quaternion's x, y, z,
					// w.
					multibody.setPosition(port, new float[]{v[0][0], v[0][1], v[0][2], result.x, result.y, result.z, result.w});
					int ii = port.lastIndexOf('.');
					// Drops the last dotted segment, so "B1.frame_a" marks component "B1" as
					// assembled; a name without a dot is used whole.
					String component = ii >= 0 ? port.substring(0, ii) : port;
					multibody.setAssembled(component, true);
					// update AttributeSet
					newAttributes.setMultbodyAttribute(multibody);
					model.setAttributes(newAttributes);
					
					WmiModelObserver observers = model.getObserver();
					// Observers form a linked chain through getNextObserver. Both frames of a
					// two-frame component resolve to the same view, so the port processed later
					// sets that view last.
					while (observers != null) {
						if (observers instanceof MsgConstructDocView) {
							MsgConstructView view = ((MsgConstructDocView)observers).getViewByQualifedName(component);
							if (view instanceof MsgRigidBodyView || view instanceof MsgFlexibleBeamView) {
								if (MsgPathToGroundUtil.mayUpdateICs(view)) {
									MsgPositionedView baseView = (MsgPositionedView)view;
									
									Vector3f vv = new Vector3f(v[0][0], v[0][1], v[0][2]);
									baseView.updatePosition(vv, false);
									// The quaternion is turned into three angles in the order
									// given by the view's own rotation type before being applied.
									float[] eulerAngles = MsgViewUtil.quaternionToAngles(result, baseView.getRotationType().toArray());
									Vector3f rr = new Vector3f(eulerAngles[0], eulerAngles[1], eulerAngles[2]);
									baseView.updateRotation(rr, false);
								}
							}	
						}
						observers = observers.getNextObserver();
					}
				}
			}
			
			// update the relative position of the components
			WmiModelObserver observers = model.getObserver();
			// Offsets are refreshed only after every port has been applied, so relative positions
			// reflect the complete assembled state.
			while (observers != null) {
				if (observers instanceof MsgConstructDocView) {
					((MsgConstructDocView)observers).updateOffsets();
				}
				observers = observers.getNextObserver();
			}
			// One update for all ports, under the "Assemble" name.
			model.update(UNDO_NAME);
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		} catch (WmiNoUpdateAccessException e) {
			WmiErrorLog.log(e);
		} finally {
			WmiModelLock.writeUnlock(model);
		}
				
	}
	
	@Override
	public Map<String, RequiredData> requiredPorts() {
		// Returns the field itself, so callers see and can change the listener's own map.
		return ports;
	}

}
