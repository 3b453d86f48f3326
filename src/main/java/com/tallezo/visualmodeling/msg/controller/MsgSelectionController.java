/*
 * While the canvas is in connecting mode, this mouse listener shows a single port sphere on the
 * construct view's node at the point the view derives from the mouse ray, and removes it when the
 * mouse leaves. Moves and entries create or reposition the sphere; exits detach it. Creation,
 * lookup and removal all find the sphere by the child name PORT_NAME.
 */
package com.tallezo.visualmodeling.msg.controller;

import com.jme.math.Ray;
import com.jme.math.Vector3f;
import com.jme.scene.shape.Sphere;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.tallezo.visualmodeling.components.MsgEventContext;
import com.tallezo.visualmodeling.msg.components.MsgMaterials;
import com.tallezo.visualmodeling.msg.graphics.MsgRigidBody;
import com.tallezo.visualmodeling.msg.graphics.MsgSimulationElement;
import com.tallezo.visualmodeling.msg.view.MsgConstructView;
import com.tallezo.visualmodeling.msg.view.MsgViewUtil;

import java.awt.event.MouseEvent;

import javax.swing.event.MouseInputAdapter;

public class MsgSelectionController extends MouseInputAdapter {
	public static final String PORT_NAME = "port";
	
	MsgConstructView view;
	
	/**
	 * Screen-space size handed to getScaleForScreenSpace; the scale is set only when the sphere is
	 * created, from its first world position, and is not recomputed as it moves.
	 */
	private float portSphereFit = 40.0f;
	
	public MsgSelectionController(MsgConstructView view) {  
		this.view = view;
	}

	public MsgConstructView getView() {
		return this.view;
	}
	
	/***
	 * We assume there is only one port sphere; If we allow re-connection in the
	 * future, then we'll need to generalize this to allow more
	 */
	protected void updatePortSpheres(Ray pickRay) {
		// Null here means either the first update or that mouseExited has detached the sphere, so
		// a fresh one is built below.
		Sphere ps = (Sphere) view.getNode().getChild(PORT_NAME);
		Vector3f translation = view.getPortTranslation(pickRay);
		
		if (ps == null) {
			ps = new Sphere(PORT_NAME, MsgRigidBody.Z_SAMPLES, MsgRigidBody.RADIAL_SAMPLES, 1.0f);
			Vector3f worldTranslation = new Vector3f(0,0,0);
			worldTranslation = view.getNode().localToWorld(translation, null);
			ps.setLocalScale(MsgViewUtil.getScaleForScreenSpace(worldTranslation, portSphereFit));
			
			MsgMaterials.setMaterial(ps, MsgMaterials.Material.Port);

			// Port spheres should always be drawn on top of the rigid bodies
			ZBufferState zbs = DisplaySystem.getDisplaySystem().getRenderer().createZBufferState();
			// Always passes the depth test, so the sphere is drawn even when a rigid body lies in
			// front of it.
			zbs.setFunction(ZBufferState.TestFunction.Always);
			zbs.setWritable(true);
			ps.setRenderState(zbs);
			ps.updateModelBound();
			ps.updateGeometricState(0, false);
			
			view.getNode().attachChild(ps);
			// Run after attaching so the sphere's render states are applied within its new parent.
			ps.updateRenderState();
		}
				
		// Runs for new and existing spheres alike, so every call moves the sphere to the latest
		// ray position.
		ps.setLocalTranslation(translation);
		
		// Flag that the ports have been updated
		ps.updateGeometricState(0, true);
	}
		
	public void mouseClicked(MouseEvent e) {
	}
	

	public void mouseMoved(MouseEvent e) {
		Object source = e.getSource();

		if (source instanceof MsgEventContext) {
			MsgEventContext context = (MsgEventContext) source;
			if (((MsgEventContext) source).getCanvasInfo().isConnecting()) {					
				updatePortSpheres(context.getMouseRay());
			}
		}
	}
		
	public void mouseEntered(MouseEvent e) {
		// Treating entry as a move makes the sphere appear at once, without waiting for motion.
		mouseMoved(e);
	}
	
	public void mouseExited(MouseEvent e) {
		Object source = e.getSource();

		if (source instanceof MsgEventContext) {
			if (((MsgEventContext) source).getCanvasInfo().isConnecting()) {				
				// Remove the ports from the scene graph;
				MsgSimulationElement se = view.getNode();
				Sphere ps = (Sphere) se.getChild(PORT_NAME);
				
				// Only a sphere that is a direct child of the view's node is detached.
				if (ps != null && ps.getParent() == se) {
					se.detachChild(ps);
				}
			}
		}
	}
}
